/* Stand-in for the reporting server's API (the host), written from the plug-in's calls. */
package com.inet.report.renderer.factur.model;

import java.util.List;
import java.util.Objects;

/** Validates an invoice XML. */
public interface Validator {

    List<ValidationError> validateXML( byte[] xml );

    /** A finding of the validation: a message and the path of the element, equal by value. */
    class ValidationError {

        private final String message;

        private final String path;

        public ValidationError( String message ) {
            this( message, null );
        }

        public ValidationError( String message, String path ) {
            this.message = message;
            this.path = path;
        }

        public String getMessage() {
            return message;
        }

        public String getPath() {
            return path;
        }

        @Override
        public boolean equals( Object o ) {
            return o instanceof ValidationError && Objects.equals( message, ( (ValidationError)o ).message )
                    && Objects.equals( path, ( (ValidationError)o ).path );
        }

        @Override
        public int hashCode() {
            return Objects.hash( message, path );
        }

        @Override
        public String toString() {
            return message + ( path != null ? " (" + path + ")" : "" );
        }
    }
}
