/*
 * Checked exception that wraps another throwable as its cause.
 */
package com.jb.smartkit.smartdatabase.database;

public class SmartException extends Exception {

    public SmartException(Throwable cause) {
        super(cause);
    }
}
