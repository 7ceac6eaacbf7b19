/*
 * Provides a vertical split pane that shows a patient dashboard on top and a study-selection
 * container below. The constructor only stores the bottom container, and initGUI later installs it
 * along with a minimum size. If that container is a RealTimeStudyListMainPanel still held by
 * another view of this type, initGUI first empties that other view. The remaining fields are
 * per-view bookkeeping with plain accessors, plus a synchronized open counter. dispose and
 * removeAllComponents take both halves down again.
 */
package com.torvodor.viewer.app;

import com.torvodor.client.worklist.display.RealTimeStudyListMainPanel;
import com.torvodor.client.worklist.display.WorklistLauncher;
import com.torvodor.client.worklist.display.WorklistPanel;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.osc.ui.OSCFileSystemQueryPanel;
import com.torvodor.viewer.synth.osc.ui.OSCQueryPageSearchPanel;
import com.torvodor.viewer.synth.patdashboard.PatientDashboard;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;

import javax.swing.JSplitPane;

public class PatientdashboardAndStudySelectionView extends JSplitPane {
	
	private static final long serialVersionUID = 1L;
	
	private PatientDashboard itsDashboard;
	private int itsDashboardTabPosition;
	private boolean isStudyOpenedAsPrimaryStudy;
	private WorklistLauncher itsWorkListLauncher;
	private int itsWorklistId;
	private String itsStudyInstanceUID;
	private String itsServerName;
	private boolean isWorklistLaunchFromPrimaryBrowser = true;
	/**
	 * Held apart from the split pane's own bottom slot, so dispose can still reach the container
	 * when initGUI was never called.
	 */
	private Container bottomPanel = null;	
	/**
	 * Starts at 1 and is changed only through the synchronized methods at the end, so increments
	 * and decrements from different threads are not lost.
	 */
	private int itsCountOpen = 1;
	
	static {
		// Runs once when the class loads, so the Synth look and feel is in place before any view
		// is built.
		LookAndFeelManager.setSynthLookAndFeel();
	}
	
	public PatientdashboardAndStudySelectionView(Container theContainer) {
		super(JSplitPane.VERTICAL_SPLIT);
		bottomPanel = theContainer;	
		setContinuousLayout(true);
	}
		
	public void initGUI() {	
		// Acts only while the bottom slot is empty, so repeated calls do not reinstall the
		// container.
		if(getBottomComponent() == null) {
			if (bottomPanel instanceof RealTimeStudyListMainPanel) {
				Container parent = bottomPanel.getParent();
				// A Swing component has a single parent, and the cast assumes that parent is
				// another view of this type; emptying it detaches the panel before it is added
				// here.
				if (parent != null && (parent != this)) {
					((PatientdashboardAndStudySelectionView) parent).removeAllComponents();
				}
			}
			
			if (bottomPanel instanceof RealTimeStudyListMainPanel) {
				((RealTimeStudyListMainPanel) bottomPanel).initGUI();
			}
			
			setBottomComponent(bottomPanel);
			Dimension aStudySelctionViewMinimumSize = getStudySelctionViewMinimumSize(bottomPanel);
			// Container types with no size rule return null, leaving their own minimum size
			// untouched.
			if (aStudySelctionViewMinimumSize != null) {
				bottomPanel.setMinimumSize(aStudySelctionViewMinimumSize);
			}
		}
	}

	
	public Container getBottomPanel() {
		return bottomPanel ;
	}
	
	public void setBottomPanel(Container panel) {
		bottomPanel =  panel;
		setBottomComponent(panel);
	}

	/**
	 * OSC query panels report their own size, a worklist gets 100x200, and a real-time study list
	 * gets 0x0 so the divider can collapse it fully; any other type yields null.
	 */
	public Dimension getStudySelctionViewMinimumSize(Container theContainer) {
		Dimension aMinimumSize = null;
		if (theContainer instanceof OSCQueryPageSearchPanel) {
			OSCQueryPageSearchPanel anOSCQueryPage = (OSCQueryPageSearchPanel) theContainer;
			aMinimumSize =  anOSCQueryPage.getStudySelctionViewMinimumSize();
		} else if (theContainer instanceof OSCFileSystemQueryPanel) {
			OSCFileSystemQueryPanel anOSCFileSystemQueryPage = (OSCFileSystemQueryPanel) theContainer;
			aMinimumSize =  anOSCFileSystemQueryPage.getStudySelctionViewMinimumSize();
		} else if (theContainer instanceof WorklistPanel) {
			aMinimumSize =  new Dimension(100, 200);
		} else if (theContainer instanceof RealTimeStudyListMainPanel) {
			aMinimumSize =  new Dimension(0, 0);
		}
		return aMinimumSize;
	}
	
	public void setDashboad(PatientDashboard theDashboard) {
		itsDashboard = theDashboard;
		setTopComponent(theDashboard);
	}
	
	public PatientDashboard getDashboard() {
		return itsDashboard;
	}
	
	public void setDashboardTabPosition(int theDashboardTabPosition) {
		itsDashboardTabPosition = theDashboardTabPosition;
	}
	
	public int getDashboardTabPosition() {
		return itsDashboardTabPosition;
	}
	
	public void setPrimaryStudy(boolean isPrimaryStudy) {
		isStudyOpenedAsPrimaryStudy = isPrimaryStudy;
	}
	
	public boolean isStudyOpenedAsPrimaryStudy() {
		return isStudyOpenedAsPrimaryStudy;
	}
	
	public void setWorkListLauncher(WorklistLauncher theClonedWorkListLauncher) {
		itsWorkListLauncher = theClonedWorkListLauncher;
	}
	
	public WorklistLauncher getWorkListLauncher() {
		return itsWorkListLauncher;
	}
	
	public void setWorkListId(int theWorklistId) {
		itsWorklistId = theWorklistId;
	}
	
	public int getWorklistId() {
		return itsWorklistId;
	}
	
	public void setStudyInstanceUID(String theStudyInstanceUID) {
		itsStudyInstanceUID = theStudyInstanceUID;
	}
	
	public String getStudyInstanceUID() {
		return itsStudyInstanceUID;
	}
	
	/**
	 * Ignores the bottom component and always returns a height of 10.
	 */
	public int getStudySelctionViewMinimumSize() {
		Container aBottomComponent =  (Container) getBottomComponent(); 
				
		int aHeight = 10;
				
		return aHeight;

	}
	
	public void setServerName(String theServerName) {
		itsServerName = theServerName;
	}
	
	public String getServerName() {
		return itsServerName;
	}
	
	public void setWorklistLaunchFromPrimaryTorvodorBrowser(boolean isPrimaryBrowser) {
		isWorklistLaunchFromPrimaryBrowser = isPrimaryBrowser;
	}
	
	public boolean isWorklistLaunchFromPrimaryBrowser() {
		return isWorklistLaunchFromPrimaryBrowser;
	}
	
	public void dispose(boolean destroyWorklist) {
		setDashboad(null);
		Component bottomComponent = getBottomComponent();
		// Falls back to the stored container when it was never attached, so it still gets
		// disposed.
		if(bottomComponent == null && bottomPanel!=null) {
			bottomComponent = bottomPanel;
		}
		bottomPanel = null;
		if (bottomComponent instanceof OSCQueryPageSearchPanel) {
			OSCQueryPageSearchPanel panel = (OSCQueryPageSearchPanel) bottomComponent;
			panel.dispose();
		} else if (bottomComponent instanceof RealTimeStudyListMainPanel) {
			RealTimeStudyListMainPanel panel = (RealTimeStudyListMainPanel) bottomComponent;
			if(destroyWorklist && panel.getRTSLPanel()!=null) {
				panel.getRTSLPanel().panelClose();	
				panel.close();
			}	
		}
		itsWorkListLauncher = null;
		setBottomComponent(null);
		removeAll();
	}
	
	/**
	 * Called from another view's initGUI; unlike dispose it closes nothing, only clears references
	 * and children, so the panel survives being moved.
	 */
	private void removeAllComponents() {
		setDashboad(null);
		bottomPanel = null;
		itsWorkListLauncher = null;
		setBottomComponent(null);
		removeAll();
	}
	
	public synchronized void addCountOpen() {
		++itsCountOpen;
	}
	
	public synchronized void removeCountOpen() {
		--itsCountOpen;
	}
	
	public synchronized int getCountOpen() {
		return itsCountOpen;
	}
}
