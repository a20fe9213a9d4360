package com.prisaza.dm.android.deepmap.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies files and directory trees, logging copy failures instead of throwing them; the copy
 * returns false when any file failed, so callers can tell a partial copy from a full one.
 */
public class FileUtil {
    private static final String TAG = "sdk::FileUtil";

    /**
     * Recurses into subdirectories; a plain file source is copied straight to the target path.
     * Only the target directory itself is created, not its missing parents. Stops at the first
     * file that fails and returns false.
     */
    public static boolean copyDirectoryToDirectory(File sourceLocation, File targetLocation) {
        Log.i(TAG, "copyDirectoryToDirectory: " + sourceLocation);
        if (sourceLocation.isDirectory()) {
            if (!targetLocation.exists()) {
                targetLocation.mkdir();
            }

            String[] children = sourceLocation.list();
            // The loop bound comes from listFiles() while names come from list(), so both listings
            // must agree in length and order.
            int nrChildren = sourceLocation.listFiles().length;
            for (int i = 0; i < nrChildren; i++) {
                if (!copyDirectoryToDirectory(new File(sourceLocation, children[i]),
                        new File(targetLocation, children[i]))) {
                    return false;
                }
            }
            return true;
        } else {
            return copyFile(sourceLocation, targetLocation);
        }
    }

    /**
     * Null arguments copy nothing; any failure while opening or copying is logged, the partly
     * written target is left in place and false is returned.
     */
    private static boolean copyFile(File sourceLocation, File targetLocation) {
        if (sourceLocation == null || targetLocation == null) return false;
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(sourceLocation);
            out = new FileOutputStream(targetLocation);

            // Copy the bits from input stream to output stream
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            return true;
        } catch (Exception e) {
            Log.e("DeepMap", e.getMessage());
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    // Flushed before closing so buffered bytes reach the file.
                    out.flush();
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
