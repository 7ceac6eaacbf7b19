/*
 * Builds the editor for one DICOM overlay quadrant. It is a scroll pane over a single-column
 * GridBagLayout panel that holds two header labels and then one QuadrantSearchField row per
 * overlay entry. Callers fill rows through addItem and read them back through getSearchFieldList.
 * The + and − buttons of each row go to ButtonClickHandler, which appends or deletes rows, moves
 * the + to the new last row and resizes the pane. ResizeHandler recomputes the pane height when
 * the main panel is resized, and ButtonClickHandler and DocumentHandler set the overlays panel's
 * unsaved-changes flag.
 */
package com.torvodor.viewer.synth.preferences;

import com.torvodor.viewer.images.LoadImages;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.zennerel.pacs.services.PreferenceDto;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class QuadrantPane extends JScrollPane {

    private static final long serialVersionUID = 1L;
    private JPanel itsMainPanel = new JPanel();
    private GridBagConstraints itsGridBagConstraints = new GridBagConstraints();
    /**
     * Element 0 is the default field made by the constructor and is never added to itsMainPanel.
     * Elements from 1 on are the visible rows, so list index i sits at panel component index i +
     * 1, after the two header labels.
     */
    private List<QuadrantSearchField> itsSearchFieldList = new ArrayList<QuadrantSearchField>();
    private ButtonClickHandler itsBtnClickHandler = new ButtonClickHandler();
    /**
     * One instance is shared by every row, so an edit in any row's text reaches the same overlays
     * panel.
     */
    private DocumentHandler itsDocumentHandler;
    private DICOMOverlaysPanel.DicomQuadrantPanel itsDicomQuadrantPanel;
    /**
     * These are the row height and bottom margin in pixels used to size the pane: the height is
     * rows times 26, capped at the quadrant panel height minus 20.
     */
    private final int itsRowHeight = 26;
    private final int itsReviseValue = 20;

    private ResizeHandler itsResizeHandler = new ResizeHandler();

    private DICOMOverlaysPanel itsDicomOverlaysPanel;

    public QuadrantPane(DICOMOverlaysPanel.DicomQuadrantPanel theDicomQuadrantPanel,
            DICOMOverlaysPanel theDicomOverlaysPanel, String theModality,
            HashMap<String, PreferenceDto> theTemplateSettings) {

        LookAndFeelManager.setSynthLookAndFeel();

        Color foregroundColor = null;
        if (LookAndFeelManager.useLightUI()) {
            foregroundColor = Color.black;
        } else {
            foregroundColor = Color.white;
        }
        Color aBackgroundColor = new Color(36, 36, 36);
        GridBagLayout aGridBagLayout = new GridBagLayout();

        itsDicomQuadrantPanel = theDicomQuadrantPanel;
        itsDicomOverlaysPanel = theDicomOverlaysPanel;

        // These constraints are reused for every add. With gridx fixed at 1 and the default
        // relative gridy, each component goes just below the previous one, giving one column that
        // stretches horizontally.
        itsGridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        itsGridBagConstraints.gridx = 1;
        itsGridBagConstraints.weightx = 1.0;
        itsGridBagConstraints.insets = new Insets(2, 4, 2, 4);
        // The listener sits on the viewport's view rather than on the scroll pane, so
        // ResizeHandler runs when the view itself changes size.
        itsMainPanel.addComponentListener(itsResizeHandler);
        itsMainPanel.setLayout(aGridBagLayout);

        itsMainPanel.setBackground(aBackgroundColor);
        setViewportView(itsMainPanel);
        setBackground(aBackgroundColor);
        setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        setBorder(BorderFactory.createLineBorder(new Color(36, 36, 36)));

        // TOP ROW // ==================================================================
        int aQuadrantIndex = theDicomQuadrantPanel.getQuadrantIndex() + 1;
        String aQuadrant = "Quadrant " + aQuadrantIndex;
        JLabel aTop = new JLabel(aQuadrant);
        String anIconFileName = "quadrant" + aQuadrantIndex + ".png";
        ImageIcon anIcon = LoadImages.getImage(anIconFileName);
        aTop.setIcon(anIcon);
        aTop.setForeground(foregroundColor);

        JLabel aLblTop = new JLabel("Min Label                          DICOM Field");
        aLblTop.setForeground(foregroundColor);

        itsMainPanel.add(aTop, itsGridBagConstraints);
        itsMainPanel.add(aLblTop, itsGridBagConstraints);

        // DEFAULT FIRST FIELD // =======================================================
        itsDocumentHandler = new DocumentHandler(itsDicomOverlaysPanel);

        // This default field goes into the list only, not into the panel. With index 5 and theLast
        // false it is built with a − button and a placeholder, but the handlers never reach it
        // because their scan starts at 1.
        itsSearchFieldList.add(new QuadrantSearchField(5, false, "blank", "", false,
                itsBtnClickHandler, itsDocumentHandler, theModality,
                theTemplateSettings));
    }

    /**
     * Appends a visible row whose index is the current list size. The first call gets 1, which
     * QuadrantSearchField builds without a − button, and later calls get 2, 3 and so on. The
     * caller decides through theLast which row shows the + button.
     */
    public void addItem(boolean theChecked, String theLabel, String theText,
            boolean theLast, String theModality,
            HashMap<String, PreferenceDto> theTemplateSettings) {

        LookAndFeelManager.setSynthLookAndFeel();

        int aIndex = itsSearchFieldList.size();

        QuadrantSearchField aSearchField =
                new QuadrantSearchField(aIndex, theChecked, theLabel, theText,
                                                       theLast, itsBtnClickHandler, itsDocumentHandler,
                                                       theModality, theTemplateSettings);

        itsSearchFieldList.add(aSearchField);

        itsMainPanel.add(aSearchField, itsGridBagConstraints);
        itsMainPanel.setBackground(new Color(36, 36, 36));
        itsMainPanel.updateUI();
        itsDicomQuadrantPanel.setBackground(new Color(36, 36, 36));
        itsDicomQuadrantPanel.updateUI();
    }

    /**
     * Removes the component from the panel only and leaves itsSearchFieldList as it is, so
     * getSearchFieldList still returns the removed row.
     */
    public void removeItem(Component theItem) {

        LookAndFeelManager.setSynthLookAndFeel();

        itsMainPanel.remove(theItem);
        itsMainPanel.setBackground(new Color(36, 36, 36));
        itsMainPanel.updateUI();
        itsDicomQuadrantPanel.setBackground(new Color(36, 36, 36));
        itsDicomQuadrantPanel.updateUI();
    }

    /**
     * Receives every row's +, −, font-style and checkbox events and finds the row whose + or −
     * fired, scanning from list index 1 so the hidden default field is skipped.
     */
    public class ButtonClickHandler implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent theEvent) {
            int anIndex = 1;
            while (anIndex < itsSearchFieldList.size()) {
                if (theEvent.getSource() == itsSearchFieldList.get(anIndex).getBtnAdd()) {
                    if (itsSearchFieldList.size() > 1) {
                        // The old last row swaps its + for a placeholder, so only the new row
                        // shows +.
                        QuadrantSearchField asf = itsSearchFieldList.get(itsSearchFieldList.size() - 1);
                        asf.removeBtnAdd();
                    }
                    // The index is the list size, at least 2 here, so the row gets a − button, and
                    // theLast true gives it the +. The null modality and template settings send
                    // its read-only check to PreferenceManager.
                    QuadrantSearchField aSearchField =
                            new QuadrantSearchField(itsSearchFieldList.size(), true, "blank", "", true,
                                                    itsBtnClickHandler, itsDocumentHandler, null, null);

                    itsSearchFieldList.add(aSearchField);

                    itsMainPanel.add(aSearchField, itsGridBagConstraints);
                    itsMainPanel.updateUI();
                    itsDicomQuadrantPanel.updateUI();
                    // adjust height based on number of search fields
                    int aHeight = itsSearchFieldList.size() * itsRowHeight;
                    if (aHeight > (itsDicomQuadrantPanel.getHeight() - itsReviseValue)) {
                        aHeight = itsDicomQuadrantPanel.getHeight() - itsReviseValue;
                    }

                    setPreferredSize(new Dimension(getWidth(), aHeight));
                    revalidate();

                    break;
                } else if (theEvent.getSource() == itsSearchFieldList.get(anIndex).getBtnRemove()) {
                    // The panel offset is anIndex + 1 rather than + 2, because list element 0 has
                    // no panel component.
                    itsSearchFieldList.remove(anIndex);
                    // the main panel holds two header labels before the search fields
                    itsMainPanel.remove(anIndex + 1);
                    // Whichever row is now last gets the + back, which covers the case where the
                    // removed row held it.
                    QuadrantSearchField asf = itsSearchFieldList.get(itsSearchFieldList.size() - 1);
                    asf.addBtnAdd();
                    itsMainPanel.updateUI();
                    itsDicomQuadrantPanel.updateUI();
                    // adjust height based on number of search fields
                    int aHeight = itsSearchFieldList.size() * itsRowHeight;
                    if (aHeight > (itsDicomQuadrantPanel.getHeight() - itsReviseValue)) {
                        aHeight = itsDicomQuadrantPanel.getHeight() - itsReviseValue;
                    }

                    setPreferredSize(new Dimension(getWidth(), aHeight));
                    revalidate();

                    break;
                } else {
                    anIndex++;
                }
            }
            // This runs after the loop for every event, including checkbox and font-style changes
            // that match no button, so any of them marks the overlays as unsaved.
            itsDicomOverlaysPanel.setUnsavedChangesFlag(true);
        }
    }

    /**
     * Keeps the scroll pane's preferred height in step with the row count whenever the main panel
     * is resized; the other callbacks do nothing.
     */
    public class ResizeHandler implements ComponentListener {
        @Override
        public void componentHidden(ComponentEvent arg0) {
        }

        @Override
        public void componentMoved(ComponentEvent arg0) {
        }

        @Override
        public void componentResized(ComponentEvent arg0) {
            // adjust height based on number of search fields
            int aHeight = (itsSearchFieldList.size() + 1) * itsRowHeight;
            if (aHeight > (itsDicomQuadrantPanel.getHeight() - itsReviseValue)) {
                aHeight = itsDicomQuadrantPanel.getHeight() - itsReviseValue;
            }

            setPreferredSize(new Dimension(getWidth(), aHeight));
            revalidate();
            updateUI();
            itsMainPanel.setBackground(new Color(36, 36, 36));
            itsMainPanel.updateUI();
            // The quadrant panel gets (56, 56, 56) here, while addItem and removeItem set (36, 36,
            // 36).
            itsDicomQuadrantPanel.setBackground(new Color(56, 56, 56));
            itsDicomQuadrantPanel.updateUI();
        }

        @Override
        public void componentShown(ComponentEvent arg0) {
        }
    }

    /**
     * Returns the list itself, including the hidden default at element 0, so callers see later
     * adds and removals.
     */
    public List<QuadrantSearchField> getSearchFieldList() {
        return itsSearchFieldList;
    }

    /**
     * Because it is static, the overlays panel is passed in. Any insert, removal or attribute
     * change in a row's text marks the overlays as unsaved.
     */
    public static class DocumentHandler implements DocumentListener {

        private DICOMOverlaysPanel itsDICOMOverlaysPanel;

        DocumentHandler(DICOMOverlaysPanel theDICOMOverlaysPanel) {
            itsDICOMOverlaysPanel = theDICOMOverlaysPanel;
        }

        @Override
        public void insertUpdate(DocumentEvent theE) {
            itsDICOMOverlaysPanel.setUnsavedChangesFlag(true);
        }

        @Override
        public void removeUpdate(DocumentEvent theE) {
            itsDICOMOverlaysPanel.setUnsavedChangesFlag(true);
        }

        @Override
        public void changedUpdate(DocumentEvent theE) {
            itsDICOMOverlaysPanel.setUnsavedChangesFlag(true);
        }
    }
}
