/* Stand-in for the reporting server's API (the host), written from the plug-in's calls. */
package com.inet.annotations;

/** Marks a type that is read from or written to JSON. */
public @interface JsonData {
}
