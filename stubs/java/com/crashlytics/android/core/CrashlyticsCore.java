// Stand-in for Crashlytics (not served): crash reporting core; a plain stand-in that reports
// nothing.
package com.crashlytics.android.core;

/**
 * Settings of the crash reporter; there is nothing to set, as nothing is reported.
 */
public class CrashlyticsCore {

    public static class Builder {

        /** Accepted; reporting is always off here. */
        public Builder disabled(boolean isDisabled) {
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore();
        }
    }
}
