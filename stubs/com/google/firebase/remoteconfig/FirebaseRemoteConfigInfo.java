// Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfigInfo: the state that
// FirebaseRemoteConfig.getInfo() reports.
package com.google.firebase.remoteconfig;

/**
 * Holds the config settings in force.
 */
public class FirebaseRemoteConfigInfo {

    private final FirebaseRemoteConfigSettings mConfigSettings;

    FirebaseRemoteConfigInfo(FirebaseRemoteConfigSettings configSettings) {
        mConfigSettings = configSettings;
    }

    public FirebaseRemoteConfigSettings getConfigSettings() {
        return mConfigSettings;
    }
}
