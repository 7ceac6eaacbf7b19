/*
 * Holds one image instance of a study and its attributes, which arrive either as XML attributes,
 * dispatched by name to per-field value handlers, or from an attached native data-object proxy
 * read through setAttributes(DICOMDataObjectProxy) and setDICOMObject. Most getters read lazily
 * from the attached proxy and cache the result, using an empty string as a "looked up, absent"
 * marker so later calls return null without reading again; setDICOMObject clears most of these
 * caches when the proxy changes. For the enhanced multi-frame SOP classes, setDICOMObject builds a
 * multi-frame module, and the frame-indexed geometry getters then ask that module instead of the
 * single parsed values. Frame objects, the proxy reference and the cached values are guarded by
 * the instance monitor, and study events go to the owning Series. toXML writes the stored
 * attributes back as one XML element whose attribute names match the handler table.
 */
package com.torvodor.study.model;

import com.torvodor.decompression.Renderable;
import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.dicomproxy.DICOMLibProxy;
import com.torvodor.dicomproxy.DICOMProxyException;
import com.torvodor.dicomproxy.DICOMUtils;
import com.torvodor.presentation.CADmarkings.MarkingsAndFindings;
import com.torvodor.presentation.usregions.USRegionsSequence;
import com.torvodor.presentation.usregions.USRegionsUtility;
import com.torvodor.renderer.AMBufferRenderer;
import com.torvodor.renderer.AMThumbnailRenderer;
import com.torvodor.study.util.DICOMObjectInstanceNotAvailableException;
import com.torvodor.util.TorvodorApplicationDirectoryLocator;
import com.torvodor.util.ImageOrientationPositionSpacingAndSize;
import com.torvodor.util.ImageOrientationRelativeToPatient;
import com.torvodor.util.ImagePositionRelativeToPatient;
import com.torvodor.util.PixelAspectRatio;
import com.torvodor.util.PixelSpacing;
import com.torvodor.util.ReferenceCounted;
import com.torvodor.util.SortableArrayList;
import com.torvodor.util.StringUtils;
import com.torvodor.util.XMLUtils;
import com.torvodor.viewer.util.MammoUtils;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.Serializable;
import java.security.InvalidParameterException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;

/**
 * Encapsulates information for a medical image.  Contains information that
 * uniquely identifies the object, identifies where to find the image file,
 * and certain common display attributes such as rows and columns.
 */
public class Image extends DICOMInstance implements Serializable {

    /**
     * These UID constants are compared by exact string equality with the instance's SOP class UID
     * in the isXxx predicates, checkIsSpecialSOP and isEnhancedMultiFrameSOPClass; only
     * isSecondaryCaptureImage also accepts a dotted suffix. The two private constants further down
     * are used only by checkIsSpecialSOP.
     */
    public static final String SOP_CLASS_UID_PET              =
            "1.2.840.10008.5.1.4.1.1.128"; //PET Image
    public static final String SOP_CLASS_UID_CR               = "1.2.840.10008.5.1.4.1.1.1"; //Computed Radiography
    public static final String SOP_CLASS_UID_DX_FOR_PRESENTATION  =
            "1.2.840.10008.5.1.4.1.1.1.1";
    public static final String SOP_CLASS_UID_DX_FOR_PROCESSING =
            "1.2.840.10008.5.1.4.1.1.1.1.1";
    public static final String SOP_CLASS_UID_BREAST_TOMOSYNTHESIS =
            "1.2.840.10008.5.1.4.1.1.13.1.3"; // Tomo SOP class UID
    public static final String SOP_CLASS_UID_XA               =
            "1.2.840.10008.5.1.4.1.1.12.1";
    public static final String SOP_CLASS_UID_ENH_XA           =
            "1.2.840.10008.5.1.4.1.1.12.1.1";
    public static final String SOP_CLASS_UID_CT               =
            "1.2.840.10008.5.1.4.1.1.2"; //CT Image
    public static final String SOP_CLASS_UID_ENH_CT           =
            "1.2.840.10008.5.1.4.1.1.2.1"; //Enhanced CT Image
    public static final String SOP_CLASS_UID_SC               =
            "1.2.840.10008.5.1.4.1.1.7"; //Secondary Capture
    public static final String SOP_CLASS_UID_ENH_MR               =
            "1.2.840.10008.5.1.4.1.1.4.1"; // Enhanced MR SOP class UID
    private static final String SOP_CLASS_UID_RF              =
            "1.2.840.10008.5.1.4.1.1.12.2"; //VL Fluoroscopic Image
    private static final String SOP_CLASS_UID_IO              =
            "1.2.840.10008.5.1.4.1.1.1.3"; //VL Intra-Oral Image

    /**
     * Constructor
     * @param theAttributes  Attributes to initialize this Image object
     */
    public Image(String theSOPClassUID, Attributes theAttributes) {
        // Sets -1 as the "frame count unknown" sentinel before the attributes are applied, because
        // the NumberOfFrames handler may overwrite it; getNumberOfFrames reports -1 as 1, and
        // validateFrameNumber then accepts only frame 0.
        itsNumberOfFrames = -1;
        // The field is transient, so after deserialization it is null and getSkinLineDetectionSync
        // creates it again on demand; here it exists from the start for freshly built images.
        skinLineDetectionSync = new Object();
        // The superclass fills the shared instance fields first, and then the name-keyed handlers
        // fill the image-specific ones; the SOP class UID read on the next line can therefore come
        // from these attributes.
        setAttributes(theAttributes);
        //get SOPClassUID from Attributes if present; fall back on
        // theSOPClassUID otherwise
        String aSOPClassUID = (getSOPClassUID() != null)?
                getSOPClassUID(): theSOPClassUID;
        // Sets the flag returned by isPlanarXRay. It is only computed here and wherever
        // checkIsSpecialSOP is called again, so a later change of SOP class does not update it on
        // its own.
        checkIsSpecialSOP(aSOPClassUID);
    }

    /**
     * Used by a SAX parser to import attributes of this Image.
     * @param theAttributes The Attributes
     */
    public final synchronized void setAttributes(Attributes theAttributes)	{
        // Runs the superclass import first so that shared fields such as the SOP class UID are
        // already set when the constructor asks for them.
        super.setAttributes(theAttributes);

        if (theAttributes != null) {
            String aName;
            ValueHandler aHandler;
            String aValue;
            for (int anIndex = 0; anIndex < theAttributes.getLength(); anIndex++) {
                // Without namespace processing a SAX parser reports an empty local name, so the
                // qualified name is used instead; either way the key must match a table entry
                // exactly, including case.
                aName = theAttributes.getLocalName(anIndex).length() == 0 ?
                        theAttributes.getQName(anIndex) : theAttributes.getLocalName(anIndex);
                // Names with no registered handler are skipped silently; the table is filled once
                // in the static initializer at the end of the class.
                aHandler = itsValueHandlers.get(aName);
                if (aHandler != null) {
                    aValue = theAttributes.getValue(anIndex);
                    // Each handler assigns its backing field directly instead of calling the
                    // public setter, so the cache resets those setters perform (for example on the
                    // parsed position or plane bounds) do not run on this path.
                    aHandler.handleValue(this, aValue);
                }
            }
        }
    }

    /**
     * Get the Echo Numbers
     * @return  String containing the Echo Numbers
     */
    public final synchronized String getEchoNumbers() {
        return (itsEchoNumbers);
    }

    /**
     * Get the RepresentativeFrameNumber
     * @return  Integer containing the Frame Number
     */

    public int getRepresentativeFrameNumber()  {

        // Null means "not computed yet"; once a value is stored it is returned on every later
        // call, and nothing in this class clears it.
        if(this.itsRepresentativeFrameNumber == null)  {
            // Default for single-frame and breast tomosynthesis images, which skip the lookup
            // below and keep 1.
            this.itsRepresentativeFrameNumber = 1;

            DICOMDataObjectProxy aDDO = getValidDicomObject();

            if (aDDO == null) {
                // Resets to null so that a later call, once a valid proxy is attached, computes
                // the value properly; the caller still gets 1 now.
                this.itsRepresentativeFrameNumber = null;
                return 1;
            }

            // get the Representative Frame Number
            try {
                // Only non-tomosynthesis images with more than one frame read the unsigned 16-bit
                // RepresentativeFrameNumber; when it is absent, a third of the frame count is used
                // with integer division, e.g. 10 frames give 3 and 2 frames give 0. A proxy
                // exception leaves the default of 1.
                if(!this.isBreastTomoImage() && getNumberOfFrames() > 1)  {
                	int[] result = new int[1];
                	if(aDDO.getUINT16("RepresentativeFrameNumber", result)) {
                		this.itsRepresentativeFrameNumber = result[0];
                	} else
                		this .itsRepresentativeFrameNumber = (Integer) getNumberOfFrames()/3;
                }

            } catch (DICOMProxyException e) {
            }
            // Frame number is 1 based
            if(this.itsRepresentativeFrameNumber == 0)  {
                // The result is 1-based, so 0 is raised to 1; with 2 frames and no stored value,
                // 2/3 = 0 becomes 1. Other frame methods in this class take 0-based numbers.
                this.itsRepresentativeFrameNumber++;
            }
        }

        return itsRepresentativeFrameNumber;
    }

    /**
     * Set the Echo Numbers
     * @param theEchoNumbers  String containing the number of echos
     */
    public final synchronized void setEchoNumbers(String theEchoNumbers) {
        itsEchoNumbers = theEchoNumbers;
    }

    /**
     * Set the Temporal Position Identifier for the dynamic Image
     * @param theTemporalPositionIdentifier String
     */
    public void setTemporalPositionIdentifier(String theTemporalPositionIdentifier) {
        itsTemporalPositionIdentifier = theTemporalPositionIdentifier;
    }

    /**
     * Get the Temporal Position Identifier for the dynamic Image
     * @return String
     */
    public synchronized String getTemporalPositionIdentifier() {
        return itsTemporalPositionIdentifier;
    }

    /**
     * Set the Imager Pixel Spacing
     * @param theImagerPixelSpacing String
     */
    public void setImagerPixelSpacing(String theImagerPixelSpacing) {
        itsImagerPixelSpacingValue = theImagerPixelSpacing;
        // Drops the parsed value so that getImagerPixelSpacing parses the new string on its next
        // call.
        itsImagerPixelSpacing=null;
    }

    /**
     *
     * @return The frame number on which we should do edge detection
     */
    public int getRelevantFrameForEdgeDetection() {
        // Gives -1 ("no single relevant frame") when the owner's modality is not supported by the
        // MG workflow or when the owner's 3D check below holds, and frame 0 otherwise. getOwner()
        // is dereferenced without a null check, so an owner must be set. setBodyPartRegionBounds
        // treats a negative result as "bounds from any frame are final".
        if (!MammoUtils.isMGWorkflowSupported(getOwner().getModality())) {
            return -1;
        } else if (isMammomatInsight3D()) {
            return -1;
        } else {
            return 0;
        }
    }

    /**
     *
     * @param theFrameNumber 0-based frame number
     */
    private void validateFrameNumber(int theFrameNumber) {
        // Accepts 0 to itsNumberOfFrames-1, or only frame 0 while the count is unknown (-1). With
        // 5 frames, 0 to 4 pass and 5 throws "not between 0 and 4 inclusive". A count of 0, which
        // setNumberOfFrames(int) and the XML handler allow, rejects every frame.
        if(
                (theFrameNumber >= 0 && theFrameNumber < itsNumberOfFrames) ||
                        (theFrameNumber == 0 && itsNumberOfFrames == -1)
                ) {
            return;
        } else {
            throw new ArrayIndexOutOfBoundsException(
                    "Frame number (" + theFrameNumber +
                    ") not between 0 and " + (itsNumberOfFrames-1) + " inclusive");
        }
    }

    /**
     *
     * @param theFrameNumber 0-based frame number
     * @return the frame number theFrameNumber if it exists, else null if
     * not yet set or if there is none.
     */
    public synchronized ImageFrame getImageFrame(int theFrameNumber) {
        // Validation runs first, so an index outside the frame count throws, while a valid index
        // whose slot was never filled or was cleared returns null.
        validateFrameNumber(theFrameNumber);
        // The list can be shorter than the frame count, because setImageFrame only pads it up to
        // the highest frame number stored so far.
        if(itsFrames == null || theFrameNumber >= itsFrames.size()) {
            return null;
        } else {
            return itsFrames.get(theFrameNumber);
        }
    }

    /**
     * Sets the indicated frame number of this study
     * @param theImageFrame the ImageFrame to set
     */
    public void setImageFrame(ImageFrame theImageFrame) {
        if(theImageFrame == null) {
            throw new NullPointerException("Parameter theImageFrame is null");
        }
        // Holds a reference on the frame for the whole call; the finally block releases it on
        // every path, including the exception validateFrameNumber can throw.
        theImageFrame.grabInstance();
        try {
            Series anOwner;
            // The list is changed under this image's monitor, but the owner is only captured here
            // and notified after the block, so Series listeners do not run while this image is
            // locked.
            synchronized(this) {
                int aFrameNumber = theImageFrame.getFrameNumber();
                validateFrameNumber(aFrameNumber);
                if (itsFrames == null) {
                    // The initial capacity is the known frame count, or 1 while the count is
                    // unknown.
                    itsFrames = new ArrayList<ImageFrame>(itsNumberOfFrames>0?itsNumberOfFrames:1);
                } else {
                    itsFrames.ensureCapacity(itsNumberOfFrames>0?itsNumberOfFrames:1);
                }
                // there may be holes in itsFrames, replace theImageFrame
                //but before that ensure that the frames are preinitialized
                int aCurrentSize = itsFrames.size();
                if(aFrameNumber >= aCurrentSize) {
                    // Pads with null up to and including the target index so the get and set below
                    // stay in range; with size 2 and frame 4, indexes 2, 3 and 4 are added.
                    for(int anIndex = aCurrentSize; anIndex <= aFrameNumber; ++anIndex) {
                        itsFrames.add(null);
                    }
                }
                ImageFrame aCurrentFrame = itsFrames.get(aFrameNumber);
                // A frame whose renderable is null or has a zero native pointer is not stored: its
                // slot is set to null, clearing any frame held there before.
                Renderable aRenderable = theImageFrame.getRenderable();
                //Check to see if the renderable ptr is valid
                if(aRenderable != null && aRenderable.getNativePtr() != 0) {
                    // Objects.equals copes with an empty slot; a frame equal to the current one
                    // does not replace it, so the instance already stored stays in the list.
                    if(!Objects.equals(aCurrentFrame, theImageFrame)) {
                        itsFrames.set(aFrameNumber, theImageFrame);
                    }
                } else {
                    itsFrames.set(theImageFrame.getFrameNumber(), null);
                }
                // Captured under the lock so the notification below uses a consistent owner even
                // if it is changed concurrently.
                anOwner = itsOwner;
            }
            //enf of synchronized(this)
            if(anOwner != null) {
                // Event code 1 carries the frame; it fires whether the slot was filled, kept or
                // cleared.
                anOwner.fireStudyEventNotification(new StudyEvent(
                        this, 1, this, theImageFrame));
            }
        } finally {
            // Matches the grabInstance at the top of the method.
            theImageFrame.freeInstance();
        }
    }

    /**
     * Get the Concatenation UID
     * @return  String containing the Concatenation UID
     */
    public final synchronized String getConcatenationUID() {
        return (itsConcatenationUID);
    }

    /**
     * Set the Concatenation UID
     * @param theConcatenationUID  String containing the Concatenation UID
     */
    public final synchronized void setConcatenationUID(String theConcatenationUID) {
        itsConcatenationUID = theConcatenationUID;
    }

    /**
     * Get the In Concatenation Number
     * @return  String containing the In Concatenation Number
     */
    public final synchronized String getInConcatenationNumber() {
        return (itsInConcatenationNumber);
    }

    /**
     * Set the In Concatenation Number
     * @param theInConcatenationNumber  String containing the In Concatenation Number
     */
    public final synchronized void setInConcatenationNumber(String theInConcatenationNumber) {
        itsInConcatenationNumber = theInConcatenationNumber;
    }

    /**
     * Get the In Concatenation Total Number
     * @return String containing the In Concatenation Total Number
     */
    public final synchronized String getInConcatenationTotalNumber() {
        return (itsInConcatenationTotalNumber);
    }

    /**
     * Set the In Concatenation Total Number
     * @param theInConcatenationTotalNumber   String containing the In
     * Concatenation Total Number
     */
    public final synchronized void setInConcatenationTotalNumber(String
            theInConcatenationTotalNumber) {
        itsInConcatenationTotalNumber = theInConcatenationTotalNumber;
    }

    /**
     * Get the Image position of the top left pixel.  The return value may
     * contain multiple coordinates, delimited by the \ character. Usually
     * there are only three coordinates: x, y, z.
     * @param  theFrameNumber the current frame
     * @return String containing the position of the top left pixel
     */
    public final synchronized String getImagePositionPt(int theFrameNumber) {
        // Single-frame images return the stored string; once an enhanced multi-frame module
        // exists, the value comes from that module for the given frame and the stored string is
        // ignored. The other frame-indexed getters follow the same split.
        return (itsMultiFrameModule==null)?
            itsImagePositionPt: itsMultiFrameModule.getImagePositionString(theFrameNumber);
    }

    /**
     * Set the Image position of the top left pixel.  The value may
     * contain multiple coordinates, delimited by the \ character. Usually
     * there are three coordinates: x, y, z.
     * @param  theImagePositionPt String containing the position of the top
     * left pixel
     */
    public final synchronized void setImagePositionPt(String theImagePositionPt) {
        itsImagePositionPt = theImagePositionPt;
        // Both derived objects depend on this string, so they are dropped and rebuilt lazily from
        // the new value.
        itsImagePositionRelativeToPatient = null; // global var not longer valid
        itsImagePlanePositionAndBounds = null;
    }

    /**
     *
     * @param theFrameNumber the current frame
     * @return a String representing the (unparsed) pixel spacing
     * attribute for this frame
     */
    public final synchronized String getPixelSpacing(int theFrameNumber) {
        return (itsMultiFrameModule==null)?
            itsPixelSpacing: itsMultiFrameModule.getPixelSpacingString(theFrameNumber);
    }

    /**
     * Set the Pixel Spacing attribute.  The string must consist of two
     * numeric values separated by the '\' character.
     * @param  thePixelSpacing the pixel spacing, x delimeter y
     */
    public final synchronized void setPixelSpacing(String thePixelSpacing) {
        itsPixelSpacing = thePixelSpacing;
        // Only the parsed spacing is dropped here; getImagePixelSpacing parses the new string on
        // its next call.
        itsImagePixelSpacing = null;
    }

    /**
     *
     * @param theFrameNumber the current frame
     * @return an ImagePositionRelativeToPatient instance initialized
     * with this image's position, as parsed from this image's position point string
     * representation, or null if either itsImagePositionPt == null or
     * setImagePositionPt has been presented with theImagePositionPt
     * that could not be parsed into an ImagePositionRelativeToPatient.
     * A new copy is returned on every call.
     *
     */
    public final synchronized ImagePositionRelativeToPatient getImagePositionRelativeToPatient(int theFrameNumber) {
        // For single-frame images the parsed position is cached; the frame number only matters
        // when a multi-frame module is present.
        if(itsMultiFrameModule == null) {
            if(itsImagePositionRelativeToPatient == null) {
                // A null or empty string leaves the cache null, and a parse failure does too, so
                // every later call tries the parse again and returns null.
                if(itsImagePositionPt != null && itsImagePositionPt.length() != 0) {
                    try {
                        itsImagePositionRelativeToPatient = ImagePositionRelativeToPatient.parseObject(itsImagePositionPt);
                    } catch(ParseException anException) {
                        ;   //no big deal, gracefully return a null.
                    }
                }
            }
            // Hands out a copy, so callers may change the returned position without affecting the
            // cached one.
            return (itsImagePositionRelativeToPatient == null)? null: new ImagePositionRelativeToPatient(itsImagePositionRelativeToPatient);
        } else {
            return itsMultiFrameModule.getImagePosition(theFrameNumber);
        }
    }

    /**
     * Get the Image Orientation Point
     * @param  theFrameNumber the current frame
     * @return String containing the Image Orientation Point
     */
    public final synchronized String getImageOrientPt(int theFrameNumber) {
        return (itsMultiFrameModule==null)?
            itsImageOrientPt: itsMultiFrameModule.getImageOrientationString(theFrameNumber);
    }

    /**
     * Set the Image Orientation Point
     * @param  theImageOrientPt String containing the Image Orientation Point
     */
    public final synchronized void setImageOrientPt(String theImageOrientPt) {
        itsImageOrientPt = theImageOrientPt;
        itsImageOrientationRelativeToPatient = null; // global var not longer valid
        itsImagePlanePositionAndBounds = null;
    }

    /**
     *
     * @param theFrameNumber the current frame
     * @return an ImageOrientationRelativeToPatient instance initialized
     * with this image's orientation, as parsed from this image's orientation point
     * string
     * representation, or null if either itsImageOrientPt == null or
     * setImageOrientPt has been presented with theImageOrientPt
     * that could not be parsed into an ImageOrientationRelativeToPatient.
     * Guaranteed to return the same object until setImageOrientPt
     * is called.
     */
    public final synchronized ImageOrientationRelativeToPatient getImageOrientRelativeToPatient(int theFrameNumber) {
        if(itsMultiFrameModule == null) {
            if(itsImageOrientationRelativeToPatient == null) {
                if(itsImageOrientPt != null && itsImageOrientPt.length() != 0) {
                    try {
                        itsImageOrientationRelativeToPatient = ImageOrientationRelativeToPatient.parseObject(itsImageOrientPt);
                    } catch(ParseException anException) {
                        ;   //no big deal, gracefully return a null.
                    }
                }
            }
            // Unlike the position getter, this returns the cached instance itself, so callers must
            // not modify it.
            return itsImageOrientationRelativeToPatient;
        } else {
            return itsMultiFrameModule.getImageOrientation(theFrameNumber);
        }
    }

    /**
     * Get the Number of the Frames
     * @return  the Number of the Frames, at least 1
     */
    public final synchronized int getNumberOfFrames() {
        // Reports the unknown sentinel -1 as one frame; any other stored value, including 0, is
        // returned as is.
        return (itsNumberOfFrames == -1)?1:itsNumberOfFrames;
    }

    // Used from XML parser
    public final synchronized void setNumberOfFrames(String theNumberOfFrames) {
        // Null, unparsable, zero and negative inputs all end as -1: "12" gives 12, "0", "-3" and
        // "abc" give -1.
        int aNewValue = -1;
        if (theNumberOfFrames != null) {
            try {
                aNewValue = Integer.parseInt(theNumberOfFrames);
            } catch (NumberFormatException anException) {
                aNewValue = -1;
            }

            if (aNewValue < -1) {
                aNewValue = -1;
            }
        }
        // Anything not positive is turned into the unknown sentinel before the int overload
        // applies its own rules.
        if(aNewValue <= 0) {
            aNewValue = -1;
        }
        setNumberOfFrames(aNewValue);
    }

    /**
     *
     * @param theNumberOfFrames the number of frames to set
     */
    public final synchronized void setNumberOfFrames(int theNumberOfFrames) {
        // Values below -1 are clamped to -1, but 0 is kept.
        if (theNumberOfFrames < -1) {
            theNumberOfFrames = -1;
        }

        // Once frames have been set, the number of frames may only grow.
        if (itsFrames != null) {
            // Once any frame list exists, the count can only grow: with 5 stored, 3 or -1 leave 5
            // and 8 gives 8. This keeps the indexes of frames already stored valid for
            // validateFrameNumber.
            if (theNumberOfFrames > itsNumberOfFrames) {
                itsNumberOfFrames = theNumberOfFrames;
            }
        } else {
            itsNumberOfFrames = theNumberOfFrames;
        }
    }

    /**
     * Get the Patient Orientation
     * @param  theFrameNumber the current frame
     * @return String containing the Patient Orientation or null if not available
     */
    public final synchronized String getPatientOrientation(int theFrameNumber) {
        // Single-frame images read PatientOrientation once and cache it; multi-frame images ask
        // the module on every call without caching.
        if(itsMultiFrameModule == null) {
            if(itsPatientOrientation == null) {
                // Throws DICOMObjectInstanceNotAvailableException when no proxy is attached, but
                // only on the first lookup; after that the cached value or marker is returned even
                // without a proxy.
                throwIfDICOMInstanceUnavailable();
                try {
                    DICOMDataObjectProxy aDDO = getValidDicomObject();
                    if (aDDO != null) {
                        itsPatientOrientation = aDDO.getString("PatientOrientation");
                    }
                } catch (Exception anException) {
                    // If it throws during a call to getString the patient orientation wasn't present.
                }

                if (itsPatientOrientation == null) {
                    // Change our null string to empty string so we don't keep calling getString
                    itsPatientOrientation = "";
                }
            }
            // The empty marker, stored when the attribute was missing or unreadable, comes back to
            // callers as null.
            return (itsPatientOrientation.length() == 0) ? null : itsPatientOrientation;
        } else {
            // An empty per-frame value is synthesized from that frame's orientation; if the
            // orientation is null, the resulting exception is caught and null is returned.
            String aValue = itsMultiFrameModule.getPatientOrientationString(theFrameNumber);
            if(StringUtils.isNullOrEmpty(aValue)) {
                //try to synthesize
                try {
                    aValue = getImageOrientRelativeToPatient(theFrameNumber).getDICOMPatientOrientation();
                } catch (Exception ex) {
                    aValue = null;
                }
            }
            return aValue;
        }
    }

    /**
     * Get the Image Laterality
     * @param  theFrameNumber the current frame
     * @return String containing the Laterality or null if not available
     */
    public final synchronized String getLaterality(int theFrameNumber) {
        // The first call fixes the cached value for every frame number: the frame argument is only
        // used on that call, in the multi-frame branch, and later calls return the same value
        // whatever frame they ask for.
        if(itsLaterality == null) {
            throwIfDICOMInstanceUnavailable();
            try {
                DICOMDataObjectProxy aDDO = getValidDicomObject();
                // Try Image Laterality (0020,0062) first
                itsLaterality = (aDDO == null)?"": aDDO.getString("ImageLaterality");
            } catch (Exception anException) {
                itsLaterality = null;
            }
            if(itsLaterality == null || itsLaterality.length() == 0) {
                // Second source: single-frame images use FrameLaterality from the first
                // FrameAnatomySequence item; multi-frame images ask the module for the given
                // frame.
                if(itsMultiFrameModule == null) {
                    // Then try the first item of the Frame Anatomy Sequence
                    try {
                        DICOMDataObjectProxy aDDO = getValidDicomObject();
                        final DICOMDataObjectProxy[] aSequence = (aDDO == null)?
                            null:aDDO.getSequence("FrameAnatomySequence");
                        try {
                            // The first item is used only if it is non-null and still valid; other
                            // items are not consulted.
                            if(aSequence != null && aSequence.length > 0 && aSequence[0] != null && aSequence[0].isValid()) {
                                itsLaterality = aSequence[0].getString("FrameLaterality");
                            }
                        } finally {
                            // Sequence items must be released after use; this runs on every path,
                            // including when the sequence is null or its first item is skipped.
                            DICOMUtils.freeInstances(aSequence);
                        }
                    } catch (Exception anException) {
                        itsLaterality = null;
                    }
                } else {
                    itsLaterality = itsMultiFrameModule.getFrameLaterality(theFrameNumber);
                }
            }
            // Last source is the series-level Laterality attribute, used when both image-level
            // sources gave nothing.
            if(itsLaterality == null || itsLaterality.length() == 0) {
                //fall back on Laterality (0x0020,0060)
                try {
                    DICOMDataObjectProxy aDDO = getValidDicomObject();
                    itsLaterality = (aDDO == null)?"": aDDO.getString("Laterality");
                } catch (Exception anException) {
                    itsLaterality = null;
                }
            }
            // Stores the empty marker so the three lookups are not repeated; the final return
            // turns it into null.
            if(itsLaterality == null) {
                itsLaterality = "";
            }
        }

        return (itsLaterality.length() == 0) ? null : itsLaterality;
    }

    /**
     * Get the View Position
     * @return String containing the View Position or null if not available
     */
    public synchronized String getViewPosition() {
        // Same read-once pattern as patient orientation: the first call needs an attached proxy,
        // and a missing attribute is cached as the empty marker and returned as null.
        if(itsViewPosition == null) {
            throwIfDICOMInstanceUnavailable();
            try {
                DICOMDataObjectProxy aDDO = getValidDicomObject();
                if (aDDO != null) {
                    itsViewPosition = aDDO.getString("ViewPosition");
                }
            } catch (Exception anException) {
                // If it throws during a call to getString the view position wasn't present.
            }

            if (itsViewPosition == null) {
                // Change our null string to empty string so we don't keep calling getString
                itsViewPosition = "";
            }
        }
        return (itsViewPosition.length() == 0) ? null : itsViewPosition;
    }

    /**
     * Get the BodyPart Examined
     * @return String containing the BodyPart Examined or null if not available
     */
    public synchronized String getBodyPartExamined() {
        // Same read-once pattern: the first call throws without a proxy, and a missing
        // BodyPartExamined is cached as empty and returned as null.
        if(itsBodyPartExamined == null) {
            throwIfDICOMInstanceUnavailable();

            try {
                DICOMDataObjectProxy aDDO = getValidDicomObject();
                if (aDDO != null) {
                    itsBodyPartExamined = aDDO.getString("BodyPartExamined");
                }
            } catch (Exception anException) {
                //If it throws during a call to getString the body part examined wasn't present.
            }

            if (itsBodyPartExamined == null) {
                // Change our null string to empty string so we don't keep calling getString
                itsBodyPartExamined = "";
            }
        }
        return (itsBodyPartExamined.length() == 0) ? null : itsBodyPartExamined;
    }

    /**
     * Reads an unsigned 16-bit array from a private tag identified by the creator string and
     * element name passed below. The layout this class relies on is [0] edge detector version, [1]
     * error code, [2] to [5] left, top, right, bottom.
     */
    public synchronized int[] getTORVODORMammoEdges() {
        if(itsTORVODORMammoEdges == null) {
            throwIfDICOMInstanceUnavailable();
            try {
                DICOMDataObjectProxy aDDO = getValidDicomObject();
                if (aDDO != null) {
                    // A failure or a missing tag leaves the field null, and null is not cached as
                    // a marker, so each call reads again.
                    itsTORVODORMammoEdges =
                        aDDO.getPrivateUINT16Array("TORVODOR0", "TORVODORMammoEdges");
                }
            } catch (Exception anException) {
            }
        }

        // Returns the cached array itself; callers share it with the body-part region code below
        // and must not change it.
        return itsTORVODORMammoEdges;
    }

    /**
     * Get the Mammo view code
     * @return String containing the View Code
     */
    public synchronized String getViewCode() {
        // Fills several caches in one pass: the mapped view code, the mapped view modifier code
        // and the three-slot equivalents array, where slot 2 holds the raw CodeValue and slots 0
        // and 1 hold the mapped values.
        if(itsViewCode == null) {

            throwIfDICOMInstanceUnavailable();
            // Allocated before the lookup, so even after a failure
            // getViewCodeACRBI_RADSEquivalents sees a non-null array and returns it without doing
            // its own lookup.
            itsViewCodeACRBI_RADSEquivalents = new String[3];

            try {
                DICOMDataObjectProxy aDDO = getValidDicomObject();
                // Only the first item of ViewCodeSequence is used, and only when it is non-null
                // and valid; otherwise all three caches end up empty.
                final DICOMDataObjectProxy[] aSequenceViewCode = (aDDO==null)?null:aDDO.getSequence("ViewCodeSequence");
                try {
                    if (aSequenceViewCode != null && aSequenceViewCode.length > 0 &&
                            aSequenceViewCode[0] != null && aSequenceViewCode[0].isValid()) {

                        final DICOMDataObjectProxy anItemViewCode = aSequenceViewCode[0];
                        // The raw code, its coding scheme designator and its mapping resource are
                        // passed to MammoUtils on the unnumbered line below to get the BI-RADS
                        // equivalent that is cached.
                        final String aViewCode = anItemViewCode.getString("CodeValue");

                        // set up default azonic value
                        itsViewCodeACRBI_RADSEquivalents[2] = aViewCode;
                        final String aCodingSchemeDesignatorViewCode = anItemViewCode.getString("CodingSchemeDesignator");
                        String aMappingResourceViewCode = null;
                        aMappingResourceViewCode = anItemViewCode.getString("MappingResource");
                        // Get the ACR-BI_RADS equivalent view code value.
                        itsViewCode = MammoUtils.getInstance().getViewCodeACRBiRadsEquivalent(aMappingResourceViewCode, aCodingSchemeDesignatorViewCode, aViewCode);

                        // Find the view modifier code equivalent; fall back on the top level sequence.
                        DICOMDataObjectProxy[] aSequenceViewModifier =
                            anItemViewCode.getSequence("ViewModifierCodeSequence");
                        // Modifiers are looked for inside the view code item first and at the top
                        // level of the data set if the item has none.
                        if(aSequenceViewModifier == null) {
                            aSequenceViewModifier =
                                aDDO.getSequence("ViewModifierCodeSequence");
                        }
                        try {
                            // The first modifier must be valid; if so it gives the cached modifier
                            // code, and the whole sequence is then passed on for the combined
                            // lookup.
                            if (aSequenceViewModifier != null && aSequenceViewModifier.length > 0 &&
                                    aSequenceViewModifier[0] != null && aSequenceViewModifier[0].isValid()) {
                                final DICOMDataObjectProxy anItemViewModifer = aSequenceViewModifier[0];

                                final String aViewModifierCode = anItemViewModifer.getString("CodeValue");
                                final String aCodingSchemeDesignator = anItemViewModifer.getString("CodingSchemeDesignator");
                                String aMappingResource = null;
                                aMappingResource = anItemViewModifer.getString("MappingResource");
                                // Get the ACR-BI_RADS equivalent view modifier code value.
                                itsViewModifierCode = MammoUtils.getInstance().getViewModifierCodeACRBiRadsEquivalent(aMappingResource, aCodingSchemeDesignator, aViewModifierCode);

                                // Find all the view modifier code equivalents in one go.
                                // Build the arrays with all the information from the sequence.
                                final int aSequenceViewModifierCodeCount = aSequenceViewModifier.length;
                                // Parallel arrays indexed like the sequence; slot 0 reuses the
                                // values read above, and invalid later items leave null at their
                                // index instead of shifting the others.
                                final String [] aModifierCodeValue = new String[aSequenceViewModifierCodeCount];
                                final String [] aModifierCodingSchemeDesignator = new String[aSequenceViewModifierCodeCount];
                                // first element is the one we have already handled above, we just insert into
                                // the arrays without checking things as we have done above..
                                aModifierCodeValue[0] = aViewModifierCode;
                                aModifierCodingSchemeDesignator[0] = aCodingSchemeDesignator;
                                // Starts at 1 because item 0 was already read and checked before
                                // the arrays were built.
                                for(int index = 1; aSequenceViewModifierCodeCount > index; index ++) {
                                    final DICOMDataObjectProxy anItemViewModifer1 = aSequenceViewModifier[index];
                                    if (anItemViewModifer1 == null || !anItemViewModifer1.isValid()) {
                                        // don't insert anything for this one.
                                    } else {
                                        aModifierCodeValue[index] = anItemViewModifer1.getString("CodeValue");
                                        aModifierCodingSchemeDesignator[index]
                                                                        = anItemViewModifer1.getString("CodingSchemeDesignator");
                                    }
                                }
                                // Only the first two entries of the combined result are copied;
                                // slot 2 keeps the raw view code set earlier.
                                final String [] aViewCodeACRBI_RADSEquivalents = MammoUtils.getInstance().getViewCodeACRBiRadsEquivalents(aMappingResourceViewCode,
                                        aCodingSchemeDesignatorViewCode,
                                        aViewCode,
                                        aModifierCodingSchemeDesignator,
                                        aModifierCodeValue);
                                itsViewCodeACRBI_RADSEquivalents[0] = aViewCodeACRBI_RADSEquivalents[0];
                                itsViewCodeACRBI_RADSEquivalents[1] = aViewCodeACRBI_RADSEquivalents[1];

                            } else {
                                // Without a usable modifier, only slot 0 is filled from the
                                // single-code mapping and slot 1 stays null.
                                itsViewCodeACRBI_RADSEquivalents[0] =
                                    MammoUtils.getInstance().getViewCodeACRBiRadsEquivalent(
                                            aMappingResourceViewCode,
                                            aCodingSchemeDesignatorViewCode, aViewCode);
                            }
                        } finally {
                            DICOMUtils.freeInstances(aSequenceViewModifier);
                        }
                    }
                } finally {
                    DICOMUtils.freeInstances(aSequenceViewCode);
                }
            } catch (Exception anException) {
                // Any failure is printed and the partly filled caches are kept as they are; the
                // markers below then stop any retry.
                anException.printStackTrace();
            }

            if (itsViewCode == null) {
                // Change our null string to empty string so we don't keep calling getString
                itsViewCode = "";
            }
            // Also marks the modifier code as looked up, so a later getViewModifierCode returns
            // this result without reading the proxy.
            if (itsViewModifierCode == null) {
                // Change our null string to empty string so we don't keep calling getString
                itsViewModifierCode = "";
            }
        }
        return (itsViewCode.length() == 0) ? null : itsViewCode;
    }

    /**
     * Unlike getViewCode, this looks only inside the first view code item and has no top-level
     * ViewModifierCodeSequence fallback; it runs only if getViewCode has not already filled the
     * field.
     */
    public synchronized String getViewModifierCode() {
        if(itsViewModifierCode == null) {
            throwIfDICOMInstanceUnavailable();
            try {
                DICOMDataObjectProxy aDDO = getValidDicomObject();
                // Needs a valid proxy and a valid first view code item; otherwise the field ends
                // as the empty marker and the method returns null.
                final DICOMDataObjectProxy[] aSequenceViewCode =
                    (aDDO==null)?null:aDDO.getSequence("ViewCodeSequence");
                try {
                    if (aSequenceViewCode != null && aSequenceViewCode.length > 0 &&
                            aSequenceViewCode[0] != null && aSequenceViewCode[0].isValid()) {
                        final DICOMDataObjectProxy anItemViewCode = aSequenceViewCode[0];

                        // Only the first view modifier code is used.
                        final DICOMDataObjectProxy[] aSequenceViewModifier =
                            anItemViewCode.getSequence("ViewModifierCodeSequence");
                        try {
                            if (aSequenceViewModifier != null && aSequenceViewModifier.length > 0 &&
                                    aSequenceViewModifier[0] != null && aSequenceViewModifier[0].isValid()) {
                                final DICOMDataObjectProxy anItemViewModifer = aSequenceViewModifier[0];

                                // Holds the raw CodeValue only briefly; the unnumbered line below
                                // replaces it with the mapped equivalent, using this item's
                                // designator and mapping resource.
                                itsViewModifierCode = anItemViewModifer.getString("CodeValue");
                                final String aCodingSchemeDesignator = anItemViewModifer.getString("CodingSchemeDesignator");
                                String aMappingResource = null;
                                aMappingResource = anItemViewModifer.getString("MappingResource");
                                // Get the ACR-BI_RADS equivalent view modifier code value.
                                itsViewModifierCode = MammoUtils.getInstance().getViewModifierCodeACRBiRadsEquivalent(aMappingResource, aCodingSchemeDesignator, itsViewModifierCode);
                            }
                        } finally {
                            DICOMUtils.freeInstances(aSequenceViewModifier);
                        }
                    }
                } finally {
                    DICOMUtils.freeInstances(aSequenceViewCode);
                }
            } catch (Exception anException) {
            }
            //could happen if DICOMObject invalid
            if (itsViewModifierCode == null) {
                // Change our null string to empty string so we don't keep calling getString
                itsViewModifierCode = "";
            }
        }
        return (itsViewModifierCode.length() == 0) ? null : itsViewModifierCode;
    }

    /**
     * Fills the same three slots as getViewCode, but reads every modifier from index 0 and does
     * not fall back to top-level modifiers; it runs only if getViewCode has not already created
     * the array.
     */
    public synchronized String[] getViewCodeACRBI_RADSEquivalents() {
        if (itsViewCodeACRBI_RADSEquivalents == null) {
            throwIfDICOMInstanceUnavailable();
            // Created before the lookup, so a failure leaves a non-null array of nulls and the
            // lookup is not retried until setDICOMObject clears it.
            itsViewCodeACRBI_RADSEquivalents = new String[3];
            try {

                DICOMDataObjectProxy aDDO = getValidDicomObject();
                final DICOMDataObjectProxy[] aSequenceViewCode =
                    (aDDO==null)?null:aDDO.getSequence("ViewCodeSequence");
                try {
                    if (aSequenceViewCode != null && aSequenceViewCode.length > 0 &&
                            aSequenceViewCode[0] != null && aSequenceViewCode[0].isValid()) {

                        final DICOMDataObjectProxy anItemViewCode = aSequenceViewCode[0];

                        final String aMappingResource = anItemViewCode.getString("MappingResource");
                        // Find all the view code equivalents in one go.
                        final String aViewCode = anItemViewCode.getString("CodeValue");

                        // set up the default azonic value
                        itsViewCodeACRBI_RADSEquivalents[2] = aViewCode;
                        final String aCodingSchemeDesignator = anItemViewCode.getString("CodingSchemeDesignator");
                        final DICOMDataObjectProxy[] aSequenceViewModifierCode =
                            anItemViewCode.getSequence("ViewModifierCodeSequence");
                        try {
                            if (aSequenceViewModifierCode != null && aSequenceViewModifierCode.length > 0 &&
                                    aSequenceViewModifierCode[0] != null && aSequenceViewModifierCode[0].isValid()) {
                                final int aSequenceViewModifierCodeCount = aSequenceViewModifierCode.length;
                                final String [] aModifierCodeValue = new String[aSequenceViewModifierCodeCount];
                                final String [] aModifierCodingSchemeDesignator = new String[aSequenceViewModifierCodeCount];
                                // Every modifier item is read here, including index 0; invalid
                                // items leave null entries at their index.
                                for(int index = 0; aSequenceViewModifierCodeCount > index; index ++) {
                                    DICOMDataObjectProxy anItemViewModifierCode =
                                        aSequenceViewModifierCode[index];
                                    if (anItemViewModifierCode == null ||
                                            !anItemViewModifierCode.isValid()) {
                                        // don't insert anything for this one.
                                    } else {
                                        aModifierCodeValue[index] =
                                            anItemViewModifierCode.getString("CodeValue");
                                        aModifierCodingSchemeDesignator[index]
                                                                        = anItemViewModifierCode.getString("CodingSchemeDesignator");
                                    }
                                }
                                // Uses the view code item's own mapping resource and designator
                                // together with all modifiers; only the first two result entries
                                // are kept.
                                final String [] aViewCodeACRBI_RADSEquivalents = MammoUtils.getInstance().getViewCodeACRBiRadsEquivalents(aMappingResource,
                                        aCodingSchemeDesignator,
                                        aViewCode,
                                        aModifierCodingSchemeDesignator,
                                        aModifierCodeValue);
                                itsViewCodeACRBI_RADSEquivalents[0] = aViewCodeACRBI_RADSEquivalents[0];
                                itsViewCodeACRBI_RADSEquivalents[1] = aViewCodeACRBI_RADSEquivalents[1];
                            } else {
                                itsViewCodeACRBI_RADSEquivalents[0] =
                                    MammoUtils.getInstance().getViewCodeACRBiRadsEquivalent(
                                            aMappingResource,
                                            aCodingSchemeDesignator,
                                            aViewCode);
                            }
                        } finally {
                            DICOMUtils.freeInstances(aSequenceViewModifierCode);
                        }
                    }
                } finally {
                    DICOMUtils.freeInstances(aSequenceViewCode);
                }
            } catch (Exception theException) {
                theException.printStackTrace();
            }
        }
        // Returns the cached array itself, so any change a caller makes is seen by every later
        // caller.
        return itsViewCodeACRBI_RADSEquivalents;
    }

    /**
     * Same read-once pattern: the first call needs an attached proxy, and a missing
     * PresentationIntentType is cached as empty and returned as null.
     */
    public synchronized String getPresentationIntentType() {
        if(itsPresentationIntentType == null) {
            throwIfDICOMInstanceUnavailable();

            try {
                DICOMDataObjectProxy aDDO = getValidDicomObject();
                if (aDDO != null) {
                    itsPresentationIntentType = aDDO.getString("PresentationIntentType");
                }
            } catch (Exception anException) {
                // Assume it's not there!
            }

            if (itsPresentationIntentType == null) {
                // Change our null string to empty string so we don't keep calling getString
                itsPresentationIntentType = "";
            }
        }
        return (itsPresentationIntentType.length() == 0) ? null : itsPresentationIntentType;
    }

    /**
     * Create a special object to read, hold, and manipulate the image PixelSpacing
     * @return a copy of the image PixelSpacing, or null if not available
     */
    public synchronized PixelSpacing getImagePixelSpacing(int theFrameNumber) {
        // Single-frame images parse the PixelSpacing string once and cache it; a null, empty or
        // unparsable string leaves the cache null, so parsing is retried on each call.
        if(itsMultiFrameModule == null) {
            if(itsImagePixelSpacing == null) {
                if(itsPixelSpacing != null && itsPixelSpacing.length() != 0) {
                    try {
                        itsImagePixelSpacing = PixelSpacing.parseObject(itsPixelSpacing);
                    } catch(ParseException anException) {
                        ;  //no big deal, gracefully return a null.
                    }
                }
            }
            // A copy is returned, matching the position getter, so callers may change it freely.
            return (itsImagePixelSpacing == null)? null: new PixelSpacing(itsImagePixelSpacing);
        } else {
            return itsMultiFrameModule.getPixelSpacing(theFrameNumber);
        }
    }

    /**
     * Create a special object to read, hold, and manipulate ImagerPixelSpacing
     * @return ImagerPixelSpacing
     */
    public synchronized PixelSpacing getImagerPixelSpacing() {
        // Parsed lazily from the raw string kept by setImagerPixelSpacing or the XML handler;
        // unlike the image spacing getter, the cached instance itself is returned.
        if(itsImagerPixelSpacing == null) {
            if(itsImagerPixelSpacingValue != null && itsImagerPixelSpacingValue.length() != 0) {
                try {
                    itsImagerPixelSpacing = PixelSpacing.parseObject(itsImagerPixelSpacingValue);
                } catch(ParseException anException) {
                    // A parse failure is logged at info level and leaves the cache null, so the
                    // next call parses and logs again.
                    itsLogger.info("Error while set the value to ItsImagerPixelSpacing : " + anException);
                    ;  //no big deal, gracefully return a null.
                }
            }
        }
        return itsImagerPixelSpacing;
    }

    /**
     * Get the Performing Physician Name
     * @return  String containing the Performing Physician Name
     */
    public final synchronized String getPerformingPhysicianName()	{
        // implicitly retrieve itsPerformingPhysicianName if not yet instantiated
        if(itsPerformingPhysicianName == null) {
            // Checks the proxy directly rather than through getValidDicomObject; an invalid proxy
            // throws inside the try, and that exception is caught below like a missing attribute.
            throwIfDICOMInstanceUnavailable();
            // Make sure that the object is still valid.
            try {
                if (!itsDICOMObject.isValid()) {
                    throw new DICOMObjectInstanceNotAvailableException();
                }
                itsPerformingPhysicianName = itsDICOMObject.getString("PerformingPhysicianName");
                if(
                        itsPerformingPhysicianName == null) {
                    itsLogger.warn("PerformingPhysicianName is null.");
                    //set itsPerformingPhysicianName to true empty string
                    itsPerformingPhysicianName = "";
                }
            } catch (Exception anException) {
                itsLogger.debug("PerformingPhysicianName is null. " + anException.getMessage(), anException);
                //set itsPerformingPhysicianName to true empty string
                itsPerformingPhysicianName = "";
            }
        }
        // Unlike most getters here, the empty marker is returned as an empty string, not turned
        // into null.
        return itsPerformingPhysicianName;
    }

    /**
     * Create a special object to read, hold, and manipulate PixelAspectRatio
     * @return PixelAspectRatio
     */
    public synchronized PixelAspectRatio getPixelAspectRatio() {
        // The first call needs an attached proxy; a missing attribute throws inside the try and
        // leaves the field null, so the read is tried again on each call.
        if(itsPixelAspectRatio == null) {
            throwIfDICOMInstanceUnavailable();

            try {
                DICOMDataObjectProxy aDDO = getValidDicomObject();
                if (aDDO != null) {
                    final String aValue = aDDO.getString("PixelAspectRatio");
                    itsPixelAspectRatio = PixelAspectRatio.parseObject(aValue);
                }
            } catch (Exception anException) {
                // exception is thrown if attribute doesn't exist! gracefully return null.
            }
        }

        // The cached value is not cleared by setDICOMObject, so it stays after the proxy is
        // switched.
        return itsPixelAspectRatio;
    }

    /**
     * Single-frame images return the SliceThickness attribute, which is 0 when missing, unreadable
     * or negative.
     */
    public synchronized double getSliceThickness(int theFrameNumber) {
        return (itsMultiFrameModule==null)? itsSliceThickness:
            itsMultiFrameModule.getSliceThickness(theFrameNumber);
    }

    /**
     * @param theFrameNumber
     * @return the ImageOrientation Position and Spacing at the given frame number
     */
    public synchronized ImageOrientationPositionSpacingAndSize getImagePlanePositionAndBounds(int theFrameNumber) {
        // Built only when orientation, position and pixel spacing are all available; otherwise
        // null is returned and the next call tries again.
        if(itsMultiFrameModule==null) {
            if(itsImagePlanePositionAndBounds == null) {
                if(getImageOrientRelativeToPatient(theFrameNumber) != null &&
                        getImagePositionRelativeToPatient(theFrameNumber) != null &&
                        getImagePixelSpacing(theFrameNumber) != null) {
                    // getDimensions writes columns to [0] and rows to [1], which is why the
                    // constructor below receives index 1 as rows and index 0 as columns.
                    int[] aDimension = {0,0};
                    getDimensions(aDimension);
                    itsImagePlanePositionAndBounds =
                        new ImageOrientationPositionSpacingAndSize(
                                getImageOrientRelativeToPatient(theFrameNumber),
                                getImagePositionRelativeToPatient(theFrameNumber),
                                getImagePixelSpacing(theFrameNumber),
                                getSliceThickness(theFrameNumber), //Slice thickness
                                aDimension[1],      //Rows
                                aDimension[0]       //Columns
                        );
                }
            }
            // Cached until setImagePositionPt or setImageOrientPt clears it; the instance itself
            // is returned, not a copy.
            return itsImagePlanePositionAndBounds;
        } else {
            return itsMultiFrameModule.getImagePlanePositionAndBounds(theFrameNumber);
        }
    }

    /**
     * Sets the USRegionsSequence object
     * @param theUSRegionsSequence
     */
    public synchronized void setUSRegionsSequence(USRegionsSequence theUSRegionsSequence) {
        itsUSRegionsSequence = theUSRegionsSequence;
    }

    /**
     * Returns the US Regions Sequence, detecting the regions for US images if not yet set.
     * @return USRegionsSequence
     */
    public synchronized USRegionsSequence getUSRegionsSequence() {
        // Runs region detection only while the field is still null; setUSRegionsSequence or
        // setDICOMObject changes what this returns.
        if(itsUSRegionsSequence == null)  {

            try  {
                DICOMDataObjectProxy aDDO = getValidDicomObject();
                if(aDDO != null) {
                    // Takes the modality from the owning Series when there is one, and from the
                    // data set otherwise.
                    String aModality =
                        (itsOwner==null)?aDDO.getString("Modality"):itsOwner.getModality();
                    if ("US".equals(aModality)) {
                        // Only ultrasound images are searched. This image is passed in, and the
                        // method returns the field as it stands after the call; no value is
                        // assigned to it here.
                        USRegionsUtility.findUSRegions(this, aDDO);
                    }
                }
            } catch (Exception anException) {
            }
        }

        // Stays null for non-ultrasound images, when no valid proxy is attached, or when detection
        // throws, and detection is attempted again on the next call.
        return itsUSRegionsSequence;
    }

    /**
     * Sets the MGCADMarkingsAndFindings object
     * @param theMarkingsAndFindings
     */
    public synchronized void setCADMarkingsAndFindings(
            MarkingsAndFindings theMarkingsAndFindings) {
        itsMGCADMarkingsAndFindings = theMarkingsAndFindings;
    }

    /**
     * Returns the MG CAD Marks.
     * @return MarkingsAndFindings
     */
    public synchronized MarkingsAndFindings getCADMarkingsAndFindings() {
        return itsMGCADMarkingsAndFindings;
    }

    /**
     * Adds an MG CAD SR reference unless it is already present.
     * @param theCADSRReference the reference to add
     */
    public synchronized void addMGCADSRReferences(String theCADSRReference) {
        // The list is created on first use; setDICOMObject sets it back to null.
        if(itsMGCADSRReferences == null) {
            itsMGCADSRReferences = new SortableArrayList<String>();
        }
        // Duplicates are detected by String equality and skipped, so adding the same reference
        // twice keeps one entry.
        if(! itsMGCADSRReferences.contains(theCADSRReference)) {
        itsMGCADSRReferences.add(theCADSRReference);
    }
    }

    /**
     * Returns an MG CAD SR reference.
     * @param theIndex index into the array of CAD SR references.
     * @return String
     */
    public synchronized String getMGCADSRReference(int theIndex) {
        // Returns null when no list has been created; otherwise the index goes straight to the
        // list without a range check here.
        String aReference = null;
        if(itsMGCADSRReferences != null) {
            aReference = itsMGCADSRReferences.get(theIndex);
        }
        return aReference;
    }

    /**
     * Set the array of MG CAD StructuredReferences.
     * @param theCADSRReferences
     */
    public synchronized void setMGCADSRReferences(SortableArrayList<String> theCADSRReferences) {
        itsMGCADSRReferences = theCADSRReferences;
    }

    /**
     * Returns the array of MG CAD StructuredReferences.
     * @return SortableArrayList<String>
     */
    public synchronized SortableArrayList<String> getMGCADSRReferences() {
        return itsMGCADSRReferences;
    }

    /**
     * Returns the size of MG CAD StructuredReferences.
     * @return int
     */
    public synchronized int getMGCADSRReferencesCount() {
        // Zero when no list exists, so callers can loop up to the count without a null check.
        int aCount = 0;
        if(itsMGCADSRReferences != null) {
            aCount = itsMGCADSRReferences.size();
        }
        return aCount;
    }

    /**
     * Set the spatial locations preserved value; the flag is true only for "YES".
     * @param spatialLocationsPreserved String
     */
    public synchronized void setSpatialLocationsPreserved(String spatialLocationsPreserved) {
        itsSpatialLocationsPreserved = spatialLocationsPreserved;
        // The flag is true only for exactly "YES", case-sensitive; "yes" and null give false. The
        // field's initial value is true until this or the flag setter runs.
        itsIsSpatialLocationsPreservedFlag = "YES".equals(spatialLocationsPreserved);
    }

    /**
     * Return the spatial locations preserved value of the current instance.
     * @return String
     */
    public synchronized String getSpatialLocationsPreserved() {
        return itsSpatialLocationsPreserved;
    }

    /**
     * Set whether spatial locations are preserved for the current instance.
     * @param isSpatialLocationsPreserved Boolean
     */
    public synchronized void setSpatialLocationsPreservedFlag(boolean isSpatialLocationsPreserved) {
        // Sets only the flag; the string value keeps whatever setSpatialLocationsPreserved last
        // stored.
        itsIsSpatialLocationsPreservedFlag = isSpatialLocationsPreserved;
    }

    /**
     * Return whether spatial locations are preserved for the current instance.
     * @return Boolean
     */
    public synchronized boolean isSpatialLocationsPreservedFlag() {
        return itsIsSpatialLocationsPreservedFlag;
    }

    /**
     * Return whether or not this is an image with a Sampled Slab type
     */
    public synchronized boolean isSlab() {
        // Computed once: true when the multi-frame module reports "SAMPLED" volumetric properties
        // for frame 0, and false for images without a module.
        if(itsIsSlab == null) {
            if(itsMultiFrameModule != null) {
                // Only frame 0 is consulted; a slab decision for any other frame is not made here.
                itsIsSlab = "SAMPLED".equals(itsMultiFrameModule.getVolumetricProperties(0));
            }
            if(itsIsSlab == null) {
                itsIsSlab = false;
            }
        }
        return itsIsSlab;
    }

    /**
     * Return whether or not this is a mammomat insight 3D image.
     */
    public synchronized boolean isMammomatInsight3D() {
        // Without an owning Series, this reports false.
        if(itsOwner != null) {
            return itsOwner.isMammomatInsight3D();
        }
        return false;
    }

    /**
     * Return whether or not this is MG non standard orientation
     */
    public synchronized Boolean isMGNonStandardOrientation(int theFrameNumber) {
        // Null means either nothing has been recorded for the image or nothing for this frame;
        // callers must handle this third state.
        if(itsMGNonStandardOrientationPerFrame != null) {
            return itsMGNonStandardOrientationPerFrame.get(theFrameNumber);
        }
        return null;
    }

    /**
     * Add whether or not this is MG non standard orientation
     * theFrame number is 0 based
     */
    public synchronized void addMGNonStandardOrientation(int theFrameNumber, boolean theValue) {
        // The map is created on first use; a second call for the same frame replaces the earlier
        // value.
        if(itsMGNonStandardOrientationPerFrame == null) {
            itsMGNonStandardOrientationPerFrame = new HashMap<Integer, Boolean>();
        }
        itsMGNonStandardOrientationPerFrame.put(theFrameNumber, theValue);
    }

    public final synchronized List<String> getSpecificCharacterSets() {
        if(itsSpecificCharacterSets == null) {
            try {
                // A non-zero handle from lockHandle is taken to mean the proxy is usable; the lock
                // is released right away, before the attribute is read.
                long aDicomObjectHandle = (itsDICOMObject == null) ? 0 : itsDICOMObject.lockHandle();
                // A zero handle leaves the proxy unused, so nothing is cached and the next call
                // tries again.
                DICOMDataObjectProxy aDDO = (aDicomObjectHandle == 0) ? null : itsDICOMObject;
                if (aDicomObjectHandle != 0) {
                    itsDICOMObject.unlockHandle();
                }

                if(aDDO != null) {
                    itsSpecificCharacterSets = new ArrayList<String>();
                    final String aCharSetString = aDDO.getString("SpecificCharacterSet");
                    if(!StringUtils.isNullOrEmpty(aCharSetString)) {
                        // Splits on backslash; StringTokenizer drops empty tokens, so "A\B" gives
                        // two entries and "\B" gives only "B".
                        StringTokenizer aTokenizer = new StringTokenizer(aCharSetString, "\\");
                        while(aTokenizer.hasMoreElements()) {
                            itsSpecificCharacterSets.add(aTokenizer.nextToken());
                        }
                    }
                }
            } catch (Exception anException) {
                itsLogger.error("Error while getting specific character sets for image",
                        anException);
            }
        }
        // A cached list is returned as an unmodifiable view; when nothing was cached, callers get
        // a new empty mutable list, and the lookup runs again next time.
        return (itsSpecificCharacterSets == null)?
                new ArrayList<String>():
                    Collections.unmodifiableList(itsSpecificCharacterSets);
    }

    // ---------------------------------------------------------------------
    // Nested types
    // ---------------------------------------------------------------------

    /**
     * This abstract class is used to process the attribute values
     * of an Image element, one handler per attribute name.
     */
    public static abstract class ValueHandler	{
        /**
         * Called by setAttributes(Attributes) with the raw attribute string; implementations write
         * one field of the image directly.
         */
        public abstract void handleValue(Image theImage, String theStringValue);
    }

    /**
     * Each of these handlers copies the raw XML string into one field; they are registered by
     * attribute name in the static initializer.
     */
    private static class ConcatenationUIDValueHandler extends ValueHandler {
        public void handleValue(Image theImage, String theStringValue) {
            theImage.itsConcatenationUID = theStringValue;
        }
    }

    private static class InConcatenationNumberValueHandler extends ValueHandler {
        public void handleValue(Image theImage, String theStringValue) {
            theImage.itsInConcatenationNumber = theStringValue;
        }
    }

    private static class InConcatenationTotalNumberValueHandler extends ValueHandler {
        public void handleValue(Image theImage, String theStringValue) {
            theImage.itsInConcatenationTotalNumber = theStringValue;
        }
    }

    private static class EchoNumbersValueHandler extends ValueHandler	{
        public void handleValue(Image theImage, String theStringValue) {
            theImage.itsEchoNumbers = theStringValue;
        }
    }

    private static class ImagerPixelSpacingValueHandler extends ValueHandler	{
        public void handleValue(Image theImage, String theStringValue) {
            theImage.itsImagerPixelSpacingValue = theStringValue;
        }

    }

    private static class TemporalPositionIdentifier extends ValueHandler	{
        public void handleValue(Image theImage, String theStringValue) {
            theImage.itsTemporalPositionIdentifier = theStringValue;
        }

    }

    private static class ImagePositionPtValueHandler extends ValueHandler {
        public void handleValue(Image theImage, String theStringValue) {
            theImage.itsImagePositionPt = theStringValue;
        }
    }

    private static class ImageOrientPtValueHandler extends ValueHandler {
        public void handleValue(Image theImage, String theStringValue) {
            // The only handler that trims its value; SAX gives non-null values for indexes within
            // the attribute list, which is how setAttributes calls it.
            theImage.itsImageOrientPt = theStringValue.trim();
        }
    }

    private static class NumberOfFramesValueHandler extends ValueHandler {
        public void handleValue(Image theImage, String theStringValue) {
            // Null, unparsable or below -1 become -1, but unlike setNumberOfFrames(String) a value
            // of 0 is kept: "0" stays 0 here, while the setter turns it into -1. This path also
            // skips the setter's "only grow" rule.
            if (theStringValue == null) {
                theImage.itsNumberOfFrames = -1;
            } else {
                try {
                    theImage.itsNumberOfFrames = Integer.parseInt(theStringValue);
                } catch (NumberFormatException anException) {
                    theImage.itsNumberOfFrames = -1;
                }

                // Clamps only values below -1; a parsed -1 is already the unknown sentinel.
                if (theImage.itsNumberOfFrames < -1) {
                    theImage.itsNumberOfFrames = -1;
                }
            }
        }
    }

    /**
     * Rows and columns become 0 when null, unparsable or negative: "512" gives 512, "-5" and "x"
     * give 0.
     */
    private static class NRowsValueHandler extends ValueHandler {
        public void handleValue(Image theImage, String theStringValue) {
            if (theStringValue == null) {
                theImage.itsRows = 0;
            } else {
                try {
                    theImage.itsRows = Integer.parseInt(theStringValue);
                } catch (NumberFormatException anException) {
                    theImage.itsRows = 0;
                }

                if (theImage.itsRows < 0) {
                    theImage.itsRows = 0;
                }
            }
        }
    }

    private static class NColumnsValueHandler extends ValueHandler {
        public void handleValue(Image theImage, String theStringValue) {
            if (theStringValue == null) {
                theImage.itsColumns = 0;
            } else {
                try {
                    theImage.itsColumns = Integer.parseInt(theStringValue);
                } catch (NumberFormatException anException) {
                    theImage.itsColumns = 0;
                }

                if (theImage.itsColumns < 0) {
                    theImage.itsColumns = 0;
                }
            }
        }
    }

    private static class SliceThicknessValueHandler extends ValueHandler {
        public void handleValue(Image theImage, String theStringValue) {
            // Null, unparsable and negative thickness give 0; "2.5" gives 2.5. Double.parseDouble
            // accepts "NaN", and NaN is not below 0, so that value is kept.
            if (theStringValue == null) {
                theImage.itsSliceThickness = 0;
            } else {
                try {
                    theImage.itsSliceThickness = Double.parseDouble(theStringValue);
                } catch (NumberFormatException anException) {
                    theImage.itsSliceThickness = 0;
                }

                if (theImage.itsSliceThickness < 0) {
                    theImage.itsSliceThickness = 0;
                }
            }
        }
    }

    private static class PixelSpacingValueHandler extends ValueHandler {
        public void handleValue(Image theImage, String theStringValue) {
            theImage.itsPixelSpacing = theStringValue;
        }
    }

    private static class PhotometricIValueHandler extends
            ValueHandler {
        public void handleValue(Image theImage, String theStringValue) {
            theImage.itsPhotometricI = theStringValue;
        }
    }

    private static class LossyCompressionValueHandler extends
            ValueHandler {
        public void handleValue(Image theImage, String theStringValue) {
            theImage.itsLossyCompression = theStringValue;
        }

    }

    /**
     * Sets the DICOM attributes for this image.
     * @param theDDO the DICOM attributes to set
     */
    public void setAttributes(final DICOMDataObjectProxy theDDO) {
        // Reads each attribute separately: a proxy exception on one sets only that field to null
        // or 0 and moves on. Unlike the XML path, it goes through the setters, so their cache
        // resets run.
        super.setAttributes(theDDO);
        // One single-element array is reused for every unsigned 16-bit read below; each read
        // overwrites slot 0 before it is used.
        int[] anIntValueList = new int[1];
        try {
            final String aValue = theDDO.getString("ConcatenationUID");
            setConcatenationUID(aValue);
        } catch (DICOMProxyException anException) {
            setConcatenationUID(null);
        }

        try {
            // getUINT16 returns false when the attribute is missing, which is stored as null just
            // like a read failure.
            if (theDDO.getUINT16("InConcatenationNumber", anIntValueList)) {
                setInConcatenationNumber(String.valueOf(anIntValueList[0]));
            } else {
                setInConcatenationNumber(null);
            }
        } catch (DICOMProxyException anException) {
            setInConcatenationNumber(null);
        }

        try {
            if (theDDO.getUINT16("InConcatenationTotalNumber", anIntValueList)) {
                setInConcatenationTotalNumber(String.valueOf(anIntValueList[0]));
            } else {
                setInConcatenationTotalNumber(null);
            }
        } catch (DICOMProxyException anException) {
            setInConcatenationTotalNumber(null);
        }

        try {
            final String aValue = theDDO.getString("ImagePositionPatient");
            setImagePositionPt(aValue);
        } catch (DICOMProxyException anException) {
            setImagePositionPt(null);
        }

        try {
            final String aValue = theDDO.getString("ImageOrientationPatient");
            setImageOrientPt(aValue);
        } catch (DICOMProxyException anException) {
            setImageOrientPt(null);
        }

        try {
            final String aValue = theDDO.getString("EchoNumber");
            setEchoNumbers(aValue);
        } catch (DICOMProxyException anException) {
            setEchoNumbers(null);
        }

        try {
            final String aValue = theDDO.getString("TemporalPositionIdentifier");
            setTemporalPositionIdentifier(aValue);
        } catch (DICOMProxyException anException) {
            setTemporalPositionIdentifier(null);
        }

        try {
            final String aValue = theDDO.getString("NumberOfFrames");
            // Goes through the String overload, so 0 or garbage become -1 and the "only grow once
            // frames exist" rule applies.
            setNumberOfFrames(aValue);
        } catch (DICOMProxyException anException) {
            setNumberOfFrames(null);
        }

        try {
            final String aValue = theDDO.getString("PixelSpacing");
            setPixelSpacing(aValue);
        } catch (DICOMProxyException anException) {
            setPixelSpacing(null);
        }

        try {
            final String aValue = theDDO.getString("ImagerPixelSpacing");
            setImagerPixelSpacing(aValue);
        } catch (DICOMProxyException anException) {
            setImagerPixelSpacing(null);
        }

        // Rows and Columns are read as unsigned 16-bit values; a missing attribute or a failure
        // gives 0.
        try {
            if (theDDO.getUINT16("Rows", anIntValueList)) {
                itsRows = anIntValueList[0];
            } else {
                itsRows = 0;
            }

            if (itsRows < 0) {
                itsRows = 0;
            }
        } catch (DICOMProxyException anException) {
            itsRows = 0;
        }

        try {
            if (theDDO.getUINT16("Columns", anIntValueList)) {
                itsColumns = anIntValueList[0];
            } else {
                itsColumns = 0;
            }

            if (itsColumns < 0) {
                itsColumns = 0;
            }
        } catch (DICOMProxyException anException) {
            itsColumns = 0;
        }

        try {
            final String aValue = theDDO.getString("SliceThickness");
            if (aValue == null) {
                itsSliceThickness = 0;
            } else {
                try {
                    itsSliceThickness = Double.parseDouble(aValue);
                } catch (NumberFormatException anException) {
                    itsSliceThickness = 0;
                }

                if (itsSliceThickness < 0) {
                    itsSliceThickness = 0;
                }
            }
        } catch (DICOMProxyException anException) {
            itsSliceThickness = 0;
        }

        // Clears the storage-location and MIME fields, which this method does not fill from the
        // data set; callers that need them must set them afterwards.
        setObjectFile(null);
        setDeviceName(null);
        setLLSOPInstanceUID(null);
        setLLObjectFile(null);
        setLLDeviceName(null);
        setMIMEType(null);
    }

    /**
     * Used to set the DICOM Object to this image.
     * @param theObject the object to set.
     */
    public void setDICOMObject(DICOMDataObjectProxy theObject) {
        Series anOwner;
        synchronized(this) {
            // Switching to the same proxy skips the release and cache reset, but the calibration
            // block and the owner notification below still run.
            if (theObject != itsDICOMObject) {
                if (theObject != null) {
                    // grab the instance before doing anything else
                    theObject.grabInstance();
                }
                if (itsDICOMObject != null) {
                    // free the current itsDICOMObject instance before switching up
                    itsDICOMObject.freeInstance();
                }

                itsDICOMObject = theObject;

                // Clears the values derived from the previous proxy so each getter reads again.
                // The representative frame number, rescale type, pixel aspect ratio, slab and
                // tomosynthesis flags and the X-ray info are not reset here and keep their values.
                itsPatientOrientation = null;
                itsLaterality = null;
                itsViewCode = null;
                itsViewCodeACRBI_RADSEquivalents = null;
                itsViewPosition = null;
                itsBodyPartExamined = null;
                itsTORVODORMammoEdges = null;
                itsViewModifierCode = null;
                itsPresentationIntentType = null;
                itsImagerPixelSpacing = null;
                itsPerformingPhysicianName = null;
                itsUSRegionsSequence = null;
                itsMGCADMarkingsAndFindings = null;
                itsMGCADSRReferences = null;
                itsBodyPartRegionBounds = null;
                isFinalBodyPartRegionBounds = false;
                itsThumbnailBufferedImage = null;
                itsSpecificCharacterSets = null;
                itsMultiFrameModule = null;
                // The module is built only for the enhanced multi-frame SOP classes; if building
                // it fails, the error is logged and it stays null, so the frame getters fall back
                // to the single stored values.
                if (itsDICOMObject != null && isEnhancedMultiFrame()) {
                    try {
                        itsMultiFrameModule = new EnhancedMultiFrameModule(this);
                    } catch (Exception ex) {
                        itsLogger.error("Failed to read enhanced mutiframe info.", ex);
                    }
                }
            }

            // need the Estimated Radiographic Magnification Factor, Pixel Spacing Calibration Type
            // and Pixel Spacing Calibration Description

            anOwner = itsOwner;

            // Calibration details are read only for images flagged by checkIsSpecialSOP or
            // recognised as secondary capture.
            if (itsDICOMObject != null && (isPlanarXRay() || isSecondaryCaptureImage() /*Secondary Capture */)) {
                float anEstimatedRadiographicMagnificationFactor = 0.0F;

                //assume invalid return value
                String aPixelSpacingCalibrationType = null;

                //assume invalid return value
                String aPixelSpacingCalibrationDescription = null;

                // The existing comments name each tag; the two arguments are its group and element
                // numbers written in decimal.
                try {
                    // Pixel Spacing Calibration Type (0028,0A02)
                    aPixelSpacingCalibrationType =
                        itsDICOMObject.getString(40, 2562);
                    // Pixel Spacing Calibration Description (0028,0A04)
                    aPixelSpacingCalibrationDescription =
                        itsDICOMObject.getString(40, 2564);
                    // Estimated Radiographic Magnification Factor (0018,1114)
                    final String anEstimatedRadiographicMagnificationFactorStr =
                        itsDICOMObject.getString(24, 4372);
                    // An absent factor stays 0.0, which fails every "greater than 1" test below;
                    // an unparsable one is logged and also stays 0.0.
                    if(anEstimatedRadiographicMagnificationFactorStr != null) {
                        anEstimatedRadiographicMagnificationFactor =
                            Float.parseFloat(anEstimatedRadiographicMagnificationFactorStr);
                    }
                } catch (NumberFormatException aNumberFormatException) {
                    itsLogger.warn(aNumberFormatException.getMessage(), aNumberFormatException );
                } catch (DICOMProxyException aDICOMProxyException) {
                    itsLogger.warn(aDICOMProxyException.getMessage(), aDICOMProxyException );
                }

                // Chooses between the magnification factor and the calibration type and
                // description; at most the chosen values are copied into the fields below.
                boolean isUseERMF = false;
                boolean isSetPSCDetails = false;
                String aSOPClassUID = getSOPClassUID();
                // MG SOP classes use the factor whenever it exceeds 1, whatever the spacings say.
                if(isMGSOP(aSOPClassUID)) {
                    isUseERMF = (anEstimatedRadiographicMagnificationFactor > 1.0F);
                } else {
                    // Other classes compare image and imager spacing. If both are present and
                    // equal, the factor is used when above 1; if they differ and a calibration
                    // type exists, only the calibration details are kept. If only imager spacing
                    // exists, the factor rule applies; if only image spacing exists with a type,
                    // the details are kept. Example: 0.1\0.1 for both and factor 1.2 keep 1.2 and
                    // the type and description.
                    final PixelSpacing anImagePixelSpacing =
                        getImagePixelSpacing(0);
                    final PixelSpacing anImagerPixelSpacing = getImagerPixelSpacing();
                    if((anImagerPixelSpacing != null) && (anImagePixelSpacing != null)) {
                        if(anImagePixelSpacing.equals(anImagerPixelSpacing)) {
                        isUseERMF = (anEstimatedRadiographicMagnificationFactor > 1.0F);
                        } else if(aPixelSpacingCalibrationType != null) {
                            isSetPSCDetails = true;
                        }
                    } else if(anImagerPixelSpacing != null) {
                        isUseERMF = (anEstimatedRadiographicMagnificationFactor > 1.0F);
                    } else if((anImagePixelSpacing != null) && (aPixelSpacingCalibrationType != null)) {
                        isSetPSCDetails = true;
                    }
                }
                // Written only when chosen, so a factor stored by an earlier call stays when this
                // one does not choose it; isUseERMF reads this field.
                if(isUseERMF) {
                    itsEstimatedRadiographicMagnificationFactor =
                        anEstimatedRadiographicMagnificationFactor;
                }
                // Type and description are copied together, possibly as null, whenever either
                // branch chose them.
                if (isUseERMF || isSetPSCDetails) {
                    itsPixelSpacingCalibrationType = aPixelSpacingCalibrationType;
                    itsPixelSpacingCalibrationDescription = aPixelSpacingCalibrationDescription;
                }
            }
        } /* End synchronized */


        // The owner gets the new proxy and event code 2 after the monitor is released; both happen
        // even when the proxy did not change.
        if(anOwner != null) {
            anOwner.setDICOMObject(theObject);
            anOwner.fireStudyEventNotification(new StudyEvent(this, 2, this, null));
        }
    }

    /**
     * True only for a stored factor above 1.0; the default 0 gives false.
     */
    public synchronized boolean isUseERMF() {
        return itsEstimatedRadiographicMagnificationFactor > 1.0F;
    }



    /**
     * Fills in the supplied argument with the dimensions
     * of this image.
     * @param theDimensionsReturn The two-element array that contains width and height of this image
     * @throws ArrayIndexOutOfBoundsException If theDimensionsReturn.length != 2
     */
    public synchronized void getDimensions(int[] theDimensionsReturn) throws ArrayIndexOutOfBoundsException	{
        // The array must have exactly two slots; [0] receives columns and [1] rows.
        if (theDimensionsReturn.length != 2) {
            throw new ArrayIndexOutOfBoundsException("theDimensionsReturn.length must be 2");
        }

        theDimensionsReturn[0] = itsColumns;
        theDimensionsReturn[1] = itsRows;
    }

    /**
     * Returns a String containing the width\height of this image
     * @return String containing the width\height of this image
     */
    public String getDimensionsString(){
        int[] aDimension = new int[2];
        getDimensions(aDimension);
        // Columns first, then rows: 512 columns by 256 rows gives "512\256".
        return String.valueOf(aDimension[0]) + "\\" + aDimension[1];
    }

    public final synchronized void readBodyPartRegionCoordinatesFromDDO(int theWidth,int theHeight,int theFrameNumber) {
        // Once final bounds are stored, later calls only log a warning and return, so the stored
        // region is never replaced through this method.
        if (isBodyPartRegionLoaded()) {
            itsLogger.warn("Too many calls to the readBodyPartRegionCoordinatesFromDDO method.");
            return;
        }

        // The first call without a cached array reads it from the data set and throws if no proxy
        // is attached.
        int[] anTORVODORMammoEdges = getTORVODORMammoEdges();
        // Without the private edge data, the whole image given by width and height becomes the
        // region.
        if (anTORVODORMammoEdges == null) {
            setBodyPartRegionBounds(0,0, theWidth, theHeight,theFrameNumber);
            itsLogger.warn("TORVODORMammoEdges is not present in the DICOM Data Object.");
            return;
        }

        int anEdgeIndex = 0;

        // TORVODORMammoEdges layout, as read here and in setBodyPartRegionBounds: [0] is the edge
        // detector version and [1] is the error code. [2] to [5] are left, top, right and bottom.
        int anAlgorithmVersion = anTORVODORMammoEdges[anEdgeIndex++];
        itsLogger.info("TORVODORMammoEdges Algorithm Version is " + anAlgorithmVersion);

        // The stored edges are only used when they were produced by the same detector version the
        // renderer reports now.
        int aCurrentEdgeDetectorVersion = AMBufferRenderer.getEdgeDetectorVersion();

        // On a version mismatch no bounds are set at all, so isBodyPartRegionLoaded stays false
        // and the caller can run detection again.
        if (anAlgorithmVersion != aCurrentEdgeDetectorVersion) {
            itsLogger.warn("The current TORVODORMammoEdges Algorithm Version is " + aCurrentEdgeDetectorVersion + ". Please import the study again.");
            return;
        }

        int anErrorCode = anTORVODORMammoEdges[anEdgeIndex++];
        // A non-zero error code falls back to the whole image, and that is stored as the region.
        if (anErrorCode != 0) {
            setBodyPartRegionBounds(0,0, theWidth, theHeight, theFrameNumber);
            itsLogger.warn("Failed to detect the body part region.");
            return;
        }

        // Both header values have been read, so the index is 2, where left, top, right and bottom
        // start.
        setBodyPartRegionBounds(anEdgeIndex, theFrameNumber);
    }

    /**
     * Checks only that the array exists and carries the current detector version; length and error
     * code are not checked here.
     */
    public final boolean isValidTORVODORMammoEdges() {
        int[] anTORVODORMammoEdges = getTORVODORMammoEdges();
        if (anTORVODORMammoEdges == null) {
            return false;
        }

        // An empty array cannot carry a version, so it is treated as invalid instead of being
        // indexed.
        if (anTORVODORMammoEdges.length < 1) {
            return false;
        }

        int anAlgorithmVersion = anTORVODORMammoEdges[0];
        int aCurrentEdgeDetectorVersion = AMBufferRenderer.getEdgeDetectorVersion();
        // An older version makes the edges invalid and logs that detection will run again.
        if (anAlgorithmVersion != aCurrentEdgeDetectorVersion) {
            itsLogger.warn("The TORVODORMammoEdges tag was generated using old edge detector version " + anAlgorithmVersion + ". Going to detect the edges using the new edge detector version " + aCurrentEdgeDetectorVersion);
            return false;
        }
        return true;
    }

    public final boolean isBodyPartRegionLoaded() {
        // Loaded means bounds exist and were marked final; non-final bounds from a non-relevant
        // tomosynthesis frame do not count.
        if (isFinalBodyPartRegionBounds && itsBodyPartRegionBounds != null) {
            return true;
        }
        return false;
    }

    /**
     * Expects a start index into the edge array, normally 2 after the version and error code.
     */
    private void setBodyPartRegionBounds(int theEdgeStartIndex,int theFrameNumber) {
        if (isFinalBodyPartRegionBounds && itsBodyPartRegionBounds != null) {
            itsLogger.warn("Too many calls to the setBodyPartRegionBounds method.");
            return;
        }

        // Reads the cached array, or reads it from the data set the first time; a missing array
        // leaves the bounds unchanged.
        int[] anTORVODORMammoEdges = getTORVODORMammoEdges();
        if (anTORVODORMammoEdges == null) {
            return;
        }

        int anImageHeight = itsRows;
        int anImageWidth = itsColumns;
        int anEdgeDataLength = anTORVODORMammoEdges.length;
        // At least seven entries are required; shorter data falls back to the whole image and logs
        // an error.
        if (anEdgeDataLength < 7) {
            setBodyPartRegionBounds(0, 0, anImageWidth, anImageHeight,theFrameNumber);
            itsLogger.error("Invalid Tissue Region Data. The Tissue Region Data Length is " + anEdgeDataLength);
            return;
        }
        // Reads left, top, right and bottom in that order from the start index.
        int aLeft	 			= anTORVODORMammoEdges[theEdgeStartIndex++];
        int aTop     			= anTORVODORMammoEdges[theEdgeStartIndex++];
        int aRight   			= anTORVODORMammoEdges[theEdgeStartIndex++];
        int aBottom  			= anTORVODORMammoEdges[theEdgeStartIndex];

        // Turns edges into a rectangle: left 10, top 20, right 110, bottom 220 give x 10, y 20,
        // width 100, height 200.
        setBodyPartRegionBounds(aLeft, aTop, aRight-aLeft, aBottom-aTop,theFrameNumber);
    }

    public final synchronized boolean isTissueRegionDetectionSucceded() {
        // True only when bounds exist and a call to the five-argument setter recorded a successful
        // detection.
        return (itsBodyPartRegionBounds != null && itsTissueRegionDetectionSucceeded);
    }

    public final synchronized void setBodyPartRegionBounds(int theLeft, int theTop, int theWidth, int theHeight, int theFrameNumber) {
        // The same Rectangle is reused and changed in place, so callers holding it from
        // getBodyPartRegionBounds see the update.
        if(itsBodyPartRegionBounds == null) {
            itsBodyPartRegionBounds = new Rectangle();
        }
        // Bounds count as final unless the image has the tomosynthesis SOP class, the relevant
        // frame is not negative and this is a different frame: with relevant frame 0, frame 0 is
        // final and frame 3 is not, so frame 3 bounds can later be replaced.
        isFinalBodyPartRegionBounds = (!isBTOImage() || theFrameNumber == getRelevantFrameForEdgeDetection() || getRelevantFrameForEdgeDetection() < 0);
        itsBodyPartRegionBounds.setBounds(theLeft, theTop, theWidth, theHeight);

        // Detection counts as successful when the size is positive and differs from the full
        // image, or when there is no relevant frame: on a 2000x3000 image with relevant frame 0,
        // bounds 0,0,2000,3000 do not count and 100,50,1800,2900 do. Event code 3 is then sent
        // while this image's monitor is still held.
        if (theWidth > 0 && theHeight > 0 && (theWidth != itsColumns || theHeight != itsRows || getRelevantFrameForEdgeDetection() < 0)) {
            itsTissueRegionDetectionSucceeded = true;
            fireStudyEventNotification(new StudyEvent(this, 3, this));
        }
    }

    public final synchronized void setBodyPartRegionBounds(String theRegionBounds,int theFrameNumber) {
        // The string must be top:left:bottom:right; "20:10:220:110" gives left 10, top 20, width
        // 100 and height 200.
        if(theRegionBounds != null) {
            // format is top:left:bottom:right
            String[] aDataArray = theRegionBounds.split(":");
            int aLength = aDataArray.length;
            if (aLength == 4) {
                // A non-numeric part throws NumberFormatException from here before any bounds
                // change.
                int aTop = Integer.parseInt(aDataArray[0]);
                int aLeft = Integer.parseInt(aDataArray[1]);
                int aHeight = Integer.parseInt(aDataArray[2]) - aTop;
                int aWidth = Integer.parseInt(aDataArray[3]) - aLeft;

                setBodyPartRegionBounds(aLeft, aTop, aWidth, aHeight,theFrameNumber);
            } else {
                // Any number of parts other than four throws, and the bounds stay unchanged.
                throw new RuntimeException("Not enough space. VM failed to allocate memory? Morgan?");
            }

        } else {
            // Null input throws InvalidParameterException.
            throw new InvalidParameterException("Invalid parameters? Morgan?");
        }
    }

    public final synchronized Rectangle getBodyPartRegionBounds() {
        // When no bounds exist yet, they are built lazily from valid stored edges; when the edges
        // are missing or outdated, null is returned.
        if(itsBodyPartRegionBounds == null  && isValidTORVODORMammoEdges()) {
            int[] anTORVODORMammoEdges = getTORVODORMammoEdges();
            if (anTORVODORMammoEdges != null) {
                int anEdgeIndex = 0;
                int anAlgorithmVersion = anTORVODORMammoEdges[anEdgeIndex++];
                int aCurrentEdgeDetectorVersion = AMBufferRenderer.getEdgeDetectorVersion();

                if (anAlgorithmVersion != aCurrentEdgeDetectorVersion) {
                    return null;
                }

                int anErrorCode = anTORVODORMammoEdges[anEdgeIndex++];
                if (anErrorCode != 0) {
                    return null;
                }

                // Lazily built bounds are always set for frame 0, starting after the two header
                // values.
                setBodyPartRegionBounds(anEdgeIndex,0);
            }
        }

        // Returns the internal Rectangle itself, which later setter calls change in place.
        return itsBodyPartRegionBounds;
    }

    public final synchronized void setThumbnailBufferedImage(BufferedImage theThumbnailBufferedImage) {
        itsThumbnailBufferedImage = theThumbnailBufferedImage;
    }

    public final synchronized BufferedImage getThumbnailBufferedImage(int[] theThumbnailSize) {
        // A thumbnail set by setThumbnailBufferedImage or rendered earlier is returned without
        // looking at the data set again.
        if (itsThumbnailBufferedImage != null) {
            return itsThumbnailBufferedImage;
        }

        // The sequence comes from the attached proxy; null when no valid proxy exists or the
        // sequence is missing.
        final DICOMDataObjectProxy[] anIconImageSequence = getIconImageSequence();
        if(anIconImageSequence != null) {
            try {
                DICOMDataObjectProxy anIconImageSequenceItem = anIconImageSequence[0];

                if (anIconImageSequenceItem != null) {
                    try {
                        // Only use the icon if its photometric interpretation matches the image and is not MONOCHROME1
                        String iconImagePI = anIconImageSequenceItem.getString("PhotometricInterpretation");
                        // The icon is used only if its photometric interpretation is present, is
                        // not MONOCHROME1, and matches the image's value ignoring case; otherwise
                        // null is returned and nothing is cached. If the value cannot be read, the
                        // error is logged and the icon is still rendered.
                        if (iconImagePI == null || iconImagePI.equalsIgnoreCase("MONOCHROME1") || !iconImagePI.equalsIgnoreCase(itsPhotometricI))
                            return null;
                    } catch (DICOMProxyException anException) {
                        itsLogger.error("Failed to get the Icon Image Sequence Item data", anException);
                    }
                    // Renders the first icon item at the requested size and caches it for later
                    // calls.
                    itsThumbnailBufferedImage = AMThumbnailRenderer.getIconImageSequenceBufferedImage(anIconImageSequenceItem, theThumbnailSize);
                }
            } finally {
                // Releases every item of the sequence, on the early return as well.
                DICOMUtils.freeInstances(anIconImageSequence);
            }
        }

        return itsThumbnailBufferedImage;
    }

    /**
     *
     * @return a boolean indicating whether this Image represents a
     * "planar x-ray", ie an x-ray image for which semantic information
     * is available from the enclosing Series.
     */
    public synchronized boolean isPlanarXRay() {
        // Returns the flag set by checkIsSpecialSOP for the MG, CR, DX, XA, RF and intra-oral SOP
        // classes.
        return itsIsSpecialSOP;
    }

    public synchronized boolean isSecondaryCaptureImage() {
        final String sopClass = getSOPClassUID();
        if (sopClass != null) {
            // Accepts the UID itself or any UID that continues it after a dot: the UID plus ".1"
            // matches, but the UID plus "1" without the dot does not.
            return sopClass.equals(Image.SOP_CLASS_UID_SC) || sopClass.startsWith(Image.SOP_CLASS_UID_SC + ".");
        }
        return false;
    }

    /**
     * @return a boolean indicating whether this Image is a PET Image or not.
     */
    public synchronized boolean isPETImage() {
        return Image.SOP_CLASS_UID_PET.equals(getSOPClassUID());
    }

    /**
     * @return a boolean indicating whether this Image is a CT Image or not.
     */
    public synchronized boolean isCTImage() {
        return Image.SOP_CLASS_UID_CT.equals(getSOPClassUID());
    }

    public synchronized boolean isBTOImage() {
        // Cached on first call and never reset, so a later change of SOP class is not seen here.
        if (isBTOImage == null) {
            isBTOImage = Image.SOP_CLASS_UID_BREAST_TOMOSYNTHESIS.
                    equals(getSOPClassUID());
            return isBTOImage;
        } else {
            return isBTOImage;
        }
    }

    public synchronized boolean isBreastTomoImage() {
        // Needs both an MG modality and either the tomosynthesis or the CT SOP class. The modality
        // comes from the owner, or from the data set when the owner has none; if neither gives it,
        // false is cached for good.
        if (isDBTImage == null) {
            String modalityString = null;
            if (getOwner() != null) {
                modalityString = getOwner().getModality();
            }
            if(StringUtils.isNullOrEmpty(modalityString)) {
            final DICOMDataObjectProxy aDDO = getValidDicomObject();
                if (aDDO != null) {
                    try {
                        modalityString = aDDO.getString("Modality");
                    } catch (DICOMProxyException e) {
                    }
            }
            }

            // The result is cached in a field that nothing in this class resets, including
            // setDICOMObject.
            isDBTImage = "MG".equals(modalityString)
                    && (Image.SOP_CLASS_UID_BREAST_TOMOSYNTHESIS.
                            equals(getSOPClassUID())
                    || Image.SOP_CLASS_UID_CT.equals(getSOPClassUID()));

            return isDBTImage;
        } else {
            return isDBTImage;
        }
    }

    /**
     * @return a boolean indicating whether this image is enhanced multiframe
     */
    public boolean isEnhancedMultiFrame() {
        return isEnhancedMultiFrameSOPClass(getSOPClassUID());
    }

    /**
     * @return a boolean indicating whether the given SOP class is enhanced multiframe
     */
    public static boolean isEnhancedMultiFrameSOPClass(String theSOPClassUID) {
        // Four SOP classes count as enhanced multi-frame: breast tomosynthesis, enhanced CT,
        // enhanced MR and enhanced XA.
        return Image.SOP_CLASS_UID_BREAST_TOMOSYNTHESIS.equals(theSOPClassUID) ||
                SOP_CLASS_UID_ENH_CT.equals(theSOPClassUID) ||
                Image.SOP_CLASS_UID_ENH_MR.equals(theSOPClassUID) ||
                SOP_CLASS_UID_ENH_XA.equals(theSOPClassUID);
    }

    public synchronized void checkIsSpecialSOP(String theSOPClassUID) {
        // MG SOP classes (as judged by DICOMUtils), CR, both DX variants, XA, RF and intra-oral
        // images count; anything else, including null, gives false.
        itsIsSpecialSOP = (
                isMGSOP(theSOPClassUID) ||
                        Image.SOP_CLASS_UID_CR.equals(theSOPClassUID)  ||
                        Image.SOP_CLASS_UID_DX_FOR_PRESENTATION.equals(theSOPClassUID) ||
                        Image.SOP_CLASS_UID_DX_FOR_PROCESSING.equals(theSOPClassUID) ||
                        Image.SOP_CLASS_UID_XA.equals(theSOPClassUID) ||
                        Image.SOP_CLASS_UID_RF.equals(theSOPClassUID) ||
                        Image.SOP_CLASS_UID_IO.equals(theSOPClassUID) );
    }

    public synchronized boolean isRegularStack() {
        if (itsMultiFrameModule != null) {
            // Without a multi-frame module the image is never a regular stack.
            return itsMultiFrameModule.isRegularStack();
        } else {
            return false;
        }
    }
    public synchronized Double getStackDepth() {
        if (itsMultiFrameModule != null) {
            return itsMultiFrameModule.getStackDepth();
        } else {
            // Gives a depth of 0.0 rather than null when there is no module.
            return 0.0;
        }
    }
    public synchronized String getPixelSpacingCalibrationType() {
        return itsPixelSpacingCalibrationType;
    }

    public synchronized String getPixelSpacingCalibrationDescription() {
        return itsPixelSpacingCalibrationDescription;
    }

    public synchronized String getKVP()  {
        // Every X-ray getter triggers one shared load the first time; all of these fields are
        // filled together, so later getters only read fields.
        if(!itsXRayInfoLoaded )  {
            loadXRayInfo();
        }
        return itsKVP;
    }

    public synchronized String getCompressionForce() {
        if(!itsXRayInfoLoaded )  {
            loadXRayInfo();
        }
        return itsCompressionForce;

    }

    public synchronized String getExposureInmAs() {
        if(!itsXRayInfoLoaded )  {
            loadXRayInfo();
        }
        return itsExposureInmAs;
    }

    public synchronized String getExposureTimeInms() {
        if(!itsXRayInfoLoaded )  {
            loadXRayInfo();
        }
        return itsExposureTimeInms;
    }

    public synchronized String getFilterMaterial() {
        if(!itsXRayInfoLoaded )  {
            loadXRayInfo();
        }
        return itsFilterMaterial;
    }

    public synchronized String getAnodeTargetMaterial() {
        if(!itsXRayInfoLoaded )  {
            loadXRayInfo();
        }
        return itsAnodeTargetMaterial;
    }

    public synchronized String getOrganDose() {
        if(!itsXRayInfoLoaded )  {
            loadXRayInfo();
        }
        return itsOrganDose;
    }

    public synchronized String getEntranceDoseInmGy() {
        if(!itsXRayInfoLoaded )  {
            loadXRayInfo();
        }
        return itsEntranceDoseInmGy;
    }

    public synchronized String getBodyPartThickness() {
        if(!itsXRayInfoLoaded )  {
            loadXRayInfo();
        }
        return itsBodyPartThickness;
    }


    public synchronized float getPrimaryPositionerScanArc() {
        if(!itsXRayInfoLoaded )  {
            loadXRayInfo();
        }
        return itsPrimaryPositionerScanArc;
    }

    public synchronized float getPrimaryPositionerScanStartAngle() {
        if(!itsXRayInfoLoaded )  {
            loadXRayInfo();
        }
        return itsPrimaryPositionerScanStartAngle;
    }

    public synchronized float getEstimatedRadiographicMagnificationFactor() {
        return itsEstimatedRadiographicMagnificationFactor;
    }

    /**
     * Delegates to DICOMUtils with whatever UID the caller passes, not necessarily this image's
     * own.
     */
    public synchronized boolean isMGSOP(String theSOPClassUID) {
        return DICOMUtils.isMGSOP(theSOPClassUID);
    }

    //MG Workflow
    public synchronized boolean isForProcessingMG() {
        // Uses this image's own SOP class UID.
        return DICOMUtils.isForProcessingMG(getSOPClassUID());
    }


    public synchronized String getRescaleType() {
        // Read once; a missing proxy, missing attribute or failed read stores the empty marker, so
        // the read is not repeated.
        if (itsRescaleType == null) {
            try {
                final DICOMDataObjectProxy aDDO = getValidDicomObject();
                if (aDDO != null) {
                    itsRescaleType = aDDO.getString("RescaleType");
                }
            } catch (Exception anException) {
                // If it throws during a call to getString the rescale type wasn't present.
            }

            if (itsRescaleType == null) {
                // Change our null string to empty string so we don't keep calling getString
                itsRescaleType = "";
            }
        }
        // Unlike most getters here, the empty marker is returned as an empty string, not null.
        return itsRescaleType;
    }

    //Get the IconImageSequence of the current image
    private synchronized DICOMDataObjectProxy[] getIconImageSequence() {
        // Returns null when there is no valid proxy, no sequence or a read failure; a non-null
        // result belongs to the caller, who must free its items.
        DICOMDataObjectProxy[] anIconImageSequence = null;
        try {
            DICOMDataObjectProxy aDDO = getValidDicomObject();
            if (aDDO == null) {
                return null;
            }
            anIconImageSequence = aDDO.getSequence("IconImageSequence");
            if(anIconImageSequence == null) {
                return null;
            }
        } catch (Exception anException) {
            itsLogger.error("Failed to get the Image Icon Sequence", anException);
            return null;
        }

        return anIconImageSequence;
    }

    public String getPhotometricInterpretationFromStudyXML() {
        // Gives the same stored value as getPhotometricInterpretation.
        return getPhotometricInterpretation();
    }

    /**
     * Sets the Photometric Interpretation
     * @param thePhotometricInterpretation  The photometric interpretation
     */
    public void setPhotometricInterpretation(final String thePhotometricInterpretation) {
        itsPhotometricI = thePhotometricInterpretation;
    }

    /**
     * Returns the Photometric Interpretation
     * @return String
     */
    public String getPhotometricInterpretation() {
        return itsPhotometricI;
    }

    /**
     * Sets the Lossy Compression value
     * @param theLossyCompression  The lossy compression value
     */
    public void setLossyCompression(final String theLossyCompression) {
        itsLossyCompression = theLossyCompression;
    }

    /**
     * Returns the Lossy Compression value
     * @return String
     */
    public String getLossyCompression() {
        return itsLossyCompression;
    }

    public synchronized double getRescaleSlopeNormalizer() {
        // Without an owning Series the normalizer is 1, which leaves a slope unchanged when
        // multiplied or divided by it.
        if(itsOwner != null) {
            return itsOwner.getRescaleSlopeNormalizer();
        } else {
            return 1;
        }
    }

    public synchronized boolean isMGBiopsy() {

        // Cached on first call: true when ManufacturerModelName equals the literal checked here,
        // ignoring case, or else when ProtocolName contains "biopsy" in any case, e.g. "Stereo
        // Biopsy L". Everything else, including read failures, gives false.
        if (isMGBiopsy == null) {
            try {
                final DICOMDataObjectProxy aDDO = getValidDicomObject();
                if (aDDO != null) {
                    String manufacturerModel = aDDO.getString("ManufacturerModelName");
                    String aProtocolName  = aDDO.getString("ProtocolName");
                    if("DSM".equalsIgnoreCase(manufacturerModel))
                    {
                        isMGBiopsy = true;
                        itsLogger.info("Image detected as biopsy image based on Manufacturer Model");
                    }
                    else if(aProtocolName != null && aProtocolName.toLowerCase().contains("biopsy")) {
                        isMGBiopsy = true;
                        itsLogger.info("Image detected as biopsy image based on Protocol Name");
                    }
                }
            } catch (Exception anException) {
                itsLogger.error("Failed to get the ManufacturerModelName", anException);
            }

            // False is stored too, so the attributes are read only once per image.
            if (isMGBiopsy == null) {
                isMGBiopsy = false;
            }
        }

        return isMGBiopsy;
    }

    /**
     * Fires a StudyEvent to the owning Series, if any.
     * @param theEvent  The StudyEvent
     */
    protected void fireStudyEventNotification(StudyEvent theEvent) {
        // The owner is read under the monitor and the call is made after leaving this block; a
        // caller that already holds this image's monitor still holds it during the call.
        Series anOwner;
        synchronized(this) {
            anOwner = itsOwner;
        }
        if(anOwner != null) {
            anOwner.fireStudyEventNotification(theEvent);
        }
    }


    // ---------------------------------------------------------------------
    // Implementation of the XMLSerializable interface
    // ---------------------------------------------------------------------


    /**
     * Returns the XML equivalent of this Image.
     * @param   theBuffer  A StringBuffer object that already has XML elements
     *                    in it.  This Image's XML is appended to this
     *                    buffer.  If theBuffer is null, a buffer is created
     *                    for you
     * @return  The StringBuffer object passed in as the parameter.  If the
     *                parameter is null, a buffer is created for you and
     *                returned.
     */
    public synchronized StringBuffer toXML(StringBuffer theBuffer) {
        // The one-argument form elides attributes that are null, empty or at their default.
        return toXML(theBuffer,true);
    }

    /**
     * Returns the XML equivalent of this DICOMSerializable.
     * @param theBuffer  A StringBuffer object that already has XML elements
     *                    in it.  This Instance's XML is appended to this
     *                    buffer.  If theBuffer is null, a buffer is created
     *                    for you
     * @param theElideNullAttributes indicates whether attributes with null values
     * will be elided, which in the XML affects both their names and values
     * @return                theBuffer The StringBuffer object passed in as the parameter.  If the
     *                parameter is null, a buffer is created for you and
     *                returned.
     */
    public synchronized StringBuffer toXML(StringBuffer theBuffer,boolean theElideNullAttributes) {
        // The buffer is created with room for 800 characters when the caller passes none, and is
        // returned in either case.
        if(theBuffer == null) {
            theBuffer = new StringBuffer(800);
        }

        theBuffer.append("<Image");

        // With eliding on, each string attribute is written only when non-null and non-empty; with
        // it off, every attribute is written. The names match the handler keys, so the element can
        // be read back through setAttributes. TemporalPositionIdentifier, ImagerPixelSpacing,
        // PhotometricI and LossyCompression are read through handlers but not written here.
        if(!theElideNullAttributes || (getSOPInstanceUID() != null && getSOPInstanceUID().length() != 0)) {
            theBuffer.append(" SOPInstanceUID=\"");
            theBuffer.append(XMLUtils.escapeXMLChars(getSOPInstanceUID()));
            theBuffer.append("\"");
        }
        if(!theElideNullAttributes || (getSOPClassUID() != null && getSOPClassUID().length() != 0)) {
            theBuffer.append(" SOPClassUID=\"");
            theBuffer.append(XMLUtils.escapeXMLChars(getSOPClassUID()));
            theBuffer.append("\"");
        }
        if(!theElideNullAttributes || (getOrigSOPInstanceUID() != null && getOrigSOPInstanceUID().length() != 0)) {
            theBuffer.append(" OrigSOPInstanceUID=\"");
            theBuffer.append(XMLUtils.escapeXMLChars(getOrigSOPInstanceUID()));
            theBuffer.append("\"");
        }
        if(!theElideNullAttributes || (getObjectFile() != null && getObjectFile().length() != 0)) {
            theBuffer.append(" ObjectFile=\"");
            theBuffer.append(XMLUtils.escapeXMLChars(getObjectFile()));
            theBuffer.append("\"");
        }
        if(!theElideNullAttributes || (getDeviceName() != null && getDeviceName().length() != 0)) {
            theBuffer.append(" DeviceName=\"");
            theBuffer.append(XMLUtils.escapeXMLChars(getDeviceName()));
            theBuffer.append("\"");
        }
        if(!theElideNullAttributes || (getImageNumber() != null && getImageNumber().length() != 0)) {
            theBuffer.append(" ImageNumber=\"");
            theBuffer.append(XMLUtils.escapeXMLChars(getImageNumber()));
            theBuffer.append("\"");
        }
        if(!theElideNullAttributes || (itsConcatenationUID != null && itsConcatenationUID.length() != 0)) {
            theBuffer.append(" ConcatenationUID=\"");
            theBuffer.append(XMLUtils.escapeXMLChars(itsConcatenationUID));
            theBuffer.append("\"");
        }
        if(!theElideNullAttributes || (itsInConcatenationNumber != null && itsInConcatenationNumber.length() != 0)) {
            theBuffer.append(" InConcatenationNumber=\"");
            theBuffer.append(XMLUtils.escapeXMLChars(itsInConcatenationNumber));
            theBuffer.append("\"");
        }
        if(!theElideNullAttributes || (itsInConcatenationTotalNumber != null && itsInConcatenationTotalNumber.length() != 0)) {
            theBuffer.append(" InConcatenationTotalNumber=\"");
            theBuffer.append(XMLUtils.escapeXMLChars(itsInConcatenationTotalNumber));
            theBuffer.append("\"");
        }
        if(!theElideNullAttributes || (getImageDate() != null && getImageDate().length() != 0)) {
            theBuffer.append(" ImageDate=\"");
            theBuffer.append(XMLUtils.escapeXMLChars(getImageDate()));
            theBuffer.append("\"");
        }
        if(!theElideNullAttributes || (getImageTime() != null && getImageTime().length() != 0)) {
            theBuffer.append(" ImageTime=\"");
            theBuffer.append(XMLUtils.escapeXMLChars(getImageTime()));
            theBuffer.append("\"");
        }
        if(!theElideNullAttributes || (itsImagePositionPt != null && itsImagePositionPt.length() != 0)) {
            theBuffer.append(" ImagePositionPt=\"");
            theBuffer.append(XMLUtils.escapeXMLChars(itsImagePositionPt));
            theBuffer.append("\"");
        }
        if(!theElideNullAttributes || (itsImageOrientPt != null && itsImageOrientPt.length() != 0)) {
            theBuffer.append(" ImageOrientPt=\"");
            theBuffer.append(XMLUtils.escapeXMLChars(itsImageOrientPt));
            theBuffer.append("\"");
        }
        if(!theElideNullAttributes || (itsEchoNumbers != null && itsEchoNumbers.length() != 0)) {
            theBuffer.append(" EchoNumbers=\"");
            theBuffer.append(XMLUtils.escapeXMLChars(itsEchoNumbers));
            theBuffer.append("\"");
        }
        // Rows, columns and slice thickness count as absent when 0.
        if(!theElideNullAttributes || (itsRows  != 0)) {
            theBuffer.append(" NRows=\"");
            theBuffer.append(itsRows);
            theBuffer.append("\"");
        }
        if(!theElideNullAttributes || (itsColumns != 0)) {
            theBuffer.append(" NColumns=\"");
            theBuffer.append(itsColumns);
            theBuffer.append("\"");
        }
        // A double is appended in Java's default form: 2.5 gives "2.5" and 3 gives "3.0".
        if(!theElideNullAttributes || (itsSliceThickness != 0)) {
            theBuffer.append(" SliceThickness=\"");
            theBuffer.append(itsSliceThickness);
            theBuffer.append("\"");
        }
        if(!theElideNullAttributes || (itsPixelSpacing != null && itsPixelSpacing.length() != 0)) {
            theBuffer.append(" PixelSpacing=\"");
            theBuffer.append(XMLUtils.escapeXMLChars(itsPixelSpacing));
            theBuffer.append("\"");
        }
        // The unknown count -1 is elided; without eliding it is written as an empty value,
        // NumberOfFrames="".
        if(!theElideNullAttributes || (itsNumberOfFrames != -1)) {
            theBuffer.append(" NumberOfFrames=\"");
            if(itsNumberOfFrames >= 0) {
                theBuffer.append(XMLUtils.escapeXMLChars(String.valueOf(itsNumberOfFrames)));
            }
            theBuffer.append("\"");
        }
        if(!theElideNullAttributes || (getMIMEType() != null && getMIMEType().length() != 0)) {
            theBuffer.append(" MIMEType=\"");
            theBuffer.append(XMLUtils.escapeXMLChars(getMIMEType()));
            theBuffer.append("\"");
        }
        // Closes the element as self-closing and ends the line.
        theBuffer.append("/>\n");
        return theBuffer;
    }


    /**
     * Returns a String representation of this object
     * @return                String representing this object
     */
    public synchronized String toString() {
        // Uses getNumberOfFrames, so an unknown count shows as 1.
        return "Image="+super.toString()+"\n" +
                "[NumFrames        ="+getNumberOfFrames() + "\n" +
                "]";
    }

    public synchronized String toDisplayString() {
        StringBuilder aBuffer = new StringBuilder(512);
        // A missing owner gives an empty series number.
        final Series aSeries = getOwner();
        aBuffer.append("\nSeriesNumber       = ");
        aBuffer.append((aSeries==null)?"":aSeries.getSeriesNumber());
        aBuffer.append("\nImageNumber        = ");
        aBuffer.append(getImageNumber());
        aBuffer.append("\nObject File        = ");
        aBuffer.append(getObjectFile());
        aBuffer.append("\nSOPInstanceUID     = ");
        aBuffer.append(getSOPInstanceUID());
        aBuffer.append("\nNumFrames          =");
        aBuffer.append(getNumberOfFrames());
        aBuffer.append("\nGeometry           =");
        // The geometry of frame 0 is shown; it is empty when orientation, position or spacing is
        // missing.
        final ImageOrientationPositionSpacingAndSize aGeometry = getImagePlanePositionAndBounds(0);
        aBuffer.append((aGeometry==null)?"":aGeometry.toDisplayString());
        return aBuffer.toString();
    }

    @Override
    protected synchronized void dispose() {
        // With tracing on, a direct call is only logged as a warning; disposal goes ahead either
        // way.
        if(ReferenceCounted.itsReferenceCountTracing)   {
            try {
                checkDisposeCallChainOK();
            } catch(RuntimeException anException) {
                itsLogger.warn("Detected that dispose() called from outside of " +
                        "ReferenceCounted mechanism. Likely an error to call " +
                        "dispose() directly",
                        anException);
            }
        }
        // Detaching the proxy releases its reference, clears the derived caches and notifies any
        // owner with event code 2.
        setDICOMObject(null);
        itsFrames = null;
        itsThumbnailBufferedImage = null;

    }
    /**
     * Reads the X-ray acquisition values once. The flag is set before anything else, so a failure
     * is not retried and the affected fields stay null, or 0 for the two angles.
     */
    private void loadXRayInfo() {

        //setting flag here avoids any recursive attempts to call this method
        itsXRayInfoLoaded = true;

        DICOMDataObjectProxy anItem = null;

        DICOMDataObjectProxy[] aSequence = null;
        try {
            DICOMDataObjectProxy aDDO = getValidDicomObject();
            // For breast tomosynthesis images the values come from the first valid
            // XRay3DAcquisitionSequence item; for others from the data set itself.
            final boolean isBTO = isBTOImage();
            if(isBTO)  {
                aSequence = (aDDO==null)?null:aDDO.getSequence("XRay3DAcquisitionSequence");

                if (aSequence != null && aSequence.length > 0 && aSequence[0]!= null && aSequence[0].isValid()) {
                    anItem = aSequence[0];
                }
            } else {
                // The proxy is null when it is missing or invalid, so every field then stays
                // unset.
                anItem = aDDO;
            }
            // Fields read before a failing read keep their values, because the exception only
            // stops the remaining reads.
            if(anItem != null)  {
                itsKVP = anItem.getString("KVP");
                itsCompressionForce = anItem.getString("CompressionForce");
                itsAnodeTargetMaterial = anItem.getString("AnodeTargetMaterial");
                itsBodyPartThickness = anItem.getString("BodyPartThickness");
            	itsOrganDose = anItem.getString("OrganDose");
            	itsEntranceDoseInmGy = anItem.getString("EntranceDoseInmGy");
                itsFilterMaterial = anItem.getString("FilterMaterial");

                // Exposure, exposure time, scan arc and start angle are only read for
                // tomosynthesis images.
                if(isBTO) {
                    // The following fields are only read for breast tomosynthesis images
                    double[] anAttributesValues = anItem.getDOUBLEArray("ExposureInmAs");
                    if (anAttributesValues != null) {
                        int anAttributesValuesLength = anAttributesValues.length;
                        if (anAttributesValuesLength >= 1) {
                            // Only the first value is used, turned into text in Java's default
                            // form: 50.0 gives "50.0".
                            itsExposureInmAs = String.valueOf(anAttributesValues[0]);
                        }
                    }

                    anAttributesValues = anItem.getDOUBLEArray("ExposureTimeInms");
                    if (anAttributesValues != null) {
                        int anAttributesValuesLength = anAttributesValues.length;
                        if (anAttributesValuesLength >= 1) {
                            itsExposureTimeInms = String.valueOf(anAttributesValues[0]);
                        }
                    }

                    float[] aPrimaryPositionerScanArcArray = anItem.getFLOATArray("PrimaryPositionerScanArc");
                    if(aPrimaryPositionerScanArcArray != null && aPrimaryPositionerScanArcArray.length >= 1)  {
                        itsPrimaryPositionerScanArc = aPrimaryPositionerScanArcArray[0];
                    }

                    float[] aPrimaryPositionerScanStartAngleArray = anItem.getFLOATArray("PrimaryPositionerScanStartAngle");
                    if(aPrimaryPositionerScanStartAngleArray != null && aPrimaryPositionerScanStartAngleArray.length >= 1)  {
                        itsPrimaryPositionerScanStartAngle = aPrimaryPositionerScanStartAngleArray[0];
                    }
                }
            }
        } catch(Exception anException) {
            // In case of exception, just return
        } finally {
            DICOMUtils.freeInstances(aSequence);
        }
    }

    private void throwIfDICOMInstanceUnavailable() {
        // Checks only that a proxy is attached; whether it is still valid is checked separately by
        // getValidDicomObject.
        if(itsDICOMObject == null) {
            throw new DICOMObjectInstanceNotAvailableException();
        }
    }

    private DICOMDataObjectProxy getValidDicomObject() {

        DICOMDataObjectProxy aDDO = null;
        // Gives null both for a missing and for an invalid proxy, so callers test one condition.
        if (itsDICOMObject != null && itsDICOMObject.isValid()) {
            aDDO = itsDICOMObject;
        }
        return aDDO;
    }

    /**
     * @return skinLineDetectionSync
     */
    public synchronized Object getSkinLineDetectionSync() {
        // Created lazily because the field is transient and is null after deserialization.
        if (skinLineDetectionSync == null) {
            skinLineDetectionSync = new Object();
    }
        return skinLineDetectionSync;
    }

    /**
     * These accessors are not synchronized, unlike most of the class.
     */
    public String getCachedFileLocationForOrthoview() {
        return cachedFileLocationForOrthoview;
    }

    public void setCachedFileLocationForOrthoview(String cachedFileLocationForOrthoview) {
        this.cachedFileLocationForOrthoview = cachedFileLocationForOrthoview;
    }
    /**
     * The flag can only be set to true; nothing in this class clears it.
     */
    public boolean isSkinLineDetectionRequested() {
        return isSkinLineDetectionRequested;
    }

    public void setSkinlineDetectionRequested() {
        this.isSkinLineDetectionRequested = true;
    }

    // ---------------------------------------------------------------------
    // Private data
    // ---------------------------------------------------------------------
    private static HashMap<String, ValueHandler> itsValueHandlers = new HashMap<String, ValueHandler>(16);
    private String                 itsConcatenationUID;
    private String                 itsInConcatenationNumber;
    private String                 itsInConcatenationTotalNumber;
    private String                 itsImagePositionPt;
    private String                 itsImageOrientPt;
    private String                 itsEchoNumbers;
    private String                 itsTemporalPositionIdentifier;
    /**
     * -1 means unknown and is reported as 1 frame; see setNumberOfFrames for when it may change.
     */
    private int                 itsNumberOfFrames;
    private int                     itsRows;
    private int                     itsColumns;
    private double                itsSliceThickness;
    private String                itsPixelSpacing;
    private String				itsImagerPixelSpacingValue;
    private String                itsPhotometricI;
    private String                itsLossyCompression;
    private boolean             itsIsSpecialSOP = false; // like XA, RF, MG, etc.
    private String                itsPixelSpacingCalibrationType;
    private String                itsPixelSpacingCalibrationDescription;
    /**
     * Stays 0 until setDICOMObject chooses the factor, and then keeps the last value chosen.
     */
    private float               itsEstimatedRadiographicMagnificationFactor;

    // Transient Data
    private transient ArrayList<ImageFrame> itsFrames;
    private transient ImagePositionRelativeToPatient itsImagePositionRelativeToPatient;
    private transient ImageOrientationRelativeToPatient itsImageOrientationRelativeToPatient;
    private transient PixelSpacing                 itsImagePixelSpacing;
    private transient String                     itsPatientOrientation;
    private transient String                     itsLaterality;
    private transient String                     itsViewCode;
    private transient String[]                     itsViewCodeACRBI_RADSEquivalents;
    private transient String                    itsViewPosition;
    private transient String                     itsBodyPartExamined;
    private transient int[]                        itsTORVODORMammoEdges;
    private transient String                     itsViewModifierCode;
    private transient String                     itsPresentationIntentType;
    private transient PixelSpacing             itsImagerPixelSpacing;
    private transient PixelAspectRatio              itsPixelAspectRatio;
    private transient ImageOrientationPositionSpacingAndSize itsImagePlanePositionAndBounds;
    private transient MarkingsAndFindings itsMGCADMarkingsAndFindings;
    private transient SortableArrayList<String>		itsMGCADSRReferences;
    /**
     * Defaults to true until one of the setters runs.
     */
    private transient boolean itsIsSpatialLocationsPreservedFlag = true;
    private transient String itsSpatialLocationsPreserved = null;
    private transient List<String> itsSpecificCharacterSets;

    //US Regions
    private transient USRegionsSequence	itsUSRegionsSequence;
    private transient Rectangle 		itsBodyPartRegionBounds;
    /**
     * Not transient, unlike the bounds it qualifies, so after deserialization the flag can be set
     * while the bounds are null; isBodyPartRegionLoaded checks both.
     */
    private boolean isFinalBodyPartRegionBounds = false;

    private static final Logger		itsLogger;

    private static final long serialVersionUID = -7195034091577991432L;

    private transient boolean 		itsTissueRegionDetectionSucceeded = false;
    private transient BufferedImage   itsThumbnailBufferedImage;

    //Rescale Type
    private transient String itsRescaleType;
    private transient String itsPerformingPhysicianName;
    private transient EnhancedMultiFrameModule itsMultiFrameModule;
    /**
     * Null means not computed; the value is 1-based.
     */
    private Integer itsRepresentativeFrameNumber;

    //XRay info
    private String itsKVP;
    private String itsCompressionForce;
    private String itsExposureInmAs;
    private String itsExposureTimeInms;
    private String itsAnodeTargetMaterial;
    private String itsBodyPartThickness;
    private String itsOrganDose;
    private String itsEntranceDoseInmGy;
    private String itsFilterMaterial;
    private float itsPrimaryPositionerScanArc = (float) 0;
    private float itsPrimaryPositionerScanStartAngle = (float) 0;
    /**
     * Set at the start of loadXRayInfo and never cleared in this class.
     */
    private boolean itsXRayInfoLoaded = false;
    /**
     * Null means not computed yet; once set, the value is kept for the life of the object.
     */
    private Boolean isBTOImage = null;
    private Boolean isDBTImage = null;
    private transient Object skinLineDetectionSync;
    private Boolean itsIsSlab = null;
    private transient Boolean isMGBiopsy = null;

    private transient String cachedFileLocationForOrthoview;

    //no need to persist this list in the XML; recompute as needed
    private Map<Integer, Boolean> itsMGNonStandardOrientationPerFrame;
    /**
     * Transient, so the flag starts as false again after deserialization.
     */
    private transient boolean isSkinLineDetectionRequested = false;

    // Static initializer which adds all of the ValueHandlers
    // declared above
    static {
        // Keys are XML attribute names as written by toXML; setAttributes(Attributes) looks them
        // up with exact, case-sensitive matching.
        itsValueHandlers.put("ConcatenationUID", new ConcatenationUIDValueHandler());
        itsValueHandlers.put("InConcatenationNumber", new InConcatenationNumberValueHandler());
        itsValueHandlers.put("InConcatenationTotalNumber", new InConcatenationTotalNumberValueHandler());
        itsValueHandlers.put("ImagePositionPt", new ImagePositionPtValueHandler());
        itsValueHandlers.put("ImageOrientPt", new ImageOrientPtValueHandler());
        itsValueHandlers.put("NRows", new NRowsValueHandler());
        itsValueHandlers.put("NColumns", new NColumnsValueHandler());
        itsValueHandlers.put("SliceThickness", new SliceThicknessValueHandler());
        itsValueHandlers.put("PixelSpacing", new PixelSpacingValueHandler());
        itsValueHandlers.put("EchoNumbers", new EchoNumbersValueHandler());
        itsValueHandlers.put("TemporalPositionIdentifier", new TemporalPositionIdentifier());
        itsValueHandlers.put("ImagerPixelSpacing", new ImagerPixelSpacingValueHandler());
        itsValueHandlers.put("NumberOfFrames", new NumberOfFramesValueHandler());
        itsValueHandlers.put("PhotometricI", new PhotometricIValueHandler());
        itsValueHandlers.put("LossyCompression", new LossyCompressionValueHandler());

        // The native DICOM library is initialized once, when this class is first loaded, using the
        // viewer jar path.
        String aJarPath = TorvodorApplicationDirectoryLocator.getViewerJarPath();
        if(aJarPath != null) {
            try	{
                DICOMLibProxy.initializeDICOMLib(aJarPath);
            } catch(DICOMProxyException anException) {
                // A failure is printed and class loading still completes, so later proxy calls may
                // fail instead.
                anException.printStackTrace();
            }
        } else {
            System.out.println("StudyInfo static initializer: unable to " +
                    "perform DICOMLibProxy.initializeDICOMLib(String) due " +
                    "to null viewer jar path");
        }

        // The final logger is assigned at the end of the block, which is why the library setup
        // above reports through a stack trace or standard output.
        itsLogger = Logger.getLogger(Image.class);
    }
}
