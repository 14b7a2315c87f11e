/* Stand-in for the reporting server's API (the host), written from the plug-in's calls. */
package com.inet.plugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Keeps the extensions that plug-ins register, in the order of registration. */
public class ServerPluginManager {

    private static final ServerPluginManager INSTANCE = new ServerPluginManager();

    private final Map<Class<?>, List<Object>> extensions = new LinkedHashMap<>();

    public static ServerPluginManager getInstance() {
        return INSTANCE;
    }

    public synchronized <T> void register( Class<T> type, T extension ) {
        extensions.computeIfAbsent( type, k -> new ArrayList<>() ).add( extension );
    }

    /** All extensions registered for the type, in the order of registration. */
    public synchronized <T> List<T> get( Class<T> type ) {
        List<T> result = new ArrayList<>();
        for( Object extension : extensions.getOrDefault( type, List.of() ) ) {
            result.add( type.cast( extension ) );
        }
        return result;
    }

    /** The id of the core plug-in, the one this plug-in declares as dependency. */
    public String getCorePluginId() {
        return "reporting";
    }
}
