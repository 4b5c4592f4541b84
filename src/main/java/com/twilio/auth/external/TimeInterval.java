/*
 * Holds an optional since and until bound built through Builder, with no setters afterwards.
 * Either bound may be left null here, but TwilioAuth.getApprovalRequests rejects an interval whose
 * bound is null or negative.
 */
package com.twilio.auth.external;

public class TimeInterval {

    private Long since;
    private Long until;

    private TimeInterval(Builder builder) {
        since = builder.since;
        until = builder.until;
    }

    public Long getSince() {
        return since;
    }

    public Long getUntil() {
        return until;
    }

    public static final class Builder {
        private Long since;
        private Long until;

        public Builder setSince(Long val) {
            since = val;
            return this;
        }

        public Builder setUntil(Long val) {
            until = val;
            return this;
        }

        public TimeInterval build() {
            return new TimeInterval(this);
        }
    }
}
