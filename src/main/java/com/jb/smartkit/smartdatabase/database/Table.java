/*
 * Maps an annotated SmartModel subclass onto one SQLite table. The constructor reflects over the
 * class's fields and sorts Column fields into primary keys, plain columns and references to other
 * models, then registers the Table in a static cache keyed by model class. create builds the
 * CREATE TABLE text, prepareUtils assigns bind indexes and the select column list, and the prepare
 * methods compile reusable statements. prepareUtils must run before prepareInsert, which reads
 * columnsForSelect. Any referenced model's Table must already be cached before create,
 * prepareUtils or prepareInsert runs, because they read its primary key count.
 */
package com.jb.smartkit.smartdatabase.database;

import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.jb.smartkit.smartdatabase.annotations.datasmart.Column;
import com.jb.smartkit.smartdatabase.annotations.datasmart.TableName;
import com.jb.smartkit.smartdatabase.utils.LibUtils;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class Table {

    private static final String INSERT_QUERY = "INSERT OR REPLACE INTO %s (%s) values (%s);";
    private static final String DELETE_BY_PRIMARY_KEYS_QUERY = "DELETE FROM %s WHERE %s;";
    private static final String UPDATE_BY_PRIMARY_KEYS_QUERY = "UPDATE %s SET %s WHERE %s;";
    private static final String COUNT_ALL_QUERY = "SELECT COUNT(*) FROM %s;";

    /**
     * Shared by every Table. The constructor fills it, and reference columns use it to find the
     * referenced table and how many key columns they need.
     */
    protected static HashMap<Class<? extends SmartModel>, Table> DATABASE_TABLES_CACHE = new HashMap<Class<? extends SmartModel>, Table>();

    protected Class<? extends SmartModel> modelClass;

    protected String tableName;

    protected List<AColumn> columns = new LinkedList<AColumn>();
    protected List<AColumn> primaryKeys = new LinkedList<AColumn>();
    protected List<AColumn> foreignKeys = new LinkedList<AColumn>();
    protected Map<String, AColumn> foreignKeysMap = new HashMap<String, AColumn>();

    /**
     * Column names in bind order: primary keys, then plain columns, then each reference's foreign
     * column names. It is filled by prepareUtils and is also the column list of the insert
     * statement.
     */
    protected String[] columnsForSelect;

    private SQLiteStatement insertStatement;
    private SQLiteStatement deleteStatementByPrimaryKey;
    private SQLiteStatement updateStatementByPrimaryKey;
    private SQLiteStatement countStatementAll;

    private SharedPreferences sharedPreferences;

    protected SQLiteDatabase databaseInstance;

    protected Table(Class<? extends SmartModel> modelClass, SharedPreferences preferences) {
        // The model class must carry TableName, or the annotation is null and reading its value
        // fails.
        TableName tableName = modelClass.getAnnotation(TableName.class);
        this.sharedPreferences = preferences;
        this.modelClass = modelClass;
        this.tableName = tableName.value();
        List<Field> allFields = new LinkedList<Field>();
        // Includes inherited fields from superclasses below SmartModel, so annotated fields on a
        // parent model become columns too.
        getAllFields(allFields, modelClass);
        for(Field field: allFields){
            Column columnAnnotation = field.getAnnotation(Column.class);
            if(columnAnnotation == null) continue;
            AColumn c = new AColumn(this.sharedPreferences, field, columnAnnotation);
            // The primary key test comes first, so a primary key field whose type is a model is
            // still treated as a key, not a reference.
            if(columnAnnotation.primaryKey()){
                primaryKeys.add(c);
                // Passes the table name so the column can restore its key state; insert saves that
                // state under the same name.
                c.restorePrimaryKey(this.tableName);
            }
            else if(SmartModel.class.isAssignableFrom(field.getType())){
                foreignKeys.add(c);
                foreignKeysMap.put(c.getName(), c);
                c.setReference(true);
            } else{
                columns.add(c);
            }
        }

        DATABASE_TABLES_CACHE.put(modelClass, this);
    }

    /**
     * Appends the class's own fields before its parents' fields. The recursion stops at SmartModel
     * or at a class with no superclass.
     */
    public static void getAllFields(List<Field> toReturn, Class<?> startClass) {
        List<Field> currentClassFields = Arrays.asList(startClass.getDeclaredFields());
        toReturn.addAll(currentClassFields);
        Class<?> parentClass = startClass.getSuperclass();
        if (parentClass != null && parentClass != SmartModel.class) {
            getAllFields(toReturn, parentClass);
        }
    }



    /**
     * Indexes follow column order. For example, with one key, two plain columns and one reference
     * to a two-key table, the indexes are 1, 2 and 3, the reference starts at 4, and the counter
     * ends at 6.
     */
    protected String create(){
        List<String> elements = new LinkedList<String>();
        int index = 1;
        for(AColumn c: primaryKeys) {
            // Passes true only for a single key, so that column's own definition can declare the
            // key. Composite keys get the table-level PRIMARY KEY clause below instead.
            elements.add(c.columnDefPrimary(primaryKeys.size() == 1));
            c.setIndex(index++);
        }
        for(AColumn c: columns){
            elements.add(c.columnDef());
            c.setIndex(index++);
        }
        for(AColumn c: foreignKeys) {
            Table foreignTable = DATABASE_TABLES_CACHE.get(c.field.getType());
            elements.add(c.columnDefForeign(foreignTable));
            c.setIndex(index);
            index += foreignTable.primaryKeys.size();
        }
        // Foreign constraints are added after all column definitions because SQL requires table
        // constraints to follow the columns.
        for(AColumn c: foreignKeys) {
            elements.add(c.getForeignConstraints(DATABASE_TABLES_CACHE.get(c.field.getType())));
        }
        if(primaryKeys.size() > 1){
            List<String> primCols = new LinkedList<String>();
            for(AColumn c: primaryKeys)
                primCols.add(c.getName());
            elements.add(String.format("PRIMARY KEY(%s)", TextUtils.join(", ", primCols)));
        }
        return String.format( "CREATE TABLE IF NOT EXISTS %s(%s);", tableName, TextUtils.join(", ", elements) );
    }

    /**
     * Assigns the same indexes as create, so binding works on a table that was created earlier.
     */
    protected void prepareUtils(){
        int index = 1;
        List<String> columnsNames = new LinkedList<String>();
        for(AColumn c: primaryKeys) {
            columnsNames.add(c.getName());
            c.setIndex(index++);
        }
        for(AColumn c: columns) {
            columnsNames.add(c.getName());
            c.setIndex(index++);
        }
        for(AColumn c: foreignKeys) {
            Table foreignTable = DATABASE_TABLES_CACHE.get(c.field.getType());
            columnsNames.addAll(c.getForeignColumns());
            c.setIndex(index);
            index += foreignTable.primaryKeys.size();
        }
        columnsForSelect = columnsNames.toArray(new String[]{});
    }

    protected void prepareInsert(SQLiteDatabase database){
        List<String> q = new LinkedList<String>();
        int foreignColumnsCount = 0;
        for(AColumn c: foreignKeys) {
            Table foreign = DATABASE_TABLES_CACHE.get(c.field.getType());
            foreignColumnsCount += foreign.primaryKeys.size();
        }
        // The placeholder count equals primary keys plus plain columns plus the referenced key
        // counts; in the example above, 1 + 2 + 2 = 5.
        for(int i=0;i<primaryKeys.size()+columns.size()+foreignColumnsCount;++i)
            q.add("?");
        String qs = TextUtils.join(", ", q);
        // OR REPLACE makes inserting a row with an existing primary key overwrite that row.
        String sql = String.format(INSERT_QUERY, tableName, TextUtils.join(", ", columnsForSelect), qs);
        insertStatement = database.compileStatement(sql);
    }

    protected void prepareDelete(SQLiteDatabase database){
        List<String> cols = new LinkedList<String>();
        for(AColumn c: primaryKeys)
            cols.add(c.getName() + " = ?");
        String sql = String.format(DELETE_BY_PRIMARY_KEYS_QUERY, tableName, TextUtils.join(" AND ", cols));
        deleteStatementByPrimaryKey = database.compileStatement(sql);
    }

    protected void prepareUpdate(SQLiteDatabase database){
        List<String> primCols = new LinkedList<String>();
        List<String> cols = new LinkedList<String>();
        for(AColumn c: primaryKeys)
            primCols.add(c.getName() + " = ?");
        for(AColumn c: columns)
            cols.add(c.getName() + " = ?");
        for(AColumn c: foreignKeys)
            cols.add(c.getForeignUpdate());
        // SET lists plain columns, then references; WHERE lists keys. updateByPrimaryKey binds in
        // exactly this order.
        String sql = String.format(UPDATE_BY_PRIMARY_KEYS_QUERY,tableName, TextUtils.join(", ", cols), TextUtils.join(" AND ", primCols));
        updateStatementByPrimaryKey = database.compileStatement(sql);
    }

    protected void prepareCount(SQLiteDatabase database){
        String sql = String.format(COUNT_ALL_QUERY, tableName);
        countStatementAll = database.compileStatement(sql);
    }

    protected void fetch(SmartModel model){
        Query q = new Query(model.getClass(), true);
        for(AColumn column: primaryKeys){
            try {
                column.field.setAccessible(true);
                Object object = column.field.get(model);
                // A null key throws. If the field cannot be read, the exception is printed and
                // that key adds no condition to the query.
                if( object == null )
                    throw new RuntimeException("Primary key can not be null when try to fetch");
                q.whereEqual(column.getName(), object);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        q.fetch(model);
    }

    /**
     * Binding with a column's stored index depends on prepareUtils having set it. Synchronized
     * because every call shares one compiled statement.
     */
    protected synchronized boolean insert(SmartModel model) throws IllegalAccessException {
        insertStatement.clearBindings();
        for(AColumn c: primaryKeys){
            // Only a model not yet stored gets a fresh key, which is saved at once. A stored model
            // keeps its key, so the insert replaces its row.
            if( !model.isInDatabase() ){
                c.nextPrimaryKey(model);
                c.savePrimaryKey( tableName );
            }
            AColumn.bindField( insertStatement, model, c);
        }
        for(AColumn c: columns)
            AColumn.bindField( insertStatement, model, c);
        for(AColumn c: foreignKeys)
            AColumn.bindField( insertStatement, model, c);
        // executeInsert returns -1 on failure; only success marks the model as stored.
        boolean toReturn = insertStatement.executeInsert() != -1;
        if( toReturn )
            model.setInDatabase(true);
        return toReturn;
    }

    protected synchronized boolean updateByPrimaryKey(SmartModel model){
        // start advances by what bindField returns, so a reference that fills several placeholders
        // shifts later ones. For example, two columns, a two-key reference and one key bind at 1,
        // 2, 3 to 4, and 5.
        int start = 1;
        updateStatementByPrimaryKey.clearBindings();
        // primary keys are bound last, they fill the WHERE clause
        for(AColumn c: columns)
            start += AColumn.bindField( updateStatementByPrimaryKey, model, start, c);
        for(AColumn c: foreignKeys)
            start += AColumn.bindField( updateStatementByPrimaryKey, model, start, c);
        for(AColumn c: primaryKeys)
            start += AColumn.bindField( updateStatementByPrimaryKey, model, start, c);
        // True only when exactly one row changed; a key that matches no row gives false.
        return updateStatementByPrimaryKey.executeUpdateDelete() == 1;
    }

    protected synchronized boolean deleteByPrimaryKey(SmartModel model){
        int start = 1;
        deleteStatementByPrimaryKey.clearBindings();
        for(AColumn c: primaryKeys)
            start += AColumn.bindField( deleteStatementByPrimaryKey, model, start, c);
        // Keys are bound from 1 in primaryKeys order to match the AND-joined WHERE clause.
        return deleteStatementByPrimaryKey.executeUpdateDelete() == 1;
    }

    protected synchronized boolean deleteByWhereB(String where){
        return deleteByWhere(where) > 0;
    }

    protected synchronized int deleteByWhere(String where){
        // The clause is used as given, with no bound arguments. A null clause deletes every row.
        return databaseInstance.delete(tableName, where, null);
    }

    protected synchronized long countAll(){
        // Requires prepareCount to have compiled the statement.
        return countStatementAll.simpleQueryForLong();
    }

    protected synchronized long countWhere(String where){
        // A null clause counts all rows.
        return DatabaseUtils.queryNumEntries(databaseInstance, tableName, where);
    }

    protected synchronized boolean exists(String where){
        return countWhere(where) > 0;
    }

    protected void openDatabase(SQLiteDatabase database){
        databaseInstance = database;
        // Takes an extra reference on the shared database; close in closeDatabase releases a
        // reference rather than forcing the connection shut.
        databaseInstance.acquireReference();
    }

    protected void closeDatabase(){
        if( databaseInstance != null) {
            databaseInstance.close();
        }
    }

    /**
     * Returns key values as strings in primaryKeys order. A null key throws.
     */
    protected List<String> getPrimaryValuesForWhere(Object from){
        List<String> toReturn = new LinkedList<String>();
        try {
            for(AColumn column: primaryKeys){
                column.field.setAccessible(true);
                Object obj = column.field.get(from);
                if( obj == null )
                    throw new RuntimeException("primary key can not be null if is used in where clause");
                toReturn.add(""+obj);
            }
            return toReturn;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        // Reached only when a key field could not be read.
        throw new RuntimeException("primary key is not accessible");
    }


    /**
     * The unchecked cast trusts the caller's type. Arguments must match the key count and
     * primaryKeys order, for example two values for a two-key model. Null arguments are accepted
     * only when there are no keys.
     */
    protected <T extends SmartModel> T createWithoutData(Object... args) throws IllegalAccessException {
        T obj = (T) LibUtils.createInstanceOf(modelClass);
        if((args == null && primaryKeys.size() != 0) || (args != null && args.length != primaryKeys.size()))
            throw new RuntimeException("Invalid number of arguments");
        int i = 0;
        for(AColumn column: primaryKeys){
            column.field.setAccessible(true);
            // Values are set without conversion, so a value of the wrong type makes Field.set
            // throw.
            column.field.set(obj, args[i++]);
        }
        return obj;
    }

    protected <T extends SmartModel> JSONObject toJSON(T instance) throws IllegalAccessException, JSONException, SmartException {
        // Requires the exact class; a subclass instance is rejected.
        if( instance.getClass() != modelClass)
            throw new RuntimeException("invalid argument type - classes are not same");
        JSONObject object = new JSONObject();
        for(AColumn column: primaryKeys){
            column.field.setAccessible(true);
            object.put(column.getName(), column.field.get(instance));
        }
        for(AColumn column: columns){
            column.field.setAccessible(true);
            object.put(column.getName(), column.field.get(instance));
        }
        for(AColumn column: foreignKeys){
            column.field.setAccessible(true);
            SmartModel dependency = (SmartModel) column.field.get(instance);
            // Putting a null value into an org.json object removes that name, so an unset
            // reference is left out of the output.
            if( dependency == null)
                object.put(column.getName(), dependency);
            else
                object.put(column.getName(), dependency.toJSON());
        }
        return object;
    }

}
