/*
 * Keeps the stored map current against a local map server that serves files written into a
 * temporary folder. The standard Java proxy properties send the SDK's HTTP requests there. Each
 * test publishes a maps.json and optionally a newer zip, then drives MapDownloader and MapSDKUtil.
 * It checks update detection, install, failure callbacks, and pausing a download and then resuming
 * it. The install delegate records each callback as a string, so the test can compare the order of
 * events and, for failures, whether the call came on the main looper.
 */
package com.prisaza.dm.android.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.prisaza.dm.android.SdkTestSupport.awaitMain;

import android.content.Context;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.prisaza.dm.android.MapSDK;
import com.prisaza.dm.android.SdkTestSupport;
import com.prisaza.dm.android.deepmap.DeepMap;
import com.prisaza.dm.android.mapserver.MapServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Keeping the map up to date against the map server stand-in, reached through the
 * http.proxyHost/http.proxyPort settings with the code's URLs unchanged.
 */
@RunWith(RobolectricTestRunner.class)
public class MapUpdateTest {
    /**
     * Published in maps.json and written into the rewritten map.json, so an installed map can be
     * told apart from the stored one.
     */
    private static final String NEWER_FILE = "office-2026-02-01.zip";
    /**
     * The recorder logs map.updated, so this value shows which map a start or finish event was
     * for.
     */
    private static final String NEWER_UPDATED = "2026-02-01T10:00:00";

    @Rule
    public TemporaryFolder serverFolder = new TemporaryFolder();

    private MapServer server;
    private Context context;
    private DeepMap stored;

    @Before
    public void setUp() throws Exception {
        // The server serves paths relative to this folder, so write("demo/live/maps.json", ...) is
        // what a request for that path returns.
        server = MapServer.start(serverFolder.getRoot());
        // These are read by the JDK's HTTP client, so requests reach the local server without
        // changing any URL. tearDown clears them so that no later test inherits them.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));

        context = RuntimeEnvironment.getApplication();
        SdkTestSupport.startWithSampleMap();
        // The map installed by startWithSampleMap is the baseline that updates are compared
        // against and that failures must leave in place.
        stored = MapSDKUtil.getLatestDeepMap(context);
        assertNotNull(stored);
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
    }

    @Test
    public void newerServerMapIsReportedAndInstalled() throws Exception {
        publishNewerMap();

        MapDownloader downloader = new MapDownloader("demo", true);
        List<DeepMap> maps = downloader.fetchAvailableMaps();
        // The published list holds two versions, the stored one and the newer one, and each
        // becomes a DeepMap.
        assertEquals(2, maps.size());
        assertEquals(maps, downloader.getAvailableMaps("office"));
        // Both versions belong to project "office", so a project with no entry gets an empty list,
        // not null.
        assertTrue(downloader.getAvailableMaps("lobby").isEmpty());
        DeepMap newer = downloader.checkForUpdate(stored);
        assertEquals(NEWER_FILE, newer.fileName);
        assertEquals("demo/live/" + NEWER_FILE, newer.getRemotePath());
        // The newer map's later updated date must give it a greater creationDate, which is what
        // makes it count as an update.
        assertTrue(newer.creationDate > stored.creationDate);

        List<Object> result = new ArrayList<>();
        MapSDKUtil.checkForMapUpdate(context, (available, map) -> {
            result.add(available);
            result.add(map);
            // The looper is recorded to prove the callback is delivered on the main looper.
            result.add(Looper.myLooper());
        });
        awaitMain(() -> !result.isEmpty());
        assertEquals(Arrays.asList(true, newer, Looper.getMainLooper()), result);

        List<String> events = new ArrayList<>();
        MapSDKUtil.installMapUpdate(context, recorder(events));
        awaitMain(() -> events.size() == 2);
        // The install reports exactly one start and one finish, both for the newer map.
        assertEquals(Arrays.asList("start " + NEWER_UPDATED, "finish " + NEWER_UPDATED), events);

        DeepMap latest = MapSDKUtil.getLatestDeepMap(context);
        assertEquals(newer, latest);
        // Both the unpacked query database and an installed map.json carrying the new date must be
        // present, which shows the rewritten zip was the one installed.
        assertTrue(new File(latest.sourcePath, "mapdata/query_db.sqlite3").isFile());
        assertTrue(latest.isInstalled(context));
        String installed = new String(Files.readAllBytes(
                new File(latest.getInstalledPath(), "map.json").toPath()), StandardCharsets.UTF_8);
        assertTrue(installed.contains(NEWER_UPDATED));
        // A finished install leaves no cache entry behind, unlike the paused download below.
        assertFalse(MapSDKUtil.isMapInCache(newer));
    }

    @Test
    public void missingOrBrokenServerListEndsInFailurePaths() throws Exception {
        // 404: nothing published yet
        assertNull(new MapDownloader("demo", true).fetchAvailableMaps());

        // The JSON is cut off midway. Parsing fails, so the fetch gives null and the available
        // list is empty rather than failing.
        write("demo/live/maps.json", "{\"customer_name\": \"demo\", \"maps\": [{\"versions\": ".getBytes(StandardCharsets.UTF_8));
        MapDownloader downloader = new MapDownloader("demo", true);
        assertNull(downloader.fetchAvailableMaps());
        assertTrue(downloader.getAvailableMaps(null).isEmpty());

        List<Object> result = new ArrayList<>();
        MapSDKUtil.checkForMapUpdateSync(context, (available, map) -> {
            result.add(available);
            result.add(map);
        });
        // When the list cannot be read, the check reports no update and hands back the stored map.
        assertEquals(Arrays.asList(false, stored), result);

        // the stored map is checked, found current, and its zip is not on the server
        List<String> events = new ArrayList<>();
        // The sync variant fires its callbacks before returning, so the events are checked without
        // waiting.
        MapSDKUtil.installMapUpdateSync(context, recorder(events));
        assertEquals(2, events.size());
        assertEquals("start " + stored.updated, events.get(0));
        // The prefix "failed " without "off the main looper" shows the failure was reported on the
        // main looper.
        assertTrue(events.get(1), events.get(1).startsWith("failed Error while downloading and installing map"));
        // A failed install must leave the stored map as the latest.
        assertEquals(stored.creationDate, MapSDKUtil.getLatestDeepMap(context).creationDate);

        // the same failure, started from the main thread, is reported there
        events.clear();
        MapSDKUtil.installMapUpdate(context, stored, recorder(events));
        awaitMain(() -> events.size() == 2);
        assertEquals("start " + stored.updated, events.get(0));
        assertTrue(events.get(1), events.get(1).startsWith("failed Error while downloading and installing map"));
    }

    @Test
    public void pausedDownloadIsNotInstalledAndResumesFromPartialFile() throws Exception {
        byte[] zip = publishNewerMap();
        DeepMap newer = new MapDownloader("demo", true).checkForUpdate(stored);
        // Slows the server so the download is still running when it is paused.
        server.throttle(128, 40);

        List<String> events = new ArrayList<>();
        MapSDKUtil.installMapUpdate(context, newer, recorder(events));
        // Polls for up to 10 seconds until some bytes have arrived, so the pause lands
        // mid-download.
        long deadline = System.currentTimeMillis() + 10_000;
        while (MapSDKUtil.getProgress(newer) <= 0) {
            assertTrue("download did not start", System.currentTimeMillis() < deadline);
            Thread.sleep(2);
        }
        MapSDKUtil.pauseDownload(newer);
        awaitMain(() -> events.size() == 2);
        assertEquals("start " + NEWER_UPDATED, events.get(0));
        // Pausing ends the install with this message, unlike the download error for a missing
        // file.
        assertTrue(events.get(1), events.get(1).startsWith("failed Can't Download or Install map"));

        assertTrue(MapSDKUtil.isPaused(newer));
        // The partial download stays in the map cache under the remote file name, so a later
        // install can continue from it.
        assertTrue(MapSDKUtil.isMapInCache(newer));
        int progress = MapSDKUtil.getProgress(newer);
        File partial = new File(MapSDK.getPaths().getMapCachePath(), NEWER_FILE);
        InMemoryMap download = InMemoryMapCache.getInstance().getMap(partial.getPath());
        assertTrue(progress > 0 && progress < 100);
        assertEquals(download.currentSize, partial.length());
        // Progress is the integer percent of bytes on disk, for example 1000 of 4000 bytes gives
        // 25.
        assertEquals(partial.length() * 100 / zip.length, progress);
        assertEquals(stored, MapSDKUtil.getLatestDeepMap(context));

        // Resets the throttle set above before resuming.
        server.throttle(0, 0);
        events.clear();
        MapSDKUtil.installMapUpdateSync(context, newer, recorder(events));
        // The same in-memory download object reaches 100 and the full size. Its file then matches
        // the published zip byte for byte, which shows the resumed bytes were joined on correctly.
        assertEquals(Arrays.asList("start " + NEWER_UPDATED, "finish " + NEWER_UPDATED), events);
        assertEquals(100, download.progress);
        assertEquals(zip.length, download.currentSize);
        assertArrayEquals(zip, Files.readAllBytes(partial.toPath()));
        assertFalse(MapSDKUtil.isPaused(newer));
        assertEquals(newer, MapSDKUtil.getLatestDeepMap(context));
    }

    /**
     * Publishes the sample map with a later date next to the current one and returns its zip.
     */
    private byte[] publishNewerMap() throws IOException {
        byte[] zip = newerZip();
        write("demo/live/" + NEWER_FILE, zip);
        // The stored version is listed with size 0. Only the newer entry carries the real zip
        // length that progress is measured against.
        String version = "{\"map_file\": \"%s\", \"map_size\": %d, \"map_comment\": \"%s\", \"map_updated\": \"%s\"}";
        // The project's current map points at the newer file, with the stored version kept in the
        // list beside it.
        String mapsJson = "{\"customer_name\": \"demo\", \"instance\": \"live\", \"maps\": [{"
                + "\"project_name\": \"office\", \"current_map_file\": \"" + NEWER_FILE + "\","
                + " \"current_map_comment\": \"Meeting rooms added\", \"current_map_updated\": \"" + NEWER_UPDATED + "\","
                + " \"versions\": ["
                + String.format(version, stored.fileName, 0, stored.mapComment, stored.updated) + ", "
                + String.format(version, NEWER_FILE, zip.length, "Meeting rooms added", NEWER_UPDATED)
                + "]}]}";
        write("demo/live/maps.json", mapsJson.getBytes(StandardCharsets.UTF_8));
        return zip;
    }

    /**
     * The sample map package with its map.json naming the newer file and date.
     */
    private byte[] newerZip() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream asset = context.getAssets().open("DeepMap.zip");
             ZipInputStream in = new ZipInputStream(asset);
             ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                // ZipInputStream stops reading at the end of the current entry, so this yields
                // that entry's bytes only.
                byte[] data = in.readAllBytes();
                // Only map.json changes: its current file, date and comment are set to the newer
                // map's values.
                if (entry.getName().equals("map.json")) {
                    JsonObject map = JsonParser.parseString(new String(data, StandardCharsets.UTF_8)).getAsJsonObject();
                    map.addProperty("current_map_file", NEWER_FILE);
                    map.addProperty("current_map_updated", NEWER_UPDATED);
                    map.addProperty("current_map_comment", "Meeting rooms added");
                    data = map.toString().getBytes(StandardCharsets.UTF_8);
                }
                // A new entry carrying only the name is used because map.json's length changes.
                // Sizes and CRC are computed again on write.
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(data);
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private void write(String path, byte[] data) throws IOException {
        File file = new File(serverFolder.getRoot(), path);
        // Creates demo/live and any other missing folders before the write.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    private static MapSDK.MapInstallDelegate recorder(List<String> events) {
        return new MapSDK.MapInstallDelegate() {
            @Override
            public void onStart(DeepMap map) {
                events.add("start " + map.updated);
            }

            @Override
            public void onFinish(DeepMap map) {
                events.add("finish " + map.updated);
            }

            @Override
            public void onFailed(String message) {
                // Marks calls made off the main looper, so the tests can see on which thread a
                // failure was delivered.
                events.add((Looper.myLooper() == Looper.getMainLooper() ? "failed " : "failed off the main looper ") + message);
            }
        };
    }
}
