package com.zennerel.pacs.qc.editor.ui;

import com.torvodor.preferences.LastViewerSessionQCOperationStatusManager;
import com.torvodor.study.model.Study;
import com.torvodor.util.imagetransfer.ImageTransferManager;
import com.torvodor.util.imagetransfer.ImageTransferQueueStatus;
import com.torvodor.viewer.service.QCParams;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.util.StudyLocator;
import com.zennerel.pacs.qc.core.QCEventLogUtil;
import com.zennerel.pacs.qc.core.util.QCOperationConstants;
import com.zennerel.pacs.qc.core.util.QCOperationDetails;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/**
 * Singleton that tracks QC operations waiting on server import jobs. Each operation is polled on a
 * pool thread until all its jobs report a final status.
 */
public class QCOperationStatusMonitorManager {

	private static final QCOperationStatusMonitorManager qcOperationStatusMonitorManager = new QCOperationStatusMonitorManager();

	private static Logger itsLogger = Logger.getLogger(QCOperationStatusMonitorManager.class);

	private ExecutorService statusMonitorExecutors;

	/**
	 * Keyed by the requested timestamp formatted with dateTimeFormat, to the second. Insert and
	 * removal must use the same format or the entry is never removed.
	 */
	private static HashMap<String, QCOperationDetails> itsQCOperationWaitingMap = new HashMap<String, QCOperationDetails>();

	private static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("E yyyy.MM.dd 'at' hh:mm:ss a zzz");

	/**
	 * Increased by an operation's queued-to-server count when its monitor is submitted, and
	 * decreased by the same count when that monitor finishes, normally or on a failed poll.
	 */
	private static int pendingCount = 0;

	private static boolean cancelledCurrentQCOperation = false;

	private QCOperationStatusMonitorManager() {

	}

	public static QCOperationStatusMonitorManager getInstance() {
		return qcOperationStatusMonitorManager;
	}

	public synchronized void submitTask(QCOperationDetails qcOperationDetails) {
		itsQCOperationWaitingMap.put(dateTimeFormat.format(qcOperationDetails.getRequestedTimeStamp()),
				qcOperationDetails);
	}

	/**
	 * The pool is created lazily and created again after shutDownMonitoringThreads nulls it. At
	 * most 10 monitors run at once; further ones wait in the pool's queue.
	 */
	public void startMonitoring(QCEditorWindowPanel qcEditorWindowPanel, QCOperationDetails qcOperationDetails) {
		if (statusMonitorExecutors == null) {
			statusMonitorExecutors = Executors.newFixedThreadPool(10, new ThreadFactory() {

				public Thread newThread(Runnable theR) {
					return new Thread(theR, "QC Operation Status Monitor");
				}
			});
		}

		QCOperationStatusMonitor monitorJob = new QCOperationStatusMonitor(qcEditorWindowPanel, qcOperationDetails);
		try {
			this.statusMonitorExecutors.submit(monitorJob);
			// Only counted once submit has returned, so a rejected submission leaves the pending
			// count unchanged.
			pendingCount = pendingCount + qcOperationDetails.getQueuedToServerCount();
		}
		catch (Exception exp) {
			itsLogger.warn("Failed to submit the monitor job" + qcOperationDetails.toXML(), exp);
		}

	}

	/**
	 * Submitted to the pool as a Runnable. Each pass checks every remaining job, then sleeps 5
	 * seconds.
	 */
	private class QCOperationStatusMonitor extends Thread {

		private final QCEditorWindowPanel qcEditorWindowPanel;

		private QCOperationDetails qcOperationDetail;

		public QCOperationDetails getQCOperationDetail() {
			return qcOperationDetail;
		}

		public QCOperationStatusMonitor(QCEditorWindowPanel qcEditorWindowPanel, QCOperationDetails qcOperationDetails) {
			this.qcEditorWindowPanel = qcEditorWindowPanel;
			this.qcOperationDetail = qcOperationDetails;
		}

		@Override
		public void run() {
			String importQueueJobStatus;
			try {
				Study aStudy = qcOperationDetail.getStudy();

				StudyLocator studyLocator = qcEditorWindowPanel.getOwner().getStudyWindowManager().getStudyManager()
						.getStudyLocator(aStudy.getStudyInstanceUID());
				ImageTransferManager imageTransferManager = new ImageTransferManager(
						ViewerApplication.getServerRootURL(),
						studyLocator.getUsername(), studyLocator.getPassword());
				QCButtonPanel qcButtonPanel = qcEditorWindowPanel.getQCButtonPanel();
				Set<String> aJobSet = null;
				// Exits only when getJobs returns null or an empty set. Jobs without a final
				// status stay in the set and are checked again on the next pass.
				while (true) {
					aJobSet = qcOperationDetail.getJobs();
					if (aJobSet != null && aJobSet.size() > 0) {

						for (String jobID : aJobSet) {
							String sopUID = qcOperationDetail.getOperationInstanceID(jobID);

							ImageTransferQueueStatus queueEntryStatus = imageTransferManager.getQueueEntryStatus(jobID,
									aStudy.getStudyInstanceUID()

							);
							importQueueJobStatus = queueEntryStatus.getStatus();
							// Only an OK or ER status means the job has
							// finished; anything else is still pending.
							if (importQueueJobStatus.equalsIgnoreCase("OK")
									|| importQueueJobStatus.equalsIgnoreCase("ER")) {
								// Compared case-insensitively: OK maps to COMPLETED and ER maps to
								// FAILED.
								QCOperationConstants.QCOperationStatus status = importQueueJobStatus
										.equalsIgnoreCase("OK") ? QCOperationConstants.QCOperationStatus.COMPLETED
										: QCOperationConstants.QCOperationStatus.FAILED;
								qcOperationDetail.setStatus(sopUID, status);
								if (status == QCOperationConstants.QCOperationStatus.FAILED) {
									// A failed job logs a per-image failure event. The operation's
									// completion event is still logged after the loop.
									QCEventLogUtil.logMaskFailedEvent(QCParams.getInstance().getSessionId(), aStudy,
											qcOperationDetail.getOperationInstance(sopUID).toXML(),
											qcOperationDetail.getUserComments(), "Image");
								}
								
								// Only finished jobs are removed, which is what eventually lets
								// the loop end.
								qcOperationDetail.removeJob(jobID);
								qcButtonPanel.updateProgressBar(qcOperationDetail);
							}
						}

					}
					else {
						break;
					}
					// Sleep for 5 seconds!
					try {
						Thread.sleep(5000L);
					}
					catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						return;
					}
				}

				// Logged once every job has left the set, whether the jobs succeeded or failed.
				QCEventLogUtil.logMaskCompletedEvent(QCParams.getInstance().getSessionId(), aStudy, qcOperationDetail
						.toXML(), qcOperationDetail.getCompletedCount(), qcOperationDetail.getUserComments());
				// An operation already marked FAILED keeps that status and is never promoted to
				// COMPLETED.
				if (qcOperationDetail.getQcOperationStatus() != QCOperationConstants.QCOperationStatus.FAILED)
				{
					qcOperationDetail.setQCOperationStatus(QCOperationConstants.QCOperationStatus.COMPLETED);
				}
				qcButtonPanel.updateProgressBar(qcOperationDetail);
				synchronized (QCOperationStatusMonitorManager.this) {
					// Uses the same formatted key as submitTask.
					itsQCOperationWaitingMap.remove(dateTimeFormat.format(qcOperationDetail.getRequestedTimeStamp()));
				}
				qcEditorWindowPanel.finishedImporting(qcOperationDetail.getStudyInstaceUID());
				// The session is marked complete only when no operation is left waiting.
				if (isQCOperationsCompleted()) {
					LastViewerSessionQCOperationStatusManager.updateViewerSessionQCOperationStatus(true);
				}
				updatePendingCount(this);
	}
			catch (Exception theException) {
				itsLogger.error(theException.getMessage());
				theException.printStackTrace();
				// A failed poll (the server not reachable) ends the operation as FAILED: it is
				// logged as failed and leaves the waiting map and the pending count as at the end
				// above, and the editor shows the jobs that had finished. The session stays marked
				// unfinished, so the next start tells of it.
				qcOperationDetail.setQCOperationStatus(QCOperationConstants.QCOperationStatus.FAILED);
				QCEventLogUtil.logMaskFailedEvent(QCParams.getInstance().getSessionId(), qcOperationDetail.getStudy(),
						qcOperationDetail.toXML(), qcOperationDetail.getUserComments(), "Study");
				qcEditorWindowPanel.getQCButtonPanel().updateProgressBar(qcOperationDetail);
				synchronized (QCOperationStatusMonitorManager.this) {
					itsQCOperationWaitingMap.remove(dateTimeFormat.format(qcOperationDetail.getRequestedTimeStamp()));
				}
				qcEditorWindowPanel.finishedImporting(qcOperationDetail.getStudyInstaceUID());
				updatePendingCount(this);
			}

	}
	}

	private synchronized void updatePendingCount(QCOperationStatusMonitor qcOperationStatusMonitor) {
		pendingCount = pendingCount - qcOperationStatusMonitor.getQCOperationDetail().getQueuedToServerCount();
		if (itsLogger.isDebugEnabled()) {

			itsLogger.debug("QC Operation Pending count:" + pendingCount);
		}
	}

	public synchronized boolean isQCOperationsCompleted() {
		boolean anIsQCOperationCompleted = false;
		synchronized (itsQCOperationWaitingMap) {
			anIsQCOperationCompleted = itsQCOperationWaitingMap.isEmpty();
		}
		return anIsQCOperationCompleted;

	}

	/**
	 * This method will be used when the user tries to close the viewer
	 * container.
	 * 
	 * @return the number of instances still pending across all waiting QC
	 *         operations.
	 */
	public synchronized int getPendingInstances() {
		int pendingInstanceCount = 0;
		QCOperationDetails aQCOperationDetails;
		for (Iterator<QCOperationDetails> iterator = itsQCOperationWaitingMap.values().iterator(); iterator.hasNext();) {
			aQCOperationDetails = iterator.next();
			pendingInstanceCount += aQCOperationDetails.getPendingCount();

		}
		return pendingInstanceCount;
	}

	/**
	 * Stops all monitoring threads, logs a failed event for every QC operation
	 * that is still requested or in progress, and clears the waiting
	 * operations.
	 */
	public synchronized void shutDownMonitoringThreads() {
		// shutdown all the threads! which was used to run by current
		// study
		if (statusMonitorExecutors != null) {
			// shutdownNow interrupts running workers and returns the monitors that never started.
			List<Runnable> runnables = statusMonitorExecutors.shutdownNow();
			for (Runnable aRunnable : runnables) {
				if (aRunnable instanceof QCOperationStatusMonitor) {
					QCOperationStatusMonitor aQCOperationStatusMonitor = (QCOperationStatusMonitor) aRunnable;
					aQCOperationStatusMonitor.interrupt();
				}
			}
			statusMonitorExecutors = null;
		}

		QCOperationDetails aQCOperationDetails;
		for (Iterator<QCOperationDetails> iterator = itsQCOperationWaitingMap.values().iterator(); iterator.hasNext();) {
			aQCOperationDetails = iterator.next();
			// Only operations still REQUESTED or IN_PROGRESS are logged as failed, at study scope.
			// COMPLETED and FAILED ones are skipped.
			if (aQCOperationDetails.getQcOperationStatus().equals(
					QCOperationConstants.QCOperationStatus.IN_PROGRESS)
					|| aQCOperationDetails.getQcOperationStatus().equals(
							QCOperationConstants.QCOperationStatus.REQUESTED)) {
				QCEventLogUtil.logMaskFailedEvent(QCParams.getInstance().getSessionId(), aQCOperationDetails
						.getStudy(), aQCOperationDetails.toXML(), aQCOperationDetails.getUserComments(), "Study");
			}

		}
		// After this, isQCOperationsCompleted returns true and getPendingInstances returns 0.
		itsQCOperationWaitingMap.clear();

	}

	/**
	 * Returns false when there is no pool, including after shutDownMonitoringThreads has nulled
	 * it.
	 */
	public boolean isMonitorExecutorsShutDowned() {
		boolean isShutDown = false;
		if (statusMonitorExecutors != null) {
			isShutDown = statusMonitorExecutors.isShutdown();
		}
		return isShutDown;
	}

	/**
	 * This method can be used to close the viewer application. It checks if all
	 * QC operations are over or not. If the operations are in progress, it will
	 * prompt to user.
	 * 
	 * @return whether the viewer application can be closed or not.
	 */
	public boolean canCloseViewerContainer() {
		String warnMsg="All the QC operations are completed for this session.";
		if (!qcOperationStatusMonitorManager.isQCOperationsCompleted()) {
			int pendingInstances = qcOperationStatusMonitorManager.getPendingInstances();
			// If operations are waiting but none has pending instances, the viewer closes without
			// a prompt.
			if (pendingInstances != 0) {
				  warnMsg = String
						.format("QC operations are in progress for %s images . Are you sure, you want to close the viewer without saving these changes?",
								pendingInstances);
				// 1 is JOptionPane.NO_OPTION. Closing the prompt returns CLOSED_OPTION, so the
				// viewer still closes.
				if (1 == JOptionPane.showConfirmDialog(null, warnMsg, "QC Operation Message", JOptionPane.YES_NO_OPTION)) {
					itsLogger.info("User canceled the Application Close due to QC Operation in progress");
					return false;
				}

				// The user chose to close with work pending: the operation is flagged cancelled
				// and the session status is recorded as done.
				setCancelledCurrentQCOperation(true);

				LastViewerSessionQCOperationStatusManager.updateViewerSessionQCOperationStatus(true);
				itsLogger.info("User aborted the pending QC operation before completing!");
			}
		}
		itsLogger.info(warnMsg);
		return true;
	}

	/**
	 * @return whether the user cancelled the pending QC operation
	 */
	public boolean isCancelledCurrentQCOperation() {
		return cancelledCurrentQCOperation;
	}

	/**
	 * @param aCancelledCurrentQCOperation
	 *            the cancelledCurrentQCOperation to set
	 */
	public void setCancelledCurrentQCOperation(boolean aCancelledCurrentQCOperation) {
		cancelledCurrentQCOperation = aCancelledCurrentQCOperation;
	}

}
