/*
 * Plugs Factur-X and Peppol invoice output into the reporting server. registerExtension registers
 * three things with the plugin manager: a Factur-X provider that builds a FacturXWriter and a
 * Factur-X model provider, a Peppol renderer factory, and a Peppol provider that builds a
 * PeppolWriter. init adds one validation rule for each format to the shared ProblemFinder. reset
 * and restart do nothing, because the class keeps no state beyond its two static constants.
 */
package com.inet.facturx;

import com.inet.classloader.I18nMessages;
import com.inet.facturx.problemfinder.FacturValidateRule;
import com.inet.facturx.profiles.FacturXModelProvider;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.peppol.PeppolWriter;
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
import com.inet.report.renderer.factur.FacturProvider;
import com.inet.report.renderer.factur.FacturWriter;
import com.inet.report.renderer.factur.FieldManager;
import com.inet.report.renderer.factur.PeppolProvider;

import javax.annotation.Nonnull;

/**
 * The metadata names the plugin "facturx", declares its dependency on "reporting", and lists the
 * two packages it covers.
 */
@PluginInfo(id = "facturx", //
        internal = "ph-schematron-api.jar;ph-schematron-validator.jar;ph-schematron-xslt.jar;ph-schematron-schxslt.jar;"
                        + "ph-commons.jar;ph-xml.jar;ph-mime.jar;ph-statistics.jar;ph-diagnostics.jar;"
                        + "ph-collection.jar;ph-base.jar;ph-cache.jar;ph-io.jar;"
                        + "ph-datetime.jar;ph-text.jar;ph-jaxb.jar;ph-jaxb-adapter.jar;ph-schematron-pure.jar;"
                        + "ph-xsds-xml.jar;Saxon-HE.jar;jaxb-runtime.jar;jaxb-core.jar;txw2.jar;istack-commons-runtime.jar;"
                        + "jakarta.activation-api.jar;jakarta.xml.bind-api.jar;slf4j-api.jar;xmlresolver.jar", //
        dependencies = "reporting", //
        packages = "com.inet.facturx;com.inet.peppol", //
        version = "26.4.415", //
        icon = "com/inet/facturx/facturx_48.png", //
        flags = "designer", //
        group = "reporting")
public class FacturXPlugin implements ServerPlugin {

    /**
     * The logger of this plugin.
     */
    public static final Logger LOGGER = LogManager.getLogger("FacturX");

    /**
     * The MSG of this server plugin.
     */
    public static final I18nMessages MSG = new I18nMessages("com.inet.facturx.i18n.LanguageFactur", FacturXWriter.class);


    @Override
    public void reset() {
        // reset caches or any other action
    }

    @Override
    public void registerHelp(@Nonnull HelpProviderContainer oHelpProviders) {
        // The empty anonymous subclass adds nothing to HelpProviderImpl; it only passes the plugin
        // id, a numeric argument and the configuration permission.
        oHelpProviders.add(new HelpProviderImpl("facturx", 4170, Permission.CONFIGURATION) {
        });
    }

    @Override
    public void registerExtension(@Nonnull ServerPluginManager spm) {
        // Each createInstance call builds a new writer and hands on the settings, field manager
        // and errorDeactivate flag unchanged, so no writer state is shared between calls.
        spm.register(FacturProvider.class, new FacturProvider() {

            @Override
            public @Nonnull FacturWriter createInstance(@Nonnull FacturXSettings settings, @Nonnull FieldManager renderer,
                                                        boolean errorDeactivate) throws ReportException {
                return new FacturXWriter(settings, renderer, errorDeactivate);
            }

            @Override
            public @Nonnull FacturModelProvider getModelProvider() {
                // A fresh model provider is created on every call rather than cached.
                return new FacturXModelProvider();
            }
        });
        // The Peppol renderer factory is registered as a general RendererFactory, separately from
        // the Peppol writer provider below.
        spm.register(RendererFactory.class, new com.inet.peppol.PeppolRendererFactory());

        // Unlike the Factur-X provider, this one overrides only createInstance and supplies no
        // model provider of its own.
        spm.register(PeppolProvider.class, new PeppolProvider() {

            @Override
            public @Nonnull FacturWriter createInstance(@Nonnull FacturXSettings settings, @Nonnull FieldManager renderer,
                                                        boolean errorDeactivate) throws ReportException {
                return new PeppolWriter(settings, renderer, errorDeactivate);
            }
        });
    }

    @Override
    /**
     * {@inheritDoc}
     */
    public void init(@Nonnull final ServerPluginManager spm) {
        // FacturX
        ProblemFinder.getInstance().addRules(new FacturValidateRule());
        // Peppol
        ProblemFinder.getInstance().addRules(new com.inet.facturx.problemfinder.PeppolValidateRule());
    }

    @Override
    public void restart() {
        // restart the server plugin without a complete server restart
    }


}
