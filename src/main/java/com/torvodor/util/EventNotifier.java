package com.torvodor.util;

/**
 * Sends events of type E to its registered EventListeners.
 *
 * @param <E> the type of the events.
 */
public interface EventNotifier<E>
{
    void addListener(EventListener<E> theEventListener);

    void removeListener(EventListener<E> theEventListener);

    /**
     * Sends the event to each registered listener.
     */
    void notifyListeners(E theEvent);
}
