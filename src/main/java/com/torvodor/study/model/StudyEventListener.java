/*
 * Callback interface through which listeners receive StudyEvent updates via updated.
 */
package com.torvodor.study.model;

import java.util.EventListener;

public interface StudyEventListener extends EventListener {

    void updated(StudyEvent theEvent);
    
}
