/*
 * Renders a body-less Confluence macro that outputs an empty div of a given pixel height. execute
 * requires the plugin's web resource and gets a string from the license resolver. It inserts the
 * sanitized, trimmed Height parameter into the inline style. It returns a marker comment, the div
 * and the license string.
 */
package com.galvator.confluence.plugins.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.galvator.confluence.plugins.service.LicenseResolver;
import com.galvator.confluence.plugins.service.MacroService;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class HtmlSpacer implements Macro {

    private final PageBuilderService pageBuilderService;
    private MacroService macroService = new MacroService();
    private final LicenseResolver licenseResolver;

    @Autowired
    public HtmlSpacer( @ComponentImport PageBuilderService pageBuilderService, LicenseResolver licenseResolver) {
        this.pageBuilderService = pageBuilderService;
        this.licenseResolver = licenseResolver;
    }

    public String execute(Map<String, String> param, final String body, final ConversionContext conversionContext) throws MacroExecutionException {

        pageBuilderService.assembler().resources().requireWebResource("com.galvator.confluence.plugins.htmltoolkit:webresources");

        String identifier = "\n\n<!-- HTML Toolkit: Spacer -->";

        // The px unit is part of the template, so Height is expected to be a bare number. If
        // sanitize returns "20", the style becomes "height: 20px;".
        String spacerTag = "\n<div style=\"height: %height%px;\"></div>";
        String spacerHeight = "";
        String output = "";

        String expiryFlag = licenseResolver.verifyLicense(conversionContext);

        // Without Height the placeholder is replaced by an empty string, which gives "height: px;"
        // in the output.
        if (param.get("Height") != null) {
            spacerHeight = macroService.sanitize(param.get("Height"));
            spacerHeight = spacerHeight.trim();
        }
        spacerTag = spacerTag.replace("%height%", spacerHeight);

        output = identifier + spacerTag;

        // The license string is appended after the div, not inside it.
        return output+expiryFlag;

    }

    public BodyType getBodyType() {
        return BodyType.NONE;
    }

    public OutputType getOutputType() {
        return OutputType.BLOCK;
    }


}
