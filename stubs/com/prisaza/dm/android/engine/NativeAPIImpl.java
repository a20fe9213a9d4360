/*
 * Stand-in for the native map engine (the renderer behind RuntimeAPI and StatusAPI), which is not
 * rebuilt here. It keeps the engine's state and draws nothing: the map database handed to setData
 * is read with SQLite, feature look-ups come from it, the camera, level, selections, attributes,
 * styles, map states and custom objects are kept and read back, and the projections are a simple
 * local metric projection and a top-down camera projection.
 */
package com.prisaza.dm.android.engine;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.prisaza.dm.android.mapsdk.types.Feature;
import com.prisaza.dm.android.mapsdk.types.MapCoordinate;
import com.prisaza.dm.android.mapsdk.utils.UIColor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Coordinate spaces: "display" is metres east (x) and north (y) of the map origin with z in metres
 * (a level lies at level * floor height); "API" is x = longitude, y = latitude, z = altitude. The
 * camera, features, custom objects, spotlights, taps and the screen projection use display space;
 * getMapCenter, moveToCoordinateWithRadius and setRegion take or give API values, as their callers
 * do. Camera moves apply at once (smooth only names the caller's wish).
 *
 * Threading: every call that touches state is synchronized on the instance. Status callbacks
 * (onFinishLoad, onFailLoad, onFinishDestroy) run synchronously on the thread calling render() or
 * destroy(), which NativeCore needs because it waits on that thread. Runtime callbacks
 * (onCameraChanged, onSingleTap, onLongPress) touch views, so they run at once on the main thread
 * and are posted to the main looper from any other thread.
 */
public final class NativeAPIImpl implements RuntimeAPI, StatusAPI {
  private static final String TAG = "sdk::NativeAPIImpl";
  private static final NativeAPIImpl INSTANCE = new NativeAPIImpl();

  private static final double METRES_PER_DEGREE_LAT = 110540.0;
  private static final double METRES_PER_DEGREE_LON_AT_EQUATOR = 111320.0;
  private static final double MIN_DISTANCE = 2.0;
  private static final double MAX_DISTANCE = 20000.0;
  /** Extra room around a fitted box. */
  private static final double FIT_MARGIN = 1.2;
  /** Closest framing of a freshly loaded map. */
  private static final double LOAD_MIN_DISTANCE = 50.0;
  /** Closest framing used by zoomInToFeature for small features. */
  private static final double ZOOM_IN_DISTANCE = 20.0;
  private static final double TAP_RADIUS_PX = 24.0;
  private static final double TAP_RADIUS_M = 3.0;
  /** GLCore's SurfaceTexture starts at 100 x 100 pixels until resize() reports the real size. */
  private static final int INITIAL_VIEWPORT = 100;
  /** Pixels of tilt gesture per degree, the scale moveTilt's step already has. */
  private static final float TILT_PIXELS_PER_DEGREE = 8f;
  /** Custom object ids start here so they never meet map feature ids. */
  private static final long CUSTOM_ID_BASE = 1L << 40;

  private static final int ERROR_NO_DATABASE = 1;
  private static final int ERROR_CANNOT_OPEN = 2;
  private static final int ERROR_BAD_CONTENT = 3;

  public static NativeAPIImpl getInstance() {
    return INSTANCE;
  }

  /** A point, line, polygon or GeoJSON feature added by the app; coordinates are xyz triples. */
  public static final class CustomObject {
    /** "polygon", "routing_line", "custom_line", "location_point" or "geojson". */
    public final String kind;
    public final String name;
    public final double[] coordinates;
    /** Point count of each ring or part, in the order of coordinates. */
    public final int[] parts;
    public final Map<String, String> properties;

    CustomObject(String kind, String name, double[] coordinates, int[] parts, Map<String, String> properties) {
      this.kind = kind;
      this.name = name;
      this.coordinates = coordinates;
      this.parts = parts;
      this.properties = properties;
    }
  }

  /** A spotlight's position (display space) and the pointer and scale last given to it. */
  public static final class SpotlightState {
    public final int id;
    public double x, y;
    public boolean pointerVisible;
    public float scale;

    SpotlightState(int id) {
      this.id = id;
    }
  }

  /** The camera in the slot order of getCameraValues (see CameraUtil), plus the current pitch. */
  private static final class Camera {
    double x, y, z, direction, tiltLow = 0, tiltHigh = 45, distance = 100, easing, pitch;
    boolean perspective;

    Camera copy() {
      Camera c = new Camera();
      c.x = x; c.y = y; c.z = z; c.direction = direction; c.tiltLow = tiltLow; c.tiltHigh = tiltHigh;
      c.distance = distance; c.easing = easing; c.pitch = pitch;
      c.perspective = perspective;
      return c;
    }
  }

  private static final class FeatureRow {
    final long id;
    final String serial, name, type;
    final int level;
    final double x, y;

    FeatureRow(Cursor c) {
      id = c.getLong(0);
      serial = c.getString(1);
      name = c.getString(2);
      type = c.getString(3);
      level = c.getInt(4);
      x = c.getDouble(5);
      y = c.getDouble(6);
    }
  }

  private static final class MapState {
    Camera camera;
    int level;
    Set<Long> selected, highlighted;
    Set<String> hidden;
  }

  private final CopyOnWriteArrayList<RuntimeCallback> runtimeCallbacks = new CopyOnWriteArrayList<>();
  private final CopyOnWriteArrayList<APIStatusCallback> statusCallbacks = new CopyOnWriteArrayList<>();

  // lifecycle and map data
  private boolean created;
  private String databasePath;
  private SQLiteDatabase db;
  private boolean loadPending;
  private boolean loaded;
  private int failCode;
  private boolean dirty;
  private double originLon, originLat;
  private float floorHeight;
  private int minLevel, maxLevel;
  private double minX, minY, maxX, maxY;

  // camera, viewport and gestures
  private Camera cam = new Camera();
  private int level;
  private int viewWidth = INITIAL_VIEWPORT, viewHeight = INITIAL_VIEWPORT;
  private boolean touching, scaling, rotating;
  private float touchX, touchY;
  private double touchCenterX, touchCenterY, scaleBaseDistance, scaleBaseFactor, rotateBaseDirection, rotateBaseAngle;

  // runtime state
  private Set<Long> selected = new HashSet<>();
  private Set<Long> highlighted = new HashSet<>();
  private Set<String> hidden = new HashSet<>();
  private final Map<String, Map<String, String>> featureAttributes = new HashMap<>();
  private final Map<String, Map<String, String>> featureStyles = new HashMap<>();
  private final Map<String, String> globalAttributes = new HashMap<>();
  private String labelLocale = "en";
  private final Map<Long, CustomObject> customObjects = new HashMap<>();
  private final Map<Long, SpotlightState> spotlights = new HashMap<>();
  private final Map<Long, MapState> mapStates = new HashMap<>();
  private long nextCustomId = CUSTOM_ID_BASE;
  private int nextSpotlightId = 1;
  private long nextStateId = 1;

  private NativeAPIImpl() {
  }

  // ---------------------------------------------------------------- StatusAPI

  @Override
  public void addCallback(APIStatusCallback callback) {
    statusCallbacks.addIfAbsent(callback);
  }

  @Override
  public void removeCallback(APIStatusCallback callback) {
    statusCallbacks.remove(callback);
  }

  @Override
  public void resetCallback(APIStatusCallback callback) {
  }

  /** Starts a fresh engine: the previous map and everything put on it are dropped. */
  @Override
  public synchronized void create(int glVersion) {
    closeDatabase();
    clearMapObjects();
    created = true;
    Log.d(TAG, "create, GL ES " + glVersion);
  }

  /**
   * Only databasePath, the map database, carries what this stand-in needs; the other paths name the
   * renderer's tiles, atlas, fonts, icons and styles.
   */
  @Override
  public synchronized void setData(String cellFolder, String atlasFile, String fontFile, String sdfIconFile,
                                   String styleFile, String settingPath, String databasePath) {
    this.databasePath = databasePath;
    openMap(true);
  }

  /**
   * Reports the end of a load to the status callbacks on this thread and returns whether a frame
   * changed and should be swapped. A map that could not be read is reported with onFailLoad; render
   * itself throws nothing.
   */
  @Override
  public boolean render() {
    boolean finished = false;
    int failed = 0;
    boolean swap;
    synchronized (this) {
      if (!created) return false;
      if (failCode != 0) {
        failed = failCode;
        failCode = 0;
      } else if (loadPending) {
        loadPending = false;
        loaded = true;
        finished = true;
      }
      swap = loaded && dirty;
      dirty = false;
    }
    if (failed != 0) {
      for (APIStatusCallback callback : statusCallbacks) callback.onFailLoad(failed);
    }
    if (finished) {
      for (APIStatusCallback callback : statusCallbacks) callback.onFinishLoad();
      deliver(RuntimeCallback::onCameraChanged);
    }
    return swap;
  }

  @Override
  public void destroy() {
    synchronized (this) {
      closeDatabase();
      clearMapObjects();
      created = false;
    }
    for (APIStatusCallback callback : statusCallbacks) callback.onFinishDestroy();
  }

  @Override
  public void onLowMemory() {
  }

  // ---------------------------------------------------------------- callbacks

  @Override
  public void addCallback(RuntimeCallback callback) {
    runtimeCallbacks.addIfAbsent(callback);
  }

  @Override
  public void removeCallback(RuntimeCallback callback) {
    runtimeCallbacks.remove(callback);
  }

  @Override
  public void resetCallback(RuntimeCallback callback) {
  }

  private void deliver(final Consumer<RuntimeCallback> event) {
    final List<RuntimeCallback> targets = new ArrayList<>(runtimeCallbacks);
    if (targets.isEmpty()) return;
    Runnable run = () -> {
      for (RuntimeCallback callback : targets) event.accept(callback);
    };
    Looper main = Looper.getMainLooper();
    if (Looper.myLooper() == main) {
      run.run();
    } else {
      new Handler(main).post(run);
    }
  }

  private void cameraChanged() {
    synchronized (this) {
      dirty = true;
    }
    deliver(RuntimeCallback::onCameraChanged);
  }

  // ---------------------------------------------------------------- map database

  private void openMap(boolean resetCamera) {
    closeDatabase();
    loaded = false;
    loadPending = false;
    if (databasePath == null || !new File(databasePath).isFile()) {
      fail(ERROR_NO_DATABASE, "no map database at " + databasePath);
      return;
    }
    try {
      db = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READONLY);
    } catch (RuntimeException e) {
      fail(ERROR_CANNOT_OPEN, e.getMessage());
      return;
    }
    try {
      Map<String, String> info = new HashMap<>();
      try (Cursor c = db.rawQuery("SELECT key, value FROM map_info", null)) {
        while (c.moveToNext()) info.put(c.getString(0), c.getString(1));
      }
      originLon = Double.parseDouble(info.get("origin_lon"));
      originLat = Double.parseDouble(info.get("origin_lat"));
      floorHeight = Float.parseFloat(info.get("floor_height"));
      try (Cursor c = db.rawQuery("SELECT MIN(level), MAX(level) FROM (SELECT level FROM floors UNION "
          + "SELECT level FROM features)", null)) {
        c.moveToFirst();
        minLevel = c.isNull(0) ? 0 : c.getInt(0);
        maxLevel = c.isNull(1) ? 0 : c.getInt(1);
      }
      try (Cursor c = db.rawQuery("SELECT MIN(x), MIN(y), MAX(x), MAX(y) FROM features", null)) {
        c.moveToFirst();
        minX = c.isNull(0) ? 0 : c.getDouble(0);
        minY = c.isNull(1) ? 0 : c.getDouble(1);
        maxX = c.isNull(2) ? 0 : c.getDouble(2);
        maxY = c.isNull(3) ? 0 : c.getDouble(3);
      }
    } catch (RuntimeException e) {
      closeDatabase();
      fail(ERROR_BAD_CONTENT, "unreadable map database " + databasePath + ": " + e);
      return;
    }
    loadPending = true;
    dirty = true;
    if (resetCamera) {
      level = Math.max(minLevel, Math.min(maxLevel, 0));
      cam = new Camera();
      cam.z = level * floorHeight;
      fitBox(minX, minY, maxX, maxY, LOAD_MIN_DISTANCE);
    }
  }

  private void fail(int code, String message) {
    Log.e(TAG, message);
    failCode = code;
  }

  private void closeDatabase() {
    if (db != null) {
      db.close();
      db = null;
    }
    loaded = false;
    loadPending = false;
  }

  private void clearMapObjects() {
    customObjects.clear();
    spotlights.clear();
    selected.clear();
    highlighted.clear();
    hidden.clear();
    featureAttributes.clear();
    featureStyles.clear();
    globalAttributes.clear();
    touching = scaling = rotating = false;
  }

  private FeatureRow featureRow(long id) {
    if (db == null) return null;
    try (Cursor c = db.rawQuery("SELECT id, original_serial, name, type, level, x, y FROM features WHERE id = ?",
        new String[]{Long.toString(id)})) {
      return c.moveToFirst() ? new FeatureRow(c) : null;
    }
  }

  private boolean isKnown(long id) {
    return featureRow(id) != null || customObjects.containsKey(id);
  }

  @Override
  public synchronized long[] getFeatureIdsWithSql(String query) {
    if (db == null) return new long[0];
    String sql = "SELECT id FROM features" + (query == null || query.trim().isEmpty() ? "" : " WHERE " + query);
    try (Cursor c = db.rawQuery(sql, null)) {
      long[] ids = new long[c.getCount()];
      for (int i = 0; c.moveToNext(); i++) ids[i] = c.getLong(0);
      return ids;
    } catch (RuntimeException e) {
      Log.e(TAG, "getFeatureIdsWithSql failed for \"" + query + "\": " + e.getMessage());
      return new long[0];
    }
  }

  /** Returns -1 when no map feature has that serial. */
  @Override
  public synchronized long getFeatureIdFromOriginalSerial(String serial) {
    if (db == null || serial == null) return -1;
    try (Cursor c = db.rawQuery("SELECT id FROM features WHERE original_serial = ?", new String[]{serial})) {
      return c.moveToFirst() ? c.getLong(0) : -1;
    }
  }

  /**
   * A map feature (centre at x, y and its level's height, attributes name, original_serial, type,
   * level) or a custom object (centre of its coordinates); null for an unknown id.
   */
  @Override
  public synchronized Feature getFeatureWithId(long id) {
    FeatureRow row = featureRow(id);
    if (row != null) {
      HashMap<String, String> attributes = new HashMap<>();
      attributes.put("name", row.name);
      attributes.put("original_serial", row.serial);
      attributes.put("type", row.type);
      attributes.put("level", Integer.toString(row.level));
      return new Feature(new MapCoordinate(row.x, row.y, row.level * floorHeight), row.id, row.type, attributes);
    }
    CustomObject object = customObjects.get(id);
    if (object == null) return null;
    double[] box = objectBox(id);
    HashMap<String, String> attributes = new HashMap<>(object.properties);
    attributes.put("name", object.name);
    return new Feature(new MapCoordinate((box[0] + box[2]) / 2, (box[1] + box[3]) / 2, box[4]), id, object.name,
        attributes);
  }

  @Override
  public synchronized double[] getFeatureCoordinateById(long id) {
    double[] box = objectBox(id);
    return box == null ? null : new double[]{(box[0] + box[2]) / 2, (box[1] + box[3]) / 2, box[4]};
  }

  /** [minX, minY, maxX, maxY, z, level] of a map feature or custom object, or null. */
  private double[] objectBox(long id) {
    FeatureRow row = featureRow(id);
    if (row != null) return new double[]{row.x, row.y, row.x, row.y, row.level * floorHeight, row.level};
    CustomObject object = customObjects.get(id);
    if (object == null || object.coordinates.length < 3) return null;
    double[] box = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, 0};
    for (int i = 0; i + 2 < object.coordinates.length; i += 3) {
      box[0] = Math.min(box[0], object.coordinates[i]);
      box[1] = Math.min(box[1], object.coordinates[i + 1]);
      box[2] = Math.max(box[2], object.coordinates[i]);
      box[3] = Math.max(box[3], object.coordinates[i + 1]);
      box[4] = Math.min(box[4], object.coordinates[i + 2]);
    }
    box[5] = levelForZ(box[4]);
    return box;
  }

  /**
   * The floor's name in the locale, else in its language, the label locale, English, or any
   * locale; null when the map has no such floor.
   */
  @Override
  public synchronized String getLocalizedFloorName(float level, String code) {
    if (db == null) return null;
    Map<String, String> names = new HashMap<>();
    String first = null;
    try (Cursor c = db.rawQuery("SELECT locale, name FROM floors WHERE level = ? ORDER BY rowid",
        new String[]{Integer.toString(Math.round(level))})) {
      while (c.moveToNext()) {
        names.put(String.valueOf(c.getString(0)).toLowerCase(), c.getString(1));
        if (first == null) first = c.getString(1);
      }
    }
    List<String> wanted = new ArrayList<>();
    if (code != null) {
      wanted.add(code.toLowerCase());
      wanted.add(code.toLowerCase().split("[-_]")[0]);
    }
    wanted.add(labelLocale.toLowerCase());
    wanted.add("en");
    for (String locale : wanted) {
      if (names.containsKey(locale)) return names.get(locale);
    }
    return first;
  }

  @Override
  public synchronized int getMinimumLevel() {
    return minLevel;
  }

  @Override
  public synchronized int getMaximumLevel() {
    return maxLevel;
  }

  /** The map's floor height in metres; 0 until a map has been read. */
  @Override
  public synchronized float mapFloorHeight() {
    return floorHeight;
  }

  /** [centerX, centerY, halfWidth, halfHeight] of the map's features, in display space. */
  @Override
  public synchronized double[] getMapBoundsUTM() {
    return new double[]{(minX + maxX) / 2, (minY + maxY) / 2, (maxX - minX) / 2, (maxY - minY) / 2};
  }

  /** [longitude, latitude] of the centre of the map bounds. */
  @Override
  public synchronized double[] getMapCenter() {
    double[] c = {(minX + maxX) / 2, (minY + maxY) / 2, 0};
    displayToApi(c, 0);
    return new double[]{c[0], c[1]};
  }

  @Override
  public synchronized void reloadMap() {
    openMap(false);
  }

  // ---------------------------------------------------------------- projections

  private void apiToDisplay(double[] c, int i) {
    c[i] = (c[i] - originLon) * METRES_PER_DEGREE_LON_AT_EQUATOR * Math.cos(Math.toRadians(originLat));
    c[i + 1] = (c[i + 1] - originLat) * METRES_PER_DEGREE_LAT;
  }

  private void displayToApi(double[] c, int i) {
    c[i] = originLon + c[i] / (METRES_PER_DEGREE_LON_AT_EQUATOR * Math.cos(Math.toRadians(originLat)));
    c[i + 1] = originLat + c[i + 1] / METRES_PER_DEGREE_LAT;
  }

  /**
   * The callers pass the number of xyz triples to rewrite from the start of the array; 0 or a
   * number beyond the array rewrites all of them.
   */
  private static int pointCount(double[] coordinates, int count) {
    int all = coordinates == null ? 0 : coordinates.length / 3;
    return count <= 0 || count > all ? all : count;
  }

  /** x = (lon - lon0) * 111320 * cos(lat0), y = (lat - lat0) * 110540, z unchanged. */
  @Override
  public synchronized void projectionApiToDisplay(double[] coordinates, int offset) {
    for (int i = 0, n = pointCount(coordinates, offset); i < n; i++) apiToDisplay(coordinates, i * 3);
  }

  @Override
  public synchronized void projectionDisplayToApi(double[] coordinates, int offset) {
    for (int i = 0, n = pointCount(coordinates, offset); i < n; i++) displayToApi(coordinates, i * 3);
  }

  /**
   * Top-down view centred on the camera: the visible width in metres equals the camera distance,
   * the height follows the viewport's aspect, north points up at direction 0 and the view turns
   * clockwise with the direction; a pitch shortens north-south distances by cos(pitch). Writes
   * normalised screen x, y (0..1, y up) and, as z, the depth below the camera (camera z +
   * distance - z), negative for points above the camera.
   */
  @Override
  public synchronized void projectCoordinateToScreenPoints(double[] coordinates, int offset) {
    for (int i = 0, n = pointCount(coordinates, offset); i < n; i++) {
      int k = i * 3;
      double[] s = toScreen(coordinates[k], coordinates[k + 1]);
      coordinates[k + 2] = cam.z + cam.distance - coordinates[k + 2];
      coordinates[k] = s[0];
      coordinates[k + 1] = s[1];
    }
  }

  private double visibleHeight() {
    return cam.distance * viewHeight / viewWidth;
  }

  private double foreshortening() {
    return Math.cos(Math.toRadians(Math.max(0, Math.min(80, cam.pitch))));
  }

  private double[] toScreen(double x, double y) {
    double t = Math.toRadians(cam.direction);
    double dx = x - cam.x, dy = y - cam.y;
    double u = dx * Math.cos(t) - dy * Math.sin(t);
    double v = (dx * Math.sin(t) + dy * Math.cos(t)) * foreshortening();
    return new double[]{0.5 + u / cam.distance, 0.5 + v / visibleHeight()};
  }

  /** The display point on the camera's ground plane under normalised screen point (sx, sy). */
  private double[] fromScreen(double sx, double sy) {
    double t = Math.toRadians(cam.direction);
    double u = (sx - 0.5) * cam.distance;
    double v = (sy - 0.5) * visibleHeight() / foreshortening();
    return new double[]{cam.x + u * Math.cos(t) + v * Math.sin(t), cam.y - u * Math.sin(t) + v * Math.cos(t)};
  }

  /** The display point under a pixel position (origin top left, y down). */
  private double[] fromPixels(float px, float py) {
    return fromScreen(px / (double) viewWidth, 1.0 - py / (double) viewHeight);
  }

  // ---------------------------------------------------------------- camera

  private int levelForZ(double z) {
    if (floorHeight <= 0) return level;
    int l = (int) Math.floor(z / floorHeight + 1e-6);
    return Math.max(minLevel, Math.min(maxLevel, l));
  }

  private static double clampDistance(double d) {
    return Math.max(MIN_DISTANCE, Math.min(MAX_DISTANCE, d));
  }

  private static double normaliseDegrees(double d) {
    double r = d % 360.0;
    return r < 0 ? r + 360.0 : r;
  }

  private double clampPitch(double p) {
    if (!cam.perspective) return 0;
    return Math.max(Math.min(cam.tiltLow, cam.tiltHigh), Math.min(Math.max(cam.tiltLow, cam.tiltHigh), p));
  }

  /**
   * Centres the camera on the box and sets the distance that shows it with a margin; a box
   * smaller than a metre both ways keeps minDistance or, when that is 0, the current distance.
   */
  private void fitBox(double x0, double y0, double x1, double y1, double minDistance) {
    cam.x = (x0 + x1) / 2;
    cam.y = (y0 + y1) / 2;
    double t = Math.toRadians(cam.direction);
    double halfU = 0, halfV = 0;
    for (double[] corner : new double[][]{{x0, y0}, {x0, y1}, {x1, y0}, {x1, y1}}) {
      double dx = corner[0] - cam.x, dy = corner[1] - cam.y;
      halfU = Math.max(halfU, Math.abs(dx * Math.cos(t) - dy * Math.sin(t)));
      halfV = Math.max(halfV, Math.abs((dx * Math.sin(t) + dy * Math.cos(t)) * foreshortening()));
    }
    double needed = Math.max(2 * halfU, 2 * halfV * viewWidth / viewHeight) * FIT_MARGIN;
    if (needed < 1.0) {
      needed = minDistance > 0 ? minDistance : cam.distance;
    }
    cam.distance = clampDistance(Math.max(needed, minDistance));
  }

  private void centreOn(double x, double y, double z) {
    cam.x = x;
    cam.y = y;
    cam.z = z;
    level = levelForZ(z);
  }

  /**
   * [x, y, z, direction, tiltLow, tiltHigh, distance, minEnterRadius, maxEnterRadius, easing, perspective, pitch];
   * the enter radii are not kept and read 0.
   */
  @Override
  public synchronized double[] getCameraValues() {
    return new double[]{cam.x, cam.y, cam.z, cam.direction, cam.tiltLow, cam.tiltHigh, cam.distance, 0, 0,
        cam.easing, cam.perspective ? 1 : 0, cam.pitch};
  }

  /**
   * Takes the values in CameraUtil's order: look-at x, y, z, direction (degrees), tilt bottom, tilt
   * top, distance, min and max enter radius, easing mode, perspective, animated.
   */
  @Override
  public void setCameraValues(double x, double y, double z, double direction, double tiltBottom, double tiltTop,
                              double distance, int minEnterRadius, int maxEnterRadius, int easingMode,
                              boolean perspective, boolean animated) {
    synchronized (this) {
      boolean entering3D = perspective && !cam.perspective;
      centreOn(x, y, z);
      cam.direction = normaliseDegrees(direction);
      cam.tiltLow = tiltBottom;
      cam.tiltHigh = tiltTop;
      cam.distance = clampDistance(distance);
      cam.easing = easingMode;
      cam.perspective = perspective;
      cam.pitch = clampPitch(entering3D ? tiltTop : cam.pitch);
    }
    cameraChanged();
  }

  /** Moves are applied at once, so this only ends any gesture still in progress. */
  @Override
  public synchronized void stopAllCameraAnimations() {
    touching = scaling = rotating = false;
  }

  /**
   * Fits the camera to the box between two corners given as (latitude, longitude) pairs, the order
   * MapView.setRegion passes them in.
   */
  @Override
  public void setRegion(double topLeftX, double topLeftY, double bottomRightX, double bottomRightY, boolean animate) {
    synchronized (this) {
      double[] c = {topLeftY, topLeftX, 0, bottomRightY, bottomRightX, 0};
      apiToDisplay(c, 0);
      apiToDisplay(c, 3);
      fitBox(Math.min(c[0], c[3]), Math.min(c[1], c[4]), Math.max(c[0], c[3]), Math.max(c[1], c[4]), 0);
    }
    cameraChanged();
  }

  @Override
  public void setCameraTiltHigh(double value) {
    synchronized (this) {
      cam.tiltHigh = value;
      cam.pitch = clampPitch(cam.pitch);
    }
    cameraChanged();
  }

  @Override
  public void setCameraTiltLow(double value) {
    synchronized (this) {
      cam.tiltLow = value;
      cam.pitch = clampPitch(cam.pitch);
    }
    cameraChanged();
  }

  @Override
  public synchronized float getDistance() {
    return (float) cam.distance;
  }

  @Override
  public synchronized int getLevel() {
    return level;
  }

  /** Clamps to the map's levels and puts the look-at height on that level. */
  @Override
  public void setLevel(int newLevel) {
    synchronized (this) {
      level = Math.max(minLevel, Math.min(maxLevel, newLevel));
      cam.z = level * floorHeight;
    }
    cameraChanged();
  }

  /** Frames the feature, at least ZOOM_IN_DISTANCE wide, on its level. */
  @Override
  public void zoomInToFeatureWithId(long id, boolean smooth) {
    synchronized (this) {
      double[] box = objectBox(id);
      if (box == null) return;
      fitBox(box[0], box[1], box[2], box[3], ZOOM_IN_DISTANCE);
      cam.z = box[4];
      level = (int) box[5];
    }
    cameraChanged();
  }

  @Override
  public void zoomInToFeatureWithOriginalSerial(String serial, boolean smooth) {
    zoomInToFeatureWithId(getFeatureIdFromOriginalSerial(serial), smooth);
  }

  /** dist is a radius: a positive one makes the visible width twice as wide. */
  @Override
  public void moveToPositionWithRadius(double x, double y, double z, double dist, boolean smooth) {
    synchronized (this) {
      centreOn(x, y, z);
      if (dist > 0) cam.distance = clampDistance(2 * dist);
    }
    cameraChanged();
  }

  @Override
  public void moveToFeature(long id, boolean smooth) {
    moveToFeatureWithRadius(id, 0, smooth);
  }

  /** Centres on the feature and goes to its level; a positive radius sets the width to 2 * dist. */
  @Override
  public void moveToFeatureWithRadius(long id, double dist, boolean smooth) {
    synchronized (this) {
      double[] box = objectBox(id);
      if (box == null) return;
      cam.x = (box[0] + box[2]) / 2;
      cam.y = (box[1] + box[3]) / 2;
      cam.z = box[4];
      level = (int) box[5];
      if (dist > 0) cam.distance = clampDistance(2 * dist);
    }
    cameraChanged();
  }

  @Override
  public void moveToFeatureSerial(String serial, boolean smooth) {
    moveToFeature(getFeatureIdFromOriginalSerial(serial), smooth);
  }

  /** Fits all known features; the level becomes that of the first one. */
  @Override
  public void moveToFeatures(long[] ids, boolean smooth) {
    synchronized (this) {
      double[] all = null;
      for (long id : ids == null ? new long[0] : ids) {
        double[] box = objectBox(id);
        if (box == null) continue;
        if (all == null) {
          all = box;
        } else {
          all[0] = Math.min(all[0], box[0]);
          all[1] = Math.min(all[1], box[1]);
          all[2] = Math.max(all[2], box[2]);
          all[3] = Math.max(all[3], box[3]);
        }
      }
      if (all == null) return;
      fitBox(all[0], all[1], all[2], all[3], 0);
      cam.z = all[4];
      level = (int) all[5];
    }
    cameraChanged();
  }

  @Override
  public void moveToFeaturesSerials(String[] serials, boolean smooth) {
    String[] list = serials == null ? new String[0] : serials;
    long[] ids = new long[list.length];
    for (int i = 0; i < list.length; i++) ids[i] = getFeatureIdFromOriginalSerial(list[i]);
    moveToFeatures(ids, smooth);
  }

  /** x = longitude, y = latitude; stays on the current level; a positive r sets the width to 2r. */
  @Override
  public void moveToCoordinateWithRadius(double x, double y, double r, boolean smooth) {
    synchronized (this) {
      double[] c = {x, y, 0};
      apiToDisplay(c, 0);
      cam.x = c[0];
      cam.y = c[1];
      if (r > 0) cam.distance = clampDistance(2 * r);
    }
    cameraChanged();
  }

  @Override
  public void moveToPosition(double x, double y, double z, boolean smooth) {
    moveToPositionWithRadius(x, y, z, 0, smooth);
  }

  @Override
  public void moveToPositionWithBearing(double x, double y, double z, float heading, boolean smooth) {
  }

  @Override
  public void zoomToDistance(double dist, boolean smooth) {
    synchronized (this) {
      cam.distance = clampDistance(dist);
    }
    cameraChanged();
  }

  /** Degrees clockwise from north. */
  @Override
  public void setDirection(double direction, boolean smooth) {
    synchronized (this) {
      cam.direction = normaliseDegrees(direction);
    }
    cameraChanged();
  }

  /** 3D tilts the camera to the high tilt; 2D looks straight down. */
  @Override
  public void set3DMode(boolean enabled, boolean smooth) {
    synchronized (this) {
      cam.perspective = enabled;
      cam.pitch = clampPitch(cam.tiltHigh);
    }
    cameraChanged();
  }

  @Override
  public synchronized void resize(int width, int height) {
    if (width > 0 && height > 0) {
      viewWidth = width;
      viewHeight = height;
      dirty = true;
    }
  }

  // ---------------------------------------------------------------- gestures

  /**
   * Begins a tilt; the start's pixels already moved turn the camera like moveTilt does (8 pixels a
   * degree), so startTilt(0) only marks the start. Only 3D mode tilts, within the tilt limits.
   */
  @Override
  public void startTilt(float start) {
    tiltBy(start / TILT_PIXELS_PER_DEGREE);
  }

  /** Adds step degrees to the pitch. */
  @Override
  public void moveTilt(float step) {
    tiltBy(step);
  }

  private void tiltBy(double degrees) {
    synchronized (this) {
      double pitch = clampPitch(cam.pitch + degrees);
      if (pitch == cam.pitch) return;
      cam.pitch = pitch;
    }
    cameraChanged();
  }

  /** Anchors a pan: the map point under (x, y) pixels stays under the finger. */
  @Override
  public synchronized void startTouch(float x, float y) {
    touching = true;
    touchX = x;
    touchY = y;
    touchCenterX = cam.x;
    touchCenterY = cam.y;
  }

  @Override
  public void handleMoveTouch(float x, float y) {
    synchronized (this) {
      if (!touching) {
        startTouch(x, y);
        return;
      }
      double saveX = cam.x, saveY = cam.y;
      cam.x = touchCenterX;
      cam.y = touchCenterY;
      double[] anchor = fromPixels(touchX, touchY);
      double[] now = fromPixels(x, y);
      cam.x = touchCenterX + anchor[0] - now[0];
      cam.y = touchCenterY + anchor[1] - now[1];
      if (cam.x == saveX && cam.y == saveY) return;
    }
    cameraChanged();
  }

  @Override
  public synchronized void stopTouch() {
    touching = false;
  }

  /** factor is the pinch scale since the start; spreading the fingers brings the camera closer. */
  @Override
  public synchronized void handleStartScale(float factor) {
    scaling = true;
    scaleBaseDistance = cam.distance;
    scaleBaseFactor = factor > 0 ? factor : 1;
  }

  @Override
  public void handleScale(float factor) {
    synchronized (this) {
      if (factor <= 0) return;
      if (!scaling) handleStartScale(1);
      cam.distance = clampDistance(scaleBaseDistance * scaleBaseFactor / factor);
    }
    cameraChanged();
  }

  @Override
  public synchronized void handleStopScale() {
    scaling = false;
  }

  /** angle is the rotation since the gesture's start, in radians; the direction turns with it. */
  @Override
  public synchronized void handleRotateStart(float angle) {
    rotating = true;
    rotateBaseDirection = cam.direction;
    rotateBaseAngle = angle;
  }

  @Override
  public void handleRotate(float angle) {
    synchronized (this) {
      if (!rotating) handleRotateStart(angle);
      cam.direction = normaliseDegrees(rotateBaseDirection + Math.toDegrees(angle - rotateBaseAngle));
    }
    cameraChanged();
  }

  /** Halves the distance, keeping the tapped point where it is on screen. */
  @Override
  public void handleDoubleTap(float x, float y) {
    synchronized (this) {
      double[] p = fromPixels(x, y);
      double old = cam.distance;
      cam.distance = clampDistance(old / 2);
      double k = cam.distance / old;
      cam.x = p[0] + (cam.x - p[0]) * k;
      cam.y = p[1] + (cam.y - p[1]) * k;
    }
    cameraChanged();
  }

  @Override
  public void handleSingleTap(float x, float y) {
    final long[][] ids = new long[1][];
    final double[] point = hitTest(x, y, ids);
    deliver(callback -> callback.onSingleTap(ids[0], point));
  }

  @Override
  public void handleLongPressTap(float x, float y) {
    final long[][] ids = new long[1][];
    final double[] point = hitTest(x, y, ids);
    deliver(callback -> callback.onLongPress(ids[0], point));
  }

  /**
   * Finds the shown map features on the current level within TAP_RADIUS_PX pixels (at least
   * TAP_RADIUS_M metres) of the pixel position, nearest first; returns the tapped display point.
   */
  private synchronized double[] hitTest(float x, float y, long[][] idsOut) {
    double[] p = fromPixels(x, y);
    double z = level * floorHeight;
    double radius = Math.max(TAP_RADIUS_M, TAP_RADIUS_PX * cam.distance / viewWidth);
    List<double[]> hits = new ArrayList<>();
    if (db != null) {
      try (Cursor c = db.rawQuery("SELECT id, original_serial, x, y FROM features WHERE level = ? AND x BETWEEN ? AND ?"
          + " AND y BETWEEN ? AND ?", new String[]{Integer.toString(level), Double.toString(p[0] - radius),
          Double.toString(p[0] + radius), Double.toString(p[1] - radius), Double.toString(p[1] + radius)})) {
        while (c.moveToNext()) {
          double d = Math.hypot(c.getDouble(2) - p[0], c.getDouble(3) - p[1]);
          if (d <= radius && !hidden.contains(c.getString(1))) hits.add(new double[]{c.getLong(0), d});
        }
      }
    }
    hits.sort((a, b) -> Double.compare(a[1], b[1]));
    long[] ids = new long[hits.size()];
    for (int i = 0; i < ids.length; i++) ids[i] = (long) hits.get(i)[0];
    idsOut[0] = ids;
    return new double[]{p[0], p[1], z};
  }

  // ---------------------------------------------------------------- selection, attributes, styles

  @Override
  public synchronized void selectFeature(long id) {
    if (isKnown(id) && selected.add(id)) dirty = true;
  }

  @Override
  public synchronized void deselectFeature(long id) {
    if (selected.remove(id)) dirty = true;
  }

  @Override
  public synchronized void highlightFeature(long id) {
    if (isKnown(id) && highlighted.add(id)) dirty = true;
  }

  @Override
  public synchronized void unHighlightFeature(long id) {
    if (highlighted.remove(id)) dirty = true;
  }

  @Override
  public synchronized void showFeature(String serial, boolean smooth) {
    if (hidden.remove(serial)) dirty = true;
  }

  @Override
  public synchronized void hideFeature(String serial, boolean smooth) {
    if (serial != null && hidden.add(serial)) dirty = true;
  }

  @Override
  public synchronized void setMapLabelLocale(String locale) {
    labelLocale = locale == null ? "en" : locale;
    dirty = true;
  }

  private static void put(Map<String, Map<String, String>> table, String key, String name, String value) {
    table.computeIfAbsent(key, k -> new HashMap<>()).put(name, value);
  }

  private static void remove(Map<String, Map<String, String>> table, String key, String name) {
    Map<String, String> entries = table.get(key);
    if (entries != null) {
      entries.remove(name);
      if (entries.isEmpty()) table.remove(key);
    }
  }

  @Override
  public synchronized void setFeatureStyle(String serial, String prop, String val, boolean animated) {
    put(featureStyles, serial, prop, val);
    dirty = true;
  }

  // The attribute calls take (feature serial, attribute code, value), the order MapView passes.

  @Override
  public void setFeatureAttribute(String name, String serial, String value) {
    setFeatureAttribute(name, serial, value, false);
  }

  @Override
  public void setFeatureAttribute(String name, String serial, long value) {
    setFeatureAttribute(name, serial, Long.toString(value), false);
  }

  @Override
  public void setFeatureAttribute(String name, String serial, long value, boolean smooth) {
    setFeatureAttribute(name, serial, Long.toString(value), smooth);
  }

  @Override
  public synchronized void setFeatureAttribute(String name, String serial, String value, boolean smooth) {
    put(featureAttributes, name, serial, value);
    dirty = true;
  }

  @Override
  public void removeFeatureAttribute(String name, long id) {
    removeFeatureAttribute(name, Long.toString(id), false);
  }

  @Override
  public void removeFeatureAttribute(String name, long id, boolean smooth) {
    removeFeatureAttribute(name, Long.toString(id), smooth);
  }

  @Override
  public void removeFeatureAttribute(String name, String serial) {
    removeFeatureAttribute(name, serial, false);
  }

  @Override
  public synchronized void removeFeatureAttribute(String name, String serial, boolean smooth) {
    remove(featureAttributes, name, serial);
    dirty = true;
  }

  @Override
  public synchronized void setGlobalAttribute(String name, String value, boolean smooth) {
    globalAttributes.put(name, value);
    dirty = true;
  }

  @Override
  public synchronized void removeGlobalAttribute(String name, boolean smooth) {
    globalAttributes.remove(name);
    dirty = true;
  }

  @Override
  public void setStyle(String name) {
  }

  @Override
  public void setStyle(String name, String path) {
  }

  @Override
  public void updateStyle() {
  }

  // ---------------------------------------------------------------- map states

  @Override
  public synchronized long saveMapState() {
    MapState state = new MapState();
    state.camera = cam.copy();
    state.level = level;
    state.selected = new HashSet<>(selected);
    state.highlighted = new HashSet<>(highlighted);
    state.hidden = new HashSet<>(hidden);
    long id = nextStateId++;
    mapStates.put(id, state);
    return id;
  }

  /** Restores camera, level, selection, highlights and hidden features; unknown ids are ignored. */
  @Override
  public void loadMapState(long id) {
    synchronized (this) {
      MapState state = mapStates.get(id);
      if (state == null) return;
      cam = state.camera.copy();
      level = state.level;
      selected = new HashSet<>(state.selected);
      highlighted = new HashSet<>(state.highlighted);
      hidden = new HashSet<>(state.hidden);
    }
    cameraChanged();
  }

  @Override
  public synchronized void eraseMapState(long id) {
    mapStates.remove(id);
  }

  // ---------------------------------------------------------------- custom objects

  private long addObject(String kind, String name, double[] xyz, int[] parts, Map<String, String> properties) {
    long id = nextCustomId++;
    customObjects.put(id, new CustomObject(kind, name, xyz, parts, properties));
    dirty = true;
    return id;
  }

  /**
   * geom rings with ind[i] points each, coord as x, y pairs; stored as xyz triples at zmin.
   */
  @Override
  public synchronized long createPolygonFeature(int geom, int[] ind, double[] coord, String name, float zMin,
                                                float zMax) {
    int rings = Math.min(geom, ind.length);
    int points = 0;
    for (int i = 0; i < rings; i++) points += ind[i];
    points = Math.min(points, coord.length / 2);
    double[] xyz = new double[points * 3];
    for (int i = 0; i < points; i++) {
      xyz[i * 3] = coord[i * 2];
      xyz[i * 3 + 1] = coord[i * 2 + 1];
      xyz[i * 3 + 2] = zMin;
    }
    return addObject("polygon", name, xyz, Arrays.copyOf(ind, rings), new HashMap<>());
  }

  private long addLine(String kind, double[] coord, int length, String name) {
    int points = Math.min(length, coord.length / 3);
    double[] xyz = Arrays.copyOf(coord, points * 3);
    return addObject(kind, name, xyz, new int[]{points}, new HashMap<>());
  }

  @Override
  public synchronized long addRoutingLine(double[] coord, int length, String name) {
    return addLine("routing_line", coord, length, name);
  }

  @Override
  public synchronized long addCustomLine(double[] coord, int length, String name) {
    return addLine("custom_line", coord, length, name);
  }

  @Override
  public synchronized long createLocationPoint(double x, double y, double z, String name) {
    return addObject("location_point", name, new double[]{x, y, z}, new int[]{1}, new HashMap<>());
  }

  @Override
  public synchronized void removeCustomObject(long id) {
    if (customObjects.remove(id) != null) {
      selected.remove(id);
      highlighted.remove(id);
      dirty = true;
    }
  }

  /**
   * Reads GeoJSON (a FeatureCollection, a Feature or a bare geometry) from the file at path;
   * positions are longitude, latitude[, altitude] and are kept in display space. Returns the new
   * objects' ids, empty when nothing could be read.
   */
  @Override
  public synchronized long[] addFeaturesFrom(String path) {
    try {
      JSONObject root = new JSONObject(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
      List<JSONObject> features = new ArrayList<>();
      String type = root.optString("type");
      if ("FeatureCollection".equals(type)) {
        JSONArray list = root.getJSONArray("features");
        for (int i = 0; i < list.length(); i++) features.add(list.getJSONObject(i));
      } else if ("Feature".equals(type)) {
        features.add(root);
      } else {
        features.add(new JSONObject().put("type", "Feature").put("geometry", root));
      }
      long[] ids = new long[features.size()];
      int count = 0;
      for (JSONObject feature : features) {
        JSONObject geometry = feature.optJSONObject("geometry");
        if (geometry == null) continue;
        Map<String, String> properties = new HashMap<>();
        JSONObject props = feature.optJSONObject("properties");
        if (props != null) {
          for (Iterator<String> keys = props.keys(); keys.hasNext(); ) {
            String key = keys.next();
            properties.put(key, String.valueOf(props.get(key)));
          }
        }
        if (feature.has("id")) properties.put("geojson_id", String.valueOf(feature.get("id")));
        List<Double> xyz = new ArrayList<>();
        List<Integer> parts = new ArrayList<>();
        collectGeometry(geometry, xyz, parts);
        if (xyz.isEmpty()) continue;
        double[] coordinates = new double[xyz.size()];
        for (int i = 0; i < coordinates.length; i++) coordinates[i] = xyz.get(i);
        int[] partSizes = new int[parts.size()];
        for (int i = 0; i < partSizes.length; i++) partSizes[i] = parts.get(i);
        String name = properties.containsKey("name") ? properties.get("name") : geometry.optString("type");
        ids[count++] = addObject("geojson", name, coordinates, partSizes, properties);
      }
      return Arrays.copyOf(ids, count);
    } catch (IOException | JSONException | RuntimeException e) {
      Log.e(TAG, "addFeaturesFrom could not read " + path + ": " + e);
      return new long[0];
    }
  }

  private void collectGeometry(JSONObject geometry, List<Double> xyz, List<Integer> parts) throws JSONException {
    if ("GeometryCollection".equals(geometry.optString("type"))) {
      JSONArray list = geometry.getJSONArray("geometries");
      for (int i = 0; i < list.length(); i++) collectGeometry(list.getJSONObject(i), xyz, parts);
    } else {
      collectPositions(geometry.getJSONArray("coordinates"), xyz, parts);
    }
  }

  /** Walks nested coordinate arrays; each innermost list of positions becomes one part. */
  private void collectPositions(JSONArray array, List<Double> xyz, List<Integer> parts) throws JSONException {
    if (array.length() == 0) return;
    if (!(array.get(0) instanceof JSONArray)) {
      addPosition(array, xyz);
      parts.add(1);
      return;
    }
    if (!(array.getJSONArray(0).get(0) instanceof JSONArray)) {
      for (int i = 0; i < array.length(); i++) addPosition(array.getJSONArray(i), xyz);
      parts.add(array.length());
      return;
    }
    for (int i = 0; i < array.length(); i++) collectPositions(array.getJSONArray(i), xyz, parts);
  }

  private void addPosition(JSONArray position, List<Double> xyz) throws JSONException {
    double[] c = {position.getDouble(0), position.getDouble(1), position.length() > 2 ? position.getDouble(2) : 0};
    apiToDisplay(c, 0);
    xyz.add(c[0]);
    xyz.add(c[1]);
    xyz.add(c[2]);
  }

  // ---------------------------------------------------------------- spotlights

  @Override
  public synchronized int addSpotlight(double x, double y, double z) {
    SpotlightState spotlight = new SpotlightState(nextSpotlightId++);
    spotlight.x = x;
    spotlight.y = y;
    spotlights.put((long) spotlight.id, spotlight);
    dirty = true;
    return spotlight.id;
  }

  @Override
  public synchronized void updateSpotlightCoordinate(long id, double x, double y, double z, boolean smooth) {
    SpotlightState spotlight = spotlights.get(id);
    if (spotlight == null) return;
    spotlight.x = x;
    spotlight.y = y;
    dirty = true;
  }

  @Override
  public synchronized void updateSpotlightAttributes(long id, UIColor column_color, UIColor upper_stripe_color,
                                                     UIColor lower_stripe_color, boolean pointer_visibility,
                                                     UIColor secondary_column_color,
                                                     UIColor secondary_upper_stripe_color,
                                                     UIColor secondary_lower_stripe_color,
                                                     float uncertainty_radius_scale, float secondary_scale,
                                                     float scale, boolean use_scale, float uncertainty_color_factor,
                                                     float secondary_color_factor, float host_height,
                                                     float spotlight_height) {
    SpotlightState s = spotlights.get(id);
    if (s == null) return;
    s.pointerVisible = pointer_visibility;
    s.scale = scale;
    dirty = true;
  }

  @Override
  public void updateSpotlightAccuracyRadius(long id, float accuracy, boolean smooth) {
  }

  @Override
  public synchronized void removeSpotlight(long id) {
    if (spotlights.remove(id) != null) dirty = true;
  }

  // ---------------------------------------------------------------- state not readable through RuntimeAPI

  public synchronized CustomObject getCustomObject(long id) {
    return customObjects.get(id);
  }

  public synchronized SpotlightState getSpotlight(long id) {
    return spotlights.get(id);
  }

  public synchronized long[] getSelectedFeatureIds() {
    return new TreeSet<>(selected).stream().mapToLong(Long::longValue).toArray();
  }

  public synchronized long[] getHighlightedFeatureIds() {
    return new TreeSet<>(highlighted).stream().mapToLong(Long::longValue).toArray();
  }

  public synchronized boolean isFeatureHidden(String serial) {
    return hidden.contains(serial);
  }

  public synchronized String getFeatureAttribute(String serial, String code) {
    Map<String, String> entries = featureAttributes.get(serial);
    return entries == null ? null : entries.get(code);
  }

  public synchronized String getGlobalAttribute(String name) {
    return globalAttributes.get(name);
  }

  public synchronized String getFeatureStyle(String serial, String prop) {
    Map<String, String> entries = featureStyles.get(serial);
    return entries == null ? null : entries.get(prop);
  }

  public synchronized String getMapLabelLocale() {
    return labelLocale;
  }

}
