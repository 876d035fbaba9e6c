/*
 * Wraps one shared Gson instance to convert between JSON text and objects, and returns null
 * instead of throwing when conversion fails.
 */
package app.media;

import com.google.gson.Gson;

public final class GsonUtils {
    private static final Gson gson = new Gson();

    public static <T> T fromJson(String json, Class<T> clazz) {
        T ret = null;
        try {
            ret = gson.fromJson(json, clazz);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Returning from finally gives null after any caught exception, because ret still
            // holds its initial value.
            return ret;
        }
    }

    public static String toJson(Object src) {
        String ret = null;
        try {
            ret = gson.toJson(src);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            return ret;
        }
    }
}
