/*
 * Keeps a series instance UID and the images it references, stored twice: a Vector in insertion
 * order that callers receive, and a HashMap from each image's frame key to the image for lookups.
 * Adding and removing update both collections together, so changes made directly on the Vector
 * returned by getReferencedImages, or on the Vector given to the constructor (stored as is), leave
 * the map out of step. Lookups by frame go through the map, while the lookup by SOP instance alone
 * scans the Vector.
 */
package com.torvodor.renderer.presentation;

import java.util.HashMap;
import java.util.Objects;
import java.util.Vector;

/**
 * This class represents the Referenced Series Sequence Element for
 * Grayscale Softcopy Presentation State.
 *
 */
public class ReferencedSeriesSequenceElement  {

    private String m_seriesInstanceUID;
    private Vector<ReferencedImage> m_referencedImages;
    private HashMap<String, ReferencedImage> m_referencedImagesMap;

    public ReferencedSeriesSequenceElement() {
        // Starts with an empty series UID and no images.
        this("", new Vector<ReferencedImage>());
    }
    
    public ReferencedSeriesSequenceElement(String theSeriesInsUID) {
    	this(theSeriesInsUID, new Vector<ReferencedImage>());
    }
	
    public ReferencedSeriesSequenceElement(String theSereisInsUID, Vector<ReferencedImage> theReferencedImages) {
        m_seriesInstanceUID = theSereisInsUID;
        m_referencedImages = theReferencedImages;
        m_referencedImagesMap = new HashMap<String, ReferencedImage>();
        // If two supplied images share a frame key, the map keeps the later one while the Vector
        // keeps both.
        for (ReferencedImage refImage : m_referencedImages) {
        	m_referencedImagesMap.put(refImage.getImageFrameKey(), refImage);
        }
    }

    public String getSeriesInstanceUID() {
        return m_seriesInstanceUID;
    }

    public void setSeriesInstanceUID(String theSeriesInstanceUID) {
        m_seriesInstanceUID = theSeriesInstanceUID;
    }
    
    public Vector<ReferencedImage> getReferencedImages() {
        return m_referencedImages;
    }


	/**
	 * A new key is appended to both collections. For an existing key, an image that differs by
	 * equals replaces the old one in the map and moves to the end of the Vector. An equal image
	 * leaves everything unchanged.
	 */
	public void addReferencedImage(ReferencedImage theImage) {
		if (m_referencedImages != null) {
			// check if the input image already exists in the manager
			ReferencedImage existingImage = m_referencedImagesMap.get(theImage.getImageFrameKey());
			if (existingImage != null) {
				if (!Objects.equals(existingImage, theImage)) {
					// remove the existing reference
					m_referencedImages.remove(existingImage);
					// add the new reference
					m_referencedImagesMap.put(theImage.getImageFrameKey(), theImage);
					m_referencedImages.addElement(theImage);
				}
			} else {
				m_referencedImagesMap.put(theImage.getImageFrameKey(), theImage);
				m_referencedImages.addElement(theImage);
			}
		}
	}
	
	public void addReferencedImage(String theSOPClassUID, String theSOPInsUID, int theFrameNumber) {
		addReferencedImage(new ReferencedImage(theSOPClassUID, theSOPInsUID, theFrameNumber));
	}

    public boolean removeReferencedImage(ReferencedImage theReferencedImage) {
    	if (m_referencedImages != null) {
			// Removal is by frame key, so any image with the same key removes the stored one even
			// if the two are not equal.
			ReferencedImage refImage = m_referencedImagesMap.remove(theReferencedImage.getImageFrameKey());
			if (refImage != null) {
				return m_referencedImages.remove(refImage);
			}
    	}
    	return false;
    }

    private boolean hasReferencedImage(String theSOPInsUID, int theFrameNumber, boolean theIsMF) {
    	if (m_referencedImages != null) {
    		// The lookup only succeeds if generateKey builds the same key that getImageFrameKey
    		// produced when the image was stored.
    		return  m_referencedImagesMap.containsKey(ReferencedImage.generateKey(theSOPInsUID, theFrameNumber));
    	}
    	return false;
    }
        
    public boolean hasReferencedImage(String theSeriesInsUID, String theImageSOPInsUID, int theFrameNumber, boolean theIsMF) {
    	
    	// The series UID is compared case-sensitively here but ignoring case in the two-argument
    	// overload below.
    	if (theSeriesInsUID.equals(m_seriesInstanceUID)) {
    		return hasReferencedImage(theImageSOPInsUID, theFrameNumber, theIsMF);
    	}
    	
    	return false;   	
    }
    
    /**
     * Matches any stored frame of the given SOP instance by a linear scan over the Vector,
     * comparing the instance UID with exact case.
     */
    public boolean hasReferencedImage(String theSeriesInsUID, String theImageSOPInsUID) {
    	
    	if (m_seriesInstanceUID.equalsIgnoreCase(theSeriesInsUID)) {
	    	if (m_referencedImages != null) {
                for (ReferencedImage image : m_referencedImages) {
                    if (image != null) {
                        if ( (image.getSOPInstanceUID() != null) && image.getSOPInstanceUID().equals(theImageSOPInsUID) ) {
                             return true;
                        }
                    }
                }
            }
			return false;
    	} else {
    		return false;
    	}
    }

}
