package com.prisaza.dm.android.utils;

import java.util.List;

/**
 * List helpers.
 */
public class Lists {

    /**
     * The first element, or null for an empty list.
     */
    public static <T> T getFirst(List<T> list) {
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * The last element, or null for an empty list.
     */
    public static <T> T getLast(List<T> list) {
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }
}
