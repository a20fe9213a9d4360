/*
 * A frame layout that inflates a compass layout and turns one of its child views to show a
 * heading. Every constructor runs init, which inflates the layout into this view and picks the
 * rotating child. setAzimuth then rotates that child about its own center, starting from the angle
 * stored by the previous call.
 */
package com.prisaza.dm.android.compass;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;

import com.prisaza.dm.android.mapsdk.R;

public class CompassView extends FrameLayout {

    public View mBackgroundView;
    public View mRotatingView;

    /**
     * Angle in degrees from the last setAzimuth call, where the next rotation starts. Setting 30
     * and then 90 turns the view from 30 to 90 rather than from 0 to 90.
     */
    private float mCurrentDegree = 0f;

    public CompassView(Context context) {
        super(context);
        init();
    }

    public CompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CompassView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.hdm_compass_view, this);
        mRotatingView = findViewById(R.id.hdm_image_compass);
    }

    public void setAzimuth(float azimuth) {
        RotateAnimation ra = new RotateAnimation(
                mCurrentDegree,
                azimuth,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);

        // how long the animation will take place
        ra.setDuration(0);

        // keep the final rotation after the animation ends
        ra.setFillAfter(true);

        // Start the animation
        mRotatingView.startAnimation(ra);
        mCurrentDegree = azimuth;
    }

    public void setBackgroundView(View backgroundView) {
        mBackgroundView = backgroundView;
    }

    public void setRotatingView(View rotatingView) {
        mRotatingView = rotatingView;
    }

}
