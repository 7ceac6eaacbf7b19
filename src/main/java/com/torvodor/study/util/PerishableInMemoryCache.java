/*
 * Holds values in a HashMap, guarded by synchronizing on that map. Each entry is stamped with its
 * creation time from System.nanoTime and a lifespan converted from milliseconds to nanoseconds. A
 * daemon thread started by the constructor sleeps for the purge interval, then drops entries whose
 * lifespan has passed. get and containsKey never check age, so an expired entry stays visible
 * until the next purge runs.
 */
package com.torvodor.study.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PerishableInMemoryCache<K, T> 
{
	protected class PerishableCacheObject
	{
		private static final long MS_TO_NS = 1000000;
		
		public final long createdAt;
		public T value;
		public long lifespan;
		
		protected PerishableCacheObject(T value, long lifespan)
		{
			createdAt = System.nanoTime();
			
			this.value = value;
			// Example: a lifespan of 5000 ms becomes 5,000,000,000 ns, the unit that purge
			// compares against nanoTime readings.
			this.lifespan = lifespan * MS_TO_NS;
		}
	}
	
	private final long lifespan;
	
	private final Thread cleanerThread;
	private final HashMap<K, PerishableCacheObject> cacheMap = new HashMap<K, PerishableCacheObject>();
	
	/**
	 * 
	 * @param lifespan - How long the objects may live in the cache, in milliseconds
	 * @param purgeInterval - How long to wait between attempts to flush out dead cache members (in ms)
	 */
	public PerishableInMemoryCache(final long lifespan, final long purgeInterval)
	{
		this.lifespan = lifespan;

		Runnable clean = new Runnable()
        {
            public void run()
            {
            	// The loop ends on interruption, whether seen by this flag check or as the
            	// InterruptedException that sleep throws.
            	while (!Thread.interrupted())
				{
            		try
					{
						Thread.sleep(purgeInterval);
						purge();
					}
					catch(InterruptedException e)
					{
						break;
					}
				}
            }
        };
        cleanerThread = new Thread(clean);
        cleanerThread.setDaemon(true);
        cleanerThread.start();
	}

	public void put(K key, T value)
	{
		synchronized (cacheMap)
		{
			cacheMap.put(key, new PerishableCacheObject(value, lifespan));
		}
	}
	
	/**
	 * Puts an object in the cache with a custom lifespan
	 * @param key
	 * @param value
	 * @param customLifespan
	 */
	public void put(K key, T value, long customLifespan)
	{
		synchronized (cacheMap)
		{
			cacheMap.put(key, new PerishableCacheObject(value, customLifespan));
		}
	}
	
	public T get(K key)
	{
		synchronized (cacheMap)
		{
			PerishableCacheObject cacheObject = cacheMap.get(key);
			
			if(cacheObject == null)
			{
				return null;
			}
			
			return cacheObject.value;
		}
	}

	public boolean containsKey(K key)
	{
		synchronized (cacheMap)
		{
			return cacheMap.containsKey(key);
		}
	}
	
	public T remove(K key)
	{
		PerishableCacheObject removed = null;
		
		synchronized (cacheMap)
		{
			removed = cacheMap.remove(key);
		}
		
		if(removed == null)
		{
			return null;
		}
		
		return removed.value;
	}
		
	private void purge()
	{
		long currentTime = System.nanoTime();

		ArrayList<K> keysToRemove = new ArrayList<K>();

		synchronized (cacheMap)
		{
			Iterator<?> iter = cacheMap.entrySet().iterator();
			
			while (iter.hasNext())
			{
				@SuppressWarnings("unchecked")
				Map.Entry<K, PerishableCacheObject> pair = (Map.Entry<K, PerishableCacheObject>) iter.next();
				PerishableCacheObject value = pair.getValue();
								
				// An entry expires once now minus its lifespan reaches its creation time; with
				// 5000 ms, an entry created at t ns is dropped by the first purge at or after t +
				// 5e9 ns.
				if (value != null && value.createdAt <= currentTime - value.lifespan)
				{
					keysToRemove.add(pair.getKey());
				}
			}
		}

		// Keys are removed only after the scan, so the map is never changed while its entry
		// iterator is in use.
		for (K key : keysToRemove)
		{
			synchronized (cacheMap)
			{
				cacheMap.remove(key);
			}
		}
	}
}
