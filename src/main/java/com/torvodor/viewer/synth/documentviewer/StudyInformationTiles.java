package com.torvodor.viewer.synth.documentviewer;

import com.torvodor.models.StudySynopsis;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.ui.widget.GradientPanel;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.ui.UIUtilities;
import com.zennerel.dicom.model.DOCModel;
import com.zennerel.dicom.model.NonImageModel;
import com.zennerel.dicom.model.SRModel;
import com.zennerel.performance.PerformanceMetrics;
import com.zennerel.performance.ViewerPerformanceMetricsDlg;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import org.apache.log4j.Logger;

/**
 * A generic tile which displays the study specific information for a 
 * given study in it's view port.
 */  
public class StudyInformationTiles extends GradientPanel
{
    private static final long serialVersionUID = 8557262179247416029L;
    private static final Logger logger = Logger.getLogger(StudyInformationTiles.class);
    private String itsStudyDescription; 
    private String itsAccessionNumber;  
    private boolean isPrimary; 
    private MouseMotionHandler itsMouseHandler;
    private List<StudyInformationTilesSelectionListener> itsListeners = new ArrayList<StudyInformationTilesSelectionListener>();
    private final ReportStudyInfo itsReportStudyInfo;
    private boolean isSOPPrior;
    private ReportViewerContainer.ReportChangeEventListener itsReportChangeEventListener;
    private String reportDisplayLocation = "";//P - Primary &&  C - Comparison
    private String itsStudyModality;
    private String itsDate;
    private String itsTime;
    private DragPreview itsDragPreview = null;  
    private String itsReportModality;
  
    /**
     * Initializes a new instance of <code>StudyInformationTiles</code>
     * @param theReportStudyInfo
     * @param isPrimary true if the given study is a primary
     */
    public StudyInformationTiles(final ReportStudyInfo theReportStudyInfo, final boolean isPrimary)
    {
        // Primary and prior tiles differ only in which profile color is passed, and the same color
        // fills all three color arguments.
        super((isPrimary ? ReportViewerColorProfile.getInstance().getPrimaryStudyInfoTileBgColor() : ReportViewerColorProfile
                .getInstance().getPriorsStudyInfoTilesBgColor()),
                (isPrimary ? ReportViewerColorProfile.getInstance().getPrimaryStudyInfoTileBgColor() : ReportViewerColorProfile
                        .getInstance().getPriorsStudyInfoTilesBgColor()),
                (isPrimary ? ReportViewerColorProfile.getInstance().getPrimaryStudyInfoTileBgColor() : ReportViewerColorProfile
                        .getInstance().getPriorsStudyInfoTilesBgColor()), 0.05f, 0.1f, ReportViewerColorProfile.getInstance()
                        .getStudyTilesBorderColor(),7,5);
        
        // A missing study date-time leaves both the date and the time empty, so the labels stay
        // blank and the tooltip's first line is a single space.
        this.itsDate = theReportStudyInfo.getStudyDateTime() != null ? UIUtilities.formatDate(theReportStudyInfo.getStudyDateTime()) : "";
        this.itsTime = theReportStudyInfo.getStudyDateTime() !=  null ? UIUtilities.formatTime( theReportStudyInfo.getStudyDateTime()) : "";
        StudySynopsis studySynopsis = theReportStudyInfo.getStudySynopsis();
        
        this.itsStudyModality = studySynopsis.getModality();
        this.itsStudyDescription = studySynopsis.getStudyDescription();
        this.itsAccessionNumber = theReportStudyInfo.getAccessionNumber();
        this.itsReportStudyInfo = theReportStudyInfo;
    
        this.reportDisplayLocation = ""; 
        // Only non-primary tiles are ever marked, and only when the synopsis matches neither by
        // MPI nor by PCS. Such a tile shows a "+" before its date.
        this.isSOPPrior = !isPrimary && (!studySynopsis.isMPIMatch() && !studySynopsis.isPCSMatch());
        // Must run before initComponents, which reads isPrimary for the top padding and isSOPPrior
        // for the "+" indicator.
        setPrimary(isPrimary);
        initComponents();
        itsMouseHandler = new MouseMotionHandler();
        addMouseMotionListener(itsMouseHandler);
        addMouseListener(itsMouseHandler);
        // The border reads reportDisplayLocation and isPrimary on every paint, so later changes
        // show up after a repaint without building a new border.
        setBorder(new StudyTileBorder(this));
        
        // This listener is only handed out through getReportChangeEventListener. The tile reacts
        // to report changes only while the holder keeps it registered.
        itsReportChangeEventListener = new ReportViewerContainer.ReportChangeEventListener()
        {
            @Override
            public void reportChanged(final ReportStudyInfo primaryReport, final ReportStudyInfo comparisonReport)
            {
                // Reset first, so a tile whose report is no longer shown goes back to the default
                // border. The primary check runs first, so "P" wins when both reports belong to
                // this study.
                reportDisplayLocation = "";
                if (primaryReport != null && primaryReport.isOf(theReportStudyInfo.getStudySynopsis()))
                {
                    reportDisplayLocation = "P";
                }
                else if (comparisonReport != null && comparisonReport.isOf(theReportStudyInfo.getStudySynopsis()))
                {
                    reportDisplayLocation = "C";
                }
                repaint();
            }
        };
    }

    /**
     * Initialize all the components of the tile: the date and time labels
     * with a specific font, and the labels for the study modality,
     * accession number and description
     */
    private  void initComponents()
    {
        setLayout(new BorderLayout());      
        JPanel studyInfoPanel = new JPanel();
        GridLayout gridLayout = new GridLayout(3, 1, 0, 0);
        studyInfoPanel.setLayout(gridLayout);
        EmptyBorder aEmptyBorder = new EmptyBorder(7,10,1,4);
        // A primary tile gets 14 px of top padding instead of 7, which keeps the first row below
        // the 13-pixel band that StudyTileBorder fills across the top.
        if(isPrimary)
            aEmptyBorder = new EmptyBorder(14,10,1,4);
        int height = 60;
        studyInfoPanel.setBorder(aEmptyBorder); 
           
        JPanel dateTimePanel = new JPanel();
        dateTimePanel.setLayout(new BorderLayout());   
        
        //If the SOP instance is not directly related (a.k.a. "prior")
        if(isSOPPrior)
        {
            JLabel priorIndicator = WidgetFactory.getInstance().getLabel("+", ReportViewerColorProfile.getInstance()
                    .getStudyTilesDateTimeTextFontColor(), new Font("Tahoma", Font.PLAIN, 16));
            priorIndicator.setBorder(new EmptyBorder(0,0,0,4));
            dateTimePanel.add(priorIndicator, BorderLayout.BEFORE_LINE_BEGINS);
        }
                       
        JLabel dateLabel = WidgetFactory.getInstance().getLabel(itsDate,
                ReportViewerColorProfile.getInstance().getStudyTilesDateTimeTextFontColor(), new Font("Tahoma", Font.BOLD, 12));
                
        JLabel timeLabel = WidgetFactory.getInstance().getLabel(itsTime,
                ReportViewerColorProfile.getInstance().getStudyTilesDateTimeTextFontColor(), new Font("Tahoma", Font.BOLD, 12));

        dateTimePanel.add(dateLabel, BorderLayout.CENTER);
        dateTimePanel.add(timeLabel, BorderLayout.AFTER_LINE_ENDS); 
        studyInfoPanel.add(dateTimePanel);

        // getText is rebuilt from the fields on every read, so the value passed to setText below
        // is not what this label reports.
        JLabel modalityAndAccession = new JLabel() {
            private static final long serialVersionUID = 1L;

            public String getText()
            {
                // The report modality is computed on first use and kept. If getModality returns
                // null, it is computed again on each call.
                if (itsReportModality == null)
                        itsReportModality = getModality();
                return getStudyReportAcesssionToolTip();
            }
        };
        modalityAndAccession.setFont(new Font("Tahoma", Font.PLAIN, 12));
        modalityAndAccession.setForeground(ReportViewerColorProfile.getInstance().getStudyTilesTextFontColor());
        modalityAndAccession.setText(itsStudyModality);
        studyInfoPanel.add(modalityAndAccession);   
       
        JLabel studyDescription = WidgetFactory.getInstance().getLabel(itsStudyDescription,
                ReportViewerColorProfile.getInstance().getStudyTilesTextFontColor(), new Font("Tahoma", Font.PLAIN, 12));

        studyInfoPanel.add(studyDescription);
       
        // A non-null tooltip registers the tile with the tooltip manager. The text actually shown
        // comes from getToolTipText(MouseEvent).
        setToolTipText(getToolTipText(itsDate + " " + itsTime, modalityAndAccession.getText(), studyDescription.getText()));
        
        setPreferredSize(new Dimension(180, height));
        add(studyInfoPanel);
    }
    
    /**
     * Gets the tool tip text for the tile showing date and time,
     * modality, accession number and study description
     */
    public String getToolTipText(MouseEvent event)
    {
        return getToolTipText(itsDate + " " + itsTime, getStudyReportAcesssionToolTip(),itsStudyDescription);            
    }

    /**
     * Consolidated study and report modality with the accession number
     * 
     * @return consolidated modality and accession number
     */
    private String getStudyReportAcesssionToolTip()
    {
        StringBuilder aBuilder = new StringBuilder();
        // The study modality is left out when it equals the report modality. Study "CT", reports
        // "SR", accession "A1" gives "CT,SR  A1"; study and report both "CT" gives "CT  A1". Two
        // spaces separate the accession number.
        if (!StringUtils.isNullOrEmpty(itsStudyModality) && !itsStudyModality.equals(itsReportModality))
            aBuilder.append(itsStudyModality);
        if (!StringUtils.isNullOrEmpty(itsReportModality))
        {
            if (aBuilder.length() > 0)
                aBuilder.append(",");
            aBuilder.append(itsReportModality);
        }
        if (!StringUtils.isNullOrEmpty(itsAccessionNumber))
        {
            aBuilder.append("  ");
            aBuilder.append(itsAccessionNumber);
        }
        return aBuilder.toString();
    }

    /**
     * DeActivate the Dragged image on left mouse released
     * Deactivate the draged image which shows the dragged picklist tile visual
     * and also resets the current mouse point
     */
    private void deActivateDragPreview()
    {
        itsDragPreview.deActivateDragPreview();
    }

    /**
     * Handles the mouse interaction on the tile
     */
    class MouseMotionHandler extends MouseAdapter
    {
        /**
         * Fires the instance of StudyInformationTileSelectedEvent 
         * on the click of the any one of the tile from the the pick list
         */
        public void mouseClicked(MouseEvent e)
        {
            super.mouseClicked(e);            
            StudyInformationTileSelectedEvent event = new StudyInformationTileSelectedEvent();
            notifyStudyInformationTilesSelectionListener(event);
            // Runs only when the application was started with the automationMode argument, and
            // only after every listener has handled the selection.
            if (ViewerApplication.isArgumentPresent("automationMode"))
            {
                StringBuilder demographics = new StringBuilder(event.getReportStudyInfo().getStudyInstanceUid()).append(", ")
                        .append(event.getReportStudyInfo().getAccessionNumber());
                ViewerPerformanceMetricsDlg dlg = new ViewerPerformanceMetricsDlg(null, event.getReportStudyInfo()
                        .getStudyInstanceUid(), demographics.toString());
                dlg.setVisible(true);
                PerformanceMetrics.getInstance().studyLaunchStartTiming(event.getReportStudyInfo().getStudyInstanceUid(),
                        event.getReportStudyInfo().getPatientId(), event.getReportStudyInfo().getAccessionNumber(),
                        System.currentTimeMillis());
            }
        }

        /**
         * Update the current mouse location and start dragging 
         */
        public void mousePressed(MouseEvent e)
        {
            // Every press snapshots the tile into a new preview. The preview stays hidden until
            // the first drag.
            Point mouseLocation = e.getLocationOnScreen();
            updateAnchorPoint(mouseLocation);
        }

        /**
         * Moves the drag preview of the tile while the mouse stays inside
         * the root pane and hides it when the mouse is dragged outside
         */
        @Override
        public void mouseDragged(final MouseEvent e)
        {
            //Check if the dragged point is within the region of the 
            // container
            Rectangle rectangle = new Rectangle(getRootPane().getLocationOnScreen(), getRootPane().getSize());
            // The bounds are the root pane in screen coordinates. Leaving the window hides the
            // preview, and coming back shows it again because updatePoint reopens it when it is
            // not showing.
            if (rectangle.contains(e.getLocationOnScreen()))
            {
                updateDragPoint(e.getLocationOnScreen());
            }
            else
            {
                deActivateDragPreview();
            }
        }

        /**
         * Fires the StudyInformationTileDroppedEvent with the 
         * current tile position
         */
        public void mouseReleased(final MouseEvent e)
        {
            // Swing delivers pressed, released, then clicked. A plain click therefore reaches
            // listeners first as a dropped event and then as a selected event, so listeners tell
            // them apart by type.
            deActivateDragPreview();
            // The drop location is in screen coordinates.
            StudyInformationTileSelectedEvent event = new StudyInformationTileDroppedEvent(e.getLocationOnScreen());
            notifyStudyInformationTilesSelectionListener(event);
        }
    }

    /**
     * A class which emulates a drag preview image 
     *
     */
    private static class DragPreview extends JPopupMenu
    {
        private static final long serialVersionUID = 5301867951710443050L;
        private Point itsMousePointer;
        /** Amount to add on x/y The image drawn on screen needs to be moved in this way to allow the mouse cursor to be placed
         * in the right spot. */
        private int dx, dy; 

        /**
         * Updates the bufferedImage of the selected tile to the DragPreview
         * @param theBufferedImage
         * @param thePoint
         */
        private void setImage(final BufferedImage theBufferedImage, final Point thePoint)
        {
            // Hidden and emptied first, so the popup never shows an earlier snapshot beside the
            // new one.
            setVisible(false);
            removeAll();
            setPreferredSize(new Dimension(theBufferedImage.getWidth()+2, theBufferedImage.getHeight()+6));
            JLabel jLabel = new JLabel();
            jLabel.setIcon(new ImageIcon(theBufferedImage));
            add(jLabel);
            itsMousePointer = new Point(thePoint);
        }

        /**
         * Set the Image visibility to false and set the itsMousePointer to null
         * Deactivate the DragPreview image which gets updates with the selected 
         * tile visual and also resets the current mouse point
         */
        private void deActivateDragPreview()
        {
            setVisible(false);
            itsMousePointer = null;
        }

        /**
         * Updates the current mouse point
         * @param theParent
         * @param thePoint
         */
        private void updatePoint(final JComponent theParent, final Point thePoint)
        {
            // Copied so that later changes to the caller's Point do not move the preview.
            itsMousePointer = new Point(thePoint);
            if (!isShowing())
            {
                // dx/dy keep the cursor at the same spot inside the preview as inside the tile.
                // With the tile at (100,200) and a press at (130,215), dx=30 and dy=15; dragging
                // to (400,300) puts the preview at (370,285).
                Point aPoint = new Point(itsMousePointer.x - dx, itsMousePointer.y - dy);
                // show takes coordinates relative to the parent, while setLocation on a popup
                // takes screen coordinates.
                SwingUtilities.convertPointFromScreen(aPoint, theParent);
                show(theParent, aPoint.x, aPoint.y);
                setVisible(true);
            }
            else
            {
                setLocation(itsMousePointer.x - dx, itsMousePointer.y - dy);
            }
        }

        /**
         * Updates the current mouse point and the offset of the cursor within the image
         * @param thePoint
         * @param theDX
         * @param theDY
         */
        private void updatePoint(final Point thePoint, final int theDX, final int theDY)
        {
            itsMousePointer = new Point(thePoint);
            dx = theDX;
            dy = theDY;
        }

        /**
         * Dispose current mouse location
         */
        public void dispose()
        {
            itsMousePointer = null;
        }
    }

    /**
     * Gets the consolidated modality of the reports of the study
     */
    @SuppressWarnings("unchecked")
    private String getModality()
    {
        // SR and DOC reports with a non-empty modality add the fixed labels "SR" and "DOC"; every
        // other report adds its base study modalities. The set drops duplicates, but its order is
        // unspecified, so two SR reports and one DOC can give "SR,DOC" or "DOC,SR". Returns null
        // when there are no reports or nothing was collected.
        List<NonImageModel> reportlist = itsReportStudyInfo.getReports();
        if (reportlist != null)
        {
            StringBuilder modalityBuilder = new StringBuilder();
            HashSet<String> set = new HashSet<String>();
            for (final NonImageModel nonImageModel : reportlist)
            {
                String modality = nonImageModel.getModality();
                if (nonImageModel instanceof SRModel && !StringUtils.isNullOrEmpty(modality))
                {
                    set.add("SR");
                }
                else if ((nonImageModel instanceof DOCModel) && !StringUtils.isNullOrEmpty(modality))
                {
                    set.add("DOC");  
                }
                else
                {
                    if(!StringUtils.isNullOrEmpty(nonImageModel.getBaseStudyModalities()))
                    {            
                        set.add(nonImageModel.getBaseStudyModalities());
                    }
                }
            }   
            for (final String mod : set)
            {
                modalityBuilder.append(mod).append(",");
            }
            if (modalityBuilder.length() > 0)
            {
                // Drops the trailing comma added by the loop.
                String modality = modalityBuilder.substring(0, modalityBuilder.length() - 1);
                if (logger.isDebugEnabled())
                    logger.debug("Consolidated modality " + modality + " for the report study " + itsAccessionNumber);
                return modality;
            }
         }
        return null;
    }

    /**
     * Updates the dragged image to the new location on screen when the mouse dragged
     * @param locationOnScreen
     */
    private void updateDragPoint(final Point locationOnScreen)
    {
        if (itsDragPreview != null)
        {
            itsDragPreview.updatePoint(StudyInformationTiles.this, locationOnScreen);            
        }
    }
        
    /**
     * @return the isPrimary
     */
    protected boolean isPrimary()
    {
        return isPrimary;
    }

    /**
     * @param isPrimary the isPrimary to set
     */
    private void setPrimary(final boolean isPrimary)
    {
        this.isPrimary = isPrimary;
    }
    
    /**
     * Updates the current mouse loaction to the new location
     * on the selected tile when the mouse pressed to enable the
     * up and down dragging of the mouse
     */
    private void updateAnchorPoint(final Point theMouseLocation)
    {
        itsDragPreview = new DragPreview();
        // Paints the tile at its current size into an offscreen image that the preview displays.
        BufferedImage bufferedImage = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics graphics = bufferedImage.getGraphics();
        paint(graphics);
        Point locationOnScreen = getLocationOnScreen();
        // The offsets are stored before setImage, which hides the popup and records the pointer
        // again.
        itsDragPreview.updatePoint(theMouseLocation, theMouseLocation.x - locationOnScreen.x, theMouseLocation.y - locationOnScreen.y);
        itsDragPreview.setImage(bufferedImage, theMouseLocation);
    }

    /**
     * Adds a listener to the list that's notified each time a change is triggered for the position of tile
     * 
     * @param   listener  the StudyInformationTilesSelectionListener
     */
    public boolean addStudyInformationTilesSelectionListener(StudyInformationTilesSelectionListener listener)
    {
        // The lock guards the list against the copy taken during notification. A listener already
        // present is not added again and false is returned.
        synchronized (itsListeners)
        {
            if (!itsListeners.contains(listener))
            {
                if (logger.isDebugEnabled())
                    logger.debug("New StudyInformationTilesSelectionListener added " + listener);
                return itsListeners.add(listener);
            }
        }
        return false;
    }

    /**
     * Removes a listener to the list that's notified each time a change is triggered for the position of tile
     * 
     * @param   listener  the StudyInformationTilesSelectionListener
     */
     public boolean removeStudyInformationTilesSelectionListener(StudyInformationTilesSelectionListener listener)
    {
        synchronized (itsListeners)
        {
            if (logger.isDebugEnabled())
                logger.debug("Removing StudyInformationTilesSelectionListener ");
            // Returns false when the listener was not registered.
            return itsListeners.remove(listener);
        }
    }

    /**
     * Removes all listeners to the list that's notified each time a change is triggered for the position of tile
     */
    public void removeAllStudyInformationTilesSelectionListener()
    {
        synchronized (itsListeners)
        {
            if (logger.isDebugEnabled())
                logger.debug("Removing all StudyInformationTilesSelectionListener ");
            itsListeners.clear();
        }
    }
    
    /**
     * Notifies all registered listeners of the given event
     * @param event
     */
    private void notifyStudyInformationTilesSelectionListener(StudyInformationTileSelectedEvent event)
    {
        if (logger.isDebugEnabled())
            logger.debug("Notifies the drop event @ location " + event);

        ArrayList<StudyInformationTilesSelectionListener> copyOfList;
        synchronized (itsListeners)
        {
            // The copy is taken under the lock and iterated outside it, so listeners may add or
            // remove listeners while being notified, and no lock is held during the callbacks.
            copyOfList = new ArrayList<StudyInformationTilesSelectionListener>(itsListeners);
        }
        for(final StudyInformationTilesSelectionListener element : copyOfList)
        {
            try
            {
                element.studyTileSelected(event);
            }
            catch (Exception exception)
            {
                // A failing listener is logged and the remaining listeners still receive the
                // event.
                logger.error("Exception occured while notifying listener :  " + exception);
            }
        }
    }
    
    /**
     * @return the itsReportStudyInfo
     */
    public ReportStudyInfo getReportStudyInfo()
    {
        return itsReportStudyInfo;
    }
    
    /** A dragged + dropped event. */
    public class StudyInformationTileDroppedEvent extends StudyInformationTileSelectedEvent
    {
        private final Point itsLocation;
      
        /**
         * Initializes a new instance of <code>StudyInformationTileDroppedEvent</code>
         * @param theLocation
         */
        public StudyInformationTileDroppedEvent(final Point theLocation)
        {
            super();
            itsLocation = theLocation;
        }
        /**
         * @return a copy of the drop location on screen
         */
        public Point getLocation()
        {
            // A copy is returned so callers cannot move the stored location.
            return new Point(itsLocation);
        }
    }
    
    /**
     * Encapsulates the event of selecting the StudyInformationTiles 
     */
    public class StudyInformationTileSelectedEvent
    {
        private final StudyInformationTiles itsSource;
       
        /**
         * Initializes a new instance of <code>StudyInformationTileSelectedEvent</code>
         */
        public StudyInformationTileSelectedEvent()
        {
            // Inner class, so the source is always the enclosing tile.
            itsSource = StudyInformationTiles.this;
        }
        /**
         * @return the tile that fired the event
         */
        public StudyInformationTiles getSource()
        {
            return itsSource;
        }
        
        public ReportStudyInfo getReportStudyInfo()
        {
            return itsSource.getReportStudyInfo();
        }
    }
  
    /** apply studies toolbar tile specific border*/
    private static class StudyTileBorder extends LineBorder
    {
        private static final long serialVersionUID = -1574542220639228213L;
        private StudyInformationTiles tile;
        
        /**
         * Shared by all borders and built once when the class is initialized.
         */
        private static Image starIcon = StarIcon.getStarIcon();
        private Border dashedSelectedBorder;
        private Color selectedBorderColor;

        /**
         * Initializes the LineBorder for the tiles with the selected color
         * @param theTile
         */
        private StudyTileBorder(final StudyInformationTiles theTile)
        {
            super(Color.gray);
            tile = theTile;
            selectedBorderColor = ReportViewerColorProfile.getInstance().getStudyTilesSelectionColor();
            dashedSelectedBorder = BorderFactory.createDashedBorder(selectedBorderColor,2.0f,2.0f,2.0f,false);
        }

        /**
         * Update the Color for tile selection and updates the tile 
         disply on to Graphics2D
         */
        @Override
        public void paintBorder(final Component c, final Graphics g, final int x, final int y, final int width, final int height)
        {
           
            // These are LineBorder's own fields. They are set on each paint so that
            // super.paintBorder draws 2 px in the selection color.
            lineColor = selectedBorderColor;
            thickness = 2;
            Graphics2D localGraphics2D = (Graphics2D) g;	
            localGraphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
            
            if ("P".equals(tile.reportDisplayLocation)) // Tile has report displayed in Primary
            {
                localGraphics2D.setColor(lineColor);
                super.paintBorder(c, localGraphics2D, x, y, width, height);
            }
            else if ("C".equals(tile.reportDisplayLocation)) // Tile has report displayed in Comparison
            {
                localGraphics2D.setColor(lineColor);
                dashedSelectedBorder.paintBorder(c, localGraphics2D, x, y, width, height);
            }
            else if("".equals(tile.reportDisplayLocation))
            {
                // With no report shown, only a primary tile gets an outline. A prior tile draws
                // nothing here, and gray is only set as the current color.
                lineColor = tile.isPrimary() ?  ReportViewerColorProfile.getInstance().primaryTilesSelectionColor() : Color.gray;    
                localGraphics2D.setColor(lineColor);
                if(tile.isPrimary())
                    super.paintBorder(c, g, x, y, width, height);
            }
            
            // The band is filled with the last color set above. The 48x48 star image is drawn
            // scaled to 24x24 at (10,2), which halves it: the star's 2..20 span becomes about
            // 1..10.
            if(tile.isPrimary())
            {
                localGraphics2D.fillRect(0, 0,c.getWidth()  ,13);
                localGraphics2D.drawImage(starIcon, 10, 2, 24, 24, tile);
            }
        }
    }
    
    /**
     * A class that can be used to draw a star icon to a standard java Graphics object.
     */
    static class StarIcon
    {
        int x;
        int y;
        /**
         * the constructor 
         * @param x
         * @param y 
         */
        public StarIcon(final int x, final int y)
        {
            this.x = x;
            this.y = y;
        }
      
        /** 
         * Draws the star using a GeneralPath on the graphics context supplied and fills it
         * white
         * 
         * @param g the <code>Graphics</code> object to draw icon
         */
        public void draw(final Graphics g)
        {
            // Visiting the five points in this order draws a pentagram. GeneralPath's default
            // non-zero winding rule also fills the inner pentagon.
            int x_coordinates[] = { 9, 15, 0, 18, 3 };
            int y_coordinates[] = { 0, 18, 6, 6, 18 };
            Graphics2D g2d = (Graphics2D) g;
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
            GeneralPath star = new GeneralPath();
            star.moveTo(x_coordinates[0] + x, y_coordinates[0] + y);
            for (int index = 1; index < x_coordinates.length; index++)
            {
                star.lineTo(x_coordinates[index] + x, y_coordinates[index] + y);
            }

            star.closePath();
            g2d.setColor(Color.WHITE);
            g2d.fill(star);
        }
      
        /** Creates and returns a new star icon.
         * 
         * @return Image an image of the star
         */
        static Image getStarIcon()
        {
            StarIcon star = new StarIcon(2, 2);
            BufferedImage bufferedImage = new BufferedImage(48, 48, BufferedImage.TYPE_INT_ARGB);
            star.draw(bufferedImage.getGraphics());
            return bufferedImage;
        }
    }

    
    /**
     * @return the itsReportChangeEventListener
     */
    public ReportViewerContainer.ReportChangeEventListener getReportChangeEventListener()
    {
        return itsReportChangeEventListener;
    }
    
    /** 
     * A listener for selection and drop events of the tile
     */
    public static interface StudyInformationTilesSelectionListener
    {
        /** 
         * Called when a tile was selected or dropped.
         * 
         * @param theEvent
         */
        void studyTileSelected(StudyInformationTileSelectedEvent theEvent);
    }

    /**
     * Disposes the StudyInformationTiles
     */
    public void dispose()
    {
        removeMouseListener(itsMouseHandler);
        removeMouseMotionListener(itsMouseHandler);
        
        // The null checks let dispose run more than once without failing. After this call,
        // getReportChangeEventListener returns null.
        if (itsListeners != null)
        {
            removeAllStudyInformationTilesSelectionListener();
            itsListeners = null;
        }
        itsReportChangeEventListener = null;

        if (itsDragPreview != null)
        {
            itsDragPreview.dispose();
            itsDragPreview = null;
        }
        removeAll();
    }
    
    /**
     * Gets the formatted tool tip text
     * @param aDateTime
     * @param aModalityAndAccessionNumber
     * @param aStudyDescription
     */
    private String getToolTipText(final String aDateTime, final String aModalityAndAccessionNumber, final String aStudyDescription)
    {
        StringBuilder text = new StringBuilder();
        // Tooltips starting with "<html>" are rendered as HTML. The double break leaves a blank
        // line under the date and time, and a null description becomes empty.
        text.append("<html> <font color=\"yellow\">");
        text.append(aDateTime);
        text.append("<br>");
        text.append("<br>");
        text.append(aModalityAndAccessionNumber);
        text.append("<br>");
        text.append(aStudyDescription != null ? aStudyDescription : "");
        text.append("</html>");

        return (text.toString());
    }
}
