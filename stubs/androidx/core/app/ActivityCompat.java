// Stand-in for AndroidX core's ActivityCompat (androidx.core:core): the real library is served only
// as an Android archive that this Maven build can't use. The runtime permission calls go straight
// to the framework Activity.
package androidx.core.app;

import android.app.Activity;

public class ActivityCompat {

    /**
     * The result comes back through the activity's onRequestPermissionsResult with requestCode.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
