/*
 * Holds the content-level attributes of one document content item. These are a value type, a
 * concept name code item, several value strings such as text, date, time, person name and UID, a
 * continuity of content string, and two ordered lists of referenced SOP items and content template
 * items. The setters store values without validation. The two lists only grow through the add
 * methods and are read back as unmodifiable views that still reflect later additions.
 */
package com.torvodor.renderer.presentation;

import java.util.Collections;
import java.util.List;
import java.util.Vector;

/**
 * Attributes from the Document Content Macro Attributes
 * That agregates all the upper level attributes related
 * to document content.
 * 
 */
public class DocumentContentMacroAttributes
{
	/** Type of data contained in the Content Item. */  
	private String itsValueType;
	
	/** The Concept Name Code Sequence*/
	private ConceptNameCodeSequenceItem itsConceptNameCodeSequenceItem;
	
	/** The Text Value element String*/
	private String itsTextValueElement;
	
	/** The DateTime element string */
	private String itsDateTimeElement;
	
	/** The Date element string */
	private String itsDateElement;
	
	/** The Time element string */
	private String itsTimeElement;
	
	/** The person name element string */
	private String itsPersonNameElement;

    /** The UID element String */
	private String itsUIDElement;

	/**
	 * Referenced image SOP items in insertion order; the single-item add method accepts nulls and
	 * duplicates.
	 */
	private Vector<ImageReferencedSOPSequenceItem> itsImageReferencedSOPSequence = new Vector<ImageReferencedSOPSequenceItem>();
	
	/**
	 * Kept as the raw string, with no check against allowed values.
	 */
	private String itsContinuityOfContentElement;
	/**
	 * Content template items in insertion order, each built by addContentTemplateSequenceItem from
	 * a mapping resource and template identifier pair.
	 */
	private Vector<ContentTemplateSequenceItem> itsContentTemplateSequence = new Vector<ContentTemplateSequenceItem>();
    
	public DocumentContentMacroAttributes()
    {
        super();
    }
	
    public String getValueType()
    {
		return itsValueType;
	}
	
	public void setValueType( String theValueType )
    {
		itsValueType = theValueType;
	}
	
	public String getTextValueElement()
    {
		return itsTextValueElement;
	}
	
	public void setTextValueElement( String theTextValueElement )
    {
		itsTextValueElement = theTextValueElement;
	}
	
	public String getDateTimeElement()
    {
		return itsDateTimeElement;
	}
	
	public void setDateTimeElement( String theDateTimeElement )
    {
		itsDateTimeElement = theDateTimeElement;
	}
	
	public String getDateElement()
    {
		return itsDateElement;
	}
	
	public void setDateElement( String theDateElement )
    {
		itsDateElement = theDateElement;
	}
	
	public String getTimeElement()
    {
		return itsTimeElement;
	}
	
	public void setTimeElement( String theTimeElement )
    {
		itsTimeElement = theTimeElement;
	}
	
	public String getPersonNameElement()
    {
		return itsPersonNameElement;
	}
	
	public void setPersonNameElement( String thePersonNameElement )
    {
		itsPersonNameElement = thePersonNameElement;
	}
	
	public String getUIDElement()
    {
		return itsUIDElement;
	}
	
	public void setUIDElement( String theUIDElement )
    {
		itsUIDElement = theUIDElement;
	}
	
	public String getContinuityOfContentElement()
    {
		return itsContinuityOfContentElement;
	}
	
	public void setContinuityOfContentElement( String theContinuityOfContentElement )
    {
		itsContinuityOfContentElement = theContinuityOfContentElement;
	}

	/**
	 * Null until one of the two setters below has been called.
	 */
	public ConceptNameCodeSequenceItem getConceptNameCodeSequenceItem()
    {
    	return itsConceptNameCodeSequenceItem;
    }

	/** Sets the Concept Name Code Sequence Item */
	public void setConceptNameCodeSequenceItem( String theCodeValueElement, String theCodeMeaningElement, String theCodingSchemeDesignatorElement )
    {
		// The item is created only on the first call. Later calls reuse it instead of replacing
		// it, so a caller that already holds it from the getter sees the three new values.
		if ( itsConceptNameCodeSequenceItem == null )
		{
			itsConceptNameCodeSequenceItem = new ConceptNameCodeSequenceItem();
		}
		itsConceptNameCodeSequenceItem.setCodeMeaningElement( theCodeMeaningElement );
		itsConceptNameCodeSequenceItem.setCodeValueElement( theCodeValueElement );
		itsConceptNameCodeSequenceItem.setCodingSchemeDesignatorElement( theCodingSchemeDesignatorElement );
    }

	/** Sets the Concept Name Code Sequence Item */
	public void setConceptNameCodeSequenceItem( ConceptNameCodeSequenceItem theConceptNameCodeSequenceItem )
    {
    	// Replaces the reference outright, unlike the string overload above; passing null lets the
    	// next string call build a fresh item.
    	itsConceptNameCodeSequenceItem = theConceptNameCodeSequenceItem;
    }

	
	/** Returns the ImageReferencedSOPSequence*/
	public List<ImageReferencedSOPSequenceItem> getImageReferencedSOPSequence()
	{
		// A read-only view over the live vector, not a copy: items added later appear in a view
		// already handed out, and add or remove on it throws UnsupportedOperationException.
		return Collections.unmodifiableList(itsImageReferencedSOPSequence);
	}
	
	/** Adds an ImageReferencedSOPSequenceItem */
	public void addImageReferencedSOPSequenceItem(ImageReferencedSOPSequenceItem theItem)
	{
		itsImageReferencedSOPSequence.add(theItem);
	}
	
	/** Returns the ContentTemplateSequence*/
	public List<ContentTemplateSequenceItem> getContentTemplateSequence()
	{
		// Same live read-only view as the referenced SOP list.
		return Collections.unmodifiableList(itsContentTemplateSequence); 
	}
	
	/** Adds a ContentTemplateSequenceItem */
	public void addContentTemplateSequenceItem(String theMappingResourceElement, String theTemplateIdentifierElement)
	{
		// Each call appends a new item, even when an equal mapping resource and template
		// identifier pair is already present.
		ContentTemplateSequenceItem aContentTemplateSequenceItem = new ContentTemplateSequenceItem();
		aContentTemplateSequenceItem.setMappingResourceElement(theMappingResourceElement);
		aContentTemplateSequenceItem.setTemplateIdentifierElement(theTemplateIdentifierElement);
		itsContentTemplateSequence.add(aContentTemplateSequenceItem);
	}
	
	/** Adds an ImageReferencedSOPSequenceItem */
	public ImageReferencedSOPSequenceItem addImageReferencedSOPSequenceItem(String theSOPClassUID, String theSOPInstanceUID, int theFrameNumber)
	{
		// Returns the new item so the caller can fill further fields on it after it is already in
		// the list.
		ImageReferencedSOPSequenceItem anImageReferencedSOPSequenceItem = new ImageReferencedSOPSequenceItem(theSOPClassUID, theSOPInstanceUID, theFrameNumber);
		itsImageReferencedSOPSequence.add(anImageReferencedSOPSequenceItem);
		return anImageReferencedSOPSequenceItem;
	}
	
	/** Adds a ImageReferencedSOPSequenceItem */
	public ImageReferencedSOPSequenceItem addImageReferencedSOPSequenceItem(String theSOPClassUID, String theSOPInstanceUID)
	{
		// Same as the three-argument overload, but uses the item's constructor that takes no frame
		// number.
		ImageReferencedSOPSequenceItem anImageReferencedSOPSequenceItem = new ImageReferencedSOPSequenceItem(theSOPClassUID, theSOPInstanceUID);
		itsImageReferencedSOPSequence.add(anImageReferencedSOPSequenceItem);
		return anImageReferencedSOPSequenceItem;
	}
	
}
