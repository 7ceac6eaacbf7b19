package com.torvodor.viewer.app;

import com.torvodor.models.ExamKey;
import com.torvodor.viewer.remote.client.LockStatus;
import com.torvodor.viewer.remote.client.StudyLockStatus;
import com.torvodor.viewer.remote.client.WorkflowStatusServiceClient;
import com.torvodor.viewer.synth.ui.model.UIWorkflowStatusUpdateBean;
import com.torvodor.viewer.util.StudyLocator;
import com.torvodor.viewer.util.StudyUtils;
import com.torvodor.viewer.util.WebServiceClientCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Tool for performing the following actions:
 * 
 * <ul>
 * <li>Lock exam(s).</li>
 * <li>Unlock exam(s).</li>
 * </ul>
 * 
 */
public class ExamLockManager {

	/**
	 * Base functionality for tasks to be performed asynchronously in exam
	 * locking/unlocking workflow.
	 * 
	 */
	private abstract class Task implements Runnable {

		/**
		 * Constructs an instance of the class.
		 */
		public Task() {
			// Do nothing.
		}

		/**
		 * Notifies listeners of a change in an exam's lock status.
		 * 
		 * @param theExamKey A key for the exam whose lock status has changed.
		 * 
		 * @param theNotify If <code>true</code> the notification is queued on
		 * the event dispatch thread, else it is skipped.
		 * 
		 */
		protected void notifyUpdatedLockStatus(final ExamKey theExamKey, final boolean theNotify) {
			itsLogger.debug("notifyUpdatedLockStatus(): Entered.");
			// Only study-type keys produce a notification; any other key returns with no effect.
			if (theExamKey.isStudyType()) {
				// The bean is fetched even when theNotify is false, so StopTask still makes this
				// owner call. The bean and UID are captured here, on the calling thread, for the
				// queued runnable.
				final UIWorkflowStatusUpdateBean aBean = itsOwner.getStatusUpdateBean(theExamKey, true);
				final String aStudyInstanceUid = theExamKey.getStudyInstanceUID();
				// Notify listeners of study lock status change.
				if (theNotify) {
					itsLogger.debug("notifyUpdatedLockStatus(): Queueing notification.");
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							itsLogger.debug("notifyUpdatedLockStatus(): Performing notification.");
							StudyManager.notifyWorklistStatusChangedListeners(aStudyInstanceUid, -1, aBean);
							itsLogger.debug("notifyUpdatedLockStatus(): Notification complete.");
						}
					});
				}
			}
			itsLogger.debug("notifyUpdatedLockStatus(): Returning.");
		}
	}

	/**
	 * Performs the following locking/unlocking tasks:
	 * 
	 * <ul>
	 * <li>Locks prior studies.</li>
	 * </ul>
	 * 
	 */
	private class StartTask extends Task {

		/**
		 * A key for the primary study.
		 */
		private ExamKey itsPrimaryExamKey;

		/**
		 * Keys for prior studies.
		 */
		private List<ExamKey> itsPriorExamKeyList;

		/**
		 * A flag reflecting whether to permit exams locked at the time this
		 * task is being executed.
		 */
		private boolean itsPermitExistingLocks;

		/**
		 * Constructs an instance of the class with data to lock.
		 * 
		 * @param theExamKeys A complete list of exam keys for the locking
		 * sequence.
		 * 
		 * @param thePermitExistingLocks A flag reflecting whether to permit
		 * exams already locked at the time this task is being executed.
		 * 
		 */
		public StartTask(final List<ExamKey> theExamKeys, final boolean thePermitExistingLocks) {
			super();

			itsPermitExistingLocks = thePermitExistingLocks;

			// Copied so that removing the primary leaves the caller's list unchanged. The first
			// key is the primary and the rest are priors; an empty list throws
			// IndexOutOfBoundsException here.
			itsPriorExamKeyList = new ArrayList<>(theExamKeys);
			itsPrimaryExamKey = itsPriorExamKeyList.remove(0);
		}

		/**
		 * @see java.lang.Runnable#run()
		 */
		public void run() {
			itsLogger.debug("StartTask.run(): Entered.");

			// Lock prior studies.
			itsLogger.info("StartTask.run(): Locking " + String.valueOf(itsPriorExamKeyList.size()) + " prior exams.");
			if (!itsPriorExamKeyList.isEmpty()) {
				try {
					// All priors are locked with the client and user name that belong to the
					// primary's server.
					final List<StudyLockStatus> lockExamsStatus = getWorkflowStatusClient(itsPrimaryExamKey)
							.lockExamsStatus(itsPriorExamKeyList,
							getUserName(itsPrimaryExamKey),
							StudyUtils.getHostName());
					itsLogger.info("StartTask.run(): Prior exams lock complete.");

					final int nPriorStudies = itsPriorExamKeyList.size();
					// Statuses are matched to keys by position, so this needs one status per key
					// in request order. With a null or mismatched reply, no prior is removed from
					// the locked list.
					if ((lockExamsStatus != null) && (lockExamsStatus.size() == nPriorStudies)) {
						List<ExamKey> failedExamKeys = new ArrayList<>();
						for (int index = 0; index < nPriorStudies; index++) {
							final LockStatus status = lockExamsStatus.get(index).getLockStatus();
							// A prior fails on LOCK_FAIL, or on LOCK_EXIST when existing locks are
							// not permitted. For example, with permit false, statuses
							// [LOCK_SUCCESS, LOCK_EXIST] drop only the second key.
							if (LockStatus.LOCK_FAIL.equals(status) ||
									(LockStatus.LOCK_EXIST.equals(status) && !itsPermitExistingLocks)) {
								failedExamKeys.add(itsPriorExamKeyList.get(index));
							}
						}

						synchronized (itsLockedExamListLock) {
							// The list is null once the sequence has been ended, so there is
							// nothing to remove from.
							if (itsLockedExamList != null) {
								itsLockedExamList.removeAll(failedExamKeys);
							}
						}
					}
				} catch (Exception e) {
					itsLogger.warn("StartTask.run(): Encountered an exception while locking prior exams.", e);
				}
			} else {
				itsLogger.info("StartTask.run(): No prior exam to lock.");
			}

			itsLogger.debug("StartTask.run(): Notifying of primary exam lock status change.");
			// The primary's notification is sent even when locking priors failed or threw.
			notifyUpdatedLockStatus(itsPrimaryExamKey, true);
			itsLogger.debug("StartTask.run(): Complete.");
		}
	}

	/**
	 * Performs the following locking/unlocking task:
	 * 
	 * <ul>
	 * <li>Notifies listeners of an exam's lock status change.</li>
	 * </ul>
	 * 
	 */
	private class NotifyLockTask extends Task {

		/**
		 * Key for the locked exam.
		 */
		private ExamKey itsExamKey;

		/**
		 * Constructs an instance of the class with data to lock.
		 * 
		 * @param theExamKey A key for the locked exam.
		 * 
		 */
		public NotifyLockTask(final ExamKey theExamKey) {
			super();

			itsExamKey = theExamKey;
		}

		/**
		 * @see java.lang.Runnable#run()
		 */
		public void run() {
			itsLogger.debug("LockTask.run(): Entered.");

			itsLogger.debug("LockTask.run(): Notifying of additional prior exam lock status change.");
			// The lock was already taken synchronously in lock(ExamKey, boolean); this task only
			// moves the notification off the caller's thread.
			notifyUpdatedLockStatus(itsExamKey, true);
			itsLogger.debug("LockTask.run(): Complete.");
		}
	}

	/**
	 * Performs the following locking task:
	 * 
	 * <ul>
	 * <li>Locks additional prior studies.</li>
	 * </ul>
	 * 
	 */
	private class LockAdditionalPriorsTask extends Task {

		/**
		 * List of additional studies to lock.
		 */
		private List<ExamKey> itsPriorExamList;

		/**
		 * Constructs an instance of the class with data to lock.
		 * 
		 * @param theExamKeys Keys for additional exams to lock.
		 * 
		 */
		public LockAdditionalPriorsTask(final List<ExamKey> theExamKeys) {
			super();

			// Copied because run() removes already locked keys from it.
			itsPriorExamList = new ArrayList<>(theExamKeys);
		}

		/**
		 * @see java.lang.Runnable#run()
		 */
		public void run() {
			itsLogger.debug("LockAdditionalPriorsTask.run(): Entered.");

			// Verify that the primary exam is locked and if so that the prior
			// exam(s) is/are currently not locked.
			synchronized (itsLockedExamListLock) {
				// The primary exam lock may not have been initiated or
				// completed yet so wait on a signal that indicates that it has
				// been initiated or completed.
				if (itsLockedExamList == null) {
					try {
						// This is a bounded 60 second wait; lock() and unlock() call notifyAll on
						// this object. wait releases the monitor, so lock() can start the sequence
						// meanwhile. Interrupts are swallowed.
						itsLockedExamListLock.wait(60 * 1000);
					} catch (Exception e) {
						// Ignore exception.
					}
				}
				// The list is still null after a timeout or a failed primary lock, so there is no
				// sequence to add priors to.
				if (itsLockedExamList == null) {
					itsLogger.warn("LockAdditionalPriorsTask.run(): return due to primary exam is not locked.");
					return;
				}

				// We have a primary exam. Proceed with de-duping the prior exam
				// list.
				itsPriorExamList.removeIf(e -> itsLockedExamList.contains(e));
			}

			// Have the states changed such that the prior exam(s) are
			// already locked at this point -- return.
			if (itsPriorExamList.isEmpty()) {
				itsLogger.debug("LockAdditionalPriorsTask.run(): return due to itsPriorExamList is empty after removing already locked exams.");
				return;
			}

			// Attempt to lock the exam(s).
			final List<ExamKey> successExams = new ArrayList<>();
			try {
				// All remaining priors are locked with the client and user name of the first
				// prior's server.
				final List<StudyLockStatus> lockExamsStatus = getWorkflowStatusClient(itsPriorExamList.get(0))
						.lockExamsStatus(itsPriorExamList,
						getUserName(itsPriorExamList.get(0)),
						StudyUtils.getHostName());
				
				itsLogger.info("StartTask.run(): Prior studies lock complete.");
				final int nPriorStudies = itsPriorExamList.size();
				if ((lockExamsStatus != null) && (lockExamsStatus.size() == nPriorStudies)) {
					for (int index = 0; index < nPriorStudies; index++) {
						final LockStatus status = lockExamsStatus.get(index).getLockStatus();
						// Unlike StartTask, only LOCK_SUCCESS counts here; LOCK_EXIST keys are
						// neither added to the list nor reported.
						if (LockStatus.LOCK_SUCCESS.equals(status)) {
							successExams.add(itsPriorExamList.get(index));
						}
					}

					// Add locked prior exam(s).
					if (!successExams.isEmpty()) {
						synchronized (itsLockedExamListLock) {
							// The list is checked again because the monitor was not held during
							// the service call, and unlock() may have ended the sequence.
							if (itsLockedExamList != null) {
								itsLockedExamList.addAll(successExams);
							}
						}
					}
				}
			} catch (Exception e) {
				itsLogger.warn("LockAdditionalPriorsTask.run(): Encountered an exception while locking prior exams.", e);
			}

			// Listeners are called on this worker thread, not the event dispatch thread, and only
			// for study-type keys.
			for (ExamKey examKey : successExams) {
				if (examKey.isStudyType()) {
					StudyManager.notifyStudyLockedListeners(examKey.getStudyInstanceUID());
				}
			}

			itsLogger.debug("LockAdditionalPriorsTask.run(): Complete.");
		}
	}

	/**
	 * Performs the following locking/unlocking task:
	 * 
	 * <ul>
	 * <li>Unlocks an exam.</li>
	 * </ul>
	 * 
	 */
	private class UnlockTask extends Task {

		/**
		 * Key for the locked exam.
		 */
		private ExamKey itsExamKey;

		/**
		 * Constructs an instance of the class with data to lock.
		 * 
		 * @param theExamKey A key for the locked exam.
		 * 
		 */
		public UnlockTask(final ExamKey theExamKey) {
			super();

			itsExamKey = theExamKey;
		}

		/**
		 * @see java.lang.Runnable#run()
		 */
		public void run() {
			itsLogger.debug("UnlockTask.run(): Entered.");

			try {
				getWorkflowStatusClient(itsExamKey).unlockExamStatus(itsExamKey, getUserName(itsExamKey));
				itsLogger.info("UnlockTask.run(): Prior exam unlock complete.");
			} catch (Exception e) {
				itsLogger.warn("UnlockTask.run(): Encountered an exception while unlocking prior exam.", e);
			}

			itsLogger.debug("UnlockTask.run(): Notifying of additional prior exam unlock status change.");
			// The notification is sent whether or not the unlock call succeeded.
			notifyUpdatedLockStatus(itsExamKey, true);
			itsLogger.debug("UnlockTask.run(): Complete.");
		}
	}

	/**
	 * Performs the following locking/unlocking tasks:
	 * 
	 * <ul>
	 * <li>Unlocks study(ies).</li>
	 * </ul>
	 * 
	 */
	private class StopTask extends Task {

		/**
		 * Keys for study(ies).
		 */
		private List<ExamKey> itsExamKeys;

		/**
		 * Constructs an instance of the class with data to lock.
		 * 
		 * @param theExamKeys Keys for study(ies) to unlock.
		 * 
		 */
		public StopTask(final List<ExamKey> theExamKeys) {
			super();

			itsExamKeys = new ArrayList<>(theExamKeys);
		}

		/**
		 * @see java.lang.Runnable#run()
		 */
		public void run() {
			itsLogger.debug("StopTask.run(): Entered.");

			// Unlock primary and prior studies.
			itsLogger.info("StopTask.run(): Unlocking " + String.valueOf(itsExamKeys.size()) + " primary and prior exams.");
			try {
				// One call unlocks every key, using the first key's server and user name.
				getWorkflowStatusClient(itsExamKeys.get(0)).unlockExamsStatus(itsExamKeys, getUserName(itsExamKeys.get(0)));
				itsLogger.info("StopTask.run(): Prior exams unlock complete.");
			} catch (Exception e) {
				itsLogger.warn("StopTask.run(): Encountered an exception while unlocking prior exams.", e);
			}

			// The listener notification is skipped here; the user interface
			// (UI) is cleared below instead.
			itsLogger.debug("StopTask.run(): Notifying of primary exam unlock status change.");
			notifyUpdatedLockStatus(itsExamKeys.get(0), false);

			// Ensure that the user interface (UI) is cleared.
			itsOwner.clearExamStatus();

			itsLogger.debug("StopTask.run(): Complete.");
		}
	}

	/**
	 * Utility for logging information, warnings and errors.
	 */
	private static final Logger itsLogger = Logger.getLogger(ExamLockManager.class);

	/**
	 * Reference to the study lock owner.
	 */
	private final ExamLockManagerOwner itsOwner;

	/**
	 * Tasks to be executed in the study lock/unlock workflow.
	 */
	private final List<Runnable> itsTaskQueue;

	/**
	 * Keys for study(ies) locked by the owner.
	 */
	private List<ExamKey> itsLockedExamList;

	/**
	 * Lock object for exam(s) locked by the owner.
	 */
	private final Object itsLockedExamListLock;

	/**
	 * If not <code>null</code>, the exam lock worker thread.
	 */
	private Thread itsWorkerThread = null;

	/**
	 * Constructs an instance of this class with the given owner.
	 * 
	 */
	public ExamLockManager(final ExamLockManagerOwner theOwner) {
		super();

		itsTaskQueue = new ArrayList<Runnable>();
		itsLockedExamList = null;
		itsLockedExamListLock = new Object();

		itsOwner = theOwner;

		// Execute the queue tasks in a worker thread.
		ExecuteTasks aRunnable = new ExecuteTasks();
		// There is one daemon worker per manager, so it never keeps the JVM from exiting; it loops
		// for as long as the manager exists.
		itsWorkerThread = new Thread(aRunnable);
		itsWorkerThread.setDaemon(true);
		itsWorkerThread.start();
	}

	/**
	 * Locks given exams.
	 * 
	 * @param theExamKeys A complete list of exams to lock.
	 * 
	 * @param thePermitExistingLocks A flag reflecting whether to permit exams
	 * already locked at the time this task is being executed.
	 * 
	 * 
	 * @return A status of the locking operation.
	 */
	public LockStatus lock(final List<ExamKey> theExamKeys, final boolean thePermitExistingLocks) {

		LockStatus lockStatus = LockStatus.LOCK_FAIL;

		itsLogger.debug("lock(theExamKeys, thePermitExistingLocks): Entered.");

		// Start the primary and prior exam(s) locking sequence.
		boolean addToQueue = false;
		synchronized (itsLockedExamListLock) {
			// Has the locking sequence been started?
			if (itsLockedExamList == null) {
				// Start the primary exam lock.
				itsLockedExamList = new ArrayList<>(theExamKeys);

				// Precondition: theExamKeys is non-empty, and its first key is the primary.
				final ExamKey aPrimaryExamKey = itsLockedExamList.get(0);
				itsLogger.debug("lock(theExamKeys, thePermitExistingLocks): Attempting to synchronously lock primary exam.");
				// The primary is locked synchronously while the monitor is held, so a concurrent
				// lock(List) call sees a sequence in progress and fails. A null client makes this
				// throw, which ends as LOCK_FAIL.
				try {
					final WorkflowStatusServiceClient aWorkflowStatusClient = getWorkflowStatusClient(aPrimaryExamKey);
					lockStatus = aWorkflowStatusClient.lockExamStatus(
							aPrimaryExamKey,
							getUserName(aPrimaryExamKey),
							StudyUtils.getHostName()).getLockStatus();
				} catch (Exception e) {
					itsLogger.error("lock(theExamKeys, thePermitExistingLocks): Problem locking primary exam.", e);
					lockStatus = LockStatus.LOCK_FAIL;
				}

				itsLogger.info(String.format(
						"lock(theExamKeys, thePermitExistingLocks): Primary exam %s - %s",
						aPrimaryExamKey.toString(),
						lockStatus.value()));

				if ((lockStatus == LockStatus.LOCK_SUCCESS) ||
						((lockStatus == LockStatus.LOCK_EXIST) && thePermitExistingLocks)) {
					itsLogger.debug("lock(theExamKeys, thePermitExistingLocks): Adding start task to queue.");
					addToQueue = true;
				} else {
					// Resetting to null lets a later lock(List) start afresh and makes a waiting
					// LockAdditionalPriorsTask give up.
					itsLockedExamList = null;
				}

				// Notify waiting task(s).
				itsLockedExamListLock.notifyAll();
			} else {
				// Only one sequence runs at a time; further calls fail until unlock() clears the
				// list.
				lockStatus = LockStatus.LOCK_FAIL;
				itsLogger.info("lock(theExamKeys, thePermitExistingLocks): Cannot start a locking sequence as one is in progress.");
			}
		}

		if (addToQueue) {
			// StartTask copies the list, so keys added later by lock(ExamKey) are not among the
			// priors it locks.
			synchronized (itsTaskQueue) {
				// Important: Use the locked exam list as it has been validated.
				itsTaskQueue.add(new StartTask(itsLockedExamList, thePermitExistingLocks));
				itsTaskQueue.notifyAll();
			}
		}

		itsLogger.debug("lock(theExamKeys, thePermitExistingLocks): Complete." + lockStatus.value());

		return lockStatus;
	}

	/**
	 * Locks a given exam.
	 * 
	 * @param theExamKey A key for the exam to lock.
	 * 
	 * @param thePermitExistingLocks A flag reflecting whether to permit exams
	 * locked at the time this task is being executed.
	 * 
	 * @return A status of the locking operation.
	 */
	public LockStatus lock(final ExamKey theExamKey, final boolean thePermitExistingLocks) {

		LockStatus examLockStatus = LockStatus.LOCK_SUCCESS;

		itsLogger.debug("lock(theExamKey, thePermitExistingLocks): Entered.");

		// Lock the prior exam if:
		//
		// - Locking sequence started
		// - Prior exam isn't locked
		//
		// Subsequent requests are ignored.
		boolean addToQueue = false;
		synchronized (itsLockedExamListLock) {
			// Has the locking sequence been started?
			if (itsLockedExamList != null) {
				// Is the exam locked?
				if (!itsLockedExamList.contains(theExamKey)) {
					try {
						final WorkflowStatusServiceClient aWorkflowStatusClient = getWorkflowStatusClient(theExamKey);
						examLockStatus = aWorkflowStatusClient.lockExamStatus(
								theExamKey,
								getUserName(theExamKey),
								StudyUtils.getHostName()).getLockStatus();
						itsLogger.info("lock(theExamKey, thePermitExistingLocks): Prior study lock complete.");
					} catch (Exception e) {
						itsLogger.warn("lock(theExamKey, thePermitExistingLocks): Encountered an exception while locking prior study.", e);
						examLockStatus = LockStatus.LOCK_FAIL;
					}

					// The key joins the locked list only on success or on a permitted existing
					// lock; otherwise the service's status is returned as is.
					if ((LockStatus.LOCK_SUCCESS.equals(examLockStatus)) ||
							((LockStatus.LOCK_EXIST.equals(examLockStatus)) && thePermitExistingLocks)) {
						itsLogger.debug("lock(theExamKey, thePermitExistingLocks): Adding lock task to queue.");
						itsLockedExamList.add(theExamKey);
						addToQueue = true;
					} else {
						itsLogger.info("lock(theExamKey, thePermitExistingLocks): Ignoring request as exam already locked.");
					}
				} else {
					// A key that is already in the list returns LOCK_FAIL without contacting the
					// service.
					examLockStatus = LockStatus.LOCK_FAIL;
					itsLogger.info("lock(theExamKey, thePermitExistingLocks): Ignoring request as exam already locked.");
				}
			} else {
				examLockStatus = LockStatus.LOCK_FAIL;
				itsLogger.info("lock(theExamKey, thePermitExistingLocks): Ignoring request as lock sequence hasn't been started.");
			}
		}

		if (addToQueue) {
			synchronized (itsTaskQueue) {
				itsTaskQueue.add(new NotifyLockTask(theExamKey));
				itsTaskQueue.notifyAll();
			}
		}

		itsLogger.debug("lock(theExamKey, thePermitExistingLocks): Complete.");

		return examLockStatus;
	}

	/**
	 * Additional study to lock in the existing lock list.
	 * 
	 * @param priors List of additional studies to lock.
	 */
	public void lockAdditionalStudies(final List<ExamKey> priors) {
		// Unlike lock(ExamKey), nothing is locked on the caller's thread; the task waits for a
		// sequence and does the locking on the worker.
		if ((priors == null) || priors.isEmpty()) {
			return;
		}

		synchronized (itsTaskQueue) {
			itsTaskQueue.add(new LockAdditionalPriorsTask(priors));
			itsTaskQueue.notifyAll();
		}
	}

	/**
	 * Unlocks specified exam.
	 * 
	 * @param theExamKey A key for the exam to unlock.
	 */
	public void unlock(final ExamKey theExamKey) {
		itsLogger.debug("unlock(theExamKey): Entered.");

		// Add an unlock task for the given exam. This should be added only if
		// the following are true:
		//
		// - The exam is locked
		boolean addToQueue = false;
		synchronized (itsLockedExamListLock) {
			// Has the locking sequence been started?
			if (itsLockedExamList != null) {
				// Is the exam locked?
				if (itsLockedExamList.contains(theExamKey)) {
					itsLogger.debug("unlock(theExamKey): Adding unlock task to queue.");
					// The key is removed before the unlock task runs, so isExamLocked reports
					// false at once, even if the service call fails later.
					itsLockedExamList.remove(theExamKey);
					addToQueue = true;
				} else {
					itsLogger.info("unlock(theExamKey): Ignoring request as exam isn't locked.");
				}
			} else {
				itsLogger.info("unlock(theExamKey): Ignoring request as lock sequence hasn't been started.");
			}
		}

		if (addToQueue) {
			synchronized (itsTaskQueue) {
				itsTaskQueue.add(new UnlockTask(theExamKey));
				itsTaskQueue.notifyAll();
			}
		}

		itsLogger.debug("unlock(theExamKey): Complete.");
	}

	/**
	 * Cancels the exam locking sequence and unlocks primary and prior exam(s).
	 * This call waits on other currently queued tasks prior to running a stop
	 * task.
	 */
	public void unlock() {
		itsLogger.debug("unlock(): Entered.");

		int aWaitCount = 0;
		boolean noMoreTasks;
		do {
			// Wait for current set of tasks to complete.
			noMoreTasks = false;

			synchronized (itsTaskQueue) {
				if (!itsTaskQueue.isEmpty()) {
					try {
						// This polls every second, and processQueue() calls notify when it finds
						// the queue empty. The loop has no limit, so this call blocks until the
						// worker drains the queue.
						itsTaskQueue.wait(1000L);
					} catch (Exception e) {
						// Ignore exception.
					}
				}

				// Have the tasks in the queue at time of making the call
				// completed? If this isn't handled, the call to unlock could be
				// cancelled prematurely.
				noMoreTasks = itsTaskQueue.isEmpty();
			}
		} while (!noMoreTasks);

		if (itsLogger.isDebugEnabled()) {
			itsLogger.debug("unlock(): Ready to unlock after " + String.valueOf(aWaitCount) + " iterations.");
		}

		synchronized (itsLockedExamListLock) {
			// Has the locking sequence been started?
			if (itsLockedExamList != null) {
				// Are there exam(s) locked?
				if (!itsLockedExamList.isEmpty()) {
					itsLogger.debug("unlock(): Executing stop task.");
					// StopTask runs on the calling thread while the list monitor is held, not on
					// the worker.
					final StopTask aStopTask = new StopTask(itsLockedExamList);
					aStopTask.run();
				} else {
					itsLogger.info("unlock(): Ignoring request as there are no exams locked.");
				}
				// The list is set to null even when it is empty, so a new lock(List) can start.
				itsLockedExamList = null;
			} else {
				itsLogger.info("unlock(): Ignoring request as lock sequence hasn't been started.");
			}

			// This wakes a LockAdditionalPriorsTask that is waiting for a primary; it then sees
			// null and returns.
			itsLockedExamListLock.notifyAll();
		}

		itsLogger.debug("unlock(): Complete.");
	}

	/**
	 * Determines whether an exams are locked.
	 * 
	 * @return <code>true</code> if a primary exam is locked else
	 * <code>false</code>.
	 */
	public boolean areExamsLocked() {
		boolean anAreExamsLocked = false;

		synchronized (itsLockedExamListLock) {
			// Has the locking sequence been started?
			if (itsLockedExamList != null) {
				// Are there exam(s) locked?
				anAreExamsLocked = !itsLockedExamList.isEmpty();
			}
		}

		return anAreExamsLocked;
	}

	/**
	 * Determines whether an exam is locked.
	 * 
	 * @param theExamKey A key for the exam to determine whether it's locked.
	 * 
	 * @return <code>true</code> if the exam is locked else <code>false</code>.
	 */
	public boolean isExamLocked(final ExamKey theExamKey) {
		boolean anIsExamLocked = false;

		synchronized (itsLockedExamListLock) {
			// Has the locking sequence been started?
			if (itsLockedExamList != null) {
				// Is the exam locked?
				anIsExamLocked = itsLockedExamList.contains(theExamKey);
			}
		}

		return anIsExamLocked;
	}

	/**
	 * Retrieves locked exams.
	 * 
	 * @return The status of locked exams.
	 */
	public List<ExamKey> getLockedExams() {
		List<ExamKey> aLockedStudyList = new ArrayList<>();

		synchronized (itsLockedExamListLock) {
			// Has the locking sequence been started?
			if (itsLockedExamList != null) {
				// Are there exam(s) locked?
				aLockedStudyList = Collections.unmodifiableList(itsLockedExamList);
			}
		}

		return aLockedStudyList;
	}

	/**
	 * Executes tasks in the queue while they're available.
	 */
	private void processQueue() {
		itsLogger.debug("processQueue(): Entered.");

		while (true) {
			synchronized (itsTaskQueue) {
				if (itsTaskQueue.isEmpty()) {
					// This wakes a thread waiting in unlock() so that it can see the empty queue.
					itsTaskQueue.notify();

					try {
						// The idle wait is bounded; every producer calls notifyAll after adding a
						// task.
						itsTaskQueue.wait(10 * 1000);
					} catch (Exception e) {
						// Ignore exception.
					}
				}

				if (!itsTaskQueue.isEmpty()) {
					final Runnable task = itsTaskQueue.remove(0);
					if (task != null) {
						// Tasks run while the queue monitor is held, so they run one at a time in
						// insertion order, and callers adding tasks block until the current task
						// finishes.
						task.run();
					}
				} else {
					itsLogger.debug("processQueue(): Has found no queued tasks to run.");
				}
			}
		}
	}

	/**
	 * Obtains a client for using web services providing workflow status and
	 * functionality, from the cache keyed by the exam's server URL.
	 * 
	 * @param theExamKey A key for the exam.
	 * 
	 * @return The web services for getting workflow status and performing
	 * workflow movement functionality, or <code>null</code> if no study
	 * locator is available for the exam.
	 */
	private WorkflowStatusServiceClient getWorkflowStatusClient(ExamKey theExamKey) {
		StudyLocator aLocator = itsOwner.getStudyLocator(theExamKey);
		if (aLocator == null) {
			itsLogger.error("Unable to get the Study Locator for the exam." + theExamKey);
			// Callers dereference the result inside try blocks, so a missing locator surfaces as a
			// caught NullPointerException.
			return null;
		}
		return WebServiceClientCache.getInstance().getWorkflowStatusServiceClient(aLocator.getServerURL());
	}

	/**
	 * Obtains the name of the user.
	 * 
	 * @param theExamKey A key for the exam.
	 * 
	 * @return The name of the user, or "?" if no study locator is available.
	 */
	private String getUserName(ExamKey theExamKey) {
		String anUserName = null;

		StudyLocator aStudyLocator = itsOwner.getStudyLocator(theExamKey);
		if (aStudyLocator == null) {
			anUserName = "?";
		} else {
			anUserName = aStudyLocator.getUsername();
		}

		return anUserName;
	}

	/**
	 * Task execution.
	 * 
	 */
	private class ExecuteTasks implements Runnable {

		public void run() {
			processQueue();
		}
	}
}
