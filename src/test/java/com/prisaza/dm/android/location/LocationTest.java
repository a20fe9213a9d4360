/*
 * Drives user location on a MapView over the sample map. Robolectric's location manager shadow
 * stands in for the system service, and setUp enables GPS. Fixes are built in display metres,
 * projected to longitude and latitude, and delivered about a second apart. Each is then checked
 * twice: on MapView's user location and on the user spotlight state held by NativeAPIImpl. The
 * tests cover HDMLocationProvider's bounds filter and permission dialogs, tracking mode starting
 * and stopping a factory-built GPS provider, the permissions the GPS provider needs, and how
 * LocationProviderFactory, LocationManager and LocationProviderManager handle keys.
 */
package com.prisaza.dm.android.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.prisaza.dm.android.SdkTestSupport;
import com.prisaza.dm.android.engine.NativeAPIImpl;
import com.prisaza.dm.android.location.exception.KeyAlreadyUsedException;
import com.prisaza.dm.android.location.exception.KeyNotFoundException;
import com.prisaza.dm.android.location.exception.ProviderNotCreatedException;
import com.prisaza.dm.android.location.exception.ProviderNotFoundException;
import com.prisaza.dm.android.location.impl.GPSLocationProviderImpl;
import com.prisaza.dm.android.location.provider.GPSLocationProvider;
import com.prisaza.dm.android.mapsdk.HDMLocationProvider;
import com.prisaza.dm.android.mapsdk.MapView;
import com.prisaza.dm.android.mapsdk.ProjectDisplayUtil;
import com.prisaza.dm.android.mapsdk.R;
import com.prisaza.dm.android.mapsdk.types.MapCoordinate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;

/**
 * User location: providers, tracking, the user spotlight and HDMLocationProvider's bounds filter
 * and permission flow.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;

    /**
     * Rebuilt in setUp for every test. The SDK and its engine are not; they stay started across
     * tests.
     */
    private Activity activity;
    private MapView mapView;
    private ShadowLocationManager locations;

    @Before
    public void setUp() {
        SdkTestSupport.startWithSampleMap();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        mapView = new MapView(activity);
        activity.setContentView(mapView);
        // The shadow lets tests switch providers on, inject fixes and count the registered
        // listeners for each provider.
        locations = shadowOf((android.location.LocationManager) activity.getSystemService(Activity.LOCATION_SERVICE));
        locations.setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void tearDown() {
        mapView.onPause();    // off the process-wide engine's callbacks
    }

    /** A GPS fix at the given display position (metres east and north of the map origin). */
    private static Location fix(double east, double north) {
        // Display metres are turned into API coordinates, where x becomes longitude and y becomes
        // latitude.
        MapCoordinate api = ProjectDisplayUtil.projectDisplayToApiCoordinate(new MapCoordinate(east, north, 0));
        Location location = new Location(android.location.LocationManager.GPS_PROVIDER);
        location.setLongitude(api.getX());
        location.setLatitude(api.getY());
        return location;
    }

    /** Delivers the fix a second after the last, as HDMLocationProvider asks for at most one a second. */
    private void deliver(Location location) {
        // Advances the main looper's fake clock by 1.1 s, so consecutive fixes are always more
        // than a second apart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // Stamps the fix with the advanced clock, so its elapsed time follows the previous fix's.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locations.simulateLocation(location);
        // Location callbacks are posted to the main looper, so idling delivers them before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Listeners on both the GPS and the network provider. */
    private void assertListening(int count) {
        assertEquals(count, locations.getLocationUpdateListeners(android.location.LocationManager.GPS_PROVIDER).size());
        assertEquals(count, locations.getLocationUpdateListeners(android.location.LocationManager.NETWORK_PROVIDER).size());
    }

    private NativeAPIImpl.SpotlightState userSpotlight() {
        // Looks the spotlight up by the engine id of the view's default user spotlight. The result
        // is null once the engine has removed it.
        return NativeAPIImpl.getInstance().getSpotlight(mapView.getUserLocationDefaultSpotlight().engineSpotlightID);
    }

    @Test
    public void hdmProviderPassesOnlyFixesInsideTheMapToTheUserSpotlight() {
        shadowOf(activity.getApplication()).grantPermissions(FINE);
        HDMLocationProvider provider = new HDMLocationProvider(mapView);
        // Fine permission is already granted, so the check starts updates straight away, with one
        // listener on GPS and one on network.
        provider.checkPermission(activity);
        assertListening(1);

        deliver(fix(10, 10));
        // The user location holds the raw fix, so it is compared in degrees.
        assertEquals(fix(10, 10).getLongitude(), mapView.getUserLocation().getLongitude(), 1e-9);
        NativeAPIImpl.SpotlightState shown = userSpotlight();
        // The spotlight sits at the display position that went into the projection, within a
        // millimetre.
        assertEquals(10, shown.x, 1e-3);
        assertEquals(10, shown.y, 1e-3);
        assertEquals(6f, shown.scale, 0f);          // the user-location style
        assertTrue(shown.pointerVisible);

        deliver(fix(25, 20));
        NativeAPIImpl.SpotlightState moved = userSpotlight();
        // The same spotlight moves; a new fix does not create another one.
        assertEquals(shown.id, moved.id);
        assertEquals(25, moved.x, 1e-3);
        assertEquals(20, moved.y, 1e-3);

        // The point (1000, 1000) lies outside the sample map, so it is dropped. The spotlight
        // stays at x 25, and the user location keeps the last fix inside the map.
        deliver(fix(1000, 1000));
        assertEquals(25, userSpotlight().x, 1e-3);
        assertEquals(fix(25, 20).getLatitude(), mapView.getUserLocation().getLatitude(), 1e-9);

        mapView.onPause();
        // onPause removes the user spotlight from the engine, yet the provider keeps listening
        // until it is stopped explicitly.
        assertNull(NativeAPIImpl.getInstance().getSpotlight(moved.id));
        provider.stopLocationUpdates();
        assertListening(0);
    }

    @Test
    public void trackingStartsAndStopsAFactoryBuiltGpsProvider() {
        shadowOf(activity.getApplication()).grantPermissions(FINE);
        // Registers a builder under the key; create then builds the provider through it.
        LocationProviderFactory.instance.setProvider("tracking-gps", new GPSLocationProvider.Builder(activity));
        LocationProvider provider = LocationProviderFactory.instance.create("tracking-gps");
        assertTrue(provider instanceof GPSLocationProviderImpl);

        mapView.setLocationProvider(provider);
        mapView.setUserTrackingMode(LocationTrackingMode.FOLLOW);
        shadowOf(Looper.getMainLooper()).idle();    // the settings check answers on the main looper
        // FOLLOW started the provider, which registered on both GPS and network.
        assertListening(1);

        deliver(fix(15, 12));
        assertEquals(fix(15, 12).getLatitude(), mapView.getUserLocation().getLatitude(), 1e-9);
        assertEquals(15, userSpotlight().x, 1e-3);

        // a camera move ends tracking; following again starts the same provider
        mapView.moveToFeature(2, false);
        // After the camera move no listener is left on either provider.
        assertListening(0);
        mapView.setUserTrackingMode(LocationTrackingMode.FOLLOW);
        shadowOf(Looper.getMainLooper()).idle();
        assertListening(1);
        mapView.setUserTrackingMode(LocationTrackingMode.NONE);
        assertListening(0);
        // Tracking changes start and stop the provider, but never replace it on the view.
        assertSame(provider, mapView.getLocationProvider());
    }

    @Test
    public void gpsProviderNeedsPermission() {
        LocationProvider provider = new GPSLocationProvider.Builder(activity).create();

        // location on, no permission
        provider.start();
        shadowOf(Looper.getMainLooper()).idle();
        // Without any location permission, start registers nothing, even after the settings check
        // has run.
        assertTrue(locations.getLocationUpdateListeners().isEmpty());

        // approximate location only: both providers listen to the network alone
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        HDMLocationProvider hdm = new HDMLocationProvider(mapView);
        hdm.startLocationUpdates(activity);
        provider.start();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, locations.getLocationUpdateListeners(android.location.LocationManager.GPS_PROVIDER).size());
        assertEquals(2, locations.getLocationUpdateListeners(android.location.LocationManager.NETWORK_PROVIDER).size());
        hdm.stopLocationUpdates();
        provider.stop();

        // stopped before the settings check answers: stays stopped
        shadowOf(activity.getApplication()).grantPermissions(FINE);
        provider.start();
        provider.stop();
        // Idling lets the pending settings answer arrive after stop, and it must not register a
        // listener.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void factoryAndManagersHandleTheirKeys() {
        LocationProviderFactory factory = LocationProviderFactory.instance;
        // A key with nothing registered: the one-argument create throws NullPointerException,
        // while the two-argument create with true throws KeyNotFoundException.
        assertThrows(NullPointerException.class, () -> factory.create("no-builder"));
        assertThrows(KeyNotFoundException.class, () -> factory.create("no-class", true));
        // A null class still claims the key. Creating from it fails as not found, and registering
        // the key again fails, because a key cannot be replaced.
        factory.setProvider("null-class", (Class<? extends LocationProvider>) null);
        assertThrows(ProviderNotFoundException.class, () -> factory.create("null-class", true));
        assertThrows(KeyAlreadyUsedException.class, () -> factory.setProvider("null-class", GPSLocationProviderImpl.class));
        factory.setProvider("abstract-class", GPSLocationProvider.class);    // cannot be instantiated
        assertThrows(ProviderNotCreatedException.class, () -> factory.create("abstract-class", true));

        // location/LocationManager: one provider per name, shared by later subscribers; an unknown
        // name is dropped quietly
        int[] built = {0};
        // The builder counts its calls, so the test can see how often the manager built a
        // provider.
        factory.setProvider("shared", () -> {
            built[0]++;
            return new GPSLocationProvider.Builder(activity).create();
        });
        LocationManager manager = new LocationManager();
        manager.subscribe(mapView, "shared");
        manager.subscribe(mapView, "shared");
        manager.subscribe(mapView, "unknown");
        // Two subscriptions to the same key built only once, and the unknown key neither built
        // anything nor threw.
        assertEquals(1, built[0]);

        // LocationProviderManager: only the chosen types get the listener
        GPSLocationProviderImpl gps = (GPSLocationProviderImpl) new GPSLocationProvider.Builder(activity).create();
        GPSLocationProviderImpl other = (GPSLocationProviderImpl) new GPSLocationProvider.Builder(activity).create();
        LocationProviderManager providers = new LocationProviderManager();
        // GPS is filled by type and the other slot by setLocationProvider. configure keeps only
        // OTHER, so the later listener reaches that provider alone.
        providers.setProvider(ProviderType.GPS, gps);
        providers.setLocationProvider(other);
        providers.configure(java.util.EnumSet.of(ProviderType.OTHER));
        providers.setLocationListener(mapView);
        assertEquals(0, gps.listenerList.size());
        assertEquals(1, other.listenerList.size());
    }

    @Test
    public void hdmProviderExplainsOrSendsToSettingsWhenNotGranted() {
        // No permission is granted in this test, so every checkPermission call takes a dialog
        // path.
        HDMLocationProvider provider = new HDMLocationProvider(mapView);

        // denied before: the rationale dialog asks again with code 489
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(FINE, true);
        provider.checkPermission(activity);
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.hdm_permission_required),
                shadowOf(rationale).getTitle().toString());
        // The positive button requests the permission again, and the request code is compared as a
        // literal.
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(489, shadowOf(activity).getLastRequestedPermission().requestCode);

        // asked once already and no rationale: the settings dialog opens the app's details
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(FINE, false);
        provider.checkPermission(activity);    // first time: asks, and remembers it asked
        // The permission has been requested once and no rationale is due, so this call shows the
        // settings dialog instead of asking.
        provider.checkPermission(activity);
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.hdm_permission_disabled),
                shadowOf(settings).getTitle().toString());
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button starts an intent for the app's details screen in system settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
        // The permission was never granted, so no listener was registered along either path.
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }
}
