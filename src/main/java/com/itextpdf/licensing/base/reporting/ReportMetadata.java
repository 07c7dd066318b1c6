/*
 * Holds the metadata line serialized at the top of a local report file: library version, time,
 * sequence data and a hash, all written by Jackson under the JsonProperty names.
 */
package com.itextpdf.licensing.base.reporting;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * The metadata line that starts each local report file.
 */
public final class ReportMetadata {
    @JsonProperty("licensekeyVersion")
    private String licensekeyVersion;

    @JsonProperty("time")
    private String time;

    @JsonProperty("sequenceData")
    private Map<String, Object> sequenceData;

    @JsonProperty("hash")
    private String hash;

    /**
     * The private no-argument constructor lets Jackson build instances when it deserializes the
     * line.
     */
    private ReportMetadata() {
    }

    public ReportMetadata(String licensekeyVersion, String time, Map<String, Object> sequenceData, String hash) {
        this.licensekeyVersion = licensekeyVersion;
        this.time = time;
        this.sequenceData = sequenceData;
        this.hash = hash;
    }

    public String getLicensekeyVersion() {
        return licensekeyVersion;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }
}
