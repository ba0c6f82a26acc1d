/*
 * Stand-in for the embedded speech package (see README): an event that calls its listeners with
 * (sender, arguments).
 */
package com.microsoft.cognitiveservices.speech.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

public final class EventHandlerImpl<T> {
    private final List<BiConsumer<Object, T>> listeners = new CopyOnWriteArrayList<>();

    public void addEventListener(BiConsumer<Object, T> listener) {
        listeners.add(listener);
    }

    public void fireEvent(Object sender, T args) {
        for (BiConsumer<Object, T> listener : listeners) {
            listener.accept(sender, args);
        }
    }
}
