/*
 * Thrown by LocationProviderFactory.create(key, useForced) when reflection cannot build the
 * registered class. The causes are no public no-argument constructor, no access, an abstract
 * class, or a constructor that threw.
 */
package com.prisaza.dm.android.location.exception;

public class ProviderNotCreatedException extends RuntimeException {

    public ProviderNotCreatedException(String key) {
        super("The provider for key '" + key + "' could not be created");
    }

    public ProviderNotCreatedException(String message, Throwable cause) {
        super(message, cause);
    }

    public ProviderNotCreatedException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

    public ProviderNotCreatedException(Throwable cause) {
        super(cause);
    }
}
