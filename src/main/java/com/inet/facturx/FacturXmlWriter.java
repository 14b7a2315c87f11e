package com.inet.facturx;

import com.inet.classloader.LoaderUtils;
import com.inet.facturx.error.FacturXErrorCode;
import com.inet.facturx.profiles.FacturProfileModelImpl;
import com.inet.facturx.profiles.ModelPathImpl;
import com.inet.invoice.InvoicePlugin;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.renderer.base.RenderSession;
import com.inet.report.renderer.factur.model.FacturModelNode;
import com.inet.report.renderer.factur.model.Namespace;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Creates the XML from the defined {@link FacturProfileModelImpl}
 */
public class FacturXmlWriter
{

    private FacturProfileModelImpl profileModel;

    /** For all properties and repeating objects there can be a map of values */
    private List<Map<FacturModelNode, Object>> valueMaps = new LinkedList<>();

    /** All occurrences for all repeating objects */
    private Map<FacturModelNode, Integer> occurrences = new HashMap<>();

    /** Exceptions that occurred during adding data */
    private List<ReportException> exceptions = new ArrayList<>();

    /**
     * Used to parse and format decimal values from the model (e.g. price, amount, ...) based on the report locale.
     */
    private NumberFormat numberFormat;

    /**
     * Formats decimal values (used for string values or values bound to the field directly) with at most two decimal
     * places and using a . as a delimiter.
     */
    private DecimalFormat decimalFormat;

    /** Tracks generated XML elements by their model path and occurrence index for later lookup */
    private Map<String, Element> elementsByPath = new HashMap<>();

    /** Set of model paths that are required (MinOccurrence ≥ 1), used to keep required elements during cleanup */
    private final Set<String> requiredPaths;

    /**
     * Create a new XmlWriter based on the given model.
     *
     * @param profileModel the model
     */
    public FacturXmlWriter( @Nonnull FacturProfileModelImpl profileModel )
    {
        this.profileModel = profileModel;
        this.requiredPaths = collectRequiredPaths( profileModel.getRoot() );

        // Map 0 always exists, so the first value has a map before any repeating node advances.
        valueMaps.add( new HashMap<>() );

        try
        {
            // Any exception while reading the engine locale leads to the fallback below.
            numberFormat = NumberFormat.getNumberInstance( RenderSession.getCurrent().getMainEngine().getLocale() );
            // The pattern "0.##" with English symbols gives no grouping, a point as separator and
            // no trailing zeros: 1234.5 becomes "1234.5". The fallback creates the same format, so
            // only numberFormat depends on the locale.
            decimalFormat = new DecimalFormat( "0.##", new DecimalFormatSymbols( Locale.ENGLISH ) );
        }
        catch( Exception e )
        {
            // fallback to the default locale
            InvoicePlugin.LOGGER.debug( e );

            numberFormat = NumberFormat.getNumberInstance( Locale.getDefault() );
            decimalFormat = new DecimalFormat( "0.##", new DecimalFormatSymbols( Locale.ENGLISH ) );
        }
    }

    /**
     * Get a list of all exceptions that occurred during the XML generation.
     *
     * @return a list of all exceptions
     */
    @Nonnull
    public List<ReportException> getExceptions()
    {
        // A copy, so later errors do not appear in a list already returned.
        return new ArrayList<>( exceptions );
    }

    /**
     * Add a value for the specified node to the xml.
     *
     * @param node the node of the model the value is bound to
     * @param value the value (most likely a String, but can also be a date or decimal value)
     */
    public void addValue( @Nonnull FacturModelNode node, @Nullable Object value )
    {
        // The value is still stored below; the error only reports a value on a node without a
        // type.
        if( value != null && node.getType() == null )
        {
            exceptions.add( ReportExceptionFactory.createReportException( FacturXErrorCode.NotAllowedValue,
                                                                          new Object[]
                                                                          {
                                                                            node.getDescription(), value } ) );
        }
        // The map index is the counter of the nearest repeating node (the node itself or an
        // ancestor) minus one. It is 0 when nothing repeats or that node has no counter yet.
        int mapIndex = 0;
        FacturModelNode repeatingNode = findRepeatingNode( node );
        if( repeatingNode != null )
        {
            Integer count = occurrences.get( repeatingNode );
            if( count == null )
            {
                count = 1;
            }
            mapIndex = count - 1;
        }

        // A second value for a node already set in this occurrence is recorded as DoubleValue. The
        // exception is null for a repeating node, which opens the next occurrence. Example: the
        // first null for a repeating node stores it in map 0 and sets its counter to 1. A second
        // null raises the counter to 2 and adds map 1, and values for descendants whose nearest
        // repeating node it is then go to map 1.
        if( valueMaps.get( mapIndex ).containsKey( node ) )
        {
            if( node.getMaxOccurrence() > 1 && value == null )
            {
                // next occurrence
                mapIndex = nextOccurrence( node );

                // Each counter grows by one per call and the list is never shorter than any
                // counter, so one new map keeps valueMaps.get(counter - 1) in range.
                if( valueMaps.size() < mapIndex )
                {
                    valueMaps.add( new HashMap<>() );
                }
            }
            else
            {
                exceptions.add( ReportExceptionFactory.createReportException( FacturXErrorCode.DoubleValue,
                                                                              new Object[]
                                                                              {
                                                                                node.getDisplayName(),
                                                                                value } ) );
            }
        }
        else
        {
            valueMaps.get( mapIndex ).put( node, value );

            // Every stored value advances the node's own counter, also for non-repeating nodes.
            // For a repeating node, writeNode reads this counter as the number of occurrences to
            // write.
            mapIndex = nextOccurrence( node );
            if( valueMaps.size() < mapIndex )
            {
                valueMaps.add( new HashMap<>() );
            }
        }
    }

    /**
     * Increase the occurrence counter of the specified node.
     *
     * @param node the node the value is bound to
     * @return the next index
     */
    private int nextOccurrence( @Nonnull FacturModelNode node )
    {
        Integer occ = occurrences.get( node );
        if( occ == null )
        {
            occ = 0;
        }
        // Returns the new count, so the first call returns 1.
        occurrences.put( node, occ + 1 );
        return occ + 1;
    }

    /**
     * Builds the key for element lookup: path + "#" + index.
     */
    @Nonnull
    private String buildPathKey( @Nonnull FacturModelNode node, int index )
    {
        // Keys from writeNode carry the occurrence index and keys from addMissingNode the
        // NodeNumber, so the two only meet when those numbers agree.
        return node.getPath() + "#" + index;
    }

    /**
     * Find the first node in the hierarchy (or the given node) that has a MaxOccurrence of greater than 1.
     *
     * @param node the node to be checked
     * @return the found node or <code>null</code> if all MaxOccurrences of all parents are exactly 1
     */
    @Nullable
    private FacturModelNode findRepeatingNode( @Nonnull FacturModelNode node )
    {
        // The node itself is checked first, so a repeating node is its own repeating node.
        if( node.getMaxOccurrence() > 1 )
        {
            return node;
        }

        if( node.getParent() == null )
        {
            return null;
        }

        return findRepeatingNode( node.getParent() );
    }

    /**
     * Resolves the boolean indicator value for the group containing the given indicator node.
     * If the group has an ActualAmount decimal value, the indicator is derived from its sign:
     * negative amounts produce "false" and the amount value is stored as its absolute value, other amounts produce "true".
     * Without an amount the group name is used if it is "true" or "false", otherwise "false".
     *
     * @param indicatorNode the indicator node
     * @param index the current occurrence index
     * @return the indicator value derived from the name or the sign of the amount, or <code>null</code> if the node has no
     *         grandparent or the group has no values
     */
    @Nullable
    private String resolveIndicator( @Nonnull FacturModelNode indicatorNode, int index )
    {
        // The group is the indicator's grandparent; without one there is nothing to derive from.
        FacturModelNode parent = indicatorNode.getParent();
        if( parent == null || parent.getParent() == null )
        {
            return null;
        }
        FacturModelNode group = parent.getParent();
        String name = group.getName();

        Map<FacturModelNode, Object> values = getValueMap( index );
        if( !hasAnyValue( group, values ) )
        {
            // no actual values added -> skip this entire group
            return null;
        }

        // sign-based corrections
        for( FacturModelNode child : group.getChildren() )
        {
            if( "ActualAmount".equals( child.getName() ) )
            {
                Number amount = parseNumber( values.get( child ) );
                if( amount != null )
                {
                    double val = amount.doubleValue();
                    if( val < 0 )
                    {
                        // Storing the absolute value changes the data other steps read. An
                        // ActualAmount element written after this call gets the positive number,
                        // and a later call for the same index sees a positive amount and yields
                        // the branch's value. The stored value becomes a Double, so it is
                        // formatted through decimalFormat.
                        values.put( child, Math.abs( val ) );
                        return "false";
                    }
                    // A positive amount keeps the allowance branch an allowance.
                    return "false".equals( name ) ? "false" : "true";
                }
                // Only the first ActualAmount child counts. If it is not a number, the group name
                // decides.
                break;
            }
        }

        // These are the same names writeNode treats as condition branches.
        if( "true".equals( name ) || "false".equals( name ) )
        {
            return name;
        }
        return "false";
    }

    private boolean hasAnyValue( @Nonnull FacturModelNode group, @Nonnull Map<FacturModelNode, Object> values )
    {
        for( FacturModelNode child : group.getChildren() )
        {
            // A value set only on a ChargeIndicator child does not make the group count as filled.
            if( "ChargeIndicator".equals( child.getName() ) )
            {
                continue;
            }
            if( child.getType() == null )
            {
                continue;
            }
            Object v = values.get( child );
            if( v == null )
            {
                continue;
            }

            String t = child.getType().getName();
            // A decimal counts only if it parses, a boolean only as true or false text, and any
            // other type only as non-blank text.
            if( "decimal".equalsIgnoreCase( t ) )
            {
                if( parseNumber( v ) != null )
                {
                    return true;
                }
            }
            else if( "boolean".equalsIgnoreCase( t ) )
            {
                String bs = v.toString().trim();
                if( "true".equalsIgnoreCase( bs ) || "false".equalsIgnoreCase( bs ) )
                {
                    return true;
                }
            }
            else
            {
                if( !v.toString().isBlank() )
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Parse the object towards a number representation based on the locale of the report.
     *
     * @param value an object value, can be any type and is interpreted to be a number
     * @return the number representation or <code>null</code> if the value cannot be converted to a number
     */
    @Nullable
    private Number parseNumber( @Nullable Object value )
    {
        if( value instanceof Number )
        {
            return (Number)value;
        }
        if( value == null )
        {
            return null;
        }
        String s = value.toString();
        ParsePosition parsePosition = new ParsePosition( 0 );
        Number number = numberFormat.parse( s, parsePosition );
        // The whole string must be consumed. With a German locale "12,50" gives 12.5, while
        // "12abc" gives null instead of 12.
        if( number != null && parsePosition.getErrorIndex() < 0 && parsePosition.getIndex() >= s.length() )
        {
            return number;
        }
        return null;
    }

    /**
     * Get the map for the specified occurrence.
     *
     * @param occurrence map to get
     * @return the map, or the first map if the occurrence is out of range, never <code>null</code>
     */
    @Nonnull
    private Map<FacturModelNode, Object> getValueMap( int occurrence )
    {
        if( valueMaps.isEmpty() )
        {
            valueMaps.add( new HashMap<>() );
        }

        // A lookup for an index that was never added reads the first occurrence's values, and
        // resolveIndicator may then change them there.
        if( occurrence < 0 || occurrence >= valueMaps.size() )
        {
            return valueMaps.get( 0 );
        }
        return valueMaps.get( occurrence );
    }

    /**
     * Create the XML
     *
     * @return a transformation of the previously created document
     */
    public byte[] toXml() throws ParserConfigurationException, TransformerException
    {
        // Only first-occurrence values decide which optional nodes are allowed. A node whose
        // values exist only in later occurrences is not in this set, and unless it is required it
        // is skipped.
        HashSet<FacturModelNode> nodes = collectAncestors();

        FacturModelNode root = profileModel.getRoot();
        DocumentBuilderFactory documentFactory = LoaderUtils.newDocumentBuilderFactory();
        DocumentBuilder documentBuilder = documentFactory.newDocumentBuilder();
        Document document = documentBuilder.newDocument();

        // Elements are created with createElement and a literal "prefix:name", not
        // namespace-aware. The prefixes are bound only by the xmlns: attributes set on the root
        // below.
        Element xmlRoot = document.createElement( root.getNamespace().getQualifiedName() + ":" + root.getName() );
        document.appendChild( xmlRoot );
        for( Namespace n : profileModel.getNamespaces() )
        {
            xmlRoot.setAttribute( "xmlns:" + n.getQualifiedName(), n.getIdentifier() );
        }

        for( FacturModelNode node : root.getChildren() )
        {
            writeNode( node, document, xmlRoot, nodes, 0 );
        }
        // Now add the missing nodes in parent-first order using a topological sort based on the parent hierarchy.
        FacturModelNode[] ordered = nodes.stream().filter( n -> n.getNodeNumber() > 0 ).sorted(
                                                                                                Comparator.comparing(
                                                                                                                      FacturModelNode::getNodeNumber ) ).toArray(
                                                                                                                                                                  FacturModelNode[]::new );
        // Nodes with NodeNumber 0 or less are left to writeNode alone. The rest are ordered so
        // that a parent precedes its children when both are listed. A node whose parent is not
        // listed starts with indegree 0, and ties go to the smaller NodeNumber through the
        // priority queue.
        Set<FacturModelNode> orderedSet = new HashSet<>( Arrays.asList( ordered ) );

        Map<FacturModelNode, List<FacturModelNode>> childrenMap = new HashMap<>();
        Map<FacturModelNode, Integer> indegree = new HashMap<>();
        for( FacturModelNode n : ordered )
        {
            indegree.put( n, 0 );
        }
        for( FacturModelNode n : ordered )
        {
            FacturModelNode p = n.getParent();
            if( p != null && orderedSet.contains( p ) )
            {
                childrenMap.computeIfAbsent( p, k -> new ArrayList<>() ).add( n );
                indegree.put( n, indegree.get( n ) + 1 );
            }
        }
        for( List<FacturModelNode> lst : childrenMap.values() )
        {
            lst.sort( Comparator.comparing( FacturModelNode::getNodeNumber ) );
        }

        PriorityQueue<FacturModelNode> pq = new PriorityQueue<>( Comparator.comparing( FacturModelNode::getNodeNumber ) );
        for( Map.Entry<FacturModelNode, Integer> e : indegree.entrySet() )
        {
            if( e.getValue() == 0 )
            {
                pq.add( e.getKey() );
            }
        }

        List<FacturModelNode> orderedList = new ArrayList<>();
        while( !pq.isEmpty() )
        {
            FacturModelNode n = pq.poll();
            orderedList.add( n );
            for( FacturModelNode c : childrenMap.getOrDefault( n, Collections.emptyList() ) )
            {
                int d = indegree.get( c ) - 1;
                indegree.put( c, d );
                if( d == 0 )
                {
                    pq.add( c );
                }
            }
        }
        // If cycles prevented full ordering, append remaining nodes in previous NodeNumber order
        if( orderedList.size() != ordered.length )
        {
            for( FacturModelNode n : ordered )
            {
                if( !orderedList.contains( n ) )
                {
                    orderedList.add( n );
                }
            }
        }

        for( FacturModelNode node : orderedList )
        {
            addMissingNode( node, document, xmlRoot, nodes, 0 );
        }
        // Runs after both passes, so empty elements from either pass, and parents emptied by their
        // removal, are dropped.
        removeEmptyElements( xmlRoot );
        FastByteArrayOutputStream outputStream = new FastByteArrayOutputStream();
        Transformer transformer = LoaderUtils.newTransformerFactory().newTransformer();
        DOMSource source = new DOMSource( document );
        StreamResult result = new StreamResult( outputStream );

        transformer.setOutputProperty( OutputKeys.INDENT, "yes" );
        // This key is the indentation setting of the Xalan-based transformer in the JDK; other
        // transformer implementations may ignore it.
        transformer.setOutputProperty( "{http://xml.apache.org/xslt}indent-amount", "2" );
        transformer.transform( source, result );
        return outputStream.toByteArray();
    }

    /**
     * add the specificed node to the xml output, recursively for all children.
     *
     * @param node to add
     * @param document to create nodes
     * @param parent for the created node
     * @param allowedNodes nodes that are "actually" needed and not only a transitive child from a node referenced by a property
     */
    private void writeNode( @Nonnull FacturModelNode node, @Nonnull Document document, @Nonnull Element parent, @Nonnull HashSet<FacturModelNode> allowedNodes, int occurrence )
    {
        // A node is written if it or a descendant has a first-occurrence value, or if it is
        // required by flag or minimum occurrence. Anything else is skipped with its whole subtree.
        if( allowedNodes.contains( node ) || node.getMinOccurrence() > 0 || node.isRequired() )
        {
            if( node.isAttribute() )
            {
                Object value = valueMaps.get( occurrence ).get( node );
                if( value != null )
                {
                    parent.setAttribute( node.getName(), value.toString() );
                }
                else
                {
                    if( node.isRequired() || node.getMinOccurrence() > 0 )
                    {
                        String nodeId;// readable identification of the node for the error text
                        if( node.isAttribute() )
                        {
                            nodeId = node.getParent().getName() + " with the attribute " + node.getName() + node.getDescription();
                        }
                        else
                        {
                            if( !node.getName().isEmpty() && !node.getDescription().isEmpty() )
                            {
                                nodeId = node.getName() + " (" + node.getDescription() + ")";
                            }
                            else
                            {
                                nodeId = node.getName() + node.getDescription();
                            }
                        }

                        // Terms "T1" and "T2" prefix "T1,T2: " to the identification.
                        List<String> terms = node.getBusinessTerms();
                        if( terms != null && terms.size() > 0 )
                        {
                            nodeId = terms.stream().collect( Collectors.joining( "," ) ) + ": " + nodeId;
                        }
                        exceptions.add( ReportExceptionFactory.createReportException( FacturXErrorCode.MissingField,
                                                                                      new Object[]
                                                                                      {
                                                                                        nodeId
                                                                                      } ) );
                    }
                }
            }
            else
            {
                Integer maxOcc = occurrences.get( node );
                if( maxOcc == null )
                {
                    maxOcc = 1;
                }

                // A non-repeating node, and a repeating node inside another repeating node, are
                // written only for the caller's occurrence. Only a repeating node with no
                // repeating ancestor writes all its occurrences: with a counter of 3 and occurrence 0
                // it writes occurrences 0, 1 and 2.
                if( node.getMaxOccurrence() == 1 )
                {
                    // same iteration
                    maxOcc = occurrence + 1;
                }
                else if( node.getMaxOccurrence() > 1 )
                {
                    // check if the any parent node is a repeating node
                    FacturModelNode repNode = node.getParent();
                    while( repNode != null )
                    {
                        if( repNode.getMaxOccurrence() > 1 )
                        {
                            // only add nodes for the same iteration as the parent
                            maxOcc = occurrence + 1;
                            break;
                        }
                        repNode = repNode.getParent();
                    }
                }

                for( int i = occurrence; i < maxOcc; i++ )
                {
                    // i stays below valueMaps.size(), because that size is never smaller than any
                    // occurrence counter.
                    Object value = valueMaps.get( i ).get( node );

                    boolean add = false;
                    Element element = document.createElement( node.getNamespace().getQualifiedName() + ":" + node.getName() );
                    if( value == null )
                    {
                        if( node.isRequired() )
                        {// required decimal: output 0.00
                            // A missing required decimal gets the literal "0.00", not
                            // decimalFormat output (which would be "0"), and the gap is reported
                            // as RequiredDecimalField.
                            if( node.getType() != null && "decimal".equalsIgnoreCase( node.getType().getName() ) )
                            {
                                element.setTextContent( "0.00" );
                                add = true;
                                exceptions.add( ReportExceptionFactory.createReportException( FacturXErrorCode.RequiredDecimalField,
                                                                                              new Object[]
                                                                                              {
                                                                                                node.getDescription(),
                                                                                                "not set"
                                                                                              } ) );
                            }
                        }
                        // an indicator without value is derived from its group
                        if( node.getType() != null && "boolean".equalsIgnoreCase( node.getType().getName() ) && "Indicator".equals( node.getName() ) )
                        {
                            String ind = resolveIndicator( node, i );
                            if( ind != null )
                            {
                                element.setTextContent( ind );
                                add = true;
                            }
                        }
                    }
                    else
                    {
                        // validate against the node type
                        add = true;
                        // Every node with a value is added even when validation fails; only its
                        // text is withheld and the error recorded.
                        ReportException ex = null;
                        String valueString = value.toString();
                        if( node.getType() == null )
                        {
                            ex = ReportExceptionFactory.createReportException( FacturXErrorCode.NotAllowedValue,
                                                                               new Object[]
                                                                               {
                                                                                 node.getDescription(), value } );
                        }
                        else if( "boolean".equalsIgnoreCase( node.getType().getName() ) )
                        {
                            // the value of an indicator is derived from its group
                            if( "Indicator".equals( node.getName() ) )
                            {
                                // The value derived from the group replaces the stored one. If the
                                // group has no values, the element is not written at all.
                                String ind = resolveIndicator( node, i );
                                if( ind != null )
                                {
                                    valueString = ind;
                                }
                                else
                                {
                                    add = false;
                                    valueString = null;
                                }
                            }
                            if( valueString != null && !"true".equalsIgnoreCase( valueString.trim() ) && !"false".equalsIgnoreCase( valueString.trim() ) )
                            {
                                ex = ReportExceptionFactory.createReportException( FacturXErrorCode.InvalidValueType,
                                                                                   new Object[]
                                                                                   {
                                                                                     node.getType(), valueString, describeNode( node ) } );
                            }
                        }
                        else if( "decimal".equalsIgnoreCase( node.getType().getName() ) )
                        {
                            Number num;
                            if( value instanceof Number )
                            {
                                num = (Number)value;
                            }
                            else
                            {
                                ParsePosition parsePosition = new ParsePosition( 0 );
                                num = numberFormat.parse( valueString, parsePosition );
                                // For "12abc" the parse returns 12 but stops early, so an error is
                                // recorded and no text is set. The element is still appended, and
                                // removeEmptyElements drops it later unless its path is required.
                                if( parsePosition.getErrorIndex() >= 0 || parsePosition.getIndex() < valueString.length() )
                                {
                                    ex = ReportExceptionFactory.createReportException( FacturXErrorCode.RequiredDecimalField,
                                                                                       new Object[]
                                                                                       {
                                                                                         node.getDescription(), value } );
                                }
                            }
                            if( num != null )
                            {
                                // Decimal output always uses a point and at most two decimals with
                                // half-even rounding: 0.125 becomes "0.12" and 3 becomes "3".
                                valueString = decimalFormat.format( num );
                            }
                        }
                        else if( ("token".equalsIgnoreCase( node.getType().getName() ) || !"string".equalsIgnoreCase( node.getType().getName() ))
                                 && node.getType().getValidValues() != null && !node.getType().getValidValues().contains( value ) )
                        {
                            // check valid values
                            ex = ReportExceptionFactory.createReportException( FacturXErrorCode.InvalidValueToken,
                                                                               new Object[]
                                                                               {
                                                                                 describeNode( node ), value, Arrays.toString( node.getType().getValidValues().toArray( new String[0] ) ) } );
                        }

                        if( valueString == null )
                        {
                            add = false;
                        }
                        else if( ex == null )
                        {
                            element.setTextContent( valueString );
                        }
                        else
                        {
                            exceptions.add( ex );
                        }

                    }

                    // only add elements with a value, with children or required elements without a type
                    if( add || !node.getChildren().isEmpty() || (node.getMinOccurrence() > 0 && node.getType() == null) )
                    {
                        // Track element by path and occurrence
                        String pathKey = buildPathKey( node, i );
                        // The key uses occurrence i, and addMissingNode looks parents up under
                        // their NodeNumber.
                        elementsByPath.put( pathKey, element );
                        parent.appendChild( element );

                        boolean branchWritten = false;
                        for( FacturModelNode child : node.getChildren() )
                        {
                            String childName = child.getName();
                            // Children named true or false are condition branches: the branch node
                            // itself is not written, and its children go straight into this
                            // element. From the second branch on, a new sibling element with the
                            // same name takes them. That element is not tracked in elementsByPath,
                            // and every later child in this loop is written into it as well.
                            if( "true".equals( childName ) || "false".equals( childName ) )
                            {
                                // special handling of conditions, skipping the condition node and generate the correct sub-nodes instead
                                if( branchWritten )
                                {
                                    // add the same node again, but with children from the indicator instead
                                    element = document.createElement( node.getNamespace().getQualifiedName() + ":" + node.getName() );
                                    parent.appendChild( element );
                                }
                                for( FacturModelNode subChild : child.getChildren() )
                                {
                                    writeNode( subChild, document, element, allowedNodes, i );
                                }
                                // only change for the next iteration, because the other children need to have their own data parent
                                branchWritten = true;
                            }
                            else
                            {
                                // normal processing
                                writeNode( child, document, element, allowedNodes, i );
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Collect the model paths of all required (minOccurrence ≥ 1) non-attribute nodes that have children or no type by
     * walking the model tree. Paths are stored without # indices so they can be used consistently in searches.
     *
     * @param rootNode the root of the facture model
     * @return an unmodifiable set of required element paths without index markers
     */
    @Nonnull
    private static Set<String> collectRequiredPaths( @Nonnull FacturModelNode rootNode )
    {
        Set<String> paths = new HashSet<>();
        ArrayDeque<FacturModelNode> queue = new ArrayDeque<>();
        queue.add( rootNode );
        while( !queue.isEmpty() )
        {
            FacturModelNode node = queue.removeFirst();
            for( FacturModelNode child : node.getChildren() )
            {
                queue.addLast( child );
            }
            // Children are queued before this filter, so the walk still descends below attributes
            // and optional nodes.
            if( node.isAttribute() || node.getMinOccurrence() < 1 )
            {
                continue;
            }
            if( !node.getChildren().isEmpty() || node.getType() == null )
            {
                // These strings are compared with getElementPath results in isRequiredElement.
                // getNoHashName must produce the same dotted, abbreviated form, or required
                // elements are removed when empty.
                paths.add( new ModelPathImpl( node ).getNoHashName() );
            }
        }
        return Collections.unmodifiableSet( paths );
    }

    /**
     * Create an abbreviation for part of an element path by removing all lowercase characters. If nothing remains, the
     * part is returned unchanged.
     *
     * @param s part to be cut
     * @return a short form, e.g. "TaxBasisAmount" to "TBA"
     */
    @Nonnull
    private static String abbreviate( @Nonnull String s )
    {
        String abbreviation = s.replaceAll( "[a-z]", "" );
        return abbreviation.length() == 0 ? s : abbreviation;
    }

    /**
     * Get the name of the element without namespace prefix.
     *
     * @param element the xml element
     * @return the local name of the element
     */
    @Nonnull
    private static String getElementName( @Nonnull Element element )
    {
        // Elements made with createElement have no DOM local name, so the prefix is cut from the
        // node name instead: "p:LineID" gives "LineID".
        String localName = element.getLocalName();
        if( localName != null && !localName.isEmpty() )
        {
            return localName;
        }
        String raw = element.getNodeName();
        int colon = raw.indexOf( ':' );
        if( colon >= 0 )
        {
            return raw.substring( colon + 1 );
        }
        return raw;
    }

    /**
     * Builds the document path of the element: the names without namespace separated by ., all parts except the last
     * one abbreviated.
     *
     * @param element the xml element representing the current point in the xml file
     * @return the path to the specified element
     */
    @Nonnull
    private static String getElementPath( @Nonnull Element element )
    {
        // collect
        List<String> parts = new ArrayList<>();

        Element current = element;
        while( current != null )
        {
            parts.add( 0, getElementName( current ) );
            Node parentNode = current.getParentNode();
            // The root element's name is still included as the first part.
            if( parentNode instanceof Document )
            {
                break;
            }
            current = parentNode instanceof Element ? (Element)parentNode : null;
        }

        int size = parts.size();
        if( size == 0 )
        {
            return "";
        }

        // abbreviations
        StringBuilder sb = new StringBuilder();
        for( int j = 0; j < size; j++ )
        {
            if( j > 0 )
            {
                sb.append( '.' );
            }
            String p = parts.get( j );
            // Example: CrossIndustryInvoice, LineItem, TaxBasisAmount gives
            // "CII.LI.TaxBasisAmount". Different names with the same capitals share a path, so an
            // empty element is kept whenever its path matches a required path.
            sb.append( j == size - 1 ? p : abbreviate( p ) );
        }
        return sb.toString();
    }

    /**
     * Checks whether the element at the given path is a required element based on the model.
     * Required paths are collected during construction from the model tree itself.
     */
    private boolean isRequiredElement( @Nonnull Element element )
    {
        return requiredPaths.contains( getElementPath( element ) );
    }

    private void removeEmptyElements( @Nonnull Element element )
    {
        // process children first, then decide whether the element itself is empty
        // copy children, because the collection will be modified
        NodeList childNodes = element.getChildNodes();
        // The NodeList is live, and removing children while iterating it would skip siblings.
        List<Element> children = new ArrayList<>();
        for( int i = 0; i < childNodes.getLength(); i++ )
        {
            if( childNodes.item( i ) instanceof Element )
            {
                children.add( (Element)childNodes.item( i ) );
            }
        }

        // process children first (recursively)
        for( Element child : children )
        {
            // Post-order: a parent whose children were all removed is itself found empty in the
            // same pass.
            removeEmptyElements( child );
        }

        // now process this element
        if( !hasContent( element ) )
        {
            // don't remove required elements even if they're empty
            if( !isRequiredElement( element ) )
            {
                Node p = element.getParentNode();
                // The root's parent is the Document, so the root element is never removed.
                if( p instanceof Element )
                {
                    p.removeChild( element );
                }
            }
        }
    }

    /**
     * Only child elements, non-blank text and real attributes count; whitespace-only text,
     * comments and namespace declarations do not.
     */
    private boolean hasContent( @Nonnull Element e )
    {
        // consider attributes; if there are any non-namespace attributes, element has content
        if( hasNonXmlnsAttributes( e ) )
        {
            return true;
        }
        NodeList children = e.getChildNodes();
        for( int i = 0; i < children.getLength(); i++ )
        {
            Node child = children.item( i );
            if( child instanceof Element )
            {
                return true; // has child elements
            }
            if( child.getNodeType() == Node.TEXT_NODE )
            {
                String text = child.getTextContent();
                if( text != null && !text.isBlank() )
                {
                    return true; // has non-empty text
                }
            }
        }
        return false;
    }

    private boolean hasNonXmlnsAttributes( @Nonnull Element e )
    {
        NamedNodeMap attrs = e.getAttributes();
        if( attrs == null || attrs.getLength() == 0 )
        {
            return false;
        }
        for( int i = 0; i < attrs.getLength(); i++ )
        {
            Node a = attrs.item( i );
            if( a.getNodeType() == Node.ATTRIBUTE_NODE )
            {
                String ns = a.getNamespaceURI();
                if( XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals( ns ) )
                {
                    continue; // namespace declarations
                }
                String name = a.getNodeName();
                // The root's declarations were set with setAttribute and carry no namespace URI,
                // so they are recognized by name here.
                if( XMLConstants.XMLNS_ATTRIBUTE.equals( name ) || (name != null && name.startsWith( "xmlns:" )) )
                {
                    continue; // xmlns or xmlns:prefix
                }
                return true; // a real attribute
            }
        }
        return false;
    }

    /**
     * Second pass for nodes that writeNode did not place. The node's NodeNumber serves as its
     * occurrence index in the path key, and the parent is looked up under the parent's own
     * NodeNumber. When no element is tracked under that key, the node goes under defaultParent,
     * which is the root when called from toXml.
     */
    private void addMissingNode( @Nonnull FacturModelNode node, @Nonnull Document document, @Nonnull Element defaultParent, @Nonnull HashSet<FacturModelNode> allowedNodes, int index )
    {
        if( !allowedNodes.contains( node ) && node.getMinOccurrence() <= 0 && !node.isRequired() )
        {
            return;
        }

        // Find the parent element - use parent node's NodeNumber to get its occurrence index
        FacturModelNode parentNode = node.getParent();
        Element parent = defaultParent;
        if( parentNode != null )
        {
            // Use the parent node's own NodeNumber to determine which occurrence it has
            int parentIndex = parentNode.getNodeNumber();
            Element parentElem = elementsByPath.get( buildPathKey( parentNode, parentIndex ) );
            if( parentElem != null )
            {
                parent = parentElem;
            }
        }

        // Use this node's NodeNumber to determine which occurrence it should be
        int nodeIndex = node.getNodeNumber();
        String pathKey = buildPathKey( node, nodeIndex );

        // Check if we already added this occurrence
        if( elementsByPath.containsKey( pathKey ) )
        {
            // Also stops a node from being added twice when it is reached both through its
            // parent's recursion and through its own entry in the ordered list.
            return;
        }

        // Create and add the element to the parent
        Element element = document.createElement( node.getNamespace().getQualifiedName() + ":" + node.getName() );

        // Insert the new element at the same position as the first occurrence
        String firstPathKey = buildPathKey( node, 0 );
        Element firstElement = elementsByPath.get( firstPathKey );
        // insertBefore with a null next sibling appends, so a first occurrence at the end of the
        // parent is handled too.
        if( firstElement != null && firstElement.getParentNode() == parent )
        {
            // Insert at the position right after the first occurrence
            parent.insertBefore( element, firstElement.getNextSibling() );
        }
        else
        {
            // No first occurrence yet or it's in a different parent, use append
            parent.appendChild( element );
        }

        // Add value if available
        Object value = valueMaps.get( 0 ).get( node );
        // The value always comes from map 0, whatever nodeIndex is. resolveIndicator uses
        // nodeIndex, which falls back to map 0 when out of range.
        if( value != null )
        {
            ReportException ex = null;
            String valueString = value.toString();
            if( node.getType() == null )
            {
                ex = ReportExceptionFactory.createReportException( FacturXErrorCode.NotAllowedValue,
                                                                   new Object[]
                                                                   {
                                                                     node.getDescription(), value } );
            }
            else if( "boolean".equalsIgnoreCase( node.getType().getName() ) )
            {
                if( "Indicator".equals( node.getName() ) )
                {
                    String ind = resolveIndicator( node, nodeIndex );
                    if( ind != null )
                    {
                        valueString = ind;
                    }
                    else
                    {
                        valueString = null;
                    }
                }
                if( valueString != null && !"true".equalsIgnoreCase( valueString.trim() ) && !"false".equalsIgnoreCase( valueString.trim() ) )
                {
                    ex = ReportExceptionFactory.createReportException( FacturXErrorCode.InvalidValueType,
                                                                       new Object[]
                                                                       {
                                                                         node.getType(), valueString, describeNode( node ) } );
                }
            }
            else if( "decimal".equalsIgnoreCase( node.getType().getName() ) )
            {
                Number num;
                if( value instanceof Number )
                {
                    num = (Number)value;
                }
                else
                {
                    ParsePosition parsePosition = new ParsePosition( 0 );
                    num = numberFormat.parse( valueString, parsePosition );
                    if( parsePosition.getErrorIndex() >= 0 || parsePosition.getIndex() < valueString.length() )
                    {
                        ex = ReportExceptionFactory.createReportException( FacturXErrorCode.RequiredDecimalField,
                                                                           new Object[]
                                                                           {
                                                                             node.getDescription(), value } );
                    }
                }
                if( num != null )
                {
                    valueString = decimalFormat.format( num );
                }
            }
            else if( ("token".equalsIgnoreCase( node.getType().getName() ) || !"string".equalsIgnoreCase( node.getType().getName() ))
                     && node.getType().getValidValues() != null && !node.getType().getValidValues().contains( value ) )
            {
                // Any type other than "string" that has a set of valid values is checked against
                // it, token included; string values are never checked.
                ex = ReportExceptionFactory.createReportException( FacturXErrorCode.InvalidValueToken,
                                                                   new Object[]
                                                                   {
                                                                     describeNode( node ), value, Arrays.toString( node.getType().getValidValues().toArray( new String[0] ) ) } );
            }

            if( ex == null && valueString != null )
            {
                element.setTextContent( valueString );
            }
            else if( ex != null )
            {
                exceptions.add( ex );
            }
        }
        else if( node.isRequired() && node.getType() != null && "decimal".equalsIgnoreCase( node.getType().getName() ) )
        {
            element.setTextContent( "0.00" );
            exceptions.add( ReportExceptionFactory.createReportException( FacturXErrorCode.RequiredDecimalField,
                                                                          new Object[]
                                                                          {
                                                                            node.getDescription(), "not set" } ) );
        }

        // special indicator handling: set derived value even without explicit value
        if( value == null && node.getType() != null && "boolean".equalsIgnoreCase( node.getType().getName() ) && "Indicator".equals( node.getName() ) )
        {
            // An Indicator with no stored value still gets the value derived from its group; the
            // element stays empty if the group has no values.
            String ind = resolveIndicator( node, nodeIndex );
            if( ind != null )
            {
                element.setTextContent( ind );
            }
        }

        // Track this element
        elementsByPath.put( pathKey, element );

        // Remove from allowedNodes
        allowedNodes.remove( node );

        // Recursively process children
        for( FacturModelNode child : node.getChildren() )
        {
            // This node was removed from allowedNodes above. Its later turn in the ordered list
            // therefore stops at the first check unless it is required, and otherwise at the path
            // key check.
            addMissingNode( child, document, element, allowedNodes, nodeIndex );
        }
    }

    /**
     * Build a human friendly description used in exception messages for a model node. If a business term is available it
     * is prefixed to the node name.
     *
     * @param node model node
     * @return non null description
     */
    @Nonnull
    private String describeNode( @Nonnull FacturModelNode node )
    {
        List<String> terms = node.getBusinessTerms();
        if( terms != null && terms.size() > 0 )
        {
            return terms.stream().collect( Collectors.joining( "," ) ) + ": " + node.getName();
        }
        return node.getName();
    }

    /**
     * Create a HashSet of all nodes that have a value in the first value map and all their parent nodes.
     *
     * @return the nodes with values and their ancestors
     */
    @Nonnull
    private HashSet<FacturModelNode> collectAncestors()
    {
        HashSet<FacturModelNode> nodes = new HashSet<>();

        // strategy: fill the hashset with all nodes from the value map of occurrence 0 and all their parents
        Map<FacturModelNode, Object> firstMap = valueMaps.get( 0 );

        for( FacturModelNode n : firstMap.keySet() )
        {
            nodes.add( n );
            FacturModelNode node = n;
            while( node.getParent() != null )
            {
                node = node.getParent();
                nodes.add( node );
            }
        }

        return nodes;
    }
}
