/*
 * The base EventObject for study and series window events. Its source is typed as
 * AbstractSeriesWindow; subclasses name their event type and may also ask for delivery to the
 * source.
 */
package com.torvodor.viewer.container;

import java.util.EventObject;

/**
 * Event object for Study{@link StudyWindow} or Series{@link SeriesWindow} events.
 */
public abstract class SeriesWindowEvent extends EventObject
{
  public SeriesWindowEvent(AbstractSeriesWindow theSource)
  {
    super(theSource);
  }

  @Override
  public synchronized AbstractSeriesWindow getSource()
  {
    return (AbstractSeriesWindow) super.getSource();
  }

  public boolean deliverToSource()
  {
    return false;
  }

  protected abstract SeriesWindowEventType getEventType();

}
