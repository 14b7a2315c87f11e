/* Stand-in for the reporting server's API (the host), written from the plug-in's calls. */
package com.inet.report.renderer.factur;

import com.inet.report.Field;
import com.inet.report.GroupField;

import java.util.List;

/** Gives the values of the current row of a report's data. */
public class FieldManager {

    private final List<String> columns;

    private final List<List<Object>> rows;

    private int row;

    public FieldManager( List<String> columns, List<List<Object>> rows ) {
        this.columns = columns;
        this.rows = rows;
    }

    public void setRow( int row ) {
        this.row = row;
    }

    /** The current row's value of the field's column, null if the report lacks the column. */
    public Object getFieldValueByField( boolean formatted, Field field ) {
        int index = columns.indexOf( field.getName() );
        return index < 0 || rows.isEmpty() ? null : rows.get( row ).get( index );
    }

    public int getFieldIndex( GroupField field ) {
        return columns.indexOf( field.getName() );
    }
}
