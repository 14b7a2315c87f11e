package com.inet.facturx;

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
 * Renderer to export as FacturX
 */
public class FacturXRenderer extends ExportAllCmd implements RendererFactory {

  /**
   * @return the extension name of this renderer
   */
  @Override
  public @Nonnull String getExtensionName() {
    return "facturx";
  }

  /**
   * @return the category under which the renderer is listed.
   */
  @Override
  public @Nonnull RendererFormatCategory getCategoryName() {
    return new RendererFormatCategory("renderer.category.dat");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nullable String getDisplayName() {
    return "Factur-X";
  }

  /**
   * @return A {@link DocumentWriter} that collects the Factur-X XML
   */
  @Override
  public @Nonnull DocumentWriter getDocumentWriter(@Nonnull String exportFormat) {
    // Each call returns a new writer, because a writer keeps the XML of one export in its own
    // field.
    return new FacturXDocumentWriter();
  }

  /**
   * @return the XML mime type
   */
  @Override
  public @Nonnull String getMimeType() {
    // The export result is the Factur-X XML itself, so the mime type is XML rather than the
    // report's usual output type.
    return "text/xml; charset=utf-8";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nullable UIBuilder getExportSettings(@Nonnull String context, @Nullable Engine engine) {
    // Extra export settings are offered only when the report has Factur-X field mappings. A
    // ReportException while reading them returns null, the same as having no settings.
    try {
      if (engine != null && !engine.getFacturXSettings().getFields().isEmpty()) {
        return new UIBuilder(InvoicePlugin.MSG, "export.");
      }
    } catch (ReportException e) {
      // ignore, no extra setting for this report
    }
    return null;
  }
}
