package com.prisaza.dm.android.mapsdk;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.prisaza.dm.android.engine.NativeAPIProvider;
import com.prisaza.dm.android.engine.RuntimeCallback;
import com.prisaza.dm.android.mapsdk.types.MapCoordinate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Overlay that keeps one child view per annotation at its projected screen position. It is
 * repositioned on camera changes only while registered, between onResume and onPause, and on every
 * resize.
 */
public class AnnotationHolderLayout extends FrameLayout implements RuntimeCallback {
    private static final String TAG = "sdk::AnnotationLayout";
    // List of all annotations that are currently in the scene
    public final List<Annotation> annotations = new ArrayList<>();
    /// Annotations with a Z value at or above the threshold will not be displayed
    public float maxZ = Float.MAX_VALUE;

    //========================================================================================//
    /////////--------------------------////////////////----------------------------///////////////
    ////////////////////////    C O N S T R U C T O R ' S    ///////////////////////////////
    ///////////////--------------------------////////////////-----------------------//////////////
    //========================================================================================//
    public AnnotationHolderLayout(Context context) {
        super(context);
        internalInit();
    }

    public AnnotationHolderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        internalInit();
    }

    public AnnotationHolderLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        internalInit();
    }

    //========================================================================================//
    /////////////////////////////---------------------------/////////////////////////////////////
    ////////////////////////    M E T H O D ' S    //////////////////////////////////
    ///////////////////////////---------------------------/////////////////////////////////////
    //========================================================================================//

    /**
     * Rebuild / Refresh the views, that represent the annotations in the scene
     */
    private void refreshAnnotations()
    {
        // Works on the stored screen_x, screen_y and screen_order, so updateScreenPosition must
        // run first whenever coordinates or the camera change, or stale positions are drawn.
        int view_width = getWidth();
        int view_height = getHeight();

        // Sorting the annotations in descending order by the z coordinate will ensure that views that are closer
        // to the camera completely paint over views that are further away
        Collections.sort(annotations);

        // After the sort, annotations with larger screen_order are visited first. Later ones are
        // brought to front, so they end up painted on top.
        for (final Annotation annotation : annotations ) {

            if (annotation.view == null) {
                annotation.view = Annotation.getDefaultAnnotationView(getContext(), annotation);
                // When we grab the size and call measure, the default LayoutParams need to be set on the annotation
                annotation.view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // The view is only measured once. Afterward annotation.view.getMeasuredWidth will return the same value
                annotation.view.measure(0,0);
                // Shift the view up by half its height
                annotation.setAnchor( 0, - annotation.view.getMeasuredHeight() /2 );
            }
            // The listener is rebuilt on every pass and reads annotation.listener at click time,
            // so setClickListener takes effect without another refresh.
            annotation.view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (annotation.listener != null) {
                        annotation.listener.onAnnotationClick(annotation);
                    }
                }
            });

            // Filters on the world z coordinate, not screen depth; the default maxZ of
            // Float.MAX_VALUE hides nothing.
            if (annotation.z >= maxZ) {
                Log.d(TAG,"refreshAnnotations: " + annotation.z + " " + maxZ);
                annotation.view.setVisibility(View.GONE);
                continue;
            }

            // Do not show label if behind camera
            if (annotation.screen_order < 0) {
                annotation.view.setVisibility(View.GONE);
                continue;
            }

            // Do not show label if out of bounds (left/right)
            if (annotation.screen_x < 0 || annotation.screen_x > view_width) {
                annotation.view.setVisibility(View.GONE);
                continue;
            }

            // Do not show label if above the top edge
            if (annotation.screen_y < 0) {
                annotation.view.setVisibility(View.GONE);
                continue;
            }

            // get the measured width / height of the view itself to position the annotation based on where the anchor point is set
            int annotation_width = annotation.view.getMeasuredWidth();
            int annotation_height = annotation.view.getMeasuredHeight();

            // Measure again if the view has no size yet
            if (annotation_width == 0 || annotation_height == 0) {
                annotation.view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                annotation.view.measure(0,0);
                annotation_width = annotation.view.getMeasuredWidth();
                annotation_height = annotation.view.getMeasuredHeight();
            }

            // Do not show label if out of bounds (bottom)
            if (annotation.screen_y > view_height + annotation_height) {
                annotation.view.setVisibility(View.GONE);
                continue;
            }

            annotation.view.setVisibility(View.VISIBLE);

            // Centres the view on the point, then adds the anchor. With screen_x 100, width 40 and
            // anchor_x 0, the left edge is 80. The default anchor_y of -height/2 puts the bottom
            // edge on screen_y.
            int x_layout = (int) ( annotation.screen_x - ( annotation_width / 2.0f) ) + annotation.anchor_x;
            int y_layout = (int) ( annotation.screen_y - ( annotation_height / 2.0f) ) + annotation.anchor_y;

            // Create the view params for the annotation
            final LayoutParams layoutParams = new LayoutParams(annotation.view.getLayoutParams());
            layoutParams.leftMargin = x_layout;
            layoutParams.topMargin = y_layout;
            // Negative right/bottom margins equal to the view size stop FrameLayout from squeezing
            // the child when it sits near the right or bottom edge.
            layoutParams.rightMargin = -annotation_width;
            layoutParams.bottomMargin = -annotation_height;

            // If the view is already associated with this layout, just call layout instead of removing and adding it again
            if (annotation.view.getParent() != null) {
                annotation.view.setLayoutParams(layoutParams);
                bringChildToFront(annotation.view);
                continue;
            }

            // addViewInLayout does not request a layout itself, so each added view requests one
            // here.
            addViewInLayout(annotation.view, -1, layoutParams, true);
            requestLayout();
        }
        invalidate();
    }

    private void updateScreenPosition(Collection<Annotation> annotations) {
        // An empty collection returns before projection, so projectPoints never gets a zero-length
        // array.
        if (annotations.isEmpty()) { return; }
        // Convert the annotation positions to screen coordinates
        int i = 0;
        // The array is sized for all entries, including nulls. Skipping nulls in both loops keeps
        // index i aligned between the array and the non-null annotations; trailing slots stay
        // null.
        MapCoordinate coordinates[] = new MapCoordinate[annotations.size()];
        for (Annotation annotation : annotations) {
            if(annotation==null)continue;
            coordinates[i] = new MapCoordinate( annotation.x, annotation.y, annotation.z );
            i++;
        }
        // Results are written back into the same array: x and y are pixels, and z becomes
        // screen_order, where a negative value means behind the camera.
        ProjectDisplayUtil.projectPoints(this, coordinates);

        i = 0;
        for(Annotation annotation : annotations) {
            if(annotation==null) continue;
            annotation.screen_x = coordinates[i].getX();
            annotation.screen_y = coordinates[i].getY();
            annotation.screen_order = coordinates[i].getZ();
            i++;
        }
    }

    //========================================================================================//
    /////////////////-------------------------------------/////////////////////////////////////
    /////////////    P U B L I C    M E T H O D S   ////////////////////////////
    ///////////////-------------------------------------/////////////////////////////////////
    //========================================================================================//

    public void addAnnotation(Annotation annotation) {
        List<Annotation> annotations = new ArrayList<>(1);
        annotations.add(annotation);
        addAnnotations(annotations);
    }

    public void addAnnotations(Collection<Annotation> annotations) {
        for (Annotation annotation : annotations) {
            // Uses identity equality, so the same instance is never added twice, while an
            // equal-looking copy is.
            if (this.annotations.indexOf(annotation) >= 0) {
                continue;
            }
            this.annotations.add(annotation);
        }
        // Reprojects every annotation, not only the newly added ones.
        updateScreenPosition(this.annotations);
        refreshAnnotations();
    }

    public void internalInit() {
    }

    @Override
    public void onCameraChanged() {
        updateScreenPosition(annotations);
        refreshAnnotations();
    }

    @Override
    public void onLongPress(long[] ids, double[] coords) {
    }

    public void onPause() {
        NativeAPIProvider.getInstance().removeCallback(this);
    }

    public void onResume() {
        NativeAPIProvider.getInstance().addCallback(this);
    }

    @Override
    public void onSingleTap(long[] ids, double[] coords) {
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        updateScreenPosition(annotations);
        refreshAnnotations();
    }

    public void removeAllAnnotations() {
        annotations.clear();
        // Removes every child of this layout, including views not belonging to annotations.
        removeAllViews();
        refreshAnnotations();
    }

    public void removeAnnotation(Annotation annotation) {
        List<Annotation> annotations = new ArrayList<>(1);
        annotations.add(annotation);
        removeAnnotations(annotations);
    }

    public void removeAnnotations(Collection<Annotation> annotations) {
        // Matching is by identity; the views are removed separately because dropping an annotation
        // from the list does not detach its view.
        this.annotations.removeAll(annotations);
        for(Annotation annotation : annotations) {
            removeView(annotation.view);
        }
        refreshAnnotations();
    }
}
