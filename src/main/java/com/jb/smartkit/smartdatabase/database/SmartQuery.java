/*
 * Holds the shared plumbing for model queries: callback and job interfaces, a table lookup that
 * fails fast on unregistered models, a batch runner for insert, update and delete, and helpers
 * that run a job on a new thread and hand its result to a callback. Each background helper returns
 * the already started thread, so a caller can join it or ignore it.
 */
package com.jb.smartkit.smartdatabase.database;

import java.util.Collection;
import java.util.List;

public final class SmartQuery {

    public enum Query {
        INSERT, UPDATE, DELETE
    }

    public interface CallbackResult {
        void onResult(boolean result);
    }

    public interface CallbackResultCount {
        void onResult(long count);
    }

    public interface CallbackFind<T> {
        void onResult(List<T> list);
    }

    public interface BackgroundJob {
        boolean backgroundJob();
    }

    public interface BackgroundJobCount {
        long backgroundJob();
    }

    public interface FindInBackgroundJob<T> {
        List<T> backgroundJob();
    }

    private SmartQuery() {
    }

    /**
     * Throws a RuntimeException instead of returning null when the model class has no registered
     * table.
     */
    protected static Table checkTable(Class<? extends SmartModel> clazz) {
        Table table = Table.DATABASE_TABLES_CACHE.get(clazz);
        if (table == null) {
            throw new RuntimeException(" Error. Table is not registered. Forget about add .class to initDatabase()?");
        }
        return table;
    }

    /**
     * Every model is processed even after one fails, since the &= still calls the operation; with
     * three models where only the second fails, all three run and the result is false. An empty
     * collection returns true.
     */
    protected static boolean queryAll(Collection<? extends SmartModel> models, Query query) {
        boolean result = true;
        for (SmartModel model : models) {
            // The table is looked up per model from its runtime class, so one collection may mix
            // several model types.
            Table table = checkTable(model.getClass());
            switch (query) {
                case INSERT:
                    result &= model.insert(table);
                    break;
                case UPDATE:
                    result &= model.update(table);
                    break;
                case DELETE:
                    result &= model.delete(table);
                    break;
            }
        }
        return result;
    }

    /**
     * The callback is optional and, when given, is called on the worker thread with the job's
     * result.
     */
    protected static Thread runInBackground(final BackgroundJob job, final CallbackResult callback) {
        return start(new Runnable() {
            @Override
            public void run() {
                boolean result = job.backgroundJob();
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });
    }

    /**
     * Same pattern as runInBackground, passing a count instead of a success flag.
     */
    protected static Thread runInBackgroundCount(final BackgroundJobCount job, final CallbackResultCount callback) {
        return start(new Runnable() {
            @Override
            public void run() {
                long count = job.backgroundJob();
                if (callback != null) {
                    callback.onResult(count);
                }
            }
        });
    }

    /**
     * Same pattern again, passing the job's list to the callback unchanged.
     */
    protected static <T> Thread findInBackground(final FindInBackgroundJob<T> job, final CallbackFind<T> callback) {
        return start(new Runnable() {
            @Override
            public void run() {
                List<T> list = job.backgroundJob();
                if (callback != null) {
                    callback.onResult(list);
                }
            }
        });
    }

    private static Thread start(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.start();
        return thread;
    }
}
