/*
 * Renders a Confluence block macro as an HTML map element that wraps the macro body. execute
 * requests the web resource and gets a license string. It then sets the name attribute from the
 * Name parameter or a default. The body is sanitized, blanked if it matches one of three fixed
 * encodings, and always stripped of its first "<p>" and last "</p>" before being placed between
 * the map tags.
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

public class HtmlMap implements Macro {

	private MacroService macroService = new MacroService();
	
    private final PageBuilderService pageBuilderService;
    private final LicenseResolver licenseResolver;
    
    @Autowired
    public HtmlMap(@ComponentImport PageBuilderService pageBuilderService, LicenseResolver
    		licenseResolver) {
        this.pageBuilderService = pageBuilderService;
        this.licenseResolver = licenseResolver;
    } 

	@Override
	public String execute(Map<String, String> param, String body, ConversionContext conversionContext) throws MacroExecutionException {
		pageBuilderService.assembler().resources().requireWebResource("com.galvator.confluence.plugins.htmltoolkit:webresources");

		String identifier 	= "\n\n" + "<!-- HTML Toolkit: Map -->";
		String startTag		= "\n<map %name%>\n";
		String endTag 		= "\n</map>\n";

		// Macro parameters
		String tagName 		= "myMap";
		String tagBody 		= "";
		String output 		= "";
		
		// Check License
		String expiryFlag = licenseResolver.verifyLicense(conversionContext);
		
		// Assemble Name 
		if (param.get("Name") != null) {
			tagName = macroService.sanitize(param.get("Name"));
		}
		// Unlike the other macros, this template has a literal space before the placeholder, so
		// the attribute needs no leading space of its own.
		startTag = startTag.replace("%name%", "name=\"" + tagName.trim() + "\"");

		// Assemble Body
		body = macroService.sanitizeBody(body.trim());
		// Treat a body that is only an empty paragraph as empty.
		// 3c703ec2a03c2f703e 		= (hex) <p>&nbsp;</p> (UTF-8)
		// 3c703ea03c2f703e			= (hex) <p>&nbsp;</p> (ISO-8859-1)
		// 3c703e3c62722f3e3c2f703e = (hex) <p><br/></p>
		String hexEncoded = Hex.encodeHexString(body.getBytes());
		// Hex-encodes the platform-default-charset bytes and compares them with the listed
		// encodings. Only a non-matching body is kept.
		if (!hexEncoded.equals("3c703ec2a03c2f703e")
			&& !hexEncoded.equals("3c703ea03c2f703e")
			&& !hexEncoded.equals("3c703e3c62722f3e3c2f703e")) {
			tagBody = body;
		}
		// Stripping here is unconditional, with no parameter involved. A body with no paragraph
		// tags passes through unchanged.
		tagBody = tagBody.replaceFirst("<p>", "");
		tagBody = replaceLast(tagBody, "</p>", "");
		tagBody = "\n" + tagBody;
	
		output = identifier + startTag + tagBody + endTag;
		
		return (output + expiryFlag);
	}

	/**
	 * Replaces only the last literal match, or returns the string as is when there is none.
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
		// A rich-text body is what the paragraph wrapper stripped above comes from.
		return BodyType.RICH_TEXT;
	}

	@Override
	public OutputType getOutputType() {
		return OutputType.BLOCK;
	}
}
