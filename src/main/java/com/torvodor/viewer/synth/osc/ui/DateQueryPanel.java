/*
 * Provides a labelled date picker for a query form: a greyed label followed by a fixed-size date
 * chooser, which can be preset from a yyyyMMdd string. Callers read the choice as a Date or as
 * text from UIUtilities.formatDate. They check getErrorString for typed text that did not parse,
 * and call dispose when finished so the chooser's cleanup runs.
 */
package com.torvodor.viewer.synth.osc.ui;

import com.torvodor.util.StringUtils;
import com.torvodor.viewer.ui.DateChooserFactory;
import com.torvodor.viewer.ui.UIUtilities;
import com.zennerel.calendar.CustomDateChooser;
import com.zennerel.calendar.CustomTextFieldDateEditor;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;

public class DateQueryPanel 
   extends JPanel
{
   private static final long serialVersionUID = 5196136910219367662L;
   private JLabel itsDateLabel;
   private CustomDateChooser itsDateChooser;
   private static Logger itsLogger = Logger.getLogger(DateQueryPanel.class);

   public DateQueryPanel(String theLabel, String theInitialDate) {
      super(new FlowLayout(FlowLayout.LEFT), true);
      initGUI(theLabel, theInitialDate);
   }

   public String getDate() {
      Date date = itsDateChooser.getDate();
      // Returns null when nothing is chosen; otherwise it returns the chooser's date as text from
      // UIUtilities.formatDate.
      return (date == null) ? null : UIUtilities.formatDate(date);
   }

   public Date getDateObject() {
      return itsDateChooser.getDate();
   }

   /**
    * A null argument is ignored rather than clearing the field; reset is the way to empty it.
    */
   public void setDate(Date theDate) {
      if (theDate != null) {
         itsDateChooser.setDate(theDate);
      }
   }

   public void reset() {
      itsDateChooser.setDate(null);
   }

   /**
    * Typed text that the chooser could not turn into a date shows up as non-empty text with a null
    * date. That case yields a message naming UIUtilities.DATE_FORMAT; an empty or valid field
    * yields an empty string.
    */
   public String getErrorString() {
	   StringBuilder anErrorMessage = new StringBuilder();			
      CustomTextFieldDateEditor aStartDateInputField = itsDateChooser.getDateEditor();
      boolean aStartDateHasValue = !StringUtils.isNullOrEmpty(aStartDateInputField.getText());

      String aDateFormat = UIUtilities.DATE_FORMAT;
      if ((itsDateChooser.getDateEditor() instanceof CustomTextFieldDateEditor) 
            && aStartDateHasValue 
            && itsDateChooser.getDate() == null) {
         anErrorMessage.append("Date should be in the format of " + aDateFormat + ". ");
      }

      return anErrorMessage.toString();
   }

   private void initGUI(String theLabel, String theInitialDate) {
      itsDateLabel = new JLabel(theLabel, SwingConstants.LEFT);
      // A disabled label draws greyed, marking it as a caption rather than an input.
      itsDateLabel.setEnabled(false);
      add(itsDateLabel);

      itsDateChooser = DateChooserFactory.createJDateChooser();
      itsDateChooser.setName("customDateChooser_DateofBirth");
      itsDateChooser.setMinimumSize(new Dimension(110, 20));
      itsDateChooser.setPreferredSize(new Dimension(110, 20));

      // An initial value that is missing or unparseable leaves the chooser empty instead of
      // failing construction.
      attemptInitializeDate(theInitialDate, itsDateChooser, "Date loaded from user pref");

      itsDateChooser.updateUI();
      add(itsDateChooser);
   }

   private void attemptInitializeDate(String theDate,
                                      final CustomDateChooser theDateChooser,
                                      String theLogPrefix) {
      String aPrefDateString = theDate;
      if (!StringUtils.isNullOrEmpty(aPrefDateString)) {
         aPrefDateString = aPrefDateString.trim();
         Date aPrefDate = null;
         try {
            // The initial date is expected strictly as yyyyMMdd
            SimpleDateFormat aDateFormatter = new SimpleDateFormat("yyyyMMdd");
            // Strict parsing rejects values such as month 13 instead of rolling them into the next
            // year.
            aDateFormatter.setLenient(false);
            aPrefDate = aDateFormatter.parse(aPrefDateString);
         }
         catch (ParseException e1) {
            // A parse failure is only logged at debug level; aPrefDate stays null, so the chooser
            // is not touched.
            itsLogger.debug(theLogPrefix + " is not parseable as yyyyMMdd: " + aPrefDateString);
         }

         if (aPrefDate != null) {
            theDateChooser.setDate(aPrefDate);
         }
      }
   }

   /**
    * Safe to call before or after initGUI, because it checks the chooser for null before cleanup.
    */
   public void dispose() {
      if (itsDateChooser != null) {
         itsDateChooser.cleanup();
      }
   }
}
