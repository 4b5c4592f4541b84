/*
 * Signs an approval request: the serializer's Base64 JSON payload is signed with SHA256withRSA
 * under the given private key, and the payload and the Base64 signature are returned together as a
 * pair.
 */
package com.twilio.auth.internal.models.signing;

import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import com.authy.commonandroid.external.TwilioException;
import com.twilio.auth.external.ApprovalRequest;
import com.twilio.auth.external.ApprovalRequestStatus;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;

public class ApprovalRequestSigner {

    public String sign(String data, PrivateKey key) throws GeneralSecurityException {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        signature.update(data.getBytes());
        byte[] signed = signature.sign();
        // NO_WRAP keeps the encoded signature on one line with no newline characters.
        byte[] encodedSignature = Base64.encode(signed, Base64.NO_WRAP);
        return new String(encodedSignature);
    }

    public Pair<String, String> signRequest(ApprovalRequestStatus status, ApprovalRequest request, PrivateKey key) {

        try{
            String encodedPayload = ApprovalRequestSerializer.toEncodedJson(request, status);
            // The signature covers the Base64 payload text itself, not the decoded JSON, so a
            // verifier must check it against the same string.
            String signature = sign(encodedPayload, key);
            Log.d("Signer", "Signing approval request");
            return new Pair<String, String>(encodedPayload, signature);
        } catch (GeneralSecurityException e) {
            // Only GeneralSecurityException is mapped here, to code -8; a TwilioException from the
            // serializer propagates unchanged with its code -6.
            throw TwilioException.error("Error processing Approval Request", -8);
        }
    }
}
