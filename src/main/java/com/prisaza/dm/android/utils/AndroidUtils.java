package com.prisaza.dm.android.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * Opens web pages in the device's browser.
 */
public class AndroidUtils {
    private static final String TAG = "sdk::AndroidUtils";

    /**
     * The DeepMap™ web page, opened by a click on the map's logo.
     */
    public static final String DEEPMAP_TM_URL = "https://deepmap.example/";

    public static void tryOpenDeepMapTM(Context context) {
        tryOpenUrl(context, DEEPMAP_TM_URL);
    }

    /**
     * Starts a browser for the url; without one installed this only logs.
     */
    public static void tryOpenUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No browser to open " + url);
        }
    }
}
