/*
 * Gson target for a package's map.json. Each field takes the JSON key of the same name, and a
 * missing key leaves null, or 0 for the size. getDeepMap converts the record into a DeepMap
 * through the same rules that initWithPackageInfo applies.
 */
package com.prisaza.dm.android.deepmap;

import java.util.Map;

import com.google.gson.annotations.SerializedName;

public class SerializableDeepMap {

        @SerializedName("current_map_file")
        public String current_map_file;

        @SerializedName("current_map_comment")
        public String current_map_comment;

        @SerializedName("target_sdk_version")
        public String target_sdk_version;

        @SerializedName("customer_name")
        public String customer_name;

        @SerializedName("current_map_updated")
        public String current_map_updated;

        @SerializedName("instance")
        public String instance;

        @SerializedName("project_name")
        public String project_name;

        /**
         * The expected keys are minx, miny, maxx and maxy; getDeepMap uses them only when all four
         * are present.
         */
        @SerializedName("bounds")
        public Map<String, Double> bounds;

        @SerializedName("current_map_size")
        public long current_map_size;


        /**
         * The new DeepMap constructor also reads a cache folder, and init then overwrites its
         * identity fields; file name, updated (so creationDate), target version and bounds are
         * copied as initWithPackageInfo takes them.
         */
        public DeepMap getDeepMap(){
            DeepMap deepMap= new DeepMap();
            deepMap.fileName = current_map_file;
            // updated must be set before init, because init parses it into creationDate.
            deepMap.updated = current_map_updated;
            deepMap.init(customer_name,
                project_name,
                "live".equals(instance),
                current_map_comment,
                current_map_size);
            // Set after init, because init clears targetSDKVersion to an empty string.
            deepMap.targetSDKVersion = target_sdk_version;
            boolean hasBounds = bounds != null && bounds.containsKey("minx") && bounds.containsKey("miny")
                    && bounds.containsKey("maxx") && bounds.containsKey("maxy");
            // For example, bounds with minx, miny and maxx but no maxy give all four bounds 0.
            deepMap.minx = hasBounds ? bounds.get("minx") : 0;
            deepMap.miny = hasBounds ? bounds.get("miny") : 0;
            deepMap.maxx = hasBounds ? bounds.get("maxx") : 0;
            deepMap.maxy = hasBounds ? bounds.get("maxy") : 0;
        return deepMap;
    }
}
