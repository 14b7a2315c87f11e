/* Stand-in for the reporting server's API (the host), written from the plug-in's calls. */
package com.inet.report;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/** Loads and saves reports, here JSON files. */
public class RDC {

    private static final Gson GSON = new GsonBuilder().serializeNulls().setPrettyPrinting().create();

    /** Reads a report for the given export format. */
    public static Engine loadEngine( URL reportFile, InputStream in, String format, Properties userProperties ) throws ReportException {
        ReportData report;
        try( InputStreamReader reader = new InputStreamReader( in, StandardCharsets.UTF_8 ) ) {
            report = GSON.fromJson( reader, ReportData.class );
        } catch( IOException | RuntimeException e ) {
            throw new ReportException( "Cannot read the report " + reportFile + ": " + e.getMessage(), 0 );
        }
        Engine engine = new Engine( reportFile, format, report );
        if( userProperties != null ) {
            setEngineParams( engine, userProperties, null, null );
        }
        return engine;
    }

    /** Writes the report so that loadEngine reads the same report. */
    public static void saveEngine( OutputStream out, Engine engine ) throws ReportException {
        try {
            out.write( GSON.toJson( engine.report ).getBytes( StandardCharsets.UTF_8 ) );
        } catch( IOException e ) {
            throw new ReportException( "Cannot write the report: " + e.getMessage(), 0 );
        }
    }

    /** Keeps the properties as the engine's user properties. */
    public static void setEngineParams( Engine engine, Properties userProperties, String promptValues, String parameters ) {
        engine.setUserProperties( userProperties );
    }
}
