/*
 * Converts between org.json values and plain Java objects by reflection over public fields.
 * fromJson parses text with JSONTokener and hands the value to convert, which dispatches by target
 * type to toScalar, asArray or readObject and recurses into elements and fields. toJson goes the
 * other way through toJsonValue, which walks arrays, collections, maps and public fields and drops
 * nulls except inside arrays. No state is kept between calls.
 */
package com.baidu.wallet.core.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Maps JSON to objects and back by their public fields: the field names are the JSON keys.
 * Nested classes, arrays and lists are filled recursively; missing keys keep the field default,
 * unknown keys are ignored.
 */
public class JsonUtils {

    /** Reads the JSON text into a new object (or array) of the given type. */
    @SuppressWarnings("unchecked")
    public static <T> T fromJson(String json, Class<T> type) throws JSONException {
        // A null text gives null instead of a JSONException.
        if (json == null) {
            return null;
        }
        Object value = new JSONTokener(json).nextValue();
        // The raw class doubles as the generic type, so a top-level List request reads every item
        // as a plain org.json value.
        return (T) convert(value, type, type);
    }

    /** Writes the public non-null fields of the object as JSON text. */
    public static String toJson(Object object) {
        try {
            Object json = toJsonValue(object);
            // A null object gives the text null, not a null return.
            return json == null ? "null" : json.toString();
        } catch (JSONException e) {
            LogUtil.d("JsonUtils", "toJson: " + e);
            // A null return signals that building the JSON failed.
            return null;
        }
    }

    private static Object convert(Object value, Class<?> type, Type generic) throws JSONException {
        // JSON null maps to Java null; for primitive targets the callers then skip the assignment
        // so the default stays.
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        // A value already of the target type passes through, so a JSONObject or JSONArray field
        // receives the parsed tree itself.
        if (type == Object.class || type.isInstance(value)) {
            return value;
        }
        if (type == String.class) {
            // Any value becomes text: the number 12 gives "12" and a nested object gives its JSON
            // text.
            return value.toString();
        }
        if (type.isPrimitive() || Number.class.isAssignableFrom(type) || type == Boolean.class) {
            return toScalar(value, type);
        }
        if (type.isArray()) {
            JSONArray array = asArray(value);
            Class<?> item = type.getComponentType();
            Object result = Array.newInstance(item, array.length());
            for (int i = 0; i < array.length(); i++) {
                Object converted = convert(array.opt(i), item, item);
                // A null item in a primitive array is skipped, leaving 0 or false; e.g. [1,null,3]
                // into int[] gives {1,0,3}.
                if (converted != null || !item.isPrimitive()) {
                    Array.set(result, i, converted);
                }
            }
            return result;
        }
        if (Collection.class.isAssignableFrom(type)) {
            JSONArray array = asArray(value);
            Class<?> item = Object.class;
            if (generic instanceof ParameterizedType) {
                // Only the first type argument is used; for List<List<X>> the inner lists take the
                // raw List class and hold plain org.json values.
                Type arg = ((ParameterizedType) generic).getActualTypeArguments()[0];
                if (arg instanceof Class) {
                    item = (Class<?>) arg;
                } else if (arg instanceof ParameterizedType) {
                    item = (Class<?>) ((ParameterizedType) arg).getRawType();
                }
            }
            // The result is an ArrayList whatever collection the field declares.
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) {
                list.add(convert(array.opt(i), item, item));
            }
            return list;
        }
        // Reached when a scalar or array meets a class type, e.g. "abc" for a nested object field.
        if (!(value instanceof JSONObject)) {
            throw new JSONException("Cannot read " + value + " as " + type.getName());
        }
        return readObject((JSONObject) value, type);
    }

    private static JSONArray asArray(Object value) throws JSONException {
        if (value instanceof JSONArray) {
            return (JSONArray) value;
        }
        throw new JSONException("Not an array: " + value);
    }

    private static Object toScalar(Object value, Class<?> type) throws JSONException {
        // Numbers arriving as strings are accepted; surrounding spaces are trimmed first.
        String text = value.toString().trim();
        if (type == boolean.class || type == Boolean.class) {
            if (value instanceof Boolean) {
                return value;
            }
            // Only "true" in any case or "1" count as true; "yes" or 2 give false.
            return "true".equalsIgnoreCase(text) || "1".equals(text);
        }
        if (text.length() == 0) {
            // Blank text gives null, which primitive fields skip and wrapper fields take.
            return null;
        }
        try {
            if (type == int.class || type == Integer.class) {
                // Fractions are cut toward zero: 12.7 or "12.7" both give 12.
                return value instanceof Number ? ((Number) value).intValue() : (int) Double.parseDouble(text);
            } else if (type == long.class || type == Long.class) {
                return value instanceof Number ? ((Number) value).longValue() : (long) Double.parseDouble(text);
            } else if (type == float.class || type == Float.class) {
                return Float.parseFloat(text);
            } else if (type == double.class || type == Double.class) {
                return Double.parseDouble(text);
            } else if (type == short.class || type == Short.class) {
                return (short) Double.parseDouble(text);
            } else if (type == byte.class || type == Byte.class) {
                return (byte) Double.parseDouble(text);
            }
        } catch (NumberFormatException e) {
            throw new JSONException("Not a number: " + text);
        }
        // Other primitives, such as char, end here.
        throw new JSONException("Unsupported type " + type.getName());
    }

    private static Object readObject(JSONObject json, Class<?> type) throws JSONException {
        Object target;
        try {
            // Needs a no-argument constructor of any visibility; a class without one fails with
            // JSONException.
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            target = constructor.newInstance();
        } catch (Exception e) {
            throw new JSONException("Cannot create " + type.getName() + ": " + e);
        }
        // getFields lists public fields, inherited ones included; non-public fields are never
        // filled.
        for (Field field : type.getFields()) {
            int mod = field.getModifiers();
            if (Modifier.isStatic(mod) || Modifier.isFinal(mod) || !json.has(field.getName())) {
                continue;
            }
            Object converted = convert(json.opt(field.getName()), field.getType(), field.getGenericType());
            // A null for a primitive field keeps its constructor value, e.g. "" for an int stays
            // 0.
            if (converted == null && field.getType().isPrimitive()) {
                continue;
            }
            try {
                field.set(target, converted);
            } catch (IllegalAccessException e) {
                throw new JSONException("Cannot set " + field.getName() + ": " + e);
            }
        }
        return target;
    }

    private static Object toJsonValue(Object object) throws JSONException {
        if (object == null) {
            return null;
        }
        if (object instanceof String || object instanceof Number || object instanceof Boolean
                || object instanceof JSONObject || object instanceof JSONArray) {
            return object;
        }
        if (object instanceof Character) {
            return object.toString();
        }
        if (object.getClass().isArray()) {
            JSONArray array = new JSONArray();
            for (int i = 0; i < Array.getLength(object); i++) {
                Object item = toJsonValue(Array.get(object, i));
                // Null items are written as JSON null so the positions of later items stay in
                // place.
                array.put(item == null ? JSONObject.NULL : item);
            }
            return array;
        }
        if (object instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object o : (Collection<?>) object) {
                Object item = toJsonValue(o);
                array.put(item == null ? JSONObject.NULL : item);
            }
            return array;
        }
        if (object instanceof Map) {
            JSONObject json = new JSONObject();
            Iterator<? extends Map.Entry<?, ?>> it = ((Map<?, ?>) object).entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<?, ?> entry = it.next();
                Object item = toJsonValue(entry.getValue());
                // Entries with null values are left out; keys become text through String.valueOf.
                if (item != null) {
                    json.put(String.valueOf(entry.getKey()), item);
                }
            }
            return json;
        }
        JSONObject json = new JSONObject();
        // Unlike readObject this includes final fields, so objects may write keys that reading
        // ignores.
        for (Field field : object.getClass().getFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            try {
                Object item = toJsonValue(field.get(object));
                // Null fields are omitted, so they read back as the field default.
                if (item != null) {
                    json.put(field.getName(), item);
                }
            } catch (IllegalAccessException e) {
                throw new JSONException("Cannot read " + field.getName() + ": " + e);
            }
        }
        return json;
    }
}
