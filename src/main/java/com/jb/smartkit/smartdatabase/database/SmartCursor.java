/*
 * Wraps a database cursor and turns its column values into Java field types and lightweight model
 * references, so models can be filled from query rows.
 */
package com.jb.smartkit.smartdatabase.database;

import android.database.Cursor;
import android.database.CursorWrapper;

import java.util.Date;
import java.util.List;

public class SmartCursor extends CursorWrapper {

    protected SmartCursor(Cursor cursor, Table table) {
        super(cursor);
    }

    /**
     * Reads the column as the given field type; NULL gives null, or 0/false for primitives
     */
    public Object getObject(String column, Class<?> type) {
        int index = getColumnIndexOrThrow(column);
        if (isNull(index) && !type.isPrimitive()) {
            return null;
        }
        // Both primitive and boxed types are matched, so an int field and an Integer field read
        // the same column the same way.
        if (type == Integer.TYPE || type == Integer.class) {
            return getInt(index);
        }
        if (type == Short.TYPE || type == Short.class) {
            return getShort(index);
        }
        if (type == Long.TYPE || type == Long.class) {
            return getLong(index);
        }
        if (type == Float.TYPE || type == Float.class) {
            return getFloat(index);
        }
        if (type == Double.TYPE || type == Double.class) {
            return getDouble(index);
        }
        if (type == Boolean.TYPE || type == Boolean.class) {
            // Booleans are stored as integers: 0 reads as false and any other value, such as 1 or
            // -1, reads as true.
            return getInt(index) != 0;
        }
        if (type == String.class) {
            return getString(index);
        }
        if (type == byte[].class) {
            return getBlob(index);
        }
        if (type == Date.class) {
            // Dates are stored as a long count of milliseconds since the epoch.
            return new Date(getLong(index));
        }
        // Any other field type, such as char or an enum, throws here.
        throw new RuntimeException("Not supported column type");
    }

    /**
     * Reference holding only its primary key, or null when the foreign key columns are NULL
     */
    public SmartModel getReferenceWithoutData(AColumn column) throws IllegalAccessException {
        List<String> names = column.getForeignColumns();
        // The foreign column types come from the referenced model's registered table, looked up by
        // the field's declared type.
        List<Class<?>> types = column.getForeignColumnsTypes(Table.DATABASE_TABLES_CACHE.get(column.field.getType()));
        Object[] values = new Object[names.size()];
        boolean allNull = true;
        for (int i = 0; i < values.length; ++i) {
            values[i] = getObject(names.get(i), types.get(i));
            // Every foreign column is still read into values; allNull stays true only if each one
            // is NULL, so with two columns where only one is NULL a reference is still built.
            allNull &= isNull(getColumnIndexOrThrow(names.get(i)));
        }
        if (allNull) {
            return null;
        }
        SmartModel reference = column.fetchReference(values, false);
        // The reference is flagged as already stored in the database.
        reference.setInDatabase(true);
        return reference;
    }
}
