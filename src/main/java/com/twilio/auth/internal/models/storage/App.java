/*
 * A stored app: the id that Device.findApp and AppIds read, paired with the AppKeyData of its
 * token, both null until set.
 */
package com.twilio.auth.internal.models.storage;

public class App {
    private String id;
    private AppKeyData appKeyData;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public AppKeyData getKeyData() {
        return appKeyData;
    }

    public void setAppKeyData(AppKeyData appKeyData) {
        this.appKeyData = appKeyData;
    }
}
