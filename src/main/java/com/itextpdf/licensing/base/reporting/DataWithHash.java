package com.itextpdf.licensing.base.reporting;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * A data line of a local report file: the data and the hash of the line before it.
 *
 * @param <T> the data type
 */
public final class DataWithHash<T> {
    @JsonProperty("data")
    private final List<T> data;

    @JsonProperty("hash")
    private final String hash;

    public DataWithHash(List<T> data, String hash) {
        this.data = data;
        this.hash = hash;
    }
}
