/* Stand-in for the reporting server's API (the host), written from the plug-in's calls. */
package com.inet.problemfinder;

import com.inet.problemfinder.rules.AbstractRuleField;
import com.inet.problemfinder.rules.AbstractRuleReport;
import com.inet.report.Engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Keeps the problem finder rules and runs them on a report. */
public class ProblemFinder {

    private static final ProblemFinder INSTANCE = new ProblemFinder();

    private final List<Object> rules = new ArrayList<>();

    public static ProblemFinder getInstance() {
        return INSTANCE;
    }

    public synchronized void addRules( Object... newRules ) {
        rules.addAll( Arrays.asList( newRules ) );
    }

    public synchronized List<Object> getRules() {
        return new ArrayList<>( rules );
    }

    /** Runs every rule on the engine and returns all their findings. */
    public List<ProblemFinderWarning> findErrors( Engine engine ) {
        List<ProblemFinderWarning> warnings = new ArrayList<>();
        for( Object rule : getRules() ) {
            if( rule instanceof AbstractRuleReport ) {
                warnings.addAll( ( (AbstractRuleReport)rule ).findErrors( engine, engine.getUserProperties() ) );
            } else if( rule instanceof AbstractRuleField ) {
                warnings.addAll( ( (AbstractRuleField)rule ).findErrors( engine ) );
            }
        }
        return warnings;
    }
}
