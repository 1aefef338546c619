/*
 * Renders a Confluence block macro as a div element. The div's id, class, style, title and extra
 * attributes come from the macro parameters, and its content is the macro body. execute first
 * requests the plugin web resource and gets a string from the license resolver. It then fills each
 * placeholder in a tag template, either with a built attribute or with an empty string when the
 * parameter is absent. The body is sanitized, blanked if it matches one of three fixed encodings,
 * and optionally unwrapped from its outer paragraph; the license string goes after the closing
 * tag.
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

public class HtmlHtml implements Macro {

	private MacroService macroService = new MacroService();
	
    private final PageBuilderService pageBuilderService;
    private final LicenseResolver licenseResolver;
    
    @Autowired
    public HtmlHtml(@ComponentImport PageBuilderService pageBuilderService, LicenseResolver
    		licenseResolver) {
        this.pageBuilderService = pageBuilderService;
        this.licenseResolver = licenseResolver;
    } 
    
	@Override
	public String execute(Map<String, String> param, String body, ConversionContext conversionContext) throws MacroExecutionException {
		pageBuilderService.assembler().resources().requireWebResource("com.galvator.confluence.plugins.htmltoolkit:webresources");

		String identifier 	= "\n\n" + "<!-- HTML Toolkit: Html -->";
		// Each placeholder occurs once and is replaced below. For example, Id "intro" alone yields
		// "\n<div id=\"intro\">".
		String startTag		= "\n<div%id%%class%%style%%title%%custom%>";
		String endTag 		= "\n</div>\n";

		// Macro parameters
		String tagId 		= "";
		String tagClass 	= "";
		String tagStyle 	= "";
		String tagTitle 	= "";
		String tagCustom 	= "";
		String tagBody 		= "";
		String output 		= "";
		
		// Check License
		String expiryFlag = licenseResolver.verifyLicense(conversionContext);
		
		// Assemble Id 
		if (param.get("Id") != null) {
			tagId = macroService.sanitize(param.get("Id"));
			// Trimming happens after sanitize. The leading space separates this attribute from the
			// tag name or from the attribute before it.
			tagId = " id=\"" + tagId.trim() + "\"";
		}
		startTag = startTag.replace("%id%", tagId);
		
		// Assemble Class 
		if (param.get("Class") != null) {
			tagClass = macroService.sanitize(param.get("Class"));
			tagClass = " class=\"" + tagClass.trim() + "\"";
		}
		startTag = startTag.replace("%class%", tagClass);
		
		// Assemble Style 
		if (param.get("Style") != null) {
			tagStyle = macroService.sanitize(param.get("Style"));
			tagStyle = " style=\"" + tagStyle.trim() + "\"";
		}
		startTag = startTag.replace("%style%", tagStyle);

		// Assemble Title 
		if (param.get("Title") != null) {
			tagTitle = macroService.sanitize(param.get("Title"));
			tagTitle = " title=\"" + tagTitle.trim() + "\"";
		}
		startTag = startTag.replace("%title%", tagTitle);

		// Assemble Custom 
		if (param.get("Custom") != null) {
			tagCustom = macroService.sanitizeTags(param.get("Custom"));
			// Custom goes through sanitizeTags instead of sanitize. It is not wrapped in a name
			// and quotes; only a leading space is added.
			tagCustom = " " + tagCustom.trim();
		}
		startTag = startTag.replace("%custom%", tagCustom);

		// Assemble Body
		body = macroService.sanitizeBody(body.trim());
		// Treat a body that is only an empty paragraph as empty.
		// 3c703ec2a03c2f703e 		= (hex) <p>&nbsp;</p> (UTF-8)
		// 3c703ea03c2f703e			= (hex) <p>&nbsp;</p> (ISO-8859-1)
		// 3c703e3c62722f3e3c2f703e = (hex) <p><br/></p>
		String hexEncoded = Hex.encodeHexString(body.getBytes());
		// Hex-encodes the bytes from getBytes, which uses the platform default charset, and
		// compares them with the three encodings listed above. Only a body that matches none of
		// them is kept; otherwise tagBody stays empty.
		if (!hexEncoded.equals("3c703ec2a03c2f703e")
			&& !hexEncoded.equals("3c703ea03c2f703e")
			&& !hexEncoded.equals("3c703e3c62722f3e3c2f703e")) {
			tagBody = body;
		}
		// Only the presence of StripPWrap matters, not its value. The first "<p>" and the last
		// "</p>" are removed, so "<p>a</p><p>b</p>" becomes "a</p><p>b".
		if (param.get("StripPWrap") != null) {
			tagBody = tagBody.replaceFirst("<p>", "");
			tagBody = replaceLast(tagBody, "</p>", "");
		}
		tagBody = "\n" + tagBody;
	
		output = identifier + startTag + tagBody + endTag;
		
		// The license string is placed after the closing div, outside the element.
		return (output + expiryFlag);
	}

	/**
	 * Replaces only the last literal occurrence and returns the input unchanged when it is absent.
	 * For example, ("x</p>y</p>", "</p>", "") gives "x</p>y".
	 */
	private String replaceLast(String stringObject, String toReplace, String replaceWith) {
		
	    int start = stringObject.lastIndexOf( toReplace );
	    if ( start >= 0 ) {
	        final StringBuilder builder = new StringBuilder();
	        builder.append( stringObject.substring( 0, start ) );
	        builder.append( replaceWith );
	        builder.append( stringObject.substring( start + toReplace.length() ) );
	        return builder.toString();
	    }
	    return stringObject;
	}

	@Override
	public BodyType getBodyType() {
		// Declares a plain-text body, which is the body execute sanitizes and wraps.
		return BodyType.PLAIN_TEXT;
	}

	@Override
	public OutputType getOutputType() {
		return OutputType.BLOCK;
	}
}
