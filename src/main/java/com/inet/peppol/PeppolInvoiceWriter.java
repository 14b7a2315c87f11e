/*
 * Collects invoice values, keyed by their BT business term, from a factur model and writes them
 * out as a UBL Invoice XML document. Callers feed values through addValue, wrapping each invoice
 * line between startLine and endLine, and then call buildXml once; getExceptions reports the
 * numbers that could not be parsed during that build. addValue sorts values into three stores:
 * header values in rootValues, occurrences of repeatable BG groups in groupedValues, and line
 * values in lineValues. buildXml closes any open group occurrence, then runs a fixed sequence of
 * append methods that read those stores through lookup helpers and add cac and cbc elements in
 * schema order, and finally turns the DOM into indented bytes.
 */
package com.inet.peppol;

import com.inet.classloader.LoaderUtils;
import com.inet.facturx.error.FacturXErrorCode;
import com.inet.facturx.profiles.FacturProfileModelImpl;
import com.inet.invoice.InvoicePlugin;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.renderer.base.RenderSession;
import com.inet.report.renderer.factur.model.FacturModelNode;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Contains tooling to write a PEPPOL UBL XML invoice.
 */
public class PeppolInvoiceWriter {

	private final FacturProfileModelImpl profileModel;

	/**
	 * Header values keyed by business term id, filled by addValue when a node lies outside any
	 * open line and any repeatable BG group; a second value for the same id replaces the first.
	 * addValue drops nulls, so a present key always means a stored value.
	 */
	private final Map<String, Object> rootValues = new LinkedHashMap<>();

	/**
	 * Finished invoice lines in the order endLine closed them; each map holds one line's values
	 * keyed by term id and becomes one InvoiceLine element.
	 */
	private final List<Map<String, Object>> lineValues = new ArrayList<>();

	/**
	 * Closed occurrences of each repeatable BG group, keyed by the group's BG term, in the order
	 * they were closed. buildXml adds the still-open occurrences before any element is written, so
	 * the append methods see every occurrence here.
	 */
	private final Map<String, List<Map<String, Object>>> groupedValues = new LinkedHashMap<>();

	/**
	 * The occurrence of each group that is still being filled; addValue closes it when one of its
	 * terms repeats, and buildXml closes and clears all of them.
	 */
	private final Map<String, Map<String, Object>> currentGroups = new LinkedHashMap<>();

	/**
	 * Non-null only between startLine and endLine; while it is set, every value goes into this
	 * map, whatever group its node belongs to.
	 */
	private Map<String, Object> currentLine;

	/**
	 * Problems found while converting values to numbers during buildXml; they are collected
	 * instead of thrown, so the document can still be produced.
	 */
	private final List<ReportException> exceptions = new ArrayList<>();

	/**
	 * Locale-aware parser, used only as the fallback in toNumber when a text is not a plain Java
	 * decimal.
	 */
	private NumberFormat numberFormat;

	/**
	 * Output format for all amounts, percents and quantities. English symbols keep the separator a
	 * dot, and the pattern prints at most two fraction digits with no grouping, so 1234.567
	 * becomes "1234.57" and 100 becomes "100".
	 */
	private DecimalFormat decimalFormat;

	/**
	 * Creates a new instance.
	 *
	 * @param profileModel parsed factur model
	 */
	public PeppolInvoiceWriter( @Nonnull FacturProfileModelImpl profileModel )
	{
		this.profileModel = profileModel;
		// The parse locale comes from the current render session's engine; if reaching it throws,
		// the JVM default locale is used. Both branches build the same output format, so only
		// parsing depends on the locale.
		try
		{
			this.numberFormat = NumberFormat.getNumberInstance( RenderSession.getCurrent().getMainEngine().getLocale() );
			this.decimalFormat = new DecimalFormat( "0.##", new DecimalFormatSymbols( Locale.ENGLISH ) );
		}
		catch( Exception e )
		{
			InvoicePlugin.LOGGER.debug( e );
			this.numberFormat = NumberFormat.getNumberInstance( Locale.getDefault() );
			this.decimalFormat = new DecimalFormat( "0.##", new DecimalFormatSymbols( Locale.ENGLISH ) );
		}
	}

	@Nonnull
	public List<ReportException> getExceptions()
	{
		// Returns a copy, so callers cannot change the collected list. Entries are recorded only
		// while buildXml formats numbers, so the list is meaningful after that call.
		return new ArrayList<>( exceptions );
	}

	/**
	 * Adds a value identified by the business term of the given node.
	 *
	 * @param node model node
	 * @param value the value to add
	 */
	public void addValue( @Nonnull FacturModelNode node, @Nullable Object value )
	{
		// Nulls are dropped here, which is what lets hasField treat the presence of a key as the
		// presence of a value.
		if( value == null )
		{
			return;
		}
		// A node without any BT- term has no key to store under and is ignored.
		String id = findBusinessTerm( node );
		if( id == null )
		{
			return;
		}
		// An open line comes first, so line-level values never reach the header or group stores.
		if( currentLine != null )
		{
			currentLine.put( id, value );
			return;
		}

		// Outside a line, the node's nearest repeatable BG ancestor decides whether the value
		// joins a group occurrence or the header.
		String groupName = findGroupName( node );
		if( groupName != null )
		{
			Map<String, Object> group = currentGroups.get( groupName );
			// A term already present in the open occurrence means the next occurrence has begun.
			// For example, BG-23 receiving BT-116, BT-117 and then BT-116 again closes the first
			// map with two entries and starts a new map holding the second BT-116.
			if( group != null && group.containsKey( id ) )
			{
				groupedValues.computeIfAbsent( groupName, k -> new ArrayList<>() ).add( group );
				group = new LinkedHashMap<>();
				currentGroups.put( groupName, group );
			}
			// This is the first value for the group, so its first occurrence is opened here.
			if( group == null )
			{
				group = new LinkedHashMap<>();
				currentGroups.put( groupName, group );
			}
			group.put( id, value );
		}
		else
		{
			rootValues.put( id, value );
		}
	}

	@Nullable
	private String findGroupName( @Nonnull FacturModelNode node )
	{
		// Walks upward from the parent. The first ancestor that repeats (maximum occurrence above
		// one) and whose first business term starts with BG- names the group. Reaching the trade
		// line item ancestor first returns null, so the value goes to the header store.
		FacturModelNode parent = node.getParent();
		while( parent != null )
		{
			if( "IncludedSupplyChainTradeLineItem".equals( parent.getName() ) )
			{
				return null; // line level
			}
			if( parent.getMaxOccurrence() > 1 )
			{
				// Only the first listed term is checked; a repeatable ancestor whose first term is
				// not a BG- term is passed over and the walk continues upward.
				List<String> terms = parent.getBusinessTerms();
				if( terms != null && !terms.isEmpty() && terms.get( 0 ).startsWith( "BG-" ) )
				{
					return terms.get( 0 );
				}
			}
			parent = parent.getParent();
		}
		return null;
	}

	/**
	 * starts a new line
	 */
	public void startLine()
	{
		// Opens a fresh line map. Calling it again before endLine replaces the open map, and the
		// values already in it are dropped.
		currentLine = new LinkedHashMap<>();
	}

	/**
	 * ends the current line
	 */
	public void endLine()
	{
		// Without an open line this does nothing, so an extra endLine has no effect. A line that
		// is still open when buildXml runs is not written.
		if( currentLine != null )
		{
			lineValues.add( currentLine );
			currentLine = null;
		}
	}

	@Nullable
	private Object getValue( @Nonnull BusinessTerm term )
	{
		// A term without an id has no stored value; otherwise header values win over group values.
		if( term.id == null )
			return null;
		return getRootOrGroupValue( term.id );
	}

	@Nonnull
	private String getString( @Nonnull BusinessTerm term )
	{
		return getStringOrDefault( term, "" );
	}

	@Nonnull
	private String getStringOrDefault( @Nonnull BusinessTerm term, @Nonnull String defaultValue )
	{
		// A missing value gives the default and a present value is trimmed, so a blank value
		// yields an empty string, not the default.
		Object value = getValue( term );
		if( value == null )
			return defaultValue;
		return value.toString().trim();
	}

	@Nullable
	private String getNonEmptyString( @Nonnull BusinessTerm term )
	{
		// Unlike getStringOrDefault, a value that trims to empty counts as absent here, which lets
		// callers skip an element instead of writing an empty one.
		Object value = getValue( term );
		if( value == null )
			return null;
		String result = value.toString().trim();
		return result.isEmpty() ? null : result;
	}

	/**
	 * Checks presence only. A stored blank string counts as a value, so a caller that then uses
	 * getString writes an empty element.
	 */
	private boolean hasValue( @Nonnull BusinessTerm term )
	{
		if( term.id == null )
			return false;
		return hasField( term.id );
	}

	/**
	 * Line-level counterpart of getStringOrDefault; it reads only the given map, never the header
	 * or group stores.
	 */
	@Nonnull
	private String getStringOrDefaultFromMap( @Nonnull Map<String, Object> values, @Nonnull BusinessTerm term,
											  @Nonnull String defaultValue )
	{
		if( term.id == null )
			return defaultValue;
		Object value = values.get( term.id );
		if( value == null )
			return defaultValue;
		return value.toString().trim();
	}

	@Nullable
	private String getNonEmptyStringFromMap( @Nonnull Map<String, Object> values, @Nonnull BusinessTerm term )
	{
		if( term.id == null )
			return null;
		Object value = values.get( term.id );
		if( value == null )
			return null;
		String result = value.toString().trim();
		return result.isEmpty() ? null : result;
	}

	private boolean hasField( @Nonnull String id )
	{
		// Presence follows the same lookup order as getRootOrGroupValue: the header store first,
		// then the first occurrence of each group.
		if( rootValues.containsKey( id ) )
		{
			return true;
		}
		return findInGroups( id ) != null;
	}

	private boolean hasAnyValue( @Nonnull BusinessTerm... terms )
	{
		for( BusinessTerm term : terms )
		{
			if( hasValue( term ) )
			{
				return true;
			}
		}
		return false;
	}

	@Nullable
	private Object findInGroups( @Nonnull String id )
	{
		// Only the first occurrence of each group is consulted, and groups are visited in the
		// order their first occurrence was closed. Later occurrences are reachable only through
		// getGroupLines, and when two groups hold the same id, the earlier group wins.
		for( List<Map<String, Object>> groups : groupedValues.values() )
		{
			if( !groups.isEmpty() )
			{
				Object value = groups.get( 0 ).get( id );
				if( value != null )
				{
					return value;
				}
			}
		}
		return null;
	}

	@Nullable
	private Object getRootOrGroupValue( @Nonnull String id )
	{
		// A header value hides any group value with the same id; the groups are searched only when
		// the header has none.
		Object value = rootValues.get( id );
		if( value == null )
		{
			value = findInGroups( id );
		}
		return value;
	}

	@Nonnull
	private List<Map<String, Object>> getGroupLines( @Nonnull String groupName )
	{
		// An unknown group gives an empty immutable list, so callers can iterate without a null
		// check.
		List<Map<String, Object>> values = groupedValues.get( groupName );
		return values != null ? values : List.of();
	}

	/**
	 * Builds the XML byte array.
	 *
	 * @return XML document
	 * @throws ParserConfigurationException parser failure
	 * @throws TransformerException transformer failure
	 */
	public byte[] buildXml() throws ParserConfigurationException, TransformerException
	{
		// Every still-open group occurrence is closed first; without this, the last occurrence of
		// each group would be invisible to all the lookups below. Empty maps are skipped.
		for( Map.Entry<String, Map<String, Object>> entry : currentGroups.entrySet() )
		{
			if( entry.getValue() != null && !entry.getValue().isEmpty() )
			{
				groupedValues.computeIfAbsent( entry.getKey(), k -> new ArrayList<>() ).add( entry.getValue() );
			}
		}
		// Clearing keeps a later addValue from adding to an occurrence that has already been moved
		// into groupedValues.
		currentGroups.clear();

		DocumentBuilderFactory docFactory = LoaderUtils.newDocumentBuilderFactory();
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
		Document document = docBuilder.newDocument();

		// The root carries the Invoice namespace, and the declarations are added as plain
		// attributes, so the cac and cbc prefixes used by the child elements are declared on the
		// root in the output.
		Element invoice = document.createElementNS( "urn:oasis:names:specification:ubl:schema:xsd:Invoice-2", "Invoice" );
		invoice.setAttribute( "xmlns", "urn:oasis:names:specification:ubl:schema:xsd:Invoice-2" );
		invoice.setAttribute( "xmlns:cac", "urn:oasis:names:specification:ubl:schema:xsd:CommonAggregateComponents-2" );
		invoice.setAttribute( "xmlns:cbc", "urn:oasis:names:specification:ubl:schema:xsd:CommonBasicComponents-2" );
		document.appendChild( invoice );

		// BT-5 is the document currency used for every currencyID attribute; when it is missing,
		// EUR is used.
		String currency = getStringOrDefault( BusinessTerm.BT_5, "EUR" );

		// The call order below fixes the element order in the output, which has to follow the
		// sequence of the UBL Invoice schema; moving a call moves its elements.
		appendHeaderFields( document, invoice, currency );
		appendInvoicePeriod( document, invoice );
		appendOrderReference( document, invoice );
		appendBillingReference( document, invoice );
		appendDespatchReference( document, invoice );
		appendReceiptReference( document, invoice );
		appendOriginatorReference( document, invoice );
		appendContractReference( document, invoice );
		appendAdditionalDocuments( document, invoice );
		appendProjectReference( document, invoice );
		appendSupplierParty( document, invoice );
		appendCustomerParty( document, invoice );
		appendPayee( document, invoice );
		appendTaxRepresentative( document, invoice );
		appendDelivery( document, invoice );
		appendPaymentMeans( document, invoice );
		appendPaymentTerms( document, invoice );
		appendAllowanceCharges( document, invoice, currency );
		appendTaxTotal( document, invoice, currency );
		appendLegalMonetaryTotal( document, invoice, currency );
		appendInvoiceLines( document, invoice, currency );

		FastByteArrayOutputStream result = new FastByteArrayOutputStream();
		TransformerFactory transformerFactory = LoaderUtils.newTransformerFactory();
		Transformer transformer = transformerFactory.newTransformer();
		transformer.setOutputProperty( OutputKeys.INDENT, "yes" );
		// This namespaced output key sets two-space indentation in Xalan-based transformers,
		// including the one bundled with the JDK.
		transformer.setOutputProperty( "{http://xml.apache.org/xslt}indent-amount", "2" );
		transformer.transform( new DOMSource( document ), new StreamResult( result ) );
		return result.toByteArray();
	}

	/**
	 * The qualified name uses the cbc prefix declared on the root in buildXml. The value is
	 * written as given, so an empty string yields an empty element.
	 */
	@Nonnull
	private Element appendCbc( @Nonnull Document doc, @Nonnull Element parent, @Nonnull String localName,
							   @Nonnull String value )
	{
		Element element = doc.createElementNS( "urn:oasis:names:specification:ubl:schema:xsd:CommonBasicComponents-2", "cbc:" + localName );
		element.setTextContent( value );
		parent.appendChild( element );
		return element;
	}

	/**
	 * Null and empty values produce no element; this is the helper for optional fields.
	 */
	private void appendCbcIfPresent( @Nonnull Document doc, @Nonnull Element parent, @Nonnull String localName,
									 @Nullable String value )
	{
		if( value != null && !value.isEmpty() )
		{
			appendCbc( doc, parent, localName, value );
		}
	}

	/**
	 * Aggregate elements carry no text of their own; callers fill them with children through the
	 * returned element.
	 */
	@Nonnull
	private Element appendCac( @Nonnull Document doc, @Nonnull Element parent, @Nonnull String localName )
	{
		Element element = doc.createElementNS( "urn:oasis:names:specification:ubl:schema:xsd:CommonAggregateComponents-2", "cac:" + localName );
		parent.appendChild( element );
		return element;
	}

	/**
	 * Every amount gets the currencyID attribute; a null value is written as "0.00" by
	 * formatAmount.
	 */
	private void appendAmount( @Nonnull Document doc, @Nonnull Element parent, @Nonnull String localName,
							   @Nullable Object value, @Nonnull String currency )
	{
		appendCbc( doc, parent, localName, formatAmount( value ) ).setAttribute( "currencyID", currency );
	}

	private void appendHeaderFields( @Nonnull Document doc, @Nonnull Element parent, @Nonnull String currency )
	{
		// The array order is the output order of the header elements, so a new header term must be
		// inserted at its position in the schema.
		BusinessTerm[] terms = new BusinessTerm[] {
				BusinessTerm.CUSTOMIZATION,
				BusinessTerm.PROFILE,
				BusinessTerm.BT_1,
				BusinessTerm.BT_2,
				BusinessTerm.BT_9,
				BusinessTerm.BT_3,
				BusinessTerm.BT_22,
				BusinessTerm.BT_7,
				BusinessTerm.BT_5,
				BusinessTerm.BT_6,
				BusinessTerm.BT_19,
				BusinessTerm.BT_10
		};
		for( BusinessTerm term : terms )
		{
			// HARDCODE terms always write their fixed default. TEXT terms write the stored value,
			// or the default when the value is blank or missing. DATE terms write the normalized
			// date only when one exists. TEXT and DATE terms without an id are skipped, and any
			// other type writes nothing.
			switch( term.type )
			{
				case HARDCODE ->
					appendCbc( doc, parent, term.localName(), term.defaultValue );
				case TEXT ->
				{
					if( term.id != null )
					{
						String value = getNonEmptyString( term );
						if( value != null )
						{
							appendCbc( doc, parent, term.localName(), value );
						}
						else if( term.defaultValue != null )
						{
							appendCbc( doc, parent, term.localName(), term.defaultValue );
						}
					}
				}
				case DATE ->
				{
					if( term.id != null )
					{
						String date = formatDate( getValue( term ) );
						if( date != null )
						{
							appendCbc( doc, parent, term.localName(), date );
						}
					}
				}
				default ->
				{
				}
			}
		}
	}

	private void appendInvoicePeriod( @Nonnull Document doc, @Nonnull Element parent )
	{
		// The period is written when either bound exists; appendDateField then leaves out
		// whichever bound is missing.
		if( !hasAnyValue( BusinessTerm.BT_73, BusinessTerm.BT_74 ) )
		{
			return;
		}
		Element period = appendCac( doc, parent, "InvoicePeriod" );
		appendDateField( doc, period, BusinessTerm.BT_73 );
		appendDateField( doc, period, BusinessTerm.BT_74 );
	}

	private void appendOrderReference( @Nonnull Document doc, @Nonnull Element parent )
	{
		if( !hasValue( BusinessTerm.BT_13 ) )
		{
			return;
		}
		Element ref = appendCac( doc, parent, "OrderReference" );
		appendCbc( doc, ref, "ID", getString( BusinessTerm.BT_13 ) );
		// The sales order reference is written only inside an order reference, so without BT-13 it
		// is dropped even when present.
		if( hasValue( BusinessTerm.BT_14 ) )
		{
			appendCbc( doc, ref, "SalesOrderID", getString( BusinessTerm.BT_14 ) );
		}
	}

	private void appendBillingReference( @Nonnull Document doc, @Nonnull Element parent )
	{
		if( !hasAnyValue( BusinessTerm.BT_25, BusinessTerm.BT_26 ) )
		{
			return;
		}
		Element billingReference = appendCac( doc, parent, "BillingReference" );
		Element ref = appendCac( doc, billingReference, "InvoiceDocumentReference" );
		// Once the block exists, the ID element is always written, so when only BT-26 is present
		// the ID is empty.
		appendCbc( doc, ref, "ID", getString( BusinessTerm.BT_25 ) );
		if( hasValue( BusinessTerm.BT_26 ) )
		{
			appendCbc( doc, ref, "IssueDate", formatDate( getRootOrGroupValue( BusinessTerm.BT_26.id ) ) );
		}
	}

	private void appendDespatchReference( @Nonnull Document doc, @Nonnull Element parent )
	{
		if( !hasValue( BusinessTerm.BT_16 ) )
		{
			return;
		}
		Element ref = appendCac( doc, parent, "DespatchDocumentReference" );
		appendCbc( doc, ref, "ID", getString( BusinessTerm.BT_16 ) );
	}

	private void appendReceiptReference( @Nonnull Document doc, @Nonnull Element parent )
	{
		if( !hasValue( BusinessTerm.BT_15 ) )
		{
			return;
		}
		Element ref = appendCac( doc, parent, "ReceiptDocumentReference" );
		appendCbc( doc, ref, "ID", getString( BusinessTerm.BT_15 ) );
	}

	private void appendOriginatorReference( @Nonnull Document doc, @Nonnull Element parent )
	{
		if( !hasValue( BusinessTerm.BT_17 ) )
		{
			return;
		}
		Element ref = appendCac( doc, parent, "OriginatorDocumentReference" );
		appendCbc( doc, ref, "ID", getString( BusinessTerm.BT_17 ) );
	}

	private void appendContractReference( @Nonnull Document doc, @Nonnull Element parent )
	{
		if( !hasValue( BusinessTerm.BT_12 ) )
		{
			return;
		}
		Element ref = appendCac( doc, parent, "ContractDocumentReference" );
		appendCbc( doc, ref, "ID", getString( BusinessTerm.BT_12 ) );
	}

	private void appendAdditionalDocuments( @Nonnull Document doc, @Nonnull Element parent )
	{
		if( !hasAnyValue( BusinessTerm.BT_18, BusinessTerm.BT_122 ) )
		{
			return;
		}
		Element ref = appendCac( doc, parent, "AdditionalDocumentReference" );
		// BT-122 is preferred as the identifier, and BT-18 is used only when BT-122 is blank; the
		// BT-122_0 scheme is attached to whichever one is written. Only one reference is produced,
		// and grouped terms are taken from their first occurrence.
		String id = getNonEmptyString( BusinessTerm.BT_122 );
		if( id == null )
		{
			id = getNonEmptyString( BusinessTerm.BT_18 );
		}
		if( id != null )
		{
			Element idElement = appendCbc( doc, ref, "ID", id );
			String schemeId = getNonEmptyString( BusinessTerm.BT_122_0 );
			if( schemeId != null )
			{
				idElement.setAttribute( "schemeID", schemeId );
			}
		}
		appendCbcIfPresent( doc, ref, "DocumentDescription", getNonEmptyString( BusinessTerm.BT_123 ) );
		if( hasAnyValue( BusinessTerm.BT_124, BusinessTerm.BT_125 ) )
		{
			// The attachment holds an embedded binary (BT-125 with its mime code and file name)
			// before an external URI (BT-124); both can appear in the same attachment.
			Element attachment = appendCac( doc, ref, "Attachment" );
			if( hasValue( BusinessTerm.BT_125 ) )
			{
				Element binary = appendCbc( doc, attachment, "EmbeddedDocumentBinaryObject", getString( BusinessTerm.BT_125 ) );
				String mimeCode = getNonEmptyString( BusinessTerm.BT_125_1 );
				if( mimeCode != null )
				{
					binary.setAttribute( "mimeCode", mimeCode );
				}
				String filename = getNonEmptyString( BusinessTerm.BT_125_2 );
				if( filename != null )
				{
					binary.setAttribute( "filename", filename );
				}
			}
			if( hasValue( BusinessTerm.BT_124 ) )
			{
				Element externalRef = appendCac( doc, attachment, "ExternalReference" );
				appendCbc( doc, externalRef, "URI", getString( BusinessTerm.BT_124 ) );
			}
		}
	}

	private void appendProjectReference( @Nonnull Document doc, @Nonnull Element parent )
	{
		if( !hasValue( BusinessTerm.BT_11 ) )
		{
			return;
		}
		Element proj = appendCac( doc, parent, "ProjectReference" );
		appendCbc( doc, proj, "ID", getString( BusinessTerm.BT_11 ) );
	}

	private void appendSupplierParty( @Nonnull Document doc, @Nonnull Element parent )
	{
		Element supplierParty = appendCac( doc, parent, "AccountingSupplierParty" );
		Element party = appendCac( doc, supplierParty, "Party" );
		// Endpoint, identifications, name, address, tax schemes, legal entity and contact are
		// appended in this order, which is the order of the UBL Party element.
		appendEndpointId( doc, party, BusinessTerm.BT_34, BusinessTerm.BT_34_1 );
		appendPartyIdentification( doc, party, BusinessTerm.BT_29, BusinessTerm.BT_29_1 );
		// The bank assigned creditor identifier is a seller identifier in the SEPA scheme.
		if( hasValue( BusinessTerm.BT_90 ) )
		{
			Element creditorId = appendCac( doc, party, "PartyIdentification" );
			appendCbc( doc, creditorId, "ID", getString( BusinessTerm.BT_90 ) ).setAttribute( "schemeID", "SEPA" );
		}
		appendPartyName( doc, party, BusinessTerm.BT_28 );
		appendPostalAddress( doc, party, BusinessTerm.BT_35, BusinessTerm.BT_36, BusinessTerm.BT_162,
							 BusinessTerm.BT_37, BusinessTerm.BT_38, BusinessTerm.BT_39, BusinessTerm.BT_40 );
		// The BT-31 scheme is still guarded inside appendPartyTaxScheme. BT-32 gets its own
		// PartyTaxScheme below, under the TAX scheme.
		if( hasValue( BusinessTerm.BT_31 ) || hasValue( BusinessTerm.BT_32 ) )
		{
			appendPartyTaxScheme( doc, party, BusinessTerm.BT_31 );
		}
		if( hasValue( BusinessTerm.BT_32 ) )
		{
			Element taxRegistration = appendCac( doc, party, "PartyTaxScheme" );
			appendCbc( doc, taxRegistration, "CompanyID", getString( BusinessTerm.BT_32 ) );
			Element scheme = appendCac( doc, taxRegistration, "TaxScheme" );
			appendCbc( doc, scheme, "ID", "TAX" );
		}
		// The legal entity is always written, with an empty RegistrationName when BT-27 is
		// missing.
		appendPartyLegalEntity( doc, party, BusinessTerm.BT_27, BusinessTerm.BT_30, BusinessTerm.BT_30_1, BusinessTerm.BT_33 );
		appendContact( doc, party, BusinessTerm.BT_41, BusinessTerm.BT_42, BusinessTerm.BT_43 );
	}

	private void appendCustomerParty( @Nonnull Document doc, @Nonnull Element parent )
	{
		Element customerParty = appendCac( doc, parent, "AccountingCustomerParty" );
		Element party = appendCac( doc, customerParty, "Party" );
		appendEndpointId( doc, party, BusinessTerm.BT_49, BusinessTerm.BT_49_1 );
		appendPartyIdentification( doc, party, BusinessTerm.BT_46, BusinessTerm.BT_46_1 );
		appendPartyName( doc, party, BusinessTerm.BT_45 );
		appendPostalAddress( doc, party, BusinessTerm.BT_50, BusinessTerm.BT_51, BusinessTerm.BT_163,
							 BusinessTerm.BT_52, BusinessTerm.BT_53, BusinessTerm.BT_54, BusinessTerm.BT_55 );
		if( hasValue( BusinessTerm.BT_48 ) )
		{
			appendPartyTaxScheme( doc, party, BusinessTerm.BT_48 );
		}
		// Passing null as the legal form means the buyer's legal entity never gets a
		// CompanyLegalForm element.
		appendPartyLegalEntity( doc, party, BusinessTerm.BT_44, BusinessTerm.BT_47, BusinessTerm.BT_47_1, null );
		appendContact( doc, party, BusinessTerm.BT_56, BusinessTerm.BT_57, BusinessTerm.BT_58 );
	}

	private void appendTaxRepresentative( @Nonnull Document doc, @Nonnull Element parent )
	{
		if( !hasAnyValue( BusinessTerm.BT_63, BusinessTerm.BT_62, BusinessTerm.BT_64, BusinessTerm.BT_65,
						  BusinessTerm.BT_66, BusinessTerm.BT_67, BusinessTerm.BT_68, BusinessTerm.BT_69 ) )
		{
			return;
		}
		Element rep = appendCac( doc, parent, "TaxRepresentativeParty" );
		if( hasValue( BusinessTerm.BT_62 ) )
		{
			Element name = appendCac( doc, rep, "PartyName" );
			appendCbc( doc, name, "Name", getString( BusinessTerm.BT_62 ) );
		}
		appendPostalAddress( doc, rep, BusinessTerm.BT_64, BusinessTerm.BT_65, BusinessTerm.BT_164,
							 BusinessTerm.BT_66, BusinessTerm.BT_67, BusinessTerm.BT_68, BusinessTerm.BT_69 );
		// The representative's tax scheme is fixed to VAT, unlike the seller's BT-32 registration,
		// which uses TAX.
		if( hasValue( BusinessTerm.BT_63 ) )
		{
			Element taxScheme = appendCac( doc, rep, "PartyTaxScheme" );
			appendCbc( doc, taxScheme, "CompanyID", getString( BusinessTerm.BT_63 ) );
			Element scheme = appendCac( doc, taxScheme, "TaxScheme" );
			appendCbc( doc, scheme, "ID", "VAT" );
		}
	}

	private void appendDelivery( @Nonnull Document doc, @Nonnull Element parent )
	{
		if( !hasAnyValue( BusinessTerm.BT_72, BusinessTerm.BT_71, BusinessTerm.BT_70, BusinessTerm.BT_75,
						  BusinessTerm.BT_76, BusinessTerm.BT_77, BusinessTerm.BT_78, BusinessTerm.BT_79,
						  BusinessTerm.BT_80 ) )
		{
			return;
		}
		Element delivery = appendCac( doc, parent, "Delivery" );
		// The delivery date comes first, then the location with its identifier and address, and
		// then the party name.
		appendDateField( doc, delivery, BusinessTerm.BT_72 );
		if( hasAnyValue( BusinessTerm.BT_71, BusinessTerm.BT_75, BusinessTerm.BT_76, BusinessTerm.BT_77,
						 BusinessTerm.BT_78, BusinessTerm.BT_79, BusinessTerm.BT_80 ) )
		{
			Element location = appendCac( doc, delivery, "DeliveryLocation" );
			// The scheme attribute is added only to an identifier that was written.
			if( hasValue( BusinessTerm.BT_71 ) )
			{
				Element id = appendCbc( doc, location, "ID", getString( BusinessTerm.BT_71 ) );
				if( hasValue( BusinessTerm.BT_71_1 ) )
				{
					id.setAttribute( "schemeID", getString( BusinessTerm.BT_71_1 ) );
				}
			}
			if( hasAnyValue( BusinessTerm.BT_75, BusinessTerm.BT_76, BusinessTerm.BT_165, BusinessTerm.BT_77,
							 BusinessTerm.BT_78, BusinessTerm.BT_79, BusinessTerm.BT_80 ) )
			{
				appendPostalAddress( doc, location, BusinessTerm.BT_75, BusinessTerm.BT_76, BusinessTerm.BT_165,
									 BusinessTerm.BT_77, BusinessTerm.BT_78, BusinessTerm.BT_79, BusinessTerm.BT_80 );
			}
		}
		if( hasValue( BusinessTerm.BT_70 ) )
		{
			Element deliveryParty = appendCac( doc, delivery, "DeliveryParty" );
			Element name = appendCac( doc, deliveryParty, "PartyName" );
			appendCbc( doc, name, "Name", getString( BusinessTerm.BT_70 ) );
		}
	}

	private void appendPayee( @Nonnull Document doc, @Nonnull Element parent )
	{
		if( !hasAnyValue( BusinessTerm.BT_59, BusinessTerm.BT_60, BusinessTerm.BT_61 ) )
		{
			return;
		}
		Element payee = appendCac( doc, parent, "PayeeParty" );
		// Identification, name and legal entity are each optional; the block itself appears when
		// at least one of the three values exists.
		if( hasValue( BusinessTerm.BT_60 ) )
		{
			Element partyId = appendCac( doc, payee, "PartyIdentification" );
			Element id = appendCbc( doc, partyId, "ID", getString( BusinessTerm.BT_60 ) );
			if( hasValue( BusinessTerm.BT_60_1 ) )
			{
				id.setAttribute( "schemeID", getString( BusinessTerm.BT_60_1 ) );
			}
		}
		if( hasValue( BusinessTerm.BT_59 ) )
		{
			Element name = appendCac( doc, payee, "PartyName" );
			appendCbc( doc, name, "Name", getString( BusinessTerm.BT_59 ) );
		}
		if( hasValue( BusinessTerm.BT_61 ) )
		{
			Element legal = appendCac( doc, payee, "PartyLegalEntity" );
			appendCbc( doc, legal, "CompanyID", getString( BusinessTerm.BT_61 ) );
		}
	}

	private void appendPaymentMeans( @Nonnull Document doc, @Nonnull Element parent )
	{
		// Without a means code no payment block is written, even when account or card data is
		// present. Grouped values come from their first occurrence, so at most one PaymentMeans is
		// produced.
		if( !hasValue( BusinessTerm.BT_81 ) )
		{
			return;
		}
		Element means = appendCac( doc, parent, "PaymentMeans" );
		appendCbc( doc, means, "PaymentMeansCode", getString( BusinessTerm.BT_81 ) );
		appendCbcIfPresent( doc, means, "InstructionNote", getNonEmptyString( BusinessTerm.BT_82 ) );
		appendCbcIfPresent( doc, means, "PaymentID", getNonEmptyString( BusinessTerm.BT_83 ) );
		if( hasAnyValue( BusinessTerm.BT_87, BusinessTerm.BT_88 ) )
		{
			Element card = appendCac( doc, means, "CardAccount" );
			appendCbcIfPresent( doc, card, "PrimaryAccountNumberID", getNonEmptyString( BusinessTerm.BT_87 ) );
			appendCbcIfPresent( doc, card, "HolderName", getNonEmptyString( BusinessTerm.BT_88 ) );
		}
		if( hasValue( BusinessTerm.BT_84 ) )
		{
			Element payeeAccount = appendCac( doc, means, "PayeeFinancialAccount" );
			appendCbc( doc, payeeAccount, "ID", getString( BusinessTerm.BT_84 ) );
			appendCbcIfPresent( doc, payeeAccount, "Name", getNonEmptyString( BusinessTerm.BT_85 ) );
			if( hasValue( BusinessTerm.BT_86 ) )
			{
				Element branch = appendCac( doc, payeeAccount, "FinancialInstitutionBranch" );
				appendCbc( doc, branch, "ID", getString( BusinessTerm.BT_86 ) );
			}
		}
		// A mandate block appears for either the mandate reference or the debited account; a
		// missing reference leaves no ID element.
		if( hasAnyValue( BusinessTerm.BT_89, BusinessTerm.BT_91 ) )
		{
			Element mandate = appendCac( doc, means, "PaymentMandate" );
			appendCbcIfPresent( doc, mandate, "ID", getNonEmptyString( BusinessTerm.BT_89 ) );
			if( hasValue( BusinessTerm.BT_91 ) )
			{
				Element payerAccount = appendCac( doc, mandate, "PayerFinancialAccount" );
				appendCbc( doc, payerAccount, "ID", getString( BusinessTerm.BT_91 ) );
			}
		}
	}

	private void appendPaymentTerms( @Nonnull Document doc, @Nonnull Element parent )
	{
		// Payment terms are written only as a free-text note.
		if( !hasValue( BusinessTerm.BT_20 ) )
		{
			return;
		}
		Element terms = appendCac( doc, parent, "PaymentTerms" );
		appendCbc( doc, terms, "Note", getString( BusinessTerm.BT_20 ) );
	}

	private void appendAllowanceCharges( @Nonnull Document doc, @Nonnull Element parent, @Nonnull String currency )
	{
		// At most one document-level allowance and one charge are written, each built from the
		// first occurrence of its terms. A missing tax category code becomes S, and the scheme is
		// always VAT.
		if( hasValue( BusinessTerm.BT_92 ) )
		{
			Element allowance = appendCac( doc, parent, "AllowanceCharge" );
			appendCbc( doc, allowance, "ChargeIndicator", "false" );
			appendCbcIfPresent( doc, allowance, "AllowanceChargeReasonCode", getNonEmptyString( BusinessTerm.BT_98 ) );
			appendCbcIfPresent( doc, allowance, "AllowanceChargeReason", getNonEmptyString( BusinessTerm.BT_97 ) );
			// The multiplier is formatted like an amount but has no currency, and it is left out
			// when blank.
			appendCbcIfPresent( doc, allowance, "MultiplierFactorNumeric", formatAmountIfPresent( getValue( BusinessTerm.BT_94 ) ) );
			appendAmount( doc, allowance, "Amount", getRootOrGroupValue( BusinessTerm.BT_92.id ), currency );
			if( hasValue( BusinessTerm.BT_93 ) )
			{
				appendAmount( doc, allowance, "BaseAmount", getRootOrGroupValue( BusinessTerm.BT_93.id ), currency );
			}
			Element taxCategory = appendCac( doc, allowance, "TaxCategory" );
			appendCbc( doc, taxCategory, "ID", getStringOrDefault( BusinessTerm.BT_95, "S" ) );
			if( hasValue( BusinessTerm.BT_96 ) )
			{
				appendCbc( doc, taxCategory, "Percent", formatAmount( getRootOrGroupValue( BusinessTerm.BT_96.id ) ) );
			}
			Element taxScheme = appendCac( doc, taxCategory, "TaxScheme" );
			appendCbc( doc, taxScheme, "ID", "VAT" );
		}

		if( hasValue( BusinessTerm.BT_99 ) )
		{
			Element charge = appendCac( doc, parent, "AllowanceCharge" );
			appendCbc( doc, charge, "ChargeIndicator", "true" );
			appendCbcIfPresent( doc, charge, "AllowanceChargeReasonCode", getNonEmptyString( BusinessTerm.BT_105 ) );
			appendCbcIfPresent( doc, charge, "AllowanceChargeReason", getNonEmptyString( BusinessTerm.BT_104 ) );
			appendCbcIfPresent( doc, charge, "MultiplierFactorNumeric", formatAmountIfPresent( getValue( BusinessTerm.BT_101 ) ) );
			appendAmount( doc, charge, "Amount", getRootOrGroupValue( BusinessTerm.BT_99.id ), currency );
			if( hasValue( BusinessTerm.BT_100 ) )
			{
				appendAmount( doc, charge, "BaseAmount", getRootOrGroupValue( BusinessTerm.BT_100.id ), currency );
			}
			Element taxCategory = appendCac( doc, charge, "TaxCategory" );
			appendCbc( doc, taxCategory, "ID", getStringOrDefault( BusinessTerm.BT_102, "S" ) );
			if( hasValue( BusinessTerm.BT_103 ) )
			{
				appendCbc( doc, taxCategory, "Percent", formatAmount( getRootOrGroupValue( BusinessTerm.BT_103.id ) ) );
			}
			Element taxScheme = appendCac( doc, taxCategory, "TaxScheme" );
			appendCbc( doc, taxScheme, "ID", "VAT" );
		}
	}

	private void appendTaxTotal( @Nonnull Document doc, @Nonnull Element parent, @Nonnull String currency )
	{
		Element taxTotal = appendCac( doc, parent, "TaxTotal" );
		// The total tax amount is read from the header store only; when it is missing, the element
		// still appears with 0.00.
		appendAmount( doc, taxTotal, "TaxAmount", rootValues.get( BusinessTerm.BT_110.id ), currency );

		// Each closed occurrence of the BG-23 group becomes one TaxSubtotal, in input order, with
		// its own taxable amount, tax amount and category.
		for( Map<String, Object> vat : getGroupLines( "BG-23" ) )
		{
			Element subtotal = appendCac( doc, taxTotal, "TaxSubtotal" );
			appendAmount( doc, subtotal, "TaxableAmount", vat.get( BusinessTerm.BT_116.id ), currency );
			appendAmount( doc, subtotal, "TaxAmount", vat.get( BusinessTerm.BT_117.id ), currency );

			Element taxCategory = appendCac( doc, subtotal, "TaxCategory" );
			Object category = vat.get( BusinessTerm.BT_118.id );
			// A missing category code falls back to S; the percent is written whenever its key
			// exists.
			appendCbc( doc, taxCategory, "ID", category != null ? category.toString().trim() : "S" );
			if( vat.containsKey( BusinessTerm.BT_119.id ) )
			{
				appendCbc( doc, taxCategory, "Percent", formatAmount( vat.get( BusinessTerm.BT_119.id ) ) );
			}
			// The exemption code and reason are each written only when non-blank, code before
			// reason.
			Object exemptionCode = vat.get( BusinessTerm.BT_121.id );
			if( exemptionCode != null && !exemptionCode.toString().trim().isEmpty() )
			{
				appendCbc( doc, taxCategory, "TaxExemptionReasonCode", exemptionCode.toString().trim() );
			}
			Object exemptionReason = vat.get( BusinessTerm.BT_120.id );
			if( exemptionReason != null && !exemptionReason.toString().trim().isEmpty() )
			{
				appendCbc( doc, taxCategory, "TaxExemptionReason", exemptionReason.toString().trim() );
			}
			Element taxScheme = appendCac( doc, taxCategory, "TaxScheme" );
			appendCbc( doc, taxScheme, "ID", "VAT" );
		}

		// A second TaxTotal in the tax currency is added only when both BT-111 and BT-6 exist and
		// BT-6 differs from the document currency. For example, a EUR invoice with BT-6 set to SEK
		// gets a second TaxTotal carrying the BT-111 amount with currencyID SEK.
		if( hasValue( BusinessTerm.BT_111 ) && hasValue( BusinessTerm.BT_6 ) )
		{
			String taxCurrency = getStringOrDefault( BusinessTerm.BT_6, currency );
			if( !taxCurrency.equals( currency ) )
			{
				Element taxCurrencyTotal = appendCac( doc, parent, "TaxTotal" );
				appendAmount( doc, taxCurrencyTotal, "TaxAmount", rootValues.get( BusinessTerm.BT_111.id ), taxCurrency );
			}
		}
	}

	private void appendLegalMonetaryTotal( @Nonnull Document doc, @Nonnull Element parent, @Nonnull String currency )
	{
		Element monetary = appendCac( doc, parent, "LegalMonetaryTotal" );
		// Line, tax-exclusive, tax-inclusive and payable amounts are always written, as 0.00 when
		// absent from the header store; the other four depend on presence.
		appendAmount( doc, monetary, "LineExtensionAmount", rootValues.get( BusinessTerm.BT_106.id ), currency );
		appendAmount( doc, monetary, "TaxExclusiveAmount", rootValues.get( BusinessTerm.BT_109.id ), currency );
		appendAmount( doc, monetary, "TaxInclusiveAmount", rootValues.get( BusinessTerm.BT_112.id ), currency );
		if( hasValue( BusinessTerm.BT_107 ) )
		{
			appendAmount( doc, monetary, "AllowanceTotalAmount", rootValues.get( BusinessTerm.BT_107.id ), currency );
		}
		if( hasValue( BusinessTerm.BT_108 ) )
		{
			appendAmount( doc, monetary, "ChargeTotalAmount", rootValues.get( BusinessTerm.BT_108.id ), currency );
		}
		if( hasValue( BusinessTerm.BT_113 ) )
		{
			appendAmount( doc, monetary, "PrepaidAmount", rootValues.get( BusinessTerm.BT_113.id ), currency );
		}
		if( hasValue( BusinessTerm.BT_114 ) )
		{
			appendAmount( doc, monetary, "PayableRoundingAmount", rootValues.get( BusinessTerm.BT_114.id ), currency );
		}
		appendAmount( doc, monetary, "PayableAmount", rootValues.get( BusinessTerm.BT_115.id ), currency );
	}

	private void appendInvoiceLines( @Nonnull Document doc, @Nonnull Element parent, @Nonnull String currency )
	{
		// Each closed line map becomes one InvoiceLine, reading only that map; header and group
		// values are not consulted here.
		for( Map<String, Object> line : lineValues )
		{
			Element invoiceLine = appendCac( doc, parent, "InvoiceLine" );
			// The ID is always written, empty when BT-126 is missing.
			appendCbc( doc, invoiceLine, "ID", getStringOrDefaultFromMap( line, BusinessTerm.BT_126, "" ) );
			appendCbcIfPresent( doc, invoiceLine, "Note", getNonEmptyStringFromMap( line, BusinessTerm.BT_127 ) );

			// A missing quantity is written as 0.00 and a missing unit as C62; a blank unit yields
			// no attribute, because the fallback only covers an absent key.
			Element quantity = appendCbc( doc, invoiceLine, "InvoicedQuantity",
										  formatAmount( line.get( BusinessTerm.BT_129.id ) ) );
			String unitCode = getStringOrDefaultFromMap( line, BusinessTerm.BT_130, "C62" );
			if( unitCode != null && !unitCode.isEmpty() )
				quantity.setAttribute( "unitCode", unitCode );

			appendAmount( doc, invoiceLine, "LineExtensionAmount", line.get( BusinessTerm.BT_131.id ), currency );
			appendCbcIfPresent( doc, invoiceLine, "AccountingCost", getNonEmptyStringFromMap( line, BusinessTerm.BT_133 ) );
			// The line's own period is written when either bound key exists; appendDateFromMap
			// leaves out the missing bound.
			if( line.containsKey( BusinessTerm.BT_134.id ) || line.containsKey( BusinessTerm.BT_135.id ) )
			{
				Element lineInvoicePeriod = appendCac( doc, invoiceLine, "InvoicePeriod" );
				appendDateFromMap( doc, lineInvoicePeriod, line, BusinessTerm.BT_134 );
				appendDateFromMap( doc, lineInvoicePeriod, line, BusinessTerm.BT_135 );
			}
			if( line.containsKey( BusinessTerm.BT_132.id ) )
			{
				Element orderLineRef = appendCac( doc, invoiceLine, "OrderLineReference" );
				appendCbc( doc, orderLineRef, "LineID", getStringOrDefaultFromMap( line, BusinessTerm.BT_132, "" ) );
			}
			if( line.containsKey( BusinessTerm.BT_128.id ) )
			{
				Element docRef = appendCac( doc, invoiceLine, "DocumentReference" );
				Element idElement = appendCbc( doc, docRef, "ID", getStringOrDefaultFromMap( line, BusinessTerm.BT_128, "" ) );
				if( line.containsKey( BusinessTerm.BT_128_1.id ) )
				{
					idElement.setAttribute( "schemeID", getStringOrDefaultFromMap( line, BusinessTerm.BT_128_1, "" ) );
				}
			}

			// Line allowances and charges have to come before the Item element in the schema, so
			// this call sits between the references and Item.
			appendLineAllowanceCharges( doc, invoiceLine, line, currency );

			Element item = appendCac( doc, invoiceLine, "Item" );
			appendCbcIfPresent( doc, item, "Description", getNonEmptyStringFromMap( line, BusinessTerm.BT_154 ) );
			// Name is always written, empty when BT-153 is missing, while Description is optional.
			appendCbc( doc, item, "Name", getStringOrDefaultFromMap( line, BusinessTerm.BT_153, "" ) );
			if( line.containsKey( BusinessTerm.BT_156.id ) )
			{
				Element buyerId = appendCac( doc, item, "BuyersItemIdentification" );
				appendCbc( doc, buyerId, "ID", getStringOrDefaultFromMap( line, BusinessTerm.BT_156, "" ) );
			}
			if( line.containsKey( BusinessTerm.BT_155.id ) )
			{
				Element sellerId = appendCac( doc, item, "SellersItemIdentification" );
				appendCbc( doc, sellerId, "ID", getStringOrDefaultFromMap( line, BusinessTerm.BT_155, "" ) );
			}
			if( line.containsKey( BusinessTerm.BT_157.id ) )
			{
				Element standardId = appendCac( doc, item, "StandardItemIdentification" );
				Element idElement = appendCbc( doc, standardId, "ID", getStringOrDefaultFromMap( line, BusinessTerm.BT_157, "" ) );
				if( line.containsKey( BusinessTerm.BT_157_1.id ) )
				{
					idElement.setAttribute( "schemeID", getStringOrDefaultFromMap( line, BusinessTerm.BT_157_1, "" ) );
				}
			}
			if( line.containsKey( BusinessTerm.BT_159.id ) )
			{
				Element origin = appendCac( doc, item, "OriginCountry" );
				appendCbc( doc, origin, "IdentificationCode", getStringOrDefaultFromMap( line, BusinessTerm.BT_159, "" ) );
			}
			if( line.containsKey( BusinessTerm.BT_158.id ) )
			{
				Element commodity = appendCac( doc, item, "CommodityClassification" );
				Element code = appendCbc( doc, commodity, "ItemClassificationCode",
										  getStringOrDefaultFromMap( line, BusinessTerm.BT_158, "" ) );
				if( line.containsKey( BusinessTerm.BT_158_1.id ) )
				{
					code.setAttribute( "listID", getStringOrDefaultFromMap( line, BusinessTerm.BT_158_1, "" ) );
				}
				if( line.containsKey( BusinessTerm.BT_158_2.id ) )
				{
					code.setAttribute( "listVersionID", getStringOrDefaultFromMap( line, BusinessTerm.BT_158_2, "" ) );
				}
			}
			// The classified tax category is always present, defaulting to S with VAT as the
			// scheme; the percent appears only when BT-152 is stored.
			Element classifiedTaxCategory = appendCac( doc, item, "ClassifiedTaxCategory" );
			appendCbc( doc, classifiedTaxCategory, "ID", getStringOrDefaultFromMap( line, BusinessTerm.BT_151, "S" ) );
			if( line.containsKey( BusinessTerm.BT_152.id ) )
			{
				appendCbc( doc, classifiedTaxCategory, "Percent", formatAmount( line.get( BusinessTerm.BT_152.id ) ) );
			}
			Element taxScheme = appendCac( doc, classifiedTaxCategory, "TaxScheme" );
			appendCbc( doc, taxScheme, "ID", "VAT" );
			// Name and value share one property element, and a blank half is left out.
			if( line.containsKey( BusinessTerm.BT_160.id ) || line.containsKey( BusinessTerm.BT_161.id ) )
			{
				Element additionalProp = appendCac( doc, item, "AdditionalItemProperty" );
				appendCbcIfPresent( doc, additionalProp, "Name", getNonEmptyStringFromMap( line, BusinessTerm.BT_160 ) );
				appendCbcIfPresent( doc, additionalProp, "Value", getNonEmptyStringFromMap( line, BusinessTerm.BT_161 ) );
			}

			Element price = appendCac( doc, invoiceLine, "Price" );
			// The net price is always written, as 0.00 when BT-146 is missing.
			appendAmount( doc, price, "PriceAmount", line.get( BusinessTerm.BT_146.id ), currency );

			// BaseQuantity is written as soon as any base quantity or unit term is present;
			// without BT-149 its value is "0.00".
			if( line.containsKey( BusinessTerm.BT_149.id ) ||
				hasAnyFieldInMap( line, BusinessTerm.BT_150, BusinessTerm.BT_150_1 ) )
			{
				Element baseQuantity = appendCbc( doc, price, "BaseQuantity",
												  formatAmount( line.get( BusinessTerm.BT_149.id ) ) );
				// The unit is taken from BT-150, then BT-150_1, then the line's BT-130 unit, and
				// finally "C62". A present but blank value stops the chain and is written empty.
				String unit = getStringOrDefaultFromMap( line, BusinessTerm.BT_150, null );
				if( unit == null )
				{
					unit = getStringOrDefaultFromMap( line, BusinessTerm.BT_150_1,
													  getStringOrDefaultFromMap( line, BusinessTerm.BT_130, "C62" ) );
				}
				baseQuantity.setAttribute( "unitCode", unit );
			}

			// The price discount is written as an allowance with its amount and the gross price as
			// its base amount.
			if( line.containsKey( BusinessTerm.BT_147.id ) )
			{
				Element priceAllowance = appendCac( doc, price, "AllowanceCharge" );
				appendCbc( doc, priceAllowance, "ChargeIndicator", "false" );
				appendAmount( doc, priceAllowance, "Amount", line.get( BusinessTerm.BT_147.id ), currency );
				if( line.containsKey( BusinessTerm.BT_148.id ) )
				{
					appendAmount( doc, priceAllowance, "BaseAmount", line.get( BusinessTerm.BT_148.id ), currency );
				}
			}
		}
	}

	private boolean hasAnyFieldInMap( @Nonnull Map<String, Object> map, @Nonnull BusinessTerm... terms )
	{
		for( BusinessTerm term : terms )
		{
			// Checks key presence only and skips terms without an id, so blank values still count.
			if( term.id != null && map.containsKey( term.id ) )
			{
				return true;
			}
		}
		return false;
	}

	private void appendLineAllowanceCharges( @Nonnull Document doc, @Nonnull Element parent,
											 @Nonnull Map<String, Object> line, @Nonnull String currency )
	{
		// A line gets at most one allowance (BT-136) and one charge (BT-141), each read from the
		// line map alone; unlike the document level, no tax category is written here.
		if( line.containsKey( BusinessTerm.BT_136.id ) )
		{
			Element allowance = appendCac( doc, parent, "AllowanceCharge" );
			appendCbc( doc, allowance, "ChargeIndicator", "false" );
			appendCbcIfPresent( doc, allowance, "AllowanceChargeReasonCode", getNonEmptyStringFromMap( line, BusinessTerm.BT_140 ) );
			appendCbcIfPresent( doc, allowance, "AllowanceChargeReason", getNonEmptyStringFromMap( line, BusinessTerm.BT_139 ) );
			appendCbcIfPresent( doc, allowance, "MultiplierFactorNumeric", formatAmountIfPresent( line.get( BusinessTerm.BT_138.id ) ) );
			appendAmount( doc, allowance, "Amount", line.get( BusinessTerm.BT_136.id ), currency );
			if( line.containsKey( BusinessTerm.BT_137.id ) )
			{
				appendAmount( doc, allowance, "BaseAmount", line.get( BusinessTerm.BT_137.id ), currency );
			}
		}
		if( line.containsKey( BusinessTerm.BT_141.id ) )
		{
			Element charge = appendCac( doc, parent, "AllowanceCharge" );
			appendCbc( doc, charge, "ChargeIndicator", "true" );
			appendCbcIfPresent( doc, charge, "AllowanceChargeReasonCode", getNonEmptyStringFromMap( line, BusinessTerm.BT_145 ) );
			appendCbcIfPresent( doc, charge, "AllowanceChargeReason", getNonEmptyStringFromMap( line, BusinessTerm.BT_144 ) );
			appendCbcIfPresent( doc, charge, "MultiplierFactorNumeric", formatAmountIfPresent( line.get( BusinessTerm.BT_143.id ) ) );
			appendAmount( doc, charge, "Amount", line.get( BusinessTerm.BT_141.id ), currency );
			if( line.containsKey( BusinessTerm.BT_142.id ) )
			{
				appendAmount( doc, charge, "BaseAmount", line.get( BusinessTerm.BT_142.id ), currency );
			}
		}
	}

	private void appendEndpointId( @Nonnull Document doc, @Nonnull Element parent, @Nonnull BusinessTerm value,
								   @Nonnull BusinessTerm scheme )
	{
		if( hasValue( value ) )
		{
			Element id = appendCbc( doc, parent, "EndpointID", getString( value ) );
			// The scheme comes from the scheme term when it is non-blank, otherwise from the value
			// term's extra value; with neither, the EndpointID has no schemeID.
			String schemeId = getNonEmptyString( scheme );
			if( schemeId == null && value.extraValue != null )
				schemeId = value.extraValue;
			if( schemeId != null )
				id.setAttribute( "schemeID", schemeId );
		}
	}

	private void appendPartyIdentification( @Nonnull Document doc, @Nonnull Element parent, @Nonnull BusinessTerm value,
											@Nonnull BusinessTerm scheme )
	{
		if( hasValue( value ) )
		{
			Element party = appendCac( doc, parent, "PartyIdentification" );
			Element id = appendCbc( doc, party, "ID", getString( value ) );
			if( hasValue( scheme ) )
			{
				id.setAttribute( "schemeID", getString( scheme ) );
			}
		}
	}

	private void appendPartyName( @Nonnull Document doc, @Nonnull Element parent, @Nonnull BusinessTerm value )
	{
		if( hasValue( value ) )
		{
			Element partyName = appendCac( doc, parent, "PartyName" );
			appendCbc( doc, partyName, "Name", getString( value ) );
		}
	}

	private void appendPartyTaxScheme( @Nonnull Document doc, @Nonnull Element parent, @Nonnull BusinessTerm vatId )
	{
		// Nothing is written without the identifier, which is why the seller block can call this
		// when only BT-32 exists.
		if( hasValue( vatId ) )
		{
			Element taxScheme = appendCac( doc, parent, "PartyTaxScheme" );
			appendCbc( doc, taxScheme, "CompanyID", getString( vatId ) );
			Element scheme = appendCac( doc, taxScheme, "TaxScheme" );
			appendCbc( doc, scheme, "ID", "VAT" );
		}
	}

	private void appendPartyLegalEntity( @Nonnull Document doc, @Nonnull Element parent, @Nonnull BusinessTerm name,
										 @Nonnull BusinessTerm id, @Nonnull BusinessTerm scheme,
										 @Nullable BusinessTerm legalForm )
	{
		// The legal entity is created unconditionally, so every party that calls this gets one,
		// with RegistrationName empty when the name term is missing.
		Element legalEntity = appendCac( doc, parent, "PartyLegalEntity" );
		appendCbc( doc, legalEntity, "RegistrationName", getString( name ) );
		if( hasValue( id ) )
		{
			Element companyId = appendCbc( doc, legalEntity, "CompanyID", getString( id ) );
			if( hasValue( scheme ) )
			{
				companyId.setAttribute( "schemeID", getString( scheme ) );
			}
		}
		// legalForm is null for parties that have no legal form term.
		if( legalForm != null && hasValue( legalForm ) )
		{
			appendCbc( doc, legalEntity, "CompanyLegalForm", getString( legalForm ) );
		}
	}

	private void appendContact( @Nonnull Document doc, @Nonnull Element parent, @Nonnull BusinessTerm name,
								@Nonnull BusinessTerm phone, @Nonnull BusinessTerm mail )
	{
		// The contact block appears when any of the three has a value, and each blank field is
		// then left out on its own.
		if( hasAnyValue( name, phone, mail ) )
		{
			Element contact = appendCac( doc, parent, "Contact" );
			appendCbcIfPresent( doc, contact, "Name", getNonEmptyString( name ) );
			appendCbcIfPresent( doc, contact, "Telephone", getNonEmptyString( phone ) );
			appendCbcIfPresent( doc, contact, "ElectronicMail", getNonEmptyString( mail ) );
		}
	}

	private void appendPostalAddress( @Nonnull Document doc, @Nonnull Element parent, @Nonnull BusinessTerm street,
									  @Nonnull BusinessTerm addStreet, @Nonnull BusinessTerm addressLine,
									  @Nonnull BusinessTerm city, @Nonnull BusinessTerm postal,
									  @Nonnull BusinessTerm subentity, @Nonnull BusinessTerm country )
	{
		// The address is skipped only when none of its terms has a value and the country term has
		// an id; a country term without an id always leads to an address with an empty country
		// code.
		if( !hasAnyValue( street, addStreet, addressLine, city, postal, subentity, country ) &&
			country.id == null )
		{
			return;
		}
		Element address = appendCac( doc, parent, "PostalAddress" );
		// The order follows the UBL address sequence: street parts, city, postal zone, subentity,
		// address line, then country.
		appendCbcIfPresent( doc, address, "StreetName", getNonEmptyString( street ) );
		appendCbcIfPresent( doc, address, "AdditionalStreetName", getNonEmptyString( addStreet ) );
		appendCbcIfPresent( doc, address, "CityName", getNonEmptyString( city ) );
		appendCbcIfPresent( doc, address, "PostalZone", getNonEmptyString( postal ) );
		appendCbcIfPresent( doc, address, "CountrySubentity", getNonEmptyString( subentity ) );
		if( hasValue( addressLine ) )
		{
			Element line = appendCac( doc, address, "AddressLine" );
			appendCbc( doc, line, "Line", getString( addressLine ) );
		}
		// Once the address exists, the country is always written, empty when the code is missing.
		Element countryElement = appendCac( doc, address, "Country" );
		appendCbc( doc, countryElement, "IdentificationCode", getString( country ) );
	}

	private void appendDateField( @Nonnull Document doc, @Nonnull Element parent, @Nonnull BusinessTerm term )
	{
		// Reads through the header-then-group lookup and writes nothing when the term has no
		// value.
		String date = formatDate( getValue( term ) );
		if( date != null )
		{
			appendCbc( doc, parent, term.localName(), date );
		}
	}

	private void appendDateFromMap( @Nonnull Document doc, @Nonnull Element parent,
									@Nonnull Map<String, Object> values, @Nonnull BusinessTerm term )
	{
		if( term.id != null && values.containsKey( term.id ) )
		{
			String date = formatDate( values.get( term.id ) );
			if( date != null )
			{
				appendCbc( doc, parent, term.localName(), date );
			}
		}
	}

	@Nullable
	private String formatAmountIfPresent( @Nullable Object value )
	{
		// Blank text counts as absent here, unlike formatAmount, which would record it as a parse
		// problem and write 0.
		if( value == null || value.toString().trim().isEmpty() )
		{
			return null;
		}
		return formatAmount( value );
	}

	@Nonnull
	private String formatAmount( @Nullable Object value )
	{
		// An absent value is written as the literal 0.00, whereas a parsed zero prints as 0 under
		// the two-digit pattern.
		if( value == null )
		{
			return "0.00"; //NOSONAR
		}
		return decimalFormat.format( toNumber( value ) );
	}

	@Nonnull
	private Number toNumber( @Nonnull Object value )
	{
		// Numbers from the model are used as they are; only text is parsed.
		if( value instanceof Number number )
		{
			return number;
		}
		String text = value.toString().trim();
		try
		{
			// Double.valueOf accepts plain decimals with a dot, such as 12.50, whatever the
			// locale.
			return Double.valueOf( text );
		}
		catch( NumberFormatException e )
		{
			ParsePosition pos = new ParsePosition( 0 );
			Number parsed = numberFormat.parse( text, pos );
			// The locale parse must consume the whole text without error. For example, "1.234,56"
			// under a German locale becomes 1234.56, while partly numeric text is recorded as an
			// invalid value and falls through to 0.0.
			if( parsed != null && pos.getErrorIndex() < 0 && pos.getIndex() >= text.length() )
			{
				return parsed;
			}
			// The error carries the expected type and the rejected text, and the returned 0.0 is
			// then formatted as 0. Blank text also ends up here, since neither parser accepts it.
			exceptions.add( ReportExceptionFactory.createReportException( FacturXErrorCode.InvalidValueType, new Object[] { "decimal", text } ) );
			return 0.0; //NOSONAR
		}
	}

	@Nullable
	private String formatDate( @Nullable Object value )
	{
		if( value == null )
		{
			return null;
		}
		String text = value.toString().trim();
		// Exactly eight digits are split 4-2-2 with hyphens, so 12345678 becomes 1234-56-78; any
		// other text is passed on trimmed and otherwise unchanged.
		if( text.length() == 8 && text.chars().allMatch( Character::isDigit ) )
		{
			return text.substring( 0, 4 ) + "-" + text.substring( 4, 6 ) + "-" + text.substring( 6, 8 );
		}
		return text;
	}

	@Nullable
	private String findBusinessTerm( @Nonnull FacturModelNode node )
	{
		// Returns the first BT- term in list order; BG- and other terms are skipped, so a node
		// that carries only group terms stores nothing.
		List<String> terms = node.getBusinessTerms();
		if( terms == null || terms.isEmpty() )
		{
			return null;
		}
		for( String term : terms )
		{
			if( term.startsWith( "BT-" ) )
			{
				return term;
			}
		}
		return null;
	}
}
