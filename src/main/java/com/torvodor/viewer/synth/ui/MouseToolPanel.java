/*
 * Builds the mouse-tool settings view: an options panel on the left, and on the right a 2D/3D
 * viewport switch and a search field above two tool tables stacked in a CardLayout. Choosing a
 * viewport runs activateViewport, which shows that table, makes it the target for filtering and
 * mouse moves, reapplies the current filter and passes its assigned items to the options panel.
 * Edits in either table trigger the same refresh through a shared table listener. The search field
 * shows a gray placeholder, and two flags keep the placeholder from ever being used as a filter.
 */
package com.torvodor.viewer.synth.ui;

import com.torvodor.util.StringUtils;
import com.torvodor.viewer.synth.ui.common.DataPanel;
import com.torvodor.viewer.synth.ui.common.RoundedTextField;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.zennerel.pacs.services.PreferenceDto;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public class MouseToolPanel extends DataPanel {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Placeholder shown in gray while the field is empty and unfocused; getFilter treats it as no
	 * filter at all.
	 */
	private String SEARCH_STRING = "Search";
	/**
	 * True only when the user's own edits left non-empty text; getFilter uses it to choose between
	 * the field text and "".
	 */
	private boolean isSearchStringEntered = false;
	/**
	 * Set while the code itself rewrites the field, so the document listener leaves
	 * isSearchStringEntered unchanged during placeholder swaps.
	 */
	private boolean isSystemEventOnSearchField = false;
	
	private MouseOptionsPanel mouseOptionsPanel;	
	/**
	 * Points to whichever table is visible; it stays null until activateViewport first runs at the
	 * end of initUI, hence the null checks.
	 */
	private MouseActionToolsPanel filteredMouseActionToolsPanel; 
	private MouseActionToolsPanel mouseActionTools2DPanel;
	private MouseActionToolsPanel mouseActionTools3DPanel;
	private JTextField searchField;
	private JPanel cardMouseActionToolsPanel;
	private CardLayout viewPortLayout;
	
	public MouseToolPanel(HashMap<String, PreferenceDto> templateSettings, HashMap<String, PreferenceDto> modifiedSettings){
		initUI(templateSettings, modifiedSettings);
	}

	private void initUI(HashMap<String, PreferenceDto> templateSettings, HashMap<String, PreferenceDto> modifiedSettings){		
		GridBagLayout layout = new GridBagLayout();
		// Two columns: column 0 has no weight and keeps the options panel narrow, while column 1
		// takes the extra width.
		layout.rowWeights = new double[] {1.0};
		layout.rowHeights = new int[] {88};
		layout.columnWeights = new double[] {0.0, 0.1};
		layout.columnWidths = new int[] {142, 164};
		setLayout(layout);
		
		JRadioButton twoD = new JRadioButton("2D");
		twoD.setActionCommand(twoD.getText());
		JRadioButton threeD = new JRadioButton("3D");
		threeD.setActionCommand(threeD.getText());
		twoD.setSelected(true);
		twoD.addActionListener(radioButtonListener);
		threeD.addActionListener(radioButtonListener);
	
		final ButtonGroup radioButtonGroup = new ButtonGroup();
		radioButtonGroup.add(twoD);
		radioButtonGroup.add(threeD);

		mouseOptionsPanel = new MouseOptionsPanel();

		// Shared by both tables; the viewport comes from the selected radio's action command,
		// which is set from its text ("2D" or "3D").
		TableModelListener tableChangeListener = new TableModelListener(){
			public void tableChanged(TableModelEvent e) {
				updateMouseToolPanel(radioButtonGroup.getSelection().getActionCommand());
			}
		};
		
		// The card names "2D" and "3D" match the radio button texts, so the button text can be
		// passed straight to activateViewport.
		viewPortLayout = new CardLayout();
		cardMouseActionToolsPanel = new JPanel(viewPortLayout);

		mouseActionTools2DPanel = new MouseActionToolsPanel(this, templateSettings, modifiedSettings, tableChangeListener, "2D");
		mouseActionTools2DPanel.setName("jPanel_MouseAction2DTool");
		mouseActionTools3DPanel = new MouseActionToolsPanel(this, templateSettings, modifiedSettings, tableChangeListener, "3D");
		cardMouseActionToolsPanel.add(mouseActionTools2DPanel, "2D");
		cardMouseActionToolsPanel.add(mouseActionTools3DPanel, "3D");
		
		JPanel toolContainer = new JPanel(new BorderLayout());
		toolContainer.add(cardMouseActionToolsPanel, BorderLayout.CENTER);
		
		JPanel filterPanel = WidgetFactory.getInstance().getJPanel();
		filterPanel.setLayout(new BorderLayout());
		filterPanel.setBorder( new EmptyBorder(5, 10, 5, 5));
		
		JPanel viewPortPanel = WidgetFactory.getInstance().getJPanel();
		viewPortPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		viewPortPanel.add(WidgetFactory.getInstance().getJLabel("Viewport: "));
		viewPortPanel.add(twoD);
		viewPortPanel.add(threeD);
		filterPanel.add(viewPortPanel, BorderLayout.NORTH);
		
		searchField = new RoundedTextField(SEARCH_STRING);
		searchField.setForeground(Color.GRAY);
		searchField.setPreferredSize(new Dimension(250,25));
		searchField.setMinimumSize(new Dimension(250,25));
		searchField.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void removeUpdate(DocumentEvent e) {
				// Recomputed on each user edit: typing "ab" and then deleting both characters
				// leaves empty text, so the flag turns false and getFilter returns "".
				if (!isSystemEventOnSearchField) {
					isSearchStringEntered = !StringUtils.isNullOrEmpty(searchField.getText());
				}
			}
			
			@Override
			public void insertUpdate(DocumentEvent e) {
				if (!isSystemEventOnSearchField) {
					isSearchStringEntered = !StringUtils.isNullOrEmpty(searchField.getText());
				}	
			}
			@Override
			public void changedUpdate(DocumentEvent e) {}
		});
					
		searchField.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				// Filtering reruns on every key release and goes through getFilter, so the
				// placeholder text is never sent as a filter.
				filterData(getFilter());
			};
		});

		searchField.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
				isSystemEventOnSearchField = true;
				// With the placeholder showing, getFilter gives "" and the field clears; with real
				// text, the same text is set back; the flag hides the remove and insert events
				// this setText causes.
				searchField.setText(getFilter());
				searchField.setForeground(new Color(56,56,56));
				isSystemEventOnSearchField = false;
			}
			
			public void focusLost(FocusEvent e) {
				// Restores the placeholder only when no real filter was entered; typed text stays
				// in the field.
				if(StringUtils.isNullOrEmpty(getFilter())) {
					isSystemEventOnSearchField = true;
					searchField.setText(SEARCH_STRING);
					searchField.setForeground(Color.GRAY);
					isSystemEventOnSearchField = false;
				}	
			}
		});
		
		filterPanel.add(searchField, BorderLayout.SOUTH);
		toolContainer.add(filterPanel, BorderLayout.NORTH);
		
		int gridX = 0;
		int gridY = 0;
		int gridWidth = 1;
		int gridHeight = 1;
		double weightX = 0.0;
		double weightY = 0.0;
		int anchor = GridBagConstraints.NORTHWEST;
		int fill = GridBagConstraints.VERTICAL;
		Insets insets = new Insets(10, 10, 5, 10);
		int iPadX = 0;
		int iPadY = 0;

		add(mouseOptionsPanel, new GridBagConstraints(gridX, gridY, gridWidth, gridHeight, weightX, weightY, anchor, fill, insets, iPadX, iPadY));
		
		gridX = 1;
		gridY = 0;
		gridWidth = 1;
		gridHeight = 1;
		weightX = 1.0;
		weightY = 0.0;
		anchor = GridBagConstraints.NORTHWEST;
		fill = GridBagConstraints.BOTH;
		insets = new Insets(10, 10, 5, 10);
		iPadX = 0;
		iPadY = 0;

		add(toolContainer, new GridBagConstraints(gridX, gridY, gridWidth, gridHeight, weightX, weightY, anchor, fill, insets, iPadX, iPadY));

		// setSelected on the 2D button fires no action event, so the initial card, filter target
		// and options panel are synced here; this must follow adding both cards.
		activateViewport("2D");
	}
	
	public Map<String, MouseActionToolsPanel.ActionToolTableData> get2DViewportAssignedItems() {
		return mouseActionTools2DPanel.getAssignedItems();
	}
	
	public Map<String, MouseActionToolsPanel.ActionToolTableData> get3DViewportAssignedItems() {
		return mouseActionTools3DPanel.getAssignedItems();
	}
	
	public String getFilter(){
		return isSearchStringEntered ? searchField.getText() : "";
	}
	
	private void filterData(String text){
		filteredMouseActionToolsPanel.filterData(text);		
	}
	
	/**
	 * Any value other than "2D" (ignoring case) selects the 3D card; the filter is reapplied
	 * because each table is filtered separately.
	 */
	private void activateViewport(String selectedItem){
        viewPortLayout.show(cardMouseActionToolsPanel, selectedItem);		
        
        if ("2D".equalsIgnoreCase(selectedItem))
        	filteredMouseActionToolsPanel = mouseActionTools2DPanel;
        else
        	filteredMouseActionToolsPanel = mouseActionTools3DPanel;
        
    	filterData(getFilter());
    	updateMouseToolPanel(selectedItem);
	}
	
	private void updateMouseToolPanel(String viewport){
		// Guards against table events that arrive before the first activateViewport call has set
		// the target panel.
		if(filteredMouseActionToolsPanel != null){
			Map<String, MouseActionToolsPanel.ActionToolTableData> assignedItems = filteredMouseActionToolsPanel.getAssignedItems();
			mouseOptionsPanel.updateAssignedDefinitions(assignedItems, viewport);
		}	
	}
	
	/**
	 * Instance field initializers run before the constructor body, so this listener already exists
	 * when initUI registers it.
	 */
	private ActionListener radioButtonListener = new ActionListener(){
		public void actionPerformed(ActionEvent actionEvent) {
			AbstractButton aButton = (AbstractButton) actionEvent.getSource();
			activateViewport(aButton.getText());
		}
	};
	
	protected void mouseMoved(MouseEvent event){
	    if(filteredMouseActionToolsPanel != null)
	    	filteredMouseActionToolsPanel.activateTableEditor(event);
	}
	
	protected void resetPanel(){
		// Clearing non-empty text fires removeUpdate with empty text, which resets
		// isSearchStringEntered; both tables are reset whichever one is visible.
		searchField.setText("");
		mouseActionTools2DPanel.resetTableData();
		mouseActionTools3DPanel.resetTableData();
	}
}
