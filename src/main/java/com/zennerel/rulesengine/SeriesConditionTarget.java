package com.zennerel.rulesengine;

import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.dicomproxy.DICOMProxyException;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.UserProfileManager;
import com.torvodor.viewer.model.ImageSet;
import com.torvodor.viewer.remote.client.WorkflowStatusServiceClient;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.ui.model.UIStatusDimensionUpdateForm;
import com.torvodor.viewer.synth.ui.model.UIWorkflowStatusUpdateBean;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.torvodor.worklist.data.ExamStatus;
import com.zennerel.pacs.qc.core.util.QCModelOperationsUtil;
import com.zennerel.pacs.services.UserProfile;
import com.zennerel.rulesengine.conditions.ConditionTarget;
import com.zennerel.rulesengine.conditions.ConditionTargetUtils;
import com.zennerel.rulesengine.conditions.DicomTag;
import com.zennerel.rulesengine.conditions.StatusInfo;
import com.zennerel.rulesengine.valuetypes.IntegerValue;
import com.zennerel.rulesengine.valuetypes.StringValue;
import com.zennerel.rulesengine.valuetypes.TargetValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Condition target for a series.
 *         
 */
public class SeriesConditionTarget implements ConditionTarget {
    /**
     * Standard logger.
     */
    private static final Logger itsLogger = Logger.getLogger(SeriesConditionTarget.class);

    /**
     * Contains the DICOM data object of the first image of the series.
     */
    private final DICOMDataObjectProxy itsDDO;

    /**
     * Contains the server URL.
     */
    private final String itsServerURL;
    
    private final ImageSet itsImageSet;

    private final ExamStatus[] itsExamStatusArray;
    
    private final HashMap<OtherExamInfoTag, String> itsOtherExamInfo;
    
    /**
     * Constructor.
     * 
     * @param theDDO
     *            the DICOM data object proxy of the image
     * @param theServerURL
     *            the server URL
     * @param theImageSet
     * 			  the imageSet of the image
     * @param theExamStatusArray
     * 			  array containing the exam's status information
     */
    public SeriesConditionTarget(final DICOMDataObjectProxy theDDO, final String theServerURL, final ImageSet theImageSet, 
            final ExamStatus[] theExamStatusArray) {
        this(theDDO, theServerURL, theImageSet, theExamStatusArray, null);
    }

    /**
     * theOtherExamInfo may be null, in which case getOtherExamInfo returns null for every tag.
     */
    public SeriesConditionTarget(final DICOMDataObjectProxy theDDO, final String theServerURL, final ImageSet theImageSet, 
            final ExamStatus[] theExamStatusArray, final HashMap<OtherExamInfoTag, String> theOtherExamInfo) {
        itsServerURL = theServerURL;
        itsImageSet = theImageSet;
        itsExamStatusArray = theExamStatusArray;
        itsOtherExamInfo = theOtherExamInfo;
        DICOMDataObjectProxy aDDO = theDDO;
        // A given theDDO takes precedence over the image set. When neither supplies an image with
        // a DICOM object, itsDDO stays null.
        if (aDDO == null && theImageSet != null) {
        	// Don't rely on first image in case it is null or not initialized
        	Image anImage = theImageSet.getFirstImage();
        	if (anImage == null || anImage.getDICOMObject() == null) {
        		for (Image aNextImage : itsImageSet.getImageList()) {
        			if (aNextImage != null && aNextImage.getDICOMObject() != null) {
        				anImage = aNextImage;
        				break;
        			}
        		}
        	}
        	aDDO = (anImage == null) ? null : anImage.getDICOMObject();
        }
        itsDDO = aDDO;
    }
    
    /**
     * The identifier is built from the SOP Instance UID of the chosen image, not from a series
     * UID. "Series_NULL" is returned when itsDDO is null or the read fails.
     */
    @Override
    public String getIdentifier() {
        // Required: uniquely identifies this object.
        String aSeriesUid = "NULL";
        if (itsDDO != null) {
            try {
                // (0008,0018) SOP Instance UID
                aSeriesUid = itsDDO.getString(0x00080018);
            } catch (DICOMProxyException e) {
                itsLogger.error("Failed to retrieve SOP instance UID.", e);
            }
        }
        return "Series_" + aSeriesUid;
    }

    /**
     * Entries in itsExamStatusArray take precedence over the server, and the first one with a
     * matching dimension ID is used.
     */
    @Override
    public StatusInfo getStatusInfo(int theDimensionId) {
    	
    	//try to retrieve the status information from the exam status array first
    	if (itsExamStatusArray != null && itsExamStatusArray.length > 0) {
	 		ExamStatus aStatus = null;
	 		for (ExamStatus stat : itsExamStatusArray) {
	 			if (stat.getDimensionId() == theDimensionId) {
	 				aStatus = stat;
	 				break;
	 			}
	 		}
	 		if (aStatus != null) {
	    		return new StatusInfo(aStatus.getStatus(), aStatus.getParameter(), aStatus.getNotes()); 
	 		}
 		}
    	
    	//if no status information was found in the array, query the server
        StatusInfo info = null;
        // Any failure here, including a null itsDDO or a dimension the server does not return,
        // yields a default StatusInfo instead of an exception.
        try {
            // (0020,000D) Study Instance UID
            String aStudyInstanceUID = itsDDO.getString(0x0020000D);
            WorkflowStatusServiceClient aClient = WebServiceClientCache.getInstance().getWorkflowStatusServiceClient(itsServerURL);
            UIWorkflowStatusUpdateBean aStatusUpdateBean = new UIWorkflowStatusUpdateBean(aClient.getAllStatusDimensionsForStudy(aStudyInstanceUID));
            UIStatusDimensionUpdateForm aStatusBean = aStatusUpdateBean.getDimension(theDimensionId);
            info = new StatusInfo(aStatusBean.getCurrentStatusID(), aStatusBean.getCurrentParameter(), aStatusBean.getNote());
        } catch (Exception ex) {
            itsLogger.error("Failed to get study status info.", ex);
            info = new StatusInfo();
        }
        return info;
    }
    
    @Override
    public String getUserProfileInfo(String theTag) {
        
    	// The profile comes from the application's root server URL, not from itsServerURL.
    	UserProfile aUserProfile = UserProfileManager.getUserProfile(ViewerApplication.getServerRootURL());

    	String theReturnValue = null;
    	// Only "Location" is supported, matched ignoring case. Any other tag gives null.
    	if (theTag.equalsIgnoreCase("Location")) {
    		theReturnValue = aUserProfile.getReaderLocationName();
    	}
    	else {
    		itsLogger.error("Unsupported user profile condition.");
    	}
    	
    	return theReturnValue;
    }
    
    @Override
    public String getOtherExamInfo(OtherExamInfoTag theTag) {
    	String theResult = null;
    	if (itsOtherExamInfo != null) {
    		theResult = itsOtherExamInfo.get(theTag);
    	}
        return theResult;
    }
    


    @Override
    public List<TargetValue> getDicomAttrValues(DicomTag theDicomTag) {
        List<TargetValue> aResult = new ArrayList<TargetValue>();
               
        //retrieve the values from the first image's DICOM tags
        aResult = ConditionTargetUtils.getDicomAttrValues(itsDDO, theDicomTag);      

        // If the image set is known, check if it's a PDE tag that's stored within the QC model,
        // otherwise read the values from an image of the image set.
        // Don't rely on first image in case it is null or not initialized
    	if (itsImageSet != null) {
	    	Image anImage = itsImageSet.getFirstImage();
	    	if (anImage == null || anImage.getDICOMObject() == null) {
	    		for (Image aNextImage : itsImageSet.getImageList()) {
	    			if (aNextImage != null && aNextImage.getDICOMObject() != null) {
	    				anImage = aNextImage;
	    				break;
	    			}
	    		}
	    	}	    	
	    	if (anImage == null) {
	    		return aResult;
	    	}
	        // Get the group and element
	        String aGroup = String.format("%04X", theDicomTag.getGroup());
	        String anElement = String.format("%04X", theDicomTag.getElement());
	        if (QCModelOperationsUtil.isPDETag(aGroup, anElement)) {
	            Series series = anImage.getOwner();
	            Study study = series.getOwner();
	            String aRawString = QCModelOperationsUtil.getCurrentTagValue(aGroup, anElement, null, series,
	                    study);
	
	            // Get values based on delimiters
	            if (!StringUtils.isNullOrEmpty(aRawString)) {
	                // The regex matches a single backslash, the DICOM multi-value separator, so
	                // "A\B" gives "A" and "B".
	                String[] aComponents = aRawString.split("\\\\");
	
	                try {
	                    QCModelOperationsUtil.appendStringBasedValues(Arrays.asList(aComponents),
	                            theDicomTag.getIndex(), aResult);
	                }
	                catch (Exception e) {
	                    itsLogger.error("Failed to get dicom attribute value.", e);
	                    // Any failure here drops every value, including those already read from
	                    // itsDDO.
	                    return new ArrayList<TargetValue>();
	                }
	            }
	        }
	        else {
	            DICOMDataObjectProxy aDDO = anImage.getDICOMObject();
	            aResult = ConditionTargetUtils.getDicomAttrValues(aDDO, theDicomTag);
	            
	            
	            // An empty result becomes one empty value so the branch below can put a computed
	            // count in its place.
	            if (aResult.size() == 0) {
	                aResult.add(new IntegerValue(""));
	            }
	            
	            //special handling for series number in case of a multiframe group, where a sub-number is appended to the base series number
	            String aSubSetValue = "";
	            // Tags other than the three count tags get an empty StringValue here.
	            if (aResult.size() == 1 && aResult.get(0).isEmpty()) {
	            	//1. assign special value
	                TargetValue aTargetValue = checkSpecialAttributes(itsImageSet, theDicomTag);
	                aResult.set(0, aTargetValue);
	            } else if (theDicomTag.getName().equals("SeriesNumber") && itsImageSet.getImageSubsetNumber() != 0) {
	            	//2. add sub number to the base series number
	            	aSubSetValue = itsImageSet.getImageSetNumber() + "." + itsImageSet.getImageSubsetNumber();
	            	aResult.set(0, new StringValue(aSubSetValue));
	            }
	        }
    	}
        return aResult;
    }

    /**
     * Determines whether the given DICOM tag corresponds to a special cumulative attribute, which should be calculated from
     * a study or an exam.
     * 
     * @param theImageSet the image set
     * @param theDicomTag the ID of the data element being checked.
     * @return target value corresponding to the special attribute value.
     */
    private TargetValue checkSpecialAttributes(ImageSet theImageSet, DicomTag theDicomTag) {
        // Errors are logged and this empty default is returned.
        TargetValue aValue = new StringValue("");
        try {
            if (ConditionTarget.itsNumImagesInSeriesDicomTag.equalsByTagNumber(theDicomTag)) {
                // The series count is taken from the image set's frame count.
                int aNumImages = theImageSet.getImageFrameCount();
                aValue = new IntegerValue(aNumImages);
            } else if (ConditionTarget.itsNumImagesInStudyDicomTag.equalsByTagNumber(theDicomTag)) {
                int aNumImages = theImageSet.getStudy().getNumStudyImages();
                aValue = new IntegerValue(aNumImages);
            } else if (ConditionTarget.itsNumSeriesInStudyDicomTag.equalsByTagNumber(theDicomTag)) {
                int aNumSeries = theImageSet.getStudy().getNumStudySeries();
                aValue = new IntegerValue(aNumSeries);
            }
        } catch (Exception ex) {
            itsLogger.error("Failed to get special value.", ex);
        }
        return aValue;
    }
    
    @Override
    public String getImageCount() {
        // Get all the number values for the image count
        List<TargetValue> aImageCountValues = getDicomAttrValues(itsNumImagesInSeriesDicomTag);
        String aImageCount = null;
        if (aImageCountValues.size() == 1) {
            aImageCount = aImageCountValues.get(0).getValueAsString();
        } else {
            itsLogger.error("Failed to get image count.");
        }
        return aImageCount;
    }
}
