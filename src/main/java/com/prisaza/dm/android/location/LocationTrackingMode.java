package com.prisaza.dm.android.location;

/**
 * How the map follows the user location: not at all, by position, or by position and heading.
 */
public enum LocationTrackingMode {
    NONE, FOLLOW, FOLLOW_WITH_DIRECTION
}
