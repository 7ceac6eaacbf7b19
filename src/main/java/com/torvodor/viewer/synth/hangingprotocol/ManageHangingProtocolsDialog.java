/*
 * Provides a Swing dialog for browsing the hanging protocols kept on a server and for subscribing,
 * unsubscribing, deleting, editing, copying, exporting and importing them. The server client fills
 * two lists: the user's subscribed protocols and all protocols. Two tabbed tables show these lists
 * through one table model type, narrowed by a name-or-description filter. Row selection and tab
 * changes drive enableControls, which turns the paired toolbar actions on or off based on
 * selection size, privileges and server ownership checks. After each server change, the actions
 * reload the lists and ask the study window to reload its hanging protocol menu. Tables and inputs
 * stay disabled until showDialog's queued task has loaded the data.
 */
package com.torvodor.viewer.synth.hangingprotocol;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.presentation.hangingprotocol.HangingProtocolManager;
import com.torvodor.presentation.hangingprotocol.model.HangingProtocolPresentation;
import com.torvodor.util.HangingProtocolLevel;
import com.torvodor.util.StringUtils;
import com.torvodor.util.ZipUtils;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.remote.client.HangingProtocol;
import com.torvodor.viewer.remote.client.HangingProtocolNotFoundException_Exception;
import com.torvodor.viewer.remote.client.HangingProtocolServiceClient;
import com.torvodor.viewer.remote.client.HangingProtocolSizeLimitExceededException_Exception;
import com.torvodor.viewer.remote.client.InsufficientPrivilegesException_Exception;
import com.torvodor.viewer.remote.client.WebServiceClientUtils;
import com.torvodor.viewer.synth.images.ImageLoader;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.ToggleTabbedPane;
import com.torvodor.viewer.synth.ui.common.DataTableContainer;
import com.torvodor.viewer.synth.ui.common.JDataTable;
import com.torvodor.viewer.synth.ui.common.RoundedTextField;
import com.torvodor.viewer.synth.ui.common.SimpleDocument;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.xstream.PacsXStream;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableRowSorter;

import org.apache.log4j.Logger;

/**
 * Acts as the dialog, as the selection listener of both tables, as the change listener of the tab
 * pane and as the listener for outside protocol updates. Every one of these roles ends in either
 * enableControls or loadHangingProtocols.
 */
public class ManageHangingProtocolsDialog extends SynthDialog implements ListSelectionListener, ChangeListener, HangingProtocolsUpdateListener
{
	private static final long serialVersionUID = -1536342543621947469L;

	/**
	 * Table on the All tab. Its model is an AllHpTableModel, which adds a leading
	 * subscription-marker column.
	 */
	private JDataTable itsAllProtocolsTable;
	/**
	 * Table on the Subscribed tab, backed by a plain SubscribedHpTableModel.
	 */
	private JDataTable itsSubscribedProtocolsTable;

	/**
	 * Filter text. Every key release in it reapplies the filter to both tables.
	 */
	private RoundedTextField itsPatternTextField;
	/**
	 * Tab 0 holds the subscribed table and tab 1 the all table; getSelectedProtocols relies on
	 * that order.
	 */
	private ToggleTabbedPane itsTabbedPane;
	private DataTableContainer itsSubscribedDataTableContainer;
	private DataTableContainer itsAvailableDataTableContainer;

	/**
	 * Each action exists twice: suffix 1 for the subscribed container and suffix 2 for the all
	 * container, so each table has its own toolbar. A pair stays null when the user lacks the
	 * privilege for it, which is why enableAction checks for null.
	 */
	private SubscribeAction itsSubscribeAction1;
	private SubscribeAction itsSubscribeAction2;
	private UnsubscribeAction itsUnsubscribeAction1;
	private UnsubscribeAction itsUnsubscribeAction2;
	private DeleteAction itsDeleteAction1;
	private DeleteAction itsDeleteAction2;
	private EditAction itsEditAction1;
	private EditAction itsEditAction2;
	private CopyAction itsCopyAction1;
	private CopyAction itsCopyAction2;
	private ImportAction itsImportAction1;
	private ImportAction itsImportAction2;
	private ExportAction itsExportAction1;
	private ExportAction itsExportAction2;
	
	private JButton itsCloseButton;

	/**
	 * Its study manager receives the menu reloads and supplies the currently selected protocol
	 * when unsubscribing.
	 */
	private final StudyWindow itsStudyWindow;
	private String itsServerUrl;
	/**
	 * Client taken from a cache keyed by server URL. Every server call in the dialog goes through
	 * it.
	 */
	private HangingProtocolServiceClient itsHpClient;

	/**
	 * Replaced by a new list on each loadHangingProtocols. applyFilter reads both lists as the
	 * unfiltered source.
	 */
	private List<HangingProtocol> itsAllProtocols = new ArrayList<HangingProtocol>();
	/**
	 * Handed to the client to be filled on each load. isSubscribed uses it as the reference and
	 * matches by id.
	 */
	private List<HangingProtocol> itsSubscribedProtocols = new ArrayList<HangingProtocol>();

	private static final Logger itsLogger = Logger.getLogger(ManageHangingProtocolsDialog.class);

	/**
	 * Constructor of <code>ManageHangingProtocolsDialog</code>
	 * 
	 * @param theOwner the owner frame
	 * @param theServerUrl server URL
	 * @param theStudyWindow study window
	 */
	public ManageHangingProtocolsDialog(Frame theOwner, String theServerUrl, StudyWindow theStudyWindow)
	{
		// The dialog is created modal here, but initGUI switches it to non-modal, so setVisible in
		// showDialog does not block.
		super(theOwner, "Manage Hanging Protocols", true);

		itsServerUrl = theServerUrl;
		itsHpClient = WebServiceClientCache.getInstance().getHangingProtocolServiceClient(theServerUrl);
		itsStudyWindow = theStudyWindow;

		initGUI();
	}

	/**
	 * Initializes the GUI.
	 */
	private void initGUI()
	{
		setResizable(true);
		setModal(false);

		GridBagLayout mainLayout = new GridBagLayout();
		// Rows are label, filter field, tables and footer. Only row 2 (the tables) takes extra
		// height, and only column 1 takes extra width.
		mainLayout.rowWeights = new double[] { 0, 0, 0.1, 0 };
		mainLayout.rowHeights = new int[] { 42, 22, 50, 40 };
		mainLayout.columnWeights = new double[] { 0, 0.1 };
		mainLayout.columnWidths = new int[] { 150, 50 };
		getContentPane().setLayout(mainLayout);

		JLabel aLabel = new JLabel("Display Hanging Protocol with name or description that contains:");
		getContentPane().add(aLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(12, 30, 0, 0), 0, 0));

		itsPatternTextField = new RoundedTextField(new SimpleDocument(), "", 64);
		// Stays disabled until showDialog's queued task has loaded the protocols and enables it.
		itsPatternTextField.setEnabled(false);
		getContentPane().add(itsPatternTextField, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 20, 5, 0), 0, 0));
		itsPatternTextField.addKeyListener(new KeyListener()
		{
			public void keyTyped(KeyEvent theEvent)
			{
			}

			public void keyPressed(KeyEvent theEvent)
			{
			}

			// Filtering on release means the field text already contains the character just typed.
			public void keyReleased(KeyEvent theEvent)
			{
				applyFilter();
			}
		});

		// The tabbed tables span both grid columns of the stretching row.
		getContentPane().add(getDataPanel(), new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 20, 5, 20), 0, 0));
		getContentPane().add(getFooterPanel(), new GridBagConstraints(0, 3, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 10, 5, 10), 0, 0));

		// close window when user hits Esc
		KeyStroke escape = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);
		Action escapeAction = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				dispose();
			}
		};

		setMinimumSize(new Dimension(788, 572));
		// Bound with WHEN_IN_FOCUSED_WINDOW, so Escape disposes the dialog whichever child has
		// focus.
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(escape, "ESCAPE");
		getRootPane().getActionMap().put("ESCAPE", escapeAction);
	}

	/**
	 * Builds the tab pane on the first call and returns the cached one after that. The change
	 * listener makes a tab switch recompute action states against the table now shown.
	 */
	private ToggleTabbedPane getDataPanel()
	{
		if (itsTabbedPane == null)
		{
			itsTabbedPane = new ToggleTabbedPane();
			itsTabbedPane.setName("ToggleTabbedPane_ManageHPDialog");

			JPanel sPanel = new JPanel(new BorderLayout());
			sPanel.add(getSubscribedDataTableContainer(), BorderLayout.CENTER);
			sPanel.setName("Panel_ManageHangingProtocol_Subscribed");
			itsTabbedPane.addTab("Subscribed", sPanel);

			JPanel aPanel = new JPanel(new BorderLayout());
			aPanel.add(getAvailableDataTableContainer(), BorderLayout.CENTER);
			aPanel.setName("Panel_ManageHangingProtocol_All");
			itsTabbedPane.addTab("All", aPanel);

			itsTabbedPane.addChangeListener(this);
			itsTabbedPane.setEnabled(false);
			itsTabbedPane.setSelectedIndex(0);
		}

		return itsTabbedPane;
	}

	/**
	 * Lazily builds the subscribed table and its container with its toolbar actions on the first
	 * call.
	 */
	private DataTableContainer getSubscribedDataTableContainer()
	{
		if (itsSubscribedDataTableContainer == null)
		{
			itsSubscribedDataTableContainer = new DataTableContainer();

			SubscribedHpTableModel subModel = new SubscribedHpTableModel();

			itsSubscribedProtocolsTable = new JDataTable(subModel);
			itsSubscribedProtocolsTable.setName("JDataTable_SubscribedProtocols");
			// Widths are set for columns 0 to 6 of the model's eight columns; the Steps column
			// keeps its default width.
			itsSubscribedProtocolsTable.getColumnModel().getColumn(0).setPreferredWidth(120);
			itsSubscribedProtocolsTable.getColumnModel().getColumn(1).setPreferredWidth(155);
			itsSubscribedProtocolsTable.getColumnModel().getColumn(2).setPreferredWidth(50);
			itsSubscribedProtocolsTable.getColumnModel().getColumn(3).setPreferredWidth(100);
			itsSubscribedProtocolsTable.getColumnModel().getColumn(4).setPreferredWidth(60);
			itsSubscribedProtocolsTable.getColumnModel().getColumn(5).setPreferredWidth(110);
			itsSubscribedProtocolsTable.getColumnModel().getColumn(6).setPreferredWidth(50);
			itsSubscribedProtocolsTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			itsSubscribedProtocolsTable.getSelectionModel().addListSelectionListener(this);
			// The row sorter lets view order differ from model order. Every lookup of a selected
			// or clicked row therefore converts through convertRowIndexToModel.
			itsSubscribedProtocolsTable.setRowSorter(new TableRowSorter<SubscribedHpTableModel>(subModel));
			itsSubscribedProtocolsTable.setEnabled(true);

			// Subscribe and unsubscribe need either the manage-shared privilege or the view
			// privilege.
			if (PreferenceManager.getInstance().hasPrivilege("vw.can_manage_shared_hanging_protocols") 
					|| PreferenceManager.getInstance().hasPrivilege("vw.canviewhangingprotocol"))
			{
				itsSubscribeAction1 = new SubscribeAction();
				itsSubscribedDataTableContainer.addAction(itsSubscribeAction1);
				
				itsUnsubscribeAction1 = new UnsubscribeAction();
				itsSubscribedDataTableContainer.addAction(itsUnsubscribeAction1);
			}
			
			// Delete, edit, copy, import and export need either the manage-shared privilege or the
			// create privilege. Without one of them those fields stay null.
			if (PreferenceManager.getInstance().hasPrivilege("vw.can_manage_shared_hanging_protocols") 
					|| PreferenceManager.getInstance().hasPrivilege("vw.create.hanging.protocols"))
			{
				itsDeleteAction1 = new DeleteAction();
				itsSubscribedDataTableContainer.addAction(itsDeleteAction1);
				
				itsEditAction1 = new EditAction();
				itsSubscribedDataTableContainer.addAction(itsEditAction1);
				
				itsCopyAction1 = new CopyAction();
				itsSubscribedDataTableContainer.addAction(itsCopyAction1);
				
				itsImportAction1 = new ImportAction();
				itsSubscribedDataTableContainer.addAction(itsImportAction1);
				
				itsExportAction1 = new ExportAction();
				itsSubscribedDataTableContainer.addAction(itsExportAction1);
			}

			// A failure to attach the table is logged and reported to the user, and construction
			// continues.
			try
			{
				itsSubscribedDataTableContainer.setDataTable(itsSubscribedProtocolsTable);
			}
			catch (Exception e)
			{
				itsLogger.error("Unable to create data table for subscribed protocols", e);

				LookAndFeelManager.setSynthLookAndFeel();
				JOptionPane.showMessageDialog(this, "Unable to display subscribed protocols.", "Error", JOptionPane.ERROR_MESSAGE);
			}
			// A double-click on a row opens that protocol for editing.
			itsSubscribedDataTableContainer.getDatatTable().addMouseListener(new ProtocolEditMouseAdapter(itsSubscribedDataTableContainer.getDatatTable()));
		}

		return itsSubscribedDataTableContainer;
	}

	/**
	 * Builds the all-protocols table the same way as the subscribed one, with its column indexes
	 * shifted by one for the marker column.
	 */
	private DataTableContainer getAvailableDataTableContainer()
	{
		if (itsAvailableDataTableContainer == null)
		{
			itsAvailableDataTableContainer = new DataTableContainer();

			AllHpTableModel allModel = new AllHpTableModel();

			itsAllProtocolsTable = new JDataTable(allModel);
			itsAllProtocolsTable.setName("JDataTable_AllProtocols");
			// Column 0 is the narrow subscription-marker column.
			itsAllProtocolsTable.getColumnModel().getColumn(0).setPreferredWidth(16);
			itsAllProtocolsTable.getColumnModel().getColumn(1).setPreferredWidth(104);
			itsAllProtocolsTable.getColumnModel().getColumn(2).setPreferredWidth(155);
			itsAllProtocolsTable.getColumnModel().getColumn(3).setPreferredWidth(50);
			itsAllProtocolsTable.getColumnModel().getColumn(4).setPreferredWidth(100);
			itsAllProtocolsTable.getColumnModel().getColumn(5).setPreferredWidth(60);
			itsAllProtocolsTable.getColumnModel().getColumn(6).setPreferredWidth(110);
			itsAllProtocolsTable.getColumnModel().getColumn(7).setPreferredWidth(50);
			itsAllProtocolsTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			itsAllProtocolsTable.getSelectionModel().addListSelectionListener(this);
			itsAllProtocolsTable.setRowSorter(new TableRowSorter<SubscribedHpTableModel>(allModel));
			// Starts disabled like the other inputs; showDialog enables it after the first load.
			itsAllProtocolsTable.setEnabled(false);

			if (PreferenceManager.getInstance().hasPrivilege("vw.can_manage_shared_hanging_protocols") 
					|| PreferenceManager.getInstance().hasPrivilege("vw.canviewhangingprotocol"))
			{
				itsSubscribeAction2 = new SubscribeAction();
				itsAvailableDataTableContainer.addAction(itsSubscribeAction2);
				
				itsUnsubscribeAction2 = new UnsubscribeAction();
				itsAvailableDataTableContainer.addAction(itsUnsubscribeAction2);
			}
			
			if (PreferenceManager.getInstance().hasPrivilege("vw.can_manage_shared_hanging_protocols") 
					|| PreferenceManager.getInstance().hasPrivilege("vw.create.hanging.protocols"))
			{
				itsDeleteAction2 = new DeleteAction();
				itsAvailableDataTableContainer.addAction(itsDeleteAction2);
				
				itsEditAction2 = new EditAction();
				itsAvailableDataTableContainer.addAction(itsEditAction2);
				
				itsCopyAction2 = new CopyAction();
				itsAvailableDataTableContainer.addAction(itsCopyAction2);
				
				itsImportAction2 = new ImportAction();
				itsAvailableDataTableContainer.addAction(itsImportAction2);
				
				itsExportAction2 = new ExportAction();
				itsAvailableDataTableContainer.addAction(itsExportAction2);
			}

			// Init Data
			try
			{
				itsAvailableDataTableContainer.setDataTable(itsAllProtocolsTable);
			}
			catch (Exception e)
			{
				itsLogger.error("Unable to create data table for all protocols", e);

				LookAndFeelManager.setSynthLookAndFeel();
				JOptionPane.showMessageDialog(this, "Unable to display all available protocols.", "Error", JOptionPane.ERROR_MESSAGE);
			}
			itsAvailableDataTableContainer.getDatatTable().addMouseListener(new ProtocolEditMouseAdapter(itsAvailableDataTableContainer.getDatatTable()));
		}

		return itsAvailableDataTableContainer;
	}

	
	/**
	 * Creates a close button panel.
	 * 
	 * @return a panel with all controls
	 */
	private JPanel getFooterPanel()
	{
		itsCloseButton = WidgetFactory.getInstance().getJButton("Close");
		itsCloseButton.setName("ManageHangingProtocol_Close");

		itsCloseButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent theActionEvent)
			{
				Object source = theActionEvent.getSource();

				if (source.equals(itsCloseButton))
				{
					ManageHangingProtocolsDialog.this.dispose();
					return;
				}
			}
		});

		JPanel closePanel = new JPanel();
		FlowLayout fLayout = new FlowLayout();
		fLayout.setAlignment(FlowLayout.RIGHT);
		closePanel.setLayout(fLayout);
		closePanel.add(itsCloseButton);

		return closePanel;
	}

	/**
	 * Displays the dialog.
	 * 
	 * @param theOwner the owner frame
	 * @param serverName server URL
	 * @param theStudyWindow study window
	 */
	public static void showDialog(final JFrame theOwner, final String serverName, final StudyWindow theStudyWindow)
	{
		// Positions the dialog relative to its owner frame.
		showDialog(theOwner, theOwner, serverName, theStudyWindow);
	}

	/**
	 * Displays the dialog.
	 *
	 * @param theOwner the owner frame
	 * @param theCompoenet the component the dialog is positioned relative to
	 * @param serverName server URL
	 * @param theStudyWindow study window
	 */
	public static void showDialog(final JFrame theOwner, final Component theCompoenet, final String serverName, final StudyWindow theStudyWindow)
	{
		LookAndFeelManager.setSynthLookAndFeel();

		final ManageHangingProtocolsDialog dialog = new ManageHangingProtocolsDialog(theOwner, serverName, theStudyWindow);

		// The protocol load is queued on the event thread, so the dialog can be shown first. Only
		// after loading are the tables, tabs and filter field enabled.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				dialog.loadHangingProtocols();

				dialog.itsAllProtocolsTable.setEnabled(true);
				dialog.itsSubscribedProtocolsTable.setEnabled(true);
				dialog.itsTabbedPane.setEnabled(true);
				dialog.itsPatternTextField.setEnabled(true);

			}
		});

		dialog.setLocationRelativeTo(theCompoenet);
		dialog.setVisible(true);
	}

	/**
	 * Listens to changes in row selection.
	 * 
	 * @param e indicates that the keyboard or mouse state has changed
	 */
	public void valueChanged(ListSelectionEvent e)
	{
		// Ignores intermediate events during a drag, so the server ownership checks in
		// enableControls run once per finished selection.
		if (!e.getValueIsAdjusting())
		{
			enableControls(getSelectedProtocols());
		}
	}
	
	public void stateChanged(ChangeEvent e)
	{
		// A tab switch changes which table getSelectedProtocols reads, so the action states are
		// recomputed.
		enableControls(getSelectedProtocols());
	}

	/**
	 * Loads subscribed and all available protocols.
	 */
	private void loadHangingProtocols()
	{
		// A fresh list is handed to the client for all protocols, while the subscribed list object
		// is reused.
		itsAllProtocols = new ArrayList<HangingProtocol>();
		// The client fills both lists from the server in one call.
		itsHpClient.getHangingProtocols(itsSubscribedProtocols, itsAllProtocols);

		// Marks each protocol in the all list whose id is also in the subscribed list. This flag
		// drives the '*' in the All table's first column.
		for (HangingProtocol p : itsAllProtocols)
		{
			if (isSubscribed(p))
			{
				p.setSubscribed(true);
			}
		}

		// Reapply the filter
		applyFilter();
	}

	/**
	 * Sets every toolbar action except import from the current selection. With nothing selected,
	 * all are off. With one selected, edit and delete depend on privilege or ownership, and
	 * subscribe or unsubscribe depend on subscription state. With several selected, only export
	 * and the subscribe pair can be on.
	 */
	private void enableControls(List<HangingProtocol> protocols)
	{
		// No protocol selected
		if (protocols.size() == 0)
		{
			enableAction(itsSubscribeAction1, false);
			enableAction(itsSubscribeAction2, false);
			
			enableAction(itsUnsubscribeAction1, false);
			enableAction(itsUnsubscribeAction2, false);
			
			enableAction(itsDeleteAction1, false);
			enableAction(itsDeleteAction2, false);
			
			enableAction(itsEditAction1, false);
			enableAction(itsEditAction2, false);
			
			enableAction(itsCopyAction1, false);
			enableAction(itsCopyAction2, false);
			
			enableAction(itsExportAction1, false);
			enableAction(itsExportAction2, false);
		}
		else if (protocols.size() == 1)
		{
			HangingProtocol protocol = protocols.get(0);
			boolean aCanManageSharedHPs = PreferenceManager.getInstance().hasPrivilege("vw.can_manage_shared_hanging_protocols");
			
			// Base log message for a failed ownership lookup. Without the manage-shared privilege
			// it adds that editing and deleting stay off, since a failed lookup counts as not
			// created by the user.
			String anErrorMsg = "could not find protocol on the server";
			if (!aCanManageSharedHPs)
			{
				anErrorMsg += ", will not enable deleting and editing it";
			}
			
			// One server round trip per single selection.
			boolean anIsProtocolCreatedByCurrentUser = isProtocolCreatedByCurrentUser(protocol, anErrorMsg);
			
			if (aCanManageSharedHPs)
			{
				// User has the privileges to handle shared protocols.
				enableAction(itsDeleteAction1, true);
				enableAction(itsDeleteAction2, true);
				
				enableAction(itsEditAction1, true);
				enableAction(itsEditAction2, true);
			}
			else
			{
				// User can only manage his own protocols.
				enableAction(itsDeleteAction1, anIsProtocolCreatedByCurrentUser);
				enableAction(itsDeleteAction2, anIsProtocolCreatedByCurrentUser);
				
				enableAction(itsEditAction1, anIsProtocolCreatedByCurrentUser);
				enableAction(itsEditAction2, anIsProtocolCreatedByCurrentUser);
			}
			
			// enable unsubscribe for a subscribed protocol, subscribe for a global one or one created by the user.
			boolean anEnableSubscribe = false;
			boolean anEnableUnsubscribe = false;
			
			// A subscribed protocol only offers unsubscribe. An unsubscribed one offers subscribe
			// when its level value is 1 or the user created it; otherwise both stay off.
			if (isSubscribed(protocol))
			{
				anEnableUnsubscribe = true;
			}
			else if (protocol.getLevel().intValue() == 1 || anIsProtocolCreatedByCurrentUser)
			{
				anEnableSubscribe = true;
			}
			
			enableAction(itsSubscribeAction1, anEnableSubscribe);
			enableAction(itsSubscribeAction2, anEnableSubscribe);
			
			enableAction(itsUnsubscribeAction1, anEnableUnsubscribe);
			enableAction(itsUnsubscribeAction2, anEnableUnsubscribe);
			
			// Copy and export need only a single selection, with no ownership check.
			enableAction(itsCopyAction1, true);
			enableAction(itsCopyAction2, true);
			
			enableAction(itsExportAction1, true);
			enableAction(itsExportAction2, true);
		}
		else
		{
			// For multiple selection enable subscribe if at least one non-subscribed protocol
			// can be subscribed, and unsubscribe if at least one protocol is subscribed.
			
			enableAction(itsDeleteAction1, false);
			enableAction(itsDeleteAction2, false);
			
			enableAction(itsEditAction1, false);
			enableAction(itsEditAction2, false);
			
			enableAction(itsCopyAction1, false);
			enableAction(itsCopyAction2, false);
			
			// Export is on for any multiple selection; ExportAction then writes one file per
			// protocol into a chosen directory.
			enableAction(itsExportAction1, true);
			enableAction(itsExportAction2, true);
			
			boolean enableSubscribe = false;
			boolean enableUnsubscribe = false;
			
			// Example: selecting one subscribed protocol and one private protocol made by another
			// user turns on unsubscribe only, because the second protocol fails both subscribe
			// tests.
			for (HangingProtocol protocol : protocols)
			{
				if (isSubscribed(protocol))
				{
					enableUnsubscribe = true;
				}
				else
				{
					// This calls the server once for each unsubscribed protocol in the selection.
					boolean anIsProtocolCreatedByCurrentUser = isProtocolCreatedByCurrentUser(protocol, "could not find protocol on the server");
					if (protocol.getLevel().intValue() == 1 || anIsProtocolCreatedByCurrentUser)
					{
						enableSubscribe = true;
					}
				}
			}
			
			enableAction(itsSubscribeAction1, enableSubscribe);
			enableAction(itsSubscribeAction2, enableSubscribe);
			
			enableAction(itsUnsubscribeAction1, enableUnsubscribe);
			enableAction(itsUnsubscribeAction2, enableUnsubscribe);
		}
	}

	/**
	 * Skips actions left null by missing privileges.
	 */
	private void enableAction(AbstractAction theAction, boolean enabled)
	{
		if (theAction != null)
		{
			theAction.setEnabled(enabled);
		}
	}

	/**
	 * True if protocol is subscribed, False otherwise.
	 * 
	 * @param protocol a Hanging Protocol
	 * @return True if protocol is subscribed, False otherwise
	 */
	private boolean isSubscribed(HangingProtocol protocol)
	{
		// Linear search by id over the subscribed list, so its cost grows with that list's size.
		for (HangingProtocol p : itsSubscribedProtocols)
		{
			if (p.getId().equals(protocol.getId()))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * All selected protocols.
	 * 
	 * @return a list of selected protocols
	 */
	private List<HangingProtocol> getSelectedProtocols()
	{
		List<HangingProtocol> anHpList = new ArrayList<HangingProtocol>();
		
		// Reads from the subscribed table on tab 0 and from the all table otherwise.
		if (itsTabbedPane.getSelectedIndex() == 0)
		{
			int[] selection = itsSubscribedProtocolsTable.getSelectedRows();
			
			if (selection != null)
			{
				for (int i = 0; i < selection.length; i++)
				{
					// Converts the view row through the sorter first; for example, after sorting
					// by name, view row 0 may be model row 3.
					anHpList.add(((SubscribedHpTableModel) itsSubscribedProtocolsTable.getModel()).getProtocolAtRow(itsSubscribedProtocolsTable.convertRowIndexToModel(selection[i])));
				} // for
			}
		}
		else
		{
			int[] selection = itsAllProtocolsTable.getSelectedRows();
			
			if (selection != null)
			{
				for (int i = 0; i < selection.length; i++)
				{
					// The all model is cast to the base type. This works because AllHpTableModel
					// extends it and inherits getProtocolAtRow.
					anHpList.add(((SubscribedHpTableModel) itsAllProtocolsTable.getModel()).getProtocolAtRow(itsAllProtocolsTable.convertRowIndexToModel(selection[i])));
				} // for
			}
		}
		
		return anHpList;
	}
	
	/**
	 * Deletes on the server, then reloads the study's menu and asks it to reset the current
	 * protocol.
	 */
	private void deleteProtocol(HangingProtocol protocol) throws HangingProtocolNotFoundException_Exception, InsufficientPrivilegesException_Exception
	{
		itsHpClient.deleteHangingProtocol(protocol.getId());

		reloadHpMenu(true);
	}

	/**
	 * Subscribes on the server only; callers reload the menu and the lists themselves.
	 */
	private void subscribeProtocol(HangingProtocol protocol) throws InsufficientPrivilegesException_Exception
	{
		itsHpClient.subscribeHangingProtocol(protocol.getId());
	}
	
	/**
	 * Sends all ids in one server call, then reloads the menu without resetting the current
	 * protocol.
	 */
	private void subscribeProtocolList(List<HangingProtocol> theProtocolList) throws InsufficientPrivilegesException_Exception
	{
		List<Integer> aSubscribeProtocolIDList = new ArrayList<Integer>();
		
		for (HangingProtocol hangingProtocol : theProtocolList)
		{
			aSubscribeProtocolIDList.add(hangingProtocol.getId());
		} // for
		
		itsHpClient.subscribeListofHangingProtocol(aSubscribeProtocolIDList);
		
		reloadHpMenu(false);
	}

	/**
	 * Unsubscribes on the server, then reloads the menu, resetting the current protocol unless a
	 * different protocol is known to be selected.
	 */
	private void unsubscribeProtocol(HangingProtocol protocol) throws InsufficientPrivilegesException_Exception
	{
		itsHpClient.unSubscribeHangingProtocol(protocol.getId());

		// Reset stays on when the study has no selected protocol, when this protocol has no id, or
		// when its id equals the selected one. Only a known, different selection turns it off.
		// Example: unsubscribing id 7 while protocol 9 is selected skips the reset.
		boolean exitFromCurrentHpNeeded = true;
		if (itsStudyWindow.getStudyManager().getSelectedHangingProtocol() != null
				&& protocol.getId() != null
				&& !protocol.getId().equals(itsStudyWindow.getStudyManager().getSelectedHangingProtocol().getProtocolId()))
		{
			exitFromCurrentHpNeeded = false;
		}

		reloadHpMenu(exitFromCurrentHpNeeded);
	}

	/**
	 * Opens a dialog to modify existing protocol.
	 * 
	 * @param protocol a protocol to modify
	 */
	private void modifyProtocol(HangingProtocol protocol)
	{
		// Opens the save dialog with this protocol object itself; the cast requires the owner to
		// be a JFrame.
		SaveHangingProtocolDialog.showDialog((JFrame) getOwner(), this, itsServerUrl, protocol, itsStudyWindow);
	}

	/**
	 * Copies selected protocol with different name.
	 * 
	 * @param protocol a protocol to copy
	 * @throws InsufficientPrivilegesException_Exception 
	 * @throws HangingProtocolSizeLimitExceededException_Exception 
	 */
	private void copyProtocol(HangingProtocol protocol) throws InsufficientPrivilegesException_Exception, HangingProtocolSizeLimitExceededException_Exception
	{
		// Read before the id is cleared, because isSubscribed matches by id.
		boolean isSubscribed = isSubscribed(protocol);

		// By setting ID to null server will create protocol instead of modifying it
		protocol.setId(null);
		// The selected object itself becomes the copy: its id and name are overwritten before
		// saving. Example: 'Chest' is saved as 'Copy of Chest'.
		protocol.setName("Copy of " + protocol.getName());

		// The server's returned protocol carries the new id, and that is the one subscribed below.
		protocol = itsHpClient.saveHangingProtocol(protocol);

		// The copy is subscribed only when the source was; the menu is then reloaded with reset.
		if (isSubscribed)
		{
			subscribeProtocol(protocol);
			reloadHpMenu(true);
		}
	}

	/**
	 * Exports protocol into a file. Opens 'Save As' dialog. 
	 * 
	 * @param protocol a protocol to save
	 */
	private void exportProtocol(HangingProtocol protocol)
	{
		 LookAndFeelManager.setSynthLookAndFeel();
		 
		 // The XML is built before the chooser opens, so it reflects the protocol as it was
		 // selected.
		 String anXml = getProtocolsXml(protocol);
		 
		 JFileChooser fc = new JFileChooser();
		 fc.setDialogTitle("Please select a file name to export a hanging protocol");
		 fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		 fc.setFileFilter(new FileFilter()
		 {
			 @Override
			 public boolean accept(File file)
			 {
				 return file.isDirectory() || file.getName().endsWith(".xml");
			 }

			 @Override
			 public String getDescription()
			 {
				 return "*.xml";
			 }
		 });
		 
		 if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION)
		 {
			 File aFile = fc.getSelectedFile();
			 
			 // Appends .xml when the chosen name lacks it, ignoring case. For example, 'chest'
			 // becomes 'chest.xml' while 'Chest.XML' is kept.
			 if (!aFile.getAbsolutePath().toLowerCase().endsWith(".xml"))
			 {
				 aFile = new File(aFile.getAbsolutePath() + ".xml");
			 }
			 
			 try
			 {
				 // FileWriter encodes with the platform's default charset.
				 FileWriter out = new FileWriter(aFile);
				 out.write(anXml);
				 out.close();
			 }
			 catch (IOException e)
			 {
				 itsLogger.error("Error occured while exporting hanging protocol to a file", e);
				 
				 LookAndFeelManager.setSynthLookAndFeel();
	             JOptionPane.showMessageDialog(this, "Error occured during exporting of protocol " + protocol.getName()
	            		 + " into file " + aFile.getAbsolutePath() + ".", "Error", JOptionPane.ERROR_MESSAGE);
				 
				 return;
			 }
			 
			 LookAndFeelManager.setSynthLookAndFeel();
            JOptionPane.showMessageDialog(this, "Protocol " + protocol.getName() + " was exported into file "
            		+ aFile.getAbsolutePath() + ".", "Information", JOptionPane.INFORMATION_MESSAGE);
		 }
	}

	/**
	 * Exports protocols into files. 
	 * 
	 * @param theProtocols protocols to export
	 */
	private void exportProtocols(List<HangingProtocol> theProtocols)
	{
		 LookAndFeelManager.setSynthLookAndFeel();
		 
		 JFileChooser fc = new JFileChooser();
		 fc.setDialogTitle("Please select a directory to export " + theProtocols.size() + " hanging protocols");
		 fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		 // Only directories can be chosen; the file names come from getHpExportFile.
		 fc.setAcceptAllFileFilterUsed(false);
		 fc.setFileFilter(new FileFilter()
		 {
			 @Override
			public boolean accept(File file)
			 {
				 return file.isDirectory();
			 }

			 @Override
			public String getDescription()
			 {
				 return "*.*";
			 }
		 });
		 
		 if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION)
		 {
			 File aSelectedDirectory = fc.getSelectedFile();
			 
			 // Each protocol is written independently. A failure is logged and shown, and the loop
			 // moves on to the next protocol.
			 for (HangingProtocol aProtocol : theProtocols)
			{
				String anXml = getProtocolsXml(aProtocol);
				
				File anExportFile = null;
				
				try
				{
					anExportFile = getHpExportFile(aSelectedDirectory, aProtocol);
					
					FileWriter out = new FileWriter(anExportFile);
					out.write(anXml);
					out.close();
				}
				catch (IOException anExc)
				{
					itsLogger.error("Error occured during exporting of protocol " + aProtocol.getName(), anExc);
					
					JOptionPane.showMessageDialog(this, "Error occured during exporting of protocol " + aProtocol.getName() + ".", "Error", JOptionPane.ERROR_MESSAGE);
				}
			} // for
		}
	}

	/**
	 * Picks a file name that does not yet exist in the directory. It tries name.xml first, then
	 * name-description.xml when a description exists, then that base with -0 to -99 appended, and
	 * finally a temp file. Example: for 'Chest' with description 'Adult', when both first names
	 * exist, the result is 'Chest-Adult-0.xml' if that is free.
	 */
	private File getHpExportFile(File theSelectedDirectory, HangingProtocol theProtocol) throws IOException
	{
		File aTestFile = null;
		
		String aFileName = theProtocol.getName();
		aTestFile = new File(theSelectedDirectory, aFileName + ".xml");
		if (!aTestFile.exists())
		{
			return aTestFile;
		}
		
		if (theProtocol.getDescription() != null && !theProtocol.getDescription().isEmpty())
		{
			aFileName = theProtocol.getName() + "-" + theProtocol.getDescription();
			aTestFile = new File(theSelectedDirectory, aFileName + ".xml");
			if (!aTestFile.exists())
			{
				return aTestFile;
			}
		}
		
		// The index runs from 0 to 99, giving one hundred tries before the fallback.
		int anTmpIndex = 0;
		
		do
		{
			String aName = aFileName + "-" + (anTmpIndex++);
			aTestFile = new File(theSelectedDirectory, aName + ".xml");
			
			if (!aTestFile.exists())
			{
				return aTestFile;
			}
		}
		while (anTmpIndex < 100);
		
		// createTempFile inserts a generated part between prefix and suffix to make the name
		// unique. It requires a prefix of at least three characters.
		return File.createTempFile(theProtocol.getName(), ".xml", theSelectedDirectory);
	}

	/**
	 * Serializes a protocol to XML with its identity, creator and timestamp fields omitted. A
	 * compressed steps blob is expanded first, so the file holds the steps in plain form.
	 */
	private String getProtocolsXml(HangingProtocol theProtocol)
	{
		String anXml;
		PacsXStream anXstream = new PacsXStream();
		
		// The id, creator and times are left out of the xml rather than cleared, so the protocol
		// shown in the tables keeps them.
		anXstream.omitField(HangingProtocol.class, "id");
		anXstream.omitField(HangingProtocol.class, "createdBy");
		anXstream.omitField(HangingProtocol.class, "creationTime");
		anXstream.omitField(HangingProtocol.class, "lastModifiedBy");
		anXstream.omitField(HangingProtocol.class, "lastModificationTime");

		// The original blob is saved so it can be put back after serializing; the protocol in the
		// table keeps its compressed form.
		String aStepsBlob = theProtocol.getStepsBlob();
		if (!StringUtils.isNullOrEmpty(theProtocol.getStepsBlob()) && ZipUtils.isCompressed(theProtocol.getStepsBlob()))
		{
			theProtocol.setStepsBlob(ZipUtils.decompress(theProtocol.getStepsBlob()));
		}
		
		anXml = anXstream.toXML(theProtocol);
		theProtocol.setStepsBlob(aStepsBlob);
		return anXml;
	}
	
	/**
	 * Imports a protocol from file with xml content.
	 */
	private void importProtocol()
	{
		LookAndFeelManager.setSynthLookAndFeel();
		
		JFileChooser fc = new JFileChooser();
		fc.setDialogTitle("Please select xml files to import hanging protocols from");
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		// Several files go through a background worker with a progress dialog, while a single file
		// is imported directly on the event thread.
		fc.setMultiSelectionEnabled(true);
		fc.setFileFilter(new FileFilter()
		{
            @Override
            public boolean accept(File file)
            {
                return file.isDirectory() || file.getName().endsWith(".xml");
            }

            @Override
            public String getDescription()
            {
                return "*.xml";
            }
        });
		
		if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
		{
			// Taken only when more than one file is chosen; a single file falls to the else
			// branch.
			if (fc.getSelectedFiles() != null && fc.getSelectedFiles().length > 1)
			{
				// The progress dialog has no parent frame and counts up to the number of chosen
				// files.
				final ImportProgressDialog aProgressDialog = new ImportProgressDialog(null, fc.getSelectedFiles().length);
				
				SwingWorker<Void, Void> aWorker = new SwingWorker<Void, Void>()
				{
					@Override
					public Void doInBackground()
					{
						// Files are imported one after another. A failure is logged and reported,
						// and the loop continues with the next file.
						for (File aFile : fc.getSelectedFiles())
						{
							try
							{
								importHpFromFile(aFile);
								// Progress advances only after a successful import, so failed
								// files leave the bar short of its maximum.
								aProgressDialog.updateProgress();
							}
							catch (Exception anEx)
							{
								itsLogger.error("Error occured while importing file: " + aFile.getName() + ".", anEx);
								
								LookAndFeelManager.setSynthLookAndFeel();
								JOptionPane.showMessageDialog(ManageHangingProtocolsDialog.this,
										"Error occured while importing file: " + aFile.getName() + ".", "Error", JOptionPane.ERROR_MESSAGE);
							}
						} // for
						
						return null;
					}
					
					@Override
					public void done()
					{
						aProgressDialog.setVisible(false);
						
						LookAndFeelManager.setSynthLookAndFeel();
	                    // The count shown is the number of chosen files, including any that
	                    // failed.
	                    JOptionPane.showMessageDialog(ManageHangingProtocolsDialog.this, "Imported " + fc.getSelectedFiles().length + " hanging protocols.",
	                                "Information", JOptionPane.INFORMATION_MESSAGE);
	                    
	                    // SwingWorker runs done on the event thread after the background loop; it
	                    // reloads both the study's menu and the dialog's lists.
	                    reloadHpMenu(true);
	                    loadHangingProtocols();
					}
				};
				
				aWorker.execute();
			}
			else
			{
				File aFile = fc.getSelectedFile();
				if (aFile != null)
				{
					try
					{
						HangingProtocol aProtocol = importHpFromFile(aFile);
						
						LookAndFeelManager.setSynthLookAndFeel();
	                    JOptionPane.showMessageDialog(this, "Protocol " + aProtocol.getName() + " was imported from file " + aFile.getAbsolutePath() + ".",
	                                "Information", JOptionPane.INFORMATION_MESSAGE);
						
						// Single-file import reloads the study menu with reset; ImportAction
						// reloads the dialog's lists afterward.
						reloadHpMenu(true);
					}
					catch (Exception anEx)
					{
						itsLogger.error("Error occured while importing hanging protocol from a file", anEx);
						
						LookAndFeelManager.setSynthLookAndFeel();
						JOptionPane.showMessageDialog(ManageHangingProtocolsDialog.this,
								"Error occured during importing of hanging protocol from a file " + aFile.getAbsolutePath() + ".", "Error", JOptionPane.ERROR_MESSAGE);
						
						return;
					}
				}
			}
		}
	}

	/**
	 * Reads a protocol from XML and clears its id so the server stores it as a new protocol rather
	 * than overwriting one. It returns the saved result from the server.
	 */
	private HangingProtocol importHpFromFile(File aFile) throws Exception
	{
		PacsXStream anXstream = new PacsXStream();
		HangingProtocol protocol = (HangingProtocol) anXstream.fromXML(new FileReader(aFile));
		protocol.setId(null);
		return itsHpClient.saveHangingProtocol(protocol);
	}

	/**
	 * Reloads protocols and re-apply the filter.
	 */
	public void hangingProtocolsUpdated()
	{
		loadHangingProtocols();
	}

	/**
	 * Asks the study window's manager to rebuild its protocol menu; the flag says whether the
	 * current protocol should be reset. Failures are logged and shown instead of thrown, so
	 * callers always go on to reload the dialog's lists.
	 */
	private void reloadHpMenu(boolean isResetCurrentProtocolNeeded)
	{
		try
		{
			itsStudyWindow.getStudyManager().reloadHangingProtocols(isResetCurrentProtocolNeeded);
		}
		catch (Exception e)
		{
			itsLogger.error("Unable to reload hanging protocols for an opened study.", e);

			LookAndFeelManager.setSynthLookAndFeel();
			JOptionPane.showMessageDialog(this, "Unable to reload hanging protocols for an opened study.", "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * <p>Title: ProtocolEditMouseAdapter</p>
	 *
	 */
	public class ProtocolEditMouseAdapter extends MouseAdapter
	{
		private JTable itsTable;

		/**
		 * Holds the table it was attached to, so one adapter type serves both tables.
		 */
		public ProtocolEditMouseAdapter(JTable theTable)
		{
			itsTable = theTable;
		}

		@Override
		public void mouseClicked(MouseEvent theMouseEvent)
		{
			// Double-click to edit hanging protocol
			if (theMouseEvent.getClickCount() > 1)
			{
				// Edits the row under the pointer, which need not be the selected row. A click
				// below the last row gives -1 and is ignored.
				int selectedRow = itsTable.rowAtPoint(theMouseEvent.getPoint());

				if (selectedRow != -1)
				{
					// Get selected row
					SubscribedHpTableModel tableModel = (SubscribedHpTableModel) itsTable.getModel();
					// Converts the view row for the sorter. Unlike EditAction, the protocol is
					// passed as stored, without decompressing its steps blob.
					HangingProtocol protocol = tableModel.getProtocolAtRow(itsTable.convertRowIndexToModel(selectedRow));

					// And open a dialog to edit it
                    modifyProtocol(protocol);
				}
			}
		}
	}

	/**
	 * Applies name or description filter to data and displays it.
	 */
	private void applyFilter()
	{
		// An empty pattern shows the full lists themselves. Because setData keeps the reference,
		// the models then share the dialog's lists.
		if (itsPatternTextField.getText() == null || itsPatternTextField.getText().length() == 0)
		{
			SubscribedHpTableModel m = (SubscribedHpTableModel) itsSubscribedProtocolsTable.getModel();
			m.setData(itsSubscribedProtocols);
			
			m = (AllHpTableModel) itsAllProtocolsTable.getModel();
			m.setData(itsAllProtocols);
			
			return;
		}

		// Upper-casing both sides makes the match case-insensitive. Example: 'ches' becomes 'CHES'
		// and matches the name 'CT Chest' through 'CT CHEST'.
		String aFilter = itsPatternTextField.getText().toUpperCase();

		List<HangingProtocol> allHp = new ArrayList<HangingProtocol>();
		List<HangingProtocol> subHp = new ArrayList<HangingProtocol>();

		for (HangingProtocol protocol : itsAllProtocols)
		{
			// A protocol matches when its name or its description contains the pattern; null
			// fields never match.
			if ((protocol.getName() != null && protocol.getName().toUpperCase().indexOf(aFilter) >= 0)
					|| (protocol.getDescription() != null && protocol.getDescription().toUpperCase().indexOf(aFilter) >= 0))
			{
				allHp.add(protocol);
			}
		}

		// The subscribed list is filtered separately from the all list, with the same test.
		for (HangingProtocol protocol : itsSubscribedProtocols)
		{
			if ((protocol.getName() != null && protocol.getName().toUpperCase().indexOf(aFilter) >= 0)
					|| (protocol.getDescription() != null && protocol.getDescription().toUpperCase().indexOf(aFilter) >= 0))
			{
				subHp.add(protocol);
			}
		}

		SubscribedHpTableModel m = (SubscribedHpTableModel) itsSubscribedProtocolsTable.getModel();
		m.setData(subHp);

		m = (AllHpTableModel) itsAllProtocolsTable.getModel();
		m.setData(allHp);
	}

	/**
	 * Given a Hanging Protocol, the method will check if it was created
	 * by the current user or not. If the protocol is not found on the
	 * server, the error is logged and false is returned.
	 * 
	 * @param theProtocol the protocol to check
	 * @param theErrorMsg the message logged when the protocol is not found on the server
	 * 
	 * @return true it the protocol was created by the user, false otherwise
	 */
	private boolean isProtocolCreatedByCurrentUser(HangingProtocol theProtocol, String theErrorMsg)
	{
		// Defaults to false, so a protocol missing on the server counts as not created by the
		// user.
		boolean anIsProtocolCreatedByCurrentUser = false;
		
		try
		{
			// One server round trip per call.
			anIsProtocolCreatedByCurrentUser = itsHpClient.isCreatedByUser(theProtocol.getId());
		}
		catch (HangingProtocolNotFoundException_Exception e)
		{
			itsLogger.error(theErrorMsg, e);
		}
		
		return anIsProtocolCreatedByCurrentUser;
	}

	/**
	 * <p>Title: SubscribedHpTableModel</p>
	 *
	 */
	public class SubscribedHpTableModel extends AbstractTableModel
	{
		/**
		 * Eight column names, with Steps at index 7. AllHpTableModel replaces this array with nine
		 * names.
		 */
		protected String[] columnNames = { "Name", "Description", "Type", "Created Date", "Created by", "Modified Date", "Modified by", "Steps" };
		/**
		 * Replaced wholesale by setData.
		 */
		protected List<HangingProtocol> protocols = new ArrayList<HangingProtocol>();

		public HangingProtocol getProtocolAtRow(int row)
		{
			// Returns null for an index outside the list, such as -1.
			if (row >= 0 && row < protocols.size())
			{
				return protocols.get(row);
			}

			return null;
		}

		public int getColumnCount()
		{
			return columnNames.length;
		}


		public int getRowCount()
		{
			return protocols.size();
		}

		@Override
		public String getColumnName(int col)
		{
			return columnNames[col];
		}


		/**
		 * Maps a column index to a protocol field. Type shows Global or Private, the two date
		 * columns are converted from the service's time values, and Steps counts the parsed steps.
		 */
		public Object getValueAt(int row, int col)
		{

			switch (col)
			{
				case 0:
					return protocols.get(row).getName();
				case 1:
					return protocols.get(row).getDescription();
				case 2:
					// Compares the level with the GLOBAL level value; anything else shows as
					// Private.
					if (protocols.get(row).getLevel() == HangingProtocolLevel.GLOBAL.getLevel())
					{
						return "Global";
					}
	
					return "Private";
				case 3:
					return WebServiceClientUtils.convertToDate(protocols.get(row).getCreationTime());
				case 4:
					return getCreatedByUserName(row);
				case 5:
					return WebServiceClientUtils.convertToDate(protocols.get(row).getLastModificationTime());
				case 6:
					return getModifiedByUserName(row);
				case 7:
					return getNumberOfSteps(row);
				default:
					return "";		
			}

		}


		/**
		 * The sorter compares by column class, so Timestamp and Integer columns sort by value
		 * rather than as text.
		 */
		@Override
		public Class getColumnClass(int c)
		{
			switch (c)
			{
				case 0:
					return String.class;
				case 1:
					return String.class;
				case 2:
					return String.class;
				case 3:
					return Timestamp.class;
				case 4:
					return String.class;
				case 5:
					return Timestamp.class;
				case 6:
					return String.class;
				case 7:
					return Integer.class;
				default :
					return String.class;
			}
		}

		/*
		 * Don't need to implement this method unless your table's
		 * editable.
		 */
		public boolean isCellEditable(int row, int col)
		{
			return false;
		}

		/*
		 * Don't need to implement this method unless your table's
		 * data can change.
		 */
		public void setValueAt(Object value, int row, int col)
		{
			fireTableCellUpdated(row, col);
		}

		/**
		 * Keeps the passed list itself rather than a copy, and signals that the whole table
		 * changed.
		 */
		public void setData(List<HangingProtocol> protocols)
		{
			this.protocols = protocols;
			fireTableDataChanged();
		}

		/**
		 * Decompresses the blob when needed, parses it into a presentation and counts its steps.
		 * Returns 0 for a null blob, a null presentation or step list, or any parse failure;
		 * failures are logged with the protocol id. Called through getValueAt, so parsing repeats
		 * each time the cell is read.
		 */
		protected int getNumberOfSteps(int row)
		{
			HangingProtocol protocol = protocols.get(row);
			if (protocols != null && protocol.getStepsBlob() != null)
			{
				try
				{
					String stepBlob = protocol.getStepsBlob();
					if (ZipUtils.isCompressed(stepBlob))
					{
						stepBlob = ZipUtils.decompress(stepBlob);
					}

					HangingProtocolPresentation hpp = HangingProtocolManager.createPresentation(stepBlob, null);
					if (hpp == null || hpp.getSteps() == null)
					{
						return 0;
					}
					else
					{
						return hpp.getSteps().size();
					}
				}
				catch (Exception e)
				{
					itsLogger.error("Unable to parse presentation xml for protocol: " + protocol.getId(), e);
					return 0;
				}
			}

			return 0;
		}

		/**
		 * Prefers the creator's user name, then falls back to the createdBy value as text. Returns
		 * an empty string when both are null.
		 */
		protected String getCreatedByUserName(int row)
		{
			HangingProtocol protocol = protocols.get(row);
			if (protocols != null && protocol.getCreatedByUserName() != null)
			{
				return protocol.getCreatedByUserName();
			}

			if (protocols != null && protocol.getCreatedBy() != null)
			{
				return protocol.getCreatedBy().toString();
			}

			return "";
		}

		/**
		 * Same fallback order as getCreatedByUserName, applied to the last modifier.
		 */
		protected String getModifiedByUserName(int row)
		{
			HangingProtocol protocol = protocols.get(row);
			if (protocols != null && protocol.getLastModifiedByUserName() != null)
			{
				return protocol.getLastModifiedByUserName();
			}

			if (protocols != null && protocol.getLastModifiedBy() != null)
			{
				return protocol.getLastModifiedBy().toString();
			}

			return "";
		}
	}

	/**
	 * <p>Title: AllHpTableModel</p>
	 *
	 */
	public class AllHpTableModel extends SubscribedHpTableModel
	{
		/**
		 * Prepends an unnamed marker column; every other column is the base column shifted by one.
		 */
		public AllHpTableModel()
		{
			super();
			columnNames = new String[] { "", "Name", "Description", "Type", "Created Date", "Created by", "Modified Date", "Modified by", "Steps" };
		}

		public Object getValueAt(int row, int col)
		{
			if (col == 0)
			{
				HangingProtocol p = protocols.get(row);
				// Shows '*' when the subscribed flag set in loadHangingProtocols is true; a null
				// flag counts as not subscribed.
				return p != null && p.isSubscribed() != null && p.isSubscribed().booleanValue() ? "*" : "";
			}

			// Example: view column 2 (Description) reads base column 1.
			return super.getValueAt(row, col - 1);
		}

		/**
		 * Same classes as the base model, shifted one place to make room for the marker column.
		 */
		@Override
		public Class getColumnClass(int c)
		{
			switch (c)
			{
				case 0:
					return String.class;
				case 1:
					return String.class;
				case 2:
					return String.class;
				case 3:
					return String.class;
				case 4:
					return Timestamp.class;
				case 5:
					return String.class;
				case 6:
					return Timestamp.class;
				case 7:
					return String.class;
				case 8:
					return Integer.class;
				default :
					return String.class;
			}
		}
	}

	/**
	 * <p>Title: SubscribeAction</p>
	 *
	 */
	private class SubscribeAction extends AbstractAction
	{
		public SubscribeAction()
		{
			ImageIcon image = ImageLoader.getImageIcon("plus.png");
			putValue(SMALL_ICON, image);

			putValue(NAME, "Subscribe");
			// Starts disabled; enableControls turns it on from the selection.
			setEnabled(false);
		}

		public void actionPerformed(ActionEvent arg0)
		{
			LookAndFeelManager.setSynthLookAndFeel();
			
			// The selection is captured once and reused, including inside the queued task below.
			final List<HangingProtocol> selectedProtocols = getSelectedProtocols();
			
			if (selectedProtocols.size() < 1)
			{
				LookAndFeelManager.setSynthLookAndFeel();
				
				JOptionPane.showMessageDialog(ManageHangingProtocolsDialog.this, "Hanging Protocol was not selected.", "Error", JOptionPane.ERROR_MESSAGE);
			}
			else if (getSelectedProtocols().size() == 1 && JOptionPane.showConfirmDialog(ManageHangingProtocolsDialog.this, "Do you want to subscribe protocol "
					+ selectedProtocols.get(0).getName() + "?", "Confirm", JOptionPane.YES_NO_OPTION,
					JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION)
			{
				// Single selection: after confirmation, the level-or-creator test is repeated
				// before subscribing, and the menu is reloaded without resetting the current
				// protocol.
				try
				{
					boolean anIsProtocolCreatedByCurrentUser = isProtocolCreatedByCurrentUser(selectedProtocols.get(0), "could not find protocol on the server");
					
					if (selectedProtocols.get(0).getLevel().intValue() == 1 || anIsProtocolCreatedByCurrentUser)
					{
						subscribeProtocol(selectedProtocols.get(0));
						reloadHpMenu(false);
					}
				}
				catch (InsufficientPrivilegesException_Exception e)
				{
					LookAndFeelManager.setSynthLookAndFeel();
	                JOptionPane.showMessageDialog(ManageHangingProtocolsDialog.this,
	                        "Unable to subscribe due to insufficient privileges.", "Error", JOptionPane.ERROR_MESSAGE);
				}
				
				// Reloads the lists whether the subscribe succeeded, was skipped or was refused.
				loadHangingProtocols();
			}
			else if (selectedProtocols.size() > 1)
			{
				// Keeps only unsubscribed protocols that pass the same level-or-creator test used
				// by enableControls; the confirmation then shows their count.
				final List<HangingProtocol> protocolsToSubscribeTo = new ArrayList<HangingProtocol>();
				
				for (HangingProtocol protocol : selectedProtocols)
				{
					if (!isSubscribed(protocol))
					{
						boolean anIsProtocolCreatedByCurrentUser = isProtocolCreatedByCurrentUser(protocol, "could not find protocol on the server");
						if (protocol.getLevel().intValue() == 1 || anIsProtocolCreatedByCurrentUser)
						{
							protocolsToSubscribeTo.add(protocol);
						}
					}
				}
				
				if (protocolsToSubscribeTo.size() > 0)
				{
					if (JOptionPane.showConfirmDialog(ManageHangingProtocolsDialog.this, "Do you want to subscribe " + protocolsToSubscribeTo.size()
							+ " protocols from selection?", "Confirm", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION)
					{
						// Queued on the event thread, so the server call and the reload run after
						// the confirmation dialog has closed.
						SwingUtilities.invokeLater(new Runnable()
						{
							public void run()
							{
								try
								{
									subscribeProtocolList(protocolsToSubscribeTo);
								}
								catch (InsufficientPrivilegesException_Exception e)
								{
									LookAndFeelManager.setSynthLookAndFeel();
									JOptionPane.showMessageDialog(ManageHangingProtocolsDialog.this,
											"Unable to subscribe due to insufficient privileges.", "Error", JOptionPane.ERROR_MESSAGE);
								}
								
								loadHangingProtocols();
							}
						});
					}
				}
			}
		}
	}

	/**
	 * <p>Title: UnsubscribeAction</p>
	 *
	 */
	private class UnsubscribeAction extends AbstractAction
	{
		public UnsubscribeAction()
		{
			ImageIcon image = ImageLoader.getImageIcon("minus.png");
			putValue(SMALL_ICON, image);

			putValue(NAME, "Unsubscribe");
			// Starts disabled; enableControls turns it on from the selection.
			setEnabled(false);
		}

		public void actionPerformed(ActionEvent arg0)
		{
			LookAndFeelManager.setSynthLookAndFeel();
			
			final List<HangingProtocol> selectedProtocols = getSelectedProtocols();
			
			if (selectedProtocols.size() < 1)
			{
				LookAndFeelManager.setSynthLookAndFeel();
				JOptionPane.showMessageDialog(ManageHangingProtocolsDialog.this, "Hanging Protocol was not selected.", "Error", JOptionPane.ERROR_MESSAGE);
			}
			else if (getSelectedProtocols().size() == 1 && JOptionPane.showConfirmDialog(ManageHangingProtocolsDialog.this, "Do you want to unsubscribe protocol "
					+ selectedProtocols.get(0).getName() + "?", "Confirm", JOptionPane.YES_NO_OPTION,
					JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION)
			{
				try
				{
					// unsubscribeProtocol also reloads the study menu and decides by itself
					// whether to reset the current protocol.
					unsubscribeProtocol(selectedProtocols.get(0));
				}
				catch (InsufficientPrivilegesException_Exception e)
				{
					LookAndFeelManager.setSynthLookAndFeel();
	                JOptionPane.showMessageDialog(ManageHangingProtocolsDialog.this,
	                        "Unable to unsubscribe due to insufficient privileges.", "Error", JOptionPane.ERROR_MESSAGE);
				}
				// Lists are reloaded even when the server refused.
				loadHangingProtocols();
			}
			else if (selectedProtocols.size() > 1)
			{
				// Counted only for the confirmation text; the queued task checks each protocol
				// again.
				int subscribedProtocols = 0;
				
				for (HangingProtocol protocol : selectedProtocols)
				{
					if (isSubscribed(protocol))
					{
						subscribedProtocols++;
					}
				}
				
				if (subscribedProtocols > 0)
				{
					if (JOptionPane.showConfirmDialog(ManageHangingProtocolsDialog.this, "Do you want to unsubscribe " + subscribedProtocols
							+ " protocols from selection?", "Confirm", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION)
					{
						SwingUtilities.invokeLater(new Runnable()
						{
							public void run()
							{
								// Each subscribed protocol is unsubscribed by its own server call,
								// and each call reloads the study menu once. A refusal for one
								// protocol is reported and the rest continue.
								for (HangingProtocol protocol : selectedProtocols)
								{
									if (isSubscribed(protocol))
									{
										try
										{
											unsubscribeProtocol(protocol);
										}
										catch (InsufficientPrivilegesException_Exception e)
										{
											LookAndFeelManager.setSynthLookAndFeel();
											JOptionPane.showMessageDialog(ManageHangingProtocolsDialog.this,
													"Unable to unsubscribe due to insufficient privileges.\nProtocol: " + protocol.getName(), "Error", JOptionPane.ERROR_MESSAGE);
										}
									}
								}
								
								loadHangingProtocols();
							}
						});
					}
				}
			}
		}
	}

	/**
	 * <p>Title: DeleteAction</p>
	 *
	 */
	private class DeleteAction extends AbstractAction
	{
		public DeleteAction()
		{
			ImageIcon image = ImageLoader.getImageIcon("clear.png");
			putValue(SMALL_ICON, image);

			putValue(NAME, "Delete");
			// Starts disabled; enableControls enables it only for a single selection the user may
			// delete.
			setEnabled(false);
		}

		public void actionPerformed(ActionEvent arg0)
		{
			LookAndFeelManager.setSynthLookAndFeel();
			
			List<HangingProtocol> selectedProtocols = getSelectedProtocols();
			
			if (selectedProtocols.size() < 1)
			{
				LookAndFeelManager.setSynthLookAndFeel();
				JOptionPane.showMessageDialog(ManageHangingProtocolsDialog.this, "Hanging Protocol was not selected.", "Error", JOptionPane.ERROR_MESSAGE);
			}
			else if (selectedProtocols.size() > 1)
			{
				LookAndFeelManager.setSynthLookAndFeel();
				JOptionPane.showMessageDialog(ManageHangingProtocolsDialog.this, "Please selected a single protocol to edit.", "Error", JOptionPane.ERROR_MESSAGE);
			}
			else
			{
				// Deletion goes ahead only when DeleteHangingProtocolDialog.showDialog returns
				// true; deleteProtocol then also reloads the study menu.
				if (DeleteHangingProtocolDialog.showDialog(getOwner(), itsServerUrl, selectedProtocols.get(0)))
				{
					try
					{
						deleteProtocol(selectedProtocols.get(0));
					}
					catch (HangingProtocolNotFoundException_Exception e)
					{
						LookAndFeelManager.setSynthLookAndFeel();
						JOptionPane.showMessageDialog(ManageHangingProtocolsDialog.this, "Unable to delete hanging protocol.", "Error", JOptionPane.ERROR_MESSAGE);
					}
					catch (InsufficientPrivilegesException_Exception e)
					{
						LookAndFeelManager.setSynthLookAndFeel();
		                JOptionPane.showMessageDialog(ManageHangingProtocolsDialog.this,
		                        "Unable to delete due to insufficient privileges.", "Error", JOptionPane.ERROR_MESSAGE);
					}
					
					// Lists reload after a delete attempt, whether it succeeded or not.
					loadHangingProtocols();
				}
			}
		}
	}

	/**
	 * <p>Title: EditAction</p>
	 *
	 */
	private class EditAction extends AbstractAction
	{
		public EditAction()
		{
			ImageIcon image = ImageLoader.getImageIcon("edit.png");
			putValue(SMALL_ICON, image);

			putValue(NAME, "Edit");
			setEnabled(false);
		}

		public void actionPerformed(ActionEvent arg0)
		{
			LookAndFeelManager.setSynthLookAndFeel();
			
			List<HangingProtocol> selectedProtocols = getSelectedProtocols();
			
			if (selectedProtocols.size() < 1)
			{
				LookAndFeelManager.setSynthLookAndFeel();
				JOptionPane.showMessageDialog(ManageHangingProtocolsDialog.this, "Hanging Protocol was not selected.", "Error", JOptionPane.ERROR_MESSAGE);
			}
			else if (selectedProtocols.size() > 1)
			{
				LookAndFeelManager.setSynthLookAndFeel();
				JOptionPane.showMessageDialog(ManageHangingProtocolsDialog.this, "Please selected a single protocol to edit.", "Error", JOptionPane.ERROR_MESSAGE);
			}
			else
			{
				HangingProtocol protocol = selectedProtocols.get(0);
				
				// decompress to generate image references
				String stepBlob = protocol.getStepsBlob();
				if (ZipUtils.isCompressed(stepBlob))
				{
					stepBlob = ZipUtils.decompress(stepBlob);
				}
				
				// The decompressed blob is written back into the listed protocol. Both the object
				// handed to the save dialog and the table row now hold the uncompressed steps.
				protocol.setStepsBlob(stepBlob);
				modifyProtocol(protocol);
			}
		}
	}

	/**
	 * <p>Title: CopyAction</p>
	 *
	 */
	private class CopyAction extends AbstractAction
	{
		public CopyAction()
		{
			ImageIcon image = ImageLoader.getImageIcon("copy.png");
			putValue(SMALL_ICON, image);

			putValue(NAME, "Copy");
			setEnabled(false);
		}

		public void actionPerformed(ActionEvent arg0)
		{
			LookAndFeelManager.setSynthLookAndFeel();
			
			List<HangingProtocol> selectedProtocols = getSelectedProtocols();
			
			if (selectedProtocols.size() < 1)
			{
				LookAndFeelManager.setSynthLookAndFeel();
				JOptionPane.showMessageDialog(ManageHangingProtocolsDialog.this, "Hanging Protocol was not selected.", "Error", JOptionPane.ERROR_MESSAGE);
			}
			else if (selectedProtocols.size() > 1)
			{
				LookAndFeelManager.setSynthLookAndFeel();
				JOptionPane.showMessageDialog(ManageHangingProtocolsDialog.this, "Please selected a single protocol to copy.", "Error", JOptionPane.ERROR_MESSAGE);
			}
			else
			{
				try
				{
					// Insufficient privileges get their own message. Any other failure, including
					// the size limit, is logged and shown with a generic message.
					copyProtocol(selectedProtocols.get(0));
				}
				catch (InsufficientPrivilegesException_Exception e)
				{
					LookAndFeelManager.setSynthLookAndFeel();
					JOptionPane.showMessageDialog(ManageHangingProtocolsDialog.this,
									"Unable to copy due to insufficient privileges.", "Error", JOptionPane.ERROR_MESSAGE);
				}
				catch (Exception e)
				{
					itsLogger.error("Error occured while copying the hanging protocol", e);
					
					JOptionPane.showMessageDialog(ManageHangingProtocolsDialog.this, "Error occured while copying the hanging protocol.", "Error", JOptionPane.ERROR_MESSAGE);
				}
				
				// Reloads the lists from the server after the copy attempt, whatever its outcome.
				loadHangingProtocols();
			}
		}
	}

	/**
	 * <p>Title: ExportAction</p>
	 *
	 */
	private class ExportAction extends AbstractAction
	{
		public ExportAction()
		{
			ImageIcon image = ImageLoader.getImageIcon("export.png");
			putValue(SMALL_ICON, image);

			putValue(NAME, "Export");
			setEnabled(false);
		}

		public void actionPerformed(ActionEvent arg0)
		{
			LookAndFeelManager.setSynthLookAndFeel();
			
			List<HangingProtocol> selectedProtocols = getSelectedProtocols();
			
			if (selectedProtocols.size() < 1)
			{
				LookAndFeelManager.setSynthLookAndFeel();
				JOptionPane.showMessageDialog(ManageHangingProtocolsDialog.this, "Hanging Protocol was not selected.", "Error", JOptionPane.ERROR_MESSAGE);
			}
			else if (selectedProtocols.size() > 1)
			{
				// Several selected protocols are written one file each into a chosen directory; a
				// single one goes through a save-as dialog.
				exportProtocols(selectedProtocols);
			}
			else
			{
				exportProtocol(selectedProtocols.get(0));
			}
		}
	}

	/**
	 * <p>Title: ImportAction</p>
	 *
	 */
	private class ImportAction extends AbstractAction
	{
		public ImportAction()
		{
			ImageIcon image = ImageLoader.getImageIcon("import.png");
			putValue(SMALL_ICON, image);

			// Never disabled: the constructor leaves it enabled, and enableControls does not touch
			// the import pair.
			putValue(NAME, "Import");
		}

		public void actionPerformed(ActionEvent arg0)
		{
			importProtocol();
			// Runs right after importProtocol returns. For several files the background worker may
			// still be importing, and its done step reloads again.
			loadHangingProtocols();
		}
	}
	
	/**
	 * Small non-modal, always-on-top progress window that makes itself visible from its own
	 * constructor.
	 */
	private class ImportProgressDialog extends SynthDialog
	{
		private JProgressBar itsProgressBar;
		
		ImportProgressDialog(Frame theParent, int theMax)
		{
			super(theParent, "Importing hanging protocols");
			setLocationRelativeTo(theParent);  
			setModal(false);
			setAlwaysOnTop(true); 

			getContentPane().setLayout(new BorderLayout());
			
			itsProgressBar = new JProgressBar();
			
			itsProgressBar.setMinimum(0);
			// The maximum equals the number of files, so each successful import fills one step.
			itsProgressBar.setMaximum(theMax);
			itsProgressBar.setIndeterminate(false);
			itsProgressBar.setValue(0);
			itsProgressBar.setStringPainted(true);
			itsProgressBar.setString("Importing...");
			
			// The progress bar itself becomes the whole content pane.
			setContentPane(itsProgressBar);
			
			// Dispose the dialog when it is closed
			setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);  
			setMinimumSize(new Dimension(400, 50));
			pack();
				
			// Shown during construction, so creating the dialog is enough to display it.
			setVisible(true);
		}
		
		/**
		 * Adds one step and never goes past the maximum set from the file count.
		 */
		public void updateProgress()
		{
			itsProgressBar.setIndeterminate(false);
			if (itsProgressBar.getValue() < itsProgressBar.getMaximum())
			{
				itsProgressBar.setValue(itsProgressBar.getValue() + 1);
			}
		}
	}
}
