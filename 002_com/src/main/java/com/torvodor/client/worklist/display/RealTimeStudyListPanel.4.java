package com.torvodor.client.worklist.display;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.viewer.app.TorvodorBrowser;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.CustomArrowButton;
import com.torvodor.viewer.synth.ui.TabbedButton;
import com.torvodor.viewer.synth.ui.common.DynamicSplitPane;
import com.torvodor.viewer.synth.ui.common.DynamicSplitPaneChangeListner;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;

import java.awt.Adjustable;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * Panel which builds search panel and worklistPanel.
 */
public class RealTimeStudyListPanel extends JPanel implements TorvodorBrowser.TorvodorBrowserFocusListener,
    TorvodorBrowser.TorvodorBrowserResizeListener, ModalityCheckBoxList.CheckBoxListListener{

	/** 
	 * Split pane to split search panel and worklist panel.
	 */
	private DynamicSplitPane itsSplitPane; 
	/** 
	 * Split pane to split saved worklist tree panel and worklist panel.
	 */
	private DynamicSplitPane itsTreeViewWorklistSplitPane;
	/**
	 * Location of divider where treeviewpanel and tableviewpanel separated
	 */
	private int itsHorizontalDividerLocation;

	/** Top panel to be set in the treeviewWorkistSplitPane. 
	 */
	private JPanel itsRTSLSavedWorklistPanel;
	/** 
	 * Map with alias for column name. 
	 */
	private static final HashMap<String, String> itsWorklistColumnsAliases= new HashMap<String, String>()
	{
		// Needed because this anonymous HashMap subclass is serializable.
		private static final long serialVersionUID = 6367564532615109347L;

		/** 
		 * Fills in the column aliases.
		 */ 
		{
			// Keys are the worklist column names; values are the headers shown in their place.
			put("Procedure", "Study Description");
			put("Referring", "Referring Physician");
			put("Age / Sex","Age / " + ClientDisplayUtils.getLabel("Management.Patient.Sex"));

		}
	};
	
	/**
	 * Server URL.
	 */
	private String itsServerURL;  
	/**
	 * ImageViewerContainer
	 */
	private ImageViewerContainer itsImageViewerContainer;  
	/**
	 * Real Time Study List Action Listner.
	 */
	private RtslActionListener itsRtslActionListener;
	/** 
	 * Realtime study list component Listner.
	 */
	private RtslComponentListener itsRtslComponentListener;
	/** 
	 * Search and worklist panel.
	 */
	private JPanel itsSearchPanel;
	/** 
	 * Search split pane.
	 */
	private JPanel itsSearchSplitPane;
	
	private JPanel itsPerformSearchContainerPanel;
	/** 
	 * Saved searches panel.
	 */
	private JPanel itsSavedSearchesPanel;
	/** 
	 * Worklist panel taken from the worklist launcher.
	 */
	private WorklistPanel itsWorklistPanel;
	/** 
	 * Worklist launcher, with the column aliases set.
	 */
	private WorklistLauncher itsWorklistLauncher;
	/** 
	 * Real Time Study List button
	 */
	private CustomArrowButton itsRealTimeStudyListButton;
	/** 
	 * Quick Filter button
	 */
	private TabbedButton itsQuickFilterButton;
	/** 
	 * Quick Filter dockable panel
	 */
	private FlyoutDockablePanel itsQuickFiltersDockablePanel;
	/** 
	 * Saved Worklist dockable panel.
	 */
	private FlyoutDockablePanel itsSavedWorklistDockablePanel;
	/** 
	 * boolean isQuickfilter is checking for the quickfilter flyout panel.
	 */
	private boolean isQuickfilter =  false;
	/** 
	 * Worklist change listner.
	 */
	private WorklistChangeListener worklistChangeListener = new WorklistChangeListener();
	/** 
	 * Bottom panel to be set in the treeviewWorkistSplitPane.
	 */
	private JPanel itsRTSLWorklistPanel;
	/** 
	 * Main panel for the Real time study list feature.
	 */
	private JPanel itsRTSLPanel;
	private JToggleButton itsSavedSearchesTogglebutton;
	/** 
	 * Instance of RealTimeStudyListPanel.
	 */
	private RealTimeStudyListPanel itsRSTLOwner;
	
	/**
	 * Method to crate a real time study list panel with search panel and worklist panel.
	 */
	private void initGUI ()
	{
		// Set RealTimeStudyListPanel layout.
		setLayout(new BorderLayout());

		/*
		 * Get an instance of preference manager to get the
		 * saved pin status of the quick filters and saved worklist panels.
		 */
		PreferenceManager aPrefManager = PreferenceManager.getInstance();

		// Create worklist panel.
		createWorklistPanel(this);

		// Create search panel.
		createSearchPanel();

		// Create Real Time Study List button.
		createRealTimeStudyListButton(true);

		// Create Quick Filter button..
		createQuickFilterButton(true);

		/*
		 * Splitpane to split search panel and worklist panel.
		 */
		itsSplitPane = new DynamicSplitPane(JSplitPane.VERTICAL_SPLIT);
		itsSplitPane.setName("DynamicSplitPane_QuickFilter");
		
		itsTreeViewWorklistSplitPane = new DynamicSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		itsTreeViewWorklistSplitPane.setName("DynamicSplitPane_WorklistTree");

		itsRTSLPanel = WidgetFactory.getInstance().getJPanel(new BorderLayout());

		itsRTSLWorklistPanel = WidgetFactory.getInstance().getJPanel(new BorderLayout());

		JPanel aRTSLBodyPanel = WidgetFactory.getInstance().getJPanel(new BorderLayout());

		JPanel aRTSLQuickFilterPanel = WidgetFactory.getInstance().getJPanel(new BorderLayout());

		itsRTSLSavedWorklistPanel = WidgetFactory.getInstance().getJPanel(new BorderLayout());

		itsQuickFiltersDockablePanel = new FlyoutDockablePanel(isQuickfilter, aRTSLQuickFilterPanel,itsPerformSearchContainerPanel);
		itsQuickFiltersDockablePanel.setName("flyoutDockablePanel_RTSL_QuickFilter");

		/*
		 * Pin the quick filters panel if its saved pin status is set and the user
		 * may view quick filters; otherwise hide the divider.
		 */
		if(aPrefManager.getPreferenceAsBoolean("quickFiltersPinnedStatus", true) && aPrefManager.hasPrivilege("vw.canviewquickfilters"))
		{
			itsSplitPane.setDividerSize(6);
			itsQuickFiltersDockablePanel.pinFlyoutPanel("North", true);
		}
		else
		{
			itsSplitPane.setDividerSize(0);
		}

		itsQuickFiltersDockablePanel.addComponentListener(itsRtslComponentListener);

		aRTSLBodyPanel.add(itsWorklistPanel, BorderLayout.CENTER);

		// The quick filter flyout above was built with false and the saved worklist flyout below
		// is built with true; the field stays true after initGUI.
		isQuickfilter =  true;

		itsSavedWorklistDockablePanel = new FlyoutDockablePanel(isQuickfilter,itsRTSLPanel,itsSavedSearchesPanel, itsRealTimeStudyListButton);
		// Width is held between 100 and 300 with 250 preferred; the heights are read from this
		// panel and the saved searches panel at the time of this call.
		itsSavedWorklistDockablePanel.setMinimumSize(new Dimension(100, getHeight()));
		itsSavedWorklistDockablePanel.setMaximumSize(new Dimension(300, getHeight()));
		itsSavedWorklistDockablePanel.setPreferredSize(new Dimension(250, itsSavedSearchesPanel.getHeight()));
		itsSavedWorklistDockablePanel.setName("flyoutDockablePanel_RTSL_WorklistTree");

		// Pinned by default when no preference is stored; the left side is the saved worklist
		// holder and the divider is 6 wide.
		if(aPrefManager.getPreferenceAsBoolean("savedWorklistPinnedStatus",true))
		{
			itsSavedWorklistDockablePanel.setParentPanel(itsRTSLSavedWorklistPanel);
			itsTreeViewWorklistSplitPane.setDividerSize(6);
			itsSavedWorklistDockablePanel.pinFlyoutPanel("West", true);
		}
		else
		{
			itsTreeViewWorklistSplitPane.setDividerSize(0);
		}

		itsRTSLWorklistPanel.add(aRTSLBodyPanel,BorderLayout.CENTER);

		// Quick filters scroll only vertically, so their width follows the split pane.
		JScrollPane aScrollPane = new JScrollPane(aRTSLQuickFilterPanel,JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		aRTSLQuickFilterPanel.setOpaque(true);
		
		itsTreeViewWorklistSplitPane.setTopComponent(itsRTSLSavedWorklistPanel);
		itsTreeViewWorklistSplitPane.setBottomComponent(itsRTSLWorklistPanel);
		itsTreeViewWorklistSplitPane.setTopComponentWidth(250);
		itsTreeViewWorklistSplitPane.addDynamicSplitPaneListner(new DynamicSplitPaneChangeListner() {
			@Override
			public void splitPaneChanged(int theOldX, int theOldY,
					int theNewX, int theNewY) {
				// Each divider move passes the new x position to the flyout so its sliding panel
				// follows the divider.
				itsSavedWorklistDockablePanel.refreshSlidePanel(itsSavedWorklistDockablePanel
					.getPreferredSize().height, theNewX);

			}
		});

		itsSplitPane.setTopComponent(aScrollPane);
		itsSplitPane.setBottomComponent(itsTreeViewWorklistSplitPane);
		
		// Gives the quick filter area its flyout's preferred height plus 40.
		itsSplitPane.setTopComponentHeight(itsQuickFiltersDockablePanel
			.getPreferredSize().height + 40);
		itsRTSLPanel.add(itsSplitPane,BorderLayout.CENTER);

		add(itsRTSLPanel,BorderLayout.CENTER);

		addComponentListener(itsRtslComponentListener);

		initWorklistDrop();

		// Clears the launcher only after the whole layout and worklist drop handling are set up.
		itsWorklistLauncher.clear();

	}
	
	public FlyoutDockablePanel getSavedWorklistDockablePanel() {
		return itsSavedWorklistDockablePanel;
	}

	public FlyoutDockablePanel getQuickFiltersDockablePanel() {
		return itsQuickFiltersDockablePanel;
	}

	/**
	 * Method to create real time study list button.
	 */

	private void createRealTimeStudyListButton(boolean isSaveStateinPreferenceValue)
	{
		// Create an arrow for real time study list button.
		itsRealTimeStudyListButton = new CustomArrowButton(isSaveStateinPreferenceValue);

		itsRealTimeStudyListButton.setText("RealTime Study List");

		itsRealTimeStudyListButton.setToolTipText("RealTime Study List");

		// The name ends with the viewer type so this button can be told apart from others of its
		// class.
		itsRealTimeStudyListButton.setName(itsRealTimeStudyListButton.getName() + "_" + TorvodorBrowser.ViewerType.AMICASREALTIMESTUDYLIST);

		itsRealTimeStudyListButton.setPreferredSize(new Dimension(145, 22));

		itsRealTimeStudyListButton.setFont(new java.awt.Font("", Font.BOLD, 13));

		itsRealTimeStudyListButton.addActionListener(itsRtslActionListener);

	}


	/**
	 * Method to create the quick filter button.
	 */
	private void createQuickFilterButton(boolean isSaveStateinPreferenceValue)
	{
		itsQuickFilterButton = new TabbedButton(isSaveStateinPreferenceValue);

		itsQuickFilterButton.setText("Quick Filters");

		itsQuickFilterButton.setToolTipText("Quick Filters");

		itsQuickFilterButton.setPreferredSize(new Dimension(100, 22));

		itsQuickFilterButton.addActionListener(itsRtslActionListener);

	}

	/**
	 * Method to create search panel with perform search panel on right side
	 * and saved search panel on the left hand side of the panel.
	 */
	private void createSearchPanel()
	{
		itsSearchPanel = WidgetFactory.getInstance().getJPanel();

		itsSearchPanel.setLayout(new BorderLayout());

		itsSearchPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));

		// Both panels must exist before createSearchSplitPane, which adds them to the row.
		createPerformSearchPanel();

		createSavedSearchesPanel();
		createSearchSplitPane();
		itsSearchPanel.add(itsSearchSplitPane,BorderLayout.CENTER);
		itsSearchPanel.add(WidgetFactory.getInstance().getJSeparator(Adjustable.HORIZONTAL), BorderLayout.SOUTH);		

	}

	/** Creates the worklist launcher and takes its worklist panel. 
	 * @param theWorklistPanel panel whose launcher is handed to the new launcher
	 */
	private void createWorklistPanel(RealTimeStudyListPanel theWorklistPanel)
	{
		// The flag passed is true only when an owning study list panel is set.
		itsWorklistLauncher = new WorklistLauncher(itsServerURL, TorvodorBrowser.ViewerType.AMICASREALTIMESTUDYLIST,  itsImageViewerContainer,this,(itsRSTLOwner != null), theWorklistPanel.getLauncher());
		
		itsWorklistLauncher.addWorklistChangeListener(worklistChangeListener);

		itsWorklistLauncher.getWorklistDisplay().setColumnAliases(itsWorklistColumnsAliases);
		
		// Registers this launcher with the container only when it has none yet, so an existing one
		// is kept.
		if (itsImageViewerContainer.getWorklistLauncher() == null) {
			itsImageViewerContainer.setWorklistLauncher(itsWorklistLauncher);
		}

		itsWorklistPanel = itsWorklistLauncher.getWorklistPanel();
	}

	private void createSearchSplitPane()
	{
		itsSearchSplitPane = WidgetFactory.getInstance().getJPanel();
		itsSearchSplitPane.setLayout(new BoxLayout(itsSearchSplitPane, BoxLayout.X_AXIS));

		itsSavedSearchesTogglebutton = new JToggleButton("||") {
			private static final long serialVersionUID = -2500695318039907031L;

			@Override
			public String getToolTipText(MouseEvent e) {
				// The tooltip is worked out on each hover from the saved searches panel's current
				// visibility.
				String showHide = itsSavedSearchesPanel.isVisible() ? "hide" : "show";
				return "Click to " + showHide + " the Saved Worklists panel";
			}
		};
		itsSavedSearchesTogglebutton.setUI(new BasicButtonUI());
		itsSavedSearchesTogglebutton.setBorder(BorderFactory.createEmptyBorder(0, 1, 0, 1));
		itsSavedSearchesTogglebutton.setBackground(LookAndFeelManager.useLightUI() ? new Color(0x203d5d) : Color.DARK_GRAY);
		itsSavedSearchesTogglebutton.setForeground(Color.GRAY);
		itsSavedSearchesTogglebutton.setFont(WidgetFactory.getInstance().getDefaultFont(java.awt.Font.BOLD, 14));
		// A 20 pixel maximum width stops BoxLayout from stretching the toggle across the row,
		// while the 1024 height lets it fill the row vertically.
		itsSavedSearchesTogglebutton.setMaximumSize(new Dimension(20, 1024));
		itsSavedSearchesTogglebutton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				itsSavedSearchesPanel.setVisible(!itsSavedSearchesPanel.isVisible());
			}
		});

		// Left to right: saved searches, toggle, perform search.
		itsSearchSplitPane.add(itsSavedSearchesPanel);
		itsSearchSplitPane.add(itsSavedSearchesTogglebutton);
		itsSearchSplitPane.add(itsPerformSearchContainerPanel);
	}


	/**
	 * Method to pin or unpin the saved worklist panel, unless it already has the requested state.
	 */
	public void pinRealTimeStudyList(boolean pinRTSL, boolean saveToPreference) {
		// Returns early when the saved worklist panel already has the requested pin state, because
		// the toggle below always flips the state and would otherwise undo the request.
		if ((pinRTSL && itsSavedWorklistDockablePanel.isPanelDocked())	|| (!pinRTSL && !itsSavedWorklistDockablePanel.isPanelDocked())) {
			return;
		}
		toggleRealTimeStudyListPanelPinStatus(saveToPreference);
	}

	/**
	 * Method to toggle the pin status of the saved worklist panel.
	 */
	private void toggleRealTimeStudyListPanelPinStatus(boolean saveToPreference) {
		// While undocked, the flyout is reparented to the saved worklist holder before pinning, so
		// pinning docks it into the split pane's left side.
		if (itsRTSLSavedWorklistPanel != null && !itsSavedWorklistDockablePanel.isPanelDocked()) {
			itsSavedWorklistDockablePanel.setParentPanel(itsRTSLSavedWorklistPanel);
		}
		// Flips the docked state, so every later isPanelDocked() call in this method sees the new
		// state.
		itsSavedWorklistDockablePanel.pinFlyoutPanel("West", !itsSavedWorklistDockablePanel.isPanelDocked());
		// The pin state is stored only when there is no patient dashboard or this panel's parent
		// is not a RealTimeStudyListMainPanel; otherwise the change lasts for this session only.
		if(saveToPreference && (itsWorklistLauncher.getImageViewerContainer().getPatientDashboard() == null
				|| !(getParent() instanceof RealTimeStudyListMainPanel))) {
				PreferenceManager.getInstance().setPreference("savedWorklistPinnedStatus", itsSavedWorklistDockablePanel.isPanelDocked());
		}
		if(!itsSavedWorklistDockablePanel.isPanelDocked() && itsTreeViewWorklistSplitPane != null)
		{
			// Stores the divider location before collapsing it to 0, so re-pinning can bring back
			// the user's width.
			itsHorizontalDividerLocation = itsTreeViewWorklistSplitPane.getDividerLocation();
			itsTreeViewWorklistSplitPane.setDividerLocation(0);
			itsTreeViewWorklistSplitPane.setDividerSize(0);			
		}
		else if(itsSplitPane != null)
		{
			itsTreeViewWorklistSplitPane.setTopComponent(getSavedWorklistDockablePanel());
			itsTreeViewWorklistSplitPane.setDividerSize(6);
			// A stored location of 0 counts as none stored and falls back to 250, the same width
			// initGUI gives the tree side.
			if(itsHorizontalDividerLocation != 0)
			{
				itsTreeViewWorklistSplitPane.setDividerLocation(itsHorizontalDividerLocation);
			}
			else
			{
				itsTreeViewWorklistSplitPane.setDividerLocation(250);
			}
		}
		// Once unpinned, the flyout's parent becomes the whole study list panel instead of the
		// collapsed left side of the split pane.
		if(itsRTSLPanel != null && !itsSavedWorklistDockablePanel.isPanelDocked()){
			itsSavedWorklistDockablePanel.setParentPanel(itsRTSLPanel);
		
		}
	}
}
