/*
 * Renders a body-less Confluence macro that emits an empty script element whose attributes come
 * from macro parameters. execute requires the plugin's web resource and gets a string from the
 * license resolver. It fills five placeholders in the opening tag in a fixed order: async,
 * charset, defer, src, type. The return value is a marker comment, the tag pair and the license
 * string. Async and Defer are flags set by presence alone; Charset, Source and Type pass through
 * MacroService sanitize and are trimmed.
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

public class HtmlScriptExternal implements Macro {

    private final PageBuilderService pageBuilderService;
    private MacroService macroService = new MacroService();
    private final LicenseResolver licenseResolver;

    @Autowired
    public HtmlScriptExternal( @ComponentImport PageBuilderService pageBuilderService, LicenseResolver licenseResolver) {
        this.pageBuilderService = pageBuilderService;
        this.licenseResolver = licenseResolver;
    }

    public String execute(Map<String, String> param, final String body, final ConversionContext conversionContext) throws MacroExecutionException {

        pageBuilderService.assembler().resources().requireWebResource("com.galvator.confluence.plugins.htmltoolkit:webresources");

        String identifier = "\n\n<!-- HTML Toolkit: Script (External) -->";

        // Every %name% placeholder must be replaced on every path, or the literal text would reach
        // the page. Each branch below does this, using an empty string when the parameter is
        // absent.
        String startTag = "\n<script%async%%charset%%defer%%src%%type%>";
        // There is no leading newline here because no body sits between the tags.
        String endTag = "</script>\n";

        String tagCharset = "";
        String tagSrc = "";
        String tagType = "";
        String tagBody = "";
        String output = "";

        Boolean licenseValid = true;
        String expiryFlag = licenseResolver.verifyLicense(conversionContext);

        // Any non-null value turns the flag on, even an empty one; the value itself is ignored.
        if (param.get("Async") != null) {
            startTag = startTag.replace("%async%", " async");
        } else {
            startTag = startTag.replace("%async%", "");
        }

        if (param.get("Charset") != null) {
            tagCharset = macroService.sanitize(param.get("Charset"));
            tagCharset = " charset=\"" + tagCharset.trim() + "\"";
        }
        startTag = startTag.replace("%charset%", tagCharset);


        if (param.get("Defer") != null) {
            startTag = startTag.replace("%defer%", " defer");
        } else {
            startTag = startTag.replace("%defer%", "");
        }

        // Example: with Async set and Source sanitized to a.js, the output is "<script async
        // src="a.js"></script>".
        if (param.get("Source") != null) {
            tagSrc = macroService.sanitize(param.get("Source"));
            tagSrc = " src=\"" + tagSrc.trim() + "\"";
        }
        startTag = startTag.replace("%src%", tagSrc);


        if (param.get("Type") != null) {
            tagType = macroService.sanitize(param.get("Type"));
            tagType = " type=\"" + tagType.trim() + "\"";
        }
        startTag = startTag.replace("%type%", tagType);


        // The license string goes after the closing tag, not inside the element.
        output = identifier + startTag + endTag;

        return output+expiryFlag;

    }

    public BodyType getBodyType() {
        // NONE matches execute, which never reads its body argument.
        return BodyType.NONE;
    }

    public OutputType getOutputType() {
        return OutputType.BLOCK;
    }


}
