/*
 * Writes map.json files into temporary package folders and reads them with
 * DeepMap.initWithPackageInfo and MapSDKUtil.getUsedMap, checking the parsed names, instance, file
 * name, date and bounds. The DeepMap comes from the running sample map. A second map.json
 * reinitialises that same object, and fields missing from it come back as 0 or as an invalid map.
 * A folder without map.json is rejected.
 */
package com.prisaza.dm.android.deepmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.prisaza.dm.android.SdkTestSupport;
import com.prisaza.dm.android.mapsdk.types.MapCoordinate;
import com.prisaza.dm.android.utils.MapSDKUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reading a package's map.json.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepMapTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File packageWith(String mapJson) throws IOException {
        // Each call makes its own folder, so the packages in a test never share a map.json.
        File dir = folder.newFolder();
        Files.write(new File(dir, "map.json").toPath(), mapJson.getBytes(StandardCharsets.UTF_8));
        return dir;
    }

    @Test
    public void initWithPackageInfoReadsMapJson() throws IOException {
        DeepMap map = SdkTestSupport.startWithSampleMap();

        File live = packageWith("{\"customer_name\":\"acme\",\"project_name\":\"hq\",\"instance\":\"live\","
                + "\"current_map_file\":\"hq.zip\",\"current_map_updated\":\"2020-01-02T03:04:05\","
                + "\"bounds\":{\"minx\":1,\"miny\":2,\"maxx\":3,\"maxy\":4}}");
        assertTrue(map.initWithPackageInfo(live.getPath()));
        assertEquals("acme", map.customerName);
        assertEquals("hq", map.projectName);
        assertTrue(map.isLive);
        assertEquals("hq.zip", map.fileName);
        // This is the JSON timestamp at UTC in epoch milliseconds: midnight of that day is
        // 1577923200 s, plus 3 h 4 min 5 s (11045 s), gives 1577934245 s.
        assertEquals(1577934245000L, map.creationDate);
        assertTrue(map.isValid());
        // The bounds span x 1 to 3 and y 2 to 4. The point (2, 3) lies inside, and (0, 3) falls
        // below minx.
        assertTrue(map.isInsideMap(new MapCoordinate(2, 3, 0)));
        assertFalse(map.isInsideMap(new MapCoordinate(0, 3, 0)));

        // the same map.json read as a used-map record
        DeepMap used = MapSDKUtil.getUsedMap(new File(live, "map.json").getPath());
        assertEquals(map, used);
        assertEquals("hq.zip", used.fileName);
        assertTrue(used.isInsideMap(new MapCoordinate(2, 3, 0)));
        assertFalse(used.isInsideMap(new MapCoordinate(0, 3, 0)));

        // testing instance, and bounds missing a key collapse to the origin
        File testing = packageWith("{\"customer_name\":\"acme\",\"project_name\":\"hq\",\"instance\":\"testing\","
                + "\"bounds\":{\"minx\":1,\"miny\":2,\"maxx\":3}}");
        // The object is reused, so the asserts below also check that values from the first read do
        // not carry over.
        assertTrue(map.initWithPackageInfo(testing.getPath()));
        assertFalse(map.isLive);
        assertEquals(0, map.creationDate);
        assertFalse(map.isValid());
        // With maxy absent, all bounds collapse to the origin. (0, 0) counts as inside, but (2, 3)
        // does not.
        assertTrue(map.isInsideMap(new MapCoordinate(0, 0, 0)));
        assertFalse(map.isInsideMap(new MapCoordinate(2, 3, 0)));

        // A new, empty folder has no map.json, so init reports false.
        assertFalse(map.initWithPackageInfo(folder.newFolder().getPath()));
    }
}
