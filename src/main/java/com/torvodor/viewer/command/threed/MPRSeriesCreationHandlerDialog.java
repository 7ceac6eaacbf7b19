/*
 * Builds a non-modal dialog where the user picks a frame range of a 3D window with a two-thumb
 * slider, an overlap step and a description. The Create button then starts a CreateSeries thread
 * over that range. Slider moves, focus loss in the overlap field and the Create button each
 * re-read the overlap text into itsOverlap. The frame count shown is the slider range divided by
 * getOverlapStep. The public progress-bar setters and the export flag form the interface used
 * while a series is being created, and CreateSeries is given this dialog when it starts. The
 * source window holds this dialog as its series creation controller from construction until
 * dispose.
 */
package com.torvodor.viewer.command.threed;

import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.container.threed.Series3DWindow;
import com.torvodor.viewer.container.threed.Series3DWindowManager;
import com.torvodor.viewer.render3d.Render3dUtils;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.common.DataPanel;
import com.torvodor.viewer.synth.ui.common.IntegerDocument;
import com.torvodor.viewer.synth.ui.common.JRangeSlider;
import com.torvodor.viewer.synth.ui.common.RoundedTextField;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

/**
 * Creates a MPR Series between certain range of 3d frames. Series Creation
 * Panel is rendered where user can define range of Slices will be sent to
 * server for creation of series and the number of slices to overlap.
 * 
 */
public class MPRSeriesCreationHandlerDialog extends SynthDialog implements ChangeListener, FocusListener {

    private static final long serialVersionUID = -8280600595930819868L;

    private static final String DIALOG_TITLE = "Define MPR Series (Stack)";

    private static final String FIRST_IMAGE_TEXT = "First Image:";

    private static final String LAST_IMAGE_TEXT = "Last Image:";

    /**
     * Progress bar shown while the images are being sent to the server.
     */
    private JProgressBar itsProgressBar;

    /**
     * Overlap step entry. Its text is parsed into itsOverlap on slider change, on focus loss and
     * on Create; empty or unparsable text is taken as 1.
     */
    private RoundedTextField itsOverlapTextField;

    private JLabel itsOverlapLabel;

    private JButton itsCancelButton;

    /**
     * Starts the worker. It is disabled while a series is being created and is enabled again by
     * setProgressBarVisibility(false).
     */
    private JButton itsCreateSeriesButton;

    /**
     * Labels under the two slider ends; they show the constructor's range bounds and are not
     * updated afterwards.
     */
    private JLabel itsLastImageNum;

    private JLabel itsFirstImageNum;

    private JPanel itsMPRSeriesCreationPanel;

    private JLabel itsDescriptionLabel;

    private JTextField itsDescriptionField;

    /**
     * Two-thumb range slider whose low and high values become the first and last frame passed to
     * CreateSeries.
     */
    private JRangeSlider itsSeriesSlider;

    /**
     * Read-only mirrors of the slider's high and low values, refreshed in stateChanged.
     */
    private JTextField itsLastImageValue;

    private JTextField itsFirstImageValue;

    private JLabel itsLastImageLabel;

    private JLabel itsFirstImageLabel;

    /**
     * Bounds of the selectable range as given to the constructor; they seed both the slider range
     * and its initial thumbs.
     */
    private int itsFirstIndex;

    private int itsLastIndex;

    /**
     * 3D window whose frames are exported; it refers to this dialog as its series creation
     * controller until dispose.
     */
    private AbstractSeries3DWindow itsSource;

    /**
     * Parent container of the source window, captured when Create is pressed.
     */
    private Container itsContainer;

    private static Logger itsLogger = Logger.getLogger(MPRSeriesCreationHandlerDialog.class);

    /**
     * Last overlap text read from the field and its parsed value. getOverlapStep reads itsOverlap,
     * which initGUI sets before the dialog is shown.
     */
    private String itsOverlapValue;

    private Integer itsOverlap;

    private JLabel itsFramesLabel;

    /**
     * Read-only display of the derived frame count.
     */
    private RoundedTextField itsNumberOfFrames;

    /**
     * Worker thread of the current creation; it is null before Create is pressed and after
     * dispose.
     */
    private CreateSeries itsCreateSeries;

    /**
     * Export flag set through setExportStatus; dispose shows the cancel message only while it is
     * false.
     */
    private boolean isFilesExported = false;

    /**
     * Shows the dialog.
     * 
     * @param theSource
     *            , The 3d viewport in the viewer component
     * @param theFirstImageNum
     *            , the first 3d frame range
     * @param theLastImageNum
     *            , last 3d frame range
     * @param theMin
     *            Slider start value
     * @param theMax
     *            Slider end value
     */
    public static void showDialog(final AbstractSeries3DWindow theSource, final int theFirstImageNum,
            final int theLastImageNum, final int theMin, final int theMax) {

        // Switches to the Synth look and feel before the components are created, so the dialog is
        // built with it.
        LookAndFeelManager.setSynthLookAndFeel();
        MPRSeriesCreationHandlerDialog dialog = new MPRSeriesCreationHandlerDialog(theSource, theFirstImageNum,
                theLastImageNum, theMin, theMax);
        // Because the dialog is non-modal, setVisible returns at once and the dialog stays open
        // beside the viewer.
        dialog.setVisible(true);
    }

    /**
     * Creates instance of this class.
     * 
     * @param theSource
     * @param theFirstImageNum
     * @param theLastImageNum
     * @param theMin
     * @param theMax
     */
    public MPRSeriesCreationHandlerDialog(final AbstractSeries3DWindow theSource, final int theFirstImageNum,
            final int theLastImageNum, final int theMin, final int theMax) {
        // The parent frame is reached by going up five levels of owners from the source window.
        super(theSource.getOwner().getOwner().getOwner().getOwner().getOwner().getCurrentFrame()); // FIXME:
        // Verify
        // owner
        // hierarchy
        itsFirstIndex = theFirstImageNum;
        itsLastIndex = theLastImageNum;
        itsSource = theSource;
        // initGUI reads itsSource and both range bounds, so they are assigned before it runs.
        initGUI();
        // Registers this dialog with the source window; dispose clears the registration again by
        // passing null.
        itsSource.setSeriesCreationController(this);
    }

    /**
     * Initialize the GUI
     */

    private void initGUI() {
        try {
            setTitle(DIALOG_TITLE);
            // Non-modal, so the rest of the viewer stays usable while the dialog is open.
            this.setModal(false);
            {
                this.setMinimumSize(new Dimension(500, 300));
                GridBagLayout thisLayout = new GridBagLayout();
                // There are two outer rows: the form panel spanning three columns, then the
                // progress bar and the two buttons. Only the first row and the third column take
                // extra space.
                thisLayout.rowWeights = new double[] { 0.1, 0.0 };
                thisLayout.rowHeights = new int[] { 223, 52 };
                thisLayout.columnWeights = new double[] { 0.0, 0.0, 0.1 };
                thisLayout.columnWidths = new int[] { 187, 141, 20 };
                getContentPane().setLayout(thisLayout);

                {
                    itsMPRSeriesCreationPanel = new DataPanel();
                    GridBagLayout itsMPRSeriesCreationPanelLayout = new GridBagLayout();
                    itsMPRSeriesCreationPanelLayout.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0 };
                    itsMPRSeriesCreationPanelLayout.rowHeights = new int[] { 47, 34, 28, 57 };
                    itsMPRSeriesCreationPanelLayout.columnWeights = new double[] { 0.0, 0.0, 0.0, 0.0 };
                    itsMPRSeriesCreationPanelLayout.columnWidths = new int[] { 81, 73, 156, 84 };
                    itsMPRSeriesCreationPanel.setLayout(itsMPRSeriesCreationPanelLayout);
                    getContentPane().add(
                            itsMPRSeriesCreationPanel,
                            new GridBagConstraints(0, 0, 3, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                    GridBagConstraints.BOTH, new Insets(25, 20, 20, 20), 0, 0));

                    {
                        itsDescriptionLabel = new JLabel();
                        itsMPRSeriesCreationPanel.add(itsDescriptionLabel, new GridBagConstraints(0, 0, 1, 1, 0.0,
                                0.0, GridBagConstraints.EAST, GridBagConstraints.VERTICAL, new Insets(20, 20, 0, 0), 0,
                                0));
                        itsDescriptionLabel.setText("Description:");
                    }
                    {
                        itsDescriptionField = new RoundedTextField();
                        String aDescription = Render3dUtils.get3dWindowDescription(itsSource);
                        // The default description joins the window description and its slab
                        // thickness with a comma; for example, a description D with thickness 2.5
                        // gives D,2.5.
                        itsDescriptionField.setText(aDescription + "," + new Float(itsSource.getCurrentSlabThickness()).toString());
                        itsMPRSeriesCreationPanel.add(itsDescriptionField, new GridBagConstraints(1, 0, 3, 1, 0.0,
                                0.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(20, 5, 0, 20), 0, 0));
                    }
                    {
                        itsFirstImageLabel = new JLabel();
                        itsMPRSeriesCreationPanel.add(itsFirstImageLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                                GridBagConstraints.EAST, GridBagConstraints.VERTICAL, new Insets(0, 10, 0, 0), 0, 0));
                        itsFirstImageLabel.setText(FIRST_IMAGE_TEXT);
                    }
                    {
                        itsLastImageLabel = new JLabel();
                        itsMPRSeriesCreationPanel.add(itsLastImageLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                                GridBagConstraints.EAST, GridBagConstraints.VERTICAL, new Insets(10, 0, 5, 0), 0, 0));
                        itsLastImageLabel.setText(LAST_IMAGE_TEXT);
                    }
                    {
                        itsFirstImageValue = new RoundedTextField();
                        itsMPRSeriesCreationPanel.add(itsFirstImageValue, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 10), 0, 0));
                        itsFirstImageValue.setPreferredSize(new Dimension(58, 21));
                        // The range fields are read-only; the range changes only through the
                        // slider.
                        itsFirstImageValue.setEditable(false);
                    }
                    {
                        itsLastImageValue = new RoundedTextField();
                        itsMPRSeriesCreationPanel.add(itsLastImageValue, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0,
                                GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(10, 5, 5, 20), 0, 0));
                        itsLastImageValue.setEditable(false);
                    }

                    {
                        itsOverlapLabel = new JLabel();
                        itsMPRSeriesCreationPanel.add(itsOverlapLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 10, 10, 0), 0, 0));
                        itsOverlapLabel.setText("OverLap:");
                        itsOverlapLabel.setHorizontalAlignment(SwingConstants.TRAILING);
                    }
                    {
                        itsOverlapTextField = new RoundedTextField();
                        itsOverlapTextField.setDocument(new IntegerDocument());
                        itsMPRSeriesCreationPanel.add(itsOverlapTextField, new GridBagConstraints(1, 2, 1, 1, 0.0,
                                0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 10, 10), 0,
                                0));

                        // The initial overlap is the 3D viewport's slab thickness truncated to int
                        // (2.7 gives 2), or 1 when the manager has no 3D viewport. If the owner is
                        // not a Series3DWindowManager, the field starts empty and parses as 1.
                        if (itsSource.getOwner() instanceof Series3DWindowManager) {
                            Series3DWindow aGet3DViewport = ((Series3DWindowManager) itsSource.getOwner())
                                    .get3DViewport();
                            int aCurrentSlabThickness = 1;
                            if (null != aGet3DViewport) {
                                aCurrentSlabThickness = (int) aGet3DViewport.getCurrentSlabThickness();
                            }
                            itsOverlapTextField.setText(Integer.toString(aCurrentSlabThickness));
                        }
                        // Registered so that a newly typed overlap updates the frame count once
                        // the field loses focus.
                        itsOverlapTextField.addFocusListener(this);
                    }
                    {
                        itsFramesLabel = new JLabel();
                        itsMPRSeriesCreationPanel.add(itsFramesLabel, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0,
                                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 10, 5, 0), 0, 0));
                        itsFramesLabel.setText("Number of Frames:");
                        itsFramesLabel.setHorizontalAlignment(SwingConstants.TRAILING);
                    }
                    {
                        itsNumberOfFrames = new RoundedTextField();
                        itsMPRSeriesCreationPanel.add(itsNumberOfFrames, new GridBagConstraints(3, 2, 1, 1, 0.0, 0.0,
                                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 5, 5, 20), 0, 0));
                        itsNumberOfFrames.setEditable(false);
                    }
                    {
                        itsSeriesSlider = new JRangeSlider(itsFirstIndex, itsLastIndex, itsFirstIndex, itsLastIndex - 1);
                        itsMPRSeriesCreationPanel.add(itsSeriesSlider, new GridBagConstraints(0, 3, 4, 1, 0.0, 0.0,
                                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(15, 20, 20, 20), 0, 0));
                        {
                            itsSeriesSlider.setMinorTickSpacing(10);
                            itsSeriesSlider.setMajorTickSpacing(50);
                            itsSeriesSlider.setPaintTicks(true);
                            itsSeriesSlider.setNumberofThumbs(2);
                            itsSeriesSlider.setSize(300, 23);
                            itsSeriesSlider.setLowValue(itsFirstIndex);
                            itsSeriesSlider.setHighValue(itsLastIndex);
                            itsSeriesSlider.setLowValue(itsFirstIndex);
                            itsSeriesSlider.setHighValue(itsLastIndex);
                            // The change listener is added only after the thumbs are set, so the
                            // read-only fields are filled explicitly at the end of initGUI rather
                            // than by stateChanged.
                            itsSeriesSlider.addChangeListener(this);
                        }
                    }
                    {
                        itsFirstImageNum = new JLabel();
                        itsMPRSeriesCreationPanel.add(itsFirstImageNum, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
                                GridBagConstraints.SOUTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10, 20, 0, 0), 0, 0));
                        itsFirstImageNum.setText(Integer.toString(itsFirstIndex));
                    }
                    {
                        itsLastImageNum = new JLabel();
                        itsMPRSeriesCreationPanel.add(itsLastImageNum, new GridBagConstraints(3, 3, 1, 1, 0.0, 0.0,
                                GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 20), 0, 0));
                        itsLastImageNum.setText(Integer.toString(itsLastIndex));
                    }
                }

                {
                    itsCreateSeriesButton = WidgetFactory.getInstance().getJButton("Create Series");
                    getContentPane().add(
                            itsCreateSeriesButton,
                            new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                                    GridBagConstraints.BOTH, new Insets(13, 0, 10, 0), 0, 0));
                    itsCreateSeriesButton.addActionListener(this);
                }
                {
                    itsCancelButton = WidgetFactory.getInstance().getJButton("Cancel");
                    getContentPane().add(itsCancelButton,
                            new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                    GridBagConstraints.BOTH, new Insets(13, 10, 10, 10), 0, 0));
                    itsCancelButton.addActionListener(this);
                }
                {
                    itsProgressBar = new JProgressBar();
                    getContentPane().add(itsProgressBar,
                            new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                    GridBagConstraints.HORIZONTAL, new Insets(0, 10, 0, 10), 0, 0));
                    // Hidden until setProgressBarVisibility(true) is called.
                    itsProgressBar.setVisible(false);
                }

                itsFirstImageValue.setText(Integer.toString(itsSeriesSlider.getLowValue()));
                itsLastImageValue.setText(Integer.toString(itsSeriesSlider.getHighValue()));
                // Empty or unparsable overlap text falls back to 1.
                itsOverlapValue = itsOverlapTextField.getText();
                try {
                    itsOverlap = Integer.valueOf(itsOverlapValue);
                } catch (NumberFormatException nfexp) {
                    itsOverlap = 1;
                }
                // The initial count is (high - low) / step with integer division; for example,
                // thumbs at 10 and 50 with overlap 5 show 8.
                itsNumberOfFrames.setText(Integer.toString((itsSeriesSlider.getHighValue() - itsSeriesSlider
                        .getLowValue())
                        / getOverlapStep()));

                // Pressing Enter in the dialog triggers Create Series.
                this.getRootPane().setDefaultButton(itsCreateSeriesButton);

            }
            this.setSize(451, 354);
        } catch (Exception anException) {
            // Any failure while building is logged, and the dialog is still shown with whatever
            // was built.
            itsLogger.warn("Error while initializing the UI compoents.", anException);
        }
    }

    // methods related to handling action events are grouped here.

    /**
     * @see com.torvodor.viewer.synth.ui.SynthDialog#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void actionPerformed(final ActionEvent theEvent) {
        Object aSource = theEvent.getSource();
        // Create disables itself before starting the worker, so a second press cannot start
        // another thread while one runs; setProgressBarVisibility(false) enables it again.
        if (aSource.equals(itsCreateSeriesButton)) {
            // create series based on the range and progress bar initialization.
            try {
                itsCreateSeriesButton.setEnabled(false);
                itsContainer = itsSource.getParent();
                Component[] components = itsContainer.getComponents();
                int componentCount = itsContainer.getComponentCount();
                for (int i = 0; i < componentCount; i++) {
                    if (components[i] instanceof AbstractSeries3DWindow) {
                        components[i] = itsContainer.getComponent(i);
                    }
                }
                // The overlap is re-read here because text typed without leaving the field has not
                // yet been parsed by focusLost.
                itsOverlapValue = itsOverlapTextField.getText();
                try {

                    itsOverlap = Integer.valueOf(itsOverlapValue);
                } catch (NumberFormatException nfexp) {
                    itsOverlap = 1;
                }
                // The worker receives the high value before the low value, followed by the step
                // and this dialog.
                itsCreateSeries = new CreateSeries(itsSource, itsSeriesSlider.getHighValue(), itsSeriesSlider
                        .getLowValue(), getOverlapStep(), this);
                itsCreateSeries.setName("SeriesCreationThread");
                // A non-daemon thread keeps the JVM running until it ends, and minimum priority
                // places it behind the interface thread.
                itsCreateSeries.setDaemon(false);
                itsCreateSeries.setPriority(Thread.MIN_PRIORITY);
                itsCreateSeries.start();
            } catch (IOException anException) {
                // A failure while constructing the worker is logged, and no thread is started.
                itsLogger.warn("Error while creating the series.", anException);
            }
        } else if (aSource.equals(itsCancelButton)) {
            // Cancel goes through dispose, which also stops a running worker.
            dispose();
        }
    }

    /**
     * @see com.torvodor.viewer.synth.ui.SynthDialog#dispose()
     */
    @Override
    public void dispose() {
        if (null != itsCreateSeries) {
            // The worker is stopped and then dropped, so a later dispose does not stop it again.
            itsCreateSeries.stopThread();
            itsCreateSeries = null;
            boolean aExportStatus = isSeriesExporting();
            // While the export flag is false, the user is told the frames will not be saved and
            // the flag is set false again. With the flag true, the dialog closes without a
            // message.
            if (!aExportStatus) {
                // setting export status to false
                setExportStatus(false);
                // The message box is shown under Synth, and the system look and feel is restored
                // afterwards.
                LookAndFeelManager.setSynthLookAndFeel();
                JOptionPane.showMessageDialog(this,
                        "Series Creation has been canceled. The created Frames will not be saved.");
                LookAndFeelManager.resetSystemLookAndFeel();
            }
        }
        // After this the source window no longer refers to the closed dialog.
        itsSource.setSeriesCreationController(null);
        super.dispose();
    }

    /**
     * @see javax.swing.event.ChangeListener#stateChanged(javax.swing.event.ChangeEvent)
     */
    @Override
    public void stateChanged(final ChangeEvent theEvent) {
        itsFirstImageValue.setText(Integer.toString(itsSeriesSlider.getLowValue()));
        itsLastImageValue.setText(Integer.toString(itsSeriesSlider.getHighValue()));
        // The overlap is re-read so that a value typed but not yet committed by focus loss is
        // used.
        itsOverlapValue = itsOverlapTextField.getText();
        try {
            itsOverlap = Integer.valueOf(itsOverlapValue);
        } catch (NumberFormatException nfexp) {
            itsOverlap = 1;
        }
        // The frame count is (high - low) / step + 1 with integer division. Thumbs at 10 and 50
        // with overlap 5 give 40 / 5 + 1 = 9. An overlap of 0, or text that fails to parse, gives
        // step 1 and so 41.
        itsNumberOfFrames
                .setText(Integer.toString((itsSeriesSlider.getHighValue() - itsSeriesSlider.getLowValue())
                        / getOverlapStep() + 1));
    }

    /**
     * Sets the progressbar maximum and minimum values
     * 
     */
    public void setMaxNumberOfImages(final int theMax) {
        // The progress range runs from 0 to theMax, and the value from setCurrentImageNumber is
        // measured against it.
        itsProgressBar.setMaximum(theMax);
        itsProgressBar.setMinimum(0);
    }

    /**
     * Sets the current Image Number while exporting the frames.
     * 
     */
    public void setCurrentImageNumber(final int theImageNumber) {
        // JProgressBar's default model clamps values that fall outside the range set by
        // setMaxNumberOfImages.
        itsProgressBar.setValue(theImageNumber);
    }

    /**
     * Sets the ProgressBar visibility
     * 
     */
    public void setProgressBarVisibility(boolean theVisiblility) {
        itsProgressBar.setVisible(theVisiblility);
        // Showing the bar also turns on its text label; hiding it re-enables Create, which ends
        // the disabled state set in actionPerformed.
        if (theVisiblility) {
            itsProgressBar.setStringPainted(true);
            itsProgressBar.setString("Sending images to server");
        } else {
            itsCreateSeriesButton.setEnabled(true);
        }
    }

    /**
     * @see java.awt.event.FocusListener#focusGained(java.awt.event.FocusEvent)
     */
    @Override
    public void focusGained(FocusEvent e) {
    }

    /**
     * On Losing Focus update the number of frames to export
     * 
     * @see java.awt.event.FocusListener#focusLost(java.awt.event.FocusEvent)
     */
    @Override
    public void focusLost(FocusEvent e) {
        // Only the overlap field registers this listener. On losing focus it recomputes the count
        // with the same formula as stateChanged.
        if (e.getSource() == itsOverlapTextField) {
            try {
                itsOverlap = Integer.valueOf(itsOverlapTextField.getText());
            } catch (NumberFormatException nfexp) {
                itsOverlap = 1;
            }
            itsNumberOfFrames
                    .setText(Integer.toString((itsSeriesSlider.getHighValue() - itsSeriesSlider.getLowValue())
                            / getOverlapStep() + 1));
        }

    }

    /**
     * The step between captured images: the overlap, with 0 taken as 1, so the frame count has no
     * division by 0 and the capture loop of CreateSeries moves on.
     */
    private int getOverlapStep() {
        return itsOverlap.intValue() == 0 ? 1 : itsOverlap.intValue();
    }

    /*
     * Sets the Exporting Status
     */
    public void setExportStatus(boolean theSeriesExporting) {
        // dispose reads this flag, and on the path that shows the cancel message it sets the flag
        // back to false.
        isFilesExported = theSeriesExporting;
    }

    /*
     * Returns the Exporting Status
     */
    public boolean isSeriesExporting() {
        return isFilesExported;
    }
}
