/*
 * Models one node of a profile's element and attribute tree, linking each node to its parent and
 * children and giving each added child a path built from it. Nodes carry occurrence bounds, an
 * optional content type and business terms, and ask an attached profile for display names,
 * descriptions and the handling of setUsed. Usage is tracked in two flags: used is set per node,
 * while updateUsedSubtree recomputes usedInSubtree bottom-up, and isRequired reads both together
 * with the occurrence data of every ancestor. A copy stamps one node number on its whole subtree,
 * and equality and hashing combine that number with the path's string form.
 */
package com.inet.facturx.profiles;

import com.inet.report.renderer.factur.model.ContentType;
import com.inet.report.renderer.factur.model.FacturModelNode;
import com.inet.report.renderer.factur.model.ModelPath;
import com.inet.report.renderer.factur.model.Namespace;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A factur-x model node, similar to an XML element.
 */
public class FacturModelNodeImpl implements FacturModelNode {

    private List<FacturModelNodeImpl> children;
    private FacturModelNodeImpl parent;
    private String name;
    private ContentTypeImpl contentType;
    private int minOccurrence;
    private int maxOccurrence;
    private boolean mandatory;
    private boolean attribute;
    /**
     * Lets copies of the same path be told apart; copyNumbered stamps one number on every node of
     * the copied subtree, and equals and hashCode include it.
     */
    private int nodeNumber = 0;
    private Namespace namespace;
    private ModelPath path;
    private FacturProfileModelImpl profile;
    private List<String> businessTerms;
    /**
     * Excluded from default Java serialization; used is written only by setUsedFlag, and
     * usedInSubtree is only as current as the last updateUsedSubtree call.
     */
    private transient boolean used;
    private transient boolean usedInSubtree;

    FacturModelNodeImpl( String name, ContentTypeImpl contentType, int minOccurrence, int maxOccurrence,
            boolean mandatory, boolean attribute, Namespace namespace ) {
        this.children = new ArrayList<>();
        this.name = name;
        // Stores the result of copy() rather than the instance from the shared simple-type map,
        // since applyNodeData later sets valid values and translators on the node's own type; null
        // stays null for nodes without text content.
        this.contentType = contentType != null ? contentType.copy() : null;
        this.minOccurrence = minOccurrence;
        this.maxOccurrence = maxOccurrence;
        this.mandatory = mandatory;
        this.attribute = attribute;
        this.namespace = namespace;
    }

    /**
     * Links the child both ways and replaces its path with one built from the now-linked child;
     * paths further down the child's subtree are not rebuilt here.
     */
    void addChild( @Nonnull FacturModelNodeImpl child ) {
        children.add( child );
        child.parent = this;
        child.path = new ModelPathImpl( child );
    }

    void attachProfile( FacturProfileModelImpl profile ) {
        this.profile = profile;
        children.forEach( child -> child.attachProfile( profile ) );
    }

    @Override
    public @Nonnull List<FacturModelNodeImpl> getChildren() {
        return children;
    }

    public @Nullable FacturModelNodeImpl getParentNode() {
        return parent;
    }

    public void setParent( @Nullable FacturModelNodeImpl parent ) {
        this.parent = parent;
    }

    @Override
    public @Nonnull String getName() {
        return name;
    }

    public @Nullable ContentTypeImpl getContentType() {
        return contentType;
    }

    @Override
    public int getMinOccurrence() {
        return minOccurrence;
    }

    @Override
    public int getMaxOccurrence() {
        return maxOccurrence;
    }

    @Override
    public boolean isRequired() {
        // to be required, all nodes up to the root need to be set to a minOccurrence of 1 or mandatory or be used
        if( !( used || usedInSubtree ) ) {
            // Example: an unused leaf with minOccurrence 1 under an unused, non-mandatory parent
            // with minOccurrence 0 passes itself but returns false at the parent; if every node up
            // to the root passes one test, the loop ends on the null parent and the result is
            // true.
            FacturModelNodeImpl node = this;
            while( node != null ) {
                if( node.mandatory || node.minOccurrence > 0 || node.used || node.usedInSubtree ) {
                    node = node.parent;
                } else {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public boolean isAttribute() {
        return attribute;
    }

    @Override
    public @Nonnull Namespace getNamespace() {
        return namespace;
    }

    @Override
    public @Nonnull ModelPath getPath() {
        // Only nodes never passed to addChild, such as a tree's root, reach this default built
        // from the bare name.
        if( path == null ) {
            // TODO: valid default?
            path = new ModelPathImpl( name );
        }
        return path;
    }

    public void setPath( @Nonnull ModelPath path ) {
        this.path = path;
    }

    @Override
    public String toString() {
        // Example: bounds 1 and 1 give "mandatory", 0 and 1 give "optional", 2 and
        // Integer.MAX_VALUE give "2-unlimited"; any equal bounds, even 0 and 0, count as
        // "mandatory".
        String occurrences = ( minOccurrence == maxOccurrence ) ? "mandatory"
                : ( minOccurrence == 0 && maxOccurrence == 1 ) ? "optional"
                        : ( "" + minOccurrence + "-"
                                + ( ( maxOccurrence < Integer.MAX_VALUE ) ? "" + maxOccurrence : "unlimited" ) );
        String type = ( contentType == null ) ? "" : ( " (" + contentType + ( attribute ? ", attribute" : "" ) + ")" );
        String terms = ( businessTerms == null ) ? "" : ( ", " + businessTerms.toString() );
        return name + type + ", " + occurrences + ", " + children.size() + " children" + terms;
    }

    @Override
    public @Nullable String getDisplayName() {
        return ( profile != null ) ? profile.getName( this ) : null;
    }

    @Override
    public @Nullable String getDescription() {
        return ( profile != null ) ? profile.getDescription( this ) : null;
    }

    @Override
    public @Nullable List<String> getBusinessTerms() {
        return businessTerms;
    }

    void setBusinessTerms( @Nonnull List<String> businessTerms ) {
        // An empty list is ignored, so a node without terms keeps null and getBusinessTerms
        // returns null rather than an empty list.
        if( businessTerms.size() > 0 ) {
            this.businessTerms = businessTerms;
        }
    }

    public @Nonnull FacturModelNode copy() {
        return copyNumbered( nodeNumber );
    }

    public FacturModelNode copyNumbered( int nodeNumber ) {
        FacturModelNodeImpl node = new FacturModelNodeImpl( name, contentType, minOccurrence, maxOccurrence, mandatory,
                attribute, namespace );
        // Unlike setBusinessTerms, a copy always gets a list, empty when the original had none;
        // the used flags are not carried over.
        node.businessTerms = ( businessTerms != null ) ? new ArrayList<>( businessTerms ) : new ArrayList<>();
        node.profile = profile;
        node.setPath( getPath() );
        node.nodeNumber = nodeNumber;
        for( FacturModelNodeImpl child : children ) {
            node.addChild( (FacturModelNodeImpl)child.copyNumbered( nodeNumber ) );
        }
        // Children already got a parent from addChild, so only the top of the copy takes the
        // original's parent, and that parent does not list the copy among its children.
        if( node.getParentNode() == null ) {
            node.setParent( getParentNode() );
        }
        return node;
    }

    /**
     * With a profile attached, the change goes through the profile's applyRequiredChanges instead
     * of setting the flag here directly.
     */
    public void setUsed( boolean isUsed ) {
        if( profile != null ) {
            this.profile.applyRequiredChanges( this, isUsed );
        } else {
            setUsedFlag( isUsed );
        }
    }

    void setUsedFlag( boolean isUsed ) {
        this.used = isUsed;
    }

    boolean updateUsedSubtree() {
        boolean used = this.used;
        for( FacturModelNodeImpl child : children ) {
            // The compound |= still calls updateUsedSubtree on every child, so all descendants are
            // refreshed; one used leaf makes each of its ancestors report usedInSubtree true.
            used |= child.updateUsedSubtree();
        }
        this.usedInSubtree = used;
        return used;
    }

    @Override
    public boolean equals( Object o ) {
        if( this == o ) {
            return true;
        }
        if( o == null || getClass() != o.getClass() ) {
            return false;
        }
        FacturModelNodeImpl other = (FacturModelNodeImpl)o;
        if( getNodeNumber() != other.getNodeNumber() ) {
            return false;
        }
        // Compares the path field, not getPath(), through String.valueOf, so two unpathed nodes
        // with equal numbers are equal; hashCode concatenates the same string form, keeping both
        // methods consistent.
        return Objects.equals( String.valueOf( path ), String.valueOf( other.path ) );
    }

    public void setNodeNumber( int number ) {
        this.nodeNumber = number;
    }

    @Override
    public int getNodeNumber() {
        return nodeNumber;
    }

    @Override
    public int hashCode() {
        return Objects.hash( path + "#" + nodeNumber );
    }

    public void setOccurrences( int minOccurrence, int maxOccurrence ) {
        // do only set valid values
        if( minOccurrence >= 0 ) {
            this.minOccurrence = minOccurrence;
        }
        if( maxOccurrence >= 0 ) {
            this.maxOccurrence = maxOccurrence;
        }
    }

    // === implementation compatibility ===
    @Override
    public @Nullable ContentType getType() {
        return getContentType();
    }
    
    @Override
    public @Nullable FacturModelNode getParent() {
        return getParentNode();
    }
}
