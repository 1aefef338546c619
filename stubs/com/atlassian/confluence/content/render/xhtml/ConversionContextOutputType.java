// Stand-in for Confluence's ConversionContextOutputType, which no registry here serves.
package com.atlassian.confluence.content.render.xhtml;

public enum ConversionContextOutputType {
    DISPLAY("display");

    private final String value;

    ConversionContextOutputType(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }
}
