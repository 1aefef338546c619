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
 * Renders an AUI link-button from its macro parameters, falling back to defaults for each absent
 * one, with the license flag appended.
 */
public class AuiButton implements Macro
{
    private final PageBuilderService pageBuilderService;
    private MacroService macroService = new MacroService();
    private final LicenseResolver licenseResolver;

    @Autowired
    public AuiButton(@ComponentImport PageBuilderService pageBuilderService, LicenseResolver licenseResolver)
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
         * HTML base templates for the button.
         * Include comments and whitespaces for better HTML human readable code later.
         */
        String identifier = "\n<!-- HTML Toolkit: AUI Button -->";
        // Empty optional attributes leave extra spaces between attributes, which HTML ignores.
        String buttonTag = "\n\t\t<a class=\"aui-button%buttonstyle%%buttonsize%\" %style% %href% %rel% %target%>%buttonicon%%title%</a>\n";
        String iconTag = "\n<span class=\"aui-icon aui-icon-small aui-iconfont-%icon%\" style=\"padding-right:8px;\"></span>\n";

        /**
         * Define default variables using placeholders.
         */
        String title = "My Button"; // Define default title.
        // Class suffixes such as this one and the size carry their own leading space, so the class
        // reads "aui-button" when both are empty.
        String buttonstyle = ""; // Define default button style.
        // This stays the colour unless the primary style replaces it, which happens before the
        // style placeholder is filled.
        String style = "style=\"color:inherit;\""; // Define default color.
        String size = ""; // Define default size.
        // A default of "#" means an href attribute is always written, even without a "Link"
        // parameter.
        String link = "#"; // Define default href link.
        String rel = ""; // Define default rel elem.
        String target = ""; // Define default target.
        // With "ButtonIcon" set and no "Icon", the class becomes "aui-iconfont-like".
        String icon = "like"; // Define the default icon.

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
            title = macroService.sanitize(param.get("Title"));
        }

        /**
         * Replace default title within the button template.
         */
        buttonTag = buttonTag.replace("%title%", title.trim());

        /**
         * Check parameter "Style".
         */
        if(param.get("Style") != null)
        {
            // Style is matched against fixed words only, so an unknown value such as "danger" adds
            // no class.
            buttonstyle = param.get("Style");

            // The primary style also switches the text to white, overriding the inherited colour
            // set above.
            if(buttonstyle.equals("primary"))
            {
                buttonstyle = " aui-button-primary";
                // Provide color white for the primary button color style.
                style = "style=\"color:#ffffff;\"";
            }
            else if (buttonstyle.equals("subtle"))
            {
                buttonstyle = " aui-button-subtle";
            }
            else
            {
                buttonstyle = "";
            }
        }

        /**
         * Replace default button-style within the button template.
         */
        buttonTag = buttonTag.replace("%buttonstyle%", buttonstyle);

        /**
         * Replace style within the button template.
         */
        buttonTag = buttonTag.replace("%style%", style);


        /**
         * Check parameter "Size".
         */
        if(param.get("Size") != null)
        {
            size = param.get("Size");

            // Only "compact" adds a size class; any other value is treated as the default size.
            if(size.equals("compact"))
            {
                size = " aui-button-compact";
            }
            else
            {
                size = "";
            }
        }

        /**
         * Replace default button-compact style within the button template.
         */
        buttonTag = buttonTag.replace("%buttonsize%", size);

        /**
         * Check parameter "Link".
         */
        if(param.get("Link") != null)
        {
            link = macroService.sanitize(param.get("Link"));
            link = link.trim();
        }
        /**
         * Replace default link within the button template.
         */
        buttonTag = buttonTag.replace("%href%", "href=\"" + link + "\"");

        /**
         * Check parameter "Rel".
         */
        if(param.get("Rel") != null)
        {
            rel = macroService.sanitize(param.get("Rel"));
            // The rel attribute is written only when the parameter is present.
            buttonTag = buttonTag.replace("%rel%", "rel=\"" + rel + "\"");
        }
        else
        {
            buttonTag = buttonTag.replace("%rel%", "");
        }

        /**
         * Check parameter "Target".
         */
        if(param.get("Target") != null)
        {
            target = macroService.sanitize(param.get("Target"));
            // An underscore is prefixed, so a Target of "blank" renders as target="_blank".
            buttonTag = buttonTag.replace("%target%", "target=\"_" + target + "\"");
        }
        else
        {
            buttonTag = buttonTag.replace("%target%", "");
        }

        /**
         * Check parameter "ButtonIcon".
         */
        if(param.get("ButtonIcon") != null)
        {
            /**
             * Check parameter "Icon".
             */
            if(param.get("Icon") != null)
            {
                // The icon name is read only when "ButtonIcon" is present.
                icon = macroService.sanitize(param.get("Icon"));
            }
            iconTag = iconTag.replace("%icon%", icon);
            buttonTag = buttonTag.replace("%buttonicon%", iconTag);
        }
        else
        {
            buttonTag = buttonTag.replace("%buttonicon%", "");
        }

        /**
         * Build html output.
         */
        output = identifier + buttonTag;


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
        return OutputType.BLOCK;
    }
}
