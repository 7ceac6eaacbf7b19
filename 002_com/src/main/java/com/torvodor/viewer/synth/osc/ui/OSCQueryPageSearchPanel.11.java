package com.torvodor.viewer.synth.osc.ui;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.TorvodorBrowser;
import com.torvodor.viewer.remote.client.TeachingTag;
import com.torvodor.viewer.remote.client.TeachingTaggingServiceClient;
import com.torvodor.viewer.risintegration.RISIntegrationManager;
import com.torvodor.viewer.util.WebServiceClientCache;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.prefs.PreferenceChangeListener;
import java.util.prefs.Preferences;
import java.util.regex.PatternSyntaxException;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

/**
 * Search panel for the query page. It reads server configuration for action visibility and search
 * criteria lists, and restores the user's last criteria values and input history from
 * java.util.prefs.
 */
public class OSCQueryPageSearchPanel extends JPanel
implements ActionListener, OSCActionCommandListener, PreferenceChangeListener,PropertyChangeListener,
TorvodorBrowser.TorvodorBrowserFocusListener {

	private static final Logger itsLogger = Logger.getLogger(OSCQueryPageSearchPanel.class);

	public enum DateRangeType {
		LASTXHOURS, LASTXDAYS, LAST6MONTHS, LAST12MONTHS, YESTERDAY,THISMONTH, LASTMONTH, THISYEAR, LASTYEAR,  CUSTOM,NORESTRICTION, TODAY
	};

	/**
	 * The Vector that contains the Search Criteria objects for
	 * the other search criteria
	 */
	private Vector<BasicSearchCriteria> itsOtherSearchCriteria;

	/**
	 * The Vector that contains the Search Criteria objects for the study criteria
	 */

	private Vector<BasicSearchCriteria> itsStudySearchCriteria;

	private Vector<BasicSearchCriteria> itsListSearchCriteria;
	
	private String itsServerURL;

	/**
	 * These indexes address aMasterQueryPageActionVisibilityList, so each value must match its
	 * slot's position in that array. Adding an action means adding both a constant and an array
	 * entry in the same order.
	 */
	private int OSC_OPEN_SHOW_COMMENTS_COMMAND_INDEX = 0;
	private int OSC_OPEN_PRIMARY_VIEWER_COMMAND_INDEX = 1;
	private int OSC_OPEN_SECONDARY_VIEWER_COMMAND_INDEX = 2;
	private int OSC_OPENREPORTCOMMAND_INDEX = 3;
	private int OSC_TEACHING_TAGS_COMMAND_INDEX = 4;
	private int OSC_GRANTACCESSCOMMAND_INDEX = 5;
	private int OSC_ASSOCIATEWORKLIST_INDEX = 6;
	private int OSC_CHANGEWORKFLOWCOMMAND_INDEX = 7;
	private int OSC_VOICECLIPS_COMMAND_INDEX = 8;
	private int OSC_BURNSTUDYCOMMAND_INDEX = 9;
	private int OSC_ROUTE_STUDY_COMMAND_INDEX = 10;
	private int OSC_TECH_PANEL_COMMAND_INDEX = 11;
	private int OSC_RETRIEVE_COMMAND_INDEX = 12;
	private int OSC_RETRIEVE_COMPARISON_STUDIES_COMMAND_INDEX = 13;
	private int OSC_OPEN_QC_VIEWER_COMMAND_INDEX = 14;

	/**
	 * Every action starts visible. loadServerConfigFile only ever turns an entry to false and
	 * never back to true, so calling it again cannot re-enable an action.
	 */
	boolean aMasterQueryPageActionVisibilityList[] = {
			true, //OSC_OPEN_SHOW_COMMENTS_COMMAND_INDEX
			true, //OSC_OPEN_PRIMARY_VIEWER_COMMAND_INDEX
			true, //OSC_OPEN_SECONDARY_VIEWER_COMMAND_INDEX
			true, //OSC_OPENREPORTCOMMAND_INDEX
			true, //OSC_TEACHING_TAGS_COMMAND_INDEX
			true, //OSC_GRANTACCESSCOMMAND_INDEX
			true, //OSC_ASSOCIATEWORKLIST_INDEX
			true, //OSC_CHANGEWORKFLOWCOMMAND_INDEX
			true, //OSC_VOICECLIPS_COMMAND_INDEX
			true, //OSC_BURNSTUDYCOMMAND_INDEX
			true, //OSC_ROUTE_STUDY_COMMAND_INDEX
			true, //OSC_TECH_PANEL_COMMAND_INDEX
			true, //OSC_RETRIEVE_COMMAND_INDEX
			true, //OSC_RETRIEVE_COMPARISON_STUDIES_COMMAND_INDEX
			true, //OSC_OPEN_QC_VIEWER_COMMAND_INDEX
	};

	private static final List<String> itsDefaultStudyStatus =Arrays.asList(new String[] {"Orderd,Scheduled, Unverified, Unread,Read, Preliminary, Final"});

	private Vector<String> itsDateRangeListProperty;

	private Vector<String> itsStudySearchCriteriaAvailabilityProperty;

	private Vector<String> itsModalityListProperty;

	private Vector<String> itsPtIDIssuerListProperty;

	private Vector<String> itsStudyStatusProperty;

	private Vector<String> itsStudySearchCriteriaVisibilityPreference;

	private List<TeachingTag> itsAvailableTeachingTags = null;

	private String itsColumnOrderAndVisibilityPreference;
	private String itsColumnWidthPreference;

	/**
	 * Each action stays enabled unless its trimmed server property equals FALSE or NO in any
	 * letter case. Any other value, such as "0" or "off", leaves the action enabled.
	 */
	private void loadServerConfigFile() {
		String aServerProperty = PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty("Halo.QueryPage.Action.ShowComment.IsEnabled",
		"TRUE");
		//set 0th element to false
		aServerProperty = aServerProperty.trim();
		if(("FALSE".equalsIgnoreCase(aServerProperty)) || ("NO".equalsIgnoreCase(aServerProperty))){
			aMasterQueryPageActionVisibilityList[this.OSC_OPEN_SHOW_COMMENTS_COMMAND_INDEX] = false;
		}

		aServerProperty = PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty("Halo.QueryPage.Action.PrimaryViewer.IsEnabled",
		"TRUE");
		//set 1st element to false
		aServerProperty = aServerProperty.trim();

		if(("FALSE".equalsIgnoreCase(aServerProperty)) || ("NO".equalsIgnoreCase(aServerProperty))){
			aMasterQueryPageActionVisibilityList[this.OSC_OPEN_PRIMARY_VIEWER_COMMAND_INDEX] = false;
		}

		aServerProperty = PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty("Halo.QueryPage.Action.SecondaryViewer.IsEnabled",
		"TRUE");
		//set 2nd element to false
		aServerProperty = aServerProperty.trim();

		if(("FALSE".equalsIgnoreCase(aServerProperty)) || ("NO".equalsIgnoreCase(aServerProperty))){
			aMasterQueryPageActionVisibilityList[this.OSC_OPEN_SECONDARY_VIEWER_COMMAND_INDEX] = false;
		}

		aServerProperty = PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty("Halo.QueryPage.Action.ReportViewer.IsEnabled",
		"TRUE");
		//set 3rd element to false
		aServerProperty = aServerProperty.trim();

		if(("FALSE".equalsIgnoreCase(aServerProperty)) || ("NO".equalsIgnoreCase(aServerProperty))){
			aMasterQueryPageActionVisibilityList[this.OSC_OPENREPORTCOMMAND_INDEX] = false;
		}


		aServerProperty = PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty("Halo.QueryPage.Action.TeachingTags.IsEnabled",
		"TRUE");
		//set 4th element to false
		aServerProperty = aServerProperty.trim();

		if(("FALSE".equalsIgnoreCase(aServerProperty)) || ("NO".equalsIgnoreCase(aServerProperty))){
			aMasterQueryPageActionVisibilityList[this.OSC_TEACHING_TAGS_COMMAND_INDEX] = false;
		}

		aServerProperty = PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty("Halo.QueryPage.Action.GrantAccess.IsEnabled",
		"TRUE");
		//set 5th element to false
		aServerProperty = aServerProperty.trim();

		if(("FALSE".equalsIgnoreCase(aServerProperty)) || ("NO".equalsIgnoreCase(aServerProperty))){
			aMasterQueryPageActionVisibilityList[this.OSC_GRANTACCESSCOMMAND_INDEX] = false;
		}

		aServerProperty = PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty("Halo.QueryPage.Action.AssociateWorklist.IsEnabled",
		"TRUE");
		//set 6th element to false
		aServerProperty = aServerProperty.trim();

		if(("FALSE".equalsIgnoreCase(aServerProperty)) || ("NO".equalsIgnoreCase(aServerProperty))){
			aMasterQueryPageActionVisibilityList[this.OSC_ASSOCIATEWORKLIST_INDEX] = false;
		}

		aServerProperty = PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty("Halo.QueryPage.Action.ChangeWorkflowStatus.IsEnabled",
		"TRUE");
		//set 7th element to false
		aServerProperty = aServerProperty.trim();

		if(("FALSE".equalsIgnoreCase(aServerProperty)) || ("NO".equalsIgnoreCase(aServerProperty))){
			aMasterQueryPageActionVisibilityList[this.OSC_CHANGEWORKFLOWCOMMAND_INDEX] = false;
		}

		aServerProperty = PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty("Halo.QueryPage.Action.VoiceClips.IsEnabled",
		"TRUE");
		//set 8th element to false
		aServerProperty = aServerProperty.trim();

		if(("FALSE".equalsIgnoreCase(aServerProperty)) || ("NO".equalsIgnoreCase(aServerProperty))){
			aMasterQueryPageActionVisibilityList[this.OSC_VOICECLIPS_COMMAND_INDEX] = false;
		}

		aServerProperty = PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty("Halo.QueryPage.Action.CDBurn.IsEnabled",
		"TRUE");
		//set 9th element to false
		aServerProperty = aServerProperty.trim();

		if(("FALSE".equalsIgnoreCase(aServerProperty)) || ("NO".equalsIgnoreCase(aServerProperty))){
			aMasterQueryPageActionVisibilityList[this.OSC_BURNSTUDYCOMMAND_INDEX] = false;
		}

		aServerProperty = PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty("Halo.QueryPage.Action.RouteStudy.IsEnabled",
		"TRUE");
		//set 10th element to false
		aServerProperty = aServerProperty.trim();

		if(("FALSE".equalsIgnoreCase(aServerProperty)) || ("NO".equalsIgnoreCase(aServerProperty))){
			aMasterQueryPageActionVisibilityList[this.OSC_ROUTE_STUDY_COMMAND_INDEX] = false;
		}

		aServerProperty = PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty("Halo.QueryPage.Action.TechPanel.IsEnabled",
		"TRUE");
		//set 11th element to false
		aServerProperty = aServerProperty.trim();

		if(("FALSE".equalsIgnoreCase(aServerProperty)) || ("NO".equalsIgnoreCase(aServerProperty))){
			aMasterQueryPageActionVisibilityList[this.OSC_TECH_PANEL_COMMAND_INDEX] = false;
		}

		aServerProperty = PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty("Halo.QueryPage.Action.Retrieve.IsEnabled",
		"TRUE");
		//set 12th element to false
		aServerProperty = aServerProperty.trim();

		if(("FALSE".equalsIgnoreCase(aServerProperty)) || ("NO".equalsIgnoreCase(aServerProperty))){
			aMasterQueryPageActionVisibilityList[this.OSC_RETRIEVE_COMMAND_INDEX] = false;
		}

		aServerProperty = PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty("Halo.QueryPage.Action.RetrieveComparison.IsEnabled",
		"TRUE");
		//set 13th element to false
		aServerProperty = aServerProperty.trim();

		if(("FALSE".equalsIgnoreCase(aServerProperty)) || ("NO".equalsIgnoreCase(aServerProperty))){
			aMasterQueryPageActionVisibilityList[this.OSC_RETRIEVE_COMPARISON_STUDIES_COMMAND_INDEX] = false;
		}

		aServerProperty = PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty("Halo.QueryPage.Action.QCEditor.IsEnabled",
		"TRUE");
		//set 14th element to false
		aServerProperty = aServerProperty.trim();

		if(("FALSE".equalsIgnoreCase(aServerProperty)) || ("NO".equalsIgnoreCase(aServerProperty))){
			aMasterQueryPageActionVisibilityList[this.OSC_OPEN_QC_VIEWER_COMMAND_INDEX] = false;
		}
	}

	/**
	 * This must run before loadPreferences, because that method iterates itsAvailableTeachingTags
	 * and would fail on the initial null.
	 */
	private void loadSearchCriteriaConfigSettings() {
		String aClassName = this.getClass().getName();
		//load query.DateRanges
		//config settings stored as "A B C D E"
		//time search types
		String aDefaultDateRangesAsString = itsDefaultDateRanges.toString().replace("[", "").replace("]", "");
		String aServerDateRangesProperty = PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty("Torvodor.Query.DateRanges", aDefaultDateRangesAsString);
		if(!StringUtils.isNullOrEmpty(aServerDateRangesProperty)) {
			// Date range names are upper-cased so that a value like "lastxdays" matches the
			// DateRangeType constant name LASTXDAYS.
			aServerDateRangesProperty = aServerDateRangesProperty.trim().toUpperCase();
			try {
				// Runs of spaces and commas both separate entries, so "LASTXDAYS, TODAY" and
				// "LASTXDAYS TODAY" both give [LASTXDAYS, TODAY]. A leading separator still
				// produces an empty first element, as with ",TODAY".
				String[] aDateRangeListProperty = aServerDateRangesProperty.split("[ ,]+");
				itsDateRangeListProperty = new Vector<String>(Arrays.asList(aDateRangeListProperty));
			} catch (PatternSyntaxException anException) {
				itsLogger.warn("Unable to parse server property Torvodor.Query.DateRanges: "+aServerDateRangesProperty+".  Using default value.");
				itsDateRangeListProperty = new Vector<String>(itsDefaultDateRanges);
			}
		}

		else {
			//If the server does not specify the DateRanges that they wish to use, always provide the no restriction
			//option.
			itsDateRangeListProperty = new Vector<String>();
			itsDateRangeListProperty.add(DateRangeType.NORESTRICTION.toString());
		}

		//load configuration file setting that defines what search criteria should be
		//made available
		String aDefaultAvailableStudySearchCriteriaAsString = itsDefaultAvailableStudySearchCriteria.toString().replace("[", "").replace("]", "");
		// An empty server value here yields an empty availability list. This differs from date
		// ranges, where an empty value still yields NORESTRICTION.
		String aServerAvailableStudySearchCriteriaProperty = PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty("Torvodor.Query.AvailableStudySearchCriteria", aDefaultAvailableStudySearchCriteriaAsString);
		if(!StringUtils.isNullOrEmpty(aServerAvailableStudySearchCriteriaProperty)) {
			// Available criteria are upper-cased like date ranges. Modalities, study statuses and
			// the visibility preference below keep their original case.
			aServerAvailableStudySearchCriteriaProperty = aServerAvailableStudySearchCriteriaProperty.trim().toUpperCase();
			try {
				String[] aStudySearchCriteriaAvailabilityPreference = aServerAvailableStudySearchCriteriaProperty.split("[ ,]+");
				itsStudySearchCriteriaAvailabilityProperty = new Vector<String>(Arrays.asList(aStudySearchCriteriaAvailabilityPreference));
			} catch (PatternSyntaxException anException) {
				itsLogger.warn("Unable to parse server property Torvodor.Query.AvailableStudySearchCriteria: "+aServerAvailableStudySearchCriteriaProperty+".  Using default value.");
				itsStudySearchCriteriaAvailabilityProperty = new Vector<String>(itsDefaultAvailableStudySearchCriteria);
			}
		} else {
			//if no server property exists, set value to an empty vector.
			itsStudySearchCriteriaAvailabilityProperty = new Vector<String>();
		}

		//Check if the current user has teaching privileges.
		//If so, then load the tags from the server.

		boolean anAllowTeachingTags = PreferenceManager.getInstance().hasPrivilege("teaching.global");
		// Tags are fetched from the server only when the user holds the teaching.global privilege.
		// A failed fetch is logged and leaves an empty list, so initialization continues.
		if (anAllowTeachingTags) {

			TeachingTaggingServiceClient itsTaggingService = WebServiceClientCache.getInstance().getTaggingServiceClient(itsServerURL);

			try {
				itsAvailableTeachingTags = itsTaggingService.getAvailableTags();
			}
			catch(Exception anException) {
				itsLogger.error("Unable to retrieve available teaching tags during query page initialization: " + anException.getMessage());
				itsAvailableTeachingTags = new Vector<TeachingTag>();
			}
		}
		// Without the privilege, or when the service returns null, the list is set to empty so
		// later loops can iterate it.
		if (itsAvailableTeachingTags == null)
			itsAvailableTeachingTags = new Vector<TeachingTag>();

		//PtID Issuers come from RIS Integration Manager
		itsPtIDIssuerListProperty = RISIntegrationManager.getInstance().getPtIDIssuerValues();

		//load modality lists
		String aDefaultModalitiesAsString = itsDefaultModalities.toString().replace("[", "").replace("]", "");
		String aServerModalitiesProperty = PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty("Torvodor.Query.Modalities", aDefaultModalitiesAsString);
		if(!StringUtils.isNullOrEmpty(aServerModalitiesProperty)) {
			aServerModalitiesProperty = aServerModalitiesProperty.trim();
			try {
				String[] aModalityListPreference = aServerModalitiesProperty.split("[ ,]+");
				itsModalityListProperty = new Vector<String>(Arrays.asList(aModalityListPreference));
			} catch (PatternSyntaxException anException) {
				itsLogger.warn("Unable to parse server property Torvodor.Query.Modalities: "+aServerModalitiesProperty+".  Using default value.");
				itsModalityListProperty = new Vector<String>(itsDefaultModalities);
			}
		}
		else {
			itsModalityListProperty = new Vector<String>();
		}
		//load StudyStatus lists
		String aDefaultStudyStatusAsString = itsDefaultStudyStatus.toString().replace("[", "").replace("]", "");
		String aServerStudyStatusProperty = PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty("Torvodor.Query.StudyStatus", aDefaultStudyStatusAsString);
		if(!StringUtils.isNullOrEmpty(aServerStudyStatusProperty)) {
			aServerStudyStatusProperty = aServerStudyStatusProperty.trim();
			try {
				String[] aStudyStatusListPreference = aServerStudyStatusProperty.split("[ ,]+");
				itsStudyStatusProperty = new Vector<String>(Arrays.asList(aStudyStatusListPreference));
			} catch (PatternSyntaxException anException) {
				itsLogger.warn("Unable to parse server property Torvodor.Query.StudyStatus: "+aServerStudyStatusProperty+".  Using default value.");
				itsStudyStatusProperty = new Vector<String>(itsDefaultStudyStatus);
			}
		}
		else {
			itsStudyStatusProperty = new Vector<String>();
		}

		//load preference setting that defines what search criteria should be made visible
		String aServerVisibleStudySearchCriteriaProperty = PreferenceManager.getInstance().getPreference("queryPageStudyCriteriaVisibilityList",
		aDefaultAvailableStudySearchCriteriaAsString);
		if(!StringUtils.isNullOrEmpty(aServerVisibleStudySearchCriteriaProperty)) {
			aServerVisibleStudySearchCriteriaProperty = aServerVisibleStudySearchCriteriaProperty.trim();
			try {
				String[] aStudySearchCriteriaVisibilityPreferenceList = aServerVisibleStudySearchCriteriaProperty.split("[ ,]+");
				itsStudySearchCriteriaVisibilityPreference = new Vector<String>(Arrays.asList(aStudySearchCriteriaVisibilityPreferenceList));
			} catch (PatternSyntaxException anException) {
				itsLogger.warn("Unable to parse user preference"+aClassName+".VisibleStudySC: "+aServerVisibleStudySearchCriteriaProperty+".  Using default value.");
				itsStudySearchCriteriaVisibilityPreference = new Vector<String>(itsDefaultVisibleStudySearchCriteria);
			}
		}
		else {
			itsStudySearchCriteriaVisibilityPreference = new Vector<String>();
		}
	}

	/**
	 * itsOtherSearchCriteria, itsListSearchCriteria and itsStudySearchCriteria must already be
	 * non-null, and the teaching tags loaded, before this runs. Null entries inside the vectors
	 * are skipped.
	 */
	private void loadPreferences() {
		String aClassName = this.getClass().getName();

		String aSimpleClassName = this.getClass().getSimpleName();
		// The node is chosen from the runtime class's package, and the keys below use getClass()
		// names. A subclass therefore reads its own values, not those saved under this class.
		Preferences aPreferences = Preferences.userNodeForPackage(this.getClass());
		//Add column order and visibility list preference setting
		this.itsColumnOrderAndVisibilityPreference = PreferenceManager.getInstance().getPreference("queryPageColumnOrderAndVisibilityList");

		//add column width preference setting
		this.itsColumnWidthPreference = PreferenceManager.getInstance().getPreference("queryPageColumnWidthPreference");

		//load recent values into other search criteria
		for (BasicSearchCriteria aSearchCriteria : itsOtherSearchCriteria) {
			if (aSearchCriteria != null) {
				// Other and list criteria are keyed by the simple class name, e.g.
				// "OSCQueryPageSearchPanel.<name>.value". Study criteria below use the fully
				// qualified name. The two key sets do not overlap.
				String aSearchCriteriaValue = aPreferences.get(aSimpleClassName+"."+aSearchCriteria.getCriteriaName() + ".value", null);
				if (aSearchCriteriaValue != null) {
					aSearchCriteria.setValue(aSearchCriteriaValue);
				}
			}
		}

		//load recent values into list search criteria
		for (BasicSearchCriteria aSearchCriteria : itsListSearchCriteria) {
			if (aSearchCriteria != null) {
				String aSearchCriteriaValue = aPreferences.get(aSimpleClassName+"."+aSearchCriteria.getCriteriaName() + ".value", null);
				if (aSearchCriteriaValue != null) {
					aSearchCriteria.setValue(aSearchCriteriaValue);
				}
			}
		}

		//load recent values into study search criteria
		for (BasicSearchCriteria aSearchCriteria : itsStudySearchCriteria) {
			// Study criteria are restored only when allowPersistValues() is true. Other and list
			// criteria are restored whenever a saved value exists.
			if (aSearchCriteria != null && aSearchCriteria.allowPersistValues()) {
				// A missing key returns null and leaves the criterion's current value untouched.
				String aSearchCriteriaValue = aPreferences.get(aClassName+"."+aSearchCriteria.getCriteriaName() + ".value", null);
				if (aSearchCriteriaValue != null) {
					aSearchCriteria.setValue(aSearchCriteriaValue);
				}

				//Load user input history
				String aUserInputHistory = aPreferences.get(aClassName+"."+aSearchCriteria.getCriteriaName(), null);
				if (aUserInputHistory != null) {
					String aUserInputs[] = aUserInputHistory.split("\n");
					for (int anInputIndex = 0; anInputIndex < aUserInputs.length; anInputIndex++) {
						addUserInputToHistory(aSearchCriteria, aUserInputs[anInputIndex], true);
					}
				}
			}
		}

		//load teaching tag values and history
		for (TeachingTag aTag : itsAvailableTeachingTags) {
			if (aTag != null) {
				loadTTPrefValueAndHistory(aTag.getTagName());
			}
		}

		// These two fixed keys are loaded even when the tag list is empty.
		loadTTPrefValueAndHistory("USEDATESTARTDATE");
		loadTTPrefValueAndHistory("USEDATEENDDATE");
	}

}
