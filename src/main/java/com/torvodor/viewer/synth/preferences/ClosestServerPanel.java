/*
 * Shows an ordered, editable list of closest-server entries as a table with a checkbox column,
 * plus Add, Edit, Delete, Up and Down buttons. The table model copies the list from
 * ClosestServerManager when it is built and hands it back only when saveSettings is called. Every
 * button click goes through one handler, which gets an entry from a settings dialog or the current
 * selection and passes it to updateTableModel. The model changes its list and returns the row to
 * select next. A selection listener keeps selectedIndex, selectedServer and the row buttons'
 * enabled state in step with the table.
 */
package com.torvodor.viewer.synth.preferences;

import com.torvodor.viewer.synth.ui.ClosestServerSettingsDialog;
import com.torvodor.viewer.synth.ui.common.CustomTableScrollPanel;
import com.torvodor.viewer.ui.table.TableWithCheckBoxColumn;
import com.torvodor.viewer.util.ClosestServerInfo;
import com.zennerel.pacs.preferences.ClosestServerManager;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.log4j.Logger;

public class ClosestServerPanel extends JPanel {
	private static final long serialVersionUID = 1926017421577845437L;

	private static final Logger logger = Logger.getLogger(ClosestServerPanel.class);


	/**
	 * Names the change being made; the same value is passed to the settings dialog and to the
	 * model's updateModel switch.
	 */
	public enum ClosestServerAction {
		Add, Edit, Delete, MoveUp, MoveDown
	}

	private JPanel serverTablePanel;
	private final ServerTable serverTable = new ServerTable();
	private ClosestServerInfo selectedServer = null;
	/**
	 * Row index of the current selection, or -1 once the selection is cleared; it is 0 before
	 * anything has been selected.
	 */
	private int selectedIndex;
	private final ServerTableModel serverTableModel = new ServerTableModel();

	private JButton btnAdd;
	private JButton btnEdit;
	private JButton btnDelete;
	private JButton btnMoveUp;
	private JButton btnMoveDown;
	private ButtonClickHandler buttonClickHandler;
	private ClosestServerSettingsDialog mClosestServerSettingsDlg;

	public ClosestServerPanel() {
		initGUI();
	}

	private void initGUI() {
		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		// Leaves 10 pixels below the table to separate it from the button row.
		c.insets = new Insets(0, 0, 10, 0);
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		add(getServerTablePanel(), c);

		buttonClickHandler = new ButtonClickHandler();
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		btnAdd = new JButton("Add");
		btnAdd.addActionListener(buttonClickHandler);
		buttonPanel.add(btnAdd);
		btnEdit = new JButton("Edit");
		// Edit, Delete, Up and Down start disabled because no row is selected; the selection
		// listener turns them on.
		btnEdit.setEnabled(false);
		btnEdit.addActionListener(buttonClickHandler);
		buttonPanel.add(btnEdit);
		btnDelete = new JButton("Delete");
		btnDelete.setEnabled(false);
		btnDelete.addActionListener(buttonClickHandler);
		buttonPanel.add(btnDelete);
		btnMoveUp = new JButton("Up");
		btnMoveUp.setEnabled(false);
		btnMoveUp.addActionListener(buttonClickHandler);
		buttonPanel.add(btnMoveUp);
		btnMoveDown = new JButton("Down");
		btnMoveDown.setEnabled(false);
		btnMoveDown.addActionListener(buttonClickHandler);
		buttonPanel.add(btnMoveDown);
		// Reuses the same constraints with gridy 1, so the buttons sit on the row below the table.
		c.gridy = 1;
		add(buttonPanel, c);
	}

	public ClosestServerInfo getSelectedServer() {
		return this.selectedServer;
	}

	/**
	 * The model returns the new row index. Selecting that row fires the table's selection
	 * listener, which reloads selectedServer from the model and enables the buttons. For example,
	 * Add with three rows returns 3, so row 3 becomes selected. Delete returns -1, so nothing is
	 * reselected and selectedServer is cleared.
	 */
	public void updateTableModel(ClosestServerAction action, ClosestServerInfo serverInfo) {
		selectedIndex = serverTableModel.updateModel(action, serverInfo, selectedIndex);
		if (selectedIndex > -1) {
			selectedServer = serverInfo;
			serverTable.setRowSelectionInterval(selectedIndex, selectedIndex);
		} else {
			selectedServer = null;
		}
	}

	public void saveSettings() {
		serverTableModel.save();
	}

	private JPanel getServerTablePanel() {
		// Built once on first call and then returned again, so the table is wrapped in one scroll
		// panel.
		if (serverTablePanel == null) {
			serverTablePanel = new CustomTableScrollPanel("", serverTable, true, serverTableModel);
			serverTable.initCheckBoxColumn(false);
		}
		return serverTablePanel;
	}

	private void enableButtons(boolean enable) {
		btnEdit.setEnabled(enable);
		btnDelete.setEnabled(enable);
		btnMoveUp.setEnabled(enable);
		btnMoveDown.setEnabled(enable);
	}

	private class ServerTable extends TableWithCheckBoxColumn {

		private static final long serialVersionUID = -2982723656614760343L;

		public ServerTable() {
			setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			getSelectionModel().addListSelectionListener(new ListSelectionListener() {
				@Override
				public void valueChanged(ListSelectionEvent e) {
					ListSelectionModel selectionModel = (ListSelectionModel) e.getSource();
					// With single selection the minimum index is the one selected row, and it is
					// -1 when nothing is selected.
					selectedIndex = selectionModel.getMinSelectionIndex();
					// selection was cleared, e.g. after a row was deleted
					if (selectedIndex < 0) {
						selectedServer = null;
						enableButtons(false);
						return;
					}
					selectedServer = serverTableModel.getRow(selectedIndex);
					enableButtons(true);
				}
			});
		}

		@Override
		public void changeSelection(int rowIndex, int columnIndex, boolean toggle, boolean extend) {
			// Whatever cell was clicked, the selection's column is moved to the view position of
			// model column 0, the checkbox column.
			super.changeSelection(rowIndex, this.convertColumnIndexToView(0),
					toggle, extend);
		}

	}

	private class ServerTableModel extends TableWithCheckBoxColumn.TableWithCheckBoxColumnTableModel {

		private static final long serialVersionUID = 3848136191320277362L;

		public static final int HOSTNAME_COLUMNINDEX = 1;

		public static final int IP_COLUMNINDEX = 2;

		private final String[] columnNames = new String[] { "Enabled", "Hostname", "IP Address" };
		private ArrayList<ClosestServerInfo> serverInfos = new ArrayList<ClosestServerInfo>();

		public ServerTableModel() {
			List<ClosestServerInfo> serverPreference = ClosestServerManager.getInstance().getPreference();
			// A null preference leaves the list empty. Entries are copied into this list, so edits
			// reach the manager only through save.
			if (serverPreference != null)
				serverInfos.addAll(serverPreference);
		}

		public ClosestServerInfo getRow(int rowIndex) {
			return serverInfos.get(rowIndex);
		}

		/**
		 * Returns the row to select afterwards. Add appends the entry, fires a full data change,
		 * and returns the last index. Edit replaces the entry at selectedIndex and keeps that
		 * index. Delete removes it and returns -1. MoveUp at index 2 removes the entry and
		 * reinserts it at 1, returning 1. At index 0 nothing changes and 0 is returned. MoveDown
		 * with three rows moves index 1 to 2. At the last row the check 3 < 3 fails and the list
		 * is left as it is.
		 */
		public int updateModel(ClosestServerAction action, ClosestServerInfo serverInfo, int selectedIndex) {
			int newIndex = selectedIndex;
			switch (action) {
			case Add:
				serverInfos.add(serverInfo);
				fireTableDataChanged();
				newIndex = serverInfos.size() - 1;
				break;
			case Edit:
				serverInfos.set(selectedIndex, serverInfo);
				fireTableRowsUpdated(selectedIndex, selectedIndex);
				break;
			case Delete:
				serverInfos.remove(selectedIndex);
				fireTableRowsDeleted(selectedIndex, selectedIndex);
				newIndex = -1;
				break;
			case MoveUp:
				if (selectedIndex > 0) {
					newIndex = selectedIndex - 1;
					serverInfos.remove(selectedIndex);
					serverInfos.add(selectedIndex - 1, serverInfo);
				}
				break;
			case MoveDown:
				if (selectedIndex + 1 < serverInfos.size()) {
					newIndex = selectedIndex + 1;
					serverInfos.remove(selectedIndex);
					serverInfos.add(newIndex, serverInfo);
				}
				break;
			}
			return newIndex;
		}

		public void save() {
			// Passes this model's own list object to the manager.
			ClosestServerManager.getInstance().setPreference(serverInfos);
		}

		@Override
		public int getRowCount() {
			return serverInfos.size();
		}

		@Override
		public int getColumnCount() {
			return columnNames.length;
		}

		@Override
		public String getColumnName(int col) {
			return columnNames[col];
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			ClosestServerInfo serverInfo = serverInfos.get(rowIndex);
			switch (columnIndex) {
			case 0:
				return serverInfo.getEnabled();
			case HOSTNAME_COLUMNINDEX:
				return serverInfo.getHostname();
			case IP_COLUMNINDEX:
				return serverInfo.getIPAddress();
			default:
				return null;
			}
		}

		@Override
		public void setValueAt(Object value, int rowIndex, int colIndex) {
			// Only the checkbox column accepts edits, and only Boolean values; the flag is written
			// into the entry before the superclass handles the value.
			if (colIndex == 0 && value instanceof Boolean) {
				serverInfos.get(rowIndex).setEnabled((Boolean) value);
				super.setValueAt(value, rowIndex, colIndex);
			}
		}

		@Override
		protected boolean isCheckBoxEnabled(int rowIndex) {
			return true;
		}

	}

	private class ButtonClickHandler implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent ae) {
			Object source = ae.getSource();
			// The dialog is created on the first click and reused for later ones.
			if (mClosestServerSettingsDlg == null)
				mClosestServerSettingsDlg = new ClosestServerSettingsDialog();

			ClosestServerInfo serverInfo = null;
			if (source.equals(btnAdd)) {
				// When the dialog returns null, the table is left unchanged.
				serverInfo = mClosestServerSettingsDlg.showDialog(ClosestServerAction.Add, null);
				if (serverInfo != null)
					updateTableModel(ClosestServerAction.Add, serverInfo);
			} else if (source.equals(btnEdit)) {
				serverInfo = mClosestServerSettingsDlg.showDialog(ClosestServerAction.Edit, getSelectedServer());
				if (serverInfo != null)
					updateTableModel(ClosestServerAction.Edit, serverInfo);
			}
			else if (source.equals(btnDelete)) {
				// Delete, Up and Down act on the current selection and do nothing when no row is
				// selected.
				serverInfo = getSelectedServer();
				if (serverInfo != null)
					updateTableModel(ClosestServerAction.Delete, serverInfo);
			}
			else if (source.equals(btnMoveUp)) {
				serverInfo = getSelectedServer();
				if (serverInfo != null)
					updateTableModel(ClosestServerAction.MoveUp, serverInfo);
			}
			else if (source.equals(btnMoveDown)) {
				serverInfo = getSelectedServer();
				if (serverInfo != null)
					updateTableModel(ClosestServerAction.MoveDown, serverInfo);
			}
				
		}

	}



}
