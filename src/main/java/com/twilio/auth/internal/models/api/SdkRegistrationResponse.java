/*
 * Gson model of the registration answer: the new device id, the access token, and the authy id.
 * Each is null when the body omits it.
 */
package com.twilio.auth.internal.models.api;

import com.google.gson.annotations.SerializedName;

public class SdkRegistrationResponse {
    @SerializedName("device_id")
    private String deviceId;
    @SerializedName("access_token")
    private String accessToken;
    @SerializedName("authy_id")
    private String authyId;

    public String getDeviceId() {
        return deviceId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getAuthyId() {
        return authyId;
    }
}
