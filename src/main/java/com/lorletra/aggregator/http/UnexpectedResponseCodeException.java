package com.lorletra.aggregator.http;

/**
 * Exception caused by an unexpected HTTP response code.
 */
public class UnexpectedResponseCodeException extends LinkHandlerException {

    private int responseCode;

    public UnexpectedResponseCodeException(int responseCode) {
        // The message reads like "HTTP 404". A code of 0 means the connection was not HTTP.
        super("HTTP " + responseCode);
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }

}
