package com.inet.peppol;

import com.inet.report.renderer.doc.AbstractWriterCapabilities;

/**
 * Capabilities of the Peppol writer, which writes only the XML.
 *
 */
public class PeppolWriterCapabilities extends AbstractWriterCapabilities
{

  /**
   * The XML is written as a single page
   */
  @Override
  public boolean isSinglePage()
  {
    // Matches the writer adding the XML as its single page.
    return true;
  }

  /**
   * Bookmarks are not supported
   */
  @Override
  public boolean isSupportsGroupTree()
  {
    return false;
  }
  
  /**
   * Unsupported because the layout inside draws nothing
   */
  @Override
  public boolean supportsGraphics2D()
  {
    return false;
  }
 
  /**
   * Attachments are needed to receive the Peppol XML
   */
  @Override
  public boolean supportsAttachments()
  {
    // The XML arrives only through addAttchment, so attachments must be enabled.
    return true;
  }

}
