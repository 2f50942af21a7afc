/*
 * Opens the database for the given SmartDatabase, creates each registered table, runs an optional
 * user-supplied upgrade class, then prepares each table for use. The constructor calls
 * getWritableDatabase(), which makes SQLiteOpenHelper run onCreate or onUpgrade first when needed;
 * only after that are the per-table statements prepared against the open database.
 */
package com.jb.smartkit.smartdatabase.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jb.smartkit.smartdatabase.utils.LibUtils;

public class SmartDatabaseBuilder extends SQLiteOpenHelper {

    private SmartDatabase smartDatabase;

    protected SmartDatabaseBuilder(Context context, SmartDatabase smartDatabase) {
        super(context, smartDatabase.getName(), null, smartDatabase.getVersion());
        this.smartDatabase = smartDatabase;
        SQLiteDatabase db = getWritableDatabase();
        // The open handle is stored on the SmartDatabase before the tables prepare.
        smartDatabase.database = db;
        for (Table table : smartDatabase.getTables()) {
            table.prepareUtils();
            table.prepareInsert(db);
            table.prepareDelete(db);
            table.prepareUpdate(db);
            table.prepareCount(db);
            table.openDatabase(db);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (Table table : smartDatabase.getTables()) {
            db.execSQL(table.create());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db); // CREATE TABLE IF NOT EXISTS adds the models new in this version
        Class<?> updater = smartDatabase.getUpdater();
        if (updater == null) {
            return;
        }
        try {
            // The updater must declare a public onUpgrade(SQLiteDatabase, int, int) and a
            // no-argument constructor; any reflection failure, or an exception thrown inside
            // onUpgrade, is rethrown as a RuntimeException.
            updater.getMethod("onUpgrade", SQLiteDatabase.class, Integer.TYPE, Integer.TYPE)
                    .invoke(LibUtils.createInstanceOf(updater), db, oldVersion, newVersion);
        } catch (Exception e) {
            throw new RuntimeException("Can not call onUpgrade of " + updater.getName(), e);
        }
    }
}
