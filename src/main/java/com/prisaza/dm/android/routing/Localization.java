package com.prisaza.dm.android.routing;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up the translated routing texts for the default locale. Translations are read from the
 * Java resource bundle BUNDLE_NAME (for example hdm_routing_de.properties on the app's class
 * path); a key without a translation, or no bundle at all, gives the caller's fallback.
 */
public class Localization {
    /**
     * Base name of the resource bundle holding the translations, keyed like
     * "hdm.routing.describer.Walk".
     */
    private static final String BUNDLE_NAME = "hdm_routing";

    private final ResourceBundle _bundle;

    public Localization() {
        ResourceBundle bundle;
        try {
            bundle = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault());
        } catch (MissingResourceException e) {
            bundle = null;
        }
        _bundle = bundle;
    }

    /**
     * Returns the translation of key, or fallback when there is none.
     */
    public String get(String key, String fallback) {
        if (_bundle == null || !_bundle.containsKey(key)) {
            return fallback;
        }
        return _bundle.getString(key);
    }
}
