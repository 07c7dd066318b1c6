/*
 * Tests the statistics handler with a pages statistic. PagesEvent carries a count, and
 * PagesAggregator sums the counts per license key and product. Events are aggregated only once
 * statistics are enabled for the product. StatisticsEventHandlerUtil.processAll writes the totals
 * to a .ulsd file and clears them. When writing fails, the totals stay and keep growing. setUp
 * loads an unlimited license and sets the report directory. tearDown resets the handler, disables
 * statistics and unloads, so the singleton starts empty in each test.
 */
package com.itextpdf.licensing.base.statistics;

import static com.itextpdf.licensing.base.TestLicenses.PRODUCT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.itextpdf.commons.actions.AbstractStatisticsAggregator;
import com.itextpdf.commons.actions.AbstractStatisticsEvent;
import com.itextpdf.commons.actions.EventManager;
import com.itextpdf.licensing.base.TestLicenses;
import com.itextpdf.licensing.base.reporting.LicenseKeyReportingConfigurer;
import com.itextpdf.licensing.base.statistics.StatisticsEventHandler.AggregatorIdentifier;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StatisticsTest {
    @TempDir
    Path dir;

    @BeforeEach
    void setUp() {
        LicenseKeyReportingConfigurer.setLocalFileRootDir(dir.toString());
        TestLicenses.load(TestLicenses.json("{\"default\":{\"type\":\"unlimited\",\"sendEvents\":false}}", ""));
    }

    @AfterEach
    void tearDown() {
        StatisticsEventHandler.reset();
        LicenseKeyReportingConfigurer.setStatisticsEnabled(PRODUCT, false);
        TestLicenses.unload();
        LicenseKeyReportingConfigurer.setLocalFileRootDir(null);
    }

    @Test
    void statisticsAreAggregatedOnlyWhenEnabledAndWrittenWhenProcessed() throws IOException {
        // Statistics are not yet enabled, so this event leaves no aggregator.
        EventManager.getInstance().onEvent(new PagesEvent(5));
        assertTrue(StatisticsEventHandler.getInstance().getStatisticsAggregators().isEmpty());

        LicenseKeyReportingConfigurer.setStatisticsEnabled(PRODUCT, true);
        EventManager.getInstance().onEvent(new PagesEvent(5));
        EventManager.getInstance().onEvent(new PagesEvent(2));
        // Aggregators are grouped by an (license key, product) identifier and then by statistic
        // name. 5 + 2 = 7.
        Map<String, AbstractStatisticsAggregator> aggregators = StatisticsEventHandler.getInstance()
                .getStatisticsAggregators().get(new AggregatorIdentifier("test-key", PRODUCT));
        assertEquals(7L, aggregators.get("pages").retrieveAggregation());

        // A successful write returns true and empties the handler.
        assertTrue(StatisticsEventHandlerUtil.processAll());
        assertTrue(StatisticsEventHandler.getInstance().getStatisticsAggregators().isEmpty());
        List<String> lines = Files.readAllLines(statisticsFiles().get(0));
        assertTrue(lines.get(2).contains("\"statistics\":{\"pages\":7}"));
    }

    @Test
    void statisticsAreMergedBackWhenWritingFails() throws IOException {
        LicenseKeyReportingConfigurer.setStatisticsEnabled(PRODUCT, true);
        EventManager.getInstance().onEvent(new PagesEvent(3));
        // Without a root dir the write fails and processAll returns false. The 3 already counted
        // stay, and a later 4 brings the total to 7.
        LicenseKeyReportingConfigurer.setLocalFileRootDir(null);
        assertFalse(StatisticsEventHandlerUtil.processAll());
        EventManager.getInstance().onEvent(new PagesEvent(4));
        assertEquals(7L, StatisticsEventHandler.getInstance().getStatisticsAggregators()
                .get(new AggregatorIdentifier("test-key", PRODUCT)).get("pages").retrieveAggregation());
        assertTrue(statisticsFiles().isEmpty());
    }

    private List<Path> statisticsFiles() throws IOException {
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(p -> p.toString().endsWith(".ulsd")).collect(Collectors.toList());
        }
    }

    /**
     * Names a single statistic, "pages". The factory returns null for any other name.
     */
    private static final class PagesEvent extends AbstractStatisticsEvent {
        private final long pages;

        PagesEvent(long pages) {
            super(TestLicenses.PRODUCT_DATA);
            this.pages = pages;
        }

        @Override
        public List<String> getStatisticsNames() {
            return Collections.singletonList("pages");
        }

        @Override
        public AbstractStatisticsAggregator createStatisticsAggregatorFromName(String statisticsName) {
            return "pages".equals(statisticsName) ? new PagesAggregator() : null;
        }
    }

    /**
     * Keeps a running page total. Both aggregate and merge add into it.
     */
    private static final class PagesAggregator extends AbstractStatisticsAggregator {
        private long pages;

        @Override
        public void aggregate(AbstractStatisticsEvent event) {
            // The cast holds because this aggregator is only created by PagesEvent's factory.
            pages += ((PagesEvent) event).pages;
        }

        @Override
        public Object retrieveAggregation() {
            return pages;
        }

        @Override
        public void merge(AbstractStatisticsAggregator aggregator) {
            pages += ((PagesAggregator) aggregator).pages;
        }
    }
}
