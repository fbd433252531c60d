/*
 * Carries LinkHandler failures with a user-facing message and an optional cause; the
 * three-argument constructor also records whether the failure came from an untrusted TLS link.
 */
package com.lorletra.aggregator.http;

/**
 * <p>
 * Base exception for {@link LinkHandler} {@link Exception}s.
 * </p>
 */
public class LinkHandlerException extends Exception {

    private boolean untrustedLink;

    public LinkHandlerException(String detailMessage) {
        super(detailMessage);
    }

    public LinkHandlerException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public LinkHandlerException(String detailMessage, boolean untrustedLink, Throwable throwable) {
        super(detailMessage, throwable);
        this.untrustedLink = untrustedLink;
    }

}
