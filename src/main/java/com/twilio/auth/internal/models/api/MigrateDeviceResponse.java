/*
 * Gson model of the migration answer, with the authy id and master token nested under
 * migration_data. Either can come back null; SdkMigrationTest shows that an answer without the
 * master token saves nothing.
 */
package com.twilio.auth.internal.models.api;

import com.google.gson.annotations.SerializedName;

public class MigrateDeviceResponse {
    @SerializedName("migration_data")
    private MigrationData migrationData;

    public MigrationData getMigrationData() {
        return migrationData;
    }

    public static class MigrationData {
        @SerializedName("authy_id")
        private String authyId;
        @SerializedName("master_token")
        private String masterToken;

        public String getAuthyId() {
            return authyId;
        }

        public String getMasterToken() {
            return masterToken;
        }
    }
}
