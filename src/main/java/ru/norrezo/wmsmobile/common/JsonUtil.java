/*
 * Converts objects to and from JSON with Gson, producing pretty-printed text with CRLF line
 * endings.
 */
package ru.norrezo.wmsmobile.common;

import com.google.gson.GsonBuilder;

public class JsonUtil {
    public static String toJson(Object obj) {
        String resultJson = new GsonBuilder().setPrettyPrinting().create().toJson(obj);
        if (!resultJson.contains("\r\n")) {
            // Each LF becomes CRLF only when the text has no CRLF yet; otherwise existing pairs
            // would gain a second CR.
            resultJson = resultJson.replaceAll("\n", "\r\n");
        }
        return resultJson;
    }

    public static <T> T fromJson(String json, Class<T> type) {
        // Null input is treated as empty text. Stripping line breaks is harmless because raw
        // breaks in valid JSON occur only between tokens.
        if (json == null) json = "";
        json = json.replaceAll("(\r\n|\n\r|\r|\n)", "");
        return new GsonBuilder().setPrettyPrinting().create().fromJson(json, type);
    }
}
