/*
 * Renders a Confluence block macro as a self-closing img element built from macro parameters.
 * execute looks up the attachment and settings managers from the container, reads the content
 * entity being rendered, and gets a license string. It then fills placeholders in a fixed order in
 * the template. Align is translated into CSS that is added after Style. The image source comes
 * either from a named attachment on the current content, made absolute with the global base URL,
 * or from the Src parameter.
 */
package com.galvator.confluence.plugins.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.galvator.confluence.plugins.service.LicenseResolver;
import com.galvator.confluence.plugins.service.MacroService;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class HtmlImg implements Macro {

	private MacroService macroService = new MacroService();

    private final PageBuilderService pageBuilderService;
    private final LicenseResolver licenseResolver;

    @Autowired
    public HtmlImg(@ComponentImport PageBuilderService pageBuilderService, LicenseResolver
    		licenseResolver) {
        this.pageBuilderService = pageBuilderService;
        this.licenseResolver = licenseResolver;
    }

	@Override
	public String execute(Map<String, String> param, String body, ConversionContext conversionContext) throws MacroExecutionException {
		
		pageBuilderService.assembler().resources().requireWebResource("com.galvator.confluence.plugins.htmltoolkit:webresources");

		// Fetched from the container by bean name on every call rather than injected through the
		// constructor.
		AttachmentManager attachmentManager = (AttachmentManager)ContainerManager.getComponent("attachmentManager");
		
		String expiryFlag = licenseResolver.verifyLicense(conversionContext);
		// Attachment lookups below are made against this entity, so an attachment name resolves
		// only on the content being rendered.
		ContentEntityObject contentEntityObject = conversionContext.getEntity();
		Long pageId = contentEntityObject.getId();
		pageId.toString();

		SettingsManager settingsManager = (SettingsManager)ContainerManager.getComponent("settingsManager");
		// The base URL is prefixed to the attachment download path to form the src value.
		String baseUrl = settingsManager.getGlobalSettings().getBaseUrl();

		String identifier 	= "\n\n" + "<!-- HTML Toolkit: Img -->";
		// There is no closing ">" here; endTag supplies "/>", which makes the tag self-closing.
		String startTag 	= "\n<img%id%%class%%style%%title%%alt%%src%%height%%width%%usemap%%custom%";
		String endTag 		= "/>\n";
	
		// Macro parameters 
		String tagId 		= "";
		String tagClass 	= "";
		String tagStyle 	= "";
		String tagTitle 	= "";
		String tagAlign		= "";
		String tagAlt 		= "";
		String tagSrc 		= "";
		String tagHeight 	= "";
		String tagWidth 	= "";
		String tagUsemap 	= "";
		String tagCustom 	= "";
		String output 		= "";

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

		// Assemble Style 
		if (param.get("Style") != null) {
			tagStyle = macroService.sanitize(param.get("Style"));
		}
		if (param.get("Align") != null) {
			tagAlign = param.get("Align");
		}
		// bottom, middle and top set vertical-align, while left and right float the image with a
		// 10px margin on the inner side; any other value adds nothing. For example, Style
		// "border:0;" with Align "right" gives "border:0;float:right;margin:0 0 10px 10px;".
		if (tagAlign.equals("bottom")) {
			tagStyle = tagStyle + "vertical-align:text-bottom;";
		} else if (tagAlign.equals("left")) {
			tagStyle = tagStyle + "float:left;margin:0 10px 10px 0;";		
		} else if (tagAlign.equals("middle")) {
			tagStyle = tagStyle + "vertical-align:middle;";
		} else if (tagAlign.equals("right")) {
			tagStyle = tagStyle + "float:right;margin:0 0 10px 10px;";
		} else if (tagAlign.equals("top")) {
			tagStyle = tagStyle + "vertical-align:text-top;";
		}
		// A style attribute is written only when Style or a recognised Align produced text.
		if (!tagStyle.equals("")) {
			tagStyle = " style=\"" + tagStyle.trim() + "\"";
		}
		startTag = startTag.replace("%style%", tagStyle);

		// Assemble Title 
		if (param.get("Title") != null) {
			tagTitle = macroService.sanitize(param.get("Title"));
			tagTitle = " title=\"" + tagTitle.trim() + "\"";
		}
		startTag = startTag.replace("%title%", tagTitle);

		// Assemble Alt
		if (param.get("Alt") != null) {
			tagAlt = macroService.sanitize(param.get("Alt"));
			tagAlt = " alt=\"" + tagAlt.trim() + "\"";
		}
		startTag = startTag.replace("%alt%", tagAlt);

		// Assemble Src 
		// 'Attachment' takes precedence over 'Src'
		// Attachment
		if (param.get("Attachment") != null) {
			// When Attachment is present, Src is ignored even if name is missing, which leaves src
			// empty.
			if (param.get("name") != null) {
				String imgPath = attachmentManager.getAttachmentDownloadPath(contentEntityObject, param.get("name"));
				tagSrc = " src=\"" + baseUrl + imgPath + "\"";
			}
		}
		// Src
		else if (param.get("Src") != null) {
			tagSrc = macroService.sanitize(param.get("Src"));
			tagSrc = " src=\"" + tagSrc.trim() + "\"";
		}
		startTag = startTag.replace("%src%", tagSrc);

		// Assemble Height 
		if (param.get("Height") != null) {
			tagHeight = macroService.sanitize(param.get("Height"));
			tagHeight = " height=\"" + tagHeight.trim() + "\"";
		}
		startTag = startTag.replace("%height%", tagHeight);

		// Assemble Width 
		if (param.get("Width") != null) {
			tagWidth = macroService.sanitize(param.get("Width"));
			tagWidth = " width=\"" + tagWidth.trim() + "\"";
		}
		startTag = startTag.replace("%width%", tagWidth);

		// Assemble Usemap 
		if (param.get("Usemap") != null) {
			tagUsemap = macroService.sanitize(param.get("Usemap"));
			tagUsemap = " usemap=\"" + tagUsemap.trim() + "\"";
		}
		startTag = startTag.replace("%usemap%", tagUsemap);

		// Assemble Custom 
		if (param.get("Custom") != null) {
			tagCustom = macroService.sanitizeTags(param.get("Custom"));
		}
		// The leading space is added even when Custom is absent, so the tag then ends with a space
		// before "/>".
		startTag = startTag.replace("%custom%", (" " + tagCustom.trim()));

		output = identifier + startTag + endTag;

		// The license string follows the self-closing tag.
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
