/*
 * Renders a body-less macro that outputs an AUI-style lozenge span whose text, color class and
 * extra class come from sanitized macro parameters or defaults. execute loads the plugin's web
 * resources, fills the span template token by token, and appends the license resolver's string. A
 * Style value of "outline" is mapped to a subtle class before insertion.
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

public class AuiLozenge implements Macro {

	private final PageBuilderService pageBuilderService;
	private MacroService macroService = new MacroService();
	private final LicenseResolver licenseResolver;

	@Autowired
	public AuiLozenge(@ComponentImport PageBuilderService pageBuilderService, LicenseResolver licenseResolver) {
	        this.pageBuilderService = pageBuilderService;
	        this.licenseResolver = licenseResolver;
	}
	
	public String execute(final Map<String, String> param, final String body,
	    final ConversionContext conversionContext) throws MacroExecutionException {		
		
		pageBuilderService.assembler().resources().requireWebResource("com.galvator.confluence.plugins.htmltoolkit:webresources");
		
	    String identifier = "\n<!-- HTML Toolkit: AUI Lozenge -->";
	    // The %style% token sits inside the class attribute, so with no Style parameter the class
	    // value ends in a trailing space.
	    String tag = "\n<span class=\"hat-aui-lozenge hat-aui-lozenge-%color% %style%\">%text%</span>\n";
	    String text = "My Lozenge";
	    String color = "default";
	    String style = "";
	    String output = "";
	    String expiryFlag = licenseResolver.verifyLicense(conversionContext);
	    

      	if(param.get("Text") != null) { 
      		text = macroService.sanitize(param.get("Text")); 
      		// The text is trimmed after sanitizing, so surrounding spaces never reach the lozenge.
      		text = text.trim();
          	}
        tag = tag.replace("%text%",text);

	    
      	if(param.get("Color") != null) { color = macroService.sanitize(param.get("Color")); }
        tag = tag.replace("%color%",color);
        
      	if(param.get("Style") != null) { 
		    style = macroService.sanitize(param.get("Style"));
		    // Only the exact, case-sensitive value "outline" maps to hat-aui-lozenge-subtle; any
		    // other sanitized value is put into the class attribute as given.
		    if (style.equals("outline")) {
		    	style = "hat-aui-lozenge-subtle";
		    }
        	}
        tag = tag.replace("%style%",style);
	    
	    output = identifier + tag;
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
