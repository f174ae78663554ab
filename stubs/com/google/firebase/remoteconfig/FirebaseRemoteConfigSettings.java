// Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings: the fetch settings
// of the remote config stand-in.
package com.google.firebase.remoteconfig;

/**
 * Fetch timeout and minimum fetch interval, made through {@link Builder}.
 */
public class FirebaseRemoteConfigSettings {

    private final long mFetchTimeoutInSeconds;
    private final long mMinimumFetchIntervalInSeconds;

    private FirebaseRemoteConfigSettings(Builder builder) {
        mFetchTimeoutInSeconds = builder.mFetchTimeoutInSeconds;
        mMinimumFetchIntervalInSeconds = builder.mMinimumFetchIntervalInSeconds;
    }

    public long getFetchTimeoutInSeconds() {
        return mFetchTimeoutInSeconds;
    }

    /**
     * Builder with the library's defaults: 60 s timeout, 12 h minimum fetch interval.
     */
    public static class Builder {

        private long mFetchTimeoutInSeconds = 60;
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
