/*
 * Per-event-type limit read from the license file's limits map. Every field is boxed or an enum,
 * so a JSON field that is absent stays null, and NON_NULL keeps those nulls out of serialized
 * output such as that of unsignedCopy.
 */
package com.itextpdf.licensing.base.licensefile;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Limit of one event type in a license file.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public final class Limit {
    /**
     * LimitManager sends the server only volume limits that have a non-null value; unlimited and
     * forbidden limits are never asked about.
     */
    @JsonProperty("type")
    private LimitType limitType;

    /**
     * Number of events allowed for a volume limit.
     */
    @JsonProperty("value")
    private Long value;

    @JsonProperty("sendEvents")
    private Boolean sendEvents;

    @JsonProperty("checkLimits")
    private Boolean checkLimits;

    @JsonProperty("exceededStrategy")
    private ExceededStrategy exceededStrategy;

    @JsonProperty("unavailabilityStrategy")
    private UnavailabilityStrategy unavailabilityStrategy;

    @JsonProperty("gracePeriod")
    private String gracePeriod;

    public LimitType getLimitType() {
        return limitType;
    }

    public Long getValue() {
        return value;
    }

    public Boolean getSendEvents() {
        return sendEvents;
    }

    public Boolean getCheckLimits() {
        return checkLimits;
    }

    public ExceededStrategy getExceededStrategy() {
        return exceededStrategy;
    }

    public UnavailabilityStrategy getUnavailabilityStrategy() {
        return unavailabilityStrategy;
    }

    public String getGracePeriod() {
        return gracePeriod;
    }
}
