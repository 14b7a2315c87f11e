/* Stand-in for the reporting server's API (the host), written from the plug-in's calls. */
package com.inet.problemfinder;

/** A finding of a problem finder rule. */
public interface ProblemFinderWarning {

    /** Where a finding comes from. */
    enum Sources {
        FACTURX
    }

    /** How severe a finding is. */
    enum Type {
        INFO, WARNING, ERROR
    }

    Type getType();

    String getMessage();
}
