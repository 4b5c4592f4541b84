/*
 * Pairs a Retrofit-created API with the converter that parses its error bodies into ServerError,
 * so callers such as DeviceRegistrar can pass failed responses to ErrorMapper.
 */
package com.twilio.auth.internal.authy.api;

import com.twilio.auth.internal.models.api.ServerError;

import okhttp3.ResponseBody;

import retrofit2.Converter;

public class ApiResponse<T> {
    private final T api;
    private final Converter<ResponseBody, ServerError> errorConverter;

    public ApiResponse(T api, Converter<ResponseBody, ServerError> errorConverter) {
        this.api = api;
        this.errorConverter = errorConverter;
    }

    public T getApi() {
        return api;
    }

    public Converter<ResponseBody, ServerError> getErrorConverter() {
        return errorConverter;
    }
}
