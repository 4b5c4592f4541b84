/*
 * Gson model of the sync answer: the success flag, the ids listed as deleted, and the user's apps,
 * each an AppDTO carrying its token seed, digit count, version and optional serial id. When the
 * body omits them, deleted and apps are null rather than empty, and success reads false.
 */
package com.twilio.auth.internal.models.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SyncResponse {
    @SerializedName("success")
    private boolean success;
    @SerializedName("deleted")
    private List<String> deleted;
    @SerializedName("apps")
    private List<AppDTO> apps;

    public boolean getSuccess() {
        return success;
    }

    public List<String> getDeleted() {
        return deleted;
    }

    public List<AppDTO> getApps() {
        return apps;
    }

    /**
     * An app of the user. Its authy id is the id of its token.
     */
    public static class AppDTO {
        @SerializedName("id")
        private String id;
        /**
         * authyId, version and digits are primitives, so an absent field reads as 0 rather than
         * null.
         */
        @SerializedName("authy_id")
        private long authyId;
        @SerializedName("secret_seed")
        private String secretSeed;
        @SerializedName("name")
        private String name;
        /**
         * A Long, so a missing serial id stays null; AppKeyData keeps it in the same nullable
         * form.
         */
        @SerializedName("serial_id")
        private Long serialId;
        @SerializedName("version")
        private long version;
        @SerializedName("digits")
        private int digits;

        public String getId() {
            return id;
        }

        public long getAuthyId() {
            return authyId;
        }

        public String getSecretSeed() {
            return secretSeed;
        }

        public String getName() {
            return name;
        }

        public Long getSerialId() {
            return serialId;
        }

        public long getVersion() {
            return version;
        }

        public int getDigits() {
            return digits;
        }
    }
}
