/*
 * Builds the Swing panel for one exam in a patient dashboard. It is a collapsible ExpandPanel. Its
 * title bar shows a prior-sequence marker, the exam date and time, accession number, modality,
 * description and status, separated by gray vertical separators. Its content holds one StudyPanel
 * per study. The constructor counts the studies, loads image sets eagerly only for the primary
 * exam panel, and hides any study panel whose study has no image sets. Clicks on the expand button
 * go through the inner ItemListener to itemChangeEvent, which loads image sets and makes every
 * study panel's visibility follow the button. dispose detaches that listener and clears the
 * references, so the panel cannot be reused after it.
 */
package com.torvodor.viewer.synth.patdashboard;

import com.torvodor.models.StudySynopsis;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.model.ImageSet;
import com.torvodor.viewer.synth.patdashboard.model.PDExam;
import com.torvodor.viewer.synth.ui.layout.VerticalLayoutManager;
import com.torvodor.viewer.synth.ui.widget.ExpandButton;
import com.torvodor.viewer.synth.ui.widget.ExpandPanel;
import com.torvodor.viewer.synth.ui.widget.ShadedLabel;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

public class ExamPanelNew extends AbstractExamPanel{
	
	private static final long serialVersionUID = 1L;
	private StudyPanel.ContainerType itsContainerType;
	private ExamPanelNewListener itsExamPanelNewListener = new ExamPanelNewListener();
	private ShadedLabel indexLabel;
	/**
	 * Prefix put before the index text of a prior that matched neither by PCS nor by MPI.
	 * removeSOPPriorIndicator strips it again later.
	 */
	private static final String sopPirorIndicator = "+ ";

	/**
	 * Creates one exam panel.
	 * @param theExamInfo
	 * @param theExamClass
	 * @param theStudyWindowManager
	 * @param isPrimaryStudy
	 * @param theContainerType
	 */
	public ExamPanelNew(PDExam theExamInfo, ExamClass theExamClass, Date thePrimaryExamDate, 
			StudyWindowManager theStudyWindowManager, boolean isPrimaryStudy, StudyPanel.ContainerType theContainerType, boolean theHasVoiceLink, boolean isPrimaryExamPanel) {

		super(theExamInfo, theExamClass, theStudyWindowManager, isPrimaryStudy, isPrimaryExamPanel);
		
		this.itsContainerType = theContainerType;
		
		this.setBackground(new Color(3,3,3));
		this.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		this.setLayout(new BorderLayout());
		
		// Only ExamClass.PRIMARY starts expanded. The study loop below can still force the button
		// collapsed.
		boolean expanded = getDefaultExpandedForExamClass(itsExamClass);
		
		JPanel expandButtonPanel = new JPanel();
		expandButtonPanel.setBackground(new Color(3,3,3));
		expandButtonPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 2));
		expandButtonPanel.setLayout(new BorderLayout());
		this.add(expandButtonPanel, BorderLayout.BEFORE_LINE_BEGINS);
		
		//Create the expand widget and add it to the panel
		itsExpandButton = WidgetFactory.getInstance().getExpandButton();
		itsExpandButton.setPreferredSize(new Dimension(17, 17));
		itsExpandButton.setForeground(new Color(212, 212, 212));
		itsExpandButton.setHighlight(new Color(232, 232, 232));
		itsExpandButton.setOpaque(false);
		
		itsExpandButton.setExpanded(expanded);
		
		// Initialize the number of studies
		if (itsExamInfo.getStudies() != null) {
			// When getStudies returns null, itsNumberOfStudies keeps the value it already had.
			itsNumberOfStudies=itsExamInfo.getStudies().size();
		}
				
		// Should we disable the button
		if (itsNumberOfStudies == 0) {
			// A disabled button cannot be clicked, so itemChangeEvent is not reached by a click on
			// an exam with no studies.
			itsExpandButton.setEnabled(false); // none to expand
		}
		
		itsExpandButton.addItemListener(itsExamPanelNewListener);
		expandButtonPanel.add(itsExpandButton, BorderLayout.PAGE_START);
		
		// Create the expand panel
		itsExamPane = getExpandPanel(itsExpandButton.isExpanded());
		
		// Get the Study Instance UID
		String aStudyInstanceUid = getFirstStudyInstanceUID();
		
		// Create the exam shaded labels for the title bar
		ShadedLabel aExamTypeShadedLabel = getExamTypeShadedLabel();
		
		StudyManager aStudyManager = theStudyWindowManager.getStudyManager();
		
		// The lookup uses the first study's UID, or the empty string from getFirstStudyInstanceUID
		// when the exam has no studies.
		int priorSequenceNumber = theStudyWindowManager.getStudyManager().getPriorSequenceNumber(aStudyInstanceUid);
		String index = Integer.toString(priorSequenceNumber);
		StudySynopsis synopsis = aStudyManager.getStudySynopsis(aStudyInstanceUid);
		if(!isPrimaryStudy && synopsis != null && !synopsis.isPCSMatch() && !synopsis.isMPIMatch()){
			// mark priors that matched neither by PCS nor by MPI
			index = sopPirorIndicator + index;
		}
		// Sequence number 1 always shows "P", even for an unmatched prior. Otherwise the text is
		// the number, for example "3", or "+ 3" when the prior matched neither way.
		aExamTypeShadedLabel.setText(priorSequenceNumber == 1 ? "P" : index+"");
		
		addComponentToExamPaneTitleBar(aExamTypeShadedLabel, SwingConstants.CENTER);
		addComponentToExamPaneTitleBar(getDefaultVeticalSeparator(), SwingConstants.CENTER);
		// Kept in a field so removeSOPPriorIndicator can edit this same label after construction.
		indexLabel = aExamTypeShadedLabel;
		
		// Get the date and time of the exam
		if (isPrimaryStudy) {
			String aDateAndTime = theExamInfo.getExamDateTimeAsString();
			addComponentToExamPaneTitleBar(getExamShadedLabel(aDateAndTime), SwingConstants.CENTER);
		}
		else {
			ShadedLabel aExamShadedLabel = getExamShadedLabel(theExamInfo.getExamDateTimeAsString());
			String toolTipText = "Unavailable";
			// For a prior, the date label's tooltip shows its distance from the primary exam date.
			// It stays "Unavailable" when either date is null.
			if (theExamInfo.getExamDate() != null && thePrimaryExamDate != null) {
				toolTipText = getDateDifferenceString(theExamInfo.getExamDate(), thePrimaryExamDate);
			}
			aExamShadedLabel.setToolTipText(toolTipText);
			
			addComponentToExamPaneTitleBar(aExamShadedLabel, SwingConstants.CENTER);
		}
		
		// The center title pane uses a left-aligned FlowLayout (see getExpandPanel), so the labels
		// appear left to right in the order they are added here.
		addComponentToExamPaneTitleBar(getDefaultVeticalSeparator(), SwingConstants.CENTER);
		addComponentToExamPaneTitleBar(getExamShadedLabel(theExamInfo.getAccessionNumber()), SwingConstants.CENTER);
		addComponentToExamPaneTitleBar(getDefaultVeticalSeparator(), SwingConstants.CENTER);
		addComponentToExamPaneTitleBar(getExamShadedLabel(theExamInfo.getModality()), SwingConstants.CENTER);
		addComponentToExamPaneTitleBar(getDefaultVeticalSeparator(), SwingConstants.CENTER);
		addComponentToExamPaneTitleBar(getExamShadedLabel(theExamInfo.getDescription()), SwingConstants.CENTER);
		addComponentToExamPaneTitleBar(getDefaultVeticalSeparator(), SwingConstants.CENTER);
		addComponentToExamPaneTitleBar(getExamShadedLabel(theExamInfo.getStatus()), SwingConstants.CENTER);
		addComponentToExamPaneTitleBar(getDefaultVeticalSeparator(), SwingConstants.CENTER);
		
		// Initialize the content of the exam panel
		itsExamPane.getContentPane().setBackground(new Color(3, 3, 3));
		itsExamPane.getContentPane().setLayout(new VerticalLayoutManager(1, 1));
		itsExamPane.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(new Color(99, 99, 99)), BorderFactory.createLineBorder(new Color(206, 206, 206))));
		
		// Each study becomes a StudyPanel in the vertical content layout, kept in
		// itsStudyPanelList for itemChangeEvent and getStudyPanel.
		if (itsNumberOfStudies != 0) {
			
			// So create a study panel for each study
			for (StudySynopsis aStudy : itsExamInfo.getStudies()) {
				
				List<ImageSet> anImageSets = itsStudyWindowManager.getStudyManager().getImageSetsRaw(aStudy.getStudyInstanceUid());
				// Only the primary exam panel loads image sets when none are cached, then reads
				// them again. Other exams keep an empty list until they are expanded.
				if(this.isPrimaryExamPanel() && anImageSets.isEmpty()){
					itsStudyWindowManager.getStudyManager().loadImageSets(aStudy.getStudyInstanceUid());
					anImageSets = itsStudyWindowManager.getStudyManager().getImageSetsRaw(aStudy.getStudyInstanceUid());
				}
				// Passes whether the exam has more than one study and whether its class is
				// FOREIGN. The study window manager is passed twice.
				StudyPanel studyPanel = new StudyPanel(
						aStudy, itsStudyWindowManager, null, itsNumberOfStudies > 1, theContainerType, null,itsStudyWindowManager
						, true , true, ExamClass.FOREIGN.equals(itsExamClass));

				itsStudyPanelList.add(studyPanel);
				// A study with no image sets is hidden and collapses the exam's button. So one
				// empty study leaves the whole exam collapsed even when other studies have images.
				if(anImageSets.isEmpty()){
					studyPanel.setVisible(false);
					itsExpandButton.setExpanded(false);
				}
				else{
					studyPanel.setVisible(true);
				}
				// Add the study panel in the content of the exam panel
				itsExamPane.getContentPane().add(studyPanel);

				// Prior thumbnails are loaded here only for the primary exam panel, and only when
				// scroll MG priors support is not configured.
				if(this.isPrimaryExamPanel() && !theStudyWindowManager.getStudyManager().isScrollMGPriorsSupportConfigured()){
					loadPriorsThumbnailForPrimaryExamPanel(theStudyWindowManager.getStudyManager(), aStudy.getStudyInstanceUid(), studyPanel);
				}
			}
		} 
		
		// Add the exam panel in the exam panel center
		this.add(itsExamPane, BorderLayout.CENTER);
	}
	
	/**
	 * @return the number of studies
	 */
	protected final int getNumberOfStudies() {
		return(itsNumberOfStudies);
	}
	
	/**
	 * Each call returns a new label from WidgetFactory with the text set, so a label is never
	 * shared between title bar slots.
	 */
	protected ShadedLabel getExamShadedLabel(String theLabelText) {
		ShadedLabel examShadedLabel = getExamShadedLabel();
		examShadedLabel.setText(theLabelText);
		return(examShadedLabel);
	}
	
	/**
	 * A location other than CENTER, LEFT or RIGHT matches no case, and the component is silently
	 * not added.
	 */
	protected void addComponentToExamPaneTitleBar(JComponent theComponent, int theLocation) {
		switch (theLocation) {
		
			case SwingConstants.CENTER:
				
				itsExamPane.getTitlePaneCenter().add(theComponent);
				break;
				
			case SwingConstants.LEFT:
				
				itsExamPane.getTitlePaneLeft().add(theComponent);
				break;
				
			case SwingConstants.RIGHT:
				
				itsExamPane.getTitlePaneRight().add(theComponent);
				break;
		}
	}
	
	/**
	 * Each call builds a new 1×18 separator, because a Swing component can only have one parent.
	 */
	protected JSeparator getDefaultVeticalSeparator() {
		return(getSeparator(true, new Dimension(1, 18), new Color(145, 145, 145)));
	}
	
	
	/**
	 * Creates a separtor with the specified configuration.
	 * @param isVertical
	 * @param thePreferedSize
	 * @param theForeground
	 * @return A "Separator".
	 */
	private JSeparator getSeparator(boolean isVertical, Dimension thePreferedSize, Color theForeground) {
		JSeparator separator = new JSeparator(isVertical ? SwingConstants.VERTICAL : SwingConstants.HORIZONTAL);
		separator.setPreferredSize(thePreferedSize);
		separator.setForeground(theForeground);
		separator.setName("ExamPanel.Separator");
		return(separator);
	}
	
	private ShadedLabel getExamTypeShadedLabel() {

		ShadedLabel examDesignatorLabel = WidgetFactory.getInstance().getShadedLabel("", new Color(198, 240, 132), new Color(34, 34, 34),2 ,2);
		examDesignatorLabel.setFont(WidgetFactory.getInstance().getDefaultFont(Font.BOLD, 13));
		
		return(examDesignatorLabel);
	}
	
	protected ShadedLabel getExamShadedLabel() {
		
		ShadedLabel examLabel = WidgetFactory.getInstance().getShadedLabel("", new Color(238, 238, 238), Color.DARK_GRAY);
		
		return(examLabel);
	}
	
	/**
	 * Every class other than PRIMARY starts collapsed.
	 */
	private boolean getDefaultExpandedForExamClass(ExamClass theExamClass) {
		
		if (theExamClass == ExamClass.PRIMARY) return(true);
		
		return(false);
	}
	
	/**
	 * Events from any other source are ignored. On expand, every study panel triggers image-set
	 * loading for all studies in the exam. With three study panels, that is nine loadImageSets
	 * calls.
	 */
	private void itemChangeEvent(ItemEvent theEvent) {
		

		if (theEvent.getSource() == itsExpandButton) {
			
			// Get a handle on the expand button
			ExpandButton aExpandButton = (ExpandButton) theEvent.getSource();
			for(int i = 0 ; i < itsStudyPanelList.size() ; i++){
				StudyPanel studyPanel = itsStudyPanelList.get(i);
				// Check if the panel is collapsed or expanded
				if (aExpandButton.isExpanded()) {
					
					// The first study's UID is used for loadImageSet and for the prior thumbnails
					// of every panel, not just the first.
					String studyInstanceUID = itsExamInfo.getStudies().get(0).getStudyInstanceUid();
					// So try to expand all the study panels
					for(StudySynopsis studySynopsis:itsExamInfo.getStudies()){
						itsStudyWindowManager.getStudyManager().loadImageSets(studySynopsis.getStudyInstanceUid());
					}					
					if(!itsStudyWindowManager.getStudyManager().getImageSetsRaw(itsExamInfo.getStudies().get(0).getStudyInstanceUid()).isEmpty()){
						loadImageSet(studyInstanceUID);
					}
					// do this only for primary ExamPanel
					if(this.isPrimaryExamPanel() && !itsStudyWindowManager.getStudyManager().isScrollMGPriorsSupportConfigured()){
						loadPriorsThumbnailForPrimaryExamPanel(itsStudyWindowManager.getStudyManager(), studyInstanceUID, studyPanel);
					}
				}
				aExpandButton.setExpanded(aExpandButton.isExpanded());
				// Visibility follows the button state on every toggle. Collapsing hides all study
				// panels without loading anything.
				studyPanel.setVisible(aExpandButton.isExpanded());
			}
			aExpandButton.revalidate();
		}
	}
	
	/**
	 * Acts only on an expand request for an exam that has studies; collapse requests return at
	 * once. It updates the button passed in, which need not be itsExpandButton.
	 */
	public void expandStudyPanels(boolean isExpand, ExpandButton expandButton){
		final ExpandButton aExpandButton = expandButton;
		
		// Check if the panel is collapsed or expanded
		if ( itsNumberOfStudies == 0 || !isExpand) {
			return;			
		}
		// If the first study has no cached image sets, this loads them for each study that lacks
		// them and leaves the button alone. Otherwise it loads the first study's image set, marks
		// the button expanded, and relayouts.
		if(itsStudyWindowManager.getStudyManager().getImageSetsRaw(itsExamInfo.getStudies().get(0).getStudyInstanceUid()).isEmpty()){
			// So try to expand all the study panels
			for(StudySynopsis studySynopsis:itsExamInfo.getStudies()){
				if(itsStudyWindowManager.getStudyManager().getImageSetsRaw(studySynopsis.getStudyInstanceUid()).isEmpty()){
					itsStudyWindowManager.getStudyManager().loadImageSets(studySynopsis.getStudyInstanceUid());
				}
			}
		}
		else{
			loadImageSet(itsExamInfo.getStudies().get(0).getStudyInstanceUid());
			aExpandButton.setExpanded(true);
			validate();
			repaint();
		}
	} 
	
	protected ExpandPanel getExpandPanel(boolean isExapnd) {
		
		// The expanded state given here sets the initial state of the panel. The constructor
		// passes the button's state at creation time.
		ExpandPanel expPanel = new ExpandPanel(null, isExapnd, false, new Color(239, 239, 224), new Color(34, 34, 34), new Color(108, 108, 108), new Color(87, 87, 87), new Color(98, 98, 98), 0.05f, 0.85f);
		// The title pane's preferred height is fixed at 27 pixels. The width of 100 is left to the
		// layout.
		expPanel.getTitlePane().setPreferredSize(new Dimension(100, 27));
		expPanel.getTitlePaneCenter().setLayout(new FlowLayout(FlowLayout.LEFT));
		return(expPanel);
	}
	
	@Override
	public Dimension getMinimumSize() {
		// The minimum width is based on four thumbnails. For example, MAIN_VIEWER with the default
		// preference of 96 passes 384 to getMySize.
		Dimension d = getMySize(getThumbnailSize(itsContainerType) * 4);
		return(d);
	}
	
	@Override
	public void dispose() {
		
		// The superclass cleans up first. The listener is removed before the button reference is
		// dropped, and the pane is disposed before being nulled, so no callback reaches a
		// half-cleared panel.
		super.dispose();
		
		itsExpandButton.removeItemListener(itsExamPanelNewListener);
		itsExpandButton = null;
		
		itsExamPane.dispose();
		itsExamPane = null;
		
		itsStudyWindowManager = null;
		
		itsContainerType = null;
	}
	
	/**
	 * Forwards every item event to itemChangeEvent, which filters by source.
	 */
	class ExamPanelNewListener implements ItemListener {
		@Override
		public void itemStateChanged(ItemEvent e) {
			itemChangeEvent(e);
		}
	}

	/**
	 * Returns the list field itself, so callers see and can change the live list of study panels.
	 */
	protected ArrayList<StudyPanel> getStudyPanel() {
		
		return( itsStudyPanelList );
	}
	
	/**
	 * Preference lookup by container type. PATIENT_PRIOR_VIEW and MAIN_VIEWER default to 96 and
	 * THUMBNAIL_VIEWER to 128. A null or any other type falls back to the main viewer setting read
	 * on the first lookup.
	 */
	public int getThumbnailSize(StudyPanel.ContainerType theContainerType) {
		String key = "mainViewerThumbnailSize";
		int result = PreferenceManager.getInstance().getPreferenceAsInt(key ,96);
		if (theContainerType == StudyPanel.ContainerType.PATIENT_PRIOR_VIEW) {
			key = "patientPriorViewThumbnailSize";
			result = PreferenceManager.getInstance().getPreferenceAsInt(key ,96);
		} else if (theContainerType == StudyPanel.ContainerType.MAIN_VIEWER) {
			key = "mainViewerThumbnailSize";	
			result = PreferenceManager.getInstance().getPreferenceAsInt(key ,96);
		} else if (theContainerType == StudyPanel.ContainerType.THUMBNAIL_VIEWER) {
			key = "thumbnailViewerThumbnailSize";
			result = PreferenceManager.getInstance().getPreferenceAsInt(key ,128);
		}
		return result;
	}
	
	/**
	 * Returns the empty string rather than null when the exam has no studies, so the constructor's
	 * study manager lookups always get a non-null key.
	 */
	public String getFirstStudyInstanceUID() {
		
		if (itsExamInfo.getStudies() == null || itsExamInfo.getStudies().isEmpty()) {
			return("");
		}
		return(itsExamInfo.getStudies().get(0).getStudyInstanceUid());
	}
	public Date getExamDate(){
	return itsExamInfo.getExamDate();	
	}
	
	/**
	 * Acts only when the label starts with the prefix, and then removes every occurrence of it.
	 * For example, "+ 3" becomes "3".
	 */
	protected void removeSOPPriorIndicator(){
		if(indexLabel.getText().startsWith(sopPirorIndicator))
			indexLabel.setText(indexLabel.getText().replace(sopPirorIndicator, ""));
	}
}
