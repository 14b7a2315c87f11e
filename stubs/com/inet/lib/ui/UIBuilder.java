/* Stand-in for the reporting server's API (the host), written from the plug-in's calls. */
package com.inet.lib.ui;

import com.inet.classloader.I18nMessages;

/** Describes a settings dialog whose labels come from a bundle under a key prefix. */
public class UIBuilder {

    private final I18nMessages messages;

    private final String keyPrefix;

    public UIBuilder( I18nMessages messages, String keyPrefix ) {
        this.messages = messages;
        this.keyPrefix = keyPrefix;
    }
}
