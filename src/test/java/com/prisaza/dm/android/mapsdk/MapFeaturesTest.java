/*
 * Exercises a shown MapView on the sample map. Its Locator finds features by SQL, id, serial and
 * level. View calls select, highlight, hide, style and attribute a feature, and each result is
 * read back from the NativeAPIImpl singleton rather than from the view. Custom polygons, lines and
 * GeoJSON features are added and removed, and the engine's stored objects are checked. Each test
 * builds its own view with shownMapView, which starts the SDK before the view exists.
 */
package com.prisaza.dm.android.mapsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.prisaza.dm.android.SdkTestSupport;
import com.prisaza.dm.android.engine.NativeAPIImpl;
import com.prisaza.dm.android.mapsdk.types.MapCoordinate;
import com.prisaza.dm.android.mapsdk.types.Vector2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The sample map's features and the app's own features, through a MapView on the engine.
 */
@RunWith(RobolectricTestRunner.class)
public class MapFeaturesTest {

    /**
     * Read directly, to check what each MapView call left in the engine.
     */
    private final NativeAPIImpl engine = NativeAPIImpl.getInstance();

    /**
     * The SDK is started before the MapView is constructed. The view is then set as the content of
     * a fully set-up activity and resumed, with no explicit size.
     */
    private static MapView shownMapView() {
        SdkTestSupport.startWithSampleMap();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MapView mapView = new MapView(activity);
        activity.setContentView(mapView);
        mapView.onResume();
        return mapView;
    }

    /**
     * Linear scan, so neither order nor duplicates in the engine's arrays matter; an empty array
     * gives false.
     */
    private static boolean has(long[] ids, long id) {
        return Arrays.stream(ids).anyMatch(i -> i == id);
    }

    @Test
    public void serialFoundBySqlIsSelectedAndStyledAndAPolygonIsAddedAndRemoved() {
        MapView mapView = shownMapView();
        Locator locator = mapView.getLocator();

        // Two rooms match on level 1, returned as 4 then 5. The first, id 4, is the feature whose
        // serial the rest of the test uses.
        List<Long> ids = locator.getFeatureIdsWithSql("type = 'room' AND level = 1");
        assertEquals(Arrays.asList(4L, 5L), ids);
        String serial = locator.getFeatureById(ids.get(0)).getOriginalSerial();
        assertEquals("room-101", serial);
        // no German name: the plain one
        assertEquals("Meeting room", locator.getFeatureById(4).defaultDisplayNameWithLocale("de"));
        // Looking up by serial round-trips to the same id the SQL query returned.
        assertEquals(4L, locator.getFeatureIdByOriginalSerial(serial));
        assertEquals("Erster Stock", locator.getLocalizedFloorName(1, "de"));
        assertEquals(0, locator.getMinimumLevel());
        assertEquals(1, locator.getMaximumLevel());

        // Every call here is keyed by serial, but selection and highlight are read back by numeric
        // id 4, so the asserts also show the serial resolving to that id.
        mapView.selectFeatureWithOriginalSerial(serial);
        mapView.highlightFeatureWithOriginalSerial(serial);
        mapView.hideFeature(serial);
        mapView.setFeatureStyle(serial, "fill-color", "#ff0000");
        mapView.setFeatureAttribute(serial, "occupancy", "busy");
        mapView.setGlobalAttribute("theme", "night");
        assertTrue(has(engine.getSelectedFeatureIds(), 4));
        assertTrue(has(engine.getHighlightedFeatureIds(), 4));
        assertTrue(engine.isFeatureHidden(serial));
        assertEquals("#ff0000", engine.getFeatureStyle(serial, "fill-color"));
        assertEquals("busy", engine.getFeatureAttribute(serial, "occupancy"));
        assertEquals("night", engine.getGlobalAttribute("theme"));

        mapView.deselectFeatureWithOriginalSerial(serial);
        mapView.unHighlightFeatureWithOriginalSerial(serial);
        mapView.showFeature(serial);
        // A null style value is passed to clear the fill colour; unlike the other resets, this one
        // is not read back.
        mapView.setFeatureStyle(serial, "fill-color", null);
        mapView.removeFeatureAttribute(serial, "occupancy");
        mapView.removeGlobalAttribute("theme");
        assertFalse(has(engine.getSelectedFeatureIds(), 4));
        assertFalse(has(engine.getHighlightedFeatureIds(), 4));
        assertFalse(engine.isFeatureHidden(serial));
        assertNull(engine.getFeatureAttribute(serial, "occupancy"));
        assertNull(engine.getGlobalAttribute("theme"));

        // a polygon gets an id, is refused while on the map, and can be added again once removed
        ArrayList<Vector2> ring = new ArrayList<>(Arrays.asList(
                new Vector2(0, 0), new Vector2(10, 0), new Vector2(10, 10)));
        PolygonFeature polygon = new PolygonFeature(new ArrayList<>(Arrays.asList(ring)), "zone", 0, 4);
        mapView.addFeature(polygon);
        long id = polygon.getFeatureId();
        NativeAPIImpl.CustomObject object = engine.getCustomObject(id);
        assertEquals("polygon", object.kind);
        // Each 2D vertex is stored as an x, y, z triple with z 0, so (0,0), (10,0), (10,10)
        // flatten to nine values.
        assertArrayEquals(new double[]{0, 0, 0, 10, 0, 0, 10, 10, 0}, object.coordinates, 1e-9);
        // A second add of a feature already on the map keeps its id. The check on id + 1 shows
        // that no further object was created at the next id.
        mapView.addFeature(polygon);
        assertEquals(id, polygon.getFeatureId());
        assertNull(engine.getCustomObject(id + 1));

        mapView.removeFeature(polygon);
        // Removal resets the id to -1, and a later add then accepts the polygon again.
        assertEquals(-1L, polygon.getFeatureId());
        assertNull(engine.getCustomObject(id));
        mapView.addFeature(polygon);
        assertNotEquals(-1L, polygon.getFeatureId());
        assertNotNull(engine.getCustomObject(polygon.getFeatureId()));
        mapView.removeFeature(polygon);
    }

    @Test
    public void linesAndGeoJsonFeaturesReachTheEngineInDisplaySpace() throws IOException {
        MapView mapView = shownMapView();

        // Display points are converted to API coordinates before createLine. The engine stores
        // them in display space, so the stored values equal the display inputs 0,0,4 and 10,20,4.
        MapCoordinate[] line = {
                mapView.projectDisplayToApiCoordinate(new MapCoordinate(0, 0, 4)),
                mapView.projectDisplayToApiCoordinate(new MapCoordinate(10, 20, 4))};
        long lineId = mapView.createLine(line, "walk");
        assertArrayEquals(new double[]{0, 0, 4, 10, 20, 4}, engine.getCustomObject(lineId).coordinates, 1e-6);
        mapView.removeFeature(lineId);

        // an asset path is read from the app's cache, where the assets under its folder are copied
        Context context = mapView.getContext();
        File file = new File(context.getCacheDir(), "geo/stands.geojson");
        file.getParentFile().mkdirs();
        // One Point feature named "stand" at 13.405, 52.52. The engine stores this point at 0, 0,
        // 0.
        Files.write(file.toPath(), ("{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\","
                + "\"properties\":{\"name\":\"stand\"},\"geometry\":{\"type\":\"Point\",\"coordinates\":"
                + "[13.405,52.52]}}]}").getBytes(StandardCharsets.UTF_8));
        long[] ids = mapView.addFeaturesFrom("geo/stands.geojson");
        assertEquals(1, ids.length);
        NativeAPIImpl.CustomObject stand = engine.getCustomObject(ids[0]);
        assertEquals("stand", stand.name);
        assertArrayEquals(new double[]{0, 0, 0}, stand.coordinates, 1e-6);
        mapView.removeFeature(ids[0]);

        // A missing file and a null path each give an empty array rather than an exception.
        assertEquals(0, mapView.addFeaturesFrom("geo/missing.geojson").length);
        assertEquals(0, mapView.addFeaturesFrom(null).length);
    }
}
