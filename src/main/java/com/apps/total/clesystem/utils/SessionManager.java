/*
 * Keeps the logged-in courier in the private preferences file "CleSystemSession".
 * createLoginSession writes the login flag and seven profile strings in one edit. getUserDetails
 * reads those seven keys back, and checkLogin starts LoginActivity while the flag is unset. A
 * separate IsPlayStore flag has its own getter and setter. Every instance opens the same file by
 * name, so a session written through one instance is seen by the others.
 */
package com.apps.total.clesystem.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.apps.total.clesystem.activity.LoginActivity;

import java.util.HashMap;

/**
 * The logged-in courier, kept in SharedPreferences.
 */
public class SessionManager {
    private static final String PREF_NAME = "CleSystemSession";
    private static final String IS_LOGIN = "IsLoggedIn";
    private static final String IS_PLAYSTORE = "IsPlayStore";

    public static final String KEY_UUID = "uuid";
    public static final String KEY_UID = "uid";
    public static final String KEY_NAME = "name";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_FULLNAME = "fullname";
    public static final String KEY_TITLE = "title";
    public static final String KEY_IMG = "img";

    private final Context context;
    private final SharedPreferences pref;

    public SessionManager(Context context) {
        this.context = context;
        this.pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void createLoginSession(String uuid, String uid, String name, String email, String fullname,
                                   String title, String img) {
        // One editor commits all eight values together; apply() updates the in-memory preferences
        // at once and writes to disk in the background.
        pref.edit()
                .putBoolean(IS_LOGIN, true)
                .putString(KEY_UUID, uuid)
                .putString(KEY_UID, uid)
                .putString(KEY_NAME, name)
                .putString(KEY_EMAIL, email)
                .putString(KEY_FULLNAME, fullname)
                .putString(KEY_TITLE, title)
                .putString(KEY_IMG, img)
                .apply();
    }

    public HashMap<String, String> getUserDetails() {
        HashMap<String, String> user = new HashMap<>();
        // Keys that were never stored map to null instead of being left out, so the map always
        // holds these seven keys.
        for (String key : new String[]{KEY_UUID, KEY_UID, KEY_NAME, KEY_EMAIL, KEY_FULLNAME, KEY_TITLE, KEY_IMG}) {
            user.put(key, pref.getString(key, null));
        }
        return user;
    }

    public boolean isLoggedIn() {
        return pref.getBoolean(IS_LOGIN, false);
    }

    public boolean isPlayStore() {
        return pref.getBoolean(IS_PLAYSTORE, false);
    }

    public void setPlayStore(boolean playStore) {
        pref.edit().putBoolean(IS_PLAYSTORE, playStore).apply();
    }

    /**
     * Sends a user with no session to the login screen.
     */
    public void checkLogin() {
        // Nothing in this class clears IS_LOGIN, so once createLoginSession has run this check
        // passes from then on.
        if (!isLoggedIn()) {
            Intent i = new Intent(context, LoginActivity.class);
            // NEW_TASK lets the call work when context is not an Activity, such as the application
            // context; CLEAR_TOP drops activities above an existing LoginActivity.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }
}
