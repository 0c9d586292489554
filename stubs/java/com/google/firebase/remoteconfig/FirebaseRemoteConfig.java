// Stand-in for Firebase Remote Config, which is not served here. No values are fetched from a
// Firebase project, so every key is a key with no value and gives "", as the real one does without defaults.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfig {

    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    public String getString(String key) {
        return "";
    }
}
