// Stand-in for Confluence's AttachmentManager, which no registry here serves.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

public interface AttachmentManager {

    String getAttachmentDownloadPath(ContentEntityObject content, String attachmentFileName);
}
