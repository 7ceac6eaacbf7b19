package com.torvodor.client.worklist.display;
import com.torvodor.client.worklist.display.widget.ColumnHeaders;
import com.torvodor.client.worklist.display.widget.CustomWorklistEditableColumnHeaderPanel;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.StatusPreference;
import com.torvodor.preferences.model.StatusPreferences;
import com.torvodor.rtwl.client.WorklistManagementService;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.TorvodorBrowser;
import com.torvodor.viewer.remote.client.CredentialServiceClient;
import com.torvodor.viewer.remote.client.Facility;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.osc.ui.DateQueryPanel;
import com.torvodor.viewer.synth.osc.ui.DateRangeQueryPanel;
import com.torvodor.viewer.synth.osc.ui.OSCQueryPageSearchPanel;
import com.torvodor.viewer.synth.ui.common.AutoCompleteTextField;
import com.zennerel.worklist.definition.DisplayColumn;
import com.zennerel.worklist.definition.WorklistBlockDefinition;
import com.zennerel.worklist.definition.WorklistBlockLink;
import com.zennerel.worklist.definition.WorklistDefinition;
import java.awt.Component;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.prefs.Preferences;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class RealTimeStudyListPanel extends JPanel
	implements TorvodorBrowser.TorvodorBrowserFocusListener, TorvodorBrowser.TorvodorBrowserResizeListener, ModalityCheckBoxList.CheckBoxListener {

	
	private Map<OSCQueryPageSearchPanel.SearchCriteriaType, OSCQueryPageSearchPanel.BasicSearchCriteria> itsTypeAndSearchCriteriaMap;
	private HashMap<OSCQueryPageSearchPanel.SearchCriteriaType, Component> itsTypeAndWidgetMap;
	private final WorklistManagementService worklistService;
	private CredentialServiceClient itsCredentialService;
	
	private HashMap<OSCQueryPageSearchPanel.SearchCriteriaType, List<String>> itsSearchCriteriaHistory; 
	
	/**
	 * a collection of criteria type associated with study information
	 */
	private Vector<OSCQueryPageSearchPanel.BasicSearchCriteria> itsStudySearchCriteria;
	/**
	 * a collection of criteria type which does not associate with study information
	 */
	private Vector<OSCQueryPageSearchPanel.BasicSearchCriteria> itsOtherSearchCriteria;
	/**
	 * WorklistLauncher: 
	 * allows a worklist query manager to launch worklists
	 * {@link WorklistLauncher#saveWorklistBlock(WorklistBlockDefinition)}
	 */
	private WorklistLauncher itsWorklistLauncher;
	
	private JPanel itsStudyCriteriaPanel;
	private DateRangeQueryPanel itsPatientStudyDatePanel;
	private JButton itsResetButton; 
	private JButton itsSearchButton;
	private JButton itsSaveButton;
	private JMenuItem itsSaveAsSystemColumnDefaultsMenuItem;
	private  QueryWorklistCriteria itsTempQueryWorklistCriteria;
	
	
	private void saveParamHistories() {
		String aSimpleClassName = getClass().getSimpleName();
		Preferences aPreferences = Preferences.userNodeForPackage(getClass());
		for (Map.Entry<OSCQueryPageSearchPanel.SearchCriteriaType, OSCQueryPageSearchPanel.BasicSearchCriteria> aEntrySet : itsTypeAndSearchCriteriaMap.entrySet()) {
			OSCQueryPageSearchPanel.BasicSearchCriteria aBasicSearchCriteria = aEntrySet.getValue();
			if (aBasicSearchCriteria == null)
				continue;
			
			Component anInputComponent = itsTypeAndWidgetMap.get(aEntrySet.getKey());
			if (anInputComponent instanceof AutoCompleteTextField) {
				String anInputValue = ((AutoCompleteTextField) anInputComponent).getText();
				aBasicSearchCriteria.setValue(anInputValue);
				addUserInputToHistory(aBasicSearchCriteria, anInputValue, false);
				
			} else if (anInputComponent instanceof JComboBox) {
				String inputVal = (String)((JComboBox)anInputComponent).getSelectedItem();
				aBasicSearchCriteria.setValue(inputVal);
				
			} else if (anInputComponent instanceof DateQueryPanel) {
				String dateObject = ((DateQueryPanel) anInputComponent).getDate();
				// An empty date keeps the criterion's previous value instead of clearing it.
				if (!StringUtils.isNullOrEmpty(dateObject)) {
					aBasicSearchCriteria.setValue(dateObject);
				}
				
			} else if (anInputComponent instanceof DateRangeQueryPanel) {
				// for a custom date range, the start and end date are stored in their own criteria
				OSCQueryPageSearchPanel.DateRange aDateRange = ((DateRangeQueryPanel) anInputComponent)
						.getSelectedDateRange();
				// A missing date range skips this entry entirely, so neither DATERANGE nor the
				// STARTDATE/ENDDATE criteria are updated from it.
				if (aDateRange == null) {
					// ignore the selection
					continue;
				}
				// Only the DATERANGE criterion receives the range's query value; other criteria
				// sharing this widget are left as they were.
				if (aBasicSearchCriteria.getSearchCriteriaType() == OSCQueryPageSearchPanel.SearchCriteriaType.DATERANGE) {
					aBasicSearchCriteria.setValue(aDateRange.getQueryValue());
				}
				// The custom bounds come from itsPatientStudyDatePanel, not from this entry's
				// widget. aBasicSearchCriteria is reassigned here, so anything added after this
				// block sees ENDDATE's criterion, or null.
				if (aDateRange.getType() == OSCQueryPageSearchPanel.DateRangeType.CUSTOM) {
					String aStartDate = itsPatientStudyDatePanel.getStartDate();
					aBasicSearchCriteria = itsTypeAndSearchCriteriaMap
							.get(OSCQueryPageSearchPanel.SearchCriteriaType.STARTDATE);
					if (aBasicSearchCriteria != null) {
						aBasicSearchCriteria.setValue(aStartDate);
					}
					String anEndDate = itsPatientStudyDatePanel.getEndDate();
					aBasicSearchCriteria = itsTypeAndSearchCriteriaMap
							.get(OSCQueryPageSearchPanel.SearchCriteriaType.ENDDATE);
					if (aBasicSearchCriteria != null) {
						aBasicSearchCriteria.setValue(anEndDate);
					}
				}
			} 
			
		} // end of all basic search criteria
		// Two keys per criterion: "<simple class name>.<criteria name>.value" holds the value and
		// "<simple class name>.<criteria name>" holds the history. For example,
		// "RealTimeStudyListPanel.X.value" and "RealTimeStudyListPanel.X".
		for (OSCQueryPageSearchPanel.BasicSearchCriteria aCriteria : itsStudySearchCriteria) {
			if (aCriteria == null)
				continue;
			if (aCriteria.allowPersistValues()) {
				// save value as is
				String aSearchCriteriaValue = aCriteria.getValue();
				if (aSearchCriteriaValue != null) {
					aPreferences.put(aSimpleClassName + "." + aCriteria.getCriteriaName() + ".value", aSearchCriteriaValue);
				}
				// save the input history
				String aUserInputHistoryAsString = getUserInputHistoryAsString(aCriteria);
				if (aUserInputHistoryAsString != null) {
					aPreferences.put(aSimpleClassName + "." + aCriteria.getCriteriaName(),
							aUserInputHistoryAsString);
				}
			}
		}
		// For these criteria only the value is persisted, under the ".value" key.
		for (OSCQueryPageSearchPanel.BasicSearchCriteria aCriteria : itsOtherSearchCriteria) {
			if (aCriteria == null)
				continue;
			if (aCriteria.allowPersistValues()) {
				// save value as is
				String aSearchCriteriaValue = aCriteria.getValue();
				if (aSearchCriteriaValue != null) {
					aPreferences.put(aSimpleClassName + "." + aCriteria.getCriteriaName() + ".value", aSearchCriteriaValue);
				}
				// the input history is not saved for these criteria
			}
		}
	}
	
	/**
	 * 
	 * @param theStatusName
	 * @return the value for a status, such as get status id for display name Active
	 */
	private String getStudyStatusID(String theStatusName) {
		if (theStatusName != null) {
			StatusPreferences aStatusStatus = PreferenceManager.getInstance().getSiteStatusPreferences();
			// only the first status group is examined
			StatusPreference aDimension = aStatusStatus.getStatuses()[0];
			if (aDimension.getStatusItems() != null) {
				for (int anInt = 0; anInt < aDimension.getStatusItems().length; anInt++) {
					StatusPreference.StatusItem anItem = aDimension.getStatusItems()[anInt];
					// The match on display name ignores case. The method returns null when the
					// name is null or nothing matches.
					if (theStatusName.equalsIgnoreCase(anItem.getDisplayName())) {
						return anItem.getStatusID();
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * 
	 * @param theCriteria
	 * @return user input as a new-line delimited string.
	 */
	private String getUserInputHistoryAsString(OSCQueryPageSearchPanel.BasicSearchCriteria theCriteria) {
		List<String> aCriteriaList = itsSearchCriteriaHistory.get(theCriteria.getSearchCriteriaType());
		if (aCriteriaList != null) {
			StringBuilder aBuffer = new StringBuilder();
			// at most 10 history entries are kept
			int aMaxIndex = Math.min(aCriteriaList.size(), 10);
			for (int anIndex=0; anIndex< aMaxIndex; anIndex++) {
				String aString = (String)aCriteriaList.get(anIndex);
				aBuffer.append(aString);
				aBuffer.append('\n');
			}
			return aBuffer.toString();
		}
		return null;
		
	}
	
	private void updateWidgetAvailabilities() {
			RealTimeStudyListUtils.setPanelEnabled(itsStudyCriteriaPanel, true);
			itsSaveButton.setEnabled(true);
			itsResetButton.setEnabled(true);
			itsSearchButton.setEnabled(true);
			itsSaveAsSystemColumnDefaultsMenuItem.setEnabled(true);
	}
	
	
	/**
	 * Asks for a name and saves the current search as a worklist.
	 * 
	 * @param worklistName - worklist Name
	 * @return the id of saved worklist
	 */
	private int saveQuery(String worklistName)
	{
		QueryWorklistCriteria qwlCriteria = getWorklistSearchCriteriaFromUI();
		itsTempQueryWorklistCriteria = qwlCriteria;
				
		String msgString1 = ("Enter a name for the search : ");
		final JTextField textField = new JTextField();
		textField.setText(worklistName);
		textField.setName("jTextField_QuickFilter");
		final Object array[] = { msgString1, textField};
		final JOptionPane optionPane = new JOptionPane(array, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
		// The Synth look and feel is active only while the dialog is built and shown. setVisible
		// blocks because the dialog is modal, so the reset runs after it closes.
		LookAndFeelManager.setSynthLookAndFeel();
		final JDialog dialog = optionPane.createDialog(this,"Save Search");
		dialog.setName("jDialog_Save_Search");
			
		dialog.setLocationRelativeTo(this);
		dialog.setModal(true);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.addWindowListener(new WindowAdapter()
		{
		      public void windowClosing(WindowEvent e)
		      {
		        // Closing the window counts as Cancel, so the value read below is never left unset
		        // by a close.
		        optionPane.setValue(JOptionPane.CANCEL_OPTION);
		      }
		      public void windowOpened(WindowEvent e)
		      {
		        textField.requestFocus();
		      }
	    });
		dialog.pack();
		dialog.setVisible(true);
		LookAndFeelManager.resetSystemLookAndFeel();
		Integer returnCode = (Integer) optionPane.getValue();
		// The null check comes first because unboxing a null value would throw.
		if (returnCode != null && returnCode == JOptionPane.OK_OPTION) {
			String enteredName = StringUtils.trimString(textField.getText());;
			worklistName = enteredName;
			if(StringUtils.isNullOrEmpty(enteredName))
			{
				//display error message saying name must be entered
				JOptionPane.showMessageDialog(this, "Please enter a valid name");
				// An empty name prompts again with an empty field. Each retry adds a recursion
				// level until a name is given or the dialog is cancelled.
				return saveQuery(enteredName);
			} else {
				WorklistDefinition[] allWorklists = worklistService.getWorklistsSummary(null, false, false);
				
				String aColumnName = "";
				boolean ascending = true;
				if(itsWorklistLauncher != null && !StringUtils.isNullOrEmpty(itsWorklistLauncher.getSelectedColumnName()))
				{
					aColumnName = itsWorklistLauncher.getSelectedColumnName();	
					ascending = itsWorklistLauncher.isAscending();
				}
				for(WorklistDefinition wl:allWorklists)
				{
					if(wl != null)
					{
						// Names match exactly, including case. The first matching worklist decides
						// the outcome.
						if(enteredName.equals(wl.getName()))
						{
							String worklistType = "worklist";
							if(wl.getWorklistType() == WorklistDefinition.Type.Search)
								worklistType = "filter";
							else if(wl.getWorklistType() == WorklistDefinition.Type.Folder)
								worklistType = "Teaching Folder";
							// Overwriting needs this privilege. Without it nothing is saved and -1
							// is returned.
							if(!PreferenceManager.getInstance().hasPrivilege("mp.configuration.defineworklists"))
							{
								JOptionPane.showMessageDialog(this, "Insufficient privilege to overwrite existing " + worklistType+ " named \"" + enteredName + "\" with current filter.  Please enable this privilege to continue with the operation.");
								return -1;
							}
							
							int confirmResult = JOptionPane.showConfirmDialog(this, "A " + worklistType + " with name \"" + enteredName + "\" already exists. Do you want to overwrite it?", "Confirm Overwrite", JOptionPane.YES_NO_CANCEL_OPTION);
							// The result is 0 for Yes, 1 for No and 2 for Cancel. Closing the
							// dialog returns -1, which matches no case, so the loop continues with
							// the next worklist.
							switch(confirmResult)
							{
								// The current sort is written into the column headers first. The
								// existing worklist is then deleted before the new one is saved
								// under the same name.
								case 0:
									updateUnSavedColumnHeaderChanges(itsWorklistLauncher.getSelectedWorklistID());
									deleteWorklist(wl.getId());
									int worklistID = saveWorklist(enteredName);
									return worklistID;
								case 1:
									// No asks again, with the same name filled in.
									return saveQuery(enteredName);
								case 2:
									return -1;
								default:
							}
						}
					}
				}
				updateUnSavedColumnHeaderChanges(itsWorklistLauncher.getSelectedWorklistID());
				int worklistID = saveWorklist(enteredName);
				return worklistID;
			}
		} 
		// -1 means nothing was saved.
		return -1;
			
	}
	
	
	private void updateUnSavedColumnHeaderChanges(int theSelectedWorklistId)
	{
		if(itsWorklistLauncher != null && itsWorklistLauncher.getWorklistDisplay() != null && itsWorklistLauncher.getWorklistDisplay().getColumnHeader() != null) {
			ColumnHeaders aColumnHeaders = itsWorklistLauncher.getWorklistDisplay().getColumnHeader();
			String selectedColumn = aColumnHeaders.getSelectedColumnName();
			// Without a selected column there is no sort to apply, so the headers are left alone.
			if (selectedColumn == null)
				return;
			selectedColumn = selectedColumn.trim();
			boolean isAscendingSort = aColumnHeaders.isSelectedColumnAscending();
			DisplayColumn[] aDisplayColumns = null;
			// An id above -1 is a stored worklist. Its columns are fetched from the service, the
			// selected column gets sort index "1", and every other column's sort is cleared.
			if(theSelectedWorklistId > -1)
			{
					aDisplayColumns = worklistService.getWorklist(theSelectedWorklistId).getColumns();
					if(aDisplayColumns != null && !StringUtils.isNullOrEmpty(selectedColumn))
					{
						
						for (DisplayColumn aColumn : aDisplayColumns)
						{
							if(selectedColumn.equals(aColumn.getName()))
							{
								aColumn.setSortIndex("1");
								aColumn.setAscending(isAscendingSort);
							}
							else {
								aColumn.setSortIndex(null);
								aColumn.setAscending(false);
							}
						}
						
					}
			}
			else if(theSelectedWorklistId == -1)
			{
				CustomWorklistEditableColumnHeaderPanel aCustomWorklistHeaderPanel = null;
				if(aColumnHeaders != null)
				{
					aCustomWorklistHeaderPanel = aColumnHeaders.getCustomWorklistEditableColumnHeaderPanel();
					aCustomWorklistHeaderPanel.setSortOrder(new String[] {selectedColumn});
					aCustomWorklistHeaderPanel.setSortAscending(isAscendingSort);
					Map<String, String> aColumnAliasesName = aCustomWorklistHeaderPanel.getColumnAliasesMap();
					if(aColumnAliasesName == null){
						return;
					}
					List<DisplayColumn> columnDefinitions = aCustomWorklistHeaderPanel.reloadSearchColumnHeader(aColumnAliasesName);
					if (columnDefinitions != null && !columnDefinitions.isEmpty()) {
						aDisplayColumns = columnDefinitions.toArray(new DisplayColumn[columnDefinitions.size()]);
					}
				}
			}
			// Only a non-empty column set replaces the headers.
			if(aDisplayColumns != null && aDisplayColumns.length > 0) {	
				updateColumnHeaders(aDisplayColumns);
			}
		}
	}
	
	private int saveWorklist(String worklistName)
	{
		@SuppressWarnings("deprecation")
		WorklistDefinition tempQueryWorklist = getTempQueryWorklist();
		WorklistBlockDefinition tempQueryWorklistBlock = getTempQueryWorklistBlock();
		tempQueryWorklistBlock.setName(worklistName);
		// The block is saved before its block ID is read into the link below.
		itsWorklistLauncher.saveWorklistBlock(tempQueryWorklistBlock);
		WorklistBlockLink aWorklistBlockLink = new WorklistBlockLink();
		aWorklistBlockLink.setBlockID(tempQueryWorklistBlock.getBlockID());
		aWorklistBlockLink.setMainBlock(true);

		if (tempQueryWorklist.getCachingOptions() != null) {
			// A caching priority is set only when the worklist has caching options.
			aWorklistBlockLink.setCachingPriority(1);
		}

		// The saved worklist always has exactly one block, marked as the main block.
		tempQueryWorklist.setBlocks(new WorklistBlockLink[] { aWorklistBlockLink });
		tempQueryWorklist.setName(worklistName);
		itsWorklistLauncher.saveWorklist(tempQueryWorklist);
		// The id is read after saveWorklist.
		return tempQueryWorklist.getId();
	}
	
	

	/**
	 * <p>
	 * Checks the input contains any symbolic user site references, such as ME
	 * referring to the current logged in user's facilities.
	 * </p>
	 * 
	 * @param theInputValue
	 *            the string that could embed the sites information
	 * @return null if the input is empty or the user's facility list is empty, an
	 *         empty string if no facility list is available. Otherwise the symbol is
	 *         replaced by the comma-delimited facilities list associated with the user.
	 */
	private String doFacilitySymbolSubstitution(String theInputValue) {
		// Both null and "" return null here. The region variant returns "" for "".
		if (StringUtils.isNullOrEmpty(theInputValue)) {
			return null;
		}
		String anOutputString = theInputValue;
		// Entries are split without trimming. With facilities X and Y, "A, ME ,B" becomes
		// "A","X,Y","B", which is joined as "A,X,Y,B".
		String[] anFacilityArray = theInputValue.split(",");
		for (int i = 0; i < anFacilityArray.length; i++) {
			String anFacility = anFacilityArray[i];
			// Only the first "ME" is replaced, because the loop breaks after it.
			if ((anFacility != null) && "ME".equals(anFacility.trim())) {
				List<Facility> aUserFacilityList = itsCredentialService.getFacilitiesForUser();
				if (aUserFacilityList == null) {
					// When no facility list is available the whole result becomes "", and the
					// other entries are dropped as well.
					anOutputString = "";
				} else if (aUserFacilityList.size() == 0) {
					// An empty facility list makes the whole result null.
					anOutputString = null;
				}else {
					String[] insts = new String[aUserFacilityList.size()];
					for (int j=0; j<insts.length; j++) {
					    Facility f = aUserFacilityList.get(j);
					    insts[j] = f.getName();

					}
					anFacilityArray[i] = org.apache.commons.lang.StringUtils.join(insts, ",");
					anOutputString = org.apache.commons.lang.StringUtils.join(anFacilityArray, ",");
				}
				break;
			} 
		} // end of list of facilities.
		
		return anOutputString;
	}
	
	/**
	 * <p>
	 * Check for symbolic reference to a user's licensed regions.<br>
	 * Replaces the symbol with the comma-delimited region names.
	 * </p>
	 * 
	 * @param theInputString
	 *            the input string
	 * @return a modified region string.
	 */
	private String doRegionSymbolSubstitution(String theInputString) {
		if (theInputString == null) {
			return null;
		}
		String anOutputString = theInputString;
		String[] aRegionArray = theInputString.split(",");
		for (int i = 0; i < aRegionArray.length; i++) {
			String aRegion = aRegionArray[i];
			if ((aRegion != null) && "ME".equals(aRegion.trim())) {
				// This follows the same rules as the facility substitution: null list gives "",
				// empty list gives null, and only the first "ME" is expanded.
				List<String> aUserRegionList = itsCredentialService.getLicensureRegionsForUser();
				if (aUserRegionList == null) {
					anOutputString = "";
				} else if (aUserRegionList.size() == 0) {
					anOutputString = null;
				} else {
					aRegionArray[i] = org.apache.commons.lang.StringUtils.join(aUserRegionList.toArray(), ",");
					anOutputString = org.apache.commons.lang.StringUtils.join(aRegionArray, ",");
				}
				break;
			} 
		} // end of looping
		
		return anOutputString;
	}
	



}
