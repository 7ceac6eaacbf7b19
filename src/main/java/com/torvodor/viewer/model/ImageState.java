package com.torvodor.viewer.model;

/**
 * Class defines the state of an Image's frames: whether the image is viewed
 * and where its frames are cached.
 */
public class ImageState implements Cloneable
{
	public enum PreCacheState
	{
		/**
		 * Initial state.
		 */
		onServer,

		/**
		 * Indicates that the Image frames are stored in disk cache in 
		 * decompressed format.
		 */
		onDiskDecompressed,

		/**
		 * Indicates that the Image frames are available in memory cache in decompressed format.
		 */
		inMemoryDecompressed,

		/*
		 * Unavailable frames will mean: that the frames are not on the server,
		 * can not be loaded or are corrupted.
		 */
		unAvailable;
	};

	/**
	 * indicates if image is currently viewed
	 */
	private boolean m_isViewed = false;

	/**
	 * indicates the current state of frames in viewer cache.
	 */
	private PreCacheState m_precacheState = PreCacheState.onServer;
	
	/**
	 * Copies through the constructor instead of super.clone(). Both fields are a boolean and an
	 * enum, so the copy is complete and independent.
	 */
	@Override
	public ImageState clone()
	{
		return new ImageState(this.getPreCacheState(), this.isViewed());
	}
	
	public ImageState(PreCacheState precacheState, boolean isViewed)
	{
		this.m_isViewed = isViewed;
		this.m_precacheState = precacheState;
	}

	public boolean isViewed()
	{
		return m_isViewed;
	}

	public PreCacheState getPreCacheState()
	{
		return m_precacheState;
	}

	public void setViewed(boolean isViewed)
	{
		this.m_isViewed = isViewed;
	}

	public void setPreCacheState(PreCacheState precacheState)
	{
		this.m_precacheState = precacheState;
	}

	@Override
	public String toString()
	{
		// Object.toString adds the class name and identity hash, so distinct instances can be told
		// apart in logs.
		String theString = "[" + super.toString() + ", isViewed: " + m_isViewed + ", precacheState: " + m_precacheState
				+ "]";

		return theString;
	}
}
