/*
 * Shows a dialog for viewing, choosing, saving under a new name and deleting spine labelling
 * preferences, and for editing the active one in a tabbed pane. Tab 0 edits the active preference,
 * one tab per stored preference follows, and a trailing "New..." tab holds a blank panel. A
 * description combo box backed by the same working list follows the tab selection, and each side
 * mutes the other's listener while it moves the selection. A static L6 flag in
 * SpineLabelUserPreference is kept in step with whichever tab is selected, and the Current tab's
 * value is remembered separately. Save As and Delete change both the working list and
 * SpineLabelPreferenceManager, OK copies the edits onto the manager's preferences and the active
 * one, and every dispose saves the manager.
 */
package com.torvodor.viewer.synth.ui;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.SpineLabelPreferences;
import com.torvodor.presentation.SpineLabeling.SpineLabelPreferenceManager;
import com.torvodor.renderer.AMBufferRenderer;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.common.AxialLabelAlignmentPopup;
import com.torvodor.viewer.synth.ui.common.OkCancelPanel;
import com.torvodor.viewer.synth.ui.model.SpineLabelUserPreference;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;
import java.util.Objects;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Receives "VertebraeBodiesChanged" events from each preference panel it creates, and
 * OkCancelPanel's actions through actionPerformed.
 */
public class SpineLabelPreferenceDialog extends SynthDialog implements PropertyChangeListener
{

    private static final long serialVersionUID = 1472800513339420515L;
    /**
     * Items of the font size combo box; getSpineLableFontSize and getSpineLabelItem translate them
     * to and from the sizes below.
     */
    private final String SMALL = "Small";
    private final String MEDIUM = "Medium";
    private final String LARGE = "Large";
    
    /**
     * Values stored under the "spineLabelFontSize" preference; they are compile-time constants, so
     * they can serve as switch case labels.
     */
    private final int SMALLSIZE = 16;
    private final int MEDIUMSIZE = 18;
    private final int LARGESIZE = 22;
    
	private JCheckBox m_chkBoxUseL6;
	private JTabbedPane m_tabbedpane;
	private OkCancelPanel m_okCancelPanel;
	private AxialLabelAlignmentPopup m_axialLabelAlignmentPopup;
	private JButton m_btnAxialAlignment;
	private JButton m_btnDelete;
	private JButton m_btnSaveAs;
	private JComboBox m_comboDescription;
	private JPanel m_panelDescription;
	private JLabel m_labelDescription;
	private JLabel m_fontSize;
	private JComboBox m_fontSizeComboBox;
	
	/**
	 * The preference edited in the Current tab and the value showDialog returns; Cancel sets it to
	 * null.
	 */
	private SpineLabelUserPreference m_currentPreference;
	/**
	 * Working list that fills the description combo box; tabs are added and removed alongside it,
	 * so combo item i corresponds to tab i + 1.
	 */
	private Vector<SpineLabelUserPreference> m_currentPreferenceList;
	/**
	 * Optional callback for live changes to the active labelling; stays null unless
	 * setSpineLabelStateListener is called.
	 */
	private SpineLabelStateListener m_listener;
	/**
	 * Panel of tab 0 ("Current..."); initGUI assigns a new instance over the one made in the
	 * constructor, and every later call uses that second one.
	 */
	private SpineLabelBasicPreferencePanel m_panelcurrentPreference;
	/**
	 * Kept as fields so each listener can set the other's ignoreEvent flag while it moves the
	 * selection.
	 */
	private PreferenceSelectionListener m_preferenceSelectionListener;
	private PreferenceChangeListener m_preferenceChangeListener;
	/**
	 * L6 value that belongs to the Current tab; the static flag is overwritten as other tabs are
	 * shown, and refreshL6Checkboxes restores it from here when tab 0 is selected again.
	 */
	private boolean m_currectSpineLabelsL6flag = false;
	/**
	 * Proposed name for Save As; null when showDialog is called without a study description.
	 */
	private String m_studyDesc = "";
	/**
	 * Panel of the trailing "New..." tab; savePreferenceAs compares against it to tell a blank new
	 * preference from an existing one.
	 */
	private SpineLabelBasicPreferencePanel m_spineLabelBasicPreferencePanelForNewTab;


	public SpineLabelPreferenceDialog(final JFrame frame, final Vector<SpineLabelUserPreference> thePreferenceList, final SpineLabelUserPreference theCurrentPreference,final String theStudyDescription) {
		super(frame, "Spine Label Preference");
		m_currentPreferenceList = new Vector<SpineLabelUserPreference>();
		m_currentPreference = theCurrentPreference;
		m_studyDesc = theStudyDescription;
		
		// With no active preference (the showDialog overloads without one pass null), the default
		// preference is edited instead.
		if (m_currentPreference == null)
			m_currentPreference = SpineLabelUserPreference.getDefaultSpineLabelPreference();
		
		m_panelcurrentPreference = new SpineLabelBasicPreferencePanel();
        // Must run before the loop below, because it creates m_tabbedpane and puts the Current tab
        // at index 0.
        initGUI();
        
        m_axialLabelAlignmentPopup = new AxialLabelAlignmentPopup();
        m_axialLabelAlignmentPopup.addPopupMenuListener(new AxialLabelAlignmentPopupListener());
        
        // Each stored preference gets its own tab after Current, in list order, bound to the
        // result of clone() rather than to the caller's entry; the same objects fill the working
        // list.
        for( Iterator<SpineLabelUserPreference> it = thePreferenceList.iterator(); it.hasNext(); ){
			SpineLabelUserPreference preference = it.next().clone();
			m_currentPreferenceList.add(preference);
			SpineLabelBasicPreferencePanel spineLabelBasicPreferencePanel = new SpineLabelBasicPreferencePanel(preference);
			spineLabelBasicPreferencePanel.addPropertyChangeListener("VertebraeBodiesChanged", this);
			m_tabbedpane.addTab(preference.getDescription(), spineLabelBasicPreferencePanel);
		}
        
        // Added after all preference tabs so it is the last tab; addPreference relies on that when
        // it removes the last tab.
        addNewPreferenceTab();
        
		// initControls needs the filled list for the combo model; initListener comes last so the
		// tab selection changes made during setup do not reach PreferenceChangeListener.
		initControls();
		initListener();
		
		setMinimumSize(new Dimension(560,640));
	}

    /**
     * Builds a five-row grid: description panel, tabs, L6 checkbox, a row shared by the alignment
     * button and the font size chooser, and OK/Cancel. Any exception while building is printed and
     * swallowed, leaving a partly built dialog.
     */
    private void initGUI() {
        try {
        	// Closing through the window frame also goes through dispose, so the manager's
        	// preferences are saved just as on OK or Cancel.
        	addWindowListener(new WindowAdapter() {
        		public void windowClosing(WindowEvent evt) {
        			thisWindowClosing(evt);
        		}
        	});
            GridBagLayout contentPaneLayout = new GridBagLayout();
            contentPaneLayout.rowWeights = new double[] {0.0, 0.0, 0, 0, 0.1};
            contentPaneLayout.rowHeights = new int[] {52, 335, 29, 36, 65};
            contentPaneLayout.columnWeights = new double[] {0, 0.1};
            contentPaneLayout.columnWidths = new int[] {100, 20};
            getContentPane().setLayout(contentPaneLayout);
            {
            	m_okCancelPanel = new OkCancelPanel();
            	getContentPane().add(m_okCancelPanel, new GridBagConstraints(0, 4, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 0, 0, 0), 0, 0));
                m_okCancelPanel.addActionListener(this);
            }
            {
            	m_tabbedpane = new JTabbedPane();
            	m_tabbedpane.setMinimumSize(new Dimension(300, 335));
            	// Add the Current tab
				m_panelcurrentPreference = new SpineLabelBasicPreferencePanel();
				m_tabbedpane.addTab("Current...", m_panelcurrentPreference);
				
                getContentPane().add(m_tabbedpane, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 20, 0, 20), 0, 0));
            }
            {
            	m_chkBoxUseL6 = new JCheckBox();
            	getContentPane().add(m_chkBoxUseL6, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 14, 5, 20), 0, 0));
            	m_chkBoxUseL6.setText("Label L6 between L5 and S1");
            	m_chkBoxUseL6.addActionListener(new UseL6Listener());
            	m_chkBoxUseL6.setOpaque(false);
            }
            {
            	m_btnAxialAlignment = WidgetFactory.getInstance().getJButton("Align Axial Labels");
            	getContentPane().add(m_btnAxialAlignment, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(2, 14, 5, 30), 0, 0));
            	m_btnAxialAlignment.addActionListener(new ActionListener() {

					public void actionPerformed(ActionEvent evt) {
						m_btnAxialAlignmentActionPerformed(evt);
					}
            	});
            
            JPanel aSpineLabelPanel = new JPanel();
            BorderLayout aSpinePanelLayout = new BorderLayout();
            aSpinePanelLayout.setHgap(0);
            aSpineLabelPanel.setLayout(aSpinePanelLayout);
            m_fontSize = new JLabel("Spine Label Font Size ");
            m_fontSize.setPreferredSize(new Dimension(180, 20));
            aSpineLabelPanel.add(m_fontSize, BorderLayout.CENTER);
            
           
            
            Object[] aFontSize = new Object[] {SMALL,MEDIUM,LARGE};
            m_fontSizeComboBox  = new JComboBox(aFontSize);
            // Shows the stored size, or 22 (Large) when none is stored; a stored value other than
            // 16, 18 or 22 also shows as Large.
            m_fontSizeComboBox.setSelectedItem(getSpineLabelItem(PreferenceManager.getInstance().getPreferenceAsInt("spineLabelFontSize" , LARGESIZE)));
            m_fontSizeComboBox.setOpaque(false);
            m_fontSizeComboBox.setPreferredSize(new Dimension(80, 35));
            aSpineLabelPanel.add(m_fontSizeComboBox, BorderLayout.EAST);
            aSpineLabelPanel.setMinimumSize(new Dimension(230, 20));
            aSpineLabelPanel.setMaximumSize(new Dimension(230, 20));
            aSpineLabelPanel.setPreferredSize(new Dimension(230, 20));
            // Shares cell (1, 3) with the alignment button; the 200-pixel left inset places the
            // font chooser to the right of the button.
            getContentPane().add(aSpineLabelPanel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(2, 200, 5, 30), 0, 0));
            	
            }
            {
            	m_panelDescription = new JPanel();
            	GridBagLayout jPanel1Layout = new GridBagLayout();
            	jPanel1Layout.rowWeights = new double[] {0.1, 0, 0};
            	jPanel1Layout.rowHeights = new int[] {20, 28, 28};
            	jPanel1Layout.columnWeights = new double[] {0.1, 0, 0, 0, 0, 0};
            	jPanel1Layout.columnWidths = new int[] {317, 72, 0, 0, 0, 80};
            	m_panelDescription.setLayout(jPanel1Layout);
            	getContentPane().add(m_panelDescription, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(20, 20, 2, 20), 0, 0));
            	m_panelDescription.setOpaque(false);
            	{
            		// Placeholder items only; initControls replaces this model with one built over
            		// m_currentPreferenceList.
            		ComboBoxModel m_comboDescriptionModel = new DefaultComboBoxModel(new String[] { "Item One", "Item Two" });
            		m_comboDescription = new JComboBox();
            		m_panelDescription.add(m_comboDescription, new GridBagConstraints(0, 1, 6, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 0, 0, 0), 0, 0));
            		m_comboDescription.setModel(m_comboDescriptionModel);
            		m_comboDescription.setPreferredSize(new java.awt.Dimension(159, 27));
            		m_comboDescription.setOpaque(false);
            		m_preferenceSelectionListener = new PreferenceSelectionListener();
            		m_comboDescription.addActionListener( m_preferenceSelectionListener );
            	}
            	{
            		m_btnSaveAs = WidgetFactory.getInstance().getJButton("Save As...");
            		m_panelDescription.add(m_btnSaveAs, new GridBagConstraints(4, 2, 2, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(5, 5, 0, 0), 0, 0));
            		m_btnSaveAs.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							savePreferenceAs();
						}
            		});
            	}
            	{
            		m_labelDescription = new JLabel();
            		m_panelDescription.add(m_labelDescription, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 2, 0), 0, 0));
            		m_labelDescription.setText("Description:");
            		m_labelDescription.setHorizontalAlignment(SwingConstants.RIGHT);
            	}
            	{
            		m_btnDelete = WidgetFactory.getInstance().getJButton("Delete");
            		m_panelDescription.add(m_btnDelete, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
            		m_btnDelete.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent evt) {
							deletePreference();
						}
            		});
            		// Starts disabled; the tab and combo listeners enable it through
            		// canDeleteEnable.
            		m_btnDelete.setEnabled(false);
            	}
            }
            
            // Pressing Enter in the dialog activates OK.
            getRootPane().setDefaultButton( m_okCancelPanel.getBtnOk() );
            setSize(517, 595);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Maps a combo item to its size: "Small" gives 16, "Medium" gives 18, and anything else,
     * "Large" included, gives 22. The item must not be null, since equals is called on it.
     */
    private int getSpineLableFontSize(Object aSpineLabelFontItem)
    {
    	if(aSpineLabelFontItem.equals(SMALL))
    	{
    		return SMALLSIZE;
    	}
    	else if (aSpineLabelFontItem.equals(MEDIUM))
    	{
    		return MEDIUMSIZE;
    	}
    	return LARGESIZE;
    }
    
    /**
     * Inverse of getSpineLableFontSize: 16 gives "Small", 18 gives "Medium", and every other value
     * gives "Large", so 20 shows as Large.
     */
    private Object getSpineLabelItem(int spineLabelFontSize)
    {
    	switch (spineLabelFontSize)
    	{
    		case SMALLSIZE : return SMALL;
    		
    		case MEDIUMSIZE : return MEDIUM;
    		
    		default           : return LARGE;
    	}
    }
    
	/**
	 * Also registers the dialog for the Current panel's "VertebraeBodiesChanged" events; the other
	 * panels are registered where they are created.
	 */
	private void initListener() {
		m_preferenceChangeListener = new PreferenceChangeListener();
		m_tabbedpane.addChangeListener( m_preferenceChangeListener );
		m_panelcurrentPreference.addPropertyChangeListener("VertebraeBodiesChanged", this);
	}

	private void initControls() {
		m_comboDescription.setModel( new DefaultComboBoxModel(m_currentPreferenceList) );
		// Starts with no description selected; any action event this fires carries a null item, so
		// PreferenceSelectionListener returns before it touches m_preferenceChangeListener, which
		// initListener has not yet created.
		m_comboDescription.setSelectedIndex(-1);
		m_tabbedpane.setTabLayoutPolicy( JTabbedPane.SCROLL_TAB_LAYOUT );
		// Loads the active preference into tab 0 and records the current static L6 flag as the
		// Current tab's value.
		setCurrentPreference( m_currentPreference );
		// Brings the checkbox in line with the static flag as refreshL6Checkboxes left it.
		m_chkBoxUseL6.setSelected( SpineLabelUserPreference.isUseL6() );
	}
	
	/**
	 * Appends a fresh blank panel as the last tab, titled "New...", and makes it the panel that
	 * savePreferenceAs treats as new; does nothing before m_tabbedpane exists.
	 */
	private void addNewPreferenceTab() {
		if ( m_tabbedpane != null ) {
			m_spineLabelBasicPreferencePanelForNewTab = new SpineLabelBasicPreferencePanel();
			m_spineLabelBasicPreferencePanelForNewTab.addPropertyChangeListener("VertebraeBodiesChanged", this);
			m_tabbedpane.addTab("New...", m_spineLabelBasicPreferencePanelForNewTab);
		}
	}
	
	/**
	 * Asks for a name, prefilled with the study description; a cancelled prompt returns null and
	 * does nothing, while an empty name is accepted as entered.
	 */
	protected void savePreferenceAs() {
		String initialValue = "";
		if(m_studyDesc !=null)
			initialValue = m_studyDesc;
		String string = JOptionPane.showInputDialog(this, "Enter the description",initialValue);
		if (string != null) {
			SpineLabelUserPreference spineLabelPreference = SpineLabelPreferenceManager.getInstance().getSpineLabelPreference(string);
			// A stored preference with the same name needs confirmation to overwrite; only Yes
			// continues, after which the old entry is removed from the list, the manager and the
			// tabs.
			if (spineLabelPreference != null) {
				LookAndFeelManager.setSynthLookAndFeel();
				int ans = JOptionPane.showConfirmDialog( this, "Do you want to overwrite the existing preference ");
				if (ans == JOptionPane.NO_OPTION || ans == JOptionPane.CANCEL_OPTION || ans == JOptionPane.CLOSED_OPTION)
					return;
				// Remove the existing one
				removePreference(spineLabelPreference);
			}
			// The new preference copies the selected tab's settings, and falls back to the active
			// preference when no preference panel is selected.
			Component selectedComponent = m_tabbedpane.getSelectedComponent();
			SpineLabelUserPreference newPreference = m_currentPreference.clone();
			
			if ( selectedComponent instanceof SpineLabelBasicPreferencePanel ) {
				newPreference = ((SpineLabelBasicPreferencePanel) selectedComponent).getCurrentPreference().clone();

				// For an existing preference tab, the edited settings go into the new preference,
				// and the tab itself is reloaded with a clone of the manager's stored copy under
				// its own name.
				if (!Objects.equals(m_spineLabelBasicPreferencePanelForNewTab, selectedComponent)) {
					SpineLabelUserPreference aSpineLabelPreference = SpineLabelPreferenceManager.getInstance().getSpineLabelPreference(newPreference.getDescription());
					if (aSpineLabelPreference != null)
						((SpineLabelBasicPreferencePanel) selectedComponent).setCurrentPreference(aSpineLabelPreference.clone());
				}
			}
			
			newPreference.setDescription( string );
			// addPreference swaps the New tab for a tab named after the new preference and selects
			// it in the combo; the manager is given its own clone() rather than the tab's
			// instance.
			addPreference( newPreference );
			SpineLabelPreferenceManager.getInstance().addSpineLabelPreference( newPreference.clone() );
			// Restores a trailing New tab and selects it, which clears the combo selection through
			// PreferenceChangeListener.
			addNewPreferenceTab();	
			m_tabbedpane.setSelectedComponent( m_spineLabelBasicPreferencePanelForNewTab );
		}
	}
	/**
	 * Acts only when the combo box holds a preference; OK_OPTION has the same value as YES_OPTION,
	 * so answering Yes deletes it.
	 */
	protected void deletePreference() {
		Object selectedObject = m_comboDescription.getSelectedItem();
		if (selectedObject instanceof SpineLabelUserPreference) {
			// The confirmation is shown under the Synth look and feel, as in savePreferenceAs.
			LookAndFeelManager.setSynthLookAndFeel();
			int ans = JOptionPane.showConfirmDialog( this, "Are you sure to delete the selected preference ? ");
			if (ans == JOptionPane.OK_OPTION) {
				removePreference( (SpineLabelUserPreference) selectedObject );
			}
		}
	}
	
	/**
	 * Removes the last tab, expected to be New, and appends a tab for the preference in its place,
	 * so the caller must add a New tab back afterwards. A null preference is ignored.
	 */
	public void addPreference(SpineLabelUserPreference spineLabelPreference) {
		if (spineLabelPreference == null)
			return;
		m_currentPreferenceList.add(spineLabelPreference);
		m_tabbedpane.remove(m_tabbedpane.getTabCount() - 1);
		SpineLabelBasicPreferencePanel spineLabelBasicPreferencePanel = new SpineLabelBasicPreferencePanel(spineLabelPreference); 
		spineLabelBasicPreferencePanel.addPropertyChangeListener("VertebraeBodiesChanged", this);
		m_tabbedpane.addTab(spineLabelPreference.getDescription(), spineLabelBasicPreferencePanel);
		// Selecting the preference in the combo fires PreferenceSelectionListener, which selects
		// the matching tab by title.
		m_comboDescription.setSelectedItem( spineLabelPreference );
	}

	/**
	 * Removes the preference from the working list (matched by equals), from the manager by
	 * description, and removes each tab whose title matches the description, ignoring case.
	 */
	public void removePreference(SpineLabelUserPreference theSpineLabelPreference) {
		m_currentPreferenceList.remove(theSpineLabelPreference);
		SpineLabelPreferenceManager.getInstance().removeSpineLabelPreference( theSpineLabelPreference.getDescription() );
		for (int i = 0; i < m_tabbedpane.getTabCount(); i++) {
			final String titleAt = m_tabbedpane.getTitleAt(i);
			if (titleAt.equalsIgnoreCase(theSpineLabelPreference.getDescription())) {
				m_tabbedpane.remove(i);
			}
		}
	}
	
	/**
	 * Opens the alignment popup just below the button; AxialLabelAlignmentPopupListener loads and
	 * stores the location.
	 */
	private void m_btnAxialAlignmentActionPerformed(ActionEvent evt) {
		if ( m_axialLabelAlignmentPopup != null ) {
			m_axialLabelAlignmentPopup.show( m_btnAxialAlignment, 0, m_btnAxialAlignment.getHeight() );
		}
	}
	
	/**
	 * Keeps the combo box in step with the selected tab: tab 0 (Current) and the last tab (New)
	 * leave it empty, and tab i selects combo item i - 1. For example, with tabs Current, A, B,
	 * New, choosing B at index 2 selects item 1, which is B.
	 */
	class PreferenceChangeListener implements ChangeListener
	{
		/**
		 * Set by PreferenceSelectionListener while it changes the tab itself, so that change is
		 * not echoed back to the combo.
		 */
		boolean ignoreEvent = false;
		
		public void stateChanged(ChangeEvent e) {
			if( ignoreEvent )
				return;
			if ( e.getSource() == m_tabbedpane ) {
				int selectedIndex = m_tabbedpane.getSelectedIndex();
				// Mutes the combo's listener so these selections made in code do not in turn
				// select a tab.
				m_preferenceSelectionListener.ignoreEvent = true;
				
				//-- deselect the current preference in the combo box
				m_comboDescription.setSelectedIndex( -1 );
				if ( selectedIndex != 0 && selectedIndex != m_tabbedpane.getTabCount()-1 ) {
					m_comboDescription.setSelectedIndex( selectedIndex-1 );
				}
				// The L6 state and the Delete button are refreshed here directly, because the
				// combo's listener is muted.
				refreshL6Checkboxes();
				m_btnDelete.setEnabled( canDeleteEnable() );
				m_preferenceSelectionListener.ignoreEvent = false;
			}
		}	
	}
	
	/**
	 * Moves the axial label location between the active preference and the popup: the location is
	 * loaded when the popup opens, and on closing it is stored back and passed to the state
	 * listener.
	 */
	class AxialLabelAlignmentPopupListener implements PopupMenuListener {

		public void popupMenuCanceled(PopupMenuEvent e) {
		}

		/**
		 * Whatever location the popup holds when it closes is sent to the state listener, if there
		 * is one, and written into the active preference.
		 */
		public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
	           if ( m_axialLabelAlignmentPopup != null ) {
	        	   
	        	   if ( m_listener != null ) {
	 					m_listener.handleDiskLabelLocationChange( m_axialLabelAlignmentPopup.getRelativeLabelLocation() );
					}   
	                m_currentPreference.setRelativeLocationOfLabel( m_axialLabelAlignmentPopup.getRelativeLabelLocation() );
	           }
		}

		public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
	           if ( m_currentPreference != null ) {
	               // Presets the popup with the active preference's location; the other tabs'
	               // preferences are not read here.
	               m_axialLabelAlignmentPopup.setRelativeLocation( m_currentPreference.getRelativeLocationOfLabel() );
	           }			
		}
	}
	
	/**
	 * Writes the checkbox into the static L6 flag and redraws the selected panel; only for the
	 * Current tab is the change sent to the state listener and remembered as that tab's L6 value.
	 */
	class UseL6Listener implements ActionListener {

		public void actionPerformed(ActionEvent theEvent) {
			if (theEvent.getSource() == m_chkBoxUseL6) {
				SpineLabelUserPreference.setUseL6( m_chkBoxUseL6.isSelected() );
				Component selectedComponent = m_tabbedpane.getSelectedComponent();
				if(selectedComponent  instanceof SpineLabelBasicPreferencePanel)
				{
					((SpineLabelBasicPreferencePanel) selectedComponent).refreshUI();
					if (Objects.equals(selectedComponent, m_panelcurrentPreference)) {
						if (m_listener != null) {
							m_listener.handleL6CheckboxChange(m_chkBoxUseL6.isSelected());
						}
					}
					
					if (Objects.equals(selectedComponent, m_panelcurrentPreference)) {
						m_currectSpineLabelsL6flag =  SpineLabelUserPreference.isUseL6();
					}
				}
				
			}
		}
	}
	/**
	 * Selects the first tab whose title equals the chosen preference's description, ignoring case.
	 * A null selection, as after setSelectedIndex(-1), does nothing.
	 */
	class PreferenceSelectionListener implements ActionListener
	{
		boolean ignoreEvent = false;
		
		public void actionPerformed(ActionEvent e) {
			if ( ignoreEvent )
				return;
			if ( e.getSource() == m_comboDescription ) {
				Object selectedItem = m_comboDescription.getSelectedItem();
	            if ( selectedItem instanceof SpineLabelUserPreference ) {
					//-- ignore the tab change caused by selecting the matching tab below
					m_preferenceChangeListener.ignoreEvent = true;
					SpineLabelUserPreference theSpineLabelUserPreference = ((SpineLabelUserPreference) selectedItem);
					final String aDescription = theSpineLabelUserPreference.getDescription();
					int aTabCount = m_tabbedpane.getTabCount();
					for (int anIndex = 0; anIndex < aTabCount; anIndex++) {
						String aTitle = m_tabbedpane.getTitleAt(anIndex);
						if (aTitle.equalsIgnoreCase(aDescription)) {
							m_tabbedpane.setSelectedIndex(anIndex);
							break;
						}
					}
					m_preferenceChangeListener.ignoreEvent = false;
					// Done here because PreferenceChangeListener stays muted for the whole tab
					// search.
					refreshL6Checkboxes();
					m_btnDelete.setEnabled( canDeleteEnable() );
	            }
			}
		}
	}

	/**
	 * Delete is allowed only for tabs after index 3 that are not the trailing New tab, so Current
	 * and the first three preference tabs can never be deleted. With 7 tabs, indices 4 and 5
	 * qualify; with 5 tabs none do, since index 4 is New.
	 */
	boolean canDeleteEnable() {
		final int selectedIndex = m_tabbedpane.getSelectedIndex();
		return  ( selectedIndex > 3 && selectedIndex <m_tabbedpane.getTabCount()-1 );
	}

	//---- Properties -----//
	//--- Data model getters/setters
	public void refreshDataModel() {
		// Copies mode, direction and start into the active preference: from the Current panel when
		// it is in editing mode, otherwise from whichever preference tab is selected. Start is
		// converted through SpineLabelPreferences.getVertebraeLabel.
		if (m_panelcurrentPreference.isEditingMode()) {
			m_currentPreference.setMode(m_panelcurrentPreference.getMode());
			m_currentPreference.setDirection(m_panelcurrentPreference .getDirection());
			m_currentPreference.setStart(SpineLabelPreferences.getVertebraeLabel(m_panelcurrentPreference.getStart()));
		} else {
			Component selectedComponent = m_tabbedpane.getSelectedComponent();
			if ( selectedComponent instanceof SpineLabelBasicPreferencePanel ) {
				SpineLabelBasicPreferencePanel panel = (SpineLabelBasicPreferencePanel) selectedComponent;
				m_currentPreference.setMode(panel.getMode());
				m_currentPreference.setDirection(panel.getDirection());
				m_currentPreference.setStart(SpineLabelPreferences.getVertebraeLabel(panel.getStart()));

			}
		}
	}
	
	/**
	 * Sets the static L6 flag for the selected tab, then pushes it to that panel and to the
	 * checkbox. Tab 0 takes the remembered m_currectSpineLabelsL6flag, and any other tab takes its
	 * panel's isL6Selected. The checkbox is enabled only when the panel's canEnableL6 allows it.
	 */
	public void refreshL6Checkboxes() {
		Component selectedComponent = m_tabbedpane.getSelectedComponent();
		if (selectedComponent instanceof SpineLabelBasicPreferencePanel) {
			SpineLabelBasicPreferencePanel spineLabelBasicPreferencePanel = (SpineLabelBasicPreferencePanel) selectedComponent;
			if (Objects.equals(selectedComponent,m_panelcurrentPreference)) {
				SpineLabelUserPreference.setUseL6(m_currectSpineLabelsL6flag);
				m_chkBoxUseL6.setSelected( m_currectSpineLabelsL6flag );
			} else if(!spineLabelBasicPreferencePanel.isL6Selected()) {
				SpineLabelUserPreference.setUseL6(false);
			} else {
				SpineLabelUserPreference.setUseL6(true);
			}
			spineLabelBasicPreferencePanel.setUseL6(SpineLabelUserPreference.isUseL6());
			m_chkBoxUseL6.setEnabled(spineLabelBasicPreferencePanel.canEnableL6());
			m_chkBoxUseL6.setSelected(  SpineLabelUserPreference.isUseL6() );
		}
		
	}
	
	/**
	 * Null after Cancel; otherwise the active preference, which refreshDataModel updates on OK.
	 */
	public SpineLabelUserPreference getCurrentPreference() {
		return m_currentPreference;
	}

	/**
	 * Edits a clone() of the given preference in tab 0 and records the current static L6 flag as
	 * that tab's value; thePreference must not be null.
	 */
	public void setCurrentPreference(SpineLabelUserPreference thePreference) {
		m_currentPreference = thePreference.clone();
		m_currectSpineLabelsL6flag = SpineLabelUserPreference.isUseL6();
		m_panelcurrentPreference.setCurrentPreference( m_currentPreference );
		refreshL6Checkboxes();
	}

	/**
	 * Same as the single-argument setCurrentPreference, but also passes the vertebra indices and
	 * checkNext on to the Current panel.
	 */
	public void setCurrentPreference(SpineLabelUserPreference thePref, int theFirstVertebraeIndex,
			int theLastVertebraeIndex, int nextVertebareIndex,
			boolean checkNext) {
		m_currentPreference = thePref.clone();
		m_currectSpineLabelsL6flag = SpineLabelUserPreference.isUseL6();
		
		m_panelcurrentPreference.setCurrentPreference( m_currentPreference, theFirstVertebraeIndex, theLastVertebraeIndex,
				nextVertebareIndex, checkNext );
		refreshL6Checkboxes();
	}

	//--- Static Dialog loader
	public static SpineLabelUserPreference showDialog(JFrame theOwner,
			Component theComponent,
			Vector<SpineLabelUserPreference> thePreferenceList, SpineLabelUserPreference theCurrentPreference, String theStudyDescription)
	{
		// Builds and shows the dialog under the Synth look and feel, restores the system look and
		// feel once setVisible returns, and returns null when the user cancelled.
		LookAndFeelManager.setSynthLookAndFeel();
		SpineLabelPreferenceDialog dialog = new SpineLabelPreferenceDialog(theOwner, thePreferenceList, theCurrentPreference,theStudyDescription);
	    dialog.setLocationRelativeTo( theComponent );
	    dialog.setVisible(true);
		LookAndFeelManager.resetSystemLookAndFeel();
		return dialog.getCurrentPreference();
	}
	
	/**
	 * Overload without a study description, so Save As starts with an empty name.
	 */
	public static SpineLabelUserPreference showDialog(JFrame theOwner, Component theComponent,
			Vector<SpineLabelUserPreference> thePreferenceList, SpineLabelUserPreference theCurrentPreference)
	{
		return showDialog(theOwner, theComponent, thePreferenceList, theCurrentPreference, null);
	}
	
	/**
	 * Overload without an active preference, so the default preference is edited.
	 */
	public static SpineLabelUserPreference showDialog(JFrame theOwner, Component theComponent,
			Vector<SpineLabelUserPreference> thePreferenceList,String theStudyDescription)
	{
		return showDialog(theOwner, theComponent, thePreferenceList, null,theStudyDescription);
	}
	/**
	 * Overload with neither an active preference nor a study description.
	 */
	public static SpineLabelUserPreference showDialog(JFrame theOwner, Component theComponent,
			Vector<SpineLabelUserPreference> thePreferenceList)
	{
		return showDialog(theOwner, theComponent, thePreferenceList, null,null);
	}


	/**
	 * Handles OkCancelPanel. Cancel clears the active preference so showDialog returns null. OK
	 * first writes the working list to the manager, then copies the panel settings into the active
	 * preference. Both paths end in dispose, which saves the manager's preferences.
	 */
	public void actionPerformed(ActionEvent theActionEvent) {
		if ( theActionEvent.getSource() == m_okCancelPanel ) {
			if ( theActionEvent.getActionCommand() == "CANCEL") {
				m_currentPreference = null;
				dispose();
			}
			if( theActionEvent.getActionCommand() == "OK" ) {
				saveCurrentPreferences();//preferences created in spine label dialog 
				refreshDataModel();//current preference in spine label dialog
				dispose();
			}
		}
	}

	/**
	 * For each preference in the working list, copies direction, mode, label location and start
	 * onto the manager's preference with the same description, and stores the chosen font size in
	 * the preference store and the presentation font. Fonts are reinitialised once after the loop,
	 * and an empty list leaves the stored font size unchanged.
	 */
	public void saveCurrentPreferences() {
		if(m_currentPreferenceList!=null)
		{
			for( Iterator<SpineLabelUserPreference> it = m_currentPreferenceList.iterator(); it.hasNext(); ){
				SpineLabelUserPreference aNext = it.next();
				
				int aSpineLabelFontSize = getSpineLableFontSize(m_fontSizeComboBox.getSelectedItem());
				PreferenceManager.getInstance().setPreference( "spineLabelFontSize", aSpineLabelFontSize );
				PresentationState.getSpineLabelFont().setFontSize( aSpineLabelFontSize );
				// Entries are matched by description, so the manager must hold a preference under
				// each name in the list.
				SpineLabelUserPreference aSpineLabelPreference = SpineLabelPreferenceManager.getInstance().getSpineLabelPreference(aNext.getDescription());
				aSpineLabelPreference.setDirection(aNext.getDirection());
				aSpineLabelPreference.setMode(aNext.getMode());
				aSpineLabelPreference.setRelativeLocationOfLabel(aNext.getRelativeLocationOfLabel());
				aSpineLabelPreference.setStart(aNext.getStart());
			}
			AMBufferRenderer.initPresentationFonts();
		}
	}

	/**
	 * Overload without a study description for the variant that restores vertebra indices.
	 */
	public static SpineLabelUserPreference showDialog(JFrame frame,Component window, Vector<SpineLabelUserPreference> spineLabelPreferenceList,
			int first, int last, int next, boolean checkNext,SpineLabelUserPreference thePref ,SpineLabelStateListener theListener) {
		return showDialog(frame,window,spineLabelPreferenceList,first, last,next,checkNext,thePref,theListener, null);
	}
	
	/**
	 * Starts from the default preference, then replaces it with thePref plus the vertebra indices,
	 * and attaches theListener so changes in the Current panel, the L6 checkbox and the popup are
	 * reported while the dialog is shown.
	 */
	public static SpineLabelUserPreference showDialog(JFrame frame,Component window, Vector<SpineLabelUserPreference> spineLabelPreferenceList,
			int first, int last, int next, boolean checkNext,SpineLabelUserPreference thePref ,SpineLabelStateListener theListener, String theStudyDescription) {
		LookAndFeelManager.setSynthLookAndFeel();
		SpineLabelPreferenceDialog dialog = new SpineLabelPreferenceDialog(frame, spineLabelPreferenceList, null, theStudyDescription);
		dialog.setCurrentPreference(thePref, first, last, next, checkNext);
		dialog.setSpineLabelStateListener(theListener);
	    dialog.setLocationRelativeTo( window );
	    dialog.setVisible(true);
		LookAndFeelManager.resetSystemLookAndFeel();
		return dialog.getCurrentPreference();		
	}
	/**
	 * Hands the listener both to the dialog (popup and L6 changes) and to the Current panel.
	 */
	public void setSpineLabelStateListener(SpineLabelStateListener theListener) {
		m_listener = theListener;
		m_panelcurrentPreference.setSpineLabelStateListener(theListener);
	}
	
	/**
	 * Stops the dialog's own notifications; the Current panel keeps the listener it was given.
	 */
	public void removeSpineLabelStateListener() {
		m_listener = null;
	}

	/**
	 * Closing the window disposes without clearing the active preference, so showDialog returns it
	 * without refreshDataModel having run.
	 */
	private void thisWindowClosing(WindowEvent evt) {
		dispose();
	}
	/**
	 * Every close path ends here, so the manager's preferences, including any Save As or Delete
	 * done in the dialog, are saved on OK, Cancel and window close alike.
	 */
	public void dispose() {
		SpineLabelPreferenceManager.getInstance().savePreferences();
		super.dispose();
	}

	/**
	 * A "VertebraeBodiesChanged" event from any preference panel re-evaluates the L6 state for the
	 * selected tab.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if (evt.getSource() instanceof SpineLabelBasicPreferencePanel) {
			refreshL6Checkboxes();
		}
	}
	
}
