/*
 * Builds a text line above a map view, starts the SDK from assets, and routes between two features
 * once the map view reports ready. The map view follows the activity's resume and pause.
 */
package com.prisaza.dm.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prisaza.dm.android.MapSDK;
import com.prisaza.dm.android.mapsdk.Locator;
import com.prisaza.dm.android.mapsdk.MapView;
import com.prisaza.dm.android.mapsdk.RoutingPathFeature;
import com.prisaza.dm.android.mapsdk.types.Feature;

/**
 * The SDK as an app uses it: loads the sample map from the assets, shows it in a MapView and,
 * once the map is ready, draws a route between two features and shows its descriptions.
 */
public class ExampleActivity extends Activity {
    TextView text;
    MapView mapView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        text = new TextView(this);
        mapView = new MapView(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(text);
        // -1 is MATCH_PARENT for width and height, so the map fills the space below the text.
        layout.addView(mapView, new LinearLayout.LayoutParams(-1, -1));
        setContentView(layout);

        // The listener only logs the loaded map; routing waits for the view's ready callback
        // instead.
        MapSDK.initWithAssets(this, null, map -> text.append("Map: " + map + "\n"));
        mapView.setReadyDelegate(this::showRoute);
    }

    private void showRoute() {
        Locator locator = mapView.getLocator();
        // The first feature matching the SQL filter is used; get(0) throws if none is named Lobby.
        Feature from = locator.getFeatureById(locator.getFeatureIdsWithSql("name = 'Lobby'").get(0));
        Feature to = locator.getFeatureById(locator.getFeatureIdByOriginalSerial("room-101"));
        // Feature centres are display coordinates, so both are projected to API coordinates before
        // routing.
        RoutingPathFeature route = mapView.CalculateRouteBetweenPoints(
                mapView.projectDisplayToApiCoordinate(from.getCenter()),
                mapView.projectDisplayToApiCoordinate(to.getCenter()));
        mapView.drawRoute(route);
        // %.0f rounds the length to whole metres, so 42.6 prints as "43 m".
        text.append("Route from " + from.defaultDisplayName() + " to " + to.defaultDisplayName()
                + String.format(" (%.0f m):\n", route.getLength()));
        for (String description : route.mapRouteInfo.getPointDescriptions()) {
            text.append("- " + description + "\n");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        // The map view pauses before the activity, the reverse of onResume.
        mapView.onPause();
        super.onPause();
    }
}
