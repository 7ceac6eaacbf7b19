/*
 * Keeps a set of studies locked on a workflow status service for one viewing session: a primary
 * study plus its priors. Public calls run on user threads, lock the primary or a single prior
 * synchronously, and queue Task runnables. processQueue runs queued tasks one at a time, each on a
 * new daemon thread. Those tasks lock or unlock the rest in batches and notify listeners.
 * itsLockedStudyList holds the UIDs counted as locked, and null means no sequence is active. It is
 * guarded by itsLockedStudyListLock, taken after itsTaskQueue. lock(List) must start a sequence
 * before lock(String) or unlock(String) do anything, and unlock() ends it.
 */
package com.torvodor.viewer.app;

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

public class StudyLockManager
{
	/**
	 * Base for the queued tasks, giving them a shared way to refresh a study's status bean and
	 * tell listeners on the Swing event thread.
	 */
	private abstract class Task implements Runnable
	{
		/**
		 * Create a new <code>Task</code>.
		 */
		
		public Task()
		{
			/*
			 * Nothing to do.
			 */
		}
		
		/**
		 * Refresh the status bean of the passed study and, if requested, notify the
		 * worklist status listeners on the event dispatch thread.
		 * 
		 * @param theStudyInstanceUid
		 * @param theNotify
		 */
		
		protected void notifyUpdatedLockStatus(String theStudyInstanceUid, boolean theNotify)
		{
			itsLogger.debug("notifyUpdatedLockStatus(): Entered.");
			
			final String aStudyInstanceUid = theStudyInstanceUid;
			// The bean is fetched here on the task thread and captured as a final local, so the
			// queued runnable reports this exact instance even if the owner's bean changes later.
			final UIWorkflowStatusUpdateBean aBean = itsOwner.getStatusUpdateBean(aStudyInstanceUid, true);
			
			if (theNotify)
			{
				itsLogger.debug("notifyUpdatedLockStatus(): Queueing notification.");
				
				// invokeLater only queues the notification, so the task thread goes on without
				// waiting and listeners always run on the event dispatch thread.
				SwingUtilities.invokeLater(new Runnable()
				{
					@Override
					public void run()
					{
						itsLogger.debug("notifyUpdatedLockStatus(): Performing notification.");
						
						StudyManager.notifyWorklistStatusChangedListeners(aStudyInstanceUid, -1, aBean);
						
						itsLogger.debug("notifyUpdatedLockStatus(): Notification complete.");
					};
				});
			}
			
			itsLogger.debug("notifyUpdatedLockStatus(): Returning.");
		}
	}
	
	/**
	 * Locks the priors in the background after lock(List) has already locked the primary
	 * synchronously. Priors the server refuses are removed from itsLockedStudyList.
	 */
	private class StartTask extends Task
	{
		private String itsPrimaryStudyInstanceUid = null;
		private List<String> itsPriorStudyInstanceUidList = null;
		private boolean itsPermitExistingLocks = Boolean.FALSE;
		
		/**
		 * Create a new <code>StartTask</code> exposing the passed parameter(s).
		 * 
		 * @param theStudyInstanceUidList
		 * @param thePermitExistingLocks
		 */
		
		public StartTask(List<String> theStudyInstanceUidList, boolean thePermitExistingLocks)
		{
			super();
			
			itsPermitExistingLocks = thePermitExistingLocks;
			
			// The list is copied so the shared locked list can change without affecting this task.
			// Element 0 is the primary, so for [A, B, C] the primary is A and the priors are [B,
			// C].
			itsPriorStudyInstanceUidList = new ArrayList<String>(theStudyInstanceUidList);
			itsPrimaryStudyInstanceUid = itsPriorStudyInstanceUidList.remove(0);
		}
		
		@Override
		public void run()
		{
			itsLogger.debug("StartTask.run(): Entered.");
			
			itsLogger.info("StartTask.run(): Locking " + String.valueOf(itsPriorStudyInstanceUidList.size()) + " prior studies.");
			
			if ( ! itsPriorStudyInstanceUidList.isEmpty())
			{
				try
				{
					// One batch call covers all priors, using the primary study's server client
					// and user name for every one of them.
					List<StudyLockStatus> lockStudiesStatus = getWorkflowStatusClient(itsPrimaryStudyInstanceUid).lockStudiesStatus(itsPriorStudyInstanceUidList, getUserName(itsPrimaryStudyInstanceUid), StudyUtils.getHostName());
					
					itsLogger.info("StartTask.run(): Prior studies lock complete.");
					
					int nPriorStudies = itsPriorStudyInstanceUidList.size();
					
					// Statuses are matched to priors by position. If the reply is null or its size
					// differs, nothing is removed and every prior stays counted as locked.
					if (lockStudiesStatus != null && lockStudiesStatus.size() == nPriorStudies )
					{
						List<String> failedStudies = new ArrayList<String>();
						for (int index = 0; index < nPriorStudies; index++)
						{
							LockStatus status = lockStudiesStatus.get(index).getLockStatus();
							// For example, with priors [B, C], replies [LOCK_EXIST, LOCK_SUCCESS]
							// and no permission for existing locks, B is marked failed and C is
							// kept.
							if (LockStatus.LOCK_FAIL.equals(status) || (LockStatus.LOCK_EXIST.equals(status) && !itsPermitExistingLocks))
							{
								failedStudies.add(itsPriorStudyInstanceUidList.get(index));
							}
						}
						
						synchronized (itsLockedStudyListLock)
						{
							// The shared list is null whenever no sequence is active, so it is
							// checked before use.
							if (itsLockedStudyList != null)
							{
								itsLockedStudyList.removeAll(failedStudies);
							}
						}
					}
				}
				catch (Exception e)
				{
					// On any exception no prior is removed, so the priors stay in the locked list
					// although the server may not hold their locks.
					itsLogger.warn("StartTask.run(): Encountered an exception while locking prior studies." , e);
				}
			}
			else
			{
				itsLogger.info("StartTask.run(): No prior studies to lock.");
			}
			
			itsLogger.debug("StartTask.run(): Notifying of primary study lock status change.");
			
			// Only the primary study's listeners are notified here, even though the priors' states
			// may have changed too.
			notifyUpdatedLockStatus(itsPrimaryStudyInstanceUid, true);

			itsLogger.debug("StartTask.run(): Complete.");
		}
	}
	
	/**
	 * The study was already locked and added to the list by lock(String). This task only sends the
	 * notification, in queue order behind earlier tasks.
	 */
	private class LockTask extends Task
	{
		private String itsStudyInstanceUid = null;
		
		/**
		 * Create a new <code>LockTask</code> exposing the passed parameter(s).
		 * 
		 * @param theStudyInstanceUid A <code>String</code>.
		 */
		
		public LockTask(String theStudyInstanceUid)
		{
			super();
			
			itsStudyInstanceUid = theStudyInstanceUid;
		}
		
		@Override
		public void run()
		{
			itsLogger.debug("LockTask.run(): Entered.");
			
			itsLogger.debug("LockTask.run(): Notifying of additional prior study lock status change.");
			
			notifyUpdatedLockStatus(itsStudyInstanceUid, true);
			
			itsLogger.debug("LockTask.run(): Complete.");
		}
	}
	
	/**
	 * Locks a batch of further priors in the background and adds only the ones the server confirms
	 * to the locked list. It can be queued before any sequence exists.
	 */
	private class LockAdditionalPriorsTask extends Task
	{
		private List<String> itsPriorStudyInstanceUidList = null;
		
		/**
		 * Create a new <code>LockAdditionalPriorsTask</code> exposing the passed parameter(s).
		 * 
		 * @param theStudyInstanceUids A <code>List<String></code>.
		 */
		
		public LockAdditionalPriorsTask(List<String> theStudyInstanceUids)
		{
			super();
			
			itsPriorStudyInstanceUidList = new ArrayList<String>(theStudyInstanceUids);
		}
		
		@Override
		public void run()
		{
			itsLogger.debug("LockAdditionalPriorsTask.run(): Entered.");
			
			synchronized (itsLockedStudyListLock)
			{
				if (itsLockedStudyList == null)
				{
					try
					{
						// wait releases the monitor and blocks for up to 60 seconds until
						// lock(List) or unlock() calls notifyAll. It waits once, not in a loop,
						// and any exception, including interruption, is ignored.
						itsLockedStudyListLock.wait(60000l);
					}
					catch (Exception e)
					{
					}
				}
				
				if (itsLockedStudyList != null)
				{
					// Drops priors already counted as locked. With a locked list of [A, B] and
					// requested [B, C], only C is sent to the server.
					itsPriorStudyInstanceUidList.removeIf(e -> itsLockedStudyList.contains(e));
				}
				else
				{
					// No sequence was active after the wait, so nothing is locked.
					itsLogger.warn("LockAdditionalPriorsTask.run(): return due to primary study is not locked.");
					return;
				}
			}

			if (itsPriorStudyInstanceUidList.isEmpty())
			{
				itsLogger.debug("LockAdditionalPriorsTask.run(): return due to itsPriorStudyInstanceUidList is empty after removing already locked studies.");
				
				return;
			}
			
			List<String> successStudies = new ArrayList<String>();
			try
			{
				// The client and user name of the first remaining prior are used for the whole
				// batch.
				List<StudyLockStatus> lockStudiesStatus = getWorkflowStatusClient(itsPriorStudyInstanceUidList.get(0)).lockStudiesStatus(itsPriorStudyInstanceUidList, getUserName(itsPriorStudyInstanceUidList.get(0)), StudyUtils.getHostName());

				itsLogger.info("StartTask.run(): Prior studies lock complete.");

				int nPriorStudies = itsPriorStudyInstanceUidList.size();

				if (lockStudiesStatus != null && lockStudiesStatus.size() == nPriorStudies)
				{
					for (int index = 0; index < nPriorStudies; index++)
					{
						LockStatus status = lockStudiesStatus.get(index).getLockStatus();
						// Only LOCK_SUCCESS counts here. An existing lock is never adopted by this
						// task, unlike StartTask with its permit flag.
						if (LockStatus.LOCK_SUCCESS.equals(status))
						{
							successStudies.add(itsPriorStudyInstanceUidList.get(index));
						}
					}

	
					if (!successStudies.isEmpty())
					{
						synchronized (itsLockedStudyListLock)
						{
							//double check
							if (itsLockedStudyList != null)
							{
								// Added only if a sequence is still active, since unlock() may
								// have reset the list while the server call ran.
								itsLockedStudyList.addAll(successStudies);
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				itsLogger.warn("LockAdditionalPriorsTask.run(): Encountered an exception while locking prior studies.", e);
			}

			// Listeners are called on this background thread, not through invokeLater, and after
			// the list monitor is released.
			for (String suid : successStudies)
			{
				StudyManager.notifyStudyLockedListeners(suid);
			}

			itsLogger.debug("LockAdditionalPriorsTask.run(): Complete.");
		}
	}

	/**
	 * The UID was already removed from the locked list by unlock(String). This task sends the
	 * server release and notifies listeners afterwards, whether or not the release succeeded.
	 */
	private class UnlockTask extends Task
	{
		private String itsStudyInstanceUid = null;
		
		/**
		 * Create a new <code>UnlockTask</code> exposing the passed parameter(s).
		 * 
		 * @param theStudyInstanceUid A <code>String</code>.
		 */
		
		public UnlockTask(String theStudyInstanceUid)
		{
			super();
			
			itsStudyInstanceUid = theStudyInstanceUid;
		}
		
		@Override
		public void run()
		{
			itsLogger.debug("UnlockTask.run(): Entered.");
			
			try
			{
				getWorkflowStatusClient(itsStudyInstanceUid).unlockStudyStatus(itsStudyInstanceUid, getUserName(itsStudyInstanceUid));
				
				itsLogger.info("UnlockTask.run(): Prior study unlock complete.");
			}
			catch (Exception e)
			{
				itsLogger.warn("UnlockTask.run(): Encountered an exception while unlocking prior study.", e);
			}

			itsLogger.debug("UnlockTask.run(): Notifying of additional prior study unlock status change.");

			notifyUpdatedLockStatus(itsStudyInstanceUid, true);
			
			itsLogger.debug("UnlockTask.run(): Complete.");
		}
	}
	
	/**
	 * Releases every study in one batch and then resets the owner's study status. unlock() runs it
	 * directly on the caller's thread, not through the queue.
	 */
	private class StopTask extends Task
	{
		private List<String> itsStudyInstanceUidList = null;
		
		/**
		 * Create a new <code>StopTask</code> exposing the passed parameter(s).
		 * 
		 * @param theStudyInstanceUidList
		 */
		
		public StopTask(List<String> theStudyInstanceUidList)
		{
			super();
			
			itsStudyInstanceUidList = new ArrayList<String>(theStudyInstanceUidList);
		}
		
		@Override
		public void run()
		{
			itsLogger.debug("StopTask.run(): Entered.");
			
			itsLogger.info("StopTask.run(): Unlocking " + String.valueOf(itsStudyInstanceUidList.size()) + " primary and prior studies.");
			
			try
			{
				// Index 0 gives the client and user for all studies, and the list must not be
				// empty; unlock() only builds this task for a non-empty list.
				getWorkflowStatusClient(itsStudyInstanceUidList.get(0)).unlockStudiesStatus(itsStudyInstanceUidList, getUserName(itsStudyInstanceUidList.get(0)));
				
				itsLogger.info("StopTask.run(): Prior studies unlock complete.");
			}
			catch (Exception e)
			{
				itsLogger.warn("StopTask.run(): Encountered an exception while unlocking prior studies.", e);
			}
			
			itsLogger.debug("StopTask.run(): Notifying of primary study unlock status change.");
			
			// Passing false refreshes the primary's status bean without queuing a listener
			// notification before the owner clears study status.
			notifyUpdatedLockStatus(itsStudyInstanceUidList.get(0), false);
			itsOwner.clearStudyStatus();
			
			itsLogger.debug("StopTask.run(): Complete.");
		}
	}
	
	/*
	 * Class data.
	 */

	private static final Logger itsLogger = Logger.getLogger(StudyLockManager.class);
	
	/**
	 * Returned to every caller of getLockedStudies while no sequence is active, so callers must
	 * not add to it.
	 */
	private static final List<String> EMPTY_STRING_LIST = new ArrayList<String>();
	
	/**
	 * Static counter shared by all instances and used only to number the names of background
	 * threads.
	 */
	private static int itsThreadId = 0;

	/*
	 * Instance data.
	 */
	
	private final StudyLockManagerOwner itsOwner;
	/**
	 * Also serves as the monitor for itsCurrentTask. The running task stays at the head of the
	 * list until it finishes, which lets unlock() treat an empty list as idle.
	 */
	private final List<Runnable> itsTaskQueue = new ArrayList<Runnable>();
	/**
	 * Non-null while a background thread is running a task, which keeps processQueue to one task
	 * at a time.
	 */
	private Runnable itsCurrentTask = null;
	/**
	 * Null means no lock sequence is active. While active, element 0 is the primary study from
	 * lock(List).
	 */
	private List<String> itsLockedStudyList = null;
	/**
	 * Also used for wait/notifyAll between the sequence start and end and a waiting
	 * LockAdditionalPriorsTask.
	 */
	private final Object itsLockedStudyListLock = new Object();
	
	/**
	 * Create a new <code>StudyLockManager</code> exposing the passed parameter(s).
	 * 
	 * @param theOwner A <code>StudyLockManagerOwner</code>.
	 */
	
	public StudyLockManager(StudyLockManagerOwner theOwner)
	{
		itsOwner = theOwner;
	}
	
	/**
	 * Lock the studies indicated by the passed parameter(s).
	 * 
	 * @param theStudyInstanceUidList A <code>List<String></code>.
	 * @param thePermitExistingLocks A <code>boolean</code>.
	 * 
	 * @return A <code>LockStatus</code>.
	 */
	
	public LockStatus lock(List<String> theStudyInstanceUidList, boolean thePermitExistingLocks)
	{
		LockStatus lockStatus = LockStatus.LOCK_FAIL;
		itsLogger.debug("lock(SUIDList, thePermitExistingLocks): Entered.");
		
		/*
		 * Notes: 
		 * 
		 * 1. Locking is always done synchronously for the primary study.
		 * 
		 * 2. A task is then added to the queue to lock "the remaining" studies. These
		 *    may have to wait for the background processing of another task if the
		 *    user is opening another series of related studies faster than the
		 *    studies can be locked.
		 */
		
		synchronized (itsTaskQueue)
		{
			//only allow one user thread to process lock operations
			synchronized (itsLockedStudyListLock)
			{
				if (itsLockedStudyList == null )
				{
					// The list is assigned before the remote call and reset to null if the primary
					// is refused. The input must be non-empty, with the primary first.
					itsLockedStudyList = new ArrayList<String>(theStudyInstanceUidList);
					String aPrimaryStudyInstanceUid = itsLockedStudyList.get(0);
					
					itsLogger.debug("lock(SUIDList, thePermitExistingLocks): Attempting to synchronously lock primary study.");
					
					try
					{
						WorkflowStatusServiceClient aWorkflowStatusClient = getWorkflowStatusClient(aPrimaryStudyInstanceUid);
						
						// A null client from a missing locator throws inside the try, so the
						// result becomes LOCK_FAIL.
						lockStatus = aWorkflowStatusClient.lockStudyStatus(aPrimaryStudyInstanceUid, getUserName(aPrimaryStudyInstanceUid), StudyUtils.getHostName()).getLockStatus();
					}
					catch (Exception e)
					{
						itsLogger.error("lock(SUIDList, thePermitExistingLocks): Problem locking primary study.", e);
						
						lockStatus = LockStatus.LOCK_FAIL;
					}
					
					itsLogger.info(String.format("lock(SUIDList, thePermitExistingLocks): Primary study %s - %s", aPrimaryStudyInstanceUid, lockStatus.value()));
					
					if ((lockStatus == LockStatus.LOCK_SUCCESS) || ((lockStatus == LockStatus.LOCK_EXIST) && thePermitExistingLocks))
					{
						itsLogger.debug("lock(SUIDList, thePermitExistingLocks): Adding start task to queue.");
						
						// StartTask copies the list, so later changes to itsLockedStudyList do not
						// alter the set of priors it locks.
						itsTaskQueue.add(new StartTask(itsLockedStudyList, thePermitExistingLocks));
						
						processQueue();
					}
					else
					{
						itsLockedStudyList = null;
					}
					// Wakes any LockAdditionalPriorsTask waiting for a sequence, both on success
					// and after the list is reset to null.
					itsLockedStudyListLock.notifyAll();
				}
				else
				{
					lockStatus = LockStatus.LOCK_FAIL;
					itsLogger.info("lock(SUIDList, thePermitExistingLocks): Cannot start a locking sequence as one is in progress.");
				}
			}
		}
		
		itsLogger.debug("lock(SUIDList, thePermitExistingLocks): Complete." + lockStatus.value());
		
		return lockStatus;
	}
	
	/**
	 * Lock the study indicated by the passed parameter(s).
	 * 
	 * @param theStudyInstanceUid A <code>String</code>.
	 * @param thePermitExistingLocks A <code>boolean</code>.
	 * 
	 * @return A <code>LockStatus</code>.
	 */
	
	public LockStatus lock(String theStudyInstanceUid, boolean thePermitExistingLocks)
	{
		LockStatus studyLockStatus = (LockStatus.LOCK_SUCCESS);
		
		itsLogger.debug("lock(SUID, thePermitExistingLocks): Entered.");
		
		synchronized (itsTaskQueue)
		{
			//only allow one user thread to process lock operations
			synchronized (itsLockedStudyListLock)
			{
				if (itsLockedStudyList != null)
				{
					if ( ! itsLockedStudyList.contains(theStudyInstanceUid))
					{
						try
						{
							studyLockStatus = getWorkflowStatusClient(theStudyInstanceUid).lockStudyStatus(theStudyInstanceUid, getUserName(theStudyInstanceUid), StudyUtils.getHostName()).getLockStatus();
							
							itsLogger.info("lock(SUID, thePermitExistingLocks): Prior study lock complete.");
						}
						catch (Exception e)
						{
							itsLogger.warn("lock(SUID, thePermitExistingLocks): Encountered an exception while locking prior study.", e);
							
							studyLockStatus = LockStatus.LOCK_FAIL;
						}
						
						if ((LockStatus.LOCK_SUCCESS.equals(studyLockStatus)) || ((LockStatus.LOCK_EXIST.equals(studyLockStatus)) && thePermitExistingLocks))
						{
							itsLogger.debug("lock(SUID, thePermitExistingLocks): Adding lock task to queue.");
							
							// The study is counted as locked now, before the queued LockTask sends
							// its notification.
							itsLockedStudyList.add(theStudyInstanceUid);
							
							itsTaskQueue.add(new LockTask(theStudyInstanceUid));
							
							processQueue();
						}
						else
						{
							itsLogger.info("lock(SUID, thePermitExistingLocks): Ignoring request as study already locked.");
						}
					}
					else
					{
						studyLockStatus = LockStatus.LOCK_FAIL;
						itsLogger.info("lock(SUID, thePermitExistingLocks): Ignoring request as study already locked.");
					}
				}
				else
				{
					studyLockStatus = LockStatus.LOCK_FAIL;
					itsLogger.info("lock(SUID, thePermitExistingLocks): Ignoring request as lock sequence hasn't been started.");
				}
			}
		}
		
		itsLogger.debug("lock(SUID, thePermitExistingLocks): Complete.");
		
		return studyLockStatus;
	}
	
	/**
	 * Does not check for an active sequence. The queued task waits for one to begin instead, and a
	 * null or empty list is ignored.
	 */
	public void lockAdditionalStudies(List<String> priors)
	{
		if (priors == null || priors.isEmpty())
		{
			return;
		}

		synchronized (itsTaskQueue)
		{
			synchronized (itsLockedStudyListLock)
			{
				itsTaskQueue.add(new LockAdditionalPriorsTask(priors));
				
				processQueue();
			}
		}
	}
	
	/**
	 * Unlock the study indicated by the passed parameter.
	 * 
	 * @param aStudyInstanceUid A <code>String</code>.
	 */
	
	public void unlock(String aStudyInstanceUid)
	{
		itsLogger.debug("unlock(SUID): Entered.");
		
		synchronized (itsTaskQueue)
		{
			//only allow one user thread to process lock operations
			synchronized (itsLockedStudyListLock)
			{
				if (itsLockedStudyList != null )
				{
					if (itsLockedStudyList.contains(aStudyInstanceUid))
					{
						itsLogger.debug("unlock(SUID): Adding unlock task to queue.");
						
						itsLockedStudyList.remove(aStudyInstanceUid);
						
						itsTaskQueue.add(new UnlockTask(aStudyInstanceUid));
						
						processQueue();
					}
					else
					{
						itsLogger.info("unlock(SUID): Ignoring request as study isn't locked.");
					}
				}
				else
				{
					itsLogger.info("unlock(SUID): Ignoring request as lock sequence hasn't been started.");
				}
			}
		}
		
		itsLogger.debug("unlock(SUID): Complete.");
	}
	
	/**
	 * Unlock all of the locked studies, primary and prior.
	 */
	
	public void unlock()
	{
		itsLogger.debug("unlock(): Entered.");
		
		int aWaitCount = 0;
		
		while (true)
		{
			/*
			 * Wait until the task queue is empty. This may or may not happen if the user
			 * opened a series of priors near the time that they closed them.
			 */
			
			synchronized (itsTaskQueue)
			{
				if (itsTaskQueue.isEmpty())
				{
					if (itsLogger.isDebugEnabled())
					{
						itsLogger.debug("unlock(): Ready to unlock after " + String.valueOf(aWaitCount) + " iterations.");
					}
					
					//only allow one user thread to process unlock operations
					synchronized (itsLockedStudyListLock)
					{
						if (itsLockedStudyList != null )
						{
							if ( ! itsLockedStudyList.isEmpty())
							{
								itsLogger.debug("unlock(): Executing stop task.");
								
								// StopTask copies the list before the list is set to null at the
								// end of this block.
								StopTask aStopTask = new StopTask(itsLockedStudyList);
								aStopTask.run();
								
								//taskQueue is always empty at this point
							}
							else
							{
								itsLogger.info("unlock(): Ignoring request as there are no studies locked.");
							}
							
							itsLockedStudyList = null;
						}
						else
						{
							itsLogger.info("unlock(): Ignoring request as lock sequence hasn't been started.");
						}
						// A LockAdditionalPriorsTask that is still waiting wakes up, finds no
						// sequence and returns.
						itsLockedStudyListLock.notifyAll();
					}
					break;
				}
			}
			
			try
			{
				aWaitCount++;
				// The sleep happens outside the queue monitor, so the running task's thread can
				// take it to remove itself.
				Thread.sleep(25l);
			}
			catch (Exception e)
			{
			}
		}
		
		itsLogger.debug("unlock(): Complete.");
	}
	
	/**
	 * Returns false both when no sequence is active and when every study has been unlocked.
	 */
	public boolean areStudiesLocked()
	{
		boolean anAreStudiesLocked = Boolean.FALSE;
		
		synchronized (itsLockedStudyListLock)
		{
			if (itsLockedStudyList != null )
			{
				anAreStudiesLocked = ! itsLockedStudyList.isEmpty();
			}
		}
		
		return anAreStudiesLocked;
	}
	
	/**
	 * Return an indicator of whether or not the study indicated by the passed parameter
	 * is locked or not.
	 * 
	 * @param theStudyInstanceUid A <code>String</code>.
	 * 
	 * @return A <code>boolean</code>.
	 */
	
	public boolean isStudyLocked(String theStudyInstanceUid)
	{
		boolean anIsStudyLocked = Boolean.FALSE;
		
		synchronized (itsLockedStudyListLock)
		{
			if (itsLockedStudyList != null )
			{
				anIsStudyLocked = itsLockedStudyList.contains(theStudyInstanceUid);
			}
		}
		
		return anIsStudyLocked;
	}

	/**
	 * Return a list of all of the study instance UIDs associated with all of the
	 * locked studies (all prior and primary). Do not alter this list
	 * 
	 * @return A <code>List<String></code>.
	 */
	
	public List<String> getLockedStudies()
	{
		List<String> aLockedStudyList = EMPTY_STRING_LIST;
		
		synchronized (itsLockedStudyListLock)
		{
			if (itsLockedStudyList != null)
			{
				// A read-only copy of the list taken under the lock. Later task changes do not
				// show through.
				aLockedStudyList = Collections.unmodifiableList(new ArrayList<String>(itsLockedStudyList));
			}
		}
		
		return aLockedStudyList;
	}
	
	/*
	 * Private methods.
	 */
	
	private void processQueue()
	{
		itsLogger.debug("processQueue(): Entered.");
		
		synchronized (itsTaskQueue)
		{
			if (itsCurrentTask == null)
			{
				itsLogger.debug("processQueue(): Found no current task.");
				
				if ( ! itsTaskQueue.isEmpty())
				{
					itsLogger.debug("processQueue(): Retrieving first task in queue.");
					
					itsCurrentTask = itsTaskQueue.get(0);
					
					Runnable aRunnable = new Runnable()
					{
						@Override
						public void run()
						{
							itsLogger.debug("processQueue(): Background thread ready to run task.");
							
							// The task runs outside the queue monitor, so public calls can add
							// tasks while it works.
							itsCurrentTask.run();
							
							synchronized (itsTaskQueue)
							{
								// List.remove uses equals, which by default is identity for these
								// runnables, so this exact task instance is removed.
								itsTaskQueue.remove(itsCurrentTask);
								
								itsCurrentTask = null;
							}
							
							processQueue();
						}
					};
					
					itsLogger.debug("processQueue(): Creating background thread to run task in.");
					
					itsThreadId++;
					
					Thread aLockThread = new Thread(aRunnable, "StudyManagerLockThread-" + String.valueOf(itsThreadId));
					
					// Daemon threads do not keep the JVM alive if a remote call is still pending
					// at exit.
					aLockThread.setDaemon(true);
					
					aLockThread.start();
				}
				else
				{
					itsLogger.debug("processQueue(): Has found no queued tasks to run.");
				}
			}
			else
			{
				itsLogger.debug("processQueue(): Has found a current task, can't do anything until it finished.");
			}
		}
		
		itsLogger.debug("processQueue(): Complete.");
	}
	
	/**
	 * Returns the WorkflowStatusServiceClient for the server of the passed study.
	 * 
	 * @param theStudyInstanceUid
	 * @return The client, or <code>null</code> if the study has no locator.
	 */
	private WorkflowStatusServiceClient getWorkflowStatusClient(String theStudyInstanceUid)
	{
		StudyLocator aLocator = itsOwner.getStudyLocator(theStudyInstanceUid);

		if (aLocator == null)
		{
			itsLogger.error("Unable to get the Study Locator for the Study." + theStudyInstanceUid);
			return null;
		}
		
		return WebServiceClientCache.getInstance().getWorkflowStatusServiceClient(aLocator.getServerURL());
	}

	/**
	 * Falls back to "?" when the owner has no locator for the study.
	 */
	private String getUserName(String theStudyInstanceUid)
	{
		String anUserName = null;
		StudyLocator aStudyLocator = itsOwner.getStudyLocator(theStudyInstanceUid);
		
		if (aStudyLocator == null)
		{
			anUserName = "?";
		}
		else
		{
			anUserName = aStudyLocator.getUsername();
		}
		
		return anUserName;	
	}
}
