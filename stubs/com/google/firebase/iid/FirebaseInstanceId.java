package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for Firebase's FirebaseInstanceId, which no reachable registry serves: the token is made
 * once for this install and kept in the app's preferences.
 */
public class FirebaseInstanceId {
    private final SharedPreferences preferences =
            ActivityThread.currentApplication().getSharedPreferences("firebase_iid", Context.MODE_PRIVATE);

    public static FirebaseInstanceId getInstance() {
        return new FirebaseInstanceId();
    }

    /**
     * Never null here, unlike Firebase, which may give null.
     */
    public String getToken() {
        String token = preferences.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            preferences.edit().putString("token", token).apply();
        }
        return token;
    }
}
