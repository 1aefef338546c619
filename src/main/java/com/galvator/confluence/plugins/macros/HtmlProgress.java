/*
 * Renders a Confluence block macro as a progress element. Value and max come from parameters, and
 * width and height are folded into the style attribute. execute requests the web resource and gets
 * a license string. It fills id, class, title, custom, value and max placeholders one by one. It
 * then builds a single style attribute only if Width, Height or Style was given.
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

public class HtmlProgress implements Macro {
	
	private MacroService macroService = new MacroService();
	
    private final PageBuilderService pageBuilderService;
    private final LicenseResolver licenseResolver;
    
    @Autowired
    public HtmlProgress(@ComponentImport PageBuilderService pageBuilderService, LicenseResolver
    		licenseResolver) {
        this.pageBuilderService = pageBuilderService;
        this.licenseResolver = licenseResolver;
    } 
    
	@Override
	public String execute(Map<String, String> param, String body, ConversionContext conversionContext) throws MacroExecutionException {
		pageBuilderService.assembler().resources().requireWebResource("com.galvator.confluence.plugins.htmltoolkit:webresources");

		String identifier 	= "\n\n" + "<!-- HTML Toolkit: Progress -->";
		// Attribute order in the output is fixed by this template, not by the order of the
		// replacements below. Value and max come first.
		String startTag		= "\n<progress%value%%max%%id%%class%%style%%title%%custom%>";
		String endTag 		= "\n</progress>\n";

		// Macro parameters
		String tagValue 	= "";
		String tagMax		= "";
		String tagWidth		= "";
		String tagHeight 	= "";
		String tagId 		= "";
		String tagClass 	= "";
		String tagStyle 	= "";
		String tagTitle 	= "";
		String tagCustom 	= "";
		String output 		= "";
		// Set when any of Width, Height or Style is present; it decides whether a style attribute
		// is written.
		boolean buildStyle 	= false;
		
		// Check License
		String expiryFlag = licenseResolver.verifyLicense(conversionContext);
		
		// Assemble Id 
		if (param.get("Id") != null) {
			tagId = macroService.sanitize(param.get("Id"));
			tagId = " id=\"" + tagId.trim() + "\"";
		}
		startTag = startTag.replace("%id%", tagId);
		
		// Assemble Class 
		if (param.get("Class") != null) {
			tagClass = macroService.sanitize(param.get("Class"));
			tagClass = " class=\"" + tagClass.trim() + "\"";
		}
		startTag = startTag.replace("%class%", tagClass);
		
		// Assemble Title 
		if (param.get("Title") != null) {
			tagTitle = macroService.sanitize(param.get("Title"));
			tagTitle = " title=\"" + tagTitle.trim() + "\"";
		}
		startTag = startTag.replace("%title%", tagTitle);

		// Assemble Custom 
		if (param.get("Custom") != null) {
			tagCustom = macroService.sanitizeTags(param.get("Custom"));
			tagCustom = " " + tagCustom.trim();
		}
		startTag = startTag.replace("%custom%", tagCustom);
		
		// Assemble Value 
		if (param.get("Value") != null) {
			tagValue = macroService.sanitize(param.get("Value"));
			tagValue = " value=\"" + tagValue.trim() + "\"";
		}
		startTag = startTag.replace("%value%", tagValue);

		// Assemble Max 
		if (param.get("Max") != null) {
			tagMax = macroService.sanitize(param.get("Max"));
			tagMax = " max=\"" + tagMax.trim() + "\"";
		}
		startTag = startTag.replace("%max%", tagMax);
		
		// Assemble Style
		if (param.get("Width") != null) {
			// Width and Height each become a CSS declaration that already ends in ";".
			tagWidth = macroService.sanitize(param.get("Width"));
			tagWidth = "width:" + tagWidth.trim() + ";";
			buildStyle = true;
		}
		if (param.get("Height") != null) {
			tagHeight = macroService.sanitize(param.get("Height"));
			tagHeight = "height:" + tagHeight.trim() + ";";
			buildStyle = true;
		}
		// Style is sanitized but not trimmed, and it is appended after the width and height
		// declarations.
		if (param.get("Style") != null) {
			tagStyle = macroService.sanitize(param.get("Style"));
			buildStyle = true;
		}
		if (buildStyle) {
			// The order is height, width, then Style. For example, Width "200px" and Height "20px"
			// give style="height:20px;width:200px;".
			startTag = startTag.replace("%style%", " style=\""+tagHeight+tagWidth+tagStyle+"\"");
		} else {
			startTag = startTag.replace("%style%", "");
		}
		
		// There is no body; the element is opened and closed directly, and the license string
		// follows it.
		output = identifier + startTag + endTag;
		
		return (output + expiryFlag);
	}

	@Override
	public BodyType getBodyType() {
		// No body is accepted, so execute ignores its body argument.
		return BodyType.NONE;
	}

	@Override
	public OutputType getOutputType() {
		return OutputType.BLOCK;
	}
}
