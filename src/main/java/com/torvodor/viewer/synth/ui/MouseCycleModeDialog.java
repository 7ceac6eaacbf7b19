/*
 * Lets a user choose, for each modality and viewport type, which mouse modes belong to the
 * mouse-cycle and in what order, then stores that choice and refreshes the open series windows.
 * Changing either combo box rebuilds one shared list model: it starts from the viewport's default
 * mode set, and the stored cycle is marked selected and moved to the front. Before the rebuild,
 * edits to the previous combination are copied into a map keyed "modality-window". Clicking a row
 * toggles it, and the preview box shows the selected modes as icons that can be dragged to reorder
 * the list. Save writes each edited combination into the caller's modified-settings map or the
 * PreferenceManager, and Restore drops or resets every mouse-mode key.
 */
package com.torvodor.viewer.synth.ui;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.MouseModeListItem;
import com.torvodor.preferences.model.MouseModePreference;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.util.AuthenticationUtils;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.container.DragAndDropWindow;
import com.torvodor.viewer.container.ImageViewerContentPane;
import com.torvodor.viewer.container.MouseModeSet;
import com.torvodor.viewer.container.Series2DWindow;
import com.torvodor.viewer.container.SeriesWindowManager;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.container.threed.Series3DWindow;
import com.torvodor.viewer.container.threed.SeriesMPRWindow;
import com.torvodor.viewer.container.threed.SeriesMprFusionWindow;
import com.torvodor.viewer.images.LoadImages;
import com.torvodor.viewer.model.ImageSetElement;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.common.DataPanel;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.pacs.services.PreferenceDto;
import com.zennerel.pacs.services.TemplatedUserManagementService;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.dnd.DragSource;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;

import org.apache.log4j.Logger;

/**
 * This class is for setting/storing of the mouseMode cycle list.
 * 
 */
public class MouseCycleModeDialog extends SynthDialog
{
   //Generated Serial id
   private static final long   serialVersionUID              = 1L;
   
   /**
    * Button captions only; actionPerformed identifies each button by comparing the event source
    * object, not by these texts.
    */
   private static final String CANCEL                        = "Cancel";
   private static final String SAVE                          = "Save";
   private static final String RESTORE                       = "Restore Defaults";
   /**
    * Texts of the two header labels, placed to the left of the modality combo box and the viewport
    * combo box.
    */
   private static final String IN_VIEWPORT_LABEL_TEXT        = "In Viewport: ";
   private static final String FOR_MODALITY_LABEL_TEXT       = "For Modality: ";
   /* title of the dialog */
   private static final String TITLE                         = "Customize Mouse-Cycle Modes";
   // Series Window Name
   private static final String TWO_D_WINDOW                  = "2D Window";
   /**
    * These display names fill the viewport combo box and form the second half of itsEditedModels
    * keys, and windowToViewPort maps each one to a preference viewport name, so renaming one here
    * also requires a change there.
    */
   private static final String MPR_GROUP_SERIES_WINDOW       = "Grouped MPR Window";
   private static final String MIP_GROUP_SERIES_WINDOW       = "Grouped MIP Window";
   private static final String MPR_SINGLE_SERIES_WINDOW      = "Single MPR Window";
   private static final String MIP_SINGLE_SERIES_WINDOW      = "Single MIP Window";
   private static final String MPR_SINGLE_FUSION_SERIES_WINDOW = "Single Fusion MPR Window";
   
   /**
    * Joins modality and window display name into itsEditedModels keys such as "CT-2D Window";
    * setAndSaveMouseCycleModes splits on it again, which yields exactly two parts because no
    * modality code or window name contains this character.
    */
   private static final String SPLIT_CHARACTER               = "-";
   
   // Gui Component used in dialogbox
   private JPanel              itsMouseCycleModePanel;
   private JPanel              itsButtonsPanel;
   private JButton             itsCancelButton;
   private JButton             itsSaveButton;
   private JButton             itsRestoreButton;
   /**
    * Viewport and modality selectors; a change in either one reaches actionPerformed, which saves
    * pending edits and rebuilds the list for the new pair.
    */
   private JComboBox           itsContainersCbx;
   private JLabel              itsInLbl;
   private JComboBox           itsModalitiesCbx;
   private JLabel              itsMouseModeDescriptionLbl;
   private JPanel              itsHeadderPanel;
   private DataPanel           itsContentHolderPanel;
   private JScrollPane         itsMouseModeListScrollPane;
   private Box                 itsPreviewBox;
   /**
    * Shows itsDefaultListModel; each row is a DragListItem holding a display text, an icon, the
    * mode's preference string, a selection flag and the DragLabel used in the preview box.
    */
   private JList               itsDragableJlist;
   // Object for logging errors
   private static Logger       itsLogger                     = Logger.getLogger(MouseCycleModeDialog.class);
   
   DefaultComboBoxModel        itsContainersCbxModel;
   /**
    * Live model of the list; updateModel clears and refills this same instance, so the list never
    * needs a new model.
    */
   DefaultListModel            itsDefaultListModel;
   /**
    * Snapshot of itsDefaultListModel taken at the end of every updateModel; isModelChanged
    * compares the live model against it to decide whether the current combination holds unsaved
    * edits.
    */
   DefaultListModel            itsBackUpListModel;
   
   /**
    * Modality and window the live list belongs to; needed because when actionPerformed runs, the
    * combo boxes already show the newly chosen pair.
    */
   private String              itsBackUpSelectedModality;
   private String              itsBackUpSelectedContainreWindow;
   /**
    * Edited lists that are waiting to be saved, keyed "modality-window" with copied items; entries
    * survive combo switches, Save writes each one, Restore clears them all and Cancel leaves them
    * unsaved.
    */
   HashMap<String, DefaultListModel>   itsEditedModels;
   private ImageViewerContentPane itsOwner;
   
   /**
    * When non-null, preferences are read from the modified map first and from this map second
    * instead of from the PreferenceManager, and its final flags decide which keys are read-only.
    */
   private HashMap<String, PreferenceDto> itsTemplateSettings = null;
   /**
    * Map owned by the caller and changed in place: setMouseCycleModes puts new entries and
    * restoreDefaultMouseCycleModes removes every mouse-mode key.
    */
   private HashMap<String, PreferenceDto> itsModifiedSettings = null;
   private MouseModePropertyChangeListener itsMouseModePropertyChangeListener = new MouseModePropertyChangeListener();
   private TemplatedUserManagementService itsTemplatedUserManagementService;
   /**
    * User name passed to resetPreferencesForUser on Restore; compared with the logged-in user to
    * decide whether local preferences must be reloaded.
    */
   private String itsPreferenceIdentifier;
   /**
    * In the template branch of Restore, only an explicit false enables the service reset; null
    * behaves like true there.
    */
   private final Boolean isTemplatePreference;
   
   /**
    * Constructor - creates the dialog for the given owner and settings.
    * 
    * @param theOwner
    */
   public MouseCycleModeDialog(ImageViewerContentPane theOwner, HashMap<String, PreferenceDto> templateSettings,
            HashMap<String, PreferenceDto> modifiedSettings)
   {
      // Passes a null identifier and flag, so with both settings maps present, Restore only
      // removes keys from the modified map and never calls the service.
      this(theOwner, templateSettings, modifiedSettings, null, null);
   }
   
   /**
    * Constructor - creates the dialog for the given owner, settings and preference identifier.
    * 
    * @param theOwner
    */
   public MouseCycleModeDialog(ImageViewerContentPane theOwner, HashMap<String, PreferenceDto> templateSettings,
            HashMap<String, PreferenceDto> modifiedSettings, String thePreferenceIdentifier,
            Boolean isTemplatePreference)
   {
      // Models, settings and the service client must be set before initGUI, because initGUI
      // reaches updateModel through initDragableJList, and refreshPreviewBox runs last so the
      // preview box already exists.
      itsOwner = theOwner;      
      itsDragableJlist = new DragableJList();
      itsDefaultListModel = new DefaultListModel();
      itsBackUpListModel = new DefaultListModel();
      itsEditedModels = new HashMap<String, DefaultListModel>();
      itsTemplateSettings = templateSettings;
      itsModifiedSettings = modifiedSettings;
      // Looked up once per dialog; only restoreDefaultMouseCycleModes uses it.
      itsTemplatedUserManagementService = WebServiceClientCache.getInstance().getTemplateUserManagementService(ViewerApplication.getServerRootURL());
      itsPreferenceIdentifier = thePreferenceIdentifier;
      this.isTemplatePreference = isTemplatePreference;
      initGUI();
      refreshPreviewBox();
   }
   
   /**
    * Show a dialog for editing mouse cycle modes.
    * 
    * @param theOwner
    *           the owner.
    */
   public static void showDialog(ImageViewerContentPane theOwner, HashMap<String, PreferenceDto> templateSettings,
            HashMap<String, PreferenceDto> modifiedSettings)
   {
      // Delegates with no preference identifier or template flag.
      showDialog(theOwner, templateSettings, modifiedSettings, null, null);      
   }
   
   /**
    * Show a dialog for editing mouse cycle modes.
    * 
    * @param theOwner
    *           the owner.
    */
   public static void showDialog(ImageViewerContentPane theOwner, HashMap<String, PreferenceDto> templateSettings,
            HashMap<String, PreferenceDto> modifiedSettings, String thePreferenceIdentifier,
            Boolean isTemplatePreference)
   {
      // Rejects a missing owner or an owner without a parent before anything is built.
      if ((theOwner == null) || (theOwner.getParent() == null))
      {
         throw new IllegalArgumentException("The owner of the dialog does not exist");
      }
      // Set before the dialog is constructed so its components are created under the Synth look
      // and feel.
      LookAndFeelManager.setSynthLookAndFeel();
      
      MouseCycleModeDialog aDialog = new MouseCycleModeDialog(theOwner, templateSettings, modifiedSettings,
                  thePreferenceIdentifier, isTemplatePreference);      
      aDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
      // pack resizes the dialog to the preferred sizes of its components, replacing the size set
      // at the end of initGUI.
      aDialog.pack();
      aDialog.setVisible(true);
   }
   
   /**
    * Builds the header, list, preview and button rows; the combo boxes must exist before
    * initDragableJList reads their selections. Any exception is logged and leaves a partly built
    * dialog.
    */
   private void initGUI()
   {
      try
      {
         /** Set the dialog title */
         setTitle(TITLE);
         {
            /** Create the mouse cycle dialog panel and content panes */
            itsMouseCycleModePanel = new JPanel();
            itsMouseCycleModePanel.setBorder(new EmptyBorder(7, 7, 7, 7));
            BorderLayout itsMouseCycleModePanelLayout = new BorderLayout();
            itsMouseCycleModePanel.setLayout(itsMouseCycleModePanelLayout);
            getContentPane().add(itsMouseCycleModePanel, BorderLayout.CENTER);
            itsContentHolderPanel = new DataPanel();
            BorderLayout itsContentHolderPanelLayout = new BorderLayout();
            itsContentHolderPanel.setLayout(itsContentHolderPanelLayout);
            itsMouseCycleModePanel.add(itsContentHolderPanel, BorderLayout.CENTER);
            // Setting preferred size of content holder panel
            itsContentHolderPanel.setPreferredSize(new Dimension(550, 470));
            {
               itsHeadderPanel = new JPanel();
               itsContentHolderPanel.add(itsHeadderPanel, BorderLayout.NORTH);
               GridBagLayout itsHeadderPanelLayout = new GridBagLayout();
               // Five header columns: modality label, modality combo, a spacer column that alone
               // takes extra width (weight 0.1), viewport label and viewport combo.
               itsHeadderPanelLayout.rowWeights = new double[]
               { 0.0 };
               itsHeadderPanelLayout.rowHeights = new int[]
               { 40 };
               itsHeadderPanelLayout.columnWeights = new double[]
               { 0.0, 0.0, 0.1, 0.0, 0.0 };
               itsHeadderPanelLayout.columnWidths = new int[]
               { 80, 120, 20, 150, 120 };
               itsHeadderPanel.setLayout(itsHeadderPanelLayout);
               itsMouseModeDescriptionLbl = new JLabel();
               itsHeadderPanel.add(
                        itsMouseModeDescriptionLbl,
                        new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                                 new Insets(0, 0, 0, 2), 0, 0));
               itsMouseModeDescriptionLbl.setText(FOR_MODALITY_LABEL_TEXT);
               // A DefaultComboBoxModel built from an array selects its first element, so the
               // dialog first shows CR in 2D Window unless setModalityAndContainterType changes it
               // later.
               ComboBoxModel itsModalitiesCbxModel = new DefaultComboBoxModel(getMouseModalityList());
               itsModalitiesCbx = new JComboBox();
               itsHeadderPanel.add(itsModalitiesCbx, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
               itsModalitiesCbx.setModel(itsModalitiesCbxModel);
               // Later selection changes call actionPerformed, which rebuilds the list for the new
               // pair.
               itsModalitiesCbx.addActionListener(this);
               itsInLbl = new JLabel();
               itsHeadderPanel.add(itsInLbl, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
               itsInLbl.setText(IN_VIEWPORT_LABEL_TEXT);
               // Created before initDragableJList, which reads the initial window selection from
               // this combo box.
               itsContainersCbxModel = new DefaultComboBoxModel(getWindowList());
               itsContainersCbx = new JComboBox();
               itsHeadderPanel.add(itsContainersCbx, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
               itsContainersCbx.setModel(itsContainersCbxModel);
               itsContainersCbx.addActionListener(this);
            }
            {
               itsMouseModeListScrollPane = new JScrollPane();
               itsMouseModeListScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
               // Runs after both combo boxes exist; it fills the list for their initial
               // selections.
               initDragableJList(itsMouseModeListScrollPane);
               itsContentHolderPanel.add(itsMouseModeListScrollPane, BorderLayout.CENTER);
            }
            {
               // Horizontal box that holds a DragLabel for each selected item; the labels can be
               // dragged along it to reorder the cycle.
               itsPreviewBox = Box.createHorizontalBox();
               itsPreviewBox.setPreferredSize(new Dimension(200, 50));
               itsContentHolderPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
               itsContentHolderPanel.add(itsPreviewBox, BorderLayout.SOUTH);
            }
            {
               itsButtonsPanel = new JPanel();
               itsButtonsPanel.setPreferredSize(new Dimension(200, 35));
               GridBagLayout itsButtonsPanelLayout = new GridBagLayout();
               // Four button columns: Restore on the left, a spacer column that absorbs extra
               // width, then Save and Cancel on the right.
               itsButtonsPanelLayout.rowWeights = new double[]
               { 0.1 };
               itsButtonsPanelLayout.rowHeights = new int[]
               { 7 };
               itsButtonsPanelLayout.columnWeights = new double[]
               { 0.0, 0.1, 0.0, 0.0 };
               itsButtonsPanelLayout.columnWidths = new int[]
               { 120, 210, 90, 90 };
               itsButtonsPanel.setLayout(itsButtonsPanelLayout);
               itsMouseCycleModePanel.add(itsButtonsPanel, BorderLayout.SOUTH);
               {
                  itsSaveButton = new JButton();
                  itsButtonsPanel.add(itsSaveButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                           GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(4, 0, 4, 5), 0, 0));
                  itsSaveButton.setText(SAVE);
                  itsSaveButton.addActionListener(this);
                  itsSaveButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
               }
               {
                  itsCancelButton = new JButton();
                  itsButtonsPanel.add(itsCancelButton, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
                           GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(4, 5, 4, 0), 0, 0));
                  itsCancelButton.setText(CANCEL);
                  itsCancelButton.addActionListener(this);
                  itsCancelButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
               }
               {
                  itsRestoreButton = new JButton();
                  itsButtonsPanel.add(itsRestoreButton, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                           GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(4, 0, 4, 0), 0, 0));
                  itsRestoreButton.setText(RESTORE);
                  itsRestoreButton.addActionListener(this);
                  itsRestoreButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
               }
            }
         }
         // Initial size only; showDialog calls pack afterwards.
         setSize(538, 550);
         
      }
      catch (Exception theException)
      {
         itsLogger.error("Error while initializing the components.", theException);
      }
   }
   
   /* Return the list of all modalities */
   private String[] getMouseModalityList()
   {
      // Modality codes for the modality combo box; together with getWindowsList they define the 66
      // keys that Restore resets.
      String[] aModalityList = new String[]
      {"CR", "DR", "DX", "MG", "CT", "PT", "OT", "MR", "US", "XA", "NM"};
      return aModalityList;
   }
   /* Return the list of all WindowList */
   private String[] getWindowList()
   {
      // Order of the viewport combo box entries; the first one is the initial selection.
      String[] aWindowList = new String[]
      { TWO_D_WINDOW, MPR_GROUP_SERIES_WINDOW, MIP_GROUP_SERIES_WINDOW, MPR_SINGLE_SERIES_WINDOW,
               MIP_SINGLE_SERIES_WINDOW, MPR_SINGLE_FUSION_SERIES_WINDOW };
      return aWindowList;
   }
   
   /**
    * This initialises the Drag-able JList.
    */
   private void initDragableJList(JScrollPane theMouseModeListScrollPane)
   {
      // Set first so later calls to refreshPreviewBox, which read the list's model, see
      // itsDefaultListModel.
      itsDragableJlist.setModel(itsDefaultListModel);
      String selectedModality = (String) itsModalitiesCbx.getSelectedItem();
      String selectedContainerWindow = (String) itsContainersCbx.getSelectedItem();
      
      // Fills the model for the initial combo selections and takes the first backup snapshot.
      updateModel(selectedModality, selectedContainerWindow);
      theMouseModeListScrollPane.setBorder(BorderFactory.createEtchedBorder());
      itsDragableJlist.setCellRenderer(new MouseModeIconRenderer());
      itsDragableJlist.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      theMouseModeListScrollPane.setViewportView(itsDragableJlist);
      // Refreshes the preview whenever the list reports a "modelchanged" property.
      itsDragableJlist.addPropertyChangeListener(itsMouseModePropertyChangeListener);
      
      // A click toggles one row in or out of the cycle, unless the preference for the current pair
      // is read-only.
      itsDragableJlist.addMouseListener(new MouseAdapter()
      {
         @Override
         public void mouseClicked(MouseEvent theEvent)
         {
            JList aJList = (JList)theEvent.getSource();
            // locationToIndex returns the row nearest to the click point.
            int anIndex = aJList.locationToIndex(theEvent.getPoint());
            DragListItem aDragListItem = (DragListItem) aJList.getModel().getElementAt(anIndex);
            
            String aSelectedModality = (String) itsModalitiesCbx.getSelectedItem();
            String aSelectedContainerwindow = (String) itsContainersCbx.getSelectedItem();
            // Builds the same key format that updateModel and setMouseCycleModes use; for example,
            // CT in 2D Window gives "mouseMode.series.CT".
            String viewPort = windowToViewPort(aSelectedContainerwindow);
            String aPrefrenceValue = "mouseMode." + viewPort + "." + aSelectedModality;
            // Read-only preferences cannot be toggled
            if(!isPreferenceReadOnly(aPrefrenceValue)){
	            // Only the item's flag changes and the list order stays the same; the preview is
	            // rebuilt from all selected items in list order, and only the clicked cell is
	            // repainted.
	            aDragListItem.setSelected(!aDragListItem.isSelected());
	            refreshPreviewBox();
	            itsPreviewBox.revalidate();
	            aJList.repaint(aJList.getCellBounds(anIndex, anIndex));
            }
         }
      });
   }
   
   /**
    * Refreshes the preview box with labels and images in the drop panel and their selections
    */
   private void refreshPreviewBox()
   {
      // Create the list model for mouse mode actions
      DefaultListModel defaultListModel = (DefaultListModel) itsDragableJlist.getModel();
      // Skips the refresh while the preview box has not been created yet.
      if (itsPreviewBox != null)
      {
         // The box is emptied and refilled from selected items in list order. Each item holds its
         // own DragLabel component, so adding it to the box moves that same component in.
         itsPreviewBox.removeAll();
         itsPreviewBox.repaint();
         for (int i = 0; i < defaultListModel.getSize(); i++)
         {
            DragListItem aDragListItem = (DragListItem) defaultListModel.get(i);
            if (aDragListItem.isSelected())
            {
               DragLabel aDragLabel = aDragListItem.getDragLabel();
               // Gives each preview icon a small margin so neighbouring icons don't touch.
               aDragLabel.setBorder(new EmptyBorder(5, 2, 5, 3));
               itsPreviewBox.add(aDragLabel);
            }
         }
         itsPreviewBox.revalidate();
      }
   }
   /**
    * Gets the current Mouse Mode Preference on the basis of viewport and modality.
    * Gets priority for modified parameter and then template preference.  
    * @param theViewPort
    * @param theModality
    * @param theKey
    * @return
    */
   private MouseModePreference getCurrentMouseModePreference(String theViewPort, String theModality,
            String theKey)
   {
      // Resolves the preference in this order. With template settings, an entry in the modified
      // map wins over a template entry. Without template settings, the PreferenceManager is asked.
      // If neither yields a value, the built-in default for the viewport and modality is used.
      MouseModePreference mouseModePref = null;
      try
      {
    	  // Gets priority for modified parameter and then template preference.  
    	  if (itsTemplateSettings != null)
    	  {
	    	  if (itsModifiedSettings != null && itsModifiedSettings.containsKey(theKey))
	    	  {
	    		  mouseModePref = MouseModePreference.fromString(itsModifiedSettings.get(theKey).getValue());
	    	  }
	    	  else if (itsTemplateSettings.containsKey(theKey))
	    	  {
	    		  mouseModePref = MouseModePreference.fromString(itsTemplateSettings.get(theKey).getValue());
	    	  }    	  
    	  }
    	  else
    	  {    		  
    		  // Used when the dialog edits the current user's preferences rather than a template.
    		  mouseModePref = PreferenceManager.getInstance().getMouseModePreference(theViewPort, theModality);    		  
    	  }
    	  
    	  // Example: when neither map holds "mouseMode.3DSingleSeries.NM", the default preference
    	  // for 3DSingleSeries and NM is returned.
    	  if (mouseModePref == null)
    	  {  		  
    		  mouseModePref = MouseModePreference.getDefaultMouseModePreference(theViewPort, theModality);    		  
    	  }
      }
      catch (Exception e)
      {
      }
      // If any step throws, the exception is dropped and the value assigned so far is returned,
      // which can be null.
      return mouseModePref;
   }

   /**
    * Updates the model on the basis of modality and windows combo box selection.
    * 
    * @param theSelectedModality
    * @param theSelectedContainerWindow
    */
   private void updateModel(String theSelectedModality, String theSelectedContainerWindow)
   {
      // The live model is cleared in place; the list keeps showing the same instance.
      itsDefaultListModel.removeAllElements();
      // Same key format that addToHashMap stores under, so edits made earlier for this pair are
      // found here.
      String aKey = theSelectedModality + SPLIT_CHARACTER + theSelectedContainerWindow;
      if (itsEditedModels.containsKey(aKey))
      {
         // Items are copied, so toggles on the live list don't change the stored entry; the copies
         // share the icon and the DragLabel with the stored items.
         DefaultListModel aDefaultListModel = itsEditedModels.get(aKey);            
         for (int i = 0; i < aDefaultListModel.getSize(); i++)
         {
            DragListItem aDefaultDragListItem = (DragListItem) aDefaultListModel.get(i);
            DragListItem aNewDragListItem = new DragListItem(aDefaultDragListItem.toString(),
                     aDefaultDragListItem.getIcon(), aDefaultDragListItem.getMousePreferenceString(),
                     aDefaultDragListItem.getDragLabel());
            aNewDragListItem.setSelected(aDefaultDragListItem.isSelected());
            itsDefaultListModel.add(i, aNewDragListItem);            
         }
      }
      else
      {
         String[] aDefaultMouseCycleList = null;
         String[] aCurrentMouseCycleList = null;
         // The preference key is built from the viewport name, not from the display name shown in
         // the combo box.
         String viewPort = windowToViewPort(theSelectedContainerWindow);
         String mousePrefKey = "mouseMode." + viewPort + "." + theSelectedModality;
         MouseModePreference currentPreference = getCurrentMouseModePreference(viewPort,
        		                                                               theSelectedModality,
                  mousePrefKey);
         // The default mode set for the viewport supplies every candidate row, and the stored
         // preference decides which rows are selected and in what order.
         aDefaultMouseCycleList = getMouseModeCycleList((MouseModeSet.getDefaultMouseModeForViewPort(viewPort)));
         aCurrentMouseCycleList = currentPreference.getCycleList();
               
         if (aDefaultMouseCycleList != null)
         {
            for (int aDefaultMouseCycleIndex = 0; aDefaultMouseCycleIndex < aDefaultMouseCycleList.length; aDefaultMouseCycleIndex++)
            {
               String anActionName = aDefaultMouseCycleList[aDefaultMouseCycleIndex];
               String aMouseMode = "MouseMode";
               String anIconName = anActionName;
               // The match is case-insensitive, and the first nine characters are cut off; for
               // example "mouseModeZoom" gives the icon name "ZoomMouseMode".
               int aSearchIndex = anActionName.toLowerCase().indexOf(aMouseMode.toLowerCase());
               if (aSearchIndex >= 0)
                  anIconName = anIconName.substring(aMouseMode.length()) + aMouseMode;

               // The replacement is case-sensitive, so "mouseModeZoom" is shown as "Zoom".
               String aLabelText = aDefaultMouseCycleList[aDefaultMouseCycleIndex].replaceFirst("mouseMode", "");
               
               // Outside the 2D window, drop the "3D" part from icon names and labels.
               if (!Objects.equals(theSelectedContainerWindow, TWO_D_WINDOW))
               {
                  // For example, a name "mouseMode3DRotate" in Single MPR Window gives the label
                  // "Rotate" instead of "3DRotate" and the icon name "RotateMouseMode" instead of
                  // "3DRotateMouseMode".
                  if (anIconName.contains("3D"))
                  {
                     anIconName = anIconName.replaceAll("3D", "");
                  }
                  if (aLabelText.contains("3D"))
                  {
                     aLabelText = aLabelText.replaceAll("3D", "");
                  }
               }
               // Loaded at size 30. The same Icon object goes to the row and to its DragLabel, and
               // the drag-release listener relies on this to match labels back to rows.
               Icon anIconImage = LoadImages.getImage("toolbar/" + anIconName + ".svgt", 30);
               
               // Create a label with drop parameter and image
               DragLabel aDragLabel = new DragLabel(anIconImage);           
               // Rows are first added in default order, all unselected; the preference string
               // stored with each row is the unmodified mode name.
               itsDefaultListModel.add(aDefaultMouseCycleIndex, new DragListItem(aLabelText, anIconImage,
                        aDefaultMouseCycleList[aDefaultMouseCycleIndex], aDragLabel));
            }
            
            // Each stored mode is marked selected and moved to the next front slot, so selected
            // rows lead the list in stored order. Example: defaults [A, B, C, D] with stored cycle
            // [C, A]: C moves to index 0, giving [C, A, B, D], then A stays at index 1.
            if (aCurrentMouseCycleList != null)
            {
               int aSelectedCount = 0;
               for (int aMouseCycleIndex = 0; aMouseCycleIndex < aCurrentMouseCycleList.length; aMouseCycleIndex++)
               {
                  String aMousePreferenceString = aCurrentMouseCycleList[aMouseCycleIndex];
                  for (int aListModelIndex = 0; aListModelIndex < itsDefaultListModel.getSize(); aListModelIndex++)
                  {
                     DragListItem aDragListItem = (DragListItem) itsDefaultListModel.get(aListModelIndex);
                     // Skipping rows that are already selected makes a repeated name in the stored
                     // cycle take no second row; stored names missing from the defaults are
                     // ignored.
                     if (aMousePreferenceString.equals(aDragListItem.getMousePreferenceString())
                              && !aDragListItem.isSelected())
                     {                                       
                        aDragListItem.setSelected(true);                       
                        itsDefaultListModel.remove(aListModelIndex);
                        itsDefaultListModel.insertElementAt(aDragListItem, aSelectedCount);
                        aSelectedCount++;
                        break;
                     }
                  }
               }
            }
         }
      }
      // Every rebuild ends with a snapshot, so a pair counts as edited only after changes made
      // after this point.
      backUpCurrentModel();
   }
   
   private String[] getMouseModeCycleList(MouseModeListItem[] theListSeriesWindow)
   {
      // Slots whose list item is null stay null in the result, at the same index.
      String[] aMouseCycleModeListSeriesWindow = new String[theListSeriesWindow.length];
      for (int anIndex = 0; anIndex < theListSeriesWindow.length; anIndex++)
      {
         MouseModeListItem aMouseModeListItem = theListSeriesWindow[anIndex];
         if (aMouseModeListItem != null)
         {
            aMouseCycleModeListSeriesWindow[anIndex] = aMouseModeListItem.getMouseModeName();
         }
      }
      return aMouseCycleModeListSeriesWindow;
   }
   
   private void backUpCurrentModel()
   {
      // Copies each item because toggles change DragListItem objects in place; keeping references
      // would make the backup follow every edit. It also records which combo pair the snapshot
      // belongs to.
      itsBackUpListModel.removeAllElements();
      for (int i = 0; i < itsDefaultListModel.getSize(); i++)
      {
         DragListItem aDefaultDragListItem = (DragListItem) itsDefaultListModel.get(i);
         DragListItem aNewDragListItem = new DragListItem(aDefaultDragListItem.toString(),
                  aDefaultDragListItem.getIcon(), aDefaultDragListItem.getMousePreferenceString(),
                  aDefaultDragListItem.getDragLabel());
         aNewDragListItem.setSelected(aDefaultDragListItem.isSelected());
         itsBackUpListModel.add(i, aNewDragListItem);
      }
      itsBackUpSelectedModality = (String) itsModalitiesCbx.getSelectedItem();
      itsBackUpSelectedContainreWindow = (String) itsContainersCbx.getSelectedItem();
   }
   
   private boolean isModelChanged()
   {
      boolean isModelChanged = false;
      // Different sizes count as changed; otherwise rows are compared by position on preference
      // string and selection flag, so a reorder alone also counts.
      if (itsBackUpListModel.getSize() == itsDefaultListModel.getSize())
      {
         for (int i = 0; i < itsBackUpListModel.getSize(); i++)
         {
            DragListItem aBackUpDragListItem = (DragListItem) itsBackUpListModel.get(i);
            DragListItem aCurrentDragListItem = (DragListItem) itsDefaultListModel.get(i);
            
            if (!aBackUpDragListItem.getMousePreferenceString()
                     .equals(aCurrentDragListItem.getMousePreferenceString())
                     || aBackUpDragListItem.isSelected() != aCurrentDragListItem.isSelected())
            {
               isModelChanged = true;
               break;
            }
         }
      }
      else
      {
         isModelChanged = true;
      }
      return isModelChanged;
   }
   @Override
   public void actionPerformed(ActionEvent theActionEvent) 
   {
      // Both combo boxes share this branch; the combos already show the new pair when it runs.
      if(((theActionEvent.getSource() == itsModalitiesCbx) || 
                 (theActionEvent.getSource() == itsContainersCbx)))
      {
         // Updates the Drag-able list with the new modality and window
         String aSelectedModality = (String) itsModalitiesCbx.getSelectedItem();
         String aSelectedContainerWindow = (String) itsContainersCbx.getSelectedItem();
         if (isModelChanged())
         {
            // Must run before updateModel, which overwrites the live model. It is stored under the
            // backed-up pair, because the combo boxes already hold the new one.
            addToHashMap(itsBackUpSelectedModality, itsBackUpSelectedContainreWindow);
         }
         updateModel(aSelectedModality, aSelectedContainerWindow);
         refreshPreviewBox();
      }
      // Action on Save button
      else if (theActionEvent.getSource() == itsSaveButton)
      {
         // The current pair's edits are in itsEditedModels only after a combo switch, so they are
         // added here before writing.
         if (isModelChanged())
         {
            addToHashMap(itsBackUpSelectedModality, itsBackUpSelectedContainreWindow);
         }
         setAndSaveMouseCycleModes();
         closeDialog();
      }
      // Action on Restore button
      else if (theActionEvent.getSource() == itsRestoreButton)
      {                 
    	 // Resets first and clears the pending edits before calling setAndSaveMouseCycleModes, so
    	 // that call writes nothing and only refreshes the open windows.
    	 restoreDefaultMouseCycleModes();
    	 itsEditedModels.clear();
    	 setAndSaveMouseCycleModes();
         closeDialog();
      }
      // Action on Cancel button
      else if (theActionEvent.getSource() == itsCancelButton)
      {
         // Pending entries in itsEditedModels are discarded with the dialog; nothing is written.
         closeDialog();
      }   	  
   }
   
   /**
    * Sets the selected item in both modality and container window combo box 
    * @param theSelectedModality
    * @param theSelectedContainerWindow
    */
   private void setModalityAndContainterType(String theSelectedModality, String theSelectedContainerWindow)
   {
      // For a non-editable combo box, setSelectedItem fires actionPerformed when the selection
      // changes, so the list is rebuilt, first for the new window and then for the new modality.
      // Null or empty values, and values that are not in the list, leave the selection as it was.
      if (itsContainersCbx != null)
      {
         if (!StringUtils.isNullOrEmpty(theSelectedContainerWindow))
         {
            itsContainersCbx.setSelectedItem(theSelectedContainerWindow);
         }
      }
      if (itsModalitiesCbx != null)
      {
         if (!StringUtils.isNullOrEmpty(theSelectedModality))
         {
            itsModalitiesCbx.setSelectedItem(theSelectedModality);
         }
      }
   }
      
   /**
    * Closes the dialog box and disposes attached listener.
    */
   private void closeDialog()
   {
      // Listeners are detached before dispose, so no further combo or button events reach
      // actionPerformed during teardown.
      disposeListeners();
      dispose();
   }
   
   /**
    * Copies the live items so later edits don't alter the stored entry, and replaces any earlier
    * entry for the same pair.
    */
   private void addToHashMap(String theModality, String theContainerWindow)
   {
      DefaultListModel aDefaultListModel = new DefaultListModel();
      for (int i = 0; i < itsDefaultListModel.getSize(); i++)
      {
         DragListItem aDefaultDragListItem = (DragListItem) itsDefaultListModel.get(i);
         DragListItem aNewDragListItem = new DragListItem(aDefaultDragListItem.toString(),
                  aDefaultDragListItem.getIcon(), aDefaultDragListItem.getMousePreferenceString(),
                  aDefaultDragListItem.getDragLabel());
         aNewDragListItem.setSelected(aDefaultDragListItem.isSelected());
         aDefaultListModel.add(i, aNewDragListItem);
      }
      // For example, MR in Single MIP Window gives "MR-Single MIP Window".
      String aKey = theModality + SPLIT_CHARACTER + theContainerWindow;
      itsEditedModels.put(aKey, aDefaultListModel);
   }
   
   private void setAndSaveMouseCycleModes()
   {
      try
      {
         String aModality = null;
         String aContainerWindow = null;
         
         // Every edited pair is written, not only the one on screen; the map may hold one entry
         // per modality and window pair.
         for (String aKey : itsEditedModels.keySet())
         {
            // Keys always split into exactly two parts, because neither half contains the
            // separator.
            String[] aSplitedKey = aKey.split(SPLIT_CHARACTER);
            if (aSplitedKey.length == 2)
            {
               aModality = aSplitedKey[0];
               aContainerWindow = aSplitedKey[1];
            }
            // Setting Mouse Cycle Model for different modality and Series Window
            if (aModality != null && aContainerWindow != null)
            {
               setMouseCycleModes(aModality, aContainerWindow, itsEditedModels.get(aKey));
            }
         }
         // This is refreshing the regular series windows
         StudyWindow[] aWindows = itsOwner.getStudyWindowManager().getWindows();
         refreshMouseModeCycleList(aWindows);
         // This is refreshing the floatable windows, if any.
         StudyWindow[] aFloatableWindows = itsOwner.getStudyWindowManager().getFloatableWindows();
         refreshMouseModeCycleList(aFloatableWindows);
      }
      catch (Throwable ex)
      {
         // Any Throwable during writing or refreshing is logged and reported to the user in a
         // dialog instead of escaping the button handler.
         itsLogger.error("Failed to save mouse cycle mode preferences.", ex);
         SynthDialog.showMessageDialogInEventThread("Could not save preferences.", "Preference Warning",
                  JOptionPane.ERROR_MESSAGE);
      }
   }
   
   private void refreshMouseModeCycleList(StudyWindow[] theStudyWindows)
   {
      // Null study windows and missing series managers are skipped; only 2D and 3D series windows
      // are refreshed, and other window types are left as they are.
      for (StudyWindow aStudyWindow : theStudyWindows)
      {
         if (aStudyWindow != null)
         {
            SeriesWindowManager seriesWindowManager = aStudyWindow.getSeriesWindowManager();
            if (seriesWindowManager != null)
            {
               DragAndDropWindow[] aSeriesWindows = seriesWindowManager.getWindows();
               for (DragAndDropWindow aDragAndDropWindow : aSeriesWindows)
               {
                  // The 2D and 3D window classes use differently named refresh methods, so each
                  // branch casts and calls its own.
                  if (aDragAndDropWindow instanceof Series2DWindow)
                  {
                     ((Series2DWindow)aDragAndDropWindow).refreshMouseModeCycle();
                  }
                  else if (aDragAndDropWindow instanceof AbstractSeries3DWindow)
                  {
                     ((AbstractSeries3DWindow)aDragAndDropWindow).refreshMouseModeCycleList();
                  }
               }
            }
         }
      }
   }
   
   private void restoreDefaultMouseCycleModes()
   {
      try
      {
    	  // Covers all 66 modality and viewport keys, not only the pair currently shown.
    	  List<String> aMousePreferenceKeyList = getMouseModeKey(); 
    	  String CurrentUser = AuthenticationUtils.getAuthenticatedUserName(ViewerApplication.getServerRootURL());
    	  // Both maps present means template or user-settings editing; otherwise the dialog edits
    	  // the logged-in user's own preferences.
    	  if (itsTemplateSettings != null && itsModifiedSettings != null)
    	  {    		  
    		  for(String aWindow : aMousePreferenceKeyList)
    		  {
    			  // Removing the keys makes later reads fall back to the template entries, or to
    			  // the built-in defaults if there is no template entry.
    			  if (itsModifiedSettings.containsKey(aWindow))
    			  {
    				  itsModifiedSettings.remove(aWindow);
    			  }
    		  }
    		  // The service reset runs only for an explicit user identifier with
    		  // isTemplatePreference set to false.
    		  if (null != itsPreferenceIdentifier && isTemplatePreference != null && !isTemplatePreference)
    		  {
	    		  itsTemplatedUserManagementService.resetPreferencesForUser(itsPreferenceIdentifier,
	                       aMousePreferenceKeyList);
	    		  // Reload only when the reset user is the logged-in user, whose preferences the
	    		  // PreferenceManager holds.
	    		  if(itsPreferenceIdentifier.equals(CurrentUser))
	    		  {
		    		  PreferenceManager.getInstance().reloadPreferences();
	    		  }
    		  }
    	  }
    	  else
    	  {
	          //If launched from default preference. 
		      itsTemplatedUserManagementService.resetPreferencesForUser(CurrentUser, aMousePreferenceKeyList);
	          // Reloads after the reset so later reads from the PreferenceManager, such as those
	          // in getCurrentMouseModePreference without template settings, return the reset
	          // values.
	          PreferenceManager.getInstance().reloadPreferences();
    	  }      	  
         
      }
      catch (Exception anException)
      {
         itsLogger.error("Error while restoring mouse mode preference", anException);
      }      
   }
   
   /**
    * This function construct a the perference key string from modality and windows
    * @return
    */
   private List<String> getMouseModeKey()
   {
      // Builds one key per modality and viewport, 11 × 6 = 66 in all, such as
      // "mouseMode.3DSingleSeries.CT"; trim has no effect on the fixed viewport names.
      List<String> aMousePreferenceKeyList = new ArrayList<String>();
      String[] aModalityList = getMouseModalityList();
      List<String> aWindowList = getWindowsList();
      for(String aModality : aModalityList)
      {
         for(String aWindow : aWindowList)
         {
            StringBuilder aBuilder = new StringBuilder();
            aBuilder.append("mouseMode");
            aBuilder.append(".");
            aBuilder.append(aWindow.trim());
            aBuilder.append(".");
            aBuilder.append(aModality);
            aMousePreferenceKeyList.add(aBuilder.toString());
         }
      }
      return aMousePreferenceKeyList;
   }
   
   /**
    * gets the all the view port name(series window) list 
    * @return
    */
   private List<String> getWindowsList()
   {
      // The same six viewport names that windowToViewPort returns; the order here does not matter
      // to getMouseModeKey.
      List<String> aWindowList = new ArrayList<String>();
      aWindowList.add("series");
      aWindowList.add("3DGroupSeries");
      aWindowList.add("3DMprFusionSingleSeries");
      aWindowList.add("3DMprGroupSeries"); 
      aWindowList.add("3DMprSingleSeries");
      aWindowList.add("3DSingleSeries");
      return aWindowList;
   }
   
   /**
    * Sets the mouse mode cycle sequence in the modified settings, or in the PreferenceManager
    * instance when there are no modified settings.
    * @param theSelectedModality
    * @param theSelectedContainerWindow
    * @param theDefaultListModel
    */
   private void setMouseCycleModes(String theSelectedModality, String theSelectedContainerWindow,
            DefaultListModel theDefaultListModel)
   {
      String aSelectedModality = theSelectedModality;
      String aSelectedContainerWindow = theSelectedContainerWindow;
      DefaultListModel aDefaultListModel = theDefaultListModel;
      // Only selected rows are kept, in their list order, and that order becomes the saved cycle
      // order.
      ArrayList<String> aTempList = new ArrayList<String>();
      for (int aDefaultMouseCycleIndex = 0; aDefaultMouseCycleIndex < aDefaultListModel.getSize(); aDefaultMouseCycleIndex++)
      {
         DragListItem aDragListItem = (DragListItem) aDefaultListModel.get(aDefaultMouseCycleIndex);
         if (aDragListItem.isSelected())
         {
            aTempList.add(aDragListItem.getMousePreferenceString());
         }
      }
      String[] aSelectedMouseCycleList = aTempList.toArray(new String[aTempList.size()]);
      if (aSelectedMouseCycleList != null)
      {
    	 // A null viewport, meaning an unknown window name, writes nothing.
    	 String viewPort = windowToViewPort(aSelectedContainerWindow);
         if (viewPort != null)
         {
        	 String mousePrefKey = "mouseMode." + viewPort + "." + aSelectedModality;
            // Reads the current preference and replaces only its cycle list, keeping its other
            // fields; toString gives the stored string form.
            MouseModePreference aCurrentMousePreferences = getCurrentMouseModePreference(viewPort, aSelectedModality, mousePrefKey);
            aCurrentMousePreferences.setCycleList(aSelectedMouseCycleList);
            if (itsModifiedSettings != null)
      	  	{    		  
		      	PreferenceDto prefDto = new PreferenceDto();
		      	prefDto.setId(mousePrefKey);
		      	prefDto.setValue(aCurrentMousePreferences.toString());
		      	// The final flag is copied from the template entry, or false when the template has
		      	// no entry for this key.
		      	Boolean isPrefFinal = false;
		      	if (itsTemplateSettings.containsKey(mousePrefKey))
		      	{
		      		isPrefFinal = itsTemplateSettings.get(mousePrefKey).isFinal();
		      	}
		      	prefDto.setFinal(isPrefFinal);
		      	itsModifiedSettings.put(mousePrefKey, prefDto);
      	  	}
            else
            {
            	// Used when there is no modified map, that is when the dialog edits the current
            	// user's preferences directly.
            	PreferenceManager.getInstance().setPreference(mousePrefKey, aCurrentMousePreferences.toString());
            }
         }
      }
   }

   /**
    * Converts the container window name to there corresponding view port
    * @param containerWindow
    * @return 
    * View Port String which is used to construct the preference key for MouseCycle Preference, 
    * null if the container window doesn't match with any of its respective view port.
    */
   private String windowToViewPort(String containerWindow)
   {
      String viewPort = null;
      // The match ignores case; a name outside the six display names returns null.
      if (containerWindow.equalsIgnoreCase(TWO_D_WINDOW))
      {
         viewPort = "series";
      }
      else if (containerWindow.equalsIgnoreCase(MPR_GROUP_SERIES_WINDOW))
      {
         viewPort = "3DMprGroupSeries";
      }
      else if (containerWindow.equalsIgnoreCase(MIP_GROUP_SERIES_WINDOW))
      {
         viewPort = "3DGroupSeries";
      }
      else if (containerWindow.equalsIgnoreCase(MPR_SINGLE_SERIES_WINDOW))
      {
         viewPort = "3DMprSingleSeries";
      }
      else if (containerWindow.equalsIgnoreCase(MIP_SINGLE_SERIES_WINDOW))
      {
         viewPort = "3DSingleSeries";
      }
      else if (containerWindow.equalsIgnoreCase(MPR_SINGLE_FUSION_SERIES_WINDOW))
      {
         viewPort = "3DMprFusionSingleSeries";
      }
      return viewPort;
   }
   
   /**
    * Inner class extending JLabel
    * to provide drag and drop functionality to the drag list labels.
    */
   public class DragLabel extends JLabel
   {
      private static final long serialVersionUID = 1L;
      /**
       * Lets the inner listener classes reach the label, since this inside them refers to the
       * listener.
       */
      private JLabel            itsLabel         = this;
      /**
       * Rebuilt from the preview box's children on every mouse release.
       */
      List<DragLabel>           itsDragLabelList;
      
      /**
       * Constructor for the class takes in the string which is entered in the label.
       * Also it added a mouse motion adapter to implement the drag feature for the label.
       * 
       * @param theText
       */
      public DragLabel(String theText)
      {
         super(theText);
         this.addMouseMotionListener(new DragMouseListener());
      }
      
      /**
       * Constructor for the class takes in the image which is entered in the label.
       * Also it added a mouse motion adapter to implement the drag feature for the label,
       * and a mouse listener to reorder the labels when the drag ends.
       * 
       * @param theIcon
       */
      public DragLabel(Icon theIcon)
      {
         super(theIcon);
         // Only labels created from an icon get the release listener that reorders the list;
         // labels created from text can be dragged but never reorder anything.
         this.addMouseMotionListener(new DragMouseListener());
         this.addMouseListener(new DragMouseReleaseListener());
      }
      
      /**
       * MouseMotionAdapter extended class for implementing
       * drag feature of the custom JLabel
       */
      class DragMouseListener extends MouseMotionAdapter
      {
         @Override
         public void mouseDragged(MouseEvent theEvent)
         {
            // Setting the location for the dragged object when the mouse coordinates change
            int x = itsLabel.getX() + theEvent.getX();
            int y = itsLabel.getY() + theEvent.getY();
            int width = itsLabel.getWidth();
            int height = itsLabel.getHeight();
            
            itsLabel.setBounds(x - 15, y - 15, width, height);
            // Shows a move cursor over the whole preview box while dragging.
            itsPreviewBox.setCursor(DragSource.DefaultMoveDrop);
         }
      }
      
      /**
       * MouseAdapter extended class that reorders the labels
       * and the list model when a dragged label is released.
       */
      class DragMouseReleaseListener extends MouseAdapter
      {
         @Override
         public void mouseReleased(MouseEvent theEvent)
         {
            // Puts the default cursor back once the drag ends.
            itsPreviewBox.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            // Retrieve components stored in the panel
            Container aContainer = itsLabel.getParent();
            Component[] aComponents = aContainer.getComponents();
            
            // Store DragDropLabel objects in a list
            itsDragLabelList = new ArrayList<DragLabel>();
            for (int aComponentIndex = 0; aComponentIndex < aComponents.length; aComponentIndex++)
            {
               if (aComponents[aComponentIndex] instanceof DragLabel)
               {
                  itsDragLabelList.add((DragLabel) aComponents[aComponentIndex]);
               }
            }
            
            // Use a custom Comparator to sort the DragDropLabel objects
            // in the list using the implemented ascending sort order.
            LabelSorter aLabelSorter = new LabelSorter(true);
            // Sorting by the positions left after the drag gives the new order; for example,
            // labels at x 0, 40 and 80, with the last dragged to x 20, sort as first, dragged,
            // second.
            Collections.sort(itsDragLabelList, aLabelSorter);
            // Remove the components from the panel
            itsPreviewBox.removeAll();
            // Add the sorted DragDropLabel objects back to the panel.
            for (int aDragLabelIndex = 0; aDragLabelIndex < itsDragLabelList.size(); aDragLabelIndex++)
            {
               itsPreviewBox.add(itsDragLabelList.get(aDragLabelIndex));
            }
            // Revalidating lays the box out again, putting the labels back in a tidy row in the
            // sorted order.
            itsPreviewBox.revalidate();
            
            // Replace the item in the list model to reflect the change
            for (int labelModelIndex = 0; labelModelIndex < itsDragLabelList.size(); labelModelIndex++)
            {
               for (int listModelIndex = 0; listModelIndex < itsDefaultListModel.size(); listModelIndex++)
               {
                  DragListItem aDragListItem = (DragListItem) itsDefaultListModel.get(listModelIndex);
                  if (aDragListItem.getDragLabel().getIcon().equals(itsDragLabelList.get(labelModelIndex).getIcon()))
                  {
                     itsDefaultListModel.remove(listModelIndex);
                     itsDefaultListModel.insertElementAt(aDragListItem, labelModelIndex);
                  }
               }
            }
         }
      }
   }
   
   /**
    * Custom Comparator class to implement sort for
    * objects of the DragDropLabel type.
    */
   static class LabelSorter implements Comparator<DragLabel>
   {
      /**
       * True sorts left to right by x; false sorts right to left.
       */
      private boolean itsAscending;
      
      public LabelSorter(boolean isAscending)
      {
         itsAscending = isAscending;
      }
      
      /**
       * Implement the compare function and do a comparison
       * based on the x-coordinate.
       */
      @Override
      public int compare(DragLabel theDragLabelObject1, DragLabel theDragLabelObject2)
      {
         // Comparison based on the x-coordinate value.
         DragLabel aDragLabel1 = theDragLabelObject1;
         DragLabel aDragLabel2 = theDragLabelObject2;
         // Compares x positions only; labels with equal x compare as equal.
         if (itsAscending)
            return Integer.valueOf(aDragLabel1.getX()).compareTo(Integer.valueOf(aDragLabel2.getX()));
         else
            return Integer.valueOf(aDragLabel2.getX()).compareTo(Integer.valueOf(aDragLabel1.getX()));
      }
   }
   
   /**
    * Show a dialog for editing mouse cycle modes.
    * 
    * @param theOwner
    *           the owner.
    */
   public static void showDialog(ImageViewerContentPane theOwner, AbstractSeriesWindow theSeriesWindow)
   {
      // Opens the dialog for the modality and viewport of an existing series window.
      if ((theOwner == null) || (theOwner.getParent() == null))
      {
         throw new IllegalArgumentException("The owner of the dialog does not exist");
      }
      // Passes null settings maps, so preferences are read from and saved to the
      // PreferenceManager.
      MouseCycleModeDialog aDialog = new MouseCycleModeDialog(theOwner, null, null);
      
      // The modality comes from the series of the image set's first image; if any link in that
      // chain is null, the dialog opens with the default combo selections.
      ReadOnlyImageSet anImageSet = theSeriesWindow.getImageSet();
      if (anImageSet != null)
      {
         ImageSetElement anImageSetElement = anImageSet.getImageSetElement(0);
         if (anImageSetElement != null)
         {
            Image anImage = anImageSetElement.getImage();
            if (anImage != null)
            {
               Series anOwner = anImage.getOwner();
               if (anOwner != null)
               {
                  String aModality = anOwner.getModality();
               String aDefaultScreenType = TWO_D_WINDOW;
               // Maps the window class, and for the MIP and MPR windows whether the viewport is
               // grouped, to one of the six display names; any other window maps to the 2D entry.
               if (theSeriesWindow instanceof Series3DWindow)
               {
                  if (((Series3DWindow) theSeriesWindow).isGroupedViewPort())
                  {
                     aDefaultScreenType = MIP_GROUP_SERIES_WINDOW;
                  }
                  else
                  {
                     aDefaultScreenType = MIP_SINGLE_SERIES_WINDOW;
                  }
               }
               else if (theSeriesWindow instanceof SeriesMPRWindow)
               {
                  if (((SeriesMPRWindow) theSeriesWindow).isGroupedViewPort())
                  {
                     aDefaultScreenType = MPR_GROUP_SERIES_WINDOW;
                  }
                  else
                  {
                     aDefaultScreenType = MPR_SINGLE_SERIES_WINDOW;
                  }
               }
               else if (theSeriesWindow instanceof SeriesMprFusionWindow)
               {
                     aDefaultScreenType = MPR_SINGLE_FUSION_SERIES_WINDOW;
               }
               else
               {
                  aDefaultScreenType = TWO_D_WINDOW;
               }

                  // Selecting items in the combo boxes triggers actionPerformed, which rebuilds
                  // the list for the window's pair before the dialog is shown.
                  aDialog.setModalityAndContainterType(aModality, aDefaultScreenType);
               }
            }
         }
      }
      
      aDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
      aDialog.pack();
      aDialog.setVisible(true);
   }
   
   /* removes all the attached listeners */
   private void disposeListeners()
   {
      // Called only from closeDialog, before dispose; afterwards Save, Cancel and the two combo
      // boxes no longer call actionPerformed.
      removePropertyChangeListener(itsMouseModePropertyChangeListener);
      itsSaveButton.removeActionListener(this);
      itsCancelButton.removeActionListener(this);
      itsContainersCbx.removeActionListener(this);
      itsModalitiesCbx.removeActionListener(this);
   }
   /**
    * Listener to catch the modelchanged property
    * after the drag-drop operation of preview items. 
    */
   private class MouseModePropertyChangeListener implements PropertyChangeListener
   {
      @Override
      public void propertyChange(PropertyChangeEvent theEvent)
      {
         // Other property changes on the list are ignored.
         if (theEvent.getPropertyName().equals("modelchanged"))
         {
            refreshPreviewBox();
         }
      }
   }
   
   public boolean isPreferenceReadOnly(String key)
   {
	   // With template settings, a key is read-only only if its template entry is final, and a key
	   // with no entry counts as editable; without template settings, the PreferenceManager
	   // decides.
	   if (itsTemplateSettings != null)
		{
		   if (itsTemplateSettings.get(key) != null)
		    {
		      return itsTemplateSettings.get(key).isFinal();
		    }    		  
		   return false;
		 }
	   
	   return PreferenceManager.getInstance().isPreferenceReadOnly(key);
   }
}
