/*
 * Renders a Confluence macro that outputs an inline script calling AJS.flag, with its type, title,
 * close mode and body taken from macro parameters and the rich-text body. execute loads the
 * plugin's web resources and fills each %name% token of a fixed script template in the order
 * color, title, close, body. Before the body is inserted, one outer paragraph wrapper is removed
 * with replaceFirst and replaceLast. The string returned by the license resolver is appended after
 * the markup.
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

public class AuiFlag implements Macro {

	private final PageBuilderService pageBuilderService;
	/**
	 * Created directly rather than injected, so each macro instance holds its own helper.
	 */
	private MacroService macroService = new MacroService();
	private final LicenseResolver licenseResolver;

	@Autowired
	public AuiFlag(@ComponentImport PageBuilderService pageBuilderService, LicenseResolver licenseResolver) {
	        this.pageBuilderService = pageBuilderService;
	        this.licenseResolver = licenseResolver;
	}
	
	@Override
	public String execute(final Map<String, String> param, String body,
	    final ConversionContext conversionContext) throws MacroExecutionException 
	{		
		pageBuilderService.assembler().resources().requireWebResource("com.galvator.confluence.plugins.htmltoolkit:webresources");
		
	    String identifier = "\n\n<!-- HTML Toolkit: AUI Flag -->";
	    String tag = "\n<script>var myFlag = AJS.flag({type:'%color%',title:'%title%',close:'%close%',body:'%body%'});</script>\n";
	    String color = "info";
	    String title = "My Flag";
	    String close = "manual";
	    String tagBody = "";
	    String output = "";
	    // Fetched before the markup is built; its result is appended unchanged to the end of the
	    // output.
	    String expiryFlag = licenseResolver.verifyLicense(conversionContext);

	    
      	if(param.get("Color") != null) { color = param.get("Color"); }
        tag = tag.replace("%color%",macroService.sanitizeScript(color));
      	// The title goes through sanitizeTags, then the non-greedy pattern removes every span from
      	// a '<' to the next '>', so 'A <b>B</b>' becomes 'A B'.
      	if(param.get("Title") != null) { 
      		title = macroService.sanitizeTags(param.get("Title")); 
      		title = title.replaceAll("\\<.*?>","");
      	}
        tag = tag.replace("%title%",macroService.sanitizeScript(title));
      	if(param.get("Close") != null) { close = param.get("Close"); }
        tag = tag.replace("%close%",macroService.sanitizeScript(close));
        
     
        // trim() throws a NullPointerException if the body is null.
        body = macroService.sanitizeBody(body.trim());
        // getBytes uses the platform default charset, so the hex text compared below depends on
        // that charset.
        String hexBody = Hex.encodeHexString(body.getBytes());
		// A body whose hex form equals one of these three fixed values is treated as empty, and
		// tagBody stays an empty string; any other body is kept.
		if (!hexBody.equals("3c703ec2a03c2f703e") && !hexBody.equals("3c703ea03c2f703e") && !hexBody.equals("3c703e3c62722f3e3c2f703e")) {
			tagBody = body;
		}
		// Only the first <p> and the last </p> are removed: '<p>Hi</p>' becomes 'Hi', and
		// '<p>a</p><p>b</p>' becomes 'a</p><p>b'.
		tagBody = tagBody.replaceFirst("<p>", "");
		tagBody = replaceLast(tagBody, "</p>", "");

		tag = tag.replace("%body%", macroService.sanitizeScript(tagBody));	
      	
	    output = identifier + tag;
	    System.out.println("Debug: " + output);
	    return output + expiryFlag;
	
	}
	
	/**
	 * Finds the last match with lastIndexOf and rebuilds the string from the text before it, the
	 * replacement and the text after it. ('x</p>y</p>', '</p>', '') gives 'x</p>y'; input without
	 * a match is returned as is.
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
	
	@Override
	public BodyType getBodyType() {
	    return BodyType.RICH_TEXT;
	}
	
	@Override
	public OutputType getOutputType() {
	    return OutputType.BLOCK;
	}
	
}
