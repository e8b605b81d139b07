/*
 * Parses JSON with Gson into the given class, returning null for null input or for malformed JSON
 * after printing the stack trace.
 */
package com.bridatro.live.weather.forecast.widget.utils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class JsonUtils {
    public static <T> T fromJson(String json, Class<T> classOfT) {
        if (json == null) {
            return null;
        }

        try {
            Gson gson = new Gson();
            ParameterizedClassType type = new ParameterizedClassType(classOfT);
            return gson.fromJson(json, type);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Describes a parameterized type whose raw type and only type argument are both the same
     * class, so for Foo it presents Foo<Foo> to Gson, with no owner type.
     */
    public static class ParameterizedClassType<T> implements ParameterizedType {

        private Class<T> type;

        public ParameterizedClassType(Class<T> type) {
            this.type = type;
        }

        @Override
        public Type[] getActualTypeArguments() {
            return new Type[]{type};
        }

        @Override
        public Type getRawType() {
            return type;
        }

        @Override
        public Type getOwnerType() {
            return null;
        }
    }
}
