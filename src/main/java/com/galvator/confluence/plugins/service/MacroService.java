package com.galvator.confluence.plugins.service;

import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MacroService {

    // A script element with its content; one left open runs to the end of the body
    private static final Pattern SCRIPT_ELEMENT = Pattern.compile("<script\\b.*?(</script\\s*>|$)",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    // A start tag up to its '>', its attribute values quoted or not
    private static final Pattern TAG = Pattern.compile("<[a-z][^\\s/>]*(\"[^\"]*\"|'[^']*'|[^\"'>]++)*+",
            Pattern.CASE_INSENSITIVE);

    // An attribute of a tag: its name, then its value quoted or not
    private static final Pattern ATTRIBUTE = Pattern.compile("([^\\s\"'>/=]+)(\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]*))?");

    // A character reference that a browser decodes in an attribute value: a number, a colon, a tab or a line break
    private static final Pattern CHARACTER_REFERENCE = Pattern.compile("&#(x0*[0-9a-f]{1,6}|0*[0-9]{1,7});?|&(colon|tab|newline);",
            Pattern.CASE_INSENSITIVE);

    // A parameter value is written inside an attribute or as text: it must not close the attribute or open a tag
    public String sanitize(String value) {
        // '&' is escaped first, so the '&' of the references added after it is not escaped again:
        // "<" gives "&lt;", not "&amp;lt;".
        return sanitizeTags(value.replace("&", "&amp;")).replace("\"", "&quot;").replace("'", "&#39;");
    }

    // Custom attributes, and text that is escaped again where it is shown, are written as given but open or close no tag
    public String sanitizeTags(String value) {
        return value.replace("<", "&lt;").replace(">", "&gt;");
    }

    // A value written inside a quoted string of a script must not end the string or the script
    public String sanitizeScript(String value) {
        // Backslashes are doubled first, or the backslashes added before quotes would be doubled
        // too; '<' becomes \x3c so no "</script" can appear in the value.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r").replace("<", "\\x3c");
    }

    // A body keeps its markup, but scripts enter a page only through the Script macros: script elements, event
    // handlers and script URLs are removed until none is left, as a removal can join the pieces of another
    public String sanitizeBody(String body) {
        String sanitized;
        do {
            sanitized = body;
            // Script elements are removed first, so their content is never read as tags; the kept
            // tag text is quoted because it may hold '$' or '\'.
            body = TAG.matcher(SCRIPT_ELEMENT.matcher(body).replaceAll("")).replaceAll(tag -> Matcher.quoteReplacement(
                    ATTRIBUTE.matcher(tag.group()).replaceAll(attribute -> runsScript(attribute) ? "" : "$0")));
        } while (!body.equals(sanitized));
        return body;
    }

    // An attribute runs a script as an event handler, as a document of its own, or as a javascript: URL, which a
    // browser reads with character references decoded, and with control characters and spaces left out
    private boolean runsScript(MatchResult attribute) {
        String name = attribute.group(1).toLowerCase();
        // An attribute without a value has no group 3 and is judged by its name alone.
        String url = CHARACTER_REFERENCE.matcher(attribute.group(3) == null ? "" : attribute.group(3))
                .replaceAll(reference -> Matcher.quoteReplacement(decode(reference)));
        return name.startsWith("on") || name.equals("srcdoc")
                || url.replaceAll("[\\x00-\\x20\"']", "").toLowerCase().startsWith("javascript:");
    }

    private String decode(MatchResult reference) {
        if (reference.group(2) != null) {
            // &tab; and &newline; give nothing, as the spaces they stand for are left out anyway.
            return reference.group(2).equalsIgnoreCase("colon") ? ":" : "";
        }
        String number = reference.group(1).toLowerCase();
        // After leading zeros there are at most 7 decimal or 6 hex digits, so the number fits an
        // int; one above U+10FFFF gives U+FFFD.
        int character = number.startsWith("x") ? Integer.parseInt(number.substring(1), 16) : Integer.parseInt(number);
        return Character.isValidCodePoint(character) ? Character.toString(character) : "\ufffd";
    }
}
