package com.torvodor.viewer.synth.ui.rulesengine;

import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.progressindicator.SpinningProgressIndicator;
import com.zennerel.rulesengine.ClientSideRuleContext;
import com.zennerel.rulesengine.InMemoryRuleContext;
import com.zennerel.rulesengine.Rule;
import com.zennerel.rulesengine.RuleImportExport;
import com.zennerel.rulesengine.RuleInfo;
import com.zennerel.rulesengine.RulesEngineServiceWrapper;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * A Dialog for importing rules from a Rules Export File.
 *
 */

public class RuleImportDialog extends SynthDialog {

  private static final long serialVersionUID = -1749843760909433L;

  /** Logging */
  private static final Logger itsLogger = Logger.getLogger(RuleImportDialog.class);

  /** The main panel */
  private RuleImportPanel itsRuleImportPanel;

  /** The close Button */
  private JButton itsCloseButton;


  /**
   * Constructor
   *
   * @param theOwner    - owner of the dialog
   * @param theListener - listener for import complete events
   */
  private RuleImportDialog(Window theOwner, ImportStatusListener theListener, String theServerUrl) {
    super(theOwner, "Select Rules for Importing", true, false);
    initGUI(theListener, theServerUrl);
  }


  /**
   * Creates and displays this Dialog.
   *
   * @param theOwner     - owner of the dialog, used for positioning
   * @param theRulesFile - the Rules file to import from
   * @param theListener  - called when import operation is complete
   */
  public static void showDialog(Window theOwner, File theRulesFile,
                                ImportStatusListener theListener, String theServerURL) {

    // With no file, nothing is shown and the listener is never called.
    if (theRulesFile == null) {
      itsLogger.warn("RuleImportDialog.showDialog invoked with null File parameter.");
      return;
    }

    // Set the Synth look and feel.
    LookAndFeelManager.setSynthLookAndFeel();

    // Create and display the dialog
    RuleImportDialog aDialog = new RuleImportDialog(theOwner,
      theListener, theServerURL);
    // Loading runs on a background worker, so it starts before the dialog is shown.
    aDialog.loadRules(theRulesFile);
    aDialog.setLocationRelativeTo(theOwner);
    Point aLocation = aDialog.getLocation();
    // Offsets the dialog 25 pixels right and down from its position centred over the owner.
    aLocation.x += 25;
    aLocation.y += 25;
    aDialog.setLocation(aLocation);
    // The dialog is modal, so this call blocks until it is disposed.
    aDialog.setVisible(true);
  }


  /**
   * Helper method which shows a Dialog box that allows a user to choose a Rules file to
   * import from.
   *
   * @param theParent - parent containing this Dialog
   * @return A File, or null if user cancelled the operation
   */
  public static File promptForRulesFile(Component theParent) {

    File aSelectedFile = null;

    // Set the Synth look and feel.
    LookAndFeelManager.setSynthLookAndFeel();

    // Display a prompt dialog
    JFileChooser aFileChooser = new JFileChooser();
    aFileChooser.setDialogTitle("Select File for Importing");
    aFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    aFileChooser.setMultiSelectionEnabled(false);
    aFileChooser.setFileFilter(new FileFilter() {
      @Override
      public boolean accept(File aFile) {
        // Directories are accepted so the user can navigate into them. The extension test is
        // case-sensitive, so a name ending in ".RULES" is hidden.
        return aFile.isDirectory() || aFile.getName().endsWith(".rules");
      }

      @Override
      public String getDescription() {
        return "*.rules";
      }
    }
    );
    // Any result other than APPROVE_OPTION, including cancel or an error, leaves the result null.
    int aFileChooserDlgResult = aFileChooser.showOpenDialog(theParent);
    if (aFileChooserDlgResult == JFileChooser.APPROVE_OPTION) {
      aSelectedFile = aFileChooser.getSelectedFile();
    }
    return aSelectedFile;
  }


  /**
   * Creates and lays out the GUI components.
   */
  private void initGUI(ImportStatusListener theListener, String theServerUrl) {

    setResizable(false);
    setModal(true);

    // Create a rule import panel which contains everything but the buttons.
    itsRuleImportPanel = new RuleImportPanel(theListener, theServerUrl);
    itsRuleImportPanel.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));

    // Create the Close button
    Dimension aButtonSize = new Dimension(90, 25);

    itsCloseButton = new JButton("Close");
    itsCloseButton.setPreferredSize(aButtonSize);
    itsCloseButton.setMinimumSize(aButtonSize);
    itsCloseButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        dispose();
      }
    }
    );

    // Lay out components in the content pane
    Container aContentPane = getContentPane();
    aContentPane.setLayout(new GridBagLayout());

    // Weight y of 1.0 against 0.01 for the button row gives nearly all extra height to the import
    // panel.
    GridBagConstraints c = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
      GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(15, 15, 0, 15), 0, 0);

    aContentPane.add(itsRuleImportPanel, c);

    c = new GridBagConstraints(0, 1, 1, 1, 1.0, 0.01, GridBagConstraints.EAST,
      GridBagConstraints.NONE, new Insets(10, 0, 10, 30), 0, 0);

    aContentPane.add(itsCloseButton, c);

    setName("ImportRulesDialog");
    setSize(660, 535);
  }


  /**
   * Loads the specified Rules file
   *
   * @param theRulesFile - file to load rules from
   */
  private void loadRules(File theRulesFile) {
    itsRuleImportPanel.loadRules(theRulesFile);
  }


  /**
   * Callback for notification when an import operation is complete.
   */
  public interface ImportStatusListener {
    /**
     * Receives the total from the first pass plus any overwrites the user confirmed.
     */
    void onImportComplete(int theNumRulesImported);
  }


  /**
   * Inner class which implements a reusable Panel that contains a list of Rules for Importing,
   * and a set of Buttons to action them.
   */
  private static class RuleImportPanel extends JPanel {

    private static final long serialVersionUID = 5776587598260019L;

    /**
     * Logging
     */
    private static final Logger itsLogger = Logger.getLogger(RuleImportPanel.class);

    /**
     * The server URL used for rule operations
     */
    private final String itsServerURL;

    /**
     * The number of Rules imported
     */
    private int itsNumRulesImported;

    /**
     * Callback for notifying when rules are imported
     */
    private ImportStatusListener itsListener;

    /**
     * The label containing the currently loaded file name
     */
    private JLabel itsFileNameLabel;

    /**
     * The scrollable list of Rules to load from file
     */
    private JList<RuleInfo>  itsJList;

    /**
     * A complete list of the rules imported from the loaded file
     */
    private List<RuleInfo> itsRuleList;

    /**
     * Button for selecting all list items
     */
    private JButton itsSelectAllButton;

    /**
     * Button for deselecting all list items
     */
    private JButton itsSelectNoneButton;

    /**
     * Button for importing the selected item
     */
    private JButton itsImportButton;

    /**
     * Button for choosing a new file for importing
     */
    private JButton itsChooseFileButton;

    /**
     * Check box for importing also referenced rules
     */
    private JCheckBox itsImportDependenciesCheckBox;


    /**
     * Constructor.
     *
     * @param theListener - callback for notifying when rules are imported
     */
    public RuleImportPanel(ImportStatusListener theListener, String theServerURL) {

      itsListener = theListener; 
      itsServerURL = theServerURL;
      itsNumRulesImported = 0;
      itsRuleList = new ArrayList<RuleInfo>();
      initGUI();
    }


    /**
     * Lay out GUI components.
     */
    private void initGUI() {

      itsFileNameLabel = new JLabel("");
      createJList();
      createActionButtons();

      // Lay out components in the content pane
      setLayout(new GridBagLayout());

      GridBagConstraints c = new GridBagConstraints(0, 0, 1, 1, 1.0, 0.01, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(12, 20, 0, 0), 0, 0);

      add(itsFileNameLabel, c);

      // The scroll pane spans rows 1 to 5, beside the whole column of buttons.
      c = new GridBagConstraints(0, 1, 1, 5, 1.0, 1.0, GridBagConstraints.WEST,
        GridBagConstraints.BOTH, new Insets(12, 20, 0, 0), 0, 0);

      JScrollPane aScrollPane = new JScrollPane();
      aScrollPane.getViewport().add(itsJList);
      aScrollPane.setBorder(BorderFactory.createLoweredBevelBorder());
      add(aScrollPane, c);

      c = new GridBagConstraints(1, 1, 1, 1, 0.01, 0.01, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(12, 10, 0, 10), 0, 0);

      add(itsSelectAllButton, c);

      c = new GridBagConstraints(1, 2, 1, 1, 0.01, 0.01, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(10, 10, 0, 10), 0, 0);

      add(itsSelectNoneButton, c);

      c = new GridBagConstraints(1, 3, 1, 1, 0.01, 0.01, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(10, 10, 0, 10), 0, 0);

      add(itsImportButton, c);

      // This glue row takes the extra vertical space, pushing "Choose file" to the bottom of the
      // button column.
      c = new GridBagConstraints(1, 4, 1, 1, 0.01, 1.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(10, 10, 0, 10), 0, 0);

      add(Box.createVerticalGlue(), c);

      c = new GridBagConstraints(1, 5, 1, 1, 0.01, 0.01, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(80, 10, 0, 10), 0, 0);

      add(itsChooseFileButton, c);

      // Spans both columns below the list.
      c = new GridBagConstraints(0, 6, 2, 1, 0.01, 0.01, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(10, 20, 10, 10), 0, 0);

      add(itsImportDependenciesCheckBox, c);
    }


    /**
     * Create the action Buttons
     */
    private void createActionButtons() {

      // Select All Button
      Dimension aSize = new Dimension(90, 30);
      itsSelectAllButton = new JButton();
      itsSelectAllButton.setText("Select All");
      itsSelectAllButton.setPreferredSize(aSize);
      itsSelectAllButton.setMinimumSize(aSize);
      itsSelectAllButton.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent evt) {
          onSelectAll();
        }
      });

      // Select None Button
      itsSelectNoneButton = new JButton();
      itsSelectNoneButton.setText("Select None");
      itsSelectNoneButton.setPreferredSize(aSize);
      itsSelectNoneButton.setMinimumSize(aSize);
      itsSelectNoneButton.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent evt) {
          onSelectNone();
        }
      });

      // Import Selected Button
      Dimension aLargeSize = new Dimension(90, 60);
      itsImportButton = new JButton();
      itsImportButton.setText("<html><center>Import</center><center>Selected</center><center>Rules</center></html>");
      itsImportButton.setPreferredSize(aLargeSize);
      itsImportButton.setMinimumSize(aLargeSize);
      // Disabled until a list selection enables it.
      itsImportButton.setEnabled(false);
      itsImportButton.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent evt) {
          onImport();
        }
      });

      // Choose File button
      itsChooseFileButton = new JButton();
      itsChooseFileButton.setText("Choose file ...");
      itsChooseFileButton.setPreferredSize(aSize);
      itsChooseFileButton.setMinimumSize(aSize);
      itsChooseFileButton.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent evt) {
          onChooseFile();
        }
      });

      // Import dependencies check box
      itsImportDependenciesCheckBox = new JCheckBox("Also Import referenced rules.");
      // Referenced rules are included by default.
      itsImportDependenciesCheckBox.setSelected(true);
    }


    /**
     * Creates the scrollable List control that will contain items for selection.
     */
    private void createJList() {

      // Create an initially empty JList.
      DefaultListModel<RuleInfo> aListModel = new DefaultListModel<>();
      itsJList = new JList<>(aListModel);
      itsJList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
      itsJList.setCellRenderer(new RuleInfoCellRenderer());

      itsJList.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
        @Override
        public void valueChanged(ListSelectionEvent e) {
          onListSelectionChange();
        }
      });
    }


    /**
     * Callback when list selection has changed
     */
    private void onListSelectionChange() {
      // getSelectedValue() returns null when nothing is selected, so Import is enabled exactly
      // when at least one row is selected.
      itsImportButton.setEnabled(itsJList.getSelectedValue() != null);
    }


    /**
     * Loads the specified RulesFile and makes rules available for importing.
     *
     * @param theRulesFile - the file to load from
     */
    private void loadRules(final File theRulesFile) {

      final SpinningProgressIndicator aProgressIndicator = new SpinningProgressIndicator(this);
      new SwingWorker<List<RuleInfo>, Void>() {

        @Override
        public List<RuleInfo> doInBackground()
          throws Exception {

          // Runs off the event thread. Any exception reaches done() through get().
          return RuleImportExport.readRulesFile(theRulesFile);
        }


        @Override
        public void done() {

          aProgressIndicator.dispose();
          // If the dialog is no longer showing when loading finishes, the list is left as it is
          // and no error is reported.
          if (!isShowing()) {
            return;
          }
          itsRuleList = null;
          try {
            itsRuleList = get();
          }
          catch (Exception ex) {

            // Sets the Synth look and feel before the message box is created, as the other dialog
            // entry points do.
            LookAndFeelManager.setSynthLookAndFeel();
            // SwingWorker.get() wraps exceptions from doInBackground in an ExecutionException, so
            // the cause is checked as well as the exception itself.
            if (ex instanceof RuleImportExport.BadRulesFileException ||
              ex.getCause() instanceof RuleImportExport.BadRulesFileException) {

              String aMessage = "The selected file is not a valid Rules file.";
              JOptionPane.showMessageDialog(RuleImportPanel.this, aMessage,
                "Invalid Rules File", JOptionPane.INFORMATION_MESSAGE);
            }
            else {
              // Some problem reading the file
              RulesEngineServiceWrapper.showDatabaseErrorDialog(RuleImportPanel.this);
            }
            // On any load failure the list model is not touched, so entries from an earlier file
            // stay in the list.
            return;
          }

          // Update the file name label
          itsFileNameLabel.setText("File : " + theRulesFile.getName());

          // Populate the list for selecting from.
          @SuppressWarnings("unchecked")
          DefaultListModel<RuleInfo> aListModel = (DefaultListModel<RuleInfo>) itsJList.getModel();
          // Clears old entries first, so choosing a new file replaces the list instead of
          // appending to it.
          aListModel.removeAllElements();
          if (itsRuleList != null) {
            for (RuleInfo aRuleInfo : itsRuleList) {
              aListModel.addElement(aRuleInfo);
            }
          }
        }
      }.execute();
    }


    /**
     * Callback from "Select All" Button
     */
    private void onSelectAll() {

      int aStart = 0;
      int anEnd = itsJList.getModel().getSize() - 1;
      // With an empty list anEnd is -1, and the selection call is skipped.
      if (anEnd >= aStart) {
        itsJList.setSelectionInterval(aStart, anEnd);
      }
      // Called directly so the Import button state is refreshed even when the selection did not
      // change and no event fired.
      onListSelectionChange();
    }


    /**
     * Callback from "Select None" Button
     */
    private void onSelectNone() {

      itsJList.clearSelection();
      onListSelectionChange();
    }


    /**
     * Callback from "Import" Button
     */
    private void onImport() {

      // Passes the whole file's rule list as well, so dependency resolution can reach unselected
      // rules.
      doImport(itsJList.getSelectedValuesList(), itsRuleList);
    }


    /**
     * Callback from "Choose File" Button
     */
    private void onChooseFile() {

      // Bring up a file chooser and then load the rules.
      File aSelectedFile = promptForRulesFile(this);
      if (aSelectedFile == null) {
        // User cancelled the operation
        return;
      }
      loadRules(aSelectedFile);
    }


    /**
     * Perform the Rules import operation..
     * Rules are imported on a background thread.
     *
     * @param theSelectedRules - the selected rules for importing
     * @param theAllRules      - all the rules in the loaded file
     */
    private void doImport(List<RuleInfo> theSelectedRules, List<RuleInfo> theAllRules) {

      // Reset number imported.
      itsNumRulesImported = 0;

      // Add any required Rules to import dependencies
      if (itsImportDependenciesCheckBox.isSelected()) {
        // Dependencies are looked up among every rule in the loaded file, not only the selected
        // ones. Referenced rules are added even if the user did not select them.
        theSelectedRules = RuleImportExport.addDependencies(theSelectedRules,
          new InMemoryRuleContext(theAllRules));
      }
      // A final copy is needed because theSelectedRules may be reassigned above and the anonymous
      // worker can only capture final locals.
      final List<RuleInfo> aRulesToImport = theSelectedRules;

      // Do the import of Rules from the file
      final SpinningProgressIndicator aProgressIndicator = new SpinningProgressIndicator(this);
      new SwingWorker<List<List<RuleInfo>>, Void>() {

        @Override
        public List<List<RuleInfo>> doInBackground()
          throws Exception {

          // Passes false here, while importUnconditionally passes true. Existing rules come back
          // as conflicts in index 1 and are only overwritten after the user answers.
          return RuleImportExport.importRules(aRulesToImport, false, new ClientSideRuleContext(itsServerURL));
        }


        @Override
        public void done() {

          aProgressIndicator.dispose();
          // If the dialog was closed while the worker ran, nothing more is shown and the listener
          // is not called. The progress indicator is still disposed first.
          if (!isShowing()) {
            return;
          }

          List<List<RuleInfo>> aImportResults = null;
          try {
            aImportResults = get();
          }
          catch (Exception ex) {

            // Some problem importing the file
            RulesEngineServiceWrapper.showDatabaseErrorDialog(RuleImportPanel.this);
            return;
          }

          // Obtain information about which Rules have been updated and which already existed.
          List<RuleInfo> aImportedRules = aImportResults.get(0);
          List<RuleInfo> aConflicts = aImportResults.get(1);
          // Starts the running total with the rules imported without conflict. "Yes" answers and
          // importUnconditionally add to it.
          itsNumRulesImported = aImportedRules.size();

          // If there are conflicts then process them one by one and prompt user about what to do.
          if (aConflicts != null && !aConflicts.isEmpty()) {

            // Starts at -1 because it is incremented at the top of each pass, giving 0 for the
            // first conflict.
            int anIndex = -1;
            OUTER:
            for (RuleInfo anEntry : aConflicts) {
              anIndex++;

              String aRuleName = anEntry.getName();
              Rule.Type aRuleType = anEntry.getType();

              Object[] aOptions = {"Yes", "No", "Yes To All", "No To All"};

              // Same capitalisation as the list renderer. It assumes getType() is non-null for
              // every conflict.
              String aTypeString = StringUtils.capitalise(aRuleType.name().toLowerCase());
              String aMessage = "\n"
                + "A " + aTypeString + " Rule named "
                + '"' + aRuleName + '"'
                + " already exists.  "
                + "\nDo you want to overwrite it?\n "
                ;
              int aDialogResponse = JOptionPane.showOptionDialog(
                RuleImportPanel.this,
                aMessage,
                "Confirm Import",
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null,
                aOptions,
                aOptions[2]
              );
              SWITCH:
              switch (aDialogResponse) {

              case 0 /* Yes */:
                // The count rises only when the update reports success. A failed overwrite shows
                // the error dialog and the loop continues with the next conflict.
                if (RulesEngineServiceWrapper.updateRule(aRuleName, null,
                  anEntry.getConditionXml(), aRuleType, itsServerURL)) {
                  itsNumRulesImported++;
                }
                else {
                  RulesEngineServiceWrapper.showDatabaseErrorDialog(RuleImportPanel.this);
                }
                break SWITCH;

              case 1 /* No */:
                break SWITCH;

              case 2 /* Yes To All */:
                // Import the rest unconditionally; completion is reported from there.
                importUnconditionally(aConflicts.subList(anIndex, aConflicts.size()));
                // Returns without calling onImportComplete here; importUnconditionally reports
                // completion after its own worker finishes, so the message appears only once.
                return;

              case 3 /* No To All */:
                // Skips all remaining conflicts, but still reaches onImportComplete below with the
                // count gathered so far.
                break OUTER;

              // Closing the option dialog returns JOptionPane.CLOSED_OPTION (-1). It lands here,
              // is logged, and the loop moves on to the next conflict, so it acts like "No".
              default:
                itsLogger.warn("Unknown return code from Rule overwrite dialog: " + aDialogResponse);
              }
            } // end of for(RuleInfo anEntry : aConflicts)
            onImportComplete();
          } // end of if(aConflicts...
          else {
            onImportComplete();
          }
        }
      }.execute();
    }


    /**
     * Import the specified list of Rules unconditionally.
     *
     * @param theRulesToImport - the list of rules to import
     */
    private void importUnconditionally(final List<RuleInfo> theRulesToImport) {
      // Do the import of Rules from the file
      final SpinningProgressIndicator aProgressIndicator = new SpinningProgressIndicator(this);
      new SwingWorker<List<List<RuleInfo>>, Void>() {

        @Override
        public List<List<RuleInfo>> doInBackground()
          throws Exception {

          return RuleImportExport.importRules(theRulesToImport, true, new ClientSideRuleContext(itsServerURL));
        }


        @Override
        public void done() {

          aProgressIndicator.dispose();
          if (!isShowing()) {
            return;
          }

          List<List<RuleInfo>> aImportResults = null;
          try {
            aImportResults = get();
          }
          catch (Exception ex) {

            // Some problem importing the file
            RulesEngineServiceWrapper.showDatabaseErrorDialog(RuleImportPanel.this);
            return;
          }

          // Obtain information about which Rules have been updated and note that the rest already existed.
          List<RuleInfo> aImportedRules = aImportResults.get(0);
          // Adds to the total rather than replacing it, so rules from the first pass and earlier
          // "Yes" answers stay counted.
          itsNumRulesImported = itsNumRulesImported + aImportedRules.size();
          onImportComplete();
        }
      }.execute();
    }


    /**
     * Callback when import is complete
     */
    private void onImportComplete() {

      // Picks singular wording only for exactly 1. Zero gives "0 Rules were imported."
      String aMessage = itsNumRulesImported == 1 ?
        "1 Rule was imported."
        : "" + itsNumRulesImported + " Rules were imported.";

      JOptionPane.showMessageDialog(this, aMessage,
        "Import complete", JOptionPane.INFORMATION_MESSAGE);

      if (itsListener != null) {
        // Listener exceptions are logged and swallowed so they do not propagate out of this
        // completion path.
        try {
          itsListener.onImportComplete(itsNumRulesImported);
        }
        catch (Exception ex) {
          itsLogger.error("Exception from listener: ", ex);
        }
      }
    }


    // ========================================
    // Inner Class RuleInfoCellRenderer
    // ========================================

    /**
     * Inner class the performs Cell rendering for JList entries.
     */
    private static class RuleInfoCellRenderer extends JLabel
      implements ListCellRenderer<RuleInfo> {

      private static final long serialVersionUID = 3554875587506L;

      // This is the only method defined by ListCellRenderer.  We just
      // reconfigure the Jlabel each time we're called.
      @Override
	public Component getListCellRendererComponent(JList<? extends RuleInfo> theList,
                                                    RuleInfo theRuleInfo, int theIndex, boolean theCellIsSelected,
                                                    boolean theCellHasFocus) {

        // One label instance is reused for every cell, so colours, text and font must be reset on
        // each call or values leak from the previous cell.
        setBackground(theCellIsSelected ? theList.getSelectionBackground() : theList.getBackground());
        setForeground(theCellIsSelected ? theList.getSelectionForeground() : theList.getForeground());

        String aText = "";
        // A null entry renders as empty text. A null type shows the name alone. Otherwise name()
        // is lower-cased and capitalised, so ABC_DEF becomes "Abc_def : " before the name.
        if (theRuleInfo != null) {
          if (theRuleInfo.getType() != null) {
            aText = StringUtils.capitalise(theRuleInfo.getType().name().toLowerCase()) + " : ";
          }
          aText = aText + theRuleInfo.getName();
        }
        setText(aText);
        setFont(theList.getFont());

        return this;
      }

      public RuleInfoCellRenderer() {
        // Must be opaque, or the selection background set in the renderer is not painted.
        setOpaque(true);
        setHorizontalAlignment(LEFT);
        setVerticalAlignment(CENTER);
      }
    }
  }
}
