/*
 * Moves an EventHandler between Intents by storing its Class and a state Bundle as extras, and
 * rebuilds a live instance from an Intent by reflection before events are forwarded to it.
 */
package com.melnovio.common.app;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class EventIntentUtil {

    public static void forwardEventHandler(@Nullable Intent origin, @Nullable Intent target) {
        if (origin == null || target == null) {
            return;
        }
        // The Class object travels as a Serializable extra; a value of another type under this key
        // fails the cast here.
        Class<? extends EventHandler> eventHandlerClazz = (Class<? extends EventHandler>) origin.getSerializableExtra(EventHandler.HANDLER_KEY);
        if (eventHandlerClazz != null) {
            attachEventHandler(target, eventHandlerClazz, origin.getBundleExtra(EventHandler.BUNDLE_KEY));
        }
    }

    public static void dispatchEvent(EventHandler eventHandler, String name, int state) {
        if (eventHandler != null) {
            eventHandler.onEvent(name, state);
        }
    }

    @Nullable
    public static EventHandler readEventHandler(@Nullable Intent intent) {
        if (intent == null) {
            return null;
        }
        try {
            Class<? extends EventHandler> eventHandlerClazz = (Class<? extends EventHandler>) intent.getSerializableExtra(EventHandler.HANDLER_KEY);
            if (eventHandlerClazz != null) {
                // newInstance needs an accessible no-argument constructor; any failure here or in
                // loadBundle is swallowed and yields null.
                EventHandler eventHandler = eventHandlerClazz.newInstance();
                // Receives null when the Intent carries no bundle extra.
                eventHandler.loadBundle(intent.getBundleExtra(EventHandler.BUNDLE_KEY));
                return eventHandler;
            }
        } catch (Throwable e) {
        }
        return null;
    }

    public static void attachEventHandler(@NonNull Intent intent,
                                          Class<? extends EventHandler> eventClass,
                                          Bundle bundle) {
        intent.putExtra(EventHandler.BUNDLE_KEY, bundle);
        intent.putExtra(EventHandler.HANDLER_KEY, eventClass);
    }
}
