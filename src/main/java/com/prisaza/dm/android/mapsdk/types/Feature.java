/*
 * Holds one map feature: its id, a type string, a center coordinate and string attributes. Display
 * names and a serial are read from fixed attribute keys. The attribute map passed in is stored and
 * returned as the same object, so changes made by callers show through.
 */
package com.prisaza.dm.android.mapsdk.types;

import java.util.HashMap;
import java.util.Map;

public class Feature {

    private HashMap<String, String> _attributes;
    private String _featureType;
    private long _featureId;
    /**
     * The center is public and mutable, and getCenter returns this same object rather than a copy.
     */
    public MapCoordinate center;

    public Feature(double longitude, double latitude, double altitude, long featureId,
                   String featureType, HashMap<String, String> attributes) {
        this(new MapCoordinate(longitude, latitude, altitude), featureId, featureType, attributes);
    }

    public Feature(MapCoordinate center, long featureId, String featureType,
                   HashMap<String, String> attributes) {
        this.center = center;

        _featureId = featureId;
        _attributes = attributes;
        _featureType = featureType;
    }

    /**
     * Placeholder feature with its center at the origin, type "Null" and an empty attribute map,
     * so name and serial lookups return null.
     */
    public Feature(long featureId) {
        this(new MapCoordinate(0, 0, 0), featureId, "Null", new HashMap<>());
    }

    public String defaultDisplayName() {
        // Returns null when the attributes have no "name" key.
        return _attributes.get("name");
    }

    /**
     * Only two-letter codes are looked up, as "name:de". Any other code, including null, or one
     * without such an attribute, falls back to the plain "name" attribute.
     */
    public String defaultDisplayNameWithLocale(String localeCode) {
        if (localeCode != null && localeCode.length() == 2 && _attributes.containsKey("name:" + localeCode)) {
            return _attributes.get("name:" + localeCode);
        } else {
            return defaultDisplayName();
        }
    }

    public Map<String, String> getAttributes() {
        return _attributes;
    }

    public MapCoordinate getCenter() {
        return center;
    }

    public long getFeatureId() {
        return _featureId;
    }

    public String getFeatureType() {
        return _featureType;
    }

    public String getOriginalSerial() {
        // Like the name lookups, this returns null when the key is absent.
        return _attributes.get("original_serial");
    }

    public void setFeatureId(long featureId) {
        _featureId = featureId;
    }
}
