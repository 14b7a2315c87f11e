/* Stand-in for the reporting server's API (the host), written from the plug-in's calls. */
package com.inet.error;

/** An error code: a name and a number. */
public interface ErrorCode {
    String name();

    int getErrorCodeNumber();
}
