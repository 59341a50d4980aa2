// Stand-in for OneSignal's device state: with no push service, the device isn't subscribed and has
// no user id or push token.
package com.onesignal;

public class OSDeviceState {
    private final boolean pushDisabled;

    OSDeviceState(boolean pushDisabled) {
        this.pushDisabled = pushDisabled;
    }

    public boolean isSubscribed() {
        return false;
    }

    public String getUserId() {
        return null;
    }

    public String getPushToken() {
        return null;
    }

    /**
     * Always false here, unlike OneSignal, which reports the system's notification setting.
     */
    public boolean areNotificationsEnabled() {
        return false;
    }

    public boolean isPushDisabled() {
        return pushDisabled;
    }
}
