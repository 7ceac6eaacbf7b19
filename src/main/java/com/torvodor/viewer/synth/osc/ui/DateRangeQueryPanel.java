/*
 * Builds a query-criteria panel with a labelled combo box of DateRange entries and, when the
 * custom-controls flag is set, start and end date choosers with their labels. The constructor
 * stores its arguments, lays out the components and makes the initial selection, then wires the
 * listeners; that order matters because the listeners attach to components created during layout.
 * Changing the combo selection shows the choosers only for a CUSTOM range, clears both dates and
 * notifies registered item-change listeners. When a validation callback is supplied, focus loss
 * and "date" changes on either chooser report whether both fields hold a parseable date with a
 * year from 1900 to 9999.
 */
package com.torvodor.viewer.synth.osc.ui;

import com.torvodor.util.StringUtils;
import com.torvodor.viewer.ui.DateChooserFactory;
import com.torvodor.viewer.ui.UIUtilities;
import com.zennerel.calendar.CustomDateChooser;
import com.zennerel.calendar.CustomTextFieldDateEditor;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;

/**
 * Panel for Date range related query criteria - typically: range, start and end.
 */
public class DateRangeQueryPanel extends JPanel
{

	private static final long serialVersionUID = -6151018754902540800L;
	
	private JComboBox itsDateRangeList;
	private JLabel itsDateRangeLabel;
	private JLabel itsStartDateLabel;
	private JLabel itsEndDateLabel;
	private CustomDateChooser itsStartDateChooser;
	private CustomDateChooser itsEndDateChooser;
    /**
     * When false, the start/end labels and choosers are never created and stay null.
     */
    private boolean itsIncludeCustomControlsFlag;
	/**
	 * Backs the combo box model and is also iterated directly by reset and selectInitialDateRange
	 * to find entries by type or query value.
	 */
	private Vector<OSCQueryPageSearchPanel.DateRange> itsDateRangeListModel;
	private static Logger itsLogger = Logger.getLogger(DateRangeQueryPanel.class);
	private List<DateRangeItemChangeListener> itsDateRangeItemChangeListener;
	private List<DateRangeFocusListener> itsDateRangeFocusListener;
	/**
	 * Optional adapter shared with the owner; it is attached to the combo box and both choosers,
	 * and removed from the choosers in onClose.
	 */
	private FocusAdapter itsFocusAdapter;
	/**
	 * Optional; when null, no date-validation listeners are installed and reset skips the
	 * callback.
	 */
	private DateRangeValidationListeners dateRangeValidationListeners;
	
	public DateRangeQueryPanel(String theLabel, Vector<OSCQueryPageSearchPanel.DateRange> theDateRangeListModel, boolean theIncludeCustomCtrlsFlag,
			String theDesiredDateRangeSelection, String theDefaultDateRangeSelection, String theInitialStartDate, String theInitialEndDate,
			FocusAdapter theFocusAdapter, DateRangeValidationListeners dateRangeValidationListener)
	{
	    super(new FlowLayout(FlowLayout.LEFT), true);
	    itsIncludeCustomControlsFlag = theIncludeCustomCtrlsFlag;
	    itsDateRangeListModel = theDateRangeListModel;
	    itsFocusAdapter = theFocusAdapter;
	    this.dateRangeValidationListeners = dateRangeValidationListener;
	    // The initial selection is made here before any item listener exists, so it triggers no
	    // control update or selection notification.
	    initGUI(theLabel, theDesiredDateRangeSelection, theDefaultDateRangeSelection, theInitialStartDate, theInitialEndDate, dateRangeValidationListeners);
	    initListeners();
	}
	
	/**
	 * Returns null when nothing is selected or the selected item is not a DateRange.
	 */
	public OSCQueryPageSearchPanel.DateRange getSelectedDateRange()
	{
	    Object aSelectedItem = itsDateRangeList.getSelectedItem();
	    OSCQueryPageSearchPanel.DateRange aDateRange = null;
	    if (aSelectedItem instanceof OSCQueryPageSearchPanel.DateRange)
	    {
	        aDateRange = (OSCQueryPageSearchPanel.DateRange)aSelectedItem;
	    }
	    return aDateRange;
	}
	
	public void setDateRange(OSCQueryPageSearchPanel.DateRange theDateRange)
	{
	    for (int i = 0; i < itsDateRangeList.getModel().getSize(); i++) {
	        OSCQueryPageSearchPanel.DateRange listItem = (OSCQueryPageSearchPanel.DateRange)itsDateRangeList.getModel().getElementAt(i);
	        // An entry matches only when its type, name and query value all equal the argument's,
	        // so theDateRange must be non-null; with no match the selection is left unchanged.
	        if (listItem.getType() == theDateRange.getType() && listItem.getName().equals(theDateRange.getName()) && listItem.getQueryValue().equals(theDateRange.getQueryValue())) {
	            itsDateRangeList.setSelectedIndex(i);
	            // This runs with custom controls included, clears both dates, so a caller must set
	            // dates after setDateRange, not before.
	            updateStartEndDateControlsAvailability();
	            break;
	        }
	    }

	}
	
	public String getStartDate()
	{
		Date startDate = itsStartDateChooser.getDate();
		return (startDate == null) ? null : UIUtilities.formatDate(startDate);
	}
	
	public Date getStartDateObject()
	{
		return itsStartDateChooser.getDate();
	}
	
	public CustomDateChooser getStartDateChooser()
	{
		// Each call also resets the chooser's preferred size to 100x20, which differs from the
		// 110-wide minimum set in initGUI.
		itsStartDateChooser.setPreferredSize(new Dimension(100, 20));
		return this.itsStartDateChooser;
	}
	
	public CustomDateChooser getEndDateChooser()
	{
		itsEndDateChooser.setPreferredSize(new Dimension(100, 20));
		return this.itsEndDateChooser;
	}
	
	public JLabel getStartDateLabel()
	{
		return this.itsStartDateLabel;
	}

	public JLabel getEndDateLabel()
	{
		return this.itsEndDateLabel;
	}
	
	/**
	 * A null date is ignored, so this cannot clear the chooser; reset does that.
	 */
	public void setStartDate(Date theStartDate){
		if (theStartDate != null)
		{
			this.itsStartDateChooser.setDate(theStartDate);
			
		}
	}
	
	public String getEndDate()
	{
		Date endDate = itsEndDateChooser.getDate();
		return (endDate == null) ? null : UIUtilities.formatDate(endDate);
	}
	
	public Date getEndDateObject()
	{
		return itsEndDateChooser.getDate();
	}
	
	public void setEndDate(Date theEndDate){
		if (theEndDate != null)
		{
			this.itsEndDateChooser.setDate(theEndDate);
		}
	}

	public void reset()
	{
		// Selects the first NORESTRICTION entry; if the model has none, the selection stays as it
		// was.
		for (OSCQueryPageSearchPanel.DateRange aDateRangeEntry : itsDateRangeListModel)
		{
		    if (aDateRangeEntry.getType() == OSCQueryPageSearchPanel.DateRangeType.NORESTRICTION)
		    {
		        itsDateRangeList.setSelectedItem(aDateRangeEntry);
		        break;
		    }
		}
    if (itsIncludeCustomControlsFlag)
    {
      itsStartDateChooser.setDate(null);
      itsEndDateChooser.setDate(null);
      // the cleared dates are reported invalid by the date listeners: the reset range is valid
      if (dateRangeValidationListeners != null)
      {
        dateRangeValidationListeners.reset();
      }
    }
	}
	
	/**
	 * Returns an empty string when there is no error, including whenever the selected range is not
	 * CUSTOM. The raw editor text is checked, so text with no parsed date means it failed to
	 * parse. For example, start text "abc" with an empty end gives only the Start Date message,
	 * while two empty fields give only the "At least one" message.
	 */
	public String getErrorString(){
		StringBuilder anErrorMessage = new StringBuilder();
		OSCQueryPageSearchPanel.DateRange aDateRange = getSelectedDateRange();
		if(aDateRange != null && aDateRange.getType() == OSCQueryPageSearchPanel.DateRangeType.CUSTOM){			
			CustomTextFieldDateEditor aStartDateInputField = this.itsStartDateChooser.getDateEditor();
			boolean aStartDateHasValue = ! StringUtils.isNullOrEmpty(aStartDateInputField.getText());
			CustomTextFieldDateEditor anEndDateInputField = this.itsEndDateChooser.getDateEditor();
			boolean anEndDateHasValue = ! StringUtils.isNullOrEmpty(anEndDateInputField.getText());
			if (!aStartDateHasValue && !anEndDateHasValue)
			{
				anErrorMessage.append("At least one of Start Date and End Date must have a value. ");
			}else{
				String aDateFormat = UIUtilities.DATE_FORMAT;
	
				if(this.itsStartDateChooser.getDateEditor() instanceof CustomTextFieldDateEditor){
					if (aStartDateHasValue && (this.itsStartDateChooser.getDate() == null))
					{
						anErrorMessage.append("Start Date should be in the format of " + aDateFormat + ". ");
					}
				}
				
				if(this.itsEndDateChooser.getDateEditor() instanceof CustomTextFieldDateEditor){
					if (anEndDateHasValue && (this.itsEndDateChooser.getDate() == null))
					{
						anErrorMessage.append("End Date should be in the format of " + aDateFormat + ". ");
					}
				}
			} 
		}
		return anErrorMessage.toString();
	}
	
	private void initGUI(String theLabel, String theDesiredDateRangeSelection, String theDefaultDateRangeSelection,
			String theInitialStartDate, String theInitialEndDate, DateRangeValidationListeners dateRangeValidationListeners)
	{
		// Replaces the FlowLayout given to the superclass; columns 0 to 5 hold the range label,
		// the combo box, the start label and chooser, then the end label and chooser.
		setLayout(new GridBagLayout());
		
		this.setName("panel_DateRangeQuery");
		// Left-align component
		Insets space = new Insets(0, 0, 5, 5);
		// A 20-pixel right inset separates groups, and the 5-pixel inset separates a label from
		// its control; the reused constraints keep ipadx 5 for every component, and the end
		// chooser inherits the smaller inset set for the end label.
		Insets gap = new Insets(0, 0, 5, 20);
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.ipadx = 5;
	    c.gridx = 0;
	    c.insets = space;
	    itsDateRangeLabel = new JLabel(theLabel, SwingConstants.RIGHT);
	    this.add(itsDateRangeLabel, c);
	    
	    c.gridx = 1;
	    c.insets = gap;
	    itsDateRangeList = new JComboBox();
	    itsDateRangeList.setName("comboBox_DateRange");
	    itsDateRangeList.setModel(new DefaultComboBoxModel(itsDateRangeListModel));
	    itsDateRangeList.setMaximumRowCount(15);
	    // Selection happens after the model is set so the matching entries exist in the combo box.
	    selectInitialDateRange(theDesiredDateRangeSelection, theDefaultDateRangeSelection);
	    if (itsFocusAdapter != null)
		    itsDateRangeList.addFocusListener(itsFocusAdapter);
	    this.add(itsDateRangeList, c);
	    
	    if (itsIncludeCustomControlsFlag)
	    {
	      c.gridx = 2;
	      c.insets = space;
	      itsStartDateLabel = new JLabel("Start:", SwingConstants.LEFT);
	      itsStartDateLabel.setEnabled(false);
	      this.add(itsStartDateLabel, c);
		  
	      itsStartDateChooser = DateChooserFactory.createJDateChooser();
	      itsStartDateChooser.setName("customDateChooser_StartDateChooser");
	      attemptInitializeDate(theInitialStartDate, itsStartDateChooser, "Start date loaded from user pref");
	      if (itsFocusAdapter != null)
	    	  itsStartDateChooser.addFocusListener(itsFocusAdapter);
	      itsStartDateChooser.updateUI();
	      c.gridx = 3;
	      c.insets = gap;
	      itsStartDateChooser.setMinimumSize(new Dimension (110 , 20));
	     
	      this.add(itsStartDateChooser, c);
	      
	      c.gridx = 4;
	      c.insets = space;
	      itsEndDateLabel = new JLabel("End:", SwingConstants.LEFT);
	      this.add(itsEndDateLabel, c);
	      
	      itsEndDateChooser = DateChooserFactory.createJDateChooser();
	      itsEndDateChooser.setName("customDateChooser_EndDateChooser");
	      attemptInitializeDate(theInitialEndDate, itsEndDateChooser, "End date loaded from user pref");
	      if (itsFocusAdapter != null)
	    	  itsEndDateChooser.addFocusListener(itsFocusAdapter);
	      itsEndDateChooser.updateUI();
	      c.gridx = 5;
	      itsEndDateChooser.setMinimumSize(new Dimension (110 , 20));
		   
	      this.add(itsEndDateChooser, c);
	      
	      updateStartEndDateControlsAvailability();
	    }
	}
	
	/**
	 * Priority is the desired query value, then the default query value, then the first entry; a
	 * null argument skips its search. For example, a desired value with no match and a default
	 * that matches selects the default entry.
	 */
	private void selectInitialDateRange(String theDesiredDateRangeSelection, String theDefaultDateRangeSelection)
	{
	    // Select preferred date range if it exists
	    if (theDesiredDateRangeSelection != null)
	    {
    	    for (OSCQueryPageSearchPanel.DateRange aDateRangeEntry : itsDateRangeListModel)
    		{
    	       if (aDateRangeEntry.getQueryValue().equals(theDesiredDateRangeSelection))
    	       {
    	           itsDateRangeList.setSelectedItem(aDateRangeEntry);
    	           return;
    	       }
    		}
	    }
        // select default date range
        if (theDefaultDateRangeSelection != null)
        {
            for (OSCQueryPageSearchPanel.DateRange aDateRangeEntry : itsDateRangeListModel)
            {
               if (aDateRangeEntry.getQueryValue().equals(theDefaultDateRangeSelection))
               {
                   itsDateRangeList.setSelectedItem(aDateRangeEntry);
                   return;
               }
            }
        }
        // select the first index if it exists
        if (itsDateRangeListModel.size() > 0)
        {
            itsDateRangeList.setSelectedIndex(0);
        }
	}
	
	private void attemptInitializeDate(String theDate, CustomDateChooser theDateChooser, String theLogPrefix)
    {
	       // Initialize date to value saved in preferences if that saved value can be parsed as a date
        String aPrefDateString = theDate;
        if (!StringUtils.isNullOrEmpty(aPrefDateString))
        {
            aPrefDateString = aPrefDateString.trim();
            Date aPrefDate = null;
            try
            {
                SimpleDateFormat aDateFormatter = UIUtilities.getDefaultDateFormat();
                // Strict parsing rejects out-of-range fields instead of rolling them over, so an
                // invalid saved value leaves the chooser empty.
                aDateFormatter.setLenient(false);
                aPrefDate = aDateFormatter.parse(aPrefDateString);
            }
            catch (ParseException e1)
            {
                // A parse failure is only logged at debug level; the chooser keeps whatever date
                // it had.
                itsLogger.debug(theLogPrefix + " is not parseable as yyyyMMdd: " + aPrefDateString);
            }
            if (aPrefDate != null)
            {
                theDateChooser.setDate(aPrefDate);
            }
        }
    }
	
	/**
	 * With custom controls included, every call hides or shows the calendar popups, choosers and
	 * labels according to whether CUSTOM is selected, and clears both dates.
	 */
	private void updateStartEndDateControlsAvailability()
	{
	    OSCQueryPageSearchPanel.DateRange aSelectedDR = getSelectedDateRange();	    
	    if (aSelectedDR != null)
	    {
	        boolean anIsCustomSelected = (aSelectedDR.getType() == OSCQueryPageSearchPanel.DateRangeType.CUSTOM);
	        if ((anIsCustomSelected) || (itsIncludeCustomControlsFlag))
	        {
	            if ((!anIsCustomSelected) || (itsIncludeCustomControlsFlag))
    	        {
    	            itsStartDateChooser.getJCalendar().setVisible(anIsCustomSelected);
    	            itsStartDateChooser.setDate(null);
    	        }
    	        if ((!anIsCustomSelected) || (itsIncludeCustomControlsFlag))
    	        {
    	            itsEndDateChooser.getJCalendar().setVisible(anIsCustomSelected);
    	            itsEndDateChooser.setDate(null);
    	        }
	            itsStartDateChooser.setVisible(anIsCustomSelected );
	            itsEndDateChooser.setVisible(anIsCustomSelected );
	            itsStartDateLabel.setVisible(anIsCustomSelected);
	            itsEndDateLabel.setVisible(anIsCustomSelected);
	        }
	    }
	}
	


	
	private void initListeners()
	{
		// Both lists are synchronized so that add, remove and clear calls are each atomic.
		itsDateRangeItemChangeListener = Collections.synchronizedList(new ArrayList<DateRangeItemChangeListener>());
		itsDateRangeFocusListener = Collections.synchronizedList(new ArrayList<DateRangeFocusListener>());
		itsDateRangeList.addItemListener(new ItemListener() {
			
			public void itemStateChanged(ItemEvent theEvent) 
			{				
				// Controls are updated before listeners are notified so subscribers see the
				// cleared dates and the new visibility.
				updateStartEndDateControlsAvailability();
				notifyDateRangeSelectionListener();
			}
		});
		
		itsDateRangeList.addFocusListener(new FocusAdapter() {
			  public void focusGained(FocusEvent fe) {
					notifyDateRangeFocusListener(true);
			  }
		});
		
		
		if(dateRangeValidationListeners != null){
			

			final CustomTextFieldDateEditor startDateField =  itsStartDateChooser.getDateEditor();
			final CustomTextFieldDateEditor endDateField =  itsEndDateChooser.getDateEditor();
			// The field that changed is checked first, giving update if invalid or reset if valid,
			// and then the other field is checked and can only call update. The last call is
			// therefore reset only when both fields are valid; an empty other field fails to parse
			// and forces update.
			startDateField.addFocusListener(new FocusAdapter() {		
				public void focusLost(FocusEvent event) {
					if(!isValidFormat(startDateField.getText())){
						dateRangeValidationListeners.update();

					}else{
						dateRangeValidationListeners.reset();
					}
					if(!isValidFormat(endDateField.getText())){
						dateRangeValidationListeners.update();
					
					}		
				}
			});
			
			// Only "date" property changes are handled; the same two-field check runs as on focus
			// loss.
			itsStartDateChooser.addPropertyChangeListener(new PropertyChangeListener(){

				public void propertyChange(PropertyChangeEvent paramPropertyChangeEvent) {
					if (paramPropertyChangeEvent.getPropertyName().equals("date")) {
						 if(!isValidFormat(startDateField.getText())){
								dateRangeValidationListeners.update();

							}else{
								dateRangeValidationListeners.reset();
							}
							if(!isValidFormat(endDateField.getText())){
								dateRangeValidationListeners.update();
							
							}		
		              }
					
				}
				
			});
			
			
			endDateField.addFocusListener(new FocusAdapter() {		
				public void focusLost(FocusEvent event) {
					if(!isValidFormat(endDateField.getText())){
						dateRangeValidationListeners.update();
					
					}else{
						dateRangeValidationListeners.reset();
					}
					if(!isValidFormat(startDateField.getText())){
						dateRangeValidationListeners.update();

					}					
				}
			});
			
			itsEndDateChooser.addPropertyChangeListener(new PropertyChangeListener(){

				public void propertyChange(PropertyChangeEvent paramPropertyChangeEvent) {
					if (paramPropertyChangeEvent.getPropertyName().equals("date")) {
						 if(!isValidFormat(endDateField.getText())){
								dateRangeValidationListeners.update();
							
							}else{
								dateRangeValidationListeners.reset();
							}
						 if(!isValidFormat(startDateField.getText())){
								dateRangeValidationListeners.update();

							}		
		              }
					
				}
				
			});
				
		}

	}
	
	/**
	 * The event may carry a null range when nothing is selected.
	 */
	public void notifyDateRangeSelectionListener()
	{
	    OSCQueryPageSearchPanel.DateRange aSelectedDateRange = getSelectedDateRange();
	    DateRangeChangedEvent aDateRangeChangedEvent = new DateRangeChangedEvent(aSelectedDateRange);
		if(itsDateRangeItemChangeListener != null)
		{
			for(DateRangeItemChangeListener aListener : itsDateRangeItemChangeListener)
			{
				aListener.dateRangeChanged(aDateRangeChangedEvent);
			}
		}
	}
	
	public void addDateRangeItemListener(DateRangeItemChangeListener theDateRangeItemListener){
		itsDateRangeItemChangeListener.add(theDateRangeItemListener);
	}
	
	public void removeDateRangeItemListener(DateRangeItemChangeListener theDateRangeItemListener){
		itsDateRangeItemChangeListener.remove(theDateRangeItemListener);
	}
	
	/**
	 * Only the combo box and the choosers are toggled; the labels and the panel's own enabled
	 * state are left as they are.
	 */
	public void setEnabled(boolean theFlag){
		this.itsDateRangeList.setEnabled(theFlag);
		// the date choosers only exist when custom controls are included
		if (this.itsStartDateChooser != null)
			this.itsStartDateChooser.setEnabled(theFlag);
		if (this.itsEndDateChooser != null)
			this.itsEndDateChooser.setEnabled(theFlag);
	}
	
	public void notifyDateRangeFocusListener(boolean isFocus){
		if(itsDateRangeFocusListener != null)
		{
			for(DateRangeFocusListener aListener : itsDateRangeFocusListener)
			{
				aListener.dateRangeFocusGained(isFocus);
			}
		}
	}
	
	public void addDateRangeFocusListener(DateRangeFocusListener theDateRangeFocusListener){
		itsDateRangeFocusListener.add(theDateRangeFocusListener);
	}
	
	public void removeDateRangeFocusListener(DateRangeFocusListener theDateRangeFocusListener){
		itsDateRangeFocusListener.remove(theDateRangeFocusListener);
	}
	
	  /**
	   * Do cleanup when the panel is no longer going to be used
	   */
	  public void onClose()
	  {
	      // Clearing the listener lists stops later notifications to subscribers that registered
	      // through this panel.
	      itsDateRangeFocusListener.clear();
	      itsDateRangeItemChangeListener.clear();
	      if (itsStartDateChooser != null)
	      {
	          if (itsFocusAdapter != null) itsStartDateChooser.removeFocusListener(itsFocusAdapter);
	          itsStartDateChooser.cleanup();
	      }
	      if (itsEndDateChooser != null)
	      {
	          if (itsFocusAdapter != null) itsEndDateChooser.removeFocusListener(itsFocusAdapter);
	          itsEndDateChooser.cleanup();
	      }
	      dateRangeValidationListeners = null;
	      // Removes every child component, so the panel cannot be shown or reused afterwards.
	      this.removeAll();
	  }
	
	private boolean isValidFormat(String date) {
        boolean isValidDate = false;
        // Text equal to the date format pattern itself, ignoring case, counts as invalid.
        if (date.equalsIgnoreCase(UIUtilities.DATE_FORMAT)) {
            isValidDate = false;
        } else {
            try {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(UIUtilities.DATE_FORMAT);
                // This formatter is lenient, unlike the one in attemptInitializeDate, and parse
                // reads only a leading date, so trailing text does not fail here; a null or
                // unparseable string is caught below and gives false.
                Date validDate = simpleDateFormat.parse(date);
                isValidDate = startOrEndDateValidator(validDate);
            } catch (Exception exp) {
                isValidDate = false;
            }
        }
        return isValidDate;
    }
    
    /**
     * The year range is inclusive and uses the default Calendar; for example, 1899 gives false and
     * 9999 gives true.
     */
    private boolean startOrEndDateValidator(Date date){
    	Calendar cal = Calendar.getInstance();
    	cal.setTime(date);
    	int year = cal.get(Calendar.YEAR);
    	if(year >= 1900 && year <= 9999){
    		return true;
    	}
    	return false;
    }
}
