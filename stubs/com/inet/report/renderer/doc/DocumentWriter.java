/* Stand-in for the reporting server's API (the host), written from the plug-in's calls. */
package com.inet.report.renderer.doc;

import com.inet.report.ReportException;

/** Writes the output document of an export. */
public interface DocumentWriter {
    Layout getLayout();

    WriterCapabilities getCapabilities();

    void addAttchment( String name, byte[] data, String hints );

    void endDocument() throws ReportException;

    Pages getPages();
}
