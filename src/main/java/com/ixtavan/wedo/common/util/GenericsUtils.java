/*
 * Emptiness checks over arbitrary objects.
 */
package com.ixtavan.wedo.common.util;

import java.util.Collection;
import java.util.Map;

public class GenericsUtils {

    /**
     * True for null, an empty string, collection or map.
     */
    public static boolean isNullOrEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        // A string of spaces has a length above zero, so it counts as not empty.
        if (obj instanceof CharSequence) {
            return ((CharSequence) obj).length() == 0;
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        // Any other type, arrays included, counts as not empty, even a zero-length array.
        return false;
    }

    public static boolean notNullAndEmpty(Object obj) {
        return !isNullOrEmpty(obj);
    }
}
