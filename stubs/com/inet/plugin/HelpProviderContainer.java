/* Stand-in for the reporting server's API (the host), written from the plug-in's calls. */
package com.inet.plugin;

import com.inet.plugin.help.HelpProviderImpl;

import java.util.ArrayList;
import java.util.List;

/** Collects the help entries of the plug-ins. */
public class HelpProviderContainer {

    private final List<HelpProviderImpl> providers = new ArrayList<>();

    public void add( HelpProviderImpl provider, String[] aliases ) {
        providers.add( provider );
    }

    public List<HelpProviderImpl> getProviders() {
        return providers;
    }
}
