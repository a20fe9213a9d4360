// Stand-in for Google Play services' LocationSettingsResponse (com.google.android.gms:play-services-location):
// the result a successful location settings check hands to its success listeners.
package com.google.android.gms.location;

public class LocationSettingsResponse {
}
