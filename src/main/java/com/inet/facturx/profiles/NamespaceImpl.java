/*
 * Holds a namespace as a qualified name and an identifier; the namespace URI is the W3C XML Schema
 * URI for every instance.
 */
package com.inet.facturx.profiles;

import com.inet.annotations.InternalApi;
import com.inet.report.renderer.factur.model.Namespace;

import javax.xml.XMLConstants;

@InternalApi
public class NamespaceImpl implements Namespace
{

  /**
   * Set from XMLConstants when the object is created and not changed by any method shown, so it is
   * the same for every instance.
   */
  private String namespaceUri = XMLConstants.W3C_XML_SCHEMA_NS_URI;

  private String qualifiedName;

  private String identifier;

  public NamespaceImpl( String qualifiedName, String identifier )
  {
    this.qualifiedName = qualifiedName;
    this.identifier = identifier;
  }

  public String getNamespaceURI()
  {
    return namespaceUri;
  }

  @Override
  public String getQualifiedName()
  {
    return qualifiedName;
  }

  @Override
  public String getIdentifier()
  {
    return identifier;
  }

  @Override
  public String toString()
  {
    // E.g. qualified name a with identifier b prints "a = b".
    return qualifiedName + " = " + identifier;
  }
}
