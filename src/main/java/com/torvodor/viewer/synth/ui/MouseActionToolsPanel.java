/*
 * Builds a Swing panel where the user binds mouse keys to viewer actions and mouse-mode tools for
 * one viewport, shown as two collapsible tables under "Show All" and "Show Assigned" tabs.
 * setTableData reads the stored bindings (modified settings, then template settings, or the
 * PreferenceManager), turns commands into name-sorted rows and loads them into one table model per
 * list. Both models share one map from mouse key to row, so giving a key to a row in either table
 * takes it away from whichever row held it before. Outside code drives filtering, editor
 * activation, reset and reading back the assigned keys.
 */
package com.torvodor.viewer.synth.ui;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.MouseActionItem;
import com.torvodor.preferences.model.MouseActionItem.MouseKey;
import com.torvodor.preferences.model.MouseActionItem.MouseType;
import com.torvodor.preferences.model.MouseActionPreference;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.MouseModeDefinition;
import com.torvodor.viewer.app.keyboardshortcuts.KeyboardShortcutManager;
import com.torvodor.viewer.app.keyboardshortcuts.KeyboardShortcutManager.PrefixCommandCodePair;
import com.torvodor.viewer.command.ViewerCommand;
import com.torvodor.viewer.synth.documentviewer.ReportInformationContainer;
import com.torvodor.viewer.synth.images.ImageLoader;
import com.torvodor.viewer.synth.ui.common.DataPanel;
import com.torvodor.viewer.synth.ui.widget.ArrowIcon;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.zennerel.pacs.services.PreferenceDto;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;

import org.apache.log4j.Logger;

public class MouseActionToolsPanel extends DataPanel{

	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(MouseActionToolsPanel.class);
	
	private JPanel componentsPanel;
	private JLabel actionsLabel;
	private JLabel toolsLabel;
	private JScrollPane listScroller;
	/**
	 * Whether the Actions table is expanded or collapsed; the Actions label's click handler flips
	 * it together with the arrow icon and the table's visibility.
	 */
	private TableViewState actionsTableViewState;
	private TableViewState toolsTableViewState;
	/**
	 * Marker stored as a row's mouse key when no key is bound; it is also index 0 of both key
	 * arrays, so the combo editor starts on it.
	 */
	private static final String NOT_ASSIGNED_KEY="None";
	private ActionToolTableModel actionsTableDataModel;
	private ActionToolTableModel toolsTableDataModel;
	private ActionToolTable actionsTable;
	private ActionToolTable toolsTable;
	//close table icon image and arrow icon images
	private static final ImageIcon closeIcon = ImageLoader.getImageIcon("close.png");
	private static final ArrowIcon downArrowIcon=new ArrowIcon(ArrowIcon.Orientation.DOWN,10);
	private static final ArrowIcon upArrowIcon=new ArrowIcon(ArrowIcon.Orientation.UP,10);

	/**
	 * Shared by both table models and keyed by mouse key text such as "Left", so one key can
	 * belong to only one row across Actions and Tools; synchronized because any caller may reach
	 * it through getAssignedItems.
	 */
	private final Map<String, ActionToolTableData> assignedItems= Collections.synchronizedMap(new HashMap<>());
	
	/**
	 * Preference maps keyed by names such as "mouseAction.2D"; an entry in modifiedSettings takes
	 * precedence over the same key in templateSettings.
	 */
	private HashMap<String, PreferenceDto>templateSettings=null;
	private HashMap<String, PreferenceDto>modifiedSettings=null;
	private String viewPort=null;
	private JTabbedPane tabbedPane;
	/**
	 * Tools can also take "Right", while ACTION_MOUSE_KEYS leaves it out, so the Actions combo
	 * never offers the right button.
	 */
	private static final String[] TOOL_MOUSE_KEYS=new String[] { "None", "Left", "Center","Right", "Wheel", "Front", "Rear" };
	private static final String[] ACTION_MOUSE_KEYS=new String[] { "None", "Left", "Center","Wheel", "Front", "Rear" };
	private MouseToolPanel mouseToolPanel;
	//Mouse actions that are hidden from the UI and cannot be configured
	private static final List<String>  introducedNonConfigurableMouseActionsList=new ArrayList<String>(Arrays.asList(
			"ASERIES_SET_MOUSE_MODE_THREEDCURSOR","IMAGE_PAN_ZOOM_COMBO",
			"ASERIES_SET_MOUSE_MODE_LINEMEASUREMENT","ASERIES_SET_MOUSE_MODE_TEXT",
			"ASERIES_SET_MOUSE_MODE_PROBE","ASERIES_SET_MOUSE_MODE_POINTERTEXT",
			"ASERIES_SET_MOUSE_MODE_ANGLEMEASUREMENT","ASERIES_SET_MOUSE_MODE_COBBANGLE",
			"ASERIES_SET_MOUSE_MODE_ROI","ASERIES_SET_MOUSE_MODE_MAGNIFY",
			"ASERIES_SET_MOUSE_MODE_DUAL_LINK_MAGNIFY","ASERIES_SET_MOUSE_MODE_BINOCULAR",
			"ASERIES_SET_MOUSE_MODE_HOTLIGHT","IMAGE_VERTICAL_PLUMB_LINE_TOOL",
			"IMAGE_HORIZONTAL_PLUMB_LINE_TOOL","IMAGE_CIRCLE_MEASUREMENT","IMAGE_CIRCLE_TOOL",
			"IMAGE_HOTLIGHT_TOOL","IMAGE_DUAL_LINK_MAGNIFY_GLASS_TOGGLE"));
	
	/**
	 * The models are built before initUI because the tables are made from them, and the data is
	 * loaded last so the first fireTableDataChanged reaches tables that already exist.
	 */
	public MouseActionToolsPanel(MouseToolPanel mouseToolPanel, HashMap<String, PreferenceDto>templateSettings, 
								HashMap<String, PreferenceDto>modifiedSettings, TableModelListener tableChangeListener, String viewPort){

		this.mouseToolPanel=mouseToolPanel;
		this.templateSettings=templateSettings;
		this.modifiedSettings=modifiedSettings;
		this.viewPort=viewPort;
		actionsTableDataModel = new ActionToolTableModel(assignedItems, ACTION_MOUSE_KEYS);
		toolsTableDataModel = new ActionToolTableModel(assignedItems, TOOL_MOUSE_KEYS);
		// The outside listener hears every model event, including the reloads from setData and
		// filtering, not only user edits.
		toolsTableDataModel.addTableModelListener(tableChangeListener);
		actionsTableDataModel.addTableModelListener(tableChangeListener);
		
		initUI();
		setTableData(viewPort);
	}
	
	/**
	 * Finds the key-to-command bindings for the viewport, e.g. viewPort "2D" reads key
	 * "mouseAction.2D". modifiedSettings is only consulted when templateSettings is non-null, and
	 * if neither map holds the key, the bindings of a freshly built MouseActionPreference are
	 * returned.
	 */
	private Map<MouseKey, MouseActionItem> getMouseActionsMap(String viewPort){
		MouseActionPreference mouseActionPref=new MouseActionPreference();
		String key="mouseAction."+viewPort;
		if(this.templateSettings!=null){
			if(this.modifiedSettings!=null && this.modifiedSettings.containsKey(key)){
				Map<MouseKey, MouseActionItem> formattedValue = mouseActionPref.fromString(modifiedSettings.get(key).getValue());
				mouseActionPref.setMouseActionsMap(formattedValue);

			}else if(this.templateSettings.containsKey(key)){
				Map<MouseKey, MouseActionItem> formattedValue = mouseActionPref.fromString(templateSettings.get(key).getValue());
				mouseActionPref.setMouseActionsMap(formattedValue);

			}
		}else{
			PreferenceManager preferenceManager = PreferenceManager.getInstance();
			mouseActionPref = preferenceManager.getMouseActionPreference(viewPort);

		}
		return mouseActionPref.getMouseActionsMap();
	}
	
	/**
	 * Rebuilds both lists from the viewport's bindings. Each action or tool becomes one row
	 * carrying its bound key, or "None" when no binding names its command code. setData ignores an
	 * empty list, so a viewport with no tools keeps its previous rows.
	 */
	protected void setTableData(String viewPort) {
		Map<MouseKey, MouseActionItem> mouseItems = getMouseActionsMap(viewPort);

		List<PrefixCommandCodePair> allActionList=new ArrayList<>();
		// Only 2D drops the hidden commands and page-up; for any other viewport every 3D action is
		// listed.
		if("2D".equals(viewPort)){
			List<PrefixCommandCodePair> twoDActionsDisplayList = KeyboardShortcutManager.getInstance().get2DActionsDisplayList();
			for (PrefixCommandCodePair prefixCommandCodePair : twoDActionsDisplayList) {
				if(!introducedNonConfigurableMouseActionsList.contains(prefixCommandCodePair.getCommandCode())
					&& !prefixCommandCodePair.getCommandCode().equalsIgnoreCase("ASERIES_PAGE_UP")){
					allActionList.add(prefixCommandCodePair);
				}
			}
		}else {
			allActionList.addAll(KeyboardShortcutManager.getInstance().get3DActionsDisplayList());
		}

		String commandName = null;
		List<ActionOrToolItem> listActionItems = new ArrayList<>();
		List<ActionOrToolItem> listToolItems = new ArrayList<>();
		
		//creating Action list
		for (PrefixCommandCodePair pair : allActionList) {
			// The row shows the command's display name but stores its command code, and the code
			// is what later matches a binding's name.
			commandName = ViewerCommand.getViewerCommand(pair.getCommandCode()).getCommandName();
			MouseActionItem mouseActionItem = getMouseActionItem(mouseItems, pair.getCommandCode());
			if (mouseActionItem != null) {
				listActionItems.add(new ActionOrToolItem(pair.getCommandCode(), commandName, mouseActionItem.getKey().getValue(),MouseType.Action.getValue()));
			} else {
				listActionItems.add(new ActionOrToolItem(pair.getCommandCode(), commandName, null,MouseType.Action.getValue()));
			}
		}
		//creating Tool list
		Set<String> mouseModeTools = PreferenceManager.getInstance().getMouseModeTools(viewPort);
		String mouseCommandCode=null;
		String mouseCommandName=null;
		for (String mouseModeTool : mouseModeTools) {
			// A tool is matched to a binding by its mode's left-button command, so the stored code
			// is that command, not the mode name.
			mouseCommandCode=MouseModeDefinition.getMouseModeDefinition(mouseModeTool).getLeftCommand();
			// replaceFirst takes a regex, but "mouseMode" has no special characters, so e.g.
			// "mouseModeZoom" becomes "Zoom".
			mouseCommandName=mouseModeTool.replaceFirst("mouseMode", "");//UI label without the "mouseMode" prefix
			MouseActionItem mouseActionItem = getMouseActionItem(mouseItems, mouseCommandCode);
			if (mouseActionItem != null) {
				listToolItems.add(new ActionOrToolItem(mouseCommandCode, mouseCommandName, mouseActionItem.getKey().getValue(), MouseType.Tool.getValue()));
			} else {
				listToolItems.add(new ActionOrToolItem(mouseCommandCode, mouseCommandName, null,MouseType.Tool.getValue()));
			}			
		}
		
		// Both lists are sorted by display name before loading, so rows keep alphabetical order in
		// every filtered view.
		Collections.sort(listToolItems,new ActionOrToolItemComparator());
		Collections.sort(listActionItems,new ActionOrToolItemComparator());
		
		toolsTableDataModel.setData(listToolItems);
		actionsTableDataModel.setData(listActionItems);
	}

	/**
	 * Orders rows by display name with null names first. compareTo is case-sensitive, so "Zoom"
	 * sorts before "pan".
	 */
	class ActionOrToolItemComparator implements Comparator<ActionOrToolItem> {
		
		@Override
		public int compare(ActionOrToolItem command1, ActionOrToolItem command2) {
			String displayPrefix1=command1.mouseCommandName;
			String displayPrefix2 = command2.mouseCommandName;
			if(displayPrefix1==null && displayPrefix2==null)
				return 0;
			else if(displayPrefix1!=null && displayPrefix2==null)
				return 1;
			else if(displayPrefix1!=null && displayPrefix2!=null)
				return displayPrefix1.compareTo(displayPrefix2);
			else
				return -1;
		}
	}
	
	/**
	 * Linear search for the binding whose name equals the command code; if several keys hold the
	 * same command, whichever the map iterates first wins, and null is returned when none match.
	 */
	private MouseActionItem getMouseActionItem(Map<MouseKey, MouseActionItem> mouseItems, String commandCode) {
		for (MouseKey item : mouseItems.keySet()) {
			MouseActionItem actionItem = mouseItems.get(item);
			if (actionItem != null) {
				if (actionItem.getName().equals(commandCode)) {
					return actionItem;
				}
			}
		}
		return null;
	}
	
	/**
	 * Lays out the two labelled tables in a fixed 600x450 scroll pane inside a tab pane, then
	 * wires the tab switch and the two collapse toggles.
	 */
	private void initUI() {
		GridBagLayout layout = new GridBagLayout();
		// Row 0 keeps its 10-pixel height while row 1, where the tab pane sits, takes the extra
		// vertical space.
		layout.rowWeights = new double[] { 0.0, 1.1 };
		layout.rowHeights = new int[] { 10, 80 };
		layout.columnWeights = new double[] { 1.0 };
		layout.columnWidths = new int[] { 0 };
		setLayout(layout);
		
		componentsPanel = WidgetFactory.getInstance().getJPanel();
		componentsPanel.setLayout(new GridBagLayout());

		actionsLabel = getIconJLabel("Actions", upArrowIcon);
		actionsLabel.setHorizontalAlignment(JLabel.LEFT);
		actionsLabel.setFont(new Font(null,Font.BOLD,14));
		actionsTableViewState=TableViewState.OPEN;

		componentsPanel.add(actionsLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 5, 0), 0, 0));

		actionsTable = new ActionToolTable(actionsTableDataModel);
		componentsPanel.add(actionsTable,new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 15, 0, 0), 0, 0));
		
		toolsLabel = getIconJLabel("Tools", upArrowIcon);			
		toolsLabel.setFont(new Font(null,Font.BOLD,14));
		toolsLabel.setHorizontalAlignment(JLabel.LEFT);
		toolsTableViewState=TableViewState.OPEN;
		componentsPanel.add(toolsLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(15, 10, 5, 0), 0, 0));

		toolsTable = new ActionToolTable(toolsTableDataModel);
		toolsTable.setName("jData_ToolsTable");
		componentsPanel.add(toolsTable, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 15, 0, 0), 0, 0));

		componentsPanel.setAlignmentX(7.0F);
		componentsPanel.setAlignmentY(JPanel.BOTTOM_ALIGNMENT);
		
		JPanel westPanel=WidgetFactory.getInstance().getJPanel();
		westPanel.setLayout(new BorderLayout());
		westPanel.add(componentsPanel,BorderLayout.WEST);

		JPanel northPanel=WidgetFactory.getInstance().getJPanel();
		northPanel.setLayout(new BorderLayout());
		northPanel.add(westPanel,BorderLayout.NORTH);

		listScroller = new ReportInformationContainer.TilesScrollPane(northPanel, false);
		listScroller.setBackground(toolsTable.getBackground());
		listScroller.setMinimumSize(new Dimension(600, 450));
		listScroller.setPreferredSize(new Dimension(600, 450));
		listScroller.setMaximumSize(new Dimension(600, 450));
		listScroller.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.GRAY));

		// The second tab is only a switch: its change listener refilters the same two models.
		tabbedPane=new JTabbedPane();
		tabbedPane.setName("GreyWhiteTabbedPane");
		tabbedPane.addTab("Show All", listScroller);
		tabbedPane.addTab("Show Assigned", tabbedPane.getTabComponentAt(0));

		int gridX = 0;
		int gridY = 1;
		int gridWidth = 1;
		int gridHeight = 2;
		double weightX = 1.1;
		double weightY = 1.1;
		int anchor = GridBagConstraints.NORTHWEST;
		int fill = GridBagConstraints.BOTH;
		Insets insets = new Insets(7, 0, 7, 0);
		int iPadX = 0;
		int iPadY = 0;

		add(tabbedPane, new GridBagConstraints(gridX, gridY, gridWidth, gridHeight, weightX, weightY, anchor, fill, insets, iPadX, iPadY));
				
		tabbedPane.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				// Index 1 is "Show Assigned"; switching tabs reapplies the current filter text
				// together with the assigned-only flag.
				boolean showOnlyAssigned = (tabbedPane.getSelectedIndex() == 1);
				actionsTableDataModel.showAssignedList(showOnlyAssigned);
				toolsTableDataModel.showAssignedList(showOnlyAssigned);				
			}

		});
		
		// Clicking a label hides or shows only its table; the label and icon stay visible, so the
		// user can open it again.
		toolsLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (TableViewState.OPEN.equals(toolsTableViewState)) {
                    toolsTableViewState = TableViewState.CLOSE;
                    toolsLabel.setIcon(downArrowIcon);
                    toolsTable.setVisible(false);
                } else {
                	toolsTableViewState = TableViewState.OPEN;
                    toolsLabel.setIcon(upArrowIcon);
                    toolsTable.setVisible(true);
                }
            }
        });
		
		actionsLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (TableViewState.OPEN.equals(actionsTableViewState)) {
                	actionsTableViewState = TableViewState.CLOSE;
                	actionsLabel.setIcon(downArrowIcon);
                	actionsTable.setVisible(false);
                } else {
                	actionsTableViewState = TableViewState.OPEN;
                	actionsLabel.setIcon(upArrowIcon);
                	actionsTable.setVisible(true);
                }
            }
        });
	}
	
	/**
	 * Label with its text left of the icon and a hand cursor, to show it can be clicked.
	 */
	private static JLabel getIconJLabel(String text,Icon icon) {
		JLabel label = new JLabel(text, icon, SwingConstants.CENTER);
		label.setVerticalTextPosition(SwingConstants.CENTER);
		label.setHorizontalTextPosition(SwingConstants.LEFT);
		label.setHorizontalAlignment(JLabel.LEFT);
		label.setCursor(new Cursor(Cursor.HAND_CURSOR));	
		return label;
	}
	/**
	 * Row data built in setTableData before it enters a model; a null or empty key is normalised
	 * to "None" so later checks only compare against that marker.
	 */
	private static class ActionOrToolItem {

		private String mouseCommandCode;
		private String mouseCommandName;
		private String mouseKey;
		private String mouseType;
		public ActionOrToolItem(String mouseCommandCode, String mouseCommandName,String mouseKey,String mouseType) {
			this.mouseCommandCode = mouseCommandCode;
			this.mouseCommandName = mouseCommandName;
			this.mouseType = mouseType;
			if (!StringUtils.isNullOrEmpty(mouseKey)) {
				this.mouseKey = mouseKey;
			} else {
				this.mouseKey = NOT_ASSIGNED_KEY;
			}
		}

		private boolean isAssigned(){
			return !StringUtils.isNullOrEmpty(mouseKey) && !mouseKey.equals(NOT_ASSIGNED_KEY);
		}
	}
	
	/**
	 * Table model for one list. originalData keeps every row and tableData the rows that pass the
	 * current filter and tab, and both hold the same row objects, so key changes made through a
	 * filtered view also show in the full list.
	 */
	private class ActionToolTableModel extends AbstractTableModel {

		private static final long serialVersionUID = 1L;
		/**
		 * Column 0 is the name, column 1 the editable mouse key and column 2 the clear icon.
		 */
		private final List<String> columnHeaderList = Arrays.asList("ActionToolName", "MouseKey", "Clear");
		private List<ActionToolTableData> tableData = new ArrayList<>();
		private List<ActionToolTableData> originalData = new ArrayList<>();
		private Map<String, ActionToolTableData> assignedItems;
		private boolean isShowingAssignedOnly = false;
		private String[] possibleMouseKeys;

		public ActionToolTableModel(Map<String, ActionToolTableData> assignedItems, String[] possibleMouseKeys) {
			this.assignedItems = assignedItems;
			this.possibleMouseKeys = possibleMouseKeys;
		}

		/**
		 * Filters with the filter text taken from MouseToolPanel, so the tab switch does not lose
		 * what the user typed.
		 */
		private void showAssignedList(boolean showOnlyAssigned) {
			isShowingAssignedOnly = showOnlyAssigned;
			String filterText = mouseToolPanel.getFilter();
			String filterTextLc = filterText.toLowerCase();
			final List<ActionToolTableData> filteredData = originalData.stream().filter(data -> data.match(filterTextLc, isShowingAssignedOnly))
					.collect(Collectors.toList());
			tableData.clear();
			tableData.addAll(filteredData);
			fireTableDataChanged();

		}

		/**
		 * Only column 1 takes String values. For example, if row A holds "Left" and the user picks
		 * "Left" for row B, which holds "Right", then A is reset to "None", B's "Right" entry is
		 * removed and B is stored under "Left".
		 */
		@Override
		public void setValueAt(Object value, int rowIndex, int columnIndex) {
			ActionToolTableData actionToolTableData = tableData.get(rowIndex);
			if (columnIndex == 1 && value instanceof String && actionToolTableData != null) {
				// Taking the new key away from its previous holder first keeps the one-row-per-key
				// rule, even when that holder is in the other table.
				removeAssignmentForKey((String) value);
				removeAssignmentForKey(actionToolTableData.getMouseKey());
				actionToolTableData.setMouseKey((String) value);
				assignedItems.put(actionToolTableData.getMouseKey(), actionToolTableData);				
				// Both models are refreshed because the row that lost its key may sit in the other
				// table.
				toolsTableDataModel.fireTableDataChanged();
				actionsTableDataModel.fireTableDataChanged();
			}

		}
		
		/**
		 * Removes the key's entry from the shared map and marks the row that held it "None"; an
		 * unknown key changes nothing.
		 */
		private void removeAssignmentForKey(String mouseKey) {
			ActionToolTableData existingAssignedCommand = assignedItems.remove(mouseKey);
			if(existingAssignedCommand!=null) {
				existingAssignedCommand.setMouseKey(NOT_ASSIGNED_KEY);
			}
		}

		/**
		 * Rebuilds the visible rows from originalData using a lower-cased, case-insensitive
		 * substring match on the name, keeping the current assigned-only setting.
		 */
		private void filterData(String filterText) {

			String filterTextLc = filterText.toLowerCase();
			final List<ActionToolTableData> filteredData = originalData.stream().filter(data -> data.match(filterTextLc, isShowingAssignedOnly))
					.collect(Collectors.toList());
			tableData.clear();
			tableData.addAll(filteredData);
			fireTableDataChanged();
		}

		/**
		 * Replaces both the full and visible row lists and registers already-bound rows in the
		 * shared map. It does not clear that map, which is why resetTableData clears it first.
		 */
		private void setData(List<ActionOrToolItem> listData) {
			if (listData != null && listData.size() > 0) {
				tableData.clear();
				originalData.clear();
				for (ActionOrToolItem value : listData) {
					add(value);
				}
				// originalData is copied from tableData after loading, so both lists refer to the
				// same row objects.
				originalData.addAll(tableData);

				fireTableDataChanged();
				fireTableRowsUpdated(0, getRowCount());
			}
		}
	
		private void add(ActionOrToolItem actionOrToolItem) {
			ActionToolTableData value = new ActionToolTableData(actionOrToolItem.mouseCommandName, actionOrToolItem.mouseKey,actionOrToolItem.mouseCommandCode, actionOrToolItem.mouseType);
			if(actionOrToolItem.isAssigned()) {
				assignedItems.put(actionOrToolItem.mouseKey, value);				
			}
			tableData.add(value);					
		}
		
		@Override
		public int getColumnCount() {

			return columnHeaderList.size();
		}

		/**
		 * Column 1 shows an empty cell for unbound rows instead of "None", and column 2 gives the
		 * Boolean the renderer turns into the close icon.
		 */
		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			ActionToolTableData actionToolTableData = tableData.get(rowIndex);

			Object cellValue=null;
			switch(columnIndex) {
			case 0: cellValue = actionToolTableData.getName();
			break;
			case 1: cellValue = actionToolTableData.isKeyAssigned() ?  actionToolTableData.getMouseKey() : "";
			break;
			case 2: cellValue = actionToolTableData.isKeyAssigned();
			break;
			}
			return cellValue;
		}
		
		private String[] getPossibleMouseKeys() {
			return possibleMouseKeys;
		}

		@Override
		public String getColumnName(int column) {
			return columnHeaderList.get(column);
		}

		@Override
		public int getRowCount() {
			return tableData.size();
		}
		
		/**
		 * Only the key column opens an editor; clearing through column 2 is handled by the table's
		 * mouse-press listener.
		 */
		@Override
		public boolean isCellEditable(int row, int col) {
			return col ==1;
		}
		
		/**
		 * Clears a row's key through the shared map, so it only takes effect when the map still
		 * points to this row for its key; only this row is repainted.
		 */
		private void removeAssignment(int rowAtPoint) {
			ActionToolTableData actionToolTableData = tableData.get(rowAtPoint);
			if(actionToolTableData!=null) {
				removeAssignmentForKey(actionToolTableData.getMouseKey());
				fireTableRowsUpdated(rowAtPoint, rowAtPoint);
			}			
		}
	}

	/**
	 * One table row, kept both in its model's lists and, while it has a key, in the shared map
	 * under that key.
	 */
	protected static class ActionToolTableData{

		private String name;
		private String mouseKey;
		private String commandCode;
		private String mouseType;
		
		public String getMouseType() {
			return mouseType;
		}
		public void setMouseType(String mouseType) {
			this.mouseType = mouseType;
		}
		public String getCommandCode() {
			return commandCode;
		}
		public void setCommandCode(String commandCode) {
			this.commandCode = commandCode;
		}
		ActionToolTableData(String name, String mouseKey,String commandCode,String mouseType) {
			this.name=name;
			this.mouseKey=mouseKey;		
			this.commandCode=commandCode;
			this.mouseType=mouseType;
		}
		
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
	
		public String getMouseKey() {
			return mouseKey;
		}
		public void setMouseKey(String mouseKey) {
			this.mouseKey = mouseKey;
		}
		
		/**
		 * A row counts as bound when its key is neither null, empty nor "None".
		 */
		public Boolean isKeyAssigned() {
			return !StringUtils.isNullOrEmpty(mouseKey) && !NOT_ASSIGNED_KEY.equals(mouseKey);
		}
		
		/**
		 * Expects text already lower-cased by the caller; empty or null text matches every row,
		 * and in assigned-only mode unbound rows never match.
		 */
		private boolean match(String text, boolean showOnlyAssigned) {
			if(showOnlyAssigned) {
				if(isKeyAssigned()) {
					return ((StringUtils.isNullOrEmpty(text) ? true :  name.toLowerCase().contains(text)));
				}
				return false;
			}else {
				return ((StringUtils.isNullOrEmpty(text) ? true : name.toLowerCase().contains(text)));
			}
		}
	}
	
	/**
	 * JTable for one list, with a combo-box editor on the key column offering the model's allowed
	 * keys and a press listener on the clear column.
	 */
	private static class ActionToolTable extends JTable{
		private static final long serialVersionUID = 1L;
		private JComboBox<String> buttonEditor;
		private ActionToolTableModel tableModel;
		public ActionToolTable(ActionToolTableModel model) {
			super(model);
			tableModel=model;
			// Auto-resize is off so the column widths of 290, 60 and 10 pixels set below stay as
			// given.
			setAutoResizeMode(AUTO_RESIZE_OFF);
			setShowGrid(false);
			setEnabled(true);
			setBorder(new EmptyBorder(0, 0, 0, 0));
			setBackground(getBackground());
			getColumnModel().getColumn(0).setPreferredWidth(290);
			getColumnModel().getColumn(1).setPreferredWidth(60);
			getColumnModel().getColumn(2).setPreferredWidth(10);
			getColumnModel().getColumn(0).setCellRenderer(new CellRenderer());
			getColumnModel().getColumn(1).setCellRenderer(new CellRenderer());
			getColumnModel().getColumn(2).setCellRenderer(new CellRenderer());
			buttonEditor = new JComboBox<String>(tableModel.getPossibleMouseKeys());
			getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(buttonEditor));
			addMouseListener(new MouseAdapter() {
				
				@Override
				public void mousePressed(MouseEvent event) {
					int columnAtPoint = columnAtPoint(event.getPoint());
					// A press in column 2 clears that row's key straight away, without opening an
					// editor.
					if (2 == columnAtPoint) {
						int rowAtPoint = rowAtPoint(event.getPoint());
						tableModel.removeAssignment(rowAtPoint);						
					}
				}
			});
		}
		/**
		 * Cancels any running edit, resets the combo to "None", then starts editing the key cell
		 * of the row under the point when the click is on the name or key column.
		 */
		protected void activateEditor(Point point) {
			cancelEdit();
			buttonEditor.setSelectedIndex(0);
			int columnAtPoint = columnAtPoint(point);
			if (1 == columnAtPoint||0==columnAtPoint) {
				int rowAtPoint = rowAtPoint(point);
				buttonEditor.setSelectedItem(getValueAt(rowAtPoint, 2));
				if(rowAtPoint>-1) {
					editCellAt(rowAtPoint, 1);
				}				
			}
		}
		private void cancelEdit() {
			TableCellEditor cellEditor = getCellEditor();
			if (cellEditor != null) {
				cellEditor.cancelCellEditing();
			}
		}
		/**
		 * Compares a screen point with the table's screen bounds; getLocationOnScreen throws if
		 * the table is not showing, which is why the caller catches exceptions.
		 */
		private boolean isPointInside(Point location) {
			return new Rectangle(getLocationOnScreen(), getSize()).contains(location);
		}
	}
	
	/**
	 * Paints column 2 with no text and a close icon only on bound rows; other columns are drawn as
	 * usual.
	 */
	private static class CellRenderer extends DefaultTableCellRenderer {

		private static final long serialVersionUID = 1L;

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			if (column == 2) {
				JLabel label = (JLabel) super.getTableCellRendererComponent(table, "", isSelected, hasFocus, row, column);
				label.setIcon(value == Boolean.TRUE ? closeIcon : null);
				return label;
			}
			return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		}
	}
	
	/**
	 * Read-only view of the shared map, with rows from both tables keyed by mouse key; key changes
	 * made later show through it.
	 */
	protected Map<String, ActionToolTableData> getAssignedItems(){
		return Collections.unmodifiableMap(assignedItems);
	}
	
	/**
	 * Applies the same filter text to both tables, each keeping its own assigned-only setting.
	 */
	protected void filterData(String text) {
		toolsTableDataModel.filterData(text);
		actionsTableDataModel.filterData(text);
	}
	
	/**
	 * Called with mouse events from outside. It returns early for clicks on a combo or while a
	 * combo popup is open, so picking from the list does not cancel the edit being made.
	 */
	protected void activateTableEditor(MouseEvent event) {
		Object source = event.getSource();
		if((source==actionsTable.buttonEditor || source==toolsTable.buttonEditor) || ( toolsTable.buttonEditor.isPopupVisible()) ||
   		    (actionsTable.buttonEditor.isPopupVisible())) {
		  return;
		}
		
		// A click outside a visible table ends its edit without saving the value.
		try {
			if(actionsTable.isVisible() && (!actionsTable.isPointInside(event.getLocationOnScreen()))) {
				actionsTable.cancelEdit();			
			}
			
			if(toolsTable.isVisible() && (!toolsTable.isPointInside(event.getLocationOnScreen()))) {
				toolsTable.cancelEdit();			
			}
		}catch(Exception exception) {
			
			logger.error("We are trying get the location of the component that's not visible or not available...", exception);
		}
		// When the click came from a table, its screen point is turned into table coordinates
		// before choosing the cell to edit.
		if(source instanceof ActionToolTable) {
			ActionToolTable table = (ActionToolTable)source;
			Point point = event.getLocationOnScreen();
			SwingUtilities.convertPointFromScreen(point, table);
			table.activateEditor(point);			
		}
	}
	
	/**
	 * Returns to "Show All", forgets every binding and reloads rows from the settings maps, so
	 * unsaved edits made in the tables are dropped.
	 */
	protected void resetTableData() {
		// Selecting tab 0 fires the change listener only if another tab was selected, which turns
		// assigned-only filtering off before the reload.
		tabbedPane.setSelectedIndex(0);
		assignedItems.clear();
		setTableData(viewPort);
	}
	
	/**
	 * Collapse state of one labelled table.
	 */
	private enum TableViewState { OPEN, CLOSE  };
	
}
