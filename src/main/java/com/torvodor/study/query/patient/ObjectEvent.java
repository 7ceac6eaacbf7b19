/*
 * Event carrying an arbitrary object alongside its EventObject source; ObjectGeneratorSupport
 * fires it to its listeners.
 */
package com.torvodor.study.query.patient;

import java.util.EventObject;

public class ObjectEvent extends EventObject {

    private final Object fObject;

    public ObjectEvent(Object obj, Object source) {
	    super(source);
	    fObject = obj;
    }
    
    /**
     * @return Returns the object.
     */
    public Object getObject() {
        return fObject;
    }
}
