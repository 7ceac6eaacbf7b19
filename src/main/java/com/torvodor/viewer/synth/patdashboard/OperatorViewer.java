/*
 * Embeds a Chromium browser panel that shows the server's operator page for one exam. The
 * constructor creates the browser and fills the panel with it. showOperatorViewer then builds an
 * authenticated URL from the server context and the exam's first study, and loads it. dispose
 * drops the browser and the exam so the panel can be released.
 */
package com.torvodor.viewer.synth.patdashboard;

import com.torvodor.models.StudySynopsis;
import com.torvodor.util.AuthenticationUtils;
import com.torvodor.util.URLEncoderUTF8;
import com.torvodor.viewer.embeddedbrowser.ChromiumBrowser;
import com.torvodor.viewer.remote.server.ServerContext;
import com.torvodor.viewer.synth.patdashboard.model.PDExam;

import java.awt.BorderLayout;
import java.io.IOException;
import java.util.List;

import javax.swing.JPanel;

import org.apache.log4j.Logger;

public class OperatorViewer extends JPanel { 
	private static final long serialVersionUID = 5070645462344017120L ;
	private static final Logger logger = Logger.getLogger(OperatorViewer.class);
	ChromiumBrowser m_browser = null;    
	private PDExam m_examInfo = null; 
	private boolean isDisposed = false;
	
	/**
	 * If creating the browser fails, the error is only logged and m_browser stays null, so
	 * setContentURL skips any later load.
	 */
	public OperatorViewer(PDExam theExam) {
		try {
			m_browser = new ChromiumBrowser();
			m_examInfo = theExam;  
			
			setLayout(new BorderLayout());
			add(getWebBrowser(), BorderLayout.CENTER);

		} catch (Exception e) {
			logger.error("Exception while creating the ChromiumBrowser", e);
		}
	}

	private ChromiumBrowser getWebBrowser() {
		return m_browser;
	}
	
    private void setContentURL(String url) {
        if (m_browser != null && url != null) {
            m_browser.loadUrl(url);
        }
    }
    
     
    public void showOperatorViewer( ServerContext theContext )
	throws IOException
	{     
    	// Only the first study of the exam is used. An empty or null study list, a null first
    	// study or a null context loads nothing. The UID is URL-encoded before it is appended as
    	// the query value.
    	List<StudySynopsis> aStudies = m_examInfo.getStudies();
        if ( ( aStudies != null ) && ( aStudies.size() > 0 ) ) {
        	StudySynopsis aStudy = aStudies.get(0);
        	if ( (aStudy != null) && theContext != null) {
                String aUrl = AuthenticationUtils.getAuthenticatedURL( theContext.getServerUrl() , "/servlet/actions/operatorUI?studyInstanceUID="+ URLEncoderUTF8.encode(aStudy.getStudyInstanceUid()) );
                setContentURL(aUrl);
            } 
        }
        
      }
    
    /**
     * Guarded by isDisposed, so calls after the first do nothing.
     */
    public void dispose() {
        if (!isDisposed ) {
            removeAll();
            m_browser = null;
            isDisposed = true;
            m_examInfo = null;
           
        }
    }
 
}
