/*
 * Hosts an engine-rendered map inside a RelativeLayout. Construction inflates the layout, adds a
 * GL texture view behind the overlays, wires gestures and engine callbacks, and hooks the host
 * activity's fragment lifecycle so onPause and onResume run on their own. Most public methods
 * forward straight to the shared RuntimeAPI, FeatureUtil or CameraUtil. Engine events come back
 * through the load, camera and tap callbacks to the registered delegates. State shared across
 * calls includes touchesDisabled, which gates gestures while loading, the map-state handle saved
 * in onPause and loaded in onResume, the current routing path, and the user-location spotlight fed
 * by the location provider while tracking is FOLLOW.
 */
package com.prisaza.dm.android.mapsdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.prisaza.dm.android.MapSDK;
import com.prisaza.dm.android.compass.CompassManager;
import com.prisaza.dm.android.compass.CompassView;
import com.prisaza.dm.android.deepmap.DeepMap;
import com.prisaza.dm.android.deepmap.DeepMapInfo;
import com.prisaza.dm.android.engine.Engine;
import com.prisaza.dm.android.engine.NativeAPIProvider;
import com.prisaza.dm.android.engine.RuntimeAPI;
import com.prisaza.dm.android.engine.RuntimeCallback;
import com.prisaza.dm.android.engine.StatusCallback;
import com.prisaza.dm.android.location.LocationProvider;
import com.prisaza.dm.android.location.LocationTrackingMode;
import com.prisaza.dm.android.mapsdk.types.Feature;
import com.prisaza.dm.android.mapsdk.types.MapCoordinate;
import com.prisaza.dm.android.mapsdk.types.MapCoordinateRegion;
import com.prisaza.dm.android.mapsdk.types.Vector2;
import com.prisaza.dm.android.mapsdk.utils.CameraUtil;
import com.prisaza.dm.android.mapsdk.utils.UIColor;
import com.prisaza.dm.android.routing.MapRouteInfo;
import com.prisaza.dm.android.routing.Route;
import com.prisaza.dm.android.routing.Router;
import com.prisaza.dm.android.routing.datatypes.Point;
import com.prisaza.dm.android.routing.jni.RouterAPIProvider;
import com.prisaza.dm.android.utils.AndroidUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Implements four listener roles, so one instance receives compass azimuth updates, engine runtime
 * events, engine status events and location fixes. Each is registered in this class: the compass
 * in init, the runtime callback in initMap and onResume, the status callback in onResume, and the
 * location listener when tracking switches to FOLLOW.
 */
public class MapView extends RelativeLayout implements
        CompassManager.CompassListener, RuntimeCallback, StatusCallback, LocationProvider.Listener {
    private static final String TAG = "sdk::MapView";
    /**
     * Obtained once from NativeAPIProvider when the view is built. Engine calls and
     * runtime-callback registration in this class go through this reference.
     */
    private final RuntimeAPI api = NativeAPIProvider.getInstance();

    /**
     * Called from onFinishLoad, and from onResume when the engine is already started. It is
     * public, so callers may assign it directly instead of using setReadyDelegate.
     */
    public ReadyDelegate _readyDelegate = null;
    /**
     * Receives single taps and long presses after engine feature ids are turned into Feature
     * objects. While it is null those events are dropped.
     */
    private Delegates.TapDelegate _tapDelegate;
    /**
     * Notified on every onCameraChanged, including the forced passes after annotation edits.
     */
    public CameraDelegate _deepCameraDelegate = null;

    /**
     * Overlay that holds annotations. onPause hides and pauses it, onResume shows and resumes it,
     * and setLevel updates its maxZ.
     */
    public AnnotationHolderLayout mAnnotationHolderLayout = null;

    /**
     * Spinner set to indeterminate in initUI. onStartLoad shows it; onFinishLoad, onFailLoad and
     * onResume on a started engine hide it.
     */
    public ProgressBar mProgress;
    /**
     * Starts as null, so the first setUserTrackingMode call runs its switch for any mode, NONE
     * included.
     */
    private LocationTrackingMode currentLocationTrackingMode;
    public CompassManager mCompassManager;
    public CompassView mCompassView;
    /**
     * Optional source of location fixes. It is subscribed and started only when tracking switches
     * to FOLLOW. While it is null, tracking changes only record the mode.
     */
    private LocationProvider locationProvider;
    /**
     * Turns raw touch events into map gestures. It is built in initMap, before any touch can
     * arrive, and the set*Enabled methods toggle its gestures one by one.
     */
    private GestureDetectorManager detectorManager;

    public ImageView mDeepMapLogo;
    public TextView mOSMLegalInfo;

    /**
     * Route currently drawn for navigation. cancelNavigation removes its features from the map and
     * clears this field before a new path is set.
     */
    public RoutingPathFeature _routingPath = null;
    public FeatureUtil featureUtil = new FeatureUtil();
    public CameraUtil cameraUtil = new CameraUtil();

    /**
     * Engine handle of the map state saved at the last onPause. It holds -1 until the first pause,
     * and both initMap and onResume pass it to loadMapState.
     */
    private long mapStateHandleId = -1;

    /**
     * Whether the user location spotlight is shown
     */
    private boolean _showsUserLocation = true;

    /**
     * True while the engine is not started, or a map is loading or has failed to load.
     * onTouchEvent then bypasses the gesture manager.
     */
    private boolean touchesDisabled = false;
    /**
     * GLTextureView used for map rendering
     */
    private GLTextureView mGLTextureView = null;

    /**
     * Every constructor calls init, so a view built from code and one inflated from XML get the
     * same setup.
     */
    public MapView(Context context) {
        super(context);
        init(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Marked for API 21 because RelativeLayout has the four-argument constructor only from
     * Lollipop onward.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MapView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * The logging helpers all use TAG, so this view's messages can be filtered together.
     */
    private static void logInfo(String msg) {
        Log.i(TAG, msg);
    }

    private static void logError(String msg) {
        Log.e(TAG, msg);
    }

    private static void logDebug(String msg) {
        Log.d(TAG, msg);
    }

    private static void logWarning(String msg) {
        Log.w(TAG, msg);
    }

    /**
     * Applies the fixed user-location look: inner, outer and accuracy colours, a second colour set
     * for x-ray drawing, visibility factors, camera scaling between 1 and 5, and inner and outer
     * radii of 5 and 6. showUserLocation calls it right after addSpotlight. A null spotlight is
     * ignored.
     */
    private void addUserLocationStyle(Spotlight spotlight) {
        if (spotlight == null) {
            return;
        }
        spotlight.setInnerColor(UIColor.valueOf(0f, 0f, 1.0f));
        spotlight.setOuterColor(UIColor.valueOf(1.0f, 1.0f, 1.0f));
        spotlight.setAccuracyColor(UIColor.valueOf(0f, 0f, 1.0f, 0.3f));
        spotlight.setAboveLevelVisibilityFactor(0.3f);
        spotlight.setEnableXRay(true);
        spotlight.setInnerXRayColor(UIColor.valueOf(0.925f, 0.4f, 0.007f));
        spotlight.setOuterXRayColor(UIColor.valueOf(1.0f, 1.0f, 1.0f));
        spotlight.setAccuracyXRayColor(UIColor.valueOf(0.925f, 0.4f, 0.007f));
        spotlight.setXRayVisibilityFactor(0.5f);
        spotlight.setEnableCameraScale(true);
        spotlight.setCameraMinScale(1f);
        spotlight.setCameraMaxScale(5f);
        spotlight.setInnerRadius(5f);
        spotlight.setOuterRadius(6f);
    }

    /**
     * Order matters here. The layout must be inflated before initUI looks up its children. initMap
     * inserts the GL view at index 0, so the inflated overlays stay drawn above it.
     */
    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.hdm_map_view, this, true);
        initMap();
        initLifecycle();

        mCompassManager = new CompassManager(context);
        mCompassManager.setCompassListener(this, 16);
        initUI(context);
    }

    /**
     * AppCompatActivity is tested first because it is also an Activity, and its fragments need the
     * support manager. Any other context, such as an application context or a ContextWrapper, gets
     * no automatic pause and resume, so the host must call onPause and onResume itself.
     */
    private void initLifecycle() {

        if (getContext() == null) {
            return; // early out
        }

        if (getContext() instanceof AppCompatActivity) {
            initSupportLifecycle();
        } else if (getContext() instanceof Activity) {
            initNormalLifecycle();
        } else {
            logError("initLifecycle: not support context:" + getContext().getClass().getName());
        }

    }

    /**
     * touchesDisabled starts from the engine's started flag, so gestures stay ignored until
     * onFinishLoad if the engine is not running yet. The runtime callback added here is removed in
     * onPause and added again in onResume.
     */
    private void initMap() {

        addGLTextureView();

        this.touchesDisabled = !Engine.getInstance().isStarted();
        logDebug("initMap: touches" + touchesDisabled);

        detectorManager = new GestureDetectorManager(this);
        api.addCallback(this);

        Router.FLOOR_HEIGHT = api.mapFloorHeight();

        // re-load the saved map state
        loadMapState(mapStateHandleId);
    }

    /**
     * Registers recursive callbacks (the true flag) on the platform fragment manager. Resume and
     * pause of fragments in the activity, child fragments included, then drive this view's
     * onResume and onPause.
     */
    private void initNormalLifecycle() {
        //noinspection ConstantConditions
        ((Activity) getContext()).getFragmentManager().
                registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
                    @Override
                    public void onFragmentResumed(FragmentManager fm, Fragment f) {
                        super.onFragmentResumed(fm, f);
                        onResume();
                        logDebug("onFragmentResumed (" + f.getClass().getSimpleName() + ")" + "mapview=" + MapView.this.hashCode());
                    }

                    @Override
                    public void onFragmentPaused(FragmentManager fm, Fragment f) {
                        super.onFragmentPaused(fm, f);
                        onPause();
                        logDebug("onFragmentPaused (" + f.getClass().getSimpleName() + ")" + "mapview=" + MapView.this.hashCode());
                    }

                    @Override
                    public void onFragmentDestroyed(FragmentManager fm, Fragment f) {
                        super.onFragmentDestroyed(fm, f);
                        // Unregister this callback
                        ((Activity) getContext()).getFragmentManager().unregisterFragmentLifecycleCallbacks(this);
                        logDebug("onFragmentDestroyed (" + f.getClass().getSimpleName() + ")" + "mapview=" + MapView.this.hashCode());

                    }
                }, true);
    }

    /**
     * Same wiring as initNormalLifecycle, but on the AndroidX support fragment manager, where an
     * AppCompatActivity keeps its fragments.
     */
    private void initSupportLifecycle() {
        //noinspection ConstantConditions
        ((AppCompatActivity) getContext()).getSupportFragmentManager().registerFragmentLifecycleCallbacks(new androidx.fragment.app.FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentResumed(androidx.fragment.app.FragmentManager fm, androidx.fragment.app.Fragment f) {
                super.onFragmentResumed(fm, f);
                onResume();
                logDebug("onFragmentResumed (" + f.getClass().getSimpleName() + ") mapview=" + MapView.this.hashCode());
            }

            @Override
            public void onFragmentPaused(androidx.fragment.app.FragmentManager fm, androidx.fragment.app.Fragment f) {
                super.onFragmentPaused(fm, f);
                onPause();
                logDebug("onFragmentPaused (" + f.getClass().getSimpleName() + ") mapview=" + MapView.this.hashCode());
            }

            @Override
            public void onFragmentDestroyed(androidx.fragment.app.FragmentManager fm, androidx.fragment.app.Fragment f) {
                super.onFragmentDestroyed(fm, f);
                // Unregister this callback
                ((AppCompatActivity) getContext()).getSupportFragmentManager().unregisterFragmentLifecycleCallbacks(this);
                logDebug("onFragmentDestroyed (" + f.getClass().getSimpleName() + ")" + "mapview=" + MapView.this.hashCode());

            }
        }, true);
    }

    /**
     * Looks up the overlay views from the inflated layout and attaches click handlers. The logo
     * and the legal text open external pages through AndroidUtils. A compass click starts a fade
     * animation and rotates the map back to angle 0 through setDirection, which also sets tracking
     * to NONE.
     */
    private void initUI(final Context context) {
        mAnnotationHolderLayout = findViewById(R.id.annotationHolder);

        mProgress = findViewById(R.id.progressBar);
        mProgress.setIndeterminate(true);

        mDeepMapLogo = findViewById(R.id.deepMapLogo);
        mDeepMapLogo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                AndroidUtils.tryOpenDeepMapTM(context);
            }
        });

        mOSMLegalInfo = findViewById(R.id.legalInfo);
        mOSMLegalInfo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                AndroidUtils.tryOpenUrl(context, "https://www.openstreetmap.org/copyright");
            }
        });

        mCompassView = findViewById(R.id.compassView);
        mCompassView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(new AlphaAnimation(1f, 0.8f));
                MapView.this.setDirection(0, true);
            }
        });
    }

    /**
     * Saves the map state first, so onResume can load it back. Removing the runtime and status
     * callbacks stops engine events from reaching a paused view.
     */
    public void onPause() {
        // take note of current state for a future onResume
        this.mapStateHandleId = saveMapState();

        mCompassManager.onPause();
        logDebug("onPause: " + this.hashCode());

        this.api.removeCallback(this);
        removeSpotlight(_spotlight);
        // Clearing the reference makes the next showUserLocation create and add a new engine
        // spotlight instead of moving the one just removed.
        _spotlight = null;

        if (this.mAnnotationHolderLayout != null) {
            this.mAnnotationHolderLayout.setVisibility(GONE);
            this.mAnnotationHolderLayout.onPause();
        }
        Engine.getInstance().removeStatusCallback(this);
    }

    /**
     * Reverses onPause: the status and runtime callbacks, the compass and the annotations come
     * back, and then the state saved at the last pause is loaded.
     */
    public void onResume() {
        Engine.getInstance().addStatusCallback(this);
        // If the engine has already started there will be no further finish event, so the
        // progress is hidden and the ready delegate is called right away.
        if (Engine.getInstance().isStarted()) {
            mProgress.setVisibility(GONE);
            if (_readyDelegate != null) {
                _readyDelegate.onReady();
            }
        }

        // Pairs with the removal in onPause, so engine events reach the view again after a resume.
        api.addCallback(this);

        mCompassManager.onResume();
        logDebug("onResume. Engine.isStarted = " + Engine.getInstance().isStarted() + " mapview=" + this.hashCode());

        if (mAnnotationHolderLayout != null) {
            mAnnotationHolderLayout.setVisibility(VISIBLE);
            mAnnotationHolderLayout.onResume();
        }

        // re-load the saved map state
        loadMapState(this.mapStateHandleId);
        logDebug("onResume. loadMapState = " + this.mapStateHandleId);
    }

    /**
     * Returns null when the router is not initialized. Check the result before passing it to
     * drawRoute or navigateWithPath.
     */
    public RoutingPathFeature CalculateRouteBetweenPoints(MapCoordinate startCoordinate, MapCoordinate destCoordinate) {
        if (!RouterAPIProvider.getInstance().isInitialized()) {
            return null;
        }
        return featureUtil.calculateRouteBetweenPoints(startCoordinate, destCoordinate);
    }
    /**
     * Returns an empty list rather than null when the router is not initialized, so callers can
     * iterate without a null check.
     */
    public List<Integer> CalculateTourBetweenPoints(List<MapCoordinate> wp)
    {
        if(!RouterAPIProvider.getInstance().isInitialized())
        {
            return new ArrayList<>();
        }
        return featureUtil.calculateTourBetweenPoints(wp);
    }

    /**
     * Each annotation edit forces a camera-changed pass. The compass and the camera delegate are
     * then updated without waiting for a real camera move.
     */
    public void addAnnotation(final Annotation newAnnotation) {
        mAnnotationHolderLayout.addAnnotation(newAnnotation);
        forceCameraChanged();
    }

    /**
     * Copies the feature's centre into the annotation's x, y and z before adding it, replacing any
     * position the annotation already had.
     */
    public void addAnnotation(Annotation newAnnotation, Feature feature) {
        newAnnotation.x = feature.getCenter().getX();
        newAnnotation.y = feature.getCenter().getY();
        newAnnotation.z = feature.getCenter().getZ();
        logInfo("addAnnotation: position = " + newAnnotation.x + "," + newAnnotation.y + "," +
                newAnnotation.z);
        mAnnotationHolderLayout.addAnnotation(newAnnotation);
        forceCameraChanged();
    }

    public void addAnnotations(final Collection<Annotation> annotations) {
        mAnnotationHolderLayout.addAnnotations(annotations);
        forceCameraChanged();
    }

    /**
     * A feature id of -1 marks a feature that is not on the map. Any other id counts as already
     * added, and the call only logs a warning. Routing paths get a line plus start and end point
     * features, and polygons get a polygon feature. Other Feature types keep id -1 and nothing is
     * added.
     */
    public void addFeature(Feature feature) {
        if (feature.getFeatureId() != -1L) {
            logWarning("Feature already added to the map, please remove it before adding");
            return;
        }
        if (feature instanceof RoutingPathFeature) {
            feature.setFeatureId(createRoutingLineFeature(
                    ((RoutingPathFeature) feature).mapRouteInfo,
                    feature.getFeatureType()));
            // The line id is already stored at this point. An empty route, or an empty first or
            // last part, returns with the line created but no start or end markers added.
            ArrayList<Route.Part> parts = ((RoutingPathFeature) feature).mapRouteInfo.getRoute().getParts();
            if (parts.isEmpty() || parts.get(0).getRoutePoints().isEmpty() ||
                    parts.get(parts.size() - 1).getRoutePoints().isEmpty()) {
                return;
            }

            // Marker height is the floor index times the map floor height, plus 1. For example,
            // floor 2 with a floor height of 3 gives z = 7.
            Point firstRoutePoint = parts.get(0).getRoutePoints().get(0);
            MapCoordinate start = new MapCoordinate((float) firstRoutePoint.getX(),
                    (float) firstRoutePoint.getY(), firstRoutePoint.getFloor() *
                    getMapLevelHeight() + 1);
            // Takes the last point of the last part, indexing size minus one on both lists.
            Point lastRoutePoint = parts.get(parts.size() - 1).getRoutePoints().get(
                    parts.get(parts.size() - 1).getRoutePoints().size() - 1
            );
            MapCoordinate dest = new MapCoordinate((float) lastRoutePoint.getX(), (float) lastRoutePoint.getY(),
                    lastRoutePoint.getFloor() * getMapLevelHeight() + 1);
            ((RoutingPathFeature) feature).setStartPointId(createLocationPoint(start, "start.point"));
            ((RoutingPathFeature) feature).setDestPointId(createLocationPoint(dest, "end.point"));
        } else if (feature instanceof PolygonFeature) {
            feature.setFeatureId(featureUtil.createPolygonFeature((PolygonFeature) feature));
        }
    }

    /**
     * Hands the GeoJSON text and this view's context to FeatureUtil and returns the id array it
     * produces.
     */
    public long[] addFeaturesFrom(String geoJsonData) {
        return featureUtil.addFeaturesFrom(geoJsonData, getContext());
    }

    /**
     * Projects the spotlight's API coordinate into display space before giving it to the engine.
     * The returned engine id is stored on the spotlight, because removeSpotlight and both update
     * methods address it by that id.
     */
    public void addSpotlight(Spotlight spotlight) {
        if (spotlight == null) return;
        MapCoordinate position = spotlight.coordinate;
        position = ProjectDisplayUtil.projectApiToDisplayCoordinate(position);
        spotlight.engineSpotlightID = api.addSpotlight(position.getX(), position.getY(), position.getZ());
    }

    /**
     * Removes the current route's features, then sets tracking to NONE. That unsubscribes and
     * stops the location provider unless the mode was already NONE.
     */
    public void cancelNavigation() {
        if (_routingPath != null) {
            removeFeature(_routingPath);
            _routingPath = null;
        }
        setUserTrackingMode(LocationTrackingMode.NONE);
    }

    /**
     * Delegates to FeatureUtil and returns the engine id of the new line.
     */
    public long createLine(MapCoordinate[] points, String level) {
        return featureUtil.createLine(points, level);
    }

    /**
     * Delegates to FeatureUtil. addFeature uses this for the start and end markers of a route.
     */
    public long createLocationPoint(MapCoordinate position, String level) {
        return featureUtil.createLocationPoint(position, level);
    }

    /**
     * Returns Long.MIN_VALUE as a sentinel when the router is not initialized. The sentinel
     * differs from the -1 that marks a feature not on the map.
     */
    @Deprecated
    public long createRoutingLineFeature(MapCoordinate startPoint, MapCoordinate endPoint, String level) {
        if (!RouterAPIProvider.getInstance().isInitialized()) {
            return Long.MIN_VALUE;
        }
        return featureUtil.createRoutingLineFeature(startPoint, endPoint, level);
    }

    /**
     * Same router check and Long.MIN_VALUE sentinel as the deprecated overload. addFeature stores
     * this result as the route's feature id.
     */
    public long createRoutingLineFeature(MapRouteInfo routePoints, String level) {
        if (!RouterAPIProvider.getInstance().isInitialized()) {
            return Long.MIN_VALUE;
        }
        return featureUtil.createRoutingLineFeature(routePoints, level);
    }

    public void deselectFeatureWithId(long deepFeatureId) {
        api.deselectFeature(deepFeatureId);
    }

    /**
     * Resolves the serial to an engine id first. The other serial-based select, highlight and
     * unhighlight methods follow the same pattern.
     */
    public void deselectFeatureWithOriginalSerial(String serial) {
        deselectFeatureWithId(api.getFeatureIdFromOriginalSerial(serial));
    }

    /**
     * Uses the fixed level name routing.line when no level is given.
     */
    public List<Long> drawRoute(MapRouteInfo controlPoints) {
        return featureUtil.drawRoute(controlPoints, "routing.line");
    }

    public List<Long> drawRoute(MapRouteInfo route, String level) {
        return featureUtil.drawRoute(route, level);
    }

    /**
     * Little hack to add start and end point on the map
     *
     * @param path Route to draw on the map
     */
    public void drawRoute(final RoutingPathFeature path) {
        // Clears any old route, adds this one with tracking set to NONE, then frames it.
        // moveToFeature uses the line id that addFeature stored on the path.
        cancelNavigation();
        _routingPath = path;
        navigateWithPath(path, LocationTrackingMode.NONE);
        moveToFeature(_routingPath, true);
    }

    /**
     * Does nothing unless the router is initialized, like the other routing helpers here.
     */
    public void drawWholeGraph() {
        if (!RouterAPIProvider.getInstance().isInitialized()) {
            return;
        }
        featureUtil.drawWholeGraph();
    }

    /**
     * Releases a handle returned by saveMapState. It does not touch mapStateHandleId, the handle
     * that onResume will load.
     */
    public void eraseMapState(long mapStateId) {
        api.eraseMapState(mapStateId);
    }

    /**
     * Runs the camera-changed handling on the caller's thread without any camera movement.
     */
    public void forceCameraChanged() {
        onCameraChanged();
    }

    /**
     * Returns the holder's annotations field itself. Changes made through it skip the
     * forceCameraChanged pass that the add and remove methods trigger.
     */
    public List<Annotation> getAnnotations() {
        return mAnnotationHolderLayout.annotations;
    }

    /**
     * Returns null until the engine has started. updateCompass relies on this to skip updates
     * during startup.
     */
    public MapCamera getCamera() {
        if (!Engine.getInstance().isStarted()) {
            return null;
        }
        return cameraUtil.getCamera(this);
    }

    public Location getCenterCoordinate() {
        return null;
    }

    /**
     * Returns null until the engine has started, like getCamera, but asks the static CameraUtil
     * for a cloned camera.
     */
    public MapCamera getClonedCamera() {
        if (!Engine.getInstance().isStarted()) {
            return null;
        }
        return CameraUtil.getClonedCamera();
    }

    /**
     * The engine returns x, y and z at indexes 0 to 2. Unlike getMapBounds, no projection is
     * applied.
     */
    public MapCoordinate getCoordinateFromFeature(long id) {
        double[] attributeCoord = api.getFeatureCoordinateById(id);
        return new MapCoordinate(attributeCoord[0], attributeCoord[1], attributeCoord[2]);
    }

    public String getDataPath(Context context) {
        return MapSDK.getPaths().getCurrentDataPath();
    }

    public double getDistance() {
        return api.getDistance();
    }

    /**
     * Looks the id up through a new Locator, since getLocator builds one per call.
     */
    public Feature getFeature(long featureId) {
        return getLocator().getFeatureById(featureId);
    }

    public int getLevel() {
        return api.getLevel();
    }

    /**
     * Builds a new Locator on every call; no instance is cached.
     */
    public Locator getLocator() {
        return new Locator();
    }

    public LocationProvider getLocationProvider() {
        return locationProvider;
    }

    /**
     * Turns the engine's centre and half-extents into two corners, projects both corners to API
     * coordinates, and rebuilds the centre and spans from them. For example, centre (100, 50) with
     * half-extents (10, 4) gives display corners (90, 46) and (110, 54) before projection. Spans
     * use absolute differences, so they stay positive whichever way projection orients the axes.
     */
    public MapCoordinateRegion getMapBounds() {
        double[] coordinatesRegion = api.getMapBoundsUTM(); // [centerX, centerY, halfWidth, halfHeight]
        MapCoordinate southwest = new MapCoordinate(coordinatesRegion[0] - coordinatesRegion[2], coordinatesRegion[1] - coordinatesRegion[3], 0);
        MapCoordinate northeast = new MapCoordinate(coordinatesRegion[0] + coordinatesRegion[2], coordinatesRegion[1] + coordinatesRegion[3], 0);
        southwest = ProjectDisplayUtil.projectDisplayToApiCoordinate(southwest);
        northeast = ProjectDisplayUtil.projectDisplayToApiCoordinate(northeast);
        MapCoordinate center = new MapCoordinate((southwest.getX() + northeast.getX()) * 0.5, (southwest.getY() + northeast.getY()) * 0.5, 0);
        double longitudeDelta = Math.abs(northeast.getX() - southwest.getX());
        double latitudeDelta = Math.abs(northeast.getY() - southwest.getY());
        return new MapCoordinateRegion(center, longitudeDelta, latitudeDelta);
    }

    /**
     * Takes the first two engine values as x and y. moveToCenter passes them on as longitude and
     * latitude.
     */
    public Vector2 getMapCenter() {
        double[] center = api.getMapCenter();
        return new Vector2(center[0], center[1]);
    }

    /**
     * Used for marker heights in addFeature and for annotation maxZ in setLevel.
     */
    public float getMapLevelHeight() {
        return api.mapFloorHeight();
    }

    public int getMaximumLevel() {
        return api.getMaximumLevel();
    }

    public int getMinimumLevel() {
        return api.getMinimumLevel();
    }

    /**
     * Returns the style file of the current map, or an empty string when no map is set.
     */
    public String getStyle() {
        if (Engine.getInstance().getCurrentDeepMap() != null) {
            return new DeepMapInfo(Engine.getInstance().getCurrentDeepMap()).styleFile;
        }
        return "";
    }

    public Location getUserLocation() {
        return _userLocation;
    }

    /**
     * Last location set through setUserLocation or a provider fix. Its bearing is overwritten by
     * compass azimuth updates.
     */
    private Location _userLocation = null;

    public Spotlight getUserLocationDefaultSpotlight() {
        return _spotlight;
    }

    /**
     * Spotlight drawn for the user location. It is null until a location is shown, and cleared
     * again on pause or when showing is turned off.
     */
    private Spotlight _spotlight = null;

    public Route getWholeGraph() {
        if (!RouterAPIProvider.getInstance().isInitialized()) {
            return null;
        }
        return featureUtil.getWholeGraph();
    }

    public void hideFeature(String serial) {
        api.hideFeature(serial, true);
    }

    public void highlightFeatureWithId(long deepFeatureId) {
        api.highlightFeature(deepFeatureId);
    }

    public void highlightFeatureWithOriginalSerial(String serial) {
        highlightFeatureWithId(api.getFeatureIdFromOriginalSerial(serial));
    }

    /**
     * Computes the bounds fresh from the engine on every call.
     */
    public boolean isInsideMap(MapCoordinate coordinate) {
        return getMapBounds().isInside(coordinate);
    }

    @Deprecated
    public boolean isRouterInitialized() {
        return MapSDK.isRoutingReady();
    }

    /**
     * Checks for VISIBLE, so INVISIBLE counts as hidden, the same as GONE.
     */
    public boolean isShowsCompass() {
        return mCompassView.getVisibility() == View.VISIBLE;
    }

    public void loadMapState(long handleID) {
        api.loadMapState(handleID);
    }

    /**
     * Move the center of the map with default zoom
     */
    public void moveToCenter(boolean animated) {
        // The Location only carries x as longitude and y as latitude into moveToCenterCoordinate,
        // which then moves with radius 0.
        Location center = new Location("");
        Vector2 mapCenter = getMapCenter();
        center.setLongitude(mapCenter.getX());
        center.setLatitude(mapCenter.getY());
        moveToCenterCoordinate(center, animated);
    }

    /**
     * Passes the radius to the engine unchanged; the overload without a radius passes 0.
     */
    public void moveToCenterCoordinate(double longitude, double latitude, double radius, boolean animated) {
        api.moveToCoordinateWithRadius(longitude, latitude, radius, animated);
    }

    public void moveToCenterCoordinate(double longitude, double latitude, boolean animated) {
        moveToCenterCoordinate(longitude, latitude, 0, animated);
    }

    /**
     * A null location is ignored.
     */
    public void moveToCenterCoordinate(Location center, boolean animated) {
        if (center != null) {
            moveToCenterCoordinate(center.getLongitude(), center.getLatitude(), animated);
        }
    }

    /**
     * Each feature camera move first sets tracking to NONE, which unsubscribes and stops the
     * location provider if it was following.
     */
    public void moveToFeature(long featureId, double radius, boolean animated) {
        setUserTrackingMode(LocationTrackingMode.NONE);
        api.moveToFeatureWithRadius(featureId, radius, animated);
    }

    public void moveToFeature(long featureId, boolean animated) {
        setUserTrackingMode(LocationTrackingMode.NONE);
        api.moveToFeature(featureId, animated);
    }

    public void moveToFeature(final Feature feature, boolean animated) {
        setUserTrackingMode(LocationTrackingMode.NONE);
        // Tracking is set to NONE even when the feature is null, before this check.
        if (feature == null) return;
        long id = feature.getFeatureId();
        moveToFeature(id, animated);
    }

    public void moveToFeature(String serial, boolean animated) {
        setUserTrackingMode(LocationTrackingMode.NONE);
        api.moveToFeatureSerial(serial, animated);
    }

    public void moveToFeatures(long[] ids, boolean animated) {
        setUserTrackingMode(LocationTrackingMode.NONE);
        api.moveToFeatures(ids, animated);
    }

    public void moveToFeatures(String[] serials, boolean animated) {
        setUserTrackingMode(LocationTrackingMode.NONE);
        api.moveToFeaturesSerials(serials, animated);
    }

    /**
     * Unlike the feature moves, position moves run through queueEvent on the engine thread. The
     * parameters are final so the Runnable can capture them.
     */
    public void moveToPosition(final double x, final double y, final double z, final double radius, final boolean animated) {
        setUserTrackingMode(LocationTrackingMode.NONE);
        queueEvent(new Runnable() {
            @Override
            public void run() {
                api.moveToPositionWithRadius(x, y, z, radius, animated);
            }
        });
    }

    public void moveToPosition(final double x, final double y, final double z, final boolean animated) {
        setUserTrackingMode(LocationTrackingMode.NONE);
        queueEvent(new Runnable() {
            @Override
            public void run() {
                api.moveToPosition(x, y, z, animated);
            }
        });
    }

    /**
     * Clears any existing route, adds the path's features, then applies the requested tracking
     * mode. A path whose id is not -1 is only warned about by addFeature, yet it is still stored
     * as the current route.
     */
    public void navigateWithPath(RoutingPathFeature path, LocationTrackingMode trackingMode) {
        cancelNavigation();
        addFeature(path);
        _routingPath = path;
        setUserTrackingMode(trackingMode);
    }

    /**
     * Only changes the stored location's bearing; the spotlight is not moved or restyled.
     */
    @Override
    public void onAzimuthChanged(float azimuth) {
        if (_userLocation != null) {
            _userLocation.setBearing(azimuth);
        }
    }

    /**
     * Called by the engine when the camera moves, and locally by forceCameraChanged. The compass
     * is updated only while it is visible.
     */
    @Override
    public void onCameraChanged() {
        if (isShowsCompass()) {
            updateCompass();
        }

        if (_deepCameraDelegate != null) {
            _deepCameraDelegate.onCameraChanged();
        }
    }

    /**
     * Keeps touches disabled after a failed load. Here only onFinishLoad sets the flag back to
     * false.
     */
    @Override
    public void onFailLoad(String reason) {
        this.touchesDisabled = true;
        logDebug("onFailLoad: " + this.touchesDisabled);

        if (mProgress != null) {
            mProgress.setVisibility(GONE);
        }
    }

    @Override
    public void onFinishLoad() {
        // A view made before the map had loaded took no floor height yet.
        Router.FLOOR_HEIGHT = api.mapFloorHeight();
        // onReady runs before touches are re-enabled and the spinner is hidden, so the spinner is
        // still visible while the delegate runs.
        if (_readyDelegate != null) {
            _readyDelegate.onReady();
        }

        this.touchesDisabled = false;
        logDebug("onFinishLoad: " + this.touchesDisabled);

        if (mProgress != null) {
            mProgress.setVisibility(GONE);
        }
    }

    @Override
    public void onLocationChanged(LocationProvider provider, final Location location) {
        updateLocation(location);
    }

    @Override
    public void onStatusChanged(LocationProvider provider) {
    }

    /**
     * The engine passes the hit feature ids and an x, y, z coordinate array. The ids become
     * Feature objects before the delegate sees them.
     */
    @Override
    public void onLongPress(long[] featureIds, final double[] coordinates) {
        if (_tapDelegate != null) {
            MapCoordinate coordinate = new MapCoordinate(coordinates[0], coordinates[1], coordinates[2]);
            _tapDelegate.onLongPress(featureUtil.getFeaturesFromIds(featureIds), coordinate);
        }
    }

    @Override
    public void onSingleTap(long[] featureIds, final double[] coordinates) {
        // Same translation as onLongPress; nothing happens without a tap delegate.
        if (_tapDelegate != null) {
            MapCoordinate coordinate = new MapCoordinate(coordinates[0], coordinates[1], coordinates[2]);
            _tapDelegate.onSingleTap(featureUtil.getFeaturesFromIds(featureIds), coordinate);
        }
    }

    /**
     * Disables gestures and shows the spinner for the length of a load, until onFinishLoad or
     * onFailLoad.
     */
    @Override
    public void onStartLoad() {
        this.touchesDisabled = true;
        logDebug("onStartLoad: " + this.touchesDisabled);

        if (mProgress != null) {
            mProgress.setVisibility(VISIBLE);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // While touches are disabled the event goes to the default RelativeLayout handling, so map
        // gestures never act on a map that is not ready.
        if (touchesDisabled) {
            return super.onTouchEvent(ev);
        } else {
            return detectorManager.onTouchEvent(ev);
        }
    }

    /**
     * Re-adds the GL texture view when the window gains focus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        logDebug("onWindowFocusChanged: " + hasWindowFocus + " " + hashCode());
        // addGLTextureView returns at once while a GL view exists, so this only recreates it after
        // removeGLTextureView or removeView has taken it away.
        if (hasWindowFocus) {
            logDebug("addGLTextureView");
            addGLTextureView();
        }
        super.onWindowFocusChanged(hasWindowFocus);
    }

    public MapCoordinate projectApiToDisplayCoordinate(MapCoordinate coordinate) {
        return ProjectDisplayUtil.projectApiToDisplayCoordinate(coordinate);
    }

    public void projectApiToDisplayCoordinate(MapCoordinate[] _coordinates) {
        ProjectDisplayUtil.projectApiToDisplayCoordinate(_coordinates);
    }

    /**
     * Packs the coordinates into one flat x, y, z array. The engine then writes normalised screen
     * values into the same array, and the code scales them by the view size. Y is flipped because
     * the engine's origin is at the bottom and Android's at the top. For example, on a 1080 by
     * 1920 view, values (0.5, 0.25) become (540, 1440). Every slot of the input array is replaced
     * with a new MapCoordinate.
     */
    public void projectCoordinateToScreenPoints(MapCoordinate[] coordinates) {
        if (coordinates == null) return;

        int count = coordinates.length;
        double[] values = new double[count * 3]; // ([x, y, z][x, y, z]...)

        for (int i = 0; i < coordinates.length; i++) {
            MapCoordinate coordinate = coordinates[i];
            values[i * 3] = coordinate.getX();
            values[i * 3 + 1] = coordinate.getY();
            values[i * 3 + 2] = coordinate.getZ();
        }

        this.api.projectCoordinateToScreenPoints(values, count);

        int h = getHeight();
        int w = getWidth();

        for (int i = 0; i < count; i++) {
            coordinates[i] = new MapCoordinate(values[i * 3] * w, h - values[i * 3 + 1] * h, values[i * 3 + 2]);
        }
    }

    public MapCoordinate projectDisplayToApiCoordinate(MapCoordinate coordinate) {
        return ProjectDisplayUtil.projectDisplayToApiCoordinate(coordinate);
    }

    public void projectDisplayToApiCoordinate(MapCoordinate[] _coordinates) {
        ProjectDisplayUtil.projectDisplayToApiCoordinate(_coordinates);
    }

    @Deprecated
    public MapCoordinate projectPoint(MapCoordinate coordinate) {
        // Returns the same reference it received, after projectPoints has handled it.
        ProjectDisplayUtil.projectPoints(this, new MapCoordinate[]{coordinate});
        return coordinate;
    }

    /**
     * call this method to queue an event on the engine's thread.
     */
    public void queueEvent(Runnable runnable) {
        // Nothing runs if there is no engine instance, so queued moves are dropped in that case.
        if (Engine.getInstance() != null) {
            Engine.getInstance().queueEvent(runnable);
        }
    }

    public void reloadMap() {
        this.api.reloadMap();
    }

    public void reloadStyle() {
        this.api.updateStyle();
    }

    public void removeAllAnnotations() {
        mAnnotationHolderLayout.removeAllAnnotations();
        forceCameraChanged();
    }

    public void removeAnnotation(final Annotation annotation) {
        mAnnotationHolderLayout.removeAnnotation(annotation);
        forceCameraChanged();
    }

    public void removeAnnotations(final Collection<Annotation> annotations) {
        mAnnotationHolderLayout.removeAnnotations(annotations);
        forceCameraChanged();
    }

    /**
     * Resets the ids to -1 after removal, so the same object can be passed to addFeature again.
     * For a routing path, the start and end marker features are removed too.
     */
    public void removeFeature(Feature feature) {
        removeFeature(feature.getFeatureId());
        feature.setFeatureId(-1L);
        if (feature instanceof RoutingPathFeature) {
            removeFeature(((RoutingPathFeature) feature).getStartPointId());
            removeFeature(((RoutingPathFeature) feature).getDestPointId());
            ((RoutingPathFeature) feature).setStartPointId(-1L);
            ((RoutingPathFeature) feature).setDestPointId(-1L);
        }
    }

    public void removeFeature(Long featureID) {
        featureUtil.removeFeature(featureID);
    }

    public void removeFeatureAttribute(String featureSerial, long attributeCode) {
        api.removeFeatureAttribute(featureSerial, attributeCode);
    }

    public void removeFeatureAttribute(String featureSerial, long attributeCode, boolean animated) {
        api.removeFeatureAttribute(featureSerial, attributeCode, animated);
    }

    public void removeFeatureAttribute(String featureSerial, String attributeCode) {
        api.removeFeatureAttribute(featureSerial, attributeCode);
    }

    public void removeFeatureAttribute(String featureSerial, String attributeCode, boolean animated) {
        api.removeFeatureAttribute(featureSerial, attributeCode, animated);
    }

    /**
     * After removal, the GL view is recreated the next time the window gains focus.
     */
    public void removeGLTextureView() {
        logDebug("try remove GL texture view");
        if (mGLTextureView != null) {
            logDebug("remove GL texture view: " + mGLTextureView.hashCode() + " mp" + this.hashCode());
            removeView(mGLTextureView);
        }
        mGLTextureView = null;
    }

    public void removeGlobalAttribute(String globalAttributeName) {
        // Passes true for the level flag, like the two-argument setGlobalAttribute.
        api.removeGlobalAttribute(globalAttributeName, true);
    }

    public void removeGlobalAttribute(String globalAttributeName, boolean secondlevel) {
        api.removeGlobalAttribute(globalAttributeName, secondlevel);
    }

    /**
     * Uses the engine id stored by addSpotlight; a null spotlight is ignored.
     */
    public void removeSpotlight(Spotlight spotlight) {
        if (spotlight == null) return;
        api.removeSpotlight(spotlight.engineSpotlightID);
    }

    /**
     * Clears mGLTextureView whenever the GL view is removed by any path, so addGLTextureView can
     * create a new one.
     */
    @Override
    public void removeView(View view) {
        if (view == mGLTextureView) {
            mGLTextureView = null;
        }
        super.removeView(view);
    }

    /**
     * setDirection sets tracking to NONE again, and that second call returns early because the
     * mode is unchanged.
     */
    public void resetNorth(boolean animated) {
        setUserTrackingMode(LocationTrackingMode.NONE);
        setDirection(0.0d, animated);
    }

    /**
     * Returns an engine handle. onPause keeps it for onResume, and eraseMapState releases handles.
     */
    public long saveMapState() {
        return api.saveMapState();
    }

    public void selectFeatureWithId(long deepFeatureId) {
        api.selectFeature(deepFeatureId);
    }

    public void selectFeatureWithOriginalSerial(String serial) {
        selectFeatureWithId(api.getFeatureIdFromOriginalSerial(serial));
    }

    public void set3DMode(boolean trueFor3DFalseFor2D, boolean animated) {
        api.set3DMode(trueFor3DFalseFor2D, animated);
    }

    public void setCamera(final MapCamera mapCamera, final boolean animated) {
        CameraUtil.setCamera(mapCamera, animated, this);
    }

    public void setCameraDelegate(CameraDelegate cameraDelegate) {
        _deepCameraDelegate = cameraDelegate;
    }

    public void setCameraTiltHigh(double amount) {
        CameraUtil.setCameraTiltHigh(amount);
    }

    public void setCameraTiltLow(double amount) {
        CameraUtil.setCameraTiltLow(amount);
    }

    /**
     * Sets the map data through MapSDK rather than on this view; the deprecated setDeepData does
     * the same and ignores its context.
     */
    public void setData(DeepMap deepMap) {
        MapSDK.setDeepMapData(deepMap);
    }

    @Deprecated
    public void setDeepData(DeepMap deepMap, Context context) {
        MapSDK.setDeepMapData(deepMap);
    }

    /**
     * Set Direction to specific angle while keeping the center the same
     *
     * @param angle degrees
     */
    public void setDirection(final double angle, final boolean animated) {
        // Sets tracking to NONE, then queues the angle on the engine thread. The compass click
        // passes 0.
        setUserTrackingMode(LocationTrackingMode.NONE);
        queueEvent(new Runnable() {
            @Override
            public void run() {
                api.setDirection(angle, animated);
            }
        });
    }

    /**
     * Enable or disable double tap
     *
     * @param doubleTapEnabled whether double tap is handled
     */
    public void setDoubleTapEnabled(boolean doubleTapEnabled) {
        detectorManager.setDoubleTapEnabled(doubleTapEnabled);
    }

    public void setFeatureAttribute(String featureSerial, String attributeCode, long attributeItemCode) {
        api.setFeatureAttribute(featureSerial, attributeCode, attributeItemCode);
    }

    public void setFeatureAttribute(String featureSerial, String attributeCode, long attributeItemCode, boolean isGlobalAttribute) {
        api.setFeatureAttribute(featureSerial, attributeCode, attributeItemCode, isGlobalAttribute);
    }

    public void setFeatureAttribute(String featureSerial, String attributeCode, String attributeItemCode) {
        api.setFeatureAttribute(featureSerial, attributeCode, attributeItemCode);
    }

    public void setFeatureAttribute(String featureSerial, String attributeCode, String attributeItemCode, boolean isGlobalAttribute) {
        api.setFeatureAttribute(featureSerial, attributeCode, attributeItemCode, isGlobalAttribute);
    }

    public void setFeatureStyle(String serial, String key, String value) {
        // Defaults to animated styling.
        setFeatureStyle(serial, key, value, true);
    }

    public void setFeatureStyle(String serial, String key, String value, boolean animated) {
        api.setFeatureStyle(serial, key, value, animated);
    }

    public void setGlobalAttribute(String globalAttributeName, String globalAttributeItemName) {
        // Passes true for the level flag, like the two-argument removeGlobalAttribute.
        api.setGlobalAttribute(globalAttributeName, globalAttributeItemName, true);
    }

    public void setGlobalAttribute(String globalAttributeName, String globalAttributeItemName, boolean secondlevel) {
        api.setGlobalAttribute(globalAttributeName, globalAttributeItemName, secondlevel);
    }

    public void setLevel(final int level) {
        api.setLevel(level);

        if (mAnnotationHolderLayout != null) {
            // Annotations at or above this height are treated as above the selected level. The
            // top of level n lies at (n + 1) floor heights. For example, level 2 with a floor
            // height of 3 gives 9.
            mAnnotationHolderLayout.maxZ = (level + 1.0f) * this.api.mapFloorHeight();
            // Refreshes the holder directly rather than through forceCameraChanged, so the camera
            // delegate is not called here.
            mAnnotationHolderLayout.onCameraChanged();
        }
    }

    public void setLocationProvider(LocationProvider provider) {
        // Only stores the reference. Subscription and start happen when tracking next switches to
        // FOLLOW.
        this.locationProvider = provider;
    }

    public void setLocationProvider(String providerName) {
    }

    public void setLogoVisibility(int visibility) {
        if (mDeepMapLogo != null) {
            mDeepMapLogo.setVisibility(visibility);
        }
    }

    public void setLongPressEnabled(boolean longPressEnabled) {
        detectorManager.setLongPressEnabled(longPressEnabled);
    }

    public void setMapBackgroundColor(int mapColor) {
        this.setBackgroundColor(mapColor);
    }

    public void setMapBackgroundColor(int a, int r, int g, int b) {
        // Components are packed with Color.argb, each from 0 to 255. For example, (255, 0, 0, 255)
        // is opaque blue.
        this.setBackgroundColor(Color.argb(a, r, g, b));
    }

    public void setMapLabelLocale(String locale) {
        // Strings shorter than two characters fall back to en with a warning, and longer ones
        // reach the engine unchecked. A null locale throws NullPointerException at the length
        // check.
        if (locale.length() < 2) {
            logWarning("setMapLabelLocale requires i18n locale strings! ");
            api.setMapLabelLocale("en");
            return;
        }
        api.setMapLabelLocale(locale);
    }

    public void setOsmLogoVisibility(int visible) {
        if (mOSMLegalInfo != null) {
            mOSMLegalInfo.setVisibility(visible);
        }
    }

    public void setReadyDelegate(ReadyDelegate readyCallback) {
        _readyDelegate = readyCallback;
    }

    public void setRegion(MapCoordinateRegion region, boolean animated) {
        // Turns the centre and spans into min and max corners, latitude before longitude. For
        // example, centre latitude 10 and longitude 20 with deltas 2 and 4 give (9, 18) to (11,
        // 22).
        api.setRegion(region.center.getLatitude() - region.latitudeDelta / 2,
                region.center.getLongitude() - region.longitudeDelta / 2,
                region.center.getLatitude() + region.latitudeDelta / 2,
                region.center.getLongitude() + region.longitudeDelta / 2, animated);
    }

    /**
     * Enable or disable rotation (Tilt rotation has its own setting)
     *
     * @param rotationEnabled whether rotation is handled
     */
    public void setRotationEnabled(boolean rotationEnabled) {
        detectorManager.setRotationEnabled(rotationEnabled);
    }

    public void setStyle(String resourcePath) {
        api.setStyle(resourcePath);
    }

    public void setStyle(String resourcePath, String styleSet) {
        api.setStyle(resourcePath, styleSet);
    }

    public void setTapDelegate(final TapDelegate delegate) {
        _tapDelegate = delegate;
    }

    /**
     * Enable or disable map tap
     *
     * @param tapEnabled whether taps are handled
     */
    public void setTapEnabled(boolean tapEnabled) {
        detectorManager.setTapEnabled(tapEnabled);
    }

    /**
     * Enable or disable map tilt rotation
     *
     * @param tiltRotationEnabled whether tilt rotation is handled
     */
    public void setTiltRotationEnabled(boolean tiltRotationEnabled) {
        detectorManager.setTiltRotationEnabled(tiltRotationEnabled);
    }

    public void setUserLocation(Location userLocation) {
        _userLocation = userLocation;
    }

    public void setUserTrackingMode(LocationTrackingMode trackingMode) {
        // Returns at once when the mode is unchanged, so starting and stopping happen once per
        // change. NONE unsubscribes and stops the provider, and FOLLOW subscribes and starts it.
        if (trackingMode == currentLocationTrackingMode) return;
        switch (trackingMode) {
            case NONE: {
                if (locationProvider != null) {
                    locationProvider.unsubscribe(this);
                    locationProvider.stop();
                }
                // The provider is kept, so a later FOLLOW starts it again.
                break;
            }
            case FOLLOW: {
                if (locationProvider != null) {
                    locationProvider.subscribe(this);
                    locationProvider.start();
                }
                break;
            }
            case FOLLOW_WITH_DIRECTION:
                break;
        }
        currentLocationTrackingMode = trackingMode;
    }

    /**
     * Enable or disable zoom
     *
     * @param zoomEnabled whether zoom is handled
     */
    public void setZoomEnabled(boolean zoomEnabled) {
        detectorManager.setZoomEnabled(zoomEnabled);
    }

    /**
     * Refreshes the azimuth before the visibility change, so a compass being shown does not appear
     * with a stale bearing.
     */
    public void showCompass(boolean showsCompass) {
        if (mCompassView != null) {
            updateCompass();
            mCompassView.setVisibility(showsCompass ? View.VISIBLE : View.GONE);
        }
    }

    public void showFeature(String serial) {
        api.showFeature(serial, true);
    }

    /**
     * Hiding removes the engine spotlight. Showing with a known location either creates, adds and
     * styles a spotlight or moves the existing one. With no location yet nothing is drawn; the
     * first fix through updateLocation calls back in here.
     */
    public void showUserLocation(boolean shows) {
        _showsUserLocation = shows;
        if (_showsUserLocation == false && _spotlight != null) {
            removeSpotlight(_spotlight);
            _spotlight = null;
        }
        if (_userLocation != null && _showsUserLocation) {
            // Longitude becomes x, latitude y and altitude z, the same order the other coordinate
            // code in this class uses.
            MapCoordinate loc = new MapCoordinate(_userLocation.getLongitude(), _userLocation.getLatitude(), _userLocation.getAltitude());
            if (_spotlight == null) {
                _spotlight = new Spotlight(loc);
                addSpotlight(_spotlight);
                addUserLocationStyle(_spotlight);
            } else {
                _spotlight.setCoordinate(loc, true);
            }
        }
    }

    public void stopAllCameraAnimations() {
        api.stopAllCameraAnimations();
    }

    public void unHighlightFeatureWithOriginalSerial(String _featureSerial) {
        unhighlightFeatureWithId(api.getFeatureIdFromOriginalSerial(_featureSerial));
    }

    /**
     * @param _featureId - deep engine feature ID
     */
    public void unhighlightFeatureWithId(long _featureId) {
        api.unHighlightFeature(_featureId);
    }

    public void updateCompass() {
        // Copies the camera bearing to the compass, and skips the update while getCamera returns
        // null before the engine starts.
        MapCamera cam = getCamera();
        if (cam != null) {
            float angle = (float) cam.getBearingAngle();
            mCompassView.setAzimuth(angle);
        }
    }

    /**
     * Re-applies the current show setting, so a fix arriving while the location is hidden is
     * stored but not drawn.
     */
    public void updateLocation(Location location) {
        setUserLocation(location);
        showUserLocation(_showsUserLocation);
    }

    /**
     * Addresses the engine spotlight by the id stored in addSpotlight; a null spotlight is
     * ignored.
     */
    public void updateSpotlightAccuracyRadius(Spotlight spotlight, float radius, boolean animated) {
        if (spotlight == null) return;
        api.updateSpotlightAccuracyRadius(spotlight.engineSpotlightID, radius, animated);
    }

    /**
     * Projects to display space as addSpotlight does, then moves the engine spotlight by its id.
     */
    public void updateSpotlightCoordinate(Spotlight spotlight, MapCoordinate newCoordinate, boolean animated) {
        if (spotlight == null) return;
        newCoordinate = ProjectDisplayUtil.projectApiToDisplayCoordinate(newCoordinate);
        api.updateSpotlightCoordinate(spotlight.engineSpotlightID, newCoordinate.getX(), newCoordinate.getY(), newCoordinate.getZ(), animated);
    }

    /**
     * Sets tracking to NONE before zooming, like the moveToFeature methods.
     */
    public void zoomInToFeature(long featureID, boolean animated) {
        setUserTrackingMode(LocationTrackingMode.NONE);
        api.zoomInToFeatureWithId(featureID, animated);
    }

    public void zoomInToFeature(String _serial, boolean animated) {
        setUserTrackingMode(LocationTrackingMode.NONE);
        api.zoomInToFeatureWithOriginalSerial(_serial, animated);
    }

    /**
     * Unlike the feature and position moves, it leaves the tracking mode as it is.
     */
    public void zoomToDistance(double distance, boolean animated) {
        api.zoomToDistance(distance, animated);
    }


    /**
     * Index 0 places the GL view beneath the inflated overlays. The null check stops repeated
     * focus gains from adding a second view.
     */
    private void addGLTextureView() {
        if (mGLTextureView != null) {
            return;
        }
        mGLTextureView = new GLTextureView(getContext());
        addView(mGLTextureView, 0);
        logDebug("add GL texture view: " + mGLTextureView.hashCode() + " mp" + this.hashCode());
    }

    /**
     * Signalled when the map is ready: on load finish, and on each resume once the engine has
     * started.
     */
    public interface ReadyDelegate {
        void onReady();
    }

    /**
     * Empty sub-interface, so callers can name the camera delegate type through MapView.
     */
    public interface CameraDelegate extends Delegates.CameraDelegate {

    }

    /**
     * Empty sub-interface, so callers can name the tap delegate type through MapView;
     * setTapDelegate takes this type.
     */
    public interface TapDelegate extends Delegates.TapDelegate {

    }
}
