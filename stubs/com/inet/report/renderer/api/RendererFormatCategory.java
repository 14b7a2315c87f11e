/* Stand-in for the reporting server's API (the host), written from the plug-in's calls. */
package com.inet.report.renderer.api;

/** The category under which an export format is listed. */
public class RendererFormatCategory {

    private final String key;

    public RendererFormatCategory( String key ) {
        this.key = key;
    }

    @Override
    public String toString() {
        return key;
    }
}
