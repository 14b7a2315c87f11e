/*
 * Tests the export path end to end through TestHost. It covers row merging in repeating groups,
 * numbered mapping names, data groups, PEPPOL defaults, dates, element order and exemption data.
 * It also drives PeppolInvoiceWriter, the document writers and the validator directly. Each test
 * loads a sample report from example/ as JSON and changes its mapping and rows before export, so
 * the samples on disk are never changed.
 */
package com.inet.invoice;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.inet.facturx.error.FacturXErrorCode;
import com.inet.facturx.profiles.FacturProfileModelImpl;
import com.inet.facturx.profiles.FacturProfileProvider;
import com.inet.facturx.profiles.ModelPathImpl;
import com.inet.peppol.PeppolInvoiceWriter;
import com.inet.report.ReportException;
import com.inet.report.renderer.api.RendererFactory;
import com.inet.report.renderer.doc.DocumentWriter;
import com.inet.report.renderer.factur.model.ProfileLevel;
import com.inet.report.renderer.factur.model.Validator.ValidationError;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The rules of the invoice writers, the document writers and the validator that the exports rest on.
 */
public class InvoiceWritersTest {

    /**
     * A mapping key that is used with "#1" and "#2" appended to make numbered copies of the note
     * group.
     */
    private static final String NOTE = "CII.ED.IN.Content.959672086";


    /**
     * Counts how often part occurs in text. The limit -1 keeps trailing empty pieces, so a match
     * at the very end still counts: splitting "a<x>b<x>" gives three pieces, which is 2 matches.
     * part is used as a regular expression, so callers pass text without special characters.
     */
    private static int count( String text, String part ) {
        return text.split( part, -1 ).length - 1;
    }

    @Test
    public void rowsOfARepeatingGroupAreMergedByKeyWithTheirAmountsSummed() throws Exception {
        String cii = TestHost.export( TestHost.sample( "invoice.json" ), "facturx" );
        // 45.22 and 238 are amounts summed over the sample rows that share a tax key.
        assertTrue( cii.contains( "<ram:CalculatedAmount>45.22</ram:CalculatedAmount>" ) && cii.contains( "<ram:BasisAmount>238</ram:BasisAmount>" ), cii );
        // Counting starts at the header settlement so that tax elements inside the line items are
        // not counted. Exactly two merged tax groups remain.
        assertEquals( 2, count( cii.substring( cii.indexOf( "<ram:ApplicableHeaderTradeSettlement>" ) ), "<ram:ApplicableTradeTax>" ) );
        String ubl = TestHost.export( TestHost.sample( "peppol-invoice.json" ), "peppol" );
        assertTrue( ubl.contains( "<cbc:TaxableAmount currencyID=\"EUR\">238</cbc:TaxableAmount>" ), ubl );
        // The UBL export must merge the same rows into two TaxSubtotal elements.
        assertEquals( 2, count( ubl, "<cac:TaxSubtotal>" ) );
    }

    @Test
    public void numberedNamesGoIntoCopiesOfTheirGroupAndUnknownNamesAreSkipped() throws Exception {
        JsonObject report = TestHost.sample( "invoice.json" );
        // Names with "#1" and "#2" must produce two separate note copies, written in number order.
        TestHost.map( report, NOTE + "#1", "Note1", "First note" );
        TestHost.map( report, NOTE + "#2", "Note2", "Second note" );
        // A mapping whose path matches no node must be skipped, so its value "lost" never appears.
        TestHost.map( report, "CII.ED.NoSuchNode.1", "Unknown", "lost" );
        String cii = TestHost.export( report, "facturx" );
        assertEquals( 2, count( cii, "<ram:IncludedNote>" ), cii );
        assertTrue( cii.indexOf( "First note" ) < cii.indexOf( "Second note" ) && !cii.contains( "lost" ) );
        // a numbered name without a node, and one whose way up to its group passes a node without terms
        for( String format : List.of( "facturx", "peppol" ) ) {
            report = TestHost.sample( format.equals( "peppol" ) ? "peppol-invoice.json" : "invoice.json" );
            TestHost.map( report, "CII.ED.NoSuchNode.1#1", "Unknown", "lost" );
            TestHost.map( report, "CII.SCTT.AHTS.STAC.false.ActualAmount.2088636725#1", "Allowance", "5.00" );
            TestHost.map( report, "CII.SCTT.AHTS.STAC.false.CTT.CategoryCode.1884205339#1", "AllowanceVat", "Z" );
            String xml = TestHost.export( report, format );
            assertTrue( xml.contains( format.equals( "peppol" ) ? "<cbc:ID>Z</cbc:ID>" : "<ram:CategoryCode>Z</ram:CategoryCode>" ) && !xml.contains( "lost" ), xml );
        }
    }

    @Test
    public void anAllowanceWithAPositiveAmountStaysAnAllowance() throws Exception {
        JsonObject report = TestHost.sample( "invoice.json" );
        // An amount of plus 5.00 mapped into the "false" allowance group must keep the indicator
        // false. The check includes the exact line break and indentation, so it breaks if the XML
        // layout changes.
        TestHost.map( report, "CII.SCTT.AHTS.STAC.false.ActualAmount.2088636725", "Allowance", "5.00" );
        String cii = TestHost.export( report, "facturx" );
        assertTrue( cii.contains( "<ram:ChargeIndicator>\n          <udt:Indicator>false</udt:Indicator>" ), cii );
    }

    @Test
    public void theRowsOfADataGroupGiveOneLine() throws Exception {
        JsonObject report = TestHost.sample( "invoice.json" );
        JsonArray rows = report.getAsJsonArray( "rows" );
        // Duplicates the third row and groups rows by LineNo. The two equal rows must give one
        // line, so there are still three line items and the basis stays 238.
        rows.add( rows.get( 2 ).deepCopy() );
        report.addProperty( "dataGroup", "LineNo" );
        String cii = TestHost.export( report, "facturx" );
        assertEquals( 3, count( cii, "<ram:IncludedSupplyChainTradeLineItem>" ) );
        assertTrue( cii.contains( "<ram:BasisAmount>238</ram:BasisAmount>" ), cii );
    }

    @Test
    public void peppolWritesItsDefaultsAndIsoDates() throws Exception {
        JsonObject report = TestHost.sample( "peppol-invoice.json" );
        for( String column : List.of( "Currency", "InvoiceType", "Unit", "VatCategory" ) ) {
            // Without these four mappings the PEPPOL writer must fall back to its defaults: EUR,
            // 380, C62 and category S.
            TestHost.unmap( report, column );
        }
        String ubl = TestHost.export( report, "peppol" );
        assertTrue( ubl.contains( "<cbc:DocumentCurrencyCode>EUR</cbc:DocumentCurrencyCode>" ) && ubl.contains( "<cbc:InvoiceTypeCode>380</cbc:InvoiceTypeCode>" ), ubl );
        assertTrue( ubl.contains( "<cbc:InvoicedQuantity unitCode=\"C62\">20</cbc:InvoicedQuantity>" ) );
        // Every tax category in the output must fall back to S, giving five occurrences in total.
        assertEquals( 5, count( ubl, "<cbc:ID>S</cbc:ID>" ) );
        // Dates must be written in ISO form, yyyy-MM-dd.
        assertTrue( ubl.contains( "<cbc:IssueDate>2025-01-15</cbc:IssueDate>" ) && ubl.contains( "<cbc:DueDate>2025-02-14</cbc:DueDate>" ) );
    }

    /** Sets the values of a row, given as pairs of column and value. */
    private static void set( JsonObject report, int row, String... columnsAndValues ) {
        // Finds each column's index by comparing JsonPrimitive values. An unknown column gives
        // index -1, and the set then throws. An odd number of arguments fails at i + 1.
        JsonArray columns = report.getAsJsonArray( "columns" );
        JsonArray values = report.getAsJsonArray( "rows" ).get( row ).getAsJsonArray();
        for( int i = 0; i < columnsAndValues.length; i += 2 ) {
            values.set( columns.asList().indexOf( new JsonPrimitive( columnsAndValues[i] ) ), new JsonPrimitive( columnsAndValues[i + 1] ) );
        }
    }

    @Test
    public void peppolWritesExemptionReasonsBaseQuantityAndGrossPriceInTheirElements() throws Exception {
        JsonObject report = TestHost.sample( "peppol-invoice.json" );
        // Adds the new columns with null or empty values in every row; the rows get their real
        // values below.
        TestHost.map( report, "CII.SCTT.ISCTLI.SLTA.NPPTP.BasisQuantity.1612495033", "BaseQty", "1" );
        TestHost.map( report, "CII.SCTT.ISCTLI.SLTA.NPPTP.BQ.unitCode.1091404888", "BaseUnit", "C62" );
        TestHost.map( report, "CII.SCTT.ISCTLI.SLTA.GPPTP.ChargeAmount.1196666631", "GrossPrice", null );
        TestHost.map( report, "CII.SCTT.ISCTLI.SLTA.GPPTP.ATAC.false.ActualAmount.600350667", "PriceDiscount", null );
        TestHost.map( report, "CII.SCTT.AHTS.ATT.ExemptionReason.543909875", "ExemptText", "" );
        TestHost.map( report, "CII.SCTT.AHTS.ATT.ExemptionReasonCode.1411360640", "ExemptCode", "" );
        // The header totals are repeated in every row, so all three rows are overwritten.
        for( int row = 0; row < 3; row++ ) {
            set( report, row, "TaxTotal", "45.22", "GrandTotal", "558.22" );
        }
        // line 1: 20 packs at 99.00 per 10; line 2 is exempt; line 3: gross price 4.50 less 0.50
        set( report, 0, "Price", "99.00", "BaseQty", "10" );
        set( report, 1, "VatCategory", "E", "VatRate", "0", "LineVat", "0.00", "ExemptText", "Exempt under Article 132", "ExemptCode", "VATEX-EU-132" );
        set( report, 2, "GrossPrice", "4.50", "PriceDiscount", "0.50" );
        String ubl = TestHost.export( report, "peppol" );
        // The changed invoice must still pass the PEPPOL validator with no errors at all.
        assertEquals( List.of(), FacturProfileProvider.INSTANCE.getProfileMode( ProfileLevel.PEPPOL ).getValidator().validateXML( ubl.getBytes( StandardCharsets.UTF_8 ) ) );
        // Searching from category E on means the exemption code and reason must follow the exempt
        // category.
        String exempt = ubl.substring( ubl.indexOf( "<cbc:ID>E</cbc:ID>" ) );
        assertTrue( exempt.contains( "<cbc:TaxExemptionReasonCode>VATEX-EU-132</cbc:TaxExemptionReasonCode>" ) && exempt.contains( "<cbc:TaxExemptionReason>Exempt under Article 132</cbc:TaxExemptionReason>" ), ubl );
        assertTrue( ubl.contains( "<cbc:BaseQuantity unitCode=\"C62\">10</cbc:BaseQuantity>" ) );
        // The gross price 4.50 must be written without its trailing zero, as 4.5.
        assertTrue( ubl.contains( "<cbc:BaseAmount currencyID=\"EUR\">4.5</cbc:BaseAmount>" ) );
    }

    @Test
    public void peppolWritesPartiesPaymentAndItemsInTheirUblOrder() throws Exception {
        JsonObject report = TestHost.sample( "peppol-invoice.json" );
        // Each mapped column adds payee, delivery, payment and item data that only shows up in the
        // output once it is mapped.
        TestHost.map( report, "CII.SCTT.AHTS.PTP.Name.1529781117", "PayeeName", "Payee Ltd" );
        TestHost.map( report, "CII.SCTT.AHTS.PTP.ID.1154663021", "PayeeId", "P-1" );
        TestHost.map( report, "CII.SCTT.AHTD.STTP.ID.543226541", "DeliveryId", "DL-1" );
        TestHost.map( report, "CII.SCTT.AHTS.CreditorReferenceID.396910340", "CreditorId", "DE98ZZZ09999999999" );
        TestHost.map( report, "CII.SCTT.AHTS.STPT.DirectDebitMandateID.1532254709", "Mandate", "M-1" );
        TestHost.map( report, "CII.SCTT.AHTS.STSPM.PPDFA.IBANID.1402349111", "DebitIban", "DE75512108001245126199" );
        TestHost.map( report, "CII.SCTT.ISCTLI.STP.SellerAssignedID.307407245", "SellerItem", "S-1" );
        TestHost.map( report, "CII.SCTT.ISCTLI.STP.BuyerAssignedID.926982641", "BuyerItem", "B-1" );
        TestHost.map( report, "CII.SCTT.ISCTLI.STP.APC.Description.1830119570", "AttributeName", "Colour" );
        TestHost.map( report, "CII.SCTT.ISCTLI.STP.APC.Value.1690935907", "AttributeValue", "white" );
        String ubl = TestHost.export( report, "peppol" );
        assertEquals( List.of(), FacturProfileProvider.INSTANCE.getProfileMode( ProfileLevel.PEPPOL ).getValidator().validateXML( ubl.getBytes( StandardCharsets.UTF_8 ) ) );
        // These fragments must appear in this order in the UBL output.
        List<String> inOrder = List.of( "<cbc:ID schemeID=\"SEPA\">DE98ZZZ09999999999</cbc:ID>", "<cac:PayeeParty>", "<cbc:ID>P-1</cbc:ID>", "<cbc:Name>Payee Ltd</cbc:Name>",
                                        "<cac:Delivery>", "<cbc:ID>DL-1</cbc:ID>", "<cac:PayeeFinancialAccount>", "<cac:PaymentMandate>", "<cac:PayerFinancialAccount>",
                                        "<cac:BuyersItemIdentification>", "<cac:SellersItemIdentification>", "<cac:ClassifiedTaxCategory>", "<cac:AdditionalItemProperty>" );
        // Each neighbouring pair is checked: the earlier fragment must exist and its first
        // occurrence must come before the first occurrence of the next. A missing later fragment
        // gives -1 and fails.
        for( int i = 1; i < inOrder.size(); i++ ) {
            assertTrue( ubl.indexOf( inOrder.get( i - 1 ) ) >= 0 && ubl.indexOf( inOrder.get( i - 1 ) ) < ubl.indexOf( inOrder.get( i ) ), inOrder.get( i ) + "\n" + ubl );
        }
    }

    @Test
    public void peppolRecordsAnAmountThatIsNoNumber() throws Exception {
        FacturProfileModelImpl model = new FacturProfileProvider().loadProfile( ProfileLevel.PEPPOL );
        PeppolInvoiceWriter writer = new PeppolInvoiceWriter( model );
        // "577.47 EUR" is not a number. buildXml does not throw; instead it must record
        // InvalidValueType as the first exception.
        writer.addValue( model.getNode( ModelPathImpl.createSearchPath( "CII.SCTT.AHTS.STSHMS.GrandTotalAmount.209964080" ) ), "577.47 EUR" );
        writer.buildXml();
        assertEquals( FacturXErrorCode.InvalidValueType.getErrorCodeNumber(), writer.getExceptions().get( 0 ).getErrorCode() );
    }

    @Test
    public void documentWritersFailWithoutTheXml() {
        // The first two factories are facturx and then peppol, in registration order, matching the
        // messages below.
        List<RendererFactory> renderers = TestHost.HOST.get( RendererFactory.class );
        List<String> messages = List.of( "No Factur-X was created", "No Peppol XML was created" );
        for( int i = 0; i < 2; i++ ) {
            DocumentWriter writer = renderers.get( i ).getDocumentWriter( renderers.get( i ).getExtensionName() );
            // An unrelated attachment does not count as the invoice XML, so endDocument must still
            // fail with its format's message.
            writer.addAttchment( "other.xml", new byte[] { 1 }, null );
            assertEquals( messages.get( i ), assertThrows( ReportException.class, writer::endDocument ).getMessage() );
        }
    }

    @Test
    public void validatingNoXmlGivesTheSingleCreateXmlError() {
        // An empty byte array must give exactly one ValidationError, which carries the plug-in's
        // "error.createxml" message. The comparison relies on ValidationError equality.
        List<ValidationError> errors = FacturProfileProvider.INSTANCE.getProfileMode( ProfileLevel.COMFORT ).getValidator().validateXML( new byte[0] );
        assertEquals( List.of( new ValidationError( InvoicePlugin.MSG.getMsg( "error.createxml" ) ) ), errors );
    }
}
