/*
 * Builds a patient banner of labels with vertical separators between them: the name, the birth
 * date and the sex, plus the local and master IDs where MasterIDManager enables them. It also
 * keeps a tooltip that joins the same fields with " | ". When master IDs are shown, the
 * constructor asks MasterIDManager for the master pair and passes a callback; the value returned
 * at once seeds the strings, and the callback, when it runs, overwrites them, updates any labels
 * already built and rebuilds the tooltip. The width-taking constructor works out a preferred size
 * that lets the FlowLayout wrap onto more rows, and redoes it on each resize.
 */
package com.torvodor.viewer.synth.patdashboard;

import com.torvodor.study.query.patient.MasterIDFetchUICallback;
import com.torvodor.study.query.patient.MasterIDManager;
import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.patdashboard.model.PDPatient;
import com.torvodor.viewer.synth.ui.widget.GradientPanel;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.zennerel.performance.PerformanceMetrics;
import com.zennerel.util.PatientIDPair;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JSeparator;

import org.apache.log4j.Logger;

public class PatientInfoPanel extends GradientPanel {
  
  private static final long serialVersionUID = 5939389480944854535L;
  private static final Logger itsLogger = Logger.getLogger(PatientInfoPanel.class);

  /**
   * Source of every displayed field; cleared by dispose.
   */
  PDPatient m_patient;
  JLabel patientName;
  JLabel patientDob;
  JLabel patientSex;
  JLabel patientId;
  JLabel ptIDIssuer;
  JLabel masterPatientId;
  JLabel masterPtIDIssuer;
  /**
   * Holds "..." until the master lookup supplies a value; the master labels and the tooltip read
   * it.
   */
  String masterPatientIdStr;
  String masterPtIDIssuerStr;
  FlowLayout patientInfoLayout;
  /**
   * Fallback width for wrapComponents while the panel still has no size of its own.
   */
  int panelWidth;
  /**
   * Kept in a field so dispose can remove the same listener instance.
   */
  ComponentListener patientInfoPanelListener;

  /**
   * Shows the panel from the no-argument constructor in a packed frame that is disposed on close.
   */
  public static void main(String[] args) {
    JFrame frame = new JFrame();
    frame.getContentPane().add(new PatientInfoPanel());
    frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    frame.pack();
    frame.setVisible(true);
  }

  /**
   * this(patient) runs first so every label exists before wrapComponents measures them, and
   * panelWidth is set before the first wrap because an unrealized panel reports a zero size.
   */
  public PatientInfoPanel(PDPatient patient, int panelWidth) {
    this(patient);
    this.panelWidth = panelWidth;
    
    // Wrap components if the panel is resized
    wrapComponents();
    // Only resize matters: each new width redoes the row split, so the preferred height grows or
    // shrinks as the banner wraps.
    patientInfoPanelListener = new ComponentListener() {
      public void componentShown(ComponentEvent e) {
      }
 
      public void componentResized(ComponentEvent e) {
        wrapComponents();
      }

      public void componentMoved(ComponentEvent e) {
      }
      
      public void componentHidden(ComponentEvent e) {
      }
    };
      
    addComponentListener(patientInfoPanelListener);
  }

  public PatientInfoPanel(PDPatient patient) {
    super(new Color(55, 55, 55), new Color(53, 53, 53), new Color(23, 23, 23),
          0.05f, 0.10f, new Color(89, 89, 89), 7, 7);
    
    m_patient = patient;
    masterPtIDIssuerStr = "...";
    masterPatientIdStr = "...";
    
    // With master display off, both master strings stay "..." and no lookup or timing happens.
    if (MasterIDManager.getInstance().shouldDisplayMasterID()) {
      PatientIDPair sourcePair = new PatientIDPair(m_patient.getPatientId(), m_patient.getPtIDIssuer());
      PatientIDPair masterID = MasterIDManager.getMasterIDFromSourcePair(sourcePair, 
        new MasterIDFetchUICallback(pair -> {
          masterPtIDIssuerStr = pair.getIpid();
          masterPatientIdStr = pair.getPid();
          
          if (masterPtIDIssuer != null)
            masterPtIDIssuer.setText(masterPtIDIssuerStr);
          if (masterPatientId != null)
            masterPatientId.setText(masterPatientIdStr);
          refreshToolTipText();
        })
      );
      
      // Timing is recorded only when the automationMode argument is present, keyed by the source
      // pair's string form.
      if (ViewerApplication.isArgumentPresent("automationMode"))
        PerformanceMetrics.getInstance().addMasterIdDisplayTiming(sourcePair.toString(), System.currentTimeMillis());
      
      // The pair returned right away supplies the initial label text; the callback replaces it
      // when it runs.
      masterPtIDIssuerStr = masterID.getIpid();
      masterPatientIdStr = masterID.getPid();
    }
        
    initGUI();
  }

  /**
   * Leaves m_patient unset and panelWidth at zero, and registers no resize listener.
   */
  PatientInfoPanel() {
    super(new Color(55, 55, 55), new Color(53, 53, 53), new Color(23, 23, 23),
          0.05f, 0.10f, new Color(89, 89, 89), 7, 7);
    initGUI();
  }

  /**
   * The order of the add calls sets the banner order left to right, which wrapComponents walks
   * when splitting rows; any exception is logged, leaving only the components added up to that
   * point.
   */
  private void initGUI() {

    try {
      setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
      JSeparator aSeparator = null;
      // The 4-pixel horizontal gap and 8-pixel vertical gap are read back by wrapComponents, so
      // its row maths matches this layout.
      patientInfoLayout = new FlowLayout(FlowLayout.LEFT, 4, 8);      
      setLayout(patientInfoLayout);
      
      boolean isPatientBannerToBeFormatted = false;
      StringBuilder aToolTip = new StringBuilder();
      
      // Display Patient's Last Name first Name
      patientName = WidgetFactory.getInstance().getShadedLabel(m_patient.getPatientNameFormatted(), 
                                                               new Color(240,240,240), Color.BLACK);
      patientName.setFont(WidgetFactory.getInstance().getDefaultFont(Font.BOLD, 14));
      add(patientName);
      aToolTip.append(m_patient.getPatientNameFormatted());
      
      aSeparator = new JSeparator(JSeparator.VERTICAL);
      aSeparator.setPreferredSize(new Dimension(1, 25));      
      aSeparator.setName("patientInfoPanel.Separator");
      add(aSeparator);
    
      // In formatted mode each value gets a grey 12-point caption from ClientDisplayUtils and
      // plain white 12-point text; otherwise the value alone is shown as a bold 14-point shaded
      // label.
      isPatientBannerToBeFormatted = ClientDisplayUtils.isPatientBannerToBeFormatted();
      // Display Patient's Date of birth
      String patientFormattedDob = m_patient.getPatientDobFormatted();
      if(isPatientBannerToBeFormatted)
      {      
        JLabel patientDOBLabel = WidgetFactory.getInstance().getJLabel(ClientDisplayUtils.getLabel("Patient.Banner.Born"));
        patientDOBLabel.setFont(WidgetFactory.getInstance().getDefaultFont(Font.PLAIN, 12));
        patientDOBLabel.setForeground(new Color(151,151,151));
        add(patientDOBLabel);
        
        patientDob = WidgetFactory.getInstance().getJLabel();
        // With an empty raw birth date, patientDob stays a blank label and the tooltip gets no
        // birth-date entry.
        if(StringUtils.isNullOrEmpty(m_patient.getPatientDob()) == false)
        {
          String patientAge = m_patient.getPatientAge();        
          // Shows the formatted date with the age in parentheses after it.
          patientDob.setText(patientFormattedDob + " (" + patientAge + ")");
          patientDob.setForeground(Color.WHITE);
          patientDob.setFont(WidgetFactory.getInstance().getDefaultFont(Font.PLAIN, 12));
          aToolTip.append(" | ").append(patientFormattedDob + " (" + patientAge + ")");
        }
      }
      else
      {
        patientDob = WidgetFactory.getInstance().getShadedLabel(patientFormattedDob, 
                                                                 new Color(240,240,240), Color.BLACK);
        patientDob.setFont(WidgetFactory.getInstance().getDefaultFont(Font.BOLD, 14));        
        aToolTip.append(" | ").append(patientFormattedDob);
      }      
      add(patientDob);

      aSeparator = new JSeparator(JSeparator.VERTICAL);
      aSeparator.setPreferredSize(new Dimension(1, 25));      
      aSeparator.setName("patientInfoPanel.Separator");
      add(aSeparator);

      if(isPatientBannerToBeFormatted)
      {      
        JLabel patientSexLabel = WidgetFactory.getInstance().getJLabel(ClientDisplayUtils.getLabel("Patient.Banner.Sex"));
        patientSexLabel.setFont(WidgetFactory.getInstance().getDefaultFont(Font.PLAIN, 12));
        patientSexLabel.setForeground(new Color(151,151,151));
        add(patientSexLabel);
        
        // Display Patient's Sex
        patientSex = WidgetFactory.getInstance().getJLabel(m_patient.getPatientSex());
        patientSex.setForeground(Color.WHITE);
        patientSex.setFont(WidgetFactory.getInstance().getDefaultFont(Font.PLAIN, 12));
      }
      else
      {
        patientSex = WidgetFactory.getInstance().getShadedLabel(m_patient.getPatientSex(), 
                                                                   new Color(240,240,240), Color.BLACK);
        patientSex.setFont(WidgetFactory.getInstance().getDefaultFont(Font.BOLD, 14));
      }
      add(patientSex);
      aToolTip.append(" | ").append(m_patient.getPatientSex());
      
      // The issuer and the local ID below share the shouldDisplayLocalID flag, so they appear or
      // vanish together, each with its own separator.
      if (MasterIDManager.getInstance().shouldDisplayLocalID()) {
        aSeparator = new JSeparator(JSeparator.VERTICAL);
        aSeparator.setPreferredSize(new Dimension(1, 25));
        aSeparator.setName("patientInfoPanel.Separator");
        add(aSeparator);
  
        if (isPatientBannerToBeFormatted) {
          JLabel localIPIDLabel = WidgetFactory.getInstance().getJLabel(ClientDisplayUtils.getLabel("Patient.LocalIPID"));
          localIPIDLabel.setFont(WidgetFactory.getInstance().getDefaultFont(Font.PLAIN, 12));
          localIPIDLabel.setForeground(new Color(151,151,151));
          add(localIPIDLabel);
          
          // Display Patient's Patient ID Issuer
          ptIDIssuer = WidgetFactory.getInstance().getJLabel(m_patient.getPtIDIssuer());
          ptIDIssuer.setForeground(Color.WHITE);
          ptIDIssuer.setFont(WidgetFactory.getInstance().getDefaultFont(Font.PLAIN, 12)); 
        } else {      
          ptIDIssuer = WidgetFactory.getInstance().getShadedLabel(m_patient.getPtIDIssuer(), 
                                                                     new Color(240,240,240), Color.BLACK);
          ptIDIssuer.setFont(WidgetFactory.getInstance().getDefaultFont(Font.BOLD, 14));
        }
        add(ptIDIssuer);
        aToolTip.append(" | ").append(m_patient.getPtIDIssuer());
      }

      if (MasterIDManager.getInstance().shouldDisplayLocalID()) {
        aSeparator = new JSeparator(JSeparator.VERTICAL);
        aSeparator.setPreferredSize(new Dimension(1, 25));
        aSeparator.setName("patientInfoPanel.Separator");
        add(aSeparator);
  
        if (isPatientBannerToBeFormatted) {
          JLabel localIDLabel = WidgetFactory.getInstance().getJLabel(ClientDisplayUtils.getLabel("Patient.LocalID"));
          localIDLabel.setFont(WidgetFactory.getInstance().getDefaultFont(Font.PLAIN, 12));   
          localIDLabel.setForeground(new Color(151,151,151));
          add(localIDLabel);
          
          // Display Patient's Patient ID
          patientId = WidgetFactory.getInstance().getJLabel(m_patient.getPatientId());
          patientId.setForeground(Color.WHITE);
          patientId.setFont(WidgetFactory.getInstance().getDefaultFont(Font.PLAIN, 12));        
        } else {    
          patientId = WidgetFactory.getInstance().getShadedLabel(m_patient.getPatientId(), 
                                                                    new Color(240,240,240), Color.BLACK);
          patientId.setFont(WidgetFactory.getInstance().getDefaultFont(Font.BOLD, 14));
        }
        add(patientId);
        aToolTip.append(" | ").append(m_patient.getPatientId());
      }

      // The master issuer has its own flag, separate from the master ID below.
      if (MasterIDManager.getInstance().shouldDisplayMasterIPID()) {
        aSeparator = new JSeparator(JSeparator.VERTICAL);
        aSeparator.setPreferredSize(new Dimension(1, 25));
        aSeparator.setName("patientInfoPanel.Separator");
        add(aSeparator);
  
        if (isPatientBannerToBeFormatted) {
          JLabel masterIPIDLabel = WidgetFactory.getInstance().getJLabel(ClientDisplayUtils.getLabel("Patient.MasterIPID"));
          masterIPIDLabel.setFont(WidgetFactory.getInstance().getDefaultFont(Font.PLAIN, 12));   
          masterIPIDLabel.setForeground(new Color(151,151,151));
          add(masterIPIDLabel);
        }
        
        // Display Master Patient's Patient ID Issuer
        masterPtIDIssuer = WidgetFactory.getInstance().getJLabel(masterPtIDIssuerStr);
        masterPtIDIssuer.setFont(WidgetFactory.getInstance().getDefaultFont(isPatientBannerToBeFormatted ? Font.PLAIN : Font.BOLD, 
                                                         isPatientBannerToBeFormatted ? 12 : 14));
        masterPtIDIssuer.setForeground(Color.WHITE);
        add(masterPtIDIssuer);
        aToolTip.append(" | ").append(masterPtIDIssuerStr);
      }

      if (MasterIDManager.getInstance().shouldDisplayMasterID()) {
        aSeparator = new JSeparator(JSeparator.VERTICAL);
        aSeparator.setPreferredSize(new Dimension(1, 25));
        aSeparator.setName("patientInfoPanel.Separator");
        add(aSeparator);
  
        if (isPatientBannerToBeFormatted) {
          JLabel masterPatientIdLabel = WidgetFactory.getInstance().getJLabel(ClientDisplayUtils.getLabel("Patient.Banner.MasterID"));
          masterPatientIdLabel.setFont(WidgetFactory.getInstance().getDefaultFont(Font.PLAIN, 12));  
          masterPatientIdLabel.setForeground(new Color(151,151,151));
          add(masterPatientIdLabel);
        }
      
        // Display Master Patient's Patient ID 
        masterPatientId = WidgetFactory.getInstance().getJLabel(masterPatientIdStr);
        masterPatientId.setFont(WidgetFactory.getInstance().getDefaultFont(isPatientBannerToBeFormatted ? Font.PLAIN : Font.BOLD, 
                                                        isPatientBannerToBeFormatted ? 12 : 14));
        masterPatientId.setForeground(Color.WHITE);
        add(masterPatientId);
        aToolTip.append(" | ").append(masterPatientIdStr);
      }
    
        // The tooltip fields follow the same order as the labels.
        setToolTipText( aToolTip.toString() );
    } catch (Exception ex) {
      itsLogger.error("Failed to initialze UI for PatientInfoPanel", ex);
    }
  }
  
  /**
   * Rebuilds from the patient and the master strings rather than from the labels, in initGUI's
   * field order, so a late master result shows in the tooltip too.
   */
  private void refreshToolTipText() {
    StringBuilder aToolTip = new StringBuilder();
    aToolTip.append(m_patient.getPatientNameFormatted());
    aToolTip.append(" | ").append(m_patient.getPatientDobFormatted());
    // The age in parentheses is added only in formatted mode with a non-empty raw birth date, as
    // in initGUI.
    if((ClientDisplayUtils.isPatientBannerToBeFormatted() == true) && StringUtils.isNullOrEmpty(m_patient.getPatientDob()) == false) {
      aToolTip.append(" (").append(m_patient.getPatientAge()).append(")");
    }
    aToolTip.append(" | ").append(m_patient.getPatientSex());
    if (MasterIDManager.getInstance().shouldDisplayLocalID())
      aToolTip.append(" | ").append(m_patient.getPtIDIssuer());
    if (MasterIDManager.getInstance().shouldDisplayLocalID())
      aToolTip.append(" | ").append(m_patient.getPatientId());
    if (MasterIDManager.getInstance().shouldDisplayMasterIPID())
      aToolTip.append(" | ").append(masterPtIDIssuerStr);
    if (MasterIDManager.getInstance().shouldDisplayMasterID())
      aToolTip.append(" | ").append(masterPatientIdStr);
    setToolTipText(aToolTip.toString());
  }

  /**
   * Removing the listener stops later resizes from calling wrapComponents on an emptied panel;
   * getPDPatient returns null afterwards.
   */
  public void dispose() {

    removeAll();
    removeComponentListener(patientInfoPanelListener);
    patientInfoPanelListener = null;
    m_patient = null;
    
    patientId = null;
  }
  
  /**
   * Returns "..." until a master lookup has supplied a value.
   */
  public String getMasterPatientId() {
    return masterPatientIdStr;
  }
  
  public String getMasterPtIdIssuer() {
    return masterPtIDIssuerStr;
  }
  
  public PDPatient getPDPatient() {
    return m_patient;
  }
  
  /**
   * Works out the preferred size by mirroring FlowLayout's row breaks at the current width.
   * FlowLayout's own preferred size puts everything on one row, so without this the extra rows
   * would not get height.
   */
  private void wrapComponents()
  {
    int patientInfoWidth;
    // The real width is used once the panel has one; before that it falls back to the width given
    // to the constructor.
    if (null != getSize() && getSize().getWidth() > 0)
      patientInfoWidth = (int)getSize().getWidth();
    else
      patientInfoWidth = panelWidth;

    Dimension dim = new Dimension(0, 0);

    // Two extra hgaps so that there is space to the left and
    // right of the components in the panel.
    int hgap = patientInfoLayout.getHgap();
    int vgap = patientInfoLayout.getVgap();
    Insets insets = getInsets();
    // For example, with left and right insets of 0 and hgap 4 this is 8, so a 600-pixel panel
    // leaves 592 pixels for each row.
    int horizontalInsetsAndGap = insets.left + insets.right + hgap * 2;
    int panelMaxWidth = patientInfoWidth - horizontalInsetsAndGap;

    int rowWidth = 0;
    int rowHeight = 0;

    // Each visible child counts, separators and captions included, in the order they were added.
    Component[] components = getComponents();
    for (Component component: components) {
      if (component.isVisible()) {
        Dimension componentDimension = null != component.getPreferredSize() ? component.getPreferredSize() : 
                                       component.getMinimumSize();

        // The row is closed before adding a component that would overflow it. A component wider
        // than the limit still gets a row of its own. At zero width the limit is negative, so each
        // visible component lands on its own row, after an empty first row.
        if ((rowWidth + componentDimension.width) > panelMaxWidth) {
          addRow(dim, rowWidth, rowHeight);
          rowWidth = 0;
          rowHeight = 0;
        }

        // add gap between components
        if (rowWidth != 0) {
          rowWidth += hgap;
        }

        rowWidth += componentDimension.width;
        rowHeight = Math.max(rowHeight, componentDimension.height);
      }
    }
    // Closes the last, still open row, which the loop never reaches.
    addRow(dim, rowWidth, rowHeight);

    dim.width += horizontalInsetsAndGap;
    // Adds the vertical gap above and below the rows, plus the top and bottom insets.
    dim.height += insets.top + insets.bottom + vgap * 2;
    
    setPreferredSize(dim);

    revalidate();
    repaint();
  }

  /**
   * Widens to the widest row and stacks heights with one vgap between rows. For example, rows of
   * 25 and 20 with vgap 8 give 25 + 8 + 20 = 53. The height check skips the gap before the first
   * row, and also after a leading empty row.
   */
  private void addRow(Dimension dim, int rowWidth, int rowHeight) {
    dim.width = Math.max(dim.width, rowWidth);

    if (dim.height > 0) {
      dim.height += patientInfoLayout.getVgap();
    }

    dim.height += rowHeight;
  }
}
