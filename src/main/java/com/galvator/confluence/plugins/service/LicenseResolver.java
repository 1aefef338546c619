/*
 * Checks this plugin's license through the UPM license manager and returns an HTML script snippet
 * that raises an AUI flag in three cases: no license, an expired non-paid license, or a paid
 * license whose maintenance has lapsed. Each alert is recorded as a property on the conversion
 * context, so it is produced at most once per context. The script is built only for display
 * output; otherwise an empty string comes back.
 */
package com.galvator.confluence.plugins.service;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.ConversionContextOutputType;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LicenseResolver {

    private final PluginLicenseManager pluginLicenseManager;

    @Autowired
    public LicenseResolver(@ComponentImport PluginLicenseManager pluginLicenseManager) {
        this.pluginLicenseManager = pluginLicenseManager;
    }

    /**
     * Returns an empty string when the license passes, when the alert was already recorded in this
     * context, or when output is not display, so callers can append the result unconditionally.
     */
    public String verifyLicense(ConversionContext conversionContext) {
        String pluginName = "HTML and AUI Toolkit for Confluence";
        String pluginShort = "lewe-hat";

        String expiryTitle = "License Alert";
        // These texts are placed inside a single-quoted JavaScript string in the flag script, so
        // they must not contain single quotes.
        String expiryNoLicense = "No license found for plugin:<br>\"" + pluginName + "\"";
        String expiryTrialExpired = "Evaluation license expired for plugin:<br>\"" + pluginName + "\"";
        String expiryLicenseExpired = "License expired for plugin:<br>\"" + pluginName + "\"";

        // No license
        String expiryFlag = "";
        if (!pluginLicenseManager.getLicense().isDefined()) {
            if (!conversionContext.hasProperty(pluginShort + "-nolicense")) {
                // The marker is set before the output-type check, so a non-display render also
                // suppresses the flag for any later call on this context.
                conversionContext.setProperty(pluginShort + "-nolicense", true);
                if (ConversionContextOutputType.DISPLAY.value().equalsIgnoreCase(conversionContext.getOutputType())) {
                    expiryFlag = "<script>var myFlag = AJS.flag({type:'error',title:'" + expiryTitle
                            + "',close:'true',body:'" + expiryNoLicense + "'});</script>";
                }
            }
        } else {
            PluginLicense pluginLicense = (PluginLicense) pluginLicenseManager.getLicense().get();
            // Expired test
            if (!pluginLicense.getLicenseType().isPaidType()) {
                if ((pluginLicense.getExpiryDate().get()).isBeforeNow()
                        && !conversionContext.hasProperty(pluginShort + "-evalexpired")) {
                    conversionContext.setProperty(pluginShort + "-evalexpired", true);
                    if (ConversionContextOutputType.DISPLAY.value().equalsIgnoreCase(conversionContext.getOutputType())) {
                        expiryFlag = "<script>var myFlag = AJS.flag({type:'warning',title:'" + expiryTitle
                                + "',close:'true',body:'" + expiryTrialExpired + "'});</script>";
                    }
                }
            } else if (((DateTime) pluginLicense.getMaintenanceExpiryDate().get()).isBeforeNow()
                    && !conversionContext.hasProperty(pluginShort + "-expired")) {
                conversionContext.setProperty(pluginShort + "-expired", true);
                if (ConversionContextOutputType.DISPLAY.value().equalsIgnoreCase(conversionContext.getOutputType())) {
                    expiryFlag = "<script>var myFlag = AJS.flag({type:'warning',title:'" + expiryTitle
                            + "',close:'true',body:'" + expiryLicenseExpired + "'});</script>";
                }
            }
        }
        // Holds at most one flag script, because the three cases are exclusive branches.
        return expiryFlag;
    }
}
