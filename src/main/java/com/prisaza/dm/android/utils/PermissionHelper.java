package com.prisaza.dm.android.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Simplify process of asking and granting permission.
 */
public class PermissionHelper {

    public static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE = 628;

    public static final int REQUEST_CODE_ACCESS_LOCATION = 489;
    public static final int REQUEST_CODE_ACCESS_COARSE_LOCATION = 490;

    public static final String[] WRITE_EXTERNAL_STORAGE = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    // constants
    private static final String PREFS_FILE_NAME = "preference_permission";
    private static final String PREFS_FIRST_TIME_KEY = "is_app_launched_first_time";

    private static final String TAG = "PermissionUtils";

    /**
     * Exactly one of these callbacks is called for each checkPermission call.
     */
    public interface PermissionAskListener {

        /**
         * Callback to ask permission
         */
        void onPermissionRequest();

        /**
         * Callback on permission denied, it has to be enabled in the settings
         */
        void onPermissionDisabled();

        /**
         * Callback on permission denied before
         */
        void onPermissionPreviouslyDenied();

        /**
         * Callback on permission granted
         */
        void onPermissionGranted();
    }

    /**
     * Request the accept location permission
     *
     * @param activity to start the request
     */
    public static void checkAccessLocationCoarsePermission(Activity activity) {
        ActivityCompat.requestPermissions(
                activity,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                REQUEST_CODE_ACCESS_COARSE_LOCATION);
    }

    /**
     * Request the accept location permission
     *
     * @param activity to start the request
     */
    public static void checkAccessLocationPermission(Activity activity) {
        ActivityCompat.requestPermissions(
                activity,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                REQUEST_CODE_ACCESS_LOCATION);
    }

    /**
     * Check the permission
     *
     * @param permissionName Permission name
     * @param listener       Permission callback
     */
    public static void checkPermission(Activity context, String permissionName, PermissionAskListener listener) {
        Log.d(TAG, "checkPermission");
        if (isRuntimePermissionRequired()) {
            if (ContextCompat.checkSelfPermission(context, permissionName) != PackageManager.PERMISSION_GRANTED) {
                /* Check whether the permission was denied before */
                if (ActivityCompat.shouldShowRequestPermissionRationale(context, permissionName)) {
                    // Permission denied
                    listener.onPermissionPreviouslyDenied();
                } else {
                    if (getApplicationLaunchedFirstTime(context)) {
                        // Need to Request a permission
                        Log.d(TAG, "ApplicationLaunchedFirstTime");
                        // The flag is cleared before the request is made, so a request the user
                        // dismisses is still treated as already asked.
                        setApplicationLaunchedFirstTime(context);
                        listener.onPermissionRequest();
                    } else {
                        // User has denied from a particular permission, enable it from settings
                        Log.d(TAG, "onPermissionDisabled");
                        listener.onPermissionDisabled();
                    }
                }
            } else {
                Log.d(TAG, "Permission already granted");
                listener.onPermissionGranted();
            }
        } else {
            listener.onPermissionGranted();
        }
    }

    /**
     * Request the write external storage permission
     *
     * @param activity to start the request
     */
    public static void checkWriteExternalStoragePermission(Activity activity) {
        ActivityCompat.requestPermissions(
                activity,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                REQUEST_CODE_WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Get first time start application. Useful for asking permission at first launch
     * <p>
     *
     * @param context Context
     * @return True if launched for the first time
     */
    private static boolean getApplicationLaunchedFirstTime(Activity context) {
        // Defaults to true until setApplicationLaunchedFirstTime has run once.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(PREFS_FIRST_TIME_KEY, true);
    }

    /**
     * Check if Access Location permission is granted
     * <p>
     *
     * @param context Context
     * @return True if access location granted
     */
    public static boolean isAccessLocationCoarsePermissionGranted(Context context) {
        return ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Check if Access Location permission is granted
     * <p>
     *
     * @param context Context
     * @return True if access location granted
     */
    public static boolean isAccessLocationPermissionGranted(Context context) {
        return ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Runtime permissions are always checked.
     *
     * @return Always true.
     */
    private static boolean isRuntimePermissionRequired() {
        // Always true, so checkPermission never skips the runtime check.
        return true;
    }

    /**
     * Check if Write External Storage permission is granted
     * <p>
     *
     * @param context Context
     * @return True if external storage write granted
     */
    public static boolean isWriteExternalStoragePermissionGranted(Context context) {
        return ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Set application status first time launched.
     * <p>
     *
     * @param context Context
     */
    private static void setApplicationLaunchedFirstTime(Activity context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREFS_FIRST_TIME_KEY, false);
        editor.apply();
    }
}
