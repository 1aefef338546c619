package com.galvator.confluence.plugins.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.galvator.confluence.plugins.service.LicenseResolver;
import com.galvator.confluence.plugins.service.MacroService;

import java.util.Map;
import java.util.UUID;

import org.apache.commons.codec.binary.Hex;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Renders an AUI dropdown trigger button and its menu, filled from the rich-text body, with the
 * license flag appended.
 */
public class AuiDropdownButton implements Macro
{
    private final PageBuilderService pageBuilderService;
    private MacroService macroService = new MacroService();
    private final LicenseResolver licenseResolver;

    @Autowired
    public AuiDropdownButton(@ComponentImport PageBuilderService pageBuilderService, LicenseResolver licenseResolver)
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
         * HTML template for dropdown button.
         * Include comments and whitespaces for better HTML human readable code later.
         */
        String identifier = "\n\n<!-- HTML Toolkit: AUI Dropdown Button -->";
        // The button's aria-controls has to equal the menu id, or the trigger is not linked to its
        // menu.
        String buttonTag = "\n<button class=\"aui-button aui-dropdown2-trigger%buttonColor%\" %aria-controls% style=\"margin-bottom:20px;\">%buttonTitle%</button>\n";
        String startTagMenu = "\n<aui-dropdown-menu %id%>";
        String endTagMenu = "\n</aui-dropdown-menu>\n";

        /**
         * Define default variables using placeholders.
         */
        String controlId = "my-dropdown-menu-" + UUID.randomUUID(); // Define default dropdown menu id, its own on the page.
        String buttonTitle = "Dropdown Menu"; // Define the default dropdown menu title.
        String buttonColor = ""; // Define the default button color.
        String tagBody = ""; // Initialize body.

        /**
         * Build output html which will be returned to macro.
         */
        String output = "";

        /**
         * Verify the license.
         */
        String expiryFlag = licenseResolver.verifyLicense(conversionContext);

        /**
         * Check parameter "ControlId".
         */
        if(param.get("ControlId") != null)
        {
            // The custom id is trimmed in both the button and the menu, so the two values stay
            // equal.
            controlId = macroService.sanitize(param.get("ControlId"));
        }

        /**
         * Replace default dropdown menu id within the dropdown menu button template.
         */
        buttonTag = buttonTag.replace("%aria-controls%", "aria-controls=\"" + controlId.trim() + "\"");
        /**
         * Replace default dropdown menu id within the dropdown menu start template.
         */
        startTagMenu = startTagMenu.replace("%id%", "id=\"" + controlId.trim() + "\"");


        /**
         * Check parameter "Title".
         */
        if(param.get("Title") != null)
        {
            buttonTitle = macroService.sanitize(param.get("Title"));
        }

        /**
         * Replace default title within the dropdown button template.
         */
        buttonTag = buttonTag.replace("%buttonTitle%", buttonTitle.trim());

        /**
         * Check parameter "ButtonPrimary".
         */
        if(param.get("ButtonPrimary") != null)
        {
            // Only whether "ButtonPrimary" is present matters; its value is never read.
            buttonColor = " aui-button-primary";
        }

        /**
         * Replace default primary color within the button template.
         */
        buttonTag = buttonTag.replace("%buttonColor%", buttonColor);

        /**
         * Sanitize the trimmed body.
         */
        body = macroService.sanitizeBody(body.trim());

        /**
         * Check if the macro contains no paragraph in the rich text or paragraphs within the rich text.
         * If there is no paragraph in the rich text, clear the content.
         * The hex encoded body is compared against paragraphs holding only a non-breaking space or a line break.
         */
        final String hexBody = Hex.encodeHexString(body.getBytes());
        // The comparison is byte-exact on the sanitized, trimmed body, so any other content is
        // kept as it is.
        if (hexBody.equals("3c703ec2a03c2f703e") || hexBody.equals("3c703ea03c2f703e") || hexBody.equals("3c703e3c62722f3e3c2f703e")) {
            tagBody = "";
        } else {
            tagBody = body;
        }

        /**
         * Strip paragraph start and end tag <p?>.
         */
        tagBody = tagBody.replaceFirst("<p>","");
        // Only the outermost paragraph pair is removed: "<p>a</p><p>b</p>" becomes "a</p><p>b",
        // while "<p>x</p>" becomes "x".
        tagBody = replaceLast(tagBody, "</p>", "");

        /**
         * Add line breaks to body.
         */

        tagBody = "\n" + tagBody;

        /**
         * Build output html.
         */
        output = identifier + buttonTag + startTagMenu + tagBody + endTagMenu;

        /**
         * Append the license flag to the output.
         */
        return output + expiryFlag;
    }

    /**
     * Replace last occurrence of a string.
     */
    private String replaceLast(String stringObject, String toReplace, String replaceWith)
    {
        // If the search text does not occur, the input is returned unchanged.
        final int start = stringObject.lastIndexOf(toReplace);
        if (start >= 0)
        {
            final StringBuilder builder = new StringBuilder();
            builder.append(stringObject.substring(0, start));
            builder.append(replaceWith);
            // The remainder starts just past the match, so "a</p>b</p>" with "</p>" replaced by ""
            // becomes "a</p>b".
            builder.append(stringObject.substring(start + toReplace.length()));
            return builder.toString();
        }
        return stringObject;
    }

    @Override
    public BodyType getBodyType()
    {
        // The menu items come from the macro's rich-text body.
        return BodyType.RICH_TEXT;
    }

    @Override
    public OutputType getOutputType()
    {
        return OutputType.BLOCK;
    }
}
