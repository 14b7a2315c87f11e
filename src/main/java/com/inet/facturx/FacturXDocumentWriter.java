/*
 * Receives the Factur-X XML as an attachment and emits it as the only page when the document ends,
 * so an attachment named "factur-x.xml" must arrive before endDocument is called or endDocument
 * throws.
 */
package com.inet.facturx;

import com.inet.invoice.NullEditableLayout;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.AbstractDocumentWriter;
import com.inet.report.renderer.doc.Layout;
import com.inet.report.renderer.doc.WriterCapabilities;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * DocumentWriter to create Factur-X
 */
public class FacturXDocumentWriter extends AbstractDocumentWriter {

  @Nonnull
  private WriterCapabilities capabilities = new FacturXCapabilities();

  @Nonnull
  private Layout layout = new NullEditableLayout();

  /**
   * Holds the bytes of the latest "factur-x.xml" attachment and stays null until one arrives.
   */
  private byte[] xmlData;

  @Override
  public @Nonnull Layout getLayout() {
    return layout;
  }

  @Override
  public @Nonnull WriterCapabilities getCapabilities() {
    return capabilities;
  }

  @Override
  public void endDocument() throws ReportException {
    if (xmlData != null) {
      getPages().addPage(xmlData);
    } else {
      throw new ReportException("No Factur-X was created", 0);
    }
    // The parent finishes the document once its page is added.
    super.endDocument();
  }

  @Override
  public void addAttchment(@Nonnull String name, byte[] data, @Nullable String hints) {
    // Attachments with any other name are dropped.
    if ("factur-x.xml".equals(name)) {
      xmlData = data;
    }
  }
}
