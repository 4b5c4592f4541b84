/*
 * Holds the registered device in memory: its two fixed ids, its secrets in plain and encrypted
 * form, and the list of its apps, which findApp searches. The constructor sets deviceId and
 * authyId once. Everything else starts null except apps, which starts as an empty list, so a
 * device can be iterated before any sync.
 */
package com.twilio.auth.internal.models.storage;

import java.util.ArrayList;
import java.util.List;

/**
 * The registered device. The master token is its secret and the seed of its OTP codes; the seed
 * is its private RSA key. Each secret is kept in plain text and in its encrypted, stored form.
 */
public class Device {
    private final String deviceId;
    private final String authyId;
    private String masterToken;
    private String encryptedMasterToken;
    private String seed;
    private String encryptedPrivateRsaKey;
    private List<App> apps = new ArrayList<>();

    public Device(String deviceId, String authyId) {
        this.deviceId = deviceId;
        this.authyId = authyId;
    }

    public String getId() {
        return deviceId;
    }

    /**
     * Returns the same value as getId.
     */
    public String getDeviceId() {
        return deviceId;
    }

    public String getAuthyId() {
        return authyId;
    }

    public String getMasterToken() {
        return masterToken;
    }

    public void setMasterToken(String masterToken) {
        this.masterToken = masterToken;
    }

    public String getEncryptedMasterToken() {
        return encryptedMasterToken;
    }

    public void setEncryptedMasterToken(String encryptedMasterToken) {
        this.encryptedMasterToken = encryptedMasterToken;
    }

    public String getSeed() {
        return seed;
    }

    public void setSeed(String seed) {
        this.seed = seed;
    }

    public String getEncryptedPrivateRsaKey() {
        return encryptedPrivateRsaKey;
    }

    public void setEncryptedPrivateRsaKey(String encryptedPrivateRsaKey) {
        this.encryptedPrivateRsaKey = encryptedPrivateRsaKey;
    }

    public List<App> getApps() {
        return apps;
    }

    /**
     * Keeps the given list itself, so later changes to it show through getApps and findApp.
     */
    public void setApps(List<App> apps) {
        this.apps = apps;
    }

    /**
     * The app with the given id, or null.
     */
    public App findApp(String appId) {
        // A linear scan that returns the first app whose id matches. Every stored app needs a
        // non-null id, because each id is dereferenced; a null appId simply matches nothing.
        for (App app : apps) {
            if (app.getId().equals(appId)) {
                return app;
            }
        }
        return null;
    }
}
