/* Stand-in for the reporting server's API (the host), written from the plug-in's calls. */
package com.inet.report.renderer.api;

import com.inet.lib.ui.UIBuilder;
import com.inet.report.Engine;
import com.inet.report.renderer.doc.DocumentWriter;

/** An export format: its name, its document writer and its settings. */
public interface RendererFactory {
    String getExtensionName();

    RendererFormatCategory getCategoryName();

    String getDisplayName();

    DocumentWriter getDocumentWriter( String exportFormat );

    String getMimeType();

    UIBuilder getExportSettings( String context, Engine engine );
}
