/* Stand-in for the reporting server's API (the host), written from the plug-in's calls. */
package com.inet.error;

import java.util.ArrayList;
import java.util.List;

/** Keeps the registered error code classes. */
public class ErrorCodeHelper {

    private static final List<Class<? extends ErrorCode>> REGISTERED = new ArrayList<>();

    public static synchronized void register( Class<? extends ErrorCode> codes ) {
        REGISTERED.add( codes );
    }
}
