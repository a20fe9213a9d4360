package com.prisaza.dm.android.mapsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.widget.TextView;

import com.prisaza.dm.android.SdkTestSupport;
import com.prisaza.dm.android.mapsdk.types.Feature;
import com.prisaza.dm.android.mapsdk.types.MapCoordinate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Annotations over a laid-out MapView follow the camera and the level.
 */
@RunWith(RobolectricTestRunner.class)
public class AnnotationTest {

    private MapView mapView;
    private long savedState;

    @Before
    public void setUp() {
        mapView = MapTouchTest.showMapView();
        // As the app's activity does: from here on the annotation layer follows the camera.
        mapView.onResume();
        // The engine is process-wide. The saved state is restored and then erased in tearDown, so
        // camera and level changes do not leak into other tests.
        savedState = mapView.saveMapState();
    }

    @After
    public void tearDown() {
        mapView.removeAllAnnotations();
        mapView.loadMapState(savedState);
        mapView.eraseMapState(savedState);
        mapView.onPause();
    }

    /** The layout pass the next frame would make. */
    private void layOut() {
        // 1000 × 800 px. With a view 60 m wide, 1 m is 1000 / 60 ≈ 16.7 px.
        mapView.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        mapView.layout(0, 0, 1000, 800);
    }

    /** Checks that the view's centre sits, moved by the anchor, where the engine projects the annotation. */
    private void assertPlaced(Annotation annotation) {
        MapCoordinate[] point = {new MapCoordinate(annotation.x, annotation.y, annotation.z)};
        mapView.projectCoordinateToScreenPoints(point);
        View view = annotation.view;
        assertEquals(View.VISIBLE, view.getVisibility());
        // The tolerance of 1 px covers integer layout positions and halving odd sizes.
        assertEquals(point[0].getX() + annotation.anchor_x, view.getLeft() + view.getWidth() / 2.0, 1);
        assertEquals(point[0].getY() + annotation.anchor_y, view.getTop() + view.getHeight() / 2.0, 1);
    }

    @Test
    public void annotationFollowsTheCameraAndHidesAboveTheLevel() {
        // The Meeting room (30, 20) on level 1, in the middle of a 60 m wide view.
        mapView.moveToFeature(4, 30, false);
        mapView.setLevel(1);
        Feature room = mapView.getFeature(4);
        // A label on the room's floor, z 4, where level 0 ends.
        Annotation annotation = new Annotation("Meeting room", "Level 1", room);
        List<Annotation> clicked = new ArrayList<>();
        annotation.setClickListener(clicked::add);

        mapView.addAnnotation(annotation);
        layOut();
        AnnotationView view = (AnnotationView) annotation.view;
        assertSame(mapView.mAnnotationHolderLayout, view.getParent());
        // The room is centred horizontally: half of 1000 px.
        assertEquals(500, annotation.screen_x, 1);
        assertPlaced(annotation);
        // The default view stands on the point.
        assertEquals(annotation.screen_y, view.getBottom(), 1);

        // The camera goes 10 m east: the annotation moves a sixth of the width to the left.
        mapView.moveToPosition(40, 20, 4, 0, false);
        // The camera move reaches the annotation through the main looper. The exact position is
        // checked once it has moved.
        SdkTestSupport.awaitMain(() -> annotation.screen_x < 400);
        layOut();
        // 10 m × 1000 / 60 px ≈ 166.7 px to the left.
        assertEquals(500 - 1000 / 6.0, annotation.screen_x, 1);
        assertPlaced(annotation);

        view.performClick();
        assertEquals(Arrays.asList(annotation), clicked);

        mapView.setLevel(0);
        // The room's label at z 4 is hidden on level 0.
        assertEquals(View.GONE, view.getVisibility());
        mapView.setLevel(1);
        assertPlaced(annotation);
    }

    @Test
    public void customViewsHideOffScreenAndLeaveWhenRemoved() {
        // The Cafe (40, 10) and the Stair (20, 10) on level 0, 60 m wide.
        mapView.moveToFeature(2, 30, false);
        mapView.setLevel(0);
        Annotation cafe = new Annotation(mapView.getFeature(2));
        TextView custom = new TextView(mapView.getContext());
        custom.setText("Cafe");
        cafe.setCustomView(custom);
        Annotation stair = new Annotation("Stair", mapView.getFeature(3));

        // Adding the same instance twice keeps one.
        mapView.addAnnotations(Arrays.asList(cafe, stair, cafe));
        assertEquals(Arrays.asList(cafe, stair), new ArrayList<>(mapView.getAnnotations()));
        assertSame(custom, cafe.view);
        // A custom view gets no vertical anchor, so it is centred on the point rather than
        // standing on it.
        assertEquals(0, cafe.anchor_y);
        assertSame(mapView.mAnnotationHolderLayout, custom.getParent());
        // Views added together are laid out at the next layout pass.
        layOut();
        assertPlaced(cafe);
        assertPlaced(stair);

        // 5 m east the Stair, 25 m west, is still on screen; 25 m further east it is left of the
        // screen and hidden.
        mapView.moveToPosition(45, 10, 0, 0, false);
        SdkTestSupport.awaitMain(() -> cafe.screen_x < 500);
        layOut();
        assertPlaced(cafe);
        assertPlaced(stair);
        mapView.moveToPosition(70, 10, 0, 0, false);
        SdkTestSupport.awaitMain(() -> stair.screen_x < 0);
        layOut();
        assertEquals(View.GONE, stair.view.getVisibility());
        assertPlaced(cafe);

        mapView.removeAnnotation(cafe);
        // Removing an annotation detaches its custom view from the holder layout.
        assertNull(custom.getParent());
        assertEquals(Arrays.asList(stair), mapView.getAnnotations());
    }
}
