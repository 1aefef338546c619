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

public class HtmlEmbed implements Macro
{   
    private final PageBuilderService pageBuilderService;
    private MacroService macroService = new MacroService();
    private final LicenseResolver licenseResolver;
    
    @Autowired
    public HtmlEmbed(@ComponentImport PageBuilderService pageBuilderService, LicenseResolver licenseResolver)
    {
      //Initialize macro dependencies
      this.pageBuilderService = pageBuilderService;
      this.licenseResolver = licenseResolver;
    }

    
    public String execute(Map<String, String> param, String body, ConversionContext conversionContext) throws MacroExecutionException
    {        
        //Trigger Html Toolkit web resource
        pageBuilderService.assembler().resources().requireWebResource("com.galvator.confluence.plugins.htmltoolkit:webresources");

        // Looked up by bean name from the container on each call instead of being injected. It is
        // fetched on every call, even when the Attachment branch does not run.
        AttachmentManager attachmentManager = (AttachmentManager) ContainerManager.getComponent("attachmentManager");
        String expiryFlag = licenseResolver.verifyLicense(conversionContext);

        // The rendered entity is the owner against which attachment names are resolved further
        // down.
        ContentEntityObject contentEntityObject = conversionContext.getEntity();
        Long contentId = contentEntityObject.getId();
        contentId.toString();
        SettingsManager settingsManager = (SettingsManager) ContainerManager.getComponent("settingsManager");
        // The global base URL is placed in front of the attachment download path when src is built
        // from an attachment.
        String baseUrl = settingsManager.getGlobalSettings().getBaseUrl();

        //Define embed var
        String identifier = "\n\n<!-- HTML Toolkit: Embed -->";
        // Placeholders are filled in this order: id, class, style, title, type, src, height,
        // width, custom. Each one becomes an attribute or an empty string. The template has no
        // closing '>' because endTag supplies '/>'.
        String startTag = "\n<embed%id%%class%%style%%title%%type%%src%%height%%width%%custom%";
        String endTag = "/>\n";
        String tagId = "", tagClass = "", tagStyle = "", tagTitle ="", tagAlign = "", tagType = "", tagSrc = "", tagHeight = "",  tagWidth = "", tagCustom = "", output = "";


        //Build Id tag
        if(param.get("Id") != null) 
        {
            tagId = macroService.sanitize(param.get("Id"));
            tagId = " id=\"" + tagId.trim() + "\"";
        }
        startTag = startTag.replace("%id%",tagId);

        //Build Class tag
        if(param.get("Class") != null) 
        {
            tagClass = macroService.sanitize(param.get("Class"));
            tagClass = " class=\"" + tagClass.trim() + "\"";
        }
        startTag = startTag.replace("%class%",tagClass);

        //Build Style tag
        if(param.get("Style") != null) 
        {
            tagStyle = macroService.sanitize(param.get("Style"));
            tagStyle = " style=\"" + tagStyle.trim() + "\"";
        }
        startTag = startTag.replace("%style%",tagStyle);

        //Build Title tag
        if(param.get("Title") != null) 
        {
            tagTitle = macroService.sanitize(param.get("Title"));
            tagTitle = " title=\"" + tagTitle.trim() + "\"";
        }
        startTag = startTag.replace("%title%",tagTitle);

        //Build Type tag
        if(param.get("Type") != null) 
        {
            tagType = macroService.sanitize(param.get("Type"));
            tagType = " type=\"" + tagType.trim() + "\"";
        }
        startTag = startTag.replace("%type%",tagType);
        
        //Build Src tag. Check if this is a normal URL or a confluence attachment
        if (param.get("Attachment") != null) 
        {
            if(param.get("name") != null)
            {
                String imgPath = attachmentManager.getAttachmentDownloadPath(contentEntityObject, param.get("name"));
                tagSrc = " src=\"" + baseUrl + imgPath + "\"";
            }
        }
        else
        {
            if(param.get("Src") != null) 
            {
                tagSrc = macroService.sanitize(param.get("Src"));
                tagSrc = " src=\"" + tagSrc.trim() + "\"";
            }
        }
        startTag = startTag.replace("%src%",tagSrc);

          //Build Height tag
        if(param.get("Height") != null) 
        {
            tagHeight = macroService.sanitize(param.get("Height"));
            tagHeight = " height=\"" + tagHeight.trim() + "\"";
        }
        startTag = startTag.replace("%height%",tagHeight);

        //Build Width tag
        if(param.get("Width") != null) 
        {
            tagWidth = macroService.sanitize(param.get("Width"));
            tagWidth = " width=\"" + tagWidth.trim() + "\"";
        }
        startTag = startTag.replace("%width%",tagWidth);

        //Build Custom tag
        if(param.get("Custom") != null) 
        {
            tagCustom = macroService.sanitizeTags(param.get("Custom"));
            // Custom text is not wrapped in quotes, so it can hold several attribute pairs, such
            // as data-a="1" data-b="2", if sanitizeTags keeps them.
            tagCustom = " " + tagCustom.trim();
        }
        startTag = startTag.replace("%custom%",tagCustom);

        //Build Output var
        output = identifier + startTag + endTag;
        
        // With no parameters set, the output is the identifier comment, a newline, <embed/>, a
        // newline, and then the verifyLicense result.
        return output + expiryFlag;
    }
    
    @Override
    public BodyType getBodyType()
    {
      // NONE declares that the macro takes no body, which matches the self-closing element. The
      // body argument to execute is never read.
      return BodyType.NONE;
    }
    @Override
    public OutputType getOutputType()
    {
      return OutputType.BLOCK;
    }
}
