package com.twilio.auth.internal.models.api;

/**
 * The answer to a soft token check; its body is not read.
 */
public class SoftCheckResponse {
}
