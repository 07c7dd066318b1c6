/*
 * Tests the local-file reporting server. Confirmed volume events are summed and written as JSON
 * lines to .ulvd files in a temporary directory, with each data line holding the hash of an
 * earlier line. Other tests cover rotation and zip archiving of full files, continuing the chain
 * after a restart, and refusal of remote reporting. setUp and tearDown reset the
 * LocalFileLicenseServer singleton and the configurer's root dir and rotation, because these are
 * static and shared by all tests.
 */
package com.itextpdf.licensing.base.reporting;

import static com.itextpdf.licensing.base.TestLicenses.PRODUCT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.itextpdf.commons.actions.EventManager;
import com.itextpdf.commons.actions.confirmations.ConfirmEvent;
import com.itextpdf.licensing.base.LicenseFileService;
import com.itextpdf.licensing.base.TestLicenses;
import com.itextpdf.licensing.base.TestLicenses.TestEvent;
import com.itextpdf.licensing.base.exceptions.LicenseKeyException;
import com.itextpdf.licensing.base.exceptions.LicenseKeyExceptionMessageConstant;
import com.itextpdf.licensing.base.reporting.volume.ProductUsage;
import com.itextpdf.licensing.base.util.JsonUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalFileReportingTest {
    /**
     * A limit of 100 flatten events with the fail strategy, reported locally as json() sets up.
     */
    private static final String LICENSE = TestLicenses.json("{\"flatten\":" + TestLicenses.volume(100, "fail") + "}", "");

    @TempDir
    Path dir;

    @BeforeEach
    void setUp() {
        // Resetting first keeps a server bound to an earlier test's directory from being reused.
        LocalFileLicenseServer.resetInstance();
        LicenseKeyReportingConfigurer.setLocalFileRootDir(dir.toString());
    }

    @AfterEach
    void tearDown() {
        TestLicenses.unload();
        LicenseKeyReportingConfigurer.setLocalFileRootDir(null);
        // Restores the defaults that the rotation test lowers.
        LicenseKeyReportingConfigurer.setLocalFileRotation(AbstractLocalFileServer.DEFAULT_FILE_SIZE_THRESHOLD,
                AbstractLocalFileServer.DEFAULT_FILES_AMOUNT_TO_ARCHIVE);
        LocalFileLicenseServer.resetInstance();
    }

    @Test
    void confirmedEventsAreAggregatedIntoHashChainedReport() throws IOException {
        // Two rounds, each loading the license and then unloading it: 3 events, then 1. Both
        // rounds go into the same file.
        TestLicenses.load(LICENSE);
        reportEvents(3);
        TestLicenses.load(LICENSE);
        reportEvents(1);

        List<Path> files = list(".ulvd");
        assertEquals(1, files.size());
        assertTrue(files.get(0).getFileName().toString().matches(
                "itext_volume_data_" + AbstractLocalFileServer.UUID_PATTERN_GROUP + "_0\\.ulvd"));
        List<String> lines = Files.readAllLines(files.get(0));
        // Header, disclaimer, and one data line per round.
        assertEquals(4, lines.size());
        assertEquals("1.0.0", json(lines.get(0)).get("licensekeyVersion"));
        assertEquals(JsonUtil.serializeToMinimalString(LocalFileLicenseServer.DISCLAIMER), lines.get(1));
        assertEquals(AbstractLocalFileServer.calculateHash(lines.get(0)), json(lines.get(2)).get("hash"));
        assertEquals(AbstractLocalFileServer.calculateHash(lines.get(2)), json(lines.get(3)).get("hash"));
        assertTrue(lines.get(2).contains("\"events\":{\"flatten\":3}"));

        // Remaining events come from the written totals; "default" covers reported types not asked for.
        List<ProductLimitsResponse> responses = LocalFileLicenseServer.getInstance().getRemainingEvents(Arrays.asList(
                new ProductLimitsRequest("test-key", PRODUCT, Collections.singletonMap("flatten", 100L)),
                new ProductLimitsRequest("test-key", PRODUCT, Collections.singletonMap("default", 10L))));
        // Reported total is 3 + 1 = 4, so flatten has 100 - 4 = 96 left.
        assertEquals(96L, responses.get(0).getEvents().get("flatten"));
        // Only "default" with 10 is asked, so the reported flatten type gets 10 - 4 = 6.
        assertEquals(6L, responses.get(1).getEvents().get("flatten"));
    }

    @Test
    void fullFilesRotateAreArchivedAndSequenceContinuesAfterRestart() throws IOException {
        // Sets local reporting without loading a license, so the server is obtained and written to
        // directly.
        LicenseKeyReportingConfigurer.updateLicenseData(Collections.singletonList("local"));
        // The lowest size threshold, and archiving once one file is beyond the kept ones.
        LicenseKeyReportingConfigurer.setLocalFileRotation(AbstractLocalFileServer.FILE_SIZE_THRESHOLD_MIN, 1);
        ILicenseServer server = LicenseServerFactoryKeeper.getLicenseServerFactory().obtainConfiguredLicenseServer();
        List<ProductUsage> usage = Collections.singletonList(
                new ProductUsage("test-key", PRODUCT, Collections.singletonMap("flatten", 1L), "time"));
        assertTrue(server.write(usage));
        // Padding the current file past the threshold makes the next write open a new numbered
        // file (_1, then _2).
        fill(list(".ulvd").get(0));
        assertTrue(server.write(usage));
        Path second = file("_1.ulvd");
        fill(second);
        assertTrue(server.write(usage));

        // The first file went into the archive; the third links to the last line of the second.
        assertEquals(1, list(".zip").size());
        assertEquals(2, list(".ulvd").size());
        Path third = file("_2.ulvd");
        List<String> lines = Files.readAllLines(third);
        List<String> secondLines = Files.readAllLines(second);
        assertEquals(AbstractLocalFileServer.calculateHash(secondLines.get(2)), json(lines.get(0)).get("hash"));

        // A reset stands for a restart. The new server must find the third file and append to it,
        // chaining from its last line.
        LocalFileLicenseServer.resetInstance();
        assertTrue(LicenseServerFactoryKeeper.getLicenseServerFactory().obtainConfiguredLicenseServer().write(usage));
        List<String> continued = Files.readAllLines(third);
        assertEquals(lines.size() + 1, continued.size());
        assertEquals(AbstractLocalFileServer.calculateHash(lines.get(lines.size() - 1)),
                json(continued.get(continued.size() - 1)).get("hash"));
    }

    @Test
    void remoteReportingNeedsMissingModule() {
        // "remote" reporting without the remote module throws on load, and no license is left
        // registered for the product.
        LicenseKeyException e = assertThrows(LicenseKeyException.class,
                () -> TestLicenses.load(LICENSE.replace("\"local\"", "\"remote\"")));
        assertEquals(LicenseKeyExceptionMessageConstant.REMOTE_REPORTING_MISSING_REMOTE_MODULE, e.getMessage());
        assertEquals(null, LicenseFileService.getLicenseFileForProduct(PRODUCT));
    }

    /**
     * All events are fired before any is confirmed.
     */
    private static void reportEvents(int count) {
        TestEvent[] events = new TestEvent[count];
        for (int i = 0; i < count; i++) {
            events[i] = new TestEvent("flatten");
            EventManager.getInstance().onEvent(events[i]);
        }
        for (TestEvent event : events) {
            EventManager.getInstance().onEvent(new ConfirmEvent(event));
        }
        // Unloading hands what is still collected to the server.
        TestLicenses.unload();
    }

    /**
     * Appends FILE_SIZE_THRESHOLD_MIN newline bytes, so the file is at least the threshold size
     * when the next write happens.
     */
    private static void fill(Path file) throws IOException {
        byte[] newLines = new byte[(int) AbstractLocalFileServer.FILE_SIZE_THRESHOLD_MIN];
        Arrays.fill(newLines, (byte) '\n');
        Files.write(file, newLines, StandardOpenOption.APPEND);
    }

    private Path file(String suffix) throws IOException {
        List<Path> files = list(suffix);
        assertFalse(files.isEmpty());
        return files.get(0);
    }

    /**
     * Sorting by path puts _0 before _1 before _2, so file(suffix) and index 0 give the
     * lowest-numbered match.
     */
    private List<Path> list(String suffix) throws IOException {
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(p -> p.toString().endsWith(suffix)).sorted().collect(Collectors.toList());
        }
    }

    /**
     * Parses one report line as a JSON object.
     */
    private static Map<?, ?> json(String line) {
        return JsonUtil.deserializeFromString(line, Map.class);
    }
}
