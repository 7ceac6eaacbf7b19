/*
 * Writes a study's key images as JPEG files into a folder per patient and study under KEY_IMAGES,
 * and builds an HTML page showing them as thumbnails two to a row. createKeyImagesWebContent finds
 * or creates the study's key image manager and stores the page's relative path by study UID in a
 * map that getKeyImagesPath returns. It then writes the JPEGs, and builds the page only when it
 * created the folder during that same call. The page is built from beginKeyImageListHTML, one
 * updateImagesListHTML cell per image and WebContentCreation's closing HTML, and PROGRESS events
 * go out through the DicomDir given to the constructor.
 */
package com.torvodor.dicomdir;

import com.torvodor.study.model.Study;
import com.torvodor.viewer.app.KeyImageManager;
import com.torvodor.viewer.app.StudyManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

public class KeyImagesWebContentCreation {
	/**
	 * Maps study instance UID to the page path, which starts with ".."; the map is created on the
	 * first call, so getKeyImagesPath returns null before any call.
	 */
	private HashMap<String, String> itsKeyImageFolderPath ;
	private static Logger itsLogger = 
		Logger.getLogger(KeyImagesWebContentCreation.class);
	private DicomDir itsDicomDir;
	public KeyImagesWebContentCreation(DicomDirRequest theRequest, DicomDir theDicomDir) {
		// The DicomDir kept here is used to send progress events and is passed when writing the
		// page file.
		itsDicomDir = theDicomDir;
	}
	
	public void createKeyImagesWebContent(SelectableStudy theSelectableStudy,
			String theLocation, String thePatientListHTML, String theFolderBack,
			int theStudyNumber, int thePatientNumber) throws IOException {
		
		Study aStudy = theSelectableStudy.getDicomDirStudy().getStudy();
		if(itsKeyImageFolderPath == null)
		    itsKeyImageFolderPath = new HashMap<String, String>();
		StudyManager aStudyManager = theSelectableStudy.getStudyManager();
		
		boolean isDirCreated = false;
		StringBuffer aKeyImagesListHtml = new StringBuffer(256);
		if (aStudy != null) 
		{
		    // Get the existing KeyImageManager or create one.
		    KeyImageManager aKeyImageManager	=   null;
		     
		    aKeyImageManager = aStudyManager.getExisitingKeyImageManager(aStudy.getStudyInstanceUID());
		    if(aKeyImageManager == null)
		        aKeyImageManager = aStudyManager.getKeyImageManager(aStudy.getStudyInstanceUID());

		     // Numbers are padded to four digits: patient 3 and study 12 give
		     // KEY_IMAGES/AMPT0003/AMST0012 under theLocation.
		     String aKeyImagesDirectoryName = 
				theLocation + File.separatorChar+"KEY_IMAGES" + File.separatorChar +
				String.format("AMPT%04d", thePatientNumber) + File.separatorChar +
				String.format("AMST%04d", theStudyNumber);
			
			String aKeyImagesFilePath = ".." + File.separatorChar + "KEY_IMAGES" + File.separatorChar +
				String.format("AMPT%04d", thePatientNumber) + File.separatorChar +
				String.format("AMST%04d", theStudyNumber) + File.separatorChar +
				"KeyImages.htm";
		      
			// The path is recorded even when the page is not written during this call.
			itsKeyImageFolderPath.put(aStudy.getStudyInstanceUID(), aKeyImagesFilePath);
			
			// isDirCreated stays false when the folder already exists, so a second call with the
			// same patient and study numbers still calls generateKeyImageJPEGs but does not write
			// the page.
			if(!new File(aKeyImagesDirectoryName).exists()) {
			    isDirCreated = new File(aKeyImagesDirectoryName).mkdirs(); 
			}
			// Write the images
			ArrayList<File> aGenerateKeyImageJPEGS = aKeyImageManager.generateKeyImageJPEGs(true,aKeyImagesDirectoryName);

			if(isDirCreated) {
			    
    			int aKeyImageFrameCount = aKeyImageManager.getImageFrameCount();
    			assert(aGenerateKeyImageJPEGS.size() ==  aKeyImageFrameCount);

    			// theFolderBack is repeated once for each level of KEY_IMAGES/AMPTnnnn/AMSTnnnn,
    			// the page's depth below theLocation, before the IHE_PDI links.
    			aKeyImagesListHtml.append(beginKeyImageListHTML(aStudy, 
    			    theFolderBack + theFolderBack + theFolderBack + "IHE_PDI" + File.separatorChar + thePatientListHTML,
    			    theFolderBack + theFolderBack + theFolderBack + "IHE_PDI" + File.separatorChar + "StuList.htm",
    				 aStudy.getModality()));
    			
    			for (int index = 0; index < aGenerateKeyImageJPEGS.size(); index++)
    			{	
    				File aFile = aGenerateKeyImageJPEGS.get(index);
    				
    				String aUpdateImagesListHTML = "";
    				try
    				{
    				    BufferedImage anImage = ImageIO.read(aFile);
    				    
    				    // Thumbnails are 256 wide and keep the image's aspect ratio: a 512x384
    				    // image gives round(256 * 0.75) = 192 for the height.
    				    aUpdateImagesListHTML = 
                            updateImagesListHTML(aFile.getName(), index + 1, aKeyImageFrameCount, 256, Math.round(256 * ((float)anImage.getHeight()/anImage.getWidth())));
    				}
    				catch (IOException theException)
    				{
    				    itsLogger.warn("Failed to load image from the file specifided. " +
    				                   "Using default width and height to align the thumbnails ");
    				    // When the JPEG cannot be read, a square 256x256 cell keeps the thumbnail
    				    // grid aligned.
    				    aUpdateImagesListHTML = 
    	                    updateImagesListHTML(aFile.getName(), index + 1, aKeyImageFrameCount, 256, 256);
    				}
    				
    				aKeyImagesListHtml.append(aUpdateImagesListHTML);
    				
    				// The percentage is taken before the current image counts as done, so with 4
    				// images it sends 0, 25, 50 and 75.
    				int aPercentCompleted = index * 100 / aGenerateKeyImageJPEGS.size();
    				
    				itsDicomDir.notifyListeners(DicomDir.DICOMDirEventTag.PROGRESS, 
    				                            "Creating Key images...", 
    				                            aPercentCompleted);

    			}
    			
    			aKeyImagesListHtml.append(WebContentCreation.getEndHTML(aKeyImageFrameCount,"Key Images"));
    			
    			String aKeyImagesPath = theLocation + 
				File.separatorChar+"KEY_IMAGES" + File.separatorChar +
				String.format("AMPT%04d", thePatientNumber) + File.separatorChar +
				String.format("AMST%04d", theStudyNumber) + File.separatorChar +
				"KeyImages.htm";
    			
    			// The page sits in the same folder as the JPEGs, at the path whose relative form
    			// was stored in the map.
    			WebContentCreation.createFile(aKeyImagesPath, aKeyImagesListHtml.toString(), itsDicomDir);
			}
		}
	}
	
	/**
	 * Builds the page header: links back to the patient list and study list, a table of patient
	 * ID, name, study description and modality, and then the opening tag of the thumbnail table
	 * that the image cells fill.
	 */
	private String beginKeyImageListHTML(Study theStudy, String thePatListHTML, String theStudyHTML, String theModality)
	{
		StringBuffer sb = new StringBuffer(256);
		sb.append(WebContentCreation.getBeginReportAndKeyImageHTML(3));

		sb.append("</TR></TABLE></td></tr></table><hr size=1 noshade /></CENTER>");
		sb.append("<font size=4 color=white>Key Images List</font><br>");
		
		sb.append(String.format("<a HREF=\"%s\">%s</a>&nbsp;&nbsp;>&nbsp;&nbsp;",thePatListHTML,WebContentCreation.patientNameHtml(theStudy)));
		sb.append(String.format("<a HREF=\"%s\">Study List</a>&nbsp;&nbsp;>&nbsp;&nbsp;",theStudyHTML));
		sb.append("Key Images");
		sb.append("<p><br>");
		
		sb.append("<TABLE  BORDER=\"0\" CELLPADDING=\"2\" CELLSPACING=\"0\">");
		
		sb.append("<TR>");
		sb.append("<TD align=right><b>Patient ID:</b></TD>");
		sb.append(String.format("<TD>%s&nbsp;&nbsp;&nbsp;</TD>",escapeHtml(theStudy.getPatientID())));
		sb.append("</TR>");

		sb.append("<TR>");
		sb.append("<TD align=right><b>Patient Name:</b></TD>");
		sb.append(String.format("<TD>%s&nbsp;</TD>",WebContentCreation.patientNameHtml(theStudy)));
		sb.append("</TR>");
		
		sb.append("<TR>");
		sb.append("<TD align=right><b>Study Description:</b></TD>");
		sb.append(String.format("<TD>%s</TD>",escapeHtml(theStudy.getStudyDescription())));
		sb.append("</TR>");
		
		sb.append("<TR>");
		sb.append("<TD align=right><b>Modality:</b></TD>");
		sb.append(String.format("<TD>%s&nbsp;&nbsp;&nbsp;</TD>",escapeHtml(theModality)));
		sb.append("</TR>");
		
		sb.append("</TABLE><br><Br>");
		
		sb.append("</CENTER>");
		sb.append("<TABLE BORDER=\"0\" WIDTH=\"90%\">");
		
		return sb.toString();
	}
	
	/**
	 * Replaces the five HTML-special characters with entities, so a&b<c> becomes a&amp;b&lt;c&gt;;
	 * null input returns null, which String.format prints as the text null.
	 */
	private static String escapeHtml(String theText)
	{
		if (theText == null)
			return null;
		StringBuilder sb = new StringBuilder(theText.length() + 16);
		for (int i = 0; i < theText.length(); i++)
		{
			char c = theText.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
    private String updateImagesListHTML(String theImageJPEG, int theImageNumber, int theImagesCount, int theWidth, int theHeight)
    {
        StringBuffer sb = new StringBuffer(256);

        // Odd image numbers open a row and even numbers close it, so the cells pair up two to a
        // 50%-wide row.
        if(theImageNumber % 2 == 1)
            sb.append("<TR>");
        
        sb.append("<TD WIDTH=\"50%\" VALIGN=TOP>");
        
        // The JPEG file name serves as both link target and image source, so the page must sit in
        // the same folder as the images.
        sb.append(String.format("<P ALIGN=\"center\">"+
                "<a href=\"%s\"><IMG BORDER=\"0\" SRC=\"%s\" ALT=\"I%d\" " +
                "WIDTH=\"" + theWidth + "\" HEIGHT=\"" + theHeight + "\"></A></P>",
                theImageJPEG,
                theImageJPEG,
                theImageNumber));
        sb.append(String.format("<P ALIGN=\"center\">Image %d of %d",theImageNumber,theImagesCount));
        sb.append("</TD>");

        if(theImageNumber % 2 == 0)
            sb.append("</TR>");    
        
        return sb.toString();
    }
	public HashMap<String, String> getKeyImagesPath() {
		return itsKeyImageFolderPath;
	}
	
}
