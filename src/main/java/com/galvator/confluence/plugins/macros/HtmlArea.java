/*
 * Renders an HTML area element that has no body. execute first requires the toolkit web resource
 * and asks the license resolver for a flag. It then fills each attribute placeholder in the start
 * tag from the macro parameters, one after another, and returns a marker comment, the tag and the
 * flag. Every placeholder is replaced exactly once, with either an attribute or an empty string,
 * so no placeholder text reaches the page.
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

/**
 * This is the implementation class for the HTML Area element macro.
 */
public class HtmlArea implements Macro {

    private final PageBuilderService pageBuilderService;

    /**
     * Created by the class itself rather than injected, and used only to sanitize each parameter
     * before it goes into an attribute.
     */
    private MacroService macroService = new MacroService();

    private final LicenseResolver licenseResolver;


    /**
     * Constructor
     * @param pageBuilderService used to require the correct resources only when this macro is used on the current page
     * @param licenseResolver helper class to check for valid license
     */
    @Autowired
    public HtmlArea(@ComponentImport PageBuilderService pageBuilderService, LicenseResolver licenseResolver) {
        this.pageBuilderService = pageBuilderService;
        this.licenseResolver = licenseResolver;
    }

    @Override
    public String execute(Map<String,String> param, String body, ConversionContext conversionContext) throws MacroExecutionException {

        // Runs on every call, before any parameter is read, so the toolkit resources are requested
        // for the page even when the area has no attributes.
        pageBuilderService.assembler().resources().requireWebResource("com.galvator.confluence.plugins.htmltoolkit:webresources");

        String output,
                identifier = "\n\n<!-- HTML Toolkit: Area -->",
                startTag = "\n<area%shape%%coords%%href%%rel%%target%%title% data-hat-name=\"hat-area\">",
                endTag = "\n",
                tagShape = "rect",
                tagCoords = "",
                tagHref = "",
                tagRel = "",
                tagTarget = "",
                tagTitle = "";

        // The returned string is appended unchanged after the markup.
        String expiryFlag = licenseResolver.verifyLicense(conversionContext);

        if( param.get("Shape") != null ) {
            tagShape = macroService.sanitize(param.get("Shape"));
        }
        // Maps three labels case-sensitively: Circle becomes circle, Polygon becomes poly and
        // Rectangle becomes rect. An absent Shape keeps the default rect, and any other value
        // passes through as sanitized.
        if( tagShape.equals("Circle") ) {
            tagShape = "circle";
        } else if( tagShape.equals("Polygon") ) {
            tagShape = "poly";
        } else if( tagShape.equals("Rectangle") ) {
            tagShape =  "rect";
        }
        startTag = startTag.replace("%shape%", " shape=\"" + tagShape + "\"");

        if( param.get("Coords") != null ) {
            tagCoords = macroService.sanitize(param.get("Coords"));
            // Only the value is trimmed, and the leading space separates this attribute from the
            // previous one; a sanitized value of " 0,0,10,10 " gives coords="0,0,10,10".
            tagCoords = " coords=\"" + tagCoords.trim() + "\"";
        }
        startTag = startTag.replace("%coords%", tagCoords);

        if( param.get("Href") != null ) {
            tagHref = macroService.sanitize(param.get("Href"));
            tagHref = " href=\"" + tagHref.trim() + "\"";
        }
        startTag = startTag.replace("%href%", tagHref);

        if( param.get("Rel") != null ) {
            tagRel = macroService.sanitize(param.get("Rel"));
            tagRel = " rel=\"" + tagRel.trim() + "\"";
        }
        startTag = startTag.replace("%rel%", tagRel);

        if( param.get("Target") != null ) {
            tagTarget = macroService.sanitize(param.get("Target"));
            // An underscore is put before the value, so Target "blank" yields target="_blank".
            tagTarget = " target=\"_" + tagTarget.trim() + "\"";
        }
        startTag = startTag.replace("%target%", tagTarget);

        if( param.get("Title") != null ) {
            tagTitle = macroService.sanitize(param.get("Title"));
            tagTitle = " title=\"" + tagTitle.trim() + "\"";
        }
        startTag = startTag.replace("%title%", tagTitle);

        output = identifier + startTag + endTag;

        // With only Shape "Circle" the result is the comment, a newline, <area shape="circle"
        // data-hat-name="hat-area">, another newline and then the flag.
        return output + expiryFlag;
    }

    @Override
    public BodyType getBodyType() {
        return BodyType.NONE;
    }

    @Override
    public OutputType getOutputType() {
        return OutputType.BLOCK;
    }
}
