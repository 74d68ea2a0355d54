/*
 * Gson deserializer that parses a server date string into a java.util.Date. It picks one of five
 * patterns by the string's length and returns null when no pattern fits or parsing fails.
 */
package com.zentetor.api.common;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateDeserializer implements JsonDeserializer<Date> {
    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        String value = json.getAsString();

        // 문자열 길이로 날짜 형식을 판별한다.
        int len = value.length();
        SimpleDateFormat df = null;
        // A length of 23 means date, 'T', time and three millisecond digits, while 19 is the same
        // without the ".SSS" part.
        if (len == 23) {
            df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        } else if (len == 19) {
            df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        } else if (len == 16) {
            // Index 10 is the character right after the ten-character date, so a 16-character
            // value with 'T' or a space there picks the matching minute-precision pattern.
            char ch = value.charAt(10);
            if (ch == 'T') df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
            else df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        } else if (len == 10) {
            df = new SimpleDateFormat("yyyy-MM-dd");
        }

        // Any length other than 23, 19, 16 or 10 becomes null rather than an exception, so callers
        // must expect null dates.
        if (df == null) return null;
        try {
            // No time zone is set on the format, so the text is read in the device's default zone.
            return df.parse(value);
        } catch (ParseException e) {
            return null;
        }
    }
}
