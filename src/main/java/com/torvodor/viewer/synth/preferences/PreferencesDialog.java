package com.torvodor.viewer.synth.preferences;

import com.torvodor.im.ui.IMClient;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.container.ImageViewerContentPane;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.zennerel.pacs.services.TemplateDtoType;
import com.zennerel.viewer.synth.ui.ActionButtonManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Enumeration;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Allows users to change user defaults, location-specific settings, and set user workstation preferences
 * 
 */
public class PreferencesDialog extends SynthDialog {
	
	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 7488684847774114769L;

	private final ImageViewerContentPane mOwner;

	private JButton mBtnSave;

	private JButton mBtnClose;

	private JPanel mMainPanel = new JPanel(new BorderLayout());

	private JScrollPane mRScrollPane;

	private JTree mPrefsTree;

	/**
	 * Each panel stays null unless its tree branch was built; save and selection check for null
	 * before use.
	 */
	private GeneralUserPrefsPanel mUserPrefsPanel;

	private GeneralSitePrefsPanel mSitePrefsPanel;

	private GeneralWorkstationPrefsPanel mWorkstationPrefsPanel;

	private GeneralMacroManagerPrefsPanel itsMacroManagerPrefsPanel;

	private PrivilegesPanel mPrivilegesPanel;

	/**
	 * Only tested for null in dispose, so Boolean.FALSE still reloads the toolbar items.
	 */
	private Boolean isTemplateUpdate;

	private InnerActionListener mActionListener = new InnerActionListener();

    /**
     * These labels are the group node texts that valueChanged compares against, so renaming one
     * breaks panel switching.
     */
    private static final String USER_TAB = "User";
    private static final String SITE_TAB = "Site";
    private static final String WORKSTATION_TAB = "Workstation";
    private static final String PRIVILEGES_TAB = "Privileges";

    /**
     * Instantiates a new preferences dialog.
     * 
     * @param theOwner
     *            owning content pane.
     * @param theTemplateType
     *            the preference 'type' - 'user preference' or 'site
     *            configuration'. If null, show both.
     * @param theCurrentValues a list of the current preference or configuration settings.
     * @param theIdentifier the identifier of the user viewing the preferences.
     * @param isTemplate flag indicating if applying a default or site config template.
     * @param theSource the selected node source for the dialog.
     */
    public PreferencesDialog(ImageViewerContentPane theOwner, TemplateDtoType theTemplateType, List<Object> theCurrentValues,
            String theIdentifier, Boolean isTemplate, String theSource) {
        mOwner = theOwner;
        isTemplateUpdate = isTemplate;

        // Build nodes for the panel to the left side of the dialog.

        // Create root node for prefTree
        DefaultMutableTreeNode top = new DefaultMutableTreeNode("Root");
        mPrefsTree = new JTree(top);
        initializeNodes(top, theTemplateType, theCurrentValues, theIdentifier, isTemplate, theSource);

        mPrefsTree.setRootVisible(false);
        mPrefsTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        mPrefsTree.putClientProperty("JTree.lineStyle", "Angled");
        // Added after initializeNodes, so selecting a node during construction does not reach this
        // listener; setSelectedNode shows the panel itself.
        mPrefsTree.addTreeSelectionListener(new InnerTreeSelectionListener());
        // Added only after initializeNodes has expanded every row; this listener vetoes all
        // expansion, so those expandRow calls would fail if it were added first.
        mPrefsTree.addTreeWillExpandListener(new InnerTreeWillExpandListener());

        mPrefsTree.setBackground(UIManager.getColor("RootPane.TreeBackgroundColor"));
    }

    /**
     * Initialize nodes for the tree control based on 'user preferences' or 'site configurations'. 
     * 
     * @param top the root node of the tree. 
     * @param theTemplateType the user preference or site configuration template type.
     * @param theCurrentValues a list of the current preferences or configuration settings. 
     * @param theIdentifier the user.
     * @param isTemplate flag indicating if applying a template or not.
     * @param theSource the selected node source for the dialog.
     */
    private void initializeNodes(final DefaultMutableTreeNode top, final TemplateDtoType theTemplateType,
            final List<Object> theCurrentValues, final String theIdentifier, final Boolean isTemplate,
            final String theSource) {
        // Only matters when no template type is given; a CONFIGURATION type builds site nodes
        // whatever this returns.
        Boolean isViewerOnline = PreferenceManager.getInstance().isOnline();
        // Show/display user preferences or site configurations based on the template type.
        if (theTemplateType == null){
            // Show both user and site tab if we're in online mode, else only user tab.
            createUserNodes(top, theCurrentValues, theIdentifier, isTemplate);
            if (isViewerOnline) {
                createSiteNodes(top, theCurrentValues, theIdentifier);
            }
            // The workstation branch is built only if the entry at index 1 or 2 passes the
            // privilege check; createWorkstationNodes checks the same entries again.
            if(hasPrivileges(GeneralWorkstationPrefsPanel.WORKSTATION_NODES.get(1)) 
            		|| hasPrivileges(GeneralWorkstationPrefsPanel.WORKSTATION_NODES.get(2))) {
                createWorkstationNodes(top);
            }
            // This label must match the node text at 289 and the name tested in valueChanged.
            if(hasPrivileges("Macro Manager")) {
            	createMacroManagerNode(top);
            }
        } else if (theTemplateType == TemplateDtoType.PREFERENCE){
            // Only show the user item.
            createUserNodes(top, theCurrentValues, theIdentifier, isTemplate);
            if(hasPrivileges("Macro Manager")) {
            	createMacroManagerNode(top);
            }
        } else if (theTemplateType == TemplateDtoType.CONFIGURATION){
            // Show site configuration item only.
            createSiteNodes(top, theCurrentValues, theIdentifier);
        } else if (theTemplateType == TemplateDtoType.PRIVILEGE){
            // Show privileges item only.
            createPrivilegeNodes(top, theCurrentValues, theIdentifier);
       } 
	    // Expand all nodes on the tree.
	    for (int i = 0; i < mPrefsTree.getRowCount(); i++) {
	        mPrefsTree.expandRow(i);
	    }
	    if (!StringUtils.isNullOrEmpty(theSource) && mUserPrefsPanel != null) {
	        // Runs while the selection listener is not yet attached and mRScrollPane is still
	        // null. It needs mUserPrefsPanel, which exists only when the user nodes were built.
	        setSelectedNodeAndViewport(top, theSource);
	    }
	}

    /**
     * Creates user tree sub-categories.
     * The list of sub-categories are obtained from the GeneralUserPrefsPanel.
     * @param top the root node in the tree.
     * @param theCurrentValues a list of the current settings from previous editing.
     * @param theIdentifier the reference to the user object.
     * @param isTemplate an indicator if creating a template or not.
     */
    private void createUserNodes(final DefaultMutableTreeNode top, final List<Object> theCurrentValues,
            final String theIdentifier, final Boolean isTemplate) {
    	// First, only create node if user has permission to view.
    	if(!PreferenceManager.getInstance().hasPrivilege("mp.usersgroups.managepref")) {
    		return;
    	}
    	mUserPrefsPanel = new GeneralUserPrefsPanel(mOwner, theCurrentValues, theIdentifier, isTemplate);
    	mUserPrefsPanel.setName("jPanel_GeneralUserPrefsPanel");
    	DefaultMutableTreeNode category = null;
        // Entry 0 only triggers creation of the group node, which is always labelled USER_TAB
        // whatever that entry holds. The list needs at least one entry, or category is null below.
        for (int i = 0; i < GeneralUserPrefsPanel.USER_SUBCATEGORIES.size(); i++) {
            if (i == 0) {
                category = new DefaultMutableTreeNode(USER_TAB);
            } else {
            	String nodename = GeneralUserPrefsPanel.USER_SUBCATEGORIES.get(i);
            	if(hasPrivileges(nodename)) {
	                DefaultMutableTreeNode subcategory = new DefaultMutableTreeNode(nodename);
	                category.add(subcategory);
            	}
            }
        }
        // Subgroups and their categories are added after the flat subcategories and skip the
        // privilege check.
        for(int i = 0; i < GeneralUserPrefsPanel.USER_SUBGROUP.size(); i++) {
        	String aSubGroup = GeneralUserPrefsPanel.USER_SUBGROUP.get(i);
        	String[] aSubGroupCategories = GeneralUserPrefsPanel.USER_SUBGROUP_CATEGORIES.get(aSubGroup);
        	DefaultMutableTreeNode aSubGroupNode = new DefaultMutableTreeNode(aSubGroup);
        	for(String aSubGroupCategory : aSubGroupCategories) {
        		DefaultMutableTreeNode aSubGroupCategoryNode = new DefaultMutableTreeNode(aSubGroupCategory);
        		aSubGroupNode.add(aSubGroupCategoryNode);
        	}
        	category.add(aSubGroupNode);
        }
        top.add(category);
    }
    /**
     * Creates site tree sub-categories.
     * The list of sub-categories are obtained from the GeneralSitePrefsPanel.
     * @param top the root node in the tree.
     * @param theCurrentValues a list of the current settings from previous editing.
     * @param theIdentifier the reference to the configuration site object.
     */
    private void createSiteNodes(final DefaultMutableTreeNode top, final List<Object> theCurrentValues,
            final String theIdentifier) {
    	// First, only create node if user has permission to view.
    	if(!PreferenceManager.getInstance().hasPrivilege("mp.usersgroups.managepref") ||
    			!PreferenceManager.getInstance().hasPrivilege("vw.manage.dicomoverlay.preferences")) {
    		return;
    	}
    	mSitePrefsPanel = new GeneralSitePrefsPanel(mOwner, theCurrentValues, theIdentifier);
        mSitePrefsPanel.setName("jPanel_GeneralSitePrefsPanel");
        DefaultMutableTreeNode category = null;
        for (int i = 0; i < GeneralSitePrefsPanel.SITE_SUBCATEGORIES.size(); i++) {
            if (i == 0) {
                category = new DefaultMutableTreeNode(SITE_TAB);
            } else {
            	String nodename = GeneralSitePrefsPanel.SITE_SUBCATEGORIES.get(i);
            	if(hasPrivileges(nodename)) {
	                DefaultMutableTreeNode subcategory = new DefaultMutableTreeNode(nodename);
	                category.add(subcategory);
            	}
            }
        }
        top.add(category);
    }
	/**
	 * Create privilege nodes with subcategories.
	 *
	 * @param top the top
	 * @param theCurrentValues the object to check against when updating
	 * @param theIdentifier the name to display in the top
	 */
	private void createPrivilegeNodes(DefaultMutableTreeNode top, List<Object> theCurrentValues, String theIdentifier) {
	    // Privilege nodes are built without any hasPrivileges check.
	    mPrivilegesPanel = new PrivilegesPanel(mOwner, theCurrentValues, theIdentifier);
	    DefaultMutableTreeNode category = null,
	    					   subcategory = null;
	    for (int i = 0; i < PrivilegesPanel.PRIVILEGE_SUBCATEGORIES.size(); i++) {
	        if (i == 0) {
	            category = new DefaultMutableTreeNode(PRIVILEGES_TAB);
	        } else if (PrivilegesPanel.PRIVILEGE_SUBCATEGORIES.get(i).equals(PrivilegesPanel.getManageAccess()) && subcategory != null) {
	            subcategory.add(new DefaultMutableTreeNode(PrivilegesPanel.PRIVILEGE_SUBCATEGORIES.get(i)));
	        } else {
	            subcategory = new DefaultMutableTreeNode(PrivilegesPanel.PRIVILEGE_SUBCATEGORIES.get(i));
	            category.add(subcategory);
	        }
	    }
	    top.add(category);
	}

	/**
	 * Initializes the workstation nodes
	 * @param top the root node of the tree
	 */
	private void createWorkstationNodes(DefaultMutableTreeNode top) {
    	PreferenceManager prefMgr = PreferenceManager.getInstance();
    	// First, only create node if user has permission to view.
    	if(!prefMgr.hasPrivilege("mp.usersgroups.managepref")) {
    		return;
    	}
    	mWorkstationPrefsPanel = new GeneralWorkstationPrefsPanel(this, mOwner);
        DefaultMutableTreeNode category = null;
        // WORKSTATION_NODES must list WORKSTATION_TAB before any sub node, or category is still
        // null when the first child is added.
        for (String nodename : GeneralWorkstationPrefsPanel.WORKSTATION_NODES) {
            if (nodename.equals(WORKSTATION_TAB)) {
                category = new DefaultMutableTreeNode(nodename);
            } else {
            	if (!hasPrivileges(nodename)) {
            		continue;
            	}
                DefaultMutableTreeNode subcategory = new DefaultMutableTreeNode(nodename);
                category.add(subcategory);
            }
        }

        // A workstation branch with every sub node filtered out is left out of the tree.
        if (category.getChildCount() > 0)
		{
	        top.add(category);
		}
	}

    /**
     * A leaf with no children. Selection handles it before the parent-based dispatch, because its
     * parent is the hidden root.
     */
    private void createMacroManagerNode(DefaultMutableTreeNode top) {
        itsMacroManagerPrefsPanel = new GeneralMacroManagerPrefsPanel();
        DefaultMutableTreeNode category = new DefaultMutableTreeNode("Macro Manager");
        top.add(category);
    }
    
	private boolean hasPrivileges(String category) {
		
		// Names not listed below are allowed by default; each later check can only clear the flag.
		boolean bHasPrivileges = true;
		PreferenceManager prefMgr = PreferenceManager.getInstance();
		
		// Start by checking higher level privileges.
		if (!prefMgr.hasPrivilege("mp.usersgroups.managepref")) {
			if(category.equals("Start-up")
					|| category.equals("Shutdown")
					|| category.equals("Study")
					|| category.equals("Hanging Protocols")
					|| category.equals("Key Images")
					|| category.equals("3D")
					|| category.equals("Display/Mouse/Keyboard")
					|| category.equals("Modality")
					|| category.equals("Dashboard")) {
				// Without the preference management privilege, don't show these.
				bHasPrivileges = false;
			}
		} else {
			// Otherwise, check the individual ones.
			if (category.equals("Hanging Protocols") && !prefMgr.hasPrivilege("vw.canviewhangingprotocol") ||
					(category.equals("Key Images") && !prefMgr.hasPrivilege("vw.view.keyimages")) ||
					(category.equals("3D") && !prefMgr.hasPrivilege("vw.canview3D")) ||
					(category.equals("PowerScribe") && !prefMgr.hasPrivilege("vw.canusevoicelink")) ||
					(category.equals("Third-Party Integration") || category.equals("Xml Integration")) && !prefMgr.hasPrivilege("vw.canuseviewerxmlintegration")
					|| (category.equals("Dashboard") && !prefMgr.hasPrivilege("vw.canviewdashboard"))) {
				bHasPrivileges = false;
			}
		}
		
		// Do not add the Merge Messenger node if IM has been removed.
		if(category.equals("Merge Messenger") && !IMClient.isSupported()) {
		    bHasPrivileges = false;
		}

			// Workstation entries 1 and 2 need the workstation privilege whether or not preference
			// management is held.
			if(category.equals(GeneralWorkstationPrefsPanel.WORKSTATION_NODES.get(1))
					&& !prefMgr.hasPrivilege("vw.manage.workstation.preferences")) {
				bHasPrivileges = false;
			}

			if(category.equals(GeneralWorkstationPrefsPanel.WORKSTATION_NODES.get(2))
					&& !prefMgr.hasPrivilege("vw.manage.workstation.preferences")) {
				bHasPrivileges = false;
			}

		// Matched ignoring case, unlike the other checks.
		if (category.equalsIgnoreCase("Macro Manager") && !prefMgr.hasPrivilege("vw.customize.ui"))
		{
			bHasPrivileges = false;
		}

		return bHasPrivileges;

	}

    /**
     * Inits the panel switching listeners and builds the GUI.
	 * @param theTemplateType the preferences panel tab to show by default.
     */
    private void initializeGUI(TemplateDtoType theTemplateType) {

        LookAndFeelManager.setSynthLookAndFeel();

        JPanel aSouthPanel = new JPanel(new BorderLayout());
        JPanel aSouthRightPanel = new JPanel(new BorderLayout());
        JPanel aSouthButtonsPanel = new JPanel(new FlowLayout());

        // Buttons are created and given listeners only once, even if this method runs again.
        if (mBtnSave == null) {
            mBtnSave = WidgetFactory.getInstance().getJButton("Save");
            mBtnSave.setName("jButton_Save");
            mBtnSave.setMnemonic(KeyEvent.VK_ENTER);
            mBtnSave.addActionListener(mActionListener);
        }
        if (mBtnClose == null) {
            mBtnClose = WidgetFactory.getInstance().getJButton("Cancel");
            mBtnClose.setName("jButton_Close");
            mBtnClose.setMnemonic(KeyEvent.VK_ESCAPE);
            mBtnClose.addActionListener(mActionListener);
        }

        aSouthButtonsPanel.add(mBtnSave);
        aSouthButtonsPanel.add(mBtnClose);

        aSouthButtonsPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        aSouthRightPanel.add(aSouthButtonsPanel, BorderLayout.CENTER);
        aSouthPanel.add(aSouthRightPanel, BorderLayout.EAST);

        mPrefsTree.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        JScrollPane lScrollPane = new JScrollPane(mPrefsTree);
        lScrollPane.setBorder(BorderFactory.createEtchedBorder());

        // The title is a product prefix chosen by the server configuration plus a suffix for the
        // template type.
        String aDialogTitle = PreferenceManager.getInstance().getServerConfiguration().isOrthoSplashScreenEnabled()
                ? "Ortho PACS "
                : "Merge PACS ";

        // The default right view is the user panel, which is null when createUserNodes returned
        // early. The branches below replace it for privilege and configuration dialogs.
        mRScrollPane = new JScrollPane(mUserPrefsPanel);
        mRScrollPane.setName("jScrollPane_PreferencePanel");

        // Mutate the right scroll pane and dialog title based on which template type to show.
		if (theTemplateType == null || theTemplateType == TemplateDtoType.PREFERENCE) {
            aDialogTitle += "Preferences";
        } else if (theTemplateType == TemplateDtoType.PRIVILEGE) {
            mRScrollPane = new JScrollPane(mPrivilegesPanel);
            aDialogTitle += "Privileges";
        } else if (theTemplateType == TemplateDtoType.CONFIGURATION) {
            mRScrollPane = new JScrollPane(mSitePrefsPanel);
            aDialogTitle += "Configuration";
        }
		
        setTitle(aDialogTitle);

        mRScrollPane.setAlignmentX(Component.LEFT_ALIGNMENT);
        mRScrollPane.setBorder(BorderFactory.createEtchedBorder());

        mMainPanel.add(lScrollPane, BorderLayout.WEST);
        mMainPanel.add(aSouthPanel, BorderLayout.SOUTH);
        mMainPanel.add(mRScrollPane, BorderLayout.CENTER);
        // pack() sizes the dialog from this preferred size, 895 by 835.
        mMainPanel.setPreferredSize(new Dimension(895, 835));
        add(mMainPanel);

        setResizable(true);
        pack();

        LookAndFeelManager.setSynthLookAndFeel();

	}

	/**
	 * Creates and shows a new instance of the preferences dialog.
	 * 
	 * @param theOwner the owner content pane for this dialog. 
     * @param theTemplateType the preferences panel tab to show by default.
     * @param theCurrentValues a list of the current preferences or configuration settings.
     * @param theIdentifier the unique identifier associated with this controller.
     * @param isTemplate an indicator if creating a preference template.
     * @param theSource the selected node source for the dialog.
	 */
    public static void showDialog(ImageViewerContentPane theOwner, final TemplateDtoType theTemplateType,
            final List<Object> theCurrentValues, final String theIdentifier, final Boolean isTemplate,
            final String theSource) {
        // The owner must already be placed in a container.
        if ((theOwner == null) || (theOwner.getParent() == null)) {
            throw new IllegalArgumentException("The owner of the dialog does not exist");
        } else {
            LookAndFeelManager.setSynthLookAndFeel();
            final PreferencesDialog aMainDialog = new PreferencesDialog(theOwner, theTemplateType, theCurrentValues,
                    theIdentifier, isTemplate, theSource);
            // Must follow the constructor: the right pane wraps panels that initializeNodes
            // created, and mRScrollPane is first assigned here.
            aMainDialog.initializeGUI(theTemplateType);
            aMainDialog.setVisible(true);
            aMainDialog.setLocationRelativeTo(theOwner);
        }
    }
    /**
     * Returns the Modality list that is inside user preference modality panel
     * @return the modality list
     */
    public List<ItemNameField> getModalityList() {
		// Valid only while mUserPrefsPanel exists: it is built only with the preference management
		// privilege and cleared in dispose.
		return mUserPrefsPanel.getModalityList();
    }
    /**
     * Sets the selected node and viewport. Caution - this method relies on the
     * setPanel method; don't modify that method or there may be an impact on
     * this method.
     * 
     * @param theRootNode the root node
     * @param theSource the selected node source for the dialog.
     */
    private void setSelectedNodeAndViewport(final DefaultMutableTreeNode theRootNode, final String theSource) {
        // Each source maps to a user panel node and, for the toolbars, a viewport within it. An
        // unrecognized source selects nothing.
        if ("appToolBar2DWindow".equals(theSource)) {
            // Show 2D viewport preferences.
            setSelectedNode(theRootNode, "Application Toolbar");
            mUserPrefsPanel.selectAppToolBarViewport("2D Window");
        } else if ("appToolBar3DWindow".equals(theSource)) {
            // Show 3D viewport preferences.
            setSelectedNode(theRootNode, "Application Toolbar");
            mUserPrefsPanel.selectAppToolBarViewport("3D Window");
        } else if ("appToolBarThumbnailWindow".equals(theSource)) {
            // Show thumbnail viewport preferences.
            setSelectedNode(theRootNode, "Application Toolbar");
            mUserPrefsPanel.selectAppToolBarViewport("Thumbnail Window");
        } else if ("appToolBarQCWindow".equals(theSource)) {
            // Show QC window viewport preferences.
            setSelectedNode(theRootNode, "Application Toolbar");
            mUserPrefsPanel.selectAppToolBarViewport("QC Window");
        } else if ("studyToolBar2DWindow".equals(theSource)) {
            // Show study toolbar for 2D window viewport preferences.
            setSelectedNode(theRootNode, "Study Toolbar");
        } else if ("seriesToolBar2DWindow".equals(theSource)) {
            // Show series toolbar for 2D window viewport preferences.
            setSelectedNode(theRootNode, "Series Toolbar");
            mUserPrefsPanel.selectSeriesToolBarViewport("2D Window");
        } else if ("seriesToolBarKeyImageWindow".equals(theSource)) {
            // Show series toolbar for Key Image window viewport preferences.
            setSelectedNode(theRootNode, "Series Toolbar");
            mUserPrefsPanel.selectSeriesToolBarViewport("KeyImage Window");
        } else if ("seriesToolBar3DSingleMPRWindow".equals(theSource)) {
            // Show series toolbar for 3D Single MPR window viewport preferences.
            setSelectedNode(theRootNode, "Series Toolbar");
            mUserPrefsPanel.selectSeriesToolBarViewport("3D Single MPR Window");
        } else if ("seriesToolBar3DGroupedMPRWindow".equals(theSource)) {
            // Show series toolbar for 3D Grouped MPR window viewport preferences.
            setSelectedNode(theRootNode, "Series Toolbar");
            mUserPrefsPanel.selectSeriesToolBarViewport("3D Grouped MPR Window");
        } else if ("seriesToolBar3DSingleMIPWindow".equals(theSource)) {
            // Show series toolbar for 3D Single MIP window viewport preferences.
            setSelectedNode(theRootNode, "Series Toolbar");
            mUserPrefsPanel.selectSeriesToolBarViewport("3D Single MIP Window");
        } else if ("seriesToolBar3DGroupedMIPWindow".equals(theSource)) {
            // Show series toolbar for 3D Grouped MIP window viewport preferences.
            setSelectedNode(theRootNode, "Series Toolbar");
            mUserPrefsPanel.selectSeriesToolBarViewport("3D Grouped MIP Window");
        } else if ("seriesToolBar3DFloatableWindow".equals(theSource)) {
            // Show series toolbar for 3D Floatable window viewport preferences.
            setSelectedNode(theRootNode, "Series Toolbar");
            mUserPrefsPanel.selectSeriesToolBarViewport("3D Floatable Window");
        } else if ("seriesToolBar3DFusionWindow".equals(theSource)) {
            // Show series toolbar for 3D Fusion window viewport preferences.
            setSelectedNode(theRootNode, "Series Toolbar");
            mUserPrefsPanel.selectSeriesToolBarViewport("3D Fusion Window");
        }
    }  
    
    /**
     * Sets the selected node.
     * 
     * @param theRootNode the root node
     * @param theNodeName the name of the action button panel to show.
     */
    private void setSelectedNode(final DefaultMutableTreeNode theRootNode, final String theNodeName) {
        // depthFirstEnumeration visits children before their parent, and names match
        // case-insensitively. If two nodes share a name, the one reached first in that order is
        // selected.
        Enumeration<DefaultMutableTreeNode> e = (Enumeration) theRootNode.depthFirstEnumeration();
        while (e.hasMoreElements()) {
            DefaultMutableTreeNode node = e.nextElement();
            if (node.toString().equalsIgnoreCase(theNodeName)) {
                mPrefsTree.setSelectionPath(new TreePath(node.getPath()));
                // Always goes to the user panel, whichever branch the matched node is in.
                mUserPrefsPanel.setPanel(theNodeName);
                break;
            }
        }
    }
	/**
	 * The listener interface for receiving treeSelection events.
	 */
	private class InnerTreeSelectionListener implements TreeSelectionListener {

		@Override
		public void valueChanged(final TreeSelectionEvent theEvent) {
		    DefaultMutableTreeNode aNode = (DefaultMutableTreeNode) mPrefsTree.getLastSelectedPathComponent();

			if (aNode != null) {
                String nodeName = aNode.getUserObject().toString();

                //if we clicked a top level group (user, site, workstation, atb, privileges) we need to go to the first sub panel.
                if ((nodeName.equals(USER_TAB) || nodeName.equals(SITE_TAB) || 
                        nodeName.equals(WORKSTATION_TAB) || nodeName.equals("Action Buttons") ||
                        nodeName.equals(PRIVILEGES_TAB)) && aNode.getFirstChild() != null && 
                        aNode.getFirstChild() instanceof DefaultMutableTreeNode) {
                    
                    // Clicking a group shows its first sub panel; the tree selection stays on the
                    // group node.
                    aNode = (DefaultMutableTreeNode)aNode.getFirstChild();
                    nodeName = aNode.getUserObject().toString();
                }	                
                if(nodeName.equals("Macro Manager")) {
                    mRScrollPane.getViewport().add(itsMacroManagerPrefsPanel);
                    itsMacroManagerPrefsPanel.setPanel("Macro Manager");
                }
                else{
                    mRScrollPane.getViewport().removeAll();
                
    				// Dispatch goes by the parent node's text, so a node's panel follows the group
    				// it sits under.
    				if (aNode.getParent().toString().equals(USER_TAB)) {
    					if(nodeName.equals("Overlays")) {
    						// Refreshed before the panel is shown so it reflects current values.
    						mUserPrefsPanel.updateOverlayFontSizeLabels();
    					}
                        if(nodeName.equals("Study")) {
                            mUserPrefsPanel.refreshMacroList();
                        }
    					mRScrollPane.getViewport().add(mUserPrefsPanel);
                        mUserPrefsPanel.setPanel(nodeName);
                    } else if (aNode.getParent().toString().equals(SITE_TAB)) {
                        mRScrollPane.getViewport().add(mSitePrefsPanel);
                        mSitePrefsPanel.setPanel(nodeName);
                    } else if (aNode.getParent().toString().equals("Action Buttons")){
                        mRScrollPane.getViewport().add(mUserPrefsPanel);
                        mUserPrefsPanel.setPanel(nodeName);
                        
                        if ("Series Toolbar".equalsIgnoreCase(nodeName)) {
                            mUserPrefsPanel.refreshSeriesToolBar();
                        } else if ("Study Toolbar".equalsIgnoreCase(nodeName)) {
                            mUserPrefsPanel.refreshStudyToolBar();
                        } else if ("Application Toolbar".equalsIgnoreCase(nodeName)) {
                            mUserPrefsPanel.refreshAppToolBar();
                        }


					} else if (aNode.getParent().toString().equals(WORKSTATION_TAB)) {
						mRScrollPane.getViewport().add(mWorkstationPrefsPanel);
						mWorkstationPrefsPanel.setPanel(nodeName);
					} else {
						mRScrollPane.getViewport().add(mPrivilegesPanel);
						mPrivilegesPanel.setPanel(nodeName);
					}
    				// Repaints after the viewport's view has been swapped.
    				mMainPanel.repaint();
				}
			}
		}
	}

	/**
	 * The listener interface for receiving treeWillExpand events.
	 */
	private class InnerTreeWillExpandListener implements TreeWillExpandListener {

		@Override
		public void treeWillCollapse(final TreeExpansionEvent e) throws ExpandVetoException {
			// Collapse and expand are both vetoed, so the tree stays fully expanded as built.
			throw new ExpandVetoException(e);
		}

		@Override
		public void treeWillExpand(final TreeExpansionEvent e) throws ExpandVetoException {
			throw new ExpandVetoException(e);
		}
	}

	/**
	 * The listener interface for receiving action events for the various tool
	 * buttons.
	 */
	private class InnerActionListener implements ActionListener {

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void actionPerformed(final ActionEvent theActionEvent) {

			if (theActionEvent.getSource() == mBtnClose) {
				dispose();
			} else if (theActionEvent.getSource() == mBtnSave) {
			    // Only the user and workstation results decide whether the dialog closes; site
			    // and privilege saves are not checked.
			    boolean isSaveSuccessful = true;
				if (mUserPrefsPanel != null) {
                    isSaveSuccessful = mUserPrefsPanel.savePreferences();
				}
                if (mSitePrefsPanel != null) {
					mSitePrefsPanel.savePreferences();
				}
				if (mPrivilegesPanel != null) {
					mPrivilegesPanel.savePreferences();
				}

				if (mWorkstationPrefsPanel != null) {
					isSaveSuccessful = mWorkstationPrefsPanel.savePreferences() && isSaveSuccessful;
				}

				// On a failed save the dialog stays open so the user can correct the values.
				if (isSaveSuccessful)
				{
		            dispose();
				}
			}
		}
	}
	
	/**
     * Disposes the user preferences panel, reloading the toolbar action items
     * when a template update flag is set.
     * @see com.torvodor.viewer.synth.ui.SynthDialog#dispose()
     */
    @Override
    public void dispose()    {
    	// The user panel is nulled after disposal, so a repeated dispose skips both the reload and
    	// the panel cleanup.
    	if (mUserPrefsPanel != null)    {
    		if (isTemplateUpdate != null) {
    			ActionButtonManager.getInstance().loadToolBarActionItem();
    		}
    		mUserPrefsPanel.dispose();
    		mUserPrefsPanel = null;
    	}
        super.dispose();
   
    }

}
