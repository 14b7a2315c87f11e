/* Stand-in for the reporting server's API (the host), written from the plug-in's calls. */
package com.inet.permissions;

/** A permission a user needs. */
public enum Permission {
    CONFIGURATION
}
