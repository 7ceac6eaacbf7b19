/*
 * Keeps a list of listeners for series window events and delivers each event to them on the Swing
 * event thread. Adding and removing listeners is synchronized on the manager. notifyListeners
 * copies the list under that lock and then walks the copy inside a Runnable handed to
 * SwingInvoker, so listeners can register or unregister while a dispatch is pending. dispose
 * empties the list, and finalize calls dispose if listeners are still present.
 */
package com.torvodor.viewer.container;

import com.torvodor.util.EventListener;
import com.torvodor.util.EventNotifier;
import com.torvodor.viewer.util.SwingInvoker;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class SeriesWindowEventManager implements EventNotifier<SeriesWindowEvent> {
	
	private static Logger m_logger = Logger.getLogger(SeriesWindowEventManager.class);

	/**
	 * Typed ArrayList whose clone returns its own type, which gives notifyListeners a shallow
	 * snapshot without an unchecked cast.
	 */
	private static class SeriesWindowEventListenerList extends ArrayList<EventListener<SeriesWindowEvent>> {

		private static final long serialVersionUID = -7988501569596928662L;

		public SeriesWindowEventListenerList() {
		}

		@Override
		public SeriesWindowEventListenerList clone() {
			return (SeriesWindowEventListenerList) super.clone();
		}
	}

	public synchronized void dispose() {
		// Only a non-empty list is cleared and set to null; an empty list is kept as it is.
		if (itsListeners != null && itsListeners.size() > 0) {
			m_logger.warn("dispose called with listeners still registered");
			itsListeners.clear();
			itsListeners = null;
		}
	}

	@Override
	public void finalize() throws Throwable {
		synchronized (this) {
			if (itsListeners != null && itsListeners.size() > 0) {
				m_logger.warn("finalize() has detected without dispose() not being called; incorrect design pattern");
				dispose();
			}
		}
		super.finalize();
	}

	private SeriesWindowEventListenerList itsListeners = new SeriesWindowEventListenerList();

	public synchronized void addListener(final EventListener<SeriesWindowEvent> theListener) {

		for (int i = 0; i < itsListeners.size(); i++) {
			// Identity check that runs only with assertions enabled; without them a duplicate is
			// appended and then notified once per entry.
			assert (theListener != itsListeners.get(i));
		}

		itsListeners.add(theListener);
	}

	public synchronized void removeListener(final EventListener<SeriesWindowEvent> theListener) {

		// Removes the first element equal to the argument; the assertion flags a listener that was
		// never registered.
		final boolean wasRemoved = itsListeners.remove(theListener);
		assert (wasRemoved);
	}

	public void notifyListeners(final SeriesWindowEvent theSeriesWindowEvent) {
		// Reactive frame change events are not dispatched
		if (theSeriesWindowEvent instanceof ReactiveImageFrameChangedSeriesWindowEvent) {
			return;
		}

		SeriesWindowEventListenerList copyOfListeners = null;

		synchronized (this) {
			copyOfListeners = itsListeners.clone();
		}

		// copyOfListeners is assigned twice, so this final alias is what the anonymous Runnable
		// captures.
		final SeriesWindowEventListenerList aListenerList = copyOfListeners;
		SwingInvoker.runInEventDispatcher(new Runnable() {

			public void run() {

				for (int i = 0; i < aListenerList.size(); i++) {
					EventListener<SeriesWindowEvent> seriesWindowEventListener = aListenerList.get(i);

					// Skips the listener that is the event's own source unless the event asks for
					// it; ZoomChangedSeriesWindowEvent does, so the originating window also
					// receives its own zoom change.
					if (theSeriesWindowEvent.getSource() != seriesWindowEventListener || theSeriesWindowEvent.deliverToSource()) {
						try {
							seriesWindowEventListener.handleEvent(theSeriesWindowEvent);
						} catch (Exception anException) {
							// A failing listener is logged and the loop goes on to the next one.
							m_logger.error("notifyListeners: error while notifying listener "
									+ seriesWindowEventListener.getClass().toString() + " of SeriesWindowEvent", anException);
						}
					}
				}
			}
		}, false);// run the update asynchronously
	}
}
