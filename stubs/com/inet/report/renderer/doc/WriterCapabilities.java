/* Stand-in for the reporting server's API (the host), written from the plug-in's calls. */
package com.inet.report.renderer.doc;

/** What a document writer supports. */
public interface WriterCapabilities {
    boolean isSinglePage();

    boolean isSupportsGroupTree();

    boolean supportsGraphics2D();

    boolean supportsAttachments();
}
