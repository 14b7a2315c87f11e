/* Stand-in for the reporting server's API (the host), written from the plug-in's calls. */
package com.inet.report.renderer.factur;

import com.inet.report.FacturXSettings;
import com.inet.report.ReportException;

/** Creates the invoice writer of an export format. */
public interface InvoiceProvider {
    FacturWriter createInstance( FacturXSettings settings, FieldManager fieldManager, boolean experimentalEngine ) throws ReportException;

    String getExtensionName();
}
