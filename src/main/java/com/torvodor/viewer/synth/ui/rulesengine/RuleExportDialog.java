package com.torvodor.viewer.synth.ui.rulesengine;

import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.progressindicator.SpinningProgressIndicator;
import com.zennerel.rulesengine.ClientSideRuleContext;
import com.zennerel.rulesengine.Rule;
import com.zennerel.rulesengine.RuleContext;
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
import java.util.Collections;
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
 * A dialog used to export of a selection of rules from the Rules Engine/Database into a file.
 */
public class RuleExportDialog extends SynthDialog
{
   private static final long serialVersionUID = -17657764718992L;

   /** The panel containing the rules and the export button. */
   private RuleExportPanel itsRuleExportPanel;

   /** The button used to close the dialog. */
   private JButton itsCloseButton;

   /**
    * The entry point for this dialog.
    * This creates and displays the dialog (in a modal state).
    *
    * @param theOwner          The parent window.
    * @param theServerURL      The url of the Rules Engine web service to contact and use.
    */
   public static void showDialog(Window theOwner, String theServerURL)
   {
      // This is set before the dialog is built, so its components are created under the Synth look
      // and feel.
      LookAndFeelManager.setSynthLookAndFeel();
      final RuleExportDialog aDialog = new RuleExportDialog(theOwner, theServerURL);
      aDialog.setLocationRelativeTo(theOwner);
      // The dialog is first centred over the owner and then shifted 25 pixels right and 25 down.
      Point aLocation = aDialog.getLocation();
      aLocation.x += 25;
      aLocation.y += 25;
      aDialog.setLocation(aLocation);
      aDialog.setVisible(true);
   }

   /**
    * Private constructor or 'creator'.
    * This is private because clients use the static showDialog() method instead.
    *
    * @param theOwner         The parent window.
    * @param theServerUrl     The URL of the Rules Engine web service to contact and use.
    */
   private RuleExportDialog(Window theOwner, String theServerUrl)
   {
      super(theOwner, "Select Rules for Exporting", true, false);
      initGUI(theServerUrl);
   }

   /**
    * Creates, initializes, and arranges within the JDialog's content pane all of the
    * components to be depicted within this JDialog.
    *
    * @param theServerUrl The URL of the Rules Engine web service to contact and use.
    */
   private void initGUI(String theServerUrl)
   {
      setResizable(false);
      setModal(true);

      //----------------------------------------------
      // Let's first create and assemble each component
      //----------------------------------------------

      itsRuleExportPanel = new RuleExportPanel(theServerUrl);
      itsRuleExportPanel.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));

      final Dimension aButtonSize = new Dimension(90, 25);
      itsCloseButton = new JButton("Close");
      itsCloseButton.setPreferredSize(aButtonSize);
      itsCloseButton.setMinimumSize(aButtonSize);
      itsCloseButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent evt)
         {
            dispose();
         }
      });

      //----------------------------------------------
      // Let's now assemble our dialog
      //----------------------------------------------

      Container aContentPane = getContentPane();
      aContentPane.setLayout(new GridBagLayout());
      // A weighty of 1.0 here, against 0.01 for the Close row, gives almost all extra height to
      // the panel.
      GridBagConstraints c = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
         GridBagConstraints.WEST, GridBagConstraints.BOTH,
         new Insets(15, 15, 0, 15), 0, 0);
      aContentPane.add(itsRuleExportPanel, c);

      c = new GridBagConstraints(0, 1, 1, 1, 1.0, 0.01,
         GridBagConstraints.EAST, GridBagConstraints.NONE,
         new Insets(10, 0, 10, 30), 0, 0);
      aContentPane.add(itsCloseButton, c);

      setName("ExportRulesDialog");
      // The size is fixed because the dialog is not resizable.
      setSize(660, 535);
   }

   // ---------------------------------------------------------------------------------------------------------------------
   // ------------------------------------------------ RuleExportPanel Class ----------------------------------------------
   // ---------------------------------------------------------------------------------------------------------------------

   /**
    * The panel used to select and export the rules.
    */
   private static class RuleExportPanel extends JPanel
   {
      private static final long serialVersionUID = 5776587598260019L;
      private static final Logger itsLogger = Logger.getLogger(RuleExportPanel.class);
      /** The URL of the Rules Engine web service to contact and use. */
      private final String itsServerURL;

      /** The JList. */
      private JList<RuleInfo> itsJList;
      /** The Select All button. */
      private JButton itsSelectAllButton;
      /** The Clear Selection button. */
      private JButton itsSelectNoneButton;
      /** The Export button. */
      private JButton itsExportButton;
      /** If true, dependencies are included when exporting. */
      private JCheckBox itsExportDependenciesCheckBox;

      /**
       * The constructor.
       * @param theServerURL The url of the Rules Engine web service to contact and use.
       * Used to get the rules names.
       */
      public RuleExportPanel(String theServerURL)
      {
         itsServerURL = theServerURL;
         initGUI();
         // Loading must follow initGUI because the worker fills itsJList, which initGUI creates.
         loadRules();
      }

      /**
       * Creates, initializes, and arranges within the JPanel, all of the
       * components to be depicted within this JPanel.
       */
      private void initGUI()
      {
         //----------------------------------------------
         // Let's first create and assemble each component
         //----------------------------------------------

         // The list box with a border.
         createJList();
         // The various action buttons.
         createActionButtons();

         //----------------------------------------------
         // Let's now assemble our JPanel
         //----------------------------------------------
         setLayout(new GridBagLayout());
         // The scroll pane spans four rows, beside the three buttons and the glue.
         GridBagConstraints c = new GridBagConstraints(0, 0, 1, 4, 1.0, 1.0,
            GridBagConstraints.WEST, GridBagConstraints.BOTH,
            new Insets(10, 20, 0, 0), 0, 0);
         final JScrollPane aScrollPane = new JScrollPane();
         aScrollPane.getViewport().add(itsJList);
         aScrollPane.setBorder(BorderFactory.createLoweredBevelBorder());
         add(aScrollPane, c);

         c = new GridBagConstraints(1, 0, 1, 1, 0.01, 0.01,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(10, 10, 0, 10), 0, 0);
         add(itsSelectAllButton, c);

         c = new GridBagConstraints(1, 1, 1, 1, 0.01, 0.01,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(10, 10, 0, 10), 0, 0);
         add(itsSelectNoneButton, c);

         c = new GridBagConstraints(1, 2, 1, 1, 0.01, 0.01,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(10, 10, 0, 10), 0, 0);
         add(itsExportButton, c);

         // The glue row takes all extra vertical space, which keeps the three buttons packed at
         // the top.
         c = new GridBagConstraints(1, 3, 1, 1, 0.01, 1.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(10, 10, 0, 10), 0, 0);
         add(Box.createVerticalGlue(), c);

         // The checkbox spans both columns under the list.
         c = new GridBagConstraints(0, 4, 2, 1, 0.01, 0.01,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(10, 20, 10, 10), 0, 0);
         add(itsExportDependenciesCheckBox, c);
      }

      /**
       * Creates the action buttons.
       */
      private void createActionButtons()
      {
         // Some shared attributes.
         final Dimension aSize = new Dimension(90, 30);
         //-----------------

         itsSelectAllButton = new JButton();
         itsSelectAllButton.setText("Select All");
         itsSelectAllButton.setPreferredSize(aSize);
         itsSelectAllButton.setMinimumSize(aSize);
         itsSelectAllButton.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent evt)
            {
               onSelectAll();
            }
         });

         //-----------------

         itsSelectNoneButton = new JButton();
         itsSelectNoneButton.setText("Select None");
         itsSelectNoneButton.setPreferredSize(aSize);
         itsSelectNoneButton.setMinimumSize(aSize);
         itsSelectNoneButton.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent evt)
            {
               onSelectNone();
            }
         });

         //-----------------

         final Dimension aLargeSize = new Dimension(90, 60);
         itsExportButton = new JButton();
         itsExportButton.setText("<html><center>Export</center><center>Selected</center><center>Rules</center></html>");
         itsExportButton.setPreferredSize(aLargeSize);
         itsExportButton.setMinimumSize(aLargeSize);
         // Export starts disabled because nothing is selected yet; onListSelectionChange enables
         // it.
         itsExportButton.setEnabled(false);
         itsExportButton.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent evt)
            {
               // Passing null starts the chooser in the default directory.
               onExport(null);
            }
         });

         //-----------------

         itsExportDependenciesCheckBox = new JCheckBox("Also export referenced rules.");
         // Initially selected.
         itsExportDependenciesCheckBox.setSelected(true);
      }

      /**
       * Creates the JList.
       */
      private void createJList()
      {
         final DefaultListModel<RuleInfo> aListModel = new DefaultListModel<>();
         itsJList = new JList<>(aListModel);
         itsJList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
         itsJList.setCellRenderer(new RuleInfoCellRenderer());

         itsJList.getSelectionModel().addListSelectionListener(
            new ListSelectionListener()
            {
               public void valueChanged(ListSelectionEvent e)
               {
                  onListSelectionChange();
               }
            });
      }

      /**
       * Loads up the list box with the listing of rules from the database.
       */
      private void loadRules()
      {
         final SpinningProgressIndicator aProgressIndicator = new SpinningProgressIndicator(this);
         new SwingWorker<List<RuleInfo>, Void>()
         {
            public List<RuleInfo> doInBackground()
            {
               final List<RuleInfo> aRuleList = new ArrayList<>();
               // Rules are grouped by type in enum declaration order, and sorted by name only
               // within each type.
               for (Rule.Type aType : Rule.Type.values())
               {
                  final List<String> aRuleNameList = RulesEngineServiceWrapper.getRuleNames(aType, itsServerURL);
                  // This sorts in place, so the list returned by getRuleNames must be modifiable.
                  Collections.sort(aRuleNameList);
                  for (String aRuleName : aRuleNameList)
                  {
                     aRuleList.add(new RuleInfo(aRuleName, aType));
                  }
               }
               return aRuleList;
            }

            public void done()
            {
               // The indicator is closed first, whether loading succeeded or failed.
               aProgressIndicator.dispose();
               List<RuleInfo> aRuleList = null;
               Exception anException = null;
               try
               {
                  aRuleList = get();
               }
               catch (Exception ex)
               {
                  anException = ex;
               }

               // doInBackground never returns null, so a null list here means get() threw. The
               // error is logged and reported, and the list is still cleared below, leaving it
               // empty.
               if (aRuleList == null)
               {
                  itsLogger.error("Error in RuleExportDialog, while fetching rule names.", anException);
                  // There was an error.
                  RulesEngineServiceWrapper.showDatabaseErrorDialog(RuleExportPanel.this);
               }

               // done() runs on the event dispatch thread, so the model is changed here and not in
               // doInBackground. The cast holds because createJList installs a DefaultListModel.
               final DefaultListModel<RuleInfo> aListModel = (DefaultListModel<RuleInfo>)itsJList.getModel();
               aListModel.removeAllElements();
               if (aRuleList != null)
               {
                  for (RuleInfo aRuleInfo : aRuleList)
                  {
                     aListModel.addElement(aRuleInfo);
                  }
               }
            }
         }.execute();
      }

      /**
       * Called when the selected list item changes.
       */
      private void onListSelectionChange()
      {
         // Export is enabled exactly when at least one row is selected; getSelectedValue is null
         // only for an empty selection.
         itsExportButton.setEnabled(itsJList.getSelectedValue() != null);
      }

      /**
       * Selects all of the list items. 
       */      
      private  void onSelectAll()
      {
         int aStart = 0;
         // For an empty list anEnd is -1, and the guard skips setSelectionInterval.
         int anEnd = itsJList.getModel().getSize() - 1;

         if (anEnd >= aStart)
         {
            itsJList.setSelectionInterval(aStart, anEnd);
         }
         // The button state is refreshed even when the selection did not change and no selection
         // event fired.
         onListSelectionChange();
      }

      /**
       * Clears the list items which are selected.
       */
      private void onSelectNone()
      {
         itsJList.clearSelection();
         // The explicit call keeps the Export button in step, even if clearing an empty selection
         // fires no event.
         onListSelectionChange();
      }

      /**
       * Called when exporting the selected rules.
       *
       * @param theInitialDirectory The directory to for the file chooser to start in.
       *                            if this is null then the file chooser starts in the
       *                            default directory.
       */
      private void onExport(File theInitialDirectory)
      {
         final JFileChooser aFileChooser = new JFileChooser();
         // A null directory makes the chooser start in its default directory. A file rather than a
         // directory is passed when reopening after a refused overwrite.
         aFileChooser.setCurrentDirectory(theInitialDirectory);
         aFileChooser.setDialogTitle("Select file");
         // Directories can be selected as well as files. The suffix logic below then turns a
         // directory path into a file path.
         aFileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
         aFileChooser.setFileFilter(new FileFilter()
                                    {
                                       public boolean accept(File theFile)
                                       {
                                          // Directories must be accepted so the user can navigate.
                                          // Files are listed only when the name ends with
                                          // lowercase ".rules".
                                          return theFile.isDirectory() || theFile.getName().endsWith(".rules");
                                       }

                                       public String getDescription()
                                       {
                                          return "*.rules";
                                       }
                                    });
         if (aFileChooser.showSaveDialog(RuleExportPanel.this) == JFileChooser.APPROVE_OPTION)
         {
            File aFile = aFileChooser.getSelectedFile();
            if (aFile != null)
            {
               // The check ignores case, so "out.RULES" is kept as it is, while "out" becomes
               // "out.rules". A chosen directory also gets the suffix, so "/data/out" writes to
               // "/data/out.rules".
               if (!aFile.getAbsolutePath().toLowerCase().endsWith(".rules"))
               {
                  aFile = new File(aFile.getAbsolutePath() + ".rules");
               }
               // The overwrite question is asked only after the suffix is added, so it checks the
               // file that will actually be written.
               if (aFile.exists())
               {
                  // The file exists, ask if it is ok to overwrite.
                  LookAndFeelManager.setSynthLookAndFeel();
                  String aMessage = "A file with that name already exists. Overwrite?";
                  final int aDlgResult = JOptionPane.showConfirmDialog(RuleExportPanel.this, aMessage,
                     "File exists", JOptionPane.YES_NO_OPTION);
                  // Answering anything but Yes reopens the chooser inside this call, starting from
                  // the rejected file's location. Each refusal adds one nested call, and the chain
                  // ends only on Cancel or on an accepted file.
                  if (aDlgResult != JOptionPane.YES_OPTION)
                  {
                     // The user clicked the No option - don't overwrite.
                     onExport(aFile);
                     return;
                  }
               }
               // Do the export.
               doExport(aFile);
            }
         }
      }

      /**
       * Called to do the actual exporting of the rules to the given file.
       *
       * @param theFile  The file to export the rules to.
       */
      private void doExport(final File theFile)
      {
         final SpinningProgressIndicator aProgressIndicator = new SpinningProgressIndicator(this);
         new SwingWorker<Integer, Void>()
         {
            public Integer doInBackground() throws Exception
            {
               final RuleContext aContext = new ClientSideRuleContext(itsServerURL);
               List<RuleInfo> aSelectedRules = itsJList.getSelectedValuesList();
               if (itsExportDependenciesCheckBox.isSelected())
               {
                  // The expanded list replaces the user's selection, so referenced rules are
                  // exported even when not selected. The result is sorted along with the rest.
                  aSelectedRules = RuleImportExport.addDependencies(aSelectedRules, aContext);
               }

               // Sort the selected rules.
               Collections.sort(aSelectedRules, new RuleInfo.RuleInfoComparator());

               // The returned count is what done() reports to the user.
               return RuleImportExport.exportRulesToFile(aSelectedRules, aContext,theFile);
            }

            public void done()
            {
               aProgressIndicator.dispose();
               Integer aNumRulesExportedI = null;
               Exception anException = null;
               try
               {
                  aNumRulesExportedI = get();
               }
               catch (Exception ex)
               {
                  anException = ex;
               }

               // The look and feel is set again before creating the option panes, so they use the
               // Synth look and feel like this dialog.
               LookAndFeelManager.setSynthLookAndFeel();
               // A null count means doInBackground threw; get() wraps that exception, and it is
               // logged with the message.
               if (aNumRulesExportedI == null)
               {
                  final String aMessage = "An error occurred during export.";
                  itsLogger.error(aMessage, anException);
                  JOptionPane.showMessageDialog(RuleExportPanel.this, aMessage,
                     "Error", JOptionPane.ERROR_MESSAGE);
               }
               else
               {
                  final int aNumRulesExported = aNumRulesExportedI;
                  // The wording is singular only for exactly one rule. For example, 3 gives "3
                  // Rules were exported." and 0 gives "0 Rules were exported."
                  String aMessage = aNumRulesExported == 1 ? "1 Rule was exported." :
                     "" + aNumRulesExported + " Rules were exported.";
                  JOptionPane.showMessageDialog(RuleExportPanel.this, aMessage,
                     "Export complete", JOptionPane.INFORMATION_MESSAGE);
               }
            }
         }.execute();
      }

      // ---------------------------------------------------------------------------------------------------------------------
      // ---------------------------------------------- RuleInfoCellRenderer ---------------------------------------------
      // ---------------------------------------------------------------------------------------------------------------------

      /**
       * A cell render that's used to display the names of the rules.
       */
      private static class RuleInfoCellRenderer extends JLabel implements ListCellRenderer<RuleInfo>
      {
         private static final long serialVersionUID = 3870985743986L;

         public RuleInfoCellRenderer()
         {
            // A JLabel paints its background only when opaque, so without this the selection
            // colour would not show.
            setOpaque(true);
            setHorizontalAlignment(LEFT);
            setVerticalAlignment(CENTER);
         }

         /**
          * @see javax.swing.ListCellRenderer#getListCellRendererComponent(javax.swing.JList, Object, int, boolean, boolean)
          */
         public Component getListCellRendererComponent(
            JList<? extends RuleInfo> theList, RuleInfo theRuleInfo, int theIndex, boolean theCellIsSelected, boolean theCellHasFocus)
         {
            //Set the state of this label depending whether it is selected.
            setBackground(theCellIsSelected ? theList.getSelectionBackground() : theList.getBackground());
            setForeground(theCellIsSelected ? theList.getSelectionForeground() : theList.getForeground());

            // A null RuleInfo renders as empty text, and a null type shows the name alone.
            String aText = "";
            if (theRuleInfo != null)
            {
               if (theRuleInfo.getType() != null)
               {
                  // The enum name is lowercased and then its first letter is capitalised. For
                  // example, a type named "ABC" with rule "x" shows "Abc : x".
                  aText = StringUtils.capitalise(theRuleInfo.getType().name().toLowerCase()) + " : ";
               }
               aText += theRuleInfo.getName();
            }

            setText(aText);
            // The list's font is copied on each call so cells follow any font change on the list.
            setFont(theList.getFont());

            // One label instance is reused for every cell, so all state must be set on each call.
            return this;
         }
      }
   }
}
