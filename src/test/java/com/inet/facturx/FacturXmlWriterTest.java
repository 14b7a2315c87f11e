/*
 * Tests FacturXmlWriter against a COMFORT profile model that is loaded anew for each test
 * instance. Each test feeds values to model nodes through addValue, renders the XML with toXml,
 * and then checks the XML text and the numeric error codes collected in getExceptions. Values that
 * break a rule do not throw. They are recorded with their error code and left out of the XML.
 */
package com.inet.facturx;

import com.inet.facturx.error.FacturXErrorCode;
import com.inet.facturx.profiles.FacturProfileModelImpl;
import com.inet.facturx.profiles.FacturProfileProvider;
import com.inet.facturx.profiles.ModelPathImpl;
import com.inet.report.ReportException;
import com.inet.report.renderer.factur.model.FacturModelNode;
import com.inet.report.renderer.factur.model.ProfileLevel;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The rules by which the CII XML is written from the values of the model nodes.
 */
public class FacturXmlWriterTest {

    /**
     * Common path prefix for settlement nodes. It ends with a dot so that node names can be
     * appended directly.
     */
    private static final String SETTLEMENT = "CrossIndustryInvoice.SupplyChainTradeTransaction.ApplicableHeaderTradeSettlement.";

    /**
     * The model comes from a new provider rather than FacturProfileProvider.INSTANCE, so the
     * values and state of one test stay in its own model.
     */
    private final FacturProfileModelImpl model = new FacturProfileProvider().loadProfile( ProfileLevel.COMFORT );

    private final FacturXmlWriter writer = new FacturXmlWriter( model );

    /**
     * Uses the full dotted element path through the ModelPathImpl constructor.
     */
    private FacturModelNode node( String path ) {
        return model.getNode( new ModelPathImpl( path ) );
    }

    private String xml() throws Exception {
        return new String( writer.toXml(), StandardCharsets.UTF_8 );
    }

    /**
     * Reduces each recorded ReportException to its number so it can be compared with
     * FacturXErrorCode.getErrorCodeNumber.
     */
    private List<Integer> errorCodes() {
        return writer.getExceptions().stream().map( ReportException::getErrorCode ).collect( Collectors.toList() );
    }

    @Test
    public void decimalsAreWrittenWithAPointAndAtMostTwoPlaces() throws Exception {
        // 1234.567 is written with a point and rounded to two places, giving 1234.57.
        writer.addValue( node( SETTLEMENT + "SpecifiedTradeSettlementHeaderMonetarySummation.LineTotalAmount" ), 1234.567 );
        // "12abc" is not a decimal. It must be dropped from the XML and recorded as
        // RequiredDecimalField.
        writer.addValue( node( SETTLEMENT + "SpecifiedTradeSettlementHeaderMonetarySummation.GrandTotalAmount" ), "12abc" );
        String xml = xml();
        assertTrue( xml.contains( "<ram:LineTotalAmount>1234.57</ram:LineTotalAmount>" ), xml );
        assertFalse( xml.contains( "12abc" ) );
        assertTrue( errorCodes().contains( FacturXErrorCode.RequiredDecimalField.getErrorCodeNumber() ) );
    }

    @Test
    public void valuesBreakingTheModelAreReportedWithTheirErrorCode() throws Exception {
        // "999" is expected to be rejected as InvalidValueToken and left out of the XML.
        writer.addValue( node( "CrossIndustryInvoice.ExchangedDocument.TypeCode" ), "999" );
        writer.addValue( node( "CrossIndustryInvoice.ExchangedDocument.ID" ), "A-1" );
        // A second value for the same single node is recorded as DoubleValue. The first value,
        // A-1, is the one written.
        writer.addValue( node( "CrossIndustryInvoice.ExchangedDocument.ID" ), "A-2" );
        writer.addValue( node( "CrossIndustryInvoice.ExchangedDocument.IssueDateTime.DateTimeString" ), "20250115" );
        String xml = xml();
        // MissingField must also be among the recorded codes, alongside the two codes caused by
        // the values above.
        assertTrue( errorCodes().containsAll( List.of( FacturXErrorCode.DoubleValue.getErrorCodeNumber(), FacturXErrorCode.MissingField.getErrorCodeNumber(),
                                                       FacturXErrorCode.InvalidValueToken.getErrorCodeNumber() ) ), errorCodes().toString() );
        assertTrue( xml.contains( "<ram:ID>A-1</ram:ID>" ) && !xml.contains( "999" ), xml );
    }

    @Test
    public void theAllowanceChargeIndicatorFollowsTheAmountsSign() throws Exception {
        // The node path carries the "false" group segment. A negative amount such as -5 is written
        // as 5 with the indicator false.
        writer.addValue( node( SETTLEMENT + "SpecifiedTradeAllowanceCharge.false.ActualAmount" ), "-5" );
        writer.addValue( node( SETTLEMENT + "SpecifiedTradeAllowanceCharge.false.Reason" ), "Discount" );
        String xml = xml();
        assertTrue( xml.contains( "<udt:Indicator>false</udt:Indicator>" ) && xml.contains( "<ram:ActualAmount>5</ram:ActualAmount>" ), xml );
    }

    @Test
    public void emptyOptionalElementsAreDropped() throws Exception {
        // A value of a single space must remove the optional BuyerReference element entirely, not
        // write it empty.
        writer.addValue( node( "CrossIndustryInvoice.SupplyChainTradeTransaction.ApplicableHeaderTradeAgreement.BuyerReference" ), " " );
        assertFalse( xml().contains( "BuyerReference" ) );
    }
}
