/*
 * Builds a "VOI LUT" menu from the image's VOILUTSequence items and applies the chosen item to the
 * window's grayscale presentation state. getMenuItem must run first, because it stores the image
 * window and parses the width and center that setSelection reads later. An item applies both on
 * click (actionPerformed) and on pointer hover (MML), and each path parses the item's index
 * string. When width or center is missing, the renderer's system-generated window level is used
 * instead.
 */
package com.torvodor.viewer.command.image;

import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.dicomproxy.DICOMProxyException;
import com.torvodor.dicomproxy.DICOMUtils;
import com.torvodor.renderer.AMBufferRenderer;
import com.torvodor.renderer.presentation.GrayscalePresentationState;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.study.model.Image;
import com.torvodor.util.WindowCenter;
import com.torvodor.util.WindowWidth;
import com.torvodor.viewer.command.ImageWindowCommandAdapter;
import com.torvodor.viewer.container.ImageWindow;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;

import org.apache.log4j.Logger;

public class ValueOfInterestLUT extends ImageWindowCommandAdapter{
	private static Logger itsLogger = Logger
			.getLogger(ValueOfInterestLUT.class);
	/**
	 * Set by getMenuItem; while it is null, setSelection only logs a warning and returns.
	 */
	private ImageWindow itsImageWindow;
	/**
	 * Stays null when the image has no WindowWidth attribute, which sends setSelection to the
	 * renderer fallback.
	 */
	private WindowWidth itsWindowWidth;
	private WindowCenter itsWindowCenter;

	/**
	 * Applies an item as soon as the pointer enters it, so hovering previews the level; it is
	 * attached only to the radio items built in getMenuItem, which makes the cast hold.
	 */
	class MML extends MouseAdapter
	{
		public void mouseEntered(MouseEvent theMouseEvent)
		{
			String aSelection = theMouseEvent.getComponent().getName();
			String aText = ((JRadioButtonMenuItem) theMouseEvent.getComponent()).getText();

			// Skipping null or empty names keeps Integer.parseInt from throwing.
			if(aSelection != null && aSelection.length() > 0)
			{
				setSelection(Integer.parseInt(aSelection), aText);
			}
		}
	}

	public void actionPerformed(ActionEvent theActionEvent)
	{
		// The action command is the item's index, e.g. "0" for the first item.
		String aSelection = ((JRadioButtonMenuItem) theActionEvent.getSource()).getActionCommand();
		String aText = ((JRadioButtonMenuItem) theActionEvent.getSource()).getText();

		if(aSelection != null && aSelection.length() > 0)
		{
			setSelection(Integer.parseInt(aSelection), aText);
		}
	}

	/**
	 * Acts only on a grayscale state whose stored index differs from theSelection, so hovering
	 * again over the current item changes nothing.
	 */
	private void setSelection(int theSelection, String theDisplayText)
	{
		if (itsImageWindow == null) {
			itsLogger.warn("Invalid Image Window");
			return;
		}
		PresentationState imageFrameIPS = itsImageWindow.getPresentationState();
		if (imageFrameIPS == null) {
			itsLogger.warn("Invalid Presentation State Object");
			return;
		}
		if (imageFrameIPS instanceof GrayscalePresentationState) {
			if(imageFrameIPS.getVOILUTSelection() != theSelection) {

					if(itsWindowWidth != null && itsWindowCenter != null){
						// Width and center take the values that their parsed attributes hold for
						// this index.
						imageFrameIPS.setWindowLevel(itsWindowWidth.getValue(theSelection), itsWindowCenter.getValue(theSelection));    				
					}
					else{
						try {
							AMBufferRenderer aBufferRenderer = itsImageWindow.getRenderer();
							if (aBufferRenderer != null) {
								// The renderer fills slot 0 with the width and slot 1 with the
								// center; they are applied only when the call returns true.
								int[] aWLValues = new int[2];
								if (aBufferRenderer.getSystemGeneratedWindowLevel(aWLValues)) {
									imageFrameIPS.setWindowLevel(aWLValues[0],aWLValues[1]);
								}
							}					
						}
						catch(Exception anException) {
							// A renderer failure is logged, and the preset and index below are
							// still recorded.
							itsLogger.error(anException.getMessage(), anException);
						}
					}


				// Marks the level as preset-driven; storing the index last makes later calls with
				// the same index no-ops and lets getMenuItem preselect that item.
				imageFrameIPS.setUserChangedWindowLevel(false);

				imageFrameIPS.setVOILUTPreset(theDisplayText);
				imageFrameIPS.setVOILUTSelection(theSelection);
			}
		}
	}
	/**
	 * Returns a one-element array holding the menu, or null when there is no DICOM object, the
	 * sequence is null or empty, or reading it fails before any item is built.
	 */
	public JMenuItem[] getMenuItem(Object source) {
		itsImageWindow = findImageWindow(source);
		Image anImage = itsImageWindow.getImageModel();
		ButtonGroup aButtonGroup = null;
		JMenu[] aTopLevelMenu = null;

		DICOMDataObjectProxy aDDO = null;
		DICOMDataObjectProxy[] aVOILUTSequence = null;
		int aVOILUTSeqItemsCount=0;
		boolean aValidItemFound = false;
		

		aDDO = anImage.getDICOMObject();
		if(aDDO != null)
		{

			try {
				aVOILUTSequence = aDDO.getSequence("VOILUTSequence");
				if(aVOILUTSequence != null)
				{
					aVOILUTSeqItemsCount = aVOILUTSequence.length;
					if(aVOILUTSeqItemsCount > 0)
					{
						// Width and center are read before any item exists, so a selection can use
						// them at once.
						setWindowLevel(aDDO);    				
						aButtonGroup = new ButtonGroup();
						aTopLevelMenu = new JMenu[1];
						JRadioButtonMenuItem aChildMenuItem = null;
						aTopLevelMenu[0] = new JMenu("VOI LUT");
						if(aTopLevelMenu != null)
						{
							String aMenuItemString = null;
							for(int anIndex=0; anIndex < aVOILUTSeqItemsCount; anIndex++)
							{
								aMenuItemString = aVOILUTSequence[anIndex].getString("LUTExplanation");
								if(aMenuItemString == null || aMenuItemString.length() == 0)
									aMenuItemString = "VOI LUT - " + anIndex;
								// The same index string goes into both the action command and the
								// name, so the click and hover paths parse the same number.
								String aMenuItemNumber = Integer.toString(anIndex);
								aChildMenuItem = new JRadioButtonMenuItem(aMenuItemString);
								aChildMenuItem.addActionListener(this);
								aChildMenuItem.setActionCommand(aMenuItemNumber);
								aChildMenuItem.setName(aMenuItemNumber);
								aChildMenuItem.addMouseListener(new MML());
								aTopLevelMenu[0].add(aChildMenuItem);
								aButtonGroup.add(aChildMenuItem);

								PresentationState imageFrameIPS = itsImageWindow.getPresentationState();
								if (imageFrameIPS instanceof GrayscalePresentationState) {
									// Preselects the radio item that matches the index already
									// stored in the presentation state.
									if(imageFrameIPS.getVOILUTSelection() == anIndex) {
										aChildMenuItem.setSelected(true);
									}
								}
								aValidItemFound = true;
							}
						}
					}
				}
			} catch (DICOMProxyException anException) {
				itsLogger.warn(anException.getMessage(), anException);
			} finally {
				// Runs even after an exception, releasing the sequence instances fetched above.
				DICOMUtils.freeInstances(aVOILUTSequence);
			}
		}
		if(!aValidItemFound)
			aTopLevelMenu = null;
		return aTopLevelMenu;
	}
	/**
	 * Both fields are cleared first and each is set only when its attribute is present, so a value
	 * from an earlier image does not remain when the new image lacks it.
	 */
	private void setWindowLevel(DICOMDataObjectProxy theDDO)
	{
		if(theDDO != null)
		{
			String aStringValue =null;
			itsWindowWidth = null;
			itsWindowCenter = null;
			try {
				// If reading the width throws, the center is never read and both fields stay null.
				aStringValue = theDDO.getString("WindowWidth");
				if(aStringValue != null)
					itsWindowWidth = new WindowWidth(aStringValue);
				aStringValue = theDDO.getString("WindowCenter");
				if(aStringValue != null)
					itsWindowCenter = new WindowCenter(aStringValue);
			} catch (DICOMProxyException anException) {
				itsLogger.warn(anException.getMessage(), anException);
			}        	
		}
	}

}
