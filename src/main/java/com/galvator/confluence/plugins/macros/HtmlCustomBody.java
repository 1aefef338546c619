/*
 * Builds a custom element the way HtmlCustom does, but puts the macro's rich-text body between the
 * tags. Tag name, id, class, style, title and custom placeholders are filled from the parameters.
 * The body is then sanitized, blanked when it matches one of three fixed byte patterns, and
 * optionally stripped of its paragraph wrapper and of all tags. The result is the comment, start
 * tag, body, end tag and license flag.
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

import org.apache.commons.codec.binary.Hex;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * This is the implementation class for the HTML Custom (body) element macro.
 */
public class HtmlCustomBody implements Macro {

    private final PageBuilderService pageBuilderService;

    private MacroService macroService = new MacroService();

    private final LicenseResolver licenseResolver;


    /**
     * Constructor
     * @param pageBuilderService used to require the correct resources only when this macro is used on the current page
     * @param licenseResolver helper class to check for valid license
     */
    @Autowired
    public HtmlCustomBody(@ComponentImport PageBuilderService pageBuilderService, LicenseResolver licenseResolver) {
        this.pageBuilderService = pageBuilderService;
        this.licenseResolver = licenseResolver;
    }

    @Override
    public String execute(Map<String,String> param, String body, ConversionContext conversionContext) throws MacroExecutionException {

        pageBuilderService.assembler().resources().requireWebResource("com.galvator.confluence.plugins.htmltoolkit:webresources");

        String output,
                identifier = "\n\n<!-- HTML Toolkit: Custom Body -->",
                startTag = "\n<%tag%%id%%class%%style%%title%%custom%>",
                endTag = "\n</%tag%>\n",
                tagName = "div",
                tagId = "",
                tagClass = "",
                tagStyle = "",
                tagTitle = "",
                tagCustom = "",
                tagBody = "";

        String expiryFlag = licenseResolver.verifyLicense(conversionContext);

        // One sanitized, trimmed name serves both the start and end tags, so they always match;
        // the default is div.
        if( param.get("Tag") != null ) {
            tagName = macroService.sanitize(param.get("Tag"));
            tagName = tagName.trim();
        }
        startTag = startTag.replace("%tag%", tagName);
        endTag = endTag.replace("%tag%", tagName);

        if( param.get("Id") != null ) {
            tagId = macroService.sanitize(param.get("Id"));
            tagId = " id=\"" + tagId.trim() + "\"";
        }
        startTag = startTag.replace("%id%", tagId);

        if( param.get("Class") != null ) {
            tagClass = macroService.sanitize(param.get("Class"));
            tagClass = " class=\"" + tagClass.trim() + "\"";
        }
        startTag = startTag.replace("%class%", tagClass);

        // Marker adds a red border whenever it is present. A semicolon is inserted only if the raw
        // Style does not already end with one, so "color:red" becomes "color:red;border:1px solid
        // #ff0000;".
        if( param.get("Style") != null ) {
            tagStyle = macroService.sanitize(param.get("Style"));
            if( param.get("Marker") != null ) {
                tagStyle += (param.get("Style").trim().endsWith(";") ? "" : ";") + "border:1px solid #ff0000;";
            }
            tagStyle = " style=\"" + tagStyle.trim() + "\"";
        } else {
            if( param.get("Marker") != null ) {
                tagStyle += "border:1px solid #ff0000;";
            }
            tagStyle = " style=\"" + tagStyle.trim() + "\"";
        }
        startTag = startTag.replace("%style%", tagStyle);

        if( param.get("Title") != null ) {
            tagTitle = macroService.sanitize(param.get("Title"));
            tagTitle = " title=\"" + tagTitle.trim() + "\"";
        }
        startTag = startTag.replace("%title%", tagTitle);

        // Custom goes through sanitizeTags and is inserted unquoted after one space.
        if( param.get("Custom") != null ) {
            tagCustom = macroService.sanitizeTags(param.get("Custom"));
            tagCustom = " " + tagCustom.trim();
        }
        startTag = startTag.replace("%custom%", tagCustom);

        // Requires a non-null body, since trim runs first.
        body = macroService.sanitizeBody(body.trim());

        // A body that is only an empty paragraph counts as empty
        String hexBody = Hex.encodeHexString(body.getBytes());
        // The whole body, hex-encoded with the platform default charset, must equal one of the
        // three values exactly to be blanked.
        if( hexBody.equals("3c703ec2a03c2f703e") || hexBody.equals("3c703ea03c2f703e") || hexBody.equals("3c703e3c62722f3e3c2f703e")) {
            body = "";
        }

        tagBody = body;
        // Only presence matters. The first <p> and last </p> go, so "<p>a</p><p>b</p>" becomes
        // "a</p><p>b".
        if( param.get("StripPWrap") != null ) {
            tagBody = tagBody.replaceFirst("<p>", "");
            tagBody = replaceLast(tagBody, "</p>", "");
        }
        // Runs after the paragraph strip and removes every run from a < to the nearest following
        // >, so "<b>x</b>" becomes "x".
        if( param.get("StripTags") != null ) {
            tagBody = tagBody.replaceAll("\\<.*?>","");
        }
        tagBody = "\n"+tagBody;

        output = identifier + startTag + tagBody + endTag;

        return output + expiryFlag;
    }

    /**
     * Replaces only the last literal occurrence, found with lastIndexOf, and returns the input
     * unchanged when there is none.
     */
    private String replaceLast(String stringObject, String toReplace, String replaceWith) {

        int start = stringObject.lastIndexOf(toReplace);
        if(start >= 0) {
            StringBuilder builder = new StringBuilder();
            builder.append(stringObject.substring(0, start));
            builder.append(replaceWith);
            builder.append(stringObject.substring(start + toReplace.length()));

            return builder.toString();
        } else {
            return stringObject;
        }
    }

    @Override
    public BodyType getBodyType() {
        // The body is rich text, so it can hold the paragraph tags and other markup that
        // StripPWrap and StripTags remove.
        return BodyType.RICH_TEXT;
    }

    @Override
    public OutputType getOutputType() {
        return OutputType.BLOCK;
    }
}
