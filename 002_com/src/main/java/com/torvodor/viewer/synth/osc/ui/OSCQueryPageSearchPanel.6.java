package com.torvodor.viewer.synth.osc.ui;

import com.torvodor.client.worklist.display.WorkflowStatusCheckBoxList;
import com.torvodor.lang.MutableInteger;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.TorvodorBrowser;
import com.torvodor.viewer.model.WorkflowStatus;
import com.torvodor.viewer.remote.client.TeachingTag;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.prefs.PreferenceChangeListener;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class OSCQueryPageSearchPanel extends JPanel
	implements ActionListener, OSCActionCommandListener, PreferenceChangeListener, PropertyChangeListener, TorvodorBrowser.TorvodorBrowserFocusListener
	{
	private JButton itsImportButton;
	private JButton itsCloseButton;
	private JScrollPane itsResultScrollPane;
	private StudyQueryResultTable itsQueryResultTable;
	private HashMap<SearchCriteriaType, BasicSearchCriteria> itsTypeAndSearchCriteriaMap;
	private Map<Integer, ExtendedBasicSearchCriteria> itsExtendedSearchCriteriaMap;
	private Map<Integer, List<WorkflowStatus>> itsWorkflowStatusDimensionAndStatusesMap;

	private List<TeachingTag> itsAvailableTeachingTags = null;
	private Vector<TeachingTag> itsVisibleTeachingTags = null;

	private JPanel itsStudyCriteriaSearchPanel;
	private Map<Integer, Component> itsWorkflowStatusDimensionAndWidgetMap;
	private Map<Integer, JLabel> itsWorkflowStatusDimensionAndLabelMap;

	private JLabel addSearchCriteriaMsgLabel;

	/*
	 * Creates a status check box list and a label for every workflow status dimension that has an
	 * extended search criteria, and registers them in the dimension widget and label maps.
	 */
	private void includeWorkflowStatuses(JPanel aTopPanel, JPanel aSearchCriteriaTopPanel, FocusAdapter aStudyCriteriaFocusAdapter)
		{
		WorkflowStatusCheckBoxList statusCheckboxList = null;
		boolean includeNoneOption = PreferenceManager.getInstance().getServerConfiguration()
				.getBooleanPref("Merge.Search.WorkflowStatuses.IncludeNoneAsFilterOption", false);
		// Only dimensions with a matching extended criteria get a widget and a label; the others
		// are skipped and are absent from both maps.
		for(Integer aDimensionKey : itsWorkflowStatusDimensionAndStatusesMap.keySet())
			{
			int scType = aDimensionKey;
			ExtendedBasicSearchCriteria aTmpSC = itsExtendedSearchCriteriaMap.get(scType);
			if(aTmpSC != null)
				{
				JLabel aLabel = WidgetFactory.getInstance().getJLabel(aTmpSC.getCriteriaName() + ":", 2);
				List<WorkflowStatus> statusesList = itsWorkflowStatusDimensionAndStatusesMap.get(scType);
				// Sorts the list held in itsWorkflowStatusDimensionAndStatusesMap in place, so
				// that map's stored order changes too.
				Collections.sort(statusesList, new WorkflowStatus().statusNameSorter);
				// The special entries are "Any", or "Any,None" when the server preference is on.
				// The preference defaults to off.
				StringBuilder specialSearchItem = new StringBuilder();
				specialSearchItem.append("Any");
				if(includeNoneOption)
					{
					specialSearchItem.append(",");
					specialSearchItem.append("None");
					}
				// Dimensions 3, 5 and 9 use a different list configuration from the others
				if(scType != 5 && scType != 3 && scType != 9)
					{
					statusCheckboxList = new WorkflowStatusCheckBoxList(statusesList, false, 6, "", "Any",
							specialSearchItem.toString(), false, false, null, true);
					}
				else
					{
					statusCheckboxList = new WorkflowStatusCheckBoxList(statusesList, true, 6, "", "Any",
							specialSearchItem.toString(), false, false, null, false);
					}
				String aSelectedValue = itsExtendedSearchCriteriaMap.get(scType).getDefaultValue();
				// The stored value is applied only when it is non-empty; otherwise the list keeps
				// the selection it was built with.
				if(!StringUtils.isNullOrEmpty(aTmpSC.getValue()))
					{
					aSelectedValue = aTmpSC.getValue();
					statusCheckboxList.setSelectedValue(aSelectedValue, true);
					}
				statusCheckboxList.addFocusListener(aStudyCriteriaFocusAdapter);
				itsWorkflowStatusDimensionAndWidgetMap.put(scType, statusCheckboxList);
				itsWorkflowStatusDimensionAndLabelMap.put(scType, aLabel);
				}
			}
		}

	/**
	 * Returns the first tag whose name matches exactly, or null when none does.
	 * itsAvailableTeachingTags must be non-null.
	 */
	private TeachingTag getAvailableTeachingTag(String theTagName)
		{
		for(TeachingTag aTag : itsAvailableTeachingTags)
			{
			if(aTag.getTagName().equals(theTagName))
				{
				return aTag;
				}
			}
		return null;
		}

	private void buildSearchCriteriaPanelBasedOnVisiblity()
		{
		// Does nothing until the criteria panel exists. The panel is hidden while it is emptied
		// and refilled, then shown again.
		if(itsStudyCriteriaSearchPanel != null)
			{
			itsStudyCriteriaSearchPanel.setVisible(false);
			itsStudyCriteriaSearchPanel.removeAll();
			GridBagConstraints c = new GridBagConstraints();
			// 21 is GridBagConstraints.LINE_START, which aligns widgets to the leading edge.
			c.anchor = 21;
			c.insets = new Insets(0, 0, 0, 0);
			// These counters are shared across the calls below. Each placement advances them, so
			// the call order fixes the on-screen order in a grid of 8 columns.
			MutableInteger aGridX = new MutableInteger(0);
			MutableInteger aGridY = new MutableInteger(0);
			int aNumColumns = 8;
			placeSearchCriteriaWidget(c, aGridX, aGridY, aNumColumns, SearchCriteriaType.MRN);
			placeSearchCriteriaWidget(c, aGridX, aGridY, aNumColumns, SearchCriteriaType.PATIENTNAME);
			placeSearchCriteriaWidget(c, aGridX, aGridY, aNumColumns, SearchCriteriaType.PATIENTCODE);
			placeSearchCriteriaWidget(c, aGridX, aGridY, aNumColumns, SearchCriteriaType.PATIENTAGE);
			placeSearchCriteriaWidget(c, aGridX, aGridY, aNumColumns, SearchCriteriaType.ACCESSIONNUMBER);
			placeSearchCriteriaWidget(c, aGridX, aGridY, aNumColumns, SearchCriteriaType.STUDYDESCRIPTION);
			placeSearchCriteriaWidget(c, aGridX, aGridY, aNumColumns, SearchCriteriaType.PHYSICIAN);
			placeSearchCriteriaWidget(c, aGridX, aGridY, aNumColumns, SearchCriteriaType.STATIONNAME);
			placeSearchCriteriaWidget(c, aGridX, aGridY, aNumColumns, SearchCriteriaType.CUSTOMTAG1);
			placeSearchCriteriaWidget(c, aGridX, aGridY, aNumColumns, SearchCriteriaType.CUSTOMTAG2);
			placeSearchCriteriaWidget(c, aGridX, aGridY, aNumColumns, SearchCriteriaType.CUSTOMTAG3);
			placeSearchCriteriaWidget(c, aGridX, aGridY, aNumColumns, SearchCriteriaType.CUSTOMTAG4);
			placeSearchCriteriaWidget(c, aGridX, aGridY, aNumColumns, SearchCriteriaType.CUSTOMTAG5);
			placeSearchCriteriaWidget(c, aGridX, aGridY, aNumColumns, SearchCriteriaType.CUSTOMTAG6);
			placeSearchCriteriaWidget(c, aGridX, aGridY, aNumColumns, SearchCriteriaType.CUSTOMTAG7);
			placeSearchCriteriaWidget(c, aGridX, aGridY, aNumColumns, SearchCriteriaType.CUSTOMTAG8);
			placeSearchCriteriaWidget(c, aGridX, aGridY, aNumColumns, SearchCriteriaType.CUSTOMTAG9);
			placeSearchCriteriaWidget(c, aGridX, aGridY, aNumColumns, SearchCriteriaType.CUSTOMTAG10);
			aGridY.setValue(aGridY.intValue() + 1);
			aGridX.setValue(0);
			// This runs after the widgets are placed. When nothing is visible, the message label
			// goes at row 0, column 0, spanning 6 columns, and is not covered by a widget.
			displayAddMessgaeIfNoVisibleCriteria();
			itsStudyCriteriaSearchPanel.setVisible(true);
			}
		}

	private void displayAddMessgaeIfNoVisibleCriteria()
		{
		if(isAllSearchCriteriaInvisible())
			{
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = 21;
			gbc.insets = new Insets(0, 0, 0, 0);
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.gridwidth = 6;
			gbc.insets.set(2, 20, 8, 20);
			itsStudyCriteriaSearchPanel.add(addSearchCriteriaMsgLabel, gbc);
			}
		else
			{
			itsStudyCriteriaSearchPanel.remove(addSearchCriteriaMsgLabel);
			}
		}

	/**
	 * True only when no basic or extended criteria is visible and there are no visible teaching
	 * tags.
	 */
	private boolean isAllSearchCriteriaInvisible()
		{
		for(BasicSearchCriteria criteria : itsTypeAndSearchCriteriaMap.values())
			{
			if(criteria != null && criteria.isVisible())
				{
				return false;
				}
			}
		for(ExtendedBasicSearchCriteria criteria : itsExtendedSearchCriteriaMap.values())
			{
			if(criteria != null && criteria.isVisible())
				{
				return false;
				}
			}
		// itsVisibleTeachingTags starts out null, so it must be assigned before this runs. Null
		// criteria entries are skipped rather than counted as visible.
		return itsVisibleTeachingTags.isEmpty();
		}

	private JPanel getResultPanel()
		{
		JPanel aBottomPanel = WidgetFactory.getInstance().getJPanel();
		aBottomPanel.setLayout(new BorderLayout());
		aBottomPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5));
		// "Before" is BorderLayout.LINE_START, so the message label sits at the leading edge.
		aBottomPanel.add(getMessageLabel(), "Before");
		JPanel aPanel = WidgetFactory.getInstance().getJPanel();
		aPanel.setLayout(new BorderLayout());
		itsResultScrollPane = new JScrollPane();
		itsResultScrollPane.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5),
				BorderFactory.createLineBorder(Color.GRAY)));
		aPanel.add(itsResultScrollPane, "Center");
		// The panel built above is placed North, so it sits above the result table.
		aPanel.add(aBottomPanel, "North");
		itsResultScrollPane.add(itsQueryResultTable);
		itsResultScrollPane.setViewportView(itsQueryResultTable);
		return aPanel;
		}

	private JPanel getActionPanel()
		{
		JPanel aPanel = WidgetFactory.getInstance().getJPanel();
		aPanel.setLayout(new BorderLayout());
		JPanel anActionPanel = WidgetFactory.getInstance().getJPanel();
		// 0 is FlowLayout.LEFT. The buttons pack together, and "After" (BorderLayout.LINE_END)
		// below pushes the group to the trailing edge.
		anActionPanel.setLayout(new FlowLayout(0, 5, 0));
		// These fields are assigned only here, so they stay null until this panel has been built.
		itsImportButton = WidgetFactory.getInstance().getJButton("Load as Foreign Studies");
		anActionPanel.add(itsImportButton);
		itsCloseButton = WidgetFactory.getInstance().getJButton("Cancel");
		anActionPanel.add(itsCloseButton);
		aPanel.add(anActionPanel, "After");
		return aPanel;
		}

	public enum DateRangeType
		{
		LASTXHOURS,
		LASTXDAYS, LAST6MONTHS, LAST12MONTHS, YESTERDAY, THISMONTH, LASTMONTH, THISYEAR, LASTYEAR, CUSTOM, NORESTRICTION, TODAY
		}

	public enum SearchCriteriaType
		{
		RECENTPATIENTS, MRN, PATIENTNAME, ACCESSIONNUMBER, PATIENTCODE, STATIONNAME, MODALITY, SEARCHTYPE, PATIENTAGE, STUDYDESCRIPTION, PHYSICIAN, DATERANGE, STARTDATE, ENDDATE, IPID, DUEIN, LOCKEDBY, FACILITY, DATEOFBIRTH, CUSTOMTAG1, CUSTOMTAG2,
		CUSTOMTAG3, CUSTOMTAG4, CUSTOMTAG5, CUSTOMTAG6, CUSTOMTAG7, CUSTOMTAG8, CUSTOMTAG9, CUSTOMTAG10,
		LOCATION, PATIENTCLASS, ORDERSTATUS, SPECIALTY, ORDERPRIORITY, STUDYSTATUS, RESERVATION, REGION,ASSIGNMENT, INCLUDEORDERS, QCCRITERIA
		}

	public static class DateRange
		{
		String itsName;
		DateRangeType itsType;
		String itsQueryValue;
		private static final String ONE_MONTH_IN_DAYS = "30";
		public static final int ONE_DAY_IN_HRS = 24;
		private static final String ONE_YEAR_IN_DAYS = "365";
		private static final String SIX_MONTHS_IN_DAYS = "183";

		public DateRange(String theName, DateRangeType theType, String theQueryvalue)
			{
			itsName = theName;
			itsType = theType;
			itsQueryValue = theQueryvalue;
			}

		public String getName()
			{
			return itsName;
			}

		public void setName(String theName)
			{
			itsName = theName;
			}

		public String getQueryValue()
			{
			return itsQueryValue;
			}

		public void setQueryValue(String theQueryvalue)
			{
			itsQueryValue = theQueryvalue;
			}

		public DateRangeType getType()
			{
			return itsType;
			}

		public void setType(DateRangeType theType)
			{
			itsType = theType;
			}

		/**
		 * JComboBox and JList use this to get the displayed label, so the name shows up in those
		 * Swing components.
		 */
		@Override
		public String toString()
			{
			return itsName;
			}

		/*
		 * This gets the relevant DateRange type along with query value depending on the requested Input String. (ex: 'LAST6MONTHS') 
		 */
		public static DateRange fromString(String theInputString)
			{
			// Returns null for anything unmatched, including "0", "12h" (the suffix is
			// case-sensitive), "5M", and the words LASTXHOURS and LASTXDAYS, which have no branch
			// here. A null input throws on trim().
			DateRange aDateRange = null;
			/*
			 * The input theInputString is a single word identifier such as NORESTRICTION (without spaces) representing the DateRangeType.
			 * 
			 * Alternatively it may contain a number of days formatted like "7" or "7D" or a number of hours formatted
			 * like "12H" (note the case).
			 */
			String aRequestedDateRange = theInputString.trim();
			
			/*
			 * First check for a plain number, which is taken as the number of days.
			 * 
			 * This will match "7", "8" but not "5M", "0"
			 */
			if(aRequestedDateRange.matches("^[1-9][0-9]*$"))
				{
				aDateRange = new DateRange("Last " + aRequestedDateRange + " Days", DateRangeType.LASTXDAYS, aRequestedDateRange);
				}
			/*
			 * The statement is expected to matches hour type words.
			 * 
			 * This will match "7H", "8H" but not "5M", "5"
			 */			
			else if(aRequestedDateRange.matches("^[1-9][0-9]*H$"))
				{
				// Strips the trailing "H", so "12H" becomes query value "12" and the name "Last 12
				// Hours".
				aRequestedDateRange = aRequestedDateRange.substring(0, aRequestedDateRange.length() - 1);
				aDateRange = new DateRange("Last " + aRequestedDateRange + " Hours", DateRangeType.LASTXHOURS, aRequestedDateRange);
				}
			/*
			 * The statement is expected to matches day type words.
			 * 
			 * This will match "7D", "8D" but not "5M", "5"
			 */
			else if(aRequestedDateRange.matches("^[1-9][0-9]*D$"))
				{
				aRequestedDateRange = aRequestedDateRange.substring(0, aRequestedDateRange.length() - 1);
				aDateRange = new DateRange("Last " + aRequestedDateRange + " Days", DateRangeType.LASTXDAYS, aRequestedDateRange);
				}
			else if(StringUtils.equalsIgnoreCase(aRequestedDateRange, DateRangeType.LAST6MONTHS.toString()))
				{
				// The query value is a day count that toHours() multiplies by 24.
				aDateRange = new DateRange("Last 6 Months", DateRangeType.LAST6MONTHS, "183");
				} 
			else if(StringUtils.equalsIgnoreCase(aRequestedDateRange, DateRangeType.LAST12MONTHS.toString()))
				{
				aDateRange = new DateRange("Last 12 Months", DateRangeType.LAST12MONTHS, "365");
				} 
			else if(StringUtils.equalsIgnoreCase(aRequestedDateRange, DateRangeType.TODAY.toString()))
				{
				aDateRange = new DateRange("Today", DateRangeType.TODAY, "Today");
				}
			else if(StringUtils.equalsIgnoreCase(aRequestedDateRange, DateRangeType.YESTERDAY.toString()))
				{
				aDateRange = new DateRange("Yesterday", DateRangeType.YESTERDAY, "Yesterday");
				} 
			else if(StringUtils.equalsIgnoreCase(aRequestedDateRange, DateRangeType.THISMONTH.toString()))
				{
				aDateRange = new DateRange("This Month", DateRangeType.THISMONTH, "thisMonth");
				} 
			else if(StringUtils.equalsIgnoreCase(aRequestedDateRange, DateRangeType.LASTMONTH.toString()))
				{
				aDateRange = new DateRange("Last Month", DateRangeType.LASTMONTH, "lastMonth");
				} 
			else if(StringUtils.equalsIgnoreCase(aRequestedDateRange, DateRangeType.THISYEAR.toString()))
				{
				aDateRange = new DateRange("This Year", DateRangeType.THISYEAR, "thisYear");
				} 
			else if(StringUtils.equalsIgnoreCase(aRequestedDateRange, DateRangeType.LASTYEAR.toString()))
				{
				aDateRange = new DateRange("Last Year", DateRangeType.LASTYEAR, "lastYear");
				} 
			else if(StringUtils.equalsIgnoreCase(aRequestedDateRange, DateRangeType.CUSTOM.toString()))
				{
				aDateRange = new DateRange("Custom", DateRangeType.CUSTOM, "Custom");
				} 
			else if(StringUtils.equalsIgnoreCase(aRequestedDateRange, DateRangeType.NORESTRICTION.toString()))
				{
				// The empty query value makes toHours() return 0.
				aDateRange = new DateRange("No Restriction", DateRangeType.NORESTRICTION, "");
				} 
			return aDateRange;
			}

		/**
		 * Converts the range to hours. LASTXHOURS uses its value as hours, for example "12" gives
		 * 12. Named ranges use fixed day counts: YESTERDAY gives 24, THISMONTH and LASTMONTH give
		 * 720 (30 days), THISYEAR and LASTYEAR give 8760. Anything else is read as days.
		 */
		public int toHours()
			{
			int aDaystoHours = 0;
			if(itsType == DateRangeType.LASTXHOURS)
				{
				aDaystoHours = StringUtils.isDigitString(itsQueryValue) ? Integer.parseInt(itsQueryValue) : 0;
				} 
			else if(itsType == DateRangeType.YESTERDAY)
				{
				aDaystoHours = daystoHours("1");
				} 
			else if(itsType == DateRangeType.THISMONTH || itsType == DateRangeType.LASTMONTH)
				{
				aDaystoHours = daystoHours(ONE_MONTH_IN_DAYS);
				} 
			else if(itsType == DateRangeType.THISYEAR || itsType == DateRangeType.LASTYEAR)
				{
				aDaystoHours = daystoHours(ONE_YEAR_IN_DAYS);
				} 
			else
				{
				// This covers LASTXDAYS ("7" gives 168), LAST6MONTHS ("183" gives 4392) and
				// LAST12MONTHS ("365" gives 8760). TODAY, CUSTOM and NORESTRICTION carry non-digit
				// values and come out as 0.
				aDaystoHours = daystoHours(itsQueryValue);
				}

			return aDaystoHours;
			}

		/**
		 * Returns 0 for a null, empty or non-digit value rather than throwing. The product is
		 * plain int arithmetic, so more than 89478485 days wraps past Integer.MAX_VALUE.
		 */
		private int daystoHours(String theNumOfDays)
			{
			if(StringUtils.isNullOrEmpty(theNumOfDays) || !StringUtils.isDigitString(theNumOfDays))
				{
				return 0;
				}
			else
				{
				return Integer.parseInt(theNumOfDays) * ONE_DAY_IN_HRS;
				}
			}
		}

	public static class BasicSearchCriteria extends SearchCriteria
		{
		private SearchCriteriaType itsSearchCriteriaType;
		private String itsValue;

		public BasicSearchCriteria(String theCriteriaName, SearchCriteriaType theType, String theDefaultValue)
			{
			this(theCriteriaName, theType, theDefaultValue, true);
			}

		public BasicSearchCriteria(String theCriteriaName, SearchCriteriaType theType, String theDefaultValue, boolean theAllowPersistValues)
			{
			super(theCriteriaName, theDefaultValue, theAllowPersistValues);
			itsSearchCriteriaType = theType;
			}

		public SearchCriteriaType getSearchCriteriaType()
			{
			return itsSearchCriteriaType;
			}

		@Override
		public String getValue()
			{
			// The upper-cased value is written back into the field, so for MODALITY the stored
			// value changes on the first read, not when it is set; other types are returned as
			// given.
			if((itsValue != null) && (itsSearchCriteriaType == SearchCriteriaType.MODALITY))
				{
				itsValue = itsValue.toUpperCase();
				}

			return itsValue;
			}

		@Override
		public void setValue(String theValue)
			{
			itsValue = theValue;
			}

		}

	public static class ExtendedBasicSearchCriteria extends SearchCriteria
		{
		private int itsSearchCriteriaType;
		private String itsValue;

		public ExtendedBasicSearchCriteria(String theCriteriaName, int theType, String theDefaultValue, boolean theAllowPersistValues)
			{
			super(theCriteriaName, theDefaultValue, theAllowPersistValues);
			itsSearchCriteriaType = theType;
			}

		public int getSearchCriteriaType()
			{
			return itsSearchCriteriaType;
			}

		@Override
		public String getValue()
			{
			return itsValue;
			}

		@Override
		public void setValue(String theValue)
			{
			itsValue = theValue;
			}

		}
	}
