/*
 * Keeps a list of IObjectListener instances for one fixed event source and fires object and start
 * or stop events to them. Each fire method takes an array snapshot of the listeners under the
 * lock, then calls them without holding it.
 */
package com.torvodor.study.query.patient;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

public class ObjectGeneratorSupport {
	
	private Object fSource;

	private List fIObjectListeners = new ArrayList();

	public ObjectGeneratorSupport(Object source) {
		fSource = source;
	}
	
	public synchronized void addIObjectListener(IObjectListener l) {
    	fIObjectListeners.add(l);
    }
    
    public synchronized void removeIObjectListener(IObjectListener l) {
    	fIObjectListeners.remove(l);
    }
    
    /**
     * The array copy is made under the lock, so a fire iterates a fixed set and listeners added or
     * removed during it only affect later fires.
     */
    public synchronized IObjectListener[] getIObjectListeners() {
    	List l = fIObjectListeners;
    	IObjectListener[] arr = new IObjectListener[l.size()];
    	return (IObjectListener[])l.toArray(arr);
    }
    
	/**
	 * Listeners run in order on the caller's thread; an exception from one stops the rest of that
	 * round.
	 */
	public void fireObjectInstantiatedEvent(Object o) {
		IObjectListener[] arr = getIObjectListeners();
		ObjectEvent e = new ObjectEvent(o,fSource);
		
		int leni = arr.length;
		for (int i=0; i<leni; i++) {
			arr[i].objectInstantiated(e);
		}
	}

	public void fireObjectCreatedEvent(Object o) {
		IObjectListener[] arr = getIObjectListeners();
		ObjectEvent e = new ObjectEvent(o,fSource);
		
		int leni = arr.length;
		for (int i=0; i<leni; i++) {
			arr[i].objectCreated(e);
		}
	}
		
	public void fireStartingEvents() {
		IObjectListener[] arr = getIObjectListeners();
		EventObject e = new EventObject(fSource);

		int leni = arr.length;
		for (int i=0; i<leni; i++) {
			arr[i].startingEvents(e);
		}
	}
	
	public void fireStoppingEvents() {
		IObjectListener[] arr = getIObjectListeners();
		EventObject e = new EventObject(fSource);

		int leni = arr.length;
		for (int i=0; i<leni; i++) {
			arr[i].stoppingEvents(e);
		}
	}

}
