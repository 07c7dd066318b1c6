/*
 * Tests LicenseKey's handling of license files and of event limits. Each test loads license JSON
 * through TestLicenses, which calls loadVerifiedLicenseFile, and sends events and their
 * ConfirmEvents through the EventManager singleton. setUp sends local reporting into a temporary
 * directory. tearDown unloads the license, so that static state does not leak into the next test.
 */
package com.itextpdf.licensing.base;

import static com.itextpdf.licensing.base.TestLicenses.PRODUCT;
import static com.itextpdf.licensing.base.TestLicenses.json;
import static com.itextpdf.licensing.base.TestLicenses.load;
import static com.itextpdf.licensing.base.TestLicenses.volume;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.itextpdf.commons.actions.AbstractProductProcessITextEvent;
import com.itextpdf.commons.actions.EventManager;
import com.itextpdf.commons.actions.confirmations.ConfirmEvent;
import com.itextpdf.commons.utils.MessageFormatUtil;
import com.itextpdf.licensing.base.TestLicenses.TestEvent;
import com.itextpdf.licensing.base.exceptions.LicenseKeyException;
import com.itextpdf.licensing.base.exceptions.LicenseKeyExceptionMessageConstant;
import com.itextpdf.licensing.base.info.LicenceTypeInfo;
import com.itextpdf.licensing.base.reporting.LicenseKeyReportingConfigurer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class LicenseKeyTest {
    /**
     * A single unlimited default limit with sendEvents false.
     */
    private static final String NO_REPORTING = "{\"default\":{\"type\":\"unlimited\",\"sendEvents\":false}}";

    @TempDir
    Path reportDir;

    @BeforeEach
    void setUp() {
        LicenseKeyReportingConfigurer.setLocalFileRootDir(reportDir.toString());
    }

    @AfterEach
    void tearDown() {
        // Unloading comes before clearing the root dir, because unloading makes the reporting
        // handler write what it still holds.
        TestLicenses.unload();
        LicenseKeyReportingConfigurer.setLocalFileRootDir(null);
    }

    @Test
    void licenseFilesAreRefusedWithoutVerification() {
        // These go through loadLicenseFile, which checks the signature. The signature written by
        // json() does not verify, XML-like text is taken as the old format, and truncated JSON is
        // corrupted. With nothing loaded, asking for the info throws.
        assertMessage(LicenseKeyExceptionMessageConstant.CORRUPTED_SIGNATURE,
                () -> LicenseKey.loadLicenseFile(stream(json(NO_REPORTING, ""))));
        assertMessage(LicenseKeyExceptionMessageConstant.OLD_LICENSE_FORMAT,
                () -> LicenseKey.loadLicenseFile(stream("  <license><key>k</key></license>")));
        assertMessage(LicenseKeyExceptionMessageConstant.CORRUPTED_LICENSE_FILE,
                () -> LicenseKey.loadLicenseFile(stream("{\"key\":")));
        assertMessage(LicenseKeyExceptionMessageConstant.LICENSE_FILE_NOT_LOADED,
                () -> LicenseKey.getLoadedLicenseInfo(PRODUCT, false));
    }

    @Test
    void forbiddenMissingUnlimitedAndUncheckedLimits() {
        load(json("{\"forbidden\":{\"type\":\"forbidden\",\"sendEvents\":false},"
                + "\"free\":{\"type\":\"unlimited\",\"sendEvents\":true,\"unavailabilityStrategy\":\"log\"},"
                + "\"unchecked\":{\"type\":\"volume\",\"value\":0,\"sendEvents\":true,\"checkLimits\":false,"
                + "\"exceededStrategy\":\"fail\",\"unavailabilityStrategy\":\"fail\"}}", ""));
        // The "production" type written by json() comes back as PRODUCTION.
        assertEquals(LicenceTypeInfo.PRODUCTION, LicenseKey.getLoadedLicenseInfo(PRODUCT, false).getLicenseType());
        // "missing" has no entry and there is no default limit, so it is refused just like the
        // explicit forbidden type. The message is formatted with the event type and the product.
        for (String type : new String[] {"forbidden", "missing"}) {
            assertMessage(MessageFormatUtil.format(LicenseKeyExceptionMessageConstant.EVENT_IS_FORBIDDEN, type, PRODUCT),
                    () -> fire(new TestEvent(type)));
        }
        // None of these throw: "free" is unlimited, and "unchecked" has a volume of 0 but
        // checkLimits false.
        for (int i = 0; i < 3; i++) {
            fire(new TestEvent("free"));
            fire(new TestEvent("unchecked"));
        }
    }

    @Test
    void failStrategyThrowsOnceLimitIsSpentAndEachConfirmCountsOnce() {
        // A limit of 2 with the fail strategy. first is confirmed twice but uses one unit, and
        // second uses the other. The third event throws as soon as it is fired, before any
        // confirm.
        load(json("{\"flatten\":" + volume(2, "fail") + "}", ""));
        TestEvent first = new TestEvent("flatten");
        fire(first);
        fire(new ConfirmEvent(first));
        fire(new ConfirmEvent(first));
        TestEvent second = new TestEvent("flatten");
        fire(second);
        fire(new ConfirmEvent(second));
        assertMessage(MessageFormatUtil.format(LicenseKeyExceptionMessageConstant.LIMIT_HAS_EXCEEDED, "flatten", PRODUCT),
                () -> fire(new TestEvent("flatten")));
        // Asked with true, the info reports 0 remaining for flatten.
        assertEquals(0L, LicenseKey.getLoadedLicenseInfo(PRODUCT, true).getRemainingEvents().get("flatten"));
    }

    @Test
    void logStrategyProceedsAndAgplStrategySwitchesProductToAgpl() {
        // flatten has a limit of 1 with log, so all three confirmed events proceed. convert has a
        // limit of 1 with agpl, so the second convert throws once.
        load(json("{\"flatten\":" + volume(1, "log") + ",\"convert\":" + volume(1, "agpl") + "}", ""));
        for (int i = 0; i < 3; i++) {
            TestEvent event = new TestEvent("flatten");
            fire(event);
            fire(new ConfirmEvent(event));
        }
        TestEvent event = new TestEvent("convert");
        fire(event);
        fire(new ConfirmEvent(event));
        assertMessage(MessageFormatUtil.format(LicenseKeyExceptionMessageConstant.LIMIT_HAS_EXCEEDED, "convert", PRODUCT),
                () -> fire(new TestEvent("convert")));
        // Under AGPL the license is unloaded and events are no longer limited.
        assertThrows(LicenseKeyException.class, () -> LicenseKey.getLoadedLicenseInfo(PRODUCT, false));
        // After the switch, a further convert event passes without an exception.
        fire(new TestEvent("convert"));
    }

    @Test
    void expiredLicenseAppliesItsExpirationStrategy() {
        String expired = MessageFormatUtil.format(LicenseKeyExceptionMessageConstant.LICENSE_FILE_HAS_EXPIRED, PRODUCT);
        // Each expiry date is long past. fail and a one-day grace both throw on load and leave
        // nothing loaded. A very long grace period and log both load.
        assertMessage(expired, () -> load(json(NO_REPORTING, ",\"expire\":\"2020-01-01\",\"onExpiration\":\"fail\"")));
        assertThrows(LicenseKeyException.class, () -> LicenseKey.getLoadedLicenseInfo(PRODUCT, false));
        assertMessage(expired, () -> load(json(NO_REPORTING,
                ",\"expire\":\"2020-01-01\",\"onExpiration\":\"grace\",\"gracePeriod\":\"1d0h0m\"")));
        assertThrows(LicenseKeyException.class, () -> LicenseKey.getLoadedLicenseInfo(PRODUCT, false));

        load(json(NO_REPORTING, ",\"expire\":\"2020-01-01\",\"onExpiration\":\"grace\",\"gracePeriod\":\"99999d0h0m\""));
        assertNotNull(LicenseKey.getLoadedLicenseInfo(PRODUCT, false));
        load(json(NO_REPORTING, ",\"expire\":\"2020-01-01\",\"onExpiration\":\"log\""));
        assertNotNull(LicenseKey.getLoadedLicenseInfo(PRODUCT, false));
    }

    /**
     * Events go through the EventManager singleton, so the loaded license's handler sees them.
     */
    private static void fire(AbstractProductProcessITextEvent event) {
        EventManager.getInstance().onEvent(event);
    }

    private static InputStream stream(String content) {
        return new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Checks both the exception type and its exact message.
     */
    private static void assertMessage(String expected, Executable executable) {
        assertEquals(expected, assertThrows(LicenseKeyException.class, executable).getMessage());
    }
}
