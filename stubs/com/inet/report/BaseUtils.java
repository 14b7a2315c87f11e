/* Stand-in for the reporting server's API (the host), written from the plug-in's calls. */
package com.inet.report;

/** The server's log, written to standard error; debug output only with -Dlogging.debug=true. */
public class BaseUtils {

    public static void error( Object message ) {
        System.err.println( "ERROR " + message );
    }

    public static void debug( Object message ) {
        if( Boolean.getBoolean( "logging.debug" ) ) {
            System.err.println( "DEBUG " + message );
        }
    }
}
