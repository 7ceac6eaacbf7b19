package com.torvodor.viewer.container;

/**
 * Typesafe enum for series window event types
 */
public enum SeriesWindowEventType {
    /**
     * Returned by each event's getEventType.
     */
    ImageChangedEvent, 
    ImagePositionEvent, 
    PSChangedEvent, 
    SelectedWindowChangedEvent,
    ImageSetChanged,
    ZoomChangedEvent,
    ResetManualLinkEvent
}
