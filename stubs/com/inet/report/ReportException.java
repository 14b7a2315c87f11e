/* Stand-in for the reporting server's API (the host), written from the plug-in's calls. */
package com.inet.report;

import com.inet.error.HasErrorCode;

/** An error of the report engine, with its error code number. */
public class ReportException extends Exception implements HasErrorCode {

    private final int errorCode;

    public ReportException( String message, int errorCode ) {
        super( message );
        this.errorCode = errorCode;
    }

    @Override
    public int getErrorCode() {
        return errorCode;
    }
}
