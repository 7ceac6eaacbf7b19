package com.torvodor.viewer.synth.osc.ui;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.TorvodorBrowser;
import com.torvodor.viewer.remote.client.TeachingTagMetadata;
import com.torvodor.viewer.synth.ui.TagsPanel;
import com.torvodor.viewer.synth.ui.common.AutoCompleteTextField;
import com.torvodor.viewer.synth.ui.common.DynamicSplitPane;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.prefs.PreferenceChangeListener;
import java.util.regex.Pattern;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;

import org.apache.log4j.Logger;

/**
 * The panel contains the search criteria for queries and validates
 * and keeps a history of the user inputs.
 */
public class OSCQueryPageSearchPanel extends JPanel implements ActionListener, OSCActionCommandListener,
		PreferenceChangeListener, PropertyChangeListener, TorvodorBrowser.TorvodorBrowserFocusListener
{
	static final private Logger itsLogger = Logger.getLogger(OSCQueryPageSearchPanel.class);
  
	public static class ExtendedBasicSearchCriteria extends SearchCriteria
	{
		/**
		 * -1 means no type was given. The constructor always overwrites it.
		 */
		private int itsSearchCriteriaType=-1;  
		/**
		 * The value stays null until setValue is called.
		 */
		private String itsValue=null;  
    
		public ExtendedBasicSearchCriteria(String theCriteriaName, int theType,String theDefaultValue, boolean allowLastUsedEntries)
		{
			super(theCriteriaName, theDefaultValue, allowLastUsedEntries);
			itsSearchCriteriaType=theType;
		}
    
		public int getSearchCriteriaType()
		{
			return itsSearchCriteriaType;
		}
    
		public String getValue()
		{
			return itsValue;
		}
    
		public void setValue(String theValue)
		{
			itsValue=theValue;
		}  
	}
	
	private int itsParentWidth = 0;
	private JRadioButton itsStudyCriteriaSearchRB;  
  
	private HashMap<SearchCriteriaType, BasicSearchCriteria> itsTypeAndSearchCriteriaMap;  
	private HashMap<SearchCriteriaType, List<String>>itsSearchCriteriaHistory;
  
	/**
	 * Teaching tag metadata keyed by tag name
	 */
	private HashMap<String, TeachingTagMetadata> itsTeachingTagValues;

	/**
	 * History of user inputs keyed by teaching tag name
	 */
	private HashMap<String, List<String>>itsTeachingTagHistory;

	/**
	 * The Panel which hosts the search criteria widgets of the page
	 */
	private JPanel itsStudyCriteriaSearchPanel;
	
	/**
	 * Text field widget to get the number of recently modified patient inputs from
	 * the user
	 */
	private AutoCompleteTextField itsNumRecentPatientsInputField;
	
	/**
	 * Panel that provides Date Range Selection options to user. 
	 */
	private DateRangeQueryPanel itsPatientStudyDatePanel;
	
	/**
	 * The panel containing the teaching tags displayed to user.
	 */
	private TagsQueryPanel itsTeachingTagsPanel = null;
	
	/**
	 * Relates the search criteria types to their input widgets
	 */
	private HashMap<SearchCriteriaType, Component> itsTypeAndWidgetMap;
	
	
	private DynamicSplitPane itsSplitPane;
	private JPanel itsSearchAndMessagePanel;
	
	/**
	 * Sets the value of the given teaching tag, adding the tag metadata
	 * if it is not present yet.
	 */
	private void updateTeachingTagValue(String theTagName, String theTagValue)
	{
		// Metadata is created on the first value seen for a tag name. After that, only its value
		// is replaced.
		if(itsTeachingTagValues.containsKey(theTagName))
		{	
			//tag already exists in the map
			itsTeachingTagValues.get(theTagName).setValue(theTagValue);
		}
		else
		{
			TeachingTagMetadata attm = new TeachingTagMetadata();

			attm.setTagName(theTagName);
			attm.setValue(theTagValue);

			itsTeachingTagValues.put(theTagName, attm);
		}
	}

	
	/**
	 * Sets the value entered by the user on the basic search criteria
	 * and adds it to the user input history.
	 * 
	 * @param theBasicSearchCriteria
	 * @param theInputValue
	 */
	private void updateBasicSearchCriteriaValueAndHistory(
			BasicSearchCriteria theBasicSearchCriteria, String theInputValue)
	{
		if(theBasicSearchCriteria != null)
		{
			theBasicSearchCriteria.setValue(theInputValue);
			
			if(!StringUtils.isNullOrEmpty(theInputValue))
			{
				// Passing false puts the newest input at the head of the history. An empty input
				// still clears the criteria value above, but it is never recorded.
				addUserInputToHistory(theBasicSearchCriteria, theInputValue, false);
			}
		}
	}

	/**
	 * Obtains the user inputs and checks the input value for known
	 * invalid entry cases. Returns an error string to be displayed in
	 * an error dialog.
	 * @return the error string, empty if all inputs are valid
	 */
	private String getUserInputErrorString()
	{		
		StringBuilder anErrorMessage = new StringBuilder();
     
		BasicSearchCriteria aCriteria= null;
		String anInputValue= null;
		String aDateErrorString = itsPatientStudyDatePanel.getErrorString();		
			
		// Get the error string from the DateRangeQueryPanel		
		if(!StringUtils.isNullOrEmpty(aDateErrorString))
		{			
			appendToUserInputErrorString(anErrorMessage,aDateErrorString);
		}
		
				
		// The date panel error above is collected for either radio choice. Below this point, only
		// the fields of the selected search mode are checked.
		if(itsStudyCriteriaSearchRB.isSelected())
		{
		
			// Patient Code should be numeric with optional dashes
			aCriteria = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.PATIENTCODE);
			// A criterion is validated only when it is visible and has a widget. The widget is
			// cast to AutoCompleteTextField, so any other widget type for this key would throw.
			if(aCriteria!=null && aCriteria.isVisible() && itsTypeAndWidgetMap.get(SearchCriteriaType.PATIENTCODE)!=null)
			{        
				anInputValue = ((AutoCompleteTextField)itsTypeAndWidgetMap.get(SearchCriteriaType.PATIENTCODE)).getText();    
        
				if(!StringUtils.isNullOrEmpty(anInputValue))
				{          
					// The pattern also accepts a value made only of dashes, such as "--". The
					// input is not trimmed, so surrounding spaces fail the match.
					String aPattern = "[\\d-]*";
              
					if(!Pattern.matches(aPattern, anInputValue))
					{
						final String aPatientCodeErrorString = "Patient Code should be numerical with optional dashes. ";
						appendToUserInputErrorString(anErrorMessage,aPatientCodeErrorString);            
					}
				}        
			}
      
			//Patient Age should be entered in the format of X[D|W|M|Y] or X[D|W|M|Y]-X[D|W|M|Y]
			aCriteria = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.PATIENTAGE);
			if(aCriteria!=null && aCriteria.isVisible() && itsTypeAndWidgetMap.get(SearchCriteriaType.PATIENTAGE)!=null)
			{        
				anInputValue = ((AutoCompleteTextField)itsTypeAndWidgetMap.get(SearchCriteriaType.PATIENTAGE)).getText();    
        
				if(!StringUtils.isNullOrEmpty(anInputValue))
				{     
					anInputValue = anInputValue.trim();
              
					// The age is one to three digits with an optional unit letter in either case,
					// or two such values joined by a dash. For example "45", "6m" and "2W-18M"
					// pass, while "1000" and "5 Y" fail. Only this field is trimmed before
					// matching.
					if(!Pattern.matches("^\\d{1,3}[DWMYdwmy]?$",anInputValue) && 
							!Pattern.matches("^\\d{1,3}[DWMYdwmy]?-\\d{1,3}[DWMYdwmy]?$",anInputValue))
					{
						final String aPatientAgeErrorString = "Patient Age should be in the format of X[D|W|M|Y] or X[D|W|M|Y]-X[D|W|M|Y]. ";
						appendToUserInputErrorString(anErrorMessage,aPatientAgeErrorString);
					}	
				}        								
			}
      
			// Get the error message from the teaching tags panel
			if (itsTeachingTagsPanel != null)
			{
				aDateErrorString = itsTeachingTagsPanel.getErrorString();
				if(!StringUtils.isNullOrEmpty(aDateErrorString))
				{
					appendToUserInputErrorString(anErrorMessage,aDateErrorString);
				}
				
				// Validate the tag values and append any validation error
				TagsPanel theTagsPanel = itsTeachingTagsPanel.getTagsPanel();
				if (theTagsPanel != null)
				{				
					// The returned values are ignored. Only the call's effect on the panel is used
					// before the validation error is read.
					theTagsPanel.getAllValues(true);
					if (!theTagsPanel.getValidationError().isEmpty())						
					{
						appendToUserInputErrorString(anErrorMessage,theTagsPanel.getValidationError());
					}
				}
			}
		}
		else		
		{
			//num of patients that can be entered should be an integer greater than 0
			aCriteria = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.RECENTPATIENTS);      
			anInputValue = itsNumRecentPatientsInputField.getText();    
			// This check does not look at the criterion's visibility. It only needs an entry to
			// exist in the criteria map.
			if(!StringUtils.isNullOrEmpty(anInputValue) && aCriteria!=null)
			{     
				String aPattern = "\\d+";
				String aRecentPatientsErrorString = "Recently Modified Patients should be an integer greater than 0. ";
				
				if(!Pattern.matches(aPattern, anInputValue))
				{
					appendToUserInputErrorString(anErrorMessage,aRecentPatientsErrorString);
				}
				else
				{
					try
					{
						// "0" and "00" pass the digit pattern, so this check rejects them with the
						// same message. A value too large for int, such as "99999999999", makes
						// parseInt throw and is reported the same way in the catch below.
						if(Integer.parseInt(anInputValue) < 1)
						{
							appendToUserInputErrorString(anErrorMessage,aRecentPatientsErrorString);
						}
					}
					catch (Exception anException)
					{
						appendToUserInputErrorString(anErrorMessage,aRecentPatientsErrorString);
					}	
				}
			}		
		}
		return anErrorMessage.toString();
	}


	private void appendToUserInputErrorString(StringBuilder theOrig, String theNewString)
	{
		// The prefix is written only once, on the first message. Every message ends with ". " so
		// they read as sentences, for example "Invalid user input: Patient Code should be
		// numerical with optional dashes. Patient Age should be ...".
		if(theOrig.length() == 0)
		{
			theOrig.append("Invalid user input: ");
		}
		
		theOrig.append(theNewString);
	}

	/**
	 * Adds the user input to the history list of the given search criteria
	 * type, unless it is already present.
	 * @param theSearchCriteria the search criteria
	 * @param theText input value which is entered by user
	 * @param isAppendToList true to add at the end, false to add at the start
	 */
	private void addUserInputToHistory(BasicSearchCriteria theSearchCriteria, String theText,
			boolean isAppendToList) 
	{
		if(theText != null)
		{
			// The history list for a type is created on first use and stored in the map. Null
			// entries in the list are skipped during the duplicate check.
			List<String> aListOfUserInputs = itsSearchCriteriaHistory.get(theSearchCriteria.getSearchCriteriaType());
		      
			if (aListOfUserInputs == null)
			{
				aListOfUserInputs = new ArrayList<String>();
				itsSearchCriteriaHistory.put(theSearchCriteria.getSearchCriteriaType(), aListOfUserInputs);
			}
		      
			// check for user input duplicates. 
			Iterator<String> iterator = aListOfUserInputs.iterator();
			while(iterator.hasNext())
			{
				String string = iterator.next();
				if(string != null)
				{
					// The comparison is exact and case-sensitive. A repeated value keeps its old
					// position in the list and is not moved to the front.
					if(string.equals(theText))
					{
						return; 
					}
				}
			}
		      
			if(isAppendToList)
			{
				aListOfUserInputs.add(theText);
			}
			else
			{
				aListOfUserInputs.add(0,theText);
			}			      
		}
	}

	/**
	 * Adds the user input to the history list of the given teaching tag,
	 * unless it is already present.
	 * @param theTeachingTagName name of the teaching tag
	 * @param theText input value which is entered by user
	 * @param isAppendToList true to add at the end, false to add at the start
	 */
	private void addUserInputToHistory(String theTeachingTagName, String theText,
			boolean isAppendToList) 
	{
		if(theText != null)
		{
			// Teaching tag histories are kept apart from the criteria-type histories and follow
			// the same duplicate and ordering rules.
			List<String> aListOfUserInputs = itsTeachingTagHistory.get(theTeachingTagName);
		      
			if (aListOfUserInputs == null)
			{
				aListOfUserInputs = new ArrayList<String>();
				itsTeachingTagHistory.put(theTeachingTagName, aListOfUserInputs);
			}
		      
			// check for user input duplicates. 
			Iterator<String> iterator = aListOfUserInputs.iterator();
			while(iterator.hasNext())
			{
				String string = iterator.next();
				if(string != null)
				{
					if(string.equals(theText))
					{
						return; 
					}
				}
			}
		      
			if(isAppendToList)
			{
				aListOfUserInputs.add(theText);
			}
			else
			{
				aListOfUserInputs.add(0,theText);
			}			      
		}
	}
		
	 public class ShowStudyCriteriaPopUpMenu extends JPopupMenu
	  {
		private static final long serialVersionUID = 1L;
		private Vector<BasicSearchCriteria> itsSearchCriteriaList;
		private Vector<ExtendedBasicSearchCriteria> itsExtendedSearchCriteriaList;
	    
	    /**
	     * Button at which the menu is shown
	     */
	    private JButton itsButton;
	    
	    public ShowStudyCriteriaPopUpMenu(JButton theButton,
	        Vector<BasicSearchCriteria> theSearchCriteriaList, Vector<ExtendedBasicSearchCriteria> theListExtendedSearchCriteria)
	    {
	      itsButton=theButton;
	      itsSearchCriteriaList=theSearchCriteriaList;
	      itsExtendedSearchCriteriaList=theListExtendedSearchCriteria;
	    }
	    
	    public void initGUI()
	    {
	      try
	      {
	        int aVisibilityPopupMenuSize=itsSearchCriteriaList.size();
	        final JCheckBoxMenuItem[] itsStudyCriteriaSearchCheckBoxItem= new JCheckBoxMenuItem[aVisibilityPopupMenuSize];
	        int i=0;
	        for(BasicSearchCriteria aCriteria:itsSearchCriteriaList)
	        {
	          itsStudyCriteriaSearchCheckBoxItem[i] = new JCheckBoxMenuItem(aCriteria.getCriteriaName());
	          // The client property ties each menu item to its criterion. The listener reads it
	          // back from the event source instead of using the loop variable.
	          itsStudyCriteriaSearchCheckBoxItem[i].putClientProperty("SearchCriteria", aCriteria);
	          itsStudyCriteriaSearchCheckBoxItem[i].setSelected(aCriteria.isVisible());
	          itsStudyCriteriaSearchCheckBoxItem[i].addActionListener(new ActionListener()
	          {
	            public void actionPerformed(ActionEvent theEvent)
	            {
	              // The listener searches the item array for the event source. An item whose
	              // property is missing stops the handler before the divider is adjusted.
	              for(int i=0;i<itsStudyCriteriaSearchCheckBoxItem.length;i++)
	              {
	                if(theEvent.getSource() == itsStudyCriteriaSearchCheckBoxItem[i])
	                {
	                  Object aClientProperty = itsStudyCriteriaSearchCheckBoxItem[i].getClientProperty("SearchCriteria");
	                  if(aClientProperty == null)
	                  {
	                    return;
	                  }
	                  else if(aClientProperty instanceof BasicSearchCriteria)
	                  {
	                    BasicSearchCriteria aCriteria = (BasicSearchCriteria)aClientProperty;
	                    aCriteria.setIsVisible(itsStudyCriteriaSearchCheckBoxItem[i].isSelected());
	                    // The criteria panel is hidden and emptied before the resize notification,
	                    // so the widgets are laid out again from the new visibility flags.
	                    // Preferences are saved after the layout, so the choice persists.
	                    itsStudyCriteriaSearchPanel.setVisible(false);
	                    itsStudyCriteriaSearchPanel.removeAll();
	                    // Resize all elements again
	                    notifyResizableListener(itsParentWidth);
	                    savePreferences();
	                  }
	                }
	              }
	              // The divider is moved only when the top area is taller than the search panel
	              // now wants, so it shrinks to fit after criteria are hidden. It is never pushed
	              // down here when criteria are added.
	              if(itsSplitPane.getTopComponentHeight() > itsSearchAndMessagePanel.getPreferredSize().height)
	              {
	            	  itsSplitPane.setDividerLocation(itsSearchAndMessagePanel.getPreferredSize().height);
	              }
	              itsSplitPane.setTopComponentHeight(itsSearchAndMessagePanel.getPreferredSize().height);
	            }
	          });
	          add(itsStudyCriteriaSearchCheckBoxItem[i]);
	          i++;
	        }
	        // A null extended list adds no items. Only the basic criteria appear in that case.
	        if(itsExtendedSearchCriteriaList != null)
	        {
	          aVisibilityPopupMenuSize=itsExtendedSearchCriteriaList.size();
	          final JCheckBoxMenuItem[] itsStudyCriteriaSearchExtedenedCheckBoxItem=new JCheckBoxMenuItem[aVisibilityPopupMenuSize];
	          i=0;
	          for(ExtendedBasicSearchCriteria aCriteria:itsExtendedSearchCriteriaList)
	          {
	            itsStudyCriteriaSearchExtedenedCheckBoxItem[i] = new JCheckBoxMenuItem(aCriteria.getCriteriaName());
	            itsStudyCriteriaSearchExtedenedCheckBoxItem[i].putClientProperty("SearchCriteria", aCriteria);
	            itsStudyCriteriaSearchExtedenedCheckBoxItem[i].setSelected(aCriteria.isVisible());
	            itsStudyCriteriaSearchExtedenedCheckBoxItem[i].addActionListener(new ActionListener()
	            {
	              public void actionPerformed(ActionEvent theEvent)
	              {
	                for(int i=0;i<itsStudyCriteriaSearchExtedenedCheckBoxItem.length;i++)
	                {
	                  if(theEvent.getSource() == itsStudyCriteriaSearchExtedenedCheckBoxItem[i])
	                  {
	                    Object aClientProperty = itsStudyCriteriaSearchExtedenedCheckBoxItem[i].getClientProperty("SearchCriteria");
	                    if(aClientProperty == null)
	                    {
	                      return;
	                    }
	                    else if(aClientProperty instanceof ExtendedBasicSearchCriteria)
	                    {
	                      ExtendedBasicSearchCriteria aCriteria=(ExtendedBasicSearchCriteria)aClientProperty;
	                      aCriteria.setIsVisible(itsStudyCriteriaSearchExtedenedCheckBoxItem[i].isSelected());
	                      itsStudyCriteriaSearchPanel.setVisible(false);
	                      itsStudyCriteriaSearchPanel.removeAll();
	                      // Resize all elements again
	                      notifyResizableListener(itsParentWidth);
	                      savePreferences();                     
	                    }
	                  }
	                }
	                // Same divider rule as the basic criteria menu: it moves only to shrink the
	                // top area, and the recorded height is then reset to the preferred height.
	                if(itsSplitPane.getTopComponentHeight() > itsSearchAndMessagePanel.getPreferredSize().height)
	                {
	              	  itsSplitPane.setDividerLocation(itsSearchAndMessagePanel.getPreferredSize().height);
	                }
	                itsSplitPane.setTopComponentHeight(itsSearchAndMessagePanel.getPreferredSize().height);
	              }
	            });
	            
	            add(itsStudyCriteriaSearchExtedenedCheckBoxItem[i]);
	            i++;
	          }
	        }
	        // The menu is shown 25 pixels right of and below the button's origin. Any exception
	        // while building the menu is only logged, and the menu is then not shown.
	        show(itsButton,25,25);
	      }
	      catch (final Exception anException)
	     {
	        itsLogger.warn("Error while creating the Pop up Menu."+anException.getMessage());
	     }
	    }
	  }
}
