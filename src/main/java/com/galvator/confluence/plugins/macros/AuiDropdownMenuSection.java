package com.galvator.confluence.plugins.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.galvator.confluence.plugins.service.LicenseResolver;
import com.galvator.confluence.plugins.service.MacroService;

import java.util.Map;

import org.apache.commons.codec.binary.Hex;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Renders an AUI dropdown section that wraps the items in its rich-text body, with the license
 * flag appended.
 */
public class AuiDropdownMenuSection implements Macro
{
    private final PageBuilderService pageBuilderService;
    private MacroService macroService = new MacroService();
    private final LicenseResolver licenseResolver;

    @Autowired
    public AuiDropdownMenuSection(@ComponentImport PageBuilderService pageBuilderService, LicenseResolver licenseResolver)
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
         * HTML template for dropdown menu section.
         * Include comments and whitespaces for better HTML human readable code later.
         */
        String identifier = "\n\n\t<!-- HTML Toolkit: AUI Dropdown Menu Section -->";
        // The label placeholder becomes a label attribute only when a "Label" is given; otherwise
        // it is removed.
        String startTag = "\n\t<aui-section %label%>\n";
        String endTag = "\n\t</aui-section>\n";

        /**
         * Define default variables using placeholders.
         */
        String label = ""; // Define default section label.
        String tagBody = ""; // Initialize body

        /**
         * Build output html which will be returned to macro.
         */
        String output = "";

        /**
         * Verify the license.
         */
        String expiryFlag = licenseResolver.verifyLicense(conversionContext);

        /**
         * Check parameter "Label".
         */
        if(param.get("Label") != null)
        {
            label = macroService.sanitize(param.get("Label"));

            /**
             * Replace default label within the section template.
             */
            startTag = startTag.replace("%label%", "label=\"" + label.trim() + "\"");
        }
        else
        {
            // Without a label the section start tag renders with no attributes.
            startTag = startTag.replace("%label%", "");
        }

        /**
         * Check if the macro contains no paragraph in the rich text or paragraphs within the rich text.
         * If there is no paragraph in the rich text, clear the content.
         * The hex encoded body is compared against paragraphs holding only a non-breaking space or a line break.
         */
        body = body.trim();
        // The comparison is byte-exact on the trimmed body, so any other content is kept as it is.
        final String hexBody = Hex.encodeHexString(body.getBytes());
        if (hexBody.equals("3c703ec2a03c2f703e") || hexBody.equals("3c703ea03c2f703e") || hexBody.equals("3c703e3c62722f3e3c2f703e")) {
            tagBody = "";
        } else {
            tagBody = body;
        }

        // Every paragraph tag ends up removed, so "<p>a</p><p>b</p>" becomes "ab" and the items
        // sit directly inside the section.
        tagBody = tagBody.replaceFirst("<p>","");
        tagBody = replaceLast(tagBody, "</p>", "");
        tagBody = tagBody.replace("<p>", "");
        tagBody = tagBody.replace("</p>", "");

        /**
         * Add line breaks to body.
         */
        tagBody = "\n" + tagBody;

        /**
         * Build output html.
         */
        output = identifier + startTag + tagBody + endTag;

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
            builder.append(stringObject.substring(start + toReplace.length()));
            return builder.toString();
        }
        return stringObject;
    }

    @Override
    public BodyType getBodyType()
    {
        // The section items come from the macro's rich-text body.
        return BodyType.RICH_TEXT;
    }

    @Override
    public OutputType getOutputType()
    {
        return OutputType.BLOCK;
    }
}
