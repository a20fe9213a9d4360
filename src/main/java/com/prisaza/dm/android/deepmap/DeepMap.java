/*
 * Describes one deep map package: its customer and project, whether it is the live or testing
 * instance, when its current map was updated, and its coordinate bounds. Values come from a
 * package's map.json through initWithPackageInfo, from init with explicit values, or from a
 * Parcel. The installed folder path is derived from customer, project and instance. The resource
 * and map configs are read lazily and cached in fields. equals and compareSame decide identity,
 * and isInstalled uses equals against the installed maps.
 */
package com.prisaza.dm.android.deepmap;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.prisaza.dm.android.MapSDK;
import com.prisaza.dm.android.mapsdk.MapConfig;
import com.prisaza.dm.android.mapsdk.MapResourcesConfig;
import com.prisaza.dm.android.mapsdk.types.MapCoordinate;
import com.prisaza.dm.android.utils.MapSDKUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import com.google.gson.JsonSyntaxException;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;

import com.google.gson.annotations.SerializedName;

import com.google.gson.stream.JsonReader;

public class DeepMap implements Parcelable {

    private final static String TAG = "DeepMap";

    @SerializedName("map_file")
    public String fileName;

    @SerializedName("map_size")
    public long size;

    /**
     * Folder the package was extracted to; getMapConfig reads the map config relative to this
     * folder, not to the installed path.
     */
    public String sourcePath = "";
    public String customerName;
    public String projectName;

    public String targetSDKVersion;

    @SerializedName("map_comment")
    public String mapComment;

    /**
     * Update time as text in the form yyyy-MM-dd'T'HH:mm:ss, read as UTC. parseTime turns it into
     * creationDate; compareSame compares this string, while equals compares creationDate.
     */
    @SerializedName("map_updated")
    public String updated;

    /**
     * zero if undefined
     */
    public long creationDate;

    public boolean isLive;

    private MapResourcesConfig mapResourcesConfig = null;
    private MapConfig mapConfig = null;

    private String remotePath;

    /**
     * Bounds checked by isInsideMap. They stay 0 unless a package or getDeepMap supplies all four
     * of minx, miny, maxx and maxy.
     */
    double minx;
    double maxx;
    double miny;
    double maxy;

    /**
     * Process-wide counter shared by the no-argument constructor and getUniqueDirectoryID. Each
     * call of either takes the next number, so the first one yields 1.
     */
    public static AtomicInteger uniqueDir = new AtomicInteger(0);

    /**
     * Defaults are set first because a failed package read leaves them in place, while a
     * successful one overwrites identity and bounds.
     */
    public DeepMap() {
        sourcePath = "";
        customerName = "";
        projectName = "";
        targetSDKVersion = "";

        creationDate = 0;
        fileName = "DeepMap.zip";
        remotePath = "";

        minx = 0;
        miny = 0;
        maxx = 0;
        maxy = 0;

        //Add unique num.
        initWithPackageInfo(MapSDK.getPaths().getMapCachePath() + File.separator + String.valueOf(uniqueDir.incrementAndGet()));
        // The package read just before points at a fresh numbered folder under the map cache path,
        // such as the cache path followed by 1 for the first instance. When that folder has no
        // map.json, the read fails and the resources config below is built for an empty customer
        // and project under testing.
        mapResourcesConfig = getMapResourceConfig();
        mapConfig = getMapConfig();
    }


    /**
     * Reads the values in exactly the order writeToParcel writes them. Size, bounds and sourcePath
     * are not carried, so they keep 0 or the empty initial value, and both configs are rebuilt
     * lazily on first use.
     */
    public DeepMap(Parcel in) {
        customerName = in.readString();
        projectName = in.readString();
        targetSDKVersion = in.readString();
        remotePath = in.readString();
        creationDate = in.readLong();
        isLive = in.readByte() != 0;
        mapComment = in.readString();
        fileName = in.readString();
        updated = in.readString();
    }

    /**
     * Reads the JSON file named by the resources config, relative to sourcePath, and caches the
     * result. On a missing file, an I/O or JSON error, or a null pointer along the way, the stack
     * trace is printed and null is returned, so a later call tries again.
     */
    private MapConfig getMapConfig() {
        if (mapConfig == null) {
            if (mapResourcesConfig == null) {
                mapResourcesConfig = getMapResourceConfig();
            }

            try (JsonReader reader = new JsonReader(
                    new InputStreamReader(new FileInputStream(new File(sourcePath, mapResourcesConfig.getMapConfig()))))) {
                Gson gson = new Gson();
                mapConfig = gson.fromJson(reader, MapConfig.class);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (JsonIOException | JsonSyntaxException ke) {
                ke.printStackTrace();
            } catch (NullPointerException npe) {
                npe.printStackTrace();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        return mapConfig;
    }

    public static int getUniqueDirectoryID() {
        return uniqueDir.incrementAndGet();
    }

    private static void logDebug(String s) {
        Log.d(TAG, s);
    }

    private static void logError(String s) {
        Log.e(TAG, s);
    }

    private static void logInfo(String s) {
        Log.i(TAG, s);
    }

    private static void logWarning(String s) {
        Log.w(TAG, s);
    }

    /**
     * Parse given string to time
     *
     * @param timeString time as a string
     * @return time in milliseconds since January 1, 1970, 00:00:00.0 UTC or 0
     * if no updated string or parsing failed
     */
    private static long parseTime(String timeString) {
        if (TextUtils.isEmpty(timeString)) {
            return 0;
        }

        // For example, 1970-01-01T00:00:01 gives 1000. Text that does not match the pattern prints
        // the error and yields 0, the same result as an empty string.
        long creationTime = 0;
        //Formatted date to universal format "2017-10-17T11:04:28"
        //Formatting loses milliseconds.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date date = sdf.parse(timeString);
            creationTime = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return creationTime;
    }

    /**
     * Compares just for DeepMaps related with the same project (customer name, project name)
     *
     * @param d deep map
     * @return true if maps are same, otherwise false
     */
    public boolean compareSame(DeepMap d) {
        // Unlike equals, this matches on the updated text rather than on creationDate, so two
        // records of the same project differ once one of them carries a newer update.
        return (d != null &&
                getClass() == d.getClass() &&
                projectName.equals(d.projectName) &&
                customerName.equals(d.customerName) &&
                this.isLive == d.isLive &&
                updated.equals(d.updated)
        );
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object d) {
        // Two maps are equal when project, customer, creation time and instance match; file name,
        // comment and bounds are ignored.
        return (d != null &&
                getClass() == d.getClass() &&
                projectName.equals(((DeepMap) d).projectName) &&
                customerName.equals(((DeepMap) d).customerName) &&
                creationDate == ((DeepMap) d).creationDate &&
                this.isLive == ((DeepMap) d).isLive);
    }

    public boolean existsMapConfig() {
        String installPath = getInstalledPath();
        if (!TextUtils.isEmpty(installPath)) {
            File config = new File(installPath, "map_resources.json");
            return config.exists();
        }
        return false;
    }

    public DeepMapInfo getDeepMapInfo() {
        return new DeepMapInfo(this);
    }

    public String getInstalledPath() {
        // For example, customer c, project p and isLive false give the maps root followed by
        // /c/p/testing.
        return MapSDK.getPaths().getMapsRootFolder() + File.separator + customerName + File.separator + projectName + File.separator + (isLive ? "live" : "testing");
    }

    public MapResourcesConfig getMapResourceConfig() {
        if (mapResourcesConfig == null) {
            // Built on first use from the installed folder, not from sourcePath, and reused after
            // that.
            mapResourcesConfig = MapResourcesConfig.createInstalledConfig(getInstalledPath());
        }
        return mapResourcesConfig;
    }

    public String getRemotePath() {
        return remotePath;
    }

    public void init(String customerName, String projectName, boolean isLive, String mapComment, long mapSize) {
        this.customerName = customerName;
        this.projectName = projectName;
        targetSDKVersion = "";
        this.isLive = isLive;
        this.mapComment = mapComment;
        size = mapSize;
        // Reads the updated field, so callers set updated before init; otherwise creationDate
        // becomes 0 and isValid fails.
        creationDate = parseTime(updated);
        // For example, customer c, live, and file DeepMap.zip give c/live/DeepMap.zip. This always
        // uses '/', while initWithPackageInfo uses the platform separator.
        remotePath = customerName + "/" + (isLive ? "live" : "testing") + "/" + fileName;
    }

    /**
     * @param path path where was package extracted
     */
    public boolean initWithPackageInfo(String path) {
        // sourcePath is set before the read so that it holds even when map.json is missing or
        // unreadable.
        sourcePath = path;
        File src = new File(path, "map.json");
        try (JsonReader reader = new JsonReader(new InputStreamReader(new FileInputStream(src), "UTF-8"))) {
            Gson gson = new Gson();
            SerializableDeepMap sdm = gson.fromJson(reader, SerializableDeepMap.class);
            // An empty map.json gives null here. Malformed JSON throws Gson's unchecked
            // exceptions, which are not caught in this method and reach the caller.
            if (sdm == null) {
                Log.e(TAG, "initWithPackageInfo: currentDeepMap is null, reading from Json failed. Default initializing DeepMap. ");
                // init resets the identity to empty values, testing and size 0. Because updated is
                // unchanged, creationDate is parsed again from it.
                init("", "", false, "", 0);
                return false;
            } else {
                this.projectName = sdm.project_name;
                this.targetSDKVersion = sdm.target_sdk_version;
                this.customerName = sdm.customer_name;
                // Any instance value other than exactly "live", including a missing one, is
                // treated as testing.
                this.isLive = "live".equals(sdm.instance);
                this.mapComment = sdm.current_map_comment;
                this.size = sdm.current_map_size;
                this.updated = sdm.current_map_updated;
                this.creationDate = parseTime(sdm.current_map_updated);
                this.fileName = sdm.current_map_file;

                // All four keys are required; if any one is missing, every bound falls back to 0.
                if (sdm.bounds != null &&
                        sdm.bounds.containsKey("minx") && sdm.bounds.containsKey("miny")
                        && sdm.bounds.containsKey("maxx") && sdm.bounds.containsKey("maxy")) {
                    this.minx = sdm.bounds.get("minx");
                    this.miny = sdm.bounds.get("miny");
                    this.maxx = sdm.bounds.get("maxx");
                    this.maxy = sdm.bounds.get("maxy");
                } else {
                    this.minx = 0;
                    this.miny = 0;
                    this.maxx = 0;
                    this.maxy = 0;
                }
                this.remotePath = this.customerName + File.separator + (this.isLive ? "live" : "testing") + File.separator + this.fileName;
                // Configs cached before this package was read belong to no package: they are read
                // again, from the installed path of this one.
                mapResourcesConfig = null;
                mapConfig = null;
                return true;
            }
        } catch (UnsupportedEncodingException | FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        return false;
    }

    public boolean isExist() {
        return existsMapConfig();
    }

    /**
     * Edges count as inside. With bounds left at 0, only the point (0, 0) passes.
     */
    public boolean isInsideMap(MapCoordinate mp) {
        return (mp.getX() >= minx &&
                mp.getX() <= maxx &&
                mp.getY() >= miny &&
                mp.getY() <= maxy);
    }

    /**
     * Provides information if map is already installed
     * in the maps root folder
     */
    public boolean isInstalled(Context context) {
        // Matches by equals, so an installed map with the same project, customer and instance but
        // another creation time does not count.
        for (DeepMap map : MapSDKUtil.getInstalledMaps(context)) {
            if (equals(map)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if DeepMap information is valid
     */
    public boolean isValid() {
        // creationDate is 0 when updated was empty or unparseable, which makes the map invalid.
        return (!TextUtils.isEmpty(projectName)
                && !TextUtils.isEmpty(customerName)
                && creationDate != 0
                && !TextUtils.isEmpty(fileName));
    }

    @Override
    public String toString() {
        return fileName
                + " "
                + " comment:"
                + mapComment + " "
                + customerName
                + " pj:" + projectName
                + " test:" + (isLive ? "live" : "testing")
                + " time:" + updated;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(customerName);
        dest.writeString(projectName);
        dest.writeString(targetSDKVersion);
        dest.writeString(remotePath);
        dest.writeLong(creationDate);
        dest.writeByte((byte) (isLive ? 1 : 0));
        dest.writeString(mapComment);
        dest.writeString(fileName);
        dest.writeString(updated);
    }

    public static final Creator<DeepMap> CREATOR = new Creator<DeepMap>() {
        @Override
        public DeepMap createFromParcel(Parcel in) {
            return new DeepMap(in);
        }

        @Override
        public DeepMap[] newArray(int size) {
            return new DeepMap[size];
        }
    };

}
