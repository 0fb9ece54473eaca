// Stand-in for Firebase In-App Messaging's message model: an action URL and its button.
package com.google.firebase.inappmessaging.model;

public class Action {

    private final String actionUrl;
    private final Button button;

    public Action(String actionUrl, Button button) {
        this.actionUrl = actionUrl;
        this.button = button;
    }

    public String getActionUrl() {
        return actionUrl;
    }

    public Button getButton() {
        return button;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Builds an action with no URL and no button. */
    public static class Builder {
        public Action build() {
            return new Action(null, null);
        }
    }
}
