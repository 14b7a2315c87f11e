/* Stand-in for the reporting server's API (the host), written from the plug-in's calls. */
package com.inet.report.renderer.factur.model;

/** The invoice profiles, with the name of their properties file and their specification identifier. */
public enum ProfileLevel {
    COMFORT( "comfort", "urn:cen.eu:en16931:2017" ),
    PEPPOL( "peppol", "urn:cen.eu:en16931:2017#compliant#urn:fdc:peppol.eu:2017:poacc:billing:3.0" );

    public final String propertyFileName;

    public final String specIdentifier;

    ProfileLevel( String propertyFileName, String specIdentifier ) {
        this.propertyFileName = propertyFileName;
        this.specIdentifier = specIdentifier;
    }
}
