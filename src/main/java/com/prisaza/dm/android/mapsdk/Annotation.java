/*
 * Holds one map label: a world coordinate, a title and subtitle, a screen position, a draw order,
 * an anchor offset, an optional custom view and a click listener. Callers set the coordinate and
 * text. AnnotationHolderLayout writes screen_x, screen_y and screen_order from its projection,
 * sorts annotations with compareTo, and adds anchor_x and anchor_y to each view's computed
 * position. Equality is identity only, so two annotations with the same data stay distinct
 * entries.
 */
package com.prisaza.dm.android.mapsdk;

import android.content.Context;
import android.view.View;

import com.prisaza.dm.android.mapsdk.types.Feature;
import com.prisaza.dm.android.mapsdk.types.MapCoordinate;

public class Annotation implements Comparable<Annotation> {
    public interface OnAnnotationClickListener {
        void onAnnotationClick(Annotation annotation);
    }

    public String title;
    public String subtitle;

    // Real world coordinate
    public double x;
    public double y;
    public double z;

    // Position on screen
    public int anchor_x = 0;
    public int anchor_y = 0;
    public double screen_x = 0.0;
    public double screen_y = 0.0;
    public double screen_order = 0.0;


    public View view;
    public OnAnnotationClickListener listener;

    /**
     * Title and subtitle default to empty strings, not null.
     */
    public Annotation(double x, double y, double z) {
        this("", "", x, y, z);
    }

    public Annotation(String title, double x, double y, double z) {
        this(title,"", x, y, z);
    }

    /**
     * The Feature constructors call feature.getCenter() for each axis, so a null feature or center
     * throws NullPointerException.
     */
    public Annotation(Feature feature) {
        this("", "", feature.getCenter().getX(), feature.getCenter().getY(), feature.getCenter().getZ());
    }

    public Annotation(String title, Feature feature) {
        this(title, "", feature.getCenter().getX(), feature.getCenter().getY(), feature.getCenter().getZ());
    }

    private Annotation(String title, String subtitle, double x, double y, double z) {
        this.title = title;
        this.subtitle = subtitle;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Annotation(String title, String subtitle, Feature feature) {
        this(title, subtitle, feature.getCenter().getX(), feature.getCenter().getY(), feature.getCenter().getZ());
    }

    /**
     * Creates a new AnnotationView on every call; the layout calls it only while annotation.view
     * is still null.
     */
    public static View getDefaultAnnotationView(Context context, Annotation annotation) {
        return new AnnotationView(context, annotation);
    }

    /**
     * Orders by descending screen_order: 5.0 against 2.0 returns -1, so the 5.0 annotation sorts
     * first and is added to the layout earlier.
     */
    @Override
    public int compareTo(Annotation annotation) {
        if (this.screen_order > annotation.screen_order) {
            return -1;
        } else if (this.screen_order < annotation.screen_order) {
            return 1;
        }
        return 0;
    }

    /**
     * After the class check, this == obj is already known to be false, so only the same instance
     * is equal; List.indexOf in the layout relies on this.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        return this == obj;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Pixel offsets added to the centred layout position; the layout sets (0, -height/2) for
     * default views.
     */
    public void setAnchor(int x, int y) {
        anchor_x = x;
        anchor_y = y;
    }

    public void setClickListener(OnAnnotationClickListener listener) {
        this.listener = listener;
    }

    public void setCustomView(View view) {
        this.view = view;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        return "{ " + this.x + ", " + this.y + ", " + this.z + " }";
    }

    public void updateCoordinate(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void updateCoordinate(MapCoordinate coord) {
        x = coord.getX();
        y = coord.getY();
        z = coord.getZ();
    }
}
