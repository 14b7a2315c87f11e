/* Stand-in for the reporting server's API (the host), written from the plug-in's calls. */
package com.inet.report;

/** A field of a report: here a column of the report's data. */
public class Field {

    /** Value types */
    public static final int NUMBER = 6, STRING = 11;

    private final String name;

    private final boolean used;

    private final int valueType;

    public Field( String name, boolean used, int valueType ) {
        this.name = name;
        this.used = used;
        this.valueType = valueType;
    }

    public String getName() {
        return name;
    }

    /** True when the report has the column. */
    public boolean isUsed() {
        return used;
    }

    public int getValueType() {
        return valueType;
    }
}
