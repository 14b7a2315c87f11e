/* Stand-in for the reporting server's API (the host), written from the plug-in's calls. */
package com.inet.report.output;

import java.io.IOException;
import java.io.OutputStream;

/** Receives the pages of an export and writes them to a stream. */
public class DocumentOutputStream {

    private final OutputStream out;

    private final boolean closeAtEnd;

    public DocumentOutputStream( OutputStream out, boolean closeAtEnd ) {
        this.out = out;
        this.closeAtEnd = closeAtEnd;
    }

    public void addPage( byte[] page ) throws IOException {
        out.write( page );
    }

    /** Flushes the stream, and closes it if asked to at construction. */
    public void finish() throws IOException {
        out.flush();
        if( closeAtEnd ) {
            out.close();
        }
    }
}
