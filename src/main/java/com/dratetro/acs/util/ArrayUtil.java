package com.dratetro.acs.util;

import java.util.ArrayList;
import java.util.List;

/** Collection of methods to manipulate arrays */
public final class ArrayUtil {
    private ArrayUtil() {}

    /**
     * One zero-length array is shared by every empty result; having no elements, it cannot be
     * changed.
     */
    private static final String[] EMPTY_ARR = {};

    /**
     * Remove all empty or null elements and return a new array
     *
     * @param arr array to trim, may be null
     * @return new array with non empty or null elements
     */
    public static String[] trimArray(String[] arr) {
        if (arr == null) {
            return EMPTY_ARR;
        }

        List<String> list = new ArrayList<>();

        for (String val : arr) {
            // Only null and "" are dropped; whitespace such as " " is kept. Order is preserved.
            if (val != null && !val.isEmpty()) {
                list.add(val);
            }
        }

        String[] result;
        // Example: {"a", null, "", "b"} gives {"a", "b"}, and {null, ""} gives EMPTY_ARR.
        if (list.isEmpty()) {
            result = EMPTY_ARR;
        } else {
            result = new String[list.size()];
            result = list.toArray(result);
        }

        return result;
    }
}
