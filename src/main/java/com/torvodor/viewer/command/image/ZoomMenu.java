/*
 * Builds the image window's "Zoom" popup menu each time getMenuItem is asked for it, from the
 * window's current presentation state. createMenu adds fixed-percentage items, then fit and manual
 * items, and for images whose series modality passes MammoUtils.isMGWorkflowSupported it adds
 * intelligent, synchronized and quadrant items via createMGMenuItems. Every radio item joins one
 * ButtonGroup, and each builder reports whether it selected an item so that createMenu can fall
 * back to selecting Manual. Each enabled item's listener wraps a Zoom command carrying a mode
 * string and, where relevant, a percentage.
 */
package com.torvodor.viewer.command.image;

import com.torvodor.imageprocessor.IntelligentZoomHandler;
import com.torvodor.renderer.presentation.Orientation;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.viewer.command.CommandAdapter;
import com.torvodor.viewer.command.ImageWindowCommandAdapter;
import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.container.DragAndDropWindow;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.ImageWindowManager;
import com.torvodor.viewer.container.Series2DWindow;
import com.torvodor.viewer.container.SeriesWindowManager;
import com.torvodor.viewer.util.MammoUtils;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;

import org.apache.log4j.Logger;

public class ZoomMenu extends ImageWindowCommandAdapter {
    /**
     * Shared by all instances; used only to log the menu's action commands at info level.
     */
    private static Logger m_logger = Logger.getLogger(ZoomMenu.class);

    /**
     * The menu comes back through slot 0 of theTopLevelMenu rather than a return value; the caller
     * passes a one-element array.
     */
    private void createMenu(ImageWindow theImageWindow, JMenu[] theTopLevelMenu) {

        boolean aHasItemBeenSelected = false;
        PresentationState aPresentationState = theImageWindow.getPresentationState();
        // Rounds the zoom factor to a whole percentage, e.g. 1.996 gives 199.6 + 0.5 = 200.1,
        // truncated to 200, so it can be compared with the integer percentages of the items.
        int aZoomPercentage = (int)(aPresentationState.getZoomFactor() * 100.0 + 0.5);
        PresentationState.PresentationMode aPresentationMode = aPresentationState.getPresentationMode();
        // Stays null unless the series window is a Series2DWindow; then only the presentation mode
        // can make an item match the current state.
        String aZoomMode = null;
        if (theImageWindow.getSeriesWindow() instanceof Series2DWindow) {
        	aZoomMode = ((Series2DWindow)theImageWindow.getSeriesWindow()).getCurrentZoomMode();
        }

        theTopLevelMenu[0] = new JMenu("Zoom");

        final ButtonGroup aZoomButtonGroup = new ButtonGroup();

        theTopLevelMenu[0].addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                m_logger.info("activeEvent_zoomMenu: " + actionEvent.getActionCommand());
            }
        });

        // Each call returns true only if it selected its item; OR-ing keeps any earlier true. For
        // a factor of 2.0 with mode "FIXED", only the 200% call returns true.
        aHasItemBeenSelected |= createFixedMenuItem(theImageWindow, theTopLevelMenu[0], aZoomButtonGroup, aZoomMode, aPresentationMode, aZoomPercentage, 50);
        aHasItemBeenSelected |= createFixedMenuItem(theImageWindow, theTopLevelMenu[0], aZoomButtonGroup, aZoomMode, aPresentationMode, aZoomPercentage, 100);
        aHasItemBeenSelected |= createFixedMenuItem(theImageWindow, theTopLevelMenu[0], aZoomButtonGroup, aZoomMode, aPresentationMode, aZoomPercentage, 200);
        aHasItemBeenSelected |= createFixedMenuItem(theImageWindow, theTopLevelMenu[0], aZoomButtonGroup, aZoomMode, aPresentationMode, aZoomPercentage, 300);
        aHasItemBeenSelected |= createFixedMenuItem(theImageWindow, theTopLevelMenu[0], aZoomButtonGroup, aZoomMode, aPresentationMode, aZoomPercentage, 400);

        theTopLevelMenu[0].addSeparator();

        // Rounded the same way as the current zoom so the two percentages can be compared for
        // equality; the label below recomputes the same value.
        int aFitPercentage = (int)(theImageWindow.getFitToScreenZoomFactor() * 100.0f + 0.5);

        final JRadioButtonMenuItem aCenterFillZoom = new JRadioButtonMenuItem("Center and Fill ["
                + (int)(theImageWindow.getFitToScreenZoomFactor() * 100.0f + 0.5) + "%]");
        aCenterFillZoom.addActionListener(new CommandAdapter.ActionListenerWithSource(new Zoom("FIT_TO_SCREEN"),
                                                   theImageWindow));
        // Selection needs both the same rounded percentage and a fit state, either the
        // "FIT_TO_SCREEN" zoom mode or SCALE_TO_FIT presentation, so a fixed 100% that happens to
        // equal the fit percentage does not also select this item.
        if ((aZoomPercentage == aFitPercentage) && ("FIT_TO_SCREEN".equals(aZoomMode)
												|| (aPresentationMode == PresentationState.PresentationMode.SCALE_TO_FIT))) {
        	aCenterFillZoom.setSelected(true);
            aHasItemBeenSelected = true;
        }
        theTopLevelMenu[0].add(aCenterFillZoom);
        aZoomButtonGroup.add(aCenterFillZoom);

        // The label shows the current rounded percentage; the command is built with 0 as its
        // percentage.
        final JRadioButtonMenuItem aManualZoom = new JRadioButtonMenuItem("Manual... ["+aZoomPercentage+"%]");
        aManualZoom.addActionListener(new CommandAdapter.ActionListenerWithSource(new Zoom("MANUAL", 0),
                                                   theImageWindow));
        theTopLevelMenu[0].add(aManualZoom);
        aZoomButtonGroup.add(aManualZoom);

        aHasItemBeenSelected |= createMGMenuItems(theImageWindow, theTopLevelMenu[0], aZoomButtonGroup, aZoomMode, aPresentationMode, aZoomPercentage);
        // Manual is the fallback, selected only when no other item matched, so the group always
        // shows one choice.
        if (!aHasItemBeenSelected) {
        	aManualZoom.setSelected(true);
        }
    }


    /**
     * Adds one "N%" item and selects it when the current rounded percentage equals N and the state
     * is a fixed zoom (mode "FIXED" or MAGNIFY presentation). Returns whether it selected the
     * item.
     */
    private boolean createFixedMenuItem(ImageWindow theImageWindow, JMenu theTopLevelMenu, ButtonGroup theButtonGroup, String theZoomMode, PresentationState.PresentationMode thePresentationMode, int theCurrentPercentage, int theFixedPercentage) {

        boolean aWasSelected = false;

        JRadioButtonMenuItem aMenuItem = new JRadioButtonMenuItem(String.valueOf(theFixedPercentage) + "%");
        aMenuItem.addActionListener(new CommandAdapter.ActionListenerWithSource(new Zoom("FIXED",
                                                   theFixedPercentage), theImageWindow));
        // The item is selected before being added to the group; Swing's ButtonGroup.add clears a
        // newly added button's selection when the group already has one, so the first selected
        // item added keeps it.
        if ((theCurrentPercentage == theFixedPercentage) && ("FIXED".equals(theZoomMode)
        					|| (thePresentationMode == PresentationState.PresentationMode.MAGNIFY))) {
            aMenuItem.setSelected(true);
            aWasSelected = true;
        }
        theTopLevelMenu.add(aMenuItem);
        theButtonGroup.add(aMenuItem);

        return aWasSelected;
    }


    /**
     * Adds the mammography-only items and returns whether one of them was selected; for other
     * images it adds nothing and returns false.
     */
    private boolean createMGMenuItems(ImageWindow theImageWindow, JMenu theTopLevelMenu, ButtonGroup theZoomButtonGroup, String theZoomMode, PresentationState.PresentationMode thePresentationMode, int theCurrentPercentage) {

        boolean aWasItemSelected = false;
        boolean aModalityMG = false;
        Image anImage = null;
        Orientation anOrientation = null;
        boolean hasMixedWindow = false;

        if (theImageWindow != null) {
            PresentationState anImageFrameIPS = theImageWindow.getPresentationState();
            if (anImageFrameIPS != null)
                anOrientation = anImageFrameIPS.getOrientation();
            anImage = theImageWindow.getImageModel();
            if (anImage != null) {
                // Because && binds tighter than ||, a breast tomo image qualifies whatever its
                // orientation; other images need an orientation with zero rotation.
                if ((anOrientation != null) && (anOrientation.getRotation() == 0) || anImage.isBreastTomoImage()) {
                    Series aSeries = anImage.getOwner();
                    if (aSeries != null) {
                        if (MammoUtils.isMGWorkflowSupported(aSeries.getModality()))
                            aModalityMG = true;
                    }
                }
            }
        }

        // aModalityMG is true only after anImage was found non-null, so the later anImage calls in
        // this block rely on that.
        if (aModalityMG) {

            DragAndDropWindow[] aSeriesWindows = null;
            boolean anIsAnyImageRotated = false;
            int aVisibleWindowsCount = 0;

            // Walks up from the image window through its manager and series window to the series
            // window manager to reach every series window; any null link leaves the array null and
            // the count 0.
            ImageWindowManager anImageWindowManager = theImageWindow.getOwner();
            if (anImageWindowManager != null) {
                AbstractSeriesWindow anAbstractSeriesWindow = anImageWindowManager.getOwner();
                if (anAbstractSeriesWindow != null) {
                    SeriesWindowManager aSeriesWindowManager = anAbstractSeriesWindow.getOwner();
                    if (aSeriesWindowManager != null) {
                        aSeriesWindows = aSeriesWindowManager.getWindows();
                        if (aSeriesWindows != null)
                            aVisibleWindowsCount = aSeriesWindows.length;
                    }
                }
            }

            if (aSeriesWindows != null) {
                for (int anIndex =0; anIndex < aSeriesWindows.length; anIndex++) {
                    // Any window that is not a Series2DWindow marks the layout as mixed, which
                    // hides both synchronized items.
                    if (!(aSeriesWindows[anIndex] instanceof Series2DWindow))
                        hasMixedWindow = true;
                    else {
                        Series2DWindow aSeries2DWindow = (Series2DWindow)aSeriesWindows[anIndex];
                        // Only showing 2D windows are checked for rotation, and only through their
                        // first image window; a non-zero rotation on a non-tomo image hides the
                        // synchronized items.
                        if ((aSeries2DWindow != null) && aSeries2DWindow.isShowing()) {
                            ImageWindow aFirstImageWindow = aSeries2DWindow.getFirstImageWindow();
                            if (aFirstImageWindow != null){
                                Image firstImage = aFirstImageWindow.getImageModel();
                                PresentationState anImageFrameIPS = aFirstImageWindow.getPresentationState();
                                if (anImageFrameIPS != null)
                                    anOrientation = anImageFrameIPS.getOrientation();
                                if ((anOrientation != null) && (anOrientation.getRotation() != 0) && firstImage!=null && !firstImage.isBreastTomoImage())
                                    anIsAnyImageRotated = true;
                            }
                        }
                    }
                }
            }

            // Added disabled and without a listener; it becomes usable only if tissue detection
            // succeeds and a positive zoom factor is found below.
            JRadioButtonMenuItem anIntelligentZoom = new JRadioButtonMenuItem("Intelligent Zoom");
            theTopLevelMenu.add(anIntelligentZoom);
            theZoomButtonGroup.add(anIntelligentZoom);
            anIntelligentZoom.setEnabled(false);

            JRadioButtonMenuItem aSynchronizedIntelligentZoom = null;
            //if an image is rotated then there should not be a synchronized intelligent zoom or quadrant zoom
            if (!anIsAnyImageRotated && !hasMixedWindow && aVisibleWindowsCount > 1) {
                aSynchronizedIntelligentZoom = new JRadioButtonMenuItem("Synchronized Intelligent Zoom");
                theTopLevelMenu.add(aSynchronizedIntelligentZoom);
                theZoomButtonGroup.add(aSynchronizedIntelligentZoom);
                aSynchronizedIntelligentZoom.setEnabled(false);
            }

            JRadioButtonMenuItem aSynchronizedQuadrantZoom = null;
            //if an image is rotated then there should not be a synchronized intelligent zoom or quadrant zoom
            if (!anIsAnyImageRotated && !hasMixedWindow && aVisibleWindowsCount > 1) {
                aSynchronizedQuadrantZoom = new JRadioButtonMenuItem("Synchronized Quadrant View");
                theTopLevelMenu.add(aSynchronizedQuadrantZoom);
                theZoomButtonGroup.add(aSynchronizedQuadrantZoom);
                aSynchronizedQuadrantZoom.setEnabled(false);
            }

            Rectangle aBodyPartRegionBounds = anImage.getBodyPartRegionBounds();
            if (aBodyPartRegionBounds != null) {

                // The intelligent item needs body-part bounds and successful tissue detection; the
                // synchronized items below need only the bounds.
                if (anImage.isTissueRegionDetectionSucceded()) {

                    int aNewZoomFactor = (int)(IntelligentZoomHandler.getBodyPartFullViewZoomFactor(theImageWindow) * 100.0 + 0.5);
                    // A factor below 0.005 rounds to 0 and leaves the item disabled.
                    if (aNewZoomFactor > 0) {
                    	anIntelligentZoom.setText("Intelligent Zoom ["+aNewZoomFactor+"%]");
                        anIntelligentZoom.addActionListener(new CommandAdapter.ActionListenerWithSource(new Zoom("INTELLIGENT_ZOOM", 0),
                                                                   theImageWindow));
                        // Like the fixed items, selection requires both the matching rounded
                        // percentage and an intelligent zoom mode or INTELLIGENT presentation.
                        if ((theCurrentPercentage == aNewZoomFactor) && ("INTELLIGENT_ZOOM".equals(theZoomMode)
                        					|| (thePresentationMode == PresentationState.PresentationMode.INTELLIGENT))) {
                        	anIntelligentZoom.setSelected(true);
                            aWasItemSelected = true;
                        }
                        anIntelligentZoom.setEnabled(true);
                    }
                }

                // The synchronized percentage comes from the window's own intelligent zoom factor
                // rather than the body-part full-view factor used above.
                int aNewZoomFactor = (int)(theImageWindow.getIntelligentZoomFactor() * 100.0 + 0.5);
                if (aNewZoomFactor > 0) {
                    if (!anIsAnyImageRotated && !hasMixedWindow && aVisibleWindowsCount > 1) {
                        aSynchronizedIntelligentZoom.setText("Synchronized Intelligent Zoom ["+aNewZoomFactor+"%]");
                        aSynchronizedIntelligentZoom.addActionListener(new CommandAdapter.ActionListenerWithSource(new Zoom("SYNCHORINZED_INTELLIGENT_ZOOM", 0),
                                                                   theImageWindow));
                        if ((theCurrentPercentage == aNewZoomFactor) && ("SYNCHORINZED_INTELLIGENT_ZOOM".equals(theZoomMode)
		                        					|| (thePresentationMode == PresentationState.PresentationMode.SYNCHORINZED_INTELLIGENT_ZOOM))) {
                        	aSynchronizedIntelligentZoom.setSelected(true);
                            aWasItemSelected = true;
                        }
                        aSynchronizedIntelligentZoom.setEnabled(true);
                    }

                    // Runs before the quadrant count and current quadrant are read, and runs even
                    // when the quadrant item was not created.
                    theImageWindow.findQuadrants();
                    if (!anIsAnyImageRotated && !hasMixedWindow && aVisibleWindowsCount > 1) {
                        int aQuadrantCount = theImageWindow.getSyncQuadrantCount();
                        // With one quadrant or none the item stays disabled, labelled without
                        // numbers.
                        if (aQuadrantCount > 1) {
                            int aCurrentQuadrant = theImageWindow.getCurrentSyncQuadrant();
                            aSynchronizedQuadrantZoom.setText("Synchronized Quadrant View ["+aCurrentQuadrant+" of "+aQuadrantCount+"]");
                            aSynchronizedQuadrantZoom.addActionListener(new CommandAdapter.ActionListenerWithSource(new Zoom("SYNCHORINZED_QUADRANT_ZOOM", 0),
                                                                       theImageWindow));
                            // Unlike the other items, quadrant selection does not compare
                            // percentages; the mode or QUADRANT presentation alone selects it.
                            if (("SYNCHORINZED_QUADRANT_ZOOM".equals(theZoomMode)
		                        					|| (thePresentationMode == PresentationState.PresentationMode.QUADRANT))) {
                               	aSynchronizedQuadrantZoom.setSelected(true);
	                            aWasItemSelected = true;
	                        }
                            aSynchronizedQuadrantZoom.setEnabled(true);
                        }
                    }
                }
            }
        }

        return aWasItemSelected;
    }


	/**
	 * Returns the one-element JMenu array directly, which Java's array covariance allows as a
	 * JMenuItem array; a fresh menu is built on each call so it reflects the current zoom.
	 */
	@Override
	public JMenuItem[] getMenuItem(Object source) {
        ImageWindow imageWindow = findImageWindow(source);
        JMenu[] m_topLevelMenu = new JMenu[1];
        createMenu(imageWindow, m_topLevelMenu);
        return m_topLevelMenu;
    }
}
