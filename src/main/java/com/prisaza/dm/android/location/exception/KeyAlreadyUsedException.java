/*
 * Unchecked error thrown by LocationProviderFactory.setProvider(key, class) when the key already
 * has a provider class, so class registrations there cannot be overwritten.
 */
package com.prisaza.dm.android.location.exception;

public class KeyAlreadyUsedException extends RuntimeException {

    /**
     * The default message asks the caller to choose a different key.
     */
    public KeyAlreadyUsedException() {
        this("The key is already in use with a provider. This could be by a DefaultProviderType, please choose another key");
    }

    public KeyAlreadyUsedException(String message) {
        super(message);
    }

    public KeyAlreadyUsedException(String message, Throwable cause) {
        super(message, cause);
    }

    public KeyAlreadyUsedException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

    public KeyAlreadyUsedException(Throwable cause) {
        super(cause);
    }
}
