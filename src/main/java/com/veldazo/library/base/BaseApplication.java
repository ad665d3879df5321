/*
 * Application subclass that exposes itself through a static getInstance. It keeps the login token
 * and user id in the private "user" SharedPreferences.
 */
package com.veldazo.library.base;

import android.app.Application;
import android.content.SharedPreferences;

import com.wangsu.muf.plugin.ModuleAnnotation;

/**
 * 应用基类，保存登录令牌和用户 id
 */
@ModuleAnnotation("library")
public class BaseApplication extends Application {
    private static final String PREFS_USER = "user";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_USER_ID = "userId";

    /**
     * Set in onCreate, so getInstance returns null before the application has been created.
     */
    private static BaseApplication instance;

    public static BaseApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    private SharedPreferences userPrefs() {
        return getSharedPreferences(PREFS_USER, MODE_PRIVATE);
    }

    public String getToken() {
        // Returns an empty string when no token has been saved.
        return userPrefs().getString(KEY_TOKEN, "");
    }

    public void setToken(String token) {
        userPrefs().edit().putString(KEY_TOKEN, token).apply();
    }

    public void setUserId(String userId) {
        userPrefs().edit().putString(KEY_USER_ID, userId).apply();
    }
}
