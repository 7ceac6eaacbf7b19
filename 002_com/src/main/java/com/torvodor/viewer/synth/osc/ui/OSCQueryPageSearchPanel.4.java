package com.torvodor.viewer.synth.osc.ui;

import com.torvodor.lang.MutableInteger;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.TorvodorBrowser;
import com.torvodor.viewer.model.WorkflowStatus;
import com.torvodor.viewer.remote.client.TeachingTag;
import com.torvodor.viewer.remote.client.TeachingTagMetadata;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.common.AutoCompleteTextField;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.prefs.PreferenceChangeListener;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * Search panel of the OSC query page.
 */
@SuppressWarnings("serial")
public class OSCQueryPageSearchPanel extends JPanel 
									 implements ActionListener, 
												OSCActionCommandListener,
												PreferenceChangeListener,
												PropertyChangeListener,
												TorvodorBrowser.TorvodorBrowserFocusListener{

	/**
	 * Constant names are matched as strings against itsDateRangeListProperty, so renaming a
	 * constant changes which ranges are enabled.
	 */
	public enum DateRangeType {
		LASTXHOURS,
		LASTXDAYS,
		LAST6MONTHS,
		LAST12MONTHS,
		YESTERDAY,
		THISMONTH,
		LASTMONTH,
		THISYEAR,
		LASTYEAR,
		CUSTOM,
		NORESTRICTION,
		TODAY;
	}
	
	/**
	 * Search criteria for a workflow status dimension, identified by an integer type.
	 */
	public static class ExtendedBasicSearchCriteria  extends SearchCriteria {
		private int itsSearchCriteriaType;
		private String itsValue;
		/**
		 * theDefaultValue goes only to the superclass. getValue returns null until setValue is
		 * called.
		 */
		public ExtendedBasicSearchCriteria(String theCriteriaName, int theCriteriaType, String theDefaultValue, boolean theAllowSessionPersist){
			super(theCriteriaName, theDefaultValue, theAllowSessionPersist);
			itsSearchCriteriaType = theCriteriaType;
		}
		
		public int getSearchCriteriaType(){return itsSearchCriteriaType;}
		/**
		 * The value is held in this class, not in SearchCriteria.
		 */
		@Override
		public String getValue(){return itsValue;}
		@Override
		public void setValue(String theValue){itsValue = theValue;}
	}
	
	private JRadioButton itsStudyCriteriaSearchRB;
	private HashMap<SearchCriteriaType, BasicSearchCriteria> itsTypeAndSearchCriteriaMap;
	private Map<Integer, ExtendedBasicSearchCriteria> itsExtendedSearchCriteriaMap;
	private HashMap<String, TeachingTagMetadata> itsTeachingTagValues;
	private HashMap<String, List<String>> itsTeachingTagHistory;  // map of tag name -> list of values.
	private final Dimension itsScreenSize;
	private Vector<String> itsDateRangeListProperty;
	
	private Map<Integer, List<WorkflowStatus>> itsWorkflowStatusDimensionAndStatusesMap;	
	
	/**
	 * Set if the teaching tag panel has visible tags (ones to show on the query panel.)
	 */
	private Vector<TeachingTag> itsVisibleTeachingTags = null;
	private JPanel itsStudyCriteriaSearchPanel;
	private int itsParentWidth = 0;
	private TagsQueryPanel itsTeachingTagsPanel = null;
	private JPanel itsListBoxAddedPanel;

	private Vector<DateRange> itsTeachingTagDateRange;

	/**
	 * Search criteria which is defined using CheckBox List
	 */
	private static final List<SearchCriteriaType> itsCheckBoxSearchCriteriaList = Arrays.asList(
			SearchCriteriaType.MODALITY,
			SearchCriteriaType.IPID,
			SearchCriteriaType.STUDYSTATUS			
	);
	
	private HashMap<SearchCriteriaType, Component> itsTypeAndWidgetMap;
	private HashMap<SearchCriteriaType, JLabel> itsTypeAndLabelMap;
	private Map<Integer, Component> itsWorkflowStatusDimensionAndWidgetMap;
	private Map<Integer, JLabel> itsWorkflowStatusDimensionAndLabelMap;
	
	/**
	 * Passed through to TagsQueryPanel each time the teaching tag panel is built.
	 */
	public boolean itsTeachingDockFlag = true;
	
	private void createTextField(SearchCriteriaType sc) {
		
		BasicSearchCriteria aTmpSC = itsTypeAndSearchCriteriaMap.get(sc); 
		
		if (aTmpSC != null) {

			JLabel label = WidgetFactory.getInstance().getJLabel(aTmpSC.getCriteriaName() + ":", SwingConstants.LEFT);

			AutoCompleteTextField textField = new AutoCompleteTextField();
			textField.setName("roundedtextField_" + aTmpSC.getCriteriaName());
			// Parents 1200 pixels or wider get the slightly wider default field.
			int preferredWidth = (this.itsParentWidth < 1200) ? 150 : 160;
			textField.setPreferredSize(new Dimension(preferredWidth, 20));
			textField.setMinimumSize(new Dimension(90, 20));
			label.setPreferredSize(new Dimension(110, 20));
			label.setMinimumSize(new Dimension(70, 20));
			label.setToolTipText(aTmpSC.getCriteriaName());

			// A null or empty stored value leaves the field blank.
			if (!StringUtils.isNullOrEmpty(aTmpSC.getValue())){
				textField.setText(aTmpSC.getValue());
			} 

			// get the history of the search criteria's previously used values.
			List<String> aUserInputsHistory = getUserInputHistoryList(aTmpSC.getSearchCriteriaType());
			textField.setAutoCompletionList(aUserInputsHistory);

			// Focusing any criteria field switches the search mode to study criteria.
			FocusAdapter aStudyCriteriaFocusAdapter = new FocusAdapter() {
				public void focusGained(final FocusEvent fe) {
					// Select the study criteria search option
					itsStudyCriteriaSearchRB.setSelected(true);
				}
			};
			textField.addFocusListener(aStudyCriteriaFocusAdapter);

			//Place memory search criteria widget into its relative storage for future usage
			itsTypeAndWidgetMap.put(sc, textField);
			itsTypeAndLabelMap.put(sc, label);
		}	
	}

	/**
	 * Place search criteria widget on search criteria panel for user to input text
	 */
	private void placeSearchCriteriaWidget(GridBagConstraints c, MutableInteger aGridX, MutableInteger aGridY, int aNumColumns, SearchCriteriaType scType){
		// A type with no criteria entry, or one that is not visible, places nothing, but the
		// row-wrap check below still runs.
		BasicSearchCriteria aTmpSC = itsTypeAndSearchCriteriaMap.get(scType);
		if (aTmpSC != null && (aTmpSC.isVisible() || aTmpSC.isTemporarilyVisible())) {
			JLabel label = itsTypeAndLabelMap.get(scType); 
			Component inputComp = itsTypeAndWidgetMap.get(scType);

			// Size tiers are relative to half the screen width. On a 1920-pixel screen the
			// breakpoints are parent widths of 1160, 1260 and 1360. These sizes override the ones
			// set in createTextField.
			if(itsParentWidth < itsScreenSize.width/2 + 200) {
				label.setPreferredSize(new Dimension(45, 20));
				inputComp.setPreferredSize(new Dimension(70, 20));
			} else if (itsParentWidth < itsScreenSize.width/2 + 300) {
				label.setPreferredSize(new Dimension(60, 20));
				inputComp.setPreferredSize(new Dimension(100, 20));
			} else if (itsParentWidth <  itsScreenSize.width/2 + 400) {
				label.setPreferredSize(new Dimension(80, 20));
				inputComp.setPreferredSize(new Dimension(120, 20));
			} else {
				label.setPreferredSize(new Dimension(120, 20));
				inputComp.setPreferredSize(new Dimension(150, 20));
			}


			c.gridx = aGridX.intValue();
			c.gridy = aGridY.intValue(); 
			c.insets.set(0, 0, 5, 5);
			itsStudyCriteriaSearchPanel.add(label,c);
			aGridX.setValue(c.gridx + 1);

			c.gridx = aGridX.intValue();
			aGridX.setValue(c.gridx + 1);
			c.gridy = aGridY.intValue(); 
			c.insets.set(0, 0, 5, 10);
			itsStudyCriteriaSearchPanel.add(inputComp, c);
		}

		// aNumColumns counts grid cells, not criteria, and each visible criterion takes two cells
		// (label and input). With aNumColumns 6, the third criterion brings aGridX to 6, so the
		// row advances and aGridX resets to 0. A hidden criterion leaves the cursor where it is.
		if(aGridX.intValue() > 0) {
			if(aGridX.intValue() % aNumColumns == 0) {
				aGridY.setValue(aGridY.intValue()+1);
				aGridX.setValue(0);
			}
		}

	}

	/**
	 * Lays out the checkbox lists again for the given width.
	 */
	public void notifyResizableListener(int theWidth) {

		int aTempPanelCount = 0;
		boolean isAnyCheckBoxListVisible = false;

		// A non-positive width keeps the last known width.
		if(theWidth > 0) {
			itsParentWidth = theWidth;
		}

		// Layout is skipped until the maps and the list panel exist, but the criteria panel below
		// is still rebuilt.
		if(itsTypeAndSearchCriteriaMap != null && itsTypeAndWidgetMap != null && itsListBoxAddedPanel != null) {

		FlowLayout aFlowLayout = new FlowLayout(FlowLayout.LEADING, 0, 0);	
		ArrayList<JPanel> aTempPanelList = new ArrayList<JPanel>();
		aTempPanelList.add(WidgetFactory.getInstance().getJPanel(aFlowLayout));

		// The order of itsCheckBoxSearchCriteriaList fixes the order these lists appear in.
		for (SearchCriteriaType aSearchCriteriaType : itsCheckBoxSearchCriteriaList) {
			BasicSearchCriteria aBasicSearchCriteria = itsTypeAndSearchCriteriaMap.get(aSearchCriteriaType);
			if(aBasicSearchCriteria != null && (aBasicSearchCriteria.isVisible() || aBasicSearchCriteria.isTemporarilyVisible())) {
				isAnyCheckBoxListVisible = true;
				Component aCheckBoxList = itsTypeAndWidgetMap.get(aSearchCriteriaType);
				// Lists are packed left to right. A new row starts when the current row plus the
				// next list would exceed the parent width minus 115. For a parent width of 800 the
				// limit is 685, so a row at 500 plus a 200-wide list (700) wraps.
				if (aTempPanelList.get(aTempPanelCount).getPreferredSize().getWidth() + aCheckBoxList.getPreferredSize().getWidth() > itsParentWidth - 115) {
					aTempPanelCount++;
					aTempPanelList.add(WidgetFactory.getInstance().getJPanel(aFlowLayout));			
				}

				aTempPanelList.get(aTempPanelCount).add(addScrollPaneToCheckBoxList(aCheckBoxList, aSearchCriteriaType));
			}
		}
			
		/**
		 *  Display dynamic workflow status criteria	
		 */
		if (itsExtendedSearchCriteriaMap != null && itsWorkflowStatusDimensionAndWidgetMap != null) {
		// Workflow status lists come after the fixed checkbox lists, in the key order of
		// itsWorkflowStatusDimensionAndStatusesMap.
		for (int aSearchCriteriaType : itsWorkflowStatusDimensionAndStatusesMap.keySet()) {
			ExtendedBasicSearchCriteria extendedBasicSearchCriteria = itsExtendedSearchCriteriaMap.get(aSearchCriteriaType);
			if (extendedBasicSearchCriteria != null && (extendedBasicSearchCriteria.isVisible() || extendedBasicSearchCriteria.isTemporarilyVisible())) {
				isAnyCheckBoxListVisible = true;
				Component aCheckBoxList = itsWorkflowStatusDimensionAndWidgetMap.get(aSearchCriteriaType);
				if (aTempPanelList.get(aTempPanelCount).getPreferredSize().getWidth() + aCheckBoxList.getPreferredSize().getWidth() > itsParentWidth - 115) {
					aTempPanelCount++;
					aTempPanelList.add(WidgetFactory.getInstance().getJPanel(aFlowLayout));			
				}
				aTempPanelList.get(aTempPanelCount).add(addScrollPaneToCheckBoxListForWorkflowStatusSearchCriteria(aCheckBoxList, aSearchCriteriaType));
			}
		  }
		}

		GridBagConstraints aGridBagConstraints = new GridBagConstraints();
		aGridBagConstraints.anchor = GridBagConstraints.LINE_START;
		aGridBagConstraints.insets = new Insets(0, 1, 0, 0);

		// Clearing first keeps repeated resizes from stacking old rows. Each call wraps the lists
		// in new scroll panes, and a Swing component can have only one parent.
		itsListBoxAddedPanel.removeAll();
		aGridBagConstraints.gridx = 0;
		aGridBagConstraints.gridy = 0;
		for (JPanel aTempPanel : aTempPanelList) {
			itsListBoxAddedPanel.add(aTempPanel, aGridBagConstraints);
			aGridBagConstraints.gridy++;
		}
		// The first row panel is always added, even when empty. The whole panel is hidden when no
		// list is visible.
		itsListBoxAddedPanel.setVisible(isAnyCheckBoxListVisible);
		itsListBoxAddedPanel.repaint();
		itsListBoxAddedPanel.revalidate();
		}

		// Rebuild the search criteria panel so it is not left blank.
		buildSearchCriteriaPanelBasedOnVisiblity();
	}

	/**
	 * Use this to add the given checkbox to a scrollable list
	 */
	private JPanel addScrollPaneToCheckBoxList(Component thecheckBoxList, SearchCriteriaType theSearchCriteriaType) {
		JPanel aCheckBoxListPanel = WidgetFactory.getInstance().getJPanel();
		JScrollPane aScrollPane = new JScrollPane(thecheckBoxList);
		aScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		aScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		TitledBorder aTitledBorder = new TitledBorder(new EtchedBorder());
		if(itsTypeAndLabelMap != null){
			 // Every checkbox criterion shown must have a label in itsTypeAndLabelMap, or this
			 // lookup yields null.
			 String aTitleName = itsTypeAndLabelMap.get(theSearchCriteriaType).getText();
			 if(!StringUtils.isNullOrEmpty(aTitleName)) {
				 aTitledBorder.setTitle(aTitleName);
				 // This allows about 5 pixels per title character, so a 20-character title widens
				 // the scroll pane to at least 100 pixels.
				 if(aScrollPane.getPreferredSize().width < aTitleName.length() * 5) { // Allows for title just wide enough to show string
					 aScrollPane.setPreferredSize(new Dimension(aTitleName.length() * 5, aScrollPane.getPreferredSize().height));
				 }
			}
		 } 
		// Border title color follows the look and feel theme
		Color aTitleColor = LookAndFeelManager.useLightUI() ? Color.BLACK : Color.WHITE;
		aTitledBorder.setTitleColor(aTitleColor);
		aCheckBoxListPanel.setBorder(aTitledBorder);
		
		// Each titled list keeps at least 200 by 120 pixels when the layout shrinks.
		aCheckBoxListPanel.setMinimumSize(new Dimension(200, 120));
		aCheckBoxListPanel.add(aScrollPane);
		return aCheckBoxListPanel;
	}

	/**
	 *  Display dynamic workflow status criteria.
	 *
	 */
	private JPanel addScrollPaneToCheckBoxListForWorkflowStatusSearchCriteria(Component thecheckBoxList, int theSearchCriteriaType) {
		JPanel aCheckBoxListPanel = WidgetFactory.getInstance().getJPanel();
		JScrollPane aScrollPane = new JScrollPane(thecheckBoxList);
		aScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		aScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		TitledBorder aTitledBorder = new TitledBorder(new EtchedBorder());

		if (itsWorkflowStatusDimensionAndLabelMap != null) {
			// Every visible workflow status dimension must have a label here, or this lookup
			// yields null.
			String aTitleName = itsWorkflowStatusDimensionAndLabelMap.get(theSearchCriteriaType).getText();
			if (!StringUtils.isNullOrEmpty(aTitleName)) {
				aTitledBorder.setTitle(aTitleName);
				if (aScrollPane.getPreferredSize().width < aTitleName.length() * 5) { 
					aScrollPane.setPreferredSize(new Dimension(aTitleName.length() * 5, aScrollPane.getPreferredSize().height));
				}
			}
		}
		// Border title color follows the look and feel theme
		Color aTitleColor = LookAndFeelManager.useLightUI() ? Color.BLACK : Color.WHITE;
		aTitledBorder.setTitleColor(aTitleColor);
		aCheckBoxListPanel.setBorder(aTitledBorder);

		aCheckBoxListPanel.setMinimumSize(new Dimension(200, 120));
		aCheckBoxListPanel.add(aScrollPane);
		return aCheckBoxListPanel;
	}
	
	  /*
	   * Builds the teaching tags query panel.
	   */
	  private JPanel getTeachingTagPanel()
	  {
		  	// get the date range tag name from the current tag and the current value from the opensearch metadata.
		    String aDateRangeLabel = "";
		    // A missing USEDATE tag leaves the date range label empty.
		    TeachingTag aUseDateTT = getAvailableTeachingTag("USEDATE");
		    if (aUseDateTT != null)
		        aDateRangeLabel = aUseDateTT.getUiName();

		    // Each of the desired range, start date and end date stays null when its metadata
		    // entry is absent.
		    String aDesiredUseDateRange = null;
		    TeachingTagMetadata aUseDateTTM = this.itsTeachingTagValues.get("USEDATE");
		    if (aUseDateTTM != null) {
		        aDesiredUseDateRange = aUseDateTTM.getValue();
		    }

		    String aDesiredUseDateStartDate = null;
		    TeachingTagMetadata aUseDateStartTTM = this.itsTeachingTagValues.get("USEDATESTARTDATE");
		    if (aUseDateStartTTM != null) {
		        aDesiredUseDateStartDate = aUseDateStartTTM.getValue();
		    }

		    String aDesiredUseDateEndDate = null;
		    TeachingTagMetadata aUseDateEndTTM = this.itsTeachingTagValues.get("USEDATEENDDATE");
		    if (aUseDateEndTTM != null) {
		        aDesiredUseDateEndDate = aUseDateEndTTM.getValue();
		    }
		  	
		  FocusAdapter aStudyCriteriaFocusAdapter = new FocusAdapter() {
				public void focusGained(final FocusEvent fe) {
					 // Select the study criteria search option
					 itsStudyCriteriaSearchRB.setSelected(true);
				}
			};

		// Convert the metadata map to a list of teaching tag metadata.
		List<TeachingTagMetadata> aTagValuesList = new ArrayList<TeachingTagMetadata>(itsTeachingTagValues.values());
			
		// The custom range option is offered only when the date range property list contains the
		// name CUSTOM.
		itsTeachingTagsPanel = new TagsQueryPanel(aDateRangeLabel, itsTeachingTagDateRange, itsDateRangeListProperty.contains(DateRangeType.CUSTOM.toString()),
		              aDesiredUseDateRange, "", aDesiredUseDateStartDate, aDesiredUseDateEndDate,
		              itsVisibleTeachingTags, aTagValuesList, itsTeachingTagHistory, aStudyCriteriaFocusAdapter, itsTeachingDockFlag, this);
		return itsTeachingTagsPanel;
	}		
}
