/*
 * Reads values from org.json objects with a caller-supplied fallback, either directly by key or
 * after descending into a named child object. Each getter returns the fallback instead of throwing
 * when the child or key is missing or the value cannot be converted.
 */
package de.norlalin.htd.android.lib.util;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    public static String getNestedString(JSONObject json, String obj, String key, String standard){
        String ret = standard;
        try {
            ret = json.getJSONObject(obj).getString(key);
            // A JSON null can come back as the text "null". Like a literal "null" string, it is
            // replaced by the fallback.
            if(ret.compareTo("null") == 0){
                ret = standard;
            }
        } catch(JSONException e){
            ret = standard;
        }
        return ret;
    }

    public static long getNestedLong(JSONObject json, String obj, String key, long standard){
        long ret = standard;
        try {
            // getLong and getInt also accept numeric strings and truncate fractions, so 3.9 gives
            // 3. A JSON null or non-numeric text throws and yields the fallback.
            ret = json.getJSONObject(obj).getLong(key);
        } catch(JSONException e){
            ret = standard;
        }
        return ret;
    }

    public static int getNestedInt(JSONObject json, String obj, String key, int standard){
        int ret = standard;
        try {
            ret = json.getJSONObject(obj).getInt(key);
        } catch(JSONException e){
            ret = standard;
        }
        return ret;
    }


    public static String getString(JSONObject json, String key, String standard){
        String ret = standard;
        try {
            ret = json.getString(key);
            if(ret.compareTo("null") == 0){
                ret = standard;
            }
        } catch(JSONException e){
            ret = standard;
        }
        return ret;
    }

    public static long getLong(JSONObject json, String key, long standard){
        long ret = standard;
        try {
            ret = json.getLong(key);
        } catch(JSONException e){
            ret = standard;
        }
        return ret;
    }

    public static int getInt(JSONObject json, String key, int standard){
        int ret = standard;
        try {
            ret = json.getInt(key);
        } catch(JSONException e){
            ret = standard;
        }
        return ret;
    }


}
