/* Stand-in for the reporting server's API (the host), written from the plug-in's calls. */
package com.inet.report.renderer.doc;

import java.util.ArrayList;
import java.util.List;

/** The pages a document writer has written. */
public class Pages {

    private final List<byte[]> pages = new ArrayList<>();

    public void addPage( byte[] page ) {
        pages.add( page );
    }

    public List<byte[]> toList() {
        return new ArrayList<>( pages );
    }
}
