/*
 * Builds a tabbed dialog for finding a study to open. It has a PACS server search tab, added only
 * when the user holds the "dashboard.querytab" privilege, followed by a file system tab that
 * initGUI always tries to add. The constructor reads the privilege before calling initGUI, because
 * initGUI uses it to choose the first title and to decide whether the server panel exists. Closing
 * through the frame or through either panel's close button saves each existing panel's
 * preferences. itsQueryPageSearchPanel stays null without the privilege, so every use of it is
 * null-checked.
 */
package com.torvodor.viewer.synth.osc.ui;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.app.TorvodorBrowser;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.util.StudyLocator;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

public class OSCDialog extends SynthDialog {

	private static final long serialVersionUID = 1L;
	private static final Logger itsLogger = Logger.getLogger(OSCDialog.class);
    private JTabbedPane itsTabbedPane;
    private OSCQueryPageSearchPanel itsQueryPageSearchPanel;
    private OSCFileSystemQueryPanel itsFileSystemQueryPanel;
    /**
     * Set once in the constructor; when false, no PACS tab is built and itsQueryPageSearchPanel
     * remains null.
     */
    private boolean itsUserHadAccessToQP = false;

    public OSCDialog(Window theWindow, ImageViewerContainer theFrame) {
        super(theWindow);
        // Must run before initGUI, since initGUI branches on this flag twice.
        itsUserHadAccessToQP = PreferenceManager.getInstance().hasPrivilege("dashboard.querytab");
        initGUI(theFrame);
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        addWindowListener( new WindowAdapter() {
            public void windowClosing(WindowEvent theEvent) {
                // Runs when the frame's close control is used; unlike the close-button path in
                // actionPerformed, this path also disposes the server panel after saving.
                itsFileSystemQueryPanel.savePreferences();
                if (itsQueryPageSearchPanel != null) {
                    itsQueryPageSearchPanel.savePreferences();
                    itsQueryPageSearchPanel.dispose();
                }
            }
        });
    }

    private void initGUI(ImageViewerContainer theFrame) {
        // Any exception while building is logged and swallowed, so the dialog can still appear
        // holding only the tabs added before the failure.
        try {
            //set the initial title of the dialog
            if (itsUserHadAccessToQP) {
                setTitle("Open Study Control - Search in PACS Server");
            }
            else
                setTitle("Open Study Control - Search in File System");

            setSize(800, 600);
            getContentPane().setLayout(new BorderLayout(5, 5));

            itsTabbedPane = new JTabbedPane();
            itsTabbedPane.setName("ToggleTabbedPane");
            itsTabbedPane.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent theEvent) {
                    // Maps the selected index to a title: 0 gives the PACS server title, 1 the
                    // file system title, anything else the plain title.
                    if (itsTabbedPane.getSelectedIndex() == 0)
                        OSCDialog.this.setTitle("Open Study Control - Search in PACS Server");
                    else if (itsTabbedPane.getSelectedIndex() == 1)
                        OSCDialog.this.setTitle("Open Study Control - Search in File System");
                    else
                        OSCDialog.this.setTitle("Open Study Control");
                }
            });
            
            getContentPane().add(itsTabbedPane, BorderLayout.CENTER);

            if (itsUserHadAccessToQP) {
                TorvodorBrowser aPrimaryTorvodorBrowser = theFrame.getPrimaryTorvodorBrowser();
                StudyLocator aStudyLocator = theFrame.getStudyLocator();
                boolean isFileURL = aStudyLocator.isFileURL();
                String aServerURL = aStudyLocator.getServerURL();

                // For a study located by file URL, the server URL is taken from the primary
                // browser's image viewer container instead, but only if a primary browser exists.
                if (isFileURL && aPrimaryTorvodorBrowser != null) {
                    aServerURL = aPrimaryTorvodorBrowser.getPrimaryImageViewerContainer().getBaseBrowserURL();
                }
                // setSize ran earlier, so the width passed here is 800.
                itsQueryPageSearchPanel = new OSCQueryPageSearchPanel(theFrame, this, this.getWidth(), aServerURL);
                itsQueryPageSearchPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
                // The embedded search panel is limited to searching: action column hidden, actions
                // and DICOM query/retrieve turned off.
                itsQueryPageSearchPanel.showActionColumn(false);
                itsQueryPageSearchPanel.setActionsEnable(false);
                itsQueryPageSearchPanel.setDICOMQueryRetrieveEnable(false);

                // set the patient name of the current patient
                String aPatientNameFormatted = theFrame.getPatientDashboard().getPatientNameFormatted();
                // Prefills the search with the current patient's formatted name from the patient
                // dashboard.
                itsQueryPageSearchPanel.setPatientName(aPatientNameFormatted);

                itsTabbedPane.addTab("PACS Server", null, itsQueryPageSearchPanel, null);
            }
            
            itsFileSystemQueryPanel = new OSCFileSystemQueryPanel(theFrame);
            itsFileSystemQueryPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            itsFileSystemQueryPanel.showActionColumn(false);
            itsFileSystemQueryPanel.setActionsEnable(false);
            // The dialog becomes the close button's handler, which is how that button's events
            // reach actionPerformed.
            itsFileSystemQueryPanel.addCloseButtonHandler(this);

            itsTabbedPane.addTab("File System", null, itsFileSystemQueryPanel, null);
        } catch (Exception theException) {
            itsLogger.error("Failed to construct Open Study Dialog", theException);
        }
    }

    public void actionPerformed(ActionEvent theEvent) {
        super.actionPerformed(theEvent);
        // Only the two panels' close buttons lead to saving and disposing; other events are
        // handled by the superclass alone.
        if (theEvent.getSource() == itsFileSystemQueryPanel.getCloseButton() ||
            (itsQueryPageSearchPanel != null && theEvent.getSource() == itsQueryPageSearchPanel.getCloseButton())) {
            // save the preferences of both panels before closing
            try {
                itsFileSystemQueryPanel.savePreferences();
                if (itsQueryPageSearchPanel != null) {
                    itsQueryPageSearchPanel.savePreferences();
                }
            } catch(Exception theException) {
                // A failed save is only logged, and dispose still runs afterwards.
                itsLogger.error("Failed to save the query page preferences." + theException);
            }
            dispose();
        }
    }
}
