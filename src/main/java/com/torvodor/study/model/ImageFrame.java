package com.torvodor.study.model;

import com.torvodor.decompression.Renderable;
import com.torvodor.util.ReferenceCountedI;

/**
 * Reference counted: holders such as the disk cache writer grab a reference while they keep a
 * frame and free it afterwards.
 */
public interface ImageFrame extends ReferenceCountedI {

	public abstract String getSOPInstanceUID();

    public abstract int getFrameNumber();

    public abstract long getLastUseTime();

    /** 
     * Obtain the {@link Renderable} for this ImageFrame.  null may
     * be returned if the image requested is not immediately available.
     * @return Renderable or null if not immediately available.
     */
	public abstract Renderable getRenderable();

}
