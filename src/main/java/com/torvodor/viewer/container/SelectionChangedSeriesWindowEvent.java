/*
 * An event that reports a change of the selected series window. It carries the old and new
 * selections and, optionally, the mouse event type that caused the change. The event is classed as
 * SelectedWindowChangedEvent and, unlike the base default, also asks to be delivered to its
 * source.
 */
package com.torvodor.viewer.container;

import org.apache.log4j.Logger;

/**
 * Event object for image{@link ImageWindow} selection changed events.
 */
public class SelectionChangedSeriesWindowEvent extends SeriesWindowEvent
{
    private static Logger m_logger = 
        Logger.getLogger(SelectionChangedSeriesWindowEvent.class);
    
    private final AbstractSeriesWindow itsOldSelection;
    private final AbstractSeriesWindow itsNewSelection;
    private SelectedPanel.EventType itsSouceEventType;
    
    public SelectionChangedSeriesWindowEvent(AbstractSeriesWindow theOldSelection,
                                            AbstractSeriesWindow theNewSelection, 
                                            SelectedPanel.EventType theSouceEventType)
      throws IllegalArgumentException
    {
      // The source is the old selection, or the new one when there was none. Because EventObject
      // rejects a null source, passing null for both throws IllegalArgumentException.
      super(theOldSelection == null? theNewSelection : theOldSelection);
      itsOldSelection = theOldSelection;
      itsNewSelection = theNewSelection;
      itsSouceEventType = theSouceEventType;
    }  
    
  public SelectionChangedSeriesWindowEvent(AbstractSeriesWindow theOldSelection,
                                            AbstractSeriesWindow theNewSelection)
      throws IllegalArgumentException
    {
      // Leaves the source event type null, so isMouseHoverSouceEventType() reports false for
      // events built this way.
      this(theOldSelection, theNewSelection, null);
    }  

    
    @Override
    public boolean deliverToSource() {
      // Returning true means the source window also receives this event.
      return true;
    }
    
    @Override
    protected SeriesWindowEventType getEventType() {
      return SeriesWindowEventType.SelectedWindowChangedEvent;
    }

    @Override
    public synchronized AbstractSeriesWindow getSource() 
    {
        return super.getSource();
    }

    /**
     * Returns the new {@link ImageWindow}.
     * @return the image window associated with this event.
     */
    final public AbstractSeriesWindow getNewSelection() {
        return itsNewSelection;
    }

    /**
     * Returns the old {@link ImageWindow}.
     * @return the image window associated with this event.
     */
    final public AbstractSeriesWindow getOldSelection() {
        return itsOldSelection;
    }
    
    public SelectedPanel.EventType getSouceEventType() {
      return itsSouceEventType;
    }
    
    public boolean isMouseHoverSouceEventType() {
      // True only for MOUSE_ENTERED and MOUSE_EXITED; press, release and null all give false.
      return itsSouceEventType != null && 
             (itsSouceEventType == SelectedPanel.EventType.MOUSE_ENTERED || 
              itsSouceEventType == SelectedPanel.EventType.MOUSE_EXITED);
    }
    
}
