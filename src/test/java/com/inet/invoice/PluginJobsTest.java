/*
 * Checks each job of InvoicePlugin against the one ServerPluginManager singleton, which TestHost's
 * static initializer sets up. The jobs checked are registration of providers, renderers,
 * problem-finder rules and help, the business-term data of the profile models and their
 * required-state notifications, valid CII and UBL exports, renderer behaviour, and the messages of
 * both rules. Reports are sample JSON files loaded and run through TestHost.
 */
package com.inet.invoice;

import com.google.gson.JsonObject;
import com.inet.facturx.FacturXRenderer;
import com.inet.facturx.problemfinder.FacturValidateRule;
import com.inet.facturx.problemfinder.FieldMappingRule;
import com.inet.facturx.profiles.ContentTypeImpl;
import com.inet.facturx.profiles.FacturModelNodeImpl;
import com.inet.facturx.profiles.FacturProfileModelImpl;
import com.inet.facturx.profiles.FacturProfileProvider;
import com.inet.facturx.profiles.ModelPathImpl;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.problemfinder.ProblemFinder;
import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.problemfinder.ProblemFinderWarning.Type;
import com.inet.report.Engine;
import com.inet.report.renderer.api.RendererFactory;
import com.inet.report.renderer.factur.FacturModelProvider;
import com.inet.report.renderer.factur.InvoiceProvider;
import com.inet.report.renderer.factur.model.FacturModelNode;
import com.inet.report.renderer.factur.model.FacturProfileModel;
import com.inet.report.renderer.factur.model.ProfileLevel;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * One test for each job of the plug-in, run as the host joins it.
 */
public class PluginJobsTest {

    /**
     * Referring to TestHost forces its static registration to run before any test uses the
     * manager.
     */
    private static final ServerPluginManager HOST = TestHost.HOST;

    private static final List<HelpProviderImpl> HELP = TestHost.HELP.getProviders();

    @Test
    public void registersItsExtensionsRulesAndHelp() {
        // Exactly one model provider must be registered, and it must be the shared
        // FacturProfileProvider.INSTANCE.
        assertEquals( List.of( FacturProfileProvider.INSTANCE ), HOST.get( FacturModelProvider.class ) );
        // pdf is registered as an invoice provider but, as the next check shows, not as a renderer
        // factory.
        assertEquals( List.of( "facturx", "pdf", "peppol" ), HOST.get( InvoiceProvider.class ).stream().map( InvoiceProvider::getExtensionName ).collect( Collectors.toList() ) );
        assertEquals( List.of( "facturx", "peppol" ), HOST.get( RendererFactory.class ).stream().map( RendererFactory::getExtensionName ).collect( Collectors.toList() ) );
        List<Object> rules = ProblemFinder.getInstance().getRules();
        // Exactly two rules in this order: schematron validation first, then the field-mapping
        // check.
        assertEquals( 2, rules.size() );
        assertTrue( rules.get( 0 ) instanceof FacturValidateRule && rules.get( 1 ) instanceof FieldMappingRule );
        assertEquals( "facturx 4170 CONFIGURATION", HELP.get( 0 ).getKey() + " " + HELP.get( 0 ).getHelpId() + " " + HELP.get( 0 ).getPermission() );
        // The second help entry has no permission, which prints as "null".
        assertEquals( "export-formats 4172 null", HELP.get( 1 ).getKey() + " " + HELP.get( 1 ).getHelpId() + " " + HELP.get( 1 ).getPermission() );
    }

    @Test
    public void profileModelsOfferBusinessTermsAndTellWhatBecameRequired() {
        FacturModelProvider provider = HOST.get( FacturModelProvider.class ).get( 0 );
        // Every profile level must give the same name, term, allowed value and value display name
        // for the type code node.
        for( ProfileLevel level : ProfileLevel.values() ) {
            FacturProfileModel model = provider.getProfileMode( level );
            FacturModelNode typeCode = model.getNode( new ModelPathImpl( "CrossIndustryInvoice.ExchangedDocument.TypeCode" ) );
            assertEquals( "Invoice type code", typeCode.getDisplayName() );
            assertEquals( List.of( "BT-3" ), typeCode.getBusinessTerms() );
            assertTrue( typeCode.getType().getValidValues().contains( "380" ) );
            assertEquals( "Commercial invoice", ( (ContentTypeImpl)typeCode.getType() ).getValueDisplayName( "380" ) );
        }
        FacturProfileModelImpl model = (FacturProfileModelImpl)provider.getProfileMode( ProfileLevel.COMFORT );
        String payee = "CrossIndustryInvoice.SupplyChainTradeTransaction.ApplicableHeaderTradeSettlement.PayeeTradeParty";
        FacturModelNode payeeName = model.getNode( new ModelPathImpl( payee + ".Name" ) );
        // The payee name starts out not required while its parent party is unused.
        assertTrue( !payeeName.isRequired() );
        List<FacturModelNode> changed = new ArrayList<>();
        // The listener is added before setUsed so that it receives the nodes that change.
        model.addRequiredChangesListener( changed::addAll );
        ( (FacturModelNodeImpl)model.getNode( new ModelPathImpl( payee ) ) ).setUsed( true );
        assertTrue( changed.contains( payeeName ) && payeeName.isRequired() );
    }

    @Test
    public void facturXExportWritesValidCii() throws Exception {
        String xml = TestHost.export( TestHost.sample( "invoice.json" ), "facturx" );
        assertTrue( xml.contains( "<ram:ID>urn:cen.eu:en16931:2017</ram:ID>" ) );
        assertTrue( xml.contains( "<ram:ID>INV-2025-001</ram:ID>" ) && xml.contains( "<ram:Name>Buyer Corporation</ram:Name>" ) );
        assertTrue( xml.contains( "<ram:GrandTotalAmount>577.47</ram:GrandTotalAmount>" ) );
        FacturProfileModel model = FacturProfileProvider.INSTANCE.getProfileMode( ProfileLevel.COMFORT );
        // The exported XML must pass the COMFORT validator with an empty error list.
        assertEquals( List.of(), model.getValidator().validateXML( xml.getBytes( StandardCharsets.UTF_8 ) ) );
        // The pdf invoice provider must write exactly the same XML text as facturx for the same
        // report.
        assertEquals( xml, TestHost.export( TestHost.sample( "invoice.json" ), "pdf" ) );
    }

    @Test
    public void peppolExportWritesValidUbl() throws Exception {
        String xml = TestHost.export( TestHost.sample( "peppol-invoice.json" ), "peppol" );
        assertTrue( xml.contains( "<cbc:ID>INV-2025-001</cbc:ID>" ) && xml.contains( "<cbc:BuyerReference>PO-4711</cbc:BuyerReference>" ) );
        assertTrue( xml.contains( "<cbc:EndpointID schemeID=\"EM\">ap@buyer.example</cbc:EndpointID>" ) );
        assertTrue( xml.contains( "<cbc:PayableAmount currencyID=\"EUR\">577.47</cbc:PayableAmount>" ) );
        FacturProfileModel model = FacturProfileProvider.INSTANCE.getProfileMode( ProfileLevel.PEPPOL );
        assertEquals( List.of(), model.getValidator().validateXML( xml.getBytes( StandardCharsets.UTF_8 ) ) );
    }

    @Test
    public void renderersMakeTheXmlTheSinglePage() throws Exception {
        for( RendererFactory renderer : HOST.get( RendererFactory.class ) ) {
            // The report is chosen by renderer type: CII samples for the Factur-X renderer, the
            // PEPPOL sample otherwise.
            JsonObject report = TestHost.sample( renderer instanceof FacturXRenderer ? "invoice.json" : "peppol-invoice.json" );
            Engine engine = TestHost.load( report, renderer.getExtensionName() );
            engine.execute();
            // The XML forms the one and only page of the run.
            assertEquals( 1, engine.getPageCount() );
            assertEquals( "text/xml; charset=utf-8", renderer.getMimeType() );
            assertNotNull( renderer.getExportSettings( "export", engine ) );
            // Replacing the mapping with an empty object must make getExportSettings return null,
            // just as a null engine does.
            report.add( "mapping", new JsonObject() );
            assertNull( renderer.getExportSettings( "export", TestHost.load( report, renderer.getExtensionName() ) ) );
            assertNull( renderer.getExportSettings( "export", null ) );
        }
    }

    @Test
    public void facturValidateRuleReportsSchematronErrors() throws Exception {
        JsonObject report = TestHost.sample( "invoice.json" );
        // The unchanged sample must raise no errors. Dropping BuyerName must raise an error whose
        // message contains BR-07.
        assertEquals( List.of(), types( ProblemFinder.getInstance().findErrors( TestHost.load( report, "facturx" ) ), Type.ERROR ) );
        TestHost.unmap( report, "BuyerName" );
        List<String> errors = types( ProblemFinder.getInstance().findErrors( TestHost.load( report, "facturx" ) ), Type.ERROR );
        assertTrue( errors.stream().anyMatch( e -> e.contains( "BR-07" ) ), errors.toString() );
    }

    @Test
    public void fieldMappingRuleReportsUnmappedTermsAndMissingColumns() throws Exception {
        JsonObject report = TestHost.sample( "peppol-invoice.json" );
        TestHost.unmap( report, "BuyerName" );
        // Maps a note path to a column that is not in the report, which must raise the
        // missing-column warning.
        report.getAsJsonObject( "mapping" ).addProperty( "CII.ED.IN.Content.959672086", "NoteColumn" );
        // The rule is called directly, so only its own findings are checked.
        List<ProblemFinderWarning> warnings = new FieldMappingRule().findErrors( TestHost.load( report, "peppol" ) );
        assertEquals( List.of( "The required field \"Buyer name\" (BT-44) is not mapped." ), types( warnings, Type.ERROR ) );
        assertEquals( List.of( "Field NoteColumn is defined in the factur mapping but not in the report!" ), types( warnings, Type.WARNING ) );
    }

    /**
     * Keeps only the warnings of one type and returns their messages in their original order.
     */
    private static List<String> types( List<ProblemFinderWarning> warnings, Type type ) {
        return warnings.stream().filter( w -> w.getType() == type ).map( ProblemFinderWarning::getMessage ).collect( Collectors.toList() );
    }
}
