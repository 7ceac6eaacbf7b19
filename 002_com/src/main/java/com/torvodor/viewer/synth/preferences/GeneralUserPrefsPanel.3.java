package com.torvodor.viewer.synth.preferences;
import com.torvodor.preferences.EnumPreferenceTypes;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.synth.ui.common.RoundedTextField;
import com.torvodor.viewer.synth.ui.macro.MacroManager;
import com.zennerel.pacs.services.PreferenceDto;
import java.awt.DisplayMode;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.apache.log4j.Logger;

/**
 * User preference panel that can edit either the current user's preferences or a template.
 * Template reads use mTemplateSettings and template changes collect in mModifiedSettings.
 */
public class GeneralUserPrefsPanel extends GeneralPrefsPanel
{

   private static final Logger mLogger = Logger.getLogger(GeneralUserPrefsPanel.class);
   /**
    * Null until set. It must be filled before any read made while the current user's preferences
    * are not being edited.
    */
   private HashMap<String, PreferenceDto> mTemplateSettings = null;
   /**
    * Null until set. It must exist before any update made while the current user's preferences are
    * not being edited.
    */
   private HashMap<String, PreferenceDto> mModifiedSettings = null;

   public class GeneralUserSettingsPanel extends JPanel
   {

      private JCheckBox mCbErConditionalStatus;
      private JPanel mErConditionalStatusOrRulePanel = new JPanel(new GridBagLayout());
      private JPanel mErRuleContainerPane;
      private JPanel mErStatusContainerPane;
      private JPanel mErStatusPanel = new JPanel(new GridBagLayout());
      private JRadioButton mRbERLaunchOnRuleMatch;
      private JRadioButton mRbERLaunchOnStatusMatch;

      private RoundedTextField mErSelectedRule;
      private JButton mBtnSelectRule;

      private JComboBox<String> mPrimaryExamLaunch;

      private JComboBox<String> mCBoxMagToolSize;
      private RoundedTextField mCustomMagToolSize;
      private JComboBox<String> mCBoxBinocularSize;
      private RoundedTextField mCustomBinocularSize;
      private JComboBox<String> mCBoxHotLightSize;
      private RoundedTextField mCustomHotLightSize;
      private JComboBox<String> mCBoxHotLightIntensity;
      private RoundedTextField mCustomHotLightIntensity;

      private RoundedTextField mScreenWidthSmallThreshold;
      public RoundedTextField mScreenWidthLargeThreshold;

      private ModalitySpecificPanel mModalityPanel = null;

      private RoundedTextField mOverlayFontSizeSmall;
      private RoundedTextField mOverlayFontSizeMedium;
      private RoundedTextField mOverlayFontSizeLarge;

      // Misc Preferences
      private RoundedTextField itsTxfRows = new RoundedTextField(2);
      private RoundedTextField itsTxfColumns = new RoundedTextField(2);

      /**
       * Shows or hides the rule and status choices to match the conditional check box and the
       * chosen radio button.
       */
      private void updateERAutoLaunchOnConditionalUI()
      {
         mErConditionalStatusOrRulePanel.setVisible(mCbErConditionalStatus.isSelected());
         mErRuleContainerPane.setVisible(mCbErConditionalStatus.isSelected());
         mErStatusContainerPane.setVisible(mCbErConditionalStatus.isSelected());

         if (mCbErConditionalStatus.isSelected())
         {
            mErSelectedRule.setVisible(mRbERLaunchOnRuleMatch.isSelected());
            mBtnSelectRule.setVisible(mRbERLaunchOnRuleMatch.isSelected());
            mErStatusPanel.setVisible(mRbERLaunchOnStatusMatch.isSelected());
         }
         else
         {
            mErRuleContainerPane.setVisible(false);
            mErStatusContainerPane.setVisible(false);
         }

         // A hidden status panel is taken out of its container so it takes no layout space, and it
         // is added back when it shows again. Its visibility only changes while the conditional
         // box is checked; otherwise it keeps its last state.
         if (!mErStatusPanel.isVisible())
         {
            mErStatusContainerPane.remove(mErStatusPanel);
         }
         else
         {
            mErStatusContainerPane.add(mErStatusPanel);
         }
      }

      private JLabel createScreenResolutionLabel()
      {
         final GraphicsEnvironment graphicsEnv = GraphicsEnvironment.getLocalGraphicsEnvironment();
         final GraphicsDevice[] graphicsDevices = graphicsEnv.getScreenDevices();
         final StringBuilder resolutions = new StringBuilder();

         resolutions.append("<html>Current screen(s) resolution (in pixels):");

         // The label is HTML so each <BR> puts one monitor per line. Monitors are numbered from 1,
         // and height is printed before width, e.g. "Monitor #1 : 1080 (H) x 1920 (W)".
         for (int i = 0; i < graphicsDevices.length; i++)
         {
            final DisplayMode dm = graphicsDevices[i].getDisplayMode();
            resolutions.append("<BR>Monitor #").append(i + 1).append(" : ").append(dm.getHeight()).append(" (H) x ").append(dm.getWidth()).append(" (W)");
         }

         resolutions.append("</html>");
         return new JLabel(resolutions.toString());
      }

      /**
       * Validation is chosen by tab title, and any title not listed here passes.
       */
      public boolean validatePrefs(String thePanelType)
      {
         if (thePanelType.equals("MG Tools"))
         {
            return validateMGPrefs();
         }
         else if (thePanelType.equals("Modality"))
         {
            return mModalityPanel.checkValid();
         }
         else if (thePanelType.equals("Miscellaneous"))
         {
            return validateMiscPrefs();
         }
         else if (thePanelType.equals("Display/Mouse/Keyboard"))
         {
            return validateDisplayResolution();
         }
         else if (thePanelType.equals("Overlays"))
         {
            return validateOverlayFontSize();
         }
         return true;
      }

      private boolean validateMGPrefs()
      {
         try
         {
            // The combo text is upper-cased before it is compared with the CUSTOM constant's
            // string form. A blank custom value, or one below 100, fails with a dialog. Text that
            // will not parse as an integer, or a combo with nothing selected, throws into the
            // catch below, which logs it and returns false without a dialog.
            String aNewPref = mCBoxMagToolSize.getSelectedItem().toString().toUpperCase();
            String textValue = mCustomMagToolSize.getText();
            if (aNewPref.equals(EnumPreferenceTypes.MagnifyGlassToolSize.CUSTOM.toString())
                  && (StringUtils.isNullOrEmpty(textValue) || Integer.parseInt(textValue) < 100))
            {
               JOptionPane.showMessageDialog(null, "Unable to save updated preferences as the below preference validation failed:\nMG Tools" +
                       " - Magnify Glass Tool custom size should be between 100-1000", "Error Message", JOptionPane.ERROR_MESSAGE);
               return false;
            }

            aNewPref = mCBoxBinocularSize.getSelectedItem().toString().toUpperCase();
            textValue = mCustomBinocularSize.getText();
            if (aNewPref.equals(EnumPreferenceTypes.BinocularToolSize.CUSTOM.toString())
                  && (StringUtils.isNullOrEmpty(textValue) || Integer.parseInt(textValue) < 100))
            {
               JOptionPane.showMessageDialog(null, "Unable to save updated preferences as the below preference validation failed:\nMG Tools" +
                       " - Binocular Tool custom size should be between 100-1000", "Error Message", JOptionPane.ERROR_MESSAGE);
               return false;
            }

            aNewPref = mCBoxHotLightSize.getSelectedItem().toString().toUpperCase();
            textValue = mCustomHotLightSize.getText();
            if (aNewPref.equals(EnumPreferenceTypes.HotlightToolSize.CUSTOM.toString())
                  && (StringUtils.isNullOrEmpty(textValue) || Integer.parseInt(textValue) < 100))
            {
               JOptionPane.showMessageDialog(null, "Unable to save updated preferences as the below preference validation failed:\nMG Tools" +
                       " - Hotlight Tool custom size should be between 100-1000", "Error Message", JOptionPane.ERROR_MESSAGE);
               return false;
            }
            // Intensity uses a lower bound of 1 rather than 100.
            aNewPref = mCBoxHotLightIntensity.getSelectedItem().toString().toUpperCase();
            textValue = mCustomHotLightIntensity.getText();
            if (aNewPref.equals(EnumPreferenceTypes.HotlightToolIntensity.CUSTOM.toString())
                  && (StringUtils.isNullOrEmpty(textValue) || Integer.parseInt(textValue) < 1))
            {
               JOptionPane.showMessageDialog(null, "Unable to save updated preferences as the below preference validation failed:\nMG Tools" +
                       " - Hotlight Tool custom Intensity should be between 1-100", "Error Message", JOptionPane.ERROR_MESSAGE);
               return false;
            }
         }
         catch (Exception e)
         {
            mLogger.error("Error while validating MG Tool prefs: ", e);
            return false;
         }
         return true;
      }

      private boolean validateMiscPrefs()
      {
         boolean aTempValid = true;
         String aRows = itsTxfRows.getText();
         String aCols = itsTxfColumns.getText();
         // Both emptiness checks run, so two dialogs can appear in a row, and focus then ends on
         // the columns field.
         if (aRows.length() < 1)
         {
            JOptionPane.showMessageDialog(this, "Must enter a value for rows.");
            itsTxfRows.grabFocus();
            aTempValid = false;
         }
         if (aCols.length() < 1)
         {
            JOptionPane.showMessageDialog(this, "Must enter a value for columns.");
            itsTxfColumns.grabFocus();
            aTempValid = false;
         }
         if (aRows.length() > 0 && aCols.length() > 0)
         {
            int aRowCount = 0;
            try
            {
               aRowCount = Integer.parseInt(aRows);
            }
            catch (Exception e)
            {
               JOptionPane.showMessageDialog(this, "Rows must be an integer value.");
               itsTxfRows.grabFocus();
               aTempValid = false;
            }
            int aColCount = 0;
            try
            {
               aColCount = Integer.parseInt(aCols);
            }
            catch (Exception e)
            {
               JOptionPane.showMessageDialog(this, "Columns must be an integer value.");
               itsTxfColumns.grabFocus();
               aTempValid = false;
            }
            if (aTempValid)
            {
               // The rows and columns are checked as a product. For example, 8 x 8 = 64 passes,
               // while 9 x 8 = 72 and 0 x 5 = 0 fail. The check only runs if both fields parsed,
               // since a failed parse leaves aTempValid false.
               final int numCells = aRowCount * aColCount;
               if (numCells < 1 || numCells > 64)
               {
                  JOptionPane.showMessageDialog(this, "The number of cells must be between " + String.valueOf(1) + " and " + String.valueOf(64) + ".");
                  itsTxfRows.grabFocus();
                  aTempValid = false;
               }
            }
         }
         return aTempValid;
      }

      private boolean validateDisplayResolution()
      {
         // This reads the panel registered under this tab title in mPreferencesList, not
         // necessarily this instance. If no panel is registered under that title, the check
         // passes.
         final GeneralUserSettingsPanel aCurrPanel = (GeneralUserSettingsPanel) mPreferencesList.get("Display/Mouse/Keyboard");
         if (aCurrPanel != null)
         {
            // Both thresholds must be filled in. Small must be at least 500 and large must be at
            // least small, so 500 and 500 pass while 800 and 600 fail.
            if (!aCurrPanel.mScreenWidthSmallThreshold.getText().isEmpty()
                             && !aCurrPanel.mScreenWidthLargeThreshold.getText().isEmpty())
            {
               final int smallResolution = Integer.parseInt(aCurrPanel.mScreenWidthSmallThreshold.getText());
               final int largeResolution = Integer.parseInt(aCurrPanel.mScreenWidthLargeThreshold.getText());
               if (smallResolution < 500)
               {
                  JOptionPane.showMessageDialog(null, "Invalid Resolution! Value for 'Small Resolution is Below' should be atleast 500", "Error Message", JOptionPane.ERROR_MESSAGE);
                  return false;
               }
               else if (largeResolution < smallResolution)
               {
                  JOptionPane.showMessageDialog(null, "Value of 'Large Resolution is Above' should be atleast or greater than 'Small Resolution is Below' ", "Error Message", JOptionPane.ERROR_MESSAGE);
                  return false;
               }
            }
            else
            {
               JOptionPane.showMessageDialog(null, "Invalid Resolution! Value for 'Small Resolution is Below' should be atleast 500\n" +
                             " and 'Large Resolution is Above' should be greater than or atleast the value of 'Small Resolution is Below'", "Error Message", JOptionPane.ERROR_MESSAGE);
               return false;
            }
         }
         return true;
      }

      private boolean validateOverlayFontSize()
      {
         final GeneralUserSettingsPanel aCurrPanel = (GeneralUserSettingsPanel) mPreferencesList.get("Overlays");
         if (aCurrPanel != null)
         {
            if (aCurrPanel.mOverlayFontSizeSmall.getText().isEmpty() || aCurrPanel.mOverlayFontSizeMedium.getText().isEmpty()
                                           || aCurrPanel.mOverlayFontSizeLarge.getText().isEmpty())
            {
               JOptionPane.showMessageDialog(null, "Invalid Font size! Overlay font size should be atleast 8", "Error Message", JOptionPane.ERROR_MESSAGE);
               return false;
            }

            // Each size only has to be at least 8. No order among small, medium and large is
            // required, so 8, 14, 10 passes.
            final int smallFontSize = Integer.parseInt(aCurrPanel.mOverlayFontSizeSmall.getText());
            final int mediumFontSize = Integer.parseInt(aCurrPanel.mOverlayFontSizeMedium.getText());
            final int largeFontSize = Integer.parseInt(aCurrPanel.mOverlayFontSizeLarge.getText());
            //Min font size is 8
            if ((smallFontSize < 8)
                || (mediumFontSize < 8)
                || (largeFontSize < 8))
            {
               JOptionPane.showMessageDialog(null, "Invalid Font size! Overlay font size should be atleast 8", "Error Message", JOptionPane.ERROR_MESSAGE);
               return false;
            }
         }
         return true;
      }

      private String[] getMacroList()
      {
         final List<String> aMacroNameList = new ArrayList<String>();
         // Add none option
         aMacroNameList.add("None");
         aMacroNameList.addAll(MacroManager.getInstance().getMacroNames());
         return aMacroNameList.toArray(new String[aMacroNameList.size()]);
      }

      public void refreshMacroList()
      {
         // The saved macro name is read before the combo is cleared and rebuilt. Adding the first
         // item selects "None", and setSelectedItem on a non-editable combo ignores a name that is
         // not in the list. So a macro that no longer exists leaves "None" selected.
         final String currentItem = getCurrentPreference("primaryexamlaunch", "");

         mPrimaryExamLaunch.removeAllItems();
         for (final String macroName : getMacroList())
         {
            mPrimaryExamLaunch.addItem(macroName);
         }
         mPrimaryExamLaunch.setSelectedItem(currentItem);
      }

      /**
       * Save the status for the current tab
       */
      public void savePrefs(String panelType)
      {
         // Saving is dispatched on the tab title. "Xml Integration" and any title not listed save
         // nothing.
         if (panelType.equals("Start-up"))
         {
            saveStartupPrefs();
         }
         else if (panelType.equals("Shutdown"))
         {
            saveShutdownPrefs();
         }
         else if (panelType.equals("Study"))
         {
            saveStudyPrefs();
         }
         else if (panelType.equals("Hanging Protocols"))
         {
            saveHPPrefs();
         }
         else if (panelType.equals("Key Images"))
         {
            saveKeyImagePrefs();
         }
         else if (panelType.equals("3D"))
         {
            save3DPrefs();
         }
         else if (panelType.equals("Annotations"))
         {
            saveAnnotationPrefs();
         }
         else if (panelType.equals("MG Tools"))
         {
            saveMGPrefs();
         }
         else if (panelType.equals("Merge Messenger"))
         {
            saveMessengerPrefs();
         }
         else if (panelType.equals("Display/Mouse/Keyboard"))
         {
            saveInputDevicePrefs();
         }
         else if (panelType.equals("Modality"))
         {
            saveModalityPrefs();
         }
         else if (panelType.equals("Overlays"))
         {
            saveOverlayPrefs();
         }
         else if (panelType.equals("PowerScribe"))
         {
            savePowerScribePrefs();
         }
         else if (!panelType.equals("Xml Integration"))
         {
            // Xml Integration has nothing to save here
            if (panelType.equals("Miscellaneous"))
            {
               saveMiscPrefs();
            }
            else if (panelType.equals("Worklist Color"))
            {
               saveWorklistColorPref();
            }
            else if (panelType.equals("QC"))
            {
               saveQCColumnPref();
            }
            else if (panelType.equals("Thumbnail"))
            {
               saveThumbnailUserPref();
            }
         }
      }

      /**
       * Save the toolbar commands for the given toolbar tab
       */
      public void saveSubGroups(String panelType)
      {
         // A failure on one toolbar is logged by message only and not rethrown, so the caller
         // carries on with the other tabs.
         if (panelType.equals("Application Toolbar"))
         {
            try
            {
               saveApplicationToolbarCommands();
            }
            catch (Exception theException)
            {
               mLogger.error("Exception during save the application tool bar information " + theException.getMessage());
            }
         }
         else if (panelType.equals("Study Toolbar"))
         {
            try
            {
               saveStudyToolbarCommands();
            }
            catch (Exception theException)
            {
               mLogger.error("Exception during save the study tool bar information " + theException.getMessage());
            }
         }
         else if (panelType.equals("Series Toolbar"))
         {
            try
            {
               saveSeriesToolbarCommands();
            }
            catch (Exception theException)
            {
               mLogger.error("Exception during save the series tool bar information " + theException.getMessage());
            }
         }
      }

      private List<ItemNameField> getModalityList()
      {
         return mModalityPanel.getModalityList();
      }

      /**
       * Builds a transfer object holding only the key and the value.
       */
      private PreferenceDto createPreferenceDto(String key, String value)
      {
         PreferenceDto cfgDto = new PreferenceDto();
         cfgDto.setId(key);
         cfgDto.setValue(value);
         return cfgDto;
      }

      private String getCurrentPreference(String key, String defaultVal)
      {
         String currPref = defaultVal;

         // When not editing the current user, values come from mTemplateSettings, which must be
         // set by then, and a missing key yields defaultVal. Otherwise the read goes through
         // PreferenceManager.
         if (!isCurrentUserPreferenceBeingEdited())
         {
            if (mTemplateSettings.containsKey(key))
            {
               currPref = mTemplateSettings.get(key).getValue();
            }
         }
         else
         {
            currPref = PreferenceManager.getInstance().getPreference(key, defaultVal);
         }

         return currPref;
      }

      private float getCurrentFloatPreference(String key, float defaultVal)
      {
         float currPref = defaultVal;

         if (!isCurrentUserPreferenceBeingEdited())
         {
            // A null or empty stored value counts as absent here and falls back to defaultVal.
            if (mTemplateSettings.containsKey(key) && !StringUtils.isNullOrEmpty(mTemplateSettings.get(key).getValue()))
            {
               currPref = Float.parseFloat(mTemplateSettings.get(key).getValue());
            }
         }
         else
         {
            currPref = PreferenceManager.getInstance().getPreferenceAsFloat(key, defaultVal);
         }

         return currPref;
      }

      private int getCurrentIntPreference(String key, int defaultVal)
      {
         int currPref = defaultVal;

         if (!isCurrentUserPreferenceBeingEdited())
         {
            if (mTemplateSettings.containsKey(key) && mTemplateSettings.get(key).getValue() != null)
            {
               currPref = Integer.parseInt(mTemplateSettings.get(key).getValue());
            }
         }
         else
         {
            currPref = PreferenceManager.getInstance().getPreferenceAsInt(key, defaultVal);
         }

         return currPref;
      }

      private Boolean getCurrentBooleanPreference(String key, Boolean defaultVal)
      {
         Boolean currPref = defaultVal;

         if (!isCurrentUserPreferenceBeingEdited())
         {
            if (mTemplateSettings.containsKey(key))
            {
               // Boolean.parseBoolean returns true only for "true" in any case. A null or any
               // other stored text becomes false, not defaultVal.
               currPref = Boolean.parseBoolean(mTemplateSettings.get(key).getValue());
            }
         }
         else
         {
            currPref = PreferenceManager.getInstance().getPreferenceAsBoolean(key, defaultVal);
         }
         return currPref;
      }

      private void updatePreference(String key, String value)
      {
         // In template mode a change is only recorded in mModifiedSettings, where it replaces any
         // earlier entry for the same key. Otherwise it is written through PreferenceManager at
         // once.
         if (!isCurrentUserPreferenceBeingEdited())
         {
            mModifiedSettings.put(key, createPreferenceDto(key, value));
         }
         else
         {
            PreferenceManager.getInstance().setPreference(key, value);
         }
      }

      private void updatePreference(String key, Boolean value)
      {
         // The value is unboxed in both branches, so it must not be null.
         if (!isCurrentUserPreferenceBeingEdited())
         {
            mModifiedSettings.put(key, createPreferenceDto(key, Boolean.toString(value.booleanValue())));
         }
         else
         {
            PreferenceManager.getInstance().setPreference(key, value.booleanValue());
         }
      }

      private void updatePreference(String key, Integer value)
      {
         // The value is unboxed in both branches, so it must not be null.
         if (!isCurrentUserPreferenceBeingEdited())
         {
            mModifiedSettings.put(key, createPreferenceDto(key, Integer.toString(value.intValue())));
         }
         else
         {
            PreferenceManager.getInstance().setPreference(key, value.intValue());
         }
      }
   }
}
