/*
 * Writes each byte-array buffer from an input buffer queue straight to an output stream, and
 * closes the stream when a null buffer arrives as the end marker. The first IOException from a
 * write, flush or close is kept and read back through getThrowable. A write failure also closes
 * the stream, and later buffers are then dropped. Stream access happens under this object's
 * monitor, so puts, flushes and closes from different threads are serialized.
 */
package com.torvodor.study.loader;

import com.torvodor.study.model.ImageFrameDiskCacheWriter;
import com.torvodor.util.ByteArrayInputBuffer;
import com.torvodor.util.InputBuffer;
import com.torvodor.util.InputBufferQueue;

import java.io.IOException;
import java.io.OutputStream;

public class StreamWritingPutObserver implements InputBufferQueue.PutObserver
{
   public StreamWritingPutObserver(OutputStream theStream)
   {
      itsStream = theStream;
   }

   public void put(InputBuffer theBuffer)
   {
      // A null buffer marks the end of the data.
      if (theBuffer == null)
      {
         close();
         return;
      }

      synchronized (this)
      {
         // Buffers of other InputBuffer types, and any buffer that arrives after the stream is
         // closed, are ignored.
         if ((itsStream != null)
                   && theBuffer instanceof ByteArrayInputBuffer)
         {
            final ByteArrayInputBuffer aBuffer = (ByteArrayInputBuffer) theBuffer;
            if (aBuffer.getBytesAvailable() > 0)
            {
               // The priority is saved before the try so that the finally block restores it
               // whether or not the write fails.
               final int aCurrentPriority = Thread.currentThread().getPriority();
               try
               {
                  if (ImageFrameDiskCacheWriter.USE_HIGH_PRIORITY_IO)
                     Thread.currentThread().setPriority(Worker.THREAD_PRIORITY_TIME_CRITICAL);
                  itsStream.write(aBuffer.getArray(), 0, aBuffer.getBytesAvailable());
               }
               catch (final IOException anException)
               {
                  // Only the first failure is kept. Closing nulls the stream, so later puts skip
                  // writing.
                  if (itsThrowable == null)
                  {
                     itsThrowable = anException;
                     close();
                  }
               }
               finally
               {
                  Thread.currentThread().setPriority(aCurrentPriority);
               }
            }
         }
      }
   }

   public synchronized void close()
   {
      if (itsStream != null)
      {
         try
         {
            itsStream.close();
         }
         catch (final IOException anException)
         {
            if (itsThrowable == null)
            {
               itsThrowable = anException;
            }
         }
         // The stream is cleared even when close throws, so it is closed at most once and later
         // put and flush calls do nothing.
         itsStream = null;
      }
   }

   public synchronized void flush()
   {
      if (itsStream != null)
      {
         try
         {
            itsStream.flush();
         }
         catch (final IOException anException)
         {
            if (itsThrowable == null)
            {
               itsThrowable = anException;
            }
         }
      }
   }

   public synchronized Throwable getThrowable()
   {
      return itsThrowable;
   }

   private OutputStream itsStream;
   private Throwable itsThrowable;

}
