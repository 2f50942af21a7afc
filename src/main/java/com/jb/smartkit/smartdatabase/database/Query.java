/*
 * Builds and runs a SELECT over one registered model's table. Fluent filter, group, order and
 * limit calls collect WHERE clauses with their argument strings, HAVING text and GROUP BY/ORDER BY
 * lists, and findCursor passes all of them to the table's database query. A SmartModel used as a
 * filter value expands to one condition per primary key of the referenced table. Such columns are
 * recorded so that rows loaded by findList share one reference object per column. findList creates
 * a new model for each row, fetch fills an existing object from the first row, and
 * findInBackground runs findList through SmartQuery.
 */
package com.jb.smartkit.smartdatabase.database;

import android.text.TextUtils;

import com.jb.smartkit.smartdatabase.utils.LibUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Query<T extends SmartModel> {
    private Table table;
    /**
     * Clauses here and values in args stay in step, because each "?" is matched by position.
     */
    private List<String> where = new LinkedList<>();
    private List<String> args = new LinkedList<>();
    private String groupby;
    private String orderby;
    private List<String> having = new LinkedList<>();
    private boolean distinct;
    private boolean withSharedDependencies;
    /**
     * Holds one reference object per foreign column, reused across every row loaded by this query.
     */
    private Map<AColumn, Object> dependenciesMap = new HashMap<>();
    /**
     * Columns filtered with a SmartModel value; their references are shared through
     * dependenciesMap.
     */
    private List<String> sharedDependencies = new LinkedList<>();
    private Limit limit;

    protected enum WHERE_TYPE {
        /**
         * Each constant carries the SQL operator written into clauses.
         */
        EQUAL("="), NOT_EQUAL("!="), GRATER(">"), LESS("<"), GRATER_OR_EQUAL(">="), LESS_OR_EQUAL("<=");

        private String conn;

        WHERE_TYPE(String conn) {
            this.conn = conn;
        }

        public String getConn() {
            return conn;
        }

    }

    /**
     * Porównywanie x with y (np. whereEqual('id', person) znajdzie wszystkie osoby, które są w relacji z 'person' za pomocą FOREIGN KEY;
     * jeśli 'person' nie jest null'em)
     */
    //region !filtry!

    /**
     * Porównywanie a = b
     */
    public Query whereEqual(String column, Object value) {
        return where(column, value, WHERE_TYPE.EQUAL);
    }

    /**
     * Porównywanie x != y
     */
    public Query whereNotEqual(String column, Object value) {
        return where(column, value, WHERE_TYPE.NOT_EQUAL);
    }

    /**
     * Porównywanie a > b
     */
    public Query whereGrater(String column, Object value) {
        return where(column, value, WHERE_TYPE.GRATER);
    }

    /**
     * Porównywanie x < y
     */
    public Query whereLess(String column, Object value) {
        return where(column, value, WHERE_TYPE.LESS);
    }

    /**
     * Porównywanie a >= b
     */
    public Query whereGraterOrEqual(String column, Object value) {
        return where(column, value, WHERE_TYPE.GRATER_OR_EQUAL);
    }

    /**
     * Porównywanie x <= y
     */
    public Query whereLessOrEqual(String column, Object value) {
        return where(column, value, WHERE_TYPE.LESS_OR_EQUAL);
    }
    //endregion

    public Query(Class<T> table) {
        this(table, false, false);
    }

    public Query(Class<T> table, boolean withSharedDependencies) {this(table, false, withSharedDependencies);}

    public Query(Class<T> table, boolean distinct, boolean withSharedDependencies) {
        // The model class must already be registered, otherwise table is null.
        this.table = Table.DATABASE_TABLES_CACHE.get(table);
        this.distinct = distinct;
        this.withSharedDependencies = withSharedDependencies;
    }

    /**
     * A null value adds nothing, so whereEqual("x", null) does not become IS NULL. A SmartModel on
     * a column that is not a foreign key is also ignored.
     */
    private Query where(String column, Object value, WHERE_TYPE type) {
        if (value == null) {
            return this;
        }
        if (value instanceof SmartModel) {
            //noinspection all
            AColumn foreignColumn = table.foreignKeysMap.get(column);
            if (foreignColumn == null) {
                return this;
            }
            Table refTable = Table.DATABASE_TABLES_CACHE.get(foreignColumn.field.getType());
            where.add(foreignColumn.getForeignColumnsForWhere(type));

            //noinspection all
            args.addAll(refTable.getPrimaryValuesForWhere(value));
            // Marking the column makes loadDataFromCursor give every row the same reference object
            // for it.
            sharedDependencies.add(column);
        } else {
            where.add(String.format("%s " + type.conn + " ?", column));
            args.add(value + "");
        }
        return this;
    }

    public Query limit(Limit limit) {
        this.limit = limit;
        return this;
    }

    /**
     * Values are inlined into the SQL text rather than bound; e.g. ("count", 5, GRATER) gives
     * "count > '5'". For a reference, the format from getForeignColumnsForHaving is filled with
     * the primary-key values.
     */
    private Query having(String column, Object value, WHERE_TYPE type) {
        if (value == null) {
            return this;
        }
        if (value instanceof SmartModel) {
            AColumn foreignColumn = table.foreignKeysMap.get(column);
            if (foreignColumn == null) {
                return this;
            }
            Table foreignTable = Table.DATABASE_TABLES_CACHE.get(foreignColumn.field.getType());

            having.add(String.format(foreignColumn.getForeignColumnsForHaving(type), foreignTable.getPrimaryValuesForWhere(value).toArray()));
        } else {
            having.add(String.format("%s " + type.conn + " '%s'", column, value + ""));
        }
        return this;
    }

    public Query groupBy(String... column) {
        List<String> list = getColumnsGroupOrder(column);
        // An empty list keeps any earlier grouping.
        if (list.size() == 0) {
            return this;
        }
        groupby = TextUtils.join(", ", list);
        return this;
    }

    public Query orderBy(String... column) {
        List<String> list = getColumnsGroupOrder(column);
        if (list.size() == 0) {
            return this;
        }
        orderby = TextUtils.join(", ", list);
        return this;
    }

    /**
     * Foreign-key names expand to their stored columns; e.g. orderBy("owner", "name") with owner
     * keyed by id gives "owner_id, name".
     */
    private List<String> getColumnsGroupOrder(String... column) {
        List<String> columns = new LinkedList<>();
        for (String name : column) {
            AColumn c = table.foreignKeysMap.get(name);
            if (c != null) {
                columns.addAll(c.getForeignColumns());
            } else {
                columns.add(name);
            }
        }
        return columns;
    }

    private String getWhere() {
        if (this.where.size() == 0) {
            // Returning null leaves the WHERE clause out of the query.
            return null;
        }
        return TextUtils.join(" AND ", where);
    }

    private String[] getArgs() {
        if (this.args.size() == 0) {
            return null;
        }
        return args.toArray(new String[0]);
    }

    private String getHaving() {
        if (having.size() == 0) {
            return null;
        }
        return TextUtils.join(" AND ", having);
    }

    private String getLimit() {
        if (limit == null) {
            return null;
        }
        // An offset of -1 means no offset: limit 10 gives "10", and offset 20 gives "20,10".
        return limit.getOffset() == -1 ? String.format("%d", limit.getLimit()) : String.format("%d,%d", limit.getOffset(), limit.getLimit());
    }

    public SmartCursor findCursor() {
        // The caller owns the returned cursor and must close it; findList and fetch close theirs.
        return new SmartCursor(table.databaseInstance.query(distinct, table.tableName, table.columnsForSelect, getWhere(), getArgs(), groupby, getHaving(), orderby, getLimit()), table);
    }

    public List<T> findList() {
        List<T> toReturn = new LinkedList<>();
        SmartCursor smartCursor = findCursor();
        if (smartCursor.moveToFirst()) {
            while (!smartCursor.isAfterLast()) {
                // The row is read before the cursor moves on, and the loop stops once it is past
                // the last row.
                T obj = loadDataFromCursor(null, smartCursor);
                smartCursor.moveToNext();
                toReturn.add(obj);
            }
        }
        smartCursor.close();
        return toReturn;
    }

    public void findInBackground(SmartQuery.CallbackFind<T> callbackFind) {
        SmartQuery.findInBackground(new SmartQuery.FindInBackgroundJob<T>() {
            @Override
            public List<T> backgroundJob() {
                return findList();
            }
        }, callbackFind);
    }

    /**
     * Uses only the first row; when nothing matches, obj is left unchanged.
     */
    public void fetch(T obj) {
        SmartCursor smartCursor = findCursor();
        if (smartCursor.moveToFirst()) {
            loadDataFromCursor(obj, smartCursor);
        }
        smartCursor.close();
    }

    /**
     * A null obj means a new instance is created and its primary keys are read from the row. When
     * an existing object is filled, its keys are left as they are. Plain columns come next, and
     * then references as objects without their data.
     */
    private T loadDataFromCursor(T obj, SmartCursor smartCursor) {
        boolean fetch = obj != null;
        if (!fetch) {
            obj = (T) LibUtils.createInstanceOf(table.modelClass);
        }
        try {
            //region wypełnianie kolumn (primary)
            if (!fetch) {
                for (AColumn c : table.primaryKeys) {
                    c.field.setAccessible(true);
                    c.field.set(obj, smartCursor.getObject(c.getName(), c.field.getType()));
                }
            }
            //endregion
            //region wypełnianie kolumn (columns)
            for (AColumn c : table.columns) {
                c.field.setAccessible(true);
                c.field.set(obj, smartCursor.getObject(c.getName(), c.field.getType()));
            }
            //endregion
            //region wypełnianie kolumn (foreign)
            for (AColumn c : table.foreignKeys) {
                c.field.setAccessible(true);
                Object dep;
                // Shared columns create their reference only once, for the first row that needs
                // it.
                if (sharedDependencies.contains(c.getName())) {
                    dep = dependenciesMap.get(c);
                    if (dep == null) {
                        dep = smartCursor.getReferenceWithoutData(c);
                        dependenciesMap.put(c, dep);
                    }
                    c.field.set(obj, dep);
                } else {
                    c.field.set(obj, smartCursor.getReferenceWithoutData(c));
                }
            }
            //endregion
            obj.setInDatabase(true);
        } catch (IllegalAccessException e) {
            // The error is printed and the partly filled object is still returned.
            e.printStackTrace();
        }
        return obj;
    }

}
