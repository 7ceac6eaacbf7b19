/*
 * Builds an expandable, draggable panel for one comparison study that holds an ordered list of
 * MatchingCriterionPanel rows, with "+" and "-" title buttons whose events go to whatever
 * listeners are registered through addActionListener. The constructors seed the rows either from
 * the current study's modality and description or from a persisted ComparisonStudy. The row
 * buttons call back into actionPerformed, and orderChanged and ruleModeChanged keep each row's
 * buttons consistent. Every structural change ends in revalidateSize, and getComparisonStudy turns
 * the rows back into a ComparisonStudy.
 */
package com.torvodor.viewer.synth.hangingprotocol;

import com.torvodor.study.model.Study;
import com.torvodor.util.MatchingCriteria;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.remote.client.ComparisonStudy;
import com.torvodor.viewer.remote.client.Field;
import com.torvodor.viewer.remote.client.MatchingCriterion;
import com.torvodor.viewer.remote.client.Operation;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.DraggablePanel;
import com.torvodor.viewer.synth.ui.OrderListener;
import com.torvodor.viewer.synth.ui.SelectOrderPanel;
import com.torvodor.viewer.synth.ui.SelectOrderScrollPanel;
import com.torvodor.viewer.synth.ui.widget.ExpandPanel;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Panel containing the matching criteria of a given comparison study.
 *  
 */
public class ComparisonStudyPanel extends DraggablePanel implements ActionListener, ComponentListener, OrderListener<MatchingCriterionPanel>, CriterionPanelOwner {
	/**
	 * Action commands of the title "+" and "-" buttons; a listener shared by both buttons tells
	 * them apart by these strings.
	 */
	public static final String ADD_COMPARISON_STUDY_COMMAND = "AddComparisonStudy";
	public static final String REMOVE_COMPARISON_STUDY_COMMAND = "RemoveComparisonStudy"; 

	/** A reference to the parent dialog */
	private final SaveHangingProtocolDialog itsOwner;
	
	private ExpandPanel itsExpandPanel;	
	private JPanel itsDataPanel;
	/**
	 * Ordered, draggable rows; getPanels order is the order in which criteria are written by
	 * getComparisonStudy and checked by testRegularExpressionMatchingCriteria.
	 */
	private SelectOrderPanel<MatchingCriterionPanel> itsCriteriaPanel;
	private JButton itsCloseButton = WidgetFactory.getInstance().getJButton("-");
	private JButton itsAddButton = WidgetFactory.getInstance().getJButton("+");;
	/**
	 * May be null; when set, the first constructor prefills criteria from it, and it is handed to
	 * every new criterion row.
	 */
	private Study itsStudy;
	
	/** This panel's body parts */
	private final Set<String> itsBodyParts;
	
	public ComparisonStudyPanel(JPanel dataPanel, String theName, Set<String> theBodyParts,
								Study theStudy, SaveHangingProtocolDialog theOwner) {
		itsOwner = theOwner;
		itsDataPanel = dataPanel;
		itsBodyParts = theBodyParts;
		itsStudy = theStudy;
		
		// Must run before any criterion is added, because addMatchingCriterion uses
		// itsCriteriaPanel, which initGui creates.
		initGui(theName);
		

		// With a study, one EQUALS row is added per non-empty modality and description; if both
		// are empty, the list starts with no rows.
		if(itsStudy != null) {
			if(itsStudy.getModality() != null && !itsStudy.getModality().isEmpty())
				addMatchingCriterion(Field.STUDY_MODALITY, Operation.EQUALS, itsStudy.getModality(), null, null);
			
			if(itsStudy.getStudyDescription() != null && !itsStudy.getStudyDescription().isEmpty())
				addMatchingCriterion(Field.STUDY_DESCRIPTION, Operation.EQUALS, itsStudy.getStudyDescription(), null, null);
		} else {
			// getComparisonStudy counts only rows holding a value or rule name, so this adds one
			// blank row when no such row exists yet.
			if(this.getComparisonStudy().getMatchingCriteria() == null || 
				this.getComparisonStudy().getMatchingCriteria().size() == 0)
				addMatchingCriterion();
		}
	}
	
	/**
	 * Optional constructor, synonym for the default one except it loads
	 * any persisted criteria.
	 */
	public ComparisonStudyPanel(JPanel dataPanel, String theName,
			                    ComparisonStudy theComparisonStudy, Set<String> theBodyParts,
			                    Study theStudy, SaveHangingProtocolDialog theOwner) {
		itsOwner = theOwner;
		itsDataPanel = dataPanel;
		itsBodyParts = theBodyParts;
		itsStudy = theStudy;
	
		initGui(theName);
		

		// A null study or an empty criteria list yields a single blank row; otherwise the stored
		// criteria are replayed in their stored order.
		if( theComparisonStudy == null ||
			theComparisonStudy.getMatchingCriteria() == null ||
			theComparisonStudy.getMatchingCriteria().size() < 1)
			addMatchingCriterion();
		else {
			//Load the given matching criteria
			for(MatchingCriterion criterion : theComparisonStudy.getMatchingCriteria())
				addMatchingCriterion(criterion.getField(), criterion.getOperation(), criterion.getValue1(), criterion.getValue2(), criterion.getRuleName());
		}
	}
	
	//Handles GUI initialization 
	private void initGui(String theName) {
		GridBagLayout layout = new GridBagLayout();
		layout.rowWeights = new double[] {0.1};
		layout.rowHeights = new int[] {32};
		layout.columnWeights = new double[] {0.1};
		layout.columnWidths = new int[] {50};
		
		setLayout(layout);
		
		itsExpandPanel = new ExpandPanel(theName, true, true, Color.WHITE, Color.BLACK, new Color(56, 56, 56),
				new Color(56, 56, 56), new Color(56, 56, 56), 0.1f, 0.3f, Color.white);
	
		// Needs itsExpandPanel to exist already, since it fills that panel's right title pane.
		setRightTitlePanel();
		itsCriteriaPanel = new SelectOrderPanel<MatchingCriterionPanel>();
		// Registers this panel so that orderChanged runs when the criteria panel reports a change
		// to its rows.
		itsCriteriaPanel.addOrderListener(this);
		SelectOrderScrollPanel<MatchingCriterionPanel> itsCriteriaScrollPanel = new SelectOrderScrollPanel<MatchingCriterionPanel>(itsCriteriaPanel, false);
		// The scroll panel receives the expand panel's component events, so it follows the expand
		// panel's size.
		itsExpandPanel.addComponentListener(itsCriteriaScrollPanel);
		
		GridBagLayout contentLayout = new GridBagLayout();
		contentLayout.rowWeights = new double[] {0.1};
		contentLayout.rowHeights = new int[] {32};
		contentLayout.columnWeights = new double[] {0.1};
		contentLayout.columnWidths = new int[] {50};
		itsExpandPanel.getContentPane().setLayout(contentLayout);
		itsExpandPanel.getContentPane().add(
				itsCriteriaScrollPanel,
				new GridBagConstraints(
						0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 40, 0, 0), 
						0, 0));		
		// Hiding, showing, moving or resizing the content pane (for example on collapse) reaches
		// the componentX methods, which all call revalidateSize.
		itsExpandPanel.getContentPane().addComponentListener(this);
		
		add(
				itsExpandPanel,
				new GridBagConstraints(
						0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 
						0, 0));
	}
	
	private void setRightTitlePanel() {
		GridBagLayout layout = new GridBagLayout();
		layout.rowWeights = new double [] {0.1};
		layout.rowHeights = new int [] {12};
		layout.columnWeights = new double [] {0.0, 0.0};
		layout.columnWidths = new int [] {12, 12};
		itsExpandPanel.getTitlePaneRight().setLayout(layout);
		
		itsExpandPanel.getTitlePaneRight().add(
				itsCloseButton,
				new GridBagConstraints(
						0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 
						0, 0));

		itsExpandPanel.getTitlePaneRight().add(
				itsAddButton,
				new GridBagConstraints(
						1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 
						0, 0));
		
		itsAddButton.setCursor(Cursor.getDefaultCursor());
		itsCloseButton.setCursor(Cursor.getDefaultCursor());
	
		itsAddButton.setActionCommand(ComparisonStudyPanel.ADD_COMPARISON_STUDY_COMMAND);
		itsCloseButton.setActionCommand(ComparisonStudyPanel.REMOVE_COMPARISON_STUDY_COMMAND);		
	}
	
	/**
	 * One listener serves both title buttons; it separates them by ADD_COMPARISON_STUDY_COMMAND
	 * and REMOVE_COMPARISON_STUDY_COMMAND.
	 */
	public void addActionListener(ActionListener a)
	{
		itsAddButton.addActionListener(a);
		itsCloseButton.addActionListener(a);
	}
	
	public void componentHidden(ComponentEvent e)
	{
		revalidateSize();
	}
	public void componentMoved(ComponentEvent e) 
	{
		revalidateSize();
	}
	public void componentResized(ComponentEvent e)
	{
		revalidateSize();
	}
	public void componentShown(ComponentEvent e) 
	{
		revalidateSize();
	}

	//Handles updating the matching criterion panels when the list changes, i.e. only one criterion panel, or more than one
	public void orderChanged()  {
		List<MatchingCriterionPanel> panels = itsCriteriaPanel.getPanels();
		if (panels == null)
			return;
		
		// Rule mode is read from the first row only; ruleModeChanged removes the other rows when a
		// row enters rule mode.
		boolean isInRuleMode = !panels.isEmpty() && panels.get(0).isInRuleMode();
	
		//If only one panel is present and it's not in rule mode, then enable the add button and disable the close button.
		if (panels.size() == 1 && !isInRuleMode) {
			// For a single normal row, "-" stays visible but disabled, so the last remaining row
			// cannot be removed.
			MatchingCriterionPanel panel = panels.get(0);
			panel.getAddButton().setEnabled(true);
			panel.getAddButton().setVisible(true);
			panel.getCloseButton().setEnabled(false);
			panel.getCloseButton().setVisible(true);
		} else {
		
			//Otherwise, enable the add button only for the last panel and the close buttons for all panels
			for (MatchingCriterionPanel panel : panels) {
				if (panel == panels.get(panels.size() - 1)){
					panel.getAddButton().setEnabled(true);
					panel.getAddButton().setVisible(true);
					panel.getCloseButton().setEnabled(true);
					panel.getCloseButton().setVisible(true);
				} else {
					panel.getAddButton().setEnabled(false);
					panel.getAddButton().setVisible(false);
					panel.getCloseButton().setEnabled(true);
					panel.getCloseButton().setVisible(true);
				}
			}
		}
	}
	
	public void actionPerformed(ActionEvent theActionEvent) {
		Object source = theActionEvent.getSource();
		MatchingCriterionPanel aSourcePanel = null;
		
		// Only buttons whose direct parent is a MatchingCriterionPanel count, and rows in rule
		// mode ignore add and remove.
		if ((source instanceof JButton) && 
			(((JButton)source).getParent() instanceof MatchingCriterionPanel)) {
			aSourcePanel = (MatchingCriterionPanel)((JButton)source).getParent();
		}
		
		if ((aSourcePanel != null) && (!aSourcePanel.isInRuleMode())) {
			// "Add" always appends a new blank row at the end, whichever row's "+" was pressed.
			if("AddMatchingCriterion".equals(theActionEvent.getActionCommand()))
				addMatchingCriterion();
			else if("RemoveMatchingCriterion".equals(theActionEvent.getActionCommand()))
				
				removeMatchingCriterion(aSourcePanel);
		}
	}
	
	public JButton getAddButton() {
		return itsAddButton;
	}
	
	public JButton getCloseButton() {
		return itsCloseButton;
	}
	
	/**
	 * Overridden to retitle the expand panel; super.setName is not called, so the component's own
	 * name is left unchanged.
	 */
	@Override
	public void setName(String newName) {
		itsExpandPanel.setTitle(newName);
	}

	//Handles adding a matching criterion panel to the list
	private void addMatchingCriterion() {
		// Set before the row is constructed, so the new row's Swing components take the Synth look
		// and feel.
		LookAndFeelManager.setSynthLookAndFeel();
		MatchingCriterionPanel panel = new MatchingCriterionPanel(itsBodyParts, false, itsStudy, this);
		panel.addActionListener(this);
		itsCriteriaPanel.addDragablePanel(panel);
		revalidateSize();	
		itsDataPanel.revalidate();
	}
	
	/**
	 * Converts the remote Field and Operation to MatchingCriteria enums by their value() string;
	 * null stays null, and valueOf throws IllegalArgumentException when no constant has that name.
	 */
	private void addMatchingCriterion(Field theField, Operation theOperation, String theValue1, String theValue2, String theRuleName) {
		LookAndFeelManager.setSynthLookAndFeel();
		MatchingCriterionPanel panel = new MatchingCriterionPanel(itsBodyParts, false, itsStudy, this);
		MatchingCriteria.Field aField = theField == null ? null: MatchingCriteria.Field.valueOf(theField.value());
		MatchingCriteria.Operation anOp = theOperation == null ? null: MatchingCriteria.Operation.valueOf(theOperation.value());
		panel.setMatchingCriterion(aField, anOp, theValue1, theValue2, theRuleName);
		
		panel.addActionListener(this);
		itsCriteriaPanel.addDragablePanel(panel);
		revalidateSize();	
		itsDataPanel.revalidate();
	}

	public ImageViewerContainer getImageViewerContainer() {
		return itsOwner.getImageViewerContainer();
	}

	/**
	 * Entering rule mode drops every other row; leaving it restores the per-row buttons through
	 * orderChanged.
	 */
	public void ruleModeChanged(MatchingCriterionPanel theSource) {
		if (theSource.isInRuleMode()) {
			itsCriteriaPanel.removeOtherPanels(theSource);
			revalidateSize();	
			itsDataPanel.revalidate();
		} else {
			orderChanged();
		}
	}

	//Handles removing a matching criterion panel from the list
	private void removeMatchingCriterion(MatchingCriterionPanel panel) {
		// Relayout follows removal so that the panel shrinks to the remaining rows.
		itsCriteriaPanel.removeDragablePanel(panel);
		revalidateSize();
		itsDataPanel.revalidate();
	}
		
	//Makes sure size is correct
	public void revalidateSize() {
		// Order matters: the criteria panel is resized first so that the expand panel's preferred
		// size reflects it, then this panel takes that size, and then the rows get new bounds.
		itsCriteriaPanel.resize((int)itsCriteriaPanel.getPreferredSize().getWidth());
		setPreferredSize(itsExpandPanel.getPreferredSize());
		setSize(itsExpandPanel.getPreferredSize());
		itsCriteriaPanel.setBoundsToDragablePanels();
		
		// This panel can itself be a draggable row inside a parent SelectOrderPanel, which then
		// has to re-place its rows after this one changes height.
		if (getParent() != null && getParent() instanceof SelectOrderPanel)
			((SelectOrderPanel<?>)getParent()).setBoundsToDragablePanels();
		
		itsDataPanel.revalidate();
 	}
	
	public ComparisonStudy getComparisonStudy() {
		// A new ComparisonStudy is built on each call, so changes to it do not reach the panel.
		ComparisonStudy cs = new ComparisonStudy();
		
		for(MatchingCriterionPanel panel : itsCriteriaPanel.getPanels()) {
			MatchingCriterion mc = panel.getMatchingCriterion();
			
			//Only add the criterion if there is some state which can be checked.
			if((mc.getValue1() != null && !mc.getValue1().isEmpty()) || (mc.getValue2() != null && !mc.getValue2().isEmpty()) ||
					 mc.getRuleName() != null && !mc.getRuleName().isEmpty()) //always add rule criteria
				cs.getMatchingCriteria().add(mc);
		}
		
		return cs;
	}
	
	/**
	 * Checks that each REGULAR_EXPRESSION row's value1 compiles; rows with other operations are
	 * skipped.
	 */
	public void testRegularExpressionMatchingCriteria(StringBuffer theBuffer) throws PatternSyntaxException {
		for(MatchingCriterionPanel panel : itsCriteriaPanel.getPanels()) {
			MatchingCriterion mc = panel.getMatchingCriterion();
			
			if(Operation.REGULAR_EXPRESSION.equals(mc.getOperation())) {
				String anExpr = mc.getValue1();
				
				try {
					Pattern.compile(anExpr);
				} catch(PatternSyntaxException anException) {
					// On the first bad expression, its text is appended to the caller's buffer and
					// the exception is rethrown, so the caller gets both and later rows go
					// unchecked.
					theBuffer.append(anExpr);
					throw anException;
				}
			}
		}
	}
}
