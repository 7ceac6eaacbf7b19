/*
 * Shows an exam's reports in a split pane, with a list of report summaries on the left and a
 * Chromium browser on the right. The constructor builds the components, then fills the list from
 * the exam; the list pane is hidden when the exam has at most one report. Selecting a report loads
 * its findings value as a URL in the browser. showReport instead loads the server's report page
 * for the exam's first study through an authenticated URL. dispose clears the panel and drops its
 * references once; later calls do nothing.
 */
package com.torvodor.viewer.synth.patdashboard;

import com.torvodor.models.StudySynopsis;
import com.torvodor.util.AuthenticationUtils;
import com.torvodor.util.URLEncoderUTF8;
import com.torvodor.viewer.embeddedbrowser.ChromiumBrowser;
import com.torvodor.viewer.remote.server.ServerContext;
import com.torvodor.viewer.synth.patdashboard.model.PDExam;
import com.torvodor.viewer.synth.patdashboard.model.PDReport;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.border.LineBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.log4j.Logger;

public class ReportViewer extends JPanel implements ListSelectionListener {
    private static Logger itsLogger = Logger.getLogger(ReportViewer.class);
	private static final long serialVersionUID = -3900947217915955659L;
	/**
	 * The exam whose reports are listed; null after dispose.
	 */
	private PDExam m_examInfo;
    private JList m_lstReports;
    private ChromiumBrowser m_browser;
    private DefaultListModel m_lstModel;
    private JScrollPane m_lstContainer;
    private JSplitPane m_splitPane;
    
    // flag to determine is disposed or not
    private boolean isDisposed = false;
    
    public ReportViewer(PDExam theExam) {
        super();
        m_examInfo = theExam;
        initGUI();
        populateReportsInListControl();
    }

    private void populateReportsInListControl() {
        if (m_lstModel == null) {
            m_lstModel = new DefaultListModel();
        }        
        // Cleared first, so repeated calls do not duplicate entries.
        m_lstModel.removeAllElements();
        if (m_examInfo != null) {
            java.util.List<PDReport> lst = m_examInfo.getReports();
            if (lst != null && lst.size() > 0) {
                Iterator<PDReport> iter = lst.iterator();
                while (iter.hasNext()) {
                    m_lstModel.addElement(iter.next());                
                }
            }
            // Zero or one report removes the left pane and the browser fills the split pane; for
            // example 1 report hides the list and 3 show it. A null exam leaves the pane as
            // initGUI set it.
            if (m_lstModel.size() <=  1) {
                m_splitPane.setLeftComponent(null);
            } else {
                m_splitPane.setLeftComponent(m_lstContainer);
            }
        }
    }

    private void initGUI() {
        //Layout
        setLayout(new BorderLayout());
        this.setPreferredSize(new Dimension(561, 438));
        
        //Split pane
        m_splitPane = new JSplitPane();

        //List of reports
        m_lstModel = new DefaultListModel();
    	m_lstReports = new JList(m_lstModel);
        m_lstReports.setCellRenderer(new ReportListCellRenderer());        
        m_lstReports.setBackground(Color.gray);
        m_lstContainer = new JScrollPane(m_lstReports);
        // This panel receives selection changes through valueChanged.
        m_lstReports.addListSelectionListener(this);
        m_splitPane.setLeftComponent(m_lstContainer);

		try {
			// Content area
			m_browser = new ChromiumBrowser();
		} catch (Exception anException) {
			// A failed browser creation is only logged; m_browser stays null and the right pane
			// stays empty.
			itsLogger.error("Unable to create a Chromium Browser" + anException);
		}
        JPanel panel = new JPanel(new BorderLayout());
    	if (m_browser != null) {
    		panel.add(m_browser);
    	}
    	// A zero minimum size lets the divider be dragged, or one-touch collapsed, fully over the
    	// browser pane.
    	panel.setMinimumSize(new Dimension(0, 0));        
        m_splitPane.setRightComponent(panel);
        m_splitPane.setOneTouchExpandable(true);
        // The divider starts 150 pixels from the left; a resize weight of 0.5 shares extra or lost
        // width equally between list and browser.
        m_splitPane.setDividerLocation(150);
        m_splitPane.setResizeWeight(0.5);
        this.add(m_splitPane);
    }

    /**
     * Builds a fresh label for every cell rather than reusing the default renderer's label; values
     * that are not reports render as empty text.
     */
    class ReportListCellRenderer extends DefaultListCellRenderer {
    	private static final long serialVersionUID = 1L;
		public Component getListCellRendererComponent(JList list,
                Object value, int index, boolean isSelected, boolean cellHasFocus) {

            JLabel cellRenderer = new JLabel();
            cellRenderer.setBackground(list.getBackground());            
            cellRenderer.setForeground(Color.white);
            cellRenderer.setOpaque(true);            
            cellRenderer.setFont(new Font("Verdana", Font.PLAIN, 11));
            cellRenderer.setBorder(new LineBorder(Color.DARK_GRAY));
            
            String htmlText = "";
            if (value instanceof PDReport) {
                htmlText = getFormatedReportDescription((PDReport)value);
            }
            cellRenderer.setText(htmlText);
            
            // Selection is shown only by a darker background; focus is not drawn.
            if (isSelected) {
            	cellRenderer.setBackground(Color.darkGray);
            }
            return cellRenderer;
        }        
    }
    
    /**
     * Returns an HTML table, which JLabel renders as several lines; a null report yields an empty
     * table.
     */
    public String getFormatedReportDescription(PDReport report) {
        String text = "<html><body><table>";
        if (report != null) {
            text += "<tr><td>Report Time :</td><td>" + report.getReportTimeFormatted() + "</td></tr>";
            text += "<tr><td>Creation Time :</td><td>" + report.getReportCreationTimeFormatted() + "</td></tr>";
            // isPrimary true is shown as Preliminary and false as Final.
            text += "<tr><td>Status :</td><td>"  + (report.isPrimary() ? "Preliminary" : "Final") + "</td></tr>";
            text += "<tr><td>Radiologist :</td><td>" + report.getNameOfRadiologist() + "</td></tr>";
        }
        text += "</table></body></html>";        
        return text;
    }
    
    /**
     * Only the exam's first study is used. Nothing loads when the study list is empty, its first
     * entry is null or the context is null. m_examInfo must be set, so this belongs before
     * dispose.
     */
    public void showReport(ServerContext theContext) throws IOException {        
		List<StudySynopsis> studies = m_examInfo.getStudies();
        if (studies != null && studies.size() > 0) {
        	StudySynopsis study = studies.get(0);
        	if (study != null && theContext != null) {   
        		// Each value is URL-encoded, so characters such as '&' or spaces in identifiers
        		// cannot break the query string.
        		String query = "/torvodor-dynamic/study_report.jsp?studyInstanceUID=" + URLEncoderUTF8.encode(study.getStudyInstanceUid()) + "&ptIdIssuer=" +
        				URLEncoderUTF8.encode(study.getPtIdIssuer()) + "&patientid=" + URLEncoderUTF8.encode(study.getPatientId()) + "&accession=" + URLEncoderUTF8.encode(study.getAccessionNumber());
        		String aUrl = AuthenticationUtils.getAuthenticatedURL(theContext.getServerUrl(), query);
	            setContentURL(aUrl);
        	}
        }
    }
    
    private void setContentURL(String url) {
    	// A null browser or URL is ignored.
    	if(m_browser != null && url != null) {
    		m_browser.loadUrl(url);
    	}
    }
    
	/**
	 * @see javax.swing.event.ListSelectionListener#valueChanged(javax.swing.event.ListSelectionEvent)
	 */
	public void valueChanged(ListSelectionEvent e) {
        if (m_lstReports != null && m_lstReports != null) {
            // A cleared selection gives null, and null or non-report values are ignored.
            Object selectedValue = m_lstReports.getSelectedValue();            
            if (selectedValue instanceof PDReport) {
                // The report's findings value is handed to the browser as the URL to load.
                m_browser.loadUrl(((PDReport)selectedValue).getFindings());
            }            
        }
	}
	
	/** 
	 * Disposing the reportViewer Settings
	 */
	public void dispose() {
		        
        // The flag makes repeated calls harmless; only the first call removes components and
        // clears references.
        if(!isDisposed) {
            removeAll();
            m_browser = null;
            m_examInfo = null;
            isDisposed = true;
         }
    }
}
