/*
 * Gson model of one approval request. A body without a success field leaves it false, which
 * ApiErrorsTest shows becoming a -5 error.
 */
package com.twilio.auth.internal.models.api;

import com.google.gson.annotations.SerializedName;
import com.twilio.auth.internal.models.DefaultApprovalRequest;

public class ApprovalRequestResponse {
    @SerializedName("success")
    private boolean success;
    @SerializedName("approval_request")
    private DefaultApprovalRequest approvalRequest;

    public boolean getSuccess() {
        return success;
    }

    public DefaultApprovalRequest getApprovalRequest() {
        return approvalRequest;
    }
}
