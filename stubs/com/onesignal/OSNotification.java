// Stand-in for a OneSignal notification: its title, launch URL and the campus's additional data.
package com.onesignal;

import org.json.JSONObject;

public class OSNotification {
    private final String title;
    private final String launchURL;
    private final JSONObject additionalData;

    public OSNotification(String title, String launchURL, JSONObject additionalData) {
        this.title = title;
        this.launchURL = launchURL;
        this.additionalData = additionalData;
    }

    public JSONObject getAdditionalData() {
        return additionalData;
    }

    public String getTitle() {
        return title;
    }

    public String getLaunchURL() {
        return launchURL;
    }
}
