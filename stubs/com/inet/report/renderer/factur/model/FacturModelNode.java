/* Stand-in for the reporting server's API (the host), written from the plug-in's calls. */
package com.inet.report.renderer.factur.model;

import java.util.List;

/** A node of an invoice profile model, similar to an XML element or attribute. */
public interface FacturModelNode {
    <T extends FacturModelNode> List<T> getChildren();

    FacturModelNode getParent();

    String getName();

    ContentType getType();

    int getMinOccurrence();

    int getMaxOccurrence();

    boolean isRequired();

    boolean isAttribute();

    Namespace getNamespace();

    ModelPath getPath();

    String getDisplayName();

    String getDescription();

    List<String> getBusinessTerms();

    int getNodeNumber();
}
