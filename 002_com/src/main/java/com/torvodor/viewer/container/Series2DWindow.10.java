package com.torvodor.viewer.container;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.ToolBarButton;
import com.torvodor.preferences.model.ToolBarDescItem;
import com.torvodor.presentation.ImageFrameIPS;
import com.torvodor.presentation.SeriesIPS;
import com.torvodor.presentation.StudyIPS;
import com.torvodor.renderer.RenderingPerformanceDataCollector;
import com.torvodor.renderer.presentation.ColorMap;
import com.torvodor.renderer.presentation.ColorPresentationState;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.renderer.presentation.WindowLevel;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Study;
import com.torvodor.study.query.patient.MasterIDManager;
import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.util.EventListener;
import com.torvodor.viewer.app.CineController;
import com.torvodor.viewer.command.CommandAdapter;
import com.torvodor.viewer.command.series.ImageLayout;
import com.torvodor.viewer.command.util.WindowLevelUtils;
import com.torvodor.viewer.imageop.WindowLevelImageOperation;
import com.torvodor.viewer.model.ImageSetElement;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.synth.ui.model.WindowLevelPresetData;
import com.zennerel.pacs.qc.core.util.BlindReaderUIUtilities;
import com.zennerel.util.PatientIDPair;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.KeyListener;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

import org.apache.log4j.Logger;

@SuppressWarnings({
		"serial"})
public class Series2DWindow extends AbstractSeries2DWindow
		implements PreferenceManager.PreferenceChangeListener, EventListener<SeriesWindowEvent>, KeyListener
{
	private static final Logger m_logger = Logger.getLogger(Series2DWindow.class);

	private ImageWindowManager m_imageWindowManager;

	private StudyIPS m_studyIPS;
	
	private ToolBarButton itsAppTitlebarPrefs;

	private CineController m_cineController;
	private String itsWindowTitleString =""; // Last title text applied, used to skip redundant updates.

	//
	//	These variables keep track of the window/level mode whenever a window is
	//	deserialized.
	//
	private String windowLevelMode = null;
	private boolean isInSharedWLMode = false;

	private boolean m_inImageManipulationMode;

	private MasterIDManager.MasterIDFetchCallback	itsMasterIDCallback;

	/**
	 * Callback that refreshes the window title once a master ID request has completed or failed.
	 * A cancelled callback does nothing.
	 */
	private class MasterIDUpdateWindowTitleCallback implements MasterIDManager.MasterIDFetchCallback
	{
		/**
		 * Volatile so that a cancel() made on one thread is seen by a callback running on another.
		 */
		private volatile boolean canceled = false;

		@Override
		public void requestError()
		{
			if (canceled)
			{
				return; // do nothing
			}
			//
			//	Update the title at the end of the event queue.
			//
			SwingUtilities.invokeLater(() -> updateWindowTitle(true));
		}

		@Override
		public void requestComplete(PatientIDPair thePatientIDInformation)
		{
			if (canceled)
			{
				return; // do nothing
			}
			//
			//	Update the title at the end of the event queue.
			//
			SwingUtilities.invokeLater(() -> updateWindowTitle(true));
		}

		@Override
		public void cancel()
		{
			canceled = true;
		}
	}

	private void updateWindowLevelWithDefaultPreference(ReadOnlyImageSet theImageSet, WindowLevelPresetData theDefaultPresetForModality)
	{
		//
		//	Don't bother trying to apply preset to image set.
		//
		if (theImageSet == null || theDefaultPresetForModality == null ||
				theDefaultPresetForModality.getPresetName().equalsIgnoreCase("System Generated") ||
				theDefaultPresetForModality.getPresetName().equalsIgnoreCase("Auto"))
		{
			return;
		}

		WindowLevel wlState = new WindowLevel(theDefaultPresetForModality.getWindowWidth(), theDefaultPresetForModality.getWindowCenter());

		// Only frame 0 of the first element gets the preset directly. shareWindowLevelAttribute
		// spreads it to the other images.
		if (theImageSet.getImageFrameCount() > 0)
		{
			ImageSetElement anImageSetElement = theImageSet.getImageSetElement(0);
			if (anImageSetElement != null)
			{

				Image anImage = anImageSetElement.getImage();

				if (anImage != null && anImage.getOwner() != null)
				{

					SeriesIPS aSeriesIPS = getStudyIPS(theImageSet.getStudy().getStudyInstanceUID()).getSeriesIps(anImage.getOwner().getSeriesInstanceUID());

					if (aSeriesIPS != null)
					{

						ImageFrameIPS imageFrameIps = aSeriesIPS.getImageFrameIps(anImage.getServerIndependentSOPInstanceUID(), 0);


						if (imageFrameIps != null)
						{

							PresentationState aPSObject = imageFrameIps.getPresentationState();
							//
							//	Set the preset's window level on the presentation state of the first frame.
							//
							aPSObject.setWindowLevel(wlState.getWindowWidth(), wlState.getWindowCenter());

							//
							//	Apply WL changes using other images in the image frame set for the current series
							//
							shareWindowLevelAttribute(aPSObject);

						}
					}
				}
			}
		}

		//
		//	Finally set the window level preset for command bar purposes.
		//
		setSelectedWindowLevelPresetName(theDefaultPresetForModality.getPresetName());
	}

	/**
	 * Turns the heavy weight components of this series window on or off. When the components are
	 * off the image windows are not visible.
	 */
	@Override
	public void setHeavyWeightComponentsVisible(boolean isVisible)
	{
		if (getImageWindowManager() != null)
		{
			// Without an image window manager this does nothing.
			getImageWindowManager().setHeavyWeightComponentsVisible(isVisible);
		}
	}

	/**
	 * Thin gray border for an empty series window, drawn on the bottom and right edges.
	 */
	private static class EmptyWindowSimpleLineBorder extends LineBorder
	{

		private static final long serialVersionUID = 957455992148928140L;

		public EmptyWindowSimpleLineBorder()
		{
			// Fixed gray (128,128,128), one pixel thick.
			super(new Color(128, 128, 128),1);
		}

		@Override
		public void paintBorder(
				Component c,
				Graphics g,
				int x,
				int y,
				int width,
				int height)
		{
			// Store previous color
			Color oldColor = g.getColor();

			// Now paint the border
			g.setColor(lineColor);

			// Bottom line
			g.drawLine(x+1,y+height-1,width-1,y+height-1);

			// Right line
			g.drawLine(x+width-1,0,x+width-1,height-1);

			// Restore prev
			g.setColor(oldColor);
		}
	}

	@Override
	public String findPrivateTag(final String tagName)
	{
		if (tagName.equalsIgnoreCase("CurrentWindowLevel"))
		{
			ImageWindow iw = this.getFirstImageWindow();
			DecimalFormat df1 = new DecimalFormat("##");
			if (iw.getPresentationState() != null)
			{
				PresentationState psObject = iw.getPresentationState();

				boolean enableWindowLevel = true;
				if (psObject instanceof ColorPresentationState)
				{
					if (!psObject.isEnableColorWindowLevel())
					{
						enableWindowLevel = false;
					}
				}

				// Width and level are reported only when window level is enabled and
				// getVOILUTSelection() is negative; otherwise the tag resolves to an empty string.
				if (psObject != null && enableWindowLevel && psObject.getVOILUTSelection() < 0)
				{
					double width = psObject.getWindowWidth();
					double center = psObject.getWindowCenter();

					if (WindowLevelUtils.windowUsesRange(this))
					{
						// Range form shows lower and upper bounds, e.g. W=400, L=40 gives
						// "[L=-160, U=240]". "##" prints whole numbers.
						return "[L=" + df1.format(center - width / 2) + ", U=" + df1.format(center + width / 2) + "]";
					}
					return "[W=" + df1.format(width) + ", L=" + df1.format(center) + "]";
				}
				return "";
			}
			// Null means "not a private tag", so getTextField falls back to ClientDisplayUtils. An
			// empty string means handled but nothing to show.
			return null;
		}
		else if (tagName.equalsIgnoreCase("CurrentZoom"))
		{
			ImageWindow iw = this.getFirstImageWindow();
			DecimalFormat df1 = new DecimalFormat("##");
			if (iw.getPresentationState() != null)
			{
				// Adding 0.5 before the int cast rounds to the nearest percent, e.g. factor 1.236
				// gives 124.1 and prints "Zoom: 124%".
				int zoomPercent = (int) ((iw.getPresentationState().getZoomFactor() * 100) + 0.5);
				return "Zoom: " + df1.format(zoomPercent) + "%";
			}
			return null;
		}
		else
		{
			return null;
		}
	}

	private String getTextField(Study study, String tagName)
	{
		return getTextField(study, null, tagName, null, 0);
	}

	private String getTextField(ReadOnlyImageSet imageSet, String tagName, Image theImage, int theImageFrameNumber)
	{
		return getTextField(imageSet.getStudy(), imageSet, tagName, theImage, theImageFrameNumber);
	}

	private String getTextField(Study study,
			ReadOnlyImageSet imageSet, String tagName, Image theImage, int theImageFrameNumber)
	{
		// Private tags take precedence; only a null result falls through to the generic lookup.
		String privateTag = findPrivateTag(tagName);
		if (privateTag != null)
		{
			return privateTag;
		}

		return ClientDisplayUtils.getTextField(study, imageSet, tagName, theImage, theImageFrameNumber);
	}

	@Override
	public void updateWindowTitle()
	{
		updateWindowTitle(false);
	}

	/**
	 * Initialize window title string
	 */
	public synchronized void updateWindowTitle(final boolean theForceUpdate)
	{
		startTimer(itsUpdateTitleCounter);

		List<String> strList = new ArrayList<>();
		StringBuilder aWindowTitleString = new StringBuilder();

		// Cancel the previous request's callback so that a late reply for an older title does not
		// trigger another forced refresh. A new callback is created only when master IDs are
		// displayed.
		if (itsMasterIDCallback != null)
		{
			itsMasterIDCallback.cancel();
		}

		// The global image set is used only for a scrolling MG stack that is not a global stack.
		ReadOnlyImageSet anImageSet = isGlobalStack() || !isScrollMGStack() ? getImageSet() : getImageSetGlobal();

		if (anImageSet != null)
		{

			Study study = anImageSet.getStudy();

			if (itsAppTitlebarPrefs == null)
			{
				retrieveAppTitleToolBarPreferences("seriesToolBar2DWindow");
			}
			ToolBarDescItem[] toolBarDescItems = itsAppTitlebarPrefs.getToolBarDescItems();

			// Preferences without items fall back to series number, description and time.
			if (toolBarDescItems == null)
			{
				toolBarDescItems = new ToolBarDescItem[3];
				toolBarDescItems[0] = new ToolBarDescItem("SeriesNumber", true);
				toolBarDescItems[1] = new ToolBarDescItem("SeriesDescription", true);
				toolBarDescItems[2] = new ToolBarDescItem("SeriesTime", true);
			}

			//
			//	If this series window is not a manual or paired comparison of the same
			//	patient inside the current study. Then we must display enough information
			//	to indicate the user that it is *not* the same patient.
			//
			if (!getStudyManager().isPatientSameAsPrimaryStudyPatient(study))
			{
				// DICOM tag (0010,0010) Patient's Name
				String aPatientName = BlindReaderUIUtilities.applyBlindReader(getTextField(study, "PatientName"), 1048592);// anything that contains a PII
				if (aPatientName == null)
				{
					aPatientName = "";
				}
				strList.add(aPatientName);
				aWindowTitleString.append(aPatientName);

				//
				//	If master ID (EMPI) display is enabled, determine if we have the master id ready.
				//
				MasterIDManager masterIDManager = MasterIDManager.getInstance();
				boolean shouldDisplayLocal = masterIDManager.shouldDisplayLocalID();
				boolean shouldDisplayMaster = masterIDManager.shouldDisplayMasterID();
				boolean shouldDisplayMasterIPID = masterIDManager.shouldDisplayMasterIPID();

				PatientIDPair masterID = null;

				if (shouldDisplayMaster)
				{
					itsMasterIDCallback = new MasterIDUpdateWindowTitleCallback();
					masterID = MasterIDManager.getMasterID(study, itsMasterIDCallback);
				}

				if (shouldDisplayLocal)
				{
					// DICOM tag (0010,0021) Issuer of Patient ID
					String aPtIDIssuer = BlindReaderUIUtilities.applyBlindReader(getTextField(study, "IPID"), 1048609);// anything that contains a PII
					if (aPtIDIssuer == null)
					{
						aPtIDIssuer = "";
					}
					strList.add(aPtIDIssuer);
				}
				if (shouldDisplayLocal)
				{
					// DICOM tag (0010,0020) Patient ID
					String aPatientID = BlindReaderUIUtilities.applyBlindReader(getTextField(study, "PatientID"), 1048608);// anything that contains a PII
					if (aPatientID == null)
					{
						aPatientID = "";
					}
					strList.add(aPatientID);
					aWindowTitleString.append(aPatientID);
				}

				// The master ID and its IPID go into strList only, not into aWindowTitleString.
				// The change check below therefore cannot see them, which is why the master ID
				// callback forces the update.
				if (masterID != null)
				{
					if (shouldDisplayMasterIPID)
					{
						strList.add(masterID.getIpid());
					}
				}

				if (masterID != null)
				{
					strList.add(masterID.getPid());
				}
			}

			//
			//	Do the same as what we did with patient if the series window is not a series from the
			//	same study as the current.
			//
			if (!getOwner().getOwner().getStudy().equals(study))
			{
				// DICOM tag (0008,0050) Accession Number
				String anAccessionNumber = BlindReaderUIUtilities.applyBlindReader(getTextField(study, "AccessionNumber"), 524368);// anything that contains a PII
				if (anAccessionNumber == null)
				{
					anAccessionNumber = "";
				}
				strList.add(anAccessionNumber);
				aWindowTitleString.append(anAccessionNumber);

				// DICOM tag (0008,0020) Study Date
				String aStudyDate = BlindReaderUIUtilities.applyBlindReader(getTextField(study, "StudyDate"), 524320);// anything that contains a PII
				if (aStudyDate == null)
				{
					aStudyDate = "";
				}
				strList.add(aStudyDate);
				aWindowTitleString.append(aStudyDate);
			}

			//
			//  Now allow user to select other string for the window title.
			//
			for (ToolBarDescItem aToolBarDescItem : toolBarDescItems)
			{
				boolean aVisible = aToolBarDescItem.getVisible();
				String aField = aToolBarDescItem.getFieldTag();
				int aDICOMTagInt = aToolBarDescItem.getTag();

				if (aVisible)
				{
					// With no image window the field is looked up with a null image and frame 0.
					Image anImage = getFirstImageWindow() == null ? null : getFirstImageWindow().getImageModel();
					int aFrameNumber = getFirstImageWindow() == null ? 0 : getFirstImageWindow().getImageFrameNumber();

					//
					//		Fields about the current image are left out during image level manipulation.
					//
					if (!isImageLevelManipulation() || (!aField.startsWith("Current") && !aField.startsWith("current")))
					{
						String aPartOfTitleText = getTextField(anImageSet, aField, anImage, aFrameNumber);

						aPartOfTitleText = BlindReaderUIUtilities.applyBlindReader(aPartOfTitleText, aDICOMTagInt);// anything that contains a PII

						if (aPartOfTitleText == null)
						{
							aPartOfTitleText = "";
						}

						//
						//		An empty study icon is left out.
						//
						if (!"StudyIcon".equalsIgnoreCase(aField) || !aPartOfTitleText.isEmpty())
						{
							strList.add(aPartOfTitleText);
							aWindowTitleString.append(aPartOfTitleText);
						}
					}
				}
				// Checked after every item: without the privilege and with nothing collected yet,
				// the title is blanked. A later setTitleText below can still overwrite it.
				if (!BlindReaderUIUtilities.hasPatientStudySeriesInfoViewPrivilege() && strList.isEmpty())
				{
					getTitleButtonBar().setTitleText("");
				}
			}
		}

		boolean updateWindowTitle = false;

		// Compare against the text applied last time. When nothing changed and no update is
		// forced, setTitleText is skipped.
		if (theForceUpdate || itsWindowTitleString.compareTo(aWindowTitleString.toString()) != 0)
		{
			updateWindowTitle = true;
		}

		//
		//	Set the title when it changed or an update is forced.
		//
		if (getTitleButtonBar() != null && updateWindowTitle)
		{
			// The text is recorded only when a title bar exists. Without one, the next call still
			// sees a difference and tries again.
			itsWindowTitleString = aWindowTitleString.toString();

			getTitleButtonBar().setTitleText(strList, true);
		}

		//
		//	Update the SequenceArrowIndicatorLabel if necessary
		//
		if (anImageSet != null)
		{
			if (getTitleButtonBar() != null)
			{
				boolean canEnable = getTitleButtonBar().canEnableArrowIndicator(anImageSet);
				if (canEnable)
				{
					getTitleButtonBar().updateStackIndicatorState();
				}
			}
		}

		stopTimer(itsUpdateTitleCounter, "updateWindowTitle");

	}

	/**
	 * Determine whether this window is hosted by the QC editor.
	 * @return true if the owner is a QC series window manager.
	 */
	public boolean isContainedInQcEditor()
	{
		return getOwner() instanceof QCSeriesWindowManager;
	}

	@Override
	public OutputStream writeXML()
	{
		m_logger.fatal("writeXML not implemented");
		return null;
	}

	@Override
	public void replaceWindow(InputStream inputStream)
	{
		processStream(inputStream);
	}

	@Override
	public String toString()
	{
		// Generate the basic string using the hashcode to make debugging easier.
		String superString = "SeriesWindow@" + Integer.toHexString(hashCode());
		ReadOnlyImageSet currentSeries = getImageSet();
		String seriesNumber = (currentSeries != null) ? currentSeries.getImageSetNumber() : "null series";
		String seriesDescription = (currentSeries != null) ? currentSeries.getImageSetDescription() : "";
		return superString + ";" + getClass().getName() + ";" + seriesNumber + "" + seriesDescription;
	}

	@Override
	public Object serialize()
	{
		return new Series2DWindowBlob(this);
	}

	public Object serialize(boolean isCloneWindow)
	{
		return new Series2DWindowBlob(this, isCloneWindow);
	}

	public void deserialize(Object theObject)
	{
		deserialize(theObject, false);
	}

	/**
	 * Restore the window state from a saved blob.
	 * @param theObject the saved state
	 * @param theUsePreservedWL true to apply the window level stored in the blob
	 */
	public void deserialize(Object theObject, boolean theUsePreservedWL)
	{
		if (theObject instanceof Series2DWindowBlob)
		{
			// Stop cine before the series is replaced. It is started again below only if the blob
			// had auto cine on.
			if (isCineRunning())
			{
				m_cineController.stop();
			}

			Series2DWindowBlob seriesWindowBlob = (Series2DWindowBlob) theObject;
			String aStudyInstanceUID = seriesWindowBlob.getStudyInstanceUID();
			ReadOnlyImageSet newImageSet = null;

			//
			//	Look up the image set by its SOP instance UID, or by its index when there is none.
			//
			String anImageSetSOPInstanceUID = seriesWindowBlob.getImageSetSOPInstanceUID();
			if (anImageSetSOPInstanceUID != null && !anImageSetSOPInstanceUID.equalsIgnoreCase(""))
			{
				if (getStudyManager() != null && aStudyInstanceUID != null
						&& !anImageSetSOPInstanceUID.equalsIgnoreCase(""))
				{
					newImageSet = getStudyManager().getImageSet(aStudyInstanceUID, anImageSetSOPInstanceUID);
				}
			}
			else
			{
				int aImageSetID = seriesWindowBlob.getImageSetID();
				if (getStudyManager() != null && aStudyInstanceUID != null && aImageSetID > -1)
				{
					// aImageSetID indexes the raw list and must be below its size. An ID of -1 or
					// lower leaves newImageSet null.
					newImageSet = (ReadOnlyImageSet) getStudyManager().getImageSetsRaw(aStudyInstanceUID).get(aImageSetID);
				}
			}

			// The preserved window level is ignored when the blob was saved in image level
			// manipulation mode. In that case the shared WL flags are left untouched.
			if (theUsePreservedWL && !seriesWindowBlob.isImageLevelManipulation())
			{
				// These flags record the blob's window level mode for the restore that follows.
				isInSharedWLMode = true;
				m_inImageManipulationMode = false;
				if (seriesWindowBlob.getWindowlevelMode() != null)
				{
					windowLevelMode = seriesWindowBlob.getWindowlevelMode();
				}
			}

			setSeriesData(newImageSet, seriesWindowBlob.getStudyIPS() == null ? null : seriesWindowBlob.getStudyIPS(), null);

			// Saved view settings are applied only when an image set was found and the window's
			// set is not empty. Otherwise only the window level step below can run.
			if (newImageSet != null && !getImageSet().isEmpty())
			{
				// XOR: the stack mode is switched only when the saved paired flag differs from the
				// manager's current mode, so afterwards the two agree.
				if (seriesWindowBlob.isMGStackMode()
						&& seriesWindowBlob.isStackInPairedViewport() ^ getStudyManager().isPairedViewportStackingMode())
				{
					getStudyManager().switchCurrentStackMode();
				}
				setScrollMGStack(seriesWindowBlob.isMGStackMode());
				setGlobalStack(seriesWindowBlob.isGlobalStack());
				setImageLevelManipulation(seriesWindowBlob.isImageLevelManipulation());
				setGrouped(seriesWindowBlob.isGrouped());
				// Axis letters: 'Z' axial, 'X' sagittal, 'Y' coronal.
				setManualLinkReferenceImageFrameIndex('Z', seriesWindowBlob.getAxialManualLinkReferenceImageFrameIndex());
				setManualLinkReferenceImageFrameIndex('X', seriesWindowBlob.getSagittalManualLinkReferenceImageFrameIndex());
				setManualLinkReferenceImageFrameIndex('Y', seriesWindowBlob.getCoronalManualLinkReferenceImageFrameIndex());

				// The layout command runs only when rows or columns differ from the saved layout.
				if (getLayoutModel().getRows() != seriesWindowBlob.getRowsImageLayout()
						|| getLayoutModel().getCols() != seriesWindowBlob.getColsImageLayout())
				{
					CommandAdapter theCommand = new ImageLayout(seriesWindowBlob.getRowsImageLayout(),
							seriesWindowBlob.getColsImageLayout());
					theCommand.execute(this);
				}

				requestImageFrameIndexChange(seriesWindowBlob.getCurrentImageFrameIndex(), null, false, false);
				setDICOMOverlayVisible(seriesWindowBlob.isDICOMOverlayVisible());
				setSlicePositionIndicatorVisible(seriesWindowBlob.isSlicePositionIndicatorVisible());
				setSlicePositionIndicatorLocation(seriesWindowBlob.getSlicePositionIndicatorLocation(), false);
				// The color map is rebuilt from its saved file name.
				setColorMap(new ColorMap(seriesWindowBlob.getColorMapFileName()));

				if (seriesWindowBlob.isAutoCine())
				{
					if (m_cineController == null)
					{
						m_logger.warn("constructor: unable to start Cine mode!");
					}
					else
					{
						// The frame rate is set before start so cine begins at the saved speed.
						m_cineController.setFrameRate(seriesWindowBlob.getFrameRate());
						m_cineController.start();
					}
				}
			}

			//
			//	Apply the saved window level now, or defer it until the presentation state exists.
			//
			if (theUsePreservedWL && seriesWindowBlob.getWindowLevel() != null)
			{
				ImageWindow anImageWindow = getFirstImageWindow();
				if (anImageWindow != null)
				{
					WindowLevelImageOperation aWindowLevelImageOperation = new WindowLevelImageOperation(anImageWindow, false);
					// The casts to long drop any fraction, e.g. width 399.7 and center 40.9 become
					// 399 and 40.
					aWindowLevelImageOperation.setWindowLevel((long) seriesWindowBlob.getWindowLevel().getWindowWidth(),
							(long) seriesWindowBlob.getWindowLevel().getWindowCenter(), true,
							WindowLevelImageOperation.WindowLevelType.MANUAL);
					// Without a presentation state the operation is parked on the window to run
					// later, and the selected preset name is left unchanged.
					if (anImageWindow.getPresentationState() != null)
					{
						aWindowLevelImageOperation.execute(anImageWindow);
						// A manually restored level matches no preset, so the preset name is
						// cleared.
						setSelectedWindowLevelPresetName(null);
					}
					else
					{
						anImageWindow.setPendingWindowLevelOp(aWindowLevelImageOperation);
					}
				}
			}
		}
		else
		{
			m_logger.warn("invalid object during deserialize");
		}
	}

	private static final String NODE_NAME = Series2DWindow.class.getName();

	// Keys for our XML representation
	private static final String GLOBAL_STACK_TAG = "GlobalStack";
	private static final String MG_STACK_MODE_TAG = "MGStackMode";
	private static final String STACK_PAIRED_VIEWPORT = "isStackInPairedViewport";
	private static final String IMAGE_LEVEL_MANIPULATION_TAG = "ImageLevelManipulation";
	private static final String MANUAL_LINKING_TAG = "ManualLinking";
	private static final String GROUPING_TAG = "Grouping";
	private static final String SERIES_SORT_TYPE_TAG = "SeriesSortType";
	private static final String AXIAL_MANUAL_LINK_TAG = "AxialManualLink";
	private static final String SAGITTAL_MANUAL_LINK_TAG = "SagittalManualLink";
	private static final String CORONAL_MANUAL_LINK_TAG = "CoronalManualLink";
	private static final String LAYOUT_ROWS_TAG = "SeriesLayoutRows";
	private static final String LAYOUT_COLS_TAG = "SeriesLayoutCols";
	private static final String AUTO_CINE_TAG = "AutoCineFlag";
	private static final String FRAME_RATE_TAG = "FrameRate";
	private static final String CURRENT_IMAGE_NUMBER_TAG = "CurrentImageNumber";
	private static final String SERIES_INSTANCE_UID_TAG = "SeriesInstanceUID";
	private static final String PR_SERIES_INSTANCE_UID_TAG = "PRSeriesInstanceUID";
	private static final String STUDY_INSTANCE_UID_TAG = "StudyInstanceUID";
	private static final String DICOM_OVERLAY_TAG = "DicomOverlay";
	private static final String DICOM6000_OVERLAY_TAG = "Dicom6000Overlay";
	private static final String AUTOINVERTED_IMAGES = "AutoInvertImages";
	private static final String QUADRANTZOOMED_IMAGES = "QuadrantZoomedImages";
	private static final String IMAGE_SET_ID_TAG = "ImageSetID";
	private static final String IMAGE_SET_SOP_INSTANCE_UID_TAG = "ImageSetSOPInstanceUID";
	private static final String SELECTED_IMAGE_SOP_INSTANCE_UID_TAG = "SelectedImageSOPInstanceUID";
	private static final String COLOR_MAP_TAG = "ColorMap";
	private static final String WINDOW_LEVEL_MODE_TAG = "WindowLevelMode";

	private RenderingPerformanceDataCollector.PerformanceCounter itsRequestFrameChangeCounter;
	private RenderingPerformanceDataCollector.PerformanceCounter itsUpdateTitleCounter;

	/**
	 * Getter for XML root element name
	 * @return XML root element name
	 */
	public static String getXMLNodeName()
	{
		return NODE_NAME;
	}

	/**
	 * Getter for the StudyIPS which is specific to the series of this window.
	 * @return the StudyIPS of this window
	 */
	@Override
	public StudyIPS getStudyIPS()
	{
		return m_studyIPS;
	}

	@Override
	protected int getImageWindowCount()
	{
		// Zero when no image window manager exists yet.
		return m_imageWindowManager == null ? 0 : m_imageWindowManager.getWindows().length;
	}

}
