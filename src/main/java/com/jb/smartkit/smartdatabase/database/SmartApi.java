/*
 * Sends models to a remote endpoint on a worker thread and reports success through a callback.
 */
package com.jb.smartkit.smartdatabase.database;

import org.json.JSONArray;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class SmartApi {

    private SmartApi() {
    }

    /**
     * POSTs the models as a JSON array to the configured url, in the background
     */
    protected static Thread sendToServer(final SmartApiConfig config, SmartQuery.CallbackResult callback, final SmartModel... models) {
        // Returns the started thread right away; the callback, if any, runs on that worker thread,
        // not on the caller's.
        return SmartQuery.runInBackground(new SmartQuery.BackgroundJob() {
            @Override
            public boolean backgroundJob() {
                HttpURLConnection connection = null;
                try {
                    JSONArray array = new JSONArray();
                    for (SmartModel model : models) {
                        array.put(model.toJSON());
                    }
                    // The body is fully built before the connection opens, because fixed-length
                    // streaming mode needs its exact byte count up front.
                    byte[] body = array.toString().getBytes("UTF-8");
                    connection = (HttpURLConnection) new URL(config.url).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setDoOutput(true);
                    // Fixing the length lets the connection stream the body without buffering it
                    // first.
                    connection.setFixedLengthStreamingMode(body.length);
                    OutputStream output = connection.getOutputStream();
                    output.write(body);
                    output.close();
                    // Only a 2xx status counts as success, so a redirect or an error status gives
                    // false; any exception along the way, such as a bad url or a failing toJSON(),
                    // also yields false.
                    int code = connection.getResponseCode();
                    return code >= 200 && code < 300;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                } finally {
                    // The connection is released whether the request succeeded, failed or threw.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }, callback);
    }
}
