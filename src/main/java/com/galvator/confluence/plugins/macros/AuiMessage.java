/*
 * Renders a rich-text macro that wraps its body in an AUI message div, with color, closeable,
 * fadeout, inline style and title paragraph chosen from macro parameters. execute loads the
 * plugin's web resources, fills the opening-tag template token by token, then appends the
 * processed body, the closing tag and the license resolver's string. Unlike the flag and address
 * macros, the body keeps its paragraph tags.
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

public class AuiMessage implements Macro {

	private final PageBuilderService pageBuilderService;
	private MacroService macroService = new MacroService();
	private final LicenseResolver licenseResolver;

	@Autowired
	public AuiMessage(@ComponentImport PageBuilderService pageBuilderService, LicenseResolver licenseResolver) {
	        this.pageBuilderService = pageBuilderService;
	        this.licenseResolver = licenseResolver;
	}
	
	@Override
	public String execute(final Map<String, String> param, String body,
	    final ConversionContext conversionContext) throws MacroExecutionException 
	{		
		pageBuilderService.assembler().resources().requireWebResource("com.galvator.confluence.plugins.htmltoolkit:webresources");
		
	    String identifier = "\n\n<!-- HTML Toolkit: AUI Message -->";
	    // The title paragraph is placed directly inside the opening div, ahead of the body.
	    String startTag = "\n<div class=\"aui-message aui-message-%color%%closeable%%fadeout%\"%style%>%title%\n";
	    String endTag = "\n</div>\n\n";
	    String color = "info";
	    String closeable = "";
	    String fadeout = "";
	    String style = "";
	    String title = "\n\t<p class=\"title\">My Message</p>\n";
	    String tagBody = "";
	    String output = "";
	    String expiryFlag = licenseResolver.verifyLicense(conversionContext);
	    
	    
      	// A Title value is sanitized and trimmed, then wrapped in its own title paragraph; without
      	// one, the default "My Message" paragraph is used.
      	if(param.get("Title") != null) { 
      		title = macroService.sanitize(param.get("Title")); 
      		title = "\n\t<p class=\"title\">" + title.trim() + "</p>\n";
        	}
        startTag = startTag.replace("%title%",title);
        
      	if(param.get("Color") != null) { color = macroService.sanitize(param.get("Color")); }
      	startTag = startTag.replace("%color%",color);
        
		// Closeable and Fadeout act as switches: any non-null value, even "false", adds the class,
		// and only a missing key leaves it out.
		if(param.get("Closeable") != null) { closeable = " closeable"; }
		startTag = startTag.replace("%closeable%",closeable);
		
		if(param.get("Fadeout") != null) { fadeout = " fadeout"; }
		startTag = startTag.replace("%fadeout%",fadeout);
		
      	if(param.get("Style") != null) { 
      		style = macroService.sanitize(param.get("Style")); 
        	// Unlike the title, the style value is not trimmed before it is quoted.
        	style = " style=\"" + style + "\"";
	     	}
       	startTag = startTag.replace("%style%",style);
						        
       	
        // trim() throws a NullPointerException if the body is null.
        body = macroService.sanitizeBody(body.trim());
        String hexBody = Hex.encodeHexString(body.getBytes());
		// A body whose hex form matches one of these three fixed values is treated as empty;
		// otherwise it is used as is.
		if (!hexBody.equals("3c703ec2a03c2f703e") && !hexBody.equals("3c703ea03c2f703e") && !hexBody.equals("3c703e3c62722f3e3c2f703e")) {
			tagBody = body;
		}
		// The leading newline puts the body on its own line below the title paragraph.
		tagBody = "\n" + tagBody;
		
	    output = identifier + startTag + tagBody + endTag;
	    return output + expiryFlag;
	
	}
	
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
