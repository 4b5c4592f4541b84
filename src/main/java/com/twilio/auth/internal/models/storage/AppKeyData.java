/*
 * Mutable holder for one app's token as stored: ids, name, digit count, version, and the seed in
 * plain and encrypted form. Every field keeps its default of 0 or null until a setter runs.
 * getTokenHash is derived from the plain seed alone.
 */
package com.twilio.auth.internal.models.storage;

import com.authy.commonandroid.internal.util.HexEncoder;

/**
 * The token of an app: its TOTP seed in plain text and in its encrypted, stored form.
 */
public class AppKeyData {
    /**
     * Per the AppDTO comment, this holds the authy id the sync answer gives for the app.
     */
    private long tokenId;
    private String version;
    private String internalId;
    private Long serialId;
    private String name;
    private String seed;
    private String encryptedSeed;
    private int digits;

    public long getTokenId() {
        return tokenId;
    }

    public void setTokenId(long tokenId) {
        this.tokenId = tokenId;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Kept as a String here, while the sync answer carries the version as a long.
     */
    public void setVersion(String version) {
        this.version = version;
    }

    public String getInternalId() {
        return internalId;
    }

    public void setInternalId(String internalId) {
        this.internalId = internalId;
    }

    /**
     * Nullable, matching the optional serial id of the sync answer.
     */
    public Long getSerialId() {
        return serialId;
    }

    public void setSerialId(Long serialId) {
        this.serialId = serialId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSeed() {
        return seed;
    }

    public void setSeed(String seed) {
        this.seed = seed;
    }

    public String getEncryptedSeed() {
        return encryptedSeed;
    }

    public void setEncryptedSeed(String encryptedSeed) {
        this.encryptedSeed = encryptedSeed;
    }

    public int getDigits() {
        return digits;
    }

    public void setDigits(int digits) {
        this.digits = digits;
    }

    /**
     * The hash the soft token check sends for this token.
     */
    public String getTokenHash() {
        // Hashes seed, not encryptedSeed, so setSeed must have run before this is called.
        return HexEncoder.computeHash(seed);
    }
}
