/* Stand-in for the reporting server's API (the host), written from the plug-in's calls. */
package com.inet.plugin;

/** A plug-in of the server. */
public interface ServerPlugin {
    void registerHelp( HelpProviderContainer providerContainer );

    void registerExtension( ServerPluginManager serverPluginManager );

    void init( ServerPluginManager serverPluginManager );

    void reset();

    void restart();
}
