/*
 * Renders a div macro as HTML text. execute fills the start-tag template's placeholders from the
 * macro parameters, cleans the rich-text body, optionally strips its paragraph wrapper or all
 * tags, and wraps it in a closing tag. Each attribute value passes through MacroService before it
 * is quoted, and the Marker option adds a red border rule to the style. The web resource is
 * requested on every render, and the verifyLicense result is appended after the markup.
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

public class HtmlDiv implements Macro
{   
    private final PageBuilderService pageBuilderService;
    /**
     * Created per macro object, not injected. Its sanitize, sanitizeTags and sanitizeBody methods
     * process every user-supplied value below; Marker, StripPWrap and StripTags are only tested
     * for presence.
     */
    private MacroService macroService = new MacroService();
    private final LicenseResolver licenseResolver;
    
    @Autowired
    public HtmlDiv(@ComponentImport PageBuilderService pageBuilderService, LicenseResolver licenseResolver)
    {
      //Initialize macro dependencies
      this.pageBuilderService = pageBuilderService;
      this.licenseResolver = licenseResolver;
    }

    
    public String execute(Map<String, String> param, String body, ConversionContext conversionContext) throws MacroExecutionException
    {        
        //Trigger Html Toolkit web resource
        pageBuilderService.assembler().resources().requireWebResource("com.galvator.confluence.plugins.htmltoolkit:webresources");


        //Define div var
        String identifier = "\n\n<!-- HTML Toolkit: Div -->";
        // Each %name% placeholder appears once and is always replaced, either by an attribute or
        // by an empty string, so no placeholder reaches the output.
        String startTag = "\n<div%id%%class%%style%%title%%custom%>";
        String endTag = "\n</div>\n";
        String tagId = "",tagClass = "",tagStyle = "",tagTitle = "", tagCustom = "", tagBody = "", output = "";
        String expiryFlag = licenseResolver.verifyLicense(conversionContext);

        //Build Id tag
        if(param.get("Id") != null) 
        {
            tagId = macroService.sanitize(param.get("Id"));
            // Trim runs after sanitizing, and a leading space separates the attribute. For
            // example, Id " main " becomes  id="main" if sanitize leaves the text unchanged.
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
            
            //Check if Marker style is required
            if (param.get("Marker") != null) 
            {
                // The semicolon test reads the raw Style parameter, not the sanitized one. Style
                // "color:red" gives color:red;border:1px solid #ff0000; while "color:red;" gets
                // the border rule appended directly.
                tagStyle = tagStyle + (param.get("Style").trim().endsWith(";") ? "" : ";") + "border:1px solid #ff0000;";
            }
            
            tagStyle = " style=\"" + tagStyle.trim() + "\"";
        }
        else
        {
            //Check if Marker style is required
            if (param.get("Marker") != null) 
            {
                tagStyle = tagStyle + "border:1px solid #ff0000;";
            }
            
            // This branch always emits a style attribute. With Marker it holds only the border
            // rule; without Marker the result is an empty style="".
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

        //Build Custom tag
        if(param.get("Custom") != null) 
        {
            tagCustom = macroService.sanitizeTags(param.get("Custom"));
            // Unlike the other attributes, Custom is not quoted. The sanitizeTags result goes in
            // as raw attribute text after a single space.
            tagCustom = " " + tagCustom.trim();
        }
        startTag = startTag.replace("%custom%",tagCustom);
        
        //Sanitize body
        body = macroService.sanitizeBody(body.trim());

        //Skip bodies that are only an empty paragraph:
        //<p>&nbsp;</p> (UTF-8) - 3c703ec2a03c2f703e
        //<p>&nbsp;</p> (single byte) - 3c703ea03c2f703e
        //<p><br/></p> - 3c703e3c62722f3e3c2f703e
        String hexBody = Hex.encodeHexString(body.getBytes());
        
            // Compares the hex-encoded bytes of the sanitized body. getBytes uses the JVM default
            // charset, which is why the same paragraph is listed in two byte forms. On a match
            // tagBody stays empty, so the div holds only a newline.
            if(hexBody.equals("3c703ec2a03c2f703e") || hexBody.equals("3c703ea03c2f703e") || hexBody.equals("3c703e3c62722f3e3c2f703e"))
            {
                //do nothing
            }
            else
            {
                tagBody = body;
            }


        //Check if paragraph wrap needs to be stripped
        if(param.get("StripPWrap") != null) 
        {
            //Strip out starting paragraph tag
            tagBody = tagBody.replaceFirst("<p>", "");
            //Strip last ending paragraph tag
            tagBody = replaceLast(tagBody,"</p>","");
        }

        //Check if tags that start with < and end with > needs to be stripped
        if(param.get("StripTags") != null) 
        {
            // The non-greedy pattern removes each <...> run separately. Because '.' does not match
            // line breaks, a tag that spans lines is kept. This runs after StripPWrap, so with
            // both options the outer paragraph tags are already gone.
            tagBody = tagBody.replaceAll("\\<.*?>", "");
        }

        //Add linebreak to content
        tagBody = "\n" + tagBody;

        //Build output
        output = identifier + startTag + tagBody + endTag;
        
        return output + expiryFlag;
    }
    
    /**
     * Removes only the last occurrence and returns the input unchanged if there is none. For
     * example, StripPWrap on "<p>a</p><p>b</p>": replaceFirst leaves "a</p><p>b</p>", and this
     * method leaves "a</p><p>b".
     */
    private String replaceLast(String stringObject, String toReplace,String replaceWith)
    {
        int start = stringObject.lastIndexOf(toReplace);
        if(start >= 0)
        {
            StringBuilder replace = new StringBuilder();
            replace.append(stringObject.substring(0,start));
            replace.append(replaceWith);
            replace.append(stringObject.substring(start+toReplace.length()));
            return replace.toString();
        }
        return stringObject;
    }
    @Override
    public BodyType getBodyType()
    {
      return BodyType.RICH_TEXT;
    }
    @Override
    public OutputType getOutputType()
    {
      return OutputType.BLOCK;
    }
}
