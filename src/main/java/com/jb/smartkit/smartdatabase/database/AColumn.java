/*
 * Maps one model field to an SQLite column according to its Column annotation. It builds the
 * column's DDL text, including foreign-key columns prefixed with the field's column name, and
 * produces SQL fragments for updates, WHERE and HAVING over those foreign-key columns. It also
 * binds the field's value into an SQLiteStatement and fills in missing primary keys. A field whose
 * type is another SmartModel expands into one column per primary key of that model's Table, looked
 * up in Table.DATABASE_TABLES_CACHE, so the referenced model must be registered there first.
 * Numeric primary keys come from a per-column counter that restorePrimaryKey loads from
 * SharedPreferences and savePrimaryKey writes back, so restore must run before keys are generated.
 */
package com.jb.smartkit.smartdatabase.database;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.jb.smartkit.smartdatabase.annotations.datasmart.Column;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

public final class AColumn {

    /**
     * Annotation that supplies the column name, the constraints and the primary-key and
     * autoincrement flags.
     */
    private Column info;
    private SharedPreferences sharedPreferences;
    private boolean isBoolean;
    private boolean isDate;
    /**
     * Created only for primary-key columns and used only to generate float and double keys.
     */
    private Random random;
    /**
     * Last numeric key handed out; getNextLongKey pre-increments it, so a restored value of 1
     * makes the next key 2.
     */
    private long lastLongKey;
    /**
     * True only for primary keys of short, int or long type, and only then is lastLongKey restored
     * and saved.
     */
    private boolean isNumeric;
    private boolean isReference;
    /**
     * Names of this reference's foreign-key columns, built on the first call to getForeignColumns
     * and then reused.
     */
    private List<String> foreignColumnNames;
    private List<Class<?>> foreignColumnTypes;
    protected Field field;
    /**
     * Bind position used by the three-argument bindField.
     */
    private int index;

    protected AColumn(SharedPreferences sharedPreferences, Field field, Column info) {
        this.sharedPreferences = sharedPreferences;
        Class<?> fieldClass = field.getType();
        this.field = field;
        this.info = info;
        this.isBoolean = fieldClass == Boolean.TYPE || fieldClass == Boolean.class;
        this.isDate = fieldClass == Date.class;
        if (info.primaryKey()) {
            this.random = new Random();
            this.isNumeric = fieldClass == Short.TYPE || fieldClass == Short.class || fieldClass == Integer.TYPE || fieldClass == Integer.class || fieldClass == Long.TYPE || fieldClass == Long.class;
        }
    }

    public void setIndex(int index)
    {
        this.index = index;
    }

    protected String columnDef() {
        return columnDef(null);
    }

    protected String columnDef(String prefix) {
        // With a prefix the column is named prefix_name and its constraints are left out; e.g.
        // prefix "owner" with key "id" of type long gives "owner_id INTEGER ". Without a prefix
        // the annotation's constraints follow the type.
        return String.format("%s %s %s", !TextUtils.isEmpty(prefix) ? prefix + "_" + getName() : getName(), getSqliteType(), !TextUtils.isEmpty(prefix) ? "" : getSimpleConstraints());
    }

    protected String columnDefPrimary(boolean onlyPrimaryKeyDeclaration) {
        // With true, " PRIMARY KEY" (plus " AUTOINCREMENT" when flagged) is appended to the plain
        // definition; with false the result equals columnDef().
        return String.format("%s%s", columnDef(), getPrimaryKeyConstraints(onlyPrimaryKeyDeclaration));
    }

    /**
     * A null table means the referenced model was never registered, so this fails fast. Otherwise
     * the result has one definition per primary key of t, each prefixed with this column's name
     * and joined by ", ".
     */
    protected String columnDefForeign(Table t) {
        if (t == null) {
            throw new RuntimeException("No such Table - forget about register model?");
        }
        return ColumnUtils.merge(t.primaryKeys, null, ", ", new ColumnUtils.ValueGetter<AColumn>() {
            @Override
            public String value(AColumn from) {
                return from.columnDef(AColumn.this.getName());
            }
        });
    }

    private String getSimpleConstraints() {
        // Each clause is added only when set in the annotation; empty check and default strings
        // are skipped, and every clause except DEFAULT ends with a space.
        return String.format("%s%s%s%s", info.notNull() ? "NOT NULL " : "", info.unique() ? "UNIQUE " : "", !TextUtils.isEmpty(info.check()) ? "CHECK " + info.check() + " " : "", !TextUtils.isEmpty(info.defaultValue()) ? "DEFAULT " + info.defaultValue() : "");
    }

    private String getPrimaryKeyConstraints(boolean onlyPrimaryKeyDeclaration) {
        // Only the inline form declares the key here; with false nothing is added.
        return onlyPrimaryKeyDeclaration ? String.format(" PRIMARY KEY%s", info.autoIncrement() ? " AUTOINCREMENT" : "") : "";
    }

    protected String getForeignConstraints(Table t) {
        String myTableCols = getForeignNames();
        String foreignTableCols = ColumnUtils.merge(t.primaryKeys, null, ", ", null);
        // E.g. "FOREIGN KEY(owner_id) REFERENCES person(id)", with this column's prefixed names on
        // the left and the referenced table's key names in the parentheses.
        return String.format("FOREIGN KEY(%s) REFERENCES %s(%s)", myTableCols, t.tableName, foreignTableCols);
    }

    // Nazwa kolumny za pomocą zmiennych przekazywanych do modelu
    protected List<String> getForeignColumns() {
        // Computed once. The referenced model's Table has to be present in the cache when this
        // first runs.
        if (foreignColumnNames == null) {
            foreignColumnNames = new LinkedList<>();
            // Pobranie tabeli do której odwołuje się kolumna do modelu
            Table foreignTable = Table.DATABASE_TABLES_CACHE.get(field.getType());

            // Za każdym razem przypisywanie jaką kolumnę za co bądź co powinno znajdować się w 'SELECT'-cie
            for (AColumn foreignColumn : foreignTable.primaryKeys) {
                // E.g. column "owner" and referenced key "id" give "owner_id", matching the names
                // columnDef(prefix) creates in the schema.
                foreignColumnNames.add(getName() + "_" + foreignColumn.getName());
            }
        }
        return foreignColumnNames;
    }

    protected List<Class<?>> getForeignColumnsTypes(Table table) {
        // The list is filled on the first call only; later calls return it whatever table is
        // passed.
        if (foreignColumnTypes == null) {
            foreignColumnTypes = new LinkedList<>();
            for (AColumn column : table.primaryKeys) {
                foreignColumnTypes.add(column.field.getType());
            }
        }
        return foreignColumnTypes;
    }

    protected String getForeignNames() {
        return ColumnUtils.merge(getForeignColumns(), null, ", ", null);
    }

    protected String getForeignUpdate() {
        // One placeholder per key, e.g. "owner_id = ?, owner_code = ?".
        return ColumnUtils.merge(getForeignColumns(), " = ?", ", ", null);
    }

    protected String getForeignColumnsForWhere(Query.WHERE_TYPE whereType) {
        // E.g. EQUAL on a two-key reference gives "owner_id = ? AND owner_code = ?"; the arguments
        // must follow the referenced table's primary-key order.
        return ColumnUtils.merge(getForeignColumns(), " " + whereType.getConn() + " ?", " AND ", null);
    }

    protected String getForeignColumnsForHaving(Query.WHERE_TYPE whereType) {
        // Embeds a format spec instead of "?", to be filled later by String.format. Because this
        // column's type is a model class, getFormat yields "'%s'", e.g. "owner_id = '%s'".
        return ColumnUtils.merge(getForeignColumns(), " " + whereType.getConn() + " " + getFormat(), " AND ", null);
    }

    /**
     * Integral types get "%d", floating types get "%f", and everything else gets the quoted
     * "'%s'", including String and model references.
     */
    protected String getFormat() {
        Class<?> fieldClass = field.getType();
        if (fieldClass == Integer.TYPE || fieldClass == Integer.class) {
            return "%d";
        }
        if (fieldClass == Short.TYPE || fieldClass == Short.class) {
            return "%d";
        }
        if (fieldClass == Long.TYPE || fieldClass == Long.class) {
            return "%d";
        }
        if (fieldClass == Float.TYPE || fieldClass == Float.class) {
            return "%f";
        }
        if (fieldClass == Double.TYPE || fieldClass == Double.class) {
            return "%f";
        }
        if (fieldClass == String.class) {
            return "'%s'";
        }
        return "'%s'";
    }

    /**
     * Booleans and dates are stored as INTEGER. Any type not listed here, including a model
     * reference, throws, so reference columns are defined through columnDefForeign.
     */
    private String getSqliteType() {
        Class<?> fieldClass = field.getType();
        if (fieldClass == Integer.TYPE || fieldClass == Integer.class) {
            return SqliteType.INTEGER.name();
        }
        if (fieldClass == Short.TYPE || fieldClass == Short.class) {
            return SqliteType.INTEGER.name();
        }
        if (fieldClass == Long.TYPE || fieldClass == Long.class) {
            return SqliteType.INTEGER.name();
        }
        if (fieldClass == Float.TYPE || fieldClass == Float.class) {
            return SqliteType.REAL.name();
        }
        if (fieldClass == Double.TYPE || fieldClass == Double.class) {
            return SqliteType.REAL.name();
        }
        if (fieldClass == String.class) {
                return SqliteType.TEXT.name();
        }
        if (fieldClass == Byte[].class || fieldClass == byte[].class) {
                return SqliteType.BLOB.name();
        }
        if (fieldClass == Boolean.TYPE || fieldClass == Boolean.class) {
            if (info.primaryKey()) {
                throw new RuntimeException("Primary Key can not be boolean");
            } else {
                return SqliteType.INTEGER.name();
            }
        }
        if (fieldClass == Date.class) {
            // Stored as epoch milliseconds, matching the date.getTime() that bindField binds.
            return SqliteType.INTEGER.name();
        }
        throw new RuntimeException("Not supported column type");
    }

    /**
     * Returns null for non-reference fields. Otherwise it builds the referenced model from args
     * through createWithoutData and loads its data only when fetch is true.
     */
    protected <T extends SmartModel> T fetchReference(Object[] args, boolean fetch) throws IllegalAccessException {
        if (!SmartModel.class.isAssignableFrom(field.getType())) {
            return null;
        }

        Table foreignTable = Table.DATABASE_TABLES_CACHE.get(field.getType());
        T obj = foreignTable.createWithoutData(args);
        if (fetch) {
            obj.fetch();
        }
        return obj;
    }

    protected static int bindField(SQLiteStatement statement, Object reference, AColumn column) throws NullPointerException
    {
        return bindField(statement, reference, column.index, column);
    }

    /**
     * Returns how many bind slots were used: 1 for a plain value, or the referenced table's
     * primary-key count for a reference, so callers can advance their index. An
     * IllegalAccessException is printed and the count is still returned.
     */
    protected static int bindField(SQLiteStatement statement, Object reference, int index, AColumn column) throws NullPointerException
    {
        int count = 1;
        // Needed so private model fields can be read by reflection.
        column.field.setAccessible(true);
        Class<?> clazz = column.field.getType();

        try
        {
            // Primitive fields are bound directly. The boxed, String, Date and byte[] branches
            // below bind SQL NULL when the field is null.
            if (clazz == Integer.TYPE)
            {
                statement.bindLong(index, column.field.getInt(reference));
            }
            if (clazz == Short.TYPE)
            {
                statement.bindLong(index, column.field.getShort(reference));
            }
            if (clazz == Long.TYPE)
            {
                statement.bindLong(index, column.field.getLong(reference));
            }
            if (clazz == Double.TYPE)
            {
                statement.bindDouble(index, column.field.getDouble(reference));
            }
            if (clazz == Float.TYPE)
            {
                // Floats are widened and stored through bindDouble.
                statement.bindDouble(index, column.field.getFloat(reference));
            }
            if (clazz == Boolean.TYPE)
            {
                // Booleans are stored as 1 or 0 in an INTEGER column.
                statement.bindLong(index, column.field.getBoolean(reference) ? 1 : 0);
            }
            if (clazz == byte[].class)
            {
                byte[] bytes = (byte[]) column.field.get(reference);
                if (bytes == null)
                {
                    statement.bindNull(index);
                } else
                {
                    statement.bindBlob(index, bytes);
                }
            }

            if (clazz == Integer.class || clazz == Short.class || clazz == Long.class)
            {
                Number number = (Number) column.field.get(reference);
                if (number == null)
                {
                    statement.bindNull(index);
                } else
                {
                    statement.bindLong(index, number.longValue());
                }
            }
            if (clazz == Double.class || clazz == Float.class)
            {
                Number number = (Number) column.field.get(reference);
                if (number == null)
                {
                    statement.bindNull(index);
                } else
                {
                    statement.bindDouble(index, number.doubleValue());
                }
            }

            if (clazz == String.class)
            {
                String str = (String) column.field.get(reference);
                if (str == null)
                {
                    statement.bindNull(index);
                } else
                {
                    statement.bindString(index, str);
                }
            }

            if (clazz == Boolean.class)
            {
                Boolean b = (Boolean) column.field.get(reference);
                if (b == null)
                {
                    statement.bindNull(index);
                } else
                {
                    statement.bindLong(index, b ? 1 : 0);
                }
            }

            if (clazz == Date.class)
            {
                Date date = (Date) column.field.get(reference);
                if (date == null)
                {
                    statement.bindNull(index);
                } else
                {
                    // Stored as milliseconds since the epoch.
                    statement.bindLong(index, date.getTime());
                }
            }

            if (SmartModel.class.isAssignableFrom(column.field.getType()))
            {
                int referenceCount = 0;
                Table referenceTable = Table.DATABASE_TABLES_CACHE.get(column.field.getType());
                SmartModel referencedModel = (SmartModel) column.field.get(reference);
                // A referenced model that is not yet saved is inserted first, so its primary keys
                // have values before they are bound.
                if (referencedModel != null && !referencedModel.isInDatabase()) {
                    referenceTable.insert(referencedModel);
                }

                // The keys go into consecutive slots from index; e.g. index 3 with two keys binds
                // slots 3 and 4. A null reference binds NULL to every slot.
                for (AColumn referenceColumn : referenceTable.primaryKeys) {
                    if (referencedModel == null) {
                        statement.bindNull(index + referenceCount++);
                    } else {
                        bindField(statement, referencedModel, index + referenceCount++, referenceColumn);
                    }
                }

                count = referenceTable.primaryKeys.size();
            }
        } catch (IllegalAccessException e)
        {
            e.printStackTrace();
        }
        return count;
    }

    private String getNextStringKey()
    {
        // String keys are random UUIDs.
        return UUID.randomUUID().toString();
    }

    private long getNextLongKey()
    {
        return ++this.lastLongKey;
    }

    private double getNextDoubleKey()
    {
        // Double keys are random values in [0, 1).
        return this.random.nextDouble();
    }

    private long getNextDateKey()
    {
        return System.currentTimeMillis();
    }

    /**
     * Assigns a generated key only when the field still holds its default: 0 for primitives, or
     * null for boxed types, String and Date. Existing keys are kept, and fields of any other type
     * are left untouched.
     */
    public void nextPrimaryKey(Object reference) throws IllegalAccessException {
        field.setAccessible(true);
        Class<?> fieldClass = field.getType();
        if (fieldClass == Integer.TYPE || fieldClass == Integer.class) {
            if (fieldClass == Integer.TYPE && field.getInt(reference) != 0) {
                return;
            }
            if (fieldClass == Integer.class && field.get(reference) != null) {
                return;
            }
            // The long counter is narrowed to int here and to short below.
            field.set(reference, (int) getNextLongKey());
        } else if (fieldClass == Short.TYPE || fieldClass == Short.class) {
            if (fieldClass == Short.TYPE && field.getShort(reference) != 0) {
                return;
            }
            if (fieldClass == Short.class && field.get(reference) != null) {
                return;
            }

            field.set(reference, (short) getNextLongKey());
        } else if (fieldClass == Long.TYPE || fieldClass == Long.class) {
            if (fieldClass == Long.TYPE && field.getLong(reference) != 0) {
                return;
            }
            if (fieldClass == Long.class && field.get(reference) != null) {
                return;
            }

            field.set(reference, getNextLongKey());
        } else if (fieldClass == Float.TYPE || fieldClass == Float.class) {
            if (fieldClass == Float.TYPE && field.getFloat(reference) != 0) {
                return;
            }
            if (fieldClass == Float.class && field.get(reference) != null) {
                return;
            }
            field.set(reference, (float) getNextDoubleKey());
        } else if (fieldClass == Double.TYPE || fieldClass == Double.class) {
            if (fieldClass == Double.TYPE && field.getDouble(reference) != 0) {
                return;
            }
            if (fieldClass == Double.class && field.get(reference) != null) {
                return;
            }
            field.set(reference, getNextDoubleKey());
        } else if (fieldClass == String.class) {
            if (field.get(reference) != null) {
                return;
            }
            field.set(reference, getNextStringKey());
        } else if (fieldClass == Date.class) {
            if (field.get(reference) != null) {
                return;
            }
            field.set(reference, new Date(getNextDateKey()));
        }
    }

    protected String getName() {
        return info.value();
    }

    protected void setReference(boolean isReference) {
        this.isReference = isReference;
    }

    protected boolean isBoolean() {
        return isBoolean;
    }

    public void restorePrimaryKey(String tableName)
    {
        if (isNumeric)
        {
            // The key has the form LAST_LONG_KEY_<table>_<field>; when it is absent it defaults to
            // 1, so the first generated key is 2.
            lastLongKey = sharedPreferences.getLong("LAST_LONG_KEY_" + tableName + "_" + field.getName(), 1);
        }
    }

    public void savePrimaryKey(String tableName)
    {
        if (isNumeric) {
            // commit() writes synchronously, and only numeric keys are saved.
            sharedPreferences.edit().putLong("LAST_LONG_KEY_" + tableName + "_" + field.getName(), this.lastLongKey).commit();
        }
    }

    @Override
    public String toString() {
        return getName();
    }

    private enum SqliteType {
        INTEGER, TEXT, BLOB, REAL
    }

}
