/* Stand-in for the reporting server's API (the host), written from the plug-in's calls. */
package com.inet.problemfinder;

import java.util.Objects;

/** A finding, equal to another with the same values. */
public class ProblemFinderWarningImpl implements ProblemFinderWarning {

    private final Sources source;

    private final Type type;

    private final Object rule;

    private final String message;

    private final String label;

    public ProblemFinderWarningImpl( Sources source, Type type, Object rule, String message, String label ) {
        this.source = source;
        this.type = type;
        this.rule = rule;
        this.message = message;
        this.label = label;
    }

    @Override
    public Type getType() {
        return type;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public boolean equals( Object o ) {
        if( !( o instanceof ProblemFinderWarningImpl ) ) {
            return false;
        }
        ProblemFinderWarningImpl other = (ProblemFinderWarningImpl)o;
        return source == other.source && type == other.type && rule == other.rule && Objects.equals( message, other.message )
                && Objects.equals( label, other.label );
    }

    @Override
    public int hashCode() {
        return Objects.hash( source, type, message, label );
    }

    @Override
    public String toString() {
        return type + ": " + message;
    }
}
