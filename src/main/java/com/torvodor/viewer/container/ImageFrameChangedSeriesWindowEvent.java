/*
 * Event a 2D series window sends when its displayed frame changes, carrying a delta and the newly
 * shown element. Both values are fixed when the event is built and exposed through getters.
 */
package com.torvodor.viewer.container;

import com.torvodor.viewer.model.ImageSetElement;

import org.apache.log4j.Logger;

public class ImageFrameChangedSeriesWindowEvent extends SeriesWindowEvent {
	private static Logger m_logger = Logger.getLogger(ImageFrameChangedSeriesWindowEvent.class);
    final private int itsDeltaChange;

    public int getDeltaChange() {
    	return itsDeltaChange;
    }
    final private ImageSetElement itsImageFrameCollectionElement;

    public ImageFrameChangedSeriesWindowEvent(AbstractSeries2DWindow theSource, int theDeltaChange, ImageSetElement theNewFrame){
    	super(theSource);
    	// The delta is stored as given, with no range or sign check.
    	itsDeltaChange = theDeltaChange;
    	itsImageFrameCollectionElement = theNewFrame;
    }

    /**
     * Tells listeners to treat this event as an ImageChangedEvent.
     */
    protected SeriesWindowEventType getEventType(){
        return SeriesWindowEventType.ImageChangedEvent;
    }

    public ImageSetElement getImageFrameCollectionElement(){
    	return itsImageFrameCollectionElement;
    }
}
