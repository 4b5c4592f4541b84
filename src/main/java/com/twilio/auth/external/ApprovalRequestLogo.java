package com.twilio.auth.external;

import java.io.Serializable;

/**
 * A logo listed with an approval request.
 */
public class ApprovalRequestLogo implements Serializable {
}
