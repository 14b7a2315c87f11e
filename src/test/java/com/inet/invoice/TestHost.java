package com.inet.invoice;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.Engine;
import com.inet.report.RDC;
import com.inet.report.ReportException;
import com.inet.report.output.DocumentOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * Plays the host for the tests: the plug-in is registered once with the host stand-in, reports are loaded and run
 * by its engine.
 */
public class TestHost {

    /** The help entries the plug-in registered. */
    public static final HelpProviderContainer HELP = new HelpProviderContainer();

    static {
        InvoicePlugin plugin = new InvoicePlugin();
        plugin.registerHelp( HELP );
        plugin.registerExtension( ServerPluginManager.getInstance() );
        plugin.init( ServerPluginManager.getInstance() );
    }

    /** The host's plug-in manager, with the plug-in registered. */
    public static final ServerPluginManager HOST = ServerPluginManager.getInstance();

    /** A sample report of example/, to be changed by a test. */
    public static JsonObject sample( String name ) throws IOException {
        return new Gson().fromJson( Files.readString( Path.of( "example", name ) ), JsonObject.class );
    }

    /** Maps a model path (in its string form) to a column that every row holds with the given value. */
    public static void map( JsonObject report, String path, String column, String value ) {
        report.getAsJsonObject( "mapping" ).addProperty( path, column );
        report.getAsJsonArray( "columns" ).add( column );
        for( JsonElement row : report.getAsJsonArray( "rows" ) ) {
            ( (JsonArray)row ).add( value );
        }
    }

    /** Drops every mapping to the column. */
    public static void unmap( JsonObject report, String column ) {
        report.getAsJsonObject( "mapping" ).entrySet().removeIf( e -> e.getValue().getAsString().equals( column ) );
    }

    public static Engine load( JsonObject report, String format ) throws ReportException, IOException {
        byte[] json = report.toString().getBytes( StandardCharsets.UTF_8 );
        return RDC.loadEngine( new URL( "file:report.json" ), new ByteArrayInputStream( json ), format, null );
    }

    /** Runs the export of the report in the format, expects no error and returns the output. */
    public static String export( JsonObject report, String format ) throws ReportException, IOException {
        Engine engine = load( report, format );
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        engine.setDocumentOutput( new DocumentOutputStream( out, true ) );
        engine.execute();
        assertNull( engine.getErrorMsg() );
        return out.toString( StandardCharsets.UTF_8 );
    }
}
