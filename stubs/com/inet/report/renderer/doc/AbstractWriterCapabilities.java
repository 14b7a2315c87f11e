/* Stand-in for the reporting server's API (the host), written from the plug-in's calls. */
package com.inet.report.renderer.doc;

/** Base of the writer capabilities. */
public abstract class AbstractWriterCapabilities implements WriterCapabilities {
}
