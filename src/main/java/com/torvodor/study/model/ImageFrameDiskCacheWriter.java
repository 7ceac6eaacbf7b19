package com.torvodor.study.model;

import com.torvodor.decompression.Renderable;
import com.torvodor.study.loader.Worker;
import com.torvodor.study.util.CacheFileLockManager;
import com.torvodor.util.CancelablePrioritizable;
import com.torvodor.util.DiskCachingTaskType;
import com.torvodor.util.Prioritizable;
import com.torvodor.util.ReferenceCounted;
import com.torvodor.util.TaskStatusNotifiable;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

//-----------------------------------------------------------------------------

public class ImageFrameDiskCacheWriter extends ThreadPoolExecutor
{

	// --- ENUMERATIONS ---


	/** Enumeration to indicate the priority of a caching request */
	public enum Priority
	{
		UNKNOWN,
		LOW,
		MEDIUM,
		HIGH
	}

	// --- NESTED CLASSES ---


	/** Utility base class for other runnable objects.  
	 *  The AbstractImageFrameDiskCacheWriterRequest class also
	 *  implements {@link Comparable}{@code <}{@link AbstractImageFrameDiskCacheWriterRequest}{@code >}
	 *  so that these requests will be given to the caching PriorityBlockingQueue
	 *  with the most important to be serviced head of line.  Priority is first
	 *  determined by the enumerated {@link Priority}, then by creation order. */
	private static abstract class AbstractImageFrameDiskCacheWriterRequest extends ReferenceCounted implements Runnable, Comparable<AbstractImageFrameDiskCacheWriterRequest>, CancelablePrioritizable<DiskCachingTaskType, Priority>
	{
		private static final long serialVersionUID = 6483205373597363474L;
		/**
		 * Shared by every request type, so ties are broken by one global creation order.
		 */
		private static final AtomicLong itsSequenceCounter = new AtomicLong();

		protected final long itsSequenceNumber;
		protected final Priority itsPriority;
		protected final long itsCreationTime = System.currentTimeMillis();


		AbstractImageFrameDiskCacheWriterRequest(Priority thePriority)
		{
			itsSequenceNumber = itsSequenceCounter.getAndIncrement();
			itsPriority = thePriority;
		}

		public int compareTo(AbstractImageFrameDiskCacheWriterRequest theOther)
		{
			if (this == theOther)
			{
				return 0;
			}
			int aComparison;
			aComparison = itsPriority.compareTo(theOther.itsPriority);
			if (aComparison == 0)
			{
				// Equal priority falls back to creation order. Sequence 5 against 7 gives 1,
				// returned as -1, so 5 runs first. Two distinct requests never compare as 0.
				aComparison = (itsSequenceNumber > theOther.itsSequenceNumber)
						? -1
						: 1;
			}
			// Inverted so the least element, which PriorityBlockingQueue hands out first, is the
			// most urgent. For HIGH against LOW, HIGH.compareTo(LOW) is 2, so -1 is returned and
			// HIGH goes first.
			return (aComparison < 0)
					? 1
					: -1;
		}


		@Override
		public boolean equals(Object theOther)
		{
			if (theOther instanceof AbstractImageFrameDiskCacheWriterRequest)
			{
				// compareTo returns 0 only for the same instance, so equality here is identity.
				return compareTo((AbstractImageFrameDiskCacheWriterRequest) theOther) == 0;
			}
			else
			{
				return this == theOther;
			}
		}


		public Priority getPriority()
		{
			return itsPriority;
		}


		public void setPriority(Priority thePriority)
		{
			// Priority is fixed once created. A new priority means a clone plus cancelling the old
			// request.
			throw new UnsupportedOperationException();
		}


	}

	/** Priority task to wake a thread blocking on a lock */
	private static class QueueFlushNotificationRequest extends AbstractImageFrameDiskCacheWriterRequest
	{
		private final static long serialVersionUID = -4915842945592368013L;

		private final Object itsObjectToNotify;

		QueueFlushNotificationRequest(Priority thePriority, Object theObjectToNotify)
		{
			super(thePriority);
			itsObjectToNotify = theObjectToNotify;
		}

		/**
		 * Holds no counted reference, so there is nothing to release.
		 */
		protected void dispose()
		{
		}


		public void run()
		{
			try
			{
				synchronized (itsObjectToNotify)
				{
					// The flush caller waits on this same object.
					itsObjectToNotify.notifyAll();
				}
			}
			finally
			{
				freeInstance();
			}
		}

		public boolean cancel()
		{
			// A flush marker cannot be canceled.
			return false;
		}
		public boolean isCancelled()
		{
			return false;
		}


		public Prioritizable<Priority> clone(Priority theNewPriority)
		{
			return new QueueFlushNotificationRequest(theNewPriority, itsObjectToNotify);
		}

	}
	/** The request to write an {@link ImageFrame} to disk 
	 *  held until written to disk or paging file. */
	public class ImageFrameWritingRequest
	extends AbstractImageFrameDiskCacheWriterRequest
	{

		private static final long serialVersionUID = -2398711853905466290L;
		private final ImageFrame itsImageFrame;
		private boolean itsDisposed, itsCanceled, itsInProgress;
		private final File itsCacheFile;
		private volatile boolean isDispatched;

		ImageFrameWritingRequest(ImageFrame theImageFrame, File theCacheFile, Priority thePriority)
		{
			super(thePriority);
			itsImageFrame = theImageFrame;
			itsCacheFile = theCacheFile;
			// Held until dispose() or cancel() frees it; itsDisposed makes that release happen
			// once.
			itsImageFrame.grabInstance();
		}


		public boolean isDispatched()
		{
			return isDispatched;
		}

		public void setAsDispatched()
		{
			isDispatched = true;
		}

		protected synchronized void dispose()
		{
			if (!itsDisposed)
			{
				itsImageFrame.freeInstance();
				itsDisposed = true;
			}
		}

		/** The default <TT>run</TT> method on the underlying {@link Runnable}. */
		public void run()
		{
			boolean aFileDeletionNeeded = false;
			try
			{
				// itsCanceled is checked and itsInProgress is set under one lock, so cancel() and
				// the start of a write exclude each other. From here on, cancel() returns false.
				synchronized (this)
				{
					if (itsCanceled)
					{
						return;
					}
					itsInProgress = true;
				}
				if (itsImageFrame instanceof TaskStatusNotifiable)
				{
					((TaskStatusNotifiable) itsImageFrame).inProgress();
				}
				final Renderable aRenderable = itsImageFrame.getRenderable();
				if (aRenderable == null)
				{
					itsLogger.warn("Disk writing requested for file " + itsCacheFile + " but ImageFrame's Renderable is null");
					// A null Renderable is skipped without deleting any file; completed() is still
					// reported below.
					return;
				}
				else if (!itsCacheFile.exists())		// Don't rewrite a file that already exists.
				{
					// aTime is elapsed millis only when debug logging is on; otherwise it is a
					// start timestamp. It is therefore read only inside the same check below.
					final long aTime = saveRenderableToDiskCache(aRenderable, itsCacheFile);
					if (itsLogger.isDebugEnabled())
					{
						final double aTimeInSeconds = aTime / 1000.0;
						// Example: 4,194,304 bytes in 500 ms is 4 MB / 0.5 s = 8 MB/sec.
						final double aNumberOfMegabytes = aRenderable.getRequiredPixelDataBufferSize() / 1048576.0;
						itsLogger.debug("Executed request: \n"
								+ this + "\n"
								+ aRenderable.getRequiredPixelDataBufferSize() + " bytes in "
								+ aTime + " millis"
								+ " (" + (long) (aNumberOfMegabytes / aTimeInSeconds) + " MB/sec)"
								+ "\nQueue depth is now " + getQueueDepth());
					}
				}
			} 
			catch (java.lang.InterruptedException anException) 
			{
				// An interrupted or failed write may leave a partial file, so finally deletes it.
				aFileDeletionNeeded = true;
				return;
			} 
			catch (java.lang.ThreadDeath aThreadDeath) 
			{
				aFileDeletionNeeded = true;
				// Rethrown after marking the file for deletion, so the thread still dies.
				throw aThreadDeath;
			}
			catch (java.lang.Throwable aThrowable) 
			{
				aFileDeletionNeeded = true;
				itsLogger.error("Error while writing file " + itsCacheFile, aThrowable);
			}
			finally
			{
				if (itsImageFrame instanceof TaskStatusNotifiable)
				{
					boolean aCancelOccurred = false;
					synchronized (this)
					{
						// A canceled request was already reported through canceled() in cancel(),
						// so completed() is sent only otherwise.
						aCancelOccurred = itsCanceled;
					}
					if (!aCancelOccurred)
					{
						((TaskStatusNotifiable) itsImageFrame).completed();
					}
				}
				if (aFileDeletionNeeded)
				{
					itsLogger.warn("cache file deleted " + itsCacheFile.getAbsolutePath());
					itsCacheFile.delete();
				}
				// Releases the queue's reference to this request on every path, including the
				// early returns.
				freeInstance();
			}
		}


		/** Return the debugging string.  
		 *  This override attempts to provide indication of 
		 *  member variables to provide better debugging context. */
		public synchronized String toString()
		{
			final StringBuilder aBuffer = new StringBuilder(512);
			aBuffer.append("ImageFrameWritingRequest=").append(super.toString());
			aBuffer.append("\n[Priority       =").append(itsPriority);
			aBuffer.append("\n SequenceNumber =").append(itsSequenceNumber);
			aBuffer.append("\n CreationTime   =").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S").format(new Date(itsCreationTime)));
			aBuffer.append("\n CacheFile      =").append(itsCacheFile);
			aBuffer.append("\n SOPInstanceUID =").append(itsImageFrame.getSOPInstanceUID());
			aBuffer.append("\n FrameNumber    =").append(itsImageFrame.getFrameNumber());
			aBuffer.append("]");
			return aBuffer.toString();
		}

		public boolean cancel()
		{
			synchronized (this)
			{
				// A write already under way cannot be stopped.
				if (itsInProgress)
				{
					return false;
				}
				else if (itsCanceled)
				{
					// Repeat calls report success without freeing again.
					return true;
				}
				itsCanceled = true;

				// Free the reference to the ImageFrame
				if (!itsDisposed)
				{
					itsImageFrame.freeInstance();
					itsDisposed = true;
				}
			}

			if (itsImageFrame instanceof TaskStatusNotifiable)
			{
				((TaskStatusNotifiable) itsImageFrame).canceled();
			}
			return true;
		}


		public synchronized boolean isCancelled()
		{
			return itsCanceled;
		}


		public Prioritizable<Priority> clone(Priority theNewPriority)
		{
			// The constructor grabs its own frame reference; the state flags are copied
			// afterwards.
			final ImageFrameWritingRequest aNewRequest = new ImageFrameWritingRequest(itsImageFrame, itsCacheFile, theNewPriority);
			aNewRequest.itsDisposed = itsDisposed;
			aNewRequest.itsCanceled = itsCanceled;
			aNewRequest.itsInProgress = itsInProgress;
			aNewRequest.isDispatched = isDispatched;
			return aNewRequest;
		}




	}

	private static class ImageFrameDiskCacheWriterThreadFactory implements ThreadFactory
	{

		final AtomicInteger itsThreadNumber = new AtomicInteger();

		ImageFrameDiskCacheWriterThreadFactory()
		{
		}
		
		public Thread newThread(Runnable theRunnable)
		{
			final Thread aThread = new Thread(theRunnable, "ImageFrameDiskCacheWriter-" + itsThreadNumber.getAndIncrement());
			// Daemon, so pending writes never keep the JVM alive.
			aThread.setDaemon(true);
			// Read when a thread is created, so a change affects only later threads.
			aThread.setPriority(itsThreadPriority);
			return aThread;
		}

	}

	/**
	 * One writer thread: queue order is write order, and a pause halts all writing.
	 */
	private final static int MAXIMUM_THREADS = 1;
	private static final long THREAD_IDLE_TIMEOUT = 10l;

	// --- CONSTANTS ---

	/** Whether to boost the calling thread's priority while clearing the queue */
	public final static boolean USE_HIGH_PRIORITY_IO = Runtime.getRuntime().availableProcessors() > 2;
	static int itsThreadPriority = Thread.NORM_PRIORITY;

	// --- PRIVATE MEMBER VARIABLES ---

	/** Flag to indicate that the writer thread should pause */
	private boolean itsPausedCondition;

	/** Lock for signalaling */
	private ReentrantLock itsPauseLock = new ReentrantLock();

	/**
	 * Awaited in beforeExecute and waitWhilePaused; signalled only by resume().
	 */
	private Condition itsUnpausedCondition = itsPauseLock.newCondition();

	// --- PRIVATE STATIC FINAL VARIABLES ---

	private final static ImageFrameDiskCacheWriter itsInstance = new ImageFrameDiskCacheWriter();

	/**
	 * Initialized after itsInstance in static order, so the constructor must not log.
	 */
	private static final Logger itsLogger = Logger.getLogger(ImageFrameDiskCacheWriter.class);

	/** Used to restart the disk writer after certain amount of time */
	private final ScheduledExecutorService itsAutoResumeScheduler = Executors.newSingleThreadScheduledExecutor();

	/** The {@link ScheduledFuture} for the task that resumes the writer */
	private ScheduledFuture itsAutoResumeTimerTask;

	/** Schedule a request to write a low priority
	 *  frame of an {@link ImageFrame} out to disk cache. */
	void requestLowPriorityDiskCaching(CacheableImageFrameImpl theImageFrame, File theCacheFile)
	throws RejectedExecutionException
	{
		requestDiskCaching(theImageFrame, theCacheFile, Priority.LOW, true);
	}

	/** Schedule a request to write a medium priority
	 *  frame of an {@link ImageFrame} out to disk cache. */
	void requestMediumPriorityDiskCaching(CacheableImageFrameImpl theImageFrame, File theCacheFile)
	throws RejectedExecutionException
	{
		requestDiskCaching(theImageFrame, theCacheFile, Priority.MEDIUM, true);
	}

	/** Schedule a request to write a high priority
	 *  frame of an {@link ImageFrame} out to disk cache. */
	void requestHighPriorityDiskCaching(CacheableImageFrameImpl theImageFrame, File theCacheFile)
	throws RejectedExecutionException
	{
		requestDiskCaching(theImageFrame, theCacheFile, Priority.HIGH, true);
	}


	/**
	 * This method only works for {@link ImageFrame} objects
	 * that have already had disk caching requested.
	 * @param theImageFrame
	 */
	public void requestDiskCachingPriorityChangeToHighPriority(ImageFrame theImageFrame)
	{
		requestDiskCachingPriorityChange(theImageFrame, Priority.HIGH);
	}

	/**
	 * This method only works for {@link ImageFrame} objects
	 * that have already had disk caching requested.
	 * @param theImageFrame
	 */
	public void requestDiskCachingPriorityChangeToMediumPriority(ImageFrame theImageFrame)
	{
		requestDiskCachingPriorityChange(theImageFrame, Priority.MEDIUM);
	}

	/**
	 * This method only works for {@link ImageFrame} objects
	 * that have already had disk caching requested.
	 * @param theImageFrame
	 */
	public void requestDiskCachingPriorityChangeToLowPriority(ImageFrame theImageFrame)
	{
		requestDiskCachingPriorityChange(theImageFrame, Priority.LOW);
	}

	/**
	 * This method only works for {@link ImageFrame} objects
	 * that have already had disk caching requested.
	 * @param theImageFrame
	 */
	public void requestDiskCachingPriorityChange(ImageFrame theImageFrame, Priority theNewPriority)
	{
		// UNKNOWN is never a target. Only frames whose task is a writing request of a different
		// priority are touched.
		if (theImageFrame instanceof CacheableImageFrameImpl && theNewPriority != Priority.UNKNOWN)
		{
			final CacheableImageFrameImpl anImageFrame = (CacheableImageFrameImpl) theImageFrame;
			final CancelablePrioritizable<DiskCachingTaskType, Priority> aDiskCachingTask = anImageFrame.getDiskCachingTask();
			if (aDiskCachingTask instanceof ImageFrameWritingRequest && aDiskCachingTask.getPriority() != theNewPriority)
			{
				// Cloned before cancelling. If cancel() fails because the write has started, the
				// frame keeps its old task.
				final ImageFrameWritingRequest aNewRequest = (ImageFrameWritingRequest) aDiskCachingTask.clone(theNewPriority);
				try
				{
					// This extra reference keeps the frame alive while cancel() frees the old
					// request's hold.
					anImageFrame.grabInstance();
					// The canceled request stays queued. When it is reached, its run() returns
					// without writing.
					if (aDiskCachingTask.cancel())
					{
						anImageFrame.setDiskCachingTask(aNewRequest);
						execute(aNewRequest);
						aNewRequest.setAsDispatched();
					}
					else
					{
						aNewRequest.freeInstance();
					}
				}
				finally
				{
					anImageFrame.freeInstance();
				}
			}
		}
	}

	/** Schedule a request to write an {@link ImageFrame} 
	 *  out to disk or paging cache. */
	void requestDiskCaching(CacheableImageFrameImpl theImageFrame, File theCacheFile, Priority thePriority, boolean saveToDisk)
	throws RejectedExecutionException
	{
		ImageFrameWritingRequest aRequest = null;
		try
		{
			aRequest = new ImageFrameWritingRequest(theImageFrame, theCacheFile, thePriority);
			theImageFrame.setDiskCachingTask(aRequest);
			
			// Only queue the write when requested
			if (saveToDisk)
			{
				// If saveToDisk is false, the request stays attached to the frame with its
				// reference and can be queued later. This monitor is shared with clear(), so
				// queuing does not interleave with its pause and drain.
				synchronized (this) {
					execute(aRequest);
					aRequest.setAsDispatched();
				}
			}
			// Cleared on success, so finally frees the request only when construction, setup or
			// execute threw.
			aRequest = null;
		}
		finally
		{
			if (aRequest != null)
			{
				aRequest.freeInstance();
			}
		}
	}

	/** Schedule a request to write an {@link ImageFrame} out to disk */
	void requestDiskCaching(ImageFrameWritingRequest theRequest)
	throws RejectedExecutionException
	{
		synchronized (this) {
			execute(theRequest);
			theRequest.setAsDispatched();
		}
	}


	// --- PUBLIC MEMBER FUNCTIONS ---

	/** Obtain the singleton reference. */
	public final static ImageFrameDiskCacheWriter getInstance() 
	{
		return itsInstance;
	}


	// --- PRIVATE MEMBER FUNCTIONS ---

	/** Instantiate a new <TT>ImageFrameDiskCacheWriter</TT>. */
	private ImageFrameDiskCacheWriter()
	{
		// The queue compares tasks by natural order, so anything given to execute must be one of
		// these requests.
		super(MAXIMUM_THREADS, MAXIMUM_THREADS, THREAD_IDLE_TIMEOUT, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>(), new ImageFrameDiskCacheWriterThreadFactory());
	}


	protected void beforeExecute(Thread theThread, Runnable theRunnable)
	{
		super.beforeExecute(theThread, theRunnable);

		// Check to see if we've been asked to pause processing
		itsPauseLock.lock();
		// Runs on the worker before each task, so a pause holds the next task while one already
		// running finishes.
		try
		{
			while (itsPausedCondition)
			{
				itsUnpausedCondition.await();
			}
		}
		catch (InterruptedException anException)
		{
			// Restores the interrupt flag and returns, so the task still runs and sees the
			// interrupt.
			theThread.interrupt();
			return;
		}
		finally
		{
			itsPauseLock.unlock();
		}
	}

	/** Pause this disk writer */
	public void pause()
	{
		itsPauseLock.lock();
		try
		{
			// Cancelling a pending auto-resume stops an earlier timed pause from ending this
			// open-ended one.
			if (itsAutoResumeTimerTask != null)
			{
				itsAutoResumeTimerTask.cancel(true);
				itsAutoResumeTimerTask = null;
			}
			itsPausedCondition = true;
		}
		finally
		{
			itsPauseLock.unlock();
		}
		itsLogger.debug("ImageFrameDiskCacheWriter paused");
	}


	/** Pause this disk writer */
	public void pause(int thePauseTime)
	{
		// There is a 100 ms floor: pause(20) waits 100 ms.
		if (thePauseTime < 100)
		{
			thePauseTime = 100;
		}
		itsPauseLock.lock();
		try
		{
			// Any earlier timer is replaced, so the latest call sets the resume time.
			if (itsAutoResumeTimerTask != null)
			{
				itsAutoResumeTimerTask.cancel(true);
				itsAutoResumeTimerTask = null;
			}
			itsAutoResumeTimerTask = itsAutoResumeScheduler.schedule(() -> {
				try
				{
					itsPauseLock.lock();
					// Cleared before resume() so that resume() does not cancel(true) this running
					// task and interrupt its own thread.
					itsAutoResumeTimerTask = null;
					resume();
				}
				finally
				{
					itsPauseLock.unlock();
				}},
				thePauseTime,
				TimeUnit.MILLISECONDS
				);
			itsPausedCondition = true;
		}
		finally
		{
			itsPauseLock.unlock();
		}
		if (itsLogger.isDebugEnabled())
		{
			itsLogger.debug("ImageFrameDiskCacheWriter paused with auto-resume in " + thePauseTime + " millis");
		}
	}

	/** Resume this disk writer */
	public void resume()
	{
		itsPauseLock.lock();
		try
		{
			if (itsAutoResumeTimerTask != null)
			{
				itsAutoResumeTimerTask.cancel(true);
				itsAutoResumeTimerTask = null;
			}
			itsPausedCondition = false;
			// Wakes the worker in beforeExecute and any waitWhilePaused callers.
			itsUnpausedCondition.signalAll();
		}
		finally
		{
			itsPauseLock.unlock();
		}
		if (itsLogger.isDebugEnabled())
		{
			itsLogger.debug("ImageFrameDiskCacheWriter resumed. Queue depth is " + getQueueDepth());
		}
	}


	/** Check for pause state and wait as necessary 
	 *  until resume condition is signalled. */
	void waitWhilePaused() throws InterruptedException
	{
		// Lets other threads honour a pause. An interrupt while waiting propagates, and the lock
		// is still released.
		itsPauseLock.lock();
		try
		{
			while (itsPausedCondition)
			{
				itsUnpausedCondition.await();
			}
		}
		finally
		{
			itsPauseLock.unlock();
		}
	}


	/** Utility function for saving a {@link Renderable} 
	 *  to a {@link File} in disk cache. */
	public static long saveRenderableToDiskCache(Renderable theRenderable, File theCacheFile) 
	throws java.lang.Throwable 
	{
		// theCacheFile must have a parent. The mkdirs result is ignored, so an existing directory
		// is fine.
		theCacheFile.getParentFile().mkdirs();
		CacheFileLockManager.CacheFileLock aLock = null;
		long aTime = -1;
		try 
		{
			aLock = CacheFileLockManager.lockExclusiveInterThreadOnly(theCacheFile);
			aTime = System.currentTimeMillis();
			theRenderable.saveToFileLocked(theCacheFile.getAbsolutePath());
			if (itsLogger.isDebugEnabled())
			{
				// Elapsed time is computed only with debug on; otherwise the start timestamp is
				// returned.
				aTime = System.currentTimeMillis() - aTime;
				itsLogger.debug("File " + theCacheFile.getAbsolutePath() 
						+ " saved to disk in " + aTime + " ms");
			}
		}
		finally 
		{
			if (aLock != null) 
			{
				// Released even when saving throws.
				aLock.release();
			}
		}
		return aTime;
	}

	/** Empty the queue up to this priority allow a 
	 *  thread to wait until these have been written. */
	public void flush(Priority thePriorityToFlush)
	throws InterruptedException
	{
		final Object aNotificationObject = new Object();
		// The monitor is held before execute, so run() cannot reach notifyAll until wait()
		// releases it, and the wakeup cannot be missed.
		synchronized (aNotificationObject)
		{
			// With one worker, the marker runs after higher-priority requests ahead of it and
			// earlier ones of the same priority. Lower priorities stay queued.
			execute(new QueueFlushNotificationRequest(thePriorityToFlush, aNotificationObject));
			// Returns once the marker runs. clear() also runs drained markers, so this wait ends
			// even if the queue is emptied.
			aNotificationObject.wait();
		}
	}


	/** Remove and free (release references to) all
	 *  of the pending caching requests. */
	public void clear()
	{
		final LinkedList<Runnable> aRemovedList = new LinkedList<Runnable>();
		final int aPreviousPriority = Thread.currentThread().getPriority();

		try
		{
			// The boost applies only with more than two processors, and finally restores the old
			// priority.
			if (USE_HIGH_PRIORITY_IO)
			{
				Thread.currentThread().setPriority(Worker.THREAD_PRIORITY_TIME_CRITICAL);
			}
			synchronized (this)
			{
				// Pausing first stops the worker from starting more tasks. A task it has already
				// taken is not in the queue, so it is not drained and runs after resume().
				pause();
				super.getQueue().drainTo(aRemovedList);
			}
		}
		finally
		{
			resume();

			// Any thread waiting for us to flush up
			// to a certain priority needs to be notified
			// so that it can wake up and carry on.
			for (Runnable aRunnable : aRemovedList)
			{
				if (aRunnable instanceof QueueFlushNotificationRequest)
				{
					try
					{
						((QueueFlushNotificationRequest) aRunnable).run();
					}
					catch (Throwable aThrowable)
					{
						itsLogger.error("QueueFlushNotificationRequest.run() threw an exception", aThrowable);
					}
				}
				
				// Return the reference to the earlier queue operation
				if (aRunnable instanceof ReferenceCounted)
				{
					try
					{
						((ReferenceCounted) aRunnable).freeInstance();
					}
					catch (Exception anException)
					{
						itsLogger.error("Error while releasing counted reference", anException);
					}
				}
			}
			Thread.currentThread().setPriority(aPreviousPriority);
		}

	}


	@Override
	public void shutdown()
	{
		// Routed to shutdownNow, so pending requests are released unwritten rather than run.
		shutdownNow();
	}


	public List<Runnable> shutdownNow()
	{
		final List<Runnable> aRemovedList = super.shutdownNow();
		// Tasks that never ran still hold their queue reference.
		for (Runnable aRunnable : aRemovedList)
		{
			if (aRunnable instanceof ReferenceCounted)
			{
				((ReferenceCounted) aRunnable).freeInstance();
			}
		}
		return aRemovedList;
	}


	/** Returns the current queue depth. */
	public int getQueueDepth()
	{
		// Counts only queued tasks, not one the worker is running or holding in beforeExecute.
		return getQueue().size();
	}
}
