/*
 * Holds a "no findings" marktation whose getState returns the exact map it was constructed from.
 * It has no short description, no label editing and no change notification.
 */
package com.torvodor.renderer.presentation.marktation;

import com.torvodor.study.model.Image;
import com.torvodor.viewer.container.ImageWindow;

import java.awt.Point;
import java.awt.event.ActionListener;
import java.util.Map;

/**
 * Marktation holding a "no findings" state; it keeps the state it was created from as is.
 */

public class NoFindingsMarktation extends Marktation {

	Map<String, String> itsMarktationState  = null;
	
    public NoFindingsMarktation(Image image, int frameNumber, Map<String, String> marktationState) {
		// The superclass constructor throws if the map is null or has no IDENTIFIER entry.
		super(image, frameNumber, marktationState);
	
		// Only the reference is kept, so later changes to the caller's map show up in getState.
		itsMarktationState = marktationState;
	}

    
    @Override
    public synchronized Map<String, String> getState() {        
        return itsMarktationState;
    }

    @Override
	public String toString() {
		return null;
	}

	@Override
	public String getShortDescription() {
		return null;
	}

	@Override
	public void notifyContentChangedForStudy(ImageWindow theImageWindow) {
		//Do nothing
	}

	@Override
	public void editLabel(ImageWindow imageWindow, Point editorPoint, ActionListener actionListener) {
		//Do nothing
	}

}
