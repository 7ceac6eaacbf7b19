/*
 * Renders one report's summary tile: an icon slot on the left and a three-row column showing date
 * and time, status and document title taken from a NonImageModel. The constructor turns the model
 * into display strings first, because initComponents reads them to build the labels and the HTML
 * tooltip. Status and title are resolved differently for SRModel and DOCModel; the title, and an
 * SR status with no value, fall back to "-". Afterwards setSelected shows or hides the icon,
 * setHighlight recolours the date label, and dispose drops the model and the child components.
 */
package com.torvodor.viewer.synth.documentviewer;

import com.torvodor.util.StringUtils;
import com.torvodor.viewer.query.ReportService;
import com.torvodor.viewer.synth.images.ImageLoader;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.widget.GradientPanel;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.ui.UIUtilities;
import com.zennerel.dicom.model.DOCModel;
import com.zennerel.dicom.model.NonImageModel;
import com.zennerel.dicom.model.SRModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Class contains the  information about the Report used in the report tab
 */
public class ReportInformationTitles extends GradientPanel
{
    private static final long serialVersionUID = 1L;

    /**
     * Date and time joined by one space. A part is empty when the model lacks it, so with neither
     * part the string is a single space.
     */
    private String itsDateTime ;
    private String itsStatus;
    private String itsDocumentTitle; 
    /**
     * Public, and written only by the constructor in this class.
     */
    public boolean isPrimaryReport;
    private Map<Integer,String> itsStatusMap;
    private NonImageModel itsNonImageModel;
    /**
     * The image file depends on the light UI setting. initComponents replaces the image with a
     * scaled copy, and the icon appears only while setSelected(true) is in effect.
     */
    private final ImageIcon reporticon = ImageLoader.getImageIcon(LookAndFeelManager.useLightUI()?"reporticon_ortho.png":"reporticon.png");
    private JLabel reportIconLabel;
    private JLabel aDateLabel;
    
    public ReportInformationTitles(NonImageModel nonImageModel, boolean isPrimaryReport) 
    { 
        super( ReportViewerColorProfile.getInstance().getBackgroundColor(),
                ReportViewerColorProfile.getInstance().getBackgroundColor(),
                ReportViewerColorProfile.getInstance().getBackgroundColor(), 
                0.05f,
                0.10f,
                ReportViewerColorProfile.getInstance().getBackgroundColor(),
                0,
                0);
        
        // nonImageModel must not be null, because it is dereferenced here before any check.
        String date = getReportDate(nonImageModel.getContentDate());
        String time = getReportTime(nonImageModel.getContentTime());
        this.itsDateTime = date + " " + time;
        this.itsStatus = getStatus(nonImageModel);
        this.itsDocumentTitle = getDocumentTitle(nonImageModel);
        this.itsNonImageModel = nonImageModel; 
        this.isPrimaryReport = isPrimaryReport;
        initComponents();
    }

    /**
     * Initialize the panel for the report date time, status and title
     */
    private void initComponents()
    {
    	setLayout(new BorderLayout());
    	
        JPanel iconPanel =  WidgetFactory.getInstance().getJPanel();
        JPanel reportInformations = WidgetFactory.getInstance().getJPanel();
        reportInformations.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        // The label starts with empty text and no icon; setSelected adds or removes the icon
        // later.
        reportIconLabel = WidgetFactory.getInstance().getLabel("",  new Color(0, 155, 239), new Font("Arial",Font.BOLD,12) );
        
        // The default icon box is 22 by 24 pixels; the light UI uses 13 by 14 with a 5-pixel right
        // gap.
        int width = 22;
        int height = 24;
        if(LookAndFeelManager.useLightUI()) {
        	reportIconLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
        	width=13; height=14;
        }
        // The image is replaced by a smoothly scaled copy at the chosen size, and the label gets
        // that same preferred size, so it keeps its space whether or not the icon is set.
        reporticon.setImage(reporticon.getImage().getScaledInstance(width,height, Image.SCALE_SMOOTH));
        reportIconLabel.setPreferredSize(new Dimension(width,height));
        // An empty label of zero width and 40-pixel preferred height sets the icon panel's height.
        JLabel label = new JLabel();
        label.setPreferredSize(new Dimension(0, 40));
        iconPanel.add(label);
        iconPanel.add(reportIconLabel);
        
        add(iconPanel,BorderLayout.WEST);

        aDateLabel =  WidgetFactory.getInstance().getLabel(itsDateTime,  ReportViewerColorProfile.getInstance().getReportDateTimeTextColor(), new Font("Arial",Font.BOLD,12) );
        
        // Each row sits in column 0, fills horizontally and has a 1-pixel top and bottom inset:
        // row 0 is date and time, row 1 is status and row 2 is the title.
        c.gridx = 0;
        c.gridy = 0;
        c.insets = new Insets(1,0,1,0);
        reportInformations.add(aDateLabel, c);

        // The status text can be null for a model that is neither SR nor DOC.
        JLabel aReportStatus = WidgetFactory.getInstance().getLabel(itsStatus, ReportViewerColorProfile.getInstance().getReportStatusDocumentTitleColor(), new Font("Arial",Font.PLAIN,10) );
        c.gridx = 0;
        c.gridy = 1;
        c.insets = new Insets(1,0,1,0);
        reportInformations.add(aReportStatus, c);
        
        /* Limit the length of the content to display in the label*/
        String documentTitle = itsDocumentTitle;
        // Titles longer than 22 characters keep their first 22 characters plus "...". For example,
        // a 30-character title becomes 25 characters, while a title of exactly 22 characters is
        // shown unchanged.
        if(!StringUtils.isNullOrEmpty(itsDocumentTitle) && itsDocumentTitle.length() > 22)
        {
            documentTitle = itsDocumentTitle.substring(0, 22) + "...";
        }
        JLabel aDocumentTitle = WidgetFactory.getInstance().getLabel(documentTitle, ReportViewerColorProfile.getInstance().getReportStatusDocumentTitleColor(), new Font("Arial",Font.PLAIN,10));
        c.gridx = 0;
        c.gridy = 2;
        c.insets = new Insets(1,0,1,0);
        reportInformations.add(aDocumentTitle, c);
        // The tooltip repeats the three values on separate HTML lines but uses the full title, so
        // text cut off by the limit above can still be read.
        setToolTipText( getToolTipText( aDateLabel.getText(), aReportStatus.getText(), itsDocumentTitle));
        
        // Gives the text column a fixed preferred size of 130 by 75 pixels.
        reportInformations.setPreferredSize(new Dimension(130,75));
        add(reportInformations, BorderLayout.CENTER); 
        
    }

    /**
     * extract status from the given report item
     * @param theItem
     * @return
     */
    private String getStatus(NonImageModel theItem)
    {
        String aReportStatus = null;
        // Result stays null unless the model is an SRModel or a DOCModel.
        if(theItem instanceof SRModel)
       {
            // SR status defaults to "-". A non-empty status code is mapped through ReportService
            // and takes precedence over the model's status value, which is used only when no code
            // is present.
            aReportStatus = "-";
            SRModel aSRModel = (SRModel) theItem;
            if(!StringUtils.isNullOrEmpty(aSRModel.getStatusCode()))
            {
                aReportStatus = ReportService.getStatusFromCode(aSRModel.getStatusCode());
            }
            else if( aSRModel.getStatus() != null )
            {
                aReportStatus = aSRModel.getStatus().getValue();
            }
        }
       else if(theItem instanceof DOCModel)
       {
           // DOC status is worked out entirely by ReportViewerUtils.
           aReportStatus = ReportViewerUtils.getDocReportStatus((DOCModel)theItem);
           
       }
       return aReportStatus;            
    }
    
        public NonImageModel getNonImageModel()
    {
        return this.itsNonImageModel;
    }
    
    /**
     * Extract the title for the given report item
     * @param theItem
     * @return
     */
    private String getDocumentTitle(NonImageModel theItem)
    {
       // The title falls back to "-" unless a DOC or SR model carries a non-empty title.
       String aDocumentTitleValueModel = "-";
       if(theItem instanceof DOCModel)
       {
           DOCModel aDOCModel = (DOCModel) theItem;
           if(!StringUtils.isNullOrEmpty(aDOCModel.getDocumentTitle()))
           {
               aDocumentTitleValueModel = aDOCModel.getDocumentTitle();
           }
       }
       else if(theItem instanceof SRModel)
       {
           SRModel aSRModel = (SRModel) theItem;
           if(!StringUtils.isNullOrEmpty(aSRModel.getDocumentTitle()))
            {
               aDocumentTitleValueModel = aSRModel.getDocumentTitle();
            }
       }
       return aDocumentTitleValueModel;
    }
    
    /**
     * Returns report date
     * @param theReportDate format date.
     * @return
     */
    private String getReportDate(Date theReportDate)
    {
        // A null date yields an empty string; otherwise the default date format from UIUtilities
        // is used.
        SimpleDateFormat dateFormat = UIUtilities.getDefaultDateFormat();  
        return theReportDate !=null ? dateFormat.format(theReportDate):"";
    }
    
    /**
     * Returns the report time
     * @param theReportTime format time
     * @return
     */
    private String getReportTime(Date theReportTime)
    {
        // A null time yields an empty string; otherwise the default long time format from
        // UIUtilities is used.
        SimpleDateFormat timeFormat = UIUtilities.getDefaultLongTimeFormat();
        return theReportTime != null ?timeFormat.format(theReportTime):"";
    }

    /**
     * set report icon
     * @param isSelected
     */
    public void setSelected( boolean isSelected )
    {
        // The scaled icon is shown only while the tile is selected; deselecting clears it.
        if(isSelected)
        {
            reportIconLabel.setIcon(reporticon);
        }
        else
        {
            reportIconLabel.setIcon(null);
        }
    }
    
    /**
     * Set the color for the selected report information title
     * @param isSelected
     */
    public void setHighlight( boolean isSelected )
    {
        // Selection switches the date label to getReportDateTimeTextOutColor; deselection restores
        // the date colour used at construction.
        if( isSelected )
        {
            aDateLabel.setForeground(ReportViewerColorProfile.getInstance().getReportDateTimeTextOutColor());
        }
        else
        {
           aDateLabel.setForeground(ReportViewerColorProfile.getInstance().getReportDateTimeTextColor());
        }
    }
    
    public void dispose()
    {
        // Afterwards getNonImageModel returns null and the tile has no child components; nothing
        // rebuilds them.
        this.itsNonImageModel = null;
        if(this.itsStatusMap != null)
        {
            this.itsStatusMap.clear();
            this.itsStatusMap = null;
        }
        this.removeAll();
            
    }
    
    /**
     * Builds the HTML tooltip in yellow, with date, status and title each on its own line.
     */
    private String getToolTipText(String aDateLabel, String aReportStatus, String aDocumentTitle )
    {
        StringBuilder text = new StringBuilder();
        text.append("<html> <font color=\"yellow\">");
        text.append(aDateLabel) ;
        text.append("<br>");
        text.append(aReportStatus);
        text.append("<br>");
        text.append(aDocumentTitle);
        text.append("</html>");
        return text.toString();
    }
}
