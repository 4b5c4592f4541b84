/*
 * Builds the sync request body, which Gson writes as an app_ids array holding each given app's id
 * in list order.
 */
package com.twilio.auth.internal.models.api;

import com.google.gson.annotations.SerializedName;
import com.twilio.auth.internal.models.storage.App;

import java.util.ArrayList;
import java.util.List;

/**
 * The sync body: the ids of the apps the device has.
 */
public class AppIds {
    @SerializedName("app_ids")
    private final List<String> appIds = new ArrayList<>();

    public AppIds(List<App> apps) {
        for (App app : apps) {
            appIds.add(app.getId());
        }
    }
}
