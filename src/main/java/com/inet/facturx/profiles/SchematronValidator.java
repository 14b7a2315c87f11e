/*
 * Validates an XML byte array against Schematron definitions that the constructor loads from URLs,
 * turning each failed assertion into a ValidationError. validateXML runs every loaded schematron
 * over the same bytes and gathers the errors in a set before copying them into the returned list.
 * A failure inside one schematron is reported as an error and logged, and the loop goes on with
 * the next schematron.
 */
package com.inet.facturx.profiles;

import com.helger.schematron.sch.SchematronResourceSCH;
import com.helger.schematron.svrl.SVRLFailedAssert;
import com.helger.schematron.svrl.SVRLHelper;
import com.inet.invoice.InvoicePlugin;
import com.inet.report.renderer.factur.model.Validator;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;
import javax.xml.transform.stream.StreamSource;

/**
 * Validate one XML with multiple schematron definitions
 *
 */
public class SchematronValidator implements Validator
{

  /**
   * One resource per constructor URL, kept in the same order and never replaced after
   * construction.
   */
  private SchematronResourceSCH[] schematrons;

  /**
   * @param urls the schematron definitions to validate against
   */
  @SuppressFBWarnings(value="PATH_TRAVERSAL_IN", justification="Caller must check this")
  public SchematronValidator( @Nonnull URL... urls )
  {
    schematrons = new SchematronResourceSCH[urls.length];
    for( int i = 0; i < urls.length; i++ )
    {
      // An empty URL array leaves this array empty, so validateXML then returns an empty list for
      // any non-empty XML.
      schematrons[i] = SchematronResourceSCH.fromURL( urls[i] );
    }
  }


  /**
   * Check XML against given schematrons
   * @param xml to validate
   *
   * @return list with errors, never null
   */
  @Override
  public List<ValidationError> validateXML( byte[] xml )
  {
    // A set merges errors that ValidationError treats as equal, for example the same assertion
    // reported by two schematrons; the returned list does not keep reporting order.
    HashSet<ValidationError> errors = new HashSet<>();
    // Empty input gets a single creation error and no schematron is run.
    if( xml.length == 0 )
    {
      errors.add( new ValidationError( InvoicePlugin.MSG.getMsg( "error.createxml" ) ) );
    }
    else
    {
      for( SchematronResourceSCH schematron : schematrons )
      {
        try
        {
          // Each schematron gets its own ByteArrayInputStream, because a stream is used up after
          // one read.
          for( SVRLFailedAssert svrlFailedAssert : SVRLHelper.getAllFailedAssertions( schematron.applySchematronValidationToSVRL( new StreamSource( new ByteArrayInputStream( xml) ) ) ) )
          {
            errors.add( new ValidationError( svrlFailedAssert.getText(), svrlFailedAssert.getLocation() ) );
          }
        }
        catch( Throwable e )
        {
          // String.valueOf turns a null message into "null" so contains cannot fail; both the
          // exception and its direct cause are checked for the empty-number conversion message.
          if( String.valueOf( e.getMessage() ).contains( "Cannot convert string \"\" to double" )
           || (e.getCause() != null && String.valueOf( e.getCause().getMessage() ).contains( "Cannot convert string \"\" to double" ) ) )
          {
            errors.add( new ValidationError( "A required number for a value is missing! Check the mapping!" ) );
          }
          else
          {
            // The message may be null here.
            errors.add( new ValidationError( e.getMessage() ) );
          }
          InvoicePlugin.LOGGER.warn( e );
        }
      }
    }
    return new ArrayList<>( errors );
  }

}
