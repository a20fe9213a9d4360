/*
 * Turns a deep map's resources config into absolute file paths by joining each configured name
 * onto the map's installed folder, and carries those paths across a Parcel. The constructor taking
 * a DeepMap builds every path once. The Parcel constructor, writeToParcel and logData all handle
 * the eight paths in one fixed order.
 */
package com.prisaza.dm.android.deepmap;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.prisaza.dm.android.mapsdk.MapResourcesConfig;

import java.io.File;

/**
 * Absolute paths of the resources of an installed deep map.
 */
public class DeepMapInfo implements Parcelable {

    private static final String TAG = "sdk::DeepMapInfo";

    public final String atlasFile;

    public final String cellFolder;
    public final String fontFile;
    public final String sdfIconFile;

    public final String settingPath;
    public final String databasePath;
    public final String styleFile;
    /**
     * Kept private, so outside code sees it only through logData and the parcel.
     */
    private final String ruleFile;


    /**
     * For example, installed folder root/c/p/live and an atlas name a.png give atlasFile
     * root/c/p/live/a.png. The names come from getMapResourceConfig, which is also built from the
     * installed folder.
     */
    public DeepMapInfo(DeepMap deepMap) {
        MapResourcesConfig resourcesConfig = deepMap.getMapResourceConfig();
        String path = deepMap.getInstalledPath();

        atlasFile = path + File.separator + resourcesConfig.getAtlas();
        cellFolder = path + File.separator + resourcesConfig.getTiles();

        fontFile = path + File.separator + resourcesConfig.getFont();
        sdfIconFile = path + File.separator + resourcesConfig.getIcons();

        settingPath = path + File.separator + resourcesConfig.getMapConfig();
        databasePath = path + File.separator + resourcesConfig.getDatabase();

        styleFile = path + File.separator + resourcesConfig.getMapStyle();
        ruleFile = path + File.separator + resourcesConfig.getMapRule();
    }

    /**
     * Reads in the same order writeToParcel writes, so adding a path means changing both methods
     * in step.
     */
    public DeepMapInfo(Parcel in) {
        atlasFile = in.readString();
        cellFolder = in.readString();
        fontFile = in.readString();
        sdfIconFile = in.readString();
        settingPath = in.readString();
        databasePath = in.readString();
        styleFile = in.readString();
        ruleFile = in.readString();
    }

    public static final Creator<DeepMapInfo> CREATOR = new Creator<DeepMapInfo>() {
        @Override
        public DeepMapInfo createFromParcel(Parcel in) {
            return new DeepMapInfo(in);
        }

        @Override
        public DeepMapInfo[] newArray(int size) {
            return new DeepMapInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public void logData() {
        Log.v(TAG, atlasFile);
        Log.v(TAG, cellFolder);
        Log.v(TAG, fontFile);
        Log.v(TAG, sdfIconFile);
        Log.v(TAG, settingPath);
        Log.v(TAG, databasePath);
        Log.v(TAG, styleFile);
        Log.v(TAG, ruleFile);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(atlasFile);
        dest.writeString(cellFolder);
        dest.writeString(fontFile);
        dest.writeString(sdfIconFile);
        dest.writeString(settingPath);
        dest.writeString(databasePath);
        dest.writeString(styleFile);
        dest.writeString(ruleFile);
    }
}
