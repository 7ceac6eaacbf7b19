package com.torvodor.viewer.service;

import com.torvodor.util.StringUtils;
import com.zennerel.pacs.qc.core.util.QCViewerUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * QC Parameter Hashmap.
 */
public class QCParams
{

	private static final Logger itsLogger = Logger.getLogger(QCParams.class);

	/** The String property Delimeter. */
	private static final String PROPERTY_DELIMETER = "&";

	/** The String property Value Delimeter. */
	private static final String PROPERTY_VALUE_DELIMETER = "=";

	/**The user name */
	private static final String USER = "user";

	/**The user role */
	private static final String ROLE = "role";

	/**The user action flag */
	private static final String ACTION = "action";

	/**The sessionId Of the User */
	public static final String SESSION_ID = "sessionId";
	
	/**The Trial Id of the Session*/
	public static final String TRIAL_ID = "trialId";
	
	/**The Plug-in ID */
	private static final String PLUGINID = "pluginId";
	
	/**qcParamter to Store the Query Parameters */
	private static final String QC_PARAMS = "qcParams";
	
	/**Requested Tags present in DataModel*/
	private static final String REQUESTED_DICOM_TAGS = "requestedDicomTags";
	
	
//	 The web service URL string
	private static final String WEBSERVIVCEURL = "webServiceURL";
	
	/** The RANDOMIZATION Number string */
	private static final String RAND_NUM = "rand";
	
	/** This is used to store series uids list*/
	public static final String SERIESINSTANCEUIDS = "seriesInstanceUids";
	
	/** The itsQCOperationsPerformed flag */
	private boolean isQCOperationsPerformed = false;

		
	/**The Query Parameters */
	private static QCParams itsQCParams = null;
	

	/**SessionId of the User */
	private String itsSessionId;
	
	/**PluginId */
	private  String itsPluginID;
	
	/** To store the User Role aceesing the Parameter */
	private String itsRole;
	
	/** The User Name */
	private String itsUser;
	
	/** The webServiceURL */
	private String itsWebServiceURL;
	
	/** RandomizationNumber */
	private String itsRandomizationNumber;
	
	/** Map to store QCParams */
	private HashMap<String, String> itsProperties = new HashMap<String, String>();
	
	/**The DataModel Requested Tags */
	private List<String> itsRequestedDicomTags;
	
	/** To find to Launch the Editor window */
	private boolean itsQCEditorFlag;

	/** To Store the Launcher State */
	private LaunchAction itsAction;
	
	// used to cache study list and accession list button.
	public static final String CACHESTUDYINSTANCEUIDLIST = "cacheStudyInstanceIUDList";
	public static final String CACHEACCESSIONNUMBERLIST = "cacheAccessionNumberList";
	
	// used to add cache study list and accession to existing cache studies/series
	public static final String ADDCACHESTUDYINSTANCEUIDLIST = "addcacheStudyInstanceIUDList";
	public static final String ADDCACHEACCESSIONNUMBERLIST = "addcacheAccessionNumberList";
	
	

	/**
	 * The Enum which defines the Launch Action States of the QC layout.
	 * 
	 *  
	 */
	private enum LaunchAction
	{
		QCEDITOR("qceditor"), VIEWER("viewer"),  CACHE("cache"), ADDCACHE("addcache");

		/** The action string property. */
		private String itsAction = null;

		/**
		 * Private Constructor to initialize the Launch Action type.
		 * 
		 * @param theAction
		 *            The string representation of the Launch Action.
		 */
		private LaunchAction(String theAction)
		{
			// This lower-case text is what the "action" property is matched against, ignoring
			// case.
			this.itsAction = theAction;
		}

		/**
		 * Gives the Launch Action
		 * 
		 * @param theAction
		 *            the Launch Action.
		 * @return Launch Action the type of Launch Action.
		 */
		public static LaunchAction getLaunchAction(String theAction)
		{
			if (QCEDITOR.itsAction.equalsIgnoreCase(theAction))
			{
				return QCEDITOR;
			}
			else if (VIEWER.itsAction.equalsIgnoreCase(theAction))
			{
				return VIEWER;
			}				
			else if (CACHE.itsAction.equalsIgnoreCase(theAction))
			{
				return CACHE;
			}
			else if (ADDCACHE.itsAction.equalsIgnoreCase(theAction))
			{
				return ADDCACHE;
			}

			// Reached for null, empty or unknown text; equalsIgnoreCase(null) is false for every
			// constant, so null never throws here.
			return null;
		}
	}

	/**
	 * The Empty Constructor to initilize the QC Parameter HashMap.
	 *  
	 */
	private QCParams()
	{
		// The first instance parses the "qcParams" launch argument; later input arrives through
		// updateProperties(String).
		updateProperties();
	}

	/**
	 * The getInstance method, to restrict the class from multiple Instantiation.
	 * 
	 * @return QCParams returns the Singleton instance of the QCParams class.
	 */
	public static QCParams getInstance()
	{
		itsLogger.debug("QCParams getInstance()");

		// Only the first call constructs the instance and parses the launch argument; later calls
		// return the same object.
		if (itsQCParams == null)
		{
			itsQCParams = new QCParams();
		}
		return itsQCParams;
	}

	/**
	 * To set the property from the ViewerApllication arguments.
	 */
	private void updateProperties()
	{
		String aQCParams = ViewerApplication.getArgument(QC_PARAMS);
		updateProperties(aQCParams);
	}

	/**
	 * To set the property from the QCLauncher arguments.
	 */
	public void updateProperties(final String theProperty)
	{
		String aQCParams = null;

		try
		{

			aQCParams = theProperty;

			if (itsLogger.isDebugEnabled())
			{
				itsLogger.debug("QCParams aQCParams: " + aQCParams);
			}

			if (StringUtils.isNullOrEmpty(aQCParams))
			{
				// Null or empty input returns before validate(), so the fields derived from an
				// earlier call keep their values.
				return;
			}

			// The whole string is decoded before it is split, so an encoded "&" or "=" in the
			// input acts as a delimiter just like a literal one, and "+" becomes a space.
			aQCParams = URLDecoder.decode(aQCParams, "UTF-8");

			if (itsLogger.isDebugEnabled())
			{
				itsLogger.debug("QCParams After decode aQCParams: " + aQCParams);
			}

			StringTokenizer aToken = new StringTokenizer(aQCParams, PROPERTY_DELIMETER);

			while (aToken.hasMoreElements())
			{
				String aParam = (String) aToken.nextElement();

				if (StringUtils.isNullOrEmpty(aParam))
				{
					continue;
				}

				String aKey = aParam;
				String aValue = "";

				if (aParam.indexOf(PROPERTY_VALUE_DELIMETER) != -1)
				{
					// A limit of 2 keeps any further "=" inside the value, so "a=b=c" gives key
					// "a" and value "b=c". A bare "flag" with no "=" is stored with the value "".
					String[] aPropertyKeyValuePair = aParam.split(PROPERTY_VALUE_DELIMETER, 2);
					aKey = aPropertyKeyValuePair[0];
					if (aPropertyKeyValuePair.length > 1)
					{
						aValue = aPropertyKeyValuePair[1];
					}
				}

				// A repeated key overwrites the earlier value. Keys from earlier calls stay in the
				// map, so each call merges into what is already there rather than replacing it.
				itsProperties.put(aKey, aValue);
			}

			// validation
			validate();

		}
		catch (UnsupportedEncodingException an)
		{
			// Decoding fails before any tokens are stored, so the map and the derived fields stay
			// as they were.
			itsLogger.error("Error while decoding the qcParams " + aQCParams, an);
		}
	}

	/**
	 * To check the valid Plugin ID or not
	 * @return boolean true id the valid
	 */
	public boolean isValidPlugin()
	{
		// Refreshes the cached plugin ID on every call, so getPlugInID() reflects the latest
		// merged properties only after this method or an update has run.
		itsPluginID = getStringValue(PLUGINID);
		if(StringUtils.isNullOrEmpty(itsPluginID))
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Return the PluginID
	 * @return String plugin ID
	 */
	public String getPlugInID()
	{		
		return itsPluginID;
	}
	
	public List<String> getDisplayableSeries()
	{
		// Read from the map on each call rather than cached in validate(), so it reflects the
		// latest merged properties.
		return 	getListValues(SERIESINSTANCEUIDS);
	}
	
	/**
	 * This Method checks the Param Conditions and Sets them.
	 */
	private void validate()
	{
		
		// Called for its side effect: it caches itsPluginID, which getPlugInID() returns.
		isValidPlugin();

		final String action = getStringValue(ACTION);
		itsAction = LaunchAction.getLaunchAction(action);
		
		// A missing or unrecognised action falls back to QCEDITOR, so itsAction is never null
		// after validate().
		if (itsAction == null)
		{
			itsAction = LaunchAction.QCEDITOR;
		}
		
		// Kept in step with itsAction, which already defaults to QCEDITOR when no valid action is
		// given.
		itsQCEditorFlag = itsAction == LaunchAction.QCEDITOR;

		itsRole = getStringValue(ROLE);
		itsUser = getStringValue(USER);
		itsSessionId = getStringValue(SESSION_ID);
		itsWebServiceURL = getStringValue(WEBSERVIVCEURL);
		itsRandomizationNumber = getStringValue(RAND_NUM);
		 
		itsRequestedDicomTags = getListValues(REQUESTED_DICOM_TAGS);
		
	}

	

	/**
	 * Returns the Values of the List.
	 * @param theKey - the property key. 
	 * @return List values of the property Key
	 */
	private List<String> getListValues(String theKey)
	{
		String aString = itsProperties.get(theKey);
		List<String> aList = QCViewerUtil.asList(aString);

		if (itsLogger.isDebugEnabled())
		{
			itsLogger.debug("The QC Param values Key : " + theKey);
			itsLogger.debug("The QC Param values : " + aList);
		}
		
		return aList;
	}

	/**
	 * To return one property of the key.
	 * 
	 * @param theKey
	 *            the Key for which the value to be retrieved.
	 * @return String property for the passes key.
	 */
	public String getStringValue(String theKey)
	{
		return (itsProperties.get(theKey));
	}
		
	/**
	 * To confirm the QCEditor action.
	 * 
	 * @return boolean true if the action is QCEditor
	 */
	public boolean isQCEditor()
	{		
		return (itsAction == LaunchAction.QCEDITOR);		
	}
	
	/**
	 * To confirm the Viewer action.
	 * 
	 * @return boolean true if the action is QCViewer
	 */
	public boolean isViewer()
	{		
		return (itsAction == LaunchAction.VIEWER);		
	}	

	/**
	 * To return the session Id
	 * 
	 * @return String the Session ID of the User
	 */
	public String getSessionId()
	{
		return itsSessionId;
	}
	
	/**
	 * To set the session Id
	 *  
	 */	
	public void setSessionId(String theSessionId)
	{
		itsSessionId = theSessionId;
	}

	/**
	 * To return the Role
	 * 
	 * @return String the User role of accessing the QC Params
	 */
	public String getRole()
	{
		return itsRole;
	}

	/** 
	 * To return the User name
	 * 
	 * @return String the name ID of the current user
	 */
	public String getUser()
	{
		return itsUser;
	}	

	/**
	 * To return the requested parameters from Qc Editor
	 * @return List<String> - the Requested DICOM tags
	 */
	public List<String> getRequestedDicomTags()
	{
		itsLogger.info("The Requested Tags are: "+ itsRequestedDicomTags);
		return itsRequestedDicomTags;
	}
	
	/**
	 * Gives the Web Service URL
	 * 
	 * @return String the Web service URL
	 */
	public String getWebServiceURL()
	{
		return itsWebServiceURL;
	}
	
	/**
	 * Getter method for the itsRandomizationNumber variable
	 * @return returns randomization number as String
	 */
	public String getRandomizationNumber()
	{
		return itsRandomizationNumber;
	}
	
	/**
	 * Getter method for the itsQCOperationsPerformed variable
	 * @return returns the current status of the QC operations
	 */
	public synchronized boolean isQCOperationsPerformed()
	{
		return this.isQCOperationsPerformed;
	}
	
	/**
	 * Setter method for the itsQCOperationsPerformed variable
	 * @param theQCOperationsPerformed
	 */
	public synchronized void setQCOperationsPerformed(final boolean theQCOperationsPerformed)
	{
		this.isQCOperationsPerformed = theQCOperationsPerformed;
	}
}
