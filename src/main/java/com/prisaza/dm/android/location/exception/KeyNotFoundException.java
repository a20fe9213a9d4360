/*
 * Unchecked error thrown by LocationProviderFactory.create(key, useForced) when no provider class
 * is registered under the key. The builder-based create(key) does not throw it.
 */
package com.prisaza.dm.android.location.exception;

public class KeyNotFoundException extends RuntimeException {

    /**
     * The default message tells the caller to register the key with setProvider first.
     */
    public KeyNotFoundException() {
        this("The provided key cannot be linked to a provider. Did you add the provider via LocationProviderFactory.setProvider(key, provider)?");
    }

    public KeyNotFoundException(String message) {
        super(message);
    }

    public KeyNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    public KeyNotFoundException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

    public KeyNotFoundException(Throwable cause) {
        super(cause);
    }
}
