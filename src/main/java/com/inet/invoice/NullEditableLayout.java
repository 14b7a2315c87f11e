/*
 * A layout that throws away everything drawn into it. The two methods that return a value return
 * null, and the others do nothing. A document writer that uses it, such as PeppolDocumentWriter,
 * gets no page content from report elements.
 */
package com.inet.invoice;

import com.inet.report.ReportException;
import com.inet.report.layout.Chunk;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.EditableLayout;
import com.inet.report.renderer.doc.TabInfo;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Callers must accept null from drawImage and createGraphics; no input is checked or stored.
 */
public class NullEditableLayout implements EditableLayout
{
  
  /* (non-Javadoc)
   * @see com.inet.report.renderer.doc.EditableLayout#drawImage(java.awt.Image, byte[], java.lang.String, java.awt.Rectangle, java.awt.Rectangle, com.inet.report.renderer.doc.Adornment, java.lang.String, java.lang.String)
   */
  @Override
  public byte[] drawImage(@Nullable Image pImage, @Nullable byte[] pGraphicImageData, @Nullable String pImageKey, @Nonnull Rectangle pDestination, @Nonnull Rectangle pClip, @Nonnull Adornment pShape, String pHyperLink, String pToolTip) throws ReportException
  {
    // No image data is produced, whatever image, key or rectangles are passed.
    return null;
  }

  /* (non-Javadoc)
   * @see com.inet.report.renderer.doc.EditableLayout#createGraphics(int, int, int, int, com.inet.report.renderer.doc.Adornment, java.lang.String, java.lang.String)
   */
  @Override
  public Graphics2D createGraphics(int x, int y, int pWidth, int pHeight, @Nonnull Adornment pAdornment, String pHyperlinkURL, String pToolTip) throws ReportException
  {
    // No graphics context is created; this matches PeppolWriterCapabilities reporting
    // supportsGraphics2D as false.
    return null;
  }

  /* (non-Javadoc)
   * @see com.inet.report.renderer.doc.EditableLayout#removeGraphics(java.awt.Graphics2D, java.lang.Exception)
   */
  @Override
  public void removeGraphics(Graphics2D pGraphics, Exception pException)
  {
    //nothing
  }
  
  /* (non-Javadoc)
   * @see com.inet.report.renderer.doc.Layout#drawChunk(com.inet.report.layout.Chunk, int, int)
   */
  @Override
  public void drawChunk(@Nonnull Chunk pChunk, int pCurrentHeightMax, int pCurrentLineHeight) throws ReportException
  {
    //nothing
  }

  /* (non-Javadoc)
   * @see com.inet.report.renderer.doc.Layout#tabs(java.util.List)
   */
  @Override
  public void tabs(@Nonnull List<? extends TabInfo> pTabInfoes)
  {
    //nothing
  }

  /* (non-Javadoc)
   * @see com.inet.report.renderer.doc.Layout#tab(int, int)
   */
  @Override
  public void tab(int pTabsLengthCounter, int pLastTab)
  {
    //nothing
  }

  /* (non-Javadoc)
   * @see com.inet.report.renderer.doc.Layout#newline()
   */
  @Override
  public void newline()
  {
    //nothing
  }
}
