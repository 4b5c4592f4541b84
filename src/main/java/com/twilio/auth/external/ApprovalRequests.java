/*
 * Holds approval requests grouped by status, filled by Gson from the pending, approved, denied and
 * expired keys. Each group is handed out as a read-only list typed to the ApprovalRequest
 * interface, and lookup by uuid searches the groups in that same order.
 */
package com.twilio.auth.external;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.twilio.auth.internal.models.DefaultApprovalRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ApprovalRequests {

    @SerializedName("pending")
    @Expose
    private List<DefaultApprovalRequest> pending;

    @SerializedName("approved")
    @Expose
    private List<DefaultApprovalRequest> approved;

    @SerializedName("denied")
    @Expose
    private List<DefaultApprovalRequest> denied;

    @SerializedName("expired")
    @Expose
    private List<DefaultApprovalRequest> expired;

    /**
     * A key absent from the JSON leaves its field null. The first call replaces it with an empty
     * list, so getters never return null.
     */
    public List<ApprovalRequest> getPending() {
        if (pending == null) {
            pending = new ArrayList<>();
        }

        // noinspection unchecked
        return Collections.unmodifiableList((List) pending);
    }

    public List<ApprovalRequest> getApproved() {
        if (approved == null) {
            approved = new ArrayList<>();
        }

        // noinspection unchecked
        return Collections.unmodifiableList((List) approved);
    }

    public List<ApprovalRequest> getDenied() {
        if (denied == null) {
            denied = new ArrayList<>();
        }

        // noinspection unchecked
        return Collections.unmodifiableList((List) denied);
    }

    public List<ApprovalRequest> getExpired() {
        if (expired == null) {
            expired = new ArrayList<>();
        }
        // noinspection unchecked
        return Collections.unmodifiableList((List) expired);
    }

    public ApprovalRequest getApprovalRequestById(String uuid) {
        // The first match wins, checking pending, then approved, denied and expired, and null is
        // returned when nothing matches. A null uuid throws NullPointerException because equals is
        // called on it.
        final List<List<? extends ApprovalRequest>> list = Arrays.asList(getPending(), getApproved(), getDenied(), getExpired());
        for (List<? extends ApprovalRequest> approvalRequests : list) {
            for (ApprovalRequest approvalRequest : approvalRequests) {
                if (uuid.equals(approvalRequest.getUuid())) {
                    return approvalRequest;
                }
            }
        }
        return null;
    }


}
