package com.torvodor.client.worklist.core.data;

import com.torvodor.client.authentication.AuthData;
import com.torvodor.client.authentication.AuthManager;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.StringUtils;
import com.torvodor.worklist.data.ExamStatus;
import com.zennerel.pacs.qc.editor.ui.QCEditorWindowPanel;
import com.zennerel.worklist.definition.ActionItem;
import com.zennerel.worklist.definition.WorklistButton;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * <p>List of defined buttons with status sets initialized by processing expanded list of WorklistButtons items.
 */
public class ActionButtons {
	public static final String CODE_BUTTON_STUDY = "Study";
	public static final String CODE_BUTTON_STUDY2 = "Study2";
	public static final String CODE_BUTTON_VOICELINK = "Voice Link";
	public static final String CODE_BUTTON_VOICECLIP = "Voice Clip";
	public static final String CODE_BUTTON_ROUTE = "Route";
	public static final String CODE_BUTTON_DISSOSICATE = "Dissociate";
	public static final String CODE_BUTTON_ORDER = "Order";
	public static final String CODE_BUTTON_ORTHOLINK = "OrthoLink";
	public static final String CODE_ACTION_STUDY = "imageviewer";
	public static final String CODE_ACTION_ORTHOLINK = "ortholink";
	public static final String PRIOR_BUTTON_INDICATOR = "Prior";
	public static final String CODE_BUTTON_ICA = "ICAViewer";
	private static final String CODE_BUTTON_QCEDITOR = "QCEditor";
	public static final String CODE_BUTTON_COMMENTSVIEWER = "CommentsViewer";
	public static final String CODE_BUTTON_CDBURN = "CD Burn";
	public static final String CHANGE_WORKFLOW_STATUS = "Change Status";
	public static final String ACTIVITY_LOG = "ActivityLog";
	public static final String CODE_BUTTON_REPORT = "Report";
	private static final List<ImageIconFromUrl> itsButtonIcons = new ArrayList<ImageIconFromUrl>();
	private static final HashMap<String, String> itsFrameTitles = new HashMap<String, String>();
	private static final HashMap<String, Boolean> itsSupportMultiWindows = new HashMap<String, Boolean>();
	private static final HashMap<String, Boolean> itsSilentUrls = new HashMap<String, Boolean>();
	private static final HashMap<String, String> itsSilentUrlSuccessMessages = new HashMap<String, String>();
	private static final HashMap<String, String> itsSilentUrlFailureMessages = new HashMap<String, String>();

	// buttons in column order and by button code
	private final ArrayList<Button> buttonsByCol;
	private final HashMap<String, Button> buttonsByCode;

	private final String itsIconPathUrlBase;

	/**
	 * Initialize metadata from the configured action lists.
	 * @param definedButtons
	 * @param si StatusInfo object
	 * @param di DisplayInfo object
	 */
    public ActionButtons( WorklistButton[] definedButtons, StatusInfo si, DisplayInfo di, String base) {
        buttonsByCol = new ArrayList<Button>();
        buttonsByCode = new HashMap<String, Button>();
        // Example: base "srv/app" gives "srv/app/images/viewer/rtwl/actionIcons/"; a base already
        // ending in "/" gets no second slash.
        itsIconPathUrlBase = base + ((base == null || base.endsWith("/")) ? "" : "/") + "images/viewer/rtwl/actionIcons/";

		// The priors indicator is always column 0 and skips the selected-actions check, so
		// configured buttons start at index 1.
		final WorklistButton aWorklistButton = new WorklistButton();
		aWorklistButton.setCode( ActionButtons.PRIOR_BUTTON_INDICATOR);
		aWorklistButton.setTitle( ActionButtons.PRIOR_BUTTON_INDICATOR);
		final Button priorsIndicatorButton = new Button( aWorklistButton, base);
		buttonsByCol.add( priorsIndicatorButton);
		buttonsByCode.put( priorsIndicatorButton.definedButton.getCode(), priorsIndicatorButton);

        // With no defined buttons only the indicator column exists and the status lists are never
        // read.
        if (definedButtons != null && definedButtons.length > 0)
		{
            for (WorklistButton btn : definedButtons)
			{
				String code = btn.getCode();
                // di must be non-null here; column order follows definedButtons, filtered by di's
                // action list.
                if (isButtonSelected(code, di.getActions()))
				{
					// QCEditor is matched case-insensitively and only added when the user holds
					// the QC privilege.
					if ((!CODE_BUTTON_QCEDITOR.equalsIgnoreCase( code)) || QCEditorWindowPanel.isUserHasQcOperationPriv())
					{
						Button button = new Button( btn, base);
						buttonsByCol.add( button);
						// With duplicate codes both columns stay in buttonsByCol, but
						// buttonsByCode keeps the later one; a configured "Prior" code likewise
						// replaces the indicator in the map.
						buttonsByCode.put( button.definedButton.getCode(), button);
					}
				}
			}
	
			//process each statuses action list checking if defined button is present to create enabled status list
			StatusInfo.Status[] statusList = si.getStatus();
			for( StatusInfo.Status status : statusList)
			{
				String[] statAction = status.getActions();
                for (String aStatAction : statAction) {
                    for (Button aButton : buttonsByCol) {
                        // Exact, case-sensitive match; every column with this code, duplicates
                        // included, gets the status. A status naming an action twice adds its id
                        // twice, which contains() tolerates.
                        if (aButton.definedButton.getCode().equals(aStatAction)) {
                            aButton.addEnabledStatus(status.getID());
                        }
                    }
                }
			}
        }
	}
    public static String getFrameTitle(String actionCode) {
        synchronized (itsFrameTitles) {
            return itsFrameTitles.get(actionCode);
        }
    }

    private static void setFrameTitle(String actionCode, String frameTitle) {
        // A null or empty code or title is ignored, leaving any earlier title in place.
        if (!StringUtils.isNullOrEmpty(actionCode) && !StringUtils.isNullOrEmpty(frameTitle)) {
            synchronized (itsFrameTitles) {
                itsFrameTitles.put(actionCode, frameTitle);
            }
        }
    }
    public static boolean getMultiWindowsSupport(String actionCode) {
        synchronized (itsSupportMultiWindows) {
            Boolean multiWindowsFlag=itsSupportMultiWindows.get(actionCode);
            // Unknown codes and stored nulls both read as false.
            return multiWindowsFlag==null?false:multiWindowsFlag;
        }
    }
    private static void setMultiWindowsSupport(String actionCode,Boolean isSupportMultipleWindows ) {
        if (actionCode != null) {
            synchronized (itsSupportMultiWindows) {
                itsSupportMultiWindows.put(actionCode, isSupportMultipleWindows);
            }
        }
    }
    public static boolean getSilentUrl(String actionCode) {
        synchronized (itsSilentUrls) {
            Boolean silentUrlFlag=itsSilentUrls.get(actionCode);
            return silentUrlFlag==null?false:silentUrlFlag;
        }
    }
    private static void setSilentUrl(String actionCode,Boolean isSilentUrl ) {
        if (actionCode != null) {
            synchronized (itsSilentUrls) {
                itsSilentUrls.put(actionCode, isSilentUrl);
            }
        }
    }
    public static String getSilentUrlSuccessMessage(String actionCode) {
        synchronized (itsSilentUrlSuccessMessages) {
            return itsSilentUrlSuccessMessages.get(actionCode);
        }
    }
    private static void setSilentUrlSuccessMessage(String actionCode,String silentUrlSuccessMessage ) {
        if (actionCode != null) {
            synchronized (itsSilentUrlSuccessMessages) {
                itsSilentUrlSuccessMessages.put(actionCode, silentUrlSuccessMessage);
            }
        }
    }
    public static String getSilentUrlFailureMessage(String actionCode) {
        synchronized (itsSilentUrlFailureMessages) {
            return itsSilentUrlFailureMessages.get(actionCode);
        }
    }
    private static void setSilentUrlFailureMessage(String actionCode,String silentUrlFailureMessage ) {
        if (actionCode != null) {
            synchronized (itsSilentUrlFailureMessages) {
                itsSilentUrlFailureMessages.put(actionCode, silentUrlFailureMessage);
            }
        }
    }

	/**
	 * @param code Button code for requested column
	 * @return index of the button matching the code, else -1 if not found.
	 */
	public int getButtonIndex( String code)
	{
		for (int i = 0; i < buttonsByCol.size(); i++)
		{
			// First match wins, and the index counts the indicator column.
			if (buttonsByCol.get( i).definedButton.getCode().equals( code))
				return i;
		}
		return -1;
	}

	/**
	 * Get method for the action code for requested column index.
	 * @param column Button index
	 * @return Code string for button.
	 */
	public String getCode( int column)
	{
		// An out-of-range column throws IndexOutOfBoundsException, as in every column-based
		// accessor.
		return buttonsByCol.get( column).definedButton.getCode();
	}

    public Button getButton( int column)
    {
        return buttonsByCol.get( column);
    }
    
    public Button getButton( String code)
    {
        // Null for an unknown code.
        return  buttonsByCode.get( code);
    }

	/**
	 * Get method for the action title for requested column index.
	 * @param column Button index
	 * @return Title string for button.
	 */
    public String getTooltipText( int column)
	{
        return getButton( column).getTitle();
	}

	/**
	 * Get method for the icon of the given type for the requested button.
	 * @param column Button index
	 * @param iconType Icon name suffix
	 * @return ImageIcon element for the requested icon type.
	 */
	private Icon getButtonIcon( int column, String iconType)
	{
		// URL is base + iconCode + iconType + ".png"; iconCode "Study" with "SmallD" gives
		// ".../actionIcons/StudySmallD.png".
		return getIcon( itsIconPathUrlBase, getButton( column).iconCode, iconType);
	}

	/**
	 * Get method for specified colored icon URL.
	 * @param column Button index
	 * @return ImageIcon element for default button state.
	 */
	public Icon getColoredIcon( int column) { return getButtonIcon( column, "SmallC"); }

	/**
	 * Get method for specified state1 enabled icon URL.
	 * @param column Button index
	 * @return ImageIcon element for enabled state 1.
	 */
	public Icon getState1EnabledIcon( int column) { return getButtonIcon( column, "SmallState1E"); }

	/**
	 * Get method for specified enabled button icon URL.
	 * @param column Button index
	 * @return ImageIcon element for enabled state 2.
	 */
	public Icon getState2EnabledIcon( int column) { return getButtonIcon( column, "SmallState2E"); }

	/**
	 * Get method for specified state3 enabled icon URL.
	 * @param column Button index
	 * @return ImageIcon element for enabled state 3.
	 */
	public Icon getState3EnabledIcon( int column) { return getButtonIcon( column, "SmallState3E"); }

	/**
	 * Get method for specified disabled button icon URL.
	 * @param column Button index
	 * @return ImageIcon element for button default disabled (All) state.
	 */
	public Icon getDisabledIcon( int column) { return getButtonIcon( column, "SmallD"); }

	/**
	 * Get method for specified indicator icon URL.
	 * @param column Button index
	 * @return ImageIcon element for indicator icon of requested button.
	 */
	public Icon getWarningIndicatorIcon( int column) { return getButtonIcon( column, "Warning"); }

	/**
	 * @param column Button index
	 * @return ImageIcon element for enabled State1 selected button state.
	 */
	public final Icon getState1EnabledSelectedIcon( int column) { return getButtonIcon( column, "SmallState1E_rollover"); }

	/**
	 * @param column Button index
	 * @return ImageIcon element for enabled State2 selected button state.
	 */
	public final Icon getState2EnabledSelectedIcon( int column) { return getButtonIcon( column, "SmallState2E_rollover"); }

	/**
	 * @param column Button index
	 * @return ImageIcon element for enabled State3 selected button state.
	 */
	public final Icon getState3EnabledSelectedIcon( int column) { return getButtonIcon( column, "SmallState3E_rollover"); }

	/**
	 * @param column Button index
	 * @return ImageIcon element for enabled State1 button down state.
	 */
	public final Icon getState1EnabledDownIcon( int column) { return getButtonIcon( column, "SmallState1E_down"); }
	
	/**
	 * @param column Button index
	 * @return ImageIcon element for enabled State2 button down state.
	 */
	public final Icon getState2EnabledDownIcon( int column) { return getButtonIcon( column, "SmallState2E_down"); }

	/**
	 * @param column Button index
	 * @return ImageIcon element for enabled State3 button down state.
	 */
	public final Icon getState3EnabledDownIcon( int column) { return getButtonIcon( column, "SmallState3E_down"); }

	public boolean isEnabledStatus( String buttonCode, ExamStatus[] worklistEntryStatus) 
	{
		// Null statuses or an unknown code give false instead of throwing.
		if (worklistEntryStatus == null)
			return false;
		Button button = getButton( buttonCode);
		if (button == null)
			return false;
		List<String> statusSet = button.getEnabledStatuses();
		return isEnabledStatus( statusSet, worklistEntryStatus);
	}

    /**
     * Return true if any of the specified statuses is on the enabled status list
     * for the requested action.
     * @param column Button index for requested action.
     * @param worklistEntryStatus ExamStatus values of the selected item.
     * @return True if action is enabled for any of the requested statuses.
     */
    public boolean isEnabledStatus( int column, ExamStatus[] worklistEntryStatus)
    {
        if (worklistEntryStatus == null)
            return false;
        List<String> statusSet = getStatusSet( column);
        return isEnabledStatus( statusSet, worklistEntryStatus);
    }

    /**
     * Return true if the specified status is on the enabled status list
     * for the requested action.
     * @param column Button index for requested action.
     * @param statusId status ID
     * @return True if action is enabled for requested status.
     */
    public boolean isEnabledStatus( int column, String statusId)
    {
		return isEnabledStatus( statusId, getStatusSet( column));
    }

    private boolean isEnabledStatus( List<String> statusSet, ExamStatus[] worklistEntryStatus)
    {
    	if ( statusSet != null)
    	{
            // One enabled status is enough; an empty array gives false.
            for (ExamStatus w : worklistEntryStatus)
            {
                if ( isEnabledStatus( w.getStatus(), statusSet))
                    return true;
            }
    	}
        return false;
    }

    private boolean isEnabledStatus( String statusId, List<String> statusSet)
    {
		// Null or empty ids are never enabled.
		if ( statusSet != null && statusId != null && !statusId.equals(""))
		{
			if (statusSet.contains(statusId))
				return true;
		}
    	return false;
    }

	/**
	 * Retrieve status list for input worklist button column.
	 * @param column Button index
	 * @return status list enabled for input worklist button column.
	 */
	private List<String> getStatusSet( int column)
	{
		List<String> statusSet = null;
		Button button = getButton( column);
		if (button != null)
		{
            statusSet = button.getEnabledStatuses();
        }
		return statusSet;
	}

	/**
	 * If allowNullSUID is true,
	 * the requested action can be invoked even if the input entry has a null StudyInstanceUID.
	 * @param column Button index for requested action.
	 * @return true if click event is allowed to be processed for the requested action when the current
	 * entry has a null StudyInstanceUID.
	 */
	public boolean isAllowNullStudyInstanceUID( int column)
	{
		return getButton( column).definedButton.isAllowNullSUID();
	}

    public boolean isAllowedModality( int column, String modality) {
        return getButton( column).isAllowedModality(modality);
    }
    
    public boolean isAllowedStudy( int column, int anonFlag) {
        return getButton( column).isAllowedStudy(anonFlag);
    }
		
	public int size(){return buttonsByCol.size();}

	//checks whether the code is in the selected list; "teaching" also needs the global teaching privilege
    private static boolean isButtonSelected( String code, String[] list)
	{
        if (list == null) {
            return false;
        }
        for (String selectedCode : list) {
            // Codes must match exactly; "teaching" still needs the global teaching privilege even
            // when listed.
            if (code.equals(selectedCode)) {
				if (code.equalsIgnoreCase("teaching"))
					return PreferenceManager.getInstance().hasPrivilege("teaching.global");
				else 
					return true;
			}
        }
        return false;
	}

	/**
	 * Container wrapping the action button description and status info to build data metadata
	 */
	public class Button
	{
		// corresponding button properties to build button
		private final WorklistButton definedButton;
		private final ArrayList<String> enabledStatuses = new ArrayList<String>();
		private final String iconCode;
		private final String title;
		public Button( WorklistButton definedButton, String baseURL)
		{
			this.definedButton = definedButton;
			// Falls back to the button code when no icon code is configured.
			this.iconCode = StringUtils.isNullOrEmpty( definedButton.getIconCode())? definedButton.getCode() : definedButton.getIconCode();
			String btnTitle = definedButton.getTitle();
			// OrthoLink's title becomes "Launch " plus the application name when auth data gives
			// one other than "Not Defined"; otherwise the configured title stays.
			if (CODE_BUTTON_ORTHOLINK.equalsIgnoreCase( definedButton.getCode())) {
				AuthData authData = AuthManager.getAuthData( baseURL, CODE_BUTTON_ORTHOLINK, CODE_BUTTON_ORTHOLINK);
				if ( authData != null) {
				    String appName = authData.getApplicationName();
				    if (!StringUtils.isNullOrEmpty( appName) && !appName.equalsIgnoreCase( "Not Defined")) {
				    	btnTitle = "Launch " + appName;
				    }
				}
			}
			this.title = btnTitle;

			if( definedButton.getActions() != null)
            {
				for( ActionItem actionItem : definedButton.getActions())
				{
                    // These maps are static and keyed by action item code, so constructing any
                    // Button overwrites the settings for that code for every instance; the last
                    // one processed wins.
                    setFrameTitle(actionItem.getCode(), actionItem.getTitle());
                    setMultiWindowsSupport(actionItem.getCode(),actionItem.isSupportMultipleWindows());
                    setSilentUrl(actionItem.getCode(),actionItem.isSilentUrl());
                    // Null messages are skipped, so a message stored earlier for the same code
                    // survives.
                    if(actionItem.getSilentUrlSuccessMessage()!=null)
                        setSilentUrlSuccessMessage(actionItem.getCode(),actionItem.getSilentUrlSuccessMessage());
                    if(actionItem.getSilentUrlFailureMessage()!=null)
                        setSilentUrlFailureMessage(actionItem.getCode(),actionItem.getSilentUrlFailureMessage());
				}
			}
		}
		
		public String getCode()
		{
			return definedButton.getCode();
		}
		
		public String getTitle() 
		{
			return title;
		}

		public void addEnabledStatus( String id)
		{
			enabledStatuses.add( id);
		}

		private boolean containsModality( String[] mods, String modality) {
		    for (String mod : mods) {
		        if (mod.equals(modality)) {
		            return true;
		        }
		    }
		    return false;
		}
		
		//check the button allowed modalities, if the list of allowed modalities is null or empty or no modality is given then return true (allowed for all)
		public boolean isAllowedModality( String modality) {
		    String[] mods = definedButton.getAllowedModalities();
		    // No configured restriction, or no modality given, means allowed.
		    if ((mods == null) || (mods.length == 0) || (modality == null)) {
		        return true;
		    }
		    // A comma list passes if any entry is allowed: "CT,MR" with only MR allowed passes.
		    // Empty tokens from ",," are skipped, and a string of only commas is refused.
		    if (modality.contains( ",")) {
		        StringTokenizer st = new StringTokenizer( modality, ",", false);
		        while (st.hasMoreTokens()) {
		            String mod = st.nextToken();
		            if (containsModality( mods, mod))
		                return true;
		        }
		    } else {
		        return containsModality( mods, modality);
		    }
		    return false;
		}

		public boolean isAllowedStudy( int anonFlag)
		{
			// Only flag value 1 is refused, and only when the button disallows anonymous studies;
			// 0 or any other value passes.
			return definedButton.isAllowAnonStudy() || (anonFlag != 1);
		}

		public List<String> getEnabledStatuses()
		{
			// Returns the live list, so changes by callers alter enablement.
			return enabledStatuses;
		}
		
		public ActionItem[] getActions()
		{
			return definedButton.getActions();
		}
	}

    public static class ImageIconFromUrl extends ImageIcon {
		private static final long serialVersionUID = 6597520687250019062L;
		private String itsUrlBase;
        private String itsImageCode;
        private String itsImagePattern;

        public ImageIconFromUrl(String theUrlBase, String theImageCode, String theImagePattern) throws MalformedURLException {
            // A malformed URL throws MalformedURLException, which getIcon catches.
            super(new URL(theUrlBase + theImageCode + theImagePattern + ".png"));
            itsUrlBase = theUrlBase;
            itsImageCode = theImageCode;
            itsImagePattern = theImagePattern;
        }

        public String getUrlBase() {
            return itsUrlBase;
        }

        public String getImageCode() {
            return itsImageCode;
        }

        public String getImagePattern() {
            return itsImagePattern;
        }
    }

    public static ImageIcon getIcon(String serverURL, String imageCode, String imagePattern) {
		ImageIcon anIcon = null;

        // Each lookup drops cached icons whose base differs from serverURL, so the cache holds
        // icons for one base at a time; alternating bases reloads every icon.
        synchronized (itsButtonIcons) {
            for(Iterator<ImageIconFromUrl> anIterator = itsButtonIcons.iterator(); anIterator.hasNext();) {
                ImageIconFromUrl anImageIconFromUrl = anIterator.next();
				if (anImageIconFromUrl.getUrlBase().equals(serverURL)) {
					if (anImageIconFromUrl.getImageCode().equals(imageCode) && anImageIconFromUrl.getImagePattern().equals(imagePattern)) {
						anIcon=anImageIconFromUrl;
					}
				}
				else
					anIterator.remove();
			}
        }
        // Loading happens outside the lock, so two threads may both load and add the same icon;
        // lookup keeps the last match either way. A failure is not cached, is retried on the next
        // call, and returns null.
        if(anIcon==null) {
			try {
                ImageIconFromUrl anImageIconFromUrl = new ImageIconFromUrl(serverURL, imageCode, imagePattern);
                synchronized (itsButtonIcons) {
                    itsButtonIcons.add(anImageIconFromUrl);
                    anIcon=anImageIconFromUrl;
                }
	        } catch (Exception e) {
	            System.err.println( "Could not load action icon from url="+serverURL+imageCode+imagePattern+".png");
	        }
        }
        return anIcon;
	}

}
