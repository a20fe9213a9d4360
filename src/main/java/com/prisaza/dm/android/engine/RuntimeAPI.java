/*
 * Declares the map runtime calls that NativeAPIProvider.getInstance exposes from NativeAPIImpl.
 * They cover camera control, feature selection and styling, gesture input, custom geometry,
 * spotlights, saved map states and coordinate projection. Features are addressed either by a long
 * id or by an original serial string, and many calls take a smooth or animate flag. Listeners of
 * type RuntimeCallback come in through addCallback and go out through removeCallback.
 */
package com.prisaza.dm.android.engine;

import com.prisaza.dm.android.mapsdk.types.Feature;
import com.prisaza.dm.android.mapsdk.utils.UIColor;

public interface RuntimeAPI {
  void addCallback(RuntimeCallback callback);

  void removeCallback(RuntimeCallback callback);

  void stopAllCameraAnimations();

  /**
   * Sets the whole camera in one call: position x, y, z, then direction, pitch, the near and far
   * planes, and the viewport width, height and margins, plus smooth and reset flags.
   */
  void setCameraValues(double x, double y, double z, double direction, double pitch, double nearPlane, double farPlane,
                        int width, int height, int margins, boolean smooth, boolean reset);

  double[] getCameraValues();

  /**
   * The region is given by its top-left and bottom-right corners.
   */
  void setRegion(double topLeftX, double topLeftY, double bottomRightX, double bottomRightY, boolean animate);

  void selectFeature(long id);

  void deselectFeature(long id);

  void highlightFeature(long id);

  void unHighlightFeature(long id);

  void setCameraTiltHigh(double value);

  void setCameraTiltLow(double value);

  void setMapLabelLocale(final String locale);

  String getLocalizedFloorName(final float level, final String code);

  void reloadMap();

  /**
   * The feature is chosen by serial, and the property and its value are both passed as strings.
   */
  void setFeatureStyle(final String serial, final String prop, final String val, boolean animated);

  void resetCallback(RuntimeCallback callback);

  /**
   * Takes a query string and returns the matching feature ids as an array.
   */
  long[] getFeatureIdsWithSql(final String query);

  void setStyle(final String name);

  void updateStyle();

  /**
   * An overload of setStyle that also takes a path next to the style name.
   */
  void setStyle(final String name, final String path);

  float getDistance();

  int getLevel();

  void setLevel(int level);

  /**
   * Together with getMaximumLevel, gives the range of levels that setLevel works with.
   */
  int getMinimumLevel();

  int getMaximumLevel();

  /**
   * Has a twin, zoomInToFeatureWithOriginalSerial, that addresses the feature by serial instead of
   * id.
   */
  void zoomInToFeatureWithId(long id, boolean smooth);

  void zoomInToFeatureWithOriginalSerial(final String serial, boolean smooth);

  void moveToPositionWithRadius(double x, double y, double z, double dist, boolean smooth);

  void moveToFeature(long id, boolean smooth);

  void moveToFeatureWithRadius(long id, double dist, boolean smooth);

  void moveToFeatureSerial(final String serial, boolean smooth);

  void moveToFeatures(long[] ids, boolean smooth);

  void moveToFeaturesSerials(String[] serials, boolean smooth);

  void moveToCoordinateWithRadius(final double x, final double y, double r, boolean smooth);

  void moveToPosition(double x, double y, double z, boolean smooth);

  void moveToPositionWithBearing(double x, double y, double z, float heading, boolean smooth);

  void zoomToDistance(double dist, boolean smooth);

  void setDirection(double direction, boolean smooth);

  void set3DMode(boolean enabled, boolean smooth);

  void moveTilt(float step);

  void startTilt(float start);

  void resize(int width, int height);

  void handleStopScale();

  void startTouch(float x, float y);

  void stopTouch();

  void handleScale(float factor);

  void handleStartScale(float factor);

  void handleRotate(float angle);

  void handleRotateStart(float angle);

  /**
   * The attribute calls below come in overloads: by id or by serial, with a string or a long
   * value, and with or without a smooth flag.
   */
  void removeFeatureAttribute(final String name, long id);

  void setFeatureAttribute(final String name, final String serial, final String value);

  void setFeatureAttribute(final String name, final String serial, long value);

  void removeFeatureAttribute(final String name, final String serial);

  void showFeature(final String serial, boolean smooth);

  void hideFeature(final String serial, boolean smooth);

  void removeFeatureAttribute(final String name, long id, boolean smooth);

  void setFeatureAttribute(final String name, final String serial, final String value, boolean smooth);

  void setFeatureAttribute(final String name, final String serial, long value, boolean smooth);

  void removeFeatureAttribute(final String name, final String serial, boolean smooth);

  void removeGlobalAttribute(final String name, boolean smooth);

  void setGlobalAttribute(final String name, final String value, boolean smooth);

  void handleSingleTap(float x, float y);

  void handleDoubleTap(float x, float y);

  void handleLongPressTap(float x, float y);

  void handleMoveTouch(float x, float y);

  /**
   * Turns an original serial into the long id that the id-based calls take.
   */
  long getFeatureIdFromOriginalSerial(final String serial);

  double[] getMapBoundsUTM();

  float mapFloorHeight();

  Feature getFeatureWithId(long id);

  double[] getMapCenter();

  double[] getFeatureCoordinateById(long id);

  /**
   * Builds a polygon from a geometry code, an index array, a coordinate array, a name and a z
   * range from zMin to zMax, and returns its id.
   */
  long createPolygonFeature(final int geom, final int[] ind, final double[] coord, final String name, float zMin, float zMax);

  /**
   * Gets the count of coordinates to use as an explicit length argument, as addCustomLine does.
   */
  long addRoutingLine(final double[] coord, final int length, final String name);

  long addCustomLine(final double[] coord, final int length, final String name);

  void removeCustomObject(long id);

  /**
   * Returns a long handle that loadMapState and eraseMapState take back.
   */
  long saveMapState();

  void loadMapState(long id);

  void eraseMapState(long id);

  long createLocationPoint(double x, double y, double z, final String name);

  void updateSpotlightCoordinate(long id, double x, double y, double z, boolean smooth);

  /**
   * Takes primary and secondary colours, scales and colour factors, plus the host and spotlight
   * heights, for the spotlight with this id.
   */
  void updateSpotlightAttributes(
      long id,
      UIColor column_color,
      UIColor upper_stripe_color,
      UIColor lower_stripe_color,
      boolean pointer_visibility,
      UIColor secondary_column_color,
      UIColor secondary_upper_stripe_color,
      UIColor secondary_lower_stripe_color,
      float uncertainty_radius_scale,
      float secondary_scale,
      float scale,
      boolean use_scale,
      float uncertainty_color_factor,
      float secondary_color_factor,
      float host_height,
      float spotlight_height
                                    );

  void updateSpotlightAccuracyRadius(long id, float accuracy, boolean smooth);

  void removeSpotlight(long id);

  /**
   * Returns an int, while the other spotlight calls take the id as a long.
   */
  int addSpotlight(double x, double y, double z);

  long[] addFeaturesFrom(final String path);

  /**
   * Returns nothing, so any result is written back into the given array starting at offset; the
   * two projections below work the same way.
   */
  void projectionDisplayToApi(double[] coordinates, int offset);

  void projectionApiToDisplay(double[] coordinates, int offset);

  void projectCoordinateToScreenPoints(double[] coordinates, int offset);
}
