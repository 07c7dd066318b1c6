/*
 * Caches the license server's health status in one process-wide instance and refreshes it with a
 * POST request once the server-supplied cache period has run out. healthCheck holds a lock while
 * it compares the relative clock with the stored expiry time. If the cache has expired, it calls
 * performHealthCheckRequest, which reads the JSON body through the nested response type and sets
 * both the next expiry time and the status. An exception or a non-200 reply marks the status as
 * unhealthy on the client side.
 */
package com.itextpdf.licensing.base.reporting.serverstatus;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.itextpdf.commons.utils.MessageFormatUtil;
import com.itextpdf.commons.utils.SystemUtil;
import com.itextpdf.licensing.base.util.JsonUtil;
import com.itextpdf.licensing.remote.apigateway.ApiGatewayClient;
import com.itextpdf.licensing.remote.apigateway.ApiGatewayResponse;

import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the data from the last health check request.
 * This class does not support holding results of any historical health check requests.
 */
public final class HealthCheckHolder {
    private static final Logger LOGGER = LoggerFactory.getLogger(HealthCheckHolder.class);

    /**
     * The request runs while the lock is held, so other callers of healthCheck wait for it to
     * finish.
     */
    private static final int HEALTH_CHECK_REQUEST_TIMEOUT_MILLIS = 45000;
    private static final int SUCCESS_STATUS_CODE = 200;
    private static final long MILLISECONDS_IN_SECOND = 1000L;
    private static final String AWS_API_HEALTH_CHECK_HOST = "sdk-health.licensing.example";
    private static final String AWS_API_HEALTH_CHECK_PATH = "/v1/health";

    private static final HealthCheckHolder INSTANCE = new HealthCheckHolder();

    private final ApiGatewayClient apiGatewayClient;
    private final Object healthCheckLock = new Object();
    private final AtomicLong timeForNextCheck;

    /**
     * Every read and write after construction happens while healthCheckLock is held, because
     * performHealthCheckRequest is called only from inside that lock.
     */
    private LicenseServerHealthStatus lastLicenseServerHealthStatus;

    private HealthCheckHolder() {
        lastLicenseServerHealthStatus = LicenseServerHealthStatus.HEALTHY;
        this.apiGatewayClient = new ApiGatewayClient(AWS_API_HEALTH_CHECK_HOST, AWS_API_HEALTH_CHECK_PATH)
                .setTimeoutMillis(HEALTH_CHECK_REQUEST_TIMEOUT_MILLIS);
        // Starting at Long.MIN_VALUE means any relative time compares greater, so the first
        // healthCheck call always sends a request.
        timeForNextCheck = new AtomicLong(Long.MIN_VALUE);
    }

    public static HealthCheckHolder getInstance() {
        return INSTANCE;
    }

    /**
     * Retrieves the current status of the server,
     * making a request to the backend server if it is necessary.
     */
    public LicenseServerHealthStatus healthCheck() {
        LicenseServerHealthStatus currentStatus;
        // Checking and refreshing inside one lock means concurrent callers cause at most one
        // request per expiry. All of them then return the refreshed status.
        synchronized (healthCheckLock) {
            if (SystemUtil.getRelativeTimeMillis() > timeForNextCheck.get()) {    // the cached status has expired
                try {
                    performHealthCheckRequest();
                } catch (Exception e) {
                    lastLicenseServerHealthStatus = LicenseServerHealthStatus.UNHEALTHY_ON_CLIENT_SIDE;
                    final String logMessage = "Exception with message \"{0}\" was thrown during the health check.";
                    LOGGER.warn(MessageFormatUtil.format(logMessage, e.getMessage()), e);
                }
            }
            currentStatus = lastLicenseServerHealthStatus;
        }
        return currentStatus;
    }

    private void performHealthCheckRequest() {
        ApiGatewayResponse response = apiGatewayClient.makePostRequest();
        if (response.getStatus() == SUCCESS_STATUS_CODE) {
            HealthCheckResponse healthCheckResponse =
                    JsonUtil.deserializeFromString(response.getBody(), HealthCheckResponse.class);
            // For example, cacheTimeoutSeconds of 30 sets the next check 30 * 1000 = 30000 ms
            // after the current relative time.
            timeForNextCheck.set(SystemUtil.getRelativeTimeMillis()
                    + (MILLISECONDS_IN_SECOND * healthCheckResponse.getCacheTimeoutSeconds()));
            lastLicenseServerHealthStatus = healthCheckResponse.getSdkFlowHealthy()
                    ? LicenseServerHealthStatus.HEALTHY : LicenseServerHealthStatus.UNHEALTHY_ON_SERVER_SIDE;
        } else {
            // timeForNextCheck stays unchanged here, so the next healthCheck call sends another
            // request at once.
            lastLicenseServerHealthStatus = LicenseServerHealthStatus.UNHEALTHY_ON_CLIENT_SIDE;
        }
    }

    /**
     * Jackson builds this through the annotated constructor, and the JSON keys match the property
     * names.
     */
    private static final class HealthCheckResponse {
        @JsonProperty("sdkFlowHealthy")
        private final Boolean sdkFlowHealthy;
        @JsonProperty("cacheTimeoutSeconds")
        private final Long cacheTimeoutSeconds;

        public HealthCheckResponse(@JsonProperty("sdkFlowHealthy") Boolean sdkFlowHealthy,
                                   @JsonProperty("cacheTimeoutSeconds") Long cacheTimeoutSeconds) {
            this.sdkFlowHealthy = sdkFlowHealthy;
            this.cacheTimeoutSeconds = cacheTimeoutSeconds;
        }

        public Boolean getSdkFlowHealthy() {
            return sdkFlowHealthy;
        }

        public Long getCacheTimeoutSeconds() {
            return cacheTimeoutSeconds;
        }
    }
}
