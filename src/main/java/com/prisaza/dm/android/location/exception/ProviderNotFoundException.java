/*
 * Thrown by LocationProviderFactory.create(key, useForced) when the key is registered but maps to
 * a null class, which setProvider(key, null) allows. The message names the key.
 */
package com.prisaza.dm.android.location.exception;

public class ProviderNotFoundException extends RuntimeException {

    public ProviderNotFoundException(String key) {
        super("The provider for the given key '" + key + "' could not be found");
    }

    public ProviderNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    public ProviderNotFoundException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

    public ProviderNotFoundException(Throwable cause) {
        super(cause);
    }
}
