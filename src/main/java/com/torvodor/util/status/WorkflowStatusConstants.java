/*
 * Holds fixed workflow status codes, dimension IDs, command and URL parameter names, and three
 * dimension IDs that are fetched once from a remote workflow status service. Each of the three
 * getters checks a static cache for -1. On a miss it gets a WorkflowStatusServiceClient from
 * WebServiceClientCache, looks up one status code, and stores that status's dimension ID. Any
 * failure is logged and -1 is returned, so the next call tries again. Once a cache is set, its
 * value is returned for every later call, whatever URL is passed. The two built-in sets are
 * shared, mutable HashSets that are returned as is.
 */
package com.torvodor.util.status;

import com.torvodor.viewer.remote.client.WorkflowStatusD;
import com.torvodor.viewer.remote.client.WorkflowStatusServiceClient;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.util.WebServiceClientCache;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * WorkflowStatusConstants contains WorkflowStatuses and related constants.
 */
public final class WorkflowStatusConstants {
    /**
     * Used only to warn when a remote dimension lookup fails.
     */
    private static Logger itsLogger = Logger.getLogger(WorkflowStatusConstants.class);

    /**
     * Dimension IDs defined in order.
     */
    public static final int DIM_DIAGNOSTIC    = 0;
    public static final int DIM_COMMUNICATION = 1;
    public static final int DIM_CONNECTION    = 2;
    public static final int DIM_RESERVATION   = 3;
    public static final int DIM_IMAGE_TRANSFER = 4;
    public static final int DIM_STUDY_LOCKING = 5;
    /**
     * The numbering skips 7 and 8.
     */
    public static final int DIM_ER            = 6;   //ER WorkflowStatus Dimension ID
    /**
     * This is a fixed value, separate from the one getAssignmentDimensionID fetches from the
     * server, so callers choose which source they rely on.
     */
    public static final int DIM_ASSIGNEMENT   = 9;   //Assignment WorkflowStatus Dimension ID

    public static final String DIM_ER_NAME = "ER";
    public static final String DIMENSION_STATUS_DELIMITER = "_";

    /* cached Assignment dimension id, fetched from the server */
    private static int itsAssignmentDimensionID = -1;

    /* cached Automatic Assignment with complete status dimension id, fetched from the server */
    private static int itsAutomaticAssignmentDimensionID = -1;

    /* cached QC dimension id, fetched from the server */
    private static int itsQCDimensionID = -1;

    /**
     * Dimension IDs used by Torvodor Rad Stream.
     */
    public static final Set<Integer> _torvodorRadStreamDimensions = new HashSet<Integer>(
            Arrays.asList(new Integer[]{
                    DIM_COMMUNICATION,
                    DIM_CONNECTION
            }));

    /* Torvodor Rad Stream Status IDs defined in order. */
    public static final String ORDERED           = "OR";
    public static final String SCHEDULED         = "SC";
    public static final String UNVERIFIED        = "UV";
    public static final String UNREAD            = "UR";
    public static final String DICTATED          = "DI";   /* Draft Report */
    public static final String PRELIMINARY       = "PR";
    public static final String FINAL             = "FI";   /* Final Report */
    public static final String CONVEY_RESULT     = "CC";
    public static final String CONVEYED          = "CV";
    public static final String TALK_TO_MD        = "CT";
    public static final String MD_CONNECTED      = "CN";
    public static final String RESERVED          = "RR";
    /**
     * Not in _torvodorBuiltInStatuses; it is the code getAssignmentDimensionID looks up to learn
     * the assignment dimension.
     */
    public static final String ASSIGNED          = "AS";
    public static final String ER_READ           = "EE";
    public static final String ER_RAD_AGREE      = "EA";
    public static final String ER_RAD_DISAGREE   = "ED";
    /**
     * Unlike ER_READ, ER_RAD_AGREE and ER_RAD_DISAGREE, this code is not in
     * _torvodorBuiltInStatuses.
     */
    public static final String ER_ACKNOWLEDGE    = "EC";
    /**
     * This code equals DIM_ER_NAME. It is not in _torvodorBuiltInStatuses.
     */
    public static final String ED_RESOLVED       = "ER";   /* Emergency Discrepancy Resolved */
    /**
     * Three-letter code, not in _torvodorBuiltInStatuses; getQCDimensionID looks it up to learn
     * the QC dimension.
     */
    public static final String QC_EXCEPTION      = "MQE"; /* Marked QC exception */
    public static final String QC_EXCEPTION_PENDING = "MQP"; /* PendingMarked QC exception */

    public static final String IMAGE_TRANSFERRING = "IT";
    public static final String LOCKED        = "LO";
    public static final String UNLOCKED      = "UL";

    /**
     * The only automatic-assignment code in _torvodorBuiltInStatuses, and the code
     * getAutomaticAssignmentTypeDimensionID looks up.
     */
    public static final String AUTO_ASSIGNMENT_COMPLETED = "MAC";
    public static final String AUTO_ASSIGNMENT_ASSIGNED = "MAA"; // Automatic assigned
    public static final String AUTO_ASSIGNMENT_RETRY = "MAR";
    public static final String AUTO_ASSIGNMENT_RETRY_FAILED = "MARF";

    public static final String ASSIGNMENT_NOTES_AUTO = "AUTOMATIC.ASSIGNMENT";
    public static final String AUTO_ASSIGNED_COMPLETED_PARAM = "AUTOMATIC.ASSIGNMENT.COMPLETED";

    /**
     * Returns the shared set itself, not a copy, so a change made through it is seen by every
     * caller.
     */
    public static Set<Integer> torvodorRadStreamDimensions() {
        return _torvodorRadStreamDimensions;
    }

    // Get assignment dimension ID from server
    public static int getAssignmentDimensionID(String theServerRootURL) {
        // -1 means not fetched yet or the last attempt failed. After a successful fetch the remote
        // call is skipped, even if a different root URL is passed later.
        if (itsAssignmentDimensionID == -1) {
            try {
                WorkflowStatusServiceClient aWorkflowStatusServiceClient =
                        WebServiceClientCache.getInstance().getWorkflowStatusServiceClient(theServerRootURL);
                // An exception from the client cache, the service call, or a null status or
                // dimension ID is caught below. In each case the cache stays -1.
                WorkflowStatusD aWorkflowStatus = aWorkflowStatusServiceClient.getWorkflowStatus(WorkflowStatusConstants.ASSIGNED);
                // The ID passes through shortValue before it widens to int, so only values that
                // fit in 16 bits come back unchanged.
                itsAssignmentDimensionID = aWorkflowStatus.getDimId().shortValue();
            } catch (Exception anException) {
                // Logs and falls through, so the caller receives -1 and has to handle a missing
                // dimension ID.
                itsLogger.warn("Unable to get the Dimension ID for Assignment Workflow Status using the URL : " + theServerRootURL,
                        anException);
            }
        }
        return itsAssignmentDimensionID;
    }

    // Get automatic assignment completed dimension ID from server
    public static int getAutomaticAssignmentTypeDimensionID() {
        // Same cache-on-success pattern as getAssignmentDimensionID, but the root URL comes from
        // ViewerApplication.getServerRootURL() instead of a parameter.
        if (itsAutomaticAssignmentDimensionID == -1) {
            try {
                WorkflowStatusServiceClient aWorkflowStatusServiceClient =
                        WebServiceClientCache.getInstance().getWorkflowStatusServiceClient(ViewerApplication.getServerRootURL());
                WorkflowStatusD aWorkflowStatus = aWorkflowStatusServiceClient.getWorkflowStatus(WorkflowStatusConstants.AUTO_ASSIGNMENT_COMPLETED);
                itsAutomaticAssignmentDimensionID = aWorkflowStatus.getDimId().shortValue();
            } catch (Exception anException) {
                // The root URL is read again here for the message, so it is the value current at
                // the time of failure.
                itsLogger.warn("Unable to get the Dimension ID for Assignment Complete Workflow Status using the URL : " + ViewerApplication.getServerRootURL(),
                        anException);
            }
        }
        return itsAutomaticAssignmentDimensionID;
    }

    // Get QC dimension ID from server
    public static int getQCDimensionID(String theServerRootURL) {
        // Same pattern keyed on QC_EXCEPTION. The first successful URL decides the cached value
        // for all later callers.
        if (itsQCDimensionID == -1) {
            try {
                WorkflowStatusServiceClient aWorkflowStatusServiceClient =
                        WebServiceClientCache.getInstance().getWorkflowStatusServiceClient(theServerRootURL);
                WorkflowStatusD aWorkflowStatus = aWorkflowStatusServiceClient.getWorkflowStatus(WorkflowStatusConstants.QC_EXCEPTION);
                itsQCDimensionID = aWorkflowStatus.getDimId().shortValue();
            } catch (Exception anException) {
                itsLogger.warn("Unable to get the Dimension ID for QC Workflow Status using the URL : " + theServerRootURL,
                        anException);
            }
        }
        return itsQCDimensionID;
    }
    // Special Rad Stream WorkflowStatus parameter values
    public static enum SpecialWorkflowStatusParameters {ME, NONE, ANYONE}

    /* Torvodor Rad Stream statuses built into the client */
    public static final Set<String> _torvodorBuiltInStatuses = new HashSet<String>(
            Arrays.asList(new String[]{
                    ORDERED,
                    SCHEDULED,
                    UNVERIFIED,
                    UNREAD,
                    DICTATED,
                    PRELIMINARY,
                    FINAL,
                    CONVEY_RESULT,
                    CONVEYED,
                    TALK_TO_MD,
                    MD_CONNECTED,
                    RESERVED,
                    ER_READ,
                    ER_RAD_AGREE,
                    ER_RAD_DISAGREE,
                    IMAGE_TRANSFERRING,
                    LOCKED,
                    UNLOCKED,
                    AUTO_ASSIGNMENT_COMPLETED
            }));
    //SRW Defined constants
    public static final int UNSET = 0;
    public static final int SET = 1;

    /**
     * Returns the shared mutable set, not a copy. Testing membership, for example with ASSIGNED or
     * QC_EXCEPTION, gives false.
     */
    public static Set<String> torvodorBuiltInStatuses() {
        return _torvodorBuiltInStatuses;
    }

    public static final String COMMAND_SET_STATUS = "SetStatus";

    public static final String COMMAND_STRING_SET_STATUS = "SET_STATUS";

    public static final String COMMAND_STRING_UNSET_STATUS = "UNSET_STATUS";

    // SRW Parameters
    public static final String COMMAND_PARAMETER_MRN = "MRN";
    public static final String COMMAND_PARAMETER_ACCESSION_NUMBER = "AccessionNumber";
    public static final String COMMAND_PARAMETER_SU_ID = "suid";
    public static final String COMMAND_PARAMETER_DIM_ID = "dimID";
    public static final String COMMAND_PARAMETER_STATUS_ID = "statusID";
    public static final String COMMAND_PARAMETER_STATUS_PARAMETER = "statusParameter";
    public static final String COMMAND_OBJECT_REFERENCE = "WORKFLOWSTATUS$";

    // URL parameters
    public static final String URL_PARM_PATIENT_ID = "patientID";
    public static final String URL_PARM_ACCESSION_NUMBER = "accessionNumber";
    public static final String URL_PARM_STUDY_INSTANCE_UID = "studyInstanceUID"; //SRW
    public static final String URL_PARM_WORKLIST_ID = "worklistID";
    public static final String URL_PARM_PATIENT_NAME = "patientName";
    public static final String URL_PARM_PATIENT_DOB = "patientDob";
    public static final String URL_PARM_PATIENT_SEX = "patientSex";
    public static final String URL_PARM_EXAM_DESC = "examDescription";

    public static final String URL_PARM_ACC_TYPE = "accType";
    /**
     * Value of the accType URL parameter when the accession number belongs to an order.
     */
    public static final String URL_PARM_VALUE_ACC_TYPE_ORDER = "A";
    /**
     * Value of the accType URL parameter when the accession number belongs to a study.
     */
    public static final String URL_PARM_VALUE_ACC_TYPE_STUDY = "S";

    public static final String ACUITY_RTWL_COLUMN_HEADER = "Acuity";
}
