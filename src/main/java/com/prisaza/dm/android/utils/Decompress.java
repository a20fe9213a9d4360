package com.prisaza.dm.android.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unzips map packages from a file or from the app's assets.
 */
public class Decompress {
    private static final String TAG = "sdk::Decompress";
    private static final String ASSETS_SCHEME = "assets://";
    private static final Decompress INSTANCE = new Decompress();

    public static Decompress getInstance() {
        return INSTANCE;
    }

    /**
     * Unzips source, a file path or "assets://name", into outDir, which is created if missing.
     *
     * @return false when the source can't be read or an entry can't be written
     */
    public boolean unzip(Context context, String source, String outDir) {
        File target = new File(outDir);
        try (InputStream in = source.startsWith(ASSETS_SCHEME)
                ? context.getAssets().open(source.substring(ASSETS_SCHEME.length()))
                : new FileInputStream(source);
             ZipInputStream zip = new ZipInputStream(in)) {
            byte[] buffer = new byte[8192];
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                File file = new File(target, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    for (int n; (n = zip.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                }
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Can't unzip " + source + " into " + outDir + ": " + e.getMessage());
            return false;
        }
    }
}
