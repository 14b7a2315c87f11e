/* Stand-in for the reporting server's API (the host), written from the plug-in's calls. */
package com.inet.classloader;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** A language bundle, loaded through the class loader of the given class or object. */
public class I18nMessages {

    private final ResourceBundle bundle;

    public I18nMessages( String bundleName, Object classOrObject ) {
        Class<?> clazz = classOrObject instanceof Class ? (Class<?>)classOrObject : classOrObject.getClass();
        ResourceBundle loaded;
        try {
            loaded = ResourceBundle.getBundle( bundleName, java.util.Locale.getDefault(), clazz.getClassLoader() );
        } catch( MissingResourceException e ) {
            loaded = new ResourceBundle() {
                @Override
                protected Object handleGetObject( String key ) {
                    return null;
                }

                @Override
                public Enumeration<String> getKeys() {
                    return Collections.emptyEnumeration();
                }
            };
        }
        bundle = loaded;
    }

    public ResourceBundle getBundle() {
        return bundle;
    }

    /** The message of the key formatted with the arguments, or the key itself if the bundle lacks it. */
    public String getMsg( String key, Object... args ) {
        String pattern = bundle.containsKey( key ) ? bundle.getString( key ) : key;
        return MessageFormat.format( pattern, args );
    }
}
