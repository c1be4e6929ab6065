/*
 * Converts objects to and from JSON with one shared Gson instance; both fromJson forms turn any
 * parse exception into a null result.
 */
package cn.com.obrevan.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/**
 * Gson 的 json 转换；解析失败时返回 null
 */
public class JsonUtils {

    private static final Gson GSON = new Gson();

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        try {
            return GSON.fromJson(json, clazz);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The TypeToken form keeps generic type arguments, such as a list's element type, that a plain
     * Class cannot carry.
     */
    public static <T> T fromJson(String json, TypeToken<T> typeToken) {
        try {
            return GSON.fromJson(json, typeToken.getType());
        } catch (Exception e) {
            return null;
        }
    }
}
