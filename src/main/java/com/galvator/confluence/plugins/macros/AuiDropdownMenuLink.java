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
 * Renders one AUI dropdown item link from its title and link parameters, with the license flag
 * appended.
 */
public class AuiDropdownMenuLink implements Macro
{
    private final PageBuilderService pageBuilderService;
    private MacroService macroService = new MacroService();
    private final LicenseResolver licenseResolver;

    @Autowired
    public AuiDropdownMenuLink(@ComponentImport PageBuilderService pageBuilderService, LicenseResolver licenseResolver)
    {
        this.pageBuilderService = pageBuilderService;
        this.licenseResolver  = licenseResolver;
    }

    @Override
    public String execute(Map<String, String> param, String body, ConversionContext conversionContext) throws MacroExecutionException
    {
        /**
         * Include webresources.
         */
        pageBuilderService.assembler().resources().requireWebResource("com.galvator.confluence.plugins.htmltoolkit:webresources");

        /**
         * HTML template for dropdown menu link.
         * Include comments and whitespaces for better HTML human readable code later.
         */
        String identifier = "\n\t\t<!-- HTML Toolkit: AUI Dropdown Menu Link -->";
        // The rel and target placeholders are always cleared, so the tag never carries them as
        // literal text.
        String linkTag = "\n\t\t<aui-item-link %href% %rel% %target%>%title%</aui-item-link>\n";

        /**
         * Define default variables using placeholders.
         */
        String title = "My Link"; // Define default title.
        // Without a "Link" parameter no href attribute is written at all, unlike the button
        // macro's "#" default.
        String link = ""; // Define default href link.
        String relation = ""; // Define default rel elem.
        String target = ""; // Define default target.

        /**
         * Build output html which will be returned to macro.
         */
        String output = "";

        /**
         * Verify the license.
         */
        String expiryFlag = licenseResolver.verifyLicense(conversionContext);

        /**
         * Check parameter "Title".
         */
        if(param.get("Title") != null)
        {
            // The default title "My Link" applies only when the parameter is absent; sanitized
            // text is trimmed when substituted.
            title = macroService.sanitize(param.get("Title"));
        }

        /**
         * Replace default title within the link template.
         */
        linkTag = linkTag.replace("%title%", title.trim());

        /**
         * Check parameter "Link".
         */
        if(param.get("Link") != null)
        {
            link = macroService.sanitize(param.get("Link"));
            /**
             * Replace default link within the link template.
             */
            linkTag = linkTag.replace("%href%", "href=\"" + link.trim() + "\"");
        }
        else
        {
            linkTag = linkTag.replace("%href%", "");
        }
        //TODO: Rel and Target Parameter. Tool tip and mouse over text.
        linkTag = linkTag.replace("%rel%", "");
        linkTag = linkTag.replace("%target%", "");

        /**
         * Build output html.
         */
        output = identifier + linkTag;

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
