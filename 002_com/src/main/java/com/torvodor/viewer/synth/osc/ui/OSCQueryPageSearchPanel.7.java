package com.torvodor.viewer.synth.osc.ui;

import com.torvodor.client.worklist.display.CheckBoxList;
import com.torvodor.viewer.app.TorvodorBrowser;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.model.WorkflowStatus;
import com.torvodor.viewer.synth.osc.model.OSCStudySummary;
import com.torvodor.viewer.synth.osc.model.StudyQueryResultTableModel;
import com.torvodor.viewer.synth.ui.common.AutoCompleteTextField;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.prefs.PreferenceChangeListener;
import javax.swing.JButton;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

public class OSCQueryPageSearchPanel extends JPanel implements ActionListener, OSCActionCommandListener, PreferenceChangeListener, PropertyChangeListener, TorvodorBrowser.TorvodorBrowserFocusListener
{	
	private static final Logger itsLogger = Logger.getLogger(OSCQueryPageSearchPanel.class);
	
	private	JButton itsImportButton;
	
	private	JButton itsResetButton;
	
	private	JButton itsSearchButton;
		
	private JButton itsQueryRetrieveButton;

	private AutoCompleteTextField itsNumRecentPatientsInputField;
	private CheckBoxList itsModality;
    private CheckBoxList itsPtIDIssuer;
	private StudyQueryResultTableModel itsQueryResultDataModel;
	
	private ImageViewerContainer itsImageViewerContainer;
	
	private CheckBoxList itsStudyStatus;
	
	private DateRangeQueryPanel itsPatientStudyDatePanel;
	
	private TagsQueryPanel itsTeachingTagsPanel = null; 

	private HashMap<SearchCriteriaType, Component> itsTypeAndWidgetMap;
	
    private Map<Integer, Component> itsWorkflowStatusDimensionAndWidgetMap; 
    
    /**
     * 
     * This base class is used to hold the search criteria configuration. It can be used to create different types of criteria
     * with many extra attributes related to search criteria. In this panel, the search criteria type are enumerated
     * in the enum SearchCriteriaType.  
     *
     */
    public static abstract class SearchCriteria
    {
		/** CriteriaName is a name identifier to tag this search criterion */
    	private String itsCriteriaName;
    	    	
    	/** DefaultValue represents the default value of the search criterion */
    	private String itsDefaultValue; 
    	
    	/** Possible values for this search criteria  */
    	private Vector<WorkflowStatus> itsAllValues;
    	
    	/** Stores the visibility of this search criteria */
    	private boolean itsIsVisible = false;
    	
    	/** Stores the temporary visibility of this search criteria in the current session */
    	private boolean itsIsTemporarilyVisible = false;
    	
    	/** Stores if this search criteria is always visible */
    	private boolean itsIsAlwaysVisible = false;
    	
    	/** Stores if the values of the search criteria may be persisted */
    	private boolean itsPersistValues;

    	/** 
    	 * Constructor of search criteria
    	 * @param theCriteriaName    Name of the search criterion
    	 * @param theDefaultValue    Default value of the search criterion
    	 * @param theAllowPersistValues is true if we allow the values from the search criteria to be persisted
    	 */
		public SearchCriteria( String theCriteriaName, String theDefaultValue, boolean theAllowPersistValues )
    	{
    		itsCriteriaName = theCriteriaName;
        	itsDefaultValue = theDefaultValue;
        	itsPersistValues = theAllowPersistValues;
        	
    	}

    	/**
    	 * Gets the current search value of this search criterion.
    	 * @return The current search value of this search criterion
    	 */
    	public abstract String getValue();
       	
    	/** 
    	 * Sets the search value of this search criterion.
    	 * @param theValue The value of this search criterion
    	 */
    	public abstract void setValue(String theValue);

       	/** 
    	 * Gets the possible values of this search criterion
    	 * @return Vector of possible values of this search criterion 
    	 */
    	public Vector<WorkflowStatus> getAllValues()
    	{
    		return itsAllValues;
    	}

    	/**
    	 * Sets the possible values of this search criterion.
    	 * @param itsAllValues Vector of possible values of this search criterion
    	 */
    	public void setAllValues( Vector<WorkflowStatus> itsAllValues )
    	{
    		// The parameter has the same name as the field, so "this." is needed to assign the
    		// field.
    		this.itsAllValues = itsAllValues;
    	}

    	/**
    	 * Gets the name of this search criterion.
    	 * @return The name of this search criterion
    	 */
    	public String getCriteriaName()
    	{
    		return itsCriteriaName;
    	}

    	/**
    	 * Sets the name of this search criteria.
    	 * @param theCriteriaName The name of this search criteria
    	 */
    	public void setCriteriaName( String theCriteriaName )
    	{
    		itsCriteriaName = theCriteriaName;
    	}

    	/**
    	 * Gets the default value of this search criterion.
    	 * @return The default value of this search criterion
    	 */
    	public String getDefaultValue()
    	{
    		return itsDefaultValue;
    	}
    	
    	/**
    	 * Sets the default value of this search criterion.
    	 * @param theDefaultValue The default value of this search criterion
    	 */
    	public void setDefaultValue( String theDefaultValue )
    	{
    		itsDefaultValue = theDefaultValue;
    	}
    	
    	/**
    	 * Determines if this search criterion is visible in the current session.
    	 * @return Flag indicating visibility of this search criterion: true --> visible, false --> not visible
    	 */
    	public boolean isVisible()
    	{
    		return itsIsVisible;
    	}

    	/**
    	 * Sets the visibility of this search criterion. A criterion that is always visible stays visible.
    	 * @param isVisible Flag indicating visibility of this search criterion: true --> visible, false --> not visible
    	 */
    	public void setIsVisible( boolean isVisible )
    	{
    		itsIsVisible = isVisible;
    		
    		// An always-visible criterion ignores a false argument here, so callers cannot hide it
    		// through this setter.
    		if ( itsIsAlwaysVisible )
    			itsIsVisible = true;
    	}

    	
    	/**
    	 * Determines if this search criterion is temporarily visible in the current session.
    	 * @return Flag indicating temporary visibility of this search criterion: true --> visible, false --> not visible
    	 */
    	public boolean isTemporarilyVisible()
    	{
    		return itsIsTemporarilyVisible;
    	}
    	
    	/**
    	 * Sets whether this search criterion is always visible; if so, it is also made visible.
    	 * @param isAlwaysVisible Flag indicating if this search criterion is always visible
    	 */
    	public void setIsAlwaysVisible( boolean isAlwaysVisible)
    	{
    		itsIsAlwaysVisible = isAlwaysVisible;
    		
    		// Clearing the always-visible flag does not hide the criterion; it keeps whatever
    		// visibility it had until setIsVisible is called.
    		if ( itsIsAlwaysVisible )
    			itsIsVisible = true;
    	}
    	
    	/**
    	 * Determines if this search criterion is always visible.
    	 * @return Flag indicating always visibility of this search criterion: true --> visible, false --> not visible
    	 */
    	public boolean isAlwaysVisible()
    	{
    		return itsIsAlwaysVisible;
    	}
    	    	
    	/**
    	 * Sets the temporary visibility of this search criterion in the current session.
    	 * @param isTemporarilyVisible Flag indicating temporary visibility of this search criterion: true --> visible, false --> not visible
    	 */
    	public void setIsTemporarilyVisible( boolean isTemporarilyVisible )
    	{
    		itsIsTemporarilyVisible = isTemporarilyVisible;
    	}
    	
    	/**
    	 * Determines if the values of this search criterion may be persisted.
    	 * @return true if the values may be persisted
    	 */
    	public boolean allowPersistValues()
    	{
    		return itsPersistValues;
    	}

    	/**
    	 * Gets the String representation of this search criterion.
    	 * @return The String representation of this search criterion
    	 */
    	public String toString()
    	{
    		return itsCriteriaName;
    	}
    }
    
    /**
     * ActionPerformed event handler.
     * @param theEvent Event generated by item on panel
     */
	public void actionPerformed( ActionEvent theEvent )
	{
		// Buttons are matched by the event source, so each button must be registered with this
		// panel as its listener.
		final Object aSource = theEvent.getSource();
		
		if ( aSource.equals( itsSearchButton ) )
		{
			executeSearchActionCommand( true );
		}
		else if ( aSource.equals( itsResetButton ) )
		{	
			clearSearchFields();
		}
		else if ( aSource.equals( itsImportButton ) )
		{
		    if(itsImageViewerContainer != null && itsImageViewerContainer.getPatientDashboard() != null){
		        // Import runs only when a container and a patient dashboard exist; otherwise the
		        // button does nothing and the request stays open.
		        importAsForeignStudiesToDashboard(getSelectedStudies(), itsImageViewerContainer.getStudyManager());
		        // This is reached even when some studies failed, because import failures are only
		        // logged and never rethrown.
		        disposeRequest();
		    }
		}
		else if ( aSource.equals( itsQueryRetrieveButton ) )
		{
			OSCDICOMQueryRetrievePanel.showDICOMQRPanel(null, this, itsImageViewerContainer);
		}
	} 
	
	/**
	 * Clear the search fields
	 */
	private void clearSearchFields()
	{
		// Resets the date range before the message and fields so the panel returns to its initial
		// search state.
		itsPatientStudyDatePanel.reset();
		
		showMessage("Please enter the search criteria and click Search button to find studies.");
		
		itsNumRecentPatientsInputField.setText("");
		
		// Only auto-complete text fields in this map are cleared; other widget types registered
		// here keep their values.
		for (SearchCriteriaType stc : this.itsTypeAndWidgetMap.keySet())
		{
			Object obj = this.itsTypeAndWidgetMap.get(stc);
			if (obj instanceof AutoCompleteTextField)
			{
				((AutoCompleteTextField)obj).setText("");
			}
		}
		
		// These lists are optional and may be absent from the panel, so each is checked for null
		// before reset.
		if (itsPtIDIssuer != null)
        {
			itsPtIDIssuer.reset();
			itsPtIDIssuer.repaint();
        }
		
		if (itsStudyStatus != null)
		{
			itsStudyStatus.reset();
			itsStudyStatus.repaint();
		}
		
		if (itsModality != null)
		{
			itsModality.reset();
			itsModality.repaint();
		}
		
		if (itsTeachingTagsPanel != null)
		{
			this.itsTeachingTagsPanel.reset();
		}
		
		// Only check-box lists in the workflow status map are reset; other component types are
		// left untouched.
		for(Component inputComp:this.itsWorkflowStatusDimensionAndWidgetMap.values()){
		    if(inputComp instanceof CheckBoxList){
                final CheckBoxList aList = (CheckBoxList) inputComp;
    		        aList.reset();
		    }
		}

	}
	
	/**
	 * Does nothing when either argument is null; each selected study is compared by its study
	 * instance UID.
	 */
	private void importAsForeignStudiesToDashboard(ArrayList<OSCStudySummary> theSelectedStudies, StudyManager theStudyManager){
	    
	    if(theStudyManager != null && theSelectedStudies != null){
	        // Holds the primary, foreign and prior study UIDs already loaded, so re-importing a
	        // selected study that is already on the dashboard is skipped.
	        Set<String> currentlyLoadedStudyInstanceUIDs = new HashSet<String>();
	        currentlyLoadedStudyInstanceUIDs.add(theStudyManager.getPrimaryStudyUID());
	        currentlyLoadedStudyInstanceUIDs.addAll(Arrays.asList(theStudyManager.getForeignStudyInstanceUids()));
	        currentlyLoadedStudyInstanceUIDs.addAll(Arrays.asList(theStudyManager.getPriorsStudyInstanceUids()));
	        // The set is not updated inside this loop, so it only filters out studies loaded
	        // before the import started.
	        for(OSCStudySummary aStudySummary: theSelectedStudies){
	            if(!currentlyLoadedStudyInstanceUIDs.contains(aStudySummary.getStudyInstanceUID())){
	                // Each study is imported in its own try block so that one failure is logged
	                // and the remaining selected studies are still imported.
	                try {
	                    importAsForeignStudy(aStudySummary, theStudyManager);
	                } catch (Exception e) {
	                    itsLogger.error("Failed to import as a foreign study.", e);
	                }
	            }
	        }
	    }
	}
	/**
	 * This method imports a foreign study from the selected study summary.
	 * @param theSummary The summary of the study to import
	 * @param theStudyManager The study manager that imports the study
	 * @throws Exception if the summary or the study manager is null
	 */
	private void importAsForeignStudy(final OSCStudySummary theSummary, final StudyManager theStudyManager) throws Exception
	{
		// The caller already checks the study manager for null, so in practice only a null summary
		// reaches the exception below.
		if(theStudyManager != null && theSummary != null){
			theStudyManager.importAsForeignStudy(theSummary.getStudyLocator(), theSummary.getStudyInstanceUID());
		}
		else
		{
			// The message concatenates the summary, which prints "null" when it is missing.
			throw new Exception("Unable to import the selected study to the patient dashboard. Study Summary is " + theSummary);
		}
	}
	
	private ArrayList<OSCStudySummary> getSelectedStudies()
    {
		// The selection comes from the result table model, not from the table's own selection.
		return itsQueryResultDataModel.getSelectedStudies();
    }
}
