/*
 * The states an approval request can be in, spelled as on the wire.
 */
package com.twilio.auth.external;

/**
 * The constant names are the values the service sends and receives.
 */
public enum ApprovalRequestStatus {
    pending, approved, denied, expired
}
