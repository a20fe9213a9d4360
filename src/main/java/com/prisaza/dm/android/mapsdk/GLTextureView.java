/*
 * Hosts the map engine's drawing surface in a TextureView and keeps exactly one such view
 * registered in the GLTextureViewHelper singleton. When a view attaches, it removes the previously
 * registered view from a different MapView. It then takes over the engine's existing
 * SurfaceTexture if there is one, registers itself and resumes the engine. Detaching pauses the
 * engine, and surface size callbacks pass width and height to Engine.resize.
 */
package com.prisaza.dm.android.mapsdk;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TextureView;

import com.prisaza.dm.android.engine.Engine;

public class GLTextureView extends TextureView implements TextureView.SurfaceTextureListener {

    private static final String TAG = "sdk::GLTextureView";

    public GLTextureView(Context context) {
        this(context, null);
    }

    public GLTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GLTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Log.d(TAG, hashCode() + " onAttachedToWindow");

        // Detach the previous GLTextureView from its MapView, unless it has no parent or shares ours
        if (GLTextureViewHelper.getInstance().getTextureView() != null) {
            // The registered view's parent is cast to MapView, so a registered view must sit
            // directly inside a MapView or have no parent.
            MapView mapView = (MapView) GLTextureViewHelper.getInstance().getTextureView().getParent();
            // A previous view with no parent, or one inside the same MapView, is left in place;
            // this view is still registered and resumes the engine.
            if (mapView != null && mapView != this.getParent()) {
                mapView.removeGLTextureView();
            }
            // The registration is cleared here and set again to this view below, once this view's
            // surface texture is in place.
            GLTextureViewHelper.getInstance().setTextureView(null);
        }

        // Attach this TextureView
        setSurfaceTextureListener(this);

        SurfaceTexture st = Engine.getInstance().getSurfaceTexture();
        // When the engine already holds a SurfaceTexture, this view adopts it instead of the one
        // TextureView would create for it.
        if (st != null) {
            // Attach existing SurfaceTexture
            setSurfaceTexture(st);
        }

        GLTextureViewHelper.getInstance().setTextureView(this);

        Engine.getInstance().resume();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Log.d(TAG, hashCode() + " onDetachedFromWindow");
        // Pairs with resume in onAttachedToWindow. The registration is not cleared here, so the
        // helper can keep pointing at a detached view until another one attaches.
        Engine.getInstance().pause();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Log.i(TAG, "onSurfaceTextureAvailable: " + width + " " + height);

        // Resize
        Engine.getInstance().resize(width, height);

        SurfaceTexture st = Engine.getInstance().getSurfaceTexture();
        if (st != null) {
            // Attach existing SurfaceTexture
            setSurfaceTexture(st);
        }

        GLTextureViewHelper.getInstance().setTextureView(this);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false stops TextureView from releasing the SurfaceTexture, which leaves its
        // lifetime to other code, such as the texture Engine hands back on reattach.
        return false;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        Log.i(TAG, "onSurfaceTextureSizeChanged: " + width + " " + height);
        Engine.getInstance().resize(width, height);
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

}
