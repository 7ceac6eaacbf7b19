/*
 * A left-aligned toolbar of worklist navigation buttons and the convey-results and talk-to-MD
 * toggles for a window manager's primary study. The constructor works out whether that study is
 * local and whether it came from the RTWL. initGUI then creates only the buttons that the
 * privileges, preferences and server configuration allow. initListeners attaches each created
 * button to its worklist command and registers the panel for worklist status changes. Status
 * events for the primary study set the two toggles from the status bean, and dispose removes the
 * components and the registration.
 */
package com.torvodor.viewer.synth.patdashboard;

import com.torvodor.preferences.EnumPreferenceTypes;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.worklist.ConveyResults;
import com.torvodor.viewer.command.worklist.TalkToMD;
import com.torvodor.viewer.command.worklist.WorklistNextStudy;
import com.torvodor.viewer.command.worklist.WorklistPrevStudy;
import com.torvodor.viewer.command.worklist.WorklistUnlockMarkReadAllStudies;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.images.LoadImages;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.model.UIStatusDimensionUpdateForm;
import com.torvodor.viewer.synth.ui.model.UIWorkflowStatusUpdateBean;
import com.torvodor.viewer.synth.ui.widget.ButtonMenu;
import com.torvodor.viewer.synth.ui.widget.IconState;
import com.torvodor.viewer.synth.ui.widget.WidgetUtils;
import com.torvodor.viewer.util.StudyLocator;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;

public class WorklistControlPanel extends JPanel implements StudyManager.WorklistStatusChangedListener
{
    private static final long serialVersionUID = 1L;
	private static final Logger itsLogger=Logger.getLogger(WorklistControlPanel.class);
	ArrayList<JButton> lstControlButtons;
	/**
	 * Each button stays null when initGUI does not create it, and later code checks for null
	 * before using the optional ones.
	 */
	JButton m_btnPrevStudy;
	JButton m_btnNextStudy;
	JButton m_btnUnlockMarkRead;
	JToggleButton m_btnConveyResults;
	JToggleButton m_btnTalkToMD;
	/**
	 * Read once when the panel is built; it is one of the conditions for acuity-based navigation.
	 */
	private boolean isRadstreamOn = PreferenceManager.getInstance().getServerConfiguration().isRadStreamEnabled();
	/**
	 * When true, neither the worklist buttons nor the RadStream toggles are created.
	 */
	private boolean itsStudyIsLocal = false;
	private boolean itsStudyLoadedFromRTWL = false;
    private StudyWindowManager itsWindowManager = null;
    
	
	@Override
	public void worklistStatusChanged(String theStudyInstanceUID, int theLockState, UIWorkflowStatusUpdateBean theWorkflowStatusUpdateBean)
	{
		// Events for other studies are ignored; a null UID passes the filter, which is how initGUI
		// asks for the current status.
		if(theStudyInstanceUID != null && !theStudyInstanceUID.equals(this.itsWindowManager.getStudyManager().getPrimaryStudyUID()))
		{
			return;
		}
		
		UIWorkflowStatusUpdateBean aStatusUpdateBean = theWorkflowStatusUpdateBean;
		
		if(aStatusUpdateBean == null)
		{
			// A null bean means the current status of the primary study is fetched here. initGUI
			// relies on this to seed the toggles. The UID limits updates to this panel's primary
			// study; the lock state is not used.
			aStatusUpdateBean = this.itsWindowManager.getStudyManager().getStatusUpdateBean(itsWindowManager.getStudyManager().getPrimaryStudyUID(), true);
		}
		
		try
		{
			if(aStatusUpdateBean != null)
			{
				UIStatusDimensionUpdateForm aDimension = aStatusUpdateBean.getDimension(1); // dimension 1 holds the convey-results status
				// The toggle is selected only when the initial status ID equals "CC"; a missing
				// dimension clears it.
				boolean conveyResultsSet = (aDimension == null) ? false : "CC".equals(aDimension.getInitialStatusID());

				// Toggles exist only when RadStream is on and the study is not local, so the
				// updates are skipped otherwise.
				if(m_btnConveyResults != null)
					m_btnConveyResults.setSelected(conveyResultsSet);
			
				aDimension = aStatusUpdateBean.getDimension(2); // dimension 2 holds the talk-to-MD status
				boolean talkToMDSet = (aDimension == null) ? false : "CT".equals(aDimension.getInitialStatusID());

				if(m_btnTalkToMD != null)
					m_btnTalkToMD.setSelected(talkToMDSet);
			}
			else
			{
				itsLogger.warn("worklistStatusChanged: null statusUpdateBean; ");
			}
		}
		catch (Exception e)
		{
			// Any exception while reading the bean shows an error dialog on the event thread and
			// logs the study UID.
			SynthDialog.showMessageDialogInEventThread(
					"Error Changing Workflow Study Status from Server", "Study Load Error", JOptionPane.ERROR_MESSAGE);
			itsLogger.warn("worklistStatusChanged(): unknown exception - " + theStudyInstanceUID, e);
		}
	}
	
	/**
	 * The fields must be set before initGUI, which reads them, and initListeners must run after
	 * initGUI so there are buttons to attach listeners to.
	 */
	public WorklistControlPanel(StudyWindowManager theWindowManager)
	{
		this.itsWindowManager = theWindowManager;
		
		String aStudyInstanceUID = theWindowManager.getStudyManager().getPrimaryStudyUID();
		
		// With no primary UID there is no locator, and the study is then treated as local.
		StudyLocator aLocator = (aStudyInstanceUID == null) ? null : theWindowManager.getStudyManager().getStudyLocator(aStudyInstanceUID);
		
		if((aStudyInstanceUID != null) && theWindowManager.getOwner().getOwner().getPrimaryTorvodorBrowser().isStudyLoadedFromRTWL(aStudyInstanceUID))
		{
			itsStudyLoadedFromRTWL = true;
		}
		
		// A study counts as local when it has no locator or its locator is a file URL.
		itsStudyIsLocal = (aLocator == null) || (aLocator.isFileURL());
		
		initGUI();
		initListeners();	
	}

	private void initListeners()
	{
		// Without a window manager no listeners are attached and the panel is not registered for
		// status events.
		if(itsWindowManager != null)
		{
		ActionListener actionListenerNextStudy = null;
		ActionListener actionListenerPreviousStudy = null;
		ActionListener actionListenerUnlockMarkReadAll = null;
		ActionListener actionListenerSetMDConnected = null;
		ActionListener actionListenerSetTalkToMD = null;
		
	
		if (m_btnNextStudy != null) {
			// Each command builds its listener with the image viewer container as the event
			// source.
			actionListenerNextStudy = new WorklistNextStudy().createActionListenerWithSource(this.itsWindowManager.getImageViewerContainer());
			m_btnNextStudy.addActionListener(actionListenerNextStudy);
		}

		if (m_btnPrevStudy != null) {
			actionListenerPreviousStudy = new WorklistPrevStudy().createActionListenerWithSource(this.itsWindowManager.getImageViewerContainer());
			m_btnPrevStudy.addActionListener(actionListenerPreviousStudy);
		}

		if (m_btnUnlockMarkRead != null) {
			actionListenerUnlockMarkReadAll = new WorklistUnlockMarkReadAllStudies().createActionListenerWithSource(this.itsWindowManager.getImageViewerContainer());
			m_btnUnlockMarkRead.addActionListener(actionListenerUnlockMarkReadAll);
		}
		
		if (m_btnConveyResults != null) {
			actionListenerSetTalkToMD = new ConveyResults().createActionListenerWithSource(this.itsWindowManager.getImageViewerContainer());
			m_btnConveyResults.addActionListener(actionListenerSetTalkToMD);
		}
		if (m_btnTalkToMD != null) {
			actionListenerSetMDConnected = new TalkToMD().createActionListenerWithSource(this.itsWindowManager.getImageViewerContainer());
			m_btnTalkToMD.addActionListener(actionListenerSetMDConnected);
		}

		this.itsWindowManager.getStudyManager();
		
		// Registration is static on StudyManager; dispose removes it again.
		StudyManager.addWorklistStatusChangedListener(this);
		}
	}
	

	private void initGUI()
	{
		try
		{			
			setLayout(new FlowLayout(FlowLayout.LEFT));
			
			if(LookAndFeelManager.useLightUI())
			{
				this.setOpaque(true);
				this.setBackground(new Color(56, 56, 56));
			}
			else
			{
				this.setOpaque(false);
				this.setBackground(new Color(55, 55, 55));
			}
			
			// Worklist navigation needs the "vw.canviewworklist" privilege and a study that is not
			// local.
			if(PreferenceManager.getInstance().hasPrivilege("vw.canviewworklist") && (!itsStudyIsLocal))
			{
				/*
				 *   Acuity based navigation is used when the "nextStudyByPrecedence" preference is NONE,
				 *   RadStream is enabled and the "nextStudyByAcuity" preference is set.
				 */
				boolean usingAcuity = PreferenceManager.getInstance().getPreference("nextStudyByPrecedence", EnumPreferenceTypes.GotoNextStudyPrecedence.NEXT.getNextStudyPrecedence()).equals(EnumPreferenceTypes.GotoNextStudyPrecedence.NONE.getNextStudyPrecedence()) && isRadstreamOn && PreferenceManager.getInstance().getPreferenceAsBoolean("nextStudyByAcuity", false);
				
		        // In acuity mode no previous-study button is made, so m_btnPrevStudy stays null
		        // and later code checks for it.
		        if(!usingAcuity)	
		        {
		    		m_btnPrevStudy = getButton(LoadImages.getIconMap("toolbar/WorklistPrevStudy.svgt", 40),		"Previous Study", null);
					m_btnNextStudy = getButton(LoadImages.getIconMap("toolbar/WorklistNextStudy.svgt", 40),					"Next Study", null);
					m_btnUnlockMarkRead = getButton(LoadImages.getIconMap("toolbar/WorklistUnlockMarkReadAllStudies.svgt", 40),	"Mark READ/DICTATED and load Next Study", null);
		        }
		        else
		        {
		        	m_btnNextStudy = getButton(LoadImages.getIconMap("toolbar/WorklistNextStudyAcuity.svgt", 40),	"Next Study using Acuity", null);
		            m_btnUnlockMarkRead = getButton(LoadImages.getIconMap("toolbar/WorklistUnlockMarkReadAllStudiesAcuity.svgt", 40), "Mark READ/DICTATED and load Next Study using Acuity", null);
		        }
				
				// Outside the RTWL, or in a secondary viewer, every worklist button is disabled.
				// Otherwise only the mark-read button's state is set, enabled while the study's
				// status sequence is still before read.
				if(itsStudyLoadedFromRTWL && !itsWindowManager.getOwner().getOwner().isSecondaryViewerFlag())
				{
					m_btnUnlockMarkRead.setEnabled(itsWindowManager.getStudyManager().isStudyStatusSequenceBeforeRead(itsWindowManager.getStudyManager().getPrimaryStudyUID()));
				}
				else
				{
					if(m_btnPrevStudy != null)
					{
						m_btnPrevStudy.setEnabled(false);
					}
					m_btnNextStudy.setEnabled(false);
					m_btnUnlockMarkRead.setEnabled(false);
				}
			}
			
			// This reads the server configuration again rather than the field captured at
			// construction.
			if(PreferenceManager.getInstance().getServerConfiguration().isRadStreamEnabled() && (!itsStudyIsLocal))
			{
				
				m_btnConveyResults		= getToggleButton(LoadImages.getIconMap("toolbar/ConveyResults.svgt", 40),		"Convey Result", null);
				m_btnTalkToMD			= getToggleButton(LoadImages.getIconMap("toolbar/TalkToMD.svgt", 40),			"Talk to MD", null);
				// The toggles are shown but disabled for studies not loaded from the RTWL.
				if(!itsStudyLoadedFromRTWL)
				{
					m_btnConveyResults.setEnabled(false);
					m_btnTalkToMD.setEnabled(false);
				}
				// Null arguments make worklistStatusChanged fetch the primary study's current
				// status and seed the toggles.
				worklistStatusChanged(null, -1, null);	
			}
			
			//******Add separator********
			JPanel separatorPane10 = new JPanel();
			separatorPane10.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 0));		// NOTE 5 = horizontal gap
			separatorPane10.setOpaque(false);
			
			JSeparator separator10 = new JSeparator(SwingConstants.VERTICAL);
			separator10.setPreferredSize(new Dimension(2, 42));		// toolbar buttons are 40x40 + 1px top/bottom border
			separator10.setForeground(new Color(89, 89, 89));		// #595959
			separator10.setBackground(new Color(33, 33, 33));		// #212121		
			separator10.setAlignmentY(0.5f);
			
			separatorPane10.add(separator10);
			
			// Buttons are added left to right in the order previous, next, mark-read, convey,
			// talk, then the separator.
			if(m_btnPrevStudy != null)
			{
				this.add(m_btnPrevStudy);
			}
			
			if(m_btnNextStudy != null)
			{
				this.add(m_btnNextStudy);
			}

			if(m_btnUnlockMarkRead != null)
			{
				this.add(m_btnUnlockMarkRead);
			}

			if(m_btnConveyResults != null)
			{
				this.add(m_btnConveyResults);
			}

			if(m_btnTalkToMD != null)
			{
				this.add(m_btnTalkToMD);
			}
			
			this.add(separatorPane10);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The NORMAL icon is the initial one, and WidgetUtils sets the other states from the map. The
	 * listener is optional; the callers here pass null and attach listeners in initListeners.
	 */
	private JButton getButton(Map<IconState, Icon> theIconMap, String theToolTipText, ActionListener theActionListener)
	{
		JButton aButton = new JButton(theIconMap.get(IconState.NORMAL));
		aButton.setToolTipText(theToolTipText);
		aButton.setOpaque(false);
		WidgetUtils.setIconStates(aButton, theIconMap);
		aButton.setContentAreaFilled(false);
		aButton.setBorder(null);
		aButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		if(theActionListener != null)
		{
			aButton.addActionListener(theActionListener);
		}
		return aButton;
	}
	
	/**
	 * The same flat styling as getButton, for a button that keeps a selected state.
	 */
	private JToggleButton getToggleButton(Map<IconState, Icon> theIconMap, String theToolTipText, ActionListener theActionListener)
	{
		JToggleButton aButton = new JToggleButton(theIconMap.get(IconState.NORMAL));
		aButton.setToolTipText(theToolTipText);
		aButton.setOpaque(false);
		WidgetUtils.setIconStates(aButton, theIconMap);
		aButton.setContentAreaFilled(false);
		aButton.setBorder(null);
		aButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		if(theActionListener != null)
		{
			aButton.addActionListener(theActionListener);
		}
		return aButton;
	}
	
	/**
	 * Styled flat like getButton, but built from the whole icon map and without the hand cursor.
	 */
	private ButtonMenu getButtonMenu(Map<IconState, Icon> theIconMap, String theToolTipText, ActionListener theActionListener)
	{
		ButtonMenu aButtonMenu = new ButtonMenu(theIconMap);
		aButtonMenu.setToolTipText(theToolTipText);
		aButtonMenu.setBorder(null);
		aButtonMenu.setContentAreaFilled(false);
		aButtonMenu.setOpaque(false);
		
		if(theActionListener != null)
		{
			aButtonMenu.addActionListener(theActionListener);
		}
		return aButtonMenu;
	}
	
	public void dispose()
	{
		// The listener is removed only when both the window manager and its study manager are
		// present, and the window manager reference is then dropped.
		removeAll();
		
		if(itsWindowManager != null)
		{
			StudyManager aStudyManager = itsWindowManager.getStudyManager();
			
			if(aStudyManager != null)
			{
				StudyManager.removeWorklistStatusChangedListener(this);
			}
			
			itsWindowManager = null;

		}
		
		if(lstControlButtons != null)
		{
			lstControlButtons.clear();
			lstControlButtons = null;
		}
	}
}
