package com.torvodor.study.util;

import com.torvodor.dicomproxy.TransferSyntaxType;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.DICOMInstance;
import com.torvodor.study.model.Image;
import com.torvodor.util.StringUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/*
 * Utility class to help construct the MIME type of an instance
 * 
 */
public class MimeTypeUtil
{
	private static final Logger LOGGER = Logger.getLogger(MimeTypeUtil.class);

    private static Map<String, String> globalTransferSyntaxOverride = null; 
    private static Map<String, String> virtualLocationBasedTransferSyntaxOverride = null; 
    
	static
    {
		if (globalTransferSyntaxOverride == null || virtualLocationBasedTransferSyntaxOverride == null)
		{
			globalTransferSyntaxOverride = new HashMap<String, String>(); 
			virtualLocationBasedTransferSyntaxOverride = new HashMap<String, String>(); 
			
			try
			{
	            String configuredOverrides = PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty( "Pacs.VirtualStudyLocation.TransferSyntaxOverride", null );
	            
	            if (StringUtils.isNullOrEmpty(configuredOverrides) == false)
	            {
	            	StringTokenizer overrideConfigs = new StringTokenizer(configuredOverrides, ",");
	            	
	            	while(overrideConfigs.hasMoreTokens())
	            	{
	            		StringTokenizer config = new StringTokenizer(overrideConfigs.nextToken(), "&");
	            		
	            		if (config.countTokens() == 2)
	            		{
	            			globalTransferSyntaxOverride.put(config.nextToken(), config.nextToken());
	            		}
	            		else if (config.countTokens() == 3)
	            		{
	            			virtualLocationBasedTransferSyntaxOverride.put(config.nextToken() + "_" + config.nextToken(), config.nextToken());
	            		}
	            	}
	            }
			}
			catch( Exception e )
			{
				LOGGER.error( "Exception while setting up transfer syntax overrides.", e );
			}
		}
    }
	
	
	public static String getMimeType(String transferSyntaxUID, Image image) 
	{
		String aMIMEType = null;
		
		if (StringUtils.isNullOrEmpty(transferSyntaxUID) == false)
		{
			// Logic: If you need to override and serve content a certain way for a particular transfer syntax you 
			// would do it here.
		     		 
			
			// First look at the transfer syntax override caches...
			// Check the virtual location based overrides first (more important), then globals
			String virtualLocationLookup = image.getOwner().getOwner().getVirtualLocation() + "_" + transferSyntaxUID;
			
			if (virtualLocationBasedTransferSyntaxOverride.containsKey(virtualLocationLookup))
			{
				aMIMEType = virtualLocationBasedTransferSyntaxOverride.get(virtualLocationLookup);
			}
			else if (globalTransferSyntaxOverride.containsKey(transferSyntaxUID))
			{
				aMIMEType = globalTransferSyntaxOverride.get(transferSyntaxUID);
			}
            // Only compressed, single-frame instances can be converted to jpg.
			else if (image.getNumberOfFrames() <= 1 && TransferSyntaxType.isCompressed(transferSyntaxUID)
			               && transferSyntaxUID.compareTo("1.2.840.10008.1.2.5") != 0 // RLE
			               && transferSyntaxUID.compareTo("1.2.840.10008.1.2.4.99") != 0)  {
                if  (transferSyntaxUID.compareTo("1.2.840.10008.1.2.4.90") == 0 // JPEG 2000 Image Compression (Lossless Only)
                        || transferSyntaxUID.compareTo("1.2.840.10008.1.2.4.91") == 0) {  // JPEG 2000 Image Compression

                    aMIMEType = "jp2";
                }
                else {
                    aMIMEType = "jpg";

                }
            }
			else
	            aMIMEType = "dcm";     // to resolve any null or unknown TS, null ref
		}
		else
		    aMIMEType = "dcm";        // to resolve any null or unknown TS
		
		return aMIMEType;
	}

	/**
	 * Determines the MIME type to serve for the instance and whether the lossless file is used.
	 */
	public static MIMETypeInfo getMIMETypeInfo(DICOMInstance theDICOMInstance, boolean theLosslessRequested, boolean theGetDemoFlag)
	{
		String aMIMEType = theDICOMInstance.getMIMEType();
		boolean aUseLossless = theLosslessRequested;
		
        if ( aUseLossless )
        {
            String anObjectFile = theDICOMInstance.getLLObjectFile();
            
            // if there is no lossless file go to the lossy one
            if ( anObjectFile == null || anObjectFile.length() == 0)
            {
            	if ( PreferenceManager.getInstance().hasPrivilege("vw.canaccesslossy") )
                {
            		anObjectFile = theDICOMInstance.getObjectFile();
                }
            	aUseLossless = false;
            }
            
            // If the objectFile is null, just use the mime type directly from the DICOMInstance.
            if ( anObjectFile != null && anObjectFile.length() > 0 )
            {
            	if ( !"ddr".equals( aMIMEType ) )
                {
            		int anExtensionIndex = anObjectFile.toLowerCase().lastIndexOf(".");
            		
            		if (anExtensionIndex >= 0 && anExtensionIndex + 1 < anObjectFile.length())
            		{
            			aMIMEType = anObjectFile.substring( anExtensionIndex + 1 );
            		}
            		else
            		{
                        aMIMEType = "dcm";
            		}
                }
            	else
            	{
                   aMIMEType = "dcm";
            	}
            }	
            else {
            	if ( theGetDemoFlag )
                {
                    aMIMEType = "demo";
                }
                else
                {
                    aMIMEType = theDICOMInstance.getMIMEType();
                }
            	aUseLossless = theLosslessRequested;
            }
            
            // A demo type with an object file present falls back to the mime type from the DICOMInstance.
            if( "demo".equals( aMIMEType ) && !StringUtils.isNullOrEmpty(anObjectFile))
            {
                aMIMEType = theDICOMInstance.getMIMEType();
            }
        }
        else
        {
        	if ( theGetDemoFlag )
            {        		
                // check if users want demo
        		String anObjectFile = theDICOMInstance.getObjectFile();
                
                // If not lossless and the file is declared to be DCM, but the objectfile path is empty,
                // just use MIME_TYPE_DEMO.  Otherwise, we are a real DCM file.
        		if ( !"dcm".equalsIgnoreCase(aMIMEType ) && ! "ddr".equalsIgnoreCase(aMIMEType ) || StringUtils.isNullOrEmpty(anObjectFile) )
                {
                	aMIMEType = "demo";
                }
            }
        }
        
        if ( aMIMEType == null )
        {
        	throw new NullPointerException("MIMEType is null");
        }
        
        return new MIMETypeInfo(aMIMEType, aUseLossless);
	}
	
	
	/**
	 * Simple data encapsulation class for MIMEType information [used as a return object for getMIMETypeInfo()]
	 */
	public static class MIMETypeInfo
	{
		private String itsMimeType;
		private boolean itsIsUseLossless;
		
		/**
		 * Constructor 
		 *
		 */
		public MIMETypeInfo(String theMimeType, boolean theIsUseLossless)
		{
			itsMimeType = theMimeType;
			itsIsUseLossless = theIsUseLossless;
		}

		/**
		 * @return the mimeType
		 */
		public String getMimeType() {
			return itsMimeType;
		}

		/**
		 * @param theMimeType the mimeType to set
		 */
		public void setMimeType(String theMimeType) {
			itsMimeType = theMimeType;
		}

		/**
		 * @return the isUseLossless
		 */
		public boolean isUseLossless() {
			return itsIsUseLossless;
		}

		/**
		 * @param theIsUseLossless the isUseLossless to set
		 */
		public void setIsUseLossless(boolean theIsUseLossless) {
			itsIsUseLossless = theIsUseLossless;
		}
	}
}
