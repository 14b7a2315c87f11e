/* Stand-in for the reporting server's API (the host), written from the plug-in's calls. */
package com.inet.error;

/** An exception that carries an error code number. */
public interface HasErrorCode {
    int getErrorCode();
}
