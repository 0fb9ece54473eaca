// Stand-in for Firebase In-App Messaging's message model: a modal message with one action.
package com.google.firebase.inappmessaging.model;

import java.util.Map;

public class ModalMessage extends InAppMessage {

    private final Action action;

    public ModalMessage(Text title, Text body, Action action, Map<String, String> data) {
        super(MessageType.MODAL, title, body, data);
        this.action = action;
    }

    public Action getAction() {
        return action;
    }
}
