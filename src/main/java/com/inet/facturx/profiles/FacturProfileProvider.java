/*
 * Builds profile models from classpath resources and hands out copies of them. A static block
 * reads each level's properties once; loadProfile builds a level's model on first use under a lock
 * on that level, caches it and returns a copy on each call. Building parses the level's XSD and
 * its imports with SchemaParser into shared maps of simple and complex types, turns the single
 * top-level element into a node tree with buildNode, splits charge-indicator nodes, prunes nodes
 * whose paths data.properties does not list, applies occurrence and business-term data and finally
 * attaches the profile to every node. Splitting runs before pruning, so the synthetic true and
 * false branches survive only where data.properties lists their paths.
 */
package com.inet.facturx.profiles;

import com.inet.classloader.I18nMessages;
import com.inet.classloader.LoaderUtils;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.report.BaseUtils;
import com.inet.report.renderer.factur.FacturModelProvider;
import com.inet.report.renderer.factur.model.FacturProfileModel;
import com.inet.report.renderer.factur.model.ModelPath;
import com.inet.report.renderer.factur.model.Namespace;
import com.inet.report.renderer.factur.model.ProfileLevel;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Loads the profile meta information from the classpath and creates profile models of type
 * {@link FacturProfileModelImpl} on demand.
 */
public class FacturProfileProvider implements FacturModelProvider {

    /**
     * Filled only by the static block; a level whose loading ends in an IOException has no entry,
     * so loadProfile and getProfileData return null for it.
     */
    private static final Map<ProfileLevel, Properties> propertiesByLevel = new HashMap<>();

    /**
     * An instance of the {@link FacturProfileProvider} to get models of type {@link FacturProfileModelImpl}
     */
    @Nonnull
    public static final FacturModelProvider INSTANCE = new FacturProfileProvider();

    /**
     * Holds the master model per level, which callers never receive directly. A failed build
     * stores null, which get cannot tell from a missing entry, so the build is tried again on the
     * next call.
     */
    private Map<ProfileLevel, FacturProfileModelImpl> profileModels = Collections.synchronizedMap( new HashMap<>() );
    /**
     * Its constructor preloads a fixed set of business terms; other terms are loaded on first
     * request and cached, including a null result for terms without a resource file.
     */
    private BusinessTermLoader termLoader = new BusinessTermLoader();

    static {
        // pre-fill the cache with the raw profile meta data
        for( ProfileLevel level : ProfileLevel.values() ) {
            // The resource name is resolved relative to this class's package.
            try( InputStream input = FacturProfileProvider.class.getResourceAsStream( level.propertyFileName + ".properties" ) ) {
                Properties properties = new Properties();
                properties.load( input );
                propertiesByLevel.put( level, properties );
            } catch( IOException e ) {
                BaseUtils.error( "Cannot load Factur-X profile data for '" + level.name() + "'" );
                BaseUtils.error( e );
            }
        }
    }

    /**
     * Load a profile model for a specific profile level
     * 
     * @param level the profile level to be loaded
     * @return a profile model copy based on the requested profile data
     */
    public FacturProfileModelImpl loadProfile( ProfileLevel level ) {
        // Enum constants are single instances, so this lock serializes building one level across
        // all provider instances while different levels can build at the same time.
        synchronized( level ) {
            FacturProfileModelImpl model = profileModels.get( level );
            if( model != null ) {
                // Returning a copy lets callers mark nodes as used without changing the cached
                // master.
                return model.copy();
            }

            Properties properties = propertiesByLevel.get( level );
            if( properties == null ) {
                return null;
            }
            // build a profile model
            FacturProfileModelImpl buildModel = buildProfile( level, properties );
            profileModels.put( level, buildModel );
            return buildModel == null ? null : buildModel.copy();
        }
    }

    private FacturProfileModelImpl buildProfile( ProfileLevel level, Properties properties ) {
        FacturProfileModelImpl profileModel;
        // get the schema location and version from the properties data
        String schemaPropertyValue = properties.getProperty( "schema" );
        if( schemaPropertyValue == null ) {
            return null;
        }
        // The schema property holds a version folder and a schema file separated by a slash, e.g.
        // "v1/main.xsd" gives schemaVersion "v1", used as the folder for all further resources and
        // bundle names, and schemaLocation "main.xsd"; segments after the second are ignored.
        String[] schemaSplit = schemaPropertyValue.split( "/" );
        String schemaVersion = schemaSplit[0];
        String schemaLocation = schemaSplit[1];

        // prepare data structures for read types
        Map<String, ContentTypeImpl> simpleTypes = new HashMap<>();
        Map<String, ComplexType> complexTypes = new HashMap<>();
        NamespaceImpl defaultNamespace = new NamespaceImpl( "xs", "http://www.w3.org/2001/XMLSchema" );
        // hard-code some well-known and unparsed global types in all levels
        complexTypes.put( "boolean", new ComplexType( "boolean", "boolean" ) );
        // The parsed schemas do not declare these XML Schema built-ins, and buildNode throws for
        // any content type missing from simpleTypes, so they are seeded for every level; the
        // complex entries let references typed boolean or dateTime find a type in buildNode
        // instead of being logged and skipped.
        complexTypes.put( "dateTime", new ComplexType( "dateTime", "dateTime" ) );
        simpleTypes.put( "boolean", new ContentTypeImpl( "boolean", Boolean.class ) );
        simpleTypes.put( "dateTime", new ContentTypeImpl( "dateTime", Date.class ) );
        simpleTypes.put( "token", new ContentTypeImpl( "token", String.class ) );
        simpleTypes.put( "string", new ContentTypeImpl( "string", String.class ) );
        simpleTypes.put( "decimal", new ContentTypeImpl( "decimal", Double.class ) );
        simpleTypes.put( "base64Binary", new ContentTypeImpl( "base64Binary", byte[].class ) );

        // read in the node property mappings form data.properties
        Map<ModelPath, NodeData> nodeDataByPath = new HashMap<>();
        // the properties mapping define path elements mapped to the min/max values and related BTs
        try( InputStream nodeDataStream = getClass().getResourceAsStream( schemaVersion + "/data.properties" ) ) {
            // Each property value is parsed from JSON into NodeData and keyed by its path; the
            // property keys only drive the loop, and if two values share a path the one iterated
            // last wins. If the file cannot be read the map stays incomplete, and with an empty
            // map pruneUnused later removes every child of the root.
            Properties nodeDataProperties = new Properties();
            nodeDataProperties.load( nodeDataStream );
            for( Object key : nodeDataProperties.keySet() ) {
                NodeData parsedData = new Json().fromJson( nodeDataProperties.getProperty( key.toString() ), NodeData.class );
                nodeDataByPath.put( new ModelPathImpl( parsedData.getPath() ), parsedData );
            }
        } catch( IOException e ) {
            BaseUtils.error( "Cannot load business term mapping definition for profile '" + schemaVersion + "'" );
            BaseUtils.error( e );
        }

        // parse the schema of the profile including all imported schemas
        List<Namespace> namespaces = new ArrayList<>();
        namespaces.add( defaultNamespace );
        // The empty visited set is handed on to every nested parser, so each schema location is
        // parsed at most once per build and import cycles end.
        SchemaParser parser = new SchemaParser( simpleTypes, complexTypes, new HashSet<>(), namespaces, schemaVersion );
        try {
            parser.parseSchema( schemaLocation );
        } catch( IOException e ) {
            BaseUtils.error( "No schema definition found for Factur-X profile '" + schemaVersion + "'" );
            BaseUtils.error( e );
            return null;
        } catch( SAXException e ) {
            BaseUtils.error( "Cannot parse schema definition of Factur-X profile '" + schemaVersion + "'" );
            BaseUtils.error( e );
            return null;
        } catch( ParserConfigurationException e ) {
            BaseUtils.error( "Cannot parse schema definition of Factur-X profile '" + schemaVersion
                    + "' due to a parser configuration error" );
            BaseUtils.error( e );
            return null;
        }

        // get the modeled tree structure from the complex types found in the profile's schema
        ComplexType rootType = complexTypes.get( "ROOTNODE" );
        // The first parser created ROOTNODE and made top-level element declarations its
        // references; the model needs exactly one such element, so two top-level elements throw
        // here.
        if( rootType.getReferences().size() != 1 ) {
            throw new IllegalStateException( "Ambiguous XML structure for model of profile '" + level.name() + "'" );
        }

        // build the root node
        ComplexType.Reference rootReference = rootType.getReferences().get( 0 );
        FacturModelNodeImpl rootNode = buildNode( rootReference, complexTypes.get( rootReference.getType() ),
                complexTypes, simpleTypes );

        // split charge indicators
        splitChargeIndicator( rootNode );
        // remove all unmapped nodes
        pruneUnused( rootNode, nodeDataByPath.keySet() );

        // read schematron files
        String schematron = properties.getProperty( "schematron" );
        // The schematron property is a semicolon-separated list of resource names relative to this
        // class; a name that does not resolve leaves a null entry in the URL array.
        String[] schematronFiles = schematron.split( ";" );
        URL[] schematronUrls = new URL[schematronFiles.length];
        for( int i = 0; i < schematronFiles.length; i++ ) {
            schematronUrls[i] = getClass().getResource( schematronFiles[i] );
        }
        SchematronValidator validator = new SchematronValidator( schematronUrls );

        // read messages from classloader
        I18nMessages messages = new I18nMessages( getClass().getPackage().getName() + "." + schemaVersion + ".names", FacturProfileProvider.class );
        // Bundle names follow the package and version folder, e.g. version "v1" gives
        // com.inet.facturx.profiles.v1.names and com.inet.facturx.profiles.v1.descriptions.
        I18nMessages descriptions = new I18nMessages( getClass().getPackage().getName() + "." + schemaVersion + ".descriptions", FacturProfileProvider.class );

        // create a factur-x model representation
        profileModel = new FacturProfileModelImpl( level, rootNode, namespaces, validator, messages, descriptions );

        // attach node data to mapped model elements
        // count mapped elements (business term or min/max occurrence) below root
        applyNodeData( rootNode, nodeDataByPath, simpleTypes );

        // set the model to allow lookup of translations and (un-)used nodes
        attachModel( rootNode, profileModel );
        return profileModel;
    }

    /**
     * Removal is in place on the live child list; the index steps back after each removal so the
     * child moving into the freed slot is still checked, e.g. with children A, B, C and A
     * unmapped, A is removed, i goes to -1 and then 0, and B is checked next. A removed child's
     * subtree is not visited, so mapped nodes below an unmapped one go with it, and the node
     * passed in is never checked itself.
     */
    private void pruneUnused( FacturModelNodeImpl node, Set<ModelPath> pathSet ) {
        List<FacturModelNodeImpl> children = node.getChildren();
        if( children.size() == 0 ) {
            return;
        }
        for( int i = 0; i < children.size(); i++ ) {
            FacturModelNodeImpl child = children.get( i );
            if( !pathSet.contains( child.getPath() ) ) {
                // remove child 
                children.remove( i );
                i--;
            } else {
                // recursively check children
                pruneUnused( child, pathSet );
            }
        }
    }

    /**
     * A node whose ChargeIndicator child holds a boolean Indicator gets its children replaced by
     * two synthetic nodes, "false" then "true", each without content, optional and unbounded, and
     * each holding its own full copy of the former children; copy() is called once per branch so
     * the branches share no nodes. Recursion stops at a split node, so indicators further down its
     * subtree are not split.
     */
    private void splitChargeIndicator( FacturModelNodeImpl node ) {
        List<FacturModelNodeImpl> children = node.getChildren();
        if( hasChargeIndicatorBoolean( node ) ) {
            FacturModelNodeImpl trueNode = new FacturModelNodeImpl( "true", null, 0, Integer.MAX_VALUE, false, false,
                    node.getNamespace() );
            node.copy().getChildren().forEach( child -> {
                // addChild gives each copied child the branch node as parent and a path rebuilt
                // from that link.
                trueNode.addChild( (FacturModelNodeImpl)child );
            } );
            FacturModelNodeImpl falseNode = new FacturModelNodeImpl( "false", null, 0, Integer.MAX_VALUE, false, false,
                    node.getNamespace() );
            node.copy().getChildren().forEach( child -> {
                falseNode.addChild( (FacturModelNodeImpl)child );
            } );
            // children is the node's live list, so clearing it drops the originals before the two
            // branch nodes are added.
            children.clear();
            node.addChild( falseNode );
            node.addChild( trueNode );
        } else {
            // recursively search for indicators in childs
            for( int i = 0; i < children.size(); i++ ) {
                splitChargeIndicator( children.get( i ) );
            }
        }
    }

    /**
     * Matches by local name only: the node needs a child named ChargeIndicator that itself has an
     * Indicator child whose content type is named boolean.
     */
    private boolean hasChargeIndicatorBoolean( FacturModelNodeImpl node ) {
        for( FacturModelNodeImpl child : node.getChildren() ) {
            if( "ChargeIndicator".equals( child.getName() ) ) {
                for( FacturModelNodeImpl indicator : child.getChildren() ) {
                    if( "Indicator".equals( indicator.getName() ) && "boolean".equals( indicator.getContentType().getName() ) ) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Works only on nodes whose path appears in data.properties; business terms are always taken,
     * while valid values, translations and occurrence bounds are applied only when at least one
     * code exists, and the first code alone picks the value list and translator. The result counts
     * mapped nodes in the subtree, e.g. a mapped node with two mapped children and one unmapped
     * leaf child returns 3.
     */
    private int applyNodeData( FacturModelNodeImpl node, Map<ModelPath, NodeData> nodeDataByPath,
                               Map<String, ContentTypeImpl> simpleTypes ) {
        int nodeCount = 0;
        NodeData nodeData = nodeDataByPath.get( node.getPath() );
        if( nodeData != null ) {
            node.setBusinessTerms( nodeData.getBtCodes() );
            ContentTypeImpl type = node.getContentType();
            // check for values
            if( nodeData.getBtCodes().size() > 0 ) {
                String btCode = nodeData.getBtCodes().get( 0 );// use the first BT code to resolve validation values
                // set value, if any
                List<String> values = termLoader.getTerms( btCode );
                if( values != null ) {
                    // The node constructor stored copy() of the shared type, so this call targets
                    // the node's own content type object.
                    type.setValidValues( values );
                }
                // check for available translations and set translator, if any
                I18nMessages translations = termLoader.getMessages( btCode );
                if( translations != null ) {
                    type.setValueTranslator( key -> translations.getMsg( key ) );
                }
                // setOccurrences skips negative values, so a mapping can override one bound and
                // leave the schema's other bound in place.
                node.setOccurrences( nodeData.getMin(), nodeData.getMax() );
            }
        }

        for( FacturModelNodeImpl child : node.getChildren() ) {
            nodeCount += applyNodeData( child, nodeDataByPath, simpleTypes );
        }
        return nodeCount + ( nodeData != null ? 1 : 0 );
    }

    /**
     * Gives every node the model, so display names, descriptions and setUsed go through the
     * profile from here on.
     */
    private void attachModel( FacturModelNodeImpl node, FacturProfileModelImpl facturProfileModelImpl ) {
        node.attachProfile( facturProfileModelImpl );
        for( FacturModelNodeImpl child : node.getChildren() ) {
            attachModel( child, facturProfileModelImpl );// recursively attach
        }
    }

    /** create a single node for a type and reference and attach and subnodes for children found in the type */
    private FacturModelNodeImpl buildNode( ComplexType.Reference reference, ComplexType type,
                                           Map<String, ComplexType> complexTypes, Map<String, ContentTypeImpl> simpleTypes ) {
        // A type without a content type yields a node without text content, while a content type
        // name missing from simpleTypes stops the build; the node is mandatory exactly when the
        // reference's minimum is above zero.
        ContentTypeImpl contentType = simpleTypes.get( type.getContentType() );
        if( type.getContentType() != null && contentType == null ) {
            throw new IllegalStateException( "Unmapped simple type: " + type.getContentType() );
        }
        FacturModelNodeImpl node = new FacturModelNodeImpl( reference.getName(), contentType, reference.getMin(),
                reference.getMax(), reference.getMin() > 0, false, reference.getNamespace() );
        // add children
        for( ComplexType.Reference internalReference : type.getReferences() ) {
            ComplexType internalType = complexTypes.get( internalReference.getType() );
            if( internalType != null ) {
                FacturModelNodeImpl child = buildNode( internalReference, internalType, complexTypes, simpleTypes );
                node.addChild( child );
            } else {
                // References whose type was never parsed are logged and skipped, so the build
                // continues without that branch.
                BaseUtils.error( "Unmapped reference '" + internalReference.getName() + "' of type '" + internalReference.getType() + "' in model" );
            }
        }
        // add child attributes
        for( ComplexType.Attribute attribute : type.getAttributes() ) {
            ContentTypeImpl attributeType = simpleTypes.get( attribute.getType() );
            if( attribute.getType() != null && attributeType == null ) {
                throw new IllegalStateException( "Unmapped simple type: " + attribute.getType() );
            }
            // Attributes become leaf children flagged as attributes with at most one occurrence; a
            // required attribute gets minimum 1 and is mandatory, any other gets minimum 0.
            node.addChild( new FacturModelNodeImpl( attribute.getName(), attributeType, attribute.isRequired() ? 1 : 0,
                    1, attribute.isRequired(), true, attribute.getNamespace() ) );
        }
        return node;
    }

    /**
     * Get additional profile data not directly related to any model to assist other tasks
     * 
     * @param level the level of the profile to get the data for
     * @param property the name of the property to get
     * @return the value found related to the property name, or null
     */
    public String getProfileData( ProfileLevel level, String property ) {
        // Reads the raw level properties loaded by the static block, e.g. "schema" or
        // "schematron", without building a model.
        Properties properties = propertiesByLevel.get( level );
        return ( properties != null ) ? properties.getProperty( property ) : null;
    }

    @Override
    public FacturProfileModel getProfileMode( ProfileLevel level ) {
        return loadProfile( level );
    }

    /**
     * Collects the types of one schema file through SAX callbacks into maps shared with the
     * provider and with nested parsers; each parser keeps its own stacks, current types and
     * namespace, so an import starts a fresh parser that fills the same maps.
     */
    private static class SchemaParser extends DefaultHandler {

        private Map<String, ContentTypeImpl> simpleTypes;
        private Map<String, ComplexType> complexTypes;
        private Set<String> visitedSchemas;
        private String schemaVersion;
        private NamespaceImpl currentNamespace;
        /**
         * Holds the local names of all open elements, handled or ignored, so endElement can check
         * that each closing tag matches and dispatch on it.
         */
        private LinkedList<String> elementStack = new LinkedList<>();
        /**
         * Nested complex types push here; currentComplexType is set to the top entry on each push
         * and pop, so closing an inner type returns to the outer one.
         */
        private LinkedList<ComplexType> complexTypeStack = new LinkedList<>();
        private ContentTypeImpl currentSimpleType;
        private ComplexType currentComplexType;
        /**
         * Set by an element without a type attribute and taken, then cleared, by the next
         * complexType start that has no name.
         */
        private String pendingTypeName;
        private List<Namespace> namespaces;

        public SchemaParser( Map<String, ContentTypeImpl> simpleTypes, Map<String, ComplexType> complexTypes,
                             Set<String> visitedSchemas, List<Namespace> namespaces, String schemaVersion ) {
            this.simpleTypes = simpleTypes;
            this.complexTypes = complexTypes;
            this.visitedSchemas = visitedSchemas;
            this.namespaces = namespaces;
            this.schemaVersion = schemaVersion;
        }

        @SuppressFBWarnings(value = "XXE_SAXPARSER", justification = "already LoaderUtils")
        public void parseSchema( String schemaLocation ) throws SAXException, IOException, ParserConfigurationException {
            if( visitedSchemas.contains( schemaLocation ) ) {
                return;
            }
            // Only the first parser creates ROOTNODE and keeps it at the bottom of its type stack as
            // the current complex type, so elements declared outside any complexType become its
            // references.
            if( !complexTypes.containsKey( "ROOTNODE" ) ) {
                currentComplexType = new ComplexType( "ROOTNODE" );
                complexTypeStack.push( currentComplexType );
                this.complexTypes.put( "ROOTNODE", currentComplexType );
            }
            // Marked before parsing, so an import cycle leading back to this file returns at the
            // check above.
            visitedSchemas.add( schemaLocation );
            // Resources resolve relative to this class's package, e.g. version "v1" and location
            // "main.xsd" load "v1/main.xsd" from it.
            String path = schemaVersion + "/" + schemaLocation;
            try( InputStream input = getClass().getResourceAsStream( path ) ) {
                SAXParserFactory spf = LoaderUtils.newSaxParserFactory();
                SAXParser saxParser = spf.newSAXParser();
                saxParser.parse( input, this );
            }
        }

        @Override
        public void startElement( String uri, String localName, String qName, Attributes attributes ) throws SAXException {
            // Local names are compared, so "xs:element" and "xsd:element" both reach the element
            // case.
            qName = stripPrefix( qName );
            switch( qName ) {
                case "import":
                    // The imported file is parsed completely before this parser continues, with
                    // its types landing in the same maps; I/O and configuration errors are wrapped
                    // so they fit this callback's signature.
                    String importPath = attributes.getValue( "schemaLocation" );
                    SchemaParser parser = new SchemaParser( simpleTypes, complexTypes, visitedSchemas, namespaces,
                            schemaVersion );
                    try {
                        parser.parseSchema( importPath );
                    } catch( IOException | ParserConfigurationException e ) {
                        throw new SAXException( e );
                    }
                    break;
                case "complexType":
                    String typeName;
                    // Example: an element named Item without a type sets a synthetic pending name,
                    // and the unnamed complexType that follows is registered under it, matching
                    // the reference the element already added. A second definition of any type
                    // name throws.
                    if( attributes.getValue( "name" ) == null ) {
                        if( this.pendingTypeName == null ) {
                            throw new IllegalStateException( "Cannot parse complexType without a type name or an element parent in profile '" + schemaVersion + "'" );
                        }
                        typeName = this.pendingTypeName;
                    } else {
                        typeName = stripPrefix( attributes.getValue( "name" ) );
                    }
                    pendingTypeName = null;
                    currentComplexType = new ComplexType( typeName );
                    complexTypeStack.push( currentComplexType );
                    if( complexTypes.put( typeName, currentComplexType ) != null ) {
                        throw new IllegalStateException( "Duplicate type definition '" + typeName + "' in profile " + schemaVersion );
                    }
                    break;
                case "simpleType":
                    String name = stripPrefix( attributes.getValue( "name" ) );
                    // Every named simple type is stored as a String type regardless of its
                    // restriction base and replaces any earlier entry of that name; enumeration
                    // values are added to it below.
                    currentSimpleType = new ContentTypeImpl( name, String.class );
                    simpleTypes.put( name, currentSimpleType );
                    break;
                case "extension":
                    String baseType = stripPrefix( attributes.getValue( "base" ) );
                    // The extension base becomes the text type of the current complex type, e.g.
                    // base "xs:string" gives "string", which buildNode then looks up in
                    // simpleTypes.
                    currentComplexType.setContentType( baseType );
                    break;
                case "attribute":
                    String attName = stripPrefix( attributes.getValue( "name" ) );
                    String attType = stripPrefix( attributes.getValue( "type" ) );
                    String attUse = attributes.getValue( "use" );
                    // The attribute takes the namespace of the schema being parsed, and counts as
                    // required only for use="required".
                    currentComplexType.addAttribute( new ComplexType.Attribute( attName, attType,
                            "required".equals( attUse ), currentNamespace ) );
                    break;
                case "element":
                    String elName = stripPrefix( attributes.getValue( "name" ) );
                    String elType = stripPrefix( attributes.getValue( "type" ) );
                    // Both bounds default to 1 as in XML Schema; a value that does not parse is
                    // logged at debug level and the default kept, and "unbounded" becomes
                    // Integer.MAX_VALUE, which the node's toString shows as "unlimited".
                    int min = 1;
                    if( attributes.getIndex( "minOccurs" ) >= 0 ) {
                        try {
                            min = Integer.parseInt( attributes.getValue( "minOccurs" ) );
                        } catch( Exception ignore ) {
                            BaseUtils.debug( "Cannot parse min value of '" + elName + "': " + attributes.getValue( "minOccurs" ) );
                        }
                    }
                    int max = 1;
                    if( attributes.getIndex( "maxOccurs" ) >= 0 ) {
                        String maxOccurs = attributes.getValue( "maxOccurs" );
                        if( "unbounded".equals( maxOccurs ) ) {
                            max = Integer.MAX_VALUE;
                        } else {
                            try {
                                max = Integer.parseInt( maxOccurs );
                            } catch( Exception ignore ) {
                                BaseUtils.debug( "Cannot parse max value of '" + elName + "': " + maxOccurs );
                            }
                        }
                    }

                    // an element without a type defines its complexType inline, so give that type a synthetic name
                    if( elType == null ) {
                        pendingTypeName = generateSyntheticName();
                        elType = pendingTypeName;
                    }
                    currentComplexType.addReference( elName, elType, min, max, currentNamespace );
                    break;
                case "enumeration":
                    String value = stripPrefix( attributes.getValue( "value" ) );
                    // Adds the value to the simple type currently open; endElement clears that
                    // type when the simpleType closes.
                    currentSimpleType.addValidValue( value );
                    break;
                case "schema":
                    String targetNamespace = attributes.getValue( "targetNamespace" );
                    if( targetNamespace == null ) {
                        throw new IllegalArgumentException( "Missing namespace name in " + schemaVersion );
                    }
                    // find the prefix assigned to the targetNamespace
                    String prefix = null;
                    // The prefix comes from the xmlns attribute bound to the target namespace,
                    // e.g. xmlns:ram="urn:x" with targetNamespace "urn:x" gives "ram";
                    // substring(6) drops "xmlns:".
                    for( int i = 0; i < attributes.getLength(); i++ ) {
                        String attributeName = attributes.getQName( i );
                        if( attributeName != null && attributeName.startsWith( "xmlns:" ) ) {
                            String namespaceUri = attributes.getValue( i );
                            if( targetNamespace.equals( namespaceUri ) ) {
                                prefix = attributeName.substring( 6 );
                                break;
                            }
                        }
                    }
                    if( prefix == null ) {
                        throw new IllegalArgumentException( "Missing namespace prefix in " + schemaVersion );
                    }
                    currentNamespace = new NamespaceImpl( prefix, targetNamespace );
                    // One namespace is added per parsed schema, after the default xs entry, in the
                    // order the schemas are parsed.
                    namespaces.add( currentNamespace );
                    break;
                // CHECKSTYLE:OFF
                case "sequence":
                case "choice":
                case "simpleContent":
                case "restriction":
                default:
                    // ignore
                    // CHECKSTYLE:ON
            }
            elementStack.push( qName );
        }

        private String generateSyntheticName() {
            // use a GUID here to avoid name clashes with any other names or other synthetic ids
            return "Syntethic" + GUID.generateNew().toString();
        }

        private String stripPrefix( String name ) {
            if( name == null ) {
                return name;
            }
            // Drops everything up to and including the first colon, e.g. "ram:ID" gives "ID"; null
            // is passed through unchanged.
            if( name.indexOf( ":" ) >= 0 ) {
                return name.substring( name.indexOf( ":" ) + 1 );
            }
            return name;
        }

        @Override
        public void endElement( String uri, String localName, String qName ) throws SAXException {
            qName = stripPrefix( qName );
            String encounteredName = elementStack.pop();
            if( !qName.equals( encounteredName ) ) {
                throw new SAXException( "Inconsistent element structure. Expected closing '" + encounteredName
                        + "' but got '" + qName + "'" );
            }
            switch( encounteredName ) {
                case "complexType":
                    complexTypeStack.pop();
                    // Returns to the enclosing complex type, or to ROOTNODE (null in an imported
                    // schema) once no complexType is open.
                    currentComplexType = complexTypeStack.peek();
                    break;
                case "simpleType":
                    currentSimpleType = null;
                    break;
                // CHECKSTYLE:OFF
                case "sequence":
                case "choice":
                case "extension":
                case "restriction":
                default:
                    // ignore
                    // CHECKSTYLE:ON
            }
        }

    }

}
