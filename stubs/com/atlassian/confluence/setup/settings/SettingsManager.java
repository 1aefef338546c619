// Stand-in for Confluence's SettingsManager, which no registry here serves.
package com.atlassian.confluence.setup.settings;

public interface SettingsManager {

    Settings getGlobalSettings();
}
