/* Stand-in for the reporting server's API (the host), written from the plug-in's calls. */
package com.inet.logging;

/** Hands out loggers by name. */
public class LogManager {

    public static Logger getLogger( String name ) {
        return new Logger( name );
    }
}
