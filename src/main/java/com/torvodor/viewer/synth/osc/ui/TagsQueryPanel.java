package com.torvodor.viewer.synth.osc.ui;

import com.torvodor.util.StringUtils;
import com.torvodor.viewer.remote.client.TeachingTag;
import com.torvodor.viewer.remote.client.TeachingTagMetadata;
import com.torvodor.viewer.synth.ui.TagsPanel;
import com.torvodor.viewer.ui.UIUtilities;

import java.awt.event.FocusAdapter;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * Encapsulate the USE Date panel and the tags panel.
 * 
 */
public class TagsQueryPanel extends JPanel  {
    
    private static final long serialVersionUID = 4319403177383361503L;
    private DateRangeQueryPanel itsUseDatePanel;
    private TagsPanel itsTagsPanel;
    
    private static final String USE_DATE_TAG_NAME = "USEDATE";
    
    private static final String WARNING_MESSAGE = "Please enter dates in the format ";
    
    private OSCQueryPageSearchPanel oscQueryPageSearchPanel = null;
    
    /**
     * Constructor
     * 
     * @param theLabel The test you want to show in the range label.
     * @param theDateRangeListModel The date range list model
     * @param theIncludeCustomCtrlsFlag Include the custom date range controls.
     * @param theDesiredDateRangeSelection The desired date range selection. An empty string or something like "Today" is acceptable.
     * @param theDefaultDateRangeSelection The default selection.
     * @param theInitialStartDate The initial start date for the custom date range.
     * @param theInitialEndDate The initial end date for the custom date range.
     * @param theTags The list of tags to define the controls.
     * @param theTagValues The list of tag values to use with the controls.
     * @param theUserInputHistoryMap Each control has an associated history list of input values based on the control column name.
     * @param theFocusAdapter The focus adapter.
     * @param theDockFlag The dock flag.
     * @param queryPageSearchPanel The search panel notified about date validation state.
     */
    public TagsQueryPanel(String theLabel, Vector<OSCQueryPageSearchPanel.DateRange> theDateRangeListModel, boolean theIncludeCustomCtrlsFlag, String theDesiredDateRangeSelection, String theDefaultDateRangeSelection, 
                          String theInitialStartDate, String theInitialEndDate, 
                          List<TeachingTag> theTags, List<TeachingTagMetadata> theTagValues, HashMap<String, List<String>> theUserInputHistoryMap, FocusAdapter theFocusAdapter, boolean theDockFlag, OSCQueryPageSearchPanel queryPageSearchPanel)
    {
        // PAGE_AXIS stacks children top to bottom, so inserting the date panel at index 0 in
        // repopulate puts it above the tags panel.
        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
        // Assigned before initGUI so the listeners registered there always find it set.
        oscQueryPageSearchPanel = queryPageSearchPanel;
        initGUI(theLabel, theDateRangeListModel, theIncludeCustomCtrlsFlag, theDesiredDateRangeSelection, theDefaultDateRangeSelection, 
                theInitialStartDate, theInitialEndDate, 
                theTags, theTagValues, theUserInputHistoryMap, theFocusAdapter, theDockFlag);
    }
    
    /**
     * Repopulate the panel with new tags.
     * 
     * @param theTagName The name of the tag that was last changed. This merely lets us know if the tag is used for date control.
     * @param theTags The new tags.
     * @param theTagValues The list of tag values to use with the controls.
     * @param theUserInputHistoryMap Each control has an associated history list of input values based on the control column name.
     * @param theDockFlag The dock flag for the control creator.
     */
    public void repopulate(String theTagName, List<TeachingTag> theTags, List<TeachingTagMetadata> theTagValues, HashMap<String, List<String>> theUserInputHistoryMap, boolean theDockFlag)
    {
        // Show/hide the date range panel.
        if(theTagName != null && theTagName.equals(USE_DATE_TAG_NAME))
        {
            // Only a change to the USEDATE tag shows or hides the date panel, and that branch
            // leaves the tags panel untouched. Swing removes a component from its old parent
            // before adding it, so a repeated add does not duplicate the panel. Removing it when
            // it is not a child does nothing.
            if(containsTag(theTags, USE_DATE_TAG_NAME))
                add(itsUseDatePanel, 0);
            else
                remove(itsUseDatePanel);
        }
        else
        {
            // Repopulate the tags panel.
            Vector<TeachingTag> aModifiedVisibileTT = getVisibleListWithoutUseDate(theTags);
            // Any other change rebuilds the tags panel without USEDATE, since the date panel
            // supplies that control.
            itsTagsPanel.repopulate(aModifiedVisibileTT, theTagValues, theUserInputHistoryMap, theDockFlag);
        }
    }
    
    /**
     * Reset the controls.
     */
    public void reset()
    {
        itsUseDatePanel.reset();
        itsTagsPanel.reset();
    }
    
    /**
     * Get the use date query panel.
     * 
     * @return The use date query panel. If it is not visible then null will be returned.
     */
    public DateRangeQueryPanel getUseDateQueryPanel()
    {
        // A null parent means the date panel is detached because USEDATE is absent, so callers get
        // null instead of an off-screen panel.
        return (itsUseDatePanel.getParent() != null) ? itsUseDatePanel : null;
    }
    
    /**
     * Get the tags panel.
     * 
     * @return The tags panel.
     */
    public TagsPanel getTagsPanel()
    {
        return itsTagsPanel;
    }
    
    /**
     * Get the error string if the user has not properly entered a date range (or selected a date range)
     * 
     * @return The error string message or empty string.
     */
    public String getErrorString()
    {
        // Read from the date panel even while it is detached.
        String anErrorString = itsUseDatePanel.getErrorString();
        
        return anErrorString;
    }
    
    /**
     * Initialize the UI.
     * 
     * @param theLabel The test you want to show in the range label.
     * @param theDateRangeListModel The date range list model
     * @param theIncludeCustomCtrlsFlag Include the custom date range controls.
     * @param theDesiredDateRangeSelection The desired date range selection. An empty string or something like "Today" is acceptable.
     * @param theDefaultDateRangeSelection The default selection.
     * @param theInitialStartDate The initial start date for the custom date range.
     * @param theInitialEndDate The initial end date for the custom date range.
     * @param theTags The list of tags to define the controls.
     * @param theTagValues The list of tag values to use with the controls.
     * @param theUserInputHistoryMap Each control has an associated history list of input values based on the control column name.
     * @param theFocusAdapter The focus adapter.
     * @param theDockFlag The dock flag.
     */
    private void initGUI(String theLabel, Vector<OSCQueryPageSearchPanel.DateRange> theDateRangeListModel, boolean theIncludeCustomCtrlsFlag, String theDesiredDateRangeSelection, String theDefaultDateRangeSelection, 
                        String theInitialStartDate, String theInitialEndDate, 
                        List<TeachingTag> theTags, List<TeachingTagMetadata> theTagValues, HashMap<String, List<String>> theUserInputHistoryMap, FocusAdapter theFocusAdapter, boolean theDockFlag)
    {
        // Create the USEDATE panel.
        itsUseDatePanel = new DateRangeQueryPanel(theLabel + " Range:",theDateRangeListModel, theIncludeCustomCtrlsFlag, theDesiredDateRangeSelection, theDefaultDateRangeSelection,
                theInitialStartDate, theInitialEndDate, theFocusAdapter, new CustomDateRangeValidation());
        
        // Add the use date panel only if the tag exists.
        if(containsTag(theTags, USE_DATE_TAG_NAME))
            add(itsUseDatePanel);
        
        // Create the tags panel.
        Vector<TeachingTag> aModifiedVisibleTT = getVisibleListWithoutUseDate(theTags);
        // Passed to TagsPanel as the number of high level columns.
        final int aNumHighLevelColumns = 2;
        itsTagsPanel = new TagsPanel(aModifiedVisibleTT, theTagValues, theUserInputHistoryMap, theFocusAdapter, aNumHighLevelColumns, true, true, theDockFlag);
        
        // Add the tags panel.
        add(itsTagsPanel); 
        
        // If the date is custom then show a warning message on user selection
        itsUseDatePanel.addDateRangeItemListener(new DateRangeItemChangeListener() {
            @Override
            public void dateRangeChanged(DateRangeChangedEvent theDateChangeEvent) {
                // A null selection leaves the search panel's current state unchanged.
                OSCQueryPageSearchPanel.DateRange aSelectedObject = theDateChangeEvent.getSelectedObject();
                if (aSelectedObject != null) {
                    // Only CUSTOM, compared ignoring case against its enum name, disables search
                    // and shows the expected format. Any other range re-enables search with an
                    // empty message.
                    if (StringUtils.equalsIgnoreCase(aSelectedObject.getName(), OSCQueryPageSearchPanel.DateRangeType.CUSTOM.toString())) {
                        oscQueryPageSearchPanel.notifySearchAndMessagePanel(false, WARNING_MESSAGE + UIUtilities.DATE_FORMAT);
                    } else {
                        oscQueryPageSearchPanel.notifySearchAndMessagePanel(true, "");
                    }
                }
            }
        });
    }
    
    /**
     * Does the list of tags contain a given tag?
     * 
     * @param theTags The list of tags.
     * @param theTagName The tag name to search for.
     * @return Flag indicating if the list contains the tag name.
     */
    private boolean containsTag(List<TeachingTag> theTags, String theTagName)
    {
        // Exact, case-sensitive match on tag name; stops at the first hit.
        for(TeachingTag aTag : theTags)
        {
            if(aTag.getTagName().equals(theTagName))
                return true;
        }
        
        return false;
    }
    
    /**
     * Get list of visible tags list without use date
     * 
     * @param theTags The list of tags.
     * @return Vector<TeachingTag>
     */
    private Vector<TeachingTag> getVisibleListWithoutUseDate(List<TeachingTag> theTags)
    {
        Vector<TeachingTag> aModifiedVisibileTT = new Vector<TeachingTag>();    // use the visible list from TeachingTag and also remove USEDATE from the list to avoid duplicate date selection controls.
        for(TeachingTag aTag : theTags)
        {
            // Leaves out every USEDATE entry and keeps the order of the rest. The result is a new
            // Vector, so the caller's list is not changed.
            if(!aTag.getTagName().equals(USE_DATE_TAG_NAME))
                aModifiedVisibileTT.add(aTag);
        }        
        
        return aModifiedVisibileTT;
    }

    
    /**
     * Cleanup the resources used by this panel
     */
    protected void dispose() {
        if (itsUseDatePanel != null) {
            // Only the date panel gets close handling here; the tags panel gets none.
            itsUseDatePanel.onClose();
        }
    }
    
    /**
     * The custom date range Validation listeners to update the control if it is in error state
     */
    private class CustomDateRangeValidation implements DateRangeValidationListeners {
        @Override
        public void update() {
            // A failed custom range check disables search and shows the expected date format,
            // matching the CUSTOM case in the item listener.
            oscQueryPageSearchPanel.notifySearchAndMessagePanel(false, WARNING_MESSAGE + UIUtilities.DATE_FORMAT);
        }
        @Override
        public void reset() {
            // Clearing the error re-enables search and blanks the message.
            oscQueryPageSearchPanel.notifySearchAndMessagePanel(true, "");
        }
    }
}
