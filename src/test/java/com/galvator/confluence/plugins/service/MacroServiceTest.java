/*
 * Checks MacroService's escaping helpers and its body sanitizing against fixed strings.
 */
package com.galvator.confluence.plugins.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class MacroServiceTest {

    private final MacroService macroService = new MacroService();

    @Test
    public void sanitizeKeepsValuesInsideTheirAttribute() {
        // '&' is replaced before '<' and '>', so "<d>" becomes "&lt;d&gt;" rather than
        // "&amp;lt;d&amp;gt;".
        assertEquals("a &quot;b&quot; &amp; &#39;c&#39; &lt;d&gt;", macroService.sanitize("a \"b\" & 'c' <d>"));
        assertEquals("data-x=\"1\" &lt;b&gt;", macroService.sanitizeTags("data-x=\"1\" <b>"));
    }

    @Test
    public void sanitizeBodyRemovesScriptsOnly() {
        // The uppercase tag with a space before its '>' is still matched, and the unclosed script
        // at the end is removed up to the end of the body.
        assertEquals("<p>a</p><area shape=\"rect\">b",
                macroService.sanitizeBody("<p>a</p><SCRIPT type=\"x\">alert(1)</Script ><area shape=\"rect\">b<script>open"));
    }

    @Test
    public void sanitizeBodyRemovesEventHandlersAndScriptUrls() {
        // The encoded " jav&#x61;script&colon;" href is decoded before it is checked, while the
        // &amp; in an ordinary link is kept.
        assertEquals("<img src=\"/a.png\" ><a title=\"t\">a</a><a  >b</a><a href='/c?d=1&amp;e=2'>c</a>",
                macroService.sanitizeBody("<img src=\"/a.png\" onerror=\"x()\"><a href=\"javascript:x()\"title=\"t\">a</a>"
                        + "<a href=\" jav&#x61;script&colon;x()\" ONCLICK=x()>b</a><a href='/c?d=1&amp;e=2'>c</a>"));
        // A removal that joins the pieces of another script element removes that one too
        assertEquals("<p></p>", macroService.sanitizeBody("<p><scr<script></script>ipt>x()</script></p>"));
    }
}
