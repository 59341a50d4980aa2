// Stand-in for the action the user took on a OneSignal notification: a plain open or a button.
package com.onesignal;

public class OSNotificationAction {
    public enum ActionType { Opened, ActionTaken }

    private final ActionType type;
    private final String actionId;

    public OSNotificationAction(ActionType type, String actionId) {
        this.type = type;
        this.actionId = actionId;
    }

    public String getActionId() {
        return actionId;
    }

    public ActionType getType() {
        return type;
    }
}
