// Stand-in for UPM's licensing API (LicenseType), which no registry here serves.
package com.atlassian.upm.api.license.entity;

public enum LicenseType {
    COMMERCIAL(true),
    EVALUATION(false);

    private final boolean paid;

    LicenseType(boolean paid) {
        this.paid = paid;
    }

    public boolean isPaidType() {
        return paid;
    }
}
