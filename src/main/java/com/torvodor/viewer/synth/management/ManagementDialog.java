/*
 * Hosts the settings dialog, with a wrapping list of management categories on the left and the
 * panel for the selected category in the centre. The constructor fetches four web-service clients
 * for one server URL, builds the category list from the current user's privileges, and then lays
 * out the window. Choosing an entry goes through InnerListSelectionListener, which asks before
 * discarding unsaved default values in the Groups or Sites panel. The listener then calls
 * selectCategory, which rebuilds the right panel in a later event-dispatch task. The cached
 * GroupPanel and SitePanel fields and itsActiveSelection are shared by the listener and both
 * closeDialog methods, which repeat the discard check when Escape is pressed or the window is
 * closed.
 */
package com.torvodor.viewer.synth.management;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.MonitorConfigurationInfo;
import com.torvodor.viewer.container.ImageViewerContentPane;
import com.torvodor.viewer.remote.client.ProviderServiceClient;
import com.torvodor.viewer.synth.management.userprofile.OrdererPanel;
import com.torvodor.viewer.synth.management.userprofile.OrdererPracticePanel;
import com.torvodor.viewer.synth.management.userprofile.OrdererReaderPanel;
import com.torvodor.viewer.synth.management.userprofile.PracticePanel;
import com.torvodor.viewer.synth.management.userprofile.ProcedurePanel;
import com.torvodor.viewer.synth.management.userprofile.SpecialtyPanel;
import com.torvodor.viewer.synth.management.worklist.WorklistBlockManagementPanel;
import com.torvodor.viewer.synth.management.worklist.WorklistManagementPanel;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.progressindicator.SpinningProgressIndicator;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.pacs.services.ConfigurationWebService;
import com.zennerel.pacs.services.TemplatedUserManagementService;
import com.zennerel.pacs.services.UserProfileManagementService;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.log4j.Logger;

/**
 * Provides a dialog to display the management panels (templates, sites, groups, users, worklists and more).
 *
 */

public class ManagementDialog extends SynthDialog {
	
	/**
	 * Shown by the selection listener and both closeDialog methods when the cached panel reports
	 * changed default values; a Yes answer means those changes are dropped.
	 */
	private static final String GROUP_WARNING_DIALOGUE =
			"The default group settings was modified.\nDo you want to discard changes?";
  private static final String SITE_WARNING_DIALOGUE = "The site settings have been modified.\nDo you want to discard changes?";

  /**
   * Used as the title of each discard confirmation shown by this class.
   */
  public final static String MERGE_PACS_WORKSTATION = "Merge PACS Workstation";
	// Default ID
	private static final long serialVersionUID = 600106147692768335L;
	
	// Logger
	private static final Logger logger = Logger.getLogger(ManagementDialog.class);
	
	// The main panel within this dialog
	private JPanel itsMainPanel = new JPanel(new BorderLayout());
	
	// List of categories to be managed
	private JList<String> itsCategoriesList;
	
	// The panel which will show the data corresponding to the selected management category
	private JPanel itsRightPanel;
	
	// Reference to the management service client
	private TemplatedUserManagementService itsUserMgmtServiceClient = null;
	
	// Reference to the provider service client
	private ProviderServiceClient itsProviderServiceClient = null;

  // Reference to the user profile service client
  private UserProfileManagementService itsUserProfileServiceClient = null;

  // Reference to the configuration service client
  private ConfigurationWebService itsConfigurationServiceClient = null;

	// Reference to the parent that owns this panel
	private ImageViewerContentPane itsOwner;
	
	// The selection listener
	private InnerListSelectionListener itsListListener;
	
	// The selected category in the list.
	private String itsActiveSelection;
	
	// The group panel to show groups data panel.
	private GroupPanel itsGroupPanel = null;

  // The site panel to show sites data panel.
  private SitePanel itsSitePanel = null;
	
	// The keys to the data in the category list
	private static final String TEMPLATE		= "Templates";
  /**
   * Each label is both the text shown in the list and the key matched by the switch in
   * selectCategory and the listener's checks, so renaming one changes both.
   */
  private static final String SITE        = "Sites";
	private static final String GROUP       = "Groups";
	private static final String USER        = "Users";
	private static final String WORKLIST       = "Worklists";
	private static final String WORKLIST_BLOCK = "Worklist Blocks";
  private static final String PRACTICE    = "Practices";
  private static final String SPECIALTY   = "Specialties";
  private static final String PROCEDURE   = "Procedures";
  private static final String ORDERER     = "Orderers";
  private static final String ORDERER_READER = "Orderer/Reader Associations ";
  private static final String ORDERER_PRACTICE = "Orderer/Practice Associations";

	// The server URL used to reach the services
	private final String itsServerURL;
	
	// The dialog title
	private static final String itsDialogTitle = "Settings";
	
	/**
	 * Creates a new dialog to manage template, group and users.
	 * 
	 * @param theOwner - the parent image viewer content pane
	 */
	public ManagementDialog(String theServerURL, ImageViewerContentPane theOwner, int theSelectionIndex, String theWorklistName) {
		super();
		itsOwner = theOwner;
		// Clients come from a shared cache keyed by the server URL; the URL itself is also kept,
		// because the worklist panels take the URL rather than a client.
		itsUserMgmtServiceClient = WebServiceClientCache.getInstance().getTemplateUserManagementService(theServerURL);
		itsProviderServiceClient = WebServiceClientCache.getInstance().getProviderServiceClient(theServerURL);
    itsUserProfileServiceClient = WebServiceClientCache.getInstance().getUserProfileManagementService(theServerURL);
    itsConfigurationServiceClient = WebServiceClientCache.getInstance().getConfigurationService(theServerURL);
    itsServerURL = theServerURL;
		// The listener must exist before initializeGUI, which attaches it to the list.
		itsListListener = new InnerListSelectionListener();
		// Must run before initializeGUI, because it creates itsCategoriesList and sets its initial
		// selection.
		initializeModel(theSelectionIndex);
		initializeGUI(theWorklistName);
		setName("jDialog_SettingsDialog");
	}
	
	/**
	 * Shows the management dialog.
	 * 
	 * @param theServerURL - the service URL
	 * @param theOwner - the parent image viewer content pane
	 */
	public static void showDialog(String theServerURL, ImageViewerContentPane theOwner) {
	  // With no worklist name, the dialog opens on the first listed category.
	  showDialog(theServerURL, theOwner, null, false);
	}

  public static void showDialog(String theServerURL, ImageViewerContentPane theOwner, String theWorklistName, boolean isQueryWorklist) {
    // Set before the dialog and its children are created, so they are built under the Synth look
    // and feel.
    LookAndFeelManager.setSynthLookAndFeel();
    int theIndex = 0;
    // The index is a position in the privilege-filtered list, not a category key; with every
    // privilege granted, position 4 is Worklists and position 5 is Worklist Blocks.
    if (!StringUtils.isNullOrEmpty(theWorklistName)) {
      theIndex = 4; // worklist
      if (isQueryWorklist) {
        theIndex = 5; // worklist block
      }
    }
    ManagementDialog aMainDialog = new ManagementDialog(theServerURL, theOwner, theIndex, theWorklistName);
    aMainDialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    aMainDialog.pack();
    // Centres the dialog over the owner after pack has sized it from the preferred size set in
    // initializeGUI.
    aMainDialog.setLocationRelativeTo(theOwner);
    aMainDialog.setVisible(true);
  }
	
	
	/**
	 * Creates the model from the category string names.
	 */
	private void initializeModel(int theSelectionIndex) {
		 // Entries are added in a fixed display order, each only when PreferenceManager reports
		 // the matching privilege, so the list holds from zero to twelve entries.
		 DefaultListModel<String> listModel = new DefaultListModel<>();
		
		PreferenceManager pm = PreferenceManager.getInstance();
		// Templates appear for a user holding either the groups privilege or the site privilege.
		if(pm.hasPrivilege("mp.usersgroups.groups") ||
		    pm.hasPrivilege("mp.usersgroups.site")) {
			listModel.addElement(TEMPLATE);
		}

    if (pm.hasPrivilege("mp.usersgroups.site")) {
      listModel.addElement(SITE);
    }
	
		if(pm.hasPrivilege("mp.usersgroups.groups")) {
			listModel.addElement(GROUP);
		}
	
		if(pm.hasPrivilege("mp.usersgroups.users")) {
			listModel.addElement(USER);
		}
		
		if (pm.hasPrivilege("mp.configuration.defineworklists")) {
			listModel.addElement(WORKLIST);
		}
		
    // Worklist Blocks need both the worklist privilege and the block privilege, so they never
    // appear without Worklists.
    if (pm.hasPrivilege("mp.configuration.defineworklists") && pm.hasPrivilege("mp.configuration.defineworklist.block")) {
      listModel.addElement(WORKLIST_BLOCK);
    }

    if (pm.hasPrivilege("mp.configuration.practices")) {
      listModel.addElement(PRACTICE);
    }

    if (pm.hasPrivilege("mp.configuration.readingpoolmappings")) {
      listModel.addElement(SPECIALTY);
    }

    if (pm.hasPrivilege("mp.configuration.procedures")) {
      listModel.addElement(PROCEDURE);
    }

    // One privilege adds three entries, with the practice associations listed before the reader
    // associations.
    if (pm.hasPrivilege("mp.configuration.orderers")) {
      listModel.addElement(ORDERER);
      listModel.addElement(ORDERER_PRACTICE);
      listModel.addElement(ORDERER_READER);
    }
		
		itsCategoriesList = new JList<String>(listModel);
		// An index larger than the list size is skipped; when nothing ends up selected,
		// getSelectedValue later returns null and selectCategory shows no panel.
		if (itsCategoriesList.getModel().getSize()>= theSelectionIndex) {
		  itsCategoriesList.setSelectedIndex(theSelectionIndex);
		}
	}
	
	/**
	 * Creates the GUI.
	 * 
	 */
	private void initializeGUI(String theWorklistName) {
		setTitle(itsDialogTitle);
		
		// add listener for escape key
    JRootPane aRootPane = getRootPane();
    ActionMap anActionMap = aRootPane.getActionMap();
    // Removes any existing escape action, then binds Escape anywhere in the focused window to
    // closeDialog(ActionEvent), which checks for unsaved Groups or Sites changes.
    anActionMap.remove("escape");
    KeyStroke escape = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);
    Action escapeAction = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        closeDialog(e);
      }
    };
    aRootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(escape, "escape");
    aRootPane.getActionMap().put("escape", escapeAction);

		// This setting leaves disposal to the windowClosing listener below; a later
		// setDefaultCloseOperation call replaces it.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent we) {
        closeDialog(we);
      }
    });
		
		itsRightPanel = new JPanel(new BorderLayout());

		// Find panel based on selection	
		itsCategoriesList.addListSelectionListener(itsListListener);
		// Single-interval mode still allows a range of entries; getSelectedValue, which the
		// listener reads, returns the lowest selected entry.
		itsCategoriesList.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
		// HORIZONTAL_WRAP with a visible row count of -1 fills cells across and wraps to as many
		// rows as the available width requires; each cell is a fixed 180 by 30 pixels.
		itsCategoriesList.setLayoutOrientation(JList.HORIZONTAL_WRAP);
		itsCategoriesList.setVisibleRowCount(-1);
		itsCategoriesList.setFixedCellHeight(30);
		itsCategoriesList.setFixedCellWidth(180);
		itsCategoriesList.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		itsCategoriesList.setName("CategoriesList");

    // The initial selection was made in initializeModel before the listener was attached, so no
    // selection event fired; this call shows the first panel directly.
    selectCategory(itsCategoriesList.getSelectedValue());
				
        
		itsRightPanel.setAlignmentX(LEFT_ALIGNMENT);
		itsRightPanel.setBorder(BorderFactory.createEtchedBorder());
		itsMainPanel.add(itsRightPanel, BorderLayout.CENTER);
		Dimension theMonitorSize = MonitorConfigurationInfo.getLargestMonitorSize();
		// The preferred size is 80 percent of the largest monitor, multiplied before dividing so
		// integer division loses little: a 1920 by 1080 monitor gives 153600 / 100 = 1536 by 864.
		int panelWidth = 80*theMonitorSize.width/100;
		int panelHeight = 80*theMonitorSize.height/100;
		itsMainPanel.setPreferredSize(new Dimension(panelWidth, panelHeight));
		itsMainPanel.setName("panel_SettingsDialog");

		JScrollPane lScrollPane = new JScrollPane(itsCategoriesList);
		lScrollPane.setBorder(BorderFactory.createEtchedBorder());
		itsMainPanel.add(lScrollPane, BorderLayout.WEST);		
		add(itsMainPanel);
		// The same variables are reused for the minimum size of 60 percent wide by 30 percent
		// high; on 1920 by 1080 that is 1152 by 324.
		panelWidth = 60*theMonitorSize.width/100;
		panelHeight = 30*theMonitorSize.height/100;
		
		setMinimumSize(new Dimension(panelWidth, panelHeight));
		setResizable(true);
	}
	
	/**
	 * Creates and show the panel related to the specified category
	 * 
	 * @param category - the category to create the panel for
	 */
	private void selectCategory(final String category) {
        // Null comes from an empty selection; returning here also keeps the switch below from
        // throwing NullPointerException, which a switch on a null String does.
        if (category == null) {
          return;
        }
        // The indicator is created over the main panel now and disposed at the end of the deferred
        // task, after the new panel has been added.
        SpinningProgressIndicator aSpinningProgressIndicator = new SpinningProgressIndicator(itsMainPanel);

	    // The panel is built in a later event-dispatch task so the current event finishes first;
	    // itsActiveSelection keeps the old category until that task runs.
	    SwingUtilities.invokeLater(new Runnable() {

        @Override
        public void run() {
          // Only one category panel is shown at a time, so the previous one is detached before the
          // new one is added.
          itsRightPanel.removeAll();

          JPanel itsJPanel = null;

          switch (category) {
          case TEMPLATE:
            // Templates and the other uncached categories get a new panel on every visit, so
            // whatever state they held is rebuilt.
            itsJPanel = new TemplatePanel(itsUserMgmtServiceClient, itsProviderServiceClient, itsOwner);
            itsJPanel.setName("jPanel_TemplateManagement");
            break;
          case SITE:
            // The Sites and Groups panels are kept in fields so the listener and closeDialog can
            // ask them about changed default values; an existing instance is reused rather than
            // rebuilt.
            if (itsSitePanel != null) {
              itsJPanel = itsSitePanel;
            } else {
              itsSitePanel = new SitePanel(itsUserMgmtServiceClient, itsOwner);
              itsJPanel = itsSitePanel;
            }
            itsJPanel.setName("jPanel_SiteManagement");
            break;
          case GROUP:
            if (itsGroupPanel != null) {
              itsJPanel = itsGroupPanel;
            } else {
              itsGroupPanel = new GroupPanel(itsUserMgmtServiceClient, itsProviderServiceClient, itsOwner);
              itsJPanel = itsGroupPanel;
            }
            itsJPanel.setName("jPanel_GroupManagement");
            break;
          case USER:
            itsJPanel = new UserPanel(itsUserProfileServiceClient, itsUserMgmtServiceClient, itsProviderServiceClient, itsOwner);
            itsJPanel.setName("jPanel_UserManagement");
            break;
          case WORKLIST:
            itsJPanel = new WorklistManagementPanel(itsOwner, itsServerURL);
            itsJPanel.setName("jPanel_WorklistManagement");
            break;
          case WORKLIST_BLOCK:
            itsJPanel = new WorklistBlockManagementPanel(itsOwner, itsServerURL);
            itsJPanel.setName("jPanel_WorklistBlockManagement");
            break;
          case PRACTICE:
            itsJPanel = new PracticePanel(itsOwner, itsUserProfileServiceClient);
            itsJPanel.setName("jPanel_PracticeManagement");
            break;
          case SPECIALTY:
            itsJPanel = new SpecialtyPanel(itsOwner, itsUserProfileServiceClient);
            itsJPanel.setName("jPanel_SpecialtyManagement");
            break;
          case PROCEDURE:
            itsJPanel = new ProcedurePanel(itsOwner, itsUserProfileServiceClient, itsConfigurationServiceClient);
            itsJPanel.setName("jPanel_ProcedureManagement");
            break;
          case ORDERER:
            itsJPanel = new OrdererPanel(itsOwner, itsUserProfileServiceClient, itsProviderServiceClient, ManagementDialog.this);
            itsJPanel.setName("jPanel_OrdererManagement");
            break;
          case ORDERER_READER:
            itsJPanel = new OrdererReaderPanel(itsOwner, itsUserProfileServiceClient);
            itsJPanel.setName("jPanel_OrdererReaderManagement");
            break;
          case ORDERER_PRACTICE:
            itsJPanel = new OrdererPracticePanel(itsOwner, itsUserProfileServiceClient);
            itsJPanel.setName("jPanel_OrdererPracticeManagement");
            break;
          default:
            break;
          }
          itsRightPanel.add(itsJPanel);
          
          // Recorded only after the new panel is in place; the listener compares the next
          // selection with this value to decide whether a discard prompt is needed.
          itsActiveSelection = category;

          // revalidate lays out the replaced child and repaint redraws it, because removeAll and
          // add alone don't refresh a panel that is already on screen.
          itsMainPanel.revalidate();
          itsMainPanel.repaint();
          aSpinningProgressIndicator.dispose();
        }
      });
	}
	
	 /*
	// ///////////////////////////////////////
	// PRIVATE INNER CLASS
	// ///////////////////////////////////////
	 */
	private class InnerListSelectionListener implements ListSelectionListener {
		
		/* (non-Javadoc)
		 * @see javax.swing.event.ListSelectionListener#valueChanged(javax.swing.event.ListSelectionEvent)
		 */
		@Override
		public void valueChanged(ListSelectionEvent theEvent) {
			try {
			  if (theEvent.getValueIsAdjusting()) { // ignore intermediate events
                  return;
              }

			  // Set on each path that accepts the new category; it stays false when the user
			  // refuses to discard or the selection has not moved.
			  Boolean itsCategoryChanged = false;
			  
			  // The source is the categories list, the only component this listener is added to
			  // here.
			  String selectedCategory = (String)((JList)theEvent.getSource()).getSelectedValue();
			  // handle the group dialog.
			  if (GROUP.equals(itsActiveSelection)) {
			    // selected category does not change...
			    if (GROUP.equals(selectedCategory)) {
			      return; 
			    }

			    // With unsaved group defaults the user must confirm; the look and feel is set
			    // again before the option pane is created.
			    if (itsGroupPanel != null && itsGroupPanel.isDefaultValuesChange()) {
			      LookAndFeelManager.setSynthLookAndFeel();
			      if (JOptionPane.showConfirmDialog(null,
			          ManagementDialog.GROUP_WARNING_DIALOGUE, ManagementDialog.MERGE_PACS_WORKSTATION,
			          JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) {
			        // Dropping the cached panel discards its edits, and returning to Groups later
			        // builds a fresh GroupPanel.
			        itsGroupPanel = null;
			        itsCategoryChanged = true;
			      } else {
			        // Reselecting Groups fires another selection event, which sees Groups as both
			        // active and selected and returns at the same-category check, so the panel is
			        // not rebuilt.
			        itsCategoriesList.setSelectedValue(GROUP, true);
			      }

			    } else {
              // Nothing is unsaved, so the cached panel is released without asking.
              itsGroupPanel = null;
              itsCategoryChanged = true;
			    }
        } else if (SITE.equals(itsActiveSelection)) {
          // selected category does not change...
          if (SITE.equals(selectedCategory)) {
            return; 
          }

          // Same handling as the Groups branch, applied to the Sites panel with its own warning
          // text.
          if (itsSitePanel != null && itsSitePanel.isDefaultValuesChange()) {
            LookAndFeelManager.setSynthLookAndFeel();
            if (JOptionPane.showConfirmDialog(null,
                ManagementDialog.SITE_WARNING_DIALOGUE, ManagementDialog.MERGE_PACS_WORKSTATION,
                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) {
              itsSitePanel = null;
              itsCategoryChanged = true;
            } else {
              itsCategoriesList.setSelectedValue(SITE, true);
            }

          } else {
            itsSitePanel = null;
            itsCategoryChanged = true;
          }
			  } else {
          // Leaving any other category needs no check.
          itsCategoryChanged = true;
			  }
			  // For example, moving from Users to Sites takes the final branch, sets the flag, and
			  // selectCategory builds or reuses the SitePanel.
			  if (itsCategoryChanged) {
          selectCategory(selectedCategory);
      }
			} catch (Exception ex) {
				// Errors raised in this handler are logged and printed rather than passed to
				// Swing; failures inside the deferred task in selectCategory happen later and are
				// not caught here.
				logger.error("Failed to create management dialog.", ex);
				ex.printStackTrace();
			}
		}
	}
    
    /**
     * Runs on windowClosing. The group panel is checked first and the site panel only when no
     * group panel is cached; this method disposes the dialog only when the user confirms
     * discarding changed defaults.
     */
    private void closeDialog(WindowEvent we) {
      if (itsGroupPanel != null) {
        if (itsGroupPanel.isDefaultValuesChange()) {
          LookAndFeelManager.setSynthLookAndFeel();
          if (JOptionPane.showConfirmDialog(null, ManagementDialog.GROUP_WARNING_DIALOGUE,
						ManagementDialog.MERGE_PACS_WORKSTATION, JOptionPane.YES_NO_OPTION,
						JOptionPane.WARNING_MESSAGE) ==  JOptionPane.YES_OPTION) {
                    dispose();
                } else {
                    // Answering No leaves the dialog open; notifyAll wakes any thread waiting on
                    // this event object and must hold the event's monitor, or it throws
                    // IllegalMonitorStateException.
                    synchronized (we) {
                        we.notifyAll();
                    }
                }
			  }
        } else if (itsSitePanel != null) {
          // Reached only when no group panel is cached; it repeats the group check for the site
          // panel.
          if (itsSitePanel.isDefaultValuesChange()) {
            LookAndFeelManager.setSynthLookAndFeel();
            if (JOptionPane.showConfirmDialog(null, ManagementDialog.SITE_WARNING_DIALOGUE,
                ManagementDialog.MERGE_PACS_WORKSTATION, JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) {
              dispose();
            } else {
              synchronized (we) {
                we.notifyAll();
              }
            }
          }

        }
  }


  /**
   * Runs on Escape. It also disposes when the cached panel has no changes or when neither panel is
   * cached, so Escape closes at once outside Groups and Sites.
   */
  private void closeDialog(ActionEvent e) {
    if (itsGroupPanel != null) {
      if (itsGroupPanel.isDefaultValuesChange()) {
        LookAndFeelManager.setSynthLookAndFeel();
        if (JOptionPane.showConfirmDialog(null, ManagementDialog.GROUP_WARNING_DIALOGUE,
            ManagementDialog.MERGE_PACS_WORKSTATION, JOptionPane.YES_NO_OPTION,
            JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) {
          // Answering No keeps the dialog open with its unsaved edits.
          dispose();
        }
      } else {
        dispose();
      }
    } else if (itsSitePanel != null) {
      if (itsSitePanel.isDefaultValuesChange()) {
        LookAndFeelManager.setSynthLookAndFeel();
        if (JOptionPane.showConfirmDialog(null, ManagementDialog.SITE_WARNING_DIALOGUE,
            ManagementDialog.MERGE_PACS_WORKSTATION, JOptionPane.YES_NO_OPTION,
            JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) {
          dispose();
        }
      } else {
        dispose();
      }

    } else {
      dispose();
    }
}

}
