/*
 * Holds an approval request as Gson maps it from JSON: the top-level logos and expiration
 * timestamp, plus a nested transaction object that holds every other field. Getters read through
 * transaction and fill in defaults for status, location, device details and the two flags. Setters
 * reject null with IllegalArgumentException before writing back into transaction. Times are kept
 * as epoch seconds and turned into Dates on read. create builds a fresh pending request locally,
 * and ApprovalRequestData.fromRequest copies any ApprovalRequest back into the flat form used for
 * serialization.
 */
package com.twilio.auth.internal.models;

import com.google.gson.annotations.SerializedName;
import com.twilio.auth.external.ApprovalRequest;
import com.twilio.auth.external.ApprovalRequestLogo;
import com.twilio.auth.external.ApprovalRequestStatus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultApprovalRequest implements ApprovalRequest, Serializable {

    /**
     * Every getter and setter dereferences this field, so it must be non-null; create sets it, and
     * Gson sets it only when the JSON has a transaction key.
     */
    @SerializedName("transaction")
    ApprovalRequestData transaction;

    @SerializedName("logos")
    List<ApprovalRequestLogo> logos;

    @SerializedName("expiration_timestamp")
    long expirationTimestamp;

    @Override
    public String getDeviceUuid() {
        return this.transaction.deviceUuid;
    }

    @Override
    public List<? extends ApprovalRequestLogo> getLogos() {
        // A missing logos key yields a new empty list on each call; it is not stored, so adding to
        // it does not change this request.
        if(logos == null) return new ArrayList<>(0);
        return logos;
    }

    @Override
    public String getMessage() {
        return transaction.message;
    }

    @Override
    public ApprovalRequestStatus getStatus() {
        // A null status, as when the JSON has no status key, reads as pending, so isPending is
        // then true.
        return firstNonNull(this.transaction.status, ApprovalRequestStatus.pending);
    }

    @Override
    public String getUuid() {
        return transaction.uuid;
    }

    @Override
    public Long getCustomerUuid() {
        return transaction.customerUuid;
    }

    @Override
    public Date getCreationDate() {
        // createdAtTime is unboxed into toDate's long parameter, so it must be set; 1500000000
        // seconds becomes a Date of 1500000000000 ms.
        return toDate(transaction.createdAtTime);
    }


    @Override
    public void setStatus(ApprovalRequestStatus status) {
        checkNotNull(status);
        transaction.status = status;
    }

    @Override
    public boolean isPending() {
        return ApprovalRequestStatus.pending.equals(this.getStatus());
    }

    @Override
    public boolean isApproved() {
        return ApprovalRequestStatus.approved.equals(this.getStatus());
    }

    @Override
    public boolean isDenied() {
        return ApprovalRequestStatus.denied.equals(this.getStatus());
    }

    @Override
    public boolean isExpired() {
        return ApprovalRequestStatus.expired.equals(this.getStatus());
    }

    @Override
    public Map<String, String> getDetails() {
        return transaction.details;
    }

    @Override
    public Map<String, String> getHiddenDetails() {
        return transaction.hiddenDetails;
    }

    @Override
    public Map<String, String> getRequesterDetails() {
        return transaction.requesterDetails;
    }

    @Override
    public Map<String, String> getDeviceDetails() {
        // Unlike getDetails, a null map is replaced by a new empty map that is not stored, so
        // entries put into it are lost; setDeviceDetails is needed to keep them.
        return nonNullMap(transaction.deviceDetails);
    }

    @Override
    public long getExpirationTimestamp() {
        return expirationTimestamp;
    }

    @Override
    public void setDeviceDetails(Map<String, String> deviceDetails) {
        checkNotNull(deviceDetails);
        transaction.deviceDetails = deviceDetails;
    }

    @Override
    public Date getSigningTime() {
        // The null check is needed because deviceSigningTime is a Long that create leaves null,
        // and unboxing it for toDate would throw.
        return transaction.deviceSigningTime == null ? null : toDate(transaction.deviceSigningTime);
    }

    @Override
    public void setSigningTime(Date signingTime) {
        checkNotNull(signingTime);
        // Stored in whole seconds, so sub-second precision is dropped: a Date of 1999 ms reads
        // back as 1000 ms.
        transaction.deviceSigningTime = toEpochSeconds(signingTime);
    }

    @Override
    public String getLocation() {
        return firstNonNull(transaction.deviceGeolocation, "");
    }

    @Override
    public void setLocation(String location) {
        checkNotNull(location);
        transaction.deviceGeolocation = location;
    }

    @Override
    public String getReason() {
        return transaction.reason;
    }

    @Override
    public void setReason(String reason) {
        checkNotNull(reason);
        transaction.reason = reason;
    }

    @Override
    public boolean isFlagged() {
        // flagged and encrypted are boxed Booleans that may be absent from the JSON; null reads as
        // false.
        return firstNonNull(transaction.flagged, false);
    }

    @Override
    public void setFlagged(boolean flagged) {
        transaction.flagged = flagged;
    }

    @Override
    public boolean isEncrypted() {
        return firstNonNull(transaction.encrypted, false);
    }

    @Override
    public int hashCode() {
        // Hashes only the uuid, matching equals: a null uuid gives 31*1+0 = 31, otherwise 31 plus
        // the uuid's hash.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((getUuid() == null) ? 0 : getUuid().hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        DefaultApprovalRequest other = (DefaultApprovalRequest) obj;
        // Two requests are equal exactly when their transaction uuids match, two nulls counting as
        // equal; every other field is ignored.
        return transaction.uuid == null ? other.transaction.uuid == null : transaction.uuid.equals(other.transaction.uuid);
    }


    /**
     * Flat field set matching the transaction JSON; SerializedName maps each field to its
     * snake_case key, and ApprovalRequestSerializer writes it with null fields included.
     */
    public static class ApprovalRequestData implements Serializable {

        @SerializedName("message")
        String message;
        @SerializedName("details")
        Map<String, String> details;
        @SerializedName("hidden_details")
        Map<String, String> hiddenDetails;
        @SerializedName("requester_details")
        Map<String, String> requesterDetails;
        @SerializedName("device_details")
        Map<String, String> deviceDetails;
        @SerializedName("device_signing_time")
        Long deviceSigningTime;
        @SerializedName("device_geolocation")
        String deviceGeolocation;
        @SerializedName("uuid")
        String uuid;
        @SerializedName("customer_uuid")
        Long customerUuid;
        @SerializedName("created_at_time")
        Long createdAtTime;
        @SerializedName("status")
        ApprovalRequestStatus status;
        @SerializedName("reason")
        String reason;
        @SerializedName("flagged")
        Boolean flagged;
        @SerializedName("encrypted")
        Boolean encrypted;

        /**
         * Being transient, it is also skipped by Gson by default, so it is left out of the JSON
         * produced from this object.
         */
        private transient String deviceUuid; //not serializable

        /**
         * Copies through the public getters, so getter defaults apply (a null location becomes "",
         * null device details an empty map), while the status argument replaces the request's own
         * status. getSigningTime() and getCreationDate() must be non-null, since toEpochSeconds
         * calls getTime on each.
         */
        public static ApprovalRequestData fromRequest(ApprovalRequest request, ApprovalRequestStatus status) {
            ApprovalRequestData data = new ApprovalRequestData();
            data.message = request.getMessage();
            data.details = request.getDetails();
            data.hiddenDetails = request.getHiddenDetails();
            data.requesterDetails = request.getRequesterDetails();
            data.deviceDetails = request.getDeviceDetails();
            data.deviceSigningTime = toEpochSeconds(request.getSigningTime());
            data.deviceGeolocation = request.getLocation();
            data.uuid = request.getUuid();
            data.customerUuid = request.getCustomerUuid();
            data.createdAtTime = toEpochSeconds(request.getCreationDate());
            data.status = status;
            data.reason = request.getReason();
            data.flagged = request.isFlagged();
            data.encrypted = request.isEncrypted();

            return data;
        }
    }

    /**
     * Returns v1 unless it is null; v2 is evaluated by the caller either way, so nonNullMap
     * allocates a HashMap on every call.
     */
    private static <T> T firstNonNull(T v1, T v2) {
        return v1 == null ? v2 : v1;
    }

    private static Map<String, String> nonNullMap(Map<String, String> map) {
        return firstNonNull(map, new HashMap<String, String>());
    }

    private static Date toDate(long epochSeconds) {
        return new Date(epochSeconds * 1000L);
    }

    private static long toEpochSeconds(Date date) {
        // Integer division truncates: 1999 ms gives 1 second.
        return date.getTime() / 1000L;
    }

    private static void checkNotNull(Object object) {
        if (object == null) throw new IllegalArgumentException("Value cannot be null");
    }

    /**
     * Builds a pending request with creation time set to now in epoch seconds, empty strings and
     * maps for text and detail fields, both flags false and no signing time; the given ids are
     * stored as passed.
     */
    public static DefaultApprovalRequest create(String transactionUUID, Long customerUuid) {

        DefaultApprovalRequest request = new DefaultApprovalRequest();
        request.logos = new ArrayList<>();
        request.transaction = new ApprovalRequestData();
        request.transaction.deviceGeolocation = "";
        request.transaction.status = ApprovalRequestStatus.pending;
        request.transaction.createdAtTime = toEpochSeconds(new Date());
        request.transaction.message = "";
        request.transaction.details = new HashMap<String, String>();
        request.transaction.hiddenDetails = new HashMap<String, String>();
        request.transaction.requesterDetails = new HashMap<String, String>();
        request.transaction.deviceDetails = new HashMap<String, String>();
        request.transaction.deviceSigningTime = null;
        request.transaction.uuid = transactionUUID;
        request.transaction.customerUuid = customerUuid;
        request.transaction.reason = "";
        request.transaction.flagged = false;
        request.transaction.encrypted = false;

        return request;
    }
}
