package com.prisaza.dm.android.mapsdk;

import com.prisaza.dm.android.engine.NativeAPIProvider;
import com.prisaza.dm.android.engine.RuntimeAPI;
import com.prisaza.dm.android.mapsdk.types.MapCoordinate;
import com.prisaza.dm.android.mapsdk.utils.UIColor;

/**
 * Class to define a graphical spotlight within the map.
 * Initially created with the default properties.
 */
public class Spotlight {

    public MapCoordinate coordinate;
    private RuntimeAPI api;

    /**
     * Must be assigned the engine's id before the setters have any effect on the drawn spotlight,
     * since every update is addressed by it.
     */
    public long engineSpotlightID;

    public UIColor innerColor       = UIColor.valueOf(0.0f, 0.0f, 1.0f);
    public UIColor outerColor       = UIColor.valueOf(1.0f, 1.0f, 1.0f);
    /**
     * Alpha 0.3 keeps the accuracy area translucent over the map.
     */
    public UIColor accuracyColor    = UIColor.valueOf(0.0f, 0.0f, 1.0f, 0.3f);
    public boolean enableXRay           = false;
    public UIColor innerXRayColor   = UIColor.valueOf(0.0f, 0.0f, 0.0f);
    public UIColor outerXRayColor   = UIColor.valueOf(0.0f, 0.0f, 0.0f);
    public UIColor accuracyXRayColor= UIColor.valueOf(0.0f, 0.0f, 0.0f);
    public float accuracyRadius     = 0.0f;
    public float innerRadius        = 1.75f;
    public float outerRadius        = 2.1f;
    public boolean enableCameraScale    = false;
    public float cameraMinScale         = 0.0f;
    /**
     * Large upper bound so camera scaling is effectively unlimited by default.
     */
    public float cameraMaxScale         = 9999999f;
    public float aboveLevelVisibilityFactor = 1.0f;
    public float xRayVisibilityFactor       = 1.0f;


    /**
     * Creates the Spotlight marker at given location.
     * @param position location of spotlight
     */
    public Spotlight(MapCoordinate position) {
        coordinate = position;
        // Captured once at construction; every update below is skipped if this is null.
        api = NativeAPIProvider.getInstance();
    }

    /**
     * Gets the above-level visibility factor
     * @return above-level visibility factor
     */
    public float getAboveLevelVisibilityFactor() {
        return aboveLevelVisibilityFactor;
    }

    /**
     * Allows you to control the visibility when the camera views the map from above. Default is set to 1.
     * @param aboveLevelVisibilityFactor above-level visibility factor
     */
    public void setAboveLevelVisibilityFactor(float aboveLevelVisibilityFactor) {
        this.aboveLevelVisibilityFactor = aboveLevelVisibilityFactor;
        updateSpotlightAttributes();
    }

    /**
     * Highlighting accuracy color
     * @return highlight accuracy color
     */
    public UIColor getAccuracyColor() {
        return accuracyColor;
    }

    /**
     * Sets the highlighting accuracy color
     * @param accuracyColor new highlight accuracy color
     */
    public void setAccuracyColor(UIColor accuracyColor) {
        // Only stores the value; the engine sees it the next time another attribute setter
        // triggers a full update.
        this.accuracyColor = accuracyColor;
    }

    /**
     * hit testing accuracy radius of the highlight.
     * @return hit testing accuracy radius of the highlight
     */
    public float getAccuracyRadius() {
        return accuracyRadius;
    }

    /**
     * Sets the hit testing accuracy radius of the highlight.
     * @param accuracyRadius new hit testing accuracy radius of the highlight
     * @param animated animate change instead of via direct change
     */
    public void setAccuracyRadius(float accuracyRadius, boolean animated) {
        // Radius is pushed through its own call so it can animate; the full attribute update also
        // sends it, but without animation.
        this.accuracyRadius = accuracyRadius;
        if(null != api) {
            api.updateSpotlightAccuracyRadius(engineSpotlightID, accuracyRadius, animated);
        }
    }

    /**
     * Color that defines the accuracy highlight color shown in the ignore building occlusion mode
     * @return highlight accuracy X-Ray color
     */
    public UIColor getAccuracyXRayColor() {
        return accuracyXRayColor;
    }

    /**
     * Sets the color that defines the accuracy highlight color shown in the ignore building occlusion mode
     * @param accuracyXRayColor set highlight accuracy X-Ray color
     */
    public void setAccuracyXRayColor(UIColor accuracyXRayColor) {
        this.accuracyXRayColor = accuracyXRayColor;
        updateSpotlightAttributes();
    }

    /**
     * The max camera scale sets the max zoom level up to which the highlight should be scaled to indicate same size.
     * @return highlight maximum camera scale
     */
    public float getCameraMaxScale() {
        return cameraMaxScale;
    }

    /**
     * Sets the max camera scale sets the max zoom level up to which the highlight should be scaled to indicate same size.
     * @param cameraMaxScale new highlight maximum camera scale
     */
    public void setCameraMaxScale(float cameraMaxScale) {
        this.cameraMaxScale = cameraMaxScale;
        updateSpotlightAttributes();
    }

    /**
     * Gets the min camera scale sets the min zoom level from which the highlight should be scaled to indicate same size.
     * @return highlight minimum camera scale
     */
    public float getCameraMinScale() {
        return cameraMinScale;
    }

    /**
     * Sets the min camera scale applied to indicate same size from given minimum zoom level on.
     * @param cameraMinScale new highlight minimum camera scale
     */
    public void setCameraMinScale(float cameraMinScale) {
        this.cameraMinScale = cameraMinScale;
        updateSpotlightAttributes();
    }

    /**
     * Updates the position of this spotlight in an animated way.
     * @param coordinate coordinate on map to point to
     * @param animated animates the spotlight movement on map from current position to the new coordinate
     */
    public void setCoordinate(MapCoordinate coordinate, boolean animated) {
        this.coordinate = coordinate;
        // The engine expects display-space coordinates, while the field keeps the API-space value
        // the caller passed.
        MapCoordinate hmdMapCoordinate = ProjectDisplayUtil.projectApiToDisplayCoordinate(coordinate);
        if(null != api) {
            api.updateSpotlightCoordinate(engineSpotlightID, hmdMapCoordinate.getX(), hmdMapCoordinate.getY(), hmdMapCoordinate.getZ(), animated);
        }
    }

    /**
     * The camera scale sets if the highlight size should be scaled to indicate same size within zoom level range.
     * @return true means highlight size is scaled to indicate same size within zoom level range
     */
    public boolean isEnableCameraScale() {
        return enableCameraScale;
    }

    /**
     * The camera scale sets that the highlight size should be scaled to indicate same size within a given zoom level range.
     * @param enableCameraScale true enables the feature that highlight size is scaled to indicate same size within zoom level range
     */
    public void setEnableCameraScale(boolean enableCameraScale) {
        this.enableCameraScale = enableCameraScale;
        updateSpotlightAttributes();
    }

    /**
     * Gets the ignore building occlusion mode
     * @return true means spotlight will ignore occlusion caused by buildings on the map
     */
    public boolean isEnableXRay() {
        return enableXRay;
    }

    /**
     * Boolean that defines that spotlight will ignore occlusion caused by buildings on the map
     * @param enableXRay true means spotlight will ignore occlusion caused by buildings on the map
     */
    public void setEnableXRay(boolean enableXRay) {
        this.enableXRay = enableXRay;
        updateSpotlightAttributes();
    }

    /**
     * Color of the center point of the spotlight
     * @return center color of the spotlight
     */
    public UIColor getInnerColor() {
        return innerColor;
    }

    /**
     * Sets the color of the center point of the spotlight
     * @param innerColor new center color of the spotlight
     */
    public void setInnerColor(UIColor innerColor) {
        // Stored only; reaches the engine with the next full attribute update.
        this.innerColor = innerColor;
    }

    /**
     * Radius of the center point of the spotlight in order to give you the chance to highlight larger areas but keep the rim radius
     * @return radius of the center point
     */
    public float getInnerRadius() {
        return innerRadius;
    }

    /**
     * Sets the radius of the center point of the spotlight in order to give you the chance to highlight larger areas but keep the rim radius
     * @param innerRadius new radius for the center point
     */
    public void setInnerRadius(float innerRadius) {
        this.innerRadius = innerRadius;
        updateSpotlightAttributes();
    }

    /**
     * Defines the highlight color shown in the ignore building occlusion mode
     * @return inner XRay color of the spotlight
     */
    public UIColor getInnerXRayColor() {
        return innerXRayColor;
    }

    /**
     * Defines the highlight color shown in the ignore building occlusion mode
     * @param innerXRayColor spotlight inner XRay color
     */
    public void setInnerXRayColor(UIColor innerXRayColor) {
        this.innerXRayColor = innerXRayColor;
        updateSpotlightAttributes();
    }

    /**
     * Gets the general spotlight color
     * @return general spotlight color
     */
    public UIColor getOuterColor() {
        return outerColor;
    }

    /**
     * Sets the general spotlight color
     * @param outerColor new general spotlight color
     */
    public void setOuterColor(UIColor outerColor) {
        // Stored only; reaches the engine with the next full attribute update.
        this.outerColor = outerColor;
    }

    /**
     * Gets radius of the circle shown around the spotlight
     * @return outer circle radius of the spotlight
     */
    public float getOuterRadius() {
        return outerRadius;
    }

    /**
     * Defines the outer radius of the spotlight
     * @param outerRadius new outer radius of the spotlight
     */
    public void setOuterRadius(float outerRadius) {
        this.outerRadius = outerRadius;
        updateSpotlightAttributes();
    }

    /**
     * Color that defines the highlight color shown in the ignore building occlusion mode.
     * @return outer XRay color of the spotlight
     */
    public UIColor getOuterXRayColor() {
        return outerXRayColor;
    }

    /**
     * Sets the color that defines the outer highlight color shown in the ignore building occlusion mode
     * @param outerXRayColor new outer XRay color of the spotlight
     */
    public void setOuterXRayColor(UIColor outerXRayColor) {
        this.outerXRayColor = outerXRayColor;
        updateSpotlightAttributes();
    }

    /**
     * Sets the visibility factor for the XRay effect
     * @param xRayVisibilityFactor visibility factor for XRay effect
     */
    public void setXRayVisibilityFactor(float xRayVisibilityFactor) {
        this.xRayVisibilityFactor = xRayVisibilityFactor;
        updateSpotlightAttributes();
    }

    /**
     * Sends every attribute at once, so fields changed by store-only setters are included here
     * too.
     */
    private void updateSpotlightAttributes() {
        if(null != api) {
            api.updateSpotlightAttributes(engineSpotlightID, innerColor, outerColor, accuracyColor, enableXRay, innerXRayColor, outerXRayColor, accuracyXRayColor, accuracyRadius, innerRadius, outerRadius, enableCameraScale, cameraMinScale, cameraMaxScale, aboveLevelVisibilityFactor, xRayVisibilityFactor);
        }
    }

    /**
     * Moves the spotlight to a different map coordinate via an animation.
     * @param coord target coordinate
     * @param animated animated movement
     * @param mapView mapview to communicate change
     */
    public void updateCoordinate(MapCoordinate coord, boolean animated, MapView mapView) {
        // The field is updated even when no map view is given, so the stored position can differ
        // from what is drawn.
        this.coordinate = coord;
        if(null == mapView) {
            return ;
        }

        mapView.updateSpotlightCoordinate(this, coord, animated);
    }

}
