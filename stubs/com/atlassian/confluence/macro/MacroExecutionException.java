// Stand-in for Confluence's macro API (com.atlassian.confluence.macro.MacroExecutionException), which no registry here serves.
package com.atlassian.confluence.macro;

public class MacroExecutionException extends Exception {
}
