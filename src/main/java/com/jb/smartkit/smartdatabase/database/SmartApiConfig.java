/*
 * Carries the server address that SmartApi opens its POST connection to.
 */
package com.jb.smartkit.smartdatabase.database;

public class SmartApiConfig {

    protected String url;

    public SmartApiConfig(String url) {
        this.url = url;
    }
}
