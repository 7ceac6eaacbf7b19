/*
 * Gathers key object selection documents from a study's non-image series and turns them into key
 * image presentation states, each pairing a referenced image with an optional presentation state
 * (PR) instance. The constructor does all the work. It walks the non-image series and holds a
 * reference on each KO and PR series that passes the manufacturer checks. It parses each KO into
 * an IOD wrapper and picks the layout from the newest creator-flagged KO, following
 * identical-document references into other studies where needed. It then calls
 * buildKeyImagePresentations, which fills itsPresentations and the related-PR lookups and sorts by
 * sequence ID. Callers query the results afterwards, and dispose releases the held series and
 * clears the state.
 */
package com.torvodor.presentation;

import com.torvodor.renderer.presentation.ContentSequenceItem;
import com.torvodor.renderer.presentation.DocumentContentMacroAttributes;
import com.torvodor.renderer.presentation.DocumentRelationshipMacroAttributes;
import com.torvodor.renderer.presentation.HierarchicalSOPInstanceReference;
import com.torvodor.renderer.presentation.HierarchicalSeriesReference;
import com.torvodor.renderer.presentation.ImageReferencedSOPSequenceItem;
import com.torvodor.renderer.presentation.KeyImageObjectSelectionDocumentIOD;
import com.torvodor.renderer.presentation.KeyImagePresentationState;
import com.torvodor.renderer.presentation.ReferencedSOP;
import com.torvodor.renderer.presentation.SRDocumentContentModule;
import com.torvodor.study.model.DICOMInstance;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.KOSeries;
import com.torvodor.study.model.KeyObjectSelectionDocument;
import com.torvodor.study.model.PRSeries;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.util.ReferenceCounted;
import com.torvodor.util.SortableArrayList;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.StudyManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;

public class KOManager extends ReferenceCounted {

	private static final long serialVersionUID = 3415447302016459701L;
	/**
	 * A PR series is held only when its description equals this text exactly and its manufacturer
	 * also matches.
	 */
	private static final String PR_SERIES_DESC = "@KeyImage@ MergePACS Generated PR Series";
    private Study itsStudy;
	/**
	 * Series added here have had grabInstance called on them, and dispose calls freeInstance on
	 * each, so every entry must stay paired with exactly one grab.
	 */
	private final List<KOSeries> itsKOSeries = new ArrayList<KOSeries>();
	private final List<PRSeries> itsPRSeries = new ArrayList<PRSeries>();
	/**
	 * KO wrappers for which isCreatedByMergePacs returns true. buildKeyImagePresentations
	 * processes these before the external list, so their states come first before sorting.
	 */
	private List<KeyImageObjectSelectionDocumentIOD> itsKeyObjectIOD = new ArrayList<KeyImageObjectSelectionDocumentIOD>();
	private List<KeyImageObjectSelectionDocumentIOD> itsExternalKeyObjectIOD = new ArrayList<KeyImageObjectSelectionDocumentIOD>();

	/**
	 * A list, so the same UID can appear more than once, and isPRRelatedToKeyImage searches it
	 * linearly.
	 */
	private ArrayList<String> itsRelatedPRSOPInstanceUIDs = new ArrayList<String>();
	private HashSet<String> itsRelatedPRSeries = new HashSet<String>();
    private StudyManager itsStudyManager;
	private static Logger itsLogger = Logger.getLogger(KOManager.class);

	/**
	 * Set when any KO fails to parse. The catch sits inside the per-instance loop, so the
	 * remaining KO instances are still processed.
	 */
	boolean isFailedToParseKeyImages;

	/**
	 * Null until buildKeyImagePresentations runs at the end of the constructor.
	 */
	private ArrayList<KeyImagePresentationState> itsPresentations;
	

	private boolean hasKOWithMissingRelatedImages = false;
	/**
	 * Holds the layout model of the newest creator-flagged KO, or an empty string when there is
	 * none.
	 */
	private String itsLayoutInfo;

	
	public KOManager(StudyManager theStudyManager, Study theStudy) 
	{
		itsStudy = theStudy;
		itsStudyManager = theStudyManager;
		SortableArrayList<Series> aNonImageSeriesList = theStudy
				.getNonImageSeriesList();
		// Content date of the KO whose layout is currently chosen, among creator-flagged KOs only.
		Date aLatestKODateTime = null;
		setLayoutInfo("");
		for (Series aSeries : aNonImageSeriesList)
		{
			if (aSeries instanceof PRSeries)
			{
				PRSeries aPRSeries = (PRSeries) aSeries;
				if (isMergePacsPrSeries(aPRSeries))
				{
					aPRSeries.grabInstance();
					itsPRSeries.add(aPRSeries);
				}
			}
			else if (aSeries instanceof KOSeries)
			{
				KOSeries aKOSeries = (KOSeries) aSeries;
				// Only the manufacturer decides whether the series is held, but its KO instances
				// are parsed below either way.
				if (isMergePacsKoSeries(aKOSeries))
				{
				aKOSeries.grabInstance();
				itsKOSeries.add(aKOSeries);
				}
			
				SortableArrayList<DICOMInstance> aNonImageInstanceList = aKOSeries
						.getNonImageInstanceList();
				for (DICOMInstance aDicomInstance : aNonImageInstanceList)
				{
					if (aDicomInstance instanceof KeyObjectSelectionDocument) 
					{
						KeyObjectSelectionDocument aKeyObjectSelectionDocument = (KeyObjectSelectionDocument) aDicomInstance;
						try 
						{
							// The continue skips to the next instance inside the same series.
							// Instances with this state never become presentations.
							if( "TODELETE".equalsIgnoreCase(aKeyObjectSelectionDocument.getImageState()))
							{
								itsLogger.warn("Ignoring the KOs which are scheduled to delete "+aDicomInstance.getServerIndependentSOPInstanceUID());
								continue;

							}
							// Instances whose DICOM object is not loaded are skipped without
							// logging.
							if(aKeyObjectSelectionDocument.getDICOMObject() != null)
							{
								KeyImageObjectSelectionDocumentIOD aKeyImageObjectSelectionDocumentIOD = new KeyImageObjectSelectionDocumentIOD(
										aKeyObjectSelectionDocument);
								if(aKeyImageObjectSelectionDocumentIOD.isCreatedByMergePacs())
								{
									Date aContentDateTime = aKeyImageObjectSelectionDocumentIOD.getContentDateTime();
									// The first creator-flagged KO always sets the layout, even
									// with a null date, and later ones replace it only with a
									// strictly later non-null date. For example, dates 10:00,
									// 09:00 and 11:00 give the 10:00 layout, keep it, then switch
									// to 11:00. If the first date is null, the latest date stays
									// null and the next KO also takes this branch.
									if(aLatestKODateTime == null)
									{
										aLatestKODateTime = aContentDateTime;
										setLayoutInfo(aKeyImageObjectSelectionDocumentIOD.getLayoutModel());
									}
									else if(aContentDateTime != null && aContentDateTime.after(aLatestKODateTime))
									{
										setLayoutInfo(aKeyImageObjectSelectionDocumentIOD.getLayoutModel());
										aLatestKODateTime = aContentDateTime;
									}
								}
								
								// A KO carrying an identical documents sequence is never added
								// itself. When none of its evidence names this study, the
								// documents it points to are loaded and added instead. When its
								// evidence does name this study, nothing is added for it.
								boolean isRequestedProcedureSequenceRefersToSameStudy = false;
								if(aKeyImageObjectSelectionDocumentIOD.hasIdenticalDocumentsSequence())
								{
									List<HierarchicalSOPInstanceReference> aCurrentRequestedProcedureEvidenceSequence = aKeyImageObjectSelectionDocumentIOD.getCurrentRequestedProcedureEvidenceSequence(); 
									for( HierarchicalSOPInstanceReference aHierarchicalSOPInstanceReference : aCurrentRequestedProcedureEvidenceSequence)
									{
										String studyInstanceUID = aHierarchicalSOPInstanceReference.getStudyInstanceUID();
										if(studyInstanceUID.equalsIgnoreCase(itsStudy.getStudyInstanceUID()))
										{
											isRequestedProcedureSequenceRefersToSameStudy = true;
											break;
										}
									}
									if(!isRequestedProcedureSequenceRefersToSameStudy)
									{
										ArrayList<KeyObjectSelectionDocument> aPriorKOs = getDICOMInstancesBasedOnIdenticalDocumentSequence(aKeyImageObjectSelectionDocumentIOD);
										for(KeyObjectSelectionDocument aPriorKO:aPriorKOs)
										{
											// Parsing a prior KO can throw the parsing exception,
											// which the outer catch handles, so the remaining
											// prior KOs of this document are dropped.
											KeyImageObjectSelectionDocumentIOD aPriorKeyObjectDocumentIOD = new KeyImageObjectSelectionDocumentIOD(aPriorKO);
											// Ties each prior KO wrapper to the KO in this study
											// that referenced it.
											aPriorKeyObjectDocumentIOD.setLinkedKOInstance(aKeyObjectSelectionDocument);
											addKO(aPriorKeyObjectDocumentIOD);									
										}
									}
								}
								else
								{
									addKO(aKeyImageObjectSelectionDocumentIOD);
								}
							
							}
						} catch (KeyImageObjectSelectionDocumentIOD.KeyImageParsingException theException) {
							itsLogger.error("Error while parsing key image IOD ",theException);
							isFailedToParseKeyImages = true;
						}
					}
				}
			}
		}
		// Runs only after both IOD lists are complete, because it iterates over both.
		buildKeyImagePresentations();
	}

	
	/**
	 * Routes a wrapper by its creator check, which decides both its processing order and whether
	 * it can receive a text description.
	 */
	private void addKO(KeyImageObjectSelectionDocumentIOD aKeyImageObjectSelectionDocumentIOD)
	{
		if(aKeyImageObjectSelectionDocumentIOD.isCreatedByMergePacs())
		{
			itsKeyObjectIOD.add(aKeyImageObjectSelectionDocumentIOD);
		}
		else
		{
			itsExternalKeyObjectIOD.add(aKeyImageObjectSelectionDocumentIOD);
		}
	}
	
	/**
	 * True also for UIDs whose PR instance was never found, because findAndUpdatePRInstance
	 * records the UID before its lookup.
	 */
	public boolean isPRRelatedToKeyImage(String theSopInsUID) {
		return itsRelatedPRSOPInstanceUIDs.contains(theSopInsUID);
	}

	public boolean isPRSeriesRelatedToKeyImage(String theSeriesInsUID) {
		return itsRelatedPRSeries.contains(theSeriesInsUID);
	}

	/**
	 * Returns a read-only view over the live list, so a later dispose empties what the caller
	 * sees.
	 */
	public synchronized List<KeyImagePresentationState> getKeyImagePresentations() 
	{
		return Collections.unmodifiableList(itsPresentations);
	}
	
	public List<KOSeries> getKOSeries()
	{
		return Collections.unmodifiableList(itsKOSeries);
	}
	
	/**
	 * Matches on the manufacturer string alone.
	 */
	private boolean isMergePacsKoSeries(KOSeries koSeries)
	{
		return (koSeries != null && "TORVODOR-NSC".equals(koSeries.getManufacturer()));
	}

	public List<PRSeries> getPRSeries()
	{
		return Collections.unmodifiableList(itsPRSeries);
	}
	
	/**
	 * Requires both the manufacturer and the exact series description to match.
	 */
	private boolean isMergePacsPrSeries(PRSeries prSeries) 
	{
		return (prSeries != null && "TORVODOR-NSC".equals(prSeries.getManufacturer())
				&& PR_SERIES_DESC.equals(prSeries.getSeriesDescription()));
	}
	
	
	/**
	 * Builds the presentations in three steps per IOD, own documents first. It records the PR
	 * instances referenced in the evidence that exist in the KO's owning study. It then creates
	 * states from the content items and applies a text description to them. Finally it keeps only
	 * the states that resolved an image.
	 */
	private void buildKeyImagePresentations() 
	{
		itsPresentations = new ArrayList<KeyImagePresentationState>();
		
		ArrayList<KeyImageObjectSelectionDocumentIOD> aKOIODObjects = new ArrayList<KeyImageObjectSelectionDocumentIOD>();
		aKOIODObjects.addAll(itsKeyObjectIOD);
		aKOIODObjects.addAll(itsExternalKeyObjectIOD);

		for(KeyImageObjectSelectionDocumentIOD anIOD:aKOIODObjects)
		{
			KeyObjectSelectionDocument aKODicomInstance = anIOD.getDICOMInstance();
			// The study that owns the KO instance. For a prior KO this is the other study loaded
			// by getDICOMInstancesBasedOnIdenticalDocumentSequence, not itsStudy.
			Study aStudy = aKODicomInstance.getOwner().getOwner();

			List<HierarchicalSOPInstanceReference> aCurrentRequestedProcedureEvidenceSequence = anIOD.getCurrentRequestedProcedureEvidenceSequence();
			String aStudyUID = null;
			boolean hasLinkToPriorKeyImage = false;
			for(HierarchicalSOPInstanceReference aHierarchicalSOPInstanceReference:aCurrentRequestedProcedureEvidenceSequence)
			{
				aStudyUID = aHierarchicalSOPInstanceReference.getStudyInstanceUID();
				if(!StringUtils.isNullOrEmpty(aStudyUID))
				{
					// Evidence items naming a different study are skipped. Only those naming this
					// study are checked for PR references.
					hasLinkToPriorKeyImage = !aStudyUID.equalsIgnoreCase(itsStudy.getStudyInstanceUID());
					if(!hasLinkToPriorKeyImage )
					{
						List<HierarchicalSeriesReference> aHierarchicalSeriesReferenceVector = aHierarchicalSOPInstanceReference.getHierarchicalSeriesReference();
						for(HierarchicalSeriesReference aHierarchicalSeriesReference:aHierarchicalSeriesReferenceVector)
						{
							List<ReferencedSOP> aReferencedSOPInstances = aHierarchicalSeriesReference.getReferencedSOPInstances();
							String aSopClassUID = null;
							String aSopInstanceUID = null;
							String aSeriesInstanceUID = aHierarchicalSeriesReference.getSeriesInstanceUID();
							// Only the first referenced SOP of each series reference is examined.
							// An empty list leaves both UIDs null, which then fail the
							// presentation-class check.
							for(ReferencedSOP aReferencedSOP:aReferencedSOPInstances)
							{
								aSopClassUID = aReferencedSOP.getSOPClassUID();
								aSopInstanceUID = aReferencedSOP.getSOPInstanceUID();
								break;
							}
							Series aSeries = aStudy.getSeries(aSeriesInstanceUID);
							// The series is looked up in the KO's owning study, and the PR counts
							// only if that series actually holds the instance.
							if(StudyPresentationUtil.isPresentationSopClass(aSopClassUID) && aSeries != null)
							{
								DICOMInstance aNonImageInstance = aSeries.getNonImageInstance(aSopInstanceUID);
								if(aNonImageInstance != null)
								{
									itsRelatedPRSOPInstanceUIDs.add(aSopInstanceUID);
									itsRelatedPRSeries.add(aNonImageInstance.getOwner().getSeriesInstanceUID());
								}
							}
						}
					}
				}
			}
			ArrayList<KeyImagePresentationState> keyPSList = new ArrayList<KeyImagePresentationState>();
			SRDocumentContentModule anSRDocumentContentModule = anIOD.getSRDocumentContentModule();
			if (anSRDocumentContentModule != null) 
			{
				DocumentContentMacroAttributes aDocumentContentMacroAttributes = anSRDocumentContentModule
						.getDocumentContentMacroAttributes();
				if (aDocumentContentMacroAttributes != null) 
				{
					DocumentRelationshipMacroAttributes aDocumentRelationshipMacroAttributes = anSRDocumentContentModule
							.getDocumentRelationshipMacroAttributes();
					if (aDocumentRelationshipMacroAttributes != null) 
					{
						List<ContentSequenceItem> aContentSequenceItems = aDocumentRelationshipMacroAttributes
								.getContentSequenceItem();
						for (ContentSequenceItem aContentSequenceItem : aContentSequenceItems) 
						{
							List<KeyImagePresentationState> aNewKeyPS = createKeyImagePresentationState(anIOD,
									aContentSequenceItem, aStudy);
							if (aNewKeyPS != null) 
							{
								keyPSList.addAll(aNewKeyPS);
							}
						}
						// Only creator-flagged IODs get a description. It comes from the first
						// TEXT item and is set on every state of this IOD, including states
						// dropped below for lacking an image.
						if(anIOD.isCreatedByMergePacs())
						{
							for (ContentSequenceItem aContentSequenceItem : aContentSequenceItems)
							{
								if ("TEXT".equalsIgnoreCase(aContentSequenceItem.getValueType()) && anIOD.isCreatedByMergePacs()) 
								{
									for (KeyImagePresentationState aKeyPS : keyPSList) 
									{
										aKeyPS.setKeyImageDescription(aContentSequenceItem.getTextValueElement());
									}
									break;
								}
							}
						}
					}
				}
			}
			// States without a resolved image are dropped. The missing-image flag is raised only
			// for KOs without an identical documents sequence, so unresolved prior KOs do not
			// raise it.
			for(KeyImagePresentationState aKeyPS:keyPSList)
			{
				if(aKeyPS.getImage() != null)
				{
					itsPresentations.add(aKeyPS);
				}
				else 
				{
					if(!anIOD.hasIdenticalDocumentsSequence())
				    {
						itsLogger.warn("Some KO images has missing image ");
						setHasKOWithMissingRelatedImages(true);
				    }
				}
			}
		}
		// Sorting happens once, after states from all IODs are collected, so the result order is
		// by sequence ID rather than by document.
		sortPresentationBasedOnSequenceID(itsPresentations);
	}


	/**
	 * Returns null for any item that is not an IMAGE item with a CONTAINS relationship. Otherwise
	 * it returns one state per referenced SOP item, which may be an empty list. States are kept
	 * even when their image or PR was not found; those cases are only logged.
	 */
	private List<KeyImagePresentationState> createKeyImagePresentationState(
			KeyImageObjectSelectionDocumentIOD theIOD,
			ContentSequenceItem theContentSequenceItem, Study theStudy)
	{
		List<KeyImagePresentationState> keyPresentationStates = null;
		if ("IMAGE".equalsIgnoreCase(theContentSequenceItem.getValueType())
				&& "CONTAINS".equalsIgnoreCase(theContentSequenceItem
						.getRelationShipType())) 
		{
			keyPresentationStates = new ArrayList<KeyImagePresentationState>();
			KeyImagePresentationState aKeyImagePresentationState;
			List<ImageReferencedSOPSequenceItem> anImageReferencedSOPSequence = theContentSequenceItem
					.getImageReferencedSOPSequence();
			for (ImageReferencedSOPSequenceItem anImageReferencedSOPSequenceItem : anImageReferencedSOPSequence) 
			{
				aKeyImagePresentationState = new KeyImagePresentationState();
				aKeyImagePresentationState
						.setKeyImageObjectSelectionDocumentIOD(theIOD);

				List<ReferencedSOP> aReferencedSOPSequence = anImageReferencedSOPSequenceItem
						.getReferencedSOPSequence();
				// Resolves the PR first, then the image, both within the given study.
				findAndUpdatePRInstance(aKeyImagePresentationState,
						aReferencedSOPSequence, theStudy);

				findAndUpdateImageInstance(aKeyImagePresentationState,
						anImageReferencedSOPSequenceItem, theStudy);
				if (aKeyImagePresentationState.getImage() == null) 
				{
					StringBuilder aBuilder = new StringBuilder(
							"Failed to find images referenced in side the DICOM KO. The referenced images are ");
					aBuilder.append(anImageReferencedSOPSequenceItem
							.getSOPInstanceUID());
					itsLogger.warn(aBuilder.toString());
				}
				if (aKeyImagePresentationState.getPRInstance() == null) 
				{
					StringBuilder aBuilder = new StringBuilder(
							"Failed to find PR referecned in side the DICOM KO.");
					if (null != anImageReferencedSOPSequenceItem
							.getReferencedSOPSequence()
							&& anImageReferencedSOPSequenceItem
									.getReferencedSOPSequence().size() > 0) 
					{
						aBuilder.append("The referenced PR instances are");
						for (ReferencedSOP aReferencedSOP : anImageReferencedSOPSequenceItem
								.getReferencedSOPSequence()) 
						{
							aBuilder.append(aReferencedSOP.getSOPInstanceUID());
							aBuilder.append(",");
						}
					}
					itsLogger.warn(aBuilder.toString());
				}
				keyPresentationStates.add(aKeyImagePresentationState);
			}
		}
		return keyPresentationStates;
	}
	
	/**
	 * Collections.sort is stable, so states with equal sequence IDs keep their build order. A pair
	 * with a null entry compares as equal.
	 */
	private void sortPresentationBasedOnSequenceID(
			ArrayList<KeyImagePresentationState> presentations) 
	{
		
		Collections.sort(presentations, new Comparator<KeyImagePresentationState>()
		{
			@Override
			public int compare(KeyImagePresentationState keyImagePS1, KeyImagePresentationState keyImagePS2) 
			{
				int aReturnValue = 0;
				if(keyImagePS1 != null && keyImagePS2 != null)
				{
					aReturnValue = keyImagePS1.compareBasedOnSequenceID(keyImagePS2);
				}
				return aReturnValue;
			}
		});
		
	}



	/**
	 * Loads each study named in the identical documents sequence and blocks until its non-image
	 * files are loaded, so the constructor waits on these loads. It collects only KO instances
	 * found in KO series. Any exception for one document is logged and the loop moves to the next,
	 * keeping the KOs already collected.
	 */
	private ArrayList<KeyObjectSelectionDocument> getDICOMInstancesBasedOnIdenticalDocumentSequence(
			KeyImageObjectSelectionDocumentIOD theIOD)
	{
		ArrayList<KeyObjectSelectionDocument> aPriorKOList = new ArrayList<KeyObjectSelectionDocument>();
		List<HierarchicalSOPInstanceReference> aIdenticalDocumentsSequence = theIOD.getIdenticalDocumentsSequence();
		for ( HierarchicalSOPInstanceReference identicalDocument : aIdenticalDocumentsSequence)
		{
			String aStudyInstanceUID = identicalDocument.getStudyInstanceUID();
			try
			{
				if(!StringUtils.isNullOrEmpty(aStudyInstanceUID))
				{
					itsLogger.info("Key image has referenced to another key image which is present in the study. Loading study "+aStudyInstanceUID);
					// Loads the study only if needed, then its image sets. The wait that follows
					// ensures the KO series and instances exist before they are looked up.
					Study aStudy = itsStudyManager.getStudyLoadIfNeeded(aStudyInstanceUID);
					itsStudyManager.loadImageSets(aStudyInstanceUID);	
					itsLogger.info("Study loading completed and wating for non image loading. Study UID:  "+aStudyInstanceUID);
					itsStudyManager.waitForNonImageFileLoadingCompleted(aStudyInstanceUID);
					itsLogger.info("Completed non image loading. Study UID:  "+aStudyInstanceUID);

					List<HierarchicalSeriesReference> aHierarchicalSeriesReference = identicalDocument.getHierarchicalSeriesReference();
					for(HierarchicalSeriesReference aHierarchicalSeriesReferenceItem:aHierarchicalSeriesReference)
					{
						String aSeriesInstanceUID = aHierarchicalSeriesReferenceItem.getSeriesInstanceUID();
						if (!StringUtils.isNullOrEmpty(aSeriesInstanceUID)) 
						{
							Series aSeries = aStudy.getSeries(aSeriesInstanceUID);
							if(aSeries instanceof KOSeries)
							{
								List<ReferencedSOP> aReferencedSOPInstances = aHierarchicalSeriesReferenceItem.getReferencedSOPInstances();
								for(ReferencedSOP aReferencedSOP:aReferencedSOPInstances)
								{
									String aSopInstanceUID = aReferencedSOP.getSOPInstanceUID();
									DICOMInstance aNonImageInstance = aSeries.getNonImageInstance(aSopInstanceUID);
									if(aNonImageInstance instanceof KeyObjectSelectionDocument)
									{
										aPriorKOList.add((KeyObjectSelectionDocument) aNonImageInstance);
									}
								}
							}
						}
					}
				}
			}
			catch (Exception theException) 
			{
				itsLogger.error("Failed to load the study :" +aStudyInstanceUID);
			}
		}
		return aPriorKOList;
	}

	/**
	 * Searches the study's series list for the referenced SOP instance UID. The first series
	 * holding it supplies the image, and the frame numbers are copied from the reference as given.
	 * If the state already has an image, only the frame numbers are replaced.
	 */
	private void findAndUpdateImageInstance(
			KeyImagePresentationState aKeyImagePresentationState,
			ImageReferencedSOPSequenceItem anImageReferencedSOPSequenceItem,
			Study theStudy) 
	{

		int[] aFrameNumbers = anImageReferencedSOPSequenceItem
				.getFrameNumbers();
		String aSopInstanceUID = anImageReferencedSOPSequenceItem
				.getSOPInstanceUID();

		SortableArrayList<Series> anImageSeriesList = theStudy.getSeriesList();
		for (Series aSeries : anImageSeriesList) 
		{
			Image anImageFromSeries = aSeries.getImage(aSopInstanceUID);
			if (anImageFromSeries == null) 
			{
				continue;
			} 
			else 
			{
				Image anImageFromKeyImage = aKeyImagePresentationState.getImage();
				if (anImageFromKeyImage != null) 
				{
					assert anImageFromKeyImage
							.getServerIndependentSOPInstanceUID()
							.equalsIgnoreCase(aSopInstanceUID);
					aKeyImagePresentationState.setFrameNumbers(aFrameNumbers);
				} 
				else 
				{
					aKeyImagePresentationState.setImage(anImageFromSeries);
					aKeyImagePresentationState.setFrameNumbers(aFrameNumbers);
				}
				break;
			}
		}

	}

	/**
	 * Considers only the first referenced SOP. If its class is a presentation class, its UID is
	 * recorded, and the first PR series in the study holding that instance supplies the state's
	 * PR. A fresh state has no PR yet, so its series is not added to itsRelatedPRSeries here. The
	 * UID can be recorded twice in one call.
	 */
	private void findAndUpdatePRInstance(
			KeyImagePresentationState theKeyImagePresentationState,
			List<ReferencedSOP> theReferencedSOPSequence, Study theStudy)
	{
		for (ReferencedSOP aReferencedSOP : theReferencedSOPSequence)
		{
			String aPRSopClassUID = aReferencedSOP.getSOPClassUID();
			String aPRSopInsUID = aReferencedSOP.getSOPInstanceUID();
			if (StudyPresentationUtil.isPresentationSopClass(aPRSopClassUID)) 
			{
				itsRelatedPRSOPInstanceUIDs.add(aPRSopInsUID);
				DICOMInstance aPrInstance = theKeyImagePresentationState.getPRInstance();
				if (aPrInstance != null) 
				{
					itsRelatedPRSeries.add(aPrInstance.getOwner().getSeriesInstanceUID());
				}
				// When the state already holds this same PR, the lookup is skipped.
				if (aPrInstance != null && aPrInstance.getSOPInstanceUID().equalsIgnoreCase(aPRSopInsUID)) 
				{
					itsLogger.debug("PR Instance is already updated");
				}
				else 
				{
					SortableArrayList<Series> aNonImageSeriesList = theStudy.getNonImageSeriesList();
					for (Series aSeries : aNonImageSeriesList) 
					{
						if (aSeries instanceof PRSeries) 
						{
							DICOMInstance aNonImageInstance = aSeries.getNonImageInstance(aPRSopInsUID);
							if (aNonImageInstance != null) 
							{
								DICOMInstance aPRInstance = theKeyImagePresentationState
										.getPRInstance();
								if (aPRInstance != null)
								{
									assert aPRInstance
											.getServerIndependentSOPInstanceUID() == aNonImageInstance
											.getSOPInstanceUID();
								} 
								else 
								{
									theKeyImagePresentationState.setPRInstance(aNonImageInstance);
								}

								if (StudyPresentationUtil
										.isPresentationSopClass(aPRSopClassUID)) 
								{
									itsRelatedPRSOPInstanceUIDs.add(aPRSopInsUID);
								}
								break;
							}
						}
					}
				}
			}
			// Only the first referenced SOP is considered
			break;
		}

	}

	
	public boolean hasKOMissingRelatedImages() {
		return hasKOWithMissingRelatedImages;
	}

	private void setHasKOWithMissingRelatedImages(
			boolean hasKOWithMissingRelatedImages) {
		this.hasKOWithMissingRelatedImages = hasKOWithMissingRelatedImages;
	}


	/**
	 * Frees each held series once, matching the grab in the constructor. It sets the IOD lists to
	 * null, so a second call would fail on them and dispose must be called only once.
	 */
	public void dispose()
	{
		for(KOSeries koSeries : itsKOSeries)
		{
			koSeries.freeInstance();
		}
		itsKOSeries.clear();

		for(PRSeries prSeries : itsPRSeries)
		{
			prSeries.freeInstance();
		}
		itsPRSeries.clear();
		
		itsExternalKeyObjectIOD.clear();
		itsExternalKeyObjectIOD = null;

		itsKeyObjectIOD.clear();
		itsKeyObjectIOD = null;
		itsStudy = null;
		itsStudyManager = null;
		itsRelatedPRSeries.clear();
		itsRelatedPRSOPInstanceUIDs.clear();
		if(itsPresentations != null)
			itsPresentations.clear();
	}


	/**
	 * Set in the constructor from the newest creator-flagged KO, or an empty string when there is
	 * none.
	 */
	public String getLayoutInfo() {
		return itsLayoutInfo;
	}


	/**
	 * Overwrites whatever the constructor chose. The value is not checked.
	 */
	public void setLayoutInfo(String layoutInfo) {
		itsLayoutInfo = layoutInfo;
	}

	
}
