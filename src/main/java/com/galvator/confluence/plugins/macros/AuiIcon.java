/*
 * Renders a body-less macro that outputs one AUI icon span, with the icon name, size class and
 * optional inline style taken from sanitized macro parameters or defaults. execute loads the
 * plugin's web resources, fills the span template token by token, and appends the license
 * resolver's string after the markup.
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

public class AuiIcon implements Macro {

	private final PageBuilderService pageBuilderService;
	private MacroService macroService = new MacroService();
	private final LicenseResolver licenseResolver;

	@Autowired
	public AuiIcon(@ComponentImport PageBuilderService pageBuilderService, LicenseResolver licenseResolver) {
	        this.pageBuilderService = pageBuilderService;
	        this.licenseResolver = licenseResolver;
	}
	
	public String execute(final Map<String, String> param, final String body,
	    final ConversionContext conversionContext) throws MacroExecutionException {		
		
		pageBuilderService.assembler().resources().requireWebResource("com.galvator.confluence.plugins.htmltoolkit:webresources");
		
	    String identifier = "\n<!-- HTML Toolkit: AUI Icon -->";
	    // With no parameters this becomes class "aui-icon aui-icon-small aui-iconfont-like" with
	    // no style attribute.
	    String iconTag = "\n<span class=\"aui-icon aui-icon-%size% aui-iconfont-%icon%\"%style%></span>\n";
	    String icon = "like";
	    String size = "small";
	    String style = "";
	    String output = "";
	    String expiryFlag = licenseResolver.verifyLicense(conversionContext);
	    
	    
      	if(param.get("Icon") != null) { icon = macroService.sanitize(param.get("Icon")); }
        iconTag = iconTag.replace("%icon%",icon);
        
      	if(param.get("Size") != null) { size = macroService.sanitize(param.get("Size")); }
        iconTag = iconTag.replace("%size%",size);
        
      	// The style value is trimmed after sanitizing and wrapped as style="..."; without a Style
      	// parameter the token is removed entirely, so no empty attribute is written.
      	if(param.get("Style") != null) { 
      		style = macroService.sanitize(param.get("Style")); 
          	iconTag = iconTag.replace("%style%"," style=" + '"' + style.trim() + '"');
        	} else {
          	iconTag = iconTag.replace("%style%","");
        	}

	    output = identifier + iconTag;
	    return output + expiryFlag;

	}
	
	@Override
	public BodyType getBodyType() {
	    // NONE means the macro takes no body, which is why execute never reads the body argument.
	    return BodyType.NONE;
	}
	
	@Override
	public OutputType getOutputType() {
	    return OutputType.BLOCK;
	}
	
}
