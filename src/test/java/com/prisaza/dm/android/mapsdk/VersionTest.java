/*
 * Checks Version.isSDKCompatible by writing target strings into the sample map's targetSDKVersion
 * and expecting each to be accepted or refused against the SDK's version. The cases cover exact
 * and two-part versions, the comparators and ~>, and malformed input.
 */
package com.prisaza.dm.android.mapsdk;

import static org.junit.Assert.assertEquals;

import com.prisaza.dm.android.SdkTestSupport;
import com.prisaza.dm.android.deepmap.DeepMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The map's target SDK version against this SDK's version 3.1.0.
 */
@RunWith(RobolectricTestRunner.class)
public class VersionTest {

    /**
     * Overwrites the same map's target on every call, so each case is judged on its own string
     * alone.
     */
    private static boolean compatible(DeepMap map, String target) {
        map.targetSDKVersion = target;
        return Version.isSDKCompatible(map);
    }

    @Test
    public void comparatorsAndBadInput() {
        DeepMap map = SdkTestSupport.startWithSampleMap();
        String[] accepted = {"3.1.0", "3.1", "> 3.0.9", "< 3.2", ">= 3.1.0", "<= 3.1.0", "~> 3.1.0"};
        // ~> 3.1.0 passes while ~> 3.0.0, ~> 3.1.1 and ~> 3.2 fail. An empty target, ==, a
        // non-numeric part and trailing text are all expected to be refused.
        String[] refused = {"3.0.0", "> 3.1.0", "< 3.1.0", ">= 3.1.1", "<= 3.0", "~> 3.0.0",
                "~> 3.1.1", "~> 3.2", "", "== 3.1.0", "> 3.x", "> 3.1.0 extra"};
        for (String target : accepted) {
            assertEquals(target, true, compatible(map, target));
        }
        for (String target : refused) {
            assertEquals(target, false, compatible(map, target));
        }
    }
}
