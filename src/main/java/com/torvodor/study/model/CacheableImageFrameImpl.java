/*
 * An image frame whose reference count is tied to an ImageFrameCache. When freeing drops the count
 * to one, the remaining reference is handed to the cache, and when grabbing raises it back to two,
 * the cache gives it up. Both changes happen while holding the cache's monitor and then the
 * frame's own, so the count and the cache's managed state change together, and callers must keep
 * that lock order. The frame also carries a removed flag and the disk caching task scheduled for
 * it, which the task status callbacks clear.
 */
package com.torvodor.study.model;

import com.torvodor.decompression.Renderable;
import com.torvodor.util.CancelablePrioritizable;
import com.torvodor.util.DiskCachingTaskType;
import com.torvodor.util.TaskStatusNotifiable;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.log4j.Logger;

public class CacheableImageFrameImpl extends ImageFrameImpl implements TaskStatusNotifiable<DiskCachingTaskType>
{

   public CacheableImageFrameImpl(String theSOPInstanceUID, int theFrameNumber,
                                  Renderable theRenderable, ImageFrameCache theCache)
   {
      super(theSOPInstanceUID, theFrameNumber, theRenderable);
      itsCache = theCache;
   }

   @Override
   void updateLastUseTime()
   {
      // The use time is refreshed only while more than one reference is held, so touches while
      // just the cache's reference remains do not count as use.
      if (getReferenceCount() > 1)
         super.updateLastUseTime();
   }

   @Override
   public void freeInstance()
   {
      synchronized (itsCache)
      {
         synchronized (this)
         {
            // Freeing the last reference while the cache manages the frame is refused. Any trace
            // records go into the error log, and the RuntimeException is thrown before the count
            // changes.
            if ((getReferenceCount() == 1) && itsCache.isManaged(this))
            {
               final StringWriter aStringWriter = new StringWriter();
               final PrintWriter aWriter = new PrintWriter(aStringWriter);
               printTraceRecords(this, aWriter);
               aWriter.close();
               String aTrace = aStringWriter.toString();

               final RuntimeException anException = new RuntimeException("Invalid attempt to free final counted reference to ImageFrame owned by ImageFrameCache " +
                                                                         this.toString());
               itsLogger.error("Invalid attempt to free final counted reference to ImageFrame owned by ImageFrameCache: " +
                               ((aTrace.length() == 0) ? "No reference count trace records available - set system property com.torvodor.util.ReferenceCounted.tracing to enable tracing of reference counting"
                                                      : ("reference count trace: \n" + aTrace)));
              throw anException;
            }
            super.freeInstance();

            // Debug output lists the caller chain, filtered to two package prefixes.
            if(itsLogger.isDebugEnabled())
            {
               itsLogger.debug("freeInstance " + getSOPInstanceUID() + "-" + getFrameNumber() + " " + getReferenceCount());
               StackTraceElement[] elements = Thread.currentThread().getStackTrace();
               if (elements != null && elements.length > 0)
               {
                  for(StackTraceElement elem:elements)
                  {
                     if (elem.getClassName().startsWith("com.torvodor") || elem.getClassName().startsWith("com.zennerel"))
                     {
                        itsLogger.debug(elem.getClassName() + "." + elem.getMethodName());
                     }
                  }
               }
            }

            // For example, a count of 3 freed to 2 leaves the cache alone, while 2 freed to 1
            // hands the remaining reference to the cache.
            if (getReferenceCount() == 1)
            {
               itsCache.manageReference(this);
            }
         }
      }
   }

   public void grabInstance()
   {
      synchronized (itsCache)
      {
         synchronized (this)
         {
            super.grabInstance();

            if(itsLogger.isDebugEnabled())
            {
               itsLogger.debug("grabInstance " + getSOPInstanceUID() + "-" + getFrameNumber() + " " + getReferenceCount());
               StackTraceElement[] elements = Thread.currentThread().getStackTrace();
               if (elements != null && elements.length > 0)
               {
                  for(StackTraceElement elem:elements)
                  {
                     if (elem.getClassName().startsWith("com.torvodor") || elem.getClassName().startsWith("com.zennerel"))
                     {
                        itsLogger.debug(elem.getClassName() + "." + elem.getMethodName());
                     }
                  }
               }
            }

            // For example, a count of 1 held only by the cache, grabbed to 2, takes the frame out
            // of cache management while a user holds it. Going from 2 to 3 changes nothing.
            if (getReferenceCount() == 2)
            {
               itsCache.unmanageReference(this);
            }
         }
      }
   }

   public synchronized boolean isRemoved()
   {
      return itsRemoved;
   }

   /**
    * Once set, the flag is never cleared in this class.
    */
   synchronized void setRemoved()
   {
      itsRemoved = true;
   }

   @Override
   public synchronized void canceled()
   {
      // All three callbacks clear the task, so getDiskCachingTask returns null once the task was
      // canceled, has finished or has started.
      itsDiskCachingTask = null;
   }

   @Override
   public void completed()
   {
      itsDiskCachingTask = null;
   }

   @Override
   public void inProgress()
   {
      itsDiskCachingTask = null;
   }

   synchronized CancelablePrioritizable<DiskCachingTaskType, ImageFrameDiskCacheWriter.Priority> getDiskCachingTask()
   {
      return itsDiskCachingTask;
   }

   /**
    * Holds the task handle so it can be looked up or canceled while it is still queued.
    */
   synchronized void setDiskCachingTask(CancelablePrioritizable<DiskCachingTaskType, ImageFrameDiskCacheWriter.Priority> theTask)
   {
      itsDiskCachingTask = theTask;
   }

   private CancelablePrioritizable<DiskCachingTaskType, ImageFrameDiskCacheWriter.Priority> itsDiskCachingTask;
   private boolean itsRemoved;

   private final ImageFrameCache itsCache;
   private static final long serialVersionUID = -8831276356033263167L;
   private static final Logger itsLogger = Logger.getLogger(CacheableImageFrameImpl.class);

}
