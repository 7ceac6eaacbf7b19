package com.torvodor.presentation;

import com.torvodor.presentation.xml.XMLObject;
import com.torvodor.presentation.xml.XMLPrintStream;
import com.torvodor.presentation.xml.XMLTag;
import com.torvodor.presentation.xml.XMLUtility;
import com.torvodor.renderer.RendererException;
import com.torvodor.renderer.RendererFatalException;
import com.torvodor.renderer.presentation.GrayscalePresentationState;
import com.torvodor.renderer.presentation.Invert;
import com.torvodor.renderer.presentation.Orientation;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.renderer.presentation.PresentationStateIOD;
import com.torvodor.renderer.presentation.SharedAnnotationSet;
import com.torvodor.renderer.presentation.Sharpen;
import com.torvodor.renderer.presentation.WindowLevel;
import com.torvodor.renderer.presentation.ZoomPan;
import com.torvodor.study.model.DICOMInstance;
import com.torvodor.study.model.PRSeries;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.util.ReferenceCounted;
import com.torvodor.viewer.app.KeyImageManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds the per-study presentation settings: the shared presentation state, the share level of
 * each viewing attribute, the spine label set and one SeriesIPS per series instance UID. It is
 * reference counted, and it can be written to and read back from XML.
 */
public class StudyIPS extends ReferenceCounted implements XMLObject {
  private static final long serialVersionUID = 1L;
  /**
   * A list of seriesInstanceUids that should be saved/exported. Stores seriesInstanceUid.
   */
  private List<String> itsSeriesIPSListToSave = new ArrayList<String>();
  /**
   * This enumeration lists all the various presentation attributes that can be
   * set to be shared in the same StudyIPS hierarchy.
   */
  public enum PresentationAttribute {
    ANNOTATION,
    SHARPEN,
    ORIENTATION,
    INVERT,
    ZOOM_PAN,
    WINDOW_LEVEL
  }

  /**
   * This set includes ANNOTATION, and setSharing rejects ANNOTATION, so pass
   * VIEWING_PRESENTATION_ATTRIBUTES to setSharing instead of this set.
   */
  public static final Set<PresentationAttribute> ALL_PRESENTATION_ATTRIBUTES =
      new HashSet<PresentationAttribute>(
          Arrays.asList(new PresentationAttribute[] {
              PresentationAttribute.ANNOTATION, PresentationAttribute.INVERT,
              PresentationAttribute.ORIENTATION, PresentationAttribute.SHARPEN,
              PresentationAttribute.WINDOW_LEVEL, PresentationAttribute.ZOOM_PAN }
          )
      );

  /**
   * This constant is just an empty set which can be used as a placeholder by
   * routines that do not wish to create their own.
   */
  public static final Set<PresentationAttribute> NO_PRESENTATION_ATTRIBUTES =
      new HashSet<PresentationAttribute>(0);

  /**
   * This defines a constant set that contains all of the annotation presentation attributes.
   */
  public static final Set<PresentationAttribute> ANNOTATION_PRESENTATION_ATTRIBUTES =
      new HashSet<PresentationAttribute>(
          Arrays.asList(new PresentationAttribute[] { PresentationAttribute.ANNOTATION }
          )
      );

  /**
   * This defines a constant set that contains all of the presentation attributes that can affect
   * viewing.
   */
  public static final Set<PresentationAttribute> VIEWING_PRESENTATION_ATTRIBUTES =
      new HashSet<PresentationAttribute>(
          Arrays.asList(new PresentationAttribute[] {
              PresentationAttribute.INVERT, PresentationAttribute.ORIENTATION,
              PresentationAttribute.SHARPEN, PresentationAttribute.WINDOW_LEVEL,
              PresentationAttribute.ZOOM_PAN }
          )
      );

  /**
   * In setSharing, STUDY reports at most one preferred image frame for the whole study, SERIES at
   * most one per series, and NONE an empty set.
   */
  public enum ShareLevel {
    STUDY,
    SERIES,
    NONE
  }

  /**
   * Listeners are normally called outside this object's lock. When the change comes from readXML,
   * they are called while the lock is held.
   */
  public interface ShareListener {
    /**
     * The model notifies the listener if a sharing change has occurred.
     *
     * @param attribute The attribute that had a share level change.
     * @param previousLevel The previous value of the share level.
     * @param level The new value of the share level.
     * @param preferredImageFrames The image frames.
     */
    void sharingChanged(PresentationAttribute attribute, ShareLevel previousLevel, ShareLevel level,
        Collection<String> preferredImageFrames);
  }

  private static final Logger logger = Logger.getLogger(StudyIPS.class);

  //======================================================================================================================================================
  // Member attributes.  Lock objects should access these attributes everytime.
  //======================================================================================================================================================
  private Study study;
  private StudyIPS referencedStudyIps;
  private PresentationState sharedPresentationState;
  private Map<PresentationAttribute, ShareLevel> sharing;
  private List<ShareListener> sharingListeners;
  /**
   * The private constructor defaults this to true.
   */
  private boolean shareAnnotationsWithReferenced; //Annotations can be shared even between Studies.
  private SharedSpineLabelSet sharedSpineLabelSet;
  /** Listener added to the spineLabelSet to inform when the spine label has been changed. */
  private ChangeListener sharedSpineLabelChangeListener;
  /** This boolean determines if given spine labels have been changed. */
  private boolean spineAnnotationsChanged;

  /**
   * These attributes are kept from the referenced StudyIPS. Every other attribute is reset to
   * defaults. The set is empty by default.
   */
  private Set<PresentationAttribute> inherited;
  private boolean presentationStateSaveRequested;
  /**
   * This map owns its SeriesIPS instances. removeSeriesIps, moveSeriesIps, readXML and dispose
   * free the entries they drop.
   */
  private Map<String, SeriesIPS> seriesIpsMap; //The map works on series instance UIDs.
  private boolean disposed;
  private StudyIPS() {
    //NOTE: Some defaults are being initialized right here in the constructor.
    sharedPresentationState = new GrayscalePresentationState();

    //Set the default on how to share each of the presentation state attributes.
    sharing = new HashMap<PresentationAttribute, ShareLevel>();
    // sharedSpineLabelSet and its change listener are always instantiated.
    // The change listener reports spine label changes through spineLabelStateChanged.
    sharedSpineLabelSet = new SharedSpineLabelSet();

    // The listener is attached at the end of the constructor, after every field it can reach has
    // been set.
    sharedSpineLabelChangeListener = new ChangeListener() {
      public void stateChanged(ChangeEvent changeEvent) {
        spineLabelStateChanged(changeEvent);
      }
    };
    // This will be changed to true when the user makes an
    // adjustment to any of the spine labels associated
    // with the spine label set.
    spineAnnotationsChanged = false;

    // The capacity of 6 equals the number of PresentationAttribute values.
    inherited = new HashSet<PresentationAttribute>(6);

    presentationStateSaveRequested = false;

    // This map and the listener list must exist before setSharing runs at the end of this
    // constructor, because setSharing reads both.
    seriesIpsMap = new HashMap<String, SeriesIPS>();
    sharingListeners = new ArrayList<ShareListener>();
    disposed = false;

    // Only the five viewing attributes get a level, because setSharing throws for ANNOTATION. No
    // listeners are registered yet, so nobody is notified. This guarantees that getSharing never
    // returns null for the five, which writeXML and toString rely on.
    setSharing(VIEWING_PRESENTATION_ATTRIBUTES, ShareLevel.SERIES);
    shareAnnotationsWithReferenced = true;
    sharedSpineLabelSet.addChangeListener(sharedSpineLabelChangeListener);
  }

  public StudyIPS(Study study) {
    this();
    this.study = study;
  }

  /**
   * The copy-constructor is a convenient way of creating a StudyIPS that is derived from another
   * StudyIPS.
   *
   * @param studyIps The other StudyIPS from which the shared presentation state is to be taken.
   * @param inherited A set of PresentationAttributes that will be taken from the given shared
   *                  presentation state rather than from the defaults. Note the given shared
   *                  presentation state may be for a StudyIPS that is shared across hierarchies.
   * @param shareAnnotations Used to indicate if annotations should be shared with the given
   *                         StudyIPS (hierarchy) or not.
   */
  public StudyIPS(StudyIPS studyIps, Collection<PresentationAttribute> inherited,
                  boolean shareAnnotations) {
    // Defaults to linking the spine labels with the source StudyIPS.
    this(studyIps, inherited, shareAnnotations,
        KeyImageManager.SpineLabelSharingType.LINK_WITH_SOURCE_IPS);
  }

  /**
   * The copy-constructor is a convenient way of creating a StudyIPS that is derived from another
   * StudyIPS.
   *
   * @param studyIps The other StudyIPS from which the shared presentation state is to be taken.
   * @param inherited A set of PresentationAttributes that will be taken from the given shared
   *                  presentation state rather than from the defaults. Note the given shared
   *                  presentation state may be for a StudyIPS that is shared across hierarchies.
   * @param shareAnnotations Used to indicate if annotations should be shared with the given
   *                         StudyIPS (hierarchy) or not.
   * @param spineLabelSharingType this parameter represents whether old StudyIPS and
   *                            new StudyIPS are linked with regards to spine labels.
   */
  public StudyIPS(StudyIPS studyIps, Collection<PresentationAttribute> inherited,
                  boolean shareAnnotations, KeyImageManager.SpineLabelSharingType spineLabelSharingType) {
    //
    // First the default settings which will eventually be changed.
    this();

    //
    // Now overwrite with the shared presentation state.
    //
    synchronized (studyIps) {
      // Locking the source makes the reads of its fields below consistent with each other.
      study = studyIps.study;
      referencedStudyIps = studyIps;

      //Copy the shared presentation attributes onto the shared presentation state of the current
      //object.  In addition, and as a special case, delete any annotations if shareAnnotations is
      //false.
      studyIps.sharedPresentationState.copyTo(sharedPresentationState, !shareAnnotations);
      // The map is written directly, so no listener is notified and the ANNOTATION check in
      // setSharing is skipped.
      sharing.putAll(studyIps.sharing);
      shareAnnotationsWithReferenced = shareAnnotations;
      // Copy over the shared spine labels
      sharedSpineLabelSet.removeChangeListener(sharedSpineLabelChangeListener);
      sharedSpineLabelSet = studyIps.sharedSpineLabelSet;

      // Delinking gives this StudyIPS its own copy of the labels. The copy is made by writing them
      // to XML and reading them back.
      if (spineLabelSharingType == KeyImageManager.SpineLabelSharingType.DELINK_FROM_SOURCE_IPS) {
        // First check that the shared spine label set isn't null
        if (sharedSpineLabelSet != null) {
          // Then check that the shared spine label set actually contains spine labels
          if (sharedSpineLabelSet.hasSpineLabels()) {
            // Deep copy by serializing the shared spine label set out to xml and
            // then reading it back in again into a new shared spine label set.
            try {
              ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
              XMLPrintStream stream = new XMLPrintStream(byteArrayOutputStream, true);
              // Serialize the shared spine label set
              sharedSpineLabelSet.writeSpineLabelset(stream);
              // Obtain the xml blob and then close the streams
              String xmlBlob = byteArrayOutputStream.toString();
              byteArrayOutputStream.close();
              stream.close();
              // Trash the old shared spine label set.
              sharedSpineLabelSet.removeChangeListener(sharedSpineLabelChangeListener);
              sharedSpineLabelSet = new SharedSpineLabelSet();
              // Now attempt to read the xml blob into the new shared spine label set.
              NodeList theSpineLabelNodeList = XMLUtility.getNodeFromStream(
                  new ByteArrayInputStream(xmlBlob.getBytes()), "SpineLabelCollection");
              // Only the first SpineLabelCollection node is read.
              if (theSpineLabelNodeList != null && theSpineLabelNodeList.getLength() >= 1) {
                sharedSpineLabelSet.readXML(theSpineLabelNodeList.item(0), this);
              }
              //If any exception occurs, we create a new empty sharedSpineLabelSet
            } catch (Exception exp) {
              logger.error("Exception occured while cloning the SharedSpineLabelSet." + exp);
              sharedSpineLabelSet = new SharedSpineLabelSet();
            }
          }
        } else {
          // If the shared spine label set is null, we need at least an empty one for future edits
          sharedSpineLabelSet = new SharedSpineLabelSet();
        }
        if (sharedSpineLabelSet == studyIps.sharedSpineLabelSet) {
          sharedSpineLabelSet = new SharedSpineLabelSet();
        }
        sharedSpineLabelSet.addChangeListener(sharedSpineLabelChangeListener);
      } else if (spineLabelSharingType == KeyImageManager.SpineLabelSharingType.LINK_WITH_SOURCE_IPS) {
        // Linking shares one set. An edit made through either StudyIPS marks this one as changed
        // and notifies its presentation state.
        if (sharedSpineLabelSet != null) {
          sharedSpineLabelSet.addChangeListener(sharedSpineLabelChangeListener);
        }
      }
    }

    // Example: if inherited is {WINDOW_LEVEL}, then ANNOTATION, INVERT, ORIENTATION, SHARPEN and
    // ZOOM_PAN are reset. This also replaces the annotations copied above unless ANNOTATION is
    // inherited.
    this.inherited.addAll(inherited);
    resetPresentationStateAttributes(sharedPresentationState, getNotInherited());
  }

  /**
   * Copy constructor that will make a deep copy of the given (source) StudyIPS hierarchy.
   *
   * @param studyIps The source to be copied
   *
   * @param spineLabelSharingType This parameter represents whether the old StudyIPS
   *                              and the new StudyIPS are linked with regards to
   *                              spine labels.
   */
  public StudyIPS(StudyIPS studyIps, KeyImageManager.SpineLabelSharingType spineLabelSharingType) {
    // This constructor does not call this(), so every field it relies on must be assigned here.
    synchronized (studyIps) {
      study = studyIps.study;
      // The copy takes the source's own referenced StudyIPS, so it sits beside the source in the
      // same hierarchy rather than below it.
      referencedStudyIps = studyIps.referencedStudyIps;
      // The presentation state is cloned, so changes to the copy do not reach the source.
      sharedPresentationState = studyIps.sharedPresentationState.clone();
      sharing = new HashMap<PresentationAttribute, ShareLevel>(studyIps.sharing);
      shareAnnotationsWithReferenced = studyIps.shareAnnotationsWithReferenced;
      sharingListeners = new ArrayList<ShareListener>();
      if (spineLabelSharingType == KeyImageManager.SpineLabelSharingType.DELINK_FROM_SOURCE_IPS) {
        sharedSpineLabelChangeListener = new ChangeListener() {
          public void stateChanged(ChangeEvent changeEvent) {
            spineLabelStateChanged(changeEvent);
          }
        };
        // First assign sharedSpineLabelSet to the source sharedSpineLabelSet.
        sharedSpineLabelSet = studyIps.sharedSpineLabelSet;
        // Now if the source shared spine label set isn't null
        if (sharedSpineLabelSet != null) {
          // and if the source spine label set has spine labels
          if (sharedSpineLabelSet.hasSpineLabels()) {
            // then do the following to create a deep copy
            try {
              ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
              XMLPrintStream stream = new XMLPrintStream(byteArrayOutputStream, true);
              // Serialize the shared spine label set
              sharedSpineLabelSet.writeSpineLabelset(stream);
              // Obtain the xml blob and then close the streams
              String xmlBlob = byteArrayOutputStream.toString();
              byteArrayOutputStream.close();
              stream.close();
              // Trash the old shared spine label set.
              sharedSpineLabelSet.removeChangeListener(sharedSpineLabelChangeListener);
              sharedSpineLabelSet = new SharedSpineLabelSet();
              // Now attempt to read the xml blob into the new shared spine label set.
              NodeList theSpineLabelNodeList = XMLUtility.getNodeFromStream(
                  new ByteArrayInputStream(xmlBlob.getBytes()), "SpineLabelCollection");
              if (theSpineLabelNodeList != null && theSpineLabelNodeList.getLength() >= 1) {
                sharedSpineLabelSet.readXML(theSpineLabelNodeList.item(0), this);
              }
              //If any exception occurs, we create a new empty sharedSpineLabelSet
            } catch (Exception exp) {
              logger.error("Exception occured while cloning the SharedSpineLabelSet." + exp);
              sharedSpineLabelSet = new SharedSpineLabelSet();
            }
          }
        } else {
          // If the shared spine label set is null, we need at least an empty one for future edits
          sharedSpineLabelSet = new SharedSpineLabelSet();
        }
        if (sharedSpineLabelSet == studyIps.sharedSpineLabelSet) {
          sharedSpineLabelSet = new SharedSpineLabelSet();
        }
        sharedSpineLabelSet.addChangeListener(sharedSpineLabelChangeListener);
      } else if (spineLabelSharingType == KeyImageManager.SpineLabelSharingType.LINK_WITH_SOURCE_IPS) {
        // add a changeListener to the shared spine label set if necessary
        sharedSpineLabelSet = studyIps.sharedSpineLabelSet;
        if (sharedSpineLabelSet != null) {
          // A listener is created here because the default one from the private constructor was
          // never built on this path.
          sharedSpineLabelChangeListener = new ChangeListener() {
            public void stateChanged(ChangeEvent changeEvent) {
              spineLabelStateChanged(changeEvent);
            }
          };
          sharedSpineLabelSet.addChangeListener(sharedSpineLabelChangeListener);
        }
      }
      inherited = new HashSet<PresentationAttribute>(studyIps.inherited);
      presentationStateSaveRequested = studyIps.presentationStateSaveRequested;
      seriesIpsMap = new HashMap<String, SeriesIPS>(studyIps.seriesIpsMap.size());
      for (SeriesIPS seriesIps : studyIps.seriesIpsMap.values()) {
        // Each series is copied with this object as its parent.
        seriesIpsMap.put(seriesIps.getSeriesInstanceUid(), new SeriesIPS(this, seriesIps));
      }
      // The disposed flag is copied, so a copy of a disposed StudyIPS is itself marked disposed.
      disposed = studyIps.disposed;
    }
  }

  /**
   * This method returns the study for which the StudyIPS is for.
   *
   * @return The study or a null pointer if the StudyIPS was deserialized and the study has yet to
   *         be reassociated with the StudyIPS.
   */
  public synchronized Study getStudy() {
    return study;
  }

  /**
   * @return The StudyInstanceUid of the study associated with the StudyIPS.
   */
  public synchronized String getStudyInstanceUid() {
    // Requires the study to be set. See getStudy.
    return study.getStudyInstanceUID();
  }

  /**
   * The method returns the StudyIPS that is the current StudyIPS's referenced parent.
   *
   * @return A pointer to the referenced StudyIPS or possibly a null pointer if there is none.
   */
  public synchronized StudyIPS getReferencedStudyIps() {
    return referencedStudyIps;
  }

  /**
   * This method allows the caller to obtain the shared presentation state. Note changes may be made
   * to the presentation state directly.
   *
   * @return A pointer to the shared presentation state.
   */
  public synchronized PresentationState getSharedPresentationState() {
    return sharedPresentationState;
  }

  /**
   * Passing no preferred frames makes STUDY and SERIES fall back to the first image frame found.
   */
  public void setSharing(Collection<PresentationAttribute> attributes, ShareLevel level) {
    setSharing(attributes, level, null);
  }

  /**
   * Attributes are applied one at a time in the collection's order. If one is ANNOTATION, the
   * exception leaves the attributes before it already changed.
   */
  public void setSharing(Collection<PresentationAttribute> attributes, ShareLevel level,
      Collection<String> preferredImageFrames) {
    if (attributes != null) {
      for (PresentationAttribute attribute : attributes) {
        setSharing(attribute, level, preferredImageFrames);
      }
    }
  }

  public void setSharing(PresentationAttribute attribute, ShareLevel level) {
    setSharing(attribute, level, null);
  }

  public void setSharing(PresentationAttribute attribute, ShareLevel level,
      Collection<String> preferredImageFrames) {
    // Annotation sharing across hierarchies is controlled only by shareAnnotationsWithReferenced.
    if (attribute == PresentationAttribute.ANNOTATION) {
      throw new IllegalArgumentException(
          "Cannot set sharing of annotations as annotations are never shared within a hierarchy "
          + "but instead can be shared across hierarchies.");
    }

    // Listeners are copied under the lock and called after it is released. A listener can then
    // call back into this object, and add or remove listeners, while the loop runs.
    List<ShareListener> listenersCopy = null;
    ShareLevel previousLevel = ShareLevel.NONE;
    // The capacity matches the series count because SERIES level reports up to one frame per
    // series.
    Set<String> allPreferredImageFrames = new HashSet<String>(seriesIpsMap.size());

    synchronized (this) {
      // This is null for an attribute that has never been set. Objects.equals handles that case.
      previousLevel = getSharing(attribute);
      // Setting the level it already has does nothing: no write and no notification.
      if (!Objects.equals(previousLevel, level)) {
        sharing.put(attribute, level);
        if (level == ShareLevel.STUDY) {
          // Without preferred frames, the first frame of the first non-empty series is used, in
          // HashMap order. If no series has frames, the set stays empty.
          if ((preferredImageFrames == null) || preferredImageFrames.isEmpty()) {
            loop:
            for (SeriesIPS seriesIps : seriesIpsMap.values()) {
              Map<String, ImageFrameIPS> imageFrameIpsMap = seriesIps.getImageFrameIpsMap();
              if (!imageFrameIpsMap.isEmpty()) {
                //Take the first image frame of the first series that has any.
                ImageFrameIPS imageFrameIps =
                    imageFrameIpsMap.values().iterator().next();
                allPreferredImageFrames.add(imageFrameIps.getImageFrameIpsKey());
                break loop;
              }
            }
          } else {
            // Only the first of the given preferred frames is used at STUDY level.
            allPreferredImageFrames.add(preferredImageFrames.iterator().next());
          }
        } else if (level == ShareLevel.SERIES) {
          // For each series, the first of its frames that appears in preferredImageFrames is used,
          // otherwise its first frame. Series with no frames add nothing.
          for (SeriesIPS seriesIps : seriesIpsMap.values()) {
            String preferredImageFrame = null;
            Map<String, ImageFrameIPS> imageFrameIpsMap = seriesIps.getImageFrameIpsMap();
            for (ImageFrameIPS imageFrameIps : imageFrameIpsMap.values()) {
              if (preferredImageFrame == null) {
                //Default to the first image frame of the series.
                preferredImageFrame = imageFrameIps.getImageFrameIpsKey();
              }

              if ((preferredImageFrames != null) &&
                  preferredImageFrames.contains(imageFrameIps.getImageFrameIpsKey())) {
                preferredImageFrame = imageFrameIps.getImageFrameIpsKey();
                break;
              }
            }

            if (preferredImageFrame != null) {
              allPreferredImageFrames.add(preferredImageFrame);
            }
          }
        }

        listenersCopy = new ArrayList<ShareListener>(sharingListeners);
      }
    }

    if (listenersCopy != null) {
      for (ShareListener listener : listenersCopy) {
        // A failing listener is logged, and the remaining listeners are still notified.
        try {
          listener.sharingChanged(
              attribute, previousLevel, level, allPreferredImageFrames);
        } catch (Exception e) {
          logger.warn("setSharing(): Encountered a problem while notifying of sharing change.", e);
        }
      }
    }
  }

  /**
   * The method gets the sharing setting for a given attribute.
   *
   * @param attribute The attribute type for the which the sharing setting is to be retrieved.
   *
   * @return The requested setting, else null if the attribute has no setting.
   */
  public synchronized ShareLevel getSharing(PresentationAttribute attribute) {
    // ANNOTATION always yields null, because setSharing never stores it.
    return sharing.get(attribute);
  }

  /**
   * The method checks if annotations are shared with the referenced StudyIPS (hierarchy) or not.
   *
   * @return A value of true will be returned if they are shared else a value of false.
   */
  public synchronized boolean getAnnotationsSharedWithReferenced() {
    return shareAnnotationsWithReferenced;
  }

  /**
   * Returns  the shared spine label collection.
   *
   * @return this shared spine label collection
   */
  public synchronized SharedSpineLabelSet getSharedSpineLabelSet() {
    return sharedSpineLabelSet;
  }

  /**
   * The method gets the set of attributes that are inherited.
   *
   * @return An unmodifiable view of the set, which is empty if none are inherited.
   */
  public synchronized Set<PresentationAttribute> getInherited() {
    return Collections.unmodifiableSet(inherited);
  }

  /**
   * The method gets the set of shared presentation attributes that are not inherited.
   *
   * @return The set is returned.
   */
  public synchronized Set<PresentationAttribute> getNotInherited() {
    Set<PresentationAttribute> notInherited = new HashSet<PresentationAttribute>(
        ALL_PRESENTATION_ATTRIBUTES);
    notInherited.removeAll(inherited);
    return notInherited;
  }

  /**
   * The method gets a map of the series in the study.
   *
   * @return An unmodifiable key-value mapping with the key representing the series instance UID and
   *         the value representing the SeriesIps.
   */
  public synchronized Map<String, SeriesIPS> getSeriesIpsMap() {
    return Collections.unmodifiableMap(seriesIpsMap);
  }

  /**
   * The method gets reference to a specific series in the StudyIps. The series if it does exist in
   * the study model then a new SeriesIPS is created and returned.
   *
   * @param seriesInstanceUid The series instance UID for the which the SeriesIps is to be
   *                          retrieved.
   *
   * @return The requested value is returned else null if no seris with the given UID is found in
   *         the study model.
   */
  public synchronized SeriesIPS getSeriesIps(String seriesInstanceUid) {
    // A SeriesIPS is created on first request and then cached. The study must be set.
    SeriesIPS seriesIps = seriesIpsMap.get(seriesInstanceUid);
    if (seriesIps == null) {
      final Series series = study.getSeries(seriesInstanceUid);
      if (series != null) {
        seriesIps = new SeriesIPS(this, seriesInstanceUid);
        seriesIpsMap.put(seriesInstanceUid, seriesIps);
      } else {
        logger.warn("getSeriesIps(): "
            + "A series with UID: " + seriesInstanceUid + " was requested "
            + "from study with UID: " + study.getStudyInstanceUID() + " that has no such series.");
      }
    }
    return seriesIps;
  }

  /**
   * The series is removed from this map before any check. Frames go to the destination's SeriesIPS
   * for the same UID, which is null if the destination's study has no such series.
   */
  public synchronized void moveSeriesIps(String seriesInstanceUid, StudyIPS destination) {
    SeriesIPS srcSeriesIps = seriesIpsMap.remove(seriesInstanceUid);
    if (srcSeriesIps != null && destination != null) {
      SeriesIPS dstSeriesIps = destination.getSeriesIps(seriesInstanceUid);

      // The frames are iterated from a copy, so moving them out of the source series cannot
      // disturb the loop.
      Set<ImageFrameIPS> imageFrameIpsSet =
          new HashSet<ImageFrameIPS>(srcSeriesIps.getImageFrameIpsMap().values());
      for (ImageFrameIPS imageFrameIps : imageFrameIpsSet) {
        srcSeriesIps.moveImageFrameIps(imageFrameIps.getSopInstanceUid(),
            imageFrameIps.getFrameNumber(), dstSeriesIps);
      }

      // The source SeriesIPS has already left the map, so its reference is released here.
      srcSeriesIps.freeInstance();
    }
  }

  public synchronized void removeSeriesIps(String seriesInstanceUid) {
    SeriesIPS seriesIps = seriesIpsMap.remove(seriesInstanceUid);
    if (seriesIps != null) {
      seriesIps.freeInstance();
    }
  }

  /**
   * Duplicate registrations are ignored.
   */
  public synchronized void addSharingListener(ShareListener listener) {
    if (!sharingListeners.contains(listener)) {
      sharingListeners.add(listener);
    }
  }

  public synchronized void removeSharingListener(ShareListener listener) {
    if (sharingListeners.contains(listener)) {
      sharingListeners.remove(listener);
    }
  }

  public void readXML(Node node) {
    synchronized (this) {
      // A node whose name is not getNodeName() is only logged, and the state is left untouched.
      if (node.getLocalName().equals(getNodeName())) {
        String studyInstanceUid =
            XMLUtility.getTagText(XMLUtility.findSingleChildElement(node, "StudyInstanceUID"));
        // A study UID mismatch is only logged. The restore continues into the current study.
        if (!study.getStudyInstanceUID().equals(studyInstanceUid)) {
          logger.warn("readXML(): Restoring serialized instance with StudyInstanceUid: "
              + studyInstanceUid + " that doesn't match existing study with StudyInstanceUid: "
              + study.getStudyInstanceUID() + ".");
        }

        //Start with a totally initialized state.
        sharedPresentationState.clearAttributes();
        // The old state is cleared and disposed before it is replaced, so no attribute from before
        // the read survives.
        sharedPresentationState.dispose();
        sharedPresentationState = new GrayscalePresentationState();

        //Load any shared presentation state readable from the saved node.
        Node psNode = XMLUtility.findSingleChildElement(node, XMLTag.GRAYSACLEPS_TAG);
        if (psNode != null) {
          sharedPresentationState.readXML(psNode);
        }

        String seriesLevelManipulation =
            XMLUtility.getTagText(XMLUtility.findSingleChildElement(node, "SeriesLevelManipulation"));
        // The old format used one boolean for all five viewing attributes: true maps to SERIES and
        // false to NONE.
        if (seriesLevelManipulation != null) { //Legacy support
          boolean share = Boolean.parseBoolean(seriesLevelManipulation);
          setSharing(VIEWING_PRESENTATION_ATTRIBUTES,
              share ? ShareLevel.SERIES : ShareLevel.NONE);
        } else { //New support
          String shareInvert =
              XMLUtility.getTagText(XMLUtility.findSingleChildElement(node, "ShareInvert"));
          // ShareLevel.valueOf accepts only STUDY, SERIES or NONE. Any other text throws
          // IllegalArgumentException and stops the restore part way through. These setSharing
          // calls notify listeners while this lock is held.
          setSharing(PresentationAttribute.INVERT, ShareLevel.valueOf(shareInvert));

          String shareOrientation =
              XMLUtility.getTagText(XMLUtility.findSingleChildElement(node, "ShareOrientation"));
          setSharing(PresentationAttribute.ORIENTATION, ShareLevel.valueOf(shareOrientation));

          String shareSharpen =
              XMLUtility.getTagText(XMLUtility.findSingleChildElement(node, "ShareSharpen"));
          setSharing(PresentationAttribute.SHARPEN, ShareLevel.valueOf(shareSharpen));

          String shareWindowLevel =
              XMLUtility.getTagText(XMLUtility.findSingleChildElement(node, "ShareWindowLevel"));
          setSharing(PresentationAttribute.WINDOW_LEVEL, ShareLevel.valueOf(shareWindowLevel));

          String shareZoomPan =
              XMLUtility.getTagText(XMLUtility.findSingleChildElement(node, "ShareZoomPan"));
          setSharing(PresentationAttribute.ZOOM_PAN, ShareLevel.valueOf(shareZoomPan));
        }

        // Deserialize the spine labels if they exist
        Node spineLabelSetNode = XMLUtility.findSingleChildElement(node,
                "SpineLabelCollection");
        if (spineLabelSetNode != null) {
          // Labels are read into the existing set, so a set linked with another StudyIPS receives
          // them too.
          sharedSpineLabelSet.readXML(spineLabelSetNode, this);
          // This is reset after loading, so labels restored from the node do not count as user
          // changes.
          spineAnnotationsChanged = false;
        }

        //Get rid of any existing series.
        for (SeriesIPS seriesIps : seriesIpsMap.values()) {
          // The existing series are freed before being replaced by the saved ones.
          seriesIps.freeInstance();
        }
        seriesIpsMap.clear();

        //Load the saved series.
        Node[] seriesNodes = XMLUtility.findMultipleChildElement(node, SeriesIPS.class.getSimpleName());
        if (seriesNodes!=null) {
          for(Node seriesNode : seriesNodes) {
            String seriesInstanceUid =
                XMLUtility.getTagText(XMLUtility.findSingleChildElement(seriesNode, "SeriesInstanceUID"));
            SeriesIPS seriesIps = new SeriesIPS(this,seriesInstanceUid);
            seriesIps.readXML(seriesNode);
            // A later series node with the same UID replaces an earlier one in the map.
            seriesIpsMap.put(seriesInstanceUid, seriesIps);
          }
        } else {
          logger.info("readXML(): No series nodes found.");
        }
      } else {
        logger.warn("readXML(): Node provided is not a StudyIPS node.");
      }
    }
  }

  public void writeXML(XMLPrintStream thePrintStream) {
    writeXML(thePrintStream, PresentationState.SaveOptions.DEFAULT);
  }

  public synchronized void writeXML(XMLPrintStream printStream,
      PresentationState.SaveOptions saveOption) {
    // readXML looks elements up by name, and it takes the new-format Share* path because the
    // legacy SeriesLevelManipulation element is never written.
    printStream.println(XMLUtility.startTag(getNodeName()));

    //Save out attributes associated with the entire StudyIPS.
    printStream.printElement("StudyInstanceUID",study.getStudyInstanceUID());

    // The presentation state, share levels and series are written for every save option.
    sharedPresentationState.writeXML(printStream, saveOption, true);

    printStream.printElement("ShareInvert", getSharing(PresentationAttribute.INVERT).toString());
    printStream.printElement("ShareOrientation",
        getSharing(PresentationAttribute.ORIENTATION).toString());
    printStream.printElement("ShareSharpen", getSharing(PresentationAttribute.SHARPEN).toString());
    printStream.printElement("ShareWindowLevel",
        getSharing(PresentationAttribute.WINDOW_LEVEL).toString());
    printStream.printElement("ShareZoomPan", getSharing(PresentationAttribute.ZOOM_PAN).toString());
    // Export the spine label set as well
    if (sharedSpineLabelSet != null &&
        (saveOption == PresentationState.SaveOptions.DEFAULT ||
         saveOption == PresentationState.SaveOptions.SAVEANNOTATION)) {
      sharedSpineLabelSet.writeSpineLabelset(printStream);
    }

    //Save out any series level and frame level attributes.
    for (SeriesIPS seriesIps : seriesIpsMap.values()) {
      seriesIps.writeXML(printStream, saveOption);
    }

    printStream.println(XMLUtility.endTag(getNodeName()));
  }

  /**
   * The runtime class name is used, so a subclass writes its own element name and readXML expects
   * that same name.
   */
  public String getNodeName() {
    return getClass().getSimpleName();
  }

  /**
   * List the class name, then detail the contents of the primary attributes
   */
  @Override
  public String toString() {
    StringBuilder asString = new StringBuilder();
    synchronized (this) {
      asString.append(getClass().getSimpleName() + "[");
      asString.append("Study Instance UID: " + study.getStudyInstanceUID() + ", ");
      asString.append("Refering to another Study IPS: "
          + (referencedStudyIps == null? "NO" : "YES") + ", ");
      asString.append("Sharing of Invert: " + getSharing(PresentationAttribute.INVERT).toString() +
              ", ");
      asString.append("Sharing of Orientation: " +
          getSharing(PresentationAttribute.ORIENTATION).toString() + ", ");
      asString.append("Sharing of Sharpen: " + getSharing(PresentationAttribute.SHARPEN).toString() +
              ", ");
      asString.append("Sharing of Window/Level: " +
          getSharing(PresentationAttribute.WINDOW_LEVEL).toString() + ", ");
      asString.append("Sharing of Zoom/Pan: " + getSharing(PresentationAttribute.ZOOM_PAN).toString(
          ) + ", ");
      asString.append("Spine Annotations Changed: " + (spineAnnotationsChanged ?
              "YES" : "NO") + ", ");
      asString.append("Presentation Save Requested: "
          + (presentationStateSaveRequested ? "YES" : "NO") + ", ");
      asString.append("Series: ");
      if (seriesIpsMap.isEmpty()) {
        asString.append("NONE");
      } else {
        for (SeriesIPS seriesIps : seriesIpsMap.values()) {
          asString.append("\n" + seriesIps.toString());
        }
      }
      asString.append("]");
    }
    return asString.toString();
  }

  /**
   * This method will dispose and null out any data members.
   * Note that this method is protected.  This will force callers to use
   * the reference counting methods.
   */
  protected void dispose() {
    synchronized (this) {
      // A repeated call only logs a warning.
      if (disposed) {
        logger.warn("dispose(): called multiple times.");
      } else {
        for (SeriesIPS seriesIps : seriesIpsMap.values()) {
          seriesIps.freeInstance();
        }
        seriesIpsMap.clear();
        // The change listener is detached before the set is dropped. A set shared with another
        // StudyIPS then stops calling this object.
        if (sharedSpineLabelSet != null) {
          sharedSpineLabelSet.removeChangeListener(sharedSpineLabelChangeListener);
          sharedSpineLabelSet = null;
        }
        referencedStudyIps = null;
        sharedPresentationState.clearAttributes();
        sharedPresentationState.dispose();
        // After this, sharedPresentationState is null, and methods that use it must not be called.
        sharedPresentationState = null;
        disposed = true;
      }
    }
  }

  /**
   * This method checks some final conditions and if met calls the dispose method
   *
   * @throws Throwable
   */
  protected void finalize() throws Throwable {
    // This frees the hierarchy when the owner never released it through reference counting.
    if (!disposed) {
      logger.warn("finalize(): called before dipose() called, owner should have freed the instance.");
      dispose();
    }
    super.finalize();
  }

  /**
   * The method reads the presentation states associated with the current StudyIPS, so their
   * annotations can be used to annotate the current StudyIPS.
   *
   * @param prSerieses Collection of presentation state series.
   *
   * @throws RendererException
   * @throws RendererFatalException
   */
  public synchronized void readDicomPresentationStates(Collection<PRSeries> prSerieses)
      throws RendererException, RendererFatalException {
    // A null collection is only logged.
    if (prSerieses == null) {
      logger.warn("readDicomPresentationState(): " +
          "A null collection of presentation states series provided.");
    } else {
      PresentationState.PresentationStateRestoreOptions aPSRestoreOptions =
          PresentationState.PresentationStateRestoreOptions.annotationWithViewingAttibuteOption();

      for (PRSeries prSeries : prSerieses) {
        // Every non-image instance of every PR series is applied to this StudyIPS, restoring its
        // annotations together with the viewing attributes.
        for (DICOMInstance presentationState : prSeries.getNonImageInstanceList()) {
          PresentationStateIOD.updateStudyIPS(
              presentationState.getDICOMObject(), this, aPSRestoreOptions);
        }
      }
    }
  }

  public synchronized void clearMgCadMarkings() {
    // The shared state's CAD markings are cleared only when it is a valid presentation state
    // object. The series are cleared either way.
    if (sharedPresentationState.isValidPSObject()) {
      sharedPresentationState.clearCADMarkings();
    }
    for (SeriesIPS seriesIps : seriesIpsMap.values()) {
      seriesIps.clearMgCadMarkings();
    }
  }

  public synchronized boolean haveAnnotationsChanged() {
    // The result is false when there are no series. Spine label changes are tracked separately by
    // haveSpineAnnotationsChanged.
    boolean haveAnnotationsChanged = false;

    // The loop stops at the first series that reports a change.
    for (SeriesIPS seriesIps : seriesIpsMap.values()) {
      haveAnnotationsChanged = seriesIps.haveAnnotationsChanged();
      if (haveAnnotationsChanged) {
        break;
      }
    }

    return haveAnnotationsChanged;
  }

  public synchronized void setAnnotationsChanged(boolean haveAnnotationsChanged) {
    for (SeriesIPS seriesIps : seriesIpsMap.values()) {
      seriesIps.setAnnotationsChanged(haveAnnotationsChanged);
    }
  }

  /**
   * This method sets the spine annotations changed flag to the given value.
   */
  public synchronized void setSpineAnnotationsChanged(boolean haveSpineAnnotationsChanged) {
    // set the spine annotations changed boolean
    spineAnnotationsChanged = haveSpineAnnotationsChanged;
  }

  /**
   * This method returns true if any of the spine labels have been moved or if the
   * spine labels have been added or deleted.
   */
  public synchronized boolean haveSpineAnnotationsChanged() {
    // return the boolean identifying whether spine annotations have changed or not.
    return spineAnnotationsChanged;
  }

  /**
   * This method responds to spine label state changes. It marks the spine annotations as changed
   * and notifies the listeners of the shared presentation state.
   *
   * @param theChangeEvent the change event.
   */
  private void spineLabelStateChanged(ChangeEvent theChangeEvent) {
    PresentationState presentationState = null;

    // The state is captured under the lock, and its listeners are notified after the lock is
    // released.
    synchronized (this) {
      // set the boolean to true to indicate that the spine annotations have now changed
      spineAnnotationsChanged = true;
      presentationState = sharedPresentationState;
    }

    if (presentationState.isValidPSObject()) {
      presentationState.notifyListeners(getClass().getSimpleName());
    }
  }

  /**
   * The method sets the flag determining if the user has requested a save of the presentation
   * state.
   *
   * @param presentationStateSaveRequested The value to which the flag is to be set.
   */
  public synchronized void setPresentationStateSaveRequested(boolean presentationStateSaveRequested) {
    this.presentationStateSaveRequested = presentationStateSaveRequested;
  }

  /**
   * The method returns the flag determining if the user has requested a save of the presentation
   * state or not.
   *
   * @return A value of true is returned if the user has request or else a value of false is
   *         returned.
   */
  public boolean isPresentationStateSaveRequested() {
    return presentationStateSaveRequested;
  }

  /**
   * A static fucntion that resets the presentation state attributes for a given collection of
   * presentation attributes.
   *
   * @param presentationState The presentation state which is to be updated.
   * @param attributes A collection of presentation attribute values to be reset.
   */
  public static void resetPresentationStateAttributes(
      PresentationState presentationState, Collection<PresentationAttribute> attributes) {
    // Each listed attribute is replaced by a freshly constructed default, and attributes not
    // listed are left as they are. Example: {INVERT, ZOOM_PAN} resets only the invert and the
    // zoom/pan.
    if (attributes.contains(PresentationAttribute.ANNOTATION)) {
      presentationState.setSharedAnnotationSet(new SharedAnnotationSet());
    }
    if (attributes.contains(PresentationAttribute.INVERT)) {
      presentationState.setInvert(new Invert());
    }
    if (attributes.contains(PresentationAttribute.ORIENTATION)) {
      presentationState.setOrientation(new Orientation());
    }
    if (attributes.contains(PresentationAttribute.SHARPEN)) {
      presentationState.setSharpen(new Sharpen());
    }
    if (attributes.contains(PresentationAttribute.WINDOW_LEVEL)) {
      presentationState.setWindowLevel(new WindowLevel());
    }
    if (attributes.contains(PresentationAttribute.ZOOM_PAN)) {
      presentationState.setZoomPan(new ZoomPan());
    }
  }

  /**
   * Unlike getSeriesIps, this does not check the study for the series.
   */
  public synchronized void addSeriesIPS(SeriesIPS theSeriesIPS) {
    // Add a SeriesIPS instance to the map of SeriesIPS, replacing any with the same UID.
    if (seriesIpsMap == null) {
      seriesIpsMap = new HashMap<String, SeriesIPS>();
    }
    seriesIpsMap.put(theSeriesIPS.getSeriesInstanceUid(), theSeriesIPS);
  }

  /**
   * The method marks a seriesIPS to be saved for Quality Check and adds it to the map of
   * SeriesIPS.
   *
   * @param theSeriesIPS The SeriesIPS instance to be marked to be saved.
   *
   * @return The same SeriesIPS passed as parameter.
   */
  public synchronized SeriesIPS markSeriesIPSToSaveForQC(SeriesIPS theSeriesIPS) {
    // The UID is appended even if it is already listed, so repeated calls produce duplicates.
    itsSeriesIPSListToSave.add(theSeriesIPS.getSeriesInstanceUid());
    addSeriesIPS(theSeriesIPS);
    return theSeriesIPS;
  }

  public List<String> getSeriesIPSListToSave() {
    // A copy is returned, so callers cannot change the internal list.
    return new ArrayList<String>(itsSeriesIPSListToSave);
  }
}
