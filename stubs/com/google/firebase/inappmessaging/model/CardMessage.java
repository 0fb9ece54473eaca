// Stand-in for Firebase In-App Messaging's message model: a card with a primary and a secondary action.
package com.google.firebase.inappmessaging.model;

import java.util.Map;

public class CardMessage extends InAppMessage {

    private final Action primaryAction;
    private final Action secondaryAction;

    public CardMessage(Text title, Text body, Action primaryAction, Action secondaryAction, Map<String, String> data) {
        super(MessageType.CARD, title, body, data);
        this.primaryAction = primaryAction;
        this.secondaryAction = secondaryAction;
    }

    public Action getPrimaryAction() {
        return primaryAction;
    }

    public Action getSecondaryAction() {
        return secondaryAction;
    }
}
