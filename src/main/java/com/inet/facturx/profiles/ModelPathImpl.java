package com.inet.facturx.profiles;

import com.inet.annotations.InternalApi;
import com.inet.report.renderer.factur.model.FacturModelNode;
import com.inet.report.renderer.factur.model.ModelPath;

import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The Factur report nodes are saved as a complete path. The path (text) are the node names, including parents, separated by '.'.
 * It will be created from the name or another parent node.
 */
@InternalApi
public class ModelPathImpl implements ModelPath, Comparable<ModelPathImpl>
{
  /**
   * The full path including the hash suffix. When the path is built from a node, this stays null
   * until toString computes it.
   */
  private String path;

  /**
   * The path without the hash suffix
   */
  private String noHashPath;

  /**
   * The node from which the path is computed on first use
   */
  private transient FacturModelNode node;

  private ModelPathImpl()
  {
  }

  public ModelPathImpl( FacturModelNode node )
  {
    this.node = node;
  }

  /**
   * If the last segment is all digits, the text is taken as a finished path. Otherwise every
   * segment except the last loses its lowercase letters and the hash of the whole input is
   * appended: "Ab.Cd" becomes "A.Cd." followed by Math.abs("Ab.Cd".hashCode()).
   */
  public ModelPathImpl( String path )
  {
    String[] token = path.split( "\\." );
    if( token.length > 0 && token[token.length - 1].matches( "\\d+" ) )
    {
      // the path above have already an hash in the path
      noHashPath = path;
      this.path = path;
    }
    else
    {
      StringBuilder sb = new StringBuilder();
      for( int i = 0; i < token.length; i++ )
      {
        if( sb.length() > 0 )
        {
          sb.append( "." );
        }
        if( i != token.length - 1 )
        {
          token[i] = stripLowercase( token[i] );
        }
        sb.append( token[i] );
      }
      noHashPath = sb.toString();
      this.path = noHashPath + "." + Math.abs( path.hashCode() );
    }
  }

  /**
   * Create a search pattern that is only used for equals compares and not for serialize
   * 
   * @param path
   *          The full path to a node
   * @return a Path to compare with other pathes
   */
  public static ModelPathImpl createSearchPath( String path )
  {
    // Only path is set and noHashPath stays null, so getNoHashName returns null for a search path.
    ModelPathImpl result = new ModelPathImpl();
    result.path = path;
    return result;
  }

  private String stripLowercase( String name )
  {
    // A name made only of lowercase letters is kept whole, so no segment ends up empty.
    String result = name.replaceAll( "[a-z]", "" );
    return result.length() == 0 ? name : result;
  }

  @Override
  public String toString()
  {
    // Computed once, after which the node reference is dropped and later calls return the cached
    // path. Only the leaf name keeps its lowercase letters, while the hash uses the full,
    // unstripped names.
    if( path == null && node != null )
    {
      LinkedList<String> token = new LinkedList<String>();
      LinkedList<String> nameList = new LinkedList<String>();
      FacturModelNode currentNode = node;
      while( currentNode != null )
      {
        String name = currentNode.getName();
        nameList.addFirst( name );
        if( token.size() > 0 )
        {
          name = stripLowercase( name );
        }
        token.addFirst( name );
        currentNode = currentNode.getParent();
      }
      node = null;
      noHashPath = joinPath( token );
      path = noHashPath + "." + Math.abs( joinPath( nameList ).hashCode() );
    }
    return path;
  }

  /**
   * Get the name of the variable without the name hash
   * 
   * @return the name without the hash like x.xr.id.
   */
  @Override
  public String getNoHashName()
  {
    toString();
    return noHashPath;
  }

  private String joinPath( List<String> token )
  {
    return token.stream().collect( Collectors.joining( "." ) );
  }

  @Override
  public int compareTo( ModelPathImpl o )
  {
    // Ordering and equality use the full path including the hash, so paths whose stripped names
    // match but whose original names differ are not equal.
    return toString().compareTo( o.toString() );
  }

  @Override
  public int hashCode()
  {
    if( path == null )
    {
      toString();
    }
    return path.hashCode();
  }

  @Override
  public boolean equals( Object obj )
  {
    if( !( obj instanceof ModelPathImpl ) )
    {
      return false;
    }
    return compareTo( (ModelPathImpl)obj ) == 0;
  }
}
