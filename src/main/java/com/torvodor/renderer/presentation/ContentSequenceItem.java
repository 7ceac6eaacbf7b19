/*
 * Holds a relationship type, a referenced content item identifier and two attribute objects, and
 * passes value type, text value and image references straight through to the content attributes
 * object. Both attribute objects exist from construction, but the public setters can replace them
 * with null. The write helpers then recreate the content attributes object on demand, while the
 * read helpers return null in place of its values.
 */
package com.torvodor.renderer.presentation;

import java.util.List;

public class ContentSequenceItem {

    private String itsRelationShipType;

    /**
     * Created eagerly, so the public getter returns non-null unless a caller has explicitly set
     * null.
     */
    private DocumentContentMacroAttributes itsDocumentContentMacroAttributes = new DocumentContentMacroAttributes();

    private DocumentRelationshipMacroAttributes itsDocumentRelationshipMacroAttributes = new DocumentRelationshipMacroAttributes();
    
	/**
	 * Defaults to 0 until set.
	 */
	private int itsReferencedContentItemIdentifierElement;

	public String getRelationShipType() {
		return itsRelationShipType;
	}

	public void setRelationShipType(String theRelationShipType) {
		this.itsRelationShipType = theRelationShipType;
	}

	public DocumentContentMacroAttributes getDocumentContentMacroAttributes() {
		return itsDocumentContentMacroAttributes;
	}

	public void setDocumentContentMacroAttributes(DocumentContentMacroAttributes theDocumentContentMacroAttributes) {
		this.itsDocumentContentMacroAttributes = theDocumentContentMacroAttributes;
	}

	public DocumentRelationshipMacroAttributes getDocumentRelationshipMacroAttributes() {
		return itsDocumentRelationshipMacroAttributes;
	}

	public void setDocumentRelationshipMacroAttributes(DocumentRelationshipMacroAttributes theDocumentRelationshipMacroAttributes) {
		this.itsDocumentRelationshipMacroAttributes = theDocumentRelationshipMacroAttributes;
	}
	
	public int getReferencedContentItemIdentifierElement() {
		return itsReferencedContentItemIdentifierElement;
	}

	public void setReferencedContentItemIdentifierElement( int theReferencedContentItemIdentifierElement) {
		this.itsReferencedContentItemIdentifierElement = theReferencedContentItemIdentifierElement;
	}

			
	/**
	 * Goes through the creating lookup, so it works even after the attributes object was set to
	 * null.
	 */
	public void setValueType(String theValueType) {
		getDocumentContentMacroAttributes(true).setValueType( theValueType);
	}
	
	public void setTextValueElement(String theTextValueElement) {
		getDocumentContentMacroAttributes(true).setTextValueElement( theTextValueElement);
	}

	
	/**
	 * With isRequiredToCreate true, a null attributes object is replaced by a new empty one before
	 * it is returned; with false the stored value, possibly null, is returned as is. It overloads
	 * the public getter and differs only by this parameter.
	 */
	private DocumentContentMacroAttributes getDocumentContentMacroAttributes(boolean isRequiredToCreate) {
		if (itsDocumentContentMacroAttributes == null && isRequiredToCreate) {
			itsDocumentContentMacroAttributes = new DocumentContentMacroAttributes();
		}
		return itsDocumentContentMacroAttributes;
	}
	
    public String getValueType() {
    	// Returns null rather than creating the attributes object, so reading never changes the
    	// item.
    	return itsDocumentContentMacroAttributes != null ? itsDocumentContentMacroAttributes.getValueType() : null;
    }

    public String getTextValueElement() {
    	return itsDocumentContentMacroAttributes != null ? itsDocumentContentMacroAttributes.getTextValueElement() : null;
    }
	
	/**
	 * Creates the attributes object first when it is null; the new reference item itself is built
	 * and stored by the attributes object.
	 */
	public ImageReferencedSOPSequenceItem addImageReferencedSOPSequenceItem(String theSOPClassUID, String theSOPInstanceUID, int theFrameNumber) {
		DocumentContentMacroAttributes aDocumentContentMacroAttributes = getDocumentContentMacroAttributes(true);
		return aDocumentContentMacroAttributes.addImageReferencedSOPSequenceItem(theSOPClassUID, theSOPInstanceUID, theFrameNumber);
	}
	
	public ImageReferencedSOPSequenceItem addImageReferencedSOPSequenceItem(String theSOPClassUID, String theSOPInstanceUID) {
		DocumentContentMacroAttributes aDocumentContentMacroAttributes = getDocumentContentMacroAttributes(true);
		return aDocumentContentMacroAttributes.addImageReferencedSOPSequenceItem(theSOPClassUID, theSOPInstanceUID);
	}
	
	/**
	 * Returns null, not an empty list, when no attributes object is present; otherwise it returns
	 * whatever list that object returns.
	 */
	public List<ImageReferencedSOPSequenceItem> getImageReferencedSOPSequence() {
		return itsDocumentContentMacroAttributes != null ? itsDocumentContentMacroAttributes.getImageReferencedSOPSequence() : null;
	}
}
