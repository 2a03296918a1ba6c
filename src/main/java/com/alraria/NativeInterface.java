/*
 * Connects Firebase Analytics and Remote Config to the host activity. init registers a create
 * callback that gets the analytics instance, sets a 5-second fetch timeout, then fetches and
 * activates remote values, setting fetchingCompleted when that task ends. report, setScreenView
 * and getString read the static analytics and remoteConfig fields, so they rely on that create
 * callback having run first.
 */
package com.alraria;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

public class NativeInterface {
    protected static FirebaseAnalytics analytics;
    protected static FirebaseRemoteConfig remoteConfig;

    protected static final String LOG_TAG = "creport";

    /**
     * This is set to true, when FirebaseRemoteConfig data fetch is completed
     */
    public static boolean fetchingCompleted;

    public static void init() {
        com.april.NativeInterface.aprilActivity.registerOnCreate(bundle -> {
            analytics = FirebaseAnalytics.getInstance(com.april.NativeInterface.activity);
            remoteConfig = FirebaseRemoteConfig.getInstance();
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setFetchTimeoutInSeconds(5)
                    .build();
            remoteConfig.setConfigSettingsAsync(configSettings);
            remoteConfig.fetchAndActivate()
                    .addOnCompleteListener(com.april.NativeInterface.activity, task -> {
                        // This runs when the task finishes, whether the fetch succeeded or failed,
                        // so the flag marks the end of the attempt and not that fresh values
                        // arrived.
                        fetchingCompleted = true;
                    });
            return null;
        });
    }

    /**
     * Sends event report to Firebase Analytics.
     *
     * @param eventName Name of the event
     */
    public static void report(String eventName) {
        analytics.logEvent(eventName, null);
    }

    /**
     * Name and value arrays are paired by index, so each value array must be at least as long as
     * its name array; params holds both kinds under their names.
     */
    public static void report(
            String eventName,
            String[] stringParamName,
            String[] stringParamValue,
            String[] intParamName,
            int[] intParamValue
    ) {
        Bundle params = new Bundle();
        for (int i = 0; i < stringParamName.length; i++)
            params.putString(stringParamName[i], stringParamValue[i]);
        for (int i = 0; i < intParamName.length; i++)
            params.putInt(intParamName[i], intParamValue[i]);
        analytics.logEvent(eventName, params);
    }

    public static void setScreenView(final String name) {
        // The call is posted to the activity's UI thread, so this method may be called from other
        // threads.
        com.april.NativeInterface.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                analytics.setCurrentScreen(com.april.NativeInterface.activity, name, null);
            }
        });
    }

    public static String getString(String name) {
        return remoteConfig.getString(name);
    }
}
