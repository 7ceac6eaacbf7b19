package com.torvodor.study.query.patient;

import java.util.EventListener;
import java.util.EventObject;

/**
 * An IObjectListener interface for receiving "starting", "stopping", "object
 * created" or "object instantiated" events. The class that is interested in
 * processing such an event implements this interface, and the object created
 * with that class is registered using the addIObjectListener method of
 * GenericSAXContextHandler.
 * 
 * <p>
 * When the "starting" or stopping event occurs, that object's startingEvents()
 * or stoppingEvents() method is invoked.
 * <p>
 * When the "object instantiated" or "object created" event occurs, that
 * object's objectInstantiated() or objectCreated() method is invoked.
 */
public interface IObjectListener extends EventListener
{
	/**
	 * Invoked when the XML starts.
	 * <p>
	 * This indicates that objects will start to be instantiated.
	 * 
	 * @param source
	 *            The source of the event.
	 */
	public void startingEvents(EventObject source);

	/**
	 * Invoked when an object has just been instantiated.
	 * <p>
	 * Note: That it may happen in an arbitrary thread.
	 * 
	 * @param event
	 *            The event.
	 */
	public void objectInstantiated(ObjectEvent event);

	/**
	 * Invoked when an object has just been created.
	 * <p>
	 * Note: That it may happen in an arbitrary thread.
	 * 
	 * @param event
	 *            The event.
	 */
	public void objectCreated(ObjectEvent event);

	/**
	 * Invoked when there are no more objects to create.
	 * <p>
	 * Note: That it may happen in an arbitrary thread.
	 * 
	 * @param source
	 *            The source of the event.
	 */
	public void stoppingEvents(EventObject source);
}
