/*
 * Plugin entry point that connects the Factur-X and Peppol exports to the server's plugin manager.
 * registerExtension registers the profile provider, three InvoiceProvider instances and two
 * renderer factories. Each InvoiceProvider is found by its extension name: "facturx" and "pdf"
 * both create a FacturXBuilder, and "peppol" creates a PeppolFacturWriter. init adds two
 * problem-finder rules and registerHelp adds two help pages. The static LOGGER and MSG are shared
 * across the plugin, for example by SchematronValidator and PeppolRendererFactory.
 */
package com.inet.invoice;

import com.inet.classloader.I18nMessages;
import com.inet.facturx.FacturXBuilder;
import com.inet.facturx.FacturXRenderer;
import com.inet.facturx.problemfinder.FacturValidateRule;
import com.inet.facturx.problemfinder.FieldMappingRule;
import com.inet.facturx.profiles.FacturProfileProvider;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.permissions.Permission;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.problemfinder.ProblemFinder;
import com.inet.report.FacturXSettings;
import com.inet.report.ReportException;
import com.inet.report.renderer.api.RendererFactory;
import com.inet.report.renderer.factur.FacturModelProvider;
import com.inet.report.renderer.factur.FacturWriter;
import com.inet.report.renderer.factur.FieldManager;
import com.inet.report.renderer.factur.InvoiceProvider;
import com.inet.peppol.PeppolFacturWriter;
import com.inet.peppol.PeppolRendererFactory;

import javax.annotation.Nonnull;

/**
 * Registering the plugin to the intial report model
 */
@PluginInfo(
    id = "facturx",
    dependencies = "reporting",
    packages = "com.inet.facturx;com.inet.peppol",
    icon = "com/inet/invoice/invoice_48.png",
    version = "26.10.199",
    flags = "designer",
    internal = "ph-schematron-api.jar;"
        + "ph-schematron-isosch.jar;"
        + "ph-schematron-validator.jar;"
        + "ph-schematron-xslt.jar;"
        + "ph-schematron-schxslt.jar;"
        + "ph-commons.jar;"
        + "ph-xml.jar;"
        + "ph-mime.jar;"
        + "ph-statistics.jar;"
        + "ph-diagnostics.jar;"
        + "ph-collection.jar;"
        + "ph-base.jar;"
        + "ph-cache.jar;"
        + "ph-io.jar;"
        + "ph-datetime.jar;"
        + "ph-text.jar;"
        + "ph-jaxb.jar;"
        + "ph-jaxb-adapter.jar;"
        + "ph-schematron-pure.jar;"
        + "ph-xsds-xml.jar;"
        + "Saxon-HE.jar;"
        + "jaxb-runtime.jar;"
        + "jaxb-core.jar;"
        + "txw2.jar;"
        + "istack-commons-runtime.jar;"
        + "jakarta.activation-api.jar;"
        + "jakarta.xml.bind-api.jar;"
        + "slf4j-api.jar;"
        + "xmlresolver.jar",
    group = "reporting"
)
public class InvoicePlugin implements ServerPlugin
{
  /** Logger to 'Factur-X' */
  public static final Logger LOGGER = LogManager.getLogger( "FacturX" );

  /** Language bundle to this plugin */
  @Nonnull
  public static final I18nMessages MSG = new I18nMessages( "com.inet.facturx.i18n.LanguageFactur", FacturXBuilder.class );

  /**
   * {@inheritDoc}
   */
  @Override
  public void registerHelp( @Nonnull HelpProviderContainer providerContainer )
  {
    // The empty braces create an anonymous subclass of HelpProviderImpl; page 4170 always requires
    // configuration permission.
    providerContainer.add(new HelpProviderImpl( "facturx", 4170, Permission.CONFIGURATION ) {},
                          new String[0] );
    // With "reporting" as core plugin the export-formats page gets a null permission, otherwise
    // configuration permission is required as for the first page.
    boolean reporting = "reporting".equals( ServerPluginManager.getInstance().getCorePluginId() );
    providerContainer.add( new HelpProviderImpl( "export-formats", 4172, reporting ? null : Permission.CONFIGURATION ) {},
                           new String[0] );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void registerExtension( @Nonnull ServerPluginManager serverPluginManager)
  {
    // The same singleton provider instance is registered, not a new one.
    serverPluginManager.register(FacturModelProvider.class, FacturProfileProvider.INSTANCE );
    // The "facturx" and "pdf" providers differ only in their extension name; both pass the
    // settings, field manager and engine flag unchanged to FacturXBuilder.
    serverPluginManager.register(InvoiceProvider.class, new InvoiceProvider()
    {
      @Override
      public @Nonnull FacturWriter createInstance(@Nonnull FacturXSettings settings, @Nonnull FieldManager fieldManager, boolean experimentalEngine)
              throws ReportException {
        return new FacturXBuilder( settings, fieldManager, experimentalEngine );
      }

      @Override
      public @Nonnull String getExtensionName() {
        return "facturx";
      }
    });
    serverPluginManager.register(InvoiceProvider.class, new InvoiceProvider()
    {
      @Override
      @Nonnull public FacturWriter createInstance(@Nonnull FacturXSettings settings, @Nonnull FieldManager fieldManager, boolean experimentalEngine)
              throws ReportException {
        return new FacturXBuilder( settings, fieldManager, experimentalEngine );
      }

      @Override @Nonnull
      public String getExtensionName() {
        return "pdf";
      }
    } );
    // Renderer factory for the Factur-X export, registered alongside the Peppol one below.
    serverPluginManager.register(RendererFactory.class, new FacturXRenderer() );

    // PeppolRendererFactory reports the extension name "peppol", the same name as the
    // InvoiceProvider registered next.
    serverPluginManager.register(RendererFactory.class, new PeppolRendererFactory() );
    serverPluginManager.register(InvoiceProvider.class, new InvoiceProvider()
      {
        @Override @Nonnull
        public FacturWriter createInstance(@Nonnull FacturXSettings settings, @Nonnull FieldManager fieldManager, boolean experimentalEngine)
                throws ReportException {
          return new PeppolFacturWriter( settings, fieldManager, experimentalEngine );
        }

        @Override
        public @Nonnull String getExtensionName() {
          return "peppol";
        }
      });
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void init( @Nonnull ServerPluginManager serverPluginManager )
  {
    // ProblemFinder is a shared singleton, so each init call adds these rules again.
    ProblemFinder.getInstance().addRules( new FacturValidateRule() );
    ProblemFinder.getInstance().addRules( new FieldMappingRule() );
  }

  /**
   * Only static fields hold state, so reset and restart have nothing to clear.
   */
  @Override
  public void reset()
  {
    // nothing to do
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void restart()
  {
    // nothing to do
  }
}
