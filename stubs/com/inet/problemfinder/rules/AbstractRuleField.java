/* Stand-in for the reporting server's API (the host), written from the plug-in's calls. */
package com.inet.problemfinder.rules;

import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.report.Engine;

import java.util.List;

/** A rule that checks the fields of a report. */
public abstract class AbstractRuleField {

    public abstract List<ProblemFinderWarning> findErrors( Engine engine );

    public abstract String getRuleLabel();
}
