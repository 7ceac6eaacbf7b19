/*
 * Builds an HTML anchor to the study's gateway page and copies it to the system clipboard as plain
 * text. The address uses the study manager's base URL with the primary study UID in the SID
 * parameter, and the link text is the primary study's patient name as formatted by
 * ClientDisplayUtils.
 */
package com.torvodor.viewer.command.study;

import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.StudyWindowCommandAdapter;
import com.torvodor.viewer.container.StudyWindow;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;

import org.apache.log4j.Logger;

public class StudyClipBoardHandlerURL extends StudyWindowCommandAdapter
{
	private static Logger itsLogger = Logger.getLogger(StudyClipBoardHandlerURL.class);

    public void execute(Object source)
    {
    	StudyWindow studyWindow = findStudyWindow(source);
        StudyManager aStudyManager = studyWindow.getStudyManager();
        String	aURLString;
        try
        {
        	aURLString = "<a href=" + 
        		aStudyManager.getBaseUrl() + "/servlet/com.torvodor.servlet.integration.EmbeddedGateway?TS=1240108267000" + "&SID=" + aStudyManager.getPrimaryStudyUID() + ">" + ClientDisplayUtils.formatDICOMPersonName(aStudyManager.getPrimaryStudy().getPatientName(), false) + "</a>";
        	itsLogger.info("StudyClipBoardHandlerURL: " + aURLString);
        	Clipboard aClipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        	if(aClipboard != null)
        	{
        		StringSelection aTextTransfer = new StringSelection(aURLString);
        		// A null owner means no callback when another application later replaces the
        		// clipboard contents.
        		aClipboard.setContents(aTextTransfer, null);
        	}
        	else
        	{
        		itsLogger.warn("cannot get clipboard");
        	}
        }
        catch(Exception theException)
        {
        	// Any exception while building the link or reaching the clipboard is logged, and the
        	// clipboard is left unchanged. A HeadlessException from getSystemClipboard is one such
        	// case.
        	itsLogger.warn("cannot get clipboard due to exception", theException);
        }
    }
}
