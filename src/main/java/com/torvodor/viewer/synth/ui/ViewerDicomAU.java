/*
 * Builds a DICOM audio (AU modality) model for a recorded voice clip and turns it into an MCfile.
 * fillWaveInfo copies the waveform properties from the VoiceClipData. It takes the patient, study
 * and series fields from the Study and Series given to the constructor. createMCfile passes that
 * model to DicomAUUtils. Missing study data leaves those fields unset, and missing or unparsable
 * dates are skipped rather than failing the build.
 */
package com.torvodor.viewer.synth.ui;

import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.util.DateFormatUtilities;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.util.voiceclip.VoiceClipData;
import com.zennerel.dicom.model.AUModel;
import com.zennerel.dicom.util.DicomAUUtils;
import com.zennerel.dicom.util.UIDFactory;
import com.zennerel.mcw.MCfile;
import com.zennerel.pacs.qc.core.util.QCViewerUtil;

import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Holds the inputs for one voice clip; each fillWaveInfo call creates a new SOP instance UID.
 */
public class ViewerDicomAU {

   
    private final static String SERIES_DESCRIPTION = "AU Series";
    private static final Logger itsLogger = Logger.getLogger(ViewerDicomAU.class);
    private final Study itsStudy;
    private final Series itsSeries;
    private final VoiceClipData itsVoiceClipData;
    private final String itsUserLoginName;
    private final String itsSeriesInstanceUID;
    private static final String CODE_VALUE = "109110";
    private static final String CODE_MEANING = "Voice";
    public static final String SOP_CLASS_UID="1.2.840.10008.5.1.4.1.1.9.4.1";
    public static final String MODALITY="AU";
    
    /**
     * fillWaveInfo writes this value plus one as the instance number.
     */
    public int itsInstanceNumber;
    

    public ViewerDicomAU(Study theStudy, Series theSeries, VoiceClipData theVoiceClipData,String theUserLoginName,String theSeriesInstanceUID,int theInstanceNumber ) {
        itsStudy=theStudy;
        itsSeries=theSeries;
        itsVoiceClipData=theVoiceClipData;
        itsUserLoginName=theUserLoginName;
        itsSeriesInstanceUID=theSeriesInstanceUID;
        itsInstanceNumber=theInstanceNumber;
    }

    /**
     * Returns an empty AUModel when the voice clip is null. Otherwise the waveform fields come
     * from the clip and the given audio bytes.
     */
    public AUModel fillWaveInfo(byte[] convertAudioStreamToByte) {
        AUModel anAuModel = new AUModel();
        if (itsVoiceClipData != null) {
        anAuModel.setSourceName("Merge");
        anAuModel.setSOPClassUID(SOP_CLASS_UID);
        // A fresh UID on every call, so two calls on one object give two distinct instances.
        anAuModel.setSOPInstanceUID(UIDFactory.getDICOMUID());
        
        // Reuses the given series UID, or makes a new one when it is null or empty, which places
        // the clip in its own series.
        anAuModel.setSeriesInstanceUID(StringUtils.isNullOrEmpty(itsSeriesInstanceUID)? UIDFactory.getDICOMUID(): itsSeriesInstanceUID);
        // The stored number is one above the constructor argument; for example, 4 becomes 5.
        anAuModel.setInstanceNumber(itsInstanceNumber+1);
        anAuModel.setWaveformSequence("");
        anAuModel.setWaveformOriginality("ORIGINAL");
        anAuModel.setNumberofWaveformSamples(Integer.toString(itsVoiceClipData.getNoOfSamples()));
        anAuModel.setSamplingFrequency(Integer.toString(itsVoiceClipData.getSampleRate()));
        anAuModel.setChannelDefinitionSequence("");
        anAuModel.setChannelSourceSequence("");
        anAuModel.setCodeValue(CODE_VALUE);
        anAuModel.setCodeMeaning(CODE_MEANING);
        // Bits stored and bits allocated are both set from the clip's bit count.
        anAuModel.setWaveformBitsStored(Integer.toString(itsVoiceClipData.getNoOfBits()));
        anAuModel.setNumberofChannels(Integer.toString(itsVoiceClipData.getChannels()));
        anAuModel.setWaveformBitsAllocated(Integer.toString(itsVoiceClipData.getNoOfBits()));
        anAuModel.setWaveformSampleInterpretation("");
        anAuModel.setWaveformData(convertAudioStreamToByte);
        anAuModel.setLoginName(itsUserLoginName);
        // One Date supplies the content date and time and, below, the non-image date and time, so
        // all four match.
        Date aDate=new Date();
        anAuModel.setContentDate(aDate);
        anAuModel.setContentTime(aDate);
        anAuModel.setCodingSchemeDesignator("DCM");
        // Any exception in the study block is logged and ends the block; fields set before the
        // failing step stay in the model.
        try {
            if (itsStudy != null) {
               
                  // parseDate and parseTime return null for null, empty or unparsable text, and in
                  // that case the setter is skipped.
                  Date parseDICOMDate=parseDate(itsStudy.getStudyDate());
                  if(parseDICOMDate!=null){
                      anAuModel.setStudyDate(parseDICOMDate);
                  }
                  parseDICOMDate=parseTime(itsStudy.getStudyTime());
                  if(parseDICOMDate!=null){
                      anAuModel.setStudyTime(parseDICOMDate);
                }
                
                anAuModel.setNonImageDate(aDate);
                anAuModel.setNonImageTime(aDate);
                anAuModel.setStudyID(itsStudy.getStudyID());
                anAuModel.setStudyInstanceUID(itsStudy.getStudyInstanceUID());
                anAuModel.setAccessionNumber(itsStudy.getAccessionNumber());
                anAuModel.setModality(MODALITY);
                anAuModel.setReferringPhysician(itsStudy.getReferPhysician());
                anAuModel.setStationName(itsStudy.getStationName());
                anAuModel.setStudyDescription(itsStudy.getStudyDescription());
                anAuModel.setPatientName(itsStudy.getPatientName());
                anAuModel.setPatientID(itsStudy.getPatientID());
                parseDICOMDate=parseDate(itsStudy.getPatientBirthDate());
                if(parseDICOMDate!=null){
                    anAuModel.setPatientDOB(parseDICOMDate);
                }
                anAuModel.setPatientSex(itsStudy.getPatientSex());
                anAuModel.setPtIDIssuer(itsStudy.getPtIDIssuer());
                // Without a series, the clip gets the default description and a number one above
                // the study's highest series number; a maximum of 3 gives 4.
                if(itsSeries==null){
                    anAuModel.setSeriesDescription(SERIES_DESCRIPTION);
                    anAuModel.setSeriesNumber((int)(QCViewerUtil.getMaxSeriesNumber(itsStudy)+1));
                }else{
                     anAuModel.setSeriesDescription(itsSeries.getSeriesDescription());
                    // The series number text must parse as an int. Otherwise NumberFormatException
                    // reaches the catch below and the series number stays unset.
                    anAuModel.setSeriesNumber(Integer.parseInt(itsSeries.getSeriesNumber()));
                }
            }
        } catch (Exception theException) {
            itsLogger.error("Error while setting the study information", theException);
        }
       } else {
            if (itsLogger.isDebugEnabled()) {
                itsLogger.info("Unable to create Dicom AU with null voice clip");
            }
        }
        return anAuModel;
    }

    /**
     * Converts a DICOM date string, logging the error and returning null on failure.
     */
    private Date parseDate(String theValue) {
        Date aDate = null;
        try {
            if (!StringUtils.isNullOrEmpty(theValue)) {
                aDate = DateFormatUtilities.parseDICOMDate(theValue);
            }
        } catch (Exception theException) {
            itsLogger.error("Error while converting the date string", theException);
        }
        return aDate;
    }
    
    /**
     * Converts a DICOM time string, logging the error and returning null on failure.
     */
    private Date parseTime(String theValue) {
        Date aDate = null;
        try {
            if (!StringUtils.isNullOrEmpty(theValue)) {
                aDate = DateFormatUtilities.parseDICOMTime(theValue);
            }
        } catch (Exception theException) {
            itsLogger.error("Error while converting the time string", theException);
        }
        return aDate;
    }

    /**
     * Builds the model through fillWaveInfo, so a null voice clip passes an empty model on to
     * DicomAUUtils.
     */
    public MCfile createMCfile(byte[] convertAudioStreamToByte) {
        AUModel aAUModel = fillWaveInfo(convertAudioStreamToByte);
        MCfile aMcfile=DicomAUUtils.getDcmFileFromAUModel(aAUModel);
        return aMcfile;
    }

}
