package com.itextpdf.licensing.base.util;

import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;

import org.slf4j.LoggerFactory;

/**
 * JSON helpers. Properties and map keys are written in sorted order, so the same object always
 * gives the same text.
 */
public final class JsonUtil {
    private static final ObjectMapper MAPPER = JsonMapper.builder()
            .enable(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY)
            .enable(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS)
            .build();

    private JsonUtil() {
    }

    /**
     * Serializes the object as indented JSON, or gives null when that fails.
     */
    public static String serializeToString(Object value) {
        try {
            return MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(value);
        } catch (Exception e) {
            LoggerFactory.getLogger(JsonUtil.class).error(e.getMessage());
            return null;
        }
    }

    /**
     * Serializes the object as JSON on one line, or gives null when that fails.
     */
    public static String serializeToMinimalString(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (Exception e) {
            LoggerFactory.getLogger(JsonUtil.class).error(e.getMessage());
            return null;
        }
    }

    /**
     * Parses the JSON text, or gives null when it is null or not valid for the class.
     */
    public static <T> T deserializeFromString(String json, Class<T> clazz) {
        try {
            return json == null ? null : MAPPER.readValue(json, clazz);
        } catch (Exception e) {
            return null;
        }
    }
}
