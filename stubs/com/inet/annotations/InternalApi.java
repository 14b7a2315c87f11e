/* Stand-in for the reporting server's API (the host), written from the plug-in's calls. */
package com.inet.annotations;

/** Marks a type as internal to the server. */
public @interface InternalApi {
}
