/*
 * Holds a row count and a starting offset for a query; the one-argument constructor sets the
 * offset to -1.
 */
package com.jb.smartkit.smartdatabase.database;

public class Limit {

    private int limit;
    private int offset;

    public Limit(int limit) {
        this(limit, -1);
    }

    public Limit(int limit, int offset) {
        this.limit = limit;
        this.offset = offset;
    }

    public int getLimit() {
        return limit;
    }

    public int getOffset() {
        return offset;
    }
}
