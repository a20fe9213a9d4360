/*
 * Loads the relative locations of map resources from a JSON file in the map's root folder. Gson
 * fills the fields, and any key missing from the JSON keeps its field's default.
 * createInstalledConfig falls back to an all-default instance when the file can't be opened or
 * read.
 */
package com.prisaza.dm.android.mapsdk;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import com.google.gson.Gson;

import com.google.gson.annotations.SerializedName;

import com.google.gson.stream.JsonReader;

/**
 * Defines paths and reference names at the App/SDK-Android_Client side for map resources coming with the map download data.
 */
public class MapResourcesConfig {

    public final static String MAP_RESOURCES_CONFIG = "map_resources.json";

    /**
     * JSON key names bound to the fields below through SerializedName; note that mapStyle reads
     * key "mapcss" and tiles reads "tilesfolder".
     */
    private final static String MAP_CONFIG = "mapconfig";
    private final static String ATLAS = "atlas";
    private final static String MAPSTYLE = "mapcss";
    private final static String MAPRULE = "mapRule";
    private final static String FONT = "font";
    private final static String ICONS = "icons";
    private final static String TILES = "tilesfolder";
    private final static String DATABASE = "database";

    @SerializedName(MAP_CONFIG)
    private String mapconfig = "map-config.json";
    @SerializedName(ATLAS)
    private String atlas = "mapdata/textures/textures.bin";
    @SerializedName(MAPSTYLE)
    private String mapStyle = "hdm_osm.mapcss";
    @SerializedName(MAPRULE)
    private String mapRule = "";
    @SerializedName(FONT)
    private String font = "DejaVuSans.ttf";
    @SerializedName(ICONS)
    private String icons = "mapdata/textures/icons.bin";
    @SerializedName(TILES)
    private String tiles = "mapdata/tiles";
    @SerializedName(DATABASE)
    private String database = "mapdata/query_db.sqlite3";

    public static MapResourcesConfig createInstalledConfig(String absoluteRootMapFolderPath) {
        MapResourcesConfig config;
        try {
            // A missing file raises FileNotFoundException, an IOException, so it yields the
            // default config.
            File file = new File(absoluteRootMapFolderPath, MAP_RESOURCES_CONFIG);
            // Not closed here: readJsonStream's try-with-resources closes the JsonReader, which
            // closes this stream too.
            InputStream is = new FileInputStream(file);
            config = readJsonStream(is);
        } catch (IOException e) {
            config= new MapResourcesConfig();
        }
        // readJsonStream gives null when reading fails partway.
        return config != null ? config : new MapResourcesConfig();
    }

    /**
     * Decodes the stream as UTF-8 and closes it. Only IOException is caught, printed and turned
     * into a null result; other exceptions from Gson reach the caller.
     */
    public static MapResourcesConfig readJsonStream(InputStream inputStream) {
        Gson gson = new Gson();

        MapResourcesConfig config = null;
        try (JsonReader reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"))) {
            config = gson.fromJson(reader, MapResourcesConfig.class);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return config;
    }

    public String getMapconfig() {
        return mapconfig;
    }

    public String getAtlas() {
        return atlas;
    }

    public String getMapStyle() {
        return mapStyle;
    }

    public String getMapRule() {
        return mapRule;
    }

    public String getFont() {
        return font;
    }

    public String getIcons() {
        return icons;
    }

    public String getTiles() {
        return tiles;
    }

    public String getDatabase() {
        return database;
    }

    /**
     * Returns the same field as getMapconfig.
     */
    public String getMapConfig() {
        return mapconfig;
    }


}
