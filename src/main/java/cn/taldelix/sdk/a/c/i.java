package cn.taldelix.sdk.a.c;

import cn.taldelix.sdk.a.c.request.JsonField;
import cn.taldelix.sdk.ad.ui.AdViewBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * JSON mapper: turns the public fields of a model into JSON and fills them back from JSON.
 * The key of a field is its {@link JsonField} value, or else the field name.
 */
public final class i {

    /**
     * Maps the public non-static fields of {@code obj} to a JSON object string. Null values are
     * left out; arrays become JSON arrays, other objects nested JSON objects.
     *
     * @param obj the model
     * @return the JSON text
     * @throws RuntimeException if a field cannot be read or a number is not valid JSON (NaN)
     */
    public static String a(Object obj) {
        try {
            return toJsonObject(obj).toString();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Fills the public non-static, non-final fields of {@code obj} from {@code json}. An absent
     * key or a JSON null leaves the field as it is.
     *
     * @param obj  the model to fill
     * @param json the data
     * @throws JSONException if a value does not fit its field's type
     * @throws RuntimeException on a reflection failure or a field type that cannot be filled
     */
    public static void a(Object obj, JSONObject json) throws JSONException {
        for (Field field : obj.getClass().getFields()) {
            int modifiers = field.getModifiers();
            if (Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)) {
                continue;
            }
            String key = keyOf(field);
            if (json.isNull(key)) {
                continue;
            }
            try {
                field.setAccessible(true);
                field.set(obj, fromJson(field.getType(), json.get(key), key));
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Cannot set field " + field.getName(), e);
            }
        }
    }

    private static String keyOf(Field field) {
        JsonField jsonField = field.getAnnotation(JsonField.class);
        return jsonField != null ? jsonField.value() : field.getName();
    }

    private static JSONObject toJsonObject(Object obj) throws JSONException, IllegalAccessException {
        JSONObject json = new JSONObject();
        for (Field field : obj.getClass().getFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            field.setAccessible(true);
            Object value = field.get(obj);
            if (!AdViewBuilder.isNull(value)) {
                json.put(keyOf(field), toJsonValue(value));
            }
        }
        return json;
    }

    private static Object toJsonValue(Object value) throws JSONException, IllegalAccessException {
        if (AdViewBuilder.isNull(value)) {
            return JSONObject.NULL;
        }
        Class<?> cls = value.getClass();
        if (AdViewBuilder.isString(cls)) {
            return value.toString();
        }
        if (AdViewBuilder.isBoolean(cls) || AdViewBuilder.isNumber(cls)
                || value instanceof JSONObject || value instanceof JSONArray) {
            return value;
        }
        if (AdViewBuilder.isArray(cls)) {
            JSONArray array = new JSONArray();
            int length = Array.getLength(value);
            for (int index = 0; index < length; index++) {
                array.put(toJsonValue(Array.get(value, index)));
            }
            return array;
        }
        return toJsonObject(value);
    }

    private static Object fromJson(Class<?> type, Object value, String key)
            throws JSONException, ReflectiveOperationException {
        if (type == String.class) {
            return value.toString();
        }
        if (AdViewBuilder.isBoolean(type)) {
            if (value instanceof Boolean) {
                return value;
            }
            throw new JSONException("Value at " + key + " is not a boolean: " + value);
        }
        if (AdViewBuilder.isNumber(type)) {
            return toNumber(type, value, key);
        }
        if (!type.isPrimitive() && type.isInstance(value)) {
            return value;
        }
        if (AdViewBuilder.isArray(type)) {
            if (!(value instanceof JSONArray)) {
                throw new JSONException("Value at " + key + " is not an array");
            }
            JSONArray array = (JSONArray) value;
            Class<?> componentType = type.getComponentType();
            Object result = Array.newInstance(componentType, array.length());
            for (int index = 0; index < array.length(); index++) {
                if (!array.isNull(index)) {
                    Array.set(result, index, fromJson(componentType, array.get(index), key + "[" + index + "]"));
                }
            }
            return result;
        }
        if (AdViewBuilder.isObject(type)) {
            if (!(value instanceof JSONObject)) {
                throw new JSONException("Value at " + key + " is not an object");
            }
            Constructor<?> constructor = type.getConstructor();
            constructor.setAccessible(true);
            Object instance = constructor.newInstance();
            a(instance, (JSONObject) value);
            return instance;
        }
        throw new IllegalArgumentException("Unsupported field type " + type.getName() + " for " + key);
    }

    private static Object toNumber(Class<?> type, Object value, String key) throws JSONException {
        if (!(value instanceof Number)) {
            throw new JSONException("Value at " + key + " is not a number: " + value);
        }
        Number number = (Number) value;
        if (type == int.class || type == Integer.class) {
            return number.intValue();
        } else if (type == float.class || type == Float.class) {
            return number.floatValue();
        }
        throw new IllegalArgumentException("Unsupported number type " + type.getName() + " for " + key);
    }
}
