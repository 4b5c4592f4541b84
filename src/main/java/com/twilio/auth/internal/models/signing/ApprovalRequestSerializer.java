/*
 * Turns an approval request plus a chosen status into the Base64 text of its transaction JSON, the
 * payload that ApprovalRequestSigner signs.
 */
package com.twilio.auth.internal.models.signing;

import com.authy.commonandroid.external.TwilioException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.twilio.auth.external.ApprovalRequest;
import com.twilio.auth.external.ApprovalRequestStatus;
import com.twilio.auth.internal.models.DefaultApprovalRequest;
import com.twilio.auth.internal.support.PemEncoder;

public class ApprovalRequestSerializer {

    /**
     * serializeNulls writes absent fields as explicit JSON nulls, so every transaction key is
     * present in the payload.
     */
    private static Gson gson = new GsonBuilder().serializeNulls().create();

    public static String toEncodedJson(ApprovalRequest request, ApprovalRequestStatus status) {
        try {
            DefaultApprovalRequest.ApprovalRequestData approvalRequestData =
                    DefaultApprovalRequest.ApprovalRequestData.fromRequest(request, status);
            return PemEncoder.toBase64(getGson().toJson(approvalRequestData));

        } catch (Exception e) {
            // Any failure, including a null Date reaching fromRequest, surfaces as a
            // TwilioException with code -6.
            throw new TwilioException("Error processing Approval Request", -6);
        }
    }

    private static Gson getGson() {
        if (gson == null) {
            gson = new Gson();
        }
        return gson;
    }
}
