/*
 * Renders the plugin's macros through StandInConfluence.render and checks the returned page as
 * text. The parameterized test takes a macro name, parameters and body from each row, and requires
 * the stylesheet link, the licence alert at the end and each expected piece in order. The rows
 * near the end put quotes and apostrophes into parameters to show that they come out as &quot; or
 * as backslash escapes. The remaining tests cover paragraphs with nothing visible in them, the
 * menu ids generated for dropdown buttons, and the message for an unknown macro name.
 */
package com.galvator.confluence.plugins.macros;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import confluence.StandInConfluence;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

// Each macro as Confluence runs it: found in atlassian-plugin.xml, created through its constructor, executed on a page
public class MacrosTest {

    // Parameters are written Key=Value and joined with '&'; a Key alone is a ticked boolean.
    // Expected: the element with line breaks and tabs left out, its pieces in order joined with "...".
    @ParameterizedTest(name = "{0} {1}")
    @CsvSource(delimiter = '|', quoteCharacter = '`', textBlock = """
        html-address           | Id=a&Class=c&Style=s&Title=t&Custom=data-x="1" | <p>Hi</p> | <address id="a" class="c" style="s" title="t" data-x="1">Hi</address>
        html-area              | Shape=Polygon&Coords=1,2,3&Href=/x&Target=blank&Title=t | | <area shape="poly" coords="1,2,3" href="/x" target="_blank" title="t" data-hat-name="hat-area">
        html-blockquote        | Cite=/c&Id=q&Class=c | <p>Hi</p> | <blockquote cite="/c" id="q" class="c"><p>Hi</p></blockquote>
        html-cite              | | <p>Hi</p> | <cite>Hi</cite>
        html-custom            | Tag=section&Id=s&Custom=hidden | | <section id="s" style="" hidden></section>
        html-custom-body       | Tag=aside&Class=c | <p>Hi</p> | <aside class="c" style=""><p>Hi</p></aside>
        html-div               | Id=d&Title=t | <p>Hi</p> | <div id="d" style="" title="t"><p>Hi</p></div>
        html-embed             | Type=video/mp4&Src=/v.mp4&Height=2&Width=3 | | <embed type="video/mp4" src="/v.mp4" height="2" width="3"/>
        html-figcaption        | Id=f | <p>Hi</p> | <figcaption id="f">Hi</figcaption>
        html-figure            | Class=c | <p>Hi</p> | <figure class="c">Hi</figure>
        html-footer            | Style=s | <p>Hi</p> | <footer style="s"><p>Hi</p></footer>
        html-html              | Id=h | <p>Hi</p><script>x()</script> | <div id="h"><p>Hi</p></div>
        html-img               | Src=/a.png&Alt=a&Align=middle&Height=1&Width=2&Usemap=#m | | <img style="vertical-align:middle;" alt="a" src="/a.png" height="1" width="2" usemap="#m" />
        html-map               | Name=m | <p><area shape="rect"></p> | <map name="m"><area shape="rect"></map>
        html-pre               | Id=p | <p>a  b</p> | <pre id="p">a  b</pre>
        html-progress          | Value=3&Max=10&Height=5px&Width=50px&Style=color:red; | | <progress value="3" max="10" style="height:5px;width:50px;color:red;"></progress>
        html-script            | Type=module | <p>run()</p> | <script type="module">run()</script>
        html-script-external   | Source=/s.js&Charset=utf-8 | | <script charset="utf-8" src="/s.js"></script>
        html-small             | Id=s | <p>Hi</p> | <small id="s">Hi</small>
        html-spacer            | Height=20 | | <div style="height: 20px;"></div>
        html-span              | Class=c | <p>Hi</p> | <span class="c" style=""><p>Hi</p></span>
        html-strikethrough     | Title=t | <p>Hi</p> | <s title="t">Hi</s>
        html-style             | | .x{color:red} | <style>.x{color:red}</style>
        aui-badge              | Text=5&Primary | | <span><aui-badge class="aui-badge-primary">5</aui-badge></span>
        aui-button             | Title=Go&Link=/go | | <a class="aui-button" style="color:inherit;" href="/go"  >Go</a>
        aui-dialog             | Id=d&ButtonTitle=Open&DialogTitle=Hi&Footer=F | <p>Text</p> | <button id="d-btn" class="aui-button">Open</button><section role="dialog" id="d" class="aui-layer aui-dialog2 aui-dialog2-medium" ...>Hi</h2>...<div class="aui-dialog2-content"><p>Text</p></div>...<button id="d-close" class="aui-button">Close</button>...>F</div>...AJS.$("#d-btn").click(function() {AJS.dialog2("#d").show();});AJS.$("#d-close")
        aui-dropdown-button    | ControlId=m&Title=Menu&ButtonPrimary | <p><aui-item-link href="/a">A</aui-item-link></p> | <button class="aui-button aui-dropdown2-trigger aui-button-primary" aria-controls="m" style="margin-bottom:20px;">Menu</button><aui-dropdown-menu id="m"><aui-item-link href="/a">A</aui-item-link></aui-dropdown-menu>
        aui-dropdown-menu-link | Title=A&Link=/a | | <aui-item-link href="/a"  >A</aui-item-link>
        aui-dropdown-menu-section | Label=S | <p>x</p><p>y</p> | <aui-section label="S">xy</aui-section>
        aui-flag               | Color=success&Title=T&Close=auto | <p>Done</p> | <script>var myFlag = AJS.flag({type:'success',title:'T',close:'auto',body:'Done'});</script>
        aui-icon               | Icon=add&Size=large&Style=color:red | | <span class="aui-icon aui-icon-large aui-iconfont-add" style="color:red"></span>
        aui-lozenge            | Text=Done&Color=success&Style=outline | | <span class="hat-aui-lozenge hat-aui-lozenge-success hat-aui-lozenge-subtle">Done</span>
        aui-message            | Title=M&Color=warning&Closeable | <p>Hi</p> | <div class="aui-message aui-message-warning closeable"><p class="title">M</p><p>Hi</p></div>
        aui-progress-bar       | Id=p&Progress=40&Width=200px | | <div id="p" class="aui-progress-indicator" data-value="0.4" style="width:200px;"><span class="aui-progress-indicator-value" style="width:40%;"></span></div>
        aui-progress-bar-2     | Progress=40&Max=50&Indeterminate | | <aui-progressbar id="my-progress-bar" value="40" max="50" indeterminate style=""></aui-progressbar>
        html-div               | StripPWrap | <p>a</p><p>b</p> | <div style="">a</p><p>b</div>
        html-span              | StripTags | <p>a <b>b</b></p> | <span style="">a b</span>
        html-custom-body       | Marker&Style=color:red; | <p>Hi</p> | <div style="color:red;border:1px solid #ff0000;"><p>Hi</p></div>
        html-img               | Attachment&name=cat.png&Src=/a.png | | <img src="http://localhost:8090/download/attachments/65537/cat.png" />
        html-blockquote        | Design=Blue&Class=c | <p>Hi</p> | <blockquote class="hat-bqu c"><p>Hi</p></blockquote>
        html-blockquote        | Design=Blue Rounded | <p>Hi</p> | <blockquote class="hat-bqu hat-bqu-bordered"><p>Hi</p></blockquote>
        html-blockquote        | Design=Dark | <p>Hi</p> | <blockquote class="hat-bqu hat-bqu-dark"><p>Hi</p></blockquote>
        aui-button             | Style=primary&Size=compact&Target=blank&Rel=next&ButtonIcon&Icon=add | | <a class="aui-button aui-button-primary aui-button-compact" style="color:#ffffff;" href="#" rel="next" target="_blank"><span class="aui-icon aui-icon-small aui-iconfont-add" style="padding-right:8px;"></span>My Button</a>
        aui-button             | Style=subtle | | <a class="aui-button aui-button-subtle" style="color:inherit;" href="#"  >My Button</a>
        html-area              | Shape=a"b&Rel=c"d&Target=e"f | | <area shape="a&quot;b" rel="c&quot;d" target="_e&quot;f" data-hat-name="hat-area">
        aui-flag               | Color=it's&Title=Say "hi"&Close=x'y | <p>Don't</p> | AJS.flag({type:'it\\'s',title:'Say \\"hi\\"',close:'x\\'y',body:'Don\\'t'});
        aui-icon               | Icon=a"b&Size=c"d | | <span class="aui-icon aui-icon-c&quot;d aui-iconfont-a&quot;b"></span>
        aui-lozenge            | Color=a"b&Style=c"d | | <span class="hat-aui-lozenge hat-aui-lozenge-a&quot;b c&quot;d">
        aui-message            | Color=a"b | <p>Hi</p> | <div class="aui-message aui-message-a&quot;b">
        """)
    public void rendersTheElement(String macroName, String parameters, String body, String expected) throws Exception {
        // The result is the whole page around the element, so the checks below search it rather
        // than compare it whole.
        String page = render(macroName, parameters, body);

        // The stylesheet link must be on the page, and the closing quote and '>' right after the
        // path show that its attribute ends there.
        assertTrue(page.contains("css/htmltoolkit.css\">"), page);
        // Line breaks and tabs are removed before matching, because the expected strings are
        // written on one line and the `.*` of the licence check cannot cross a line break: its
        // pattern has no DOTALL flag.
        String element = page.replaceAll("[\n\t]", "");
        // No licence is found here: the page ends with the licence alert
        assertTrue(element.matches(".*No license found for plugin:<br>[^<]*</script></body></html>"), element);
        // Each piece is searched for from where the previous piece starts, so the pieces must
        // appear in the given order; for aui-dialog, the close button piece is only looked for at
        // or after the place where the dialog content piece was found.
        int from = 0;
        // The escaped dots split on the literal "...", so a row without it gives a single piece,
        // the whole element.
        for (String piece : expected.split("\\.\\.\\.")) {
            from = element.indexOf(piece, from);
            // indexOf gives -1 when the piece does not occur from that point on, and the message
            // then shows the missing piece together with the full element.
            assertTrue(from >= 0, "Missing " + piece + " in " + element);
        }
    }

    @Test
    public void emptyParagraphRendersAsEmptyElement() throws Exception {
        // Each body holds one paragraph with nothing visible in it, a no-break space in one case
        // and a lone line break in the other, and each must leave the figure empty except for two
        // line breaks.
        for (String body : new String[] {"<p>\u00a0</p>", "<p><br/></p>"}) {
            assertTrue(render("html-figure", null, body).contains("<figure>\n\n</figure>"), body);
        }
    }

    @Test
    public void dropdownButtonsWithoutControlIdControlMenusOfTheirOwn() throws Exception {
        // The back reference makes the menu id equal the aria-controls value, and DOTALL lets the
        // match run across the lines between the button and the menu.
        Pattern control = Pattern.compile("aria-controls=\"([^\"]+)\".*<aui-dropdown-menu id=\"\\1\">", Pattern.DOTALL);
        // Neither render passes a ControlId, so each button must control a menu whose id the macro
        // gives it.
        Matcher first = control.matcher(render("aui-dropdown-button", null, "<p>A</p>"));
        Matcher second = control.matcher(render("aui-dropdown-button", null, "<p>B</p>"));
        // Both finds must succeed before group is read, because group throws IllegalStateException
        // when there is no match; the && stops at the first failing find.
        assertTrue(first.find() && second.find());
        // The two generated ids must differ from one render to the next.
        assertNotEquals(first.group(1), second.group(1));
    }

    @Test
    public void unknownMacroIsNamed() {
        // html-marquee is not a macro the renderer knows, so rendering it must throw
        // IllegalArgumentException.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> render("html-marquee", null, null));
        // The message names the macro exactly as it was requested.
        assertEquals("Unknown macro: html-marquee", e.getMessage());
    }

    private static String render(String macroName, String parameters, String body) throws Exception {
        // JUnit's CsvSource turns an empty column into null, as in the html-cite row, so null
        // parameters become an empty array. Each remaining piece is either Key=Value or a bare
        // Key, and a value cannot contain '&' because that character splits it.
        Map<String, String> param = StandInConfluence.parameters(parameters == null ? new String[0] : parameters.split("&"));
        // A null body, as in the html-area row, is sent as an empty stream. UTF-8 keeps the
        // no-break space of the empty-paragraph test intact.
        byte[] bytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
        return StandInConfluence.render(macroName, param, new ByteArrayInputStream(bytes));
    }
}
