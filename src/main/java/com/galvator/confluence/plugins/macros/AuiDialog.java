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
 * Renders a trigger button, an AUI dialog holding the rich-text body, and a script that wires the
 * open and close buttons, with the license flag appended.
 */
public class AuiDialog implements Macro
{
    private final PageBuilderService pageBuilderService;
    private MacroService macroService = new MacroService();
    private final LicenseResolver licenseResolver;

    @Autowired
    public AuiDialog(@ComponentImport PageBuilderService pageBuilderService, LicenseResolver licenseResolver)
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
         * HTML base templates for dialog.
         * Include comments and whitespaces for better HTML human readable code later.
         */
        String identifier = "\n\n\t<!-- HTML Toolkit: AUI Dialog -->";
        // The button id is the dialog id plus "-btn"; the script looks the button up by that exact
        // id.
        String buttonTag = "\n<button %id% class=\"aui-button%buttonColor%\">%buttonTitle%</button>\n";
        String startTag = "\n<section role=\"dialog\" %id% class=\"aui-layer aui-dialog2 aui-dialog2-%size%%dialogWarning%\" aria-hidden=\"true\"><header class=\"aui-dialog2-header\"><h2 class=\"aui-dialog2-header-main\">%dialogTitle%</h2><a class=\"aui-dialog2-header-close\"><span class=\"aui-icon aui-icon-small aui-iconfont-close-dialog\">Close</span></a></header><div class=\"aui-dialog2-content\">\n";
        String endTag = "\n</div><footer class=\"aui-dialog2-footer\"><div class=\"aui-dialog2-footer-actions\"><button id=\"%buttonCloseId%\" class=\"aui-button\">Close</button></div><div class=\"aui-dialog2-footer-hint\">%footer%</div></footer></section>\n";
        // Both "%dialogId%" occurrences are replaced in one call, because String.replace
        // substitutes every match.
        String scriptTag = "\n<script>AJS.$(\"#%buttonId%\").click(function() {\n\tAJS.dialog2(\"#%dialogId%\").show();\n});\nAJS.$(\"#%buttonCloseId%\").click(function(e) {\n\te.preventDefault();\n\tAJS.dialog2(\"#%dialogId%\").hide();\n});\n</script>\n";

        /**
         * Define default button variables using placeholders.
         */
        String dialogId = "dialog-01-" + UUID.randomUUID(); // Define identifier for the dialog, its own on the page.
        String buttonTitle = "Open Dialog"; // Define the default button title.
        String buttonColor = ""; // Define the default button color.

        /**
         * Define default dialog variables using placeholders.
         */
        String dialogTitle = "My Dialog"; // Define the default dialog title.
        String size ="medium";  // Define default size.
        String dialogWarning  = ""; // Define default warning.
        String footer = ""; // Define the default dialog footer.
        String tagBody = "";

        /**
         * Build output html which will be returned to macro.
         */
        String output = "";

        /**
         * Verify the license.
         */
        String expiryFlag = licenseResolver.verifyLicense(conversionContext);

        /**
         * Check parameter "Id".
         */
        if(param.get("Id") != null)
        {
            // A custom id is trimmed everywhere it is used, so the element ids and the script
            // selectors still match; "help" gives "help-btn" and "help-close".
            dialogId = macroService.sanitize(param.get("Id"));
        }

        /**
         * Replace default id within the button, dialog, button-close, and script template.
         */
        buttonTag = buttonTag.replace("%id%", "id=\"" + dialogId.trim() + "-btn\"");
        startTag = startTag.replace("%id%", "id=\"" + dialogId.trim() + "\"");
        endTag = endTag.replace("%buttonCloseId%", dialogId.trim() + "-close");
        scriptTag = scriptTag.replace("%buttonId%", dialogId.trim() + "-btn");
        scriptTag = scriptTag.replace("%dialogId%", dialogId.trim());
        scriptTag = scriptTag.replace("%buttonCloseId%", dialogId.trim() + "-close");


        /**
         * Check parameter "ButtonTitle".
         */
        if(param.get("ButtonTitle") != null)
        {
            buttonTitle = macroService.sanitize(param.get("ButtonTitle"));
        }
        /**
         * Replace default title within the button template.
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
         * Check parameter "Size".
         */
        if(param.get("Size") != null)
        {
            // The size becomes part of a class name, so the default "medium" yields
            // "aui-dialog2-medium".
            size = macroService.sanitize(param.get("Size"));
        }
        /**
         * Replace default size within the dialog template.
         */
        startTag = startTag.replace("%size%", size);


        /**
         * Check parameter "Warning".
         */
        if(param.get("Warning") != null)
        {
            // Only whether "Warning" is present matters, and it adds the warning class to the
            // dialog.
            dialogWarning = " aui-dialog2-warning";
        }
        /**
         * Replace default dialogWarning within the dialog template.
         */
        startTag = startTag.replace("%dialogWarning%", dialogWarning);


        /**
         * Check parameter "DialogTitle".
         */
        if(param.get("DialogTitle") != null)
        {
            dialogTitle = macroService.sanitize(param.get("DialogTitle"));
        }
        /**
         * Replace default title within the dialog template.
         */
        startTag = startTag.replace("%dialogTitle%", dialogTitle.trim());


        /**
         * Check parameter "Footer".
         */
        if(param.get("Footer") != null)
        {
            footer = macroService.sanitize(param.get("Footer"));
        }
        /**
         * Replace default footer within the dialog template.
         */
        endTag = endTag.replace("%footer%", footer.trim());


        /**
         * Sanitize the trimmed body.
         */
        body = macroService.sanitizeBody(body.trim());


        /**
         * Check if body is an empty string (paragraph).
         * If there is no paragraph in the rich text, clear the content.
         * The hex encoded body is compared against paragraphs holding only a non-breaking space or a line break.
         */
        final String hexBody = Hex.encodeHexString(body.getBytes());
        // The comparison is byte-exact on the sanitized, trimmed body, so any other content, even
        // extra spaces inside the paragraph, is kept as it is.
        if (hexBody.equals("3c703ec2a03c2f703e") || hexBody.equals("3c703ea03c2f703e") || hexBody.equals("3c703e3c62722f3e3c2f703e")) {
            tagBody = "";
        } else {
            tagBody = body;
        }
        /**
         * Add line breaks to body.
         */
        tagBody = "\n" + tagBody;

        /**
         * Build html output with start tag, body and end tag.
         */
        output = identifier + buttonTag + startTag + tagBody + endTag + scriptTag;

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
        // The dialog content comes from the macro's rich-text body.
        return BodyType.RICH_TEXT;
    }

    @Override
    public OutputType getOutputType()
    {
        // Output is rendered as a block element.
        return OutputType.BLOCK;
    }

}
