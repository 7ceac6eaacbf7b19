package com.torvodor.client.worklist.display;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.rtwl.client.WorklistManagementService;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.TorvodorBrowser;
import com.torvodor.viewer.images.LoadImages;
import com.torvodor.viewer.model.UserBriefcase;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.zennerel.worklist.definition.WorklistDefinition;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

import org.apache.log4j.Logger;

/**
 * This panel holds the saved worklist tree, its context menus and the per-worklist count updates
 * shown in that tree.
 */
@SuppressWarnings("serial")
public class RealTimeStudyListPanel extends JPanel implements TorvodorBrowser.TorvodorBrowserFocusListener,
	TorvodorBrowser.TorvodorBrowserResizeListener, ModalityCheckBoxList.CheckBoxListListener
{
	/** Class Logger. */
	private static final Logger itsLogger = Logger.getLogger(RealTimeStudyListPanel.class);

	/** The server URL. */
	private String itsServerURL;

	/** The worklist management service. */
	private final WorklistManagementService worklistService;

	/** The worklist launcher. */
	private WorklistLauncher itsWorklistLauncher;

	// >>>>>>>>>>>>>>>>>>>>  Dockable Saved Searches variables   <<<<<<<<<<<<<<<<<<<<<<
	/** saved searches panel holding the button and the tree */	
	private JPanel itsSavedSearchesPanel;
	
	// >>>>>>>>>>>>>>>>>>>>         Panel variables    <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<
	/** Saved searches context menu 'delete' menu item. */
	private JMenuItem itsDeleteWorklistMenuItem;

	/** Saved searches context menu "restore system column defaults" menu item. */
	private JMenuItem itsRestoreSystemColumnDefaultsMenuItem;

	/** Saved searches context menu "reset my column defaults" menu item */
	private JMenuItem itsRestoreMyColumnDefaultsMenuItem;
	
	/** save to system column defaults. */
	private JMenuItem itsSaveAsSystemColumnDefaultsMenuItem;

	/** Worklist tree. */
	private WorklistTree itsWorkListJtree;

	/** Saved searches context menu 'Make default' menu item. */
	private JMenuItem itsSetAsDefaultMenuItem;
	
	/** Saved searches context menu 'reload worklists' menu item. */
	private JMenuItem itsReloadWorklistsMenuItem;
	
	/** Saved searches context menu 'reload worklists' menu item in non-worklists tree */
	private JMenuItem itsNonWorklistMenuItem;
	
	/** Saved searches context menu 'remove my worklist edits' menu item. */
	private JMenuItem itsResetMyColumnDefaultsMenuItem;

	/** pinnable button */
	private JButton itsSavedWorkListPinnableButton;

	/** Saved searches context menu 'Reload Worklists' menu item in filter worklist context menu */
	private JMenuItem itsFilterWorklistReloadMenuItem;
	
	/** Worklists registered for counts. */
	private final List<WorklistDefinition> itsWorklistsRegisteredForCount = new ArrayList<>();
	
	/** Saved Search (worklist) node */
	private static final String SAVED_SEARCH_NODE;

	/** Briefcase node */
	private static final String BRIEFCASE_NODE;

	/** String forms of boolean values. */
	private static final String TRUE = "true";
	private static final String FALSE = "false";

	/** Dockable panel holding the saved worklists. */
	private FlyoutDockablePanel itsSavedWorklistDockablePanel;

	/** This worklist id. */
	private int itsWorklistID;

	/** Set while initializing to suppress tree selection handling. */
	private volatile boolean itsInitializing = false;

	/**
	* Create the saved searches panel holding the worklist tree and its context menus.
	*/
	private void createSavedSearchesPanel()
	{	
		// create worklist tree
		loadWorklistTree(itsServerURL, null, false);
		
		//Need to resize the dockablepanel if tree gets expanded
		TreeWillExpandListener aTreeExpand = new TreeWillExpandListener()
		{
			@Override
			public void treeWillCollapse(TreeExpansionEvent treeExpansionEvent)
			{
				// Will-expand and will-collapse events fire before the tree changes. revalidate
				// only schedules a layout, so the dockable panel is resized after the change.
				RealTimeStudyListPanel.this.itsSavedWorklistDockablePanel.repaint();
				RealTimeStudyListPanel.this.itsSavedWorklistDockablePanel.revalidate();
			}
			@Override
			public void treeWillExpand(TreeExpansionEvent treeExpansionEvent)
			{
				RealTimeStudyListPanel.this.itsSavedWorklistDockablePanel.repaint();
				RealTimeStudyListPanel.this.itsSavedWorklistDockablePanel.revalidate();
			}
		};
		itsWorkListJtree.addTreeWillExpandListener(aTreeExpand);

		// Create the scroll pane
		JScrollPane aScrollPane = new JScrollPane(itsWorkListJtree);

		// The outer line border is drawn around a 5 pixel left inset.
		Border aSCTitle = new LineBorder(Color.LIGHT_GRAY.darker());
		Border emptyBorder = BorderFactory.createEmptyBorder(0, 5, 0, 0);
		Border compoundBorder = BorderFactory.createCompoundBorder(aSCTitle, emptyBorder);
		aScrollPane.setBorder(compoundBorder);
		
		// Constrain the scroll pane width
		aScrollPane.setMinimumSize(new Dimension(100, this.getHeight()));
		// The height is read when the panel is created. If the panel has not been laid out yet, it
		// is 0.
		aScrollPane.setMaximumSize(new Dimension(300, this.getHeight()));
		aScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

		// create the saved searches panel
		itsSavedSearchesPanel = WidgetFactory.getInstance().getJPanel();
		itsSavedSearchesPanel.setLayout(new BorderLayout());
		itsSavedSearchesPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
				
		// create saved worklist pin wrapper panel
		JPanel aPinButtonPanel = WidgetFactory.getInstance().getJPanel();
		itsSavedWorkListPinnableButton = WidgetFactory.getInstance().getJButton("");
		ImageIcon aSavedWorklistIcon = LoadImages.getImage("rtsl/savedworklist.svg", 18);
		itsSavedWorkListPinnableButton.setIcon(aSavedWorklistIcon);
		itsSavedWorkListPinnableButton.setName("jButton_Worklist_Dockable_Pin"); //$NON-NLS-1$
		final int BUTTON_WIDTH = 15;
		final int BUTTON_HEIGHT = 14;
		itsSavedWorkListPinnableButton.setPreferredSize(new Dimension(BUTTON_WIDTH, BUTTON_HEIGHT));
		aPinButtonPanel.setLayout(new BorderLayout());
		aPinButtonPanel.add(itsSavedWorkListPinnableButton, BorderLayout.EAST);
		
		itsSavedWorkListPinnableButton.setName("jButton_WorklistTreePinnableButton");
		itsSavedWorkListPinnableButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				toggleRealTimeStudyListPanelPinStatus(true);
			}
		});
		aPinButtonPanel.add(itsSavedWorkListPinnableButton, BorderLayout.EAST);

		aPinButtonPanel.setVisible(true);
		itsSavedSearchesPanel.add(aScrollPane, BorderLayout.CENTER);
		itsSavedSearchesPanel.add(aPinButtonPanel, BorderLayout.NORTH);
			
		// create context menu handler
		JPopupMenu popupMenu = WidgetFactory.getInstance().getJPopupMenu();
		// One handler serves every context menu item.
		SavedSearchesContextMenuHandler handler = new SavedSearchesContextMenuHandler();
		itsDeleteWorklistMenuItem = new JMenuItem("Delete...");
		itsSetAsDefaultMenuItem = new JCheckBoxMenuItem("Make default");
		itsReloadWorklistsMenuItem = new JMenuItem("Reload Worklists");
		itsResetMyColumnDefaultsMenuItem = new JMenuItem("Remove my worklist edits");

		itsDeleteWorklistMenuItem.addActionListener(handler);
		itsSetAsDefaultMenuItem.addActionListener(handler);
		itsReloadWorklistsMenuItem.addActionListener(handler);
		itsResetMyColumnDefaultsMenuItem.addActionListener(handler);
		// add menu items for worklist nodes
		popupMenu.add(itsSetAsDefaultMenuItem);
		popupMenu.add(itsDeleteWorklistMenuItem);
		popupMenu.addSeparator();
		popupMenu.add(itsReloadWorklistsMenuItem);
		popupMenu.add(itsResetMyColumnDefaultsMenuItem);

		// create context menu for non-worklist nodes
		JPopupMenu aNonWorklistPopupMenu = WidgetFactory.getInstance().getJPopupMenu();
		// Each menu needs its own "Reload Worklists" item, because a Swing component can have only
		// one parent.
		itsNonWorklistMenuItem = new JMenuItem("Reload Worklists");
		itsNonWorklistMenuItem.addActionListener(handler);
		aNonWorklistPopupMenu.add(itsNonWorklistMenuItem);

		// create context menu for the "Filters" and "Saved Searches" group nodes
		JPopupMenu aNonWorklistFilterPopupMenu = WidgetFactory.getInstance().getJPopupMenu();
		itsRestoreMyColumnDefaultsMenuItem = new JMenuItem("Reset my column defaults");
		itsRestoreMyColumnDefaultsMenuItem.addActionListener(handler);
		aNonWorklistFilterPopupMenu.add(itsRestoreMyColumnDefaultsMenuItem);
		aNonWorklistFilterPopupMenu.add(new JSeparator());
		itsSaveAsSystemColumnDefaultsMenuItem = new JMenuItem("Save as system column defaults");
		itsSaveAsSystemColumnDefaultsMenuItem.addActionListener(handler);

		// Without this privilege the system-defaults items are never added, and
		// itsRestoreSystemColumnDefaultsMenuItem stays null.
		if (PreferenceManager.getInstance().hasPrivilege("vw.manage.dicomoverlay.preferences")) 
		{
			aNonWorklistFilterPopupMenu.add(itsSaveAsSystemColumnDefaultsMenuItem);
			itsRestoreSystemColumnDefaultsMenuItem = new JMenuItem("Reset system column defaults");
			itsRestoreSystemColumnDefaultsMenuItem.addActionListener(handler);
			aNonWorklistFilterPopupMenu.add(itsRestoreSystemColumnDefaultsMenuItem);
			aNonWorklistFilterPopupMenu.add(new JSeparator());
		}

		itsFilterWorklistReloadMenuItem = new JMenuItem("Reload Worklists");
		itsFilterWorklistReloadMenuItem.addActionListener(handler);
		aNonWorklistFilterPopupMenu.add(itsFilterWorklistReloadMenuItem);
	
		/**
		 * Add mouse listener to show context menu with right mouse click.
		 * Handle right-clicks respective of selected tree nodes and their type. Several types:
		 * - Worklist
		 * - SubGroup
		 * - Data Filters
		 * - Saved Searches
		 */
		itsWorkListJtree.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				if (itsWorkListJtree != null)
				{
					// set tree selection to the node for which the context menu will be shown
					TreePath aPath = itsWorkListJtree.getPathForLocation(e.getX(), e.getY());
					if (aPath != null)
					{
						itsWorkListJtree.setSelectionPath(aPath);
					}
				}

				// The selection is moved to the clicked node first, so the check state and
				// itsWorklistID below describe the node the menu acts on.
				String aSelectedNode = getSelectedWorklistName();
				// A missing selection or a name that does not match leaves "Make default"
				// unchecked.
				itsSetAsDefaultMenuItem.setSelected(aSelectedNode != null && aSelectedNode.equals(getDefaultWorklistName()));
				itsWorklistID = itsWorkListJtree.getSelectedWorklistID();
				showPopupMenu(e);
			}

			@Override
			public void mouseReleased(MouseEvent e)
			{
				// Some platforms report the popup trigger on press and others on release, so both
				// events are checked.
				showPopupMenu(e);
			}

			/**
			 * Show the specific context menu corresponding to the panel background (non-worklist node)
			 * or the underlying saved search tree (worklist nodes).
			 */
			private void showPopupMenu(MouseEvent e)
			{
				// No menu appears while the saved searches panel is disabled.
				if (e.isPopupTrigger() && itsSavedSearchesPanel.isEnabled())
				{
					Component aSelectComponent = e.getComponent();
					if (itsWorkListJtree != null && itsWorkListJtree.isWorklistNodeSelected())
					{
						WorklistDefinition aSelectedWorklist = itsWorkListJtree.getSelectedWorklist();

						// Delete is offered only for query worklists or a teaching worklist.
						itsDeleteWorklistMenuItem.setEnabled(isQueryWorklist(aSelectedWorklist) ||
							itsWorkListJtree.isTeachingWorklist());
						// "Remove my worklist edits" is hidden for query worklists.
						itsResetMyColumnDefaultsMenuItem.setVisible(!isQueryWorklist(aSelectedWorklist));

						popupMenu.show(aSelectComponent, e.getX(), e.getY());
					}
					else if (aSelectComponent instanceof JTree)
					{
						JTree aWorklistJTree = (JTree)aSelectComponent;
						// A right click that selected no node shows the general reload menu.
						if (aWorklistJTree.getLastSelectedPathComponent()==null) //non worklist node selected
						{
							// General Menu
							aNonWorklistPopupMenu.show (aSelectComponent, e.getX(), e.getY());
						}
						else if (aWorklistJTree.getLastSelectedPathComponent() instanceof WorklistGroupNode)
						{
							WorklistGroupNode aWorklistGroupNode = (WorklistGroupNode)aWorklistJTree.getLastSelectedPathComponent();

							// Group nodes are matched by their displayed text, so renaming these
							// groups changes which menu they get.
							if (aWorklistGroupNode != null && (aWorklistGroupNode.toString().equals("Filters") || 
								aWorklistGroupNode.toString().equals("Saved Searches")))
							{
								aNonWorklistFilterPopupMenu.show(aSelectComponent, e.getX(), e.getY());
							}
							else
							{
								aNonWorklistPopupMenu.show(aSelectComponent, e.getX(), e.getY());
							}
						}
					}
				}
			}
		});
	}

	/**
	 * This loads the worklist tree.
	 *
	 * @param theServerURL used to get worklists.
	 * @param worklistElements the worklists to show, or null to use the cached worklists.
	 * @param isOnlyRefreshWorklistTree true to restore the selection without firing selection events.
	 */
	@SuppressWarnings("boxing")
	private void loadWorklistTree(String theServerURL, WorklistDefinition[] worklistElements, boolean isOnlyRefreshWorklistTree)
	{
		List<WorklistDefinition> aWorklists = new ArrayList<>(), aQueryWorklists = new ArrayList<>();
		List<WorklistDefinition> aBriefcaseWorklists = new ArrayList<>();
		List<WorklistDefinition> aTeachingWorklists = new ArrayList<>();

		// The tree and its listeners are created only on the first load. Later reloads reuse them,
		// so the listeners are not added twice.
		if (itsWorkListJtree == null)
		{
			itsWorkListJtree = new WorklistTree();
			itsWorkListJtree.setName("RTSLWorklistTree");

			//add tree selection listener
			itsWorkListJtree.addTreeSelectionListener(new TreeListener());
			// Store node expansion state in preferences
			itsWorkListJtree.addTreeExpansionListener(new TreeExpansionListener()
			{
				@Override
				public void treeCollapsed(TreeExpansionEvent theExpansionEvent)
				{
					// The expanded state is stored under the node's text. Nodes with empty text
					// are skipped.
					String aString = theExpansionEvent.getPath().getLastPathComponent().toString();
					if (!StringUtils.isNullOrEmpty(aString))
					{
						setWorkListNodePreferance(aString, Boolean.FALSE);
					}
					// Count registration is recalculated on every expand or collapse, even for
					// nodes that have no stored preference.
					updateWorklistCountRegistration();
				}
				@Override
				public void treeExpanded(TreeExpansionEvent theExpansionEvent)
				{
					String aString = theExpansionEvent.getPath().getLastPathComponent().toString();
					if (!StringUtils.isNullOrEmpty(aString))
					{
						setWorkListNodePreferance(aString, Boolean.TRUE);
					}
					updateWorklistCountRegistration();
				}
			});
		}

		final Integer aDefaultWorklistID = getDefaultWorklistID();
		final String aDefaultWorklistName = getDefaultWorklistName();

		// save the current worklist so when updating the tree (reload), we can keep track of what 
		// worklist was selected prior to the update in order to restore selection after the reload
		itsWorklistID = itsWorkListJtree.getSelectedWorklistID();
		
		// Null means the launcher's cached worklists are used.
		if (worklistElements == null)
		{
			worklistElements = itsWorklistLauncher.getCachedWorklists();
		}
		for (WorklistDefinition wl : worklistElements)
		{
			switch (wl.getWorklistType())
			{
				case Folder:
					// The name is lowercased before the suffix test, so a suffix containing upper
					// case letters would never match.
					if (wl.getName().toLowerCase().endsWith(UserBriefcase.getBriefcaseSuffix()))
					{
						// This animal is a briefcase.
						aBriefcaseWorklists.add(wl);
					}
					else
					{
						aTeachingWorklists.add(wl);
					}
					break;
				case Search:
					// This animal is a query worklist.
					aQueryWorklists.add(wl);
					break;
				// Every type other than Folder and Search is treated as a regular worklist.
				default:
					// This animal is a worklist.
					aWorklists.add(wl);
					break;
			}
		}

		// Teaching worklists are dropped without this privilege. Briefcases are kept.
		if (!PreferenceManager.getInstance().hasPrivilege("teaching.global"))
		{
			aTeachingWorklists.clear();
		}

		// The model work runs on the event dispatch thread. It only reads the lists built above,
		// which are not changed after this point.
		final Runnable aRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					WorklistTreeModel aModel = itsWorkListJtree.getModel();
					// The model is cleared and refilled in full on every load. The default name
					// and id are set before any worklists are added.
					aModel.clearNodes();
					aModel.setDefaultWorklistName(aDefaultWorklistName);
					aModel.setDefaultWorklistID(aDefaultWorklistID);
					aModel.addWorklists(WorklistTree.WorklistType.WORKLISTS, aWorklists);
					aModel.addWorklists(WorklistTree.WorklistType.QUERYWORKLISTS, aQueryWorklists);
					aModel.addWorklists(WorklistTree.WorklistType.BRIEFCASEWORKLISTS, aBriefcaseWorklists);
					aModel.addWorklists(WorklistTree.WorklistType.TEACHINGWORKLISTS, aTeachingWorklists);

					// Registration runs after all four groups are in the model.
					updateWorklistCountRegistration();

					//prevent the worklist select notifications while restoring the selection by removing listeners
					if (isOnlyRefreshWorklistTree)
					{
						for (TreeSelectionListener treeSelectionListener : 
							itsWorkListJtree.getTreeSelectionListeners())
						{
							itsWorkListJtree.removeTreeSelectionListener(treeSelectionListener);
						}
					}		

					// This uses the id captured before the model was cleared. A worklist that is
					// no longer present gets no selection.
					selectWorklist(itsWorklistID);								

					//if it was removed above, then now we need to add it back
					if (isOnlyRefreshWorklistTree)
					{							
						//add tree selection listener
						itsWorkListJtree.addTreeSelectionListener(new TreeListener());
					}		
				}
				catch (Exception ex)
				{
					// Any failure is only logged, and the tree may be left partly filled.
					itsLogger.error("Failed to initialize worklist tree model", ex);
				}	
			}
		};
		// Run on the event dispatch thread.
		if (SwingUtilities.isEventDispatchThread())
		{
			// On the event dispatch thread the tree is rebuilt before this method returns. From
			// any other thread it is rebuilt later.
			aRunnable.run();
		}
		else
		{
			SwingUtilities.invokeLater(aRunnable);
		}
	}

	/**
	 * Store the expanded state of the Worklists, Saved Searches and Briefcase nodes in preferences.
	 */
	private void setWorkListNodePreferance(String theWorkListName, Boolean isExpand)
	{
		String aGeneralPrefName = null;
		
		// "Worklists" is compared as a literal. The other two names come from the constants, and
		// all three comparisons ignore case.
		if (theWorkListName.equalsIgnoreCase("Worklists"))
		{
			aGeneralPrefName = "rtslWorklistNodeExpanded";
		}
		else if (theWorkListName.equalsIgnoreCase(SAVED_SEARCH_NODE))
		{
			aGeneralPrefName = "rtslSavedSearchNodeExpanded";
		}
		else if (theWorkListName.equalsIgnoreCase(BRIEFCASE_NODE))
		{
			aGeneralPrefName = "rtslBriefcaseNodeExpanded";
		}
		
		// set preference value if a matching name was found
		if (aGeneralPrefName != null)
		{
			PreferenceManager.getInstance().setPreference(aGeneralPrefName, isExpand.booleanValue(), true);
		}
	}
	
	@SuppressWarnings("boxing")
	/**
	 * Set the worklist count for the given worklist.
	 * This is safe to call from non EDT.
	 *
	 * @param theWorklistId is worklist id.
	 * @param theWorklistCount is the worklist count.
	 * @param overLimit is the count maxed?
	 */
	private void setWorklistCount(final int theWorklistId, final int theWorklistCount, final boolean overLimit)
	{
		Runnable aRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				WorklistTreeModel aModel = itsWorkListJtree.getModel();
				// A null model skips the update.
				if (aModel != null)
				{
					aModel.setWorklistCount(theWorklistId, theWorklistCount, overLimit);
				}
			}
		};
		// This runs immediately on the event dispatch thread and is queued from any other thread,
		// so callers on any thread may use it.
		if (SwingUtilities.isEventDispatchThread())
			aRunnable.run();
		else
			SwingUtilities.invokeLater(aRunnable);
	}

	/**
	 * Reset the worklist count for the given worklist.
	 *
	 * @param theWorklistId is worklist id.
	 */
	@SuppressWarnings("boxing")
	private void resetWorklistCount(final int theWorklistId)
	{
		// This is always queued, even on the event dispatch thread. The nested setWorklistCount
		// call therefore runs at once, because it is already on that thread.
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				// Set the count to unknown.
				setWorklistCount(theWorklistId, -1, false);

				// Find the worklist among those registered for counts.
				WorklistDefinition aRegisteredWorklist = null;
				for (WorklistDefinition aWorklist : itsWorklistsRegisteredForCount)
				{
					if (aWorklist.getId() == theWorklistId)
					{
						aRegisteredWorklist = aWorklist;
						break;
					}
				}
				// A worklist that is not registered is only logged. Its count stays at -1 and the
				// registration is not recalculated.
				if (aRegisteredWorklist == null)
				{
					// No worklist?
					itsLogger.warn("Worklist reset for worklist " + theWorklistId + //$NON-NLS-1$
					" that wasn't registered."); //$NON-NLS-1$
				}
				else
				{
					// Get the updated worklist definition.
					WorklistNode aWorklistNode =
						itsWorkListJtree.getModel().searchWorklistNodeById(theWorklistId);
					// Depending on the worklist type, it may not have a node in the worklist tree.
					if (aWorklistNode != null)
					{
						// The fresh definition is fetched only when a node exists for the id. This
						// fetch runs on the event dispatch thread.
						WorklistDefinition aWorklist = worklistService.getWorklist(theWorklistId);
						aWorklistNode.setWorklist(aWorklist);
					}

					// Registration is recalculated so that the refreshed definition is used for
					// further counts.
					updateWorklistCountRegistration();
				}
			}
		});
	}

	/**
	 * Return the default worklist id from preferences.
	 *
	 * @return the default worklist id from preferences.
	 */
	private Integer getDefaultWorklistID()
	{
		// -1 is returned when no default worklist id is stored.
		return PreferenceManager.getInstance().getPreferenceAsInt("rtslDefaultWorklist", -1);
	}

	/**
	 * Return the default worklist name from preferences.
	 *
	 * @return the default worklist name from preferences.
	 */
	private String getDefaultWorklistName()
	{
		// An empty name is returned when no default is stored.
		return PreferenceManager.getInstance().getPreference("defaultSavedWorklist", "");
	}

	/**
	 * Tree listener.
	 */
	private class TreeListener implements TreeSelectionListener
	{
		/**
		 * Tree handler.
		 *
		 * @param theEvent is the tree event.
		 */
		@Override
		public void valueChanged(TreeSelectionEvent theEvent)
		{
			// Selection events are handled only when they come from this tree, no initialization
			// is running, and a worklist node is selected.
			if (theEvent.getSource() == itsWorkListJtree && !itsInitializing &&
				itsWorkListJtree.isWorklistNodeSelected())
			{
				WorklistDefinition aSelectedWL = itsWorkListJtree.getSelectedWorklist();
				// Without a selected worklist no search runs, but widget availability is still
				// updated.
				if (aSelectedWL != null)
				{
					updateUIFromSearchCriteria(aSelectedWL);
					saveParamHistories();

					itsWorklistLauncher.getStatusPanel().setWorklistName(aSelectedWL.getName());
					itsWorklistLauncher.getStatusPanel().
						setStatusIndicator(1);
					// The search runs last, after the UI fields, saved histories and status panel
					// reflect the selected worklist.
					performSearch();
				}
				updateWidgetAvailabilities();
			}
		}
	}

	/**
	 * WorklistTreeCellRenderer is the tree cell renderer used for the Worklist Tree Node widget.
	 */
	public static class WorklistTreeCellRenderer extends DefaultTreeCellRenderer
	{
		private static final long serialVersionUID = 1L;

		/** Selection background color for the light UI. */
		private static final int ORTHO_SELECTION_COLOR = 0xC59673;

		/** The collapsed node icon. */
		private ImageIcon COLLAPSED_ICON = LoadImages.getImage("rtsl/collapsed.svg", 16);

		/** The expanded node icon. */
		private ImageIcon EXPANDED_ICON = LoadImages.getImage("rtsl/expanded.svg", 16);

		/**
		 * Constructor.
		 */
		public WorklistTreeCellRenderer()
		{
			// Colors are fixed when the renderer is built. A later change of UI mode does not
			// affect an existing renderer.
			if (LookAndFeelManager.useLightUI())
			{
				setTextSelectionColor(Color.BLACK);
				// new Color(int) reads the value as 0xRRGGBB, and the resulting color is opaque.
				setBackgroundSelectionColor(new Color(ORTHO_SELECTION_COLOR));
				setTextNonSelectionColor(Color.BLACK);
			}
			else
			{
				setTextSelectionColor(Color.WHITE);
				setBackgroundSelectionColor(Color.BLUE);
				setTextNonSelectionColor(Color.WHITE);
			}
		}

		/**
		* This gets called to draw a specific node.
		*
		* @param theTree is the tree.
		* @param theValue is the tree node.
		* @param theSelected is the tree node selected state.
		* @param theExpanded is the tree node expanded state.
		* @param theLeaf is the leaf state.
		* @param theRow is the row number.
		* @param theHasFocus has the focus?
		* @return the component that was rendered.
		*/
		@Override
		public Component getTreeCellRendererComponent(JTree theTree,
													  Object theValue, boolean theSelected,
													  boolean theExpanded, boolean theLeaf,
													  int theRow, boolean theHasFocus)
		{
			JLabel aLabel =
				(JLabel)super.getTreeCellRendererComponent(theTree, theValue, theSelected,
														   theExpanded, theLeaf, theRow, theHasFocus);

			// Worklist nodes use their own icon and group nodes use the expanded or collapsed
			// icon. All other nodes keep the default icon.
			if (theValue instanceof DefaultMutableTreeNode)
			{
				if (theValue instanceof WorklistNode)
				{
					WorklistNode aNode = (WorklistNode)theValue;
					// setIcon and aLabel.setIcon act on the same object, because the superclass
					// returns this renderer.
					setIcon(aNode.getIcon());
				}
				else if (theValue instanceof WorklistGroupNode)
				{
					aLabel.setIcon(theExpanded ? EXPANDED_ICON : COLLAPSED_ICON);
				}
			}

			return aLabel;
		}
	}
}
