/*
 * Entry point for a SQLite store built from SmartModel classes. On first run, open can seed the
 * device database from a bundled asset file. The private constructor then builds one Table per
 * model class into an instance cache and passes itself to SmartDatabaseBuilder for the connection.
 * Public operations delegate to SmartQuery, either directly for a synchronous result or wrapped in
 * a BackgroundJob whose Thread is returned, with an optional callback. close releases each Table
 * and then the shared SQLiteDatabase, while dump and drop work on the database file named by name.
 */
package com.jb.smartkit.smartdatabase.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public final class SmartDatabase {

    /**
     * Database file name, used with Context.getDatabasePath and deleteDatabase and as the base of
     * the dump file name.
     */
    private String name;
    /**
     * Class handed back through getUpdater; this class never instantiates or calls it.
     */
    private Class<?> updater;
    private int version;
    /**
     * One Table per registered model class, filled in the constructor; close iterates it and
     * getTables exposes its values.
     */
    private Map<Class<? extends SmartModel>, Table> MODEL_DESCRIBE_CACHE = new HashMap<Class<? extends SmartModel>, Table>();

    /**
     * Connection shared with the tables; it is not assigned in this class, and close calls close
     * on it after closing every Table.
     */
    protected SQLiteDatabase database;
    private Context context;

    private SmartDatabase(Context context, String name, Class<?> updater, int version, Class<? extends SmartModel>... models) {
        this.name = name;
        this.updater = updater;
        this.version = version;
        this.context = context;
        // Models are registered before the builder is created, so getTables already holds every
        // Table when SmartDatabaseBuilder receives this instance.
        this.registerModel(PreferenceManager.getDefaultSharedPreferences(context), models);

        //
        // Create connection to SQLite
        //
        new SmartDatabaseBuilder(context, this);
    }

    /**
     * Registration of each SmartModel in here
     */
    private void registerModel(SharedPreferences sharedPreferences, Class<? extends SmartModel>... clazz) {
        // A null varargs array, as when open is called with an explicit null, registers nothing
        // instead of throwing.
        if (clazz == null) {
            return;
        }
        for (Class<? extends SmartModel> c : clazz) {
            // Duplicate classes are ignored and the first Table built is kept, so passing
            // Foo.class twice creates one Table.
            if (!MODEL_DESCRIBE_CACHE.containsKey(c)) {
                MODEL_DESCRIBE_CACHE.put(c, new Table(c, sharedPreferences));
            }
        }
    }


    /**
     * You need to call this when you close the database!
     */
    public void close() {
        // Tables are closed first, then the shared connection.
        for (Table table : MODEL_DESCRIBE_CACHE.values()) { //  close all models
            table.closeDatabase();
        }
        database.close();
    }

    /**
     * Inserts all given models.
     *
     * @param toInsert models to insert
     */
    public boolean insertAll(Collection<? extends SmartModel> toInsert) {
        // Returns the single boolean SmartQuery.queryAll gives for the whole collection; no
        // per-model outcome is exposed.
        return SmartQuery.queryAll(toInsert, SmartQuery.Query.INSERT);
    }

    /**
     * Updates all given models.
     *
     * @param toUpdate models to update
     */
    public boolean updateAll(Collection<? extends SmartModel> toUpdate) {
        return SmartQuery.queryAll(toUpdate, SmartQuery.Query.UPDATE);
    }

    /**
     * Deletes all given models.
     *
     * @param toDelete models to delete
     */
    public boolean deleteAll(Collection<? extends SmartModel> toDelete) {
        return SmartQuery.queryAll(toDelete, SmartQuery.Query.DELETE);
    }

    /**
     * @param where Warning: This can cause null point exception when DB crash!
     *              When you use complicated where than check returned boolean
     *              from this method
     */
    public long deleteWhere(Class<? extends SmartModel> table, final String where) {
        // checkTable resolves the Table for the class, and the long comes straight from
        // deleteByWhere; deleteWhereB below returns deleteByWhereB's boolean instead.
        return SmartQuery.checkTable(table).deleteByWhere(where);
    }

    /**
     * param where Warning: This can't cause null point exception, but you need to check boolean
     * at the end
     */
    public boolean deleteWhereB(Class<? extends SmartModel> table, final String where) {
        return SmartQuery.checkTable(table).deleteByWhereB(where);
    }

    public long countTable(Class<? extends SmartModel> table) {
        return SmartQuery.checkTable(table).countAll();
    }

    public long countWhere(Class<? extends SmartModel> table, final String where) {
        return SmartQuery.checkTable(table).countWhere(where);
    }

    public boolean exists(Class<? extends SmartModel> table, final String where) {
        return SmartQuery.checkTable(table).exists(where);
    }

    /// IN BACKGROUND METHODS

    public Thread deleteWhereInBackground(Class<? extends SmartModel> table, final String where) {
        // Delegates with a null callback, so no result is delivered; the returned Thread is the
        // only handle on the job.
        return deleteWhereInBackground(table, where, null);
    }

    public Thread deleteWhereInBackground(final Class<? extends SmartModel> table, final String where, SmartQuery.CallbackResultCount callback) {
        // table and where are final because the anonymous BackgroundJobCount reads them later,
        // when the job runs on the returned Thread.
        return SmartQuery.runInBackgroundCount(new SmartQuery.BackgroundJobCount() {
            @Override
            public long backgroundJob() {
                return SmartQuery.checkTable(table).deleteByWhere(where);
            }
        }, callback);
    }

    public Thread deleteWhereBInBackground(Class<? extends SmartModel> table, final String where) {
        return deleteWhereBInBackground(table, where, null);
    }

    public Thread deleteWhereBInBackground(final Class<? extends SmartModel> table, final String where, SmartQuery.CallbackResult callback) {
        // Same pattern as the count variant, but through BackgroundJob and CallbackResult because
        // deleteByWhereB yields a boolean.
        return SmartQuery.runInBackground(new SmartQuery.BackgroundJob() {
            @Override
            public boolean backgroundJob() {
                return SmartQuery.checkTable(table).deleteByWhereB(where);
            }
        }, callback);
    }

    public Thread countTableInBackground(final Class<? extends SmartModel> table, SmartQuery.CallbackResultCount callback) {
        return SmartQuery.runInBackgroundCount(new SmartQuery.BackgroundJobCount() {
            @Override
            public long backgroundJob() {
                return SmartQuery.checkTable(table).countAll();
            }
        }, callback);
    }

    public Thread countWhereInBackground(final Class<? extends SmartModel> table, final String where, SmartQuery.CallbackResultCount callback) {
        return SmartQuery.runInBackgroundCount(new SmartQuery.BackgroundJobCount() {
            @Override
            public long backgroundJob() {
                return SmartQuery.checkTable(table).countWhere(where);
            }
        }, callback);
    }

    public Thread existsInBackground(final Class<? extends SmartModel> table, final String where, SmartQuery.CallbackResult callback) {
        return SmartQuery.runInBackground(new SmartQuery.BackgroundJob() {
            @Override
            public boolean backgroundJob() {
                return SmartQuery.checkTable(table).exists(where);
            }
        }, callback);
    }


    /**
     * Overloads without a callback pass null and share queryAllInBackground below.
     */
    public Thread insertAllInBackground(Collection<? extends SmartModel> toInsert) {
        return insertAllInBackground(toInsert, null);
    }

    public Thread insertAllInBackground(Collection<? extends SmartModel> toInsert, SmartQuery.CallbackResult callback) {
        return queryAllInBackground(toInsert, callback, SmartQuery.Query.INSERT);
    }

    public Thread updateAllInBackground(Collection<? extends SmartModel> toUpdate) {
        return updateAllInBackground(toUpdate, null);
    }

    public Thread updateAllInBackground(Collection<? extends SmartModel> toUpdate, SmartQuery.CallbackResult callback) {
        return queryAllInBackground(toUpdate, callback, SmartQuery.Query.UPDATE);
    }

    public Thread deleteAllInBackground(Collection<? extends SmartModel> toDelete) {
        return deleteAllInBackground(toDelete, null);
    }

    public Thread deleteAllInBackground(Collection<? extends SmartModel> toDelete, SmartQuery.CallbackResult callback) {
        return queryAllInBackground(toDelete, callback, SmartQuery.Query.DELETE);
    }

    //
    // Multiple saving
    //

    protected Thread queryAllInBackground(final Collection<? extends SmartModel> models, SmartQuery.CallbackResult callback, final SmartQuery.Query query) {
        // Shared by the insert, update and delete background variants, where the Query constant
        // selects the operation. models is captured by reference, not copied, so changes to the
        // collection before the job runs change what is written.
        return SmartQuery.runInBackground(new SmartQuery.BackgroundJob() {
            @Override
            public boolean backgroundJob() {
                return SmartQuery.queryAll(models, query);
            }
        }, callback);
    }


    public void sendInBackground(String url, SmartQuery.CallbackResult callback, SmartModel... models) {
        // A new SmartApiConfig is built from url on each call; the database itself is not touched
        // here.
        SmartApiConfig config = new SmartApiConfig(url);
        SmartApi.sendToServer(config, callback, models);
    }

    //// OTHERS METHODS ///////////////

    protected Collection<Table> getTables() {
        // Returns the HashMap's values view, so iteration order is not the order in which models
        // were registered.
        return MODEL_DESCRIBE_CACHE.values();
    }


    protected Class<?> getUpdater() {
        return this.updater;
    }

    public int getVersion() {
        return version;
    }

    public String getName() {
        return name;
    }

    public void dump() {
        dump(this);
    }

    public void drop() {
        // Removes the file named name through Context.deleteDatabase; close is not called here.
        context.deleteDatabase(name);
    }

    //// STATIC METHODS //////////////

    public static SmartDatabase open(Context context, String name, Class<?> updater, int version, String assets_db_path, Class<? extends SmartModel>... models) {

        // copy db
        if (!TextUtils.isEmpty(assets_db_path) && !context.getDatabasePath(name).exists()) {
            // The copy runs only when an asset path is given and no database file exists yet. A
            // later open with the same name therefore skips it and never overwrites the device
            // database.
            copyDatabase(context, assets_db_path, name);
        }
        // The SmartDatabase is built whether or not the copy ran or succeeded, since copyDatabase
        // reports errors only by printing them.
        return new SmartDatabase(context, name, updater, version, models); // createDatabase
    }

    public static void dump(SmartDatabase database) {
        try {
            // Writes a byte copy of the database file to the external storage root as name +
            // ".db"; for example, name "app" gives app.db there.
            File sd = Environment.getExternalStorageDirectory();

            // Nothing is written when storage is not writable or the database file is missing, and
            // any exception is swallowed, so a failed dump is silent.
            if (sd.canWrite()) {
                String backupDBPath = database.getName() + ".db";
                File currentDB = database.context.getDatabasePath(database.getName());
                File backupDB = new File(sd, backupDBPath);

                if (currentDB.exists()) {
                    FileChannel src = new FileInputStream(currentDB).getChannel();
                    FileChannel dst = new FileOutputStream(backupDB).getChannel();
                    // FileOutputStream has already truncated any earlier backup, so copying
                    // src.size() bytes from position 0 leaves an exact copy.
                    dst.transferFrom(src, 0, src.size());
                    src.close();
                    dst.close();
                }
            }
        } catch (Exception e) {
            // Ignore exception
        }
    }

    private static void copyDatabase(Context context, String db_in_assets, String db_in_device) {
        // Version 1 with empty callbacks, because the helper is used only to create the empty
        // database file and its directory before the asset bytes overwrite it.
        SQLiteOpenHelper sqLiteOpenHelper = new SQLiteOpenHelper(context, db_in_device, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        // getWritableDatabase creates the file, and releaseReference drops the reference it took;
        // the helper is not kept.
        sqLiteOpenHelper.getWritableDatabase()
                .releaseReference();
        byte[] buffer = new byte[1024];
        OutputStream myOutput;
        int length;
        try {
            File currentDB = context.getDatabasePath(db_in_device);
            InputStream myInput = context.getAssets().open(db_in_assets);
            myOutput = new FileOutputStream(currentDB);
            // read returns -1 at the end of the asset, ending the loop; each chunk is at most 1024
            // bytes.
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }
            myOutput.close();
            myOutput.flush();
            myInput.close();

        } catch (IOException e) {
            // The exception is printed and not rethrown, so open goes on with whatever bytes were
            // written.
            e.printStackTrace();
        }
    }


}
