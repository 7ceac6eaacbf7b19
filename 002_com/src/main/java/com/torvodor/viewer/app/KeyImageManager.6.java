package com.torvodor.viewer.app;
import com.torvodor.dicomproxy.DICOMAttributeModification;
import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.dicomproxy.DICOMProxyException;
import com.torvodor.dicomproxy.MUIDFactoryProxy;
import com.torvodor.dicomproxy.PrivateVR;
import com.torvodor.dicomproxy.ReadWritableDICOMDataObjectProxy;
import com.torvodor.presentation.StudyPresentationUtil;
import com.torvodor.renderer.TorvodorNativeRenderer;
import com.torvodor.renderer.RendererException;
import com.torvodor.renderer.RendererFatalException;
import com.torvodor.renderer.presentation.KeyImageObjectSelectionDocumentIOD;
import com.torvodor.study.model.DICOMInstance;
import com.torvodor.study.model.DICOMInstanceFactory;
import com.torvodor.study.model.KOSeries;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.util.ReferenceCounted;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.command.study.AddStudyComments;
import com.torvodor.viewer.model.KeyImageSetElement;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.zennerel.pacs.services.StudyComments;
import java.io.FileNotFoundException;

import org.apache.log4j.Logger;

/**
 * Turns key image set elements into Key Object Selection and Presentation State DICOM instances
 * and keeps them on the elements for sending.
 */
public class KeyImageManager extends ReferenceCounted implements ReadOnlyImageSet {
  public static enum SpineLabelSharingType {
    LINK_WITH_SOURCE_IPS,
    DELINK_FROM_SOURCE_IPS,
    DONT_INCLUDE
  }
  private static final Logger itsLogger = Logger.getLogger(KeyImageManager.class);
  private final StudyManager itsStudyManager;
    /**
   * Drops the element's DICOM instances (deleting them from the server first if requested)
   * and saves them again.
   * @param theNext
   * @param theLayout
   * @param theSendToServer
   * @return false if the instances could not be deleted or saved
   */
  private boolean regenerateKeyImageAndPresentationStateAsDICOM(KeyImageSetElement theNext, String theLayout, boolean theSendToServer){
    try{
      // Deletion is only requested, and a failed request is not reported, so the new instances are
      // saved whatever the server does.
      if (theSendToServer)
        deleteKeyImagesAndPRFromServer(theNext);
      // These must be cleared after the server delete, which reads them, and before saving, which
      // would otherwise skip the element.
      theNext.setKOInstance(null);
      theNext.setPRInstance(null);
      theNext.setLinkedKOInstance(null);
      //Always delink the spine labels from the source IPS
      boolean aSaveKeyImageAndPresentationStateToDICOM = saveKeyImageAndPresentationStateToDICOM(theNext, theLayout, SpineLabelSharingType.DELINK_FROM_SOURCE_IPS, theSendToServer);
      if (aSaveKeyImageAndPresentationStateToDICOM){
        theNext.setModified(false);
      }
      else return false;
      // Only reached when the save succeeded; on failure the element keeps its earlier modified
      // and send-to-server flags.
      theNext.setSendToServer(theSendToServer);
    }catch (DICOMProxyException theException) {
      // Only the delete step throws here; save failures come back as false from the save method's
      // own catch.
      itsLogger.error(" Exception while deleting the dicom instances from server ", theException);
      return false;
    }
    return true;
  }

  /**
   * Requests the deletion of the element's KO, PR and linked KO instances from the server.
   * @param theNext
   * @throws DICOMProxyException
   */
  private void deleteKeyImagesAndPRFromServer(KeyImageSetElement theNext) throws DICOMProxyException {

    if(theNext.getKOInstance() != null){
      deleteDICOMInstanceFromServer(theNext.getKOInstance());
    }

    if(theNext.getPRInstance() != null){
      deleteDICOMInstanceFromServer(theNext.getPRInstance());
    }

    if(theNext.getLinkedKOInstance() != null){
      deleteDICOMInstanceFromServer(theNext.getLinkedKOInstance());
    }
  }

  /**
   * Requests the deletion of the passed DICOM instance from the server.
   * @param theDICOMInstance
   * @throws DICOMProxyException
   */
  private void deleteDICOMInstanceFromServer(DICOMInstance theDICOMInstance) throws DICOMProxyException{
    DICOMDataObjectProxy aDicomObject = theDICOMInstance.getDICOMObject();
    String aSeriesInstanceUID = aDicomObject.getString("SeriesInstanceUID");
    String aStudyInstanceUID = aDicomObject.getString("StudyInstanceUID");
    String aSopInstanceUID = theDICOMInstance.getSOPInstanceUID();
    boolean aDeleteImageFromServer = StudyPresentationUtil.deleteImageFromServer(this.itsStudyManager, aStudyInstanceUID, aSeriesInstanceUID, aSopInstanceUID);
    if(aDeleteImageFromServer){
      itsLogger.info("Placed a request to delete the DICOM instance from the server."
          +"  Study Instance UID : "+ aStudyInstanceUID +
          " Series Instance UID : "+ aSeriesInstanceUID +
          " Sop Instance UID: "+ aSopInstanceUID);
    }
  }



  /**
   * Saves the Presentation State and the Key Object Selection Document to DICOM format for
   * the passed element, unless it already has them, and sends them to the server if requested.
   * @param theSendToServer if true, the saved instances are sent to the server
   * @return false if saving failed
   */
  private boolean saveKeyImageAndPresentationStateToDICOM(KeyImageSetElement theKeyImageSetElementToSave, String theLayout, SpineLabelSharingType theSpineLabelSharingType, boolean theSendToServer){
    boolean success = true;
    // Nothing is saved, and true is returned, when the element already holds a PR or a KO
    // instance. Callers that want new instances must clear both first.
    if(theKeyImageSetElementToSave.getPRInstance() == null && theKeyImageSetElementToSave.getKOInstance()==null)try {
      itsLogger.debug("Saving key image collection ");
      itsLogger.debug("Creating DICOM presentation state.");
      DICOMInstance newPrInstance = savePRInstance(theKeyImageSetElementToSave, theSpineLabelSharingType);
      // Throwing here lands in this method's own catch, so a missing PR turns into a false return
      // instead of a half-built KO.
      if(newPrInstance == null) {
    	  itsLogger.error("Could not create Presentation State instance for KO.");
    	  throw new DICOMProxyException("Could not create Presentation State instance for KO.");
      }

      KeyImageObjectSelectionDocumentIOD newKoIod = null;
        KeyImageObjectSelectionDocumentIOD copyKoIod = null;
      DICOMInstance newKoInstance = null;
        DICOMInstance copyKoInstance = null;
      int referencedImageFrame = 0;

      //Multi-frame images reference the frame the key image was made from
      if(theKeyImageSetElementToSave.getImage() != null && theKeyImageSetElementToSave.getImage().getNumberOfFrames() > 1) {
        // Example: a zero-based frame index of 4 is referenced as frame 5. Single-frame images, or
        // elements without an image, keep 0.
        referencedImageFrame = theKeyImageSetElementToSave.getImageFrameNumber() + 1; //DICOM frames are 1-based
      }
      
      itsLogger.debug("Creating KO IOD.");
      newKoIod = KeyImageObjectSelectionDocumentIOD.createAKeyImageObject(
          theKeyImageSetElementToSave.getStudy().getStudyInstanceUID(),
          theKeyImageSetElementToSave.getImageSeriesInstanceUID(),
          theKeyImageSetElementToSave.getImageSOPInstanceUID(),
          theKeyImageSetElementToSave.getImageSOPClassUID(),
          referencedImageFrame,
          newPrInstance,
          getKeyImageSeriesInstanceUID(theKeyImageSetElementToSave.getStudy().getStudyInstanceUID()),
          theKeyImageSetElementToSave.getUuid());
      newKoIod.setLayoutModel(theLayout);
      updateKeyObjectWithStudyInformation(theKeyImageSetElementToSave, theKeyImageSetElementToSave.getStudy(), newKoIod);

      // A key image whose study differs from this manager's study is a prior key image. It gets a
      // second KO in the current study, so it can be found from both studies. The UID comparison
      // ignores case.
      boolean isPriorKeyImage = !newKoIod.getStudyInstanceUID().equalsIgnoreCase(getStudy().getStudyInstanceUID());
        if( isPriorKeyImage ) {
          itsLogger.debug("Creating copy KO IOD.");
          copyKoIod = KeyImageObjectSelectionDocumentIOD.createAKeyImageObject(
                  theKeyImageSetElementToSave.getStudy().getStudyInstanceUID(),
                  theKeyImageSetElementToSave.getImageSeriesInstanceUID(),
                  theKeyImageSetElementToSave.getImageSOPInstanceUID(),
                  theKeyImageSetElementToSave.getImageSOPClassUID(),
                  referencedImageFrame,
                  newPrInstance,
                  getKeyImageSeriesInstanceUID(getStudy().getStudyInstanceUID()),
                  MUIDFactoryProxy.getUID());
          updateKeyObjectWithStudyInformation(theKeyImageSetElementToSave, getStudy(), copyKoIod);

          itsLogger.debug("Setting Identical Documents Sequence in KO and in its copy.");
          //link copied KO with the original KO
          newKoIod.addIdenticalDocumentsSequence(copyKoIod.getStudyInstanceUID(), copyKoIod.getSeriesInstanceUID(), copyKoIod.getSOPInstanceUID(), "1.2.840.10008.5.1.4.1.1.88.59" /*Key Object Selection Document*/);

          //link original KO with the copied KO
          copyKoIod.addIdenticalDocumentsSequence(newKoIod.getStudyInstanceUID(), newKoIod.getSeriesInstanceUID(), newKoIod.getSOPInstanceUID(), "1.2.840.10008.5.1.4.1.1.88.59" /*Key Object Selection Document*/);
        }

        itsLogger.debug("Creating Key Object instance.");
      // The original KO goes into the study of the key image's source image; its copy goes into
      // the current study.
      newKoInstance = convertToDICOMInstance(newKoIod, itsStudyManager.getStudy(theKeyImageSetElementToSave.getImageStudyInstanceUID()));
      if(newKoInstance == null) {
    	  itsLogger.error("Could not create Key Object instance for KO.");
          throw new DICOMProxyException("Could not create Key Object instance for KO.");
      }

      if( copyKoIod != null ) {
        itsLogger.debug("Creating Key Object instance copy.");
        copyKoInstance = convertToDICOMInstance(copyKoIod, getStudy());
            if(copyKoInstance == null) {
                itsLogger.error("Could not create Key Object instance copy for KO.");
                throw new DICOMProxyException("Could not create Key Object instance copy for KO.");
      }
          // have it available to be sent as a new dicom instance to the server
          theKeyImageSetElementToSave.setLinkedKOInstance(copyKoInstance);
        }

      // used to send the key obj DICOM instance to the server
      theKeyImageSetElementToSave.setKOInstance(newKoInstance);
      
      // used to send the PR DICOM instance to the server
      theKeyImageSetElementToSave.setPRInstance(newPrInstance );
      
      // if we are dealing with a secondary capture KO, then we need mark the new (converted KO) DICOM Instance's DICOM object as a secondary capture object
      if(theKeyImageSetElementToSave.isSecondaryCapture()) {
        DICOMDataObjectProxy aDdo = newKoInstance.getDICOMObject();
        
        if( aDdo instanceof ReadWritableDICOMDataObjectProxy ) {
          ReadWritableDICOMDataObjectProxy aRwDdo = (ReadWritableDICOMDataObjectProxy)aDdo;
          
          PrivateVR privateVR = new PrivateVR("TORVODOR0", aDdo.getEndian());
          privateVR.setGroup(35);
          privateVR.setElement(115);
          
          String aScType = "UNKNOWN";
          // The element's own collage/3D type wins; otherwise the image is tested for 3D before
          // collage, and "UNKNOWN" remains if neither matches.
          if(theKeyImageSetElementToSave instanceof SecondaryCaptureKeyImagePresentationInfo) {
            SecondaryCaptureKeyImagePresentationInfo aScElement = (SecondaryCaptureKeyImagePresentationInfo)theKeyImageSetElementToSave;
            aScType = aScElement.isCollage() ? "COLLAGE" : "3D";
          } else { // otherwise the type is determined from the image itself
            // we check first the 3D key image
            if(is3DKeyImage(theKeyImageSetElementToSave.getImage()))
              aScType = "3D";
            else if(isCollageKeyImage(theKeyImageSetElementToSave.getImage()))
              aScType = "COLLAGE";
          }
          
          privateVR.setData(aScType);
          
          // add this new private VR to the new KO DICOM instance
          aRwDdo.replaceVR(privateVR);
          
        } else {
          itsLogger.error("The new Key Image DICOM instance is unexpectedly read-only and therefore it couldn't be marked as a secondary capture.");
        }
        
        
      }
      // Sending happens only after the PR, the KO and any secondary capture mark are in place on
      // the element.
      if (theSendToServer){
        saveKeyObjectAndPresentationStateAndSendToServer(theKeyImageSetElementToSave);
      }      
      
    } catch (DICOMProxyException | RendererException | RendererFatalException | FileNotFoundException e) {
      itsLogger.error("Exception while saving the key image", e);
      success = false;
    }
    return success;

  }
  /**
   * Builds the KO DICOM object in native memory, files it under a KO series of the passed study,
   * and returns the new instance, or null if conversion or filing failed.
   */
  private DICOMInstance convertToDICOMInstance (KeyImageObjectSelectionDocumentIOD theNewKO, Study theStudy) throws DICOMProxyException, RendererException, RendererFatalException
  {

    String aKOSeriesUID = theNewKO.getSeriesInstanceUID();
    Series aSeriesFromStudy = theStudy.getSeries(aKOSeriesUID);

    // The series number is taken from an existing series with the same UID. A missing or
    // non-numeric number leaves the KO's own number unchanged.
    try {
      if( aSeriesFromStudy != null ) {
        theNewKO.setSeriesNumber(Integer.parseInt(aSeriesFromStudy.getSeriesNumber()));
      }
    } catch( Exception e ) {
      // just ignore it
    }
    
    ReadWritableDICOMDataObjectProxy aKeyObjectDDO = new ReadWritableDICOMDataObjectProxy();
    
    // The handle is valid only while locked; the finally block unlocks it even if the native save
    // throws.
    long aKeyObjectDicomObjectHandle = aKeyObjectDDO.lockHandle();
    
    // convert the KO IOD
    boolean isSaved = false;
    try {
      isSaved = TorvodorNativeRenderer.saveKeyImageObjectSelectionDocumentIODToMemory(theNewKO,  aKeyObjectDicomObjectHandle);
    } finally {
      // A zero handle means nothing was locked.
      if( aKeyObjectDicomObjectHandle != 0) {
        aKeyObjectDDO.unlockHandle();
        aKeyObjectDicomObjectHandle = 0l;
      }
    }
    
    DICOMInstance newKeyImageDICOMInstance = null;
    
    if(isSaved) {
      // create a KO series to this study - this series object will hold the KO image object
      Series aSeries = null;
      aKOSeriesUID = theNewKO.getSeriesInstanceUID();
      
      if(itsLogger.isDebugEnabled())
        itsLogger.debug(" KO Series "+aKOSeriesUID+"created ");
      
      // Either get the existing KO series in the study or create a new one if already has not been created
      aSeriesFromStudy = theStudy.getSeries(aKOSeriesUID);
      
      // A new KO series takes its series attributes from the converted KO object itself.
      if(aSeriesFromStudy == null){
        aSeries = new KOSeries();
        aSeries.setAttributes(aKeyObjectDDO);
        aSeries.setDICOMObject(aKeyObjectDDO);
        theStudy.addSeries(aSeries);
      }else if(aSeriesFromStudy instanceof KOSeries){
        aSeries = (KOSeries)aSeriesFromStudy;
        if(!StringUtils.isNullOrEmpty(aSeries.getStationName())) { //attaching station name from the series to the KO
          DICOMAttributeModification[] modifications = new DICOMAttributeModification[3];
          modifications[1] = new DICOMAttributeModification(0x0008, 0x1010 /*Station Name*/, 1, aSeries.getStationName());
          aKeyObjectDDO.applyModifications(modifications);
        }
      }
      /*
       *  It is actually a KO thus its a DICOMInstance rather than Image
       */
      if(aSeries != null){
        // Study comments are looked up by the KO's own study UID, which is the prior study for the
        // original KO of a prior key image.
        StudyComments aStudyComments = AddStudyComments.getStudyComments(aKeyObjectDDO.getString("StudyInstanceUID"));
        if(aStudyComments != null){
          DICOMAttributeModification[] modifications = new DICOMAttributeModification[3];
          modifications[1] = new DICOMAttributeModification(0x0010, 0x21B0 /*Additional Patient History*/, 1, StringUtils.getEmptyStringForNull(aStudyComments.getAdditionalPatientHistory()));
          aKeyObjectDDO.applyModifications(modifications);
        }

        // The instance class is chosen from the converted object's SOP Class UID.
        newKeyImageDICOMInstance = DICOMInstanceFactory.createDICOMInstance(aKeyObjectDDO.getString("SOPClassUID"));
        newKeyImageDICOMInstance.setAttributes(aKeyObjectDDO);
        newKeyImageDICOMInstance.setDICOMObject(aKeyObjectDDO);
        aSeries.addDICOMInstance(newKeyImageDICOMInstance);
      }

    }
    else {
      itsLogger.error("Failed to convert the key images to DICOM format ");
    }

    // free the object at the end
    aKeyObjectDDO.freeInstance();
    return newKeyImageDICOMInstance;

  }

  /**
   * Patient and study fields come from the passed study, so a copy KO carries the current study's
   * patient and study data. The ROI, sequence, instance number and descriptions always come from
   * the element.
   */
  private void updateKeyObjectWithStudyInformation(KeyImageSetElement theKeyImageSetElement, Study theStudy, KeyImageObjectSelectionDocumentIOD theKeyObject) {
    //setting patient and study information of the original or the Prior Study
    theKeyObject.setPatientName(theStudy.getPatientName());
    theKeyObject.setPatientID(theStudy.getPatientID());
    theKeyObject.setPtIdIssuer(theStudy.getPtIDIssuer());
    theKeyObject.setPatientBirthDate(theStudy.getPatientBirthDate());
    theKeyObject.setPatientSex(theStudy.getPatientSex());
    theKeyObject.setReferringPhysicianName(theStudy.getReferPhysician());
    theKeyObject.setStudyIntsnceUID(theStudy.getStudyInstanceUID());
    theKeyObject.setStudyDate(theStudy.getStudyDate());
    theKeyObject.setStudyTime(theStudy.getStudyTime());
    theKeyObject.setStudyID(theStudy.getStudyID());
    theKeyObject.setAccessionNumber(theStudy.getAccessionNumber());


    // The ROI is kept in the original image's coordinates, not those of any derived view.
    theKeyObject.setROI(theKeyImageSetElement.getOrginalROI());  // this is in terms of ROI created on the original image
    theKeyObject.setSequenceID(theKeyImageSetElement.getSequenceID());
    theKeyObject.setInstanceNumber(theKeyImageSetElement.getInstanceNumber());
    theKeyObject.setAnnotatedKeyImage(theKeyImageSetElement.isKeyImageAutoGenerated());

    String aDescription = theKeyImageSetElement.getDescription();
    theKeyObject.setKeyImageSeriesDescription(theKeyImageSetElement.getSeriesDescription());
    theKeyObject.addKeyImageDescription(aDescription);
  }
}
