/*
 * Keeps the presentation steps of one study in a map keyed by PR series instance UID, and loads,
 * saves, rolls back and deletes them. The constructor gathers PR series from the study model or a
 * local PR directory and sorts them by order. It sets aside a default QC presentation, and the
 * first step whose DICOM object carries step-info XML becomes the master. The names, descriptions
 * and orders listed in that XML are copied onto the matching steps, and unlisted leftovers become
 * foreign presentations. saveStudyPresentation runs saveStudyPresentationSteps, which rewrites the
 * master with getStepInfoXMLBlob and sends the files to the server, while loadLatestAnnotations
 * restores the master into a StudyIPS or falls back to converted V5.5 XML. The fields
 * itsMasterPRSeries, isMasterSavedToServer, isStepChanged and canSaveSP tie these paths together.
 */
package com.torvodor.presentation;

import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.dicomproxy.DICOMProxyException;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.presentation.StudyPresentationStep.StudyPresentationstateManagementException;
import com.torvodor.presentation.xml.XMLObject;
import com.torvodor.presentation.xml.XMLPrintStream;
import com.torvodor.presentation.xml.XMLUtility;
import com.torvodor.renderer.TorvodorNativeRenderer;
import com.torvodor.renderer.RendererException;
import com.torvodor.renderer.RendererFatalException;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.renderer.presentation.PresentationStateIOD;
import com.torvodor.study.model.DICOMInstance;
import com.torvodor.study.model.PRSeries;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.util.SortableArrayList;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.image.TextGlassPane;
import com.torvodor.viewer.remote.client.TorvodorEventServiceClient;
import com.torvodor.viewer.remote.client.ConversionV5ToV6ServiceClient;
import com.torvodor.viewer.remote.client.StudySummary;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.util.AnnotationUtils;
import com.torvodor.viewer.util.StudyLocator;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.torvodor.viewer.xml.ParseXML;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * This class represents the study presentation.
 * 
 */
public class StudyPresentationSteps extends HashMap<String, StudyPresentationStep>
{

	private static final long serialVersionUID = 1L;

	private static Logger itsLogger = Logger.getLogger(StudyPresentationSteps.class);

	/** Save File to the server. */
	private static final boolean SAVE_TO_SERVER = "true".equalsIgnoreCase(System.getProperty(
			"com.torvodor.presentation.StudyPresentationSteps.SAVE_TO_SERVER", "true"));

	/** Delete the Presentation State attributes after it is saved to server */
	private static final boolean DELETE_PR_AFTER_SAVE = false;

	/** Custom Comparator used to compare StudyPresentationStep objects */
	private static final StudyPresentationStep.StudyPresentationStepComparator itsStepComparator = new StudyPresentationStep.StudyPresentationStepComparator();

	/**
	 * Source of study locators, StudyIPS objects, the key-object manager and annotation flags; the
	 * constructor dereferences it whenever a study is given, while the save and flag helpers guard
	 * against null.
	 */
	private StudyManager itsStudyManager;

	/**
	 * Set only when the constructor gets a non-null study; otherwise it stays null and every
	 * lookup through the study manager uses a null key.
	 */
	private String itsStudyInstanceUID;

	/**
	 * The PR series that carries the step-info XML for the whole study;
	 * saveStudyPresentationToFileSystem replaces it on every save and freeInstance frees it only
	 * when its owner study no longer lists it.
	 */
	private PRSeries itsMasterPRSeries;

	/** Represents default (QC) Presentation state */
	private PRSeries itsDefaultQCStep;

	/**
	 * Records whether the default QC PR is on the server. Only then is the old QC PR deleted
	 * on the server before a new one is saved.
	 */
	private boolean itsQCPRLoadedFromServer;

	/** If the PR series attributes of the master step belong to server or temporary file */
	boolean isMasterSavedToServer = false;

	/**
	 * Compared against the lower-cased server URL with startsWith, so both "http" and "https" URLs
	 * pass the check in loadLatestAnnotationsFromPSIOD.
	 */
	private static final String HTTP_STRING = "http";

	/** flag to track the server interaction for the file */
	public static boolean TRACK_SERVER_INTERACTION = false;

	/**
	 * Set by add, remove and deleteStudyPresentation, cleared only after a successful
	 * saveStudyPresentation; one of the three inputs to isStudyPresentationStepsChanged.
	 */
	private boolean isStepChanged = false;

	/**
	 * Gate for saveStudyPresentation; becomes true only for non-local studies when steps are read
	 * from the server, and is then narrowed by whether every step listed in the master XML was
	 * found.
	 */
	private boolean canSaveSP = false;

	/** Foreign presentations list. */
	private final Map<String, PRSeries> itsForeignPresentations = new HashMap<String, PRSeries>();

	/**
	 * Constructor
	 */
	public StudyPresentationSteps(StudyManager theStudyManager, Study theStudy)
	{
		// Initial capacity of 5 for the backing HashMap; the map still grows as steps are added.
		super(5);
		itsStudyManager = theStudyManager;
		// With a null study the object stays empty, with a null study UID, no master and no
		// foreign presentations.
		if (theStudy != null)
		{
			itsStudyInstanceUID = theStudy.getStudyInstanceUID();
			// A file-URL locator marks a local study: its PRs are still loaded, but canSaveSP is
			// never set, so saveStudyPresentation refuses to save it.
			boolean isLocalStudy = itsStudyManager.getStudyLocator(itsStudyInstanceUID)
					.isFileURL();
			// Steps are only read when the study has a state value or is local; otherwise the map
			// stays empty.
			if (theStudy.getTorvodorState() != null || isLocalStudy)
			{
				HashMap<String, StudyPresentationStep> aStudyPresentationStepMap = null;
				// SAVE_TO_SERVER comes from a system property that defaults to "true"; when it is
				// false the steps are read from subdirectories of the local PR directory instead.
				if (SAVE_TO_SERVER)
				{
					// Get the Study presentation steps from server
					aStudyPresentationStepMap = getAvailablePRSeriesFromServer(theStudy);
					if (!isLocalStudy)
					{
						canSaveSP = true;
					}
				}
				else
				{
					try
					{
						aStudyPresentationStepMap = getAvailablePRFromFileSystem(theStudy,
								StudyPresentationUtil.getPRDirectory(theStudy.getStudyInstanceUID()));
					}
					catch (FileNotFoundException theException)
					{
						// A missing PR directory leaves aStudyPresentationStepMap null, so the
						// whole population block below is skipped.
						itsLogger.info("Unable to initialize the study presentation ", theException);
					}
					catch (StudyPresentationStep.StudyPresentationstateManagementException theException)
					{
						itsLogger.info("Unable to initialize the study presentation ", theException);
					}
				}

				// The map read here is only a working pool; steps enter this object's own map only
				// when the master XML lists them.
				if (aStudyPresentationStepMap != null)
				{

					ArrayList<StudyPresentationStep> aListOfSP = new ArrayList<StudyPresentationStep>(
							aStudyPresentationStepMap.values());
					// Sort the list
					Collections.sort(aListOfSP, itsStepComparator);
					StudyPresentationStepsInfo aStudyPresentationStepsInfo = null;
					StudyPresentationStep aMasterStep = null;

					for (StudyPresentationStep aStep : aListOfSP)
					{
						if (aStep != null)
						{
							PRSeries aPrSeries = aStep.getPRSeries();
							if (aPrSeries != null)
							{
								// Retrieve default QC FP
								if (isDefaultQCPresentation(aStep.getPRSeries())
										&& !aStep.hasViewerLayoutInfoPresent())
								{
									itsDefaultQCStep = aPrSeries;
									itsQCPRLoadedFromServer = aStep.isLoadedFromServer();
									continue;
								}
								DICOMDataObjectProxy aDDO = aPrSeries.getDICOMObject();
								if (aDDO != null)
								{
									try
									{
										// Reads the step-info XML text attached to the PR's DICOM
										// object; null or empty text means the step cannot be the
										// master.
										String aStudyPresentationStepInfo = getStudyPresentationStepInfo(aDDO);
										// Only the first step in order with non-empty info becomes
										// master; later steps carrying info are not parsed.
										if (aStudyPresentationStepInfo != null
												&& aStudyPresentationStepInfo.length() > 0
												&& aMasterStep == null)
										{
											// The constructor throws when the XML cannot be
											// parsed; the catch below logs it, aMasterStep stays
											// null, and the next step may still become master.
											aStudyPresentationStepsInfo = new StudyPresentationStepsInfo(
													new ByteArrayInputStream(
															aStudyPresentationStepInfo.getBytes()));
											if (aStudyPresentationStepInfo != null)
											{
												aMasterStep = aStep;
											}
										}

									}
									catch (Exception theException)
									{
										itsLogger
												.error(
														"Exception occured while retrieving study presentation step info",
														theException);
									}

								}
							}
						}
					}

					// Without parsed step info no step is put into this map, so every surviving
					// series ends up among the foreign presentations.
					if (aStudyPresentationStepsInfo != null)
					{
						List<StudyPresentationStep.StudyPresentationStepInfo> aList = aStudyPresentationStepsInfo
								.getStudyPresentationStepInfoList();
						for (StudyPresentationStep.StudyPresentationStepInfo aStudyPresentationStepInfo : aList)
						{
							// Step entries are matched to the pool by series instance UID, which
							// is the key the pool uses for each step's PR series.
							String aSeriesInstanceUID = aStudyPresentationStepInfo
									.getSeriesInstanceUID();
							if (aSeriesInstanceUID != null)
							{
								// A UID listed in the XML but missing from the pool is only warned
								// about; it later makes canSaveSP false.
								StudyPresentationStep aStudyPresentationStep = aStudyPresentationStepMap
										.get(aSeriesInstanceUID);
								if (aStudyPresentationStep != null)
								{
									aStudyPresentationStep.setName(aStudyPresentationStepInfo
											.getName());
									aStudyPresentationStep.setDescription(aStudyPresentationStepInfo
											.getDescription());
									// The original order and description are set to the same
									// values as the current ones, so rollbackChanges returns to
									// exactly what the XML held.
									aStudyPresentationStep
											.setOriginalStepDescription(aStudyPresentationStepInfo
													.getDescription());
									aStudyPresentationStep.setOrder(aStudyPresentationStepInfo
											.getOrder());
									aStudyPresentationStep
											.setOriginalOrder(aStudyPresentationStepInfo.getOrder());
									// Put back in the map..
									put(aSeriesInstanceUID, aStudyPresentationStep);
									// Steps read from local files are not yet part of the study
									// model, so their PR series is added to the study here.
									if (!aStudyPresentationStep.isLoadedFromServer())
									{
										theStudy
												.addSeries(aStudyPresentationStep.getPRSeries());
									}

									// Removing the matched step from the working list keeps it out
									// of the foreign presentations built below.
									aListOfSP.remove(aStudyPresentationStep);
								}
								else
								{
									itsLogger.warn("Missing the step for series instance UID "
											+ aSeriesInstanceUID);
								}
							}
							else
							{
								itsLogger.warn("Step has a null series instance UID.");
							}
						}

						if (!isLocalStudy)
						{
							// Saving is allowed only if each listed entry produced a distinct map
							// entry; for example, 3 listed UIDs with 2 found give size() 2, so
							// canSaveSP becomes false, while an empty list and an empty map give
							// true.
							canSaveSP = aList.size() == size();
						}
					}
					else
					{
						itsLogger
								.info("Could not find study presentation step information attached to any PRs.");
					}

					if (aMasterStep != null)
					{
						// The master's PR series is kept while its step wrapper is freed below;
						// the master is never an entry of this map.
						itsMasterPRSeries = aMasterStep.getPRSeries();
						// Decides later whether the old master is deleted on the server or from
						// the local directory before a new one is written.
						isMasterSavedToServer = aMasterStep.isLoadedFromServer();
						// A master read from local files is added to the study so it is visible as
						// a series.
						if (!isMasterSavedToServer)
						{
							theStudy.addSeries(itsMasterPRSeries);
						}
						aListOfSP.remove(aMasterStep);
						aMasterStep.freeInstance();
					}

					// verify if there is anyother PR series which not added to study presentation
					// step....
					Iterator<StudyPresentationStep> anIterator = aListOfSP.iterator();
					while (anIterator.hasNext())
					{
						StudyPresentationStep aStep = anIterator.next();
						if (aStep == null)
						{
							itsLogger.info("Found a null step, removing.");
							anIterator.remove();
						}
						else
						{
							PRSeries aSeries = aStep.getPRSeries();
							if (aSeries != null && "TORVODOR-NSC".equals(aSeries.getManufacturer()))
							{
								anIterator.remove();
								// The ignored step is freed here; the check below only logs
								// whether its series is also missing from the study.
								aStep.freeInstance();
								itsLogger.info("Ignoring presentation state step with uid "
										+ aStep.getPRSeriesInstanceUID()
										+ " as it is not associated with Study Presentation.");
								if (theStudy.getSeries(aSeries.getSeriesInstanceUID()) == null)
								{
									itsLogger
											.info("Presentation state step with uid "
													+ aStep.getPRSeriesInstanceUID()
													+ " is not even part of the study.");
								}
							}
						}
					}

					// Add the foreign presentation with <series instance uid, PRSeries> pair.
					for (StudyPresentationStep aStep : aListOfSP)
					{
						PRSeries aSeries = aStep.getPRSeries();
						if (aSeries != null)
						{
							itsForeignPresentations.put(aSeries.getSeriesInstanceUID(), aSeries);
						}
						aStep.freeInstance();
					}
				}
			}
		}
	}

	/**
	 * Recognises the default QC presentation by a case-insensitive match of the series
	 * description; a null series is never a QC presentation.
	 */
	public boolean isDefaultQCPresentation(PRSeries aPrSeries)
	{
		return (aPrSeries != null) && "Default(QC)".equalsIgnoreCase(aPrSeries.getSeriesDescription());
	}

	/**
	 * Looks the step-info XML up in a private attribute first and falls back to a standard
	 * group/element pair when that is null or empty; a null object or a proxy exception gives
	 * null.
	 */
	private String getStudyPresentationStepInfo(DICOMDataObjectProxy theDDO)
	{
		try
		{
			if (theDDO == null)
			{
				return null;
			}
			String aStudyPresentationStepInfo = theDDO.getPrivateString("TORVODOR0", 0x53);
			if (StringUtils.isNullOrEmpty(aStudyPresentationStepInfo))
			{
				aStudyPresentationStepInfo = theDDO.getString(0x23, 0x1053);
			}
			return aStudyPresentationStepInfo;
		}
		catch (DICOMProxyException theException)
		{
			itsLogger.error("Error while retriving presentation step info from dicom object ",
					theException);
		}
		return null;
	}

	/**
	 * Releases all steps and the master through freeInstance; the object is empty afterwards.
	 */
	public void dispose()
	{
		freeInstance();
	}

	/**
	 * Works on the sorted snapshot from getStudyPresentationSteps, so removing steps inside the
	 * loop does not disturb iteration over the map.
	 */
	public void commitChangesToServer() throws StudyPresentationstateManagementException
	{
		synchronized (this)
		{
			for (StudyPresentationStep aStep : getStudyPresentationSteps())
			{
				// freeze latest step order...
				aStep.setOriginalOrder(aStep.getOrder());
				aStep.setOriginalStepDescription(aStep.getDescription());

				// remove(StudyPresentationStep) also deletes the step on the server and frees it;
				// an exception from saveBlobToServer stops the loop, leaving earlier steps already
				// committed.
				if (aStep.isDeleted())
				{
					// from steps delete it...
					remove(aStep);
				}
				else if (aStep.isNew())
				{
					// upload new step to server
					aStep.saveBlobToServer();
				}
			}
		}
	}

	/**
	 * Undoes uncommitted edits: order and description return to their originals, deleted server
	 * steps are undeleted, and new local steps are dropped.
	 */
	public void rollbackChanges()
	{
		synchronized (this)
		{
			for (StudyPresentationStep aStep : getStudyPresentationSteps())
			{
				aStep.rollBackStepOrder();
				aStep.rollBackStepDescription();
				if (aStep.isDeleted() && aStep.isLoadedFromServer())
				{
					aStep.setDeleted(false); // undelete step
				}
				if (aStep.isNew() && !aStep.isLoadedFromServer())
				{
					// Calls HashMap.remove by key instead of remove(StudyPresentationStep), so a
					// step that never reached the server is not deleted there, only unmapped and
					// freed.
					super.remove(aStep.getPRSeriesInstanceUID()); // this will remove step from org
																	// super hashmap...
					aStep.freeInstance(); // Free new step object
				}
			}
		}
	}

	/**
	 * Add the PR series to the study presentationstep
	 * 
	 * @param theStep
	 */
	public void add(StudyPresentationStep theStep)
	{
		// Null steps and steps without a PR series UID are ignored; a step with an existing UID
		// replaces the mapped one and the change flag is still set.
		if (theStep != null && theStep.getPRSeriesInstanceUID() != null)
		{
			put(theStep.getPRSeriesInstanceUID(), theStep);
			isStepChanged = true;
		}
	}

	/**
	 * Removes the step from the map, deletes it and frees it.
	 * 
	 * @param theStep
	 *            the step to remove
	 * @return boolean True if step was removed
	 */
	public boolean remove(StudyPresentationStep theStep)
	{
		// Overloads HashMap.remove with a step parameter; calls passing a StudyPresentationStep
		// resolve here rather than to remove(Object).
		if (theStep != null)
		{
			String aSeriesInstanceUID = theStep.getPRSeriesInstanceUID();

			// Only a step that is actually mapped under its UID is deleted; an unknown or null
			// step returns false with no server call.
			StudyPresentationStep aStepToRemove = super.remove(aSeriesInstanceUID);
			if (aStepToRemove != null)
			{
				// set step deleted marked
				isStepChanged = true;
				// Deletion on the server happens before the local wrapper is freed, because
				// deleteStep still reads the step.
				StudyPresentationUtil.deleteStep(aStepToRemove, itsStudyManager); // This will delete
																					// the step from
																					// server.

				aStepToRemove.freeInstance(); // This will not delete study presentationstep on
												// server
				return true;
			}
		}

		return false;

	}

	/**
	 * Plain delegation to HashMap.put; unlike add it neither checks for null nor sets the change
	 * flag.
	 */
	public StudyPresentationStep put(String theKey, StudyPresentationStep theValue)
	{
		return super.put(theKey, theValue);
	}

	/**
	 * Returns the lowest-ordered step by way of the sorted snapshot, or null when there are no
	 * steps.
	 */
	public StudyPresentationStep getDefaultStudyPresentationStep()
	{
		StudyPresentationStep aStep = null;
		ArrayList<StudyPresentationStep> aStudyPresentationSteps = getStudyPresentationSteps();

		if (aStudyPresentationSteps.size() >= 1)
		{
			aStep = aStudyPresentationSteps.get(0);
		}
		return aStep;
	}

	/**
	 * Frees every step and clears the map; the master is then freed only if no owner study still
	 * lists its series, so a series in use by the study is left alone.
	 */
	public void freeInstance()
	{
		Collection<StudyPresentationStep> aValues = values();
		Iterator<StudyPresentationStep> anIterator = aValues.iterator();
		while (anIterator.hasNext())
		{
			StudyPresentationStep aStudyPresentationStep = anIterator.next();
			aStudyPresentationStep.freeInstance();
		}
		clear();

		if (itsMasterPRSeries != null)
		{
			// When the static tracking flag is on, the image and series trackers for the master's
			// study are dumped before it is released.
			if (TRACK_SERVER_INTERACTION)
			{
				StudyPresentationUtil.dumpImageTracker(itsMasterPRSeries.getStudyInstanceUID());
				StudyPresentationUtil.dumpSeriesTracker(itsMasterPRSeries.getStudyInstanceUID());
			}
			Study aOwner = itsMasterPRSeries.getOwner();
			if (aOwner != null)
			{
				Series aSeries = aOwner.getSeries(itsMasterPRSeries.getSeriesInstanceUID());
				if (aSeries == null)
				{
					itsMasterPRSeries.freeInstance(); // This will only free the PR series if it is
														// not part of study object.
				}
			}
			else
			{
				itsMasterPRSeries.freeInstance();
			}

		}
		// The master reference is dropped in every case, even when the series itself was left to
		// its owner study.
		itsMasterPRSeries = null;
	}

	public PRSeries getMasterPRSeries()
	{
		return itsMasterPRSeries;
	}

	public void setMasterPRSeries(PRSeries prSeries)
	{
		itsMasterPRSeries = prSeries;
	}

	/**
	 * Copies the values under the object lock and sorts outside it; the private comparator puts
	 * steps in ascending order, with nulls first.
	 */
	public ArrayList<StudyPresentationStep> getStudyPresentationSteps()
	{
		ArrayList<StudyPresentationStep> aStudyPresentationStepList = new ArrayList<StudyPresentationStep>();
		synchronized (this)
		{
			aStudyPresentationStepList.addAll(values());
		}
		Collections.sort(aStudyPresentationStepList, new StudyPresentationStepComparator());
		return aStudyPresentationStepList;
	}

	/**
	 * Serialises the current steps, in sorted order, as one XML blob; the bytes become a String
	 * with the platform default charset.
	 */
	public String getStepInfoXMLBlob()
	{
		StudyPresentationStepsInfo aStudyPresentationStepsInfo = new StudyPresentationStepsInfo(this);
		ByteArrayOutputStream aByteArrayOutputStream = new ByteArrayOutputStream();
		XMLPrintStream aPrintStream = new XMLPrintStream(aByteArrayOutputStream);
		aStudyPresentationStepsInfo.writeXML(aPrintStream);
		return new String(aByteArrayOutputStream.toByteArray());
	}

	/**
	 * This is the wrapper method to save the study presentation. This method checks for the
	 * presentation state change and the user privileges before it calls actual method to save
	 * the PS
	 * 
	 * @return true if the study presentation was saved
	 */
	public boolean saveStudyPresentation()
	{
		// Local studies are never saved; a null study manager skips this check, and the code below
		// then relies on it.
		if (itsStudyManager != null
				&& itsStudyManager.getStudyLocator(itsStudyInstanceUID).isFileURL())
		{
			return false; // local study should not be saved
		}

		boolean isStudyPresentationSaved = false;
		try
		{
			// Dispose active text glass plane
			TextGlassPane.disposeActiveInstance(true);

			// When saving is not allowed, the user is told only if the study is still in the
			// IMPORTING state; otherwise the method quietly returns false.
			if (canSaveSP)
			{
				// Saving needs the presentation privilege outside jailed mode, a pending change
				// and the annotation-edit right, checked in that order.
				if (userCanSaveStudyPresentationState())
				{
					if (isStudyPresentationStepsChanged())
					{
						if (AnnotationUtils
								.userCanEditAndSaveAnnotations(itsStudyManager, itsStudyInstanceUID))
						{
							// skip saving of annotations and steps of a comparison study
							// which is final.
							if (!itsStudyInstanceUID.equalsIgnoreCase(itsStudyManager
									.getPrimaryStudyUID())
									&& itsStudyManager.isStudyFinal(itsStudyInstanceUID))
							{
								itsLogger
										.info("saveStudyPresentation: skip saving of comparison annotations, since study is final");
								return false; // skip saving comparison annotations.
							}
							// Only a successful save reports annotation and spine-label events; a
							// failure to report is logged and does not change the result.
							isStudyPresentationSaved = saveStudyPresentationSteps();
							if (isStudyPresentationSaved)
							{
								try
								{
									StudyLocator aStudyLocator = itsStudyManager
											.getStudyLocator(itsStudyInstanceUID);
									TorvodorEventServiceClient aClient = WebServiceClientCache
											.getInstance().getTorvodorEventServiceClient(
													aStudyLocator.getServerURL());
									aClient.logAnnotationsEvents(itsStudyInstanceUID, itsStudyManager
											.isAnnotationsNew(itsStudyInstanceUID), itsStudyManager
											.isAnnotationsMoved(itsStudyInstanceUID), itsStudyManager
											.isAnnotationsDeleted(itsStudyInstanceUID));
									// Spine label change event
									aClient.logSpineLabelsEvents(itsStudyInstanceUID, itsStudyManager
											.isSpineLabelsNew(itsStudyInstanceUID), itsStudyManager
											.isSpineLabelsModified(itsStudyInstanceUID), itsStudyManager
											.isSpineLabelsDeleted(itsStudyInstanceUID), itsStudyManager
											.isStudyRead(itsStudyInstanceUID));
								}
								catch (Exception aLogEventException)
								{
									itsLogger.warn("Failed to log viewing study started event",
											aLogEventException);
								}

								// Clearing the change flags only after success means a failed save
								// leaves them set, so the next call tries again.
								setAnnotationChange(false);
								setStepChanged(false);
								setSpineAnnotationChange(false);
							}
						}
						else
						{
							itsLogger
									.info("User does not have a privilege to save or edit the annotations");
						}
					}
					else
					{
						itsLogger
								.debug("Since there is no change in study presentation steps or annotation we do not want to save the study presentation state.");
					}
				}
				else
				{
					itsLogger
							.info("User does not have a privilege to save or edit the study presentationstate.");
				}
			}
			else
			{
				Study aStudy = itsStudyManager.getStudy(itsStudyInstanceUID);
				if (aStudy != null && "IMPORTING".equalsIgnoreCase(aStudy.getTorvodorState()))
				{
					String aMessage = "Unable to save the study presentation state due to current study status.\n"
							+ "Current study status is " + aStudy.getTorvodorState();
					SynthDialog.showMessageDialogInEventThread(aMessage, "Study Save Exception",
							JOptionPane.ERROR_MESSAGE, true);
					itsLogger.error(aMessage);
				}
			}
		}
		catch (Exception e)
		{
			// Any exception, including one from disposing the text glass pane, ends in an error
			// dialog and the current result, normally false.
			String aMessage = "Unable to save the Study Presentations State ";
			SynthDialog.showMessageDialogInEventThread(aMessage, "Study Save Exception",
					JOptionPane.ERROR_MESSAGE, true);
			itsLogger.error(aMessage, e);
		}

		return isStudyPresentationSaved;
	}

	/**
	 * Requires the presentation privilege and is false in jailed image viewer mode regardless of
	 * privileges.
	 */
	public boolean userCanSaveStudyPresentationState()
	{
		boolean aJailedImageViewerInUse = itsStudyManager.isJailedImageViewerMode();

		return (PreferenceManager.getInstance()
				.hasPrivilege("vw.canviewstudypresentation") && !aJailedImageViewerInUse);
	}

	public boolean userCanViewStudyPresentationState()
	{
		return (PreferenceManager.getInstance().hasPrivilege(
				"vw.access.study.presentation"));
	}

	/**
	 * Sets the annotations-changed flag on the study IPS.
	 */
	private synchronized void setAnnotationChange(boolean theAnnotationChange)
	{
		// The setters look up the StudyIPS with the one-argument form, whereas the flag readers
		// below pass false as a second argument.
		if (itsStudyManager != null)
		{
			StudyIPS aStudyIPS = itsStudyManager.getStudyIPS(itsStudyInstanceUID);
			if (aStudyIPS != null)
			{
				aStudyIPS.setAnnotationsChanged(theAnnotationChange);
			}
		}
	}

	private synchronized void setSpineAnnotationChange(boolean theAnnotationChange)
	{
		if (itsStudyManager != null)
		{
			StudyIPS aStudyIPS = itsStudyManager.getStudyIPS(itsStudyInstanceUID);
			if (aStudyIPS != null)
			{
				aStudyIPS.setSpineAnnotationsChanged(theAnnotationChange);
			}
		}
	}

	/**
	 * Spine annotation change as recorded on the StudyIPS; false when there is no manager or no
	 * IPS.
	 */
	private synchronized boolean isSpineAnnotationChanged()
	{
		if (itsStudyManager != null)
		{
			StudyIPS aStudyIPS = itsStudyManager.getStudyIPS(itsStudyInstanceUID, false);
			if (aStudyIPS != null)
			{
				return aStudyIPS.haveSpineAnnotationsChanged();
			}
		}

		return false;
	}

	/**
	 * Annotation change as recorded on the StudyIPS; false when there is no manager or no IPS.
	 */
	private synchronized boolean isAnnotationChanged()
	{
		if (itsStudyManager != null)
		{
			StudyIPS aStudyIPS = itsStudyManager.getStudyIPS(itsStudyInstanceUID, false);
			if (aStudyIPS != null)
			{
				return aStudyIPS.haveAnnotationsChanged();
			}
		}

		return false;
	}

	/**
	 * Whether a QC presentation save was requested on the StudyIPS; saveDefaultQCPresentation does
	 * nothing unless this is true.
	 */
	private synchronized boolean isPresentationStateSaveRequested()
	{
		if (itsStudyManager != null)
		{
			StudyIPS aStudyIPS = itsStudyManager.getStudyIPS(itsStudyInstanceUID, false);
			if (aStudyIPS != null)
			{
				return aStudyIPS.isPresentationStateSaveRequested();
			}
		}

		return false;
	}

	/**
	 * Saves the study presentation to the file system and transfers it to the server.
	 * 
	 * @return boolean Did the save succeed
	 */
	public boolean saveStudyPresentationSteps()
	{

		// The first three log lines are written unconditionally on entry, whether or not anything
		// gets written.
		itsLogger.info("saveStudyPresentation: enter");
		itsLogger.info("saveStudyPresentation: annotations have changed and we can write");
		itsLogger.info("saveStudyPresentation: starting to saving annotations");
		HashMap<String, StudyPresentationUtil.LocalFileInfo> aPSIODFileLsit = null;
		try
		{
			// Writes the master and step files to the local cache and returns them keyed by file
			// path for the transfer below.
			aPSIODFileLsit = saveStudyPresentationToFileSystem(SAVE_TO_SERVER);// Save Study
																				// presentation
																				// on to
																				// CachedDirectory.
			isMasterSavedToServer = true;

			// isMasterSavedToServer is set before the transfer, so the next save deletes the
			// master on the server even if this transfer fails or is skipped.
			return transferPRFilesToServer(aPSIODFileLsit);
		}
		catch (FileNotFoundException theException)
		{
			itsLogger.error("Failed to save the study presentation", theException);
		}
		catch (DICOMProxyException theException)
		{
			itsLogger.error("Failed to save the study presentation", theException);
		}
		catch (StudyPresentationstateManagementException theException)
		{
			itsLogger.error("Failed to save the study presentation", theException);
		}
		catch (IOException theException)
		{
			itsLogger.error("Failed to save the study presentation", theException);
		}
		catch (Exception theException)
		{
			itsLogger.error("Failed to save the study presentation", theException);
		}
		// Every exception is logged and turns into false; no exception leaves this method.
		return false;
	}

	/**
	 * Transfers the files of the <file_path,LocalFileInfo> map to the server and marks all steps
	 * as loaded from server.
	 * 
	 * @param aPSIODFileLsit
	 * @return true if the files were transferred
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	private boolean transferPRFilesToServer(
			HashMap<String, StudyPresentationUtil.LocalFileInfo> aPSIODFileLsit)
		throws FileNotFoundException, IOException
	{
		// A null file map, which a failed local write produces, or SAVE_TO_SERVER being false
		// makes the transfer return false.
		if (SAVE_TO_SERVER && aPSIODFileLsit != null)
		{
			StudyPresentationUtil.transferDICOMFilesToServer(itsStudyManager, aPSIODFileLsit);

			// mark all steps as loaded from server
			Collection<StudyPresentationStep> aStepList = values();
			Iterator<StudyPresentationStep> anIterator = aStepList.iterator();
			while (anIterator.hasNext())
			{
				StudyPresentationStep aStep = anIterator.next();
				if (aStep != null)
				{
					aStep.setLoadFromServer(true);
				}
			}

			itsLogger.info("saveStudyPresentation: exit");
			return true;
		}
		else
		{
			itsLogger.error("No valid presentationstate to save ");
		}

		return false;
	}

	/**
	 * save the latest annotations to Study.
	 */
	public void saveStudyPresentationToStudy()
	{
		// get IPS object for this study
		StudyIPS aStudyIPS = itsStudyManager.getStudyIPS(itsStudyInstanceUID);
		Study aStudy = itsStudyManager.getStudy(itsStudyInstanceUID);
		if (aStudyIPS != null)
		{
			try
			{
				// Save the latest annotations as DICOM.
				PRSeries aMasterPRSeries = StudyPresentationUtil.saveLatestAnnotationsAsDICOM(
						aStudyIPS, getStepInfoXMLBlob());
				if (aMasterPRSeries != null)
				{
					// A series already in the study is merged with the new one; an unknown series
					// is added.
					Series aSeries = aStudy.getSeries(aMasterPRSeries.getSeriesInstanceUID());
					if (aSeries != null)
					{
						aSeries.merge(aMasterPRSeries);
					}
					else
					{
						aStudy.addSeries(aMasterPRSeries);
					}

					ArrayList<StudyPresentationStep> aStudyPresentationSteps = getStudyPresentationSteps();
					for (StudyPresentationStep aStep : aStudyPresentationSteps)
					{
						if (aStep != null)
						{
							if (aStep.getPRSeries() != null)
							{
								PRSeries aStepSeries = aStep.getPRSeries();
								aSeries = aStudy.getSeries(aStepSeries.getSeriesInstanceUID());
								if (aSeries != null)
								{
									aSeries.merge(aStepSeries);
								}
								else
								{
									aStudy.addSeries(aStepSeries);
								}
							}

						}
					}
				}
			}
			catch (FileNotFoundException anException)
			{
				itsLogger.error(anException.getMessage(), anException);
			}
			catch (DICOMProxyException anException)
			{
				itsLogger.error(anException.getMessage(), anException);
			}

		}
	}

	/**
	 * The old master is deleted before the new one is written (on the server if it came from
	 * there, otherwise its local files), then the local cache folder is wiped.
	 */
	private HashMap<String, StudyPresentationUtil.LocalFileInfo> saveStudyPresentationToFileSystem(
			boolean saveToServer) throws DICOMProxyException,
		StudyPresentationstateManagementException, IOException
	{
		// Get the StudyIPS for this study uid...
		StudyIPS aStudyIPS = itsStudyManager.getStudyIPS(itsStudyInstanceUID);
		if (aStudyIPS != null)
		{
			// Delete the master PRSeries from the server..
			if (itsMasterPRSeries != null)
			{
				if (saveToServer)
				{
					// Only delete the master file if it is loaded from server.
					if (isMasterSavedToServer)
					{
						StudyPresentationUtil.deletePRSeriesFromServer(itsStudyManager,
								itsMasterPRSeries.getStudyInstanceUID(), itsMasterPRSeries
										.getSeriesInstanceUID(), null); // Delete the EXISTING
																		// Presentation master state
																		// file from the server.
					}
				}
				else
				{
					StudyPresentationUtil.deletePRFilesFromLocalDirectory(itsMasterPRSeries
							.getStudyInstanceUID(), itsMasterPRSeries.getSeriesInstanceUID());
				}
			}

			// Delete the folder will all previous FP and SP information
			StudyPresentationUtil.deleteLocalSPChache(itsStudyInstanceUID);

			// If building the new master fails, the old master is already deleted and
			// itsMasterPRSeries stays null when the exception is thrown.
			itsMasterPRSeries = null;
			// Convert PS object to DICOM Object and save it on to the cached directory...
			itsMasterPRSeries = StudyPresentationUtil.saveLatestAnnotationsAsDICOM(aStudyIPS,
					getStepInfoXMLBlob());

			if (itsMasterPRSeries != null)
			{
				StudyPresentationUtil aUtil = new StudyPresentationUtil();
				HashMap<String, StudyPresentationUtil.LocalFileInfo> listOfFiles = aUtil
						.savePRSeriesToFileSystem(itsMasterPRSeries);
				if (listOfFiles != null)
				{
					// add the files of each study presentation step to the list
					ArrayList<StudyPresentationStep> aStudyPresentationSteps = getStudyPresentationSteps();
					Iterator<StudyPresentationStep> iterator = aStudyPresentationSteps.iterator();
					while (iterator.hasNext())
					{
						StudyPresentationStep aStep = iterator.next();
						if (aStep != null)
						{
							HashMap<String, StudyPresentationUtil.LocalFileInfo> fileMap = aStep
									.saveStudyPresentationStepToFileSystem();
							// For a server save, only steps not yet on the server contribute
							// files; for example 3 steps with 2 loaded from server add just 1
							// step's files next to the master's.
							if (saveToServer)
							{
								// If this is not loaded from server, need to add the information
								// into the list.
								if (!aStep.isLoadedFromServer())
								{
									listOfFiles.putAll(fileMap);
								}
							}
							else
							{
								listOfFiles.putAll(fileMap);
							}
						}
						else
						{
							itsLogger.warn("Inavlid Step informations ");
						}

					}
					return listOfFiles;
				}
				else
				{
					// A null file list from the master write yields null, which
					// transferPRFilesToServer treats as nothing to save.
					return null;
				}
			}
			else
			{
				throw new StudyPresentationstateManagementException(
						"Failed to save the master study presentationstate");
			}
		}
		else
		{
			throw new StudyPresentationstateManagementException("Global Study IPS object is null");
		}

	}

	/**
	 * Wraps each PR series among the study's non-image series as a step keyed by its PR series
	 * UID, skipping PRs that the key-object manager links to key images.
	 */
	public HashMap<String, StudyPresentationStep> getAvailablePRSeriesFromServer(Study theStudy)
	{
		HashMap<String, StudyPresentationStep> studyPRStepList = new HashMap<String, StudyPresentationStep>(
				5);
		SortableArrayList<Series> aNonImageSeriesList = theStudy.getNonImageSeriesList();
		KOManager aKOManager = itsStudyManager.getKOManager(theStudy.getStudyInstanceUID());
		if (aNonImageSeriesList != null)
		{
			for (int i = 0; i < aNonImageSeriesList.size(); i++)
			{
				Series aSeries = aNonImageSeriesList.get(i);
				if (aSeries instanceof PRSeries
						&& !aKOManager.isPRSeriesRelatedToKeyImage(aSeries.getSeriesInstanceUID()))
				{
					try
					{
						StudyPresentationStep aStudyPresentationStep = new StudyPresentationStep(
								(PRSeries) aSeries);
						studyPRStepList.put(aStudyPresentationStep.getPRSeriesInstanceUID(),
								aStudyPresentationStep);
					}
					catch (DICOMProxyException theException)
					{
						itsLogger.error("Error occured while reading the  PR from study ",
								theException);
					}
					catch (StudyPresentationstateManagementException theException)
					{
						itsLogger.error("Error occured while reading the  PR from study ",
								theException);
					}

				}
			}

		}
		return studyPRStepList;
	}

	/**
	 * Load the latest annotations available from the server or the local file, if the user is
	 * allowed to view annotations.
	 */
	public void loadLatestAnnotations(StudyIPS theStudyIPS, String theServerURL)
	{
		// Without the view-annotations privilege nothing is loaded and only an info line is
		// logged.
		boolean userCanViewAnnotations = PreferenceManager.getInstance().hasPrivilege(
				"vw.view.annotations");
		if (userCanViewAnnotations)
		{
			try
			{
				loadLatestAnnotationsFromPSIOD(theStudyIPS, theServerURL);
			}
			catch (RendererFatalException anException)
			{
				itsLogger
						.fatal(
								"loadLatestAnnotations : Caught Renderer Fatal Exception while Loading the latest annotations from server / local file system",
								anException);
				// Fatal renderer errors go to the renderer's own fatal handler after logging;
				// ordinary renderer errors are only logged.
				TorvodorNativeRenderer.handleFatalException(anException);
			}
			catch (RendererException anException)
			{
				itsLogger
						.error(
								"loadLatestAnnotations : Caught Renderer Exception while Loading the latest annotations from server / local file system",
								anException);
			}
		}
		else
		{
			itsLogger
					.info("Current user does not have the privilage to view/load the annotations");
		}
	}

	/**
	 * @return the itsDefaultQCStep
	 */
	public PRSeries getDefaultQCStep()
	{
		return itsDefaultQCStep;
	}

	/**
	 * Shorthand that restores both the viewing attributes and the annotations of the default QC
	 * presentation.
	 */
	public void loadDefaultQCPresentation(StudyIPS theStudyIPS) throws RendererException,
		RendererFatalException
	{
		loadDefaultQCPresentation(theStudyIPS, true, true);
	}

	public void loadDefaultQCPresentation(StudyIPS theStudyIPS, boolean theUpdateViewingAttributes,
			boolean theUpdateAnnotation) throws RendererException, RendererFatalException
	{
		// Does nothing when the constructor found no default QC presentation or a QC save produced
		// none.
		if (itsDefaultQCStep != null)
		{
			restoreStudyIPSFromDICOMPresentationState(theStudyIPS, itsDefaultQCStep,
					theUpdateViewingAttributes, theUpdateAnnotation);
		}
	}

	private void loadLatestAnnotationsFromPSIOD(StudyIPS theStudyIPS, String theServerURL)
		throws RendererException, RendererFatalException
	{
		// An existing master restores annotations only, never viewing attributes; without one the
		// V5.5 XML is used, and only for http or https server URLs.
		if (itsMasterPRSeries != null)
		{
			restoreStudyIPSFromDICOMPresentationState(theStudyIPS, itsMasterPRSeries, false, true);
		}
		else if (theServerURL != null && theServerURL.toLowerCase().startsWith(HTTP_STRING))
		{
			int aDoLoadStudyIPSAnnotationsXMLFromWebServiceFlag = 1;
			if (aDoLoadStudyIPSAnnotationsXMLFromWebServiceFlag > 0)
			{
				String aStudyInstanceUid = theStudyIPS.getStudyInstanceUid();
				// The XML comes from the study summary if it carries it, otherwise from the
				// conversion web service; null means neither had any.
				String aStudyIPSXML = getV55Annotations(aStudyInstanceUid, theServerURL);

				itsLogger
						.debug("loadLatestAnnotations: No Previous Annotations Exists; attempting to do conversion");
				if (aStudyIPSXML != null)
				{
					// The parser does not validate, is namespace aware and is asked to reject
					// DOCTYPE declarations; if that feature is unsupported a warning is logged and
					// parsing goes on without it.
					DocumentBuilderFactory aDocBuilderFactory = DocumentBuilderFactory.newInstance();
					aDocBuilderFactory.setValidating(false);
					aDocBuilderFactory.setNamespaceAware(true);
					// Do not process DOCTYPE declarations or external entities
					try
					{
						aDocBuilderFactory.setFeature(
								"http://apache.org/xml/features/disallow-doctype-decl", true);
					}
					catch (ParserConfigurationException anException)
					{
						itsLogger.warn("Unable to disable DOCTYPE declarations", anException);
					}
					DocumentBuilder aBuilder = null;
					StudyIPS aV5AnnotationsStudyIPS = null;
					try
					{
						aBuilder = aDocBuilderFactory.newDocumentBuilder();
						InputStream anInputStream = new ByteArrayInputStream(aStudyIPSXML
								.getBytes());
						Document aStudyIPSDocument = aBuilder.parse(anInputStream);
						Node aStudyIPSRootElement = aStudyIPSDocument.getDocumentElement();

						anInputStream.close();

						// A temporary StudyIPS limited to annotation presentation attributes reads
						// the child element named after the target IPS node and is freed right
						// after.
						aV5AnnotationsStudyIPS = new StudyIPS(theStudyIPS,
								StudyIPS.ANNOTATION_PRESENTATION_ATTRIBUTES, true);

						aV5AnnotationsStudyIPS
								.readXML(ParseXML.findSingleChildElement(aStudyIPSRootElement,
										theStudyIPS.getNodeName()));

						aV5AnnotationsStudyIPS.freeInstance();

						if (itsLogger.isInfoEnabled())
							itsLogger
									.info("loadLatestAnnotations: V5 Conversion of annotations successful!");

						// Mark annotations as comming from V5.
						itsStudyManager.setContainsV5Annotations(theStudyIPS.getStudy()
								.getStudyInstanceUID(), true);
					}
					catch (Throwable t)
					{
						/* free any objects here to release memory */
						if (aV5AnnotationsStudyIPS != null)
						{
							aV5AnnotationsStudyIPS.freeInstance();
						}
						// Write out the failure message
						Study aStudy = theStudyIPS.getStudy();
						String aAccession = "ACC: " + aStudy.getAccessionNumber();
						String aStudyDescription = aStudy.getStudyDescription();
						itsLogger
								.warn("loadLatestAnnotationsFromPSIOD fail converting V5 annotations for study "
										+ aAccession + ":" + aStudyDescription);
						SynthDialog
								.showMessageDialogInEventThread(
										"Failed Conversion of V5.5 annotations for study "
												+ aAccession
												+ ":"
												+ aStudyDescription
												+ "\n  Please provide log file to TORVODOR.",
										"Data Conversion Exception", JOptionPane.ERROR_MESSAGE,
										true);
					}
				}
			}
		}
	}

	/**
	 * This method applies parameters from the DICOM presentation state to the study IPS, including
	 * the annotations
	 * 
	 * @param theStudyIPS
	 * @param thePRSeries
	 *            - contains master presentation state instance
	 * @param isUpdateViewingAttributes
	 * @param isUpdateAnnotations
	 * @throws RendererException
	 * @throws RendererFatalException
	 */
	public void restoreStudyIPSFromDICOMPresentationState(StudyIPS theStudyIPS,
			PRSeries thePRSeries, boolean isUpdateViewingAttributes, boolean isUpdateAnnotations)
		throws RendererException, RendererFatalException
	{
		// A null PR series restores nothing.
		if (thePRSeries != null)
		{
			// get the list of SOP Instance UIDs of all non-image instances
			ArrayList<String> aSOPInstanceUIDList = getSOPInstanceUIDList(thePRSeries);

			if (aSOPInstanceUIDList != null)
			{
				// Create a presentation state options object that will specify
				// which attributes to show based on the user request
				PresentationState.PresentationStateRestoreOptions aPSRestoreOptions = PresentationState.PresentationStateRestoreOptions
						.getPresentationStateRestoreOptions(isUpdateViewingAttributes,
								isUpdateAnnotations, false, false);

				// If default QC st and QC Editor is not present then interpret the default QC FP
				// as foreign...
				if (isDefaultQCPresentation(thePRSeries) && !isQCEditor())
				{
					aPSRestoreOptions.setShouldInterpretAsForeignAnnotation(true);
				}

				// apply each non image instance to the study IPS.
				for (String aSOPInstanceUID : aSOPInstanceUIDList)
				{
					// Each non-image instance of the series is applied to the StudyIPS in list
					// order with the same restore options.
					PresentationStateIOD.updateStudyIPS(
							thePRSeries.getNonImageInstance(aSOPInstanceUID).getDICOMObject(),
							theStudyIPS, aPSRestoreOptions);
				}

			}

		}
	}

	/**
	 * Method to identify whether current StudyPresentation Steps belongs to QC Editor
	 * 
	 * @return true if QC Editor
	 */
	public boolean isQCEditor()
	{
		// The current steps belong to the QC editor only when the QC container exists and uses
		// this very study manager.
		ImageViewerContainer container = ImageViewerContainer.getQCContainter();
		if (container != null && container.getStudyManager().equals(itsStudyManager))
		{
			return true;
		}
		return false;
	}

	/**
	 * This method returns the list of SOP instance UIDs in this series
	 * 
	 * @param theSeries
	 * @return List<String>
	 */
	private ArrayList<String> getSOPInstanceUIDList(PRSeries theSeries)
	{
		// Collects the SOP instance UIDs of the series' non-image instances, skipping null
		// entries; the list is never null.
		SortableArrayList<DICOMInstance> aNonImageInstanceList = theSeries.getNonImageInstanceList();
		ArrayList<String> aSOPInstanceUIDList = new ArrayList<String>(aNonImageInstanceList.size());
		for (DICOMInstance aDicomInstance : aNonImageInstanceList)
		{
			if (aDicomInstance != null)
			{
				aSOPInstanceUIDList.add(aDicomInstance.getSOPInstanceUID());
			}
		}
		return aSOPInstanceUIDList;
	}

	/**
	 * getV55Annotations: Gets the V5.5 annotations from the study summary if available there,
	 * otherwise from the conversion web service.
	 * 
	 * @param theStudyInstanceUID
	 * @return the converted study IPS XML
	 */
	private String getV55Annotations(String theStudyInstanceUID, String theServerURL)
	{
		String aStudyIPSXML = null;

		// The assert only runs with assertions enabled; otherwise a null study manager fails on
		// the next line.
		assert (itsStudyManager != null);
		StudySummary studySummary = itsStudyManager.getStudySummary(theStudyInstanceUID);
		if (studySummary != null && studySummary.isV55AnnotationsAvailable())
		{
			aStudyIPSXML = studySummary.getV55AnnotationsXml();
		}
		else
		{
			try
			{
				ConversionV5ToV6ServiceClient aClient = WebServiceClientCache.getInstance()
						.getConversionV5ToV6ServiceClient(theServerURL);
				// Logs how long the web service call took in milliseconds; any failure is logged
				// and leaves the result null.
				long wsStartTime = System.currentTimeMillis();
				aStudyIPSXML = aClient.getV5AnnotationsAsStudyIPSXMLForStudy(theStudyInstanceUID);
				itsLogger.info("Time taken to get V55 Annotations "
						+ (System.currentTimeMillis() - wsStartTime) + "ms");
			}
			catch (Exception aWebServiceException)
			{
				itsLogger.warn("Exception from V5 conversioin web service",
						aWebServiceException);
			}
		}

		return aStudyIPSXML;
	}

	/**
	 * Builds one step per subdirectory of theDir; a directory that does not exist gives an empty
	 * map, while a null directory or study throws.
	 */
	public HashMap<String, StudyPresentationStep> getAvailablePRFromFileSystem(Study theStudy,
			File theDir) throws StudyPresentationstateManagementException
	{
		HashMap<String, StudyPresentationStep> studyPRStepList = new HashMap<String, StudyPresentationStep>();
		if (theDir != null && theStudy != null)
		{
			if (theDir.exists())
			{
				File[] aListFiles = theDir.listFiles(new DirectoryFilter());
				for (int i = 0; i < aListFiles.length; i++)
				{
					try
					{
						StudyPresentationStep aStudyPresentationStep = new StudyPresentationStep(
								aListFiles[i], theStudy);
						studyPRStepList.put(aStudyPresentationStep.getPRSeriesInstanceUID(),
								aStudyPresentationStep);
					}
					catch (DICOMProxyException theException)
					{
						itsLogger.error("Error occured while scaning the directory for creating SP"
								+ aListFiles[i].getAbsolutePath(), theException);
					}
					catch (StudyPresentationstateManagementException theException)
					{
						itsLogger.error(
								"Error occured while creating SP from file system "
										+ aListFiles[i].getAbsolutePath(), theException);
					}
				}
			}
			return studyPRStepList;
		}
		else
		{
			throw new StudyPresentationstateManagementException(
					"Unable to get the PR series from the local file system. Invalid Arguments "
							+ "Directory " + theDir + " Study:" + theStudy);
		}
	}

	/**
	 * Accepts only non-null directories, because each PR step is stored in its own subdirectory.
	 */
	private static class DirectoryFilter implements FileFilter
	{
		public boolean accept(File thePathname)
		{

			return thePathname != null && thePathname.isDirectory();
		}
	}

	/**
	 * Holds the per-step info (series UID, name, description, order); one constructor collects it
	 * from the steps for writing, the other parses it from the master's XML.
	 */
	private static class StudyPresentationStepsInfo implements XMLObject
	{
		private ArrayList<StudyPresentationStep.StudyPresentationStepInfo> itsStudyPresentationStepInfoList = new ArrayList<StudyPresentationStep.StudyPresentationStepInfo>();

		public StudyPresentationStepsInfo(StudyPresentationSteps theSteps)
		{
			// Info objects are gathered in step order, so the written XML lists the steps sorted
			// by order.
			ArrayList<StudyPresentationStep> aStudyPresentationSteps = theSteps
					.getStudyPresentationSteps();

			Iterator<StudyPresentationStep> aIterator = aStudyPresentationSteps.iterator();
			while (aIterator.hasNext())
			{
				StudyPresentationStep aStep = aIterator.next();
				if (aStep != null)
				{
					StudyPresentationStep.StudyPresentationStepInfo aStudyPresentationStepInfo = aStep
							.getStudyPresentationStepInfo();
					itsStudyPresentationStepInfoList.add(aStudyPresentationStepInfo);
				}
			}
		}

		public StudyPresentationStepsInfo(InputStream theStream) throws Exception
		{
			// A false return from the XML parse is turned into an exception, so the constructor
			// never yields a half-read object without notice.
			boolean aParseXmlStream = XMLUtility.parseXmlStream(theStream, this);
			if (!aParseXmlStream)
			{
				throw new Exception("Unable to parse the XML blob information ");
			}
		}

		public ArrayList<StudyPresentationStep.StudyPresentationStepInfo> getStudyPresentationStepInfoList()
		{
			return itsStudyPresentationStepInfoList;
		}

		/**
		 * getNodeName (non-Javadoc)
		 * 
		 * @see XMLObject#getNodeName()
		 */
		public String getNodeName()
		{
			// Root element name used for both writing and reading the step-info XML.
			return "StudyPresentationSteps";
		}

		/**
		 * readXML (non-Javadoc)
		 * 
		 * @see XMLObject#readXML(Node)
		 */
		public void readXML(org.w3c.dom.Node theXmlNode)
		{
			// Replaces the list with one info object per StudyPresentationStepInfo child element;
			// no matching children give an empty list.
			Node[] nodes = XMLUtility.findMultipleChildElement(theXmlNode,
					"StudyPresentationStepInfo");

			itsStudyPresentationStepInfoList.clear();
			if (nodes != null)
			{
				for (int i = 0; i < nodes.length; i++)
				{
					itsStudyPresentationStepInfoList
							.add(new StudyPresentationStep.StudyPresentationStepInfo(nodes[i]));
				}
			}
		}

		/**
		 * writeXML (non-Javadoc)
		 * 
		 * @see XMLObject#writeXML(XMLPrintStream)
		 */
		public void writeXML(XMLPrintStream thePrintStream)
		{
			// Writes the root start tag, each step's own XML in list order, then the end tag.
			thePrintStream.println(XMLUtility.startTag(getNodeName()));

			Iterator<StudyPresentationStep.StudyPresentationStepInfo> anIterator = itsStudyPresentationStepInfoList
					.iterator();
			while (anIterator.hasNext())
			{
				StudyPresentationStep.StudyPresentationStepInfo aInfo = anIterator.next();
				aInfo.writeXML(thePrintStream);
			}

			thePrintStream.println(XMLUtility.endTag(getNodeName()));

		}
	}

	/**
	 * Orders steps by ascending order value; a null first argument sorts before, a null second
	 * argument after, and equal orders compare as 0.
	 */
	private static class StudyPresentationStepComparator implements
		Comparator<StudyPresentationStep>
	{
		public int compare(StudyPresentationStep theStep1, StudyPresentationStep theStep2)
		{
			if (theStep1 == null)
			{
				return -1;
			}
			else if (theStep2 == null)
			{
				return 1;
			}
			else
			{
				if (theStep1.getOrder() > theStep2.getOrder())
				{
					return 1;
				}
				else if (theStep1.getOrder() < theStep2.getOrder())
				{
					return -1;
				}
				else
				{
					return 0;
				}
			}
		}
	}

	/**
	 * Synchronised so the flag is read and written under the same lock as the other change checks.
	 */
	public synchronized void setStepChanged(boolean theStepchanged)
	{
		isStepChanged = theStepchanged;
	}

	public synchronized boolean isStepChanged()
	{
		return isStepChanged;
	}

	/**
	 * Deletes every step on the server, frees it and clears the map afterwards rather than
	 * removing entries during iteration over values().
	 */
	public void deleteStudyPresentation() throws IOException
	{
		// Delete study Presentation Steps...
		for (StudyPresentationStep aStudyPresentationStep : values())
		{
			if (aStudyPresentationStep != null)
			{

				isStepChanged = true;
				// This will delete the PR series and images from server
				StudyPresentationUtil.deleteStep(aStudyPresentationStep, itsStudyManager);
				aStudyPresentationStep.freeInstance(); // This will not remove the pr series from
														// server
			}
		}
		clear();

		// Delete study presentationstate...
		if (itsMasterPRSeries != null)
		{
			// The master is deleted where it came from: on the server if it was loaded from or
			// saved to it, otherwise from the local PR directory.
			if (isMasterSavedToServer)
			{
				// This will delete the PR series from server
				StudyPresentationUtil.deletePRSeriesFromServer(itsStudyManager, itsMasterPRSeries
						.getStudyInstanceUID(), itsMasterPRSeries.getSeriesInstanceUID(), null);
			}
			else
			{
				StudyPresentationUtil.deletePRFilesFromLocalDirectory(itsMasterPRSeries
						.getStudyInstanceUID(), itsMasterPRSeries.getSeriesInstanceUID());
			}
		}
		itsMasterPRSeries = null;
	}

	/**
	 * Saves the default QC presentation only when a save was requested on the StudyIPS; local
	 * studies are never saved.
	 */
	public boolean saveDefaultQCPresentation()
	{

		if (itsStudyManager != null
				&& itsStudyManager.getStudyLocator(itsStudyInstanceUID).isFileURL())
		{
			return false; // local study should not be saved
		}

		boolean isStudyPresentationSaved = false;
		try
		{
			// Dispose active text glass plane
			TextGlassPane.disposeActiveInstance(true);

			if (isPresentationStateSaveRequested())
			{
				StudyIPS aStudyIPS = itsStudyManager.getStudyIPS(itsStudyInstanceUID);
				if (aStudyIPS != null)
				{
					// The request flag is cleared before anything is written, so a failed save is
					// not retried by a later call.
					aStudyIPS.setPresentationStateSaveRequested(false);
					// Delete existing FP, if any
					if (itsDefaultQCStep != null && itsQCPRLoadedFromServer)
					{
						StudyPresentationUtil.deletePRSeriesFromServer(itsStudyManager,
								itsDefaultQCStep.getStudyInstanceUID(), itsDefaultQCStep
										.getSeriesInstanceUID(), null);
					}
					StudyPresentationUtil.deleteLocalSPChache(itsStudyInstanceUID);
					itsDefaultQCStep = null;
					itsDefaultQCStep = StudyPresentationUtil
							.saveDefaultQCPresentationAsDICOM(aStudyIPS);
					if (itsDefaultQCStep != null)
					{
						StudyPresentationUtil aUtil = new StudyPresentationUtil();
						HashMap<String, StudyPresentationUtil.LocalFileInfo> listOfFiles = aUtil
								.savePRSeriesToFileSystem(itsDefaultQCStep);
						// The files reach the server only when SAVE_TO_SERVER is true and the
						// local write produced a file list.
						if (SAVE_TO_SERVER && listOfFiles != null)
						{
							StudyPresentationUtil.transferDICOMFilesToServer(itsStudyManager,
									listOfFiles);
							isStudyPresentationSaved = true;
						}
						// Records where the new QC PR lives: true only after a transfer, so a
						// later save deletes it on the server first; false leaves it local.
						itsQCPRLoadedFromServer = isStudyPresentationSaved;
					}
					if (isStudyPresentationSaved)
					{
						try
						{
							StudyLocator aStudyLocator = itsStudyManager
									.getStudyLocator(itsStudyInstanceUID);
							TorvodorEventServiceClient aClient = WebServiceClientCache.getInstance()
									.getTorvodorEventServiceClient(aStudyLocator.getServerURL());
							aClient
									.logAnnotationsEvents(itsStudyInstanceUID, itsStudyManager
											.isAnnotationsNew(itsStudyInstanceUID), itsStudyManager
											.isAnnotationsMoved(itsStudyInstanceUID), itsStudyManager
											.isAnnotationsDeleted(itsStudyInstanceUID));
						}
						catch (Exception aLogEventException)
						{
							itsLogger.warn("Failed to log viewing study started event",
									aLogEventException);
						}
						// Only the annotation change flag is cleared here; step and spine flags
						// are left for saveStudyPresentation.
						setAnnotationChange(false);
					}
				}
				else
				{
					itsLogger.info("User did NOT ask for QC changes to be saved.");
				}
			}
		}
		catch (Exception e)
		{
			String aMessage = "Unable to save QC FP state ";
			SynthDialog.showMessageDialogInEventThread(aMessage, "QC FP Save Exception",
					JOptionPane.ERROR_MESSAGE, true);
			itsLogger.error(aMessage, e);
		}

		return isStudyPresentationSaved;
	}

	/**
	 * Gets the copy of foreign presentation list.
	 * 
	 * @return the foreign presentations
	 */
	public Map<String, PRSeries> getForeignPresentations()
	{
		// Returns a read-only view backed by the foreign map, not a copy; callers cannot change
		// it.
		return Collections.unmodifiableMap(itsForeignPresentations);
	}

	/**
	 * The Class ForeignPresentationComparator.
	 * <p>
	 * Compares the foreign presentation based on series date and time, newest first.
	 * </p>
	 */
	public static class ForeignPresentationComparator implements Comparator<PRSeries>
	{
		/*
		 * (non-Javadoc)
		 * 
		 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
		 */
		public int compare(PRSeries theFirstSeries, PRSeries theSecondSeries)
		{
			// Sorts newest first by comparing the concatenated date and time strings in reverse; a
			// series with a date sorts before one without, and two without dates compare equal.
			int aResult = 0;
			String aFirstDateTime = getDateTime(theFirstSeries);
			String aSecondDateTime = getDateTime(theSecondSeries);

			if ((!StringUtils.isNullOrEmpty(aFirstDateTime))
					&& (!StringUtils.isNullOrEmpty(aSecondDateTime)))
			{
				// Lexical comparison orders fixed-width DICOM date and time text chronologically,
				// as long as both strings have the same length and format.
				aResult = aSecondDateTime.compareTo(aFirstDateTime);
			}
			else if (!StringUtils.isNullOrEmpty(aFirstDateTime))
			{
				aResult = -1;
			}
			else if (!StringUtils.isNullOrEmpty(aSecondDateTime))
			{
				aResult = 1;
			}

			return aResult;
		}

		/**
		 * Gets the date time.
		 * 
		 * @param theSeries
		 *            the TheSeries
		 * @return String date and time
		 */
		private String getDateTime(PRSeries theSeries)
		{
			// The time is appended only when a date exists, so a series with a time but no date
			// counts as undated.
			String aDateTime = "";
			if (theSeries != null)
			{
				if (!StringUtils.isNullOrEmpty(theSeries.getSeriesDate()))
				{
					aDateTime += (theSeries.getSeriesDate());
					if (!StringUtils.isNullOrEmpty(theSeries.getSeriesTime()))
					{
						aDateTime += (theSeries.getSeriesTime());
					}
				}
			}
			return aDateTime;
		}
	}

	/**
	 * Spine labels count as changed if the study manager reports any new, modified or deleted
	 * label, or the StudyIPS flags a spine annotation change.
	 */
	private boolean isSpineLabelsChanged()
	{
		return itsStudyManager.isSpineLabelsNew(itsStudyInstanceUID)
				|| itsStudyManager.isSpineLabelsModified(itsStudyInstanceUID)
				|| itsStudyManager.isSpineLabelsDeleted(itsStudyInstanceUID)
				|| isSpineAnnotationChanged();
	}

	/**
	 * Any step change, annotation change or spine label change is enough to trigger a save in
	 * saveStudyPresentation.
	 */
	public boolean isStudyPresentationStepsChanged()
	{
		return isStepChanged() || isAnnotationChanged() || isSpineLabelsChanged();

	}
}
