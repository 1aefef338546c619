/*
 * Checks the licence flag that LicenseResolver.verifyLicense returns for a page, given a licence
 * supplier passed to its constructor. An absent licence gives an error flag only once. An
 * evaluation licence past its expiry, or a commercial licence past its maintenance date, gives a
 * warning. Current dates give the empty string.
 */
package com.galvator.confluence.plugins.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.upm.api.license.entity.LicenseType;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

public class LicenseResolverTest {

    /**
     * Both dates are fixed once, when the class loads: one day behind and thirty days ahead, so
     * each test compares against the same clock.
     */
    private static final DateTime PAST = DateTime.now().minusDays(1);
    private static final DateTime FUTURE = DateTime.now().plusDays(30);

    @Test
    public void noLicenseGivesTheErrorFlagOncePerPage() {
        LicenseResolver resolver = new LicenseResolver(() -> Option.option(null));
        ConversionContext page = page("display");

        String flag = resolver.verifyLicense(page);
        assertTrue(flag.startsWith("<script>var myFlag = AJS.flag({type:'error',title:'License Alert'"), flag);
        assertTrue(flag.contains("No license found for plugin"), flag);
        // A second call with the same context gets the empty string, and so does a new preview
        // context for the same page id.
        assertEquals("", resolver.verifyLicense(page));
        assertEquals("", resolver.verifyLicense(page("preview")));
    }

    @Test
    public void expiredEvaluationGivesTheEvaluationWarning() {
        // The maintenance date is still ahead here, so the warning comes from the passed expiry of
        // the evaluation licence.
        String flag = resolve(license(LicenseType.EVALUATION, PAST, FUTURE));
        assertTrue(flag.contains("type:'warning'") && flag.contains("Evaluation license expired"), flag);
    }

    @Test
    public void paidLicensePastMaintenanceGivesTheLicenseWarning() {
        // The expiry is still ahead, so only the passed maintenance date of this paid type gives
        // the warning.
        String flag = resolve(license(LicenseType.COMMERCIAL, FUTURE, PAST));
        assertTrue(flag.contains("type:'warning'") && flag.contains("License expired for plugin"), flag);
    }

    @Test
    public void validLicenseGivesNoFlag() {
        assertEquals("", resolve(license(LicenseType.COMMERCIAL, FUTURE, FUTURE)));
        assertEquals("", resolve(license(LicenseType.EVALUATION, FUTURE, FUTURE)));
    }

    private static String resolve(PluginLicense license) {
        return new LicenseResolver(() -> Option.option(license)).verifyLicense(page("display"));
    }

    private static ConversionContext page(String outputType) {
        // Every page built here has entity id 1.
        return new ConversionContext(new ContentEntityObject(1L), outputType);
    }

    private static PluginLicense license(LicenseType type, DateTime expiry, DateTime maintenanceExpiry) {
        return new PluginLicense() {
            public LicenseType getLicenseType() {
                return type;
            }

            public Option<DateTime> getExpiryDate() {
                return Option.option(expiry);
            }

            public Option<DateTime> getMaintenanceExpiryDate() {
                return Option.option(maintenanceExpiry);
            }
        };
    }
}
