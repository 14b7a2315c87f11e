/* Stand-in for the reporting server's API (the host), written from the plug-in's calls. */
package com.inet.report.layout;

/** A piece of laid out text. */
public class Chunk {
}
