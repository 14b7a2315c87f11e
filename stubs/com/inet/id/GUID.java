/* Stand-in for the reporting server's API (the host), written from the plug-in's calls. */
package com.inet.id;

import java.util.UUID;

/** A random globally unique id. */
public class GUID {

    private final UUID uuid;

    private GUID( UUID uuid ) {
        this.uuid = uuid;
    }

    public static GUID generateNew() {
        return new GUID( UUID.randomUUID() );
    }

    @Override
    public String toString() {
        return uuid.toString().replace( "-", "" );
    }
}
