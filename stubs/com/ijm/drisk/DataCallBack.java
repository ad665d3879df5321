/*
 * Stand-in for the callback interface of IJiaMi's native risk engine (a JNI library that cannot be had).
 */
package com.ijm.drisk;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

public interface DataCallBack {
    void callback(Context context, int type, JSONObject data);

    void callbackForVirus(Context context, int type, JSONArray data);

    void callbackSpeed(float speed);

    void callbackXp(boolean isHook);

    void connect(String host, int port);
}
