/*
 * Holds the document relationship attributes of a content item: an observation date-time string
 * and an ordered list of content sequence items, appended one at a time or replaced wholesale.
 */
package com.torvodor.renderer.presentation;

import java.util.Collections;
import java.util.List;
import java.util.Vector;

/**
 * This Document Relationship Macro Attribute data structure holds the
 * attributes of the DOCUMENT RELATIONSHIP (MACRO).
 * 
 */
public class DocumentRelationshipMacroAttributes{
	private String itsObservationDateTime;
	
	private Vector<ContentSequenceItem> itsContentSequenceItem = new Vector<ContentSequenceItem>();

	public DocumentRelationshipMacroAttributes()
	{
	}
	
	public String getObservationDateTime()
	{
		return itsObservationDateTime;
	}
	
	public void setObservationDateTime(String observationDateTime)
	{
		this.itsObservationDateTime = observationDateTime;
	}
	
	public void addContentSequenceItem(ContentSequenceItem item) {
		itsContentSequenceItem.add(item);
	}
	
	public List<ContentSequenceItem> getContentSequenceItem() {
		// Read-only live view, so later additions or a replacement through the setter show through
		// it.
		return Collections.unmodifiableList(itsContentSequenceItem);
	}
	
	public void setContentSequenceItem(List<ContentSequenceItem> contentSequenceItem) {
		// Clears before copying, so a null list throws NullPointerException from addAll after the
		// old items are already gone.
		this.itsContentSequenceItem.clear();
		this.itsContentSequenceItem.addAll(contentSequenceItem);
	}
	
	
}
