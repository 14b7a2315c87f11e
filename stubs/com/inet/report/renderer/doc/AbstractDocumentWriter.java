/* Stand-in for the reporting server's API (the host), written from the plug-in's calls. */
package com.inet.report.renderer.doc;

import com.inet.report.ReportException;

/** Base of the document writers: keeps the pages that are added. */
public abstract class AbstractDocumentWriter implements DocumentWriter {

    private final Pages pages = new Pages();

    @Override
    public Pages getPages() {
        return pages;
    }

    @Override
    public void endDocument() throws ReportException {
        // nothing left to write here
    }
}
