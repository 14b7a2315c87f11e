/* Stand-in for the reporting server's API (the host), written from the plug-in's calls. */
package com.inet.report.renderer.doc;

/** Border and background of an element. */
public class Adornment {
}
