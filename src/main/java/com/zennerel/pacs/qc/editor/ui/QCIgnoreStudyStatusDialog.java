/*
 * Shows an informational dialog naming the QC editor studies that the warning text reports as
 * unavailable for QC. It has a warning line, a scrollable table of each study's date, accession
 * number, modality and description, and an Ok button that closes it. Callers go through the static
 * showDialog, which builds and shows the dialog later on the Swing event thread inside a Synth
 * look-and-feel switch. Construction runs initComponents, which creates the widgets and the nested
 * table panel, and then initializeGUI places them in a four-row grid. The nested
 * StudyStatusInfoPanel owns the table rows and is built once from the list passed in.
 */
package com.zennerel.pacs.qc.editor.ui;

import com.torvodor.study.model.Study;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.ui.UIUtilities;
import com.zennerel.pacs.qc.editor.table.QCEditorStudy;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * The QCIgnoreStudyStatusDialog is a SynthDialog which lists the selected
 * studies that are not available for QC because their study status is Read or
 * after Read.
 */
public class QCIgnoreStudyStatusDialog extends SynthDialog {

    private static final long serialVersionUID = 482701309459248889L;

    private static final int NO_MODIFIER = 0;
    private static final boolean ON_KEY_PRESS = false;
    /**
     * Enter with no modifiers, fired on key press rather than release because the third argument
     * is false.
     */
    private static final KeyStroke ENTER_PRESSED = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,
            NO_MODIFIER, ON_KEY_PRESS);

    private JButton itsOkButton;

    private JLabel itsWarningLabel;

    private JPanel itsJPanel;

    private static final Logger itsLogger = Logger.getLogger(QCIgnoreStudyStatusDialog.class);

    /**
     * Constructs QCIgnoreStudyStatusDialog; the warning text differs for a
     * single selected study and for multiple selected studies
     *
     * @param theSelectedListObjects the studies to list, must not be null or empty
     */
    private QCIgnoreStudyStatusDialog(List<QCEditorStudy> theSelectedListObjects) {
        // Checked before any widget is built; since showDialog constructs the dialog on the event
        // thread, a null or empty list raises this exception there and not in showDialog's caller.
        if (theSelectedListObjects == null || theSelectedListObjects.isEmpty()) {
            throw new IllegalArgumentException("Selected Objects should not be null or empty.");
        }
        // Order matters: initializeGUI adds the label, panel and button fields, which stay null
        // until initComponents has created them.
        initComponents(theSelectedListObjects);
        initializeGUI();
        setLocationRelativeTo(this);
    }

    /**
     * Creates the Ok button, the warning label and the panel listing the
     * studies with their study date, accession number, modality and
     * description
     * 
     * @param theSelectedListObjects
     */
    private void initComponents(List<QCEditorStudy> theSelectedListObjects) {
        itsLogger.info("Displaying the Delete Dialog");

        ButtonActionListener aButtonListener = new ButtonActionListener();
        //Create the OK button
        itsOkButton = WidgetFactory.getInstance().getJButton("Ok");
        itsOkButton.addActionListener(aButtonListener);
        itsOkButton.setToolTipText("Click Ok or press escpace key to dispose");

        // Binds Enter in the button's own input map under the "Enter" action key, while the
        // default-button setting below lets the root pane route Enter to Ok as well.
        final InputMap aInputMap = itsOkButton.getInputMap();
        aInputMap.put(ENTER_PRESSED, "Enter");
        getRootPane().setDefaultButton(itsOkButton);

        // Example: a list of one study keeps this singular text, and a list of three switches to
        // the plural text below.
        String aLabelText = "Study not available for QC: Study status is Read or after Read";

        //Based on studies selected, label will contain more than one study string
        if (theSelectedListObjects.size() > 1) {
            aLabelText = "Studies are not available for QC:The following study status are Read or after Read.";
        }

        itsWarningLabel = WidgetFactory.getInstance().getJLabel(aLabelText);

        // The panel receives the full list and drops entries whose Study is null only while
        // building rows, so the label choice above counts them too; two entries with one null
        // Study give the plural text but a single row.
        itsJPanel = new StudyStatusInfoPanel(theSelectedListObjects);
        // The Ok button, and with it the Enter default, is always enabled so
        // any user can acknowledge and close this informational dialog.
        itsOkButton.setEnabled(true);
    }

    /**
     * Lays out the components on the QCIgnoreStudyStatusDialog.
     */
    private void initializeGUI() {
        final GridBagLayout aGbgLayout = new GridBagLayout();
        getContentPane().setLayout(aGbgLayout);
        final JSeparator aSeparator = new JSeparator();
        aSeparator.setForeground(new Color(255, 255, 255));

        /*
         * Displays the warning and the study statuses
         */
        int anIndex = 0;

        // anIndex++ assigns rows 0 to 3 to the warning, study panel, separator and button; the
        // first three span five columns, while the button sits alone in column 4, anchored east,
        // so it lines up at the right edge.
        getContentPane().add(itsWarningLabel,
                new GridBagConstraints(0, anIndex++, 5, 1, 0.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.HORIZONTAL, new Insets(10, 10, 10, 10), 0, 0));

        itsJPanel.setDoubleBuffered(true);
        // The weighty of 0.1 is the only nonzero row weight, so this panel receives all extra
        // vertical space when the dialog is taller than its packed size.
        getContentPane().add(itsJPanel,
                new GridBagConstraints(0, anIndex++, 5, 1, 0.0, 0.1, GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));

        /*
         * Last a drawn line between ok button and displayed Studyinfo
         */
        getContentPane().add(aSeparator,
                new GridBagConstraints(0, anIndex++, 5, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));

        /*
         * Display the Ok button at the end 
         */
        getContentPane().add(itsOkButton,
                new GridBagConstraints(4, anIndex++, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                        GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));

        itsOkButton.addActionListener(this);
        
        setTitle("Merge PACS Workstation");
        // Keeps the dialog at least 580 by 230 pixels even when only one short row is listed; pack
        // then sizes it from the preferred sizes of the rows.
        setMinimumSize(new Dimension(580, 230));
        pack();

    }

    /*
     * Dispose the dialog
     */
    @Override
    public void dispose() {
        super.dispose();
    }

    /**
     * Shows the dialog listing the given studies on the event dispatch thread
     */
    public static void showDialog(final List<QCEditorStudy> theSelectedListObjects) {
        // invokeLater returns at once; construction, display and the look-and-feel reset all run
        // later on the event dispatch thread, so callers on any thread can use this method.
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                // The Synth look and feel must be active while the widgets are created so they
                // take its styling; it is reset right after setVisible returns.
                LookAndFeelManager.setSynthLookAndFeel();
                QCIgnoreStudyStatusDialog aDeleteDialog = new QCIgnoreStudyStatusDialog(
                        theSelectedListObjects);
                aDeleteDialog.setVisible(true);
                LookAndFeelManager.resetSystemLookAndFeel();
            }
        });
    }

    /**
     * ActionListener for the Ok button
     */
    private class ButtonActionListener implements ActionListener {

        public void actionPerformed(final ActionEvent theEvent) {
            // Closes the dialog, both for Ok clicks and for Enter routed through the default
            // button.
            dispose();
        }

    }

    /**
     * 
     * uses a scroll pane to list all of the studies and their state
     */
    static class StudyStatusInfoPanel extends JPanel {

        private static final long serialVersionUID = -4011658684056971974L;

        private List<QCEditorStudy> itsStudyList; // entire study list

        private JPanel itsStudyInfoPanel = null;

        public StudyStatusInfoPanel(final List<QCEditorStudy> theStudyList) {
            super();
            // Kept so initialize can build one row for each entry.
            this.itsStudyList = theStudyList;
            initialize();
        }

        /**
         * This method initializes a JPanel which contains all study info in
         * the list
         * 
         */
        private void initialize() {
            // A 1 by 1 GridLayout disregards the GridBagConstraints passed with the scroll pane
            // below, so the scroll pane fills the whole panel.
            setLayout(new GridLayout(1, 1));

            itsStudyInfoPanel = new JPanel();
            final GridBagLayout aStudyInfoLayout = new GridBagLayout();
            aStudyInfoLayout.rowWeights = new double[] { 0.0, 0.0 };
            aStudyInfoLayout.rowHeights = new int[] { -1, 1 };
            // Zero column weights keep the four columns at their preferred widths instead of
            // stretching, and columnWidths sets minimum widths in pixels for date, accession,
            // modality and description.
            aStudyInfoLayout.columnWeights = new double[] { 0.0, 0.0, 0.0, 0.0 };
            aStudyInfoLayout.columnWidths = new int[] { 64, 82, 86, 175 };
            itsStudyInfoPanel.setLayout(aStudyInfoLayout);

            //create a scroll pane
            final JScrollPane aScrollPane = new JScrollPane();

            // populate scroll pane
            aScrollPane.setViewportView(itsStudyInfoPanel);

            add(aScrollPane, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START,
                    GridBagConstraints.BOTH, new Insets(10, 0, 10, 10), 0, 0));

            // One bold 12-point font is shared by the four header labels; data labels keep the
            // factory default.
            final Font aDefaultFont = WidgetFactory.getInstance().getDefaultFont(Font.BOLD, 12);
            // Row 0 holds the header, so data rows start at 1.
            int aIndex = 0;

            JLabel aDateColumnLabel = WidgetFactory.getInstance().getJLabel("Study Date");
            itsStudyInfoPanel.add(aDateColumnLabel, new GridBagConstraints(0, aIndex, 1, 1, 0.0,
                    0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 10,
                            2, 10), 0, 0));
            aDateColumnLabel.setFont(aDefaultFont);

            final JLabel anAccessionLabel = WidgetFactory.getInstance().getJLabel(
                    "Accession Number");
            itsStudyInfoPanel.add(anAccessionLabel, new GridBagConstraints(1, aIndex, 1, 1, 0.0,
                    0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 10,
                            2, 10), 0, 0));
            anAccessionLabel.setFont(aDefaultFont);

            JLabel aModalityLabel = WidgetFactory.getInstance().getJLabel("Modality");
            itsStudyInfoPanel.add(aModalityLabel, new GridBagConstraints(2, aIndex, 1, 1, 0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 10, 2, 10),
                    0, 0));
            aModalityLabel.setFont(aDefaultFont);

            final JLabel aDescriptionLabel = WidgetFactory.getInstance().getJLabel(
                    "Study Description");
            itsStudyInfoPanel.add(aDescriptionLabel, new GridBagConstraints(3, aIndex, 1, 1, 0.0,
                    0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 10,
                            2, 10), 0, 0));
            aDescriptionLabel.setFont(aDefaultFont);

            aIndex++;

            // Each entry yields one row of four labels in columns 0 to 3, matching the header
            // columns.
            for (final QCEditorStudy aQcEditorStudy : itsStudyList) {
                Study aStudy = aQcEditorStudy.getStudy();
                // Entries without a Study are skipped and aIndex is not advanced, so no blank row
                // appears; with three entries where the second has no Study, the first and third
                // land in rows 1 and 2.
                if (aStudy != null) {
                    final String aStudyDateTime = aStudy.getStudyDate();
                    final JLabel aDate = WidgetFactory.getInstance().getJLabel();
                    itsStudyInfoPanel.add(aDate, new GridBagConstraints(0, aIndex, 1, 1, 0.0, 0.0,
                            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2,
                                    10, 2, 10), 0, 0));
                    // A null study date shows as an empty label instead of being passed to
                    // UIUtilities.formatDate; the other three values are set exactly as the Study
                    // returns them.
                    aDate.setText((aStudyDateTime != null) ? UIUtilities
                            .formatDate(aStudyDateTime) : "");

                    final JLabel anAccession = WidgetFactory.getInstance().getJLabel();
                    itsStudyInfoPanel.add(anAccession, new GridBagConstraints(1, aIndex, 1, 1, 0.0,
                            0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                            new Insets(2, 10, 2, 10), 0, 0));
                    anAccession.setText(aStudy.getAccessionNumber());

                    final JLabel aModality = WidgetFactory.getInstance().getJLabel();
                    itsStudyInfoPanel.add(aModality, new GridBagConstraints(2, aIndex, 1, 1, 0.0,
                            0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                            new Insets(2, 10, 2, 10), 0, 0));
                    aModality.setText(aStudy.getModality());

                    final JLabel aDescription = WidgetFactory.getInstance().getJLabel();
                    itsStudyInfoPanel.add(aDescription, new GridBagConstraints(3, aIndex, 1, 1,
                            0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                            new Insets(2, 10, 2, 10), 0, 0));
                    aDescription.setText(aStudy.getStudyDescription());

                    // Advanced only after a row is filled, keeping the data rows contiguous.
                    aIndex++;
                }

            }
        }

    }

}
