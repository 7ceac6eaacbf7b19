/*
 * Provides mammography helpers for the viewer. Projection matching pairs a multi-frame image
 * flagged isBTOImage() with a single-frame image set of the same study, and the reverse, by
 * comparing view code, frame-0 laterality and view modifier code. Classification helpers detect
 * for-processing instances and sets, non-monochrome secondary captures, and MG workflow access,
 * which is gated by the 'vw.access.mg.workflow' privilege. Four static lookup maps are built at
 * class load from constant code tables. The instance methods reached through getInstance() read
 * those maps to turn view and modifier codes into ACR BI-RADS abbreviations.
 */
package com.torvodor.viewer.util;

import com.torvodor.decompression.Renderable;
import com.torvodor.dicomproxy.DICOMUtils;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.DICOMInstance;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Study;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.model.ImageSet;
import com.torvodor.viewer.model.ReadOnlyImageSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Carries no instance state; the single shared instance exists only so callers can reach the
 * non-static BI-RADS mapping methods, which read the static maps below.
 */
public class MammoUtils
{
	private static final org.apache.log4j.Logger itsLogger = Logger.getLogger(MammoUtils.class);

	/**
	 * Matched exactly, case included, against an image set's description by
	 * isForProcessingImageSet, where a match alone marks the set as for-processing.
	 */
	public static final String FOR_PROCESSING_IMAGES 			= "FOR PROCESSING IMAGES";
	public static final String SOP_CLASS_FOR_PRESENTATION		= "1.2.840.10008.5.1.4.1.1.1.2";
	/**
	 * Exact, case-sensitive modality value used by isModalityMG, isMammoModalityPreference and the
	 * defaultPriorPosition lookup; isMGWorkflowSupported compares its own literals ignoring case.
	 */
	public static final String MG_MODALITY						= "MG";
	
	
	/**
	 * Compared by both isForProcessingInstance overloads with an instance's SOP Class UID, and
	 * through them by isForProcessingImageSet for every image in a set.
	 */
	private static final String SOP_CLASS_FOR_PROCESSING		= "1.2.840.10008.5.1.4.1.1.1.2.1";
	
	/**
	 * Returns image set represented by a 2D projection that corresponds to the passed image set
	 *  
	 * @param theStudyManager - valid instance of StudyManager
	 * @param theStudy - valid instance of Study module
	 * @param the3DImage - valid image set (3D projection)
	 * 
	 * @return 2D image set or null
	 */
	public static ImageSet getCorresponding2DProjection(StudyManager theStudyManager, Study theStudy, Image the3DImage)
	{
		if(theStudyManager == null)
		{
			itsLogger.error("Invalid study manager");
			return null;
		}
			
		if(theStudy == null || StringUtils.isNullOrEmpty(theStudy.getStudyInstanceUID()))
		{
			itsLogger.error("Invalid study object");
			return null;
		}
			
		// The chain image, owning set, owning study must be complete because the study's UID is
		// compared with theStudy further down; any missing link is reported as an invalid image
		// set.
		if(the3DImage == null || the3DImage.getOwner() == null || the3DImage.getOwner().getOwner() == null)
		{
			itsLogger.error("Invalid image set");
			return null;
		}

		// Image sets are fetched before the ownership check, so a study with no loaded sets fails
		// with the 'no image sets' error even when the image belongs to another study.
		ImageSet[] lImageSets = theStudyManager.getImageSets(theStudy.getStudyInstanceUID());
		if(lImageSets == null || lImageSets.length == 0)
		{
			itsLogger.error("No image sets available for the study " + theStudy.getStudyInstanceUID());
			return null;
		}
			
		if(! theStudy.getStudyInstanceUID().equals(the3DImage.getOwner().getOwner().getStudyInstanceUID()))
		{
			itsLogger.error("Image set doesn't belong to study " + theStudy.getStudyInstanceUID());
			return null;
		}
		
		// The source counts as 3D only when it is flagged BTO and has more than one frame; a
		// single-frame BTO image is rejected here, although getCorresponding3DProjection accepts
		// one as a 2D source.
		if( !the3DImage.isBTOImage() || the3DImage.getNumberOfFrames() <= 1)
		{
			itsLogger.error("The image set is not a BTO image set");
			return null;
		}
		
		String aViewCode		= the3DImage.getViewCode();
		// Only frame 0's laterality is used, so per-frame laterality differences inside a
		// multi-frame image do not affect matching.
		String aLaterality		= the3DImage.getLaterality(0);
		String aViewCodeModifier = the3DImage.getViewModifierCode();
		String aSOPUID			= the3DImage.getServerIndependentSOPInstanceUID();
		
		// View code, laterality and SOP UID must be non-empty, but the view modifier may be null;
		// a null modifier then matches only candidates whose modifier is also null, through
		// Objects.equals.
		if(StringUtils.isNullOrEmpty(aViewCode)  || StringUtils.isNullOrEmpty(aLaterality)  || StringUtils.isNullOrEmpty(aSOPUID)) 
		{
			itsLogger.error("Invalid image set, sop:" + aSOPUID + ", view code:" + aViewCode + ", laterality:" + aLaterality);
			return null;
		}
		
		// Sets are scanned in the order StudyManager returns them and the first match wins; the
		// source's own set can never match because its first image has more than one frame.
		for(ImageSet lImageSet : lImageSets)
		{
			if(lImageSet == null)
				continue;
			
			// Each set is judged only by its first image; a candidate's modality and BTO flag are
			// not checked, only its frame count and view data.
			Image anImage 			= lImageSet.getFirstImage();
			if(anImage == null)
				continue;
				
			if( anImage.getNumberOfFrames() != 1) //only single frame images should be considered
				continue;
			
			String anOtherViewCode			= anImage.getViewCode();
			String anOtherLaterality		= anImage.getLaterality(0);
			String anOtherViewCodeModifier 	= anImage.getViewModifierCode();
				
			// Example: a source with view code 'X', laterality 'L' and no modifier matches a
			// single-frame set whose first image has 'X', 'L' and a null modifier, but not one
			// with laterality 'R' or with any modifier.
			if( aViewCode.equals(anOtherViewCode) && aLaterality.equals(anOtherLaterality) &&
				Objects.equals(aViewCodeModifier, anOtherViewCodeModifier)
				)
			{
				itsLogger.debug("For image with SOP " + aSOPUID + " a corresponding 2D image with SOP " + anImage.getServerIndependentSOPInstanceUID() + " was identified");
				return lImageSet;
			}
		}
							
		itsLogger.debug("No corresponding 2D set found for BTO image " + aSOPUID);
		
		return null;
	}
		
	/**
	 * Returns true is passed images are from the same MG projection
	 * 
	 * @param thefirstImage - first image in a projection
	 * @param theSecondImage - second image in a projection
	 * 
	 * @return true if passed images are from the same MG projection
	 */
	public static boolean areFromSameMGProjection(Image thefirstImage, Image theSecondImage)
	{
		// Both images and their owning sets must exist, and below that the owning studies with a
		// study UID; any gap yields false instead of an exception.
		if(thefirstImage == null || theSecondImage == null || thefirstImage.getOwner() == null || theSecondImage.getOwner() == null)
			return false;
		
		if(thefirstImage.getOwner().getOwner() == null || thefirstImage.getOwner().getOwner().getStudyInstanceUID() == null || 
		   theSecondImage.getOwner().getOwner() == null || theSecondImage.getOwner().getOwner().getStudyInstanceUID() == null)
			return false;
		
		// MG - mammo modality code 
		if(!"MG".equals(thefirstImage.getOwner().getModality()) || !"MG".equals(theSecondImage.getOwner().getModality()))
			return false;

		// Images from different studies never match, even with identical view data.
		if(!thefirstImage.getOwner().getOwner().getStudyInstanceUID().equals(theSecondImage.getOwner().getOwner().getStudyInstanceUID()))
			return false;
		
		// Frame count and BTO flag are not compared, so a single-frame and a multi-frame image of
		// the same view in 'MG' sets count as one projection; the modality test above is exact, so
		// 'mg' or 'MG_TOMO' sets fail.
		String anFirstViewCode			= thefirstImage.getViewCode();
		String anFirstLaterality		= thefirstImage.getLaterality(0);
		String anFirstViewCodeModifier	= thefirstImage.getViewModifierCode();
		String anSecondViewCode			= theSecondImage.getViewCode();
		String anSecondLaterality		= theSecondImage.getLaterality(0);
		String anSecondViewCodeModifier = theSecondImage.getViewModifierCode();
		
		// Unlike the projection finders, nulls are allowed here: two images both lacking a view
		// code, laterality or modifier compare equal on that field, so images with all three null
		// still return true.
		if(	Objects.equals(anFirstViewCode, anSecondViewCode) && 
			Objects.equals(anFirstLaterality, anSecondLaterality) &&
			Objects.equals(anFirstViewCodeModifier, anSecondViewCodeModifier))
			return true;
		
		return false;
	}

	/**
	 * Returns image set represented by a 3D projection that corresponds to the passed image set
	 *  
	 * @param theStudyManager - valid instance of StudyManager module
	 * @param theStudy - valid instance of Study module
	 * @param the2DImage - valid image set (2D projection)
	 * 
	 * @return 3D image set or null
	 */
	public static ImageSet getCorresponding3DProjection(StudyManager theStudyManager, Study theStudy, Image the2DImage)
	{
		if(theStudyManager == null)
		{
			itsLogger.error("Invalid study manager");
			return null;
		}
			
		if(theStudy == null || StringUtils.isNullOrEmpty(theStudy.getStudyInstanceUID()))
		{
			itsLogger.error("Invalid study object");
			return null;
		}
			
		// Same owner-chain requirement as getCorresponding2DProjection, needed for the study
		// comparison below.
		if(the2DImage == null || the2DImage.getOwner() == null || the2DImage.getOwner().getOwner() == null)
		{
			itsLogger.error("Invalid image set");
			return null;
		}

		ImageSet[] lImageSets = theStudyManager.getImageSets(theStudy.getStudyInstanceUID());
		if(lImageSets == null || lImageSets.length == 0)
		{
			itsLogger.error("No image sets available for the study " + theStudy.getStudyInstanceUID());
			return null;
		}
			
		if(! theStudy.getStudyInstanceUID().equals(the2DImage.getOwner().getOwner().getStudyInstanceUID()))
		{
			itsLogger.error("Image set doesn't belong to study " + theStudy.getStudyInstanceUID());
			return null;
		}
		
		// Rejects only when the SOP class is not For Presentation MG per DICOMUtils and the image
		// is not a BTO image with at most one frame; e.g. a 10-frame BTO image of another SOP
		// class is refused, while a single-frame BTO image is accepted.
		if(!DICOMUtils.isForPresentationMG(the2DImage.getSOPClassUID()) && (!the2DImage.isBTOImage() || the2DImage.getNumberOfFrames() > 1))
		{
			itsLogger.error("The image set is not a 2D image set");
			return null;
		}
		
		String aViewCode		= the2DImage.getViewCode();
		String aLaterality		= the2DImage.getLaterality(0);
		String aViewCodeModifier = the2DImage.getViewModifierCode();
		String aSOPUID			= the2DImage.getServerIndependentSOPInstanceUID();
		
		if(StringUtils.isNullOrEmpty(aViewCode)  || StringUtils.isNullOrEmpty(aLaterality)  || StringUtils.isNullOrEmpty(aSOPUID)) 
		{
			itsLogger.error("Invalid image set, sop:" + aSOPUID + ", view code:" + aViewCode + ", laterality:" + aLaterality);
			return null;
		}
		
		ImageSet anAmbiguousSet = null; // first slab or Mammomat Insight 3D match, used only if no other match is found
		
		for(ImageSet lImageSet : lImageSets)
		{
			if(lImageSet == null)
				continue;
			
			Image anImage 			= lImageSet.getFirstImage();
			// Candidates have the opposite shape to getCorresponding2DProjection's: the first
			// image must be flagged BTO and have more than one frame.
			if(anImage == null || !anImage.isBTOImage() || anImage.getNumberOfFrames() <= 1)
				continue;
				
			String anOtherViewCode			= anImage.getViewCode();
			String anOtherLaterality		= anImage.getLaterality(0);
			String anOtherViewCodeModifier 	= anImage.getViewModifierCode();
				
			if( aViewCode.equals(anOtherViewCode) && aLaterality.equals(anOtherLaterality) &&
				Objects.equals(aViewCodeModifier, anOtherViewCodeModifier)
				)
			{
				// Only the first matching set whose first image is a slab or isMammomatInsight3D
				// is held back; any later match, including a second such set, is returned at once.
				// Example: sets [slab match, plain match] return the plain one, while a lone slab
				// match is returned after the loop.
				if( (anImage.isSlab() || anImage.isMammomatInsight3D()) && anAmbiguousSet == null)
				{
					anAmbiguousSet = lImageSet;
					continue;
				}

				itsLogger.debug("For image with SOP " + aSOPUID + " a corresponding 3D image with SOP " + anImage.getServerIndependentSOPInstanceUID() + " was identified");
				return lImageSet;
			}
		}
							
		// Reached only when no other match returned early; the deferred set's first image passed
		// the non-null check in the loop, so this log call cannot throw.
		if(anAmbiguousSet != null)
		{
			itsLogger.debug("For image with SOP " + aSOPUID + " a corresponding 3D image with SOP " + anAmbiguousSet.getFirstImage().getServerIndependentSOPInstanceUID() + " was identified");
			return anAmbiguousSet;
		}
		
		itsLogger.debug("No corresponding 3D image set found for 2D image " + aSOPUID);

		return null;
	}
	
	/**
	 * A null image gives false; otherwise true only for an exact match with the For Processing SOP
	 * Class UID constant.
	 */
	public static boolean isForProcessingInstance(Image theImage) 
	{
		if(theImage != null)
			return SOP_CLASS_FOR_PROCESSING.equals(theImage.getSOPClassUID());
		
		return false;
	}
	
	/**
	 * Same test for a DICOMInstance; isForProcessingImageSet relies on the Image overload instead.
	 */
	public static boolean isForProcessingInstance(DICOMInstance theInstance)
	{
		if(theInstance != null)
			return SOP_CLASS_FOR_PROCESSING.equals(theInstance.getSOPClassUID());
		
		return false;
	}

	/**
	 * The privilege is checked first, so without it the set is never read; with it the set must be
	 * non-null, an empty set gives false, and matching is exact so 'mg' or 'MG_TOMO' do not count.
	 */
	public static boolean isModalityMG(Set<String> theListOfModalities)
	{
		PreferenceManager aPreferenceManager = PreferenceManager.getInstance();
		
		if(!aPreferenceManager.hasPrivilege("vw.access.mg.workflow"))
			return false;
		
		for(String aModality : theListOfModalities)
			if(MG_MODALITY.equals(aModality))
				return true;

		return false;
	}

	public static boolean isMammoModalityPreference(String aModality) 
	{
		// The 'DEFAULT' preference key also counts as a mammography preference; comparison is
		// case-sensitive and null gives false.
		return MG_MODALITY.equals(aModality) || "DEFAULT".equals(aModality);
	}
	
   //A secondary capture image that is not monochrome is treated as non-MG.
    public static boolean isNonMGImage(Image theImage)
	{
		// Only secondary-capture images can be classed as non-MG; a null image or any other kind
		// returns false.
		if(theImage == null || !theImage.isSecondaryCaptureImage())
			return false;
		
		String photometricInterpretation = theImage.getPhotometricInterpretation();
		// A missing photometric interpretation returns false; any value other than the two
		// monochrome enum constants' toString text returns true.
		if(photometricInterpretation != null &&
		  !photometricInterpretation.equals(Renderable.PhotometricInterpretationType.MONOCHROME1.toString()) &&
		  !photometricInterpretation.equals(Renderable.PhotometricInterpretationType.MONOCHROME2.toString()))
		{
			return true;
		}
		
		return false;
	}

	/**
	 * Returns true is passed modality string can be an MG modality
	 * 
	 * @param theModality - modality (0008,0060)
	 * 
	 * @return true if passed modality string can be an MG modality
	 */
	public static boolean isMGWorkflowSupported(String theModality)
	{
		// Unlike isModalityMG this ignores case and also accepts 'MG_TOMO', so 'mg' passes; a null
		// modality fails both comparisons, and a missing privilege returns false before the
		// modality is looked at.
		PreferenceManager aPreferenceManager = PreferenceManager.getInstance();
		
		if(!aPreferenceManager.hasPrivilege("vw.access.mg.workflow"))
			return false;
		
		if(!"MG".equalsIgnoreCase(theModality) && !"MG_TOMO".equalsIgnoreCase(theModality))
			return false;
		
		return true;
	}
	
	/**
	 * theImage must be non-null; matching ignores case, so 'l' gives LEFT, while null, empty or
	 * 'B' give ORIGINAL.
	 */
	public static String getLaterality(Image theImage, int theImageFrameNumber)
	{
		// Map laterality L to LEFT and R to RIGHT, anything else to ORIGINAL.
		String aLaterality = theImage.getLaterality(theImageFrameNumber);
		if("L".equalsIgnoreCase(aLaterality))
			return "LEFT";
		else if("R".equalsIgnoreCase(aLaterality))
			return "RIGHT";
		else 
			return "ORIGINAL";
	}

	/**
	 * Returns the one eagerly created instance, the same object on every call; callers need it for
	 * the non-static BI-RADS mapping methods.
	 */
	public static MammoUtils getInstance() {
		return itsInstance;
	}

	//*******************************       ACR Bi-RADS related methods *****************************************

	public static class SDMContextID4014
	{
		private String itsCodingSchemeDesignator;
		private String itsCodeValue;
		private String itsCodeMeaning;
		private String itsACRBiRadsEquivalent;
		
		/**
		 * Arguments follow the column order of the 4014 tables: scheme, code value, meaning, ACR
		 * BI-RADS abbreviation; getCodeValue() becomes the map key.
		 */
		public SDMContextID4014(String codingSchemeDesignator, 
								String codeValue,
								String codeMeaning,
								String arcBI_RADSEquivalent)
		{
			itsCodingSchemeDesignator = codingSchemeDesignator;
			itsCodeValue = codeValue;
			itsCodeMeaning = codeMeaning;
			itsACRBiRadsEquivalent = arcBI_RADSEquivalent;
		}
		
		public String getCodingSchemeDesignator() {
			return itsCodingSchemeDesignator;
		}
		public String getCodeValue() {
			return itsCodeValue;
		}
		public String getCodeMeaning() {
			return itsCodeMeaning;
		}
		public String getACRBiRadsEquivalent() {
			return itsACRBiRadsEquivalent;
		}
	}
	
	public static class SDMContextID4015
	{
		private String itsCodingSchemeDesignator;
		private String itsCodeValue;
		private String itsCodeMeaning;
		/**
		 * Holds the fourth table column, the view abbreviation the modifier goes with, such as CC
		 * or MLO, or 'any'; none of the lookups in this class consult it.
		 */
		private String fApplies;
		private String itsACRBiRadsEquivalent;
		
		/**
		 * Argument order matches the five columns of the 4015 tables.
		 */
		public SDMContextID4015(String codingSchemeDesignator, 
								String codeValue,
								String codeMeaning,
								String applies,
								String arcBI_RADSEquivalent)
		{
			itsCodingSchemeDesignator = codingSchemeDesignator;
			itsCodeValue = codeValue;
			itsCodeMeaning = codeMeaning;
			fApplies = applies;
			itsACRBiRadsEquivalent = arcBI_RADSEquivalent;
		}
		
		public String getCodingSchemeDesignator() {
			return itsCodingSchemeDesignator;
		}
		public String getCodeValue() {
			return itsCodeValue;
		}
		public String getCodeMeaning() {
			return itsCodeMeaning;
		}
		public String getApplies() {
			return fApplies;
		}
		public String getACRBiRadsEquivalent() {
			return itsACRBiRadsEquivalent;
		}
	}
	
	/**
	 * Adds nothing to its parent; it keeps the DCMR view map typed apart from the SDM one.
	 */
	public static class DCMRContextID4014 extends SDMContextID4014
	{
		public DCMRContextID4014(String codingSchemeDesignator, 
								String codeValue,
								String codeMeaning,
								String arcBI_RADSEquivalent)
		{
			super(codingSchemeDesignator, codeValue, codeMeaning, arcBI_RADSEquivalent);
		}
	}
	
	/**
	 * Adds nothing to its parent; it keeps the DCMR modifier map typed apart from the SDM one.
	 */
	public static class DCMRContextID4015 extends SDMContextID4015
	{
		public DCMRContextID4015(String codingSchemeDesignator, 
								String codeValue,
								String codeMeaning,
								String applies,
								String arcBI_RADSEquivalent)
		{
			super(codingSchemeDesignator, codeValue, codeMeaning, applies, arcBI_RADSEquivalent);
		}
	}
	
	private static MammoUtils itsInstance = new MammoUtils();

	/**
	 * Keyed by code value, not by scheme, and filled in the static block below; the lookups in
	 * this class only read these maps.
	 */
	static Map<String, SDMContextID4014> SDMCONTEXTID4014;
	static Map<String, SDMContextID4015> SDMCONTEXTID4015;
	/**
	 * The DCMR view table lists XCCL and XCCM under two schemes, but with different code values,
	 * so all 13 rows get distinct keys.
	 */
	static Map<String, DCMRContextID4014> DCMRCONTEXTID4014;
	static Map<String, DCMRContextID4015> DCMRCONTEXTID4015;

	/**
	 * Columns are scheme, code value, meaning and ACR BI-RADS abbreviation; the code value becomes
	 * the map key.
	 */
	private static final String[][] SDM_ContextID4014 = 
	{
    	{"SNM3","R-10224","medio-lateral","ML"},
    	{"SNM3","R-10226","medio-lateral oblique","MLO"},
    	{"SNM3","R-10228","latero-medial","LM"},
    	{"SNM3","R-10230","latero-medial oblique","LMO"},
    	{"SNM3","R-10242","cranio-caudal","CC"},
    	{"SNM3","R-10244","caudo-cranial (from below)","FB"},
    	{"SNM3","R-102D0","superolateral to inferomedial oblique","SIO"},
    	{"SNM3","R-102CF","exaggerated cranio-caudal","XCC"},
    	{"SNM3","Y-X1770","cranio-caudal exaggerated laterally","XCCL"},
    	{"SNM3","Y-X1771","cranio-caudal exaggerated medially","XCCM"}		
	};
	
	//	CID 4015 Mammography View Modifiers
    private static final String[][] SDM_ContextID4015 = 
	{
    	{"SNM3","R-102D2","Cleavage","CC","CV"},
    	{"SNM3","R-102D1","Axillary Tail","MLO","AT"},
    	{"SNM3","R-102D3","Rolled Lateral","any","RL"},
    	{"SNM3","R-102D4","Rolled Medial","any","RM"},
    	{"SNM3","R-102D5","Implant Displaced","any","ID"},
    	{"SNM3","R-102D6","Magnification","any","M"},
    	{"SNM3","R-102D7","Spot Compression","any","S"},
    	{"SNM3","R-102C2","Tangential","any","TAN"}
	};
    
	///Context ID 4014
	/// View for laterality (C0282) (and three dimensional view coding scheme (SNM3))
    private static final String[][] DCMR_ContextID4014 = 
	{
    	{"SNM3","R-10224","medio-lateral","ML"},
    	{"SNM3","R-10226","medio-lateral oblique","MLO"},
    	{"SNM3","R-10228","latero-medial","LM"},
    	{"SNM3","R-10230","latero-medial oblique","LMO"},
    	{"SNM3","R-10242","cranio-caudal","CC"},
    	{"SNM3","R-10244","caudo-cranial (from below)","FB"},
    	{"SNM3","R-102D0","superolateral to inferomedial oblique","SIO"},
    	{"SRT", "R-40AAA","inferomedial to superolateral oblique","ISO"},
    	{"SNM3","R-102CF","exaggerated cranio-caudal","XCC"},
    	{"SRT", "R-1024A","cranio-caudal exaggerated laterally","XCCL"},
    	{"SRT", "R-1024B","cranio-caudal exaggerated medially","XCCM"},
    	{"SNM3","Y-X1770","cranio-caudal exaggerated laterally","XCCL"},
    	{"SNM3","Y-X1771","cranio-caudal exaggerated medially","XCCM"}
	};
	
	///Context ID 4015
	//Characteristics Modifying a Mammographic View (SNM3,SPR,99PRV)
    private static final String[][] DCMR_ContextID4015 = 
	{
    	{"SNM3","R-102D2","Cleavage","CC","CV"},
    	{"SNM3","R-102D1","Axillary Tail","MLO","AT"},
    	{"SNM3","R-102D3","Rolled Lateral","any","RL"},
    	{"SNM3","R-102D4","Rolled Medial","any","RM"},
    	{"SRT","R-102CA","Rolled Inferior","any","RI"},
    	{"SRT","R-102C9","Rolled Superior","any","RS"},
    	{"SNM3","R-102D5","Implant Displaced","any","ID"},
    	{"SNM3","R-102D6","Magnification","any","M"},
    	{"SNM3","R-102D7","Spot Compression","any","S"},
    	{"SNM3","R-102C2","Tangential","any","TAN"},
    	{"SRT","R-40AB3","Nipple in profile","any","NP"},
    	{"SRT","P2-00161","Anterior compression","any","AC"},
    	{"SRT","R-40ABE","Infra-mammary fold","any","IMF"},
    	{"SRT","R-40AB2","Axillary tissue","any","AX"}
	};
	
    /**
     * Each table loads in its own try block, so an exception while building one map is printed and
     * leaves that map partly filled while the other three still load; each map is assigned before
     * its loop, so it is non-null even then.
     */
    static 
    {
    	try {
    		SDMCONTEXTID4014 = new HashMap<String, SDMContextID4014>();
    		for (int i=0, leni=SDM_ContextID4014.length; i<leni; i++) {
    			SDMContextID4014 s = new SDMContextID4014(SDM_ContextID4014[i][0], 
	    													SDM_ContextID4014[i][1], 
	    													SDM_ContextID4014[i][2], 
	    													SDM_ContextID4014[i][3]);
    			// A later row with the same code value would overwrite an earlier one; the current
    			// rows all have distinct code values.
    			SDMCONTEXTID4014.put(s.getCodeValue(), s);
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    	try {
    		SDMCONTEXTID4015 = new HashMap<String, SDMContextID4015>();
    		for (int i=0, leni=SDM_ContextID4015.length; i<leni; i++) {
    			SDMContextID4015 s = new SDMContextID4015(SDM_ContextID4015[i][0], 
	    													SDM_ContextID4015[i][1], 
	    													SDM_ContextID4015[i][2], 
	    													SDM_ContextID4015[i][3],
	    													SDM_ContextID4015[i][4]);
    			SDMCONTEXTID4015.put(s.getCodeValue(), s);
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    	try	{
			DCMRCONTEXTID4014 = new HashMap<String, DCMRContextID4014>();
			for (int i=0, leni=DCMR_ContextID4014.length; i<leni; i++) {
				DCMRContextID4014 s = new DCMRContextID4014(DCMR_ContextID4014[i][0], 
	    														DCMR_ContextID4014[i][1], 
	    														DCMR_ContextID4014[i][2], 
	    														DCMR_ContextID4014[i][3]);
				DCMRCONTEXTID4014.put(s.getCodeValue(), s);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try
		{
			DCMRCONTEXTID4015 = new HashMap<String, DCMRContextID4015>();
			for (int i=0, leni=DCMR_ContextID4015.length; i<leni; i++) {
				DCMRContextID4015 s = new DCMRContextID4015(DCMR_ContextID4015[i][0], 
	    														DCMR_ContextID4015[i][1], 
	    														DCMR_ContextID4015[i][2], 
	    														DCMR_ContextID4015[i][3],
	    														DCMR_ContextID4015[i][4]);
				DCMRCONTEXTID4015.put(s.getCodeValue(), s);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	
	/**
	 * Single-modifier form: cranio-caudal with Cleavage and MLO with Axillary Tail collapse into
	 * one abbreviation with [1] null, but only when both schemes are SNM3. Otherwise view and
	 * modifier map independently, e.g. SNM3 R-10242 with SNM3 R-102D6 gives {'CC','M'}, since this
	 * form never prefixes Magnification.
	 */
	public String[] getViewCodeACRBiRadsEquivalents(String mappingResource, String codingSchemeDesignator, String codeValue, String modifierCodingSchemeDesignator, String modifierCodeValue) {
		String ret[] = {null, null};
		if (	"SNM3".equals(codingSchemeDesignator) &&
				"SNM3".equals(modifierCodingSchemeDesignator) 		)
		{
			if (	"R-10242".equals(codeValue)	&&		// cranio-caudal
					"R-102D2".equals(modifierCodeValue)	)	 	// Cleavage	
			{						
				ret[0] = "CV";
				return ret;
			}
			if (    "R-10226".equals(codeValue)	&&		// medio-lateral oblique
					"R-102D1".equals(modifierCodeValue)		)	// Axillary Tail
			{ 									
				ret[0] = "AT";
				return ret;
			}
		}
		// When the modifier scheme and value are both null, the modifier lookup returns null and
		// [1] stays null.
		ret[0] = getViewCodeACRBiRadsEquivalent(mappingResource, codingSchemeDesignator, codeValue);
		ret[1] = getViewModifierCodeACRBiRadsEquivalent(mappingResource, modifierCodingSchemeDesignator, modifierCodeValue);
		return ret;
	}
	
	public String getViewCodeACRBiRadsEquivalent(String mappingResource, String codingSchemeDesignator, String codeValue) {
		// Returns null only when both inputs are null; a null code value with a scheme still
		// reaches the map, misses, and falls through to return that null code value.
		if (codingSchemeDesignator == null && codeValue == null)
			return null;

		// 'SDM' (case-sensitive) selects the SDM table and requires the row's scheme to equal the
		// given one; any other resource string, null included, uses the DCMR table.
		if ("SDM".equals(mappingResource)) {
		
			SDMContextID4014 s = SDMCONTEXTID4014.get(codeValue);
	
			if (	s != null &&
					s.getCodingSchemeDesignator().equals(codingSchemeDesignator))
			{
				return s.getACRBiRadsEquivalent();	
			}
		}
		else {
			DCMRContextID4014 s = DCMRCONTEXTID4014.get(codeValue);
			// This branch accepts SNM3 or SRT without comparing it to the row's own scheme, so SRT
			// with R-10242 still yields 'CC'.
			if (	s != null &&
					("SNM3".equals(codingSchemeDesignator) || "SRT".equals(codingSchemeDesignator)    ))
			{
				return s.getACRBiRadsEquivalent();	
			}
		}
		// An unmapped code value is returned as given, so callers may receive a raw code instead
		// of an abbreviation.
		return codeValue;
	}

	/**
	 * Mirrors getViewCodeACRBiRadsEquivalent over the modifier tables: same null rule, same
	 * SDM/DCMR choice, same raw-code fallback; e.g. DCMR with SRT R-102C9 gives 'RS'.
	 */
	public String getViewModifierCodeACRBiRadsEquivalent(String mappingResource, String codingSchemeDesignator, String codeValue) {
		if (codingSchemeDesignator == null && codeValue == null)
			return null;
		if ("SDM".equals(mappingResource)) {
			SDMContextID4015 s = SDMCONTEXTID4015.get(codeValue);
			if (s != null &&
				s.getCodingSchemeDesignator().equals(codingSchemeDesignator))
			{
				return s.getACRBiRadsEquivalent();	
			}
		}
		else {
			DCMRContextID4015 s = DCMRCONTEXTID4015.get(codeValue);
			if (	s != null &&
					("SNM3".equals(codingSchemeDesignator) || "SRT".equals(codingSchemeDesignator)		)	)
			{
				return s.getACRBiRadsEquivalent();	
			}
		}
		return codeValue;
	}
	
	/**
	 * Maps a view code and its modifiers to ACR BI-RADS equivalents.
	 * [0] is the view code; Magnification and Spot Compression modifiers are prefixed to it,
	 * while Cleavage, Axillary Tail and Tangential replace it.
	 * [1] is the sorted concatenation of the remaining modifiers.
	 */
	public String[] getViewCodeACRBiRadsEquivalents(String theMappingResource, 
													String theCodingSchemeDesignator, String theCodeValue,
													String[] theModifierCodingSchemeDesignator,
													String[] theModifierCodeValue) 
	{
		String ret[] = {null, null};
		
		ArrayList<String> aPrefixModifier = new ArrayList<String>();
		ArrayList<String> aSuffixModifier = new ArrayList<String>();

		// The view is mapped first so prefixes can be prepended later; an early return for CV, AT
		// or TAN replaces it.
		ret[0] = getViewCodeACRBiRadsEquivalent(theMappingResource, theCodingSchemeDesignator, theCodeValue);
		
		
		// Both modifier arrays must be non-null, and the value array at least as long as the
		// scheme array, since both are indexed up to the scheme array's length.
		for(int index = 0, aLength = theModifierCodingSchemeDesignator.length; aLength > index; index++) 
		{
			// Special cases apply only when the modifier's scheme equals the view's, both SNM3 or
			// both SRT; the first qualifying one in array order ends the method, dropping any
			// prefixes or suffixes gathered so far and leaving [1] null.
			if (	( "SNM3".equals(theCodingSchemeDesignator) && "SNM3".equals(theModifierCodingSchemeDesignator[index])) || 
					( "SRT".equals(theCodingSchemeDesignator) && "SRT".equals( theModifierCodingSchemeDesignator[index]))  )
			{
				if (	"R-10242".equals(theCodeValue)	&&		// cranio-caudal
						"R-102D2".equals(theModifierCodeValue[index])	)	 	// Cleavage	
	 			{						
	 				ret[0] = "CV";
	 				return ret;
	 			}
	 			if (    "R-10226".equals(theCodeValue)	&&		// medio-lateral oblique
	 					"R-102D1".equals(theModifierCodeValue[index])		)	// Axillary Tail
	 			{ 									
	 				ret[0] = "AT";
	 				return ret;
	 			}
	 			
	 			// Tangential overrides whatever the view is, e.g. CC with TAN returns {'TAN',
	 			// null}.
	 			if("R-102C2".equals(theModifierCodeValue[index]))						// Tangential
	 			{										
	 				ret[0] = "TAN";
	 				return ret;
	 			}
			}
			
			// The modifier is mapped with its own scheme, independently of the view's scheme.
			String aModifier = getViewModifierCodeACRBiRadsEquivalent(theMappingResource, 
																		theModifierCodingSchemeDesignator[index], 
																		theModifierCodeValue[index]);
																		
			// A modifier whose scheme differs from the view's is mapped but added to neither list,
			// so it does not appear in the result.
			if (	( "SNM3".equals(theCodingSchemeDesignator) && "SNM3".equals(theModifierCodingSchemeDesignator[index])) ||
					( "SRT".equals(theCodingSchemeDesignator) && "SRT".equals( theModifierCodingSchemeDesignator[index]))  )	
			{
				if(	"R-102D6".equals(theModifierCodeValue[index]) ||
					"R-102D7".equals(theModifierCodeValue[index])	)
					aPrefixModifier.add(aModifier);
				else 
					aSuffixModifier.add(aModifier);
			}
		}//for
		
		// Sorting makes the result independent of modifier order. Example: view MLO with Spot
		// Compression, Magnification and Rolled Lateral gives prefix 'MS', so [0] = 'MSMLO' and
		// [1] = 'RL'.
		if(aPrefixModifier.size() > 0)
		{
			Collections.sort(aPrefixModifier);
			
			String aPrefix = "";
			
			for(String aPrefItem : aPrefixModifier)
				aPrefix += aPrefItem;

			ret[0] = aPrefix + ret[0];
		}
		
		if(aSuffixModifier.size() > 0)
		{
			// Suffix items are likewise sorted and joined with no separator, e.g. RL and ID give
			// 'IDRL'; with no suffix modifiers [1] stays null.
			Collections.sort(aSuffixModifier);
			
			String aSuffix = "";
			
			for(String aSuffixItem : aSuffixModifier)
				aSuffix += aSuffixItem;

			ret[1] = aSuffix;
		}
		
		return ret;
	}
	
	/**
	 * theImageModel must be non-null, and its getViewCodeACRBI_RADSEquivalents() must return an
	 * array of at least two entries.
	 */
	public static String getMammoLateralityAndViewCodeACRBI_RADSEquivalents(Image theImageModel, int theFrameNumber)
	{
		String aLateralityAndViewCode = "";
		final String aLaterality	  = theImageModel.getLaterality(theFrameNumber);
		// A missing laterality is shown as the literal 'Laterality ?' rather than left out.
		final String dicomLaterality  = aLaterality == null ? "Laterality ?" : aLaterality;
		final String[] aViewCodeACRBI_RADSEquivalents = theImageModel.getViewCodeACRBI_RADSEquivalents();
		
		final String aViewCode 		  = aViewCodeACRBI_RADSEquivalents[0];
		final String aViewModifierCode= aViewCodeACRBI_RADSEquivalents[1];
		
		String dicomViewCodeValue 			= "";
		String dicomViewModifierCodeValue 	= "";  

		// The modifier is used only when a view code exists; with a null view both parts stay
		// empty and only the laterality is returned.
		if (aViewCode != null) 
		{
			dicomViewCodeValue = aViewCode;
			dicomViewModifierCodeValue = aViewModifierCode == null ? "" : aViewModifierCode;
		}
		
		// Laterality is dropped for TAN, and for CV only when it is B. Examples: R, CC, RL gives
		// 'RCCRL'; B with CV gives 'CV'; L with CV gives 'LCV'; L with TAN gives 'TAN'.
		if ((	!dicomViewCodeValue.equals("CV") 	|| !dicomLaterality.equals("B")	) 	&& 
					!dicomViewCodeValue.equals("TAN"))
	 	{
			aLateralityAndViewCode += dicomLaterality; 
		}
		
		aLateralityAndViewCode += dicomViewCodeValue;
		aLateralityAndViewCode += dicomViewModifierCodeValue;
		
		return aLateralityAndViewCode;
	}

	/**
	 * Returns the MG "defaultPriorPosition" preference, false if not set.
	 */
	public static boolean isDefaultPriorPositionSupport() {
	    return PreferenceManager.getInstance().getPreferenceForModalityAsBoolean("defaultPriorPosition", MG_MODALITY, false);
	}

	/**
	 * Returns true if theImageSet is for processing imageset, by:
     *    * ImageSet.getImageSetDescription() == "FOR PROCESSING IMAGES"
     * or 
     *    * All dicom instances inside ImageSet.getImageList() has SOP Class UID "1.2.840.10008.5.1.4.1.1.1.2.1" 
     *      i.e. Digital Mammography X-Ray Image Storage - 'For Processing'
	 * 
	 * @param theImageSet for testing
	 * @return true if theImageSet is 'For Processing' set
	 */
    public static boolean isForProcessingImageSet(ReadOnlyImageSet theImageSet)
    {
        if (theImageSet != null)
        {
            // A description equal to FOR_PROCESSING_IMAGES, case included, is enough on its own;
            // the images are then not inspected.
            String anImageSetDescription = theImageSet.getImageSetDescription();
            if (anImageSetDescription != null && anImageSetDescription.equals(FOR_PROCESSING_IMAGES))
            {
                itsLogger.debug("current imageset is a \"For Processing Images\"");
                return true;
            }

            List<Image> images = theImageSet.getImageList();

            // A null or empty image list gives false; otherwise one image that is not For
            // Processing, or a null entry, makes the whole set false.
            if (images != null && !images.isEmpty())
            {
                for (Image image: images)
                {
                    if (!isForProcessingInstance(image))
                    {
                        return false;
                    }
                }
                return true;
            }
        }
        else
        {
            itsLogger.debug("isForProcessingImageSet() : ImageSet is null");
        }

        return false;
    }

}
