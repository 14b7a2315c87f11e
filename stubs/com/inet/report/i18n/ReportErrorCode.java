/* Stand-in for the reporting server's API (the host), written from the plug-in's calls. */
package com.inet.report.i18n;

import com.inet.error.ErrorCode;

/** Error codes of the report engine. */
public enum ReportErrorCode implements ErrorCode {
    Interrupted( 1 ),
    NeedPrompts( 2 );

    private final int number;

    ReportErrorCode( int number ) {
        this.number = number;
    }

    @Override
    public int getErrorCodeNumber() {
        return number;
    }
}
