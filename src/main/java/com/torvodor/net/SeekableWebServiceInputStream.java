package com.torvodor.net;

import com.torvodor.io.SeekableInputStream;

import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

/**
 * This class operates as a random access stream over a web service stream.
 */
public class SeekableWebServiceInputStream implements SeekableInputStream {
	/** The I/O priority of the input operations. */
	private int priority;
	/** Indicates whether the stream has been closed. */
	private volatile boolean closed;
	/** The input stream. */
	private final InputStream inputStream;
	/** The current position at the file. */
	private long filePointer;

	/**
	 * The constructor.
	 * @param theInputStream the input stream.
	 */
	public SeekableWebServiceInputStream(final InputStream theInputStream) {
		this(theInputStream, Thread.currentThread().getPriority());
	}

	/**
	 * The constructor.
	 * @param theInputStream the input stream.
	 * @param theIOPriority The I/O priority of the current instance of this
	 *            class.
	 */
	public SeekableWebServiceInputStream(final InputStream theInputStream,
			final int theIOPriority) {
		inputStream = theInputStream;
		priority = theIOPriority;
	}

	/**
	 * {@inheritDoc}
	 * Close this input stream. Closing a closed stream has no effect.
	 */
	@Override
	public void close() throws IOException {
		final int currentPriority = Thread.currentThread().getPriority();

		try {
			// The wrapped stream is closed at most once. Any failure is logged rather than thrown,
			// so close() never propagates an exception.
			if (!closed) {
				Thread.currentThread().setPriority(priority);
				this.inputStream.close();
			}
		} catch (Exception e) {
			LOGGER.error("Failed to close an input stream", e);
		} finally {
			Thread.currentThread().setPriority(currentPriority);
			closed = true;
		}
	}

	/**
	 * {@inheritDoc}
	 * Returns the file pointer, which is the offset from the beginning of the
	 * file.
	 *
	 * @return The file pointer.
	 */
	public long getFilePointer() throws IOException {
		checkClosed();
		return filePointer;
	}

	/**
	 * {@inheritDoc}
	 * Read the specified number of bytes into the specified buffer.
	 * Any call is permitted to return fewer than theLength bytes.
	 */
	public int read(final byte[] theBuffer, final int theOffset, final int theLength)
			throws IOException {
		checkClosed();

		final int currentPriority = Thread.currentThread().getPriority();

		// Argument checks happen before the thread priority is changed, so nothing needs restoring
		// when they fail.
		if (theBuffer == null) {
			LOGGER.error("Reqsuested buffer is null");
			throw new IOException("Reqsuested buffer is null");
		}

		if (inputStream == null) {
			LOGGER.error("The Input Stream is null");
			throw new IOException("The Input Stream is null");
		} else if (closed) {
			LOGGER.error("The Input Stream is closed");
			throw new IOException("The Input Stream is closed");
		}

		int offset = theOffset;

		try {
			Thread.currentThread().setPriority(priority);

			int bytesRead = 0;
			int numRead = 0;

			// Unlike a single InputStream.read, this loops until theLength bytes arrive or the
			// stream ends. At end of stream it returns the count so far, 0 if none, never -1.
			while(bytesRead < theLength && ((numRead = inputStream.read(theBuffer, offset, theLength - bytesRead)) != -1)) {
				bytesRead += numRead;
				offset += numRead;
				filePointer += numRead;
			}
			
			return bytesRead;
		} catch (IOException exception) {
			LOGGER.error("Caught exception: "
					+ "theBuffer.length = " + theBuffer.length + ", "
					+ "theOffset = " + offset + ", "
					+ "theLength = " + theLength, exception);
			// Any read failure closes the stream permanently. Later calls fail in checkClosed,
			// because the wrapped stream cannot be reopened.
			close();
			throw exception;
		} finally {
			Thread.currentThread().setPriority(currentPriority);
		}
	}

	/**
	 * {@inheritDoc}
	 * Seek to a specified offset within the stream.
	 */
	public void seek(final long thePosition) throws IOException {
		checkClosed();

		if (thePosition == filePointer) {
			return;
		}

		if (thePosition < filePointer) {
			LOGGER.error("Cannot seek backwards: thePosition = " + thePosition
					+ ", filePointer = " + filePointer);
			throw new IOException("Cannot seek backwards in this stream");
		}

		final int currentPriority = Thread.currentThread().getPriority();

		try {
			Thread.currentThread().setPriority(priority);
			// The wrapped stream cannot be re-requested at an offset, so seeking reads through
			// every intervening byte.
			skip((int)(thePosition - filePointer));
		} catch (IOException exception) {
			LOGGER.error("Caught exception: "
					+ "thePosition = " + thePosition, exception);
			throw exception;
		} finally {
			Thread.currentThread().setPriority(currentPriority);
		}
	}

	/**
	 * Skips over and discards theCount bytes of data from the input stream.
     *
     * @param theCount The number of bytes to be skipped.
     * @return The actual number of bytes skipped, which may be less than
     *         theCount.
     * @throws IOException If there is an I/O exception.
     */
	public int skip(final int theCount) throws IOException {
		checkClosed();
		if (theCount == 0) {
			return 0;
		}

		final int currentPriority = Thread.currentThread().getPriority();
		try {
			Thread.currentThread().setPriority(priority);

			//
			// Read in and discard all bytes.
			//
			final byte[] aBuffer = new byte[theCount];
			int aBytesToRead = theCount;
			int aBytesRead;
			int aTotalBytesRead = 0;

			try {
				while (aBytesToRead > 0) {
					aBytesRead = read(aBuffer, 0, aBytesToRead);
					// read() returns 0 at the end of the stream
					if (aBytesRead <= 0) {
						break;
					}
					aBytesToRead -= aBytesRead;
					aTotalBytesRead += aBytesRead;
				}
			} catch (IOException exception) {
				LOGGER.error("Caught exception: "
						+ "theCount = " + theCount, exception);
				throw exception;
			}
			// This is less than theCount when the stream ends first.
			return aTotalBytesRead;
		} finally {
			Thread.currentThread().setPriority(currentPriority);
		}
	}

   /**
    * Length is not supported by this data source, thus 0 is returned.
    *
    * @return Always 0.
    */
   public long length() throws IOException {
      checkClosed();
      return 0;
   }

   /**
    * {@inheritDoc}
    * Gets the I/O priority.
    */
   public int getIOPriority() {
           return priority;
   }

   /**
    * {@inheritDoc}
    * Sets the I/O priority.
    */
   @Override
   public void setIOPriority(final int thePriority) {
           priority = thePriority;
   }
   
   /**
    * Throws IOException if the stream is closed.
    *
    * @throws IOException If the stream is closed.
    */
   private void checkClosed() throws IOException {
	   // closed is volatile, so this check needs no lock to see a close() from another thread.
	   if (closed) {
		   final IOException exception = new IOException("The stream is closed");
		   LOGGER.debug("The stream is closed", exception);
		   throw exception;
	   }
   }

	/** The logger for this class. */
	private static final Logger LOGGER = Logger.getLogger(SeekableWebServiceInputStream.class);
}
