/* Stand-in for the reporting server's API (the host), written from the plug-in's calls. */
package com.inet.report.renderer.factur.model;

/** An XML namespace: its prefix and its URI. */
public interface Namespace {
    String getQualifiedName();

    String getIdentifier();
}
