/*
 * Checks a report's Factur-X field mapping in two passes. First, it warns about each mapped field
 * that the report does not use. Then it walks the profile model tree and reports each required
 * leaf node that has a type but no mapped field. A ReportException is logged, and whatever was
 * collected so far is returned. The per-field check reports nothing, so all results come from
 * findErrors.
 */
package com.inet.facturx.problemfinder;

import com.inet.facturx.profiles.FacturProfileProvider;
import com.inet.invoice.InvoicePlugin;
import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.problemfinder.ProblemFinderWarningImpl;
import com.inet.problemfinder.rules.AbstractRuleField;
import com.inet.report.Engine;
import com.inet.report.FacturXSettings;
import com.inet.report.Field;
import com.inet.report.ReportException;
import com.inet.report.renderer.factur.model.FacturModelNode;
import com.inet.report.renderer.factur.model.FacturProfileModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Check the mapping of a report.
 */
public class FieldMappingRule extends AbstractRuleField
{

  public @Nonnull List<ProblemFinderWarning> findErrors( @Nonnull Engine driver )
  {
    List<ProblemFinderWarning> result = new ArrayList<>();
    try
    {
      FacturXSettings facturXMapping = driver.getFacturXSettings();
      HashMap<String, Field> fields = facturXMapping.getFields();
      if( fields.size() == 0 )
      {
        // With no mapped fields, neither pass runs, not even the check for missing required
        // fields.
        return result;
      }
      for( Field field : fields.values() )
      {
        // The message serves as both the description and the label of the warning.
        if( !field.isUsed() )
        {
          String errorMsg = "Field " + field.getName() + " is defined in the factur mapping but not in the report!";
          result.add( new ProblemFinderWarningImpl( ProblemFinderWarning.Sources.FACTURX, ProblemFinderWarning.Type.WARNING, this,
                                                    errorMsg, errorMsg ) );
        }
      }

      // Without a model for the selected profile, only the unused-field warnings are returned.
      FacturProfileModel model = FacturProfileProvider.INSTANCE.getProfileMode( facturXMapping.getProfile() );
      if( model != null )
      {
        addMissingFieldWarnings( result, model.getRoot(), fields );
      }
    }
    catch( ReportException ex )
    {
      InvoicePlugin.LOGGER.error( ex );
    }
    return result;
  }

  /**
   * Only leaves are checked. A leaf is reported when it is required, has a type, has business
   * terms that do not include BT-24, and its path string is not a key in the field map. Inner
   * nodes only pass the check on to their children.
   */
  private void addMissingFieldWarnings( @Nonnull List<ProblemFinderWarning> warnings, @Nonnull FacturModelNode node, @Nonnull HashMap<String, Field> fields )
  {
    List<FacturModelNode> children = node.getChildren();
    if( children.size() == 0 )
    {
      if( node.isRequired() && node.getType() != null )
      {
        List<String> businessTerms = node.getBusinessTerms();
        if( businessTerms != null && !businessTerms.contains( "BT-24" ) && !fields.containsKey( node.getPath().toString() ) )
        {
          // The terms are joined with comma and space, e.g. BT-1 and BT-2 give "BT-1, BT-2".
          String businessTermsNames = businessTerms != null ? String.join( ", ", businessTerms ) : "";
          String msg = InvoicePlugin.MSG.getMsg( "error.requiredfieldmissing", node.getDisplayName(), businessTermsNames );
          warnings.add( new ProblemFinderWarningImpl( ProblemFinderWarning.Sources.FACTURX, ProblemFinderWarning.Type.ERROR, this,
                                                      msg, msg ) );
        }
      }
    }
    else
    {
      for( FacturModelNode child : children )
      {
        addMissingFieldWarnings( warnings, child, fields );
      }
    }
  }

  protected @Nullable ProblemFinderWarning check( @Nonnull Engine engine, @Nonnull Field field )
  {
    // Returns null for every field, so this rule adds nothing per field.
    return null;
  }

  public @Nonnull String getRuleLabel()
  {
    // Fixed label for this rule's warnings.
    return "FacturX_Field_Validation";
  }
}
