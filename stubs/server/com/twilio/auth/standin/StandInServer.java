// A plain stand-in for the remote service, not a rebuild of it: it runs in the caller's JVM on
// localhost, keeps its state in memory and answers the calls that RegistrationApi and SdkApi make.
package com.twilio.auth.standin;

import com.authy.commonandroid.internal.util.HexEncoder;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.twilio.auth.internal.token.otp.Totp;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class StandInServer {
    private static final String[] STATUSES = {"pending", "approved", "denied", "expired"};
    /** Held so that its level stays: the server's own log would print every request's query. */
    private static final Logger SERVER_LOG = Logger.getLogger(MockWebServer.class.getName());

    private final MockWebServer server = new MockWebServer();
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> registrationTokens = new HashMap<>();
    private final Map<String, Device> devices = new HashMap<>();
    private final Map<String, App> apps = new LinkedHashMap<>();
    private final Map<String, Request> requests = new LinkedHashMap<>();
    private long nextId = 1000;

    private static class Device {
        String id;
        String authyId;
        PublicKey publicKey;
        String pushToken;
        String accessToken;
        String masterToken;
        boolean deleted;
    }

    private static class App {
        String id;
        String authyId;
        long tokenId;
        String name;
        String seed;
        long serialId;
    }

    private static class Request {
        String uuid;
        String deviceId;
        String message;
        long createdAt;
        long expiresAt;
        String status = "pending";
        String reason;

        String currentStatus() {
            return "pending".equals(status) && expiresAt < System.currentTimeMillis() / 1000 ? "expired" : status;
        }
    }

    /** Thrown by a handler to answer with an error body. */
    private static class Failure extends RuntimeException {
        final int httpCode;
        final int errorCode;

        Failure(int httpCode, int errorCode, String message) {
            super(message);
            this.httpCode = httpCode;
            this.errorCode = errorCode;
        }
    }

    public void start() throws IOException {
        SERVER_LOG.setLevel(Level.WARNING);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                synchronized (StandInServer.this) {
                    try {
                        return new MockResponse().setBody(gson.toJson(handle(request)));
                    } catch (Failure failure) {
                        JsonObject error = new JsonObject();
                        error.addProperty("success", false);
                        error.addProperty("message", failure.getMessage());
                        error.addProperty("error_code", failure.errorCode);
                        return new MockResponse().setResponseCode(failure.httpCode).setBody(error.toString());
                    }
                }
            }
        });
        server.start();
    }

    /** The base URL to set as auth.baseUrl. */
    public String url() {
        return server.url("/").toString();
    }

    public void shutdown() throws IOException {
        server.shutdown();
    }

    /** A new token that registers one device for the user, once. */
    public synchronized String issueRegistrationToken(String authyId) {
        String token = randomHex(16);
        registrationTokens.put(token, authyId);
        return token;
    }

    /** Gives the user an app with a token of seven digits, and returns the app's id. */
    public synchronized String addApp(String authyId, String name) {
        App app = new App();
        app.id = "app-" + nextId();
        app.authyId = authyId;
        app.tokenId = nextId();
        app.serialId = nextId();
        app.name = name;
        app.seed = randomHex(16);
        apps.put(app.id, app);
        return app.id;
    }

    /** A pending request for the device; times are epoch seconds. Returns its uuid. */
    public synchronized String addApprovalRequest(String deviceId, String message, long createdAt, long expiresAt) {
        Request request = new Request();
        request.uuid = randomHex(16);
        request.deviceId = deviceId;
        request.message = message;
        request.createdAt = createdAt;
        request.expiresAt = expiresAt;
        requests.put(request.uuid, request);
        return request.uuid;
    }

    public synchronized String statusOf(String uuid) {
        return requests.get(uuid).currentStatus();
    }

    public synchronized String pushTokenOf(String deviceId) {
        return devices.get(deviceId).pushToken;
    }

    /** From now on every call about the device answers error code 60092. */
    public synchronized void deleteDevice(String deviceId) {
        devices.get(deviceId).deleted = true;
    }

    private Object handle(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String body = request.getBody().readUtf8();
        Map<String, String> form = parseForm(body);
        String apiKey = url.queryParameter("api_key") != null ? url.queryParameter("api_key") : form.get("api_key");
        if (apiKey == null || apiKey.isEmpty()) {
            throw new Failure(401, 60001, "Invalid API key");
        }
        List<String> path = url.pathSegments();
        if (path.equals(List.of("json", "sdk", "registrations")) && "PUT".equals(request.getMethod())) {
            return register(form);
        }
        if (path.size() == 4 && path.get(3).equals("non_auth_sync")) {
            device(path.get(2));
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("moving_factor", Long.parseLong(Long.toString(System.currentTimeMillis()).substring(0, 9)));
            answer.put("needs_health_check", false);
            return answer;
        }
        Device device = authenticate(path.get(path.get(1).equals("users") ? 4 : 2), request, url);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("success", true);
        if (path.get(1).equals("users")) {
            syncApps(device, path.get(2), gson.fromJson(body, JsonObject.class), answer);
        } else if (path.get(1).equals("device")) {
            device.pushToken = form.get("device_token");
        } else if (path.get(3).equals("migrations")) {
            device.masterToken = randomHex(16);
            Map<String, String> data = new LinkedHashMap<>();
            data.put("authy_id", device.authyId);
            data.put("master_token", device.masterToken);
            answer.put("migration_data", data);
        } else if (path.get(3).equals("soft_tokens")) {
            softTokenCheck(device, path.get(4), url.queryParameter("sha"));
        } else if (path.size() == 4) {
            answer.put("approval_requests", listRequests(device, url));
        } else if ("PUT".equals(request.getMethod())) {
            updateRequest(device, request(device, path.get(4)), form);
        } else {
            answer.put("approval_request", toJson(request(device, path.get(4))));
        }
        return answer;
    }

    private Object register(Map<String, String> form) {
        String authyId = registrationTokens.remove(String.valueOf(form.get("registration_token")));
        if (authyId == null) {
            throw new Failure(401, 60002, "The registration token is not valid");
        }
        Device device = new Device();
        device.id = Long.toString(nextId());
        device.authyId = authyId;
        device.pushToken = form.get("push_token");
        device.accessToken = randomHex(16);
        try {
            String pem = form.get("public_key").replaceAll("-----[A-Z ]+-----|\\s", "");
            device.publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(pem)));
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new Failure(400, 60003, "The public key is not valid");
        }
        devices.put(device.id, device);
        Map<String, String> answer = new LinkedHashMap<>();
        answer.put("device_id", device.id);
        answer.put("access_token", device.accessToken);
        answer.put("authy_id", authyId);
        return answer;
    }

    private Device device(String deviceId) {
        Device device = devices.get(deviceId);
        if (device == null) {
            throw new Failure(404, 60004, "Device not found");
        }
        if (device.deleted) {
            throw new Failure(404, 60092, "The device was deleted");
        }
        return device;
    }

    /** The device's access token, or one of otp1..otp3 a code of its master token. */
    private Device authenticate(String deviceId, RecordedRequest request, HttpUrl url) {
        Device device = device(deviceId);
        String accessToken = request.getHeader("X-Authy-Access-Token") != null
                ? request.getHeader("X-Authy-Access-Token") : url.queryParameter("access_token");
        if (device.accessToken.equals(accessToken)) {
            return device;
        }
        if (device.masterToken != null) {
            List<String> codes = Totp.getInstance().generateCodes(device.masterToken, 3, 7);
            for (String name : new String[] {"otp1", "otp2", "otp3"}) {
                if (codes.contains(url.queryParameter(name))) {
                    return device;
                }
            }
        }
        throw new Failure(401, 60005, "Unauthorized");
    }

    /** Answers the user's apps, and as deleted the ids the device sent that the user no longer has. */
    private void syncApps(Device device, String authyId, JsonObject sent, Map<String, Object> answer) {
        if (!device.authyId.equals(authyId)) {
            throw new Failure(401, 60005, "Unauthorized");
        }
        List<Map<String, Object>> userApps = new ArrayList<>();
        List<String> deleted = new ArrayList<>();
        sent.getAsJsonArray("app_ids").forEach(id -> deleted.add(id.getAsString()));
        for (App app : apps.values()) {
            if (app.authyId.equals(authyId)) {
                Map<String, Object> json = new LinkedHashMap<>();
                json.put("id", app.id);
                json.put("authy_id", app.tokenId);
                json.put("secret_seed", app.seed);
                json.put("name", app.name);
                json.put("serial_id", app.serialId);
                json.put("version", 1);
                json.put("digits", 7);
                userApps.add(json);
                deleted.remove(app.id);
            }
        }
        answer.put("apps", userApps);
        answer.put("deleted", deleted);
    }

    private void softTokenCheck(Device device, String appId, String sha) {
        String seed = device.masterToken;
        if (!appId.equals(device.id)) {
            seed = null;
            for (App app : apps.values()) {
                if (app.authyId.equals(device.authyId) && Long.toString(app.tokenId).equals(appId)) {
                    seed = app.seed;
                }
            }
        }
        if (seed == null || !HexEncoder.computeHash(seed).equals(sha)) {
            throw new Failure(401, 60006, "The soft token check failed");
        }
    }

    private Map<String, List<Object>> listRequests(Device device, HttpUrl url) {
        List<String> statuses = url.queryParameterValues("statuses[]");
        String since = url.queryParameter("since");
        String until = url.queryParameter("until");
        Map<String, List<Object>> groups = new LinkedHashMap<>();
        for (String status : STATUSES) {
            if (statuses.isEmpty() || statuses.contains(status)) {
                groups.put(status, new ArrayList<>());
            }
        }
        for (Request request : requests.values()) {
            List<Object> group = groups.get(request.currentStatus());
            if (request.deviceId.equals(device.id) && group != null
                    && (since == null || request.createdAt >= Long.parseLong(since))
                    && (until == null || request.createdAt <= Long.parseLong(until))) {
                group.add(toJson(request));
            }
        }
        return groups;
    }

    private Request request(Device device, String uuid) {
        Request request = requests.get(uuid);
        if (request == null || !request.deviceId.equals(device.id)) {
            throw new Failure(404, 60007, "Approval request not found");
        }
        return request;
    }

    /** Verifies the signature of the payload with the device's key, then stores its status. */
    private void updateRequest(Device device, Request request, Map<String, String> form) {
        String payload = form.get("base64_one_touch_req");
        boolean valid;
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(device.publicKey);
            signature.update(payload.getBytes(StandardCharsets.UTF_8));
            valid = signature.verify(Base64.getDecoder().decode(form.get("signature")));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            valid = false;
        }
        if (!valid) {
            throw new Failure(401, 60008, "The signature is not valid");
        }
        JsonObject transaction = gson.fromJson(new String(Base64.getDecoder().decode(payload), StandardCharsets.UTF_8), JsonObject.class);
        if (!request.uuid.equals(transaction.get("uuid").getAsString())) {
            throw new Failure(400, 60009, "The payload is for another request");
        }
        request.status = transaction.get("status").getAsString();
        request.reason = transaction.get("reason").getAsString();
    }

    private Map<String, Object> toJson(Request request) {
        Map<String, Object> transaction = new LinkedHashMap<>();
        transaction.put("message", request.message);
        transaction.put("details", new HashMap<>());
        transaction.put("hidden_details", new HashMap<>());
        transaction.put("requester_details", new HashMap<>());
        transaction.put("device_details", new HashMap<>());
        transaction.put("uuid", request.uuid);
        transaction.put("created_at_time", request.createdAt);
        transaction.put("status", request.currentStatus());
        transaction.put("reason", request.reason);
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("transaction", transaction);
        json.put("expiration_timestamp", request.expiresAt);
        return json;
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        try {
            for (String pair : body.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    form.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                            URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            // not a form body
        }
        return form;
    }

    private long nextId() {
        return nextId++;
    }

    private String randomHex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        StringBuilder sb = new StringBuilder();
        for (byte b : value) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
