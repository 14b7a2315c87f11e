package com.inet.peppol;

import com.inet.invoice.NullEditableLayout;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.AbstractDocumentWriter;
import com.inet.report.renderer.doc.Layout;
import com.inet.report.renderer.doc.WriterCapabilities;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Writes the Peppol XML, received as attachment, as the only page of the export.
 */
public class PeppolDocumentWriter extends AbstractDocumentWriter
{
  @Nonnull
  private final WriterCapabilities capabilities = new PeppolWriterCapabilities();
  @Nonnull
  private final Layout layout = new NullEditableLayout();
  /**
   * Stays null until addAttchment receives "peppol.xml".
   */
  private byte[] xmlData;

  /**
   * {@inheritDoc}
   */
  @Nonnull
  @Override
  public Layout getLayout()
  {
    return layout;
  }

  /**
   * {@inheritDoc}
   */
  @Nonnull
  @Override
  public WriterCapabilities getCapabilities()
  {
    return capabilities; 
  }

  /**
   * Write the Peppol XML as page after the report is ready.
   */
  @Override
  public void endDocument() throws ReportException
  {
    // A missing attachment fails the export; otherwise the parent finishes the document once its
    // page is added.
    if (xmlData == null)
    {
      throw new ReportException("No Peppol XML was created", 0);
    }

    // The XML bytes become the one and only page.
    getPages().addPage(xmlData);
    super.endDocument();
  }

  /**
   * Save the Peppol XML
   */
  @Override
  public void addAttchment( @Nonnull String fileName, byte[] data, @Nullable String additionalWriterOptions)
  {
    // A later attachment with this name replaces an earlier one.
    if( "peppol.xml".equals( fileName ) )
    {
      //Only the attachment with the fixed Peppol file name is kept
      this.xmlData = data;
    }
  }

}
