package com.torvodor.renderer.presentation;

import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.dicomproxy.ReadOnlyDICOMDataObjectProxy;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Groups the .dcm files found one folder level below a root by series UID, and files each series'
 * group under its content label.
 */
public class DICOMGSPSFileFilter implements FileFilter
{
	/**
	 * key is SeriesInstanceUID value is the Content Label
	 */
	private HashMap<String, String> m_mapSeriesInstUID2ContentLabel = new HashMap<String, String>();
	/**
	 * key is Content Label value is the StudyGSPS object (StudyGSPS contains collection of GSPS files)
	 */
	private LinkedHashMap<String, StudyGSPS> m_mapContentLabelToGSPSFiles = new LinkedHashMap<String, StudyGSPS>();
	/**
	 * key is SeriesInstanceUID value is the StudyGSPS object created for that series
	 */
	private HashMap<String, StudyGSPS> m_mapSeriesInstUID2StudyGSPS = new HashMap<String, StudyGSPS>();
	
	/**
	 * All scanning happens here. The inner filter only collects subfolders and rejects everything,
	 * so files directly in theFile are never read.
	 */
	public DICOMGSPSFileFilter(File theFile)
	{ // scans the directories one level below the given folder for dicom files
		
	    final ArrayList<File> folderList = new ArrayList<File>();
		FileFilter dcmfilefilter = new FileFilter()
		{
			public boolean accept(File theFolder)
			{
				if (theFolder != null && theFolder.isDirectory())
				{
					folderList.add(theFolder);
				}
				return false;
			}
		};
		theFile.listFiles(dcmfilefilter);
		for (File f : folderList)
		{
			// The array returned is discarded; only the side effects of accept fill the maps.
			f.listFiles(this);
		}
	}
	
	public boolean accept(File theFile)
	{
		if (theFile != null && theFile.isFile())
		{
			String absolutePath = theFile.getAbsolutePath();
			if(absolutePath.toLowerCase().endsWith(".dcm"))
			{
				try
				{
					DICOMDataObjectProxy dicomDataObject = new ReadOnlyDICOMDataObjectProxy(absolutePath, 0, 0, false, null, false);
					dicomDataObject.loadFromFile(absolutePath);
	
					String seriesInstanceUID = dicomDataObject.getString("SeriesInstanceUID");
					// The first file of a series creates its group. Later files of that series are
					// added to it, and the group keeps the newest modification time.
					if(m_mapSeriesInstUID2ContentLabel.containsKey(seriesInstanceUID))
					{ // update m_mapContentLabelToGSPSFiles
						StudyGSPS studyGSPS = m_mapSeriesInstUID2StudyGSPS.get(seriesInstanceUID);
						studyGSPS.getGSPSFiles().add(absolutePath);
						if(theFile.lastModified() > studyGSPS.getLastModified())
						{// keep track of the most recent modification time
							studyGSPS.putLastModified(theFile.lastModified());
						}
						return false; // rejecting this dicom gsps object because we have a file with the same series instance uid
					}
					String contentLabel = dicomDataObject.getString(0x0070, 0x0080);
					m_mapSeriesInstUID2ContentLabel.put(seriesInstanceUID, contentLabel);
					StudyGSPS studyGSPS = new StudyGSPS();
					studyGSPS.getGSPSFiles().add(absolutePath);
					studyGSPS.putLastModified(theFile.lastModified());
					m_mapSeriesInstUID2StudyGSPS.put(seriesInstanceUID, studyGSPS);
					// If two series share a content label, the later group replaces the earlier
					// one in this map, while both series stay in the series map.
					m_mapContentLabelToGSPSFiles.put(contentLabel, studyGSPS);
					return true;
				}
				catch(Throwable ex) { }
			}
		}
		return false;
	}
	
	/**
	 * One entry per series in HashMap order, so the same label can appear more than once.
	 */
	public ArrayList<String> getContentLabels()
	{
		ArrayList<String> list = new ArrayList<String>();
		for(String s : m_mapSeriesInstUID2ContentLabel.values())
		{
			list.add(s);
		}
		return list;
	}

	
	public StudyGSPS getStudyGSPS(String contentLabel)
	{
		return m_mapContentLabelToGSPSFiles.get(contentLabel);
	}
	
	/**
	 * enumerates all of the studyGSPS objects in this filter and returns the one that is the most recently modified.
	 * if there is a tie, one of them is returned.  
	 * @return	the most recently modified StudyGSPS object, or null if this filter is empty.
	 */
	public StudyGSPS getRecentStudyGSPS()
	{
		StudyGSPS recentStudyGSPS = null;
		for(StudyGSPS studyGSPS : m_mapContentLabelToGSPSFiles.values())
		{
			// Strict > means the first group in insertion order wins a tie.
			if(recentStudyGSPS == null || studyGSPS.getLastModified() > recentStudyGSPS.getLastModified())
			{
				recentStudyGSPS = studyGSPS;
			}
		}
		return recentStudyGSPS;
	}
}
