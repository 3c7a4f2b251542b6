/*
 * Holds one Gson, built once in the static initializer and shared, that pretty-prints and leaves
 * HTML characters unescaped.
 */
package app.logging;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;

public class GsonHolder
{
    public static final Gson gson;

    static {
        gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
        new JsonParser();
    }

    public static Gson getGson() {
        return gson;
    }
}
