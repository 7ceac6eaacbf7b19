/*
 * Builds a "Cutlines" menu for an image window whose entries let cut lines from other image sets
 * of the same study be shown on the window's current image frame. getMenuItem resolves the source
 * to an image window and rebuilds the menu through createMenu, which adds one check-box item per
 * qualifying image set. Each item's listener calls the protected addCutLines or removeCutLines
 * hook, and hasCutLines sets its initial check mark. The option is offered only when a boolean
 * preference turns it on.
 */
package com.torvodor.viewer.command.image;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.renderer.presentation.CutLines;
import com.torvodor.renderer.presentation.PresentationStateUtils;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.viewer.app.Thumbnail;
import com.torvodor.viewer.app.ThumbnailManager;
import com.torvodor.viewer.command.ImageWindowCommandAdapter;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.model.ImageSet;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.ui.UIUtilities;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.util.Objects;

import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * Preference-enabled creation of a menu of Cut Lines from all compatible image sets.
 * 
 */
public class CutLinesMenu extends ImageWindowCommandAdapter {

    /**
     * A one-element array so that getMenuItem can return it directly. The menu is rebuilt on each
     * request that resolves to an image window, so its entries and check states reflect that
     * window at that time.
     */
    private JMenu[] itsTopLevelMenu = new JMenu[1];

    public CutLinesMenu() {
    }

    /**
     * Returns the shared one-element array. The menu is rebuilt on the very first call and
     * whenever the source resolves to an image window; a later source that is not an image window
     * gets the last menu built.
     */
    @Override
    public JMenuItem[] getMenuItem(Object theSource) {
        ImageWindow anImageWindow = findImageWindow(theSource);
        if ((itsTopLevelMenu[0] == null) || (anImageWindow != null)) {
            createMenu(anImageWindow);
        }
        return itsTopLevelMenu;
    }

    @Override
    public boolean isAvailable() {
        // The preference defaults to false, so the menu stays hidden unless the key is set to
        // true.
        return PreferenceManager.getInstance().getPreferenceAsBoolean(
                "showCutLinesOptionInMenu", false);
    }

    private void createMenu(final ImageWindow theImageWindow) {
        // A fresh JMenu replaces any previous one, so items and listeners from earlier builds are
        // dropped with it. It starts disabled and is enabled once the first image set qualifies.
        itsTopLevelMenu[0] = new JMenu("Cutlines");
        itsTopLevelMenu[0].setEnabled(false);

        final ReadOnlyImageSet aSourceImageSet = theImageWindow.getSeriesWindow()
                .getImageSet();

        final Image anImage = theImageWindow.getImageModel();
        final int anImageFrameNumber = theImageWindow.getImageFrameNumber();
        // Cut lines are looked up for this image and frame, so a window with a null image model
        // gets a disabled menu with no entries, not even Clear all.
        if (anImage != null) {
            // Add all image sets with same study that have a cut lines defined on the the
            // image and allow them to be selected.
            ThumbnailManager aThumbnailManager = theImageWindow.getStudyManager()
                    .getThumbnailManager();
            // Candidate image sets come from the same study, found through the study instance UID
            // of the image's owner's owner.
            ImageSet[] anImageSets = theImageWindow.getStudyManager().getImageSets(
                    anImage.getOwner().getOwner().getStudyInstanceUID());
            for (ImageSet anImageSet : anImageSets) {
                // Ignore the one this image window is in
                if (Objects.equals(aSourceImageSet, anImageSet)) {
                    continue;
                }
                // Only sets that define cut lines on this particular frame of the image get an
                // entry.
                if (PresentationStateUtils.hasCutLines(anImage, anImageFrameNumber,
                        anImageSet)) {
                    // The series UID is null when the set has no first image or that image has no
                    // owner. If no series is returned for it, the date and time are left off the
                    // label.
                    String aSeriesInstanceUID = ((anImageSet.getFirstImage() != null) && (anImageSet
                            .getFirstImage().getOwner() != null)) ? anImageSet
                            .getFirstImage().getOwner().getSeriesInstanceUID() : null;
                    Series aSeries = anImageSet.getStudy().getSeries(aSeriesInstanceUID);

                    String aMenuString = anImageSet.getImageSetDescription();
                    // A null or blank description falls back to the set number. For example,
                    // number "4" with subset 2 gives "4.2", while subset 0 keeps "4".
                    if ((aMenuString == null) || (aMenuString.trim().length() < 1)) {
                        aMenuString = anImageSet.getImageSetNumber();
                        if (anImageSet.getImageSubsetNumber() > 0) {
                            aMenuString += "." + anImageSet.getImageSubsetNumber();
                        }
                    }
                    // When a series is found, " -- " and its formatted date and time, separated by
                    // a space, are appended to the label.
                    if (aSeries != null) {
                        aMenuString += " -- "
                                + UIUtilities.formatDate(aSeries.getSeriesDate());
                        aMenuString += " "
                                + UIUtilities.formatTime(aSeries.getSeriesTime());
                    }
                    JCheckBoxMenuItem aMenuItem = new JCheckBoxMenuItem(aMenuString);
                    aThumbnailManager.requestThumbnailImage(anImageSet);
                    Thumbnail aThumbnail = aThumbnailManager
                            .getThumbnail(anImageSet);
                    // A 32x32 scaled copy of the set's thumbnail becomes the item's icon.
                    BufferedImage aScaledInstance = aThumbnail.getScaledInstance(32, 32);
                    Graphics aGraphics = aScaledInstance.getGraphics();
                    aGraphics.setColor(Color.black);
                    // drawRect with width and height 31 outlines pixels 0 through 31, which is a
                    // one-pixel black border around the whole 32x32 icon.
                    aGraphics.drawRect(0, 0, 31, 31);
                    aMenuItem.setIcon(new ImageIcon(aScaledInstance));

                    // Check to see if menu item should be selected.
                    final String aCutLineUID = ((anImageSet.getFirstImage() != null)
                            && (anImageSet.getFirstImage().getOwner() != null)) ? anImageSet
                            .getFirstImage().getOwner().getSeriesInstanceUID()
                                    + "." + anImageSet.getImageSubsetNumber() : null;
                    // The check mark is set before the listener is attached, so restoring the
                    // current state does not fire addCutLines or removeCutLines.
                    aMenuItem.setSelected(hasCutLines(theImageWindow, aCutLineUID));
                    itsTopLevelMenu[0].add(aMenuItem);
                    itsTopLevelMenu[0].setEnabled(true);

                    aMenuItem.addItemListener(new ItemListener() {
                        @Override
                        public void itemStateChanged(ItemEvent theE) {
                            // Checking installs the cut lines computed from this image, frame and
                            // set; unchecking removes them by the key built above.
                            if (theE.getStateChange() == ItemEvent.SELECTED) {
                                addCutLines(theImageWindow, anImage, anImageFrameNumber,
                                        anImageSet);
                            } else {
                                removeCutLines(theImageWindow, aCutLineUID);
                            }
                        }
                    });
                }
            }
            // The separator and Clear all are added whenever the image is present, even if no set
            // qualified and the menu stays disabled.
            itsTopLevelMenu[0].addSeparator();
            JMenuItem aMenuItem = new JMenuItem("Clear all");
            aMenuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent theE) {
                    // Removes every cut line in the window's presentation state. The check boxes
                    // are not updated here and show the change only when the menu is rebuilt on
                    // the next request.
                    theImageWindow.getPresentationState().removeAllCutLines();
                }
            });
            itsTopLevelMenu[0].add(aMenuItem);
        }
    }

    /**
     * Protected so subclasses can change how cut lines are applied. This version fetches the
     * CutLines for the frame from the chosen set and hands them to the window.
     */
    protected void addCutLines(ImageWindow theImageWindow, Image theImage,
            int theImageFrameNumber, ImageSet theImageSet) {
        CutLines aCutLines = PresentationStateUtils.getCutLines(theImage,
                theImageFrameNumber, theImageSet);
        theImageWindow.setCutLine(aCutLines);
    }

    /**
     * Takes the series-UID-plus-subset key formed in createMenu, so any change to that format must
     * be matched there.
     */
    protected void removeCutLines(ImageWindow theImageWindow, String theCutLineUID) {
        theImageWindow.removeCutLines(theCutLineUID);
    }

    protected boolean hasCutLines(ImageWindow theImageWindow, String theCutLineUID) {
        return theImageWindow.hasCutLines(theCutLineUID);
    }
}
