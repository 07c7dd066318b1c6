package com.itextpdf.licensing.base.licensefile;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.itextpdf.licensing.base.util.JsonUtil;

import java.util.List;
import java.util.Map;

/**
 * The JSON license file of one product.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public final class LicenseFile {
    @JsonProperty("key")
    private String key;

    @JsonProperty("product")
    private String product;

    /**
     * License type, for example "trial" or "production".
     */
    @JsonProperty("type")
    private String type;

    /**
     * Expiration date as yyyy-MM-dd, null when the license does not expire.
     */
    @JsonProperty("expire")
    private String expire;

    @JsonProperty("onExpiration")
    private OnExpirationStrategy onExpiration;

    @JsonProperty("gracePeriod")
    private String gracePeriod;

    /**
     * Reporting types the license allows, for example "local".
     */
    @JsonProperty("eventReporting")
    private List<String> eventReporting;

    /**
     * Limits by event type; "default" covers the types not listed.
     */
    @JsonProperty("limits")
    private Map<String, Limit> limits;

    @JsonProperty("signature")
    private String signature;

    public String getKey() {
        return key;
    }

    public String getProduct() {
        return product;
    }

    public String getType() {
        return type;
    }

    public String getExpire() {
        return expire;
    }

    public OnExpirationStrategy getOnExpiration() {
        return onExpiration;
    }

    public String getGracePeriod() {
        return gracePeriod;
    }

    public List<String> getEventReporting() {
        return eventReporting;
    }

    public Map<String, Limit> getLimits() {
        return limits;
    }

    public String getSignature() {
        return signature;
    }

    /**
     * Returns a copy of this file without its signature, which is what the signature was made over.
     */
    public LicenseFile unsignedCopy() {
        LicenseFile copy = JsonUtil.deserializeFromString(JsonUtil.serializeToMinimalString(this), LicenseFile.class);
        copy.signature = null;
        return copy;
    }
}
