package com.renlalio.common.utils.json;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/** Converts between JSON text and objects with one shared Gson. */
public class GsonUtil {
    private static final Gson GSON = new Gson();

    /** Null when the text is empty or does not parse as the type. */
    public static <T> T fromJson(String json, TypeToken<T> type) {
        try {
            return GSON.fromJson(json, type.getType());
        } catch (JsonParseException e) {
            return null;
        }
    }

    /** Throws JsonParseException when the text does not parse, so callers can drop a corrupt file. */
    public static <T> List<T> parseList(String json, TypeToken<List<T>> type) {
        return GSON.fromJson(json, type.getType());
    }

    public static <T> T parseObject(String json, Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }
}
