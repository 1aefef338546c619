package com.galvator.confluence.plugins.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class MacroServiceTest {

    private final MacroService macroService = new MacroService();

    @Test
    public void sanitizeEscapesTagsButKeepsAttributes() {
        assertEquals("data-x=\"1\" &lt;b&gt;", macroService.sanitize("data-x=\"1\" <b>"));
    }

    @Test
    public void sanitizeBodyRemovesScriptsOnly() {
        assertEquals("<p>a</p><area shape=\"rect\">b",
                macroService.sanitizeBody("<p>a</p><SCRIPT type=\"x\">alert(1)</Script ><area shape=\"rect\">b<script>open"));
    }
}
