// Stand-in for the OneSignal push service SDK, which runs on Firebase and Play services and can't
// run here. It keeps what the app hands it and makes no network call: with no service behind it,
// the device is never subscribed and no notification is ever opened.
package com.onesignal;

import android.content.Context;

public class OneSignal {
    private static Context appContext;
    private static String appId;
    private static String externalUserId;
    private static boolean pushDisabled;
    private static OSNotificationOpenedHandler notificationOpenedHandler;

    public interface OSNotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenedResult result);
    }

    public static void initWithContext(Context context) {
        appContext = context.getApplicationContext();
    }

    public static void setAppId(String newAppId) {
        appId = newAppId;
    }

    /** Null until initWithContext, as the SDK answers before it is ready. */
    public static OSDeviceState getDeviceState() {
        return appContext == null ? null : new OSDeviceState(pushDisabled);
    }

    public static void setNotificationOpenedHandler(OSNotificationOpenedHandler handler) {
        notificationOpenedHandler = handler;
    }

    public static void setExternalUserId(String userId) {
        externalUserId = userId;
    }

    public static void disablePush(boolean disable) {
        pushDisabled = disable;
    }

    /** There is no push service to ask the user for: nothing is shown. */
    public static void promptForPushNotifications() {
    }
}
