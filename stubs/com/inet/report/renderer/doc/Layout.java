/* Stand-in for the reporting server's API (the host), written from the plug-in's calls. */
package com.inet.report.renderer.doc;

import com.inet.report.ReportException;
import com.inet.report.layout.Chunk;

import java.util.List;

/** Receives the text of a page. */
public interface Layout {
    void drawChunk( Chunk chunk, int currentHeightMax, int currentLineHeight ) throws ReportException;

    void tabs( List<? extends TabInfo> tabInfos );

    void tab( int tabsLengthCounter, int lastTab );

    void newline();
}
