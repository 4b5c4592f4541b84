/*
 * Gson model of a request list. ApiErrorsTest shows that success false here is turned into a -5
 * error despite the 200 status.
 */
package com.twilio.auth.internal.models.api;

import com.google.gson.annotations.SerializedName;
import com.twilio.auth.external.ApprovalRequests;

public class ApprovalRequestsResponse {
    @SerializedName("success")
    private boolean success;
    @SerializedName("approval_requests")
    private ApprovalRequests approvalRequests;

    public boolean getSuccess() {
        return success;
    }

    public ApprovalRequests getApprovalRequests() {
        return approvalRequests;
    }
}
