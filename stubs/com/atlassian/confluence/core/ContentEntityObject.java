// Stand-in for Confluence's ContentEntityObject (a page or blog post), which no registry here serves.
package com.atlassian.confluence.core;

public class ContentEntityObject {

    private final long id;

    public ContentEntityObject(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
