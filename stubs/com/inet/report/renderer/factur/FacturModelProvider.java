/* Stand-in for the reporting server's API (the host), written from the plug-in's calls. */
package com.inet.report.renderer.factur;

import com.inet.report.renderer.factur.model.FacturProfileModel;
import com.inet.report.renderer.factur.model.ProfileLevel;

/** Gives the model of an invoice profile to the designer. */
public interface FacturModelProvider {
    FacturProfileModel getProfileMode( ProfileLevel level );
}
