/* Stand-in for the reporting server's API (the host), written from the plug-in's calls. */
package com.inet.report.renderer.api.commands;

/** Base of the renderers that export the whole report at once. */
public class ExportAllCmd {
}
