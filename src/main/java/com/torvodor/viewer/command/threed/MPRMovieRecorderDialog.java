/*
 * Records a 3D or MPR window's view as a movie of DICOM frames and uploads them to the server as a
 * new series. The dialog listens to the source window's render control. When renderParamsChanged
 * sees a change mask of 62, the next frameRendered grabs the off-screen image, writes it as a
 * DICOM file in the study's cache folder and stores the RENDER_PARAMS in itsList. Play replays
 * itsList on PlayMovieThread, the slider scrubs through it in drag mode, and Save uploads the
 * files on SaveMovieThread before disposing. The Swing thread and these worker threads share four
 * volatile flags.
 */
package com.torvodor.viewer.command.threed;

import com.torvodor.dicomproxy.MUIDFactoryProxy;
import com.torvodor.dicomproxy.PrivateVR;
import com.torvodor.dicomproxy.ReadWritableDICOMDataObjectProxy;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.util.TorvodorApplicationDirectoryLocator;
import com.torvodor.util.imagetransfer.ImageTransferManager;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.container.threed.Series3DWindow;
import com.torvodor.viewer.container.threed.Series3DWindowManager;
import com.torvodor.viewer.container.threed.SeriesMPRWindow;
import com.torvodor.viewer.model.ImageSetElement;
import com.torvodor.viewer.render3d.Render3dUtils;
import com.torvodor.viewer.synth.images.ImageLoader;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.patdashboard.ManageSeries;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.common.DataPanel;
import com.torvodor.viewer.synth.ui.common.IntegerRangeDocument;
import com.torvodor.viewer.synth.ui.common.JRangeSlider;
import com.torvodor.viewer.synth.ui.common.RoundedTextField;
import com.torvodor.viewer.util.BufferedImageToDCM;
import com.torvodor.viewer.util.StudyLocator;
import com.fovia.hdrc.hdrcRCEventListener;
import com.fovia.hdrc.hdrcRenderControl;
import com.fovia.hdrcsrv.POLYGON_PARAMS;
import com.fovia.hdrcsrv.RENDER_PARAMS;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

/**
 * Buttons send their action events to actionPerformed, the render control calls the hdrc
 * callbacks, and the slider calls stateChanged, so all user and renderer input meets in this one
 * object.
 */
public class MPRMovieRecorderDialog
    extends SynthDialog implements hdrcRCEventListener, ChangeListener {

    //Suid
    private static final long serialVersionUID = -5164999862726957368L;

    //Logger
    private static Logger itsLogger = Logger.getLogger(MPRMovieRecorderDialog.class);

    //Variables
    private DataPanel itsMainPanel;
    private JLabel itsFrameCount;
    private JButton itsSaveButton;
    private JButton itsEraseRecordButton;
    private JSeparator itsSeparator;
    private JButton itsStopButton;
    private JButton itsPlayButton;
    private JRangeSlider itsProgressBar;
    private RoundedTextField itsFrameCountTextField;
    private RoundedTextField itsSeriesDescriptionTextField;
    private JLabel itsSeriesDescription;
    /**
     * The window being recorded. Its render control, mouse mode handler, recorder mode and owner
     * chain are all driven from here, and it is given this dialog through setMovieController until
     * dispose clears it.
     */
    private final AbstractSeries3DWindow itsSource;
    /**
     * Count of captured frames. frameRendered increments it before storing, so it equals the
     * 1-based number of the latest frame. Erase resets it to 0.
     */
    private int itsFrames = 0;
    private JProgressBar itsSaveProgressIndicator;
    /**
     * Set by renderParamsChanged and cleared after each capture, so one qualifying parameter
     * change yields at most one frame.
     */
    private boolean isTransformed = false;
    private BufferedImage itsBufferedImage;
    /**
     * Cache folder path: the image cache root, then the study instance UID, then "MPR Movie".
     */
    private String itsPath;
    /**
     * Created once in initGUI and shared by every frame this dialog writes, so all uploaded frames
     * belong to one series.
     */
    private String itsSeriesInstanceUID = null;
    private File itsMPRMovieDir = null;
    private String itsSopInstanceUID;
    /**
     * DICOM object of the most recent frame. It is freed right after being written to disk.
     */
    private ReadWritableDICOMDataObjectProxy itsProxy;
    /**
     * Only ever goes from 0 to 1, so only the first captured frame becomes the thumbnail.
     */
    private int count = 0;
    private BufferedImage itsBufferImageForThumbnail;
    /**
     * Maps each frame's SOP instance UID to its file path in capture order. This order drives the
     * upload order and the file deletion on Erase or dispose.
     */
    LinkedHashMap<String, String> itsSavedDCMImageList = new LinkedHashMap<String, String>(5);
    /**
     * Render parameters per frame, indexed by frame number minus one. Playback and slider
     * scrubbing read from it.
     */
    ArrayList<RENDER_PARAMS> itsList = new ArrayList<RENDER_PARAMS>(5);

    //Inner class to play movie
    public class PlayMovieThread extends Thread {
        /**
         * The same list object as the dialog's itsList, not a copy, so Erase or Save clearing it
         * affects a running playback.
         */
        private ArrayList<RENDER_PARAMS> itsRenderParamsList;
        private MPRMovieRecorderDialog itsMovieRecorderDialog;

        public PlayMovieThread(ArrayList<RENDER_PARAMS> aRenderParamsList, MPRMovieRecorderDialog aMovieRecorderDailog) {
            super("Play Movie Thread");
            itsRenderParamsList = aRenderParamsList;
            itsMovieRecorderDialog = aMovieRecorderDailog;
            setPriority(Thread.MIN_PRIORITY);
            setDaemon(false);
        }

        /**
         * Shows one recorded frame per second. For each frame it pushes the stored parameters into
         * the render control, renders, and moves the text field and slider to that index.
         * isStopThread is checked before each frame, so Stop takes effect only after the current
         * one-second wait.
         */
        public void run() {
            int i;
            for(i = 0; i < itsRenderParamsList.size() && !isStopThread; i++) {
                itsFrameCountTextField.setText(Integer.toString(i));
                itsProgressBar.setLowValue(i);

                try {
                    // A failure on one frame is logged, and the loop goes on with the next frame.
                    itsSource.getRenderControl().asHdrcRenderControl().setRenderParams(itsRenderParamsList.get(i));
                    itsSource.renderFinal();
                    Thread.sleep(1000);
                } catch(Exception anException) {
                    itsLogger.warn("Error while playing the movie. " + anException);
                }

            }
            // Playback was stopped early, and i has already moved one past the last frame shown.
            // For example, with 10 frames, a stop during the wait after frame 3 leaves i at 4, so
            // the slider goes back to 3.
            if(i < itsRenderParamsList.size()) {
                itsProgressBar.setLowValue(i-1);

            } else {
                // Playback ran to the end: rewind the slider to 0, disable Stop and leave play
                // mode.
                itsProgressBar.setLowValue(0);
                itsStopButton.setEnabled(false);
                itsSource.setMPRMovieRecorderMode(Mode.NO_MODE);
                itsSource.getOwner().repaint();
            }
            // Only a Series3DWindow source is relinked. The link removed when playback started is
            // restored only for render types other than 128 and 256.
            boolean isSeries3DWindow = itsSource instanceof Series3DWindow;
            // getRenderType exists only on Series3DWindow. Any other source gets 0, but the test
            // below already fails on isSeries3DWindow.
            int aRenderType = isSeries3DWindow ? ((Series3DWindow)itsSource).getRenderType() : 0;
            // render types 128 and 256 are not linked
            if (isSeries3DWindow && itsActiveSlabControl != null && (aRenderType != 128 && aRenderType != 256)) {
                ((Series3DWindow)itsSource).createLinked3DView((SeriesMPRWindow)itsActiveSlabControl);

            }

            // Undoes the setModal(true) done by the Play button. Erase and Save come back in both
            // the stopped and the finished case.
            itsMovieRecorderDialog.setModal(false);
            itsEraseRecordButton.setEnabled(true);
            itsSaveButton.setEnabled(true);

        }
    }

    //Inner class to save the movie frames in a background thread
    public  class SaveMovieThread extends Thread {

        public SaveMovieThread() {
            super("Save Movie Thread");
            setPriority(Thread.MIN_PRIORITY);
            setDaemon(false);
        }

        /**
         * Repeats only while isSaveProgress stays true. On the normal path saveImages clears it
         * after the last file, so the body runs once.
         */
        public void run() {

            // saveImages sets isSaveProgress true first. An exception before it is cleared ends
            // the upload and enables the save button again.
            do {
                try {
                    // Disabled before the upload starts, so the Save button stays off while the
                    // files are sent.
                    itsSaveButton.setEnabled(false);
                    saveImages();
                } catch(Exception anException) {
                    itsLogger.warn("Error in Thread for saving the movie." + anException);
                    isSaveProgress = false;
                    itsSaveButton.setEnabled(true);
                }

            } while(isSaveProgress);

        }
    }

    //Flag to check the current mode
    public static enum Mode{RECORD_MODE, PLAY_MODE, NO_MODE};

    // flag for play mode
    private volatile boolean itsPlayMode = false;
    
    // flag to stop the play thread
    private volatile boolean isStopThread = false;

    // drag mode flag
    private volatile boolean itsDragMode = false;
    
    // flag to indicate that a save is in progress
    private volatile boolean isSaveProgress = false;
    
    // keep track of active slab control
    private AbstractSeries3DWindow itsActiveSlabControl;
    
    /**
     * Builds the GUI, puts the source in record mode and starts listening for render events. From
     * then on, every qualifying view change becomes a frame.
     */
    public MPRMovieRecorderDialog(AbstractSeries3DWindow theWindow) {
        // The dialog's owner frame is reached five getOwner levels above the window.
        super(theWindow.getOwner().getOwner().getOwner().getOwner().getOwner().getCurrentFrame());

        itsSource = theWindow;
        itsFrames = 0;
        initGUI();

        // In a grouped viewport the parent must have at least four children, or this throws
        // ArrayIndexOutOfBoundsException. The first three stay disabled until Stop, Erase or
        // dispose re-enables them.
        if (theWindow.getIsGroupedViewPort()) {
            Container aParent = theWindow.getParent();
            Component[] aComponents = aParent.getComponents();
            aComponents[0].setEnabled(false);
            aComponents[1].setEnabled(false);
            aComponents[2].setEnabled(false);
            aComponents[3].setEnabled(true);
        }
        //Set the mode to record
        itsSource.setMPRMovieRecorderMode(Mode.RECORD_MODE);
        //Add event listener to record all the render params
        addEventListener(itsSource);

        // set the movie controller in this window
        itsSource.setMovieController(this);
    }

    /**
     * Switches the source to 3D rotate, so mouse drags change the view, then registers this dialog
     * on itsSource's render control. It runs from the constructor and again after Stop and Erase,
     * so recording resumes after either.
     */
    private void addEventListener(AbstractSeries3DWindow theSource) {
        //Render parameters to record the movie
        itsSource.getMouseModeHandler().setInternalMouseMode("mouseMode3DRotate");

        itsSource.getRenderControl().asHdrcRenderControl().addEventListener(this);

    }

    /**
     * Lays out the labels, fields, slider and buttons on GridBag grids, then creates the series
     * UID and the cache folder. Any exception is logged, and the dialog keeps whatever had been
     * built by then.
     */
    private void initGUI() {
        try {
            GridBagLayout thisLayout = new GridBagLayout();
            thisLayout.rowWeights = new double[] {0.0, 0.0, 0.0, 0.1};
            thisLayout.rowHeights = new int[] {24, 216, 35, 20};
            thisLayout.columnWeights = new double[] {0.1, 0.1, 0.0, 0.1};
            thisLayout.columnWidths = new int[] {7, 7, 169, 7};
            getContentPane().setLayout(thisLayout);
            setTitle("Record 3D Movies");
            {
                itsMainPanel = new DataPanel();
                GridBagLayout itsMainPanelLayout = new GridBagLayout();
                itsMainPanelLayout.rowWeights = new double[] {0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.1};
                itsMainPanelLayout.rowHeights = new int[] {30, 28, 25, 9, 32, 60, 7};
                itsMainPanelLayout.columnWeights = new double[] {0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.1};
                itsMainPanelLayout.columnWidths = new int[] {72, 74, 76, 20, 77, 6, 7};
                itsMainPanel.setLayout(itsMainPanelLayout);
                // The main panel spans all four columns of row 1, with 10-pixel side insets.
                getContentPane().add(itsMainPanel, new GridBagConstraints(0, 1, 4, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 10, 0, 10), 0, 0));
                {

                    itsSeriesDescription = new JLabel();
                    itsMainPanel.add(itsSeriesDescription, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
                    itsSeriesDescription.setText("Name:");
                    itsSeriesDescription.setHorizontalAlignment(SwingConstants.TRAILING);
                }
                {
                    itsSeriesDescriptionTextField = new RoundedTextField();
                    itsMainPanel.add(itsSeriesDescriptionTextField, new GridBagConstraints(1, 1, 5, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 10, 5, 30), 0, 0));
                    // The movie name starts as the window description followed by " Movie".
                    itsSeriesDescriptionTextField.setText(Render3dUtils.get3dWindowDescription(itsSource) + " Movie");
                }

                {

                    itsFrameCount = new JLabel();
                    itsMainPanel.add(itsFrameCount, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
                    itsFrameCount.setText("Frames:");
                    itsFrameCount.setHorizontalAlignment(SwingConstants.TRAILING);
                }
                {
                    itsFrameCountTextField = new RoundedTextField();
                    // The field accepts only integers from 0 to 500 and is read-only. The code
                    // writes the current frame number into it.
                    itsFrameCountTextField.setDocument(new IntegerRangeDocument(0,500));
                    itsFrameCountTextField.setEditable(false);
                    itsMainPanel.add(itsFrameCountTextField, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 10, 0, 0), 0, 0));
                    itsFrameCountTextField.setText("0");
                }

                {
                    itsProgressBar = new JRangeSlider();
                    itsMainPanel.add(itsProgressBar, new GridBagConstraints(0, 4, 7, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 20, 0, 30), 0, 0));
                    // A single thumb is used, and its low value is the current frame index. Each
                    // move reaches stateChanged through the listener added below.
                    itsProgressBar.setNumberofThumbs(1);
                    itsProgressBar.setLowValue(itsFrames);
                    itsProgressBar.addChangeListener(this);
                }
                {
                    itsPlayButton = new JButton();
                    itsPlayButton.setContentAreaFilled(false);
                    // Play starts disabled and is first enabled by Stop.
                    itsPlayButton.setEnabled(false);
                    itsPlayButton.setIcon(ImageLoader.getImageIcon("audio_play_off.png"));
                    itsMainPanel.add(itsPlayButton, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 20, 0, 0), 0, 0));
                    // All four buttons report to actionPerformed, which tells them apart by the
                    // event source.
                    itsPlayButton.addActionListener(this);
                }
                {
                    itsStopButton = new JButton();
                    itsStopButton.setContentAreaFilled(false);
                    itsStopButton.setIcon(ImageLoader.getImageIcon("audio_stop_on.png"));
                    itsStopButton.setEnabled(false);
                    itsMainPanel.add(itsStopButton, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 20, 0, 0), 0, 0));
                    itsStopButton.addActionListener(this);
                }
                {
                    itsSeparator = new JSeparator();
                    itsMainPanel.add(itsSeparator, new GridBagConstraints(5, 5, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 0, 0, 0), 0, 0));
                    itsSeparator.setOrientation(SwingConstants.VERTICAL);
                }
                {
                    itsEraseRecordButton = new JButton();
                    itsEraseRecordButton.setContentAreaFilled(false);
                    itsEraseRecordButton.setIcon(ImageLoader.getImageIcon("audio_trash.png"));
                    itsEraseRecordButton.setEnabled(false);
                    itsMainPanel.add(itsEraseRecordButton, new GridBagConstraints(6, 5, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 10, 0, 30), 0, 0));
                    itsEraseRecordButton.addActionListener(this);
                }
                {
                    itsSaveButton = new JButton();
                    itsSaveButton.setContentAreaFilled(false);
                    itsSaveButton.setIcon(ImageLoader.getImageIcon("audio_save.png"));
                    itsSaveButton.setEnabled(false);

                    itsMainPanel.add(itsSaveButton, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 20, 0, 0), 0, 0));
                    itsSaveButton.addActionListener(this);
                }
                {
                    itsSaveProgressIndicator = new JProgressBar();
                    itsMainPanel.add(itsSaveProgressIndicator, new GridBagConstraints(0, 6, 7, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 20, 5, 30), 0, 0));
                    itsSaveProgressIndicator.setVisible(false);
                }
            }
            itsSeriesInstanceUID = MUIDFactoryProxy.getUID();

            try {
                // Built from the image cache root, the study instance UID and a fixed folder name,
                // so each study has its own movie folder.
                itsPath = TorvodorApplicationDirectoryLocator.getImageCachePathFile().getAbsolutePath()
                    + File.separatorChar + itsSource.getImageSet().getStudy().getStudyInstanceUID() + File.separatorChar
                    + "MPR Movie";
            } catch(FileNotFoundException anException) {
                itsLogger.warn("File not found for movie creation.", anException);
            }
            itsMPRMovieDir = new File(itsPath);
            // Creates the folder, with any missing parents, on first use.
            if(!itsMPRMovieDir.exists()) {
                itsMPRMovieDir.mkdirs();
            }
            // Fixed size at the top-left of the screen. The dialog is non-modal and always on top,
            // so it stays visible while the user rotates the view behind it.
            this.setSize(448, 317);
            this.setBounds(0, 0, 448, 317);
            this.setModal(false);
            this.setAlwaysOnTop(true);

        } catch(Exception anException) {
            itsLogger.warn(" Error during movie creation.", anException);
        }

    }

    /**
     * Each of the four branches is checked on its own against the event source. At most one
     * matches, because each button is a distinct object.
     */
    public void actionPerformed(ActionEvent theEvent) {

        //Get the component which genreate the action event
        Object aSource = theEvent.getSource();

        //Check if Stop button is press when playing the movie
        if(aSource.equals(itsStopButton)) {

            // Re-enables the sibling components that the constructor disabled in a grouped
            // viewport.
            if (itsSource.getIsGroupedViewPort()) {

                Container parent = itsSource.getParent();
                Component[] components = parent.getComponents();
                components[0].setEnabled(true);
                components[1].setEnabled(true);
                components[2].setEnabled(true);
                components[3].setEnabled(true);
            }
            //Stop recording the movie
            itsSource.getRenderControl().asHdrcRenderControl().removeEventListener(this);
            // Stop has just removed the listener, so nothing more is captured until it is added
            // again below. Save, Erase and Play become available.
            itsStopButton.setEnabled(false);
            itsSaveButton.setEnabled(true);
            itsEraseRecordButton.setEnabled(true);

            //Reset the movie recorder mode
            itsSource.setMPRMovieRecorderMode(Mode.NO_MODE);

            //Repaint the source window
            itsSource.repaint();
            itsPlayButton.setEnabled(true);
            // If playback is running, setting isStopThread asks PlayMovieThread to stop after its
            // current frame. Otherwise play mode is turned on.
            if (itsPlayMode) {
                isStopThread = true;
                itsPlayMode = false;
            } else {
                isStopThread = false;
                itsPlayMode = true;
            }
            // Drag mode lets stateChanged show a recorded frame for each slider move.
            itsDragMode = true;
            // Re-registering means view changes after Stop are captured again and appended after
            // the last frame.
            addEventListener(itsSource);
        }

        //Check if Save button is press when playing the movie
        if(aSource.equals(itsSaveButton)) {
            //Save the movie
            itsPlayMode = false;
            // Ends scrubbing and asks any playback thread to stop. The upload then runs on a
            // background thread.
            itsDragMode = false;
            isStopThread = true;
            try {
                new Thread(new SaveMovieThread()).start();
            } catch(Exception anException) {
                itsLogger.warn("Error during saving the movie ", anException);
            }

        }

        //Check if Erase Record button is press
        if(aSource.equals(itsEraseRecordButton)) {
            // Erase the record
            itsPlayMode = false;
            itsDragMode = false;
            isStopThread = true;
            // Erase re-enables the grouped viewport's siblings, as Stop does.
            if (itsSource.isGroupedViewPort()) {
                Container parent = itsSource.getParent();
                Component[] components = parent.getComponents();
                components[0].setEnabled(true);
                components[1].setEnabled(true);
                components[2].setEnabled(true);
                components[3].setEnabled(true);
            }

            // Erase stops listening, deletes every written frame file and clears both lists and
            // the counter. Registering again at the end means a new recording starts from frame 1.
            itsSource.getRenderControl().asHdrcRenderControl().removeEventListener(this);

            itsSource.setMPRMovieRecorderMode(Mode.NO_MODE);

            itsSource.repaint();
            if(itsSavedDCMImageList.size() != 0) {

                Set<Map.Entry<String, String>> set = itsSavedDCMImageList.entrySet();
                Iterator<Map.Entry<String, String>> iterator = set.iterator();
                while(iterator.hasNext()) {
                    Map.Entry<String, String> entry = iterator.next();
                    new File(entry.getValue()).delete();
                }
                itsSavedDCMImageList.clear();

            }
            itsList.clear();
            //Reset the frame count text field to '0'
            itsFrames = 0;
            // The slider is moved back only if it is not already at 0.
            itsFrameCountTextField.setText(Integer.toString(itsFrames));
            //Reset progress bar
            if(itsProgressBar.getLowValue() != 0)
                itsProgressBar.setLowValue(itsFrames);
            //Enable/Disable other buttons
            itsEraseRecordButton.setEnabled(false);
            // With nothing recorded, Erase, Save and Play are all disabled again.
            itsSaveButton.setEnabled(false);
            itsPlayButton.setEnabled(false);
            addEventListener(itsSource);

        }

        //Check if play button is press to play the movie
        if(aSource.equals(itsPlayButton)) {
            // The dialog is modal while playback runs. PlayMovieThread makes it non-modal again
            // when it ends.
            setModal(true);
            // When we are initiating playback in a 3D window, remove the crosshairs and
            // links of the 3D window to other MPR windows, so these don't interfere
            // with the display of the playback:
            if(itsSource.getOwner() instanceof Series3DWindowManager) {
                // Only an owner of type Series3DWindowManager with a slab control has links to
                // remove.
                Series3DWindowManager anOwner = (Series3DWindowManager)itsSource.getOwner();
                SlabControl aSlabControl = anOwner.getSlabControl();
                if(aSlabControl != null) {
                    // save the active slab control so we can create a link when playback complete:
                    itsActiveSlabControl = aSlabControl.getActiveSlabControl();
                    // remove the link of the 3D view
                    if( anOwner.isLinkedTo3D() && itsSource instanceof Series3DWindow ) {
                        ((Series3DWindow)itsSource).stopLinking3DView();
                    }
                }
            }
            //Start playing the movie
            itsPlayMode = true;
            // The slider range is set to one past the frame count, for example a maximum of 11 for
            // 10 frames, and the thumb starts at 0.
            itsDragMode = true;
            isStopThread = false;
            itsProgressBar.setLowValue(0);
            itsProgressBar.setMaximum(itsFrames+1);
 
            itsStopButton.setEnabled(true);
            itsSaveButton.setEnabled(false);
            itsEraseRecordButton.setEnabled(false);
            itsSource.setMPRMovieRecorderMode(Mode.PLAY_MODE);
            // The thread is handed the live itsList, so it plays the frames recorded up to now.
            new Thread(new PlayMovieThread(itsList, this)).start();

        }

    }

    /**
     * Uploads each written DICOM file in capture order with the study's patient, accession and
     * modality values and the study locator's credentials, advancing the save bar per file. It
     * then hands the returned ids to ManageSeries to monitor the series, clears the lists, leaves
     * record mode and closes the dialog.
     */
    private void saveImages() throws IOException, Exception {

        // Set first, so frameRendered skips captures and dispose refuses to close while the upload
        // runs.
        isSaveProgress = true;
        itsSaveProgressIndicator.setVisible(true);
        // The bar runs from 0 to count minus 1, because it shows a zero-based index. With 10 files
        // it runs 0 to 9 and is full after the last one.
        initProgressbar(0, itsSavedDCMImageList.size() -1);
        itsSaveProgressIndicator.setStringPainted(true);
        itsSaveProgressIndicator.setString("Sending images to server");

        Study aStudy = itsSource.getImageSet().getStudy();

        StudyLocator aStudyLocator = itsSource.getStudyManager().getStudyLocator(aStudy.getStudyInstanceUID());
        // The transfer manager is built from the viewer container's base browser URL.
        ImageTransferManager manager = new ImageTransferManager(itsSource.getImageViewerContainer().getBaseBrowserURL());
        manager.setPassword(aStudyLocator.getPassword());
        manager.setUserName(aStudyLocator.getUsername());
        int index = 0;
        String aSopIntanceUID;
        File aFile;
        String qID;
        Set<Map.Entry<String, String>> set = itsSavedDCMImageList.entrySet();
        Iterator<Map.Entry<String, String>> iterator = set.iterator();
        ArrayList<String> qIDList = new ArrayList<String>();
        while(iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            aSopIntanceUID = entry.getKey();
            aFile = new File(entry.getValue());
            // One transfer per file. The map key is sent as the SOP instance UID, matching the UID
            // written into the file, and the returned id is kept for monitoring.
            qID = manager.transferDICOMFile(aFile, aStudy.getStudyInstanceUID(), aStudy.getPatientName(),
                aStudy.getPatientID(), aStudy.getPtIDIssuer(), aStudy.getAccessionNumber(), aStudy.getModality(),
                aSopIntanceUID, null);
            qIDList.add(qID);

            setCurrentImageNumber(index);
            index++;

        }

        // Cleared before the dispose call below, so dispose takes its closing branch instead of
        // showing the wait message.
        isSaveProgress = false;

        //Launch thread to monitor the series
        ManageSeries status =
            new ManageSeries(qIDList, manager, itsSeriesInstanceUID, aStudy.getStudyInstanceUID(),
                itsSource.getStudyManager(), itsSavedDCMImageList.size(), itsBufferImageForThumbnail,
                Render3dUtils.get3dWindowDescription(itsSource));
        // The monitor gets the series UID, the frame count and the first frame's image as the
        // thumbnail.
        status.startMonitoring();
        // Because the map is cleared before dispose, dispose deletes none of the uploaded frame
        // files.
        itsSavedDCMImageList.clear();
        itsSaveProgressIndicator.setVisible(false);
        //Clear the list
        itsList.clear();
        //Finish Editing
        itsSource.setMPRMovieRecorderMode(Mode.NO_MODE);
        itsSource.repaint();
        dispose();
    }

    public static void showDialog(AbstractSeries3DWindow theWindow) {
        // Sets the Synth look and feel before the dialog is built, so its widgets use it. The
        // dialog is shown non-modal.
        LookAndFeelManager.setSynthLookAndFeel();
        MPRMovieRecorderDialog dialog = new MPRMovieRecorderDialog(theWindow);
        dialog.setVisible(true);
    }


    /**
     * No-op callback needed by the listener interface.
     */
    public void finalRenderRequested(hdrcRenderControl theRenderControl) {
    }

    /**
     * No-op callback needed by the listener interface.
     */
    public void frameDiscarded(hdrcRenderControl theRenderControl, RENDER_PARAMS theRevertToThese) {
    }


    /**
     * Captures one frame only when renderParamsChanged has armed it and no upload is running. Each
     * frame is an off-screen image, a DICOM file and a stored parameter set, in that order.
     */
    public void frameRendered(hdrcRenderControl aRenderControl, RENDER_PARAMS aRenderParams) {

        if(isTransformed && !isSaveProgress) {

            // Each capture puts the source back into record mode, including after Stop had set
            // NO_MODE.
            itsSource.setMPRMovieRecorderMode(Mode.RECORD_MODE);
            itsFrames++;
            itsFrameCountTextField.setText(Integer.toString(itsFrames));
            itsProgressBar.setLowValue(itsFrames);
            itsStopButton.setEnabled(true);

            try {
                // The off-screen render is what becomes the frame's pixel data.
                itsBufferedImage = itsSource.getOffScreenRenderedImage(true, true, true, false);
            } catch(IOException anException) {
                itsLogger.warn("Error while rendering the offscreen buffer image. " + anException);
            }

            // A new SOP instance UID for each frame, also used as the file name.
            itsSopInstanceUID = MUIDFactoryProxy.getUID();

            new File(itsMPRMovieDir.getAbsolutePath() + File.separatorChar + itsSopInstanceUID + ".dcm");
            Study study = itsSource.getImageSet().getStudy();

            // try getting modality from the first image
            Iterator<ImageSetElement> anImageSetElementList = itsSource.getImageSet().iterator();
            // The modality comes from the series of the first image in the set. It is "OT" when
            // the set is empty, the image is null or the series is null.
            String aModality = "OT";
            if(anImageSetElementList.hasNext()) {
                ImageSetElement anImageSetElement = anImageSetElementList.next();
                Image anImage = anImageSetElement.getImage();
                Series aSeries = anImage == null ? null : anImage.getOwner();
                aModality = aSeries == null ? "OT" : aSeries.getModality();
            }
            try {
                // Turns the frame into a DICOM object in this study under the shared series UID,
                // with the window description.
                itsProxy =
                    BufferedImageToDCM.createDCM(study, itsBufferedImage, itsSopInstanceUID, itsSeriesInstanceUID,
                        aModality, Render3dUtils.get3dWindowDescription(itsSource));

            } catch(Exception anException) {
                itsLogger.warn("Error while converting the movie frames to dicom file. " + anException);
            }

            if(itsProxy != null) {

                String aDCMFilePath = itsMPRMovieDir.getAbsolutePath() + File.separatorChar + itsSopInstanceUID + ".dcm";

                try {
                    // The private tag goes to group 0x0023, element 0x0052, under private creator
                    // "TORVODOR0". It holds the text from getMPRMovieCreationDescription.
                    PrivateVR privateVR = new PrivateVR("TORVODOR0", itsProxy.getEndian());
                    privateVR.setGroup(0x0023);
                    privateVR.setElement(0x0052);
                    privateVR.setData(getMPRMovieCreationDescription());
                    itsProxy.replaceVR(privateVR);
                    // The file is saved before the proxy is freed. The map entry is added only
                    // after a successful save, so a failed frame has no file to upload or delete.
                    itsProxy.saveToFile(aDCMFilePath);
                    itsProxy.freeInstance();
                    itsSavedDCMImageList.put(itsSopInstanceUID, aDCMFilePath);

                } catch(Exception anException) {
                    itsLogger.warn("Error during saving the movie file" + anException);
                }

            }

            // The first frame to get this far becomes the thumbnail for ManageSeries.
            if(count == 0) {

                itsBufferImageForThumbnail = itsBufferedImage;
                count++;
            }

            // Stored at the frame number minus one. For example, the first capture raises
            // itsFrames to 1 and uses index 0. Parameters are stored even if the DICOM step
            // failed.
            itsList.add((itsFrames-1), aRenderParams);

            // Disarmed until the next qualifying parameter change.
            isTransformed = false;


        }
    }

    /**
     * Builds the private tag text as "description,slab thickness,frame count". The count is read
     * during the capture, so frame 3 carries 3.
     */
    private String getMPRMovieCreationDescription() throws IOException {

        String aDescription = Render3dUtils.get3dWindowDescription(itsSource);
        String aSlabThickness = String.valueOf(itsSource.getCurrentSlabThickness());
        String aFramesCount = String.valueOf(itsFrames);

        String aPrivateTag = aDescription + "," + aSlabThickness  + "," + aFramesCount;

        return aPrivateTag;
    }
    
    /**
     * No-op callback needed by the listener interface.
     */
    public void polygonParamsChanged(hdrcRenderControl theRenderControl, POLYGON_PARAMS thePolygonParams) {
    }


    public void renderParamsChanged(hdrcRenderControl theRenderControl, RENDER_PARAMS theRenderParams) {
        // Any mask other than exactly 62 disarms capture, so only the last change before a render
        // decides whether it is recorded.
        isTransformed = (theRenderParams.Mask == 62);

    }

    /**
     * While an upload runs, it refuses to close: it shows a wait message and then restores the
     * system look and feel. Otherwise it deletes the written frame files still listed and clears
     * the parameters. It then re-enables grouped siblings, detaches from the render control and
     * source, leaves record mode and closes.
     */
    public void dispose() {
        if (isSaveProgress) {
            LookAndFeelManager.setSynthLookAndFeel();            
            JOptionPane.showMessageDialog(null, "Captured Frames are being sent to the server. Please wait...");     
            LookAndFeelManager.resetSystemLookAndFeel();
        } else { 
            if(itsSavedDCMImageList.size() != 0) {
                Set<Map.Entry<String, String>> set = itsSavedDCMImageList.entrySet();
                Iterator<Map.Entry<String, String>> iterator = set.iterator();
                while(iterator.hasNext()) {
                    Map.Entry<String, String> entry = iterator.next();
                    new File(entry.getValue()).delete();
                }
                itsSavedDCMImageList.clear();
            }
            if(itsList != null)
                itsList.clear();
            if (itsSource.getIsGroupedViewPort()) {
                Component[] aComponents = itsSource.getParent().getComponents();
                aComponents[0].setEnabled(true);
                aComponents[1].setEnabled(true);
                aComponents[2].setEnabled(true);
                aComponents[3].setEnabled(true);
            }
            itsSource.getRenderControl().asHdrcRenderControl().removeEventListener(this);
            itsSource.setMovieController(null);
            itsSource.setMPRMovieRecorderMode(Mode.NO_MODE);
            itsSource.repaint();
            super.dispose();
        }
    }


    /**
     * In drag mode, it limits the slider to the recorded frames and renders the frame the thumb
     * points at.
     */
    @Override
    public void stateChanged(ChangeEvent theEvent) {

        if (itsDragMode) {
            // The maximum follows the current frame count while scrubbing.
            itsProgressBar.setMaximum(itsFrames);
           // protect against slider values outside the recorded frames
           if( itsProgressBar.getLowValue() >= itsList.size() ) {
               // A low value at or past the stored list size ends scrubbing without rendering. For
               // example, with 10 frames a value of 10 lands here, and the slider range goes back
               // to 500.
               itsPlayMode = false;
               itsDragMode = false;
               itsSource.setMPRMovieRecorderMode(Mode.NO_MODE);
               itsSource.repaint();
               itsProgressBar.setMaximum(500);
               return;
            }
            // Shows the zero-based index of the chosen frame, then applies and renders its stored
            // parameters.
            itsFrameCountTextField.setText(Integer.toString(itsProgressBar.getLowValue()));
            try {
                itsSource.getRenderControl().asHdrcRenderControl().setRenderParams(
                    itsList.get(itsProgressBar.getLowValue()));
                itsSource.renderFinal();
            } catch(IOException e) {
                itsLogger.warn("Error during rendering parameters when state of slider is changed. " + e);
            }
        } else {
            // Outside drag mode, the slider range is 500, the same upper limit as the frame count
            // field.
            itsProgressBar.setMaximum(500);
        }
    }

    /**
     * Called by saveImages to size the save bar.
     */
    public void initProgressbar(int theMin, int theMax) {
        itsSaveProgressIndicator.setMaximum(theMax);
        itsSaveProgressIndicator.setMinimum(theMin);
    }

    /**
     * Receives the zero-based index of the file just uploaded.
     */
    public void setCurrentImageNumber(int theImageNumber) {
        itsSaveProgressIndicator.setValue(theImageNumber);

    }


}
