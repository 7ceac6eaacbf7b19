/*
 * Builds a dialog that shows a study's marktation report as read-only HTML, with patient and study
 * details in the window title and in a patient information panel. The constructor copies the study
 * fields and, when the first sorted marktation is a breast marktation, turns the list into HTML
 * through getBreastMarktationContent; otherwise the "No significant findings" text stays. initGUI
 * then lays out the panel, the Copy All button and the text pane. The button's listener copies the
 * selection, or the whole report, to the clipboard, and dispose detaches that listener.
 */
package com.torvodor.viewer.synth.documentviewer;

import com.torvodor.renderer.presentation.marktation.BreastMarktation;
import com.torvodor.renderer.presentation.marktation.Marktation;
import com.torvodor.renderer.presentation.marktation.MarktationFactory;
import com.torvodor.study.model.Study;
import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.command.image.MarktationManager;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.common.PatientInformationPanel;
import com.torvodor.viewer.ui.UIUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

import org.apache.log4j.Logger;

/**
 * 
 * Dialog used to display the text contained in a report rendered by a marktation. The report is 
 * displayed in a read-only HTML text pane.
 *
 */

public class MarktationReportPreview extends SynthDialog {
  private static final long serialVersionUID = -5401573072748322505L;
  private String reportText = "";
  private JButton copyButton;
  private static final Logger logger = Logger.getLogger(MarktationReportPreview.class);

  private static final String COPY = "Copy All";

  private ReportContentListener reportContentListener;
  
  private JTextPane marktationPreviewPanel;
  
  private JPanel mainPanel;

  private static final String DIALOG_TITLE = "Marktation Report Preview";
  private static final String NO_SIGNIFICANT_FINDINGS = "No significant findings";
  private static final String DELIM = " | ";

  /**
   * These default to empty strings so the title and patient panel still have values when the study
   * is null; they are overwritten only when a study is given.
   */
  private String patientName = "";
  private String patientID = "";
  private String ptIDIssuer = "";
  private String patientDOB = "";
  private String patientSex = "";
  private String accession = "";
  private String studyDescription = "";
  private String modality = "";
  private String studyDate = "";
  private String studyTime = "";
  private String patientAge = "";

  
  /**
   * Constructs a new dialog displaying the text contained in a report rendered by a marktation.
   * 
   * @param viewerContainer
   *          the image viewer container
   * @param aStudy
   *          (Study) A reference to a study  
   *      
   */
  public MarktationReportPreview(ImageViewerContainer viewerContainer, Study aStudy) {
    
    // Kept as the report when the study is null, has no marktations, or its first sorted
    // marktation is not a breast marktation.
    reportText = NO_SIGNIFICANT_FINDINGS;
    
    if ( aStudy != null ) {
      List<Marktation> marktations = MarktationManager.getInstance().getSortedMarktations(aStudy);
      
      // Only the first element's type is checked here; getBreastMarktationContent skips any later
      // non-breast entries itself.
      if ( marktations != null && marktations.size() > 0 &&  marktations.get(0) instanceof BreastMarktation ) {
        reportText = getBreastMarktationContent(marktations);
      }  
      
      patientName = aStudy.getPatientName();
      patientID = aStudy.getPatientID();
      ptIDIssuer = aStudy.getPtIDIssuer();
      patientDOB = UIUtilities.formatDate(aStudy.getPatientBirthDate());
      patientSex = aStudy.getPatientSex();
      modality = aStudy.getModality();
      studyDescription = aStudy.getStudyDescription();
      accession = aStudy.getAccessionNumber();
      studyDate = UIUtilities.formatDate(aStudy.getStudyDate());
      studyTime = UIUtilities.formatTime(aStudy.getStudyTime());
      patientAge = aStudy.getPatientAge();
    }

    reportContentListener = new ReportContentListener();
    
    // Produces "Marktation Report Preview: name | DOB | issuer | ID | date | time | accession |
    // description | modality"; sex and age appear only in the patient panel, and a null issuer
    // becomes an empty slot so the delimiters stay in the same positions.
    StringBuilder builder = new StringBuilder(DIALOG_TITLE);
    builder.append(": ");
    
    builder.append(ClientDisplayUtils.formatDICOMPersonName(patientName));
    builder.append(DELIM).append(patientDOB).append(DELIM).append(ptIDIssuer != null ? ptIDIssuer : "");
    builder.append(DELIM).append(patientID).append(DELIM).append(studyDate).append(DELIM).append(studyTime);
    builder.append(DELIM).append(accession).append(DELIM).append(studyDescription).append(DELIM).append(modality);

    initGUI(builder.toString());

  }

  /**
   * 
   * Builds the GUI: patient information, the Copy All button and the report text.
   * 
   * @param theTitle
   *          The title text displayed at top of window
   */
  private void initGUI(String theTitle) {

    setTitle(theTitle);
    createMainPanel();

    // One constraints object is reused for all three rows of column 0, so each later row inherits
    // any setting it does not change; the button row keeps weights .5 and .2, while the text pane
    // row raises them to 2.0 so it absorbs extra space.
    GridBagConstraints c = new GridBagConstraints();
    c.weightx = .5;
    c.weighty = .2;
    c.gridx = 0;
    c.gridy = 0;
    c.gridheight = 1;
    c.gridwidth = 1;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.insets = new Insets(0, 0, 0, 1);
    
    PatientInformationPanel itsPatientInfoPanel = new PatientInformationPanel(patientName, patientID, ptIDIssuer,
        patientDOB, patientSex, patientAge, studyDate);
    mainPanel.add(itsPatientInfoPanel, c);

    /* Report text Copy All button */
    copyButton = new JButton(COPY);
    copyButton.setPreferredSize(new Dimension(100, 30));
    copyButton.setToolTipText(COPY);
    copyButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    copyButton.addActionListener(reportContentListener);
   
    JPanel buttonPanel = new JPanel();
    buttonPanel.setPreferredSize(new Dimension(150,35));
    buttonPanel.add(copyButton);
    
    c.fill = GridBagConstraints.NONE;
    c.anchor = GridBagConstraints.NORTHEAST;
    c.gridy = 1;
    
    mainPanel.add(buttonPanel,c);
    
    // The content type is set before setText so the report string is parsed as HTML rather than
    // shown as plain markup.
    marktationPreviewPanel = new JTextPane();
    marktationPreviewPanel.setContentType("text/html");
    marktationPreviewPanel.setText(reportText);
    marktationPreviewPanel.setSelectedTextColor(Color.BLACK);
    marktationPreviewPanel.setBackground(new Color(58,58,58));
    marktationPreviewPanel.setForeground(Color.WHITE);
    marktationPreviewPanel.setEditable(false);
    
    c.weightx = 2.0;
    c.weighty = 2.0;
    c.fill = GridBagConstraints.BOTH;
    c.insets = new Insets(0, 0, 0, 5);
    c.gridy = 2;
    mainPanel.add(marktationPreviewPanel, c);
    
    JScrollPane sp = new JScrollPane(mainPanel);
    getContentPane().add(sp);
    add(sp, BorderLayout.CENTER);

  }

  /**
   * Creates the main panel.
   */
  private void createMainPanel() {
    mainPanel = new JPanel();
    mainPanel.setOpaque(false);
    mainPanel.setLayout(new GridBagLayout());
    // Sets the dialog's own minimum size while the panel is created.
    this.setMinimumSize(new Dimension(850,600));
  }

  /**
   * Internal 'listener' class to handle component events.
   * 
   */
  private class ReportContentListener implements ActionListener {

    /**
     * Implement the action listener interface for the Copy All button.
     * 
     * @param theEvent
     *          the component generated event.
     */
    public void actionPerformed(ActionEvent theEvent) {
      // The listener is registered only on copyButton, but the source check keeps other sources
      // from triggering a copy.
      Object aSource = theEvent.getSource(); 
      if ( aSource.equals(copyButton)) {
        copyReportContentToClipboard();
      }    
    }
  }


  /**
   * Copy the text in the marktationPreviewPanel to the clipboard. If the user has not 
   * selected some text, select the entire contents of marktationPreviewPanel to 
   * clipboard.
   * 
   */
  private void copyReportContentToClipboard() {
    
    //If user has not selected anything, then copy all panel contents.
    if ( StringUtils.isNullOrEmpty(marktationPreviewPanel.getSelectedText())){
      // With no selection, selecting everything makes copy() take the whole rendered report.
      marktationPreviewPanel.selectAll();
    }
    
    // JTextComponent.copy places the current selection on the system clipboard.
    marktationPreviewPanel.copy();
    
    // Clear selection
    marktationPreviewPanel.setSelectionStart(marktationPreviewPanel.getSelectionEnd()); 
  }
  
  /**
   * Walks the marktations in the given order and starts a new heading and table whenever
   * laterality changes, so grouping relies on the sort keeping equal lateralities adjacent. A
   * laterality that reappears after another one gets a second heading. Each marktation's text
   * becomes one row split at its first colon, bold when its severity is SUSPICIOUS. Sides whose
   * code "L" or "R" never appears get a "No significant findings" paragraph. On an exception the
   * partial HTML is still closed and returned, and "" is returned only if the builder was never
   * created.
   */
  private String getBreastMarktationContent(List<Marktation> marktations) {
    StringBuilder sb = null;
    String content = "";
    
    try {
      sb = new StringBuilder("<!DOCTYPE html>");
      sb.append("<html>");
      sb.append("<body>");
      
      String lat = null; //laterality
      // Tracks whether a table is open, so the final close happens only when at least one group
      // was started.
      boolean needToCloseTableTag = false;
      List<String> lateralities = new ArrayList<String>();
                  
      for (Marktation marktation : marktations) {
        if (!(marktation instanceof BreastMarktation)) continue;
              
        Map<String, String> reportingElements = marktation.getState();
                  
        if (reportingElements != null) {
          String currentLat = reportingElements.get(MarktationFactory.MarktationElements.LATERALITY.name());
          String bodyPart = reportingElements.get(MarktationFactory.MarktationElements.BODYPART.name());
          String lateralityCode = reportingElements.get(MarktationFactory.MarktationElements.LATERALITYCODE.name());
          // A marktation with no laterality is skipped entirely and adds neither a row nor a
          // laterality code.
          if (currentLat == null) continue;          

          // Example: lateralities L, L, R produce an L heading with a two-row table, a close, then
          // an R heading with a one-row table that the close after the loop ends.
          if (!currentLat.equals(lat)) {
            if (lat != null) {
              sb.append("</table>");
              needToCloseTableTag = false;
            }
            
            // keep laterality code
            lateralities.add(lateralityCode);
            lat = currentLat;
            sb.append("<p>");
            sb.append(currentLat + " ");
            sb.append(bodyPart);
            sb.append("</p>");
            sb.append("<table style=\"width:600px\" border=\"0\" padding-right=\"5\">"); 
            needToCloseTableTag = true;            
          }
            
          String marktationStr = marktation.toString();
          boolean highSeverity = ((BreastMarktation)marktation).getSeverity() == BreastMarktation.Severity.SUSPICIOUS;
          
          if (!StringUtils.isNullOrEmpty(marktationStr)){
            // separate the title and content at the first ':'
            int pos = marktationStr.indexOf(":");
            // For "Mass: oval, 5 mm" this gives "Mass:" and " oval, 5 mm"; with no colon pos is
            // -1, so the first cell is "" and the second is the whole string.
            String firstCell = marktationStr.substring(0, pos+1);
            String secondCell = marktationStr.substring(pos+1);
            
            // CRLF pairs are replaced first; replacing "\n" first would leave a stray "\r" before
            // each "<br>".
            secondCell = secondCell.replaceAll("\r\n", "<br>");
            secondCell = secondCell.replaceAll("\n", "<br>");
            
            sb.append("<tr>");
            sb.append("<td style=\"white-space:nowrap; width:10%; \" valign=\"top\" >");
            if (highSeverity) sb.append("<b>");
            sb.append(firstCell);
            if (highSeverity) sb.append("</b>");
            sb.append("</td>");
            sb.append("<td valign=\"top\"><p>");
            if (highSeverity) sb.append("<b>");
            sb.append(secondCell);
            if (highSeverity) sb.append("</b>");
            sb.append("</p></td>");
            sb.append("</tr>");
          }
        }
      } 

      if (needToCloseTableTag) sb.append("</table>");
      
      // Holds the code of each group's first marktation; a null code can be stored but matches
      // neither "L" nor "R".
      if (!lateralities.contains("L")) {
        sb.append("<p>LEFT BREAST:</p>");
        sb.append("<p>No significant findings</p>");
      }
      if (!lateralities.contains("R")) {
        sb.append("<p>RIGHT BREAST:</p>");
        sb.append("<p>No significant findings</p>");
      }
      
    } catch (Exception e) {
      // Only the message is logged; the finally block still closes the body and html tags.
      logger.error(e.getMessage());
    } finally {
      // sb is null only if creating the builder itself failed.
      if (sb != null) {
        try {
          sb.append("</body>");
          sb.append("</html>");        
          content = sb.toString();
        } catch (Exception e) {
          logger.error(e.getMessage());
        }
      } 
    }
    return content;
  }
  
  /**
   * Removes the copy button listener before disposing the dialog.
   * 
   * 
   */
  @Override
  public void dispose() {
    // The listener is nulled after removal, so a second dispose skips this step; copyButton is
    // always set because the constructor always calls initGUI.
    if ( reportContentListener != null )   {
      copyButton.removeActionListener(reportContentListener);
      reportContentListener = null;
    }
   
    super.dispose();
  }
  
}
