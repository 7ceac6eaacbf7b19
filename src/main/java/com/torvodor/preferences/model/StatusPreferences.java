/*
 * Holds an ordered array of StatusPreference dimensions and converts it to and from text such as
 * 0=UV,UR;1=CC, where each dimension number is followed by its selected status IDs. fromString
 * keeps only the IDs that the server's dimension status map names, plus CLEAR, and marks every
 * parsed dimension and item as selected. toString writes only the dimensions and items flagged
 * YES, in array order, and drops names and display names. getDefaultStatusPreferences builds the
 * three-dimension default, and main checks that it survives a round trip.
 */
package com.torvodor.preferences.model;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.StatusPreference.StatusItem;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.command.app.PreferenceMenu;
import com.torvodor.viewer.service.ViewerApplication;

import java.util.ArrayList;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Serializes and deserializes status preferences to and from string format.
 * example: 0=UV,UR,DI;1=CC,CV;2=CT,CN
 */
public class StatusPreferences
{
    public static final String STATUS_PREFERENCE_LIST = "statuses";
    private static Logger itsLogger = Logger.getLogger(StatusPreferences.class);

    /**
     * Null until set; getStatuses returns deep copies, while setStatuses keeps the caller's array.
     */
    private StatusPreference[] statuses;

    /**
     * Returns an array of all StatusPreferences definitions.
     * @return copy of the definitions array, NULL if none.
     */
    public StatusPreference[] getStatuses()
    {
        if(statuses == null)
            return null;

        StatusPreference[] aCopy = new StatusPreference[statuses.length];

        for (int i=0; i<statuses.length; i++)
        {
            aCopy[i] = new StatusPreference(statuses[i]);
        }

        return aCopy;
    }

    /**
     * Sets the status preference definitions.  This will REPLACE all existing definitions.
     * @param statuses 
     */
    public void setStatuses(StatusPreference[] statuses)
    {
        this.statuses = statuses;

    }

    /**
     * Creates an instance of StatusPreferences based on the string value passed.
     * If the value string is NULL or blank, NULL is returned.
     * If the value string is not parsable a warning is logged and NULL is retuned.
     * @param value in format statusDimension=status,status;statusDimension=status,status;...
     * @return an instance of StatusPreferences or NULL if value is blank or not parsable.
     */
    public static StatusPreferences fromString(String value)
    {
        StatusPreferences statusPreferences = null;
        // Null or whitespace-only input returns null without contacting the server.
        if(value != null && value.trim().length()>0)
        {
            try
            {
                String[] dims = value.split(";");
                StatusPreference[] statuses = new StatusPreference[dims.length];
                // Fetched from the server once per parse; it maps each known status ID to its
                // display name and decides which IDs survive.
                Map<String, String> allDiagnosticStatuses = PreferenceMenu.getAllDimensionStatuses(
                    ViewerApplication.getServerRootURL());
    
                for(int i=0; i<dims.length; i++)
                {
                    statuses[i] = new StatusPreference();
                    // For "1=CC,CV" this gives ["1", "CC,CV"]. For "1=", split drops the trailing
                    // empty string and leaves one element, so the dimension gets no items. A
                    // non-numeric dimension throws and makes the whole parse return null.
                    String[] elements = dims[i].split("=");
    
                    //Get the element.
                    statuses[i].setDimension(Integer.parseInt(elements[0].trim()));
                    statuses[i].setSelected(StatusPreference.YES);
    
                    //If none of the items are selected. then should get an empty array. Else, process what are selected.
                    if(elements.length==2)
                    {
                        // IDs are trimmed before lookup, so "0= UR , DI" matches UR and DI; IDs
                        // with no display name are dropped quietly, except CLEAR.
                        String[] items = elements[1].split(",");
                        ArrayList<StatusItem> statusItemList = new ArrayList<StatusItem>(items.length);
                        for(String item : items)
                        {
                            String displayName = allDiagnosticStatuses.get(item.trim()); 
                            if(!StringUtils.isNullOrEmpty(displayName))
                            {
                                StatusItem statusItem = new StatusItem();
                                statusItem.setStatusID(item.trim());
                                statusItem.setSelected(StatusPreference.YES);
                                statusItem.setDisplayName(displayName);
                                statusItemList.add(statusItem);
                            }
                            else if("CLEAR".equalsIgnoreCase(item.trim()))
                            {
                                //CLEAR is kept with its own id as display name
                                StatusItem statusItem = new StatusItem();
                                statusItem.setStatusID(item.trim());
                                statusItem.setSelected(StatusPreference.YES);
                                statusItem.setDisplayName(item.trim());
                                statusItemList.add(statusItem);
                            }
                        }
                        statuses[i].setStatusItems(statusItemList.toArray(new StatusItem[0]));
                    }
                    else
                    {
                        statuses[i].setStatusItems(new StatusItem[0]);
                    }
    
                    // Rebuilt on every pass over the same shared array, so after the loop it holds
                    // all dimensions; if the input splits into no dimensions it stays null.
                    statusPreferences = new StatusPreferences();
                    statusPreferences.setStatuses(statuses);
                }
            }
            catch(Exception e)
            {
                // Any failure discards the dimensions parsed so far, so the result is all or
                // nothing.
                statusPreferences = null;
                itsLogger.warn("Error parsing StatusPreferences: " + value, e);
            }
        }

        return statusPreferences;
    }

    /**
     * Serializes the selected preference dimensions in their array order.
     * @return string representation of the preference dimensions.
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        // Names and display names are not written, so fromString cannot restore them.
        for(StatusPreference status : this.statuses)
        {
            // Dimensions whose flag is not YES are left out entirely, and their numbers vanish
            // from the output.
            if(StatusPreference.YES.equals(status.getSelected()))
            {
	            if(sb.length()>0)
	                sb.append(";");
	
	            sb.append(status.getDimension() + "=");
	            String statuses = "";
	            for(StatusItem item : status.getStatusItems())
	            {
	                // A selected dimension with no selected items still writes, for example, "2=",
	                // which fromString reads back as a dimension with an empty item list.
	                if(StatusPreference.YES.equals(item.getSelected()))
	                {
		                if(statuses.length()>0)
		                    statuses += ",";
		
		                statuses += item.statusID;
	                }
	            }

	            sb.append(statuses);
            }
        }

        // For the default set without the ortho splash this yields 0=UV,UR,DI;1=CC,CV;2=CT,CN.
        return sb.toString();
    }

    public static StatusPreferences getDefaultStatusPreferences()
    {        
        StatusPreferences aStatusPrefs = new StatusPreferences();
        StatusPreference aDiagnostic = new StatusPreference();
        // Unlike the other two dimensions, dimension 0 is given no name.
        aDiagnostic.setDimension(0);
        aDiagnostic.setSelected(StatusPreference.YES);
        StatusItem aUnread = new StatusItem();
        aUnread.setStatusID("UR");
        aUnread.setDisplayName("Unread");
        aUnread.setSelected(StatusPreference.YES);
        StatusItem aRead = new StatusItem();
        aRead.setStatusID("DI");
        aRead.setDisplayName("Read");
        aRead.setSelected(StatusPreference.YES);

        // Reads the cached server property through the shared PreferenceManager; when the ortho
        // splash flag is on, the diagnostic dimension drops UV and relabels UR and DI.
        if (PreferenceManager.getInstance().getServerConfiguration().isOrthoSplashScreenEnabled())
        {
            aUnread.setDisplayName("Unviewed");
            aRead.setDisplayName("Viewed");
            aDiagnostic.setStatusItems(new StatusItem[] {aUnread, aRead});
        }
        else
        {
            StatusItem aUnverified = new StatusItem();
            aUnverified.setStatusID("UV");
            aUnverified.setDisplayName("Unverified");
            aUnverified.setSelected(StatusPreference.YES);
            aDiagnostic.setStatusItems(new StatusItem[] {aUnverified, aUnread, aRead});
        }

        StatusPreference aCommunication = new StatusPreference();
        aCommunication.setDimension(1);
        aCommunication.setName("Communication");
        aCommunication.setSelected(StatusPreference.YES);
        StatusItem aCC = new StatusItem();
        aCC.setStatusID("CC");
        aCC.setDisplayName("Convey Result");
        aCC.setSelected(StatusPreference.YES);
        StatusItem aCV = new StatusItem();
        aCV.setStatusID("CV");
        aCV.setDisplayName("Conveyed");
        aCV.setSelected(StatusPreference.YES);
        aCommunication.setStatusItems(new StatusItem[] {aCC, aCV});

        StatusPreference aConnection = new StatusPreference();
        aConnection.setDimension(2);
        aConnection.setName("Connection");
        aConnection.setSelected(StatusPreference.YES);
        StatusItem aCT = new StatusItem();
        aCT.setStatusID("CT");
        aCT.setDisplayName("Talk to MD");
        aCT.setSelected(StatusPreference.YES);
        StatusItem aCN = new StatusItem();
        aCN.setStatusID("CN");
        aCN.setDisplayName("MD Connected");
        aCN.setSelected(StatusPreference.YES);
        aConnection.setStatusItems(new StatusItem[] {aCT, aCN});

        aStatusPrefs.setStatuses(new StatusPreference[] {aDiagnostic, aCommunication, aConnection});

        return aStatusPrefs;
    }

    /**
     * This round trip contacts the server through fromString, and any default ID missing from the
     * server's status map is dropped, so the two strings then differ.
     */
    public static void main(String[] args)
    {
        StatusPreferences aStatusPref = getDefaultStatusPreferences();
        String defaultValue = aStatusPref.toString();
        
        StatusPreferences aStatusPref2 = fromString(defaultValue);
        if(!defaultValue.equals(aStatusPref2.toString()))
        	 System.out.println("Error: Unrepeatable serialization and deserialization");
    }
}
