package com.prisaza.dm.android.deepmap;

import java.util.Map;

import jsonannotations.JsonName;

/**
 * Plain JSON shape of map.json, with property names matching the fields.
 */
public class SerializableDeepMap {

        @JsonName("current_map_file")
        public String current_map_file;

        @JsonName("current_map_comment")
        public String current_map_comment;

        @JsonName("target_sdk_version")
        public String target_sdk_version;

        @JsonName("customer_name")
        public String customer_name;

        @JsonName("current_map_updated")
        public String current_map_updated;

        @JsonName("instance")
        public String instance;

        @JsonName("project_name")
        public String project_name;

        /**
         * Expected keys are minx, miny, maxx and maxy; DeepMap ignores the bounds unless all four
         * are present.
         */
        @JsonName("bounds")
        public Map<String, Double> bounds;

        @JsonName("current_map_size")
        public long current_map_size;


        /**
         * The new DeepMap constructor also reads a cache folder, and init then overwrites its
         * identity fields; updated is not copied, so creationDate is taken from whatever the
         * constructor loaded.
         */
        public DeepMap getDeepMap(){
            DeepMap deepMap= new DeepMap();
            deepMap.init(customer_name,
                project_name,
                "live".equals(instance),
                current_map_comment,
                current_map_size);
        return deepMap;
    }
}
