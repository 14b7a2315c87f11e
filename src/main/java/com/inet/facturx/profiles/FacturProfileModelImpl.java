package com.inet.facturx.profiles;

import com.inet.annotations.InternalApi;
import com.inet.classloader.I18nMessages;
import com.inet.report.renderer.factur.model.FacturModelNode;
import com.inet.report.renderer.factur.model.FacturProfileModel;
import com.inet.report.renderer.factur.model.ModelPath;
import com.inet.report.renderer.factur.model.Namespace;
import com.inet.report.renderer.factur.model.ProfileLevel;
import com.inet.report.renderer.factur.model.Validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

@InternalApi
public class FacturProfileModelImpl implements FacturProfileModel
{
  private FacturModelNodeImpl           model;

  private ProfileLevel              level;

  private List<Namespace>           namespaces;

  private Validator                 validator;

  private List<RequiredChangesListener> requiredChangesListeners = new ArrayList<>();

  /**
   * Shared by all profile models; a key found here takes precedence over the per-profile names
   * bundle.
   */
  private static final I18nMessages     nameMessages             = new I18nMessages( "com.inet.facturx.i18n.names", FacturProfileModelImpl.class );

  private final I18nMessages            names;

  private final I18nMessages            descriptions;

  public FacturProfileModelImpl( ProfileLevel level, FacturModelNodeImpl model, List<Namespace> namespaces, Validator validator,
                                 I18nMessages names, I18nMessages descriptions )
  {
    this.level = level;
    this.model = model;
    this.namespaces = namespaces;
    this.validator = validator;
    this.names = names;
    this.descriptions = descriptions;
  }

  @Override
  public Validator getValidator()
  {
    return validator;
  }

  @Override
  public FacturModelNode getRoot()
  {
    return model;
  }

  public ProfileLevel getLevel()
  {
    return level;
  }

  public List<Namespace> getNamespaces()
  {
    return namespaces;
  }

  /**
   * Looks up the node's path string as the key and returns null when neither bundle contains it.
   */
  public String getName( FacturModelNode node )
  {
    String key = node.getPath().toString();
    if( nameMessages.getBundle().containsKey( key ) )
    {
      return nameMessages.getMsg( key );
    }
    if( names.getBundle().containsKey( key ) )
    {
      return names.getMsg( key );
    }
    return null;
  }

  /**
   * Returns an empty string, not null, when there is no description.
   */
  public String getDescription( FacturModelNode node )
  {
    String key = node.getPath().toString();
    if( descriptions.getBundle().containsKey( key ) )
    {
      return descriptions.getMsg( key );
    }
    return "";
  }

  /**
   * The node tree is copied and attached to the new model. Level, namespaces, validator and
   * message bundles are shared, and listeners are not carried over.
   */
  FacturProfileModelImpl copy()
  {
    FacturModelNodeImpl root = (FacturModelNodeImpl)model.copy();
    FacturProfileModelImpl copy = new FacturProfileModelImpl( level, root, namespaces, validator, names, descriptions );
    root.attachProfile( copy );
    return copy;
  }

  /**
   * Changes the used flag of the given node, recomputes the required state of the model tree and informs the listeners
   * about all nodes whose required state has changed.
   *
   * @param changedNode
   *          The node whose used flag changes
   * @param newState
   *          The new used flag of the changedNode
   */
  void applyRequiredChanges( FacturModelNodeImpl changedNode, boolean newState )
  {
    //extract a list of all nodes and their current isRequired property
    List<FacturModelNode> nodeList = new ArrayList<>();
    // Snapshot taken before the change; comparing it with the state afterwards yields the nodes
    // whose required flag flipped. toMap throws if two collected nodes are equal.
    collectNodes( model, nodeList );
    Map<FacturModelNode, Boolean> isRequiredMap = nodeList.stream().collect( Collectors.toMap( Function.identity(), node -> node.isRequired() ) );

    // Must come before updateUsedSubtree, which recomputes the tree starting from the root.
    changedNode.setUsedFlag( newState );

    model.updateUsedSubtree();

    // now do the same for the modified required flags. Find which nodes have changed.
    Map<FacturModelNode, Boolean> newRequiredMap = nodeList.stream().collect( Collectors.toMap( Function.identity(), node -> node.isRequired() ) );
    // Listeners are notified even when no node changed, and then receive an empty list.
    List<FacturModelNode> changedNodes = nodeList.stream().
            filter( node -> !Objects.equals( isRequiredMap.get( node ), newRequiredMap.get( node ) ) ).collect( Collectors.toList() );

    //inform the listeners
    for( RequiredChangesListener listener : requiredChangesListeners )
    {
      listener.requiredStateChanged( changedNodes );
    }
  }

  private void collectNodes( FacturModelNode parentNode, List<FacturModelNode> nodeList )
  {
    nodeList.add( parentNode );
    for( FacturModelNode node : parentNode.getChildren() )
    {
      collectNodes( node, nodeList );
    }
  }


  @Override
  public FacturModelNode getNode( ModelPath modelPath )
  {
    return findNode( getRoot(), modelPath );
  }

  /**
   * Given a root and a ModelPath, descend into the tree and find the ModelNode
   * @param modelNode
   *          the node to start the search at
   * @param path
   *          the path to search
   * @return the requested ModelNode or null if it wasn't found.
   */
  private FacturModelNode findNode( FacturModelNode modelNode, ModelPath path )
  {
    // Depth-first search in child order; the first node whose path equals the search path is
    // returned. Every call walks the tree again.
    if( modelNode.getPath().equals( path ) )
    {
      return modelNode;
    }

    for( FacturModelNode child : modelNode.getChildren() )
    {
      FacturModelNode childResult = findNode( child, path );
      if( childResult != null )
      {
        return childResult;
      }
    }
    return null;
  }

  public void addRequiredChangesListener( RequiredChangesListener listener )
  {
    // A listener that is already registered is not added again, so it is notified once per change.
    if( !requiredChangesListeners.contains( listener ) )
    {
      requiredChangesListeners.add( listener );
    }
  }

  public void removeRequiredChangesListener( RequiredChangesListener listener )
  {
    requiredChangesListeners.remove( listener );
  }
}
