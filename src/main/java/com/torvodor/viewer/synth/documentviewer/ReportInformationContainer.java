/*
 * Displays the reports of one study in a Swing panel: a header, a warning label, a horizontal
 * strip of clickable report tiles, and a report panel underneath. A call to setStudy starts a
 * SwingWorker that loads the report list off the event thread. Its done step then calls
 * setReportContent, which rebuilds the tiles, shows the first report with its prior studies, and
 * updates the header's navigation buttons. Clicking a tile moves the selection and shows that
 * report. The monitor on this object serialises setStudy, setReportContent and the worker's done
 * step. The single progress-indicator field marks the load that is still running.
 */
package com.torvodor.viewer.synth.documentviewer;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.images.ImageLoader;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.progressindicator.SpinningProgressIndicator;
import com.torvodor.viewer.synth.ui.widget.GradientPanel;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.dicom.manager.ReportInstance;
import com.zennerel.dicom.manager.ReportInstanceFactory;
import com.zennerel.dicom.model.NonImageModel;
import com.zennerel.pacs.services.SeriesDto;
import com.zennerel.pacs.services.StudyDto;
import com.zennerel.pacs.services.StudyFetchService;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.LineBorder;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.plaf.basic.BasicScrollBarUI;

import org.apache.log4j.Logger;

/**
 * The same background colour is passed for every colour argument of the gradient panel.
 */
public class ReportInformationContainer extends GradientPanel {
    private static final long serialVersionUID = 1L;
    /**
     * Holds the tiles. It is cleared and refilled each time report content is set.
     */
    private JPanel itsReportTilesScrollablePanel;
    private TilesScrollPane itsTilesScrollPane;
    private ReportPanel itsReportPanel;
    /**
     * Built in initComponents from the comparison flag, so the flag must be set before that call.
     */
    public ReportHeaderPanel itsReportHeaderPanel;

    /**
     * Read by initComponents when the header is created. setComparisonMode later changes it and
     * also uses it to choose between a solid and a dashed tile border.
     */
    private boolean isComparisonView = false;

    private ReportViewerContainer itsReportViewerContainer;

    /**
     * Collects every tile ever created so that dispose can detach its listeners and dispose it.
     */
    private List<ReportInformationTitles> itsReportTilesPanelList = new ArrayList<ReportInformationTitles>();
    /**
     * Non-null while a report load is running. setStudyReport replaces it when a newer load
     * starts, and the worker that owns it clears it when it finishes.
     */
    private SpinningProgressIndicator itsReportProgressIndicator;

    /**
     * Created by getReportIndicatorLabel during initComponents. createReportInformationTiles uses
     * the field directly, so it depends on that call having run first.
     */
    private JLabel reportIndicatorLabel;

    private JLabel noReportsLabel;
    private static final String NO_REPORTS_AVAILABLE_MESSAGE = "No reports available for this study.";

    /**
     * The study whose reports are shown. It is set to null when setStudy is given null.
     */
    private ReportStudyInfo itsReportStudyInfo;
    private static final Logger itsLogger = Logger.getLogger(ReportInformationContainer.class);

    /**
     * The comparison flag is stored before initComponents because the header panel reads it.
     * initComponents does not use the viewer container, so that field can be assigned afterwards.
     */
    public ReportInformationContainer(ReportViewerContainer theReportViewerContainer, boolean comparisonView) {
        super(ReportViewerColorProfile.getInstance().getReportInfoContainerBackgroundColor(),
                ReportViewerColorProfile.getInstance().getReportInfoContainerBackgroundColor(),
                ReportViewerColorProfile.getInstance().getReportInfoContainerBackgroundColor(), 0.05f, 0.10f,
                ReportViewerColorProfile.getInstance().getReportInfoContainerBackgroundColor(), 7, 5);
        isComparisonView = comparisonView;
        initComponents();
        itsReportViewerContainer = theReportViewerContainer;

    }

    /**
     * setStudyReport calls this with true when a study has more than one report or has prior
     * studies.
     */
    protected void refreshButtonsState(boolean enable) {
        itsReportHeaderPanel.setStudyNavigationButtonEnable(enable);
    }

    // Initialize all swings components
    private void initComponents() {
        // Builds the layout: the header, indicator label and tile strip go in a top panel at the
        // north, and a separator sits above the report panel in the centre.
        JPanel topPanel = WidgetFactory.getInstance().getJPanel(new BorderLayout());
        setLayout(new BorderLayout());
        // The 120 sets the scroll step in pixels for both unit and block scrolling. The FlowLayout
        // given here is replaced on the next line by a horizontal BoxLayout, so the tiles sit in
        // one row.
        itsReportTilesScrollablePanel = new ScrollableJPanel(new FlowLayout(FlowLayout.LEFT, 0, 0), 120);
        itsReportTilesScrollablePanel.setLayout(new BoxLayout(itsReportTilesScrollablePanel, BoxLayout.X_AXIS));
        // The true argument makes the strip scroll horizontally only and gives the horizontal bar
        // the custom thumb UI.
        itsTilesScrollPane = new TilesScrollPane(itsReportTilesScrollablePanel, true);
        itsTilesScrollPane.setBackground(ReportViewerColorProfile.getInstance().getTilesScrollBarBackgroundColor());
        itsTilesScrollPane.getHorizontalScrollBar()
                .setBackground(ReportViewerColorProfile.getInstance().getTilesScrollBarColor());
        itsReportHeaderPanel = new ReportHeaderPanel(isComparisonView);
        topPanel.add(itsReportHeaderPanel, BorderLayout.NORTH);
        // Calling the getter here creates the indicator label, which later code reads through the
        // field.
        topPanel.add(getReportIndicatorLabel(), BorderLayout.CENTER);
        topPanel.add(itsTilesScrollPane, BorderLayout.SOUTH);
        add(topPanel, BorderLayout.NORTH);
        // Starts with an empty report list. setReportContent fills it in later through
        // setReportPane.
        itsReportPanel = new ReportPanel(new ArrayList<NonImageModel>(), this);
        /* For separating Tile and report panel */
        JPanel reportContentSeperatorPanel = WidgetFactory.getInstance().getJPanel(new BorderLayout());
        JSeparator reportContentSeparator = new JSeparator(SwingConstants.HORIZONTAL);
        reportContentSeparator.setBackground(ReportViewerColorProfile.getInstance().getJSeparatorBackgroundColor());
        reportContentSeperatorPanel.add(reportContentSeparator, BorderLayout.NORTH);
        reportContentSeperatorPanel.add(itsReportPanel, BorderLayout.CENTER);
        add(reportContentSeperatorPanel, BorderLayout.CENTER);
    }

    public ReportHeaderPanel getReportHeaderPanel() {
        return itsReportHeaderPanel;
    }

    /* Create the report tiles for the given study and add them to the tiles panel */
    private void createReportInformationTiles(final ReportStudyInfo info) {
        // Rebuilds the tile strip from info's report list and then checks whether more reports
        // exist than were loaded. A null or empty list shows only the no-reports label.
        itsReportTilesScrollablePanel.removeAll();
        if (info.getReports() == null || info.getReports().size() == 0) {
            itsReportTilesScrollablePanel.add(getNoReportsLabel());
        } else {
            ReportInformationTitles aPanel;
            // One listener is shared by all tiles, so it can keep track of the single selected
            // tile across them.
            ReportSelectionListener reportSelectionListener = new ReportSelectionListener();
            // Only the first report becomes the primary, selected tile. The listener is given that
            // tile so the first click on another tile deselects it.
            boolean isPrimary = true;
            for (NonImageModel nonImageModel : info.getReports()) {
                aPanel = new ReportInformationTitles(nonImageModel, isPrimary);
                if (isPrimary) {
                    aPanel.setSelected(true);
                    reportSelectionListener.setReportInformationTitles(aPanel);
                }
                isPrimary = false;
                itsReportTilesScrollablePanel.add(aPanel);
                itsReportTilesPanelList.add(aPanel);
                aPanel.addMouseListener(reportSelectionListener);
            }
            // Clears any warning left from an earlier study before the count check runs.
            reportIndicatorLabel.setText("");
            reportIndicatorLabel.setIcon(null);
            // When only the latest report is shown, the count is fixed at 1. Because this branch
            // runs only for a non-empty list, the warning below does not appear.
            boolean canShowOnlyLastestReport = PreferenceManager.getInstance().getPreferenceAsBoolean(
                    "showOnlyLatestReportForStudy", false);
            Integer reportCount = 0;
            if (canShowOnlyLastestReport) {
                reportCount = 1;
                if (reportCount > info.getReports().size()) {
                    int pendingReports = reportCount - info.getReports().size();
                    reportIndicatorLabel.setIcon(ImageLoader.getImageIcon("Warning_Icon.png"));
                    reportIndicatorLabel.setText("Unable to retrieve " + pendingReports + " reports.");
                }
            } else {
                // CD launches and local studies skip the server count, so no warning is shown for
                // them.
                if (ViewerApplication.isViewerLaunchedFromCD()
                        || itsReportViewerContainer.getReportService().isLocalStudy()) {
                    return;
                }
                // Counts on a background thread how many reports the study has. Its done step
                // compares that count with the number of loaded tiles.
                new SwingWorker<Integer, Void>() {
                    @Override
                    public Integer doInBackground() throws IOException {
                        Integer reportCount = 0;
                        ReportInstance reportInstance = ReportInstanceFactory.getInstance(info.getStudyInstanceUid(),
                                false);
                        // With no cached report study, the count comes from the server. It fetches
                        // the study filtered by the instance's cached SOP class UID list and adds
                        // up the image entries of every series. A null study or empty series list
                        // gives 0.
                        if (reportInstance.getReportStudy() == null) {
                            StudyFetchService studyFetchClient = WebServiceClientCache.getInstance()
                                    .getStudyFetchService(ViewerApplication.getServerRootURL());
                            StudyDto studyDto = studyFetchClient.fetchStudy(info.getStudyInstanceUid(),
                                    reportInstance.getCacheSOPClassUIDList(), true);
                            if (studyDto != null) {
                                List<SeriesDto> series = studyDto.getSeries();
                                if (series != null && !series.isEmpty()) {
                                    for (SeriesDto seriesDto : series) {
                                        // getImages is not checked for null here, so a series
                                        // without an image list makes the worker fail. That
                                        // failure then reaches the catch in done.
                                        reportCount = reportCount + seriesDto.getImages().size();
                                    }
                                }
                            }
                            return reportCount;
                        } else {
                            // With a cached report study, the count is the sum of non-image
                            // instances over its non-image series.
                            Study reportStudy = reportInstance.getReportStudy().getStudy();
                            for (Series reportSeries : reportStudy.getNonImageSeriesList()) {
                                reportCount = reportCount + reportSeries.getNonImageInstanceCount();
                            }
                            return reportCount;
                        }
                    }

                    @Override
                    public void done() {
                        try {
                            Integer reportCount = get();
                            // For example, if the server counts 5 and 3 tiles were loaded, the
                            // label reads "Unable to retrieve 2 reports." A count at or below the
                            // loaded size leaves the label blank.
                            if (reportCount > info.getReports().size()) {
                                int pendingReports = reportCount - info.getReports().size();
                                reportIndicatorLabel.setIcon(ImageLoader.getImageIcon("Warning_Icon.png"));
                                reportIndicatorLabel.setText("Unable to retrieve " + pendingReports + " reports.");
                            }
                        } catch (Exception theException) {
                            // Any failure of the worker, including one wrapped by get, shows this
                            // generic warning instead of a count.
                            reportIndicatorLabel.setIcon(ImageLoader.getImageIcon("Warning_Icon.png"));
                            reportIndicatorLabel.setText("Unable to retrieve reports for this study.");
                        }
                    }
                }.execute();
            }
        }
    }

    // Set the report content in the middle panel for existing report
    private synchronized void setReportContent(final ReportStudyInfo theReportStudyInfo) {
        // Runs under this object's monitor. It stores the study, rebuilds the tiles when the
        // report list is non-null, and always notifies the viewer container afterwards, even for a
        // null study. Exceptions are logged and not rethrown.
        itsReportTilesScrollablePanel.removeAll();
        try {
            this.itsReportStudyInfo = theReportStudyInfo;
            if (itsReportStudyInfo != null) {
                List<NonImageModel> reports = theReportStudyInfo.getReports();
                if (reports != null) {
                    // Tiles are rebuilt before the report pane is set, so the selected first tile
                    // matches the report being shown.
                    createReportInformationTiles(theReportStudyInfo);
                    itsReportPanel.setFont(getDocumentViewerFontBasedOnPreference());
                    if (reports != null && !reports.isEmpty()) {
                        // Prior studies are looked up by this study's instance UID and passed
                        // along with the first report.
                        List<ReportStudyInfo> priorList = getPriorReportStudyInfo(theReportStudyInfo.getStudyInstanceUid());
                        itsReportPanel.setReportPane(reports.get(0), priorList);
                    } else {
                        // An empty list clears the report pane.
                        itsReportPanel.setReportPane(null, null);
                    }
                    updateUI();
                }

            }
            // Called after every update, including the null case, so the container always sees the
            // latest state.
            itsReportViewerContainer.notifyReportInfoChange();
        } catch (Exception anException) {
            itsLogger.error("Exception found while updating the report content", anException);
        }
    }

    public ReportStudyInfo getReportInfo() {
        return itsReportStudyInfo;
    }

    /**
     * Tracks the one selected tile across all the tiles that share this listener, and highlights
     * tiles while the mouse is over them.
     */
    private class ReportSelectionListener extends MouseAdapter {
        private ReportInformationTitles itsSelectedReportTiles;

        public void mouseReleased(MouseEvent anEvent) {
            super.mouseReleased(anEvent);
            Object anObject = anEvent.getSource();
            if (anObject instanceof ReportInformationTitles) {
                // Deselects the previous tile before selecting the released one, so only one tile
                // is selected at a time.
                if (itsSelectedReportTiles != null) {
                    itsSelectedReportTiles.setSelected(false);
                }
                itsSelectedReportTiles = (ReportInformationTitles) anObject;
                itsSelectedReportTiles.setSelected(true);
                // Shows the clicked tile's report along with the priors of its own study.
                ReportInformationContainer.this.setSelectedReport(itsSelectedReportTiles.getNonImageModel());
            }
        }

        public void mouseEntered(MouseEvent anEvent) {
            super.mouseEntered(anEvent);
            Object anObject = anEvent.getSource();
            if (anObject instanceof ReportInformationTitles) {
                ((ReportInformationTitles) anObject).setHighlight(true);
            }
        }

        public void mouseExited(MouseEvent anEvent) {
            super.mouseReleased(anEvent);
            Object anObject = anEvent.getSource();
            if (anObject instanceof ReportInformationTitles) {
                ((ReportInformationTitles) anObject).setHighlight(false);
            }
        }

        /**
         * Seeds the selection with the primary tile when the tiles are built.
         */
        private void setReportInformationTitles(ReportInformationTitles reportInformationTitles) {
            this.itsSelectedReportTiles = reportInformationTitles;
        }
    }

    /**
     * Scroll bar look for the tile strip: a flat track, a raised thumb, and arrow buttons with
     * zero size, so the thumb moves over the whole bar.
     */
    private static class ReportThumbnailScrollUI extends BasicScrollBarUI {
        /**
         * Color used to paint the scrollbar thumb.
         */
        private static final Color THUMB_COLOR = ReportViewerColorProfile.getInstance().getThumbColor();

        /**
         * Installs the defaults for the component.
         */
        @Override
        protected void installDefaults() {
            super.installDefaults();
            /* To set default minimum and maximum scrollbar sizes inside the scroll pane */
            minimumThumbSize = (Dimension) UIManager.get("ScrollBar.minimumThumbSize");
            // If the look and feel gives no sizes, the thumb is limited to between 20x20 and
            // 4096x4096 pixels.
            if (minimumThumbSize == null) {
                minimumThumbSize = new Dimension(20, 20);
            }
            maximumThumbSize = (Dimension) UIManager.get("ScrollBar.maximumThumbSize");
            if (maximumThumbSize == null) {
                maximumThumbSize = new Dimension(4096, 4096);
            }
        }

        /**
         * Method overridden for setting the scrollbar color.
         * 
         * @param theG the Graphics instance.
         * @param theC the component which got modified for painting.
         * @param theThumbBounds the bounds of the scrollbar in rectangle.
         */
        @Override
        protected void paintThumb(Graphics theG, JComponent theC, Rectangle theThumbBounds) {
            // The cast assumes Swing paints with a Graphics2D.
            Graphics2D g2D = (Graphics2D) theG;
            // antialiasing for the scrollbar rectangle
            g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2D.setColor(THUMB_COLOR);
            // Draws a raised 3D rectangle in the profile's thumb colour over the thumb bounds.
            g2D.fill3DRect(theThumbBounds.x, theThumbBounds.y, theThumbBounds.width, theThumbBounds.height, true);
        }

        /**
         * Method overridden for setting the track color.
         * 
         * @param theG the Graphics instance.
         * @param theC the component which got modified for painting.
         * @param theTrackBounds the bounds of the track in rectangle.
         */
        @Override
        protected void paintTrack(Graphics theG, JComponent theC, Rectangle theTrackBounds) {
            Graphics2D aG2D = (Graphics2D) theG;
            aG2D.setColor(ReportViewerColorProfile.getInstance().getScrollUIColor());
            aG2D.fillRect(theTrackBounds.x, theTrackBounds.y, theTrackBounds.width, theTrackBounds.height);
        }

        /**
         * Creates an empty, zero-sized button in place of the decrease arrow.
         * 
         * @param theOrientation the orientation of the scroll pane.
         * @return the empty arrow button.
         */
        @Override
        protected JButton createDecreaseButton(int theOrientation) {
            // Both arrow buttons report a preferred size of 0x0, so they take up no space on the
            // bar.
            return new EmptyScrollBarArrowButton(theOrientation);
        }

        /**
         * Creates an empty, zero-sized button in place of the increase arrow.
         * 
         * @param theOrientation the orientation of the scroll pane.
         * @return the empty arrow button.
         */
        @Override
        protected JButton createIncreaseButton(int theOrientation) {
            return new EmptyScrollBarArrowButton(theOrientation);
        }

    }

    private static class EmptyScrollBarArrowButton extends BasicArrowButton {
        private static final long serialVersionUID = 1L;

        /**
         * Constructor which sets the arrow direction and used to set the default color for the button.
         * 
         * @param theDirection an integer value to determine the direction of scroll arrow.
         */
        public EmptyScrollBarArrowButton(int theDirection) {
            super(theDirection, UIManager.getColor("ScrollBar.thumb"), UIManager.getColor("ScrollBar.thumbShadow"),
                    UIManager.getColor("ScrollBar.thumbDarkShadow"), UIManager.getColor("ScrollBar.thumbHighlight"));
        }

        /**
         * Method overridden for getting the preferred size of the button.
         * 
         * @return the dimension of the scroll button.
         */
        @Override
        public Dimension getPreferredSize() {
            // A zero size hides the arrow while still giving the scroll bar UI a button to
            // install.
            return new Dimension(0, 0);
        }
    }

    /**
     * Scroll pane for the tile strip. It shows one scroll bar, 8 pixels thick and shown as needed,
     * in the chosen direction, and never shows the other.
     */
    public static class TilesScrollPane extends JScrollPane {
        private static final long serialVersionUID = 1L;

        private ReportThumbnailScrollUI itsScrollPaneUI;

        /* For the setting either vertical or horizontal alignment */
        private boolean itsHorizontalAlign;

        public TilesScrollPane(JPanel theViewportView, boolean isHorizontalAlign) {
            setBorder(null);
            setOpaque(true);
            // Preferred size 1000x75, so the strip keeps a fixed preferred height in the top
            // panel's south slot.
            setPreferredSize(new Dimension(1000, 75));
            itsHorizontalAlign = isHorizontalAlign;
            itsScrollPaneUI = new ReportThumbnailScrollUI();
            // The 8-pixel preferred sizes set the thickness of each bar. The 0 along its length
            // lets the layout decide.
            horizontalScrollBar.setPreferredSize(new Dimension(0, 8));
            horizontalScrollBar.setBorder(new LineBorder(Color.GRAY, 1));
            verticalScrollBar.setPreferredSize(new Dimension(8, 0));
            verticalScrollBar.setBorder(new LineBorder(Color.GRAY, 1));
            // Only the bar in the chosen direction gets the custom UI. The other keeps the default
            // look but is never shown.
            if (itsHorizontalAlign) {
                horizontalScrollBar.setUI(itsScrollPaneUI);
                setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
                setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
            } else {
                verticalScrollBar.setUI(itsScrollPaneUI);
                setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
                setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
            }
            // A non-opaque viewport lets the scroll pane's background show behind the tiles.
            viewport.setOpaque(false);
            setViewportView(theViewportView);
            setWheelScrollingEnabled(true);
        }

        /**
         * Also registers the listener on both scroll bars, so mouse events over a bar reach it as
         * well. removeMouseListener undoes all three registrations.
         */
        public synchronized void addMouseListener(MouseListener theMouseListener) {
            super.addMouseListener(theMouseListener);
            horizontalScrollBar.addMouseListener(theMouseListener);
            verticalScrollBar.addMouseListener(theMouseListener);
        }

        public synchronized void removeMouseListener(MouseListener theMouseListener) {
            super.removeMouseListener(theMouseListener);
            horizontalScrollBar.removeMouseListener(theMouseListener);
            verticalScrollBar.removeMouseListener(theMouseListener);
        }
    }

    /**
     * Panel that does not stretch to the viewport in either direction. It keeps its preferred
     * size, so the tiles overflow and scroll by a fixed step.
     */
    public static class ScrollableJPanel extends JPanel implements Scrollable {
        private static final long serialVersionUID = -5105196555412951157L;
        private int itsScrollIncrement;

        ScrollableJPanel(FlowLayout theFlowLayout, int theScrollIncrement) {
            setLayout(theFlowLayout);
            itsScrollIncrement = theScrollIncrement;
        }

        @Override
        public Dimension getPreferredSize() {
            Dimension aPreferredSize = super.getPreferredSize();
            // Returns a new Dimension with the same values, so callers cannot change the parent's
            // object.
            return new Dimension(aPreferredSize.width, aPreferredSize.height);
        }

        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        public int getScrollableBlockIncrement(Rectangle theVisibleRect, int theOrientation, int theDirection) {
            return getScrollIncrement();
        }

        /**
         * Returning false for both tracking methods keeps the panel at its preferred size instead
         * of fitting the viewport. This is what makes the scroll bar appear when the tiles are too
         * wide.
         */
        public boolean getScrollableTracksViewportHeight() {
            return false;
        }

        public boolean getScrollableTracksViewportWidth() {
            return false;
        }

        /**
         * Unit and block scrolling use the same step, which is 120 pixels for the tile strip.
         */
        public int getScrollableUnitIncrement(Rectangle theVisibleRect, int theOrientation, int theDirection) {
            return getScrollIncrement();
        }

        public int getScrollIncrement() {
            return itsScrollIncrement;
        }
    }

    /**
     * The header is told about the mode. In comparison mode the tile strip gets a blue bottom
     * border that is solid for the primary window and dashed for the other one. Outside comparison
     * mode it has no border.
     */
    private void setComparisonMode(boolean isComparisonView, boolean isPrimarywindow) {
        this.isComparisonView = isComparisonView;
        getReportHeaderPanel().setComparisonView(isComparisonView);
        if (itsTilesScrollPane != null) {
            if (this.isComparisonView) {
                Color color = new Color(86, 172, 242);
                // The border is dashed when the window is not the primary one.
                itsTilesScrollPane.setBorder(new ReportInformationBorder(!isPrimarywindow, color));
            } else {
                itsTilesScrollPane.setBorder(null);
            }
        }
    }

    protected void enableComparisonMode() {
        // The primary flag is taken from the state before the change. Going from normal to
        // comparison gives primary=true and a solid line. Calling this again while already in
        // comparison mode gives primary=false and a dashed line.
        setComparisonMode(true, !isComparisonView);
    }

    protected void disableComparisonMode() {
        // The border is removed whatever primary value is passed, because the flag is false.
        setComparisonMode(false, !isComparisonView);
    }

    private void setSelectedReport(NonImageModel nonImageModel) {
        // Priors are looked up by the clicked model's own study UID, not by the study stored in
        // this container.
        List<ReportStudyInfo> priorList = getPriorReportStudyInfo(nonImageModel.getStudyInstanceUID());
        itsReportPanel.setReportPane(nonImageModel, priorList);
    }

    private void setPatientStudyInfo(ReportStudyInfo theReportStudyInfo) {
        // Passes the study synopsis to the report panel, ahead of the report load that setStudy
        // starts.
        itsReportPanel.setPatientStudyInfo(theReportStudyInfo.getStudySynopsis());
    }

    /**
     * Border that paints a solid or dashed line along the bottom edge of the component.
     */
    private class ReportInformationBorder extends LineBorder {

        private static final long serialVersionUID = 1L;
        /**
         * True draws a dashed line and false a solid one. LineBorder supplies the colour and the
         * thickness of 1.
         */
        private boolean isDashed;

        public ReportInformationBorder(boolean isDashed, Color color) {
            super(color, 1); // border thickness is 1
            this.isDashed = isDashed;
        }

        @Override
        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {

            if ((this.thickness > 0) && (g instanceof Graphics2D)) {
                Graphics2D g2d = (Graphics2D) g;
                Color oldColor = g2d.getColor();
                g2d.setColor(lineColor);
                // The dash pattern is 10 units on and 10 off, with a dash phase of 2.
                float dash1[] = { 10.0f };
                g2d = (Graphics2D) g;
                if (this.isDashed) {
                    BasicStroke bs1 = new BasicStroke(this.thickness, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER,
                            2.0f, dash1, 2.0f);
                    g2d.setStroke(bs1);
                } else {
                    BasicStroke bs1 = new BasicStroke(this.thickness);
                    g2d.setStroke(bs1);
                }

                // Draws only the bottom edge, at height minus thickness. The other three sides of
                // the LineBorder are not painted. The original colour is restored afterwards.
                g.drawLine(0, height - this.thickness, width, height - this.thickness);

                g2d.setColor(oldColor);
            }

        }
    }

    /**
     * Entry point for showing a study. A null study clears the content. Otherwise the synopsis is
     * shown at once and the reports load in the background.
     */
    protected synchronized void setStudy(ReportStudyInfo theReportStudyInfo, boolean isLocal,
            StudyInformationContainer studyInformationContainer) {
        if (theReportStudyInfo != null) {
            setPatientStudyInfo(theReportStudyInfo);
            setStudyReport(theReportStudyInfo, isLocal, studyInformationContainer);
        } else {
            setReportContent(null);
        }
    }

    private List<ReportStudyInfo> getPriorReportStudyInfo(String theStudyInstanceUID) {
        return itsReportViewerContainer.getReportService().getPriorReportStudyInfo(theStudyInstanceUID);
    }

    /**
     * Starts a background load of the study's reports and shows a spinner. An existing indicator
     * means an earlier load is still running, so it is disposed and replaced.
     */
    private void setStudyReport(final ReportStudyInfo info, final boolean isLocal, final StudyInformationContainer studyInformationContainer) {
        // The indicator field being non-null means a load is already in progress.
        if (itsReportProgressIndicator != null) {
            itsLogger.error("Report is getting loaded..... ignoring the report load request");
            itsReportProgressIndicator.dispose();
            itsReportProgressIndicator = null;
        }
        itsReportProgressIndicator = new SpinningProgressIndicator(itsReportViewerContainer);
        // A local copy lets this worker tell whether the field still holds its own indicator when
        // it finishes.
        final SpinningProgressIndicator aProgressIndicator = itsReportProgressIndicator;
        new SwingWorker<List<NonImageModel>, Void>() {

            @Override
            public List<NonImageModel> doInBackground() {
                List<NonImageModel> reports = getReportsBasedOnPreference(info, isLocal);
                return reports;
            }

            @Override
            public void done() {
                // done runs on the event thread and takes the same monitor as setStudy and
                // setReportContent, so the report list and tiles are not changed at the same time.
                synchronized (ReportInformationContainer.this) {
                    try {
                        List<NonImageModel> reports = get();
                        // The loaded list, which may be just the latest report, is stored back
                        // into info before the tiles are rebuilt from it.
                        info.setReports(reports);
                        setReportContent(info);
                        reports = info.getReports();
                        info.getStudySynopsis().setReportCount(reports.size());
                        if (studyInformationContainer != null) {
                            // Navigation is enabled when there are at least two reports or the
                            // study panel reports priors. For example, one report and no priors
                            // disables it.
                            refreshButtonsState((reports != null && reports.size() > 1) || studyInformationContainer.hasPriors());
                            studyInformationContainer.positionTheSelectedStudyTile(info);
                        }
                    } catch (InterruptedException | ExecutionException exception) {
                        itsLogger.error("Error occurred while setting the reports", exception);
                        // On failure the tile strip is emptied and an error dialog is shown on the
                        // event thread.
                        itsReportTilesScrollablePanel.removeAll();
                        SynthDialog.showMessageDialogInEventThread(ReportInformationContainer.this,
                                "Failed to load report from the server. Please try again", "Failed to load report",
                                JOptionPane.ERROR_MESSAGE, false);
                    }
                    // The indicator is disposed and cleared on both the success and failure paths,
                    // unless a newer load has already replaced it, so the next load starts without one.
                    if (itsReportProgressIndicator == aProgressIndicator) {
                        itsReportProgressIndicator.dispose();
                        itsReportProgressIndicator = null;
                    }
                }
            }

        }.execute();
    }

    /**
     * Uses the report service's local-study flag instead of one passed in by the caller.
     */
    protected List<NonImageModel> getReportsBasedOnPreference(ReportStudyInfo theReportStudyInfo) {
        return getReportsBasedOnPreference(theReportStudyInfo, itsReportViewerContainer.getReportService().isLocalStudy());
    }

    /**
     * Returns info's report list, or a new list holding only its first report when the
     * show-only-latest preference is on and the list is not empty.
     */
    private List<NonImageModel> getReportsBasedOnPreference(ReportStudyInfo theReportStudyInfo, boolean isLocal) {
        boolean canShowOnlyLastestReport = PreferenceManager.getInstance().getPreferenceAsBoolean(
                "showOnlyLatestReportForStudy", false);
        // Reports are loaded only once per study. The code below reads info's list right after
        // this call, so it relies on loadReports filling that list.
        if (theReportStudyInfo.getReports() == null) {
            itsReportViewerContainer.getReportService().loadReports(theReportStudyInfo, isLocal);
        }
        // With the preference on and reports [A, B, C], the result is a new list [A]. The list
        // stored in info is not changed here.
        if (canShowOnlyLastestReport && !theReportStudyInfo.getReports().isEmpty()) {
            List<NonImageModel> recentReportList = new ArrayList<NonImageModel>();
            recentReportList.add(theReportStudyInfo.getReports().get(0));
            return recentReportList;
        } else {
            return theReportStudyInfo.getReports();
        }
    }

    /**
     * Get the font preferred by user for document viewer
     */
    private Font getDocumentViewerFontBasedOnPreference() {
        // Starts at 15, which is used only when there is no preference manager. Otherwise the
        // reportFontSize preference is used, with 18 as its default.
        Integer aFontSize = 15;
        PreferenceManager aPreferenceManager = PreferenceManager.getInstance();
        if (aPreferenceManager != null) {
            aFontSize = aPreferenceManager.getPreferenceAsInt("reportFontSize", 18);
        }
        return new Font("SansSerif", Font.PLAIN, aFontSize);
    }

    /**
     * Does one-time disposing of all the resources.
     */
    public void dispose() {

        // Removes all the mouse listeners present in the report tiles and disposes each tile
        if (itsReportTilesPanelList != null) {
            // Each tile loses all its mouse and mouse-motion listeners, including the shared
            // selection listener, before it is disposed.
            for (ReportInformationTitles reportInformationTitles : itsReportTilesPanelList) {
                MouseListener[] mouseListeners = reportInformationTitles.getMouseListeners();
                for (MouseListener mouseListener : mouseListeners) {
                    reportInformationTitles.removeMouseListener(mouseListener);
                    mouseListener = null;
                }
                MouseMotionListener[] mouseMotionListeners = reportInformationTitles.getMouseMotionListeners();
                for (MouseMotionListener mouseMotionListener : mouseMotionListeners) {
                    reportInformationTitles.removeMouseMotionListener(mouseMotionListener);
                    mouseMotionListener = null;
                }
                reportInformationTitles.dispose();
                reportInformationTitles = null;
            }
            // The list is cleared and then set to null, so dispose is meant to run only once.
            itsReportTilesPanelList.clear();
            itsReportTilesPanelList = null;
        }

        // Releases the study and, when an indicator is still set, the tile panel. The scroll pane,
        // header and report panel are then released in turn.
        itsReportStudyInfo = null;
        if (itsReportProgressIndicator != null) {
            itsReportTilesScrollablePanel.removeAll();
            itsReportTilesScrollablePanel = null;
        }

        // Removes the mouse listeners for the scroll pane and also removes all the components
        // present in the scroll pane.
        if (itsTilesScrollPane != null) {
            MouseListener[] mouseListeners = itsTilesScrollPane.getMouseListeners();
            for (MouseListener mouseListener : mouseListeners) {
                itsTilesScrollPane.removeMouseListener(mouseListener);
            }
            itsTilesScrollPane.removeAll();
            itsTilesScrollPane = null;
        }

        // disposes the header panel for this component.
        if (itsReportHeaderPanel != null) {
            itsReportHeaderPanel.dispose();
        }

        // disposes the reporting panel and saves the user preference of chosen font size and line spacing.
        if (itsReportPanel != null) {
            // The report panel's font size and line spacing are saved before it is disposed.
            itsReportPanel.saveReportFontSize();
            itsReportPanel.saveReportLineSpacing();
            itsReportPanel.dispose();
            itsReportPanel = null;
        }
    }

    private JLabel getReportIndicatorLabel() {
        // Created once, with red text, and placed in the top panel by initComponents.
        if (reportIndicatorLabel == null) {
            reportIndicatorLabel = WidgetFactory.getInstance().getLabel("", new Color(255, 255, 255), new Font("Arial",
                    Font.PLAIN, 12));
            reportIndicatorLabel.setForeground(Color.RED);
        }
        return reportIndicatorLabel;
    }

    private JLabel getNoReportsLabel() {
        if (noReportsLabel == null) {
            noReportsLabel = WidgetFactory.getInstance().getLabel("", new Color(255, 255, 255), new Font("Arial",
                    Font.PLAIN, 14));
            // The height is read from the scroll pane the first time the label is made. If layout
            // has not happened yet, it is 0. The 300-pixel width and this height are kept for the
            // life of the label.
            int height = itsTilesScrollPane.getHeight();
            getNoReportsLabel().setPreferredSize(new Dimension(300, height));
            noReportsLabel.setForeground(Color.WHITE);
            noReportsLabel.setText(NO_REPORTS_AVAILABLE_MESSAGE);
        }
        return noReportsLabel;
    }

    /**
     * Asks the report service, which is the same source createReportInformationTiles uses to
     * decide whether to skip the server count.
     */
    public boolean isLocalStudy() {
        return itsReportViewerContainer.getReportService().isLocalStudy();
    }

}
