// Stand-in for the Atlassian web resource API (RequiredResources), which no registry here serves.
package com.atlassian.webresource.api.assembler;

public interface RequiredResources {

    RequiredResources requireWebResource(String moduleCompleteKey);
}
