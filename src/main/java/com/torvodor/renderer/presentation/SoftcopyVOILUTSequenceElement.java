package com.torvodor.renderer.presentation;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * The VOILUTSequence and Referenced Image Sequences normally go hand in hand when
 * storying presentation state, so it is most efficient to store them in an object
 * together.
 */
public class SoftcopyVOILUTSequenceElement {

    /**
     * The VOI LUT description information.
     */
    private VOILUTSequence itsVOILUTSequence;

    /**
     * The array of referenced images associated with the VOI LUT. May be null
     * or empty.
     */
    private Vector<ReferencedImage> itsReferencedImageSequence;

    /**
     * A map to support identifying the referenced image
     */
    private Map<String, ReferencedImage> m_referencedImagesMap;

    /**
     * Constructor.
     */
    public SoftcopyVOILUTSequenceElement() {
        super();
        // An empty vector and map keep the frame-key map and the vector in step from the start.
        itsReferencedImageSequence = new Vector<ReferencedImage>();
        itsVOILUTSequence = null;
        m_referencedImagesMap = new HashMap<String, ReferencedImage>();
    }

    /**
     * Constructor.
     * @param theVOILUTSequence The VOILUTSequence object.
     * @param theReferencedImages The vector of referenced images.
     */
    public SoftcopyVOILUTSequenceElement(VOILUTSequence theVOILUTSequence,
            Vector<ReferencedImage> theReferencedImages) {
        super();
        // The caller's vector is stored by reference and must be non-null, or the loop below
        // throws. If it holds two images with the same frame key, the map keeps the last one while
        // the vector keeps both.
        itsReferencedImageSequence = theReferencedImages;
        itsVOILUTSequence = theVOILUTSequence;
        // creating a map for the referenced images
        this.m_referencedImagesMap = new HashMap<String, ReferencedImage>();
        for (ReferencedImage refImage : this.itsReferencedImageSequence) {
            this.m_referencedImagesMap.put(refImage.getImageFrameKey(),
                    refImage);
        }
    }

    /**
     * Add a new ReferencedImage object to the array of ReferencedImages.
     * @param theImage The new image.
     */
    public void addReferencedImage(final ReferencedImage theImage) {
        // The map by frame key keeps one image per key. An equal image is ignored. An unequal
        // image with the same key replaces the old one and moves to the end of the vector.
        if (itsReferencedImageSequence != null && theImage != null) {

            ReferencedImage existingImage = this.m_referencedImagesMap
                    .get(theImage.getImageFrameKey());

            if (existingImage != null) {

                if (!existingImage.equals(theImage)) {

                    this.itsReferencedImageSequence.remove(existingImage);

                    this.m_referencedImagesMap.put(theImage.getImageFrameKey(),
                            theImage);
                    itsReferencedImageSequence.addElement(theImage);
                }
            }
            // image not inside our map list
            else {

                this.m_referencedImagesMap.put(theImage.getImageFrameKey(),
                        theImage);
                itsReferencedImageSequence.addElement(theImage);
            }

        }
    }

    /**
     * Add a new image; simply passes through to pre-existing method.
     * @param theSOPClassUID The SOP Class UID of the image.
     * @param theSOPInsUID The SOP Instance UID of the image.
     * @param theFrameNumber The frame number of the image.
     */
    public void addReferencedImage(final String theSOPClassUID,
            final String theSOPInsUID, final int theFrameNumber) {
        addReferencedImage(new ReferencedImage(theSOPClassUID, theSOPInsUID,
                theFrameNumber));
    }

    /**
     * Remove the provided ReferencedImage object from the list of Referenced
     * Images, if an image with the same frame key is present.
     *
     * @param theReferencedImage The ReferencedImage to remove.
     * @return Whether or not the provided object was found and removed.
     */
    public boolean removeReferencedImage(ReferencedImage theReferencedImage) {
        // Throws if theReferencedImage is null. Returns false when no image with its frame key is
        // mapped.
        if (this.itsReferencedImageSequence != null) {
            // removing the referenced image from the map, then from the Vector
            ReferencedImage refImage = this.m_referencedImagesMap
                    .remove(theReferencedImage.getImageFrameKey());

            if (refImage != null) {
                return this.itsReferencedImageSequence
                        .remove(refImage);
            }

        }
        return false;
    }

    /**
     * Get the array of ReferencedImages.
     * @return The array of ReferencedImages.
     */
    public Vector<ReferencedImage> getReferencedImages() {
        return itsReferencedImageSequence;
    }

    /**
     * Get the VOILUTSequence object.
     * @return The VOILUTSequence object.
     */
    public VOILUTSequence getVOILUTSequence() {
        return itsVOILUTSequence;
    }

    /**
     * Set the VOILUTSequence object.
     * @param theVOILUTSequence The VOILUTSequence object.
     */
    public void setVOILUTSequence(VOILUTSequence theVOILUTSequence) {
        itsVOILUTSequence = theVOILUTSequence;
    }

    /**
     * Determine whether this presentation lut is an applicable match for the
     * current image.
     *
     * @param theSOPClassUID Not used.
     * @param theSOPInstanceUID The SOP Instance UID of the image.
     * @param theFrameNumber The frame number of the image.
     * @param theIsMF Not used.
     * @return Whether a referenced image matches the instance and frame.
     */
    public boolean isApplicable(final String theSOPClassUID,
            final String theSOPInstanceUID, final int theFrameNumber,
            final boolean theIsMF) {
        // Matches on instance UID and frame number only; the class UID and theIsMF play no part.
        // ReferencedImage.generateKey must build the same key as getImageFrameKey for a match.
        if (itsReferencedImageSequence != null) {

            return this.m_referencedImagesMap.containsKey(ReferencedImage
                    .generateKey(theSOPInstanceUID, theFrameNumber));

        }
        return false;
    }

    public boolean hasReferencedImageSequence() {
        // An empty vector counts as having no sequence.
        return (itsReferencedImageSequence != null && itsReferencedImageSequence
                .size() > 0);
    }

}
