// Stand-in for Firebase Analytics: writes each event and screen it is given to the log.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
    private static final String LOG_TAG = "FirebaseAnalytics";
    private static final FirebaseAnalytics instance = new FirebaseAnalytics();

    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }

    /**
     * Unlike the library, which sends events to Firebase, this stub only writes them to the log.
     */
    public void logEvent(String name, Bundle params) {
        StringBuilder event = new StringBuilder("event " + name);
        if (params != null)
            for (String key : params.keySet())
                event.append(' ').append(key).append('=').append(params.get(key));
        Log.i(LOG_TAG, event.toString());
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        Log.i(LOG_TAG, "screen " + screenName);
    }
}
