/* Stand-in for the reporting server's API (the host), written from the plug-in's calls. */
package com.inet.report;

import com.inet.error.ErrorCode;

import java.util.Arrays;
import java.util.stream.Collectors;

/** Creates report exceptions from error codes. */
public class ReportExceptionFactory {

    /** The message is the code's name followed by the arguments. */
    public static ReportException createReportException( ErrorCode code, Object... args ) {
        String message = code.name();
        if( args != null && args.length > 0 ) {
            message += ": " + Arrays.stream( args ).map( String::valueOf ).collect( Collectors.joining( ", " ) );
        }
        return new ReportException( message, code.getErrorCodeNumber() );
    }

    /** Like createReportException, with the cause's message appended. */
    public static ReportException createReportExceptionWithCause( Throwable cause, ErrorCode code, Object... args ) {
        ReportException plain = createReportException( code, args );
        ReportException result = new ReportException( plain.getMessage() + ": " + cause.getMessage(), plain.getErrorCode() );
        result.initCause( cause );
        return result;
    }
}
