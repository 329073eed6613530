/*
 * Converts between JSON text and Java objects, mostly with Gson and in one place with org.json.
 * Every method builds a fresh Gson or JSONObject per call and keeps no state, so the methods may
 * be called in any order. The fromJson2, jsonToList and fromJsonWith readers return null when
 * parsing fails, while the map readers let Gson's exceptions reach the caller.
 */
package cc.dorledex.major1.common.util;

import android.text.TextUtils;

import cc.dorledex.major1.entity.PayData;
import cc.dorledex.major1.entity.Promotion;
import cc.dorledex.major1.entity.PropertyValue;
import cc.dorledex.major1.ui.json.PayDataAdapter;
import cc.dorledex.major1.ui.json.PropertyValueAdapter;
import cc.dorledex.major1.ui.shop.PromotionDeserializer;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class JsonUtils {

    private final static String TAG = JsonUtils.class.getSimpleName();

    // 对象转json，跳过名称中包含id的字段以及类名包含BeanMMMM的类
    public static String toJsonExcludingIdFields(Object object) {
        // Field names are matched case-sensitively as substrings. For example, width and video are
        // skipped because they contain id, while userId is kept since it contains Id. A class is
        // skipped when its fully qualified name contains the marker anywhere.
        Gson gson = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
            @Override
            public boolean shouldSkipField(FieldAttributes f) {
                return f.getName().contains("id");
            }

            @Override
            public boolean shouldSkipClass(Class<?> clazz) {
                return clazz.getName().contains("BeanMMMM");
            }
        }).create();
        return gson.toJson(object);
    }

    public static String toJson2(Object obj) {
        Gson gson = new Gson();
        return gson.toJson(obj);
    }

    /**
     * Returns null for a null or empty json string, a null class, or any parse error; the error is
     * logged and printed.
     */
    public static <T> T fromJson2(String json, Class<T> cls) {
        T obj = null;
        try {
            if (!TextUtils.isEmpty(json) && cls != null) {
                Gson gson = new Gson();
                obj = gson.fromJson(json, cls);
            }
        } catch (Exception e) {
            AppLogger.logError(TAG, "转换错误：" + e.getMessage());
            e.printStackTrace();
        }
        return obj;
    }

    public static String mapToJson(Map hashMap) {
        JSONObject map = new JSONObject(hashMap);
        String json = map.toString();
        AppLogger.logError("InvpnJsonUtils", "==============" + json);
        return json;
    }

    /**
     * Parsing into a raw HashMap leaves value types to Gson's defaults: numbers become Double (1
     * becomes 1.0) and nested objects become maps. A null input yields null, and malformed text
     * throws.
     */
    public static Map<String, Object> jsonToMap(String jsonString) {
        Gson gson = new Gson();
        Map<String, Object> map = gson.fromJson(jsonString, HashMap.class);
        return map;
    }

    public static Map<String, String> jsonToStringMap(String jsonString) {
        Gson gson = new Gson();
        return gson.fromJson(jsonString, HashMap.class);
    }

    public static <T> Map<String, T> jsonToGenericMap(String jsonString) {
        Gson gson = new Gson();
        Map<String, T> map = gson.fromJson(jsonString, HashMap.class);
        return map;
    }

    /**
     * Arrays.asList makes the list fixed-size, so add or remove throws. Null or malformed input
     * makes the method return null.
     */
    public static <T> List<T> jsonToList(String json, Class<T[]> clazz) {
        Gson gson = new Gson();
        List<T> list = null;
        try {
            list = Arrays.asList(gson.fromJson(json, clazz));
        } catch (Exception e) {
        }
        return list;
    }

    /**
     * 单独处理带有PROPERTY_VALUE类型的字段
     */
    public static <T> T fromJsonWithPropertyValue(String json, Class<T> clazz) {
        T obj = null;
        try {
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.registerTypeAdapter(
                    PropertyValue.class, new PropertyValueAdapter());
            Gson gson = gsonBuilder.create();
            obj = gson.fromJson(json, clazz);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * 单独处理带有PayData类型的字段
     */
    public static <T> T fromJsonWithPayData(String json, Class<T> clazz) {
        T obj = null;
        try {
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.registerTypeAdapter(
                    PayData.class, new PayDataAdapter());
            Gson gson = gsonBuilder.create();
            obj = gson.fromJson(json, clazz);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * 单独处理带有Promotion类型的字段
     */
    public static <T> T fromJsonWithPromotion(String json, Class<T> clazz) {
        T obj = null;
        try {
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.registerTypeAdapter(
                    Promotion.class, new PromotionDeserializer());
            Gson gson = gsonBuilder.create();
            obj = gson.fromJson(json, clazz);
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logError(TAG, "JsonToObjForSpecifiedParams解析错误：" + e.getMessage());
        }
        return obj;
    }

    public static String mapToJsonComplexKeys(Map map) {
        // With complex key serialization, a map whose keys serialize to JSON objects or arrays is
        // written as an array of [key, value] pairs; maps with string keys still become a plain
        // object.
        Gson gson = new GsonBuilder().enableComplexMapKeySerialization().create();
        String json = gson.toJson(map);
        AppLogger.logError("InvpnJsonUtils", "==============" + json);
        return json;
    }

}
