/*
 * A dialog that shows a patient's thumbnails in a scroll pane, with an optional toolbar above it,
 * and a title built from the primary study's demographics. The constructor builds the container
 * and toolbar, lays them out, shows the dialog and starts a master-ID request whose callback
 * rewrites the title. Showing is allowed only when the patient's primary exam is MG. Closing from
 * the title bar hides the dialog and hands it to the dashboard's navigation panel as a task, and
 * restore shows it again through the same MG check. Key presses on the dialog are passed to the
 * primary study window's keyboard event manager.
 */
package com.torvodor.viewer.synth.patdashboard;

import com.torvodor.study.model.Study;
import com.torvodor.study.query.patient.MasterIDFetchUICallback;
import com.torvodor.study.query.patient.MasterIDManager;
import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.synth.patdashboard.model.PDExam;
import com.torvodor.viewer.synth.patdashboard.model.PDPatient;
import com.torvodor.viewer.synth.ui.MinimisableDialog;
import com.torvodor.viewer.ui.ThumbnailViewerToolbar;
import com.zennerel.util.PatientIDPair;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JScrollPane;

import org.apache.log4j.Logger;

/*
 * Is a window displaying all the thumbnails of the patient
 */


public class ThumbnailViewer extends MinimisableDialog implements Task
{	
	private static final long serialVersionUID = 1L;

	private static final Logger itsLogger = Logger.getLogger(ThumbnailViewer.class);
	
	private ThumbnailContainer itsThumbnailContainer;
	private ThumbnailViewerToolbar itsToolBar;
	private PatientDashboard itsDashboard;
	/**
	 * Appended to the title while the master-ID display flags are on, until the master-ID callback
	 * replaces it; a null from the callback drops the segment, because updateTitle skips null.
	 */
	private String itsMasterPatientID = "...";
	private String itsMasterPtIDIssuer = "...";
	private Study itsStudy;
	private StudyWindowManager itsStudyWindowManager;
	private static final int itsThumbnailSize = 64;

	public StudyWindowManager getAssociatedStudyWindowManager()
	{
		return itsStudyWindowManager;
	}
	
	public ThumbnailViewer(PDPatient thePatient, StudyWindowManager theStudyWindowManager, PatientDashboard theDashboard)
	{
		// The dialog's parent is the current frame, reached through the window manager's chain of
		// owners.
		super(theStudyWindowManager.getOwner().getOwner().getImageViewerContentPane().getOwner().getCurrentFrame());
		
		itsStudyWindowManager = theStudyWindowManager;
		itsThumbnailContainer = new ThumbnailContainer(thePatient, theStudyWindowManager);
		// If the toolbar cannot be built, the error is logged and itsToolBar stays null; the
		// layout and getMinimumSize both check for null, so the dialog still opens without a
		// toolbar.
		try
		{
			itsToolBar = new ThumbnailViewerToolbar(theStudyWindowManager);
		}
		catch(Exception theException)
		{
			itsLogger.error("Caught Exception: ", theException);
		}
		
		// The primary study feeds both the title and the master-ID request; updateTitle returns
		// without setting a title when it is null.
		Study aStudy = theStudyWindowManager.getOwner().getStudyWindowManager().getStudyManager().getPrimaryStudy();		
		itsStudy = aStudy;
		updateTitle(aStudy);

		itsDashboard = theDashboard;
		JScrollPane thumbNailScrollPane = new JScrollPane(itsThumbnailContainer);
		// Each scroll-arrow or wheel step moves the view 182 pixels.
		thumbNailScrollPane.getVerticalScrollBar().setUnitIncrement(182);
		thumbNailScrollPane.setBackground(new Color(55, 55, 55));
		thumbNailScrollPane.setBorder(BorderFactory.createEmptyBorder());
		
		setLayout(new BorderLayout());
		
		if(itsToolBar != null)
		{
			add(itsToolBar, BorderLayout.NORTH);
		}
		
		add(thumbNailScrollPane, BorderLayout.CENTER);
		
		// Packing only when no saved bounds were restored keeps a restored size from being shrunk
		// to the preferred size.
		if(!isBoundsRestored())
		{
			pack();
		}
		
		// This goes through the overridden setVisible, so the dialog stays hidden unless the
		// primary exam is MG.
		setVisible(true);
		
		addKeyListener(itsKeyListener);
		
		// The primary study's MRN and IPID form the source pair used for the master-ID lookup.
		setMasterId(ClientDisplayUtils.getTextField(aStudy, "PatientMRN"), ClientDisplayUtils.getTextField(aStudy, "IPID"));
	}
	
	/**
	 * Holds the request still in flight, so a newer request can cancel it before it updates the
	 * title.
	 */
	private MasterIDFetchUICallback itsMasterIDCallback;
	/**
	 * A new call cancels any pending callback first, so only the latest request rewrites the
	 * title; when master IDs are not displayed, no request is made and the title keeps its local
	 * fields.
	 */
	private synchronized void setMasterId(String patientID, String ptIdIssuer) {
		if(itsMasterIDCallback != null) {
			itsMasterIDCallback.cancel();
		}
		
		if (MasterIDManager.getInstance().shouldDisplayMasterID()) {			
			PatientIDPair sourcePair = new PatientIDPair(patientID, ptIdIssuer);
			// On reply, both master fields are stored and the title is rebuilt from the stored
			// study.
			itsMasterIDCallback = new MasterIDFetchUICallback(pair-> {
				itsMasterPatientID = pair.getPid();
				itsMasterPtIDIssuer = pair.getIpid();
				updateTitle(itsStudy);
			});

			MasterIDManager masterIDManager = MasterIDManager.getInstance();
			masterIDManager.requestMasterID(sourcePair, itsMasterIDCallback);
		}
	}
	
	/**
	 * The title is always "name | birthdate | sex", followed by optional segments. For example,
	 * with local IDs shown and master IDs hidden it reads "Thumbnail Viewer: name | birthdate |
	 * sex | IPID | MRN".
	 */
	private void updateTitle(Study aStudy) {
		if(aStudy == null) {
			return;
		}
				
		StringBuilder aTitleString = new StringBuilder();		
		aTitleString.append(ClientDisplayUtils.getTextField(aStudy, "PatientName"));
		aTitleString.append(" | ");
		aTitleString.append(ClientDisplayUtils.getTextField(aStudy, "PatientBirthdate"));
		aTitleString.append(" | "); 
		aTitleString.append(ClientDisplayUtils.getTextField(aStudy, "PatientSex"));
		
		if (MasterIDManager.getInstance().shouldDisplayLocalID()) {                  
			aTitleString.append(" | ");
			aTitleString.append(ClientDisplayUtils.getTextField(aStudy, "IPID"));     
		}
		
		if (MasterIDManager.getInstance().shouldDisplayLocalID()) {                  
			aTitleString.append(" | ");
			aTitleString.append(ClientDisplayUtils.getTextField(aStudy, "PatientMRN"));     
		}
		
		// The master issuer is appended before the master patient ID.
		if(MasterIDManager.getInstance().shouldDisplayMasterIPID() && itsMasterPtIDIssuer != null) {
			aTitleString.append(" | ");
			aTitleString.append(itsMasterPtIDIssuer);                                       
		}							
		
		if (MasterIDManager.getInstance().shouldDisplayMasterID() && itsMasterPatientID != null) {
			aTitleString.append(" | ");
			aTitleString.append(itsMasterPatientID);
		}
				
		setTitle("Thumbnail Viewer: " + aTitleString.toString());		
	}						

	/**
	 * The width comes from the thumbnail container alone, and the height is the toolbar's plus the
	 * container's, with a missing part counting as zero. For example, a 300x500 container under a
	 * 40-pixel-tall toolbar gives 300x540.
	 */
	@Override
	public Dimension getMinimumSize()
	{
		Dimension minimumSizeTumbnialContainer = new Dimension(0,0);
		
		if(itsThumbnailContainer != null)
		{
			minimumSizeTumbnialContainer = itsThumbnailContainer.getMinimumSize();
		}
		
		Dimension minimumSizeToolBar = new Dimension();
		
		if(itsToolBar != null)
		{
			minimumSizeToolBar = itsToolBar.getMinimumSize(); 
		}
		
		Dimension minimunSize = new Dimension(minimumSizeTumbnialContainer.width, (minimumSizeToolBar.height + minimumSizeTumbnialContainer.height));
		return minimunSize;
	}

	@Override
	public void setVisible(boolean isVisible)
	{
		// A request to show is dropped silently unless the container, the patient and an MG
		// primary exam are all present; hiding always goes through.
		if(isVisible)	//	The viewer is only shown when the patient's primary exam is MG.
		{
			if(itsThumbnailContainer != null)
			{
				PDPatient patient = itsThumbnailContainer.getPatient();
				
				if(patient != null)
				{
					PDExam primaryExam = patient.getPrimaryExam();
					
					if((primaryExam != null) && primaryExam.isModalityMG())
					{
						super.setVisible(true);
					}	
				}	
			}
		}
		else
		{
			super.setVisible(isVisible);
		}
		
		// Focus the first study window and select its first image so that it is highlighted.
		if(itsStudyWindowManager!=null && (itsStudyWindowManager.getFirstStudyWindow() != null) && (itsStudyWindowManager.getFirstStudyWindow().getFirstImageWindow() != null)){
			itsStudyWindowManager.getFirstStudyWindow().getFirstImageWindow().grabFocus();
			itsStudyWindowManager.getFirstStudyWindow().getFirstImageWindow().setSelected(true);
		}
	}
	
	// This function is called when the close button of the thumbnail viewer's title-bar is clicked 
	@Override
	public void closeWindow()
	{
		// The title-bar close hides the dialog into the navigation panel instead of disposing it.
		minimizeWindow();
	}

	@Override
	public void dispose()
	{
		// The fields are nulled after disposal so that getMinimumSize and setVisible treat these
		// parts as absent.
		if(itsThumbnailContainer != null)
		{
			itsThumbnailContainer.dispose();	
			itsThumbnailContainer = null;
		}

		if(itsToolBar != null)
		{
			itsToolBar.dispose();
			itsToolBar = null;
		}
		
		removeAll();
		
		itsDashboard = null;
		removeKeyListener(itsKeyListener);
		
		super.dispose();
	}

	@Override
	public void minimizeWindow()
	{
		// Nothing happens when the dialog is already hidden, so a second close adds no second
		// task.
		if(isVisible())
		{
			// The viewer is not disposed, instead, it is pushed into the Navigation Panel 
			itsDashboard.getNavigationPanel().addTask(this);		
			setVisible(false);
		}
	}
	
	@Override
	public void close()
	{
		// Call To this method is required by the interface: Task	
	}

	@Override
	public ImageIcon getTaskIcon()
	{
		return null;
	}
	
	@Override
	public int getTaskOrder()
	{
		return 0;
	}

	@Override
	public String getTaskTitle()
	{
		return "Thumbnail Viewer";
	}

	@Override
	public String getToolTipText()
	{
		return "Thumbnail Viewer";
	}

	@Override
	public void maximize()
	{
		// Call To this method is required by the interface: Task	
	}

	@Override
	public void minimize()
	{
		// Call To this method is required by the interface: Task	
	}

	@Override
	public void restore()
	{
		// Restoring goes through the MG check in setVisible, so a restore can leave the dialog
		// hidden.
		setVisible(true);
	}

	@Override
	public void restore(Dimension theSize)
	{
		// The size is applied before showing, so the dialog appears at the requested size.
		setSize(theSize);
		setVisible(true);
	}
	
	/**
	 * Created with the instance; the constructor adds it and dispose removes it.
	 */
	private ThumbnailViewerKeyListener itsKeyListener = new ThumbnailViewerKeyListener();
		
	// Used to relay keyboard events to the selected StudyWindow.
	private class ThumbnailViewerKeyListener extends KeyAdapter
	{
		@Override
		public void keyPressed(KeyEvent theKeyEvent)
		{
			try
			{
				// Any failure while forwarding is logged, and the key press is otherwise ignored.
				itsStudyWindowManager.getPrimaryStudyWindow().getImageViewerContainer().getKeyboardEventManager().processKeyboardEvents(theKeyEvent);
			}
			catch(Exception e)
			{
				itsLogger.error("Exception while Performing Key Pressed Event", e);
			}
		}
	}
}
