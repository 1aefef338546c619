// Stand-in for Confluence's ConversionContext, which no registry here serves:
// the page being rendered, its output type and the properties that macros share while rendering it.
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.core.ContentEntityObject;

import java.util.HashMap;
import java.util.Map;

public class ConversionContext {

    private final Map<String, Object> properties = new HashMap<>();
    private final ContentEntityObject entity;
    private final String outputType;

    public ConversionContext(ContentEntityObject entity, String outputType) {
        this.entity = entity;
        this.outputType = outputType;
    }

    public boolean hasProperty(String name) {
        return properties.containsKey(name);
    }

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    public String getOutputType() {
        return outputType;
    }

    public ContentEntityObject getEntity() {
        return entity;
    }
}
