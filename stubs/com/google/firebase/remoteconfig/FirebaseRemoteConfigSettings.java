// Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings: the fetch settings
// of the remote config stand-in.
package com.google.firebase.remoteconfig;

/**
 * Minimum fetch interval, made through {@link Builder}.
 */
public class FirebaseRemoteConfigSettings {

    private final long mMinimumFetchIntervalInSeconds;

    private FirebaseRemoteConfigSettings(Builder builder) {
        mMinimumFetchIntervalInSeconds = builder.mMinimumFetchIntervalInSeconds;
    }

    public long getMinimumFetchIntervalInSeconds() {
        return mMinimumFetchIntervalInSeconds;
    }

    /**
     * Builder with the library's default: 12 h minimum fetch interval.
     */
    public static class Builder {

        private long mMinimumFetchIntervalInSeconds = 12 * 60 * 60;

        public Builder setMinimumFetchIntervalInSeconds(long seconds) {
            mMinimumFetchIntervalInSeconds = seconds;
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings(this);
        }
    }
}
