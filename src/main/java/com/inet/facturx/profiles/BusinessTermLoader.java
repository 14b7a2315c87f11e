package com.inet.facturx.profiles;

import com.inet.classloader.I18nMessages;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * This class allows to load some additional information about the value lists and code translations used within profile
 * data.
 */
public class BusinessTermLoader {

    /**
     * Both maps are filled together by loadBusinessTerm and may hold null for terms without data.
     * Use containsKey, not get, to tell whether a term was already tried.
     */
    private Map<String, I18nMessages> messagesByTerm;
    private Map<String, List<String>> termsByName;

    /**
     * Create a new loader instance
     */
    public BusinessTermLoader() {
        messagesByTerm = Collections.synchronizedMap( new HashMap<>() );
        termsByName = Collections.synchronizedMap( new HashMap<>() );
        // Loads the listed terms eagerly; any other term is loaded on its first request through
        // getMessages or getTerms.
        loadBusinessTerm( "BT-102" );
        loadBusinessTerm( "BT-105" );
        loadBusinessTerm( "BT-118" );
        loadBusinessTerm( "BT-121" );
        loadBusinessTerm( "BT-125-1" );
        loadBusinessTerm( "BT-128-1" );
        loadBusinessTerm( "BT-130" );
        loadBusinessTerm( "BT-140" );
        loadBusinessTerm( "BT-145" );
        loadBusinessTerm( "BT-150" );
        loadBusinessTerm( "BT-158-1" );
        loadBusinessTerm( "BT-159" );
        loadBusinessTerm( "BT-18-1" );
        loadBusinessTerm( "BT-2-0" );
        loadBusinessTerm( "BT-21" );
        loadBusinessTerm( "BT-26" );
        loadBusinessTerm( "BT-29" );
        loadBusinessTerm( "BT-3" );
        loadBusinessTerm( "BT-30" );
        loadBusinessTerm( "BT-34-1" );
        loadBusinessTerm( "BT-40" );
        loadBusinessTerm( "BT-46" );
        loadBusinessTerm( "BT-47" );
        loadBusinessTerm( "BT-48" );
        loadBusinessTerm( "BT-49-1" );
        loadBusinessTerm( "BT-55" );
        loadBusinessTerm( "BT-60" );
        loadBusinessTerm( "BT-61" );
        loadBusinessTerm( "BT-63" );
        loadBusinessTerm( "BT-69" );
        loadBusinessTerm( "BT-71" );
        loadBusinessTerm( "BT-8" );
        loadBusinessTerm( "BT-80" );
        loadBusinessTerm( "BT-81" );
        loadBusinessTerm( "BT-97" );
        loadBusinessTerm( "BT-98" );
    }

    /**
     * Get the messages for a specific business term.
     * 
     * @param term the term to get the I18nMessages for
     * @return a valid instance of I18nMessages to get translations, or null
     */
    public I18nMessages getMessages( String term ) {
        // A term first loaded through getTerms is already present here, since one load fills both
        // maps.
        if( !messagesByTerm.containsKey( term ) ) {
            synchronized( this ) {
                // avoid double loading after waiting for a lock
                if( !messagesByTerm.containsKey( term ) ) {
                    loadBusinessTerm( term );
                }
            }
        }
        return messagesByTerm.get( term );
    }

    /**
     * Get a list of valid value codes for a specific business term
     * 
     * @param term the term to get the possible codes for
     * @return a list of possible codes to be used within here, or null is the term is unknown
     */
    public List<String> getTerms( String term ) {
        if( !termsByName.containsKey( term ) ) {
            synchronized( this ) {
                // avoid double loading after waiting for a lock
                if( !termsByName.containsKey( term ) ) {
                    loadBusinessTerm( term );
                }
            }
        }
        return termsByName.get( term );
    }

    /**
     * Reads "businessterms/<term>.properties" next to this class. Its keys become the valid codes,
     * and the same resource is opened as the message bundle for code translations. Nulls are
     * stored when the file is absent or loading fails, so the lookup is not repeated.
     */
    private void loadBusinessTerm( String term ) {
        // store null if not data was found
        I18nMessages messages = null;
        ArrayList<String> propertyNames = null;
        try (InputStream input = getClass().getResourceAsStream( "businessterms/" + term + ".properties" )) {
            if( input != null ) {
                Properties properties = new Properties();
                properties.load( input );
                // The order follows the property set, not the order of the file.
                propertyNames = new ArrayList<>( properties.stringPropertyNames() );
                String bundleName = getClass().getPackage().getName() + ".businessterms." + term;
                messages = new I18nMessages( bundleName, this );
            }
        } catch( Exception ignored ) {
        }
        termsByName.put( term, propertyNames );
        messagesByTerm.put( term, messages );
    }
}
