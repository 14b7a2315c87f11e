/* Stand-in for the reporting server's API (the host), written from the plug-in's calls. */
package com.inet.report.renderer.factur.model;

import java.util.List;

/** The value type of a model node. */
public interface ContentType {
    String getName();

    /** The allowed values, or null when any value of the type is allowed. */
    List<String> getValidValues();
}
