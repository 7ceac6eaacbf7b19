/*
 * Warns about a QC failure recorded by a previous viewer session and saves the QC status to the
 * user's local preference file. When the stored status is "false", warnOnQCOperationFail shows an
 * error dialog, logs the message and stores "true", so the warning appears once.
 */
package com.torvodor.preferences;

import com.torvodor.util.StringUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/**
 * This class is used to check the status of any last viewer session qc operation that has failed.  
 * 
 * In such cases, the user needs to be intimated about the pending operation and required to read the logs for more information
 */
public class LastViewerSessionQCOperationStatusManager
{
    private static final String QC_OPERATION_MESSAGE_TITLE = "QC Operation Message";
    private static final String QC_OPERATION_FAIL_IN_LAST_VIEWER_SESSION_MESSAGE = "Some QC operations were not performed completely during the last viewer session.\nPlease refer Audit logs for more details";
    public static final String QC_OPERATION_STATUS_PROPERTY = "IsQCOpertionCompletedSuccessfullyInLastViewerSession";
    private static final Logger itsLogger = Logger.getLogger(LastViewerSessionQCOperationStatusManager.class);

    public LastViewerSessionQCOperationStatusManager()
    {
    }

    public void warnOnQCOperationFail(Properties userLoaclProperties)
    {
        String propertyValue = userLoaclProperties.getProperty(QC_OPERATION_STATUS_PROPERTY);

        // Only "false", ignoring case, triggers the warning. A missing or empty value, or any
        // other value such as "true", does nothing.
        if(!StringUtils.isNullOrEmpty(propertyValue) && (propertyValue.equalsIgnoreCase("FALSE")))
        {
            JOptionPane.showMessageDialog(null, QC_OPERATION_FAIL_IN_LAST_VIEWER_SESSION_MESSAGE, QC_OPERATION_MESSAGE_TITLE, JOptionPane.ERROR_MESSAGE);
            itsLogger.error(String.format("%s: %s", QC_OPERATION_MESSAGE_TITLE,QC_OPERATION_FAIL_IN_LAST_VIEWER_SESSION_MESSAGE));
            updateViewerSessionQCOperationStatus(true);
        }
    }

 public static void updateViewerSessionQCOperationStatus(boolean value)
 {
    PreferenceManager preferanceManager = PreferenceManager.getInstance();
    Properties prefProperties = preferanceManager.getPropertiesObject();
    // String.valueOf turns the flag into "true" or "false", the form that the check in
    // warnOnQCOperationFail compares against.
    prefProperties.put(QC_OPERATION_STATUS_PROPERTY,String.valueOf(value));

    try
    {
        // The entire properties set is rewritten, not just this key. An I/O failure is only
        // logged, so the in-memory value stays changed while the file keeps the old one.
        FileOutputStream out = new FileOutputStream(preferanceManager.getLocalPrefFile());
        prefProperties.store(out, null);
        out.close();
    }
    catch (IOException e)
    {
        itsLogger.error("Exception occured while saving user's local preferences", e);
    }
 }
}
