package com.inet.facturx.profiles;

import com.inet.annotations.InternalApi;
import com.inet.report.renderer.factur.model.Namespace;

import java.util.ArrayList;
import java.util.List;

/**
 * Container for collecting the data of a ComplexType.
 */
public class ComplexType
{
  private String name;

  /**
   * Null unless it is set by the two-argument constructor or by setContentType; toString leaves it
   * out when it is null.
   */
  private String contentType;

  /**
   * Both lists keep insertion order. The getters return these same lists, so changes made by
   * callers affect this type.
   */
  private List<Reference> references = new ArrayList<>();

  private List<Attribute> attributes = new ArrayList<>();

  public ComplexType( String name )
  {
    this.name = name;
  }

  /**
   * The valueType argument becomes the content type.
   */
  public ComplexType( String name, String valueType )
  {
    this.name = name;
    contentType = valueType;
  }

  /**
   * Set the content type
   * 
   * @param name
   *          The name of the content type
   */
  public void setContentType( String name )
  {
    contentType = name;
  }

  /**
   * Add a reference to this ComplexType.
   * 
   * @param name
   *          The name
   * @param type
   *          The reference name or ContentType name
   * @param min
   *          The min
   * @param max
   *          The max
   * @param namespace
   *          The Namespace
   */
  public void addReference( String name, String type, int min, int max, Namespace namespace )
  {
    references.add( new Reference( name, type, min, max, namespace ) );
  }

  /**
   * Add a attribute to this ComplexType.
   * 
   * @param attribute
   *          an Attribute
   */
  public void addAttribute( Attribute attribute )
  {
    attributes.add( attribute );
  }

  public List<Reference> getReferences()
  {
    return references;
  }

  public List<Attribute> getAttributes()
  {
    return attributes;
  }

  public String getContentType()
  {
    return this.contentType;
  }

  @Override
  public String toString()
  {
    // For example, name "A" with content type "T" and no references gives "A T ".
    return name + " " + ( contentType != null ? contentType + " " : "" ) + ( references.size() > 0 ? references : "" );
  }

  /**
   * A reference to another complex type.
   */
  @InternalApi
  public static class Reference
  {
    private String name;

    private String type;

    /**
     * min and max are stored exactly as given; nothing checks that min does not exceed max.
     */
    private int min;

    private int max;

    private Namespace namespace;

    private Reference( String name, String type, int min, int max, Namespace namespace )
    {
      this.name = name;
      this.type = type;
      this.min = min;
      this.max = max;
      this.namespace = namespace;
    }

    public String getName()
    {
      return name;
    }

    public String getType()
    {
      return type;
    }

    public int getMin()
    {
      return min;
    }

    public int getMax()
    {
      return max;
    }

    public Namespace getNamespace()
    {
      return namespace;
    }
  }

  /**
   * An attribute reference
   */
  @InternalApi
  public static class Attribute
  {
    private String name;

    private String type;

    private boolean required;

    private Namespace namespace;

    public Attribute( String name, String type, boolean required, Namespace namespace )
    {
      this.name = name;
      this.type = type;
      this.required = required;
      this.namespace = namespace;
    }

    public String getName()
    {
      return name;
    }

    public String getType()
    {
      return type;
    }

    public boolean isRequired()
    {
      return required;
    }

    public Namespace getNamespace()
    {
      return namespace;
    }
  }
}
