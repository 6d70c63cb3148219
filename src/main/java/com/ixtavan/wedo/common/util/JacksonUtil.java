/*
 * Converts between objects and JSON through one shared ObjectMapper. obj2Str wraps the checked
 * serialization error in an IllegalArgumentException, while str2Obj and str2List pass IOException
 * on to the caller.
 */
package com.ixtavan.wedo.common.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;

public class JacksonUtil {
    /**
     * Fields that the target class does not declare, such as computed getters written by obj2Str, are ignored.
     */
    private static final ObjectMapper mapper = new ObjectMapper()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    public static String obj2Str(Object obj) {
        try {
            return mapper.writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("serialize to json failed", e);
        }
    }

    public static <T> T str2Obj(String json, Class<T> clazz) throws IOException {
        return mapper.readValue(json, clazz);
    }

    public static <T> List<T> str2List(String json, Class<T> clazz) throws IOException {
        // The collection type carries the element class, so elements come back as clazz instead of
        // as maps.
        return mapper.readValue(json, mapper.getTypeFactory().constructCollectionType(List.class, clazz));
    }
}
