/* Stand-in for the reporting server's API (the host), written from the plug-in's calls. */
package com.inet.report;

/** The field a report groups its rows by. */
public class GroupField extends Field {

    public GroupField( String name, boolean used, int valueType ) {
        super( name, used, valueType );
    }
}
