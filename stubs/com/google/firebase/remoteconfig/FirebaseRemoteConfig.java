// Replacement for Firebase Remote Config: the published values are key=value lines in the file
// that the system property remoteconfig.file names.
package com.google.firebase.remoteconfig;

import android.util.Log;

import com.google.android.gms.tasks.Task;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();
    private Properties active = new Properties();

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    public void setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
    }

    /**
     * Reads the published values and makes them the active ones. A missing or unreadable file
     * leaves the active values as they were; the task completes either way.
     */
    public Task<Boolean> fetchAndActivate() {
        Properties fetched = new Properties();
        try (Reader reader = new FileReader(System.getProperty("remoteconfig.file", ""))) {
            fetched.load(reader);
            active = fetched;
        } catch (IOException | IllegalArgumentException e) {
            Log.e("FirebaseRemoteConfig", "fetch failed: " + e);
        }
        return new Task<>();
    }

    public String getString(String key) {
        return active.getProperty(key, "");
    }
}
