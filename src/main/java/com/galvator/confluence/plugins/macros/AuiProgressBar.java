/*
 * Renders a body-less macro that outputs an AUI progress indicator: an outer div holding a value
 * span. The id, progress, width and height come from sanitized parameters. Progress sets both the
 * span's width percentage and a fractional data-value. Width styles only the div, and height
 * styles both elements. execute loads the plugin's web resources, fills the template, and appends
 * the license resolver's string.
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

public class AuiProgressBar implements Macro {

	private final PageBuilderService pageBuilderService;
	private MacroService macroService = new MacroService();
	private final LicenseResolver licenseResolver;

	@Autowired
	public AuiProgressBar(@ComponentImport PageBuilderService pageBuilderService, LicenseResolver licenseResolver) {
	        this.pageBuilderService = pageBuilderService;
	        this.licenseResolver = licenseResolver;
	}
	
	public String execute(final Map<String, String> param, final String body,
	    final ConversionContext conversionContext) throws MacroExecutionException {		
		
		pageBuilderService.assembler().resources().requireWebResource("com.galvator.confluence.plugins.htmltoolkit:webresources");
		
	    String identifier = "\n<!-- HTML Toolkit: AUI Progress Bar -->";
	    // Every %name% token is either filled with a leading-space attribute or removed, so unused
	    // attributes leave no trace.
	    String tag = "\n<div id=\"%id%\" class=\"aui-progress-indicator\"%data-value%%style%>"
	    		   + "<span class=\"aui-progress-indicator-value\"%spanstyle%></span>"
	    		   + "</div>\n";
	    String id = "my-progress-bar";
	    String progress = "";
	    String dataValue = "";
	    String width = "";
	    String height = "";
	    String divstyle = "";
	    String spanstyle = "";
	    String output = "";
	    String expiryFlag = licenseResolver.verifyLicense(conversionContext);
	    
	    
      	if(param.get("Id") != null) { id = macroService.sanitize(param.get("Id")); }
        tag = tag.replace("%id%",id.trim());

      	if(param.get("Progress") != null) { 
      		// Percent signs are stripped and the value is trimmed, so "45%" and "45" both give
      		// span width:45%; and data-value "0.45".
      		progress = macroService.sanitize(param.get("Progress")).replace("%", "").trim();
      		spanstyle = spanstyle + "width:" + progress + "%;";
      		// parseDouble throws NumberFormatException for an empty or non-numeric value, and that
      		// exception leaves execute uncaught.
      		double dblProgress = (Double.parseDouble(progress) / 100.0);
      		dataValue = String.valueOf(dblProgress);
      		tag = tag.replace("%data-value%", " data-value=" + '"' + dataValue + '"');
      	} else {
      		tag = tag.replace("%data-value%", "");
      	}

      	if(param.get("Width") != null) { 
      		width = macroService.sanitize(param.get("Width")); 
      		divstyle = divstyle + "width:" + width + ";";
      	}
      	
      	// Height goes to both the div and the span, so the filled span matches the bar's height.
      	// Width 200px, Height 5px and Progress 30 give div style "width:200px;height:5px;" and
      	// span style "width:30%;height:5px;".
      	if(param.get("Height") != null) { 
      		height = macroService.sanitize(param.get("Height")); 
      		divstyle = divstyle + "height:" + height + ";";
      		spanstyle = spanstyle + "height:" + height + ";";
      	}
      	
      	// The style attribute is written only when at least one style rule was collected.
      	if (divstyle.length() > 0) {
      		tag = tag.replace("%style%", " style=" + '"' + divstyle + '"');
		} else {
      		tag = tag.replace("%style%", "");
		}
      	
      	if (spanstyle.length() > 0) {
      		tag = tag.replace("%spanstyle%", " style=" + '"' + spanstyle + '"');
		} else {
      		tag = tag.replace("%spanstyle%", "");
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
