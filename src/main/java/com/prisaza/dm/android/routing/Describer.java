/*
 * Contract for turning one route part into an instruction string.
 */
package com.prisaza.dm.android.routing;

public interface Describer {
    String describe(Route.Part part);
}
