// Stands in for the OkGo HTTP library (com.lzy.okgo): the result handed to a callback.
package com.lzy.okgo.model;

public class Response<T> {

    private final T body;
    private final okhttp3.Response rawResponse;
    private final Throwable exception;

    public Response(T body, okhttp3.Response rawResponse, Throwable exception) {
        this.body = body;
        this.rawResponse = rawResponse;
        this.exception = exception;
    }

    public T body() {
        return body;
    }

    /** The HTTP status message, or the failure's message when no response came. */
    public String message() {
        return rawResponse != null ? rawResponse.message() : exception.getMessage();
    }
}
