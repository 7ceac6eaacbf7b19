package com.torvodor.client.worklist.display.widget.table;

import com.torvodor.client.utilities.cache.StudyCacheManagerServiceInvoker;
import com.torvodor.client.worklist.core.data.DisplayInfo;
import com.torvodor.client.worklist.core.data.WorklistEntry;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * This class is used to lazy update cached image numbers. The Point of
 * this class is to queue up requests to cached images on the Cache
 * Manager while we are waiting on other rows to be updated. It will
 * queue up as many requests as needed and release workerThreads as the
 * queue depletes.
 */
public class WorklistImageCounterUpdater
{
	/**
	 * Singleton pattern implementation for this class. Provides a singular instance of WorklistImageCounterUpdater 
	 */
    private static class SingletonHolder
    {
        /**
         * Holder-class idiom: the instance is created on the first getInstance call, and class
         * initialization makes that thread-safe.
         */
        public static final WorklistImageCounterUpdater INSTANCE = new WorklistImageCounterUpdater();
    }
    
    public static WorklistImageCounterUpdater getInstance()
    {
        return SingletonHolder.INSTANCE;
    }
	
	/**
	 * A map of updaters that either have not run or have not completed, guarded by synchronizing on it.
	 * When an Updater is completed it will be removed from this map. 
	 */
	private static final Map<Updater, Future<?>> itsUpdaterMap = new HashMap<Updater, Future<?>>();
    
    /**
	 * Number of Threads to use to update cached image numbers
	 */
	private static final int UPDATE_POOL_SIZE = 6;
	
	/**
	 * Core and maximum sizes are both 6 and the queue is unbounded, so at most 6 updaters run at
	 * once. Further requests wait in the queue and never add threads.
	 */
	private static final int MAX_POOL_SIZE = 6;
	
	/**
	 * The number of seconds to keep created threads alive after the list of worker is depleted.
	 */
	private static final long KEEP_ALIVE = 5;
	
	/**
	 * Resource pool of threads to run num image updaters.
	 */
	private final ThreadPoolExecutor
		itsCounterUpdateThreadPool = new ThreadPoolExecutor(UPDATE_POOL_SIZE,
															MAX_POOL_SIZE,
									     					KEEP_ALIVE,
									    					TimeUnit.SECONDS,
									    					new LinkedBlockingQueue<Runnable>());
	
	/**
	 * An updater task whose main purpose is to make a call to the cache manager class and update the image number to 
	 * a WorklistEntry. 
	 */
	private static class Updater implements Runnable
	{
		// our private logger
		private static final Logger itsLogger = Logger.getLogger(Updater.class);
		
		/**
		 * The table model used to look up the display info and the cached image count
		 */
		private final WorklistTableModel itsTableModel;
		
		/**
		 * The entry that needs to be updated with the number of cached images
		 */
		private final WorklistEntry itsEntry;
		
		/**
		 * A finished listener that will be run once the thread runs to completion
		 */
		private final FinishedListener itsFinishedListener;
		
		/**
		 * public constructor
		 * 
		 * @param theTableModel the table model
		 * @param theEntry the worklist entry
		 * @param theFinishedListener the finished listener
		 */
		public Updater(WorklistTableModel theTableModel, WorklistEntry theEntry, final FinishedListener theFinishedListener){
			itsTableModel = theTableModel;
			itsEntry = theEntry;
			itsFinishedListener = theFinishedListener;
		}
		
		@Override
		public int hashCode()
		{
			// Equality and hash use only the table model and entry, not the listener. This lets
			// removeEntry build a lookup key with a null listener, and makes a second request for
			// the same pair match the pending one. Neither field may be null; addUpdateEntry
			// rejects nulls.
			return itsTableModel.hashCode() ^ itsEntry.hashCode();
		}
		
		@Override
		public boolean equals(Object theObject)
		{
			// if not the same declared type return false
			if(!(theObject instanceof Updater))
			{
				return false;
			}
			
			// if same return true
			if(theObject == this)
			{
				return true;
			}
			
			// check field for equality
			final Updater anOther = (Updater)theObject;
			
			return  this.itsTableModel.equals(anOther.itsTableModel) &&
					this.itsEntry.equals(anOther.itsEntry);
		}
		
		@Override
		public void run()
		{
			try
			{
	            // Check if disk cache is full
	            final boolean aIsCacheFull = StudyCacheManagerServiceInvoker.getInstance().isCacheFull();
	            
	            // A full cache is only logged here; it also decides the branch taken below.
	            if(aIsCacheFull)
	            {
	                itsLogger.warn("Disk cache is full.");
	            }
	            
				// Get the worklist display info
				DisplayInfo displayInfo = null;
				
				if (itsTableModel != null && 
					itsTableModel.getTableView() != null &&  
					itsTableModel.getTableView().getWorklistDisplay() != null)
				{
					displayInfo = itsTableModel.getTableView().getWorklistDisplay().getDisplayInfo();
				}
				
				// Determine if the number is cached should be zero because this study is cacheable and cached
				boolean aStudyIsAutoCacheable = itsEntry.isAutoCacheable(displayInfo); 
				
				// Three cases: with no display info or caching disallowed, the count is untouched.
				// An auto-cacheable study with room in the cache is implied to have 0 cached
				// images. Only the remaining case queries the count.
				if (displayInfo == null || !displayInfo.isWorklistAllowsCaching())
				{
					// Leave cached count as is
				}
	            // If study is autocacheable and cache is not full, then cached # is implied as 0
	            else if (aStudyIsAutoCacheable && !aIsCacheFull)
                {
                    // Do nothing - Implicitly treat cached # as 0
                }
				else
				{
					final String aStudyInstanceUID = itsEntry.getStudyInstanceUID();
					
					if (aStudyInstanceUID != null)
					{
						// Get number of Cached Images for specific study UID
						final int aCount = itsTableModel.getCachedImageCount(aStudyInstanceUID);
		
						// A negative count is treated as no answer and leaves the entry unchanged.
						if(aCount >= 0)
						{
							itsEntry.setCachedImageCount(aCount);
							
							// Runs only after a valid count was stored.
							if (!aStudyIsAutoCacheable)
							{
								// Mark the study as unused if it was auto-cached but is no longer auto-cacheable
								StudyCacheManagerServiceInvoker.getInstance().setStatusUnusedIfAutocached(aStudyInstanceUID);								
							}
						}
					}
				}
			}
			catch (Exception e)
			{
	            // The listener below still runs after an exception, so the pair is removed from
	            // the map and can be requested again.
	            itsLogger.error("Error updating number of images for " + itsEntry.getStudyInstanceUID(), e);
			}
			
			// If this did not run, the pair would stay in the map and addUpdateEntry would ignore
			// it from then on.
			if(itsFinishedListener != null)
			{
				itsFinishedListener.onFinished(this);
			}
		}
		
		/**
		 * A finished listener for when the updater is run. The onFinished method is called on the
		 * updater's own thread at the end of its run method.
		 */
		public interface FinishedListener
		{
			/**
			 * Called when the updater thread is finished running or when run method completes.
			 * @param theUpdater the updater that finished running
			 */
			public void onFinished(final Updater theUpdater);
		}
	}
	
	/**
	 * Adds an entry to be updated with the number of cached images, unless it is already pending.
	 * This method will spawn a new thread (if not exceeded max POOL SIZE) or place this entry in
	 * a queue for the thread to run as soon as it is available.
	 * 
	 * @param theTableModel
	 * @param theEntry
	 */
	public void addUpdateEntry(final WorklistTableModel theTableModel, final WorklistEntry theEntry)
	{
		// if any of the arguments are null return
		if(theTableModel == null || theEntry == null){ return; }
		
		// Atomic
		synchronized (itsUpdaterMap)
		{
			// construct updater
			final Updater anUpdater = new Updater(theTableModel, theEntry, new Updater.FinishedListener()
			{
				@Override
				public void onFinished(Updater theSource)
				{
					// remove finished from updater map
					synchronized (itsUpdaterMap)
					{
						// Runs on a pool thread and needs the same lock. If the task finishes
						// before addUpdateEntry stores its future, this waits until the put is
						// done, so the remove always comes after the put.
						itsUpdaterMap.remove(theSource);
					}
				}
			});
			
			// No Thread running on this information so far, start a new one
			if(!itsUpdaterMap.containsKey(anUpdater))
			{
				// A pair that is already pending is not submitted again, so duplicate requests are
				// dropped.
				final Future<?> aFutureTask = itsCounterUpdateThreadPool.submit(anUpdater);
				
				// put entry in the updater map
				itsUpdaterMap.put(anUpdater, aFutureTask);
			}
		}
	}
	
	
	/**
	 * Removes the worklist entry from the queue of things to be updated.
	 * 
	 * @param theTableModel
	 * @param theEntry
	 * 
	 * @return true if entry was removed from the queue, false if not
	 */
	public boolean removeEntry(final WorklistTableModel theTableModel, final WorklistEntry theEntry)
	{
		// if arguments are incorrect return false
		if(theTableModel == null || theEntry == null){ return false; }
		
		// Atomic
		synchronized (itsUpdaterMap)
		{
			// construct updater
			final Updater anUpdater = new Updater(theTableModel, theEntry, null);
			
			if(itsUpdaterMap.containsKey(anUpdater))
			{
				// attempt to cancel, if fails.. it means it has already started running so return false
				if(itsUpdaterMap.get(anUpdater).cancel(false))
				{
					itsUpdaterMap.remove(anUpdater);
					return true;
				}
				else
				{
					// The task is already running; finished tasks have been removed by their
					// listener.
					return false;
				}
			}
			else
			{
				return false;
			}
		}
	}
}
