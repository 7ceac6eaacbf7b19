/*
 * Offers a patient sex choice whose entries depend on ClientDisplayUtils.isUkUiEnabled: full words
 * plus Not Known and Not Specified, or single letters plus Not Specified. Selection works by
 * index, so index 3 is Not Known in the UK list and Not Specified otherwise. setSelectedSex maps
 * the first letter of a value onto those indices.
 */
package com.torvodor.viewer.synth.ui.common;

import com.torvodor.util.ClientDisplayUtils;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * Custom JComboBox for choosing a patient sex.<br>
 * The default selected value is the fourth entry of the list.
 */
public class PatientSexComboBox extends JComboBox<String> {
   private static final long serialVersionUID = 1L;

   public static final String NOT_SPECIFIED_STRING = "Not Specified";
   public static final String NOT_KNOWN_STRING = "Not Known";

   public PatientSexComboBox() {
      super();
      if (ClientDisplayUtils.isUkUiEnabled()) {
         setModel(new DefaultComboBoxModel<>(
               new String[] { "Male", "Female", "Other Specific", "Not Known", NOT_SPECIFIED_STRING }));
      } else {
         setModel(new DefaultComboBoxModel<>(new String[] { "M", "F", "O", NOT_SPECIFIED_STRING }));
      }
   }

   public boolean isNotspecifiedSelected() {
      String selectedString = (String) getSelectedItem();
      // The selected text is compared with the shared constant, which appears in both lists, so
      // this works whichever list is active.
      if (selectedString.compareTo(NOT_SPECIFIED_STRING) == 0) {
         return true;
      }
      return false;
   }

   public boolean isNotKnownSelected() {
      String selectedString = (String) getSelectedItem();
      // Not Known exists only in the UK list, so this is false whenever the single-letter list is
      // in use.
      if (selectedString.compareTo(NOT_KNOWN_STRING) == 0) {
         return true;
      }
      return false;
   }

   public void selectDefaultValue() {
      setSelectedIndex(3);
   }

   public void selectMale() {
      setSelectedIndex(0);
   }

   public void selectFemale() {
      setSelectedIndex(1);
   }

   public void selectOther() {
      setSelectedIndex(2);
   }

   public void setSelectedSex(String patientSex) {
      // Only the first character is checked, ignoring case: "female" and "F" both select index 1,
      // while null, empty or any other first letter such as "U" selects index 3.
      if (patientSex == null || patientSex.isEmpty()) {
         selectDefaultValue();
      } else if (patientSex.charAt(0) == 'm' || patientSex.charAt(0) == 'M') {
         selectMale();
      } else if (patientSex.charAt(0) == 'f' || patientSex.charAt(0) == 'F') {
         selectFemale();
      } else if (patientSex.charAt(0) == 'o' || patientSex.charAt(0) == 'O') {
         selectOther();
      } else {
         selectDefaultValue();
      }
   }
}
