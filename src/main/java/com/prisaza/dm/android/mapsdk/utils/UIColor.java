package com.prisaza.dm.android.mapsdk.utils;

/**
 * An RGBA colour with float components from 0 to 1, as the engine's spotlight attributes take it.
 */
public class UIColor {
    public final float red;
    public final float green;
    public final float blue;
    public final float alpha;

    private UIColor(float red, float green, float blue, float alpha) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
    }

    /**
     * An opaque colour.
     */
    public static UIColor valueOf(float red, float green, float blue) {
        return valueOf(red, green, blue, 1.0f);
    }

    public static UIColor valueOf(float red, float green, float blue, float alpha) {
        return new UIColor(red, green, blue, alpha);
    }
}
