/*
 * Puts a study link into a chat session panel, choosing the study by where the event came from. An
 * arrow-button click builds a popup of open remote studies across live viewers through
 * showActiveStudyList, addStudyLinkMenuItem and addJMenuItemIfRequired; picking an item comes back
 * into actionPerformed with the item as source. Any other source links the primary study of each
 * live, non-secondary viewer. getToolTipForStudy supplies the HTML tooltip passed with each link,
 * and studies whose locator is a file URL are skipped on every path.
 */
package com.torvodor.im.ui.actions;

import com.torvodor.im.ui.ChatSessionPanel;
import com.torvodor.models.StudySynopsis;
import com.torvodor.study.model.Study;
import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.container.ImageViewerContentPane;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.images.LoadImages;
import com.torvodor.viewer.synth.ui.common.FixedFontMenuItem;
import com.torvodor.viewer.synth.ui.widget.ArrowButton;
import com.torvodor.viewer.ui.UIUtilities;
import com.torvodor.viewer.util.StudyLocator;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.apache.log4j.Logger;

public class SendPrimaryStudyLink extends IMAction {

    private final static Logger itsLogger = Logger
                .getLogger(SendPrimaryStudyLink.class);
    private static final long serialVersionUID = 1L;
    private ChatSessionPanel itsChatSessionPanel;
    /**
     * One shared icon, loaded at class initialisation at size 20, serves both the action and every
     * popup item.
     */
    private static ImageIcon sendLinkIcon = LoadImages.getImage(
                "im/icon_StudyLink.svg", 20);

    public SendPrimaryStudyLink(ChatSessionPanel theChatSessionPanel) {
        this.putValue(SMALL_ICON, sendLinkIcon);
        itsChatSessionPanel = theChatSessionPanel;
    }

    @Override
    public void actionPerformed(ActionEvent theSource) {
        // The source type selects the mode; menu items reach here because showActiveStudyList
        // registers this action as their listener.
        Object source = theSource.getSource();
        if (source instanceof ArrowButton) { // Populate and show the list of
                                             // open studies.
            showActiveStudyList((ArrowButton) source);
        }
        else if (source instanceof StudyLinkMenuItem) {
            // The item carries the UID and tooltip captured when the popup was built, so the link
            // reflects the study at that time rather than a fresh lookup.
            StudyLinkMenuItem aStudyLinkMenuItem = ((StudyLinkMenuItem) source);
            itsChatSessionPanel.setStudyLink(((StudyLinkMenuItem) source)
                    .getStudyInstanceUID(), ((StudyLinkMenuItem) source)
                    .getText(), aStudyLinkMenuItem.getToolTip());
        }
        else {
            // Send a link to the primary study of each alive, non-secondary
            // ImageViewerContainer.

            List<ImageViewerContainer> mStaticlistdiagnosticviewers = ImageViewerContainer
                        .getImageViewerContainerList();
            // setStudyLink is called once for each qualifying container in list order, so with
            // several live primary viewers the panel receives several calls from one event.
            for (ImageViewerContainer imageViewerContainer : mStaticlistdiagnosticviewers) {
                if (imageViewerContainer != null
                            && imageViewerContainer.isAlive()
                            && !imageViewerContainer.isSecondaryViewerFlag()) {
                    StudyManager aStudyManager = imageViewerContainer
                                .getStudyManager();
                    if (aStudyManager != null) {
                        // get active study and it's instance UID
                        String primaryStudyUID = aStudyManager
                                    .getPrimaryStudyUID();
                        // Null, empty or whitespace-only UIDs are skipped; a UID of three spaces
                        // trims to length 0.
                        if (primaryStudyUID != null
                                    && primaryStudyUID.trim().length() > 0) {
                            StudyLocator studyLocator = aStudyManager
                                        .getStudyLocator(primaryStudyUID);
                            // A missing locator or a file URL locator, which the log calls a local
                            // study, is logged at debug level and not linked.
                            if ((studyLocator == null)
                                        || studyLocator.isFileURL())
                                itsLogger
                                            .debug("Ignoring the local study");
                            else {
                                // The synopsis feeds both the visible descriptor and the tooltip;
                                // getToolTipForStudy returns null when the synopsis is null.
                                StudySynopsis studySynopsis = aStudyManager
                                            .getStudySynopsis(primaryStudyUID);
                                itsChatSessionPanel.setStudyLink(
                                            primaryStudyUID,
                                            UIUtilities
                                                        .formatStudyMenuItemDescriptor(
                                                                    studySynopsis,
                                                                    true),
                                            getToolTipForStudy(studySynopsis));
                            }
                        }
                    }
                }
            }
        }
    }

    private void showActiveStudyList(ArrowButton theArrowButton) {
        // A new popup is built on every arrow click, so it lists the studies open at that moment.
        JPopupMenu popupMenu = new JPopupMenu();
        // Menu items keyed by Study Instance UID.
        HashMap<String, JMenuItem> aHashMap = new HashMap<String, JMenuItem>();

        // This loop collects all open studies for all the viewers opened.
        List<ImageViewerContainer> mStaticlistdiagnosticviewers = ImageViewerContainer
                    .getImageViewerContainerList();
        // Unlike the primary-study path, this loop includes secondary viewers; only containers
        // that are not alive are skipped.
        for (ImageViewerContainer aImageViewerContainer : mStaticlistdiagnosticviewers) {
            
            if(!aImageViewerContainer.isAlive())
                continue;
            addStudyLinkMenuItem(aHashMap, aImageViewerContainer);
            
        }
        // HashMap iteration order decides the menu order, which need not match the order in which
        // studies were found.
        Collection<JMenuItem> values = aHashMap
                    .values();
        for (JMenuItem jMenuItem : values) {
            popupMenu.add(jMenuItem);
            // Clicks on items return to actionPerformed, where the StudyLinkMenuItem branch sets
            // the link.
            jMenuItem.addActionListener(this);
        }
        // Popup origin is x 0 and y equal to the arrow button's y plus its height, in the button's
        // coordinate space.
        popupMenu.show(theArrowButton, 0,
                    theArrowButton.getY() + theArrowButton.getHeight());
    }

    /**
     * Walks container to content pane to study window manager, stopping silently at any null, then
     * offers the primary study window first and every other window after it.
     */
    private void addStudyLinkMenuItem(HashMap<String, JMenuItem> theHashMap,
                ImageViewerContainer theImageViewerContainer) {
        if (theImageViewerContainer != null) {
            ImageViewerContentPane anImageViewerContentPane = theImageViewerContainer
                        .getImageViewerContentPane();
            if (anImageViewerContentPane != null) {
                StudyWindowManager aStudyWindowManager = anImageViewerContentPane
                            .getStudyWindowManager();
                if (aStudyWindowManager != null) {
                    StudyWindow aPrimaryStudyWindow = aStudyWindowManager
                                .getPrimaryStudyWindow();
                    if ((aPrimaryStudyWindow != null)
                                && (aPrimaryStudyWindow.getStudy() != null)) {
                        addJMenuItemIfRequired(theHashMap, aPrimaryStudyWindow);
                    }
                    StudyWindow[] windows = aStudyWindowManager.getWindows();
                    for (StudyWindow studyWindow : windows) {
                        // Objects.equals tolerates a null primary window, so when there is no
                        // primary every window is offered.
                        if (!Objects.equals(studyWindow,
                                    aPrimaryStudyWindow)) { // don't add
                                                            // primary item
                                                            // again
                            addJMenuItemIfRequired(theHashMap, studyWindow);
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds one menu item for a window's study, keyed by its instance UID; a study open in several
     * windows or viewers keeps only the item put last, since put replaces the earlier entry.
     */
    private void addJMenuItemIfRequired(HashMap<String, JMenuItem> theHashMap,
                StudyWindow theStudyWindow) {
        if (theStudyWindow != null) {
            Study theStudy = theStudyWindow.getStudy();
            if (theStudy != null) {
                StudyManager aStudyManager = theStudyWindow.getStudyManager();
                if (aStudyManager != null) {
                    String aStudyInstanceUID = theStudy.getStudyInstanceUID();
                    StudyLocator studyLocator = aStudyManager
                                .getStudyLocator(aStudyInstanceUID);

                    StudySynopsis aStudySynopsis = aStudyManager
                                .getStudySynopsis(aStudyInstanceUID);
                    // Items are made only when the study has a non-file locator and a synopsis,
                    // because the descriptor and tooltip both come from the synopsis.
                    if ((studyLocator == null) || studyLocator.isFileURL()
                                || aStudySynopsis == null)
                        itsLogger.debug("Ignoring the local study");
                    else {
                        String aStudyMenuDesc = UIUtilities
                                    .formatStudyMenuItemDescriptor(
                                                aStudySynopsis, true);
                        // The map key comes from the Study, while the item's UID comes from the
                        // synopsis.
                        theHashMap
                                    .put(aStudyInstanceUID,
                                                new StudyLinkMenuItem(
                                                            aStudyMenuDesc,
                                                            sendLinkIcon,
                                                            aStudySynopsis
                                                                        .getStudyInstanceUid(),
                                                            getToolTipForStudy(aStudySynopsis)));
                    }
                }
            }
        }
    }

    /**
     * Builds an HTML tooltip with six synopsis fields, one per line, then a note on right and left
     * clicks; a field with no value shows its label followed by nothing, e.g. Modality and a
     * colon, then a line break.
     */
    private String getToolTipForStudy(StudySynopsis theStudySynopsis) {
        if (theStudySynopsis == null) {
            return null;
        }
        // Capacity 32 is only a starting size; the builder grows as needed.
        StringBuilder aToolTip = new StringBuilder(32);
        aToolTip.append("<html>");
        String aValue = ClientDisplayUtils.getTextField(theStudySynopsis,
                    "PatientName");
        aToolTip.append("PatientName: ").append(aValue == null ? "" : aValue);
        aToolTip.append("<br>");
        aValue = ClientDisplayUtils.getTextField(theStudySynopsis, "StudyDate");
        aToolTip.append("StudyDate: ").append(aValue == null ? "" : aValue);
        aToolTip.append("<br>");
        aValue = ClientDisplayUtils.getTextField(theStudySynopsis, "StudyTime");
        aToolTip.append("StudyTime: ").append(aValue == null ? "" : aValue);
        aToolTip.append("<br>");
        aValue = ClientDisplayUtils.getTextField(theStudySynopsis,
                    "AccessionNumber");
        aToolTip.append("AccessionNumber: ")
                    .append(aValue == null ? "" : aValue);
        aToolTip.append("<br>");
        aValue = ClientDisplayUtils.getTextField(theStudySynopsis, "Modality");
        aToolTip.append("Modality: ").append(aValue == null ? "" : aValue);
        aToolTip.append("<br>");
        aValue = ClientDisplayUtils.getTextField(theStudySynopsis,
                    "StudyDescription");
        aToolTip.append("StudyDescription: ")
                    .append(aValue == null ? "" : aValue);
        aToolTip.append("<br>");
        aToolTip.append("<hr><h4>Note: <b>Right click</b> to open study in <b>Primary Viewer</b>");
        aToolTip.append("<br>");
        aToolTip.append("<b>Left click</b> to open study in <b>Secondary Viewer</b><i></h4><hr >");

        aToolTip.append("</html>");
        return aToolTip.toString();
    }

    /**
     * Popup entry that keeps the study UID and tooltip text beside its label, so actionPerformed
     * can read them back from the event source.
     */
    private class StudyLinkMenuItem extends FixedFontMenuItem {
        private static final long serialVersionUID = 1L;
        private String itsStudyInstanceUID;
        private String itsToolTip;
        public StudyLinkMenuItem(String text, Icon icon,
                    String studyInstanceUID, String toolTip) {
            super(text, icon);
            itsStudyInstanceUID = studyInstanceUID;
            // The tooltip is only stored for getToolTip; this constructor does not set it on the
            // component.
            itsToolTip = toolTip;
            // Font is fixed at plain 12 point for every study entry.
            setFont(new Font("MS Sans Serif", Font.PLAIN, 12));
        }

        public String getStudyInstanceUID() {
            return itsStudyInstanceUID;
        }

        public String getToolTip() {
            return itsToolTip;
        }

    }
}
