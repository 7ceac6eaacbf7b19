/*
 * Shows a horizontally scrolling strip of study tiles, starting with the primary study's tile and
 * rebuilding the strip whenever the report service reports prior studies. Tiles are cached by
 * study key, so a study seen again reuses its tile and its listener registrations. A label above
 * the strip shows the service's response message or an error with a warning icon. After any
 * rebuild, updateUI refreshes the container's button state from the tile count and scrolls the
 * strip to the primary tile. dispose unregisters and disposes every cached tile.
 */
package com.torvodor.viewer.synth.documentviewer;

import com.torvodor.util.StringUtils;
import com.torvodor.viewer.query.ReportService;
import com.torvodor.viewer.synth.images.ImageLoader;
import com.torvodor.viewer.synth.ui.widget.GradientPanel;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Class containing the container for study tiles.
 */
public class StudyInformationContainer extends GradientPanel {
	
	private static final long serialVersionUID = 1L;
	
	private JPanel itsStudyTilesScrollablePanel;
	
	/**
	 * Keyed by ReportStudyInfo.key(), so each study gets at most one tile. Its size drives
	 * hasPriors and the button state in updateUI, counting cached tiles even when they are not
	 * currently shown.
	 */
	private Map<String, StudyInformationTiles> itsStudyInformationTileMap = new HashMap<String, StudyInformationTiles>();
	
	private ReportService itsReportService;
	
	private ReportViewerContainer itsReportViewerContainer;
	
	private ReportStudyInfo itsPrimaryReportStudyInfo;
	
	private StudyInformationTiles itsPrimaryStudyTile;
	
	private JLabel priorStudiesIndicator;
	
	private JScrollPane tilesScrollPane;
	
	/**
	 * Constructor for the class.
	 * @param theReportViewerContainer theReportViewerContainer
	 * @param theReportStudyInfo theReportStudyInfo
	 */
	public StudyInformationContainer(ReportViewerContainer theReportViewerContainer, ReportStudyInfo theReportStudyInfo) {
		
		super(ReportViewerColorProfile.getInstance().getStudyInformationContainerBackgroundColor(), ReportViewerColorProfile.getInstance().getStudyInformationContainerBackgroundColor(), ReportViewerColorProfile.getInstance().getStudyInformationContainerBackgroundColor(), 0.05f, 0.1f, ReportViewerColorProfile.getInstance().StudyInfoContainerBorderColor(),7,7);
	
		itsPrimaryReportStudyInfo = theReportStudyInfo;
		itsReportService = theReportViewerContainer.getReportService();
		itsReportViewerContainer = theReportViewerContainer;
		itsReportService.addPriorStudiesAddedListener(new PriorStudyAddedHandler());
		initComponents();
	}

	/**
	 * Initialize the components.
	 */
	private void initComponents() {
		
		JPanel mainPanel = new JPanel(new BorderLayout());
		setLayout(new BorderLayout());
		
		itsStudyTilesScrollablePanel = new ReportInformationContainer.ScrollableJPanel(new FlowLayout(FlowLayout.LEFT, 10, 0), 150);
		itsStudyTilesScrollablePanel.setOpaque(false);
		// This replaces the FlowLayout given to the constructor, so tiles line up left to right
		// with the rigid areas as 5-pixel gaps.
		itsStudyTilesScrollablePanel.setLayout(new BoxLayout(itsStudyTilesScrollablePanel, BoxLayout.X_AXIS));
		itsStudyTilesScrollablePanel.setName("JPanel_StudyTilesScrollablePanel");
		
		itsPrimaryStudyTile = createTile(itsPrimaryReportStudyInfo);
		// Caching the primary tile here lets a later rebuild reuse it instead of creating a second
		// tile with duplicate listener registrations.
		itsStudyInformationTileMap.put(itsPrimaryReportStudyInfo.key(), itsPrimaryStudyTile);
		itsStudyTilesScrollablePanel.add(itsPrimaryStudyTile);
		itsStudyTilesScrollablePanel.add(Box.createRigidArea(new Dimension(5, 5)));
		
		JPanel topPanel = new JPanel(new BorderLayout());
		
		JLabel topLabel = new JLabel();
		// The empty labels above and below the tiles act as 8- and 10-pixel vertical padding.
		topLabel.setPreferredSize(new Dimension(10, 8));
		topPanel.add(topLabel, BorderLayout.NORTH);
		
		topPanel.add(itsStudyTilesScrollablePanel, BorderLayout.WEST);
		
		JLabel bottomLabel = new JLabel();
		bottomLabel.setPreferredSize(new Dimension(10, 10));
		topPanel.add(bottomLabel, BorderLayout.SOUTH);
		
		tilesScrollPane = new ReportInformationContainer.TilesScrollPane(topPanel, true);
		tilesScrollPane.setPreferredSize(new Dimension(1000, 85));
		tilesScrollPane.setBackground(ReportViewerColorProfile.getInstance().getTilesScrollBarBackgroundColor());
		tilesScrollPane.getHorizontalScrollBar().setBackground(ReportViewerColorProfile.getInstance().getTilesScrollBarColor());
		
		mainPanel.add(tilesScrollPane, BorderLayout.CENTER);
		mainPanel.add(getPriorStudiesIndicatorLabel(), BorderLayout.NORTH);
		
		add(mainPanel, BorderLayout.CENTER);
		
	}
	
	
	/**
	 * Creates the Study tile
	 * @param theReportStudyInfoList list
	 */
	private void createStudyInformationTiles(final List<ReportStudyInfo> theReportStudyInfoList) {
		
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				// The strip is rebuilt in list order. Cached tiles missing from the list stay in
				// the map and stay registered, but are not shown.
				itsStudyTilesScrollablePanel.removeAll();
				itsStudyTilesScrollablePanel.add(Box.createRigidArea(new Dimension(5,5)));
				for(ReportStudyInfo aReportStudyInfo : theReportStudyInfoList) {
					
					StudyInformationTiles aStudyTile = itsStudyInformationTileMap.get(aReportStudyInfo.key());
					if(aStudyTile == null) {
						aStudyTile = createTile(aReportStudyInfo);
						itsStudyInformationTileMap.put(aReportStudyInfo.key(), aStudyTile);
					}
					
					JPanel studyTilePanel = aStudyTile;
					
					// Non-primary tiles are wrapped with a 10-pixel spacer on top, which sets them
					// lower than the primary tile. Reaching the primary tile instead updates the
					// previous/next buttons of the primary report container.
					if(!aStudyTile.isPrimary()) {
						studyTilePanel = new JPanel(new BorderLayout());
						JLabel label = new JLabel();
						label.setPreferredSize(new Dimension(10, 10));
						studyTilePanel.add(label, BorderLayout.NORTH);
						studyTilePanel.add(aStudyTile, BorderLayout.CENTER);
					} else {
						itsReportViewerContainer.handlePreviousNextButtons(aReportStudyInfo, itsReportViewerContainer.getPrimaryReportInformationContainer());
					}
					// The key is used as the component name so positionTheSelectedStudyTile can
					// find this panel again.
					studyTilePanel.setName(aReportStudyInfo.key());
					itsStudyTilesScrollablePanel.add(studyTilePanel);
					itsStudyTilesScrollablePanel.add(Box.createRigidArea(new Dimension(5, 5)));
				}
				
				updateUI();
			}
			
		};
			
		// Swing components must be changed on the event dispatch thread, so the rebuild runs at
		// once there and is posted otherwise.
		if(SwingUtilities.isEventDispatchThread()) {
			runnable.run();
		} else {
			SwingUtilities.invokeLater(runnable);
		}
	}
	
	@Override
	public void updateUI() {
		super.updateUI();
		// updateUI can run from a superclass constructor before any field is assigned. This check
		// and the null checks in positionTheSelectedStudyTile cover that case.
		if(itsReportViewerContainer != null) {
			itsReportViewerContainer.refreshButtonState(itsStudyInformationTileMap.size()>1);
		}
		positionTheSelectedStudyTile(itsPrimaryReportStudyInfo);
	}
	
	/**
	 * Positioning the selected study tile
	 * @param selectedReportStudyInfo info
	 */
	public void positionTheSelectedStudyTile(ReportStudyInfo selectedReportStudyInfo) {
		
		if(itsStudyTilesScrollablePanel == null || selectedReportStudyInfo == null || tilesScrollPane == null)
			return;
		
		// Only JPanel children are counted, so the rigid-area fillers do not shift the index. If
		// no panel's name matches, the index ends up equal to the number of panels.
		Component[] components = itsStudyTilesScrollablePanel.getComponents();
		int componentIndex = 0;
		for(Component component : components) {
			if(component instanceof JPanel) {
				String name = ((JPanel) component).getName();
				if((!StringUtils.isNullOrEmpty(name)) && (name.equalsIgnoreCase(selectedReportStudyInfo.key()))) {
					break;
				}
				componentIndex++;
			}
		}
		
		// Each tile is treated as 185 pixels wide. For example, a match at the third panel gives
		// index 2, so x = 370 and the strip scrolls to show pixels 370 to 555.
		Rectangle aSelectedWorklistRect = new Rectangle(componentIndex*185, 70, 185, 70);
		itsStudyTilesScrollablePanel.scrollRectToVisible(aSelectedWorklistRect);
	
	}
	
	/**
	 * Creates a tile for study
	 * @param reportStudyInfo reportStudyInfo
	 * @return The created tile
	 */
	private StudyInformationTiles createTile(ReportStudyInfo reportStudyInfo) {
		// The primary tile is the one whose study instance UID matches the service's primary UID,
		// compared ignoring case.
		boolean isPrimary = itsReportService.getPrimaryStudyInstanceUid().equalsIgnoreCase(reportStudyInfo.getStudyInstanceUid());
		StudyInformationTiles aStudyTile = new StudyInformationTiles(reportStudyInfo, isPrimary);
		aStudyTile.setName("JPanel_StudyTile_" + reportStudyInfo.getStudyInstanceUid());
		// Each new tile registers with the container here, and dispose removes these
		// registrations.
		itsReportViewerContainer.addReportChangeEventListener(aStudyTile.getReportChangeEventListener());
		aStudyTile.addStudyInformationTilesSelectionListener(itsReportViewerContainer.getStudyTileSelectionHandler());
		return aStudyTile;
	}
	
	class PriorStudyAddedHandler implements ReportService.PriorStudyAddedListener {

		@Override
		public void addPriorStudies(final List<ReportStudyInfo> theStudySynopsisList) {
			SwingUtilities.invokeLater(new Runnable() {
				
				public void run() {
					// responseMessage is read when the runnable runs, not when the notification
					// arrives. A null list still updates the text but leaves the tiles unchanged.
					priorStudiesIndicator.setText(itsReportService.responseMessage);
				}
			});

			if(theStudySynopsisList != null) {
				createStudyInformationTiles(theStudySynopsisList);
			}
		}

		@Override
		public void processErrorMessage(final String message) {

			SwingUtilities.invokeLater(new Runnable() {
				
				public void run() {
					// The tiles stay as they are. The warning icon also stays afterwards, because
					// addPriorStudies sets only the text.
					priorStudiesIndicator.setIcon(ImageLoader.getImageIcon("Warning_Icon.png"));
					priorStudiesIndicator.setText(message);
				}
			});
		}
		
	}
	
	private JLabel getPriorStudiesIndicatorLabel() {
		// The label is created once and then reused, so the handlers and initComponents all work
		// with the same instance.
		if(priorStudiesIndicator == null) {
			priorStudiesIndicator = WidgetFactory.getInstance().getLabel("", ReportViewerColorProfile.getInstance().getIndicatorLabelBackgroundColor(), new Font("Arial", Font.PLAIN, 12));
			priorStudiesIndicator.setForeground(Color.RED);
		}
		return priorStudiesIndicator;
	}
	
	/**
	 * Dispose the current report container.
	 */
	public void dispose() {
		// Each tile's report-change listener is removed before the tile is disposed, undoing the
		// registration made in createTile.
		for(StudyInformationTiles aStudyTile : itsStudyInformationTileMap.values()) {
			itsReportViewerContainer.removeReportChangeEventListener(aStudyTile.getReportChangeEventListener());
			aStudyTile.dispose();
			aStudyTile = null;
		}
		itsStudyInformationTileMap.clear();
		itsStudyInformationTileMap = null;
		itsPrimaryReportStudyInfo = null;
		itsStudyTilesScrollablePanel.removeAll();
		itsStudyTilesScrollablePanel = null;
		removeAll();
	}
	
	protected boolean hasPriors() {
		// More than one cached tile means at least one study besides the primary one has been
		// added.
		return itsStudyInformationTileMap.size()>1;
	}
	
}
