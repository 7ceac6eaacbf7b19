package com.torvodor.viewer.util;

import org.apache.log4j.Logger;

/**
 * Holds where and how to fetch a study: the server URL, credentials, optional worklist fields, and
 * patient identification.
 */
public class StudyLocator
{
    private static final Logger m_logger = Logger.getLogger(StudyLocator.class);

    private final String m_serverURL;
    private final String m_username;
    private final String m_password;
    private final boolean m_fileURL;
    /**
     * -1 is the value every delegating constructor passes when no group is known.
     */
    private int m_groupId = -1;
    private final String m_accessionNumber;
    private final String m_patientID;
    private final String m_ptIdIssuer;

    // For worklist table.
    private final String m_networkID;
    private final String m_worklistID;
    private final String m_status;
    private final String m_worklistPort;

    private String m_protocol = "http://";

    public String getPatientID()
    {
        return m_patientID;
    }

    public String getPtIdIssuer()
    {
        return m_ptIdIssuer;
    }

    public String getAccessionNumber()
    {
        return m_accessionNumber;
    }

    public String getNetworkID()
    {
        return m_networkID;
    }

    public String getWorklistID()
    {
        return m_worklistID;
    }

    public String getStatus()
    {
        return m_status;
    }

    public String getWorklistPort()
    {
        return m_worklistPort;
    }

    public String getServerURL()
    {
        return m_serverURL;
    }

    public String getUsername()
    {
        return m_username;
    }

    public String getPassword()
    {
        return m_password;
    }

    /**
     * Returns the string to be used for basic authorization or null if none.
     */
    public String getAuthorizationString()
    {
        // The constructor stores empty user names and passwords as null, so in practice only null
        // is checked here. The result is the plain "user:password" pair, not encoded.
        if ((m_username != null) && (m_username.length() > 0) &&
            (m_password != null) && (m_password.length() > 0))
        {
            return m_username + ":" + m_password;
        }
        else
        {
            return null;
        }
    }

    public final boolean isFileURL()
    {
        return m_fileURL;
    }

    public String getProtocol()
    {
        return m_protocol;
    }

    public void setProtocol(String protocol){
        m_protocol = protocol;
    }

    public int getUserGroupId()
    {
        return m_groupId;
    }
    public void setUserGroupId(int groupId)
    {
        m_groupId = groupId;
    }

    /**
     * Constructor.
     *
     * @param serverURL Can be null, empty string or a normal URL (one that does
     *                  not start with file:)
     * @param username  User name, can be null/empty valid both locally and remotely
     * @param password  User password, can be null/empty valid both locally and remotely
     */
    public StudyLocator(String serverURL, String username, String password, String patientID, String ptIdIssuer, String accessionNumber)
    {
        // Delegates with no worklist fields and a group ID of -1.
        this(serverURL, username, password, null, null, null, null, -1, patientID, ptIdIssuer, accessionNumber);
    }

    /**
     * Constructor.
     *
     * @param serverURL Can be null, empty string or a normal URL (one that does
     *                  not start with file:)
     * @param username  User name, can be null/empty valid both locally and remotely
     * @param password  User password, can be null/empty valid both locally and remotely
     */
    public StudyLocator(String serverURL, String username, String password)
    {
        this(serverURL, username, password, null, null, null, null, -1, null, null, null);
    }

    /**
     * Constructor, meant for worklist usage.
     *
     * @param serverURL     Can be null, empty string or a normal URL (one that does
     *                      not start with file:)
     * @param username      User name, can be null/empty valid both locally and remotely
     * @param password      User password, can be null/empty valid both locally and remotely
     * @param networkID     Network ID used to identify current worklist host
     * @param worklistID    Worklist ID used for worklist identification
     * @param status        Study status from worklist
     * @param worklistPort  Worklist port used for worklist communication to retrieve patient study
     */
    public StudyLocator(String serverURL, String username, String password,
                        String networkID, String worklistID,
                        String status, String worklistPort)
    {
        this(serverURL, username, password, networkID, worklistID, status, worklistPort, -1, null, null, null);
    }

    /**
     * Constructor, meant for worklist usage.
     *
     * @param serverURL     Can be null, empty string or a normal URL (one that does
     *                      not start with file:)
     * @param username      User name, can be null/empty valid both locally and remotely
     * @param password      User password, can be null/empty valid both locally and remotely
     * @param networkID     Network ID used to identify current worklist host
     * @param worklistID    Worklist ID used for worklist identification
     * @param status        Study status from worklist
     * @param worklistPort  Worklist port used for worklist communication to retrieve patient study
     * @param userGroupId   the user group ID
     * @param patientID     the patient ID
     * @param ptIdIssuer    the issuer of the patient ID
     * @param accessionNumber the accession number
     */
    public StudyLocator(String serverURL, String username, String password,
                        String networkID, String worklistID,
                        String status, String worklistPort, int userGroupId, String patientID, String ptIdIssuer, String accessionNumber)
    {
        while ((serverURL != null) && serverURL.endsWith("/"))
            serverURL = serverURL.substring(0, serverURL.length() - 1);

        // The password is never written to the log.
        if (m_logger.isDebugEnabled())
        {
            m_logger.debug("serverURL:" + serverURL +
                " username:" + username + " password:XXXXX");
        }

        m_serverURL = serverURL;
        // Empty credentials are stored as null, so later checks see a single "absent" value.
        m_username = (username == null || username.length() == 0) ? null : username;
        m_password = (password == null || password.length() == 0) ? null : password;
        // Computed once here. Later calls to setProtocol do not change it.
        m_fileURL = StudyLocator.isFileURL(serverURL);

        // For worklist table.
        m_networkID = networkID;
        m_worklistID = worklistID;
        m_status = status;
        m_worklistPort = worklistPort;
        m_groupId = userGroupId;

        // Patient identification.
        m_patientID = patientID;
        m_ptIdIssuer = ptIdIssuer;

        // Accession number.
        m_accessionNumber = accessionNumber;
    }

    /**
     * True only for strings longer than five characters that start with "file:" in any letter
     * case, such as "FILE:/x". Exactly "file:" gives false. Null logs a warning and gives false.
     */
    public static boolean isFileURL(String serverURL)
    {
        boolean aFileURL = false;
        if (serverURL == null)
        {
            m_logger.warn("Invalid studyLocator (null serverURL)");
        }
        else if (serverURL.length() > 5)
        {
            String aStart = serverURL.substring(0, 5).toLowerCase();
            if ("file:".equals(aStart))
            {
                aFileURL = true;
            }
        }
        return aFileURL;
    }

    /**
     * The password appears only when showPassword is true. A missing password prints as "null".
     */
    public String toString(boolean showPassword)
    {
        return super.toString() +
            "[serverURL:" + m_serverURL +
            " is file: " + m_fileURL +
            " username:" + m_username +
            " password:" + (m_password == null ? "null" :
                (showPassword ? m_password : "<password not shown>")) +
            "]";
    }

    @Override
    public String toString()
    {
        return toString(false);
    }

}
