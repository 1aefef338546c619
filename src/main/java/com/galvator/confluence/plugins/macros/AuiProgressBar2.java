/*
 * Renders a body-less macro that outputs an aui-progressbar element with id, value, max, an
 * optional indeterminate attribute and a width style, all taken from sanitized parameters or
 * defaults. execute loads the plugin's web resources, fills each token of the element template in
 * turn, and appends the license resolver's string after the markup.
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

public class AuiProgressBar2 implements Macro {

	private final PageBuilderService pageBuilderService;
	private MacroService macroService = new MacroService();
	private final LicenseResolver licenseResolver;

	@Autowired
	public AuiProgressBar2(@ComponentImport PageBuilderService pageBuilderService, LicenseResolver licenseResolver) {
	        this.pageBuilderService = pageBuilderService;
	        this.licenseResolver = licenseResolver;
	}
	
	public String execute(final Map<String, String> param, final String body,
	    final ConversionContext conversionContext) throws MacroExecutionException {		
		
		pageBuilderService.assembler().resources().requireWebResource("com.galvator.confluence.plugins.htmltoolkit:webresources");
		
	    String identifier = "\n<!-- HTML Toolkit: AUI Progress Bar 2 -->";
	    // Unlike the id, value and max, the style attribute is always written, so with no Width
	    // the element carries style="".
	    String tag = "\n<aui-progressbar id=\"%id%\" value=\"%value%\" max=\"%max%\" %indeterminate% style=\"%style%\"></aui-progressbar>\n";
	    String id = "my-progress-bar";
	    String progress = "";
	    String max = "";
	    String width = "";
	    String height = "";
	    String style = "";
	    String indeterminate = "";
	    String output = "";
	    String expiryFlag = licenseResolver.verifyLicense(conversionContext);
	    
	    
      	if(param.get("Id") != null) { id = macroService.sanitize(param.get("Id")); }
        tag = tag.replace("%id%",id.trim());

      	// With no Progress parameter the value attribute is written as an empty string rather than
      	// omitted.
      	if(param.get("Progress") != null) { 
      		progress = macroService.sanitize(param.get("Progress")); 
      		tag = tag.replace("%value%",progress);
      	} else {
      		tag = tag.replace("%value%", "");
      	}

      	// max falls back to "100" when the parameter is absent.
      	if(param.get("Max") != null) { 
      		max = macroService.sanitize(param.get("Max")); 
      		tag = tag.replace("%max%",max);
      	} else {
      		tag = tag.replace("%max%","100");
      	}

      	// Only Width contributes to the style; the style string is "width:<value>;" or empty.
      	if(param.get("Width") != null) { 
      		width = macroService.sanitize(param.get("Width")); 
      		style = style + "width:" + width + ";";
      	}

      	tag = tag.replace("%style%", style);

      	// Any non-null Indeterminate value, whatever its text, adds the bare indeterminate
      	// attribute.
      	if(param.get("Indeterminate") != null) { 
      		tag = tag.replace("%indeterminate%","indeterminate");
      	} else {
      		tag = tag.replace("%indeterminate%","");
      	}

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
