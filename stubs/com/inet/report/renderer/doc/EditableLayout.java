/* Stand-in for the reporting server's API (the host), written from the plug-in's calls. */
package com.inet.report.renderer.doc;

import com.inet.report.ReportException;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;

/** A layout that also receives images and graphics. */
public interface EditableLayout extends Layout {
    byte[] drawImage( Image image, byte[] graphicImageData, String imageKey, Rectangle destination, Rectangle clip, Adornment shape,
                      String hyperLink, String toolTip ) throws ReportException;

    Graphics2D createGraphics( int x, int y, int width, int height, Adornment adornment, String hyperlinkURL, String toolTip )
        throws ReportException;

    void removeGraphics( Graphics2D graphics, Exception exception );
}
