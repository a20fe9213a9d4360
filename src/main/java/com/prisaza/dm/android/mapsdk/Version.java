package com.prisaza.dm.android.mapsdk;

import android.text.TextUtils;
import android.util.Log;

import com.prisaza.dm.android.deepmap.DeepMap;
import com.prisaza.dm.android.utils.Lists;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * This {@code Version} class determines the version name of the sdk.
 */
public class Version {

    public static final String TAG = "sdk::Version";

    /**
     * Compared against the target version in the map data to decide compatibility.
     */
    public static final String sdkVersion = "3.1.0";

    /**
     * Checks whether the current SDK version is compatible with the provided target SDK version
     * @param deepMap map data holding the target SDK version
     * @return true in case sdk version is compatible
     */
    public static boolean isSDKCompatible(DeepMap deepMap) {

        // Map data without a target version is never treated as compatible.
        if (TextUtils.isEmpty(deepMap.targetSDKVersion)) return false;

        // Accepts either "X.Y.Z" for an exact match or "<op> X.Y.Z" separated by a single space.
        String[] split = deepMap.targetSDKVersion.split(" ");
        ArrayList<String> parts = new ArrayList<>(Arrays.asList(split));
        if (parts.size() > 2 || parts.size() == 0) {
            Log.d(TAG, "Invalid map data target SDK " + deepMap.targetSDKVersion);
            return false;
        }

        try {
            // 1 means the needed version is higher than ours, -1 lower, 0 equal; the sign is
            // inverted relative to Comparable.
            int compareVersion = compareSemvers(sdkVersion, Lists.getLast(parts));

            if ( parts.size() == 1) return compareVersion == 0;

            String comparator = Lists.getFirst(parts);

            // "~>" needs at least the given version, then is checked as "<" against the given
            // version with its last position replaced by Integer.MAX_VALUE.
            if ("~>".equals(comparator)) {
                if (compareVersion == 1) return false;
                String needVersion = Lists.getLast(parts);
                String[] numbers = needVersion.split("\\.");
                StringBuilder builder = new StringBuilder("");
                for (int i = 0; i < numbers.length - 1; i++) {
                    builder.append(numbers[i]).append(".");
                }
                String nextVersion = builder.append(Integer.MAX_VALUE).toString();

                parts.remove(parts.size() - 1);
                parts.add(nextVersion);

                compareVersion = compareSemvers(sdkVersion, Lists.getLast(parts));
                comparator = "<";
            }

            // Target "> X" holds when our version is greater, which compareSemvers reports as -1.
            if (">".equals(comparator)) {
                return compareVersion == -1;
            }

            if ("<".equals(comparator)) {
                return compareVersion == 1;
            }

            if (">=".equals(comparator)) {
                return compareVersion == -1 || compareVersion == 0;
            }

            if ("<=".equals(comparator)) {
                return compareVersion == 1 || compareVersion == 0;
            }

        } catch (NumberFormatException e) {
            // A non-numeric version component makes the data count as incompatible.
            return false;
        }

        // Unknown comparators are rejected.
        return false;
    }

    private static int compareSemvers(String mine, String needed) {
        String[] myParts = mine.split("\\.");
        String[] neededParts = needed.split("\\.");

        // Only the first three components count and missing ones are read as 0, so "3.1" equals
        // "3.1.0".
        for (int i = 0; i < 3; i ++) {
            int my = myParts.length > i ? Integer.valueOf(myParts[i]) : 0;
            int need = neededParts.length > i ? Integer.valueOf(neededParts[i]) : 0;
            if (my > need) return -1;
            if (my < need) return 1;
        }

        return 0;
    }
}
