package com.prisaza.dm.android;

import static com.prisaza.dm.android.SdkTestSupport.awaitMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.prisaza.dm.android.deepmap.DeepMap;
import com.prisaza.dm.android.deepmap.util.MapUtil;
import com.prisaza.dm.android.engine.Engine;
import com.prisaza.dm.android.engine.StatusCallback;
import com.prisaza.dm.android.mapsdk.Locator;
import com.prisaza.dm.android.utils.MapSDKUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The SDK starts with a map package from the assets, a zip file or a folder.
 */
@RunWith(RobolectricTestRunner.class)
public class MapSDKTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void loadsFromAssetsZipAndFolder() throws Exception {
        assertInstalledAndLoaded(SdkTestSupport.startWithSampleMap(), "mapdata/query_db.sqlite3");

        // The engine reports the reload of another map to its status callbacks on the main looper.
        List<String> events = new ArrayList<>();
        StatusCallback recorder = new StatusCallback() {
            public void onStartLoad() {
                events.add("start");
            }

            public void onFinishLoad() {
                events.add("finish");
            }

            public void onFailLoad(String message) {
                events.add("fail");
            }
        };
        // As an attached map view does; an earlier test may have paused the engine.
        Engine.getInstance().resume();
        Engine.getInstance().addStatusCallback(recorder);
        try {
            // A package whose resources config names its own database and style.
            File zip = copySampleZip(folder.newFile("annex.zip"), "\"office\"", "\"annex\"",
                    "mapdata/query_db.sqlite3", "db/annex.sqlite3",
                    "\"tilesfolder\"", "\"mapcss\": \"styles/annex.mapcss\", \"tilesfolder\"");
            DeepMap fromZip = load(listener -> MapSDK.initWithPackage(app, zip.getPath(), listener));
            assertEquals("annex", fromZip.projectName);
            assertInstalledAndLoaded(fromZip, "db/annex.sqlite3");
            assertTrue(Engine.getInstance().getCurrentDeepMap().getDeepMapInfo().styleFile.endsWith("/live/styles/annex.mapcss"));
            // A finish of the earlier load may still be on its way when the recorder is added.
            awaitMain(() -> events.contains("start") && events.lastIndexOf("finish") > events.indexOf("start"));
            assertEquals(Arrays.asList("start", "finish"), events.subList(events.indexOf("start"), events.size()));

            // A map whose database can't be read is reported as failed, and the engine starts
            // again for the next map (the folder's, below).
            File broken = copySampleZip(folder.newFile("broken.zip"), "\"office\"", "\"broken\"",
                    "\"mapdata/query_db.sqlite3\"", "\"mapdata/none.sqlite3\"");
            load(listener -> MapSDK.initWithPackage(app, broken.getPath(), listener));
            awaitMain(() -> events.contains("fail") && events.lastIndexOf("start") > events.indexOf("fail"));
        } finally {
            Engine.getInstance().removeStatusCallback(recorder);
        }

        File dir = folder.newFolder("office");
        unzip(copySampleZip(folder.newFile("office.zip")), dir);
        DeepMap fromFolder = load(listener -> MapSDK.initWithPath(app, dir.getPath(), listener));
        assertEquals("office", fromFolder.projectName);
        assertInstalledAndLoaded(fromFolder, "mapdata/query_db.sqlite3");
    }

    @Test
    public void missingPackageGivesNullAndInstallsNothing() throws Exception {
        DeepMap sample = SdkTestSupport.startWithSampleMap();
        int installed = MapSDKUtil.getInstalledMaps(app).size();

        assertNull(load(listener -> MapSDK.initWithAssets(app, "Missing.zip", listener)));
        assertNull(load(listener -> MapSDK.initWithPackage(app, new File(folder.getRoot(), "Missing.zip").getPath(), listener)));
        File zip = copySampleZip(folder.newFile("cut.zip"));
        Files.write(zip.toPath(), Arrays.copyOf(Files.readAllBytes(zip.toPath()), (int) zip.length() / 2));
        assertNull(load(listener -> MapSDK.initWithPackage(app, zip.getPath(), listener)));
        assertEquals(installed, MapSDKUtil.getInstalledMaps(app).size());
        assertEquals(sample, MapSDKUtil.getLatestDeepMap(app));
        assertTrue(sample.compareSame(Engine.getInstance().getCurrentDeepMap()));
    }

    @Test
    public void installCopiesRemovedFilesAgainAndListsNoFailedCopy() throws Exception {
        DeepMap sample = SdkTestSupport.startWithSampleMap();
        File resources = new File(sample.getInstalledPath(), "map_resources.json");
        assertTrue(resources.delete());
        assertTrue(MapUtil.installMap(app, sample));
        assertTrue(resources.isFile());

        // A file where the customer's folder or the map's data folder goes: the install fails.
        DeepMap noFolder = MapSDKUtil.getLatestDeepMap(app), noCopy = MapSDKUtil.getLatestDeepMap(app);
        noFolder.customerName = "nofolder";
        noCopy.customerName = "nocopy";
        Files.write(new File(MapSDK.getPaths().getMapsRootFolder(), "nofolder").toPath(), new byte[0]);
        File data = new File(noCopy.getInstalledPath(), "mapdata");
        assertTrue(data.getParentFile().mkdirs());
        Files.write(data.toPath(), new byte[0]);
        for (DeepMap map : Arrays.asList(noFolder, noCopy)) {
            assertFalse(MapUtil.installMap(app, map));
            assertFalse(map.isInstalled(app));
        }
    }

    private static DeepMap load(Consumer<MapSDK.DeepMapListener> start) {
        List<DeepMap> loaded = new ArrayList<>();
        start.accept(loaded::add);
        awaitMain(() -> !loaded.isEmpty());
        return loaded.get(0);
    }

    /**
     * The map is installed under the maps root, listed, stored as latest, and the engine has
     * loaded it from there.
     */
    private void assertInstalledAndLoaded(DeepMap map, String databaseFile) {
        File installed = new File(MapSDK.getPaths().getMapsRootFolder(),
                map.customerName + "/" + map.projectName + "/live");
        File database = new File(installed, databaseFile);
        assertTrue(database.isFile());
        assertTrue(MapSDKUtil.getInstalledMaps(app).contains(map));
        assertEquals(map, MapSDKUtil.getLatestDeepMap(app));

        awaitMain(() -> Engine.getInstance().isStarted() && MapSDK.isRoutingReady()
                && map.compareSame(Engine.getInstance().getCurrentDeepMap()));
        assertEquals(database.getPath(), Engine.getInstance().getCurrentDeepMap().getDeepMapInfo().databasePath);
        assertEquals(5, new Locator().getFeatureIdsWithSql("level >= 0").size());
    }

    /**
     * Copies the sample package from the assets, replacing texts (from, to, ...) in its JSON files
     * and its file names.
     */
    private File copySampleZip(File target, String... replace) throws Exception {
        try (ZipInputStream in = new ZipInputStream(app.getAssets().open("DeepMap.zip"));
             ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(target.toPath()))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                byte[] bytes = in.readAllBytes();
                String name = entry.getName();
                for (int i = 0; i < replace.length; i += 2) {
                    if (name.endsWith(".json")) {
                        bytes = new String(bytes, StandardCharsets.UTF_8).replace(replace[i], replace[i + 1]).getBytes(StandardCharsets.UTF_8);
                    }
                    name = name.replace(replace[i], replace[i + 1]);
                }
                out.putNextEntry(new ZipEntry(name));
                out.write(bytes);
            }
        }
        return target;
    }

    private static void unzip(File zip, File dir) throws Exception {
        try (InputStream file = Files.newInputStream(zip.toPath()); ZipInputStream in = new ZipInputStream(file)) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                File target = new File(dir, entry.getName());
                target.getParentFile().mkdirs();
                try (OutputStream out = Files.newOutputStream(target.toPath())) {
                    in.transferTo(out);
                }
            }
        }
    }
}
