/*
 * Process-wide singleton that registers one toolkit-wide AWT listener for mouse, mouse-wheel and
 * key events and forwards each event to subscribed observers. The subscriber list is guarded by
 * synchronization, and delivery iterates over a copy, so observers may subscribe or unsubscribe
 * from inside a callback. An exception thrown by an observer is swallowed and stops delivery of
 * that event to the remaining observers.
 */
package com.torvodor.renderer.presentation;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AnnotationAWTEventNotifier {

	private static AnnotationAWTEventNotifier itsInstance = new AnnotationAWTEventNotifier(); 
	private List<AWTEventObserver> subscribers = new ArrayList<AWTEventObserver>();
	
	public interface AWTEventObserver
	{
		public void eventOccured(AWTEvent theEvent);
	}
	
	public static AnnotationAWTEventNotifier getInstance()
	{
		if(itsInstance ==null)
			itsInstance = new AnnotationAWTEventNotifier();
		
		return itsInstance;
	}
	
	public void subscribe(AWTEventObserver eventObserver)
	{
		try
		{
			synchronized (subscribers)
			{
				// Duplicates are allowed, so an observer subscribed twice receives each event
				// twice. unsubscribe removes only one occurrence.
				subscribers.add(eventObserver);
			}
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}
	
	public void notifySubscribers(AWTEvent event)
	{	
		try
		{
			List<AWTEventObserver> snapshot;
			synchronized (subscribers)
			{
				snapshot = new ArrayList<AWTEventObserver>(subscribers);
			}
			Iterator<AWTEventObserver> itr = snapshot.iterator();
			while(itr.hasNext())
			{
				AWTEventObserver observer = itr.next();
				observer.eventOccured(event);
			}
		}
		catch(Exception e)
		{

		}
	}
	
	public void unsubscribe(AWTEventObserver awtEventObserver)
	{
		try
		{
			synchronized (subscribers)
			{
				subscribers.remove(awtEventObserver);
			}
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}
	
	/**
	 * Each instance registers its own toolkit listener, which forwards every matching event
	 * through notifySubscribers.
	 */
	private AnnotationAWTEventNotifier()
	{
		Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener()
		{
			public void eventDispatched(AWTEvent event)
			{
				notifySubscribers(event);
			}
		}, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_WHEEL_EVENT_MASK | AWTEvent.KEY_EVENT_MASK);

	}
}
