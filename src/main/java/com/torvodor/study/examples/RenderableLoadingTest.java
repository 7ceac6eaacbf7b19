/*
 * Benchmarks Renderable.loadFromFile on the ".ren" files found in a directory given on the command
 * line, with an optional I/O buffer size and reader thread count. main parses and clamps the
 * options, then uses the first matching file only to fill the disk with temporary copies through
 * clearSystemFileCache, and pauses for 30 seconds. The remaining files are split into consecutive
 * ranges, one per ReaderThread. Each thread writes its byte and success totals into its own row of
 * a shared long[][2]. main sums those rows after all threads finish and prints the elapsed time,
 * files per second and bytes per second.
 */
package com.torvodor.study.examples;

import com.torvodor.decompression.Renderable;
import com.torvodor.study.loader.Worker;
import com.torvodor.util.NativeLibraryLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * This is a very simple class to test Renderable.loadFromFile() for speed and
 * robustness. This class scans the contents of the directory given on the command line
 * looking for files with a ".ren" extension. The first file is used to flush the file
 * system cache; the rest are loaded by one or more reader threads, keeping track of the
 * total time to load all of the images.
 */
public class RenderableLoadingTest
{
	// -------------------------------------------------------------------------------------------
	// Static Methods
	// -------------------------------------------------------------------------------------------

	/**
	 * This static initializer attempts to load the native decompression library for access
	 * to the native imaging code.
	 */
	static
	{
		try
		{
			// A failure here is only printed, so the class still loads and main still runs.
			NativeLibraryLoader.loadLibrary("TorvodorDecompLib");
		}

		catch (Exception anException)
		{
			anException.printStackTrace();
		}
	}

	/**
	 * Call this method with one argument specifying the name of a directory containing at
	 * least two files with ".ren" extensions.
	 */
	public static void main(String[] theArgs)
	{
		// Between one and three arguments are accepted: the directory, plus at most one -bs and
		// one -t option, in any order.
		if ((theArgs == null) || theArgs.length < 1 || theArgs.length > 3)
		{
			System.err
					.println("Must specify one argument: name of directory to scan for files to load");
			System.err
					.println("May specify additional argument: IO buffer size as -bsN where N is size in K bytes (e.g. -bs8 or -bs16).");
			System.err
					.println("May specify additional argument: reader thread count as -tN where N is thread count (e.g. -t4).");
			return;
		}

		int anIOBufferSize = 8192;
		int aThreadCount = 1;
		File aDirectory = null;
		String aSizeString = null;
		String aThreadCountString = null;

		// The prefix tests ignore case. Any argument matching neither prefix is taken as the
		// directory, so if several are given, the last one wins.
		for (int anIndex = 0; anIndex < theArgs.length; anIndex++)
		{
			if (theArgs[anIndex].toLowerCase().startsWith("-bs"))
				aSizeString = theArgs[anIndex];

			else
				if (theArgs[anIndex].toLowerCase().startsWith("-t"))
					aThreadCountString = theArgs[anIndex];

				else
					aDirectory = new File(theArgs[anIndex]);
		}

		// The directory is still null when every argument was an option, such as "-t4 -bs8".
		if (aDirectory == null)
		{
			System.err
					.println("Must specify one argument: name of directory to scan for files to load");
			System.err
					.println("May specify additional argument: IO buffer size as -bsN where N is size in K bytes (e.g. -bs8 or -bs16).");
			System.err
					.println("May specify additional argument: reader thread count as -tN where N is thread count (1 - 64) (e.g. -t4).");
			return;
		}

		if (aSizeString != null)
		{
			// Strips the "-bs" prefix. A bare "-bs" leaves an empty string, which parseInt
			// rejects.
			String aSize = (aSizeString.length() > 3) ? aSizeString.substring(3) : "";

			try
			{
				// For example, -bs16 parses to 16, stays inside the 1 to 1024 range, and becomes
				// 16 × 1024 = 16384 bytes. If parsing throws, the usage text is printed, but the
				// run goes on with the default of 8192.
				anIOBufferSize = Integer.parseInt(aSize);

				if (anIOBufferSize > 1024)
					anIOBufferSize = 1024;

				if (anIOBufferSize < 1)
					anIOBufferSize = 1;

				anIOBufferSize *= 1024;
			}

			catch (Exception anException)
			{
				System.err
						.println("Must specify one argument: name of directory to scan for files to load");
				System.err
						.println("May specify additional argument: IO buffer size as -bsN where N is size in K bytes (e.g. -bs8 or -bs16).");
				System.err
						.println("May specify additional argument: reader thread count as -tN where N is thread count (1 - 64) (e.g. -t4).");
				System.err.println("The " + aSizeString + " argument is not valid.");
			}
		}

		if (aThreadCountString != null)
		{
			try
			{
				// For example, -t4 gives 4 threads, and -t100 is clamped to 64. If parsing fails,
				// the count stays at 1 and the run continues.
				String aCount =
						(aThreadCountString.length() > 2) ? aThreadCountString.substring(2) : "";
				aThreadCount = Integer.parseInt(aCount);

				if (aThreadCount > 64)
					aThreadCount = 64;

				if (aThreadCount < 1)
					aThreadCount = 1;
			}

			catch (Exception anException)
			{
				System.err
						.println("Must specify one argument: name of directory to scan for files to load");
				System.err
						.println("May specify additional argument: IO buffer size as -bsN where N is size in K bytes (e.g. -bs8 or -bs16).");
				System.err
						.println("May specify additional argument: reader thread count as -tN where N is thread count (1 - 64) (e.g. -t4).");
				System.err.println("The " + aThreadCountString + " argument is not valid.");
			}
		}

		if (!aDirectory.isDirectory())
		{
			System.err.println("Unable to access directory " + aDirectory);
			return;
		}

		FilenameFilter aFilter = new FilenameFilter()
		{
			@Override
			public boolean accept(File theDir, String theName)
			{
				// Matching ignores case and surrounding whitespace, so "A.REN " is accepted.
				return (theName.trim().toLowerCase().endsWith(".ren"));
			}
		};

		File[] aList = aDirectory.listFiles(aFilter);

		// listFiles returns null on an I/O error. At least two files are required because the
		// first one is used only for the flush and is never loaded.
		if (aList == null || aList.length <= 1)
		{
			System.err.println("Not enough Renderable files (2 or more required) found in directory "
					+ aDirectory.getAbsolutePath());
			return;
		}

		// Only the first file is checked here, because clearSystemFileCache copies it.
		if (!aList[0].canRead() || !aList[0].isFile() || aList[0].length() == 0)
		{
			System.err.println("File " + aList[0] + " is inaccessible, not a file, or empty");
			return;
		}

		// Clear the system cache to produce best results.
		long aFlushSize = 3355443200L;
		// The flush writes temporary copies of aList[0] until this many bytes have been written.
		System.out.println("Flushing file system cache with " + aFlushSize + " bytes...");
		// Priority is raised only for the flush and restored before the timed loads begin.
		Thread.currentThread().setPriority(Worker.THREAD_PRIORITY_TIME_CRITICAL);
		RenderableLoadingTest.clearSystemFileCache(aList[0], aFlushSize);
		Thread.currentThread().setPriority(Worker.THREAD_PRIORITY_NORMAL);
		System.out.println("Sleeping for 30 seconds...");

		try
		{
			Thread.sleep(30000);
		}

		catch (InterruptedException anException)
		{
			// NOP
		}

		// The buffer size is set through the class before any reader starts, so every load in this
		// run uses the same setting.
		Renderable.setIOBufferSize(anIOBufferSize);
		long aByteCount = 0;
		System.out.println("Loading Renderables from directory " + aDirectory.getAbsolutePath());
		System.out.println("Using Renderable I/O buffer size of " + Renderable.getIOBufferSize()
				+ " bytes and thread count = " + aThreadCount + ".");
		long aSuccessCount = 0;

		Thread[] aThreadList = new Thread[aThreadCount];
		// Each thread gets its own row: [0] is bytes and [1] is successful loads. The thread
		// overwrites both when its run finishes.
		long[][] aResultList = new long[aThreadCount][2];
		// Work starts at index 1 to skip the flush file.
		int aStart = 1;
		// Each thread takes length / threads files. For example, 10 files and 3 threads give 3
		// files each, so thread 0 loads 1 to 3, thread 1 loads 4 to 6, and the last thread loads 7
		// to 9.
		int aFileCount = aList.length / aThreadList.length;

		// Assign work to the threads.
		for (int anIndex = 0; anIndex < aThreadList.length; anIndex++)
		{
			aResultList[anIndex][0] = 0;
			aResultList[anIndex][1] = 1;

			// The last thread takes whatever remains. For example, with 10 files and 4 threads,
			// the first three threads load 2 files each and the last loads 10 − 7 = 3. With more
			// threads than files, the earlier threads get 0 files and the last gets them all.
			if ((anIndex + 1) == aThreadList.length)
				aFileCount = aList.length - aStart;

			// This nested class just loads Renderable files in a given list.
			// It tracks the successes, returning counters in a long[2].
			// [0]: count of bytes of all Renderables successfully loaded by this thread.
			// [1]: count of Renderables successfully loaded by this thread.
			class ReaderThread
					extends Thread
			{
				File[] itsList;
				int itsStartIndex;
				int itsCount;
				long[] itsResults;

				ReaderThread(File[] theList, int theStartIndex, int theCount, long[] theResults)
				{
					itsList = theList;
					itsStartIndex = theStartIndex;
					itsCount = theCount;
					itsResults = theResults;
				}

				@Override
				public void run()
				{
					long aTotalByteCount = 0L;
					long aSuccessCount = 0L;
					int anEndIndex = itsStartIndex + itsCount;

					// Caps the range at the end of the list, so the loop never indexes past it.
					if (anEndIndex > itsList.length)
						anEndIndex = itsList.length;

					// Load one Renderable at a time until this section of files is loaded.
					for (int anIndex = itsStartIndex; anIndex < anEndIndex; anIndex++)
					{
						Renderable aRenderable = new Renderable();

						try
						{
							// Run Renderable.loadFromFile() at time-critical priority.
							Thread.currentThread().setPriority(Worker.THREAD_PRIORITY_TIME_CRITICAL);

							// A false return is not counted. A success adds the pixel data size
							// plus 64 to the byte total.
							if (aRenderable.loadFromFile(itsList[anIndex].getAbsolutePath()) == true)
							{
								aTotalByteCount += (aRenderable.getPixelDataSize() + 64);
								aSuccessCount++;
							}
						}

						catch (Exception anException)
						{
							System.err.println("Error loading renderable from file "
									+ itsList[anIndex].getAbsolutePath());
							anException.printStackTrace();
						}

						finally
						{
							// Resetting the priority in finally restores normal priority even when
							// the load throws, and delete releases each Renderable before the next
							// is created.
							Thread.currentThread().setPriority(Worker.THREAD_PRIORITY_NORMAL);

							if (aRenderable != null)
								aRenderable.delete();
						}
					}

					// Record the results in itsResults.
					synchronized (itsResults)
					{
						// The row is written under its own lock, and main takes the same lock when
						// it reads the row after join.
						itsResults[0] = aTotalByteCount;
						itsResults[1] = aSuccessCount;
					}
				}
			}

			aThreadList[anIndex] = new ReaderThread(aList, aStart, aFileCount, aResultList[anIndex]);
			aThreadList[anIndex].setName("Reader-" + anIndex);
			// Daemon threads do not keep the JVM alive if main exits before they finish.
			aThreadList[anIndex].setDaemon(true);
			aStart += aFileCount;
		}

		// Spawn a loader thread for each thread defined in aThreadCount.
		long aTime = System.currentTimeMillis();

		// The timer starts just before the threads begin, so thread creation and setup are not
		// timed.
		if (aThreadList.length > 1)
		{
			for (int anIndex = 0; anIndex < aThreadList.length; anIndex++)
				aThreadList[anIndex].start();

			for (int anIndex = 0; anIndex < aThreadList.length; anIndex++)
			{
				try
				{
					// Joining every thread ensures the elapsed time covers all the loads before
					// the clock is read.
					aThreadList[anIndex].join();
				}

				catch (InterruptedException anException)
				{
					anException.printStackTrace();
				}
			}
		}

		else
		// If a single thread was requested, run it on the current thread.
		{
			// With a single thread, run() is called directly, so the loads happen on main's own
			// thread and no new thread is started.
			aThreadList[0].run();
		}

		aTime = System.currentTimeMillis() - aTime;

		for (int anIndex = 0; anIndex < aThreadList.length; anIndex++)
		{
			synchronized (aResultList[anIndex])
			{
				aByteCount += aResultList[anIndex][0];
				aSuccessCount += aResultList[anIndex][1];
			}
		}

		System.out.println("Done.");
		// The attempted count excludes the flush file at index 0.
		System.out.println("Loaded " + aSuccessCount + " files of " + (aList.length - 1) + " attempted in " + (aTime / 1000f) + " seconds.");
		System.out.println("Loaded " + aByteCount + " bytes.");
		// Rounds down to one decimal place. For example, 50 files in 2000 ms gives (int)(500000 /
		// 2000) = 250, which prints as 25.0.
		System.out.println((int) ((aSuccessCount * 1000.0 * 10.0) / aTime) / 10.0 + " files/second.");
		DecimalFormat aFormat = new DecimalFormat("###,##0.0");
		double aSize = aByteCount;
		int aCount = 0;

		// Divides by 1024 at most five times. For example, 5,000,000 bytes becomes 4882.8 and then
		// 4.77, with aCount at 2, so the unit is MBytes.
		while (aSize > 1024)
		{
			aSize /= 1024;

			if (++aCount == 5) // PBytes is the largest unit reported.
				break;
		}

		String aLabel = "";

		switch (aCount)
		{
		case 0:
			aLabel = "bytes";
			break;

		case 1:
			aLabel = "KBytes";
			break;

		case 2:
			aLabel = "MBytes";
			break;

		case 3:
			aLabel = "GBytes";
			break;

		case 4:
			aLabel = "TBytes";
			break;

		default:
			aLabel = "PBytes";
			break;
		}

		// aTime is in milliseconds, so multiplying by 1000 turns the scaled size into a per-second
		// rate.
		System.out.println(aFormat.format((aSize * 1000f) / aTime) + " " + aLabel + "/second.");
	}

	// -------------------------------------------------------------------------------------------

	public static void clearSystemFileCache(File theFile, long theBytes)
	{
		// An empty or unreadable file gives no copy size, so nothing is written.
		long aCopySize = theFile.length();

		if (aCopySize <= 0)
			return;

		FileInputStream anInputStream = null;
		FileChannel anInputChannel = null;

		try
		{
			anInputStream = new FileInputStream(theFile);
			anInputChannel = anInputStream.getChannel();
		}

		catch (FileNotFoundException anException)
		{
			anException.printStackTrace();
			return;
		}

		// Ceiling division gives the number of copies. For example, 3355443200 bytes from a
		// 1,000,000-byte file needs 3356 copies, the same number of times the loop below runs.
		int aCopyCount = (int) ((theBytes + aCopySize - 1) / aCopySize);
		ArrayList aCopyList = new ArrayList(aCopyCount);

		while (theBytes > 0)
		{
			File aCopy = null;
			FileOutputStream anOutputStream = null;
			FileChannel anOutputChannel = null;

			try
			{
				// Each copy is recorded before it is written, so partly written or failed copies
				// are still deleted at the end.
				aCopy = File.createTempFile("junk", ".tmp");
				aCopyList.add(aCopy);
				anInputChannel.position(0);

				anOutputStream = new FileOutputStream(aCopy);
				anOutputChannel = anOutputStream.getChannel();
				// Each pass copies the whole input file from offset 0 into a fresh temporary file.
				anInputChannel.transferTo(0, aCopySize, anOutputChannel);
			}

			catch (IOException anException)
			{
				anException.printStackTrace();
			}

			finally
			{
				if (anOutputChannel != null)
				{
					try
					{
						// The channel and the stream are closed separately, each in its own try,
						// so a failure closing one does not stop the other from closing.
						anOutputChannel.close();
					}

					catch (IOException anException)
					{
						anException.printStackTrace();
					}
				}

				if (anOutputStream != null)
				{
					try
					{
						anOutputStream.close();
					}

					catch (IOException anException)
					{
						anException.printStackTrace();
					}
				}
			}

			// The remaining count drops by one file length even when the copy failed, so the loop
			// always ends after the computed number of passes.
			theBytes -= aCopySize;
		}

		if (anInputChannel != null)
		{
			try
			{
				anInputChannel.close();
			}

			catch (IOException anException)
			{
				anException.printStackTrace();
			}
		}

		if (anInputStream != null)
		{
			try
			{
				anInputStream.close();
			}

			catch (IOException anException)
			{
				anException.printStackTrace();
			}
		}

		// Deletion waits until every copy has been written, so all of the copies exist on disk at
		// the same time.
		Iterator aDeleteList = aCopyList.iterator();

		while (aDeleteList.hasNext())
		{
			File aDeleteFile = (File) aDeleteList.next();
			aDeleteFile.delete();
		}
	}

	// -------------------------------------------------------------------------------------------

	/**
	 * Creates an 8-bit monochrome Renderable of the given size and allocates its pixel
	 * data.
	 */
	static Renderable createRenderable(int theColumns, int theRows, int theIOBufferSize)
	{
		// Builds one 8-bit, single-sample, unsigned, little-endian MONOCHROME2 image with 1:1
		// pixel aspect. All header fields are set before allocatePixelData is called.
		Renderable aRenderable = new Renderable();

		aRenderable.setBitsAllocated((short) 8);
		aRenderable.setBitsStored((short) 8);
		aRenderable.setColumns(theColumns);
		aRenderable.setCompressionRatio(1);
		aRenderable.setHighBit((short) 7);
		aRenderable.setLossyImageCompression(false);
		aRenderable.setPhotometricInterpretation(Renderable.PhotometricInterpretationType.MONOCHROME2);
		aRenderable.setPixelAspectRatioHorizontal(1);
		aRenderable.setPixelAspectRatioVertical(1);
		aRenderable.setPixelDataLittleEndian(true);
		aRenderable.setPlanarConfiguration(false);
		aRenderable.setRows(theRows);
		aRenderable.setSamplesPerPixel(1);
		aRenderable.setScaleFactor((short) 0);
		aRenderable.setSigned(false);
		// The buffer size is set through the class rather than this instance, just before the
		// pixel data is allocated.
		Renderable.setIOBufferSize(theIOBufferSize);
		aRenderable.allocatePixelData();
		return aRenderable;
	}
}
