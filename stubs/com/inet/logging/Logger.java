/* Stand-in for the reporting server's API (the host), written from the plug-in's calls. */
package com.inet.logging;

/** A logger that writes to standard error; debug output only with -Dlogging.debug=true. */
public class Logger {

    private final String name;

    Logger( String name ) {
        this.name = name;
    }

    public boolean isDebug() {
        return Boolean.getBoolean( "logging.debug" );
    }

    public void debug( Object message ) {
        if( isDebug() ) {
            log( "DEBUG", message );
        }
    }

    public void warn( Object message ) {
        log( "WARN", message );
    }

    public void error( Object message ) {
        log( "ERROR", message );
    }

    private void log( String level, Object message ) {
        System.err.println( "[" + name + "] " + level + " " + message );
    }
}
