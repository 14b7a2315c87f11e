/* Stand-in for the reporting server's API (the host), written from the plug-in's calls. */
package com.inet.plugin.help;

import com.inet.permissions.Permission;

/** A help entry: its key, its help id and the permission needed to see it (null for none). */
public abstract class HelpProviderImpl {

    private final String key;

    private final int helpId;

    private final Permission permission;

    public HelpProviderImpl( String key, int helpId, Permission permission ) {
        this.key = key;
        this.helpId = helpId;
        this.permission = permission;
    }

    public String getKey() {
        return key;
    }

    public int getHelpId() {
        return helpId;
    }

    public Permission getPermission() {
        return permission;
    }
}
