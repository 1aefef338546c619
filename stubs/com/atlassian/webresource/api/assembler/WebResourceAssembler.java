// Stand-in for the Atlassian web resource API (WebResourceAssembler), which no registry here serves.
package com.atlassian.webresource.api.assembler;

public interface WebResourceAssembler {

    RequiredResources resources();
}
