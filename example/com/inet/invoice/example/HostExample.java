/*
 * Registers an InvoicePlugin with the ServerPluginManager singleton, then acts on the first
 * argument. "model" prints the node tree of one profile level, then marks the given paths as used
 * and prints each node whose required state changes. "export" runs a report file in the named
 * format into an output file. "check" prints the problem-finder warnings for a report. Any other
 * first argument, or none, prints the registered help entries, providers, renderer factories and
 * rules.
 */
package com.inet.invoice.example;

import com.inet.facturx.profiles.ContentTypeImpl;
import com.inet.facturx.profiles.FacturModelNodeImpl;
import com.inet.facturx.profiles.FacturProfileModelImpl;
import com.inet.facturx.profiles.ModelPathImpl;
import com.inet.invoice.InvoicePlugin;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.problemfinder.ProblemFinder;
import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.report.Engine;
import com.inet.report.RDC;
import com.inet.report.output.DocumentOutputStream;
import com.inet.report.renderer.api.RendererFactory;
import com.inet.report.renderer.factur.FacturModelProvider;
import com.inet.report.renderer.factur.InvoiceProvider;
import com.inet.report.renderer.factur.model.FacturModelNode;
import com.inet.report.renderer.factur.model.ProfileLevel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Plays the reporting server's part: loads the plug-in into the host stand-in and prints what it registered, or runs
 * one of the commands <code>model &lt;COMFORT|PEPPOL&gt; [path ...]</code>,
 * <code>export &lt;facturx|peppol|pdf&gt; &lt;report.json&gt; &lt;out file&gt;</code> and <code>check &lt;report.json&gt;</code>.
 */
public class HostExample {

    /**
     * The plug-in is set up with help first, then extensions, then init, the same order TestHost
     * uses, before any command is handled.
     */
    public static void main( String[] args ) throws Exception {
        InvoicePlugin plugin = new InvoicePlugin();
        ServerPluginManager manager = ServerPluginManager.getInstance();
        HelpProviderContainer help = new HelpProviderContainer();
        plugin.registerHelp( help );
        plugin.registerExtension( manager );
        plugin.init( manager );
        // With no arguments the command is the empty string, which falls to the default branch and
        // prints the registrations.
        String command = args.length > 0 ? args[0] : "";
        switch( command ) {
            case "model":
                // args[1] must match a ProfileLevel constant name exactly, otherwise valueOf
                // throws. Only the first registered model provider is asked. The cast is needed
                // because the required-changes listener is added through the implementation class.
                FacturProfileModelImpl model = (FacturProfileModelImpl)manager.get( FacturModelProvider.class ).get( 0 ).getProfileMode( ProfileLevel.valueOf( args[1] ) );
                // The tree is printed before any node is marked as used, so it shows the initial
                // required states.
                printTree( model.getRoot(), "" );
                // The listener is added before the loop so that every required-state change caused
                // by setUsed is printed.
                model.addRequiredChangesListener( changed -> changed.forEach( node -> System.out.println( "required " + node.isRequired() + ": " + node.getPath() ) ) );
                // Paths from the third argument on are marked one after another, so each later
                // path sees the changes of the earlier ones.
                for( int i = 2; i < args.length; i++ ) {
                    System.out.println( "set used: " + args[i] );
                    ( (FacturModelNodeImpl)model.getNode( ModelPathImpl.createSearchPath( args[i] ) ) ).setUsed( true );
                }
                return;
            case "export":
                File report = new File( args[2] );
                // args[1] names the output format, for example "facturx", "peppol" or "pdf", and
                // args[2] names the report file.
                Engine engine = RDC.loadEngine( report.toURI().toURL(), new FileInputStream( report ), args[1], null );
                engine.setDocumentOutput( new DocumentOutputStream( new FileOutputStream( args[3] ), true ) );
                engine.execute();
                // A failed run is reported through getErrorMsg rather than an exception. The
                // process then exits with status 1; otherwise main returns normally.
                if( engine.getErrorMsg() != null ) {
                    System.out.println( engine.getErrorMsg() );
                    System.exit( 1 );
                }
                return;
            case "check":
                File checked = new File( args[1] );
                // Unlike export, the format here is fixed to "factur".
                Engine checkedEngine = RDC.loadEngine( checked.toURI().toURL(), new FileInputStream( checked ), "factur", null );
                // Each warning is printed as its type followed by its message. A report with no
                // findings prints nothing.
                for( ProblemFinderWarning warning : ProblemFinder.getInstance().findErrors( checkedEngine ) ) {
                    System.out.println( warning.getType() + " " + warning.getMessage() );
                }
                return;
            default:
                for( HelpProviderImpl provider : help.getProviders() ) {
                    System.out.println( "help " + provider.getKey() + " " + provider.getHelpId() + " permission " + provider.getPermission() );
                }
                // Model providers are listed by class name; the invoice providers and renderer
                // factories below are listed by extension name.
                manager.get( FacturModelProvider.class ).forEach( p -> System.out.println( "FacturModelProvider " + p.getClass().getName() ) );
                manager.get( InvoiceProvider.class ).forEach( p -> System.out.println( "InvoiceProvider " + p.getExtensionName() ) );
                manager.get( RendererFactory.class ).forEach( r -> System.out.println( "RendererFactory " + r.getExtensionName() ) );
                ProblemFinder.getInstance().getRules().forEach( rule -> System.out.println( "rule " + rule.getClass().getName() ) );
        }
    }

    /**
     * Prints the node and then its children depth-first, indenting two more spaces per level, for
     * example `  path "Name" [BT-3] 1..1 type 380=Commercial invoice required`.
     */
    private static void printTree( FacturModelNode node, String indent ) {
        StringBuilder line = new StringBuilder( indent + node.getPath() + " \"" + node.getDisplayName() + "\" " + node.getBusinessTerms() + " "
                        + node.getMinOccurrence() + ".." + ( node.getMaxOccurrence() == Integer.MAX_VALUE ? "n" : node.getMaxOccurrence() ) );
        // A node without a type gets no type part. The cast gives access to getName and
        // getValueDisplayName.
        ContentTypeImpl type = (ContentTypeImpl)node.getType();
        if( type != null ) {
            line.append( " " ).append( type.getName() );
            // Each allowed value is printed as value=display name, for example 380=Commercial
            // invoice.
            if( type.getValidValues() != null ) {
                type.getValidValues().forEach( value -> line.append( " " ).append( value ).append( "=" ).append( type.getValueDisplayName( value ) ) );
            }
        }
        System.out.println( line.append( node.isRequired() ? " required" : "" ) );
        for( FacturModelNode child : node.getChildren() ) {
            printTree( child, indent + "  " );
        }
    }
}
