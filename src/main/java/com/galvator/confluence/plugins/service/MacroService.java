package com.galvator.confluence.plugins.service;

import java.util.regex.Pattern;

public class MacroService {

    // A script element with its content; one left open runs to the end of the body
    private static final Pattern SCRIPT_ELEMENT = Pattern.compile("<script\\b.*?(</script\\s*>|$)",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    // A parameter value is written inside a tag or an attribute: it must not open or close a tag
    public String sanitize(String value) {
        return value.replace("<", "&lt;").replace(">", "&gt;");
    }

    // A body keeps its markup, but scripts enter a page only through the Script macros
    public String sanitizeBody(String body) {
        return SCRIPT_ELEMENT.matcher(body).replaceAll("");
    }
}
