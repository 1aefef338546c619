// Stand-in for UPM's licensing API (PluginLicense), which no registry here serves.
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

import org.joda.time.DateTime;

public interface PluginLicense {

    LicenseType getLicenseType();

    Option<DateTime> getExpiryDate();

    Option<DateTime> getMaintenanceExpiryDate();
}
