// Stand-in for the Atlassian web resource API (PageBuilderService), which no registry here serves.
package com.atlassian.webresource.api.assembler;

public interface PageBuilderService {

    WebResourceAssembler assembler();
}
