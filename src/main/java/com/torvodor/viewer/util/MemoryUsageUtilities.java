/*
 * Builds a multi-line text report of memory use and writes it to the log. The report covers the
 * JVM heap, the image frame cache, native heap figures from DICOMLibProxy, and available physical
 * and virtual memory. logMemoryUsageInfo checks that the chosen level is enabled before building
 * the report, so no work is done when that level is off. The native heap figures are only fetched
 * and parsed when debug logging is on; otherwise their lines show a "not calculated" note.
 */
package com.torvodor.viewer.util;

import com.torvodor.client.config.SystemInformation;
import com.torvodor.dicomproxy.DICOMLibProxy;
import com.torvodor.study.model.ImageFrameCache;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * This class provides utility methods for reporting memory usage.
 */

public class MemoryUsageUtilities {
    
	private static final Logger itsLogger = Logger.getLogger(MemoryUsageUtilities.class);  
		
    // Regex to get the string matching C++ default heap and RenderableHeap
    // which its details info are calculated at the cpp module,
    // e.g. DefaultHeapSize=635744256; DefaultHeapBlockCount=445   CRTHeapSize=47210224; CRTHeapBlockCount=63    RenderableHeapSize=47210208; RenderableHeapBlockCount=5
        
    final static Pattern itsRenderableHeapPattern  = Pattern.compile("(RenderableHeapSize=)([0-9]+)(; RenderableHeapBlockCount=)([0-9]+)");
    /**
     * Groups 2, 4, 6 and 8 hold the default heap size, the default heap block count, the CRT heap
     * size and the CRT heap block count; the text between them must match exactly.
     */
    final static Pattern itsDefaultHeapPattern  = Pattern.compile("(DefaultHeapSize=)([0-9]+)(; DefaultHeapBlockCount=)([0-9]+)(; CRTHeapSize=)([0-9]+)(; CRTHeapBlockCount=)([0-9]+)");
    
    /**
     * log usage of Java memory, C++ default heap and C++ renderable heap usage to log file
     *  
     * @param theInfoLevelFlag if true, log usage info in level info (for important events)
     */
    public static void logMemoryUsageInfo(boolean theInfoLevelFlag) 
	{			
        // The flag only chooses the level; the isXxxEnabled check comes first so the report is
        // built only when it will be written.
        if (theInfoLevelFlag)
        {
            if (itsLogger.isInfoEnabled()) 
        	{  	
                itsLogger.info(getMemoryUsageInfo());
        	}
        }
        else 
        {            
    		if (itsLogger.isDebugEnabled()) 
    		{ 
    		    itsLogger.debug(getMemoryUsageInfo());
    		}
        }
	}

	/**
     * get memory usage info for Java memory, C++ default heap and renderable heap
     */
    public static  String getMemoryUsageInfo() 
	{			
        StringBuilder aResult = new StringBuilder(256);
    	Runtime aRuntime = Runtime.getRuntime();
		long aTotalMemoryInMB = aRuntime.totalMemory() / (1024 * 1024);
		long aFreeMemoryInMB = aRuntime.freeMemory() / (1024 * 1024);
        // Total and free are floored to whole MB before the percentage is taken, and the integer
        // division truncates; for example, total 512 and free 128 give 100*384/512 = 75.
        long anInUseMemoryPercent = 100 * (aTotalMemoryInMB - aFreeMemoryInMB) / aTotalMemoryInMB;

		aResult.append("Total Java Memory: " + aTotalMemoryInMB + " MB (" + anInUseMemoryPercent + "% used)");
		aResult.append("\n");
        aResult.append("Free Java Memory: " + aFreeMemoryInMB + " MB (" + (100 - anInUseMemoryPercent) + "% available)");
	    aResult.append("\n");

	    ImageFrameCache anImageFrameCache = ImageFrameCache.getInstance();
	    int anUnusedFrameCount = anImageFrameCache.getCachedImageFrameCount();
	    long anUnusedFrameMBytes = anImageFrameCache.getCachedMemoryBytes() / (1024 * 1024);

	    int anInUseFrameCount = anImageFrameCache.getInUseImageFrameCount();
	    long anInUseFrameMBytes = anImageFrameCache.getInUseMemoryBytes() / (1024 * 1024);

	    int aTotalFrameCount = anImageFrameCache.getTotalImageFrameCount();        
	    long aTotalCacheMBytes = anImageFrameCache.getTotalPixelMemoryBytes() / (1024 * 1024);
	    // Used as returned, without the byte-to-MB division applied to the values above, and
	    // printed as MB.
	    long aMaxCacheMemoryMBytes = anImageFrameCache.getMaxMemory();
	            
	    // Adding 0.5 before the int cast rounds to the nearest percent; for example, 3 MB of 8 MB
	    // gives 37.5 + 0.5 = 38. A zero maximum gives 0 instead of dividing by zero.
	    int aPercent = (aMaxCacheMemoryMBytes == 0) ? 0 : (int) (((aTotalCacheMBytes * 100.0f) / aMaxCacheMemoryMBytes) + 0.5f);
	            
        aResult.append("Image memory usage: " + aPercent + "% Used (" + aTotalCacheMBytes + " MB of " + aMaxCacheMemoryMBytes + " MB)");
        aResult.append("\n");

	    // A size under 1 MB floors to 0 and is printed as "< 1 MB" together with its frame count.
	    if (anInUseFrameMBytes > 0) {
            aResult.append("In-use Images: " + anInUseFrameMBytes + " MB (" + anInUseFrameCount + " Images)");
	    }
	    else {
            aResult.append("In-use Images: < 1 MB (" + anInUseFrameCount + " Images)");
	    }
		aResult.append("\n");

        if (anUnusedFrameMBytes > 0) {
            aResult.append("Unused Images: " + anUnusedFrameMBytes + " MB (" + anUnusedFrameCount + " Images)");
        }
        else {
            aResult.append("Unused Images: < 1 MB (" + anUnusedFrameCount + " Images)");
        }
        aResult.append("\n");

        if (aTotalCacheMBytes > 0) {
            aResult.append("Total Images:  " + aTotalCacheMBytes + " MB (" + aTotalFrameCount + " Images)");
        }
        else {
            aResult.append("Total Images: < 1 MB (" + aTotalFrameCount + " Images)");
        }
        aResult.append("\n");

		// -1 marks "not calculated". The values keep it when debug is off, when the pattern does
		// not match, or when parsing fails before reaching them.
		long aDefaultHeapSize = -1;
		long aDefaultHeapBlockCount = -1;
        long aCRTHeapSize = -1;
        long aCRTHeapBlockCount = -1; 

        String aValueString;
        		
	    // get C++ default heap info only if debug level is on, as it's expensive operation
		if (itsLogger.isDebugEnabled()) 
		{
    		String aSizeString = DICOMLibProxy.calculateHeapSizes();		    

            // matches() requires the whole returned string to fit the pattern; any other text
            // leaves all four values at -1.
            Matcher aMatcher = itsDefaultHeapPattern.matcher(aSizeString);
    		if (aMatcher.matches()) 
    		{		    
                // break aMatcher strings into additional messages
                // for warning stats.
    		    try
    		    {   		        
                    aValueString = aMatcher.group(2);
                    // Bytes are floored to MB; for example, 635744256 / 1048576 = 606. A heap
                    // under 1 MB becomes 0 and is later printed as "< 1 MB".
                    aDefaultHeapSize = Long.valueOf(aValueString) / (1024 * 1024);
                    
                    aValueString = aMatcher.group(4);
                    // The groups are digits only, so a NumberFormatException can only come from a
                    // number too large for a long. Values parsed before that failure stay set, and
                    // later ones stay -1.
                    aDefaultHeapBlockCount = Long.valueOf(aValueString);
        
                    aValueString = aMatcher.group(6);
                    aCRTHeapSize = Long.valueOf(aValueString) / (1024 * 1024);
        
                    aValueString = aMatcher.group(8);
                    aCRTHeapBlockCount = Long.valueOf(aValueString);
                } 
                catch (NumberFormatException e) 
                {
                    // do nothing
                }
            }
		}

		// Three cases: below zero means not parsed, zero means under 1 MB, and anything else is
		// printed as whole MB with the block count.
		if (aCRTHeapSize < 0) 
		{
            aResult.append("C++ Heap: not calculated when logging level is not debug.");
		}
		else if (aCRTHeapSize == 0)
		{
            aResult.append("C++ Heap: < 1 MB (" + aCRTHeapBlockCount + " blocks)");
		}
		else
		{
            aResult.append("C++ Heap:     " + aCRTHeapSize + " MB (" + aCRTHeapBlockCount + " blocks)");
		}
		aResult.append("\n");

		// This is decided separately from the CRT line, so if parsing stopped partway, the default
		// heap can show a size while the CRT heap shows "not calculated".
		if (aDefaultHeapSize < 0) 
		{
            aResult.append("Default Heap: not calculated when logging level is not debug.");
		}
		else if (aDefaultHeapSize == 0)
		{
			aResult.append("Default Heap: < 1 MB (" + aDefaultHeapBlockCount + " blocks)");
		}
		else
		{
			aResult.append("Default Heap: " + aDefaultHeapSize + " MB (" + aDefaultHeapBlockCount + " blocks)");
		}
        aResult.append("\n");
        
        // The value is divided by 1024*1024 and floored before being printed as MB, as is the
        // virtual memory figure below.
        long aPhysicalMemorySize = SystemInformation.getAvailablePhysicalMemory() / (1024 * 1024);
        aResult.append("Available Physical Memory: " + aPhysicalMemorySize + " MB");
        aResult.append("\n");
                	
		// Getting the virtual memory   
		long aVirtualMemorySize = SystemInformation.getAvailableVirtualMemory() / (1024 * 1024);	
        aResult.append("Available Virtual Memory: " + aVirtualMemorySize + " MB");	

        // The last line has no trailing newline, unlike every earlier line.
        return aResult.toString();
	}
}
