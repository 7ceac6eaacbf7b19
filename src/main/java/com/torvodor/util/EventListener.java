package com.torvodor.util;

/**
 * A listener for events of type E, registered with an EventNotifier.
 *
 * @param <E> the type of the events.
 */
public interface EventListener<E> extends java.util.EventListener
{
    /**
     * Handles an event the notifier sends.
     */
    void handleEvent(E theEvent);
}
