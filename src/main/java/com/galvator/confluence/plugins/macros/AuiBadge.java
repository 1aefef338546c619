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

/**
 * Renders an AUI badge from the "Text" and "Primary" macro parameters, with the license flag
 * appended.
 */
public class AuiBadge implements Macro
{
    private final PageBuilderService pageBuilderService;
    private MacroService macroService = new MacroService();
    private final LicenseResolver licenseResolver;

    /**
     * Spring injects both collaborators, and the page builder is imported from the host
     * application.
     */
    @Autowired
    public AuiBadge(@ComponentImport PageBuilderService pageBuilderService, LicenseResolver licenseResolver)
    {
        this.pageBuilderService = pageBuilderService;
        this.licenseResolver  = licenseResolver;
    }

    /**
     * Every placeholder in the template is replaced on each path, so no "%...%" text reaches the
     * page.
     */
    @Override
    public String execute(Map<String, String> param, String body, ConversionContext conversionContext) throws MacroExecutionException
    {
        /**
         * Include webresources.
         */
        pageBuilderService.assembler().resources().requireWebResource("com.galvator.confluence.plugins.htmltoolkit:webresources");

        /**
         * HTML template for the badge.
         * Include comments and whitespaces for better HTML human readable code later.
         */
        String identifier = "\n<!-- HTML Toolkit: AUI Badge -->";
        // The placeholder for the primary class has no leading space; the replacement supplies its
        // own, so a plain badge renders as "<aui-badge>".
        String badgeTag = "\n\t\t<span><aui-badge%primaryClass%>%badgeText%</aui-badge></span>\n";

        /**
         * Define default badge text using placeholder.
         */
        String badgeText = "32";

        /**
         * Build output html which will be returned to macro.
         */
        String output = "";

        /**
         * Verify the license.
         */
        String expiryFlag = licenseResolver.verifyLicense(conversionContext);

        /**
         * Check parameter "Text".
         */
        if(param.get("Text") != null)
        {
            // The sanitized text is trimmed when substituted, so "  7 " renders as "7".
            badgeText = macroService.sanitize(param.get("Text"));
        }

        /**
         * Replace default text within the badge template.
         */
        badgeTag = badgeTag.replace("%badgeText%", badgeText.trim());

        /**
         * Check parameter "Primary".
         */
        if(param.get("Primary") != null)
        {
            // Only whether "Primary" is present matters; its value is never read.
            badgeTag = badgeTag.replace("%primaryClass%", " class=\"aui-badge-primary\"");
        }
        else
        {
            badgeTag = badgeTag.replace("%primaryClass%", "");
        }

        /**
         * Build html output.
         */
        output = identifier + badgeTag;

        /**
         * Append the license flag to the output.
         */
        return output + expiryFlag;
    }


    @Override
    public BodyType getBodyType()
    {
        // The macro takes no body, so the body argument is ignored.
        return BodyType.NONE;
    }

    @Override
    public OutputType getOutputType()
    {
        // Output is rendered as a block element.
        return OutputType.BLOCK;
    }
}
