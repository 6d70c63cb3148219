/*
 * Replacement for the maker's outside tianxiao library, which no registry serves: written from the
 * calls in this repository.
 */
package com.ixtavan.tianxiao.util;

import com.google.common.base.Function;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Indexes a collection by a key function; both maps keep the order of the collection.
 */
public final class CollectorUtil {

    private CollectorUtil() {
    }

    /** Key to the elements with that key. */
    public static <K, E> Map<K, List<E>> group(Collection<E> list, Function<E, K> keyFunction) {
        Map<K, List<E>> result = new LinkedHashMap<>();
        if (list != null) {
            for (E element : list) {
                result.computeIfAbsent(keyFunction.apply(element), key -> new ArrayList<>()).add(element);
            }
        }
        return result;
    }

    /** Key to element; of elements sharing a key the last one wins. */
    public static <K, E> Map<K, E> collectMap(Collection<E> list, Function<E, K> keyFunction) {
        Map<K, E> result = new LinkedHashMap<>();
        if (list != null) {
            for (E element : list) {
                result.put(keyFunction.apply(element), element);
            }
        }
        return result;
    }
}
