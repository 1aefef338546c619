/*
 * Renders a Confluence macro that wraps its plain-text body in an HTML script element. execute
 * first requires the plugin's web resource and gets a string from the license resolver. It then
 * builds the opening tag from the optional Type parameter and cleans up the body. The result is a
 * marker comment, then the tag pair around the body, then the license string. replaceLast is the
 * only helper, used to drop a closing paragraph tag.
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

public class HtmlScript implements Macro {

    private final PageBuilderService pageBuilderService;
    /**
     * Created by each instance rather than injected; here it is used only for the Type attribute.
     */
    private MacroService macroService = new MacroService();
    private final LicenseResolver licenseResolver;

    @Autowired
    public HtmlScript( @ComponentImport PageBuilderService pageBuilderService, LicenseResolver licenseResolver) {
        this.pageBuilderService = pageBuilderService;
        this.licenseResolver = licenseResolver;
        
        
    }

    public String execute(Map<String, String> param, String body, final ConversionContext conversionContext) throws MacroExecutionException {

        pageBuilderService.assembler().resources().requireWebResource("com.galvator.confluence.plugins.htmltoolkit:webresources");

        String identifier = "\n\n<!-- HTML Toolkit: Script -->";

        String startTag = "\n<script%type%>";
        String endTag = "\n</script>\n";

        String tagType = "";
        String tagBody = "";
        String output = "";

        Boolean licenseValid = true;
        // The returned string is appended after the closing script tag, so whatever it holds lands
        // outside the element.
        String expiryFlag = licenseResolver.verifyLicense(conversionContext);

        // An absent Type leaves tagType empty, so the %type% placeholder is still replaced and the
        // tag comes out as a bare "<script>".
        if (param.get("Type") != null) {
            tagType = macroService.sanitize(param.get("Type"));
            tagType = " type=\"" + tagType.trim() + "\"";
        }
        startTag = startTag.replace("%type%", tagType);

        String hexBody="";
        // body must be non-null, or trim throws. The trimmed text feeds both the hex test and the
        // output.
        body = body.trim();
        // getBytes() uses the platform default charset, so the hex string, and whether it matches
        // below, depends on that charset.
        hexBody=Hex.encodeHexString(body.getBytes());
        // If the body's hex equals any of these three fixed values, tagBody stays empty and the
        // element is emitted with no content.
        if ( !hexBody.equals("3c703ec2a03c2f703e") && !hexBody.equals("3c703ea03c2f703e") && !hexBody.equals("3c703e3c62722f3e3c2f703e") ){
            tagBody=body;
        }

        // The body is unwrapped only when it both starts with <p> and ends with </p>; for
        // "<p>a</p><p>b</p>" the result is "a</p><p>b".
        if (tagBody.startsWith("<p>") && tagBody.endsWith("</p>")) {
            tagBody = tagBody.replaceFirst("<p>", "");
            tagBody = replaceLast(tagBody, "</p>", "");
        }
        tagBody="\n"+tagBody;


        output = identifier + startTag + tagBody + endTag;

        return output+expiryFlag;

    }

    /**
     * Only the final occurrence is replaced: "x</p>y</p>" becomes "x</p>y". If toReplace is
     * absent, including on an empty string, the input is returned unchanged.
     */
    private String replaceLast(String stringObject, String toReplace, String replaceWith) {
        int start = stringObject.lastIndexOf(toReplace);
        if (start >= 0) {
            StringBuilder builder = new StringBuilder();
            builder.append(stringObject.substring(0, start));
            builder.append(replaceWith);
            builder.append(stringObject.substring(start + toReplace.length()));

            return builder.toString();
        } else {
            return stringObject;
        }
    }

    public BodyType getBodyType() {
        return BodyType.PLAIN_TEXT;
    }

    public OutputType getOutputType() {
        return OutputType.BLOCK;
    }


}
