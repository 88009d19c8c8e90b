/*
 * Gives the app typed reads of the default SharedPreferences. The three int modes fall back to
 * fixed defaults, and the activity map is parsed from JSON on every call, so a stored change shows
 * on the next read.
 */
package com.tools.netgel.blueway;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

/**
 * Reads the app's settings from the default SharedPreferences. The per-activity settings are one
 * JSON string, a map from DetectedActivity type to ActivityConfig.
 */
public class ActivityPreferences
{
    private final SharedPreferences preferences;

    public ActivityPreferences(Context context)
    {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public Integer getSoundMode() {
        return preferences.getInt("soundMode", 1);
    }

    public Integer getLogMode() {
        return preferences.getInt("logMode", 0);
    }

    public Integer getNotificationMode() {
        return preferences.getInt("notificationMode", 0);
    }

    /**
     * Returns null when no activity settings are stored.
     */
    public Map<Integer,ActivityConfig> getActivitiesRecognized()
    {
        String json = preferences.getString("activitiesRecognized", null);
        if (json == null)
            return null;
        // The TypeToken lets Gson turn the JSON object's string keys into Integer map keys; each
        // call builds a new map.
        return new Gson().fromJson(json, new TypeToken<Map<Integer,ActivityConfig>>(){}.getType());
    }
}
