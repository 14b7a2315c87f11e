/*
 * Declares the Factur-X writer's output traits: a single page with attachment support, and neither
 * a group tree nor Graphics2D drawing.
 */
package com.inet.facturx;

import com.inet.report.renderer.doc.AbstractWriterCapabilities;

/**
 * The capabilities for the factur-x element
 */
public class FacturXCapabilities extends AbstractWriterCapabilities {

  @Override
  public boolean isSinglePage() {
    // The whole export is one XML payload.
    return true;
  }

  @Override
  public boolean isSupportsGroupTree() {
    return false;
  }

  @Override
  public boolean supportsGraphics2D() {
    return false;
  }

  @Override
  public boolean supportsAttachments() {
    return true;
  }
}
