/* Stand-in for the reporting server's API (the host), written from the plug-in's calls. */
package com.inet.report;

import com.inet.plugin.ServerPluginManager;
import com.inet.report.output.DocumentOutputStream;
import com.inet.report.renderer.api.RendererFactory;
import com.inet.report.renderer.base.RenderSession;
import com.inet.report.renderer.doc.DocumentWriter;
import com.inet.report.renderer.factur.FacturWriter;
import com.inet.report.renderer.factur.FieldManager;
import com.inet.report.renderer.factur.InvoiceProvider;

import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;

/** A report loaded for one export format, which it executes with the registered invoice providers and renderers. */
public class Engine {

    private final URL reportFile;

    private final String format;

    final ReportData report;

    private Properties userProperties = new Properties();

    private final Properties metaProperties = new Properties();

    private DocumentOutputStream output;

    private String errorMsg;

    private int pageCount;

    Engine( URL reportFile, String format, ReportData report ) {
        this.reportFile = reportFile;
        this.format = format;
        this.report = report;
    }

    public FacturXSettings getFacturXSettings() throws ReportException {
        return new FacturXSettings( report );
    }

    public URL getReportFile() {
        return reportFile;
    }

    public Properties getUserProperties() {
        return userProperties;
    }

    void setUserProperties( Properties userProperties ) {
        this.userProperties = userProperties;
    }

    public Properties getMetaProperties() {
        return metaProperties;
    }

    /** The report's locale, else the default one. */
    public Locale getLocale() {
        return report.locale != null ? Locale.forLanguageTag( report.locale ) : Locale.getDefault();
    }

    public void setDocumentOutput( DocumentOutputStream output ) {
        this.output = output;
    }

    /** The message of the exception that ended the export, null if it succeeded. */
    public String getErrorMsg() {
        return errorMsg;
    }

    public int getPageCount() {
        return pageCount;
    }

    /**
     * Runs the export: the invoice provider of the format (the host's "factur" is served by "facturx") writes the XML
     * from the rows, the renderer of the same name makes the pages from it; without one the XML is the page.
     */
    public void execute() {
        RenderSession previous = RenderSession.start( this );
        try {
            String providerName = "factur".equals( format ) ? "facturx" : format;
            InvoiceProvider provider = ServerPluginManager.getInstance().get( InvoiceProvider.class ).stream()
                            .filter( p -> p.getExtensionName().equals( providerName ) ).findFirst()
                            .orElseThrow( () -> new ReportException( "No invoice provider for the format " + format, 0 ) );
            FieldManager fieldManager = new FieldManager( report.columns, report.rows );
            // a run of the problem finder (meta property "facturerror") checks the XML itself: the writer need not report
            FacturWriter writer = provider.createInstance( getFacturXSettings(), fieldManager, "true".equals( metaProperties.getProperty( "facturerror" ) ) );
            int group = writer.dataGroup() - 1;
            List<List<Object>> rows = report.rows;
            for( int i = 0; i < rows.size(); i++ ) {
                fieldManager.setRow( i );
                // with a data group, one call at the last row of each run of equal group values
                if( group < 0 || i == rows.size() - 1 || !Objects.equals( rows.get( i ).get( group ), rows.get( i + 1 ).get( group ) ) ) {
                    writer.nextRow();
                }
            }
            byte[] xml = writer.build();
            List<byte[]> pages = List.of( xml );
            RendererFactory renderer = ServerPluginManager.getInstance().get( RendererFactory.class ).stream()
                            .filter( r -> r.getExtensionName().equals( format ) ).findFirst().orElse( null );
            if( renderer != null ) {
                DocumentWriter documentWriter = renderer.getDocumentWriter( format );
                documentWriter.addAttchment( "peppol".equals( format ) ? "peppol.xml" : "factur-x.xml", xml, null );
                documentWriter.endDocument();
                pages = documentWriter.getPages().toList();
            }
            for( byte[] page : pages ) {
                if( output != null ) {
                    output.addPage( page );
                }
                pageCount++;
            }
            if( output != null ) {
                output.finish();
            }
        } catch( Exception e ) {
            errorMsg = e.getMessage() != null ? e.getMessage() : e.toString();
        } finally {
            RenderSession.end( previous );
        }
    }
}
