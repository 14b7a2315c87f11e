/* Stand-in for the reporting server's API (the host), written from the plug-in's calls. */
package com.inet.report.renderer.base;

import com.inet.report.Engine;

/** The export that runs on the current thread. */
public class RenderSession {

    private static final ThreadLocal<RenderSession> CURRENT = new ThreadLocal<>();

    private final Engine mainEngine;

    private RenderSession( Engine mainEngine ) {
        this.mainEngine = mainEngine;
    }

    /** The session of the current thread, null when no export runs. */
    public static RenderSession getCurrent() {
        return CURRENT.get();
    }

    /** Starts the session of an export on the current thread and returns the one it replaces. */
    public static RenderSession start( Engine engine ) {
        RenderSession previous = CURRENT.get();
        CURRENT.set( new RenderSession( engine ) );
        return previous;
    }

    /** Ends the session of the current thread and restores the given previous one. */
    public static void end( RenderSession previous ) {
        CURRENT.set( previous );
    }

    public Engine getMainEngine() {
        return mainEngine;
    }
}
