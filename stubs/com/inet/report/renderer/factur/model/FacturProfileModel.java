/* Stand-in for the reporting server's API (the host), written from the plug-in's calls. */
package com.inet.report.renderer.factur.model;

/** The model of an invoice profile. */
public interface FacturProfileModel {
    Validator getValidator();

    FacturModelNode getRoot();

    FacturModelNode getNode( ModelPath path );
}
