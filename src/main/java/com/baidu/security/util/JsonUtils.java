/*
 * Reads single values from org.json objects, swallowing errors and falling back to an empty
 * string, an empty array or null.
 */
package com.baidu.security.util;

import com.wangsu.muf.plugin.ModuleAnnotation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class JsonUtils {

    /**
     * get the value for key as a string, empty if missing
     */
    public static String getJsonString(JSONObject appInfo, String key) {
        String value = "";
        try {
            // Other types are converted, e.g. 5 becomes "5" and JSONObject.NULL becomes "null"; a
            // missing key throws and leaves "".
            value = String.valueOf(appInfo.get(key));
        } catch (Exception e) {
            FileUtils.logException(e);
        }
        return value;
    }

    /**
     * get the jsonarray for key, empty if missing
     */
    public static JSONArray getJsonArray(JSONObject appInfo, String key) {
        JSONArray value = new JSONArray();
        try {
            // A value that exists but is not an array also throws and leaves the new empty array.
            value = appInfo.getJSONArray(key);
        } catch (Exception e) {
            FileUtils.logException(e);
        }
        return value;
    }

    /**
     * 从json串中获取key对应的值
     */
    public static Object getJsonValue(String jsonStr, String key) {
        try {
            JSONObject json = new JSONObject(jsonStr);
            // opt gives null for a missing key, the same result as unparseable input.
            return json.opt(key);
        } catch (JSONException e) {
            FileUtils.logException(e);
        }
        return null;
    }
}
