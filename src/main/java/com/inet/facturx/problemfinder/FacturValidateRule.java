/*
 * Validates a report's Factur-X output and turns the problems into problem finder warnings.
 * findErrors reads the Factur-X settings from the engine and stops early when no fields are
 * mapped. If neither the inputs nor the running flag call for a new run, it returns the warnings
 * stored from the last one. Otherwise it copies the engine through an in-memory save and load,
 * executes the copy into an in-memory buffer, and passes the XML to collectValidationWarnings.
 * That method checks the XML with the profile's Validator. getMessageAndCode and findNodeByXPath
 * map each error path back to a model node, so its business terms can prefix the message.
 */
package com.inet.facturx.problemfinder;

import com.inet.annotations.InternalApi;
import com.inet.error.HasErrorCode;
import com.inet.facturx.profiles.FacturProfileProvider;
import com.inet.facturx.profiles.ModelPathImpl;
import com.inet.invoice.InvoicePlugin;
import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.problemfinder.ProblemFinderWarningImpl;
import com.inet.problemfinder.rules.AbstractRuleReport;
import com.inet.report.BaseUtils;
import com.inet.report.Engine;
import com.inet.report.FacturXSettings;
import com.inet.report.Field;
import com.inet.report.FormulaField;
import com.inet.report.RDC;
import com.inet.report.ReportException;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.output.DocumentOutputStream;
import com.inet.report.renderer.factur.FacturModelProvider;
import com.inet.report.renderer.factur.model.FacturModelNode;
import com.inet.report.renderer.factur.model.FacturProfileModel;
import com.inet.report.renderer.factur.model.ProfileLevel;
import com.inet.report.renderer.factur.model.Validator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Validate a report using the factur mapping.
 */
@InternalApi
public class FacturValidateRule extends AbstractRuleReport
{

  /**
   * True while a validation runs; a call that arrives meanwhile returns the current warnings
   * instead of starting a second run, and the finally block resets it.
   */
  private boolean                 running    = false;

  /**
   * The same list object is cleared at the start of each run and returned by findErrors, so a
   * caller holding an earlier result sees its contents change.
   */
  private List<ProblemFinderWarning> warnings = new ArrayList<>();

  /**
   * Together with fieldSignatures, lastUserProperties and profileLevel, records the inputs of the
   * last run; findErrors compares them to decide whether the stored warnings still apply.
   */
  private URL                     reportFile;

  private Map<String, String> fieldSignatures;

  private Properties      lastUserProperties;

  private ProfileLevel             profileLevel;

  /**
   * Supplies the profile model whose validator checks the generated XML.
   */
  private FacturModelProvider     modelProvider = FacturProfileProvider.INSTANCE;

  /**
   * Returns a new empty list when no fields are mapped, and the stored warnings while a run is
   * active or when nothing has changed; otherwise it returns the warnings of a fresh validation
   * run.
   */
  public @Nonnull List<ProblemFinderWarning> findErrors( @Nonnull Engine driver,
                                                         @Nullable Properties userProperties )
  {
    try
    {
      FacturXSettings facturXMapping = driver.getFacturXSettings();
      ProfileLevel profile = facturXMapping.getProfile();
      HashMap<String, Field> fields = facturXMapping.getFields();
      // Returns before any cached state is touched, so the next call with mapped fields still
      // compares against the last real run.
      if( fields.size() == 0 )
      {
        return new ArrayList<ProblemFinderWarning>();
      }
      // Adds the data group under the key data_group, so that changing it also changes the
      // signatures and forces a new run.
      fields.put( "data_group", facturXMapping.getDataGroup() );

      Map<String, String> currentFieldSignatures = computeFieldSignatures( fields );
      // Skip the check while one is running or when report file, profile, field mapping and user properties have not changed.
      if( running
          || ( driver.getReportFile().equals( reportFile ) && profile == profileLevel
               && currentFieldSignatures.equals( fieldSignatures ) && Objects.equals( userProperties, lastUserProperties ) ) )
      {
        return warnings;
      }

      // The new inputs are stored before execution, so a later call with the same inputs returns
      // these warnings even if this run ends with an exception.
      running = true;
      fieldSignatures = currentFieldSignatures;
      reportFile = driver.getReportFile();
      lastUserProperties = userProperties;
      profileLevel = profile;
      warnings.clear();

      //Recreate Engine
      try
      {
        // Saving and reloading from a byte buffer gives an independent Engine, so executing and
        // setting parameters do not touch the caller's engine.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        RDC.saveEngine( out, driver );
        out.flush();
        ByteArrayInputStream in = new ByteArrayInputStream( out.toByteArray() );
        // Only the PEPPOL profile loads with type peppol; every other profile uses factur.
        String type = profile == ProfileLevel.PEPPOL ? "peppol" : "factur";
        Engine engine = RDC.loadEngine( driver.getReportFile(), in, type, driver.getUserProperties() );
        engine.getMetaProperties().put( "facturerror", "true" );
        if( userProperties != null )
        {
          // User properties are applied as engine parameters only when given; with null, the copy
          // keeps the parameters it was loaded with.
          RDC.setEngineParams( engine, userProperties, null, null );
        }
        ByteArrayOutputStream resultXML = new ByteArrayOutputStream();
        // The rendered document goes into resultXML, which is read once execution has finished.
        engine.setDocumentOutput( new DocumentOutputStream( resultXML, true ) );
        engine.execute();
        engine.getPageCount();
        String errormsg = engine.getErrorMsg();
        // The engine's own error message is reported as INFO and comes before any schema errors.
        if( errormsg != null )
        {
          warnings.add( new ProblemFinderWarningImpl( ProblemFinderWarning.Sources.FACTURX, ProblemFinderWarning.Type.INFO, this,
                                                      errormsg, getRuleLabel() ) );
        }
        warnings.addAll( collectValidationWarnings( resultXML.toByteArray(), profile ) );
      }
      catch( Exception ce )
      {
        if( ce instanceof HasErrorCode )
        {
          int code = ( (HasErrorCode)ce ).getErrorCode();
          // An interrupted run returns the warnings gathered so far and adds nothing more.
          if( code == ReportErrorCode.Interrupted.getErrorCodeNumber() )
          {
            return warnings;
          }
          // A report that needs prompt values yields a single INFO message instead of an error.
          if( code == ReportErrorCode.NeedPrompts.getErrorCodeNumber() )
          {
            String msg = InvoicePlugin.MSG.getMsg( "error.needprompts" );
            warnings.add( new ProblemFinderWarningImpl( ProblemFinderWarning.Sources.FACTURX, ProblemFinderWarning.Type.INFO, this,
                                                        msg, getRuleLabel() ) );
            return warnings;
          }
        }

        // Every other exception is logged and reported as an ERROR carrying the exception message.
        BaseUtils.error( ce );
        warnings.add( new ProblemFinderWarningImpl( ProblemFinderWarning.Sources.FACTURX, ProblemFinderWarning.Type.ERROR, this,
                                                    ce.getMessage(), getRuleLabel() ) );
      }
      finally
      {
        running = false;
      }
    }
    catch( ReportException ex )
    {
      // A ReportException raised while reading the settings returns the warnings stored from the
      // last run.
      return warnings;
    }
    return warnings;
  }

  /**
   * Maps each field name to its signature; two maps are equal only when the same names map to
   * equal signatures, which is what the change check relies on.
   */
  private @Nonnull Map<String, String> computeFieldSignatures( @Nonnull HashMap<String, Field> fields )
  {
    Map<String, String> signatures = new HashMap<>();
    for( String name : fields.keySet() )
    {
      signatures.put( name, fieldSignature( fields.get( name ) ) );
    }
    return signatures;
  }

  /**
   * Formula fields are compared by formula text and other fields by name plus value type, e.g. a
   * field Amount becomes Amount_ followed by its value type; a null field gives null.
   */
  private @Nullable String fieldSignature( @Nullable Field field )
  {
    if( field == null )
    {
      return null;
    }
    if( field instanceof FormulaField )
    {
      return ( (FormulaField)field ).getFormula();
    }
    else
    {
      return field.getName() + "_" + field.getValueType();
    }
  }

  /**
   * Check the xml document by the xml schema.
   * 
   * @param xml
   *          the factur document
   * @param level
   *          the profile level
   * @return the warnings for invalid nodes
   */
  private @Nonnull List<ProblemFinderWarning> collectValidationWarnings( byte[] xml, @Nonnull ProfileLevel level )
  {
    List<ProblemFinderWarning> result = new ArrayList<>();
    if( InvoicePlugin.LOGGER.isDebug() )
    {
      // Logs the whole generated XML, decoded with the platform default charset.
      InvoicePlugin.LOGGER.debug( "Validation XML = '" + new String( xml ) + "'" );
    }
    FacturProfileModel profileModel = modelProvider.getProfileMode( level );
    if( profileModel == null )
    {
      // Without a model for the profile, no schema check is possible and the list stays empty.
      return result;
    }
    Validator validator = profileModel.getValidator();

    for( Validator.ValidationError validationError : validator.validateXML( xml ) )
    {
      String error = getMessageAndCode( profileModel, validationError );
      ProblemFinderWarningImpl warning = new ProblemFinderWarningImpl( ProblemFinderWarning.Sources.FACTURX, ProblemFinderWarning.Type.ERROR,
                                                                      this, error, error );
      // Any error whose warning equals one already in the list is dropped, so repeated errors
      // appear once.
      if( !result.contains( warning ) )
      {
        result.add( warning );
      }
      if( InvoicePlugin.LOGGER.isDebug() )
      {
        InvoicePlugin.LOGGER.debug( error );
      }
    }
    return result;
  }

  /**
   * Construct a error message and the business term code.
   * 
   * @param model
   *          The profile model
   * @param error
   *          The validation error
   * @return the error message for the business term
   */
  public static @Nonnull String getMessageAndCode( @Nonnull FacturProfileModel model, @Nonnull Validator.ValidationError error )
  {
    // Prefixes the message with the node's business terms joined by commas, e.g. terms BT-1 and
    // BT-2 with message bad value give "BT-1,BT-2: bad value"; without a node or terms the message
    // is unchanged.
    String message = error.getMessage();
    String xPath = error.getPath();
    FacturModelNode node = findNodeByXPath( xPath, model );
    if( node != null )
    {
      List<String> codes = node.getBusinessTerms();
      if( codes != null && codes.size() > 0 )
      {
        message = codes.stream().collect( Collectors.joining( "," ) ) + ": " + message;
      }
    }
    return message;
  }

  /**
   * Search the correct FacturModelNode in model by the xPath, which is responsible for the incorrect value.
   * 
   * @param xPath
   *          The invalid xml path
   * @param model
   *          The model that contains the node
   * @return the corresponding, incorrect node or null if no node can be found
   */
  private static @Nullable FacturModelNode findNodeByXPath( @Nullable String xPath, @Nonnull FacturProfileModel model )
  {
    if( xPath == null )
    {
      return null;
    }
    List<String> elements = new ArrayList<>();
    String[] token = xPath.split( "/\\*" );
    for( String t : token )
    {
      // Only tokens of the exact form [local-name()='Name'] give a name; a token with anything
      // after the closing quote and bracket, such as a position index, is skipped.
      if( t.startsWith( "[local-name()='" ) && t.endsWith( "']" ) )
      {
        String sub = t.substring( "[local-name()='".length(), t.length() - 2 );
        if( sub.length() != 0 )
        {
          elements.add( sub );
        }
      }
    }
    if( elements.size() == 0 )
    {
      InvoicePlugin.LOGGER.debug( "Unable to find FacturX business-term by XPath: " + xPath );
      return null;
    }
    // The names are joined with dots, e.g. A.B; ModelPathImpl then appends the hash of that text,
    // because its last token is not numeric.
    String path = elements.stream().collect( Collectors.joining( "." ) );
    FacturModelNode result = model.getNode( new ModelPathImpl( path ) );
    if( result == null )
    {
      InvoicePlugin.LOGGER.debug( "Unable to find FacturX business-term by XPath: " + xPath );
      return null;
    }
    return result;
  }

  /**
   * Fixed label, used as the title of the engine error and exception warnings.
   */
  public String getRuleLabel()
  {
    return "FacturX_Validation";
  }

}
