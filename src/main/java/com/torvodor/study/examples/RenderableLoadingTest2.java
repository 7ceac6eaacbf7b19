/*
 * Measures how fast a large generated Renderable file loads after the file system cache has been
 * flushed. main reads a directory and an optional buffer-size argument and requires at least two
 * .ren files there. It writes a 1024 by 409600 pixel image built by createRenderable to a temp
 * file, then calls clearSystemFileCache with the first directory file to push other data through
 * the cache. It then sleeps and times loading of the temp file through a local ReaderThread. Each
 * thread writes its totals into its own row of a shared long array, which main reads after the run
 * to report files and scaled bytes per second.
 */
package com.torvodor.study.examples;

import com.torvodor.decompression.Renderable;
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

/** A standalone Renderable object file loading performance test program.
 *  This tests the Java wrapper class com.torvodor.decompression.Renderable 
 *  by writing a large Renderable file, reading it back and timing it.
 * 
 *  <p>The main method scans a directory (specified by an argument) for
 *  Renderable object files.  The first file found in the directory is copied
 *  repeatedly to flush the file system cache.  A generated temporary Renderable
 *  file is then loaded and the performance is measured and reported.</p>
 * 
 *  <p>The size of the Renderable I/O buffer can be overridden by the
 *  optional <i>-bsN</i> argument, N being the size in K bytes.</p>
 */

public class RenderableLoadingTest2 {

	static {
		// If the native library fails to load, the failure is only printed and the program
		// continues.
		try {
			NativeLibraryLoader.loadLibrary("TorvodorDecompLib");
		} catch (Exception anException) {
			anException.printStackTrace();
		}
	}

	public static void main(String[] theArgs) {
		
		// Because && binds tighter than ||, this rejects a null array or any count other than one
		// or two.
		if (theArgs == null ||  theArgs.length != 1 && theArgs.length != 2) {
			System.err.println("Must specify one argument: name of directory to scan for files to load");
			System.err.println("May specify additional argument: IO buffer size as -bsN where N is size in K bytes (e.g. -bs8 or -bs16).");
			return;
		}
		int anIOBufferSize = 8192;
		File aDirectory = null;
		String aSizeString = null;
		
		// The -bs option may come first, in which case the directory is the second argument.
		if (theArgs[0].toLowerCase().startsWith("-bs")) {
			aSizeString = theArgs[0];
			aDirectory = new File(theArgs[1]);
		} else {
			aDirectory = new File(theArgs[0]);
			if (theArgs.length == 2 && theArgs[1].toLowerCase().startsWith("-bs")) {
				aSizeString = theArgs[1];
			} else if (theArgs.length > 1) {
				System.err.println("Must specify one argument: name of directory to scan for files to load");
				System.err.println("May specify additional argument: IO buffer size as -bsN where N is size in K bytes (e.g. -bs8 or -bs16).");
				return;				
			}
		}
		
		if (aSizeString != null) {
			// The "-bs" prefix is stripped and the value clamped to 1..1024 K, so "-bs16" gives 16
			// and then 16384 bytes.
			String aSize = (aSizeString.length() > 3)? aSizeString.substring(3) : "";
			try {
				anIOBufferSize = Integer.parseInt(aSize);
				if (anIOBufferSize > 1024) {
					anIOBufferSize = 1024;					
				}
				if (anIOBufferSize < 1) {
					anIOBufferSize = 1;
				}
				anIOBufferSize *= 1024;
			} catch (Exception anException) {
				System.err.println("Must specify one argument: name of directory to scan for files to load");
				System.err.println("May specify additional argument: IO buffer size as -bsN where N is size in K bytes (e.g. -bs8 or -bs16).");
				System.err.println("The " + aSizeString + " argument is not valid.");
			}
		}
		
		if (! aDirectory.isDirectory()) {
			System.err.println("Unable to access directory " + aDirectory);
			return;
		}
		
		FilenameFilter aFilter = new FilenameFilter() {
			public boolean accept(File theDir, String theName) {
				return theName.trim().toLowerCase().endsWith(".ren");
			}
		};
		
		// Matches names ending in .ren, ignoring case and surrounding whitespace.
		File [] aList = aDirectory.listFiles(aFilter);
		
		if (aList.length <= 1) {
			System.err.println("Not enough Renderable files (2 or more required) found in directory " + aDirectory.getAbsolutePath());
			return;
		}
		// Only the first file is checked, since it is the one copied to flush the cache.
		if (! aList[0].canRead() || ! aList[0].isFile() || (aList[0].length() == 0)) {
			System.err.println("File " + aList[0] + " is inaccessible, not a file, or empty");
			return;			
		}
		
		File aBigFile = null;
		try {
			// The generated image has 1024 x 409600 one-byte pixels, which is 419,430,400 bytes of
			// pixel data. Its native object is released with delete once it has been saved.
			aBigFile = File.createTempFile("big", ".ren");
			Renderable aRenderable = createRenderable(1024, 1024*400, anIOBufferSize);
			aRenderable.saveToFile(aBigFile.getAbsolutePath());
			aRenderable.delete();
		} catch (IOException anException) {
			anException.printStackTrace();
		}
		
		// This is exactly 8 times the generated pixel data size.
		long aFlushSize = 3355443200L;
		System.out.println("Flushing file system cache with " + aFlushSize + " bytes...");
		Thread.currentThread().setPriority(com.torvodor.study.loader.Worker.THREAD_PRIORITY_TIME_CRITICAL);
		clearSystemFileCache(aList[0], aFlushSize);
		Thread.currentThread().setPriority(com.torvodor.study.loader.Worker.THREAD_PRIORITY_NORMAL);
		System.out.println("Sleeping for 30 seconds...");
		try {
			Thread.sleep(30000L);
		} catch (InterruptedException anException) { }
		
		// The list is replaced by a two-slot array whose slot 0 stays null. Loading starts at
		// index 1, so only the temp file is read, and the attempted count printed later is 1.
		aList = new File[2];
		aList[1] = aBigFile;
		Renderable.setIOBufferSize(anIOBufferSize);
		
		long aByteCount = 0L;
		
		System.out.println("Loading Renderables from directory " + aDirectory.getAbsolutePath());
		System.out.println("Using Renderable I/O buffer size of " + Renderable.getIOBufferSize() + " bytes.");
		
		long aSuccessCount = 0L;
		
		int aThreadCount = 1;
		Thread [] aThreadList = new Thread[aThreadCount];
		// Row [0] holds the byte count and row [1] the success count; run overwrites both starting
		// values.
		long [][] aResultList = new long[aThreadCount][2];
		int aStart = 1;
		// Each thread gets length / threadCount files and the last one gets the rest from aStart.
		// With one thread and two slots, that is 2 - 1 = 1 file, at index 1.
		int aFileCount = aList.length / aThreadList.length;
		for (int anIndex = 0; anIndex < aThreadList.length; anIndex++) {
			aResultList[anIndex][0] = 0L;
			aResultList[anIndex][1] = 1;
			if (anIndex+1 == aThreadList.length) {
				aFileCount = aList.length - aStart;
			}
			// Loads its slice of the list and publishes the byte and success totals into its own
			// result row.
			class ReaderThread extends Thread {
				File [] itsList;
				int itsStartIndex;
				int itsCount;
				long [] itsResults;//long [] gets 0=byte count, 1=success count
				
				ReaderThread(File [] theList, int theStartIndex, int theCount, long [] theResults) {
					itsList = theList;
					itsStartIndex = theStartIndex;
					itsCount = theCount;
					itsResults = theResults;
				}
				public void run() {
					long aTotalByteCount = 0L;
					long aSuccessCount = 0L;
					// The end index is clamped so a slice never runs past the list.
					int anEndIndex = itsStartIndex + itsCount;
					if (anEndIndex > itsList.length) {
						anEndIndex = itsList.length;						
					}
			        for (int anIndex = itsStartIndex; anIndex < anEndIndex; anIndex++) {
	   			        // The finally block deletes this native object and restores normal
	   			        // priority whether loading succeeds, fails or throws.
	   			        Renderable aRenderable = new Renderable();
				        try {
				        	Thread.currentThread().setPriority(com.torvodor.study.loader.Worker.THREAD_PRIORITY_TIME_CRITICAL);
   		   			        if (aRenderable.loadFromFile(itsList[anIndex].getAbsolutePath())) {
				        		// Counted bytes are an estimate, pixel data plus 64 per file, not
				        		// the file length.
				        		aTotalByteCount += aRenderable.getPixelDataSize() + 64L; //64 = ballpark file header size
				        		aSuccessCount++;
				        	}
				        } catch (Exception anException) {
				        	System.err.println("Error loading renderable from file " + itsList[anIndex].getAbsolutePath());
				        	anException.printStackTrace();
				        } finally {
				        	Thread.currentThread().setPriority(com.torvodor.study.loader.Worker.THREAD_PRIORITY_NORMAL);
				        	if (aRenderable != null) { aRenderable.delete(); }
				        }
				    }
			        // Written under the row's lock to match the synchronized read in main.
			        synchronized (itsResults) {
			        	itsResults[0] = aTotalByteCount;
			        	itsResults[1] = aSuccessCount;
			        }
				}				
			}
			aThreadList[anIndex] = new ReaderThread(aList, aStart, aFileCount, aResultList[anIndex]);
			aThreadList[anIndex].setName("Reader-" + anIndex);
			// Daemon threads do not keep the JVM alive if main exits first.
			aThreadList[anIndex].setDaemon(true);			
			aStart += aFileCount;
		}
		
		long aTime = System.currentTimeMillis();
		// With a single thread, run is called directly on the main thread, so its priority changes
		// apply to main and no thread start-up is timed.
		if (aThreadList.length > 1) {
			for (int aThreadIndex = 0; aThreadIndex < aThreadList.length; aThreadIndex++) {
				aThreadList[aThreadIndex].start();
			}
			for (int aThreadIndex = 0; aThreadIndex < aThreadList.length; aThreadIndex++) {
				try {
					aThreadList[aThreadIndex].join();
				}catch (InterruptedException anException) {
					anException.printStackTrace();
				}
			}
		} else {
			aThreadList[0].run();
		}
		
		aTime = System.currentTimeMillis() - aTime;
		for (int anIndex = 0; anIndex < aThreadList.length; anIndex++) {
			synchronized (aResultList[anIndex]) {
				aByteCount += aResultList[anIndex][0];
				aSuccessCount += aResultList[anIndex][1];
			}
		}
	
		System.out.println("Done.");
		System.out.println("Loaded " + aSuccessCount + " files of " + (aList.length-1) + " attempted in " + (aTime/1000.0f) + " seconds.");
		System.out.println("Loaded " + aByteCount + " bytes.");
		// Files per second, truncated to one decimal: for example, 1 file in 2500 ms gives
		// (int)4.0 / 10 = 0.4.
		System.out.println(((int)(1000.0 * 10.0 * (double)aSuccessCount / (double)aTime))/10.0 + " files/second.");
		DecimalFormat aFormat = new DecimalFormat("###,##0.0");		
		
		double aSize = (double) aByteCount;
		int aCount = 0;
		// Divides by 1024 at most five times, and the count picks the unit. For example,
		// 419,430,464 bytes becomes about 400.0 after two divisions, which is labelled MBytes.
		while (aSize > 1024) {
			aSize = aSize / 1024;
			aCount++;
			if (aCount == 5) break;
		}
		String aLabel = "";
		switch (aCount) {
			case 0: aLabel = "bytes"; break;
			case 1: aLabel = "KBytes"; break;
			case 2: aLabel = "MBytes"; break;
			case 3: aLabel = "GBytes"; break;
			case 4: aLabel = "TBytes"; break;
			default: aLabel = "PBytes"; break;
		}
		// Multiplying by 1000 converts the millisecond elapsed time into a per-second rate.
		System.out.println(aFormat.format(aSize * 1000.0 / (double)aTime) + " " + aLabel + "/second.");
		
		// Removes the generated temp file.
		aBigFile.delete();
	}
	
	/** <p>Tries to make sure the system file cache does not contain any of the blocks in the specified file.</p>
	 *  <p>Copies the specified file into temp files until the sum of their sizes is at least the value specified,
	 *  then deletes the temp files.<p>
	 *  <p>The idea is to force the OS to read the specified file from disk rather than cache, so performance
	 *  data will be more realistic.  Of course, the data is then still in the cache when the test is over.
	 *  So you can't really do a clean run of multiple tests.</p>
	 * @param theFile the file to copy for flushing the cache.
	 * @param theBytes the total number of bytes to use for flushing files (e.g. 300MB)
	 */
	public static void clearSystemFileCache(File theFile, long theBytes) {
		// An empty file returns here, which also avoids dividing by zero in the copy count.
		long aCopySize = theFile.length();
		if (aCopySize <= 0L) {
			return;
		}
		
		FileInputStream anInputStream = null;
		FileChannel anInputChannel = null;
		try {
			anInputStream = new FileInputStream(theFile);
			anInputChannel = anInputStream.getChannel();
		} catch (FileNotFoundException anException) {
			anException.printStackTrace();
			return;
		}
		// Ceiling division: flushing 3,355,443,200 bytes with a 100,000,000-byte file needs 34
		// copies.
		int aCopyCount = (int)((theBytes + aCopySize - 1L) / aCopySize);
		java.util.List<File> aCopyList = new ArrayList<File>(aCopyCount);
		while (theBytes > 0L) {
			File aCopy = null;
			FileOutputStream anOutputStream = null;
			FileChannel anOutputChannel = null;

			try {
				aCopy = File.createTempFile("junk", ".tmp");
				// Each copy is listed before writing, so copies that fail partway are still
				// deleted at the end.
				aCopyList.add(aCopy);
				anInputChannel.position(0L);
				anOutputStream = new FileOutputStream(aCopy);
				anOutputChannel = anOutputStream.getChannel();
				anInputChannel.transferTo(0L, aCopySize, anOutputChannel);
			} catch (IOException anException) {
				anException.printStackTrace();
			} finally {
				if (anOutputChannel != null) {
					try {
						anOutputChannel.close();
					}catch (IOException anException) {
						anException.printStackTrace();
					}
				}
				if (anOutputStream != null) {
					try {
						anOutputStream.close();
					}catch (IOException anException) {
						anException.printStackTrace();
					}
				}
			}		
			// The full file size is subtracted per attempt, failed or not, so the loop always ends
			// after the counted number of passes.
			theBytes -= aCopySize;
		}
			
		if (anInputChannel != null) {
			try {
				anInputChannel.close();
			}catch (IOException anException) {
				anException.printStackTrace();
			}
		}
		if (anInputStream != null) {
			try {
				anInputStream.close();
			}catch (IOException anException) {
				anException.printStackTrace();
			}
		}
		
		// Deletion waits until every copy has been written, so their combined data has passed
		// through the cache first.
		Iterator aDeleteList = aCopyList.iterator();
		while (aDeleteList.hasNext()) {
			File aDeleteFile = (File) aDeleteList.next();
			aDeleteFile.delete();
		}

		return;
	}
	
	/**
	 * Builds an unsigned, uncompressed, little-endian, 8-bit single-sample MONOCHROME2 image of
	 * the given size and allocates its pixel buffer. The caller must call delete on the returned
	 * object.
	 */
	static Renderable createRenderable(int theColumns, int theRows, int theIOBufferSize) {
		Renderable aRenderable = new Renderable();
		aRenderable.setBitsAllocated((short)8);
		aRenderable.setBitsStored((short)8);
		aRenderable.setColumns(theColumns);
		aRenderable.setCompressionRatio(1);
		aRenderable.setHighBit((short)7);
		aRenderable.setLossyImageCompression(false);
		aRenderable.setPhotometricInterpretation(Renderable.PhotometricInterpretationType.MONOCHROME2);
		aRenderable.setPixelAspectRatioHorizontal(1);
		aRenderable.setPixelAspectRatioVertical(1);
		aRenderable.setPixelDataLittleEndian(true);
		aRenderable.setPlanarConfiguration(false);
		aRenderable.setRows(theRows);
		aRenderable.setSamplesPerPixel(1);
		aRenderable.setScaleFactor((short)0);
		aRenderable.setSigned(false);
		// This is a static setter, so the buffer size applies to every Renderable and not just
		// this one.
		Renderable.setIOBufferSize(theIOBufferSize);
		aRenderable.allocatePixelData();
		return aRenderable;
	}

}
