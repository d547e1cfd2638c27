/*
 * Lets Gson write an AtomicLong as a plain JSON number and read one back as a new AtomicLong. A
 * null value stays null in both directions.
 */
package com.i2.dtov2.common;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Json格式化转换工具
 */
public class AtomicLongJsonAdapter implements JsonSerializer<AtomicLong>, JsonDeserializer<AtomicLong> {


    @Override
    public JsonElement serialize(AtomicLong src, Type typeOfSrc, JsonSerializationContext context) {
        if (src == null) {
            return JsonNull.INSTANCE;
        }
        return new JsonPrimitive(src.get());
    }

    @Override
    public AtomicLong deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        if (json == null) {
            return null;
        }
        // A JSON number such as 42 becomes new AtomicLong(42). Only a Java null is caught above,
        // so a JSON null or a non-numeric element fails inside getAsLong.
        return new AtomicLong(json.getAsLong());
    }

}
