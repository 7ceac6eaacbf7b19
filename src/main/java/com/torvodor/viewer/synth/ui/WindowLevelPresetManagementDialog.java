/*
 * Shows a dialog with one tab per imaging modality for editing window/level presets, backed by the
 * shared WindowLevelPresetManager singleton. Construction lays out the window, fills the tabs from
 * the manager's modalities followed by a trailing "New..." placeholder tab, and only then attaches
 * the tab change listener. Choosing the placeholder asks for a modality name, registers it with
 * the manager and replaces the placeholder with a real tab. Save pushes every panel's edits into
 * the manager and persists them. Both Save and Cancel then remove the listener, reset the manager
 * and dispose the dialog.
 */
package com.torvodor.viewer.synth.ui;

import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.model.WindowLevelPresetManager;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.basic.BasicButtonUI;

import org.apache.log4j.Logger;

/**
 * Class/Source file for window/level management dialog
 * 
 */
public class WindowLevelPresetManagementDialog extends SynthDialog implements
		PropertyChangeListener {
	/** Auto generated serial version UID for serialization **/
	private static final long serialVersionUID = 1L;
	
	/** Tabbed pane container for window/level presets **/
	private JTabbedPane itsTabbedPaneWLContainer;
	
	/** Window/Level preset management panel for new..tab **/
	private WindowLevelPresetManagementPanel itsPaneNew;
	
	/** Change listener for the modality tabs **/
	private ChangeListener itsChangeListener;
	
	/** Apache Logger initialization **/
	private static Logger m_logger = Logger.getLogger(WindowLevelPresetManagementDialog.class);
	
	/** Cancel Button **/
	private JButton itsBtnCancel;
	
	/** Save Button **/
	private JButton itsBtnSave;
	
	/** Action Panel **/
	private JPanel itsActionPanel;

	/**
	 * Factory method to show the Window/Level Preset Management
	 * 
	 *@param theOwner the owner frame
	 *@param theModality the modality to highlight
	 */
	public static void showDialog(JFrame theOwner, String theModality){
		// The look and feel is set before the dialog is constructed so that the components created
		// in initGUI pick it up.
		LookAndFeelManager.setSynthLookAndFeel();
		WindowLevelPresetManagementDialog windowLevelManagementDialog = new WindowLevelPresetManagementDialog(theOwner, theModality);
		windowLevelManagementDialog.setVisible(true);
	}
	
	/**
	 * Constructor
	 * 
	 * @param theOwner
	 *            the owner frame
	 * @param theModality
	 *            the modality to highlight 
	 */
	public WindowLevelPresetManagementDialog(JFrame theOwner, String theModality){
		super(theOwner);
		// The order matters: initGUI creates the tabbed pane that loading fills, and the listener
		// comes last so that the addTab and setSelectedIndex calls made while loading cannot
		// trigger the "New..." prompt.
		initGUI();
		loadWindowLevelPresetData(theModality);
		initListeners();
	}
	
	/**
	 * Private method to initialize all listeners
	 */
	private void initListeners(){
		itsChangeListener = new ChangeListener(){
			public void stateChanged(ChangeEvent theEvent) {
				// Clears the custom header on every tab, so after each selection change at most
				// the selected tab carries a close button.
				int index = itsTabbedPaneWLContainer.getTabCount();
				for(int count=0;index>count;count++){
					itsTabbedPaneWLContainer.setTabComponentAt(count,null);
				}
				
				int selectedIndex = itsTabbedPaneWLContainer.getSelectedIndex();
				// selectedIndex is read before the prompt. After a successful add, the new
				// modality's tab sits at that same index, because the placeholder is removed and
				// the new tab is appended in its place.
				if(itsTabbedPaneWLContainer.getTitleAt(selectedIndex).equals("New...")){
					addNewModality();
				}
				
				WindowLevelPresetManager windowLevelPresetManager = WindowLevelPresetManager.getwindowLevelPresetManager();
				boolean isModalityHasSystemDefinedPreset = windowLevelPresetManager.isModalityHasSystemDefinedPreset(itsTabbedPaneWLContainer.getTitleAt(selectedIndex));
				// The close button is put only on the selected tab, and only when the manager's
				// isModalityHasSystemDefinedPreset check returns true for its title.
				if(isModalityHasSystemDefinedPreset && !itsTabbedPaneWLContainer.getTitleAt(selectedIndex).equals("New...")){
					itsTabbedPaneWLContainer.setTabComponentAt(
							selectedIndex, new CloseTabComponent(itsTabbedPaneWLContainer));
				}
			}
		};
		itsTabbedPaneWLContainer.addChangeListener(itsChangeListener);
	}
	
	/**
	 * Private method to load the window/level presets
	 */
	private void loadWindowLevelPresetData(String theModality){
		int selectedIndex = 0;
		WindowLevelPresetManager windowLevelPresetManager = 
			WindowLevelPresetManager.getwindowLevelPresetManager();
		String[] modalities = windowLevelPresetManager.getModalities();
		itsTabbedPaneWLContainer.removeAll();
		
		boolean hasModality = false;
		int index = 0;
		// index ends equal to modalities.length. With modalities {CT, MR} and theModality "mr",
		// the case-insensitive match gives selectedIndex 1. With "US" there is no match, so a US
		// tab is appended at index 2 and selected.
		for(int count=0;count<modalities.length;count++){
			if(theModality.equalsIgnoreCase(modalities[count])){
				hasModality = true;
				selectedIndex = count;
			}
			
			// Modality tabs are added only when the requested modality is not the placeholder
			// title, compared ignoring case.
			if(!theModality.equalsIgnoreCase("New...")){
				itsTabbedPaneWLContainer.addTab(modalities[count], new WindowLevelPresetManagementPanel(modalities[count]));
			}
			index++;
		}
		
		if(!hasModality){
			itsTabbedPaneWLContainer.addTab(theModality, new WindowLevelPresetManagementPanel(theModality));
			itsTabbedPaneWLContainer.setSelectedIndex(index);
		}else{
			itsTabbedPaneWLContainer.setSelectedIndex(selectedIndex);
		}
		
		// The placeholder panel is always added last, after the selection is made, so it sits at
		// the end of the tab row.
		itsPaneNew = new WindowLevelPresetManagementPanel("New...");
		itsTabbedPaneWLContainer.addTab("New...", null, itsPaneNew, null);
		itsPaneNew.setPreferredSize(new java.awt.Dimension(451, 269));
	}
	
	/**
	 * Private method to initialize the GUI
	 */
	private void initGUI() {
		try {
			GridBagLayout thisLayout = new GridBagLayout();
			// Two rows: the tab pane row takes all the extra height (weight 0.1 against 0.0), and
			// the button row stays near its 25 pixel minimum.
			thisLayout.rowWeights = new double[] {0.1, 0.0};
			thisLayout.rowHeights = new int[] {50, 25};
			thisLayout.columnWeights = new double[] {0.1};
			thisLayout.columnWidths = new int[] {7};
			getContentPane().setLayout(thisLayout);
			this.setTitle("Window/Level Presets Management");
			this.setResizable(true);
			{
				itsTabbedPaneWLContainer = new ToggleTabbedPane();
				itsTabbedPaneWLContainer.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
				getContentPane().add(itsTabbedPaneWLContainer,
						new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
								GridBagConstraints.EAST, GridBagConstraints.BOTH,
								new Insets(20, 10, 10, 20), 0, 0));
				itsTabbedPaneWLContainer.setPreferredSize(new Dimension(481, 351));
			}
			{
				itsActionPanel = new JPanel();
				GridBagLayout itsActionPanelLayout = new GridBagLayout();
				itsActionPanelLayout.rowWeights = new double[] {0.1};
				itsActionPanelLayout.rowHeights = new int[] {7};
				itsActionPanelLayout.columnWeights = new double[] {0.1, 0.0, 0.0, 0.0};
				// Only the first column has weight, so it absorbs the extra width and pushes Save
				// (column 1) and Cancel (column 2) to the right.
				itsActionPanelLayout.columnWidths = new int[] {327, 99, 103, 7};
				itsActionPanel.setLayout(itsActionPanelLayout);
				getContentPane().add(itsActionPanel,
						new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
								GridBagConstraints.EAST, GridBagConstraints.BOTH,
								new Insets(0, 0, 0, 0), 0, 0));
				{
					itsBtnSave = WidgetFactory.getInstance().getJButton(
							"Save");
					itsActionPanel.add(itsBtnSave,
							new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
									GridBagConstraints.EAST,
									GridBagConstraints.NONE, new Insets(
											0, 0, 10, -15), 0, 0));
					// Both buttons report to this dialog's actionPerformed, which tells them apart
					// by event source.
					itsBtnSave.addActionListener(this);
				}
				{
					itsBtnCancel = WidgetFactory.getInstance().getJButton(
							"Cancel");
					itsActionPanel.add(itsBtnCancel,
							new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
									GridBagConstraints.EAST,
									GridBagConstraints.NONE, new Insets(
											0, 0, 10, 10), 0, 0));
					itsBtnCancel.addActionListener(this);
				}
			}
			GridBagLayout m_actionPanelLayout = new GridBagLayout();
			m_actionPanelLayout.rowWeights = new double[] {0.0};
			m_actionPanelLayout.rowHeights = new int[] {35};
			m_actionPanelLayout.columnWeights = new double[] {0.0, 0.0, 0.0, 0.0, 0.1, 0.1};
			m_actionPanelLayout.columnWidths = new int[] {-65, 267, 75, 94, 7, 20};
			// Pressing Enter in the dialog triggers Save.
			getRootPane().setDefaultButton(itsBtnSave);
			this.setSize(662, 553);
			this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		} catch (Exception theException) {
			// Any exception while building is logged by message only, and construction carries on
			// into loading.
			m_logger.error(theException.getMessage());
		}
	}

	/*
	 * (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent theEvent) {
		Object source = theEvent.getSource();
		
		if (source.equals(itsBtnSave)) {
			// getComponentCount counts the pane's child components rather than its tabs, and the
			// tab UI can add children of its own, such as the scroll controls in scroll layout.
			// The instanceof check narrows the loop to the preset panels. The "New..." placeholder
			// panel is one of them, so it is also asked to update the manager.
			int tabCount = itsTabbedPaneWLContainer.getComponentCount();
			
			WindowLevelPresetManager windowLevelPresetManager = 
				WindowLevelPresetManager.getwindowLevelPresetManager();
			
			for(int index=0; index < tabCount;index++){
				itsTabbedPaneWLContainer.getSelectedIndex();
				Component tabComponentAt = itsTabbedPaneWLContainer.getComponent(index);
				if(tabComponentAt instanceof WindowLevelPresetManagementPanel){
					WindowLevelPresetManagementPanel windowLevelPresetManagementPanel = 
						(WindowLevelPresetManagementPanel)tabComponentAt;
					windowLevelPresetManagementPanel.updatePresetManager(windowLevelPresetManager);
				}
			}
			
			// Saving happens only after every panel has pushed its values. disposeDialog then
			// resets the manager on this path as well as on Cancel.
			windowLevelPresetManager.saveWindowLevelPresets();
			disposeDialog();
		} else if (source.equals(itsBtnCancel)) {
			disposeDialog();
		}
		
	}//actionPerformed
	
	/*
	 * (non-Javadoc)
	 * @see javax.swing.JDialog#dispose()
	 */
	public void dispose(){
		super.dispose();
	}
	
	/**
	 * Disposes the dialog
	 */
	private void disposeDialog(){
		try {
			// The listener is removed first so that later changes to the tabs during teardown
			// cannot fire the add-modality prompt.
			itsTabbedPaneWLContainer.removeChangeListener(itsChangeListener);
			WindowLevelPresetManager.getwindowLevelPresetManager().resetPresetManager();
			// finalize is declared to throw Throwable, which is why the catch takes Throwable
			// rather than Exception.
			finalize();
			dispose();
		} catch (Throwable theException) {
			m_logger.error(theException.getMessage());
		}
	}
	
	/**
	 * Adds new modality
	 */
	private void addNewModality(){
		String modality = JOptionPane.showInputDialog(
				this, "Enter the modality name: " , "");
		// JOptionPane returns null when the input box is cancelled. A cancelled, blank or
		// placeholder name selects the first tab instead. That selection fires stateChanged again,
		// but index 0 is not the placeholder.
		if(modality== null || modality.trim().equalsIgnoreCase("") || modality.equalsIgnoreCase("New...")){
			itsTabbedPaneWLContainer.setSelectedIndex(0);
			return;
		}
		WindowLevelPresetManager windowLevelPresetManager = WindowLevelPresetManager.getwindowLevelPresetManager();
		// A true result leads to the "already exists" message and a recursive re-prompt, which
		// repeats until the user enters an unused name or cancels. A false result leads to a new
		// tab.
		boolean isPresetExists = windowLevelPresetManager.addUserDefinedModality(
				modality, "New...", 0, 1, true, "");
		if(!isPresetExists){
			// Worked case: with tabs CT, MR, New... and index 2 selected, the placeholder is
			// removed, X is appended at 2 with a close header and selected, and a fresh
			// placeholder is then appended at 3.
			itsTabbedPaneWLContainer.remove(itsTabbedPaneWLContainer.getSelectedIndex());
			itsTabbedPaneWLContainer.addTab(modality, new WindowLevelPresetManagementPanel(modality));
			itsTabbedPaneWLContainer.setTabComponentAt(
					itsTabbedPaneWLContainer.getTabCount()-1
					, new CloseTabComponent(itsTabbedPaneWLContainer));
			itsTabbedPaneWLContainer.setSelectedIndex(itsTabbedPaneWLContainer.getTabCount()-1);
			
			WindowLevelPresetManagementPanel wlPresetManagementPanel = 
				new WindowLevelPresetManagementPanel(modality);
			wlPresetManagementPanel.addPropertyChangeListener("", this);
			addNewModalityTab();
		}else{
			LookAndFeelManager.setSynthLookAndFeel();
			JOptionPane.showMessageDialog(
			        this,"The specified modality already exists.");
			addNewModality();
		}
	}
	
	/**
	 * Adds a new modality tab
	 */
	private void addNewModalityTab(){
		// Re-creates the placeholder as the last tab so that further modalities can be added.
		if(itsTabbedPaneWLContainer!=null){
			itsPaneNew = new WindowLevelPresetManagementPanel("New...");
			itsTabbedPaneWLContainer.addTab("New...", null, itsPaneNew, null);
		}
	}
	
	/**
	 * Method enclosed for design view GUI builder plug in usage.
	 * This method does not have any functionality
	 */
	public static Object getGUIBuilderInstance(){	
		
		// Uses the constructor that skips initGUI, so every component field stays null in the
		// returned instance.
		return new WindowLevelPresetManagementDialog(Boolean.FALSE);
	}

	/**
	 * Constructor used in the above method.
	 * Does not perform any functionality
	 */
	public WindowLevelPresetManagementDialog(Boolean initGUI) {
	}
	
	
	
 /**
  * Tab header made of a title label and a close button. It is installed by setTabComponentAt in
  * place of the default title rendering.
  */
 class CloseTabComponent extends JPanel {
		/** Auto generated serial version UID for serialization **/
		private static final long serialVersionUID = 1L;

		private final JTabbedPane pane;

		public CloseTabComponent(final JTabbedPane thePane) {
			pane = thePane;
			setOpaque(false);
						
			JLabel label = new JLabel() {
				
				public String getText() {
					// The title is looked up from the pane each time the label is measured or
					// painted, so it follows the tab's current position. It yields null while this
					// header is not attached to any tab.
					int selectedTab = thePane.indexOfTabComponent(CloseTabComponent.this);
					if (selectedTab != -1) {
						return thePane.getTitleAt(selectedTab);
					}
					return null;
				}

				
			};
			
			label.setName("ToggleTabbedPane");
			add(label);

			label.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
			JButton button = new TabButton();
			add(button);
			// Negative insets pull the header in so the label and button fit the tab's normal
			// height.
			setBorder(BorderFactory.createEmptyBorder(-6, 0, -6, -10));
		}

		
		
		class TabButton extends JButton implements ActionListener {
			/** Auto generated serial version UID for serialization **/
			private static final long serialVersionUID = 1L;
			
			private MouseListener buttonMouseListener;

			public TabButton() {
				// The button is a fixed 17 by 17 pixel square, which sets the size of the X drawn
				// in paintComponent.
				int size = 17;
				setPreferredSize(new Dimension(size, size));
				setToolTipText("Remove Modality");
				// BasicButtonUI with no content fill or border leaves only the cross painted
				// below, instead of the Synth button styling.
				setUI(new BasicButtonUI());
				setContentAreaFilled(false);
				setFocusable(false);
				setBorderPainted(false);
				addMouseListener(buttonMouseListener);
				setRolloverEnabled(true);
				addActionListener(this);
			}

			
			public void actionPerformed(ActionEvent theEvent) {
				// The title is taken from the selected tab. This matches the tab being closed
				// because the listener puts the close header only on the selected tab, and a newly
				// added modality is selected as soon as it gets one.
				int selectedTabbedPane = pane.indexOfTabComponent(CloseTabComponent.this);
				
				if (selectedTabbedPane != -1) {
					String modality = pane.getTitleAt(pane.getSelectedIndex());
					int result = JOptionPane.showConfirmDialog( this , "Do you want Remove the " + 
							modality + " modality");
					// 0 is JOptionPane.YES_OPTION. The modality is removed from the manager before
					// its tab is removed from the pane.
					if(result == 0){
						WindowLevelPresetManager windowLevelPresetManager = WindowLevelPresetManager.getwindowLevelPresetManager();
						windowLevelPresetManager.deleteModality(modality);
						pane.remove(selectedTabbedPane);
					}
				}
			}

			
			protected void paintComponent(Graphics theGraphics) {
				super.paintComponent(theGraphics);
				// Drawing goes through a copy of the graphics so that the translate and stroke
				// changes do not leak to other painting. The copy is disposed at the end.
				Graphics2D graphics2D = (Graphics2D) theGraphics.create();
				
				if (getModel().isPressed()) {
					// Shifting by one pixel while the button is pressed gives a pushed-in look.
					graphics2D.translate(1, 1);
				}
				
				graphics2D.setStroke(new BasicStroke(2));
				graphics2D.setColor(Color.white);
				
				if (getModel().isRollover()) {
					graphics2D.setColor(Color.RED);
				}
				// With delta 5 on a 17 pixel button, the two strokes run from (5,5) to (11,11) and
				// from (11,5) to (5,11), forming an X. It is white normally and red on rollover.
				int delta = 5;
				graphics2D.drawLine(delta, delta, getWidth() - delta - 1, getHeight() - delta - 1);
				graphics2D.drawLine(getWidth() - delta - 1, delta, delta, getHeight() - delta - 1);
				graphics2D.dispose();
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		
		
	}

}
