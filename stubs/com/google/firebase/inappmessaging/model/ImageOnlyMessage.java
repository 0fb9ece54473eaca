// Stand-in for Firebase In-App Messaging's message model: an image-only message with one action.
package com.google.firebase.inappmessaging.model;

import java.util.Map;

public class ImageOnlyMessage extends InAppMessage {

    private final Action action;

    public ImageOnlyMessage(Text title, Text body, Action action, Map<String, String> data) {
        super(MessageType.IMAGE_ONLY, title, body, data);
        this.action = action;
    }

    public Action getAction() {
        return action;
    }
}
