/*
 * Declares what callers can read from one approval request: its message, detail maps, identifiers,
 * dates, logos and status checks. It also declares the few values that may be changed: device
 * details, signing time, location, status, reason and the flagged mark. ApprovalRequests hands out
 * these objects, and TwilioAuth takes one back when approving or denying.
 */
package com.twilio.auth.external;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

public interface ApprovalRequest extends Serializable {

        String getMessage();

        Map<String, String> getDetails();

        Map<String, String> getHiddenDetails();

        Map<String, String> getRequesterDetails();

        Map<String, String> getDeviceDetails();

        void setDeviceDetails(Map<String, String> deviceDetails);

        Date getSigningTime();

        void setSigningTime(Date signingTime);

        String getLocation();

        void setLocation(String location);

        String getUuid();

        Long getCustomerUuid();

        String getDeviceUuid();

        Date getCreationDate();

        ApprovalRequestStatus getStatus();

        void setStatus(ApprovalRequestStatus status);

        String getReason();

        long getExpirationTimestamp();

        void setReason(String reason);

        boolean isFlagged();

        void setFlagged(boolean flagged);

        boolean isEncrypted();

        List<? extends ApprovalRequestLogo> getLogos();

        boolean isPending();

        boolean isApproved();

        boolean isDenied();

        boolean isExpired();

}
