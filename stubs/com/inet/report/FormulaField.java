/* Stand-in for the reporting server's API (the host), written from the plug-in's calls. */
package com.inet.report;

/** A field computed by a formula. */
public class FormulaField extends Field {

    private final String formula;

    public FormulaField( String name, String formula, int valueType ) {
        super( name, true, valueType );
        this.formula = formula;
    }

    public String getFormula() {
        return formula;
    }
}
