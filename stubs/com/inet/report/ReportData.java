/* Stand-in for the reporting server's API (the host), written from the plug-in's calls. */
package com.inet.report;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The content of a report file (JSON): profile, locale, data and the invoice field mapping. */
class ReportData {

    String profile;

    String locale;

    List<String> columns = new ArrayList<>();

    List<List<Object>> rows = new ArrayList<>();

    /** Model path string to column name. */
    Map<String, String> mapping = new LinkedHashMap<>();

    String dataGroup;
}
