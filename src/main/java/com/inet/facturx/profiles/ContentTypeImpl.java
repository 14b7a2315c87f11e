/*
 * Describes a content type by its name and a Java representation class. It may carry a list of
 * valid values, which makes it a token type, and a translator that turns values into display
 * names. The translator can be set only once, and only after a value list exists. copy shares the
 * translator but gets its own value list.
 */
package com.inet.facturx.profiles;

import com.inet.annotations.InternalApi;
import com.inet.report.renderer.factur.model.ContentType;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

@InternalApi
public class ContentTypeImpl implements ContentType
{

  private String                  name;

  private Class<?>                representation;

  /**
   * Null means values are not restricted; isToken is true whenever the list exists, even when
   * empty.
   */
  private List<String>            validValues;

  private Function<String, String> valueTranslator;

  public ContentTypeImpl( String name, Class<?> representation )
  {
    this.name = name;
    this.representation = representation;
  }

  /**
   * Throws IllegalStateException when a translator is already set or no valid values exist, so
   * addValidValue or setValidValues must come first.
   */
  void setValueTranslator( Function<String, String> translator )
  {
    if( this.valueTranslator != null )
    {
      throw new IllegalStateException( "Overwriting a translator is not allowed. The Business Term mapping appears to be inconsistent." );
    }
    if( this.validValues == null )
    {
      throw new IllegalStateException(
                                       "Setting a value translation is useless if there are no valid values defined. The Business Term mapping appears to be inconsistent." );
    }
    this.valueTranslator = translator;
  }

  void addValidValue( String value )
  {
    // Creates the list on first use; adding a value twice stores it twice.
    if( this.validValues == null )
    {
      this.validValues = new ArrayList<>();
    }
    this.validValues.add( value );
  }

  @Override
  public String getName()
  {
    return name;
  }

  public Class<?> getRepresentation()
  {
    return representation;
  }

  public boolean isToken()
  {
    return validValues != null;
  }

  public List<String> getValidValues()
  {
    return validValues;
  }

  /**
   * Falls back to the raw value when there is no translator or the translator returns null.
   */
  public String getValueDisplayName( String value )
  {
    if( valueTranslator == null )
    {
      return value;
    }
    String translated = valueTranslator.apply( value );
    return translated != null ? translated : value;
  }

  @Override
  public String toString()
  {
    // E.g. a type named Code with three values prints "Code , 3 Value".
    return name + " " + ( validValues != null ? ", " + validValues.size() + " Value" : "" );
  }

  ContentTypeImpl copy()
  {
    ContentTypeImpl copy = new ContentTypeImpl( name, representation );
    copy.valueTranslator = this.valueTranslator;
    // The value list is copied, so adding values to the copy leaves this instance unchanged.
    copy.validValues = this.validValues != null ? new ArrayList<>( validValues ) : null;
    return copy;
  }

  void setValidValues( List<String> valueList )
  {
    // Replaces any earlier list with a copy of the given one.
    this.validValues = new ArrayList<>( valueList );
  }
}
