/* Stand-in for the reporting server's API (the host), written from the plug-in's calls. */
package com.inet.problemfinder.rules;

import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.report.Engine;

import java.util.List;
import java.util.Properties;

/** A rule that checks a whole report. */
public abstract class AbstractRuleReport {

    public abstract List<ProblemFinderWarning> findErrors( Engine engine, Properties userProperties );

    public abstract String getRuleLabel();
}
