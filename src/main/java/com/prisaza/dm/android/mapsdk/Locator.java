/*
 * Thin pass-through to the native runtime from NativeAPIProvider, covering floor level limits,
 * localized floor names and feature lookups. It holds no state, so every call reads the provider's
 * current data.
 */
package com.prisaza.dm.android.mapsdk;

import com.prisaza.dm.android.engine.NativeAPIProvider;
import com.prisaza.dm.android.mapsdk.types.Feature;

import java.util.ArrayList;
import java.util.List;

public class Locator {
    public int getMinimumLevel() {
        return NativeAPIProvider.getInstance().getMinimumLevel();
    }

    public int getMaximumLevel() {
        return NativeAPIProvider.getInstance().getMaximumLevel();
    }

    public String getLocalizedFloorName(float level, String code) {
        return NativeAPIProvider.getInstance().getLocalizedFloorName( level, code);
    }

    public long getFeatureIdByOriginalSerial( String original_serial ) {
        return NativeAPIProvider.getInstance().getFeatureIdFromOriginalSerial(original_serial);
    }

    public Feature getFeatureById( long feature_id ) {
        return NativeAPIProvider.getInstance().getFeatureWithId(feature_id);
    }

    /**
     * The where text goes unchanged to the native query; the returned long array is boxed, in
     * order, into a new ArrayList.
     */
    public List<Long> getFeatureIdsWithSql( String where ) {
        long feature_id[] = NativeAPIProvider.getInstance().getFeatureIdsWithSql( where );
        List<Long> feature_ids = new ArrayList<>();
        for (long id : feature_id) {
            feature_ids.add(id);
        }
        return feature_ids;
    }
}
