// Stand-in for Firebase In-App Messaging's message model: the common part of every message.
package com.google.firebase.inappmessaging.model;

import java.util.Map;

public abstract class InAppMessage {

    private final MessageType messageType;
    private final Text title;
    private final Text body;
    private final Map<String, String> data;

    protected InAppMessage(MessageType messageType, Text title, Text body, Map<String, String> data) {
        this.messageType = messageType;
        this.title = title;
        this.body = body;
        this.data = data;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public Text getTitle() {
        return title;
    }

    public Text getBody() {
        return body;
    }

    public Map<String, String> getData() {
        return data;
    }
}
