/*
 * Shows a dialog that reports the progress of compressing diagnostic logs into an archive and
 * uploading it, acting as the progress handler that DiagnosticUtils.startLogUpload calls back.
 * showDialog builds the dialog on the event thread, and the constructor lays out the widgets and
 * then queues the start of the upload. The archive file returned by that start fills the path
 * label. The progress and completion callbacks each hand their work to the event thread through
 * invokeLater, so they may be called from any thread. The shared isCancelled flag is raised by the
 * Cancel/Close button or by a failure, and is exposed to the uploader through isCancelled().
 */
package com.torvodor.viewer.synth.ui;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.container.ImageViewerContentPane;
import com.torvodor.viewer.images.LoadImages;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.util.DiagnosticUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * This dialog is responsible for displaying the process of compression and upload of diagnostic logs along with their status.
 */
public class UploadDiagnosticLogs extends SynthDialog implements DiagnosticUtils.UploadProgressHandler {

    private static final long serialVersionUID = 1793694682465030411L;

    private static final Logger	  logger	                   = Logger.getLogger(UploadDiagnosticLogs.class);

    private JProgressBar compressionProgress;

    private JProgressBar uploadProgress;

    private JButton cancelCloseButton;

    private JLabel overallStatus;
    
    private JLabel diagnosticArchive;
    
    /**
     * Written on the event thread by the button and by completeForFailure, and read through
     * isCancelled(). Volatile makes each write visible to a reader on another thread.
     */
    private volatile boolean isCancelled = false;

    /**
     * Constructor
     * 
     * @param anImageViewerContentPane - The parent content pane 
     */
    public UploadDiagnosticLogs(ImageViewerContentPane anImageViewerContentPane) {

        super(anImageViewerContentPane.getOwner().getCurrentFrame(), UIDisplay.DialogTitle.getDisplayText(), false, false);
        // The widgets must exist before the queued task below runs, since that task writes the
        // archive path into diagnosticArchive.
        initGUI();
        
        // launch diagnostic upload process
        SwingUtilities.invokeLater(() -> {
            // invokeLater defers this until the current event finishes, so when the dialog is
            // built through showDialog it is already visible by then. This handler is passed so
            // progress callbacks reach the bars, and the returned archive file supplies the path
            // text.
            File archiveFile = DiagnosticUtils.startLogUpload(UploadDiagnosticLogs.this, null);
            diagnosticArchive.setText(archiveFile.getAbsolutePath());
        });
        
        // Logged before the upload actually starts, because invokeLater above only enqueues it.
        logDebug(LoggingText.Debug_LaunchingBackgroundTask);
    }

    /**
     * Initialize the user interface
     */
    private void initGUI() {

        try {

            // setup a layout manager to use
            GridBagLayout mainLayout = new GridBagLayout();
            // Three rows on the content pane: the logo in row 0, the progress panel in row 1 (the
            // only row that takes extra height), and the Cancel/Close button in row 2.
            mainLayout.rowWeights = new double[] { 0.0, 0.1, 0.0 };
            mainLayout.rowHeights = new int[] { 1, 280, 1 };
            mainLayout.columnWeights = new double[] { 0.1 };
            mainLayout.columnWidths = new int[] { 300 };
            getContentPane().setLayout(mainLayout);
            
            // setup insets and fonts for use with main panel
            Insets mainPanelInset = new Insets(10, 5, 10, 0);
            Font labelFont = new Font("Tahoma", Font.BOLD, 12);
            
            // Holds seven stacked rows, 0 to 6: path caption, archive path, compression caption,
            // compression bar, upload caption, upload bar and overall status.
            JPanel mainPanel = new JPanel();
            GridBagLayout aPanelSysInfoLayout = new GridBagLayout();
            aPanelSysInfoLayout.rowWeights = new double[] { 0.1 };
            aPanelSysInfoLayout.rowHeights = new int[] { 7 };
            aPanelSysInfoLayout.columnWeights = new double[] { 0.1 };
            aPanelSysInfoLayout.columnWidths = new int[] { 7 };
            mainPanel.setLayout(aPanelSysInfoLayout);
            mainPanel.setOpaque(false);
            
            JLabel temp = new JLabel();
            mainPanel.add(temp, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, mainPanelInset, 0, 0));
            temp.setText(UIDisplay.DiagnosticPath.getDisplayText());
            temp.setFont(labelFont);
            
            diagnosticArchive = new JLabel();
            mainPanel.add(diagnosticArchive, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, mainPanelInset, 0, 0));
            // Stays empty until the queued upload start returns the archive file.
            diagnosticArchive.setText(null);
            diagnosticArchive.setFont(labelFont);

            temp = new JLabel();
            mainPanel.add(temp, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, mainPanelInset, 0, 0));
            temp.setText(UIDisplay.LogCompression.getDisplayText());
            temp.setFont(labelFont);
            
            compressionProgress = new JProgressBar();
            mainPanel.add(compressionProgress, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, mainPanelInset, 0, 0));
            // String painting lets updateCompressionProgress show file counts and size next to the
            // percentage; the upload bar below uses the same setting for byte counts.
            compressionProgress.setStringPainted(true);
            
            temp = new JLabel();
            mainPanel.add(temp, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, mainPanelInset, 0, 0));
            temp.setText(UIDisplay.Upload.getDisplayText());
            temp.setFont(labelFont);
           
            uploadProgress = new JProgressBar();
            mainPanel.add(uploadProgress, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, mainPanelInset, 0, 0));
            uploadProgress.setStringPainted(true);
            
            overallStatus = new JLabel();
            mainPanel.add(overallStatus, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, mainPanelInset, 0, 0));
            // Filled with a success or failure message by the completion callbacks.
            overallStatus.setText(null);
            overallStatus.setFont(labelFont);   
            
            Insets paneInset = new Insets(10, 10, 10, 10);
            
            // One button serves both roles: it reads Cancel while running, the completion
            // callbacks relabel it Close, and actionPerformed treats both the same way.
            cancelCloseButton = WidgetFactory.getInstance().getJButton(UIDisplay.Cancel.getDisplayText());
            getContentPane().add(cancelCloseButton, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.VERTICAL, paneInset, 0, 0));
            cancelCloseButton.addActionListener(this);

            JLabel itsLabelLogo = new JLabel();
            getContentPane().add(itsLabelLogo, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, paneInset, 0, 0));
           
            Image aLogoImage = null;
            // The logo image is chosen by the server configuration's splash screen flag.
            if (PreferenceManager.getInstance().getServerConfiguration().isOrthoSplashScreenEnabled()) {
                aLogoImage = LoadImages.getImage("OrthoPacsLogo.png").getImage();
            } 
            else {
                aLogoImage = LoadImages.getImage("MergePacsLogo.png").getImage();
            }
            itsLabelLogo.setIcon(new ImageIcon(aLogoImage));
            getContentPane().add(mainPanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, paneInset, 0, 0));         
            
            // Makes the Enter key trigger Cancel/Close.
            getRootPane().setDefaultButton(cancelCloseButton);
            pack();

        }
        catch (Exception exception) {
            // A failure while building the layout is logged, and the dialog keeps only the widgets
            // added before it; fields not yet created stay null.
            logger.error(LoggingText.Error_CreatingDisplay.getLoggingText(), exception.fillInStackTrace());
        }
    }

    @Override
    public void updateCompressionProgress(int currentCount, int totalCount, long totalBytes) {
        
        SwingUtilities.invokeLater(() -> {
            // The integer percentage truncates: 3 of 8 files gives 300 / 8 = 37. totalCount must
            // be non-zero.
            int currentProgress = (currentCount * 100) / totalCount;
            String byteString = getHumanReadableByteString(totalBytes);
            compressionProgress.setValue(currentProgress);
            compressionProgress.setString(String.format("( %s / %s files | %s )  %s%%", currentCount, totalCount, byteString, currentProgress));
        });    
    }

    @Override
    public boolean isCancelled() {
        return isCancelled;
    }

    @Override
    public void updateUploadProgress(long uploadBytes, long totalBytesToUpload) {

        SwingUtilities.invokeLater(() -> {
            // Multiplying as a long before dividing avoids int overflow on large byte counts; 512
            // of 2048 bytes gives 51200 / 2048 = 25. totalBytesToUpload must be non-zero.
            int currentProgress = (int) (uploadBytes * 100L / totalBytesToUpload);
            uploadProgress.setValue(currentProgress);
            uploadProgress.setString(String.format("( %s / %s )  %s%%", getHumanReadableByteString(uploadBytes), getHumanReadableByteString(totalBytesToUpload), currentProgress));
        });
    }

    /**
     * Returns a human-readable representation of the number of bytes
     * 
     * @param byteCount Number of bytes
     * @return String representation of byteCount
     */
    private String getHumanReadableByteString(long byteCount) {
        // z is the power-of-1024 unit index, taken from the highest set bit. For 1536 the top bit
        // is at position 10, so z = 10 / 10 = 1, and the result is 1536 / 1024 = 1.5 with unit K,
        // giving 1.5 KB.
        int z = (63 - Long.numberOfLeadingZeros(byteCount)) / 10;
        // For 0, numberOfLeadingZeros is 64, so z = -1 / 10 = 0. The unit character is then the
        // leading space, printing 0.0 with a plain B.
        return String.format("%.1f %sB", (double) byteCount / (1L << (z * 10)), " KMGTPE".charAt(z));
    }

    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void actionPerformed(ActionEvent theEvent) {

        Object aSource = theEvent.getSource();
        if (aSource.equals(cancelCloseButton)) {

            // Raised before dispose so the uploader sees the cancellation on its next
            // isCancelled() check.
            isCancelled = true;

            logDebug(LoggingText.Debug_DisposeDialog);
            dispose();
        }
    }

    @Override
    public void completeForFailure(String message) {
        
        SwingUtilities.invokeLater(() -> {           
            // A failure also marks the run cancelled, so isCancelled() reports true afterwards;
            // completeForSuccess leaves the flag unchanged.
            isCancelled = true;
            overallStatus.setText(message);
            overallStatus.setForeground(Color.RED);
            cancelCloseButton.setText(UIDisplay.Close.getDisplayText());
        });
    }

    @Override
    public void completeForSuccess() {

        SwingUtilities.invokeLater(() -> {           
            overallStatus.setText(UIDisplay.UploadSuccessfull.getDisplayText());
            overallStatus.setForeground(Color.GREEN);
            cancelCloseButton.setText(UIDisplay.Close.getDisplayText());
        });
    }
    
    public static void showDialog(ImageViewerContentPane anImageViewerContentPane) {        
        
        // The dialog is built and shown on the event thread, so callers may invoke this from any
        // thread; it is positioned over the content pane.
        SwingUtilities.invokeLater(() -> {
            UploadDiagnosticLogs dialog = new UploadDiagnosticLogs(anImageViewerContentPane);
            dialog.setLocationRelativeTo(anImageViewerContentPane);
            dialog.setVisible(true);
        });
    }

    private static void logDebug(LoggingText log) {
        // Skips building the message and calling the logger when debug output is off.
        if (logger.isDebugEnabled()) {
            logger.debug(log.getLoggingText());
        }
    }

    /**
     * Log messages; getLoggingText returns the stored text unchanged.
     */
    private enum LoggingText {
        Error_CreatingDisplay("Caught exception when creating UI."),
        Debug_DisposeDialog("Cancel/Close action triggered by user. Cancelling backgroud task in addition."),
        Debug_LaunchingBackgroundTask("Launching background task.");

        private String lookupKey;

        LoggingText(String newLookupKey) {
            lookupKey = newLookupKey;
        }

        public String getLoggingText() {
            return lookupKey;
        }
    }

    /**
     * Display strings for the title, captions, buttons and success message; getDisplayText returns
     * the stored text as is.
     */
    private enum UIDisplay {
        DialogTitle("Upload diagnostic logs to server"),
        DiagnosticPath("Diagnostic archive path :"),
        LogCompression("Log compression :"), 
        Upload("Upload :"),
        Cancel("Cancel"), 
        Close("Close"),
        UploadSuccessfull("Diagnostic logs upload successfull.");

        private String lookupKey;

        UIDisplay(String newLookupKey) {
            lookupKey = newLookupKey;
        }

        public String getDisplayText() {
            return lookupKey;
        }
    }
}
