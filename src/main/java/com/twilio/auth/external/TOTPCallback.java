/*
 * Receives the result of TwilioAuth.getTOTP: either the code or the error that prevented it.
 */
package com.twilio.auth.external;

public interface TOTPCallback {
     void onTOTPReceived(String totp);
     void onTOTPError(Exception totpError);
}
