// Stand-in for Firebase In-App Messaging's message model: a banner message with one action.
package com.google.firebase.inappmessaging.model;

import java.util.Map;

public class BannerMessage extends InAppMessage {

    private final Action action;

    public BannerMessage(Text title, Text body, Action action, Map<String, String> data) {
        super(MessageType.BANNER, title, body, data);
        this.action = action;
    }

    public Action getAction() {
        return action;
    }
}
