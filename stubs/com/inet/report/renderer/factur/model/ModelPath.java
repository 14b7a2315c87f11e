/* Stand-in for the reporting server's API (the host), written from the plug-in's calls. */
package com.inet.report.renderer.factur.model;

/** The path of a model node. */
public interface ModelPath {
    String getNoHashName();
}
