/* Stand-in for the reporting server's API (the host), written from the plug-in's calls. */
package com.inet.report.renderer.factur;

import com.inet.report.ReportException;

/** Collects the rows of a report and builds the invoice XML. */
public interface FacturWriter {
    /** 0 for a row by row call of nextRow, else the index of the data group column plus one. */
    int dataGroup();

    void nextRow() throws ReportException;

    byte[] build() throws ReportException;
}
