/*
 * Hides configured DICOM attribute values from users who hold the privilege that hides patient,
 * study and series information. The static initializer runs once at class load and reads the tag
 * list from the server configuration. After that, applyBlindReader checks the user's privilege and
 * the tag list on every call. It returns the real value, the randomization number in place of the
 * patient name, or an empty string.
 */
package com.zennerel.pacs.qc.core.util;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.service.QCParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BlindReaderUIUtilities 
{
	/**
	 * Tags to mask, stored as combined group/element integers; filled only by the static
	 * initializer and read afterwards.
	 */
	private static List<Integer> dicomTagForblindReading = new ArrayList<Integer>() ;

	static
	{
		String aDicomtagsForBlindReader = PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty("Torvodor.BlindReading.DICOMTags","");
		List<String> aDicomTagForblindReading = Arrays.asList(aDicomtagsForBlindReader.split(","));		

		// An unset property gives the empty default, which leaves the list empty, so no value is
		// ever masked.
		if(!StringUtils.isNullOrEmpty(aDicomtagsForBlindReader) && (aDicomTagForblindReading != null && !aDicomTagForblindReading.isEmpty()))
		{
			// An entry such as 0x00100010 becomes 1048592; an entry shorter than two characters or
			// not hex throws, which fails class initialization.
			for(String aString : aDicomTagForblindReading)
			{
				//Skip the two-character prefix (e.g. 0x) and parse the rest as hex
				Integer aDICOMTag = Integer.parseInt(aString.substring(2), 16);
				synchronized(aDICOMTag)
				{
					dicomTagForblindReading.add(aDICOMTag);
				}				
			}
		}
	}

	public static String applyBlindReader(String theDicomTagValue , int theDicomTagAttribute)
	{
		// A user holding the hide privilege gets masked values; any other user gets
		// theDicomTagValue unchanged.
		if(!BlindReaderUIUtilities.hasPatientStudySeriesInfoViewPrivilege())
		{
			//Blind reading required.
			if(dicomTagForblindReading.contains(theDicomTagAttribute))
			{			
				//Patient name Dicom value replaced
				if(theDicomTagAttribute == 1048592)
				{
					// 1048592 equals 0x100010, the same patient name key used by the other QC
					// utilities.
					return getPatientName();
				}
				else
				{
					return "";
				}		
			}	
		}
		return theDicomTagValue;
	}

	private static String getPatientName() 
	{
		QCParams aQCParams = QCParams.getInstance();
		if(aQCParams != null && aQCParams.getRandomizationNumber() != null)
		{
		 return aQCParams.getRandomizationNumber();
		}
		else
		{
			return "";
		}
	}
	
	public static boolean hasPatientStudySeriesInfoViewPrivilege()
    {
    	return !(PreferenceManager.getInstance().hasPrivilege("vw.hidepatientstudyseriesinfo"));
    }
}
