/* Stand-in for the reporting server's API (the host), written from the plug-in's calls. */
package com.inet.lib.json;

import com.google.gson.Gson;

/** JSON reader and writer, handed on to Gson. */
public class Json {

    private final Gson gson = new Gson();

    public <T> T fromJson( String json, Class<T> type ) {
        return gson.fromJson( json, type );
    }
}
