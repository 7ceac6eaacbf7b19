package com.torvodor.presentation;

import com.torvodor.presentation.xml.XMLObject;
import com.torvodor.presentation.xml.XMLPrintStream;
import com.torvodor.presentation.xml.XMLTag;
import com.torvodor.presentation.xml.XMLUtility;
import com.torvodor.renderer.presentation.GrayscalePresentationState;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.util.ReferenceCounted;
import com.torvodor.util.StringUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

/**
 * {@link SeriesIPS} represents all Image Presentation State (IPS) objects and
 * their dependent objects for a series. Specifically, this holds the shared
 * Grayscale Presentation State (GSPS) for the series and all of the
 * {@link ImageFrameIPS}s for this series.
 *
 */
public class SeriesIPS extends ReferenceCounted implements XMLObject {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = Logger.getLogger(SeriesIPS.class);

	/** Handle to parent StudyIPS */
	private StudyIPS parent;

	/** Handle to Series object */
	private Series series;

	/**
	 * Shared Grayscale Presentation State that contains all shared annotations
	 * and default layout/background/grayscale settings.
	 */
	private PresentationState sharedPresentationState;

	/** Change listener for sharedSpineLabelSet */
	private ChangeListener sharedSpineLabelChangeListener;

	/** Map of image frame IPS objects keyed by an ImageFrameIps key */
	private Map<String, ImageFrameIPS> imageFrameIpsMap;

	/** Flag to signal whether this object has been disposed */
	private boolean disposed;

	/**
	 * Create and initialize a {@link SeriesIPS} for the given parent with the
	 * given seriesInstanceUid. If this parent's referenced StudyIPS is not
	 * null, the sharedPresentationState is copied from the referenced StudyIPS
	 * copy of the same series and attributes are reset to the defaults. This is
	 * not a deep copy because this series object will contain an
	 * ImageFrameMap/list of ImageFrameIPs.
	 *
	 * @param parent
	 *            Parent StudyIPS
	 * @param seriesInstanceUid
	 *            Series' instance unique identifier
	 */
	public SeriesIPS(StudyIPS parent, String seriesInstanceUid) {
		// The series is looked up in the parent's study by UID; every later member reads its UID
		// through this object.
		this.parent = parent;
		this.series = parent.getStudy().getSeries(seriesInstanceUid);
		this.sharedPresentationState = new GrayscalePresentationState();
		this.imageFrameIpsMap = new HashMap<String, ImageFrameIPS>();
		disposed = false;

		// If the parent StudyIPS has a referenced StudyIPS then copy the
		// shared presentation state from the referenced study and
		// reset the annotations and the state attributes that are not inherited.
		StudyIPS referencedStudyIps = parent.getReferencedStudyIps();
		// Without a referenced StudyIPS the shared state stays a fresh, empty
		// GrayscalePresentationState.
		if (referencedStudyIps != null) {
			SeriesIPS referencedSeriesIps = referencedStudyIps.getSeriesIps(seriesInstanceUid);
			// Save Prior Annotations based on SharedWithReferenceViewers flag
			synchronized (referencedSeriesIps) {
				// The flag passed to copyTo is the inverse of
				// getAnnotationsSharedWithReferenced().
				referencedSeriesIps.getSharedPresentationState().copyTo(this.sharedPresentationState,
						!parent.getAnnotationsSharedWithReferenced());
			}
			// Reset Not Inherited Presentation State attributes
			StudyIPS.resetPresentationStateAttributes(this.sharedPresentationState, getParent().getNotInherited());
		}

		// Add a listener (when needed) for changes in the shared spine label
		// set
		registerForSpineLabelChanges();

	}

	/**
	 * Create a SeriesIPS intended to be used as a copy of the given SeriesIPS
	 * for the given parent StudyIPS.
	 *
	 * @param parent
	 *            Parent StudyIPS
	 * @param seriesIps
	 *            Series to copy for referenced series
	 */
	public SeriesIPS(StudyIPS parent, SeriesIPS seriesIps) {
		// The whole copy runs under the source's lock, so the shared state, frame map and disposed
		// flag are read as one consistent snapshot.
		synchronized (seriesIps) {
			this.parent = parent;
			this.series = seriesIps.series;
			// The shared state is cloned rather than shared, so edits to the copy do not reach the
			// source.
			this.sharedPresentationState = seriesIps.sharedPresentationState.clone();
			this.imageFrameIpsMap = new HashMap<String, ImageFrameIPS>(seriesIps.imageFrameIpsMap.size());
			// Make a deep copy on the ImageFrameIPS objects
			for (Map.Entry<String, ImageFrameIPS> entry : seriesIps.imageFrameIpsMap.entrySet()) {
				// Each frame IPS is rebuilt with this object as its parent instead of being shared
				// with the source.
				this.imageFrameIpsMap.put(entry.getKey(), new ImageFrameIPS(this, entry.getValue()));
			}
			disposed = seriesIps.disposed;
		}

		// Add a listener (when needed) for changes in the shared spine label
		// set
		registerForSpineLabelChanges();
	}

	/**
	 * Register as a change listener on the shared spine label set for the
	 * viewing session.
	 */
	private void registerForSpineLabelChanges() {
		// The listener is always created, but it is only attached when the parent has a shared
		// spine label set.
		sharedSpineLabelChangeListener = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent changeEvent) {
				PresentationState presentationState = null;
				// Make sure we have local reference
				synchronized (this) {
					// Copies the field to a local so the validity check and the notify below use
					// the same state object.
					presentationState = sharedPresentationState;
				}
				// Listeners are notified only while the shared state is a valid presentation state
				// object.
				if (presentationState.isValidPSObject()) {
					presentationState.notifyListeners(super.getClass().getSimpleName());
				}
			}
		};
		// Add listener
		if ((getParent() != null) && (getParent().getSharedSpineLabelSet() != null)) {
			getParent().getSharedSpineLabelSet().addChangeListener(sharedSpineLabelChangeListener);
		}
	}

	public synchronized StudyIPS getParent() {
		return parent;
	}

	public synchronized Series getSeries() {
		return series;
	}

	public synchronized String getSeriesInstanceUid() {
		return series.getSeriesInstanceUID();
	}

	public synchronized PresentationState getSharedPresentationState() {
		return sharedPresentationState;
	}

	public synchronized Map<String, ImageFrameIPS> getImageFrameIpsMap() {
		// A read-only view backed by the live map: it shows later adds and removes, and any write
		// through it throws.
		return Collections.unmodifiableMap(imageFrameIpsMap);
	}

	/**
	 * Get the ImageFrameIps for the given params from the imageFrameIpsMap. If
	 * it doesn't exist it will be created and added. This is done after
	 * verifying that the given series contains an image with the given
	 * instanceUid and enough frames to support the given frameNumber.
	 *
	 * @param sopInstanceUid
	 *            The instance UID of the image referenced by the
	 *            ImageFrameIps&rsquo; to get/add
	 * @param frameNumber
	 *            The frame number of the image frame referenced by the
	 *            ImageFrameIps&rsquo; to get/add
	 * @return The ImageFrameIps that was found or added. Null if could
	 *         not be found or added.
	 */
	public synchronized ImageFrameIPS getImageFrameIps(String sopInstanceUid, int frameNumber,
			String photometricInterpretation) {
		ImageFrameIPS imageFrameIps = null;
		// Frames are keyed by instance UID plus frame number, so each frame of a multi-frame image
		// has its own entry.
		String imageFrameIpsKey = ImageFrameIPS.toImageFrameIpsKey(sopInstanceUid, frameNumber);
		imageFrameIps = imageFrameIpsMap.get(imageFrameIpsKey);
		if (imageFrameIps == null) {
			Image image = series.getImage(sopInstanceUid);
			// A frame number up to getNumberOfFrames() inclusive is accepted; for example, 3 is
			// accepted for a three-frame image.
			if ((image != null) && (frameNumber <= image.getNumberOfFrames())) {
				imageFrameIps = new ImageFrameIPS(this, sopInstanceUid, frameNumber, photometricInterpretation);
				imageFrameIpsMap.put(imageFrameIpsKey, imageFrameIps);
			} else {
				// Nothing is added in this case, and the caller receives null.
				logger.warn("getImageFrameIps(): An image with UID: " + sopInstanceUid + " and frame number: "
						+ frameNumber + " was requested from series with UID: " + series.getSeriesInstanceUID()
						+ " that has no such image or frame.");
			}
		} else {
			// A null or empty value leaves the stored photometric interpretation unchanged.
			if (!StringUtils.isNullOrEmpty(photometricInterpretation)) {
				imageFrameIps.setPhotometricInterpretation(photometricInterpretation);
			}
		}
		return imageFrameIps;
	}

	/**
	 * Same as {@link #getImageFrameIps(String, int, String)}, but with PhotometricInterpretation set to null.
	 */
	public synchronized ImageFrameIPS getImageFrameIps(String sopInstanceUid, int frameNumber) {
		// Because null is passed, this overload never changes the photometric interpretation of an
		// existing entry.
		return getImageFrameIps(sopInstanceUid, frameNumber, null);
	}

	/**
	 * Move the ImageFrameIPS from this SeriesIPS to the destination SeriesIPS,
	 * and remove it from the source imageFrameIpsMap. These treated as if the
	 * images in the source and destination series are different.
	 *
	 * @param sopInstanceUid
	 *            The instanceUid of the ImageFrameIps to move
	 * @param frameNumber
	 *            The frameNumber of the ImageFrameIps to move
	 * @param destination
	 *            The destination SeriesIPS to add the given ImageFrameIps to
	 */
	public void moveImageFrameIps(String sopInstanceUid, int frameNumber, SeriesIPS destination) {
		// The copy must come before the removal, because removal frees the source frame IPS.
		copyImageFrameIps(sopInstanceUid, frameNumber, destination, sopInstanceUid);
		// If the frame is absent here, both calls do nothing.
		removeImageFrameIps(sopInstanceUid, frameNumber);
	}

	/**
	 * Copy the ImageFrameIps identified by sopInstanceUid and frameNumber to
	 * the destination SeriesIps, and the given newSopInstanceUid. If this
	 * SeriesIPS does not have an ImageFrameIps with the given Uid and frame
	 * number, then nothing happens.
	 *
	 * @param sopInstanceUid
	 *            The source instanceUid of the ImageFrameIps to copy to
	 *            destination
	 * @param frameNumber
	 *            The frameNumber of the ImageFrameIps to copy
	 * @param destination
	 *            The destination SeriesIPS to add the given ImageFrameIps to
	 * @param newSopInstanceUid
	 *            The new instanceUid for the frame destination SeriesIPS
	 */
	public void copyImageFrameIps(String sopInstanceUid, int frameNumber, SeriesIPS destination,
			String newSopInstanceUid) {
		// If we have the source imageFrame, copy it to the destination
		String imageFrameIpsKey = ImageFrameIPS.toImageFrameIpsKey(sopInstanceUid, frameNumber);
		ImageFrameIPS srcImageFrameIps;
		synchronized (this) {
			srcImageFrameIps = imageFrameIpsMap.get(imageFrameIpsKey);
		}
		if (srcImageFrameIps != null) {
			// Get (and add if not found) a destination imageFramIPS and
			// copy all annotations and attributes from the source
			ImageFrameIPS dstImageFrameIps = destination.getImageFrameIps(newSopInstanceUid, frameNumber);
			if (dstImageFrameIps != null) {
				synchronized (this) {
					srcImageFrameIps.getPresentationState().copyTo(dstImageFrameIps.getPresentationState(), true);
				}
			}
		}
	}

	/**
	 * Removes the ImageFrameIPS located by the given instance UID and frame
	 * number. If the ImageFrameIPS can be located, it will be removed and the
	 * handle to it will be freed.
	 *
	 * @param sopInstanceUid
	 *            The SOP instance UID
	 * @param frameNumber
	 *            The frame number
	 */
	public synchronized void removeImageFrameIps(String sopInstanceUid, int frameNumber) {
		// Removal from the map is paired with freeInstance(), which releases the reference the map
		// held.
		ImageFrameIPS imageFrameIps = imageFrameIpsMap.remove(ImageFrameIPS.toImageFrameIpsKey(sopInstanceUid,
				frameNumber));
		if (imageFrameIps != null) {
			imageFrameIps.freeInstance();
		}
	}

	/**
	 * Read the XML from the given node and load this object's instance
	 * variables. Any existing variables will be replaced by the ones read from
	 * the given node. If the node is <b>not</b> of this object's type NOTHING
	 * WILL HAPPEN.
	 *
	 * @param node
	 *            The node to read/load the other object's state from
	 */
	@Override
	public void readXML(Node node) {
		synchronized (this) {
			// Only read our own
			if (node.getLocalName().equals(getNodeName())) {
				// Verify that everything in this node applies
				String seriesInstanceUid = XMLUtility.getTagText(XMLUtility.findSingleChildElement(node,
						"SeriesInstanceUID"));
				// A UID mismatch is only logged; the node's content is still loaded into this
				// object.
				if (!series.getSeriesInstanceUID().equals(seriesInstanceUid)) {
					logger.warn("readXML(): Restoring serialized instance with seriesInstanceUid: " + seriesInstanceUid
							+ " that doesn't match existing series with SeriesInstanceUid: "
							+ series.getSeriesInstanceUID() + ".");
				}

				// SharedPresentationState
				// Clear, free and re-create, then read
				sharedPresentationState.clearAttributes();
				// The old shared state is disposed before it is replaced. If the node has no GSPS
				// child, a new empty state remains.
				sharedPresentationState.dispose();
				sharedPresentationState = new GrayscalePresentationState();
				Node psNode = XMLUtility.findSingleChildElement(node, XMLTag.GRAYSACLEPS_TAG);
				if (psNode != null) {
					sharedPresentationState.readXML(psNode);
				}

				// ImageFrameIps's
				// 1. Clear the old
				for (ImageFrameIPS imageFrameIps : imageFrameIpsMap.values()) {
					// Old entries are freed before the map is cleared, so their references are
					// released and not just dropped.
					imageFrameIps.freeInstance();
				}
				imageFrameIpsMap.clear();
				// 2. Add the new
				Node[] imageFrameNodes = XMLUtility.findMultipleChildElement(node, ImageFrameIPS.class.getSimpleName());
				if (imageFrameNodes != null) {
					for (Node imageFrameNode : imageFrameNodes) {
						// Parse image frame IPS unique identifiers
						String sopInstanceUid = XMLUtility.getTagText(XMLUtility.findSingleChildElement(
								imageFrameNode, "SOPInstanceUID"));
						// A non-numeric frame number throws NumberFormatException. At that point
						// the shared state is already replaced and the map is only partly rebuilt.
						int frameNumber = Integer.parseInt(XMLUtility.getTagText(XMLUtility.findSingleChildElement(
								imageFrameNode, "ImageFrameNumber")));

						// Create new image frame IPS object and read its
						// values
						ImageFrameIPS imageFrameIps = new ImageFrameIPS(this, sopInstanceUid, frameNumber);
						// These entries are created without a photometric interpretation and get
						// their values from the XML.
						imageFrameIps.readXML(imageFrameNode);

						// Add to our map
						imageFrameIpsMap.put(ImageFrameIPS.toImageFrameIpsKey(sopInstanceUid, frameNumber),
								imageFrameIps);
					}
				} else {
					logger.info("readXML(): No image frame nodes found.");
				}
			} else {
				logger.warn("readXML(): Node provided is not a SeriesIPS node.");
			}
		}
	}

	/**
	 * Write this object&rsquo;s state to the given XML Print Stream with the
	 * default save options.
	 *
	 * @param thePrintStream
	 *            The XML Print Stream to write this object&rsquo;s state to
	 */
	@Override
	public void writeXML(XMLPrintStream thePrintStream) {
		writeXML(thePrintStream, PresentationState.SaveOptions.DEFAULT);
	}

	/**
	 * Write this object&rsquo;s state to the given XML Print Stream with the
	 * given save options.
	 *
	 * @param printStream
	 *            The XML Print Stream to write this object&rsquo;s state to
	 * @param saveOption
	 *            The save options to use
	 */
	public synchronized void writeXML(XMLPrintStream printStream, PresentationState.SaveOptions saveOption) {
		printStream.println(XMLUtility.startTag(getNodeName()));
		printStream.printElement("SeriesInstanceUID", getSeriesInstanceUid());
		// Output order is the UID, then the shared GSPS, then the frames. Frame order follows
		// HashMap iteration and is not fixed. readXML finds children by tag name.
		sharedPresentationState.writeXML(printStream, saveOption, true);
		for (ImageFrameIPS imageFrameIps : imageFrameIpsMap.values()) {
			imageFrameIps.writeXML(printStream, saveOption);
		}
		printStream.println(XMLUtility.endTag(getNodeName()));
	}

	/**
	 * @return The XML tag node name for this SeriesIPS
	 */
	@Override
	public String getNodeName() {
		// The tag name comes from the runtime class, so readXML only accepts nodes written by the
		// same class.
		return getClass().getSimpleName();
	}

	@Override
	public String toString() {
		StringBuilder asString = new StringBuilder();
		synchronized (this) {
			asString.append(getClass().getSimpleName() + "[");
			asString.append("Series Instance UID: " + series.getSeriesInstanceUID() + ", ");
			asString.append("ImageFrames: ");
			if (imageFrameIpsMap.isEmpty()) {
				asString.append("NONE");
			} else {
				for (ImageFrameIPS imageFrameIps : imageFrameIpsMap.values()) {
					asString.append("\n" + imageFrameIps.toString());
				}
			}
			asString.append("]");
		}
		return asString.toString();
	}

	/**
	 * Calls the freeInstance() method on all Presentation State objects,
	 * removes all annotation objects from their collections, and removes all
	 * handles to collaborators such that this object should be able to be
	 * garbage collected.
	 */
	protected void dispose() {
		synchronized (this) {
			// A second call only logs a warning; the cleanup runs exactly once.
			if (disposed) {
				logger.warn("dispose(): called multiple times.");
			} else {
				// Release handle to ImageFrameIPS's
				for (ImageFrameIPS imageFrameIps : imageFrameIpsMap.values()) {
					imageFrameIps.freeInstance();
				}
				imageFrameIpsMap.clear();

				// Deregister as a listener on the shared spine label set
				if (getParent().getSharedSpineLabelSet() != null) {
					getParent().getSharedSpineLabelSet().removeChangeListener(sharedSpineLabelChangeListener);
				}
				sharedSpineLabelChangeListener = null;

				// Nuke it good
				sharedPresentationState.clearAttributes();
				sharedPresentationState.dispose();
				// After this point the shared state is null, so members that use it must not be
				// called on a disposed object.
				sharedPresentationState = null;

				// Let's mark that we finally did this
				disposed = true;
			}
		}
	}

	/**
	 * If this object has not been disposed, {@link #dispose()} it and attempt
	 * to remove all annotation objects, reset its state and remove all
	 * references to collaborators.
	 */
	@Override
	protected void finalize() throws Throwable {
		if (!disposed) {
			// This is a fallback for owners that never freed the instance; dispose() does the
			// actual cleanup.
			logger.warn("finalize(): called before dipose() called, owner should have freed the instance.");
			dispose();
		}
		super.finalize();
	}
	
	/**
	 * Clear (remove) all sets of saved MG cad layers from our shared
	 * GSPS and all image frame specific GSPSs. 
	 * 
	 */
	public synchronized void clearMgCadMarkings()
	{	
		// Shared GSPS
		if (sharedPresentationState.isValidPSObject()) {
			// CAD markings on the shared state are cleared only while it is a valid presentation
			// state object.
			sharedPresentationState.clearCADMarkings();
		}
		
		// Frame Specific GSPS
		for (ImageFrameIPS imageFrameIps : imageFrameIpsMap.values()) {
			imageFrameIps.clearMgCadMarkings();
		}
	}

	/**
     * Have any of the annotations changed that need to be saved.
     * 
     * @return true if any annotations need to be saved
     */
	public synchronized boolean haveAnnotationsChanged() {
		boolean haveAnnotationsChanged = false;
		for (ImageFrameIPS imageFrameIps : imageFrameIpsMap.values()) {
			// Only frame states are consulted, not the shared state. The loop stops at the first
			// true, and an empty map gives false.
			haveAnnotationsChanged = imageFrameIps.haveAnnotationsChanged();
			if (haveAnnotationsChanged) {
				break;
			}
		}
		return haveAnnotationsChanged;
	}

	/** Set the have annotations changed flag */
	public synchronized void setAnnotationsChanged(boolean haveAnnotationsChanged) {
		for (ImageFrameIPS imageFrameIps : imageFrameIpsMap.values()) {
			// This sets the flag on frame states only; the shared state is not touched.
			imageFrameIps.setAnnotationsChanged(haveAnnotationsChanged);
		}
	}

	/**
	 * Set the Image Frame IPS objects for this object
	 * 
	 * @param imageIPS
	 *            Hash table of Image Frame IPS objects
	 */
	public synchronized void setImageIPS(Hashtable<String, ImageFrameIPS> imageIPS) {
		// The table's entries are copied into a new map, so later changes to the Hashtable are not
		// reflected here.
		this.imageFrameIpsMap = new HashMap<String, ImageFrameIPS>();
		imageFrameIpsMap.putAll(imageIPS);
	}
}
