/*
 * Describes the Peppol export format to the renderer framework: the extension "peppol", the data
 * category, an XML mime type, and a new PeppolDocumentWriter for each request. An export settings
 * UI is offered only when the engine has Factur-X fields mapped.
 */
package com.inet.peppol;

import com.inet.invoice.InvoicePlugin;
import com.inet.lib.ui.UIBuilder;
import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.renderer.api.RendererFactory;
import com.inet.report.renderer.api.RendererFormatCategory;
import com.inet.report.renderer.api.commands.ExportAllCmd;
import com.inet.report.renderer.doc.DocumentWriter;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Factory to make UI and get reference to the Peppol Writer
 */
public class PeppolRendererFactory extends ExportAllCmd implements RendererFactory
{

  /**
   * Return the extension name of this format
   */
  @Override
  public @Nonnull String getExtensionName()
  {
    return "peppol";
  }
  
  @Override
  public @Nonnull RendererFormatCategory getCategoryName()
  {
    return new RendererFormatCategory("renderer.category.dat");
  }

  /* (non-Javadoc)
   * @see com.inet.report.renderer.api.RendererFactory#getDisplayName()
   */
  @Override
  public @Nullable String getDisplayName()
  {
    return "Peppol";
  }

  /**
   * Return a new Peppol document writer
   */
  @Override
  @Nonnull
  public DocumentWriter getDocumentWriter( @Nonnull String exportFormat )
  {
    // A new writer each time, because PeppolDocumentWriter keeps the XML of one export;
    // exportFormat is not used.
    return new PeppolDocumentWriter();
  }  

  @Override
  @Nonnull
  public String getMimeType()
  {
    return "text/xml; charset=utf-8";
  }
  
  @Override
  public @Nullable UIBuilder getExportSettings( @Nonnull String exportFormat, @Nullable Engine engine)
  {
    try
    {
      // A null engine, an engine with no mapped fields, or a ReportException while reading the
      // settings all lead to no settings UI.
      if( engine == null || engine.getFacturXSettings().getFields().isEmpty() )
      {
        return null;
      }
      // The UI builder reads its texts from the plugin's language bundle, using keys that start
      // with "export.".
      return new UIBuilder( InvoicePlugin.MSG, "export." );
    }
    catch( ReportException e )
    {
      return null;
    }
  }
}
