/*
 * Checks, off the Swing event thread, that every study in a group list can still be exported, and
 * reports the outcome through a Notifier. run walks each group's study list and stops at the first
 * study that validateStudy rejects; validationPassed is called only when all studies pass. For
 * each study, validateStudy first checks the availability status and the image and series counts.
 * For studies that are not local, it then asks the PDE service about pending or later patient
 * updates and asks QCRequestManager whether the study was deleted. Errors reach the Notifier
 * through handleError, and the result of handleWarning decides whether a warning still lets the
 * study pass.
 */
package com.torvodor.dicomdir;

import com.torvodor.viewer.remote.client.PDEServiceClient;
import com.torvodor.viewer.util.StudyLocator;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.pacs.qc.core.QCRequestManager;

import java.util.Date;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class DicomDirStudyValidator implements Runnable
{
    private final Notifier notifier;
    private static final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(DicomDirStudyValidator.class);
    private SelectableStudyGroupList studyGroupList;

    /**
     * Constructor.
     * 
     * creates an instance of a runnable which can be posted in a thread for validating the study
     * 
     * @param selectableStudyGroupList
     *            the selected study collection to validate
     * @param callback
     *            the callback to be used for validation events. If null, a default callback is used
     * @param logger
     *            log hanlder
     */
    public DicomDirStudyValidator(SelectableStudyGroupList selectableStudyGroupList, Notifier callback, Logger logger)
    {
        this.studyGroupList = selectableStudyGroupList;
        // The logger parameter shadows the static field here and is used only for this message.
        // With no callback, the default handleWarning returns false, so any warning fails
        // validation and nothing is reported to anyone.
        if (callback == null)
        {
            logger.info("DicomDirPrimaryStudyValidator : No notifier for primary study validation registered. Building a default validation handler");
            notifier = new DicomDirStudyValidator.Notifier()
            {
                public void validationPassed(DicomDirStudyValidator validator)
                {
                }

                public boolean handleWarning(DicomDirStudyValidator.Warnings warning)
                {
                    return false;
                }

                public void handleError(DicomDirStudyValidator.Errors error, SelectableStudy aStudy)
                {
                }

                public void validationFailed(DicomDirStudyValidator validator)
                {
                }
            };
        }
        else
        {
            notifier = callback;
        }
    }

    public void run()
    {
        // Only logs when run on the event thread; validation still goes ahead.
        if (SwingUtilities.isEventDispatchThread())
        {
            logger.error("DicomDirPrimaryStudyValidator : CALLED ON EVENT THREAD!! THIS CAN CAUSE A DEADLOCK",
                    new Exception("Stack Trace"));

        }

        for (SelectableStudyGroup aStudyGroup : studyGroupList.values())
        {
            // Every study in each list is validated, whether or not it is selected. validateStudy
            // has already called validationFailed before it returns false, so run just stops.
            for (SelectableStudy aStudy : aStudyGroup.getSelectableStudyList())
            {
                if (!validateStudy(aStudy, true))
                {
                    return;
                }
            }
        }

        notifier.validationPassed(this);
    }

    /**
     * Validates given study.
     * 
     * @param aStudy
     */
    private boolean validateStudy(SelectableStudy aStudy, boolean checkForViewableImagesSeries)
    {
        boolean isLocalStudy;

        try
        {
            Date modifiedDate = null;

            try
            {
                // A status of -2 or -4 fails at once as STUDY_INCONSISTENT_STATE.
                if ((aStudy.getDicomDirStudy().getAvailabilityStatus() == -2)
                        || (aStudy.getDicomDirStudy().getAvailabilityStatus() == -4))
                {
                    notifier.handleError(Errors.STUDY_INCONSISTENT_STATE, aStudy);
                    notifier.validationFailed(this);
                    return false;

                }

                // A study with no view images or no view series fails unless its status is -5. The
                // check depends on checkForViewableImagesSeries, which run always passes as true.
                if (checkForViewableImagesSeries
                        && ((aStudy.getDicomDirStudy().getStudyOrDerivedStudy().getNStudyViewImages() == 0)
                                || (aStudy.getDicomDirStudy().getStudyOrDerivedStudy().getNStudyViewSeries() == 0))
                        && (aStudy.getDicomDirStudy().getAvailabilityStatus() != -5))
                {
                    notifier.handleError(Errors.STUDY_HAS_NO_IMAGES, aStudy);
                    notifier.validationFailed(this);
                    return false;
                }
            }
            catch (Exception e)
            {
                // An exception while reading the status or the counts is treated as an
                // inconsistent state.
                notifier.handleError(Errors.STUDY_INCONSISTENT_STATE, aStudy);
                notifier.validationFailed(this);
                return false;
            }

            try
            {
                // A failure here leaves modifiedDate null, which skips the update-since-date check
                // below.
                modifiedDate = aStudy.getDicomDirStudy().getStudyOrDerivedStudy().getModifiedDate();
            }
            catch (Exception e)
            {
                // ignored
            }

            isLocalStudy = aStudy.getDicomDirStudy().isLocalStudy();

            // Local studies skip every server check and pass.
            if (!isLocalStudy)
            {
                // A false result here comes from handleWarning, so validationFailed is called
                // without any handleError.
                if (!hasPendingStudyPatientUpdateCommand(aStudy.getDicomDirStudy().getStudyLocator(), aStudy.getDicomDirStudy().getStudyInstanceUID()))
                {
                    notifier.validationFailed(this);
                    return false;
                }

                if (modifiedDate != null)
                {
                    if (!checkStudyPatientUpdates(aStudy.getDicomDirStudy().getStudyLocator(), modifiedDate, aStudy.getDicomDirStudy().getStudyInstanceUID()))
                    {
                        notifier.validationFailed(this);
                        return false;
                    }
                }

                // Studies from an extended node skip the QC deletion check.
                if (!aStudy.getDicomDirStudy().isFromExtendedNode())
                {
                    if (!checkStudyInQCDelete(aStudy))
                    {
                        notifier.validationFailed(this);
                        return false;
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Catches failures outside the inner handlers, such as reading the locator or UID, and
            // reports them as RETRIEVING_STUDY_INFO.
            logger.error("DicomDirPrimaryStudyValidator : Unable to check PDE log for a study/patient.");
            notifier.handleError(Errors.RETRIEVING_STUDY_INFO, aStudy);
            notifier.validationFailed(this);
            return false;
        }

        return true;
    }

    /**
     * Checks if given study has pending command in PDE log
     * 
     * @param theStudyLocator
     *            study locator
     * @param theStudyInstanceUid
     *            study uid
     * @return true if no command is pending; otherwise the result of the warning handler
     */
    private boolean hasPendingStudyPatientUpdateCommand(StudyLocator theStudyLocator, String theStudyInstanceUid)
    {
        // Returns true when the PDE service reports no pending command. Otherwise the Notifier's
        // handleWarning answer decides: CHECKING_PATIENT_STUDY_UPDATES when the service call
        // fails, PATIENT_UPDATED_AFTER_LOAD when a command is pending.
        try
        {
            // Check if patient has been updated after this study was saved.
            PDEServiceClient aPdeClient = WebServiceClientCache.getInstance().getPDEServiceClient(theStudyLocator.getServerURL());

            if (!aPdeClient.hasPendingStudyPatientUpdateCommand(theStudyInstanceUid))
            {
                return true;
            }
        }
        catch (Exception anEx)
        {
            logger.error("DicomDirPrimaryStudyValidator : Unable to check PDE log for a study/patient.");
            return notifier.handleWarning(Warnings.CHECKING_PATIENT_STUDY_UPDATES);
        }

        return notifier.handleWarning(Warnings.PATIENT_UPDATED_AFTER_LOAD);
    }

    /**
     * Checks if the given study was modified after given date-time
     * 
     * @param theStudyLocator
     *            study locator
     * @param theStudyModifiedDate
     *            date-time
     * @param theStudyInstanceUid
     *            study uid
     * 
     * @return true if study was not modified; otherwise the result of the warning handler
     */
    private boolean checkStudyPatientUpdates(StudyLocator theStudyLocator, Date theStudyModifiedDate, String theStudyInstanceUid)
    {
        // Same pattern as the pending-command check: true when the service reports no update after
        // the modified date; otherwise the answer to the warning decides.
        try
        {
            // Check if patient has been updated after this study was saved.
            PDEServiceClient aPdeClient = WebServiceClientCache.getInstance().getPDEServiceClient(theStudyLocator.getServerURL());

            if (!aPdeClient.isPatientStudyUpdatedAfterDateTime(theStudyModifiedDate, theStudyInstanceUid))
            {
                return true;
            }
        }
        catch (Exception anEx)
        {
            logger.error("DicomDirPrimaryStudyValidator : Unable to check PDE log for a study/patient.");
            return notifier.handleWarning(Warnings.CHECKING_PATIENT_STUDY_UPDATES);
        }

        return notifier.handleWarning(Warnings.PATIENT_UPDATED_AFTER_LOAD);
    }

    /**
     * Check if a study is deleted due to QC operation
     * 
     * @param selectedStudy
     *            study
     * @return true if study is not deleted due to QC operation, false if it is deleted or the check fails.
     * 
     */
    private boolean checkStudyInQCDelete(SelectableStudy selectedStudy)
    {
        // Unlike the PDE checks, there is no warning path here. A QC-deleted study and a failed
        // lookup both return false after handleError.
        try
        {
            if (!QCRequestManager.isStudyDeleted(selectedStudy.getDicomDirStudy().getStudyLocator().getServerURL(), selectedStudy.getDicomDirStudy()
                    .getStudyInstanceUID()))
            {
                return true;
            }
            else
            {
                logger.info("DicomDirPrimaryStudyValidator : Study with studyInstanceUID " + selectedStudy.getDicomDirStudy().getStudyInstanceUID()
                        + " is QC deleted.");
                notifier.handleError(Errors.QC_OPERTAION_IN_PROGRESS, selectedStudy);
                return false;
            }
        }
        catch (Exception anEx)
        {
            logger.error("DicomDirPrimaryStudyValidator : Unable to check QC status for Study.");
            notifier.handleError(Errors.CHECKING_QC_OPERATION, selectedStudy);
            return false;
        }
    }

    /**
     * Each run ends with either validationPassed or a single validationFailed at the first
     * rejected study. handleError may come before validationFailed, and a true answer from
     * handleWarning lets validation continue.
     */
    public static interface Notifier
    {
        public void validationPassed(DicomDirStudyValidator validator);

        public void validationFailed(DicomDirStudyValidator validator);

        public boolean handleWarning(Warnings warning);

        public void handleError(Errors error, SelectableStudy aStudy);
    }

    public static enum Errors
    {
        CHECKING_QC_OPERATION,
        RETRIEVING_STUDY_INFO,
        QC_OPERTAION_IN_PROGRESS,
        STUDY_HAS_NO_IMAGES,
        STUDY_INCONSISTENT_STATE
    }

    public static enum Warnings
    {
        PATIENT_UPDATED_AFTER_LOAD,
        CHECKING_PATIENT_STUDY_UPDATES,
        STUDY_IN_RESTORE
    }
}
