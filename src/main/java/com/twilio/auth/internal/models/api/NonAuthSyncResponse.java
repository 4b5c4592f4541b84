/*
 * Gson model of the non-auth sync answer. movingFactor is a Long, so an absent field stays null
 * instead of reading as zero.
 */
package com.twilio.auth.internal.models.api;

import com.google.gson.annotations.SerializedName;

public class NonAuthSyncResponse {
    @SerializedName("moving_factor")
    private Long movingFactor;
    @SerializedName("needs_health_check")
    private boolean needsHealthCheck;

    public Long getMovingFactor() {
        return movingFactor;
    }

    public boolean needsHealthCheck() {
        return needsHealthCheck;
    }
}
