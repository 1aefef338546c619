/*
 * Renders a blockquote around the macro's rich-text body. execute requires the toolkit web
 * resource, gets a license flag and builds the start tag by filling attribute placeholders from
 * the parameters. It then sanitizes the body, blanks it when the body matches one of three fixed
 * byte patterns, and optionally strips its outer paragraph wrapper with replaceLast. The result is
 * the comment, start tag, body, end tag and flag, in that order.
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
 * This is the implementation class for the HTML Blockquote macro.
 */
public class HtmlBlockquote implements Macro {

    private final PageBuilderService pageBuilderService;

    private MacroService macroService = new MacroService();

    private final LicenseResolver licenseResolver;


    /**
     * Constructor
     * @param pageBuilderService used to require the correct resources only when this macro is used on the current page
     * @param licenseResolver helper class to check for valid license
     */
    @Autowired
    public HtmlBlockquote(@ComponentImport PageBuilderService pageBuilderService, LicenseResolver licenseResolver) {
        this.pageBuilderService = pageBuilderService;
        this.licenseResolver = licenseResolver;
    }

    @Override
    public String execute(Map<String,String> param, String body, ConversionContext conversionContext) throws MacroExecutionException {

        pageBuilderService.assembler().resources().requireWebResource("com.galvator.confluence.plugins.htmltoolkit:webresources");

        String output,
                identifier = "\n\n<!-- HTML Toolkit: Blockquote -->",
                startTag = "\n<blockquote%cite%%id%%class%%style%%title%%custom%>",
                endTag = "\n</blockquote>\n",
                tagCite = "",
                tagId = "",
                tagClass = "",
                tagStyle = "",
                tagTitle = "",
                tagCustom = "",
                tagBody = "",
                design = "";

        String expiryFlag = licenseResolver.verifyLicense(conversionContext);

        // Cite and Id are sanitized and quoted without trimming.
        if( param.get("Cite") != null ) {
            tagCite = macroService.sanitize(param.get("Cite"));
            tagCite = " cite=\"" + tagCite + "\"";
        }
        startTag = startTag.replace("%cite%", tagCite);

        if( param.get("Id") != null ) {
            tagId = macroService.sanitize(param.get("Id"));
            tagId = " id=\"" + tagId + "\"";
        }
        startTag = startTag.replace("%id%", tagId);

        // Design only selects one of three fixed class lists. Its raw value is compared but never
        // written out, and an unknown value adds no class.
        if( param.get("Design") != null ) {
            design = param.get("Design");
            if( design.equals("Blue") ) {
                tagClass += "hat-bqu";
            } else if( design.equals("Blue Rounded") ) {
                tagClass += "hat-bqu hat-bqu-bordered";
            } else if( design.equals("Dark") ) {
                tagClass += "hat-bqu hat-bqu-dark";
            }
        }

        // The design variable is reused to hold the sanitized Class value, which is appended after
        // any design classes with one space between; Design "Dark" and Class " note " give
        // class="hat-bqu hat-bqu-dark note".
        if( param.get("Class") != null ) {
            design = macroService.sanitize(param.get("Class"));
            if( !tagClass.equals("") ) {
                tagClass += " " + design.trim();
            } else {
                tagClass += design.trim();
            }
        }
        // The class attribute is written only when a design or a non-blank Class supplied
        // something; otherwise the placeholder becomes empty.
        if( !tagClass.equals("") ) {
            tagClass = " class=\"" + tagClass.trim() + "\"";
        }
        startTag = startTag.replace("%class%", tagClass);

        if( param.get("Style") != null ) {
            tagStyle = macroService.sanitize(param.get("Style"));
            tagStyle = " style=\"" + tagStyle.trim() + "\"";
        }
        startTag = startTag.replace("%style%", tagStyle);

        if( param.get("Title") != null ) {
            tagTitle = macroService.sanitize(param.get("Title"));
            tagTitle = " title=\"" + tagTitle.trim() + "\"";
        }
        startTag = startTag.replace("%title%", tagTitle);

        // Custom is cleaned with sanitizeTags instead of sanitize and is inserted unquoted after
        // one space, so its text lands directly in the tag's attribute list.
        if( param.get("Custom") != null ) {
            tagCustom = macroService.sanitizeTags(param.get("Custom"));
            tagCustom = " " + tagCustom.trim();
        }
        startTag = startTag.replace("%custom%", tagCustom);

        // The body is trimmed before sanitizing, and trim would throw on null, so a body must be
        // passed.
        body = macroService.sanitizeBody(body.trim());

        // A body that is only an empty paragraph counts as empty
        String hexBody = Hex.encodeHexString(body.getBytes());
        // The whole body is hex-encoded with the platform default charset and compared against
        // three fixed values. Anything else, including those patterns with surrounding text, is
        // kept.
        if( hexBody.equals("3c703ec2a03c2f703e") || hexBody.equals("3c703ea03c2f703e") || hexBody.equals("3c703e3c62722f3e3c2f703e")) {
            body = "";
        }

        tagBody = body;
        // Only the presence of StripPWrap matters. The first <p> and the last </p> are removed, so
        // "<p>a</p><p>b</p>" becomes "a</p><p>b".
        if( param.get("StripPWrap") != null ) {
            tagBody = tagBody.replaceFirst("<p>", "");
            tagBody = replaceLast(tagBody, "</p>", "");
        }
        tagBody = "\n"+tagBody;

        output = identifier + startTag + tagBody + endTag;

        return output + expiryFlag;
    }

    /**
     * Swaps only the last occurrence of toReplace, found with lastIndexOf, and returns the input
     * unchanged when there is none. Unlike replaceFirst, the search string is literal, not a
     * regular expression.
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
        // The body is rich text, so it can hold the paragraph tags that the empty check and
        // StripPWrap look for.
        return BodyType.RICH_TEXT;
    }

    @Override
    public OutputType getOutputType() {
        return OutputType.BLOCK;
    }
}
