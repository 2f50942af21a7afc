/*
 * Base class for persisted models. Each public operation looks up the Table for the object's exact
 * runtime class in Table.DATABASE_TABLES_CACHE and delegates to it, throwing a RuntimeException
 * when none is registered. The protected overloads take a Table directly and skip that lookup.
 * Each instance also carries an isInDatabase flag with protected accessors.
 */
package com.jb.smartkit.smartdatabase.database;

import org.json.JSONObject;

public class SmartModel {

    private boolean isInDatabase;

    protected boolean isInDatabase() {
        return isInDatabase;
    }

    protected void setInDatabase(boolean isInDatabase) {
        this.isInDatabase = isInDatabase;
    }

    //
    // Simple insert/update
    //
    protected boolean insert(Table table) {
        try {
            // An IllegalAccessException from Table.insert is printed and reported as false, so
            // callers see only the boolean.
            return table.insert(this);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean insert() {
        // The lookup uses getClass(), so an instance of a subclass of a registered model is not
        // found unless that subclass was registered too.
        Table table = Table.DATABASE_TABLES_CACHE.get(getClass());
        if (table == null) {
            throw new RuntimeException(" Error. Table is not registered. Forget about add .class to initDatabase()?");
        }
        return insert(table);
    }

    protected boolean update(Table table) {
        return table.updateByPrimaryKey(this);
    }

    public boolean update() {
        Table table = Table.DATABASE_TABLES_CACHE.get(getClass());
        if (table == null) {
            throw new RuntimeException(" Error. Table is not registered. Forget about add .class to initDatabase()?");
        }
        return update(table);
    }

    //
    // Simple delete
    //
    protected boolean delete(Table table) {
        return table.deleteByPrimaryKey(this);
    }

    public boolean delete() {
        Table table = Table.DATABASE_TABLES_CACHE.get(getClass());
        if (table == null) {
            throw new RuntimeException(" Error. Table is not registered. Forget about add .class to initDatabase()?");
        }
        return delete(table);
    }


    /**
     * Fetch data from database table by primary keys setted from java
     */
    public void fetch() {
        Table table = Table.DATABASE_TABLES_CACHE.get(getClass());
        if (table == null) {
            throw new RuntimeException(" Error. Table is not registered. Forget about add .class to initDatabase()?");
        }
        // Primary-key fields must be set before the call, and since nothing is returned the
        // fetched data is applied to this object.
        table.fetch(this); // by primary key
    }

    //// SEND ME TO SERVER METHODS ///////////////////

    public JSONObject toJSON() throws SmartException {
        Table table = Table.DATABASE_TABLES_CACHE.get(getClass());
        if (table == null) {
            // Thrown before the try block, so an unregistered model escapes as a RuntimeException,
            // not as a SmartException.
            throw new RuntimeException(" Error. Table is not registered. Forget about add .class to initDatabase()?");
        }
        try {
            return table.toJSON(this);
        } catch (Exception ex) {
            // Any failure inside Table.toJSON, checked or unchecked, is wrapped in SmartException.
            throw new SmartException(ex);
        }
    }

    public void send(String url, SmartQuery.CallbackResult callback) {
        // Same path as SmartDatabase.sendInBackground with this single model.
        SmartApiConfig config = new SmartApiConfig(url);
        SmartApi.sendToServer(config, callback, this);
    }
}
