/* Stand-in for the reporting server's API (the host), written from the plug-in's calls. */
package com.inet.report;

import com.inet.report.renderer.factur.model.ProfileLevel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The invoice settings of a report: its profile, its field mapping and its data group. */
public class FacturXSettings {

    private final ReportData report;

    FacturXSettings( ReportData report ) {
        this.report = report;
    }

    /** A new map from model path string to the mapped field on every call. */
    public HashMap<String, Field> getFields() {
        HashMap<String, Field> fields = new HashMap<>();
        for( Map.Entry<String, String> entry : report.mapping.entrySet() ) {
            fields.put( entry.getKey(), new Field( entry.getValue(), report.columns.contains( entry.getValue() ), valueType( entry.getValue() ) ) );
        }
        return fields;
    }

    public ProfileLevel getProfile() {
        return ProfileLevel.valueOf( report.profile );
    }

    /** The field of the data group column, null without one. */
    public GroupField getDataGroup() {
        return report.dataGroup == null ? null
                        : new GroupField( report.dataGroup, report.columns.contains( report.dataGroup ), valueType( report.dataGroup ) );
    }

    private int valueType( String column ) {
        int index = report.columns.indexOf( column );
        for( List<Object> row : report.rows ) {
            if( index >= 0 && row.get( index ) != null ) {
                return row.get( index ) instanceof Number ? Field.NUMBER : Field.STRING;
            }
        }
        return Field.STRING;
    }
}
