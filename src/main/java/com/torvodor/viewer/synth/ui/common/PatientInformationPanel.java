/*
 * Builds a one-row patient banner showing name, birth date and sex, plus, when enabled, age, local
 * issuer and ID, master issuer and ID, and study count, placed by GridBag into
 * itsInformationPanel. The full constructor stores the values and fills the master fields with a
 * placeholder. It then runs initGUI once to create the cells. When master IDs are shown and both
 * the local ID and issuer are non-empty, it asks MasterIDManager for the master pair. The returned
 * pair and the callback both write into the master fields and the retained master text fields,
 * then rebuild the pipe-separated tooltip shared by the panel and its text fields.
 */
package com.torvodor.viewer.synth.ui.common;

import com.torvodor.study.query.patient.MasterIDFetchUICallback;
import com.torvodor.study.query.patient.MasterIDManager;
import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.ui.UIUtilities;
import com.zennerel.performance.PerformanceMetrics;
import com.zennerel.util.PatientIDPair;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JTextField;

public class PatientInformationPanel extends GradientInfoPanel {
   private static final long serialVersionUID = 1L;

   /**
    * Only a positive count gets a separator and a cell and appears in the tooltip; zero or a
    * negative value leaves two empty cells instead.
    */
   private int itsStudyCount;
   private String itsPatientId;
   private String itsPtIdIssuer;
   private String itsMasterPatientId;
   private String itsMasterPtIdIssuer;
   private String itsPatientSex;
   private String itsPatientAge;
   private String itsPatientBirthDate;
   private String itsPatientName;
   /**
    * Unlike the other cells, these two text fields are kept so later master values can be written
    * into them; each stays null unless initGUI created it under its MasterIDManager display flag.
    */
   private JTextField itsMasterPatientIdTextField;
   private JTextField itsMasterPtIdIssuerTextField;

   //Flag to indicate if this is being called in situation of displaying Patient Information from Study Tagging dialog or not
   private boolean isStudyTaggingDialog = false;

   /**
    * All values are empty and the count is zero, so the empty ID and issuer make the constructor
    * skip the master lookup, and the master cells keep the placeholder.
    */
   public PatientInformationPanel() {
      this("", "", "", "", "", "", 0, "", false);
   }

   /**
    * Same as the full constructor, with no study count cell and the tagging-dialog behaviour off.
    */
   public PatientInformationPanel(String thePatientName, String theMrn, String thePtIdIssuer, String theDateOfBirth, String theSex, String theAge, String theStudyDate) {
      this(thePatientName, theMrn, thePtIdIssuer, theDateOfBirth, theSex, theAge, 0, theStudyDate, false);
   }

   public PatientInformationPanel(String thePatientName, String theMrn, String thePtIdIssuer, String theDateOfBirth, String theSex, String theAge, int theStudyCount, String theStudyDate, boolean isStudyTaggingDialog) {
      // The name is stored already formatted as a DICOM person name, so the cell and the tooltip
      // both use the formatted form.
      setPatientName(ClientDisplayUtils.formatDICOMPersonName(thePatientName));
      setPatientId(theMrn);
      setPtIdIssuer(thePtIdIssuer);
      setPatientSex(theSex);
      // The displayed age is derived by ClientDisplayUtils from the study date, the given age and
      // the birth date, not taken from theAge alone.
      setPatientAge(ClientDisplayUtils.getPatientAge(theStudyDate, theAge, theDateOfBirth));
      // A null birth date becomes an empty string rather than being passed to the date formatter.
      setPatientBirthDate(theDateOfBirth != null ? UIUtilities.formatDate(theDateOfBirth) : "");
      // Show placeholder MasterPatientId/MasterPtIdIssuer values first
      setMasterPatientId("...");
      // The placeholder is what initGUI first shows, and it is non-null, so the master issuer cell
      // passes its null check; it stays in place when no lookup runs.
      setMasterPtIdIssuer("...");
      itsStudyCount = theStudyCount;
      this.isStudyTaggingDialog = isStudyTaggingDialog;
      // initGUI reads the getters only once, so it must come after the setters above; it must also
      // come before the lookup, so the master text fields exist to be updated.
      initGUI();

      //MasterIDManager obtains the master ID for the source pair; the callback refreshes the banner
      //once the master ID becomes available

      if(MasterIDManager.getInstance().shouldDisplayMasterID() && itsPatientId != null && itsPtIdIssuer != null && !itsPatientId.isEmpty() && !itsPtIdIssuer.isEmpty()) {

         // The lookup is keyed by the local ID and issuer pair; the same pair's string also keys
         // the timing record below.
         PatientIDPair sourcePair = new PatientIDPair(itsPatientId, itsPtIdIssuer);

         // The callback repeats the updates applied below to the returned pair, and additionally
         // calls validate so the panel lays out again for the new text widths.
         PatientIDPair masterID = MasterIDManager.getMasterIDFromSourcePair(sourcePair, new MasterIDFetchUICallback( pair -> {
            this.setMasterPatientId(pair.getPid());
            this.setMasterPtIdIssuer(pair.getIpid());

            if(itsMasterPatientIdTextField != null) {
               itsMasterPatientIdTextField.setText(this.getMasterPatientId());
            }

            if(itsMasterPtIdIssuerTextField != null) {
               itsMasterPtIdIssuerTextField.setText(this.getMasterPtIdIssuer());
            }

            this.validate();

            this.updateToolTipText();
            this.updateComponentsToolTipText();
         }));

         // add event timestamp
         if (ViewerApplication.isArgumentPresent("automationMode")) {
            // A display time in epoch milliseconds is recorded only when the automationMode
            // argument is present.
            PerformanceMetrics.getInstance().addMasterIdDisplayTiming(sourcePair.toString(),
                    System.currentTimeMillis());
         }

         // Continue with the obtained masterId...
         this.setMasterPatientId(masterID.getPid());
         this.setMasterPtIdIssuer(masterID.getIpid());

         // The null checks are needed because each master text field exists only when its display
         // flag was on during initGUI.
         if(itsMasterPatientIdTextField != null) {
            itsMasterPatientIdTextField.setText(this.getMasterPatientId());
         }

         if(itsMasterPtIdIssuerTextField != null) {
            itsMasterPtIdIssuerTextField.setText(this.getMasterPtIdIssuer());
         }

         // The tooltips are rebuilt so they show the new master values instead of the placeholder.
         this.updateToolTipText();
         this.updateComponentsToolTipText();
      }
   }

   @Override
   protected void initGUI() {
      super.initGUI();

      // Every cell added takes the next column of row 0, so the order of the blocks below is the
      // left-to-right order. Example: an unformatted banner with no tagging, all IDs shown and a
      // count of 3 fills columns 0 to 14, with the count at 14.
      int column = 0;
      // The tooltip is built once from the current values, which also sets it on the panel; each
      // cell reuses this string until updateComponentsToolTipText rebuilds it.
      String tooltipText = updateToolTipText();
      boolean isPatientBannerToBeFormatted = ClientDisplayUtils.isPatientBannerToBeFormatted();
      // The formatted banner uses 4-pixel horizontal padding instead of 10 and anchors value cells
      // EAST instead of WEST.
      Insets valueInsets = isPatientBannerToBeFormatted ? new Insets(10, 4, 10, 4) : new Insets(10, 10, 10, 10);
      int anchorAlignment = isPatientBannerToBeFormatted ? GridBagConstraints.EAST : GridBagConstraints.WEST;

      // PATIENT NAME
      JTextField patientName = getTextFieldForString(getPatientName());
      patientName.setToolTipText(tooltipText);
      // The name cell always uses 10-pixel insets and WEST, whatever the banner format.
      itsInformationPanel.add(patientName, new GridBagConstraints(column++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));

      // PATIENT DOB
      itsInformationPanel.add(getSeparator(), new GridBagConstraints(column++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, valueInsets, 0, 0));
      JTextField patientDOBTextField = getTextFieldForString(getPatientBirthDate());
      patientDOBTextField.setToolTipText(tooltipText);
      if (isPatientBannerToBeFormatted) {
         // In the formatted banner, from here on every later label and value cell uses 2-pixel
         // horizontal padding; the first separator above already used the 4-pixel value.
         valueInsets = new Insets(10, 2, 10, 2);
         JLabel patientDOBLabel = WidgetFactory.getInstance().getJLabel(ClientDisplayUtils.getLabel("Patient.Banner.Born"));    //born
         patientDOBLabel.setFont(WidgetFactory.getInstance().getDefaultFont(Font.PLAIN, 12));
         patientDOBLabel.setForeground(new Color(151, 151, 151));
         itsInformationPanel.add(patientDOBLabel, new GridBagConstraints(column++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, valueInsets, 0, 0));
         // set the font size specially
         if (!StringUtils.isNullOrEmpty(getPatientAge())) {
            patientDOBTextField.setFont(WidgetFactory.getInstance().getDefaultFont(Font.PLAIN, 12));
            patientDOBTextField.setText(patientDOBTextField.getText() + " (" + getPatientAge() + ")");
            patientDOBTextField.setToolTipText(patientDOBTextField.getToolTipText() + " (" + getPatientAge() + ")");
         }
      }
      itsInformationPanel.add(patientDOBTextField, new GridBagConstraints(column++, 0, 1, 1, 0, 0, anchorAlignment, GridBagConstraints.BOTH, valueInsets, 0, 0));

      // SEX
      itsInformationPanel.add(getSeparator(), new GridBagConstraints(column++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));
      // The cell shows the sex as formatted by ClientDisplayUtils, while the tooltip carries the
      // raw stored value.
      JTextField patientSexTextField = getTextFieldForString(ClientDisplayUtils.getFormattedSex(getPatientSex()));
      patientSexTextField.setToolTipText(tooltipText);
      if (isPatientBannerToBeFormatted) {
         JLabel patientSexLabel = WidgetFactory.getInstance().getJLabel(ClientDisplayUtils.getLabel("Patient.Banner.Sex"));    //Sex
         patientSexLabel.setFont(WidgetFactory.getInstance().getDefaultFont(Font.PLAIN, 12));
         patientSexLabel.setForeground(new Color(151, 151, 151));
         itsInformationPanel.add(patientSexLabel, new GridBagConstraints(column++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, valueInsets, 0, 0));
         patientSexTextField.setToolTipText(tooltipText);
         patientSexTextField.setFont(WidgetFactory.getInstance().getDefaultFont(Font.PLAIN, 12));
      }
      itsInformationPanel.add(patientSexTextField, new GridBagConstraints(column++, 0, 1, 1, 0, 0, anchorAlignment, GridBagConstraints.BOTH, valueInsets, 0, 0));

      // AGE
      if (!StringUtils.isNullOrEmpty(getPatientAge()) && isStudyTaggingDialog && !isPatientBannerToBeFormatted) {
         // draw the separator
         itsInformationPanel.add(getSeparator(), new GridBagConstraints(column++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(10,10,10,10), 0, 0));
         // draw the age
         JTextField patientAgeTextField = getTextFieldForString(getPatientAge());
         patientAgeTextField.setToolTipText(tooltipText);
         itsInformationPanel.add(patientAgeTextField, new GridBagConstraints(column++, 0, 1, 1, 0, 0, anchorAlignment, GridBagConstraints.BOTH, valueInsets, 0, 0));
      }

      // PTIDISSUER
      if(MasterIDManager.getInstance().shouldDisplayLocalID()) {
         // The local issuer and the local ID come from two blocks under the same flag, so the
         // issuer cell always sits immediately left of the ID's separator.
         itsInformationPanel.add(getSeparator(), new GridBagConstraints(column++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));
         // PTIDISSUER label
         if (isPatientBannerToBeFormatted) {
            JLabel localIPIDLabel = WidgetFactory.getInstance().getJLabel(ClientDisplayUtils.getLabel("Patient.LocalIPID"));    //Local IP ID
            localIPIDLabel.setFont(WidgetFactory.getInstance().getDefaultFont(Font.PLAIN, 12));
            localIPIDLabel.setForeground(new Color(151, 151, 151));
            itsInformationPanel.add(localIPIDLabel, new GridBagConstraints(column++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, valueInsets, 0, 0));
         }
         // PTIDISSUER value
         JTextField localPatientIPIDField = getTextFieldForString(getPtIdIssuer());
         localPatientIPIDField.setToolTipText(tooltipText);
         if (isPatientBannerToBeFormatted) {
            localPatientIPIDField.setFont(WidgetFactory.getInstance().getDefaultFont(Font.PLAIN, 12));
         }
         itsInformationPanel.add(localPatientIPIDField, new GridBagConstraints(column++, 0, 1, 1, 0, 0, anchorAlignment, GridBagConstraints.BOTH, valueInsets, 0, 0));
      }


      //show Local Id to the user
      if(MasterIDManager.getInstance().shouldDisplayLocalID()) {
         itsInformationPanel.add(getSeparator(), new GridBagConstraints(column++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));
         // PATIENTID value
         JTextField localPatientIDField = getTextFieldForString(getPatientId());
         localPatientIDField.setToolTipText(tooltipText);
         if (isPatientBannerToBeFormatted) {
            // PATIENTID label
            JLabel localIDLabel = WidgetFactory.getInstance().getJLabel(ClientDisplayUtils.getLabel("Patient.LocalID"));  //Local ID
            localIDLabel.setFont(WidgetFactory.getInstance().getDefaultFont(Font.PLAIN, 12));
            localIDLabel.setForeground(new Color(151, 151, 151));
            itsInformationPanel.add(localIDLabel, new GridBagConstraints(column++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, valueInsets, 0, 0));
            localPatientIDField.setFont(WidgetFactory.getInstance().getDefaultFont(Font.PLAIN, 12));
         }
         itsInformationPanel.add(localPatientIDField, new GridBagConstraints(column++, 0, 1, 1, 0, 0, anchorAlignment, GridBagConstraints.BOTH, valueInsets, 0, 0));
      }


      // show Master Patient IPID if available
      if(MasterIDManager.getInstance().shouldDisplayMasterIPID() && getMasterPtIdIssuer() != null) {
         // The placeholder is set before initGUI runs, so in the constructor path the null check
         // passes and the cell is drawn whenever the flag is on.
         itsInformationPanel.add(getSeparator(), new GridBagConstraints(column++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));
         if (isPatientBannerToBeFormatted) {
            JLabel masterPatientIPIDLabel = WidgetFactory.getInstance().getJLabel(ClientDisplayUtils.getLabel("Patient.MasterIPID"));  // Master IP ID
            masterPatientIPIDLabel.setFont(WidgetFactory.getInstance().getDefaultFont(Font.PLAIN, 12));
            masterPatientIPIDLabel.setForeground(new Color(151, 151, 151));
            itsInformationPanel.add(masterPatientIPIDLabel, new GridBagConstraints(column++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, valueInsets, 0, 0));
         }
         // The field is kept so the lookup can overwrite its placeholder text later.
         itsMasterPtIdIssuerTextField = getTextFieldForString(getMasterPtIdIssuer());
         // The master cells use plain 12-point text in the formatted banner and bold 14-point
         // otherwise, matching the other formatted values.
         itsMasterPtIdIssuerTextField.setFont(WidgetFactory.getInstance().getDefaultFont(isPatientBannerToBeFormatted ? Font.PLAIN : Font.BOLD, isPatientBannerToBeFormatted ? 12 : 14));
         itsInformationPanel.add(itsMasterPtIdIssuerTextField, new GridBagConstraints(column++, 0, 1, 1, 0, 0, anchorAlignment, GridBagConstraints.BOTH, valueInsets, 0, 0));
         // Initialize tooltip
         itsMasterPtIdIssuerTextField.setToolTipText(tooltipText);
      }

      // show Master Patient Id if available
      if(MasterIDManager.getInstance().shouldDisplayMasterID()) {
         itsInformationPanel.add(getSeparator(), new GridBagConstraints(column++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));
         if (isPatientBannerToBeFormatted) {
            JLabel masterPatientIdLabel = WidgetFactory.getInstance().getJLabel(ClientDisplayUtils.getLabel("Patient.Banner.MasterID"));   // Master ID
            masterPatientIdLabel.setFont(WidgetFactory.getInstance().getDefaultFont(Font.PLAIN, 12));
            masterPatientIdLabel.setForeground(new Color(151, 151, 151));
            itsInformationPanel.add(masterPatientIdLabel, new GridBagConstraints(column++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, valueInsets, 0, 0));
         }
         // This field is also kept for later updates; it exists only when shouldDisplayMasterID is
         // true, which is the same flag that gates the constructor's lookup.
         itsMasterPatientIdTextField = getTextFieldForString(getMasterPatientId());
         itsMasterPatientIdTextField.setFont(WidgetFactory.getInstance().getDefaultFont(isPatientBannerToBeFormatted ? Font.PLAIN : Font.BOLD, isPatientBannerToBeFormatted ? 12 : 14));
         itsInformationPanel.add(itsMasterPatientIdTextField, new GridBagConstraints(column++, 0, 1, 1, 0, 0, anchorAlignment, GridBagConstraints.BOTH, valueInsets, 0, 0));
         // Initialize tooltip
         itsMasterPatientIdTextField.setToolTipText(tooltipText);
      }

      // NUMBER OF PRIORS
      if (itsStudyCount > 0) {
         itsInformationPanel.add(getSeparator(), new GridBagConstraints(column++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));
         String numberOfPriors = String.valueOf(itsStudyCount);
         JTextField numberOfPriorsField = getTextFieldForString(numberOfPriors);
         itsInformationPanel.add(numberOfPriorsField, new GridBagConstraints(column++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, valueInsets, 0, 0));
         numberOfPriorsField.setToolTipText(tooltipText);
      } else {
         // Two empty labels fill the two cells that the separator and the count would otherwise
         // take.
         itsInformationPanel.add(new JLabel(), new GridBagConstraints(column++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));
         itsInformationPanel.add(new JLabel(), new GridBagConstraints(column++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));
      }

      // set tool tip after components are initialized
      setToolTipText(tooltipText);
   }

   /**
    * Joins the shown values in banner order, each followed by " | ", so the result always ends
    * with a separator. For example, with only name, date and sex shown and no count, it gives
    * "name | date | sex | ". Age depends only on the tagging flag, not on banner formatting. The
    * method sets the panel's own tooltip and returns the same text.
    */
   private String updateToolTipText() {
      StringBuilder aToolTip = new StringBuilder();
      aToolTip.append(getPatientName());
      aToolTip.append(" | ");
      aToolTip.append(getPatientBirthDate());
      aToolTip.append(" | ");
      aToolTip.append(getPatientSex());
      aToolTip.append(" | ");
      if (!StringUtils.isNullOrEmpty(getPatientAge()) && isStudyTaggingDialog) {
         aToolTip.append(getPatientAge());
         aToolTip.append(" | ");
      }

      if(MasterIDManager.getInstance().shouldDisplayLocalID()) {
         aToolTip.append(getPtIdIssuer());
         aToolTip.append(" | ");

         aToolTip.append(getPatientId());
         aToolTip.append(" | ");
      }

      if(MasterIDManager.getInstance().shouldDisplayMasterIPID()) {
         aToolTip.append(getMasterPtIdIssuer());
         aToolTip.append(" | ");
      }

      if(MasterIDManager.getInstance().shouldDisplayMasterID()) {
         aToolTip.append(getMasterPatientId());
         aToolTip.append(" | ");
      }

      String numberOfPriors = String.valueOf(itsStudyCount);
      if (itsStudyCount > 0) {
         aToolTip.append(numberOfPriors);
         aToolTip.append(" | ");
      }
      setToolTipText(aToolTip.toString());
      return aToolTip.toString();
   }

   public String getPatientBirthDate() {
      return itsPatientBirthDate;
   }

   public void setPatientBirthDate(String thePatientBirthDate) {
      itsPatientBirthDate = thePatientBirthDate;
   }

   public String getPatientId() {
      return itsPatientId;
   }

   public String getPtIdIssuer() {
      return itsPtIdIssuer;
   }

   public String getMasterPatientId() {
      return itsMasterPatientId;
   }

   public String getMasterPtIdIssuer() {
      return itsMasterPtIdIssuer;
   }

   public void setPatientId(String thePatientId) {
      itsPatientId = thePatientId;
   }

   public void setPtIdIssuer(String thePtIdIssuer) {
      itsPtIdIssuer = thePtIdIssuer;
   }

   /**
    * Setters only store the value and do not refresh the cells, which is why the constructor also
    * writes the retained text fields and rebuilds the tooltips.
    */
   public void setMasterPatientId(String theMasterPatientId) {
      itsMasterPatientId = theMasterPatientId;
   }

   public void setMasterPtIdIssuer(String theMasterPtIdIssuer) {
      itsMasterPtIdIssuer = theMasterPtIdIssuer;
   }

   public String getPatientName() {
      return itsPatientName;
   }

   public void setPatientName(String thePatientName) {
      itsPatientName = thePatientName;
   }

   public String getPatientSex() {
      return itsPatientSex;
   }

   public void setPatientSex(String thePatientSex) {
      itsPatientSex = thePatientSex;
   }

   public String getPatientAge() {
      return itsPatientAge;
   }

   public void setPatientAge(String thePatientAge) {
      itsPatientAge = thePatientAge;
   }

   //update the tool tip text of the text fields in the Patient Information Panel
   //after obtaining the Master ID number
   private void updateComponentsToolTipText() {
      // Each JTextField in the panel gets a freshly rebuilt string, and each rebuild also resets
      // the panel's tooltip; labels and separators are left unchanged.
      Component[] compArray= itsInformationPanel.getComponents();

      for (Component comp : compArray) {
         if(comp instanceof JTextField) {
            ((JTextField) comp).setToolTipText(updateToolTipText());
         }

      }

   }


}
