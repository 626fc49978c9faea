/*
 * Keeps the signed-in user's id, authorization header value, token, email and two Person profiles
 * in one private SharedPreferences file, with the profiles stored as Gson JSON strings. Each
 * instance reads and writes the same file, so values set through one instance are seen through any
 * other.
 */
package com.prirero.mouthcam;

import android.content.Context;
import android.content.SharedPreferences;

import com.prirero.mouthcam.db.Person;
import com.google.gson.Gson;

/**
 * The signed-in session, kept in SharedPreferences; profiles are stored as JSON.
 */
public class SessionManager {
    private static final String PREFS_NAME = "mouthcam_session";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_AUTHORIZATION = "authorization";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_MAIN_PROFILE = "main_profile";
    private static final String KEY_SELECTED_PROFILE = "selected_profile";

    private final SharedPreferences preferences;
    private final Gson gson = new Gson();

    private SessionManager(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Builds a new manager on every call; all state lives in the preferences file rather than in
     * the object.
     */
    public static SessionManager getInstance(Context context) {
        return new SessionManager(context);
    }

    /**
     * -1 means no user id has been stored yet; checkStorageAvailable sends it as it is.
     */
    public int getUserID() {
        return preferences.getInt(KEY_USER_ID, -1);
    }

    /**
     * apply() changes the in-memory value at once and writes to disk in the background, so a read
     * right after sees the new id.
     */
    public void setUserID(int userID) {
        preferences.edit().putInt(KEY_USER_ID, userID).apply();
    }

    public String getAuthorization() {
        return preferences.getString(KEY_AUTHORIZATION, "");
    }

    public void setAuthorization(String authorization) {
        preferences.edit().putString(KEY_AUTHORIZATION, authorization).apply();
    }

    public void setToken(String token) {
        preferences.edit().putString(KEY_TOKEN, token).apply();
    }

    public void setEmail(String email) {
        preferences.edit().putString(KEY_EMAIL, email).apply();
    }

    /**
     * Gson returns null for the null default, so this gives null until a profile is set; setting
     * null stores the JSON text null, which also reads back as null.
     */
    public Person getMain_Profile() {
        return gson.fromJson(preferences.getString(KEY_MAIN_PROFILE, null), Person.class);
    }

    public void setMainProfile(Person person) {
        preferences.edit().putString(KEY_MAIN_PROFILE, gson.toJson(person)).apply();
    }

    public Person getSelected_Profile() {
        return gson.fromJson(preferences.getString(KEY_SELECTED_PROFILE, null), Person.class);
    }

    public void setSelectedProfile(Person person) {
        preferences.edit().putString(KEY_SELECTED_PROFILE, gson.toJson(person)).apply();
    }
}
