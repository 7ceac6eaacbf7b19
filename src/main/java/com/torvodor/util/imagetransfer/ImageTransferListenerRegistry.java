package com.torvodor.util.imagetransfer;

import com.torvodor.client.utilities.WeakReferenceLinkedList;
import com.torvodor.util.EventListener;
import com.torvodor.util.EventNotifier;

import java.util.LinkedList;

import org.apache.log4j.Logger;

/**
 * ImageTransferListenerRegistry manages the list of registered listeners to any
 * ImageTransferEvent. 
 */
public class ImageTransferListenerRegistry
     implements EventNotifier<ImageTransferEventObject>
{
     private static final Logger itsLogger = Logger.getLogger(ImageTransferListenerRegistry.class);

     private final WeakReferenceLinkedList<EventListener<ImageTransferEventObject>> itsListeners =
          new WeakReferenceLinkedList<EventListener<ImageTransferEventObject>>();

     /**
      * Sets a listener for an ImageTransferEventObject
      * @param theEventListener a listener for an ImageTransferEventObject
      */
     @Override
     public synchronized void addListener(EventListener<ImageTransferEventObject> theEventListener)
     {
          itsListeners.add(theEventListener);
     }

     /**
      * Removes a listener for an ImageTransferEventObject
      * @param theEventListener a listener for an ImageTransferEventObject
      */     
     @Override
     public synchronized void removeListener(EventListener<ImageTransferEventObject> theEventListener)
     {
          itsListeners.remove(theEventListener);
     }

     /**
      * notifies all listeners for an ImageTransferEventObject
      * @param theEvent the event that will be passed to the listeners
      */
     @Override
     public void notifyListeners(ImageTransferEventObject theEvent)
     {
          // Only fetching the listeners is done under the lock. Handlers run outside it, so a slow
          // or re-entrant listener does not block addListener or removeListener.
          LinkedList<EventListener<ImageTransferEventObject>> aListenerList;
          synchronized (this)
          {
               aListenerList = itsListeners.getReferents();
          }

          for (EventListener<ImageTransferEventObject> aListener : aListenerList)
          {
               try
               {
                    aListener.handleEvent(theEvent);
               }
               catch (ThreadDeath aThreadDeath)
               {
                    throw aThreadDeath;
               }
               catch (Throwable aThrowable)
               {
                    itsLogger.error("Listener " + aListener + " threw exception from handleEvent for event " + theEvent, aThrowable);
               }
          }
     }
}
