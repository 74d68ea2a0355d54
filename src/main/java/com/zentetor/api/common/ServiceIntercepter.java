/*
 * OkHttp interceptor that unwraps the server's JSON envelope of Code, Type and value before
 * Retrofit converts the body. Responses that are not JSON pass through as they are. JSON bodies
 * are read, and their Code leads either to a thrown exception or to a new JSON object with a
 * success flag and, on success, the parsed value. That object goes back with the same content
 * type.
 */
package com.zentetor.api.common;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zentetor.api.exception.ExpiredLoginKeyException;
import com.zentetor.api.exception.InvalidLoginKeyException;
import com.zentetor.api.exception.ServiceException;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ServiceIntercepter implements Interceptor {

    public static final Gson gson = new Gson();
    public static final JsonParser parser = new JsonParser();

    @Override
    public Response intercept(Chain chain) throws IOException {

        Response response = chain.proceed(chain.request());

        // 서버가 Json형식이 아닌 값으로 응답시에는 Parsing을 하지 않는다.
        MediaType contentType = response.body().contentType();
        // Only a subtype of exactly "json" counts, so application/json is unwrapped but a subtype
        // such as "problem+json" passes through unchanged.
        if (contentType == null || !TextUtils.equals(contentType.subtype(), "json"))
            return response.newBuilder().body(response.body()).build();

        // string() consumes the body stream, which is why the response is rebuilt with a fresh
        // body at the end.
        String json = response.body().string();
        RawResponse raw = gson.fromJson(json, RawResponse.class);
        String result = null;

        // Codes -3, -2 and -1 throw ServiceException types, 0 gives success false with the server
        // message, 1 gives success true, and any other code throws an IOException carrying value.
        switch (raw.Code) {
            case -3:
                throw new ExpiredLoginKeyException(raw.value);
            case -2:
                throw new InvalidLoginKeyException(raw.value);
            case -1:
                throw new ServiceException(raw.value);
            case 0: {
                JsonObject message = new JsonObject();
                message.addProperty("success", false);
                message.addProperty("message", raw.value);
                result = gson.toJson(message);
                break;
            }
            case 1: {
                JsonObject message = new JsonObject();
                message.addProperty("success", true);
                // value is parsed as JSON only when longer than two characters, so "", "[]" or
                // "{}" leave the value property out entirely.
                if (raw.value != null && raw.value.length() > 2)
                    message.add("value", parser.parse(raw.value));
                result = gson.toJson(message);
                break;
            }
            default: {
                throw new IOException(raw.value);
            }

        }

        // result is non-null here, since every branch that does not set it throws.
        return response.newBuilder()
                .body(ResponseBody.create(response.body().contentType(), result))
                .build();
    }


    /**
     * Gson fills these fields by their exact names, so they must match the keys of the envelope
     * JSON.
     */
    class RawResponse {
        public int Code;
        public String Type;
        public String value;
    }
}
