/*
 * Dialog for binding actions to mouse buttons in 2D and 3D viewports, wrapping a MouseToolPanel
 * between a title bar and Save/Cancel buttons. Save turns each viewport's assignments into a
 * comma-separated string of command codes and stores it either into the caller's modifiedSettings
 * map or, when that map is null, directly through PreferenceManager. Unless the dialog edits
 * template preferences, the title bar also offers Restore Defaults, which resets both keys on the
 * server in a SwingWorker and then reloads preferences. While open, the dialog forwards every
 * mouse-motion event in the application to the tool panel; dispose removes that hook.
 */
package com.torvodor.viewer.synth.ui;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.MouseActionItem;
import com.torvodor.util.AuthenticationUtils;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.images.ImageLoader;
import com.torvodor.viewer.synth.ui.progressindicator.SpinningProgressIndicator;
import com.torvodor.viewer.synth.ui.widget.GradientPanel;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.pacs.services.PreferenceDto;
import com.zennerel.pacs.services.TemplatedUserManagementService;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

import org.apache.log4j.Logger;

public class MouseToolConfigurationDialog extends SynthDialog
{
   private static final Logger logger = Logger.getLogger(MouseToolConfigurationDialog.class);
   private static final long serialVersionUID = 1110850377908379096L;

   private JButton saveButton;
   private JButton cancelButton;
   private MouseToolPanel mouseToolPanel;
   /**
    * Global listener registered on the default Toolkit in initUI and removed in dispose.
    */
   private AWTEventListener mouseListener;

   private static final String title = "Mouse Configuration";
   public static final String MOUSE_KEY_2D_PREFERENCE  = "mouseAction.2D";
   public static final String MOUSE_KEY_3D_PREFERENCE = "mouseAction.3D";
   /**
    * Both preference keys are reset together by Restore Defaults.
    */
   private static final List<String> mousePreferenceKeyList =
      Arrays.asList(MOUSE_KEY_2D_PREFERENCE, MOUSE_KEY_3D_PREFERENCE);

   /**
    * templateSettings supplies the final flag for saved entries; when modifiedSettings is
    * non-null, saving writes into that map instead of PreferenceManager. Both maps are passed
    * through to MouseToolPanel.
    */
   private HashMap<String, PreferenceDto> templateSettings = null;
   private HashMap<String, PreferenceDto> modifiedSettings = null;

   /**
    * Null is handled like false: the warning label and Restore Defaults link are added.
    */
   private final Boolean isTemplatePreference;

   private JPanel mouseTitlePanel;
   private JLabel warningLabel;

   private MouseToolConfigurationDialog(HashMap<String, PreferenceDto> templateSettings, HashMap<String, PreferenceDto> modifiedSettings, Boolean isTemplatePreference)
   {
      this.templateSettings = templateSettings;
      this.modifiedSettings = modifiedSettings;
      this.isTemplatePreference = isTemplatePreference;

      initUI();
   }

   /**
    * The only way to open the dialog, since the constructor is private; builds it with the given
    * maps and makes it visible.
    */
   public static void showDialog(HashMap<String, PreferenceDto> templateSettings,
                                 HashMap<String, PreferenceDto> modifiedSettings,
                                 Boolean isTemplatePreference)
   {
      MouseToolConfigurationDialog mouseToolConfigurationDialog = new MouseToolConfigurationDialog(templateSettings,
         modifiedSettings, isTemplatePreference);
      mouseToolConfigurationDialog.setName("jDialog_MouseConfiguration");
      mouseToolConfigurationDialog.setVisible(true);
   }

   @Override
   public void dispose()
   {
      // The listener is registered application-wide on the Toolkit, so without this removal it
      // would keep calling into this dialog's panel after the window closes.
      Toolkit.getDefaultToolkit().removeAWTEventListener(mouseListener);
      super.dispose();
   }

   private void initUI()
   {
      setTitle(title);
      GridBagLayout layout = new GridBagLayout();
      // Three rows: title bar, tool panel, buttons; only the middle row has a weight, so it takes
      // the extra height. The five columns only set minimum widths; every component spans all of
      // them.
      layout.rowWeights = new double[]{0.0, 0.1, 0.0};
      layout.rowHeights = new int[]{66, 88, 70};
      layout.columnWeights = new double[]{0.0, 0.1, 0.0, 0.0, 0.0};
      layout.columnWidths = new int[]{20, 142, 164, 131, 105};

      this.setLayout(layout);

      mouseTitlePanel = new GradientPanel(new Color(55, 55, 55), new Color(53, 53, 53), new Color(23, 23, 23), 0.05f, 0.1f, Color.BLACK, 7, 7);

      mouseTitlePanel.setLayout(new BorderLayout());

      // Title label
      JLabel titleLabel = WidgetFactory.getInstance().getJLabel();
      titleLabel.setFont(new Font(null, Font.BOLD, 20));
      titleLabel.setText(title);
      titleLabel.setBorder(new EmptyBorder(0, 15, 0, 0));
      titleLabel.setForeground(new Color(255, 255, 255));
      mouseTitlePanel.add(titleLabel, BorderLayout.WEST);

      // warningLabel is created only in this branch, and restoreToDefaults writes to it; this
      // branch is also the only place its trigger is added.
      if (null==isTemplatePreference || !isTemplatePreference)
      {
         // Warning label if any
         warningLabel = new JLabel();
         warningLabel.setForeground(Color.YELLOW);
         warningLabel.setHorizontalAlignment(JLabel.CENTER);
         mouseTitlePanel.add(warningLabel, BorderLayout.CENTER);

         // Restore icon
         ImageIcon restoreIcon = ImageLoader.getImageIcon("restore.png");
         JLabel restoreLabel = new JLabel("Restore Defaults", restoreIcon, JLabel.CENTER);
         restoreLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
         restoreLabel.setBorder(new EmptyBorder(0, 0, 0, 15));
         restoreLabel.setForeground(new Color(255, 255, 255));

         // Restore starts on mouse press and first asks for confirmation.
         restoreLabel.addMouseListener(new RestoreListener());
         mouseTitlePanel.add(restoreLabel, BorderLayout.EAST);
      }

      this.getContentPane().add(mouseTitlePanel, new GridBagConstraints(0, 0, 5, 1, 0.0, 0.0,
         GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
         new Insets(10, 10, 5, 10), 0, 0));

      // Receives the same maps as the dialog, so both work from the caller's settings.
      mouseToolPanel = new MouseToolPanel(templateSettings, modifiedSettings);
      this.getContentPane().add(mouseToolPanel, new GridBagConstraints(0, 1, 5, 1, 0.0, 0.0,
         GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
         new Insets(5, 10, 10, 10), 0, 0));

      this.getContentPane().add(createMouseToolActionPanel(), new GridBagConstraints(0, 2, 5, 1, 0.0, 0.0,
         GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
         new Insets(10, 10, 10, 10), 0, 0));

      this.setMinimumSize(new Dimension(980, 800));

      //monitor mouse motion events on the screen
      mouseListener = new AWTEventListener()
      {
         @Override
         public void eventDispatched(AWTEvent event)
         {
            if (event instanceof MouseEvent)
            {
               mouseToolPanel.mouseMoved((MouseEvent)event);
            }
         }
      };

      // MOUSE_MOTION_EVENT_MASK delivers moved and dragged events from any component, with
      // coordinates relative to that component, all to mouseToolPanel.mouseMoved.
      Toolkit.getDefaultToolkit().addAWTEventListener(mouseListener, AWTEvent.MOUSE_MOTION_EVENT_MASK);
   }

   private class RestoreListener extends MouseAdapter
   {
      @Override
      public void mousePressed(MouseEvent event)
      {
         // The null parent means the confirmation is not tied to this dialog; any answer but Yes,
         // including closing it, leaves settings untouched.
         int selection = JOptionPane.showConfirmDialog(null,
            "You are about to reset your mouse configuration to the default settings.\n" +
               "Would you like to continue?", "Reset Preferences", JOptionPane.YES_NO_OPTION);
         if (selection == JOptionPane.YES_OPTION)
         {
            restoreToDefaults();
         }
      }
   }

   /**
    * Resets both mouse keys for the logged-in user on a background thread while a spinner covers
    * the tool panel; results reach the UI only in done, on the event thread.
    */
   public void restoreToDefaults()
   {
      SpinningProgressIndicator spinningProgressIndicator = new SpinningProgressIndicator(mouseToolPanel, "Restoring to default settings");

      SwingWorker<Boolean, Void> worker = new SwingWorker<Boolean, Void>()
      {
         @Override
         public Boolean doInBackground()
         {
            try
            {
               // Server URL, user name and service all come from the running application; any
               // exception from these calls is logged and becomes a false result.
               TemplatedUserManagementService templateUserManagementService = WebServiceClientCache.getInstance().getTemplateUserManagementService(ViewerApplication.getServerRootURL());
               String currentUser = AuthenticationUtils.getAuthenticatedUserName(ViewerApplication.getServerRootURL());
               templateUserManagementService.resetPreferencesForUser(currentUser, mousePreferenceKeyList);

               return true;
            }
            catch (Exception exception)
            {
               logger.error("Error while restoring mouse mode preference", exception);
               return false;
            }
         }

         @Override
         public void done()
         {
            // The spinner is removed first, so it disappears whether the reset succeeded, failed
            // or get throws.
            spinningProgressIndicator.dispose();
            try
            {
               // On success the warning is cleared and preferences are reloaded before the panel
               // is reset; on failure only the warning text changes and the panel keeps its
               // current assignments.
               if (get())
               {
                  //Restored Successfully
                  warningLabel.setText("");

                  // Refresh mouse mode preference
                  PreferenceManager.getInstance().reloadPreferences();
                  // Refresh mouse panel as per default values
                  mouseToolPanel.resetPanel();
               }
               else
               {
                  // Error
                  warningLabel.setText("Your default configuration were not restored successfully. Please try again.");
               }
            }
            catch (Exception exp)
            {
               // Exceptions from get, such as interruption, are only logged; the warning label is
               // left as it was.
               logger.error("Error while restoring mouse mode preference", exp);
            }
         }
      };
      worker.execute();
   }

   private JPanel createMouseToolActionPanel()
   {
      JPanel actionPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 7, 5));
      actionPanel.setPreferredSize(new Dimension(100, 40));

      saveButton = WidgetFactory.getInstance().getJButton("Save");
      saveButton.setName("BlueButton");
      saveButton.setPreferredSize(new Dimension(100, 45));
      saveButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
      // Save writes settings and then closes; Cancel only closes. Both go through dispose, which
      // also drops the global mouse listener.
      saveButton.addActionListener(new ActionListener()
      {
         @Override
         public void actionPerformed(ActionEvent e)
         {
            saveMouseActionTool();
            dispose();
         }
      });

      cancelButton = WidgetFactory.getInstance().getJButton("Cancel");
      cancelButton.setName("GreyButton");
      cancelButton.setPreferredSize(new Dimension(100, 45));
      cancelButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
      cancelButton.addActionListener(new ActionListener()
      {
         @Override
         public void actionPerformed(ActionEvent e)
         {
            dispose();
         }
      });

      actionPanel.add(saveButton);
      actionPanel.add(cancelButton);

      return actionPanel;
   }

   /**
    * Formats both viewports before choosing a target. With a modifiedSettings map, new
    * PreferenceDto entries replace any under the two keys there, and the final flag is copied from
    * templateSettings, which must then be non-null, or is false when the key is absent; otherwise
    * both strings go straight to PreferenceManager.
    */
   private void saveMouseActionTool()
   {
      Map<String, MouseActionToolsPanel.ActionToolTableData> assignedItem2D = mouseToolPanel.get2DViewportAssignedItems();
      Map<String, MouseActionToolsPanel.ActionToolTableData> assignedItem3D = mouseToolPanel.get3DViewportAssignedItems();

      String selectionlist2D = getFormattedValue(assignedItem2D);
      String selectionlist3D = getFormattedValue(assignedItem3D);

      if (modifiedSettings!= null)
      {
         PreferenceDto prefDto2D = new PreferenceDto();
         prefDto2D.setId(MOUSE_KEY_2D_PREFERENCE);
         prefDto2D.setValue(selectionlist2D);
         Boolean is2DPrefFinal = false;
         if(templateSettings.containsKey(MOUSE_KEY_2D_PREFERENCE))
         {
            is2DPrefFinal =  templateSettings.get(MOUSE_KEY_2D_PREFERENCE).isFinal();
         }
         prefDto2D.setFinal(is2DPrefFinal);
         modifiedSettings.put(MOUSE_KEY_2D_PREFERENCE, prefDto2D);

         PreferenceDto prefDto3D = new PreferenceDto();
         prefDto3D.setId(MOUSE_KEY_3D_PREFERENCE);
         prefDto3D.setValue(selectionlist3D);
         Boolean is3DPrefFinal = false;
         if(templateSettings.containsKey(MOUSE_KEY_3D_PREFERENCE))
         {
            is3DPrefFinal =  templateSettings.get(MOUSE_KEY_3D_PREFERENCE).isFinal();
         }
         prefDto3D.setFinal(is3DPrefFinal);
         modifiedSettings.put(MOUSE_KEY_3D_PREFERENCE, prefDto3D);
      }
      else
      {
         PreferenceManager.getInstance().setPreference(MOUSE_KEY_2D_PREFERENCE, selectionlist2D);
         PreferenceManager.getInstance().setPreference(MOUSE_KEY_3D_PREFERENCE, selectionlist3D);
      }
   }

   /**
    * Builds one slot per MouseKey in enum order, separated by commas, holding the command code or
    * a single space when unassigned. With three keys and only the first bound to code A, the
    * result is "A, , ". Position alone ties a code to its button.
    */
   private String getFormattedValue(Map<String, MouseActionToolsPanel.ActionToolTableData> assignedItem)
   {
      StringBuilder selectionlist = new StringBuilder();

      boolean isNext = false;
      for (MouseActionItem.MouseKey mouseKey : MouseActionItem.MouseKey.values())
      {
         MouseActionToolsPanel.ActionToolTableData actionToolTableData = assignedItem.get(mouseKey.getValue());

         // The comma goes before every slot but the first, so n keys always give n-1 commas.
         if (isNext)
            selectionlist.append(",");

         if (actionToolTableData != null)
            selectionlist.append(actionToolTableData.getCommandCode());
         else
            selectionlist.append(" ");

         isNext = true;
      }

      // The guard avoids building the log message when debug logging is off.
      if (logger.isDebugEnabled())
         logger.debug("Mouse key preference to save is " + selectionlist);
      return selectionlist.toString();
   }
}
