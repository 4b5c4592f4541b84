/*
 * Checks DefaultApprovalRequest as Gson reads it from the service's JSON, where the fields sit
 * inside a "transaction" object. It covers the default status, signing time, equality, lookup
 * across the status lists of ApprovalRequests, and the output of ApprovalRequestSigner. The signer
 * test decodes the payload, checks that neither the payload nor the signature appears in the
 * Android log, and verifies the signature with the public half of a newly generated RSA pair.
 */
package com.twilio.auth.internal.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.twilio.auth.external.ApprovalRequestStatus;
import com.twilio.auth.external.ApprovalRequests;
import com.twilio.auth.internal.models.signing.ApprovalRequestSigner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class DefaultApprovalRequestTest {
    /**
     * A default Gson with no added adapters, so the JSON is mapped only by what the model classes
     * declare.
     */
    private final Gson gson = new Gson();

    @Test
    public void aMissingStatusReadsAsPending() {
        DefaultApprovalRequest request = gson.fromJson("{\"transaction\": {\"uuid\": \"u\"}}", DefaultApprovalRequest.class);

        assertEquals(ApprovalRequestStatus.pending, request.getStatus());
        assertTrue(request.isPending());
    }

    @Test
    public void theSigningTimeIsKeptInWholeSeconds() {
        // The long argument plays no part in the checks below. The signing time starts null.
        DefaultApprovalRequest request = DefaultApprovalRequest.create("u", 1L);
        assertNull(request.getSigningTime());

        // 1999 ms is expected to become 1000 ms, so the value is cut to whole seconds rather than
        // rounded, which would give 2000.
        request.setSigningTime(new Date(1999));

        assertEquals(1000, request.getSigningTime().getTime());
    }

    @Test
    public void requestsAreEqualByUuid() {
        // The two requests differ in their second argument and status, yet must be equal with
        // equal hashes, so only the uuid counts.
        DefaultApprovalRequest request = DefaultApprovalRequest.create("u", 1L);
        DefaultApprovalRequest same = DefaultApprovalRequest.create("u", 2L);
        same.setStatus(ApprovalRequestStatus.denied);

        assertEquals(request, same);
        assertEquals(request.hashCode(), same.hashCode());
        assertNotEquals(request, DefaultApprovalRequest.create("v", 1L));
    }

    @Test
    public void getApprovalRequestByIdSearchesPendingApprovedDeniedThenExpired() {
        // "a" appears in the expired, denied and approved lists, and the lookup must return the
        // approved copy. So approved is searched before denied and expired, while "e" exists only
        // in expired.
        ApprovalRequests requests = gson.fromJson("{"
                + "\"expired\": [{\"transaction\": {\"uuid\": \"a\", \"status\": \"expired\"}},"
                + "              {\"transaction\": {\"uuid\": \"e\", \"status\": \"expired\"}}],"
                + "\"denied\": [{\"transaction\": {\"uuid\": \"a\", \"status\": \"denied\"}}],"
                + "\"approved\": [{\"transaction\": {\"uuid\": \"a\", \"status\": \"approved\"}}],"
                + "\"pending\": [{\"transaction\": {\"uuid\": \"p\"}}]}", ApprovalRequests.class);

        assertTrue(requests.getApprovalRequestById("p").isPending());
        assertTrue(requests.getApprovalRequestById("a").isApproved());
        assertTrue(requests.getApprovalRequestById("e").isExpired());
        assertNull(requests.getApprovalRequestById("none"));
    }

    @Test
    public void theSignedPayloadDecodesToTheRequestWithTheNewStatus() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        DefaultApprovalRequest request = DefaultApprovalRequest.create("u", 1L);
        request.setSigningTime(new Date());

        // The pair's first value is the Base64 payload and its second value is the Base64
        // signature, as the decoding and verifying below treat them.
        Pair<String, String> signed = new ApprovalRequestSigner().signRequest(ApprovalRequestStatus.approved, request, keys.getPrivate());

        JsonObject payload = gson.fromJson(new String(Base64.getDecoder().decode(signed.first), StandardCharsets.UTF_8), JsonObject.class);
        assertEquals("u", payload.get("uuid").getAsString());
        assertEquals("approved", payload.get("status").getAsString());
        // Under Robolectric, ShadowLog collects the android.util.Log calls. No message may contain
        // either value of the pair.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg.contains(signed.first) || item.msg.contains(signed.second));
        }
        // The new status goes only into the payload. The request object itself stays pending.
        assertTrue(request.isPending());
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(keys.getPublic());
        // The signature covers the UTF-8 bytes of the Base64 payload text as sent, not the decoded
        // JSON.
        signature.update(signed.first.getBytes(StandardCharsets.UTF_8));
        assertTrue(signature.verify(Base64.getDecoder().decode(signed.second)));
    }
}
