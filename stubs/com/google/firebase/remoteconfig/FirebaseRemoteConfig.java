/*
 * Getters read only what activate copied in from the last successful fetch.
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.FileReader;
import java.io.Reader;
import java.util.Properties;

/**
 * Stand-in for Firebase Remote Config (not served, its server unreachable), with the members the app
 * calls. fetch reads the published parameters from the properties file that the system property
 * remoteconfig.file names, and fails, as with no network, when that is unset or unreadable.
 */
public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig instance;

    private Properties fetched;
    private long fetchedAt;
    private Properties active = new Properties();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        if (fetched != null && System.currentTimeMillis() - fetchedAt < minimumFetchIntervalInSeconds * 1000) {
            return Tasks.forResult(null);
        }
        Properties published = new Properties();
        try (Reader reader = new FileReader(System.getProperty("remoteconfig.file"))) {
            published.load(reader);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
        fetched = published;
        fetchedAt = System.currentTimeMillis();
        return Tasks.forResult(null);
    }

    public Task<Boolean> activate() {
        if (fetched == null || fetched == active) {
            return Tasks.forResult(false);
        }
        active = fetched;
        return Tasks.forResult(true);
    }

    public boolean getBoolean(String key) {
        // Only "true", in any case, counts here; the library also takes values such as 1, yes or
        // on as true.
        return Boolean.parseBoolean(active.getProperty(key));
    }

    public String getString(String key) {
        return active.getProperty(key, "");
    }
}
