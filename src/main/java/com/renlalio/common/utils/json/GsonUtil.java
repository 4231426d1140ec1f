package com.renlalio.common.utils.json;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/** Converts between JSON text and objects with one shared Gson. */
public class GsonUtil {
    private static final Gson GSON = new Gson();

    public static <T> T fromJson(String json, TypeToken<T> type) {
        return GSON.fromJson(json, type.getType());
    }

    public static <T> T parseObject(String json, Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }
}
