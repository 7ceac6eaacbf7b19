/*
 * Builds a non-modal communication dialog for either a study or an order, with a patient/exam
 * header panel at the top and a communication detail panel filling the center. Each constructor
 * first sizes the window to three quarters of the screen, and then loadPreference may replace that
 * with bounds saved in user preferences. The dialog registers itself with OperatorViewer under the
 * study instance UID or the order key, and dispose removes it under the same key. Window bounds
 * are written back only on the study path of dispose.
 */
package com.torvodor.viewer.synth.ui;

import com.torvodor.study.model.Study;
import com.torvodor.viewer.command.study.OperatorViewer;
import com.torvodor.viewer.remote.client.OrderExamInfo;
import com.torvodor.viewer.remote.client.Radiologist;
import com.torvodor.viewer.remote.client.SrvReq;
import com.torvodor.viewer.synth.documentviewer.ReportViewerDialog;
import com.torvodor.viewer.synth.ui.radstream.RadStreamPhysicianInfo;
import com.torvodor.viewer.synth.ui.radstream.TechUIMainPanel;
import com.torvodor.viewer.util.WindowUtils;
import com.zennerel.dicom.manager.ReportInstanceFactory;
import com.zennerel.dicom.model.NonImageModel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JFrame;

public class OperatorUIViewer extends SynthDialogAlwaysOnTopHack {

	private static final long	serialVersionUID		= -1481852344680752192L;
    /**
     * Preference key for the saved bounds; saveBounds and getSavedBounds both use it in the
     * preferences node of ReportViewerDialog's package.
     */
    private static final String	COMMUNICATION			= TechUIMainPanel.class.getName() + "Communication.Bounds";
	/**
	 * Gates saveBounds, and dispose passes its negation to setPersistBounds.
	 */
	private boolean				isWindowBoundsToSave	= true;
	/**
	 * Exactly one of these two is set, depending on which constructor ran; dispose uses whichever
	 * is non-null to choose its cleanup.
	 */
	private Study itsStudy;
	private OrderExamInfo itsOrderExamInfo;

	private CommunicationDetailPanel communicationDetailPanel;

	/**
	 * The constructor sets the dialog non-modal, so setVisible returns at once and toFront then
	 * raises the window.
	 */
	public static void showDialog(JFrame theParentComponent, String theServerURL, OrderExamInfo theOrderExamInfo, RadStreamPhysicianInfo thePhysicianInfo, Radiologist theRadiologist, List<SrvReq> theReqProcs, List<NonImageModel> theReports) {
        OperatorUIViewer operatorUIViewer = new OperatorUIViewer(theParentComponent, theServerURL, theOrderExamInfo, thePhysicianInfo, theRadiologist, theReqProcs, theReports);
        operatorUIViewer.setVisible(true);
        operatorUIViewer.toFront();        
	}
	
    public static void showDialog(JFrame theParentComponent, String theServerURL, Study theStudy, RadStreamPhysicianInfo thePhysicianInfo, Radiologist theRadiologist, List<SrvReq> theReqProcs, List<NonImageModel> theReports) {
        OperatorUIViewer operatorUIViewer = new OperatorUIViewer(theParentComponent, theServerURL, theStudy, thePhysicianInfo, theRadiologist, theReqProcs, theReports);
        operatorUIViewer.setVisible(true);
        operatorUIViewer.toFront();        
    }

    /**
     * theStudy must be non-null: its instance UID is read to register the dialog, even though
     * SetData alone would accept null.
     */
    public OperatorUIViewer(JFrame theParentComponent, String theServerURL, Study theStudy, RadStreamPhysicianInfo thePhysicianInfo, Radiologist theRadiologist, List<SrvReq> theReqProcs, List<NonImageModel> theReports) {
		this.setTitle("Communication WorkPanel");
		itsStudy = theStudy;
		
		if (theParentComponent != null) {
			this.setIconImage(theParentComponent.getIconImage());
			this.setLocationRelativeTo(theParentComponent);
		}
	    
	    Toolkit tk = Toolkit.getDefaultToolkit();  
        Dimension screenSize = tk.getScreenSize();
        int screenHeight = screenSize.height ;
        int screenWidth = screenSize.width;
	    this.setSize(screenWidth * 3/4, screenHeight * 3/4);
	    
        // Centers the three-quarter-size window on the screen; on 1920x1080 it is 1440x810 at
        // (240, 135).
        this.setLocation(screenWidth/8, screenHeight/8);
        
        // Runs after the default size and location are set, so valid saved bounds override them
        // and the defaults remain otherwise.
        loadPreference();
        
		getContentPane().setLayout(new BorderLayout(0, 0));
		
		PatientExamInfoPanel patientExamInfoPanel = new PatientExamInfoPanel();
		getContentPane().add(patientExamInfoPanel, BorderLayout.NORTH);
		
		communicationDetailPanel = new CommunicationDetailPanel(theServerURL, itsStudy, theReports, patientExamInfoPanel);
		getContentPane().add(communicationDetailPanel, BorderLayout.CENTER);
		
		// Filled after both panels exist; SetData may also start an asynchronous master ID lookup
		// for the header.
		patientExamInfoPanel.SetData(theStudy, theReqProcs);
		communicationDetailPanel.setData(thePhysicianInfo, theRadiologist);
		 
		// The study instance UID is the key dispose later uses to unregister this dialog.
		OperatorViewer.addCommunicationPanel(theStudy.getStudyInstanceUID(),this);
		
		this.setModal(false);
	}
    
    /**
     * Same layout as the study constructor, but keyed on the order key; theOrderExamInfo must be
     * non-null since it is dereferenced for SetData and registration.
     */
    public OperatorUIViewer(JFrame theParentComponent, String theServerURL, OrderExamInfo theOrderExamInfo, RadStreamPhysicianInfo thePhysicianInfo, Radiologist theRadiologist, List<SrvReq> theReqProcs, List<NonImageModel> theReports) {
		this.setTitle("Communication WorkPanel");
		itsOrderExamInfo = theOrderExamInfo;
		
		if (theParentComponent != null) {
			this.setIconImage(theParentComponent.getIconImage());
			this.setLocationRelativeTo(theParentComponent);
		}
	    
	    Toolkit tk = Toolkit.getDefaultToolkit();  
        Dimension screenSize = tk.getScreenSize();
        int screenHeight = screenSize.height ;
        int screenWidth = screenSize.width;
	    this.setSize(screenWidth * 3/4, screenHeight * 3/4);
	    
        this.setLocation(screenWidth/8, screenHeight/8);
        
        loadPreference();
        
		getContentPane().setLayout(new BorderLayout(0, 0));
		
		PatientExamInfoPanel patientExamInfoPanel = new PatientExamInfoPanel();
		getContentPane().add(patientExamInfoPanel, BorderLayout.NORTH);
		
		communicationDetailPanel = new CommunicationDetailPanel(theServerURL, itsOrderExamInfo, theReports, patientExamInfoPanel);
		getContentPane().add(communicationDetailPanel, BorderLayout.CENTER);
		
		patientExamInfoPanel.SetData(itsOrderExamInfo, theReqProcs);
		communicationDetailPanel.setData(thePhysicianInfo, theRadiologist);
		 
		OperatorViewer.addCommunicationPanel(itsOrderExamInfo.getOrderKey(),this);
		this.setModal(false);
	}
    
    /**
     * Saved bounds are used only when present, accepted by getValidBounds, and at least the
     * dialog's minimum width and height; setValidLocation records which case applied.
     */
    private void loadPreference()
    {
    	Rectangle aSavedBounds = getSavedBounds();
    	
        // validate to ensure bounds are on desktop and not too small (figuring people will never make their dialog too big)
        Rectangle aValidateBounds = null;
        if ( aSavedBounds != null )
        {
           aValidateBounds = getValidBounds(aSavedBounds);
        }
        if(aValidateBounds != null && aValidateBounds.width >= this.getMinimumSize().width && aValidateBounds.height >= this.getMinimumSize().height) 
        {
            setValidLocation(true);
            setBounds(aValidateBounds);
        }
        else 
        {
            setValidLocation(false);
        }
    }
	
    /**
     * Stores the bounds as "x,y,width,height", for example "240,135,1440,810", the form
     * getSavedBounds splits on commas.
     */
    private void saveBounds()
    {
        Preferences aPreferences = Preferences.userNodeForPackage(ReportViewerDialog.class);
        Rectangle aBounds = this.getBounds();
        if(isWindowBoundsToSave && aBounds != null) 
        {
        	String boundsString = aBounds.x + "," + aBounds.y + "," + aBounds.width + "," + aBounds.height;
            aPreferences.put(COMMUNICATION, boundsString);
        }
    }
     
    /**
     * Returns null when no value is stored, when it does not split into four parts, when any part
     * is not an integer, or when x or y is not less than the union of all screens' width or
     * height. Width and height are not range-checked here; loadPreference checks them. With a
     * 3840x1080 union, "4000,100,800,600" gives null.
     */
    private Rectangle getSavedBounds()
    {
        Preferences aPreferences = Preferences.userNodeForPackage(ReportViewerDialog.class);
        String aBoundsString = aPreferences.get(COMMUNICATION, null);
        
        if(aBoundsString != null) 
        {
            String[] aStringArray = aBoundsString.split(",");
            if(aStringArray.length == 4) 
            {
                try 
                {
                    int anX = Integer.parseInt(aStringArray[0]);
                    int aY = Integer.parseInt(aStringArray[1]);
                    int aWidth = Integer.parseInt(aStringArray[2]);
                    int aHeight = Integer.parseInt(aStringArray[3]);
                    // Check the values
                    Rectangle aVirtualMultiScreenBounds = WindowUtils.getUnionBoundsForMultiScreen();
                    Dimension screen = new Dimension(aVirtualMultiScreenBounds.width, aVirtualMultiScreenBounds.height);

                    if(anX < screen.width && aY < screen.height) 
                    {
                        return new Rectangle(anX, aY, aWidth, aHeight);
                    }
                } 
                catch (NumberFormatException e) 
                {
                    return null;
                }
            }
        }
        
        return null;
    }
    
	/**
	 * The detail panel is disposed first. The study path resets that study's reports, saves the
	 * bounds and unregisters; the order path only unregisters. Children are removed before the
	 * window itself is disposed.
	 */
	public void dispose() {
		if (communicationDetailPanel != null)
			communicationDetailPanel.dispose();
		
		if (itsStudy != null) {
			ReportInstanceFactory.resetStudyReports(itsStudy.getStudyInstanceUID(), itsStudy.getPatientID(), itsStudy.getPtIDIssuer(), itsStudy.getAccessionNumber());
		    saveBounds();
		    setPersistBounds(!isWindowBoundsToSave);
		    OperatorViewer.removeCommunicationPanel(itsStudy.getStudyInstanceUID());
		}
		
		if (itsOrderExamInfo != null) {
			OperatorViewer.removeCommunicationPanel(itsOrderExamInfo.getOrderKey());
		}

		this.removeAll();
		
		super.dispose();
	}
	
	
}
