/*
 * Gson deserializer that turns a JSON value into a Boolean and accepts both textual and numeric
 * flags from the server.
 */
package com.zentetor.api.common;

import android.text.TextUtils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class BooleanDeserializer implements JsonDeserializer<Boolean> {
    @Override
    public Boolean deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        String value = json.getAsString();
        // Only the exact strings "true" and "1" give true, and any other text, such as "True",
        // "yes" or "0", gives false.
        return TextUtils.equals(value, "true") || TextUtils.equals(value, "1");
    }
}
