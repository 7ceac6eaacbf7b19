/*
 * Shows a window listing the prior studies of the patient in a study window, and opens the one the
 * user picks as a comparison study. showDialog sets the look and feel and the shared logger, and
 * the constructor then builds and shows the dialog. A double-click, Enter or the load button sends
 * the selected row to compareStudy. compareStudy either loads the study from the archive or places
 * it in the study container, then disposes the dialog. A single click or an arrow key sends the
 * row to changeBtnState, which sets the load button from the study's availability status.
 */
package com.torvodor.viewer.synth.ui;

import com.torvodor.client.worklist.core.util.AvailabilityStatusClient;
import com.torvodor.client.worklist.core.util.AvailabilityStatusManager;
import com.torvodor.models.StudySynopsis;
import com.torvodor.study.model.Study;
import com.torvodor.viewer.app.ImageCacheManager;
import com.torvodor.viewer.command.study.OpenStudy;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.common.DataPanel;
import com.torvodor.viewer.synth.ui.common.JDataTable;
import com.torvodor.viewer.synth.ui.common.PatientInformationPanel;
import com.torvodor.viewer.synth.ui.model.StudySelectionTableDataModel;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.ui.LayoutModel;
import com.torvodor.viewer.util.StudyUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

import org.apache.log4j.Logger;

/**
 * Holds the window it was opened from, and the table model built from that window, so row indexes
 * from the table can be mapped back to StudySynopsis entries.
 */
public class StudySelectionDialog extends SynthDialog implements ActionListener
{
	private static final long serialVersionUID = 1L;
	private JTable itsPriorTable;
	private Study itsCurrentStudy;
	private String TITLE_PRIOR_EXAMS = "Prior Exams";
	private String LOAD_COMPARISON_STUDY = "LOAD COMPARISON STUDY";
	private String RETRIEVE_COMPARISON_STUDY = "RETRIEVE COMPARISON STUDY";
	private String CANCEL = "Cancel";
	private StudyWindow itsWindow;
	private MouseAdapter itsMouseListener;
	private JPanel itsControlPanel;
	private DataPanel itsPriorExamPanel;
	private JButton itsBtnLoadComparisonStudy;
	private JButton itsBtnCancel;
	private StudySelectionTableDataModel itsTableModel;
	private KeyListener itsKeyListener; 
	
	/**
	 * Static and assigned only in showDialog, so every dialog shares the logger set by the last
	 * showDialog call.
	 */
	private static Logger itsLogger;
	
	/**
	 * Sets the look and feel before the constructor runs, so the components created in initGUI
	 * pick it up; theSource is passed on but the constructor does not read it.
	 */
	public static void showDialog(JFrame theOwner, final StudyWindow theStudyWindow, final Object theSource)
	{
		LookAndFeelManager.setSynthLookAndFeel();
	
		itsLogger = Logger.getLogger(StudySelectionDialog.class);
		
		new StudySelectionDialog (theOwner, theStudyWindow, theSource);
	}
	
	public StudySelectionDialog(JFrame theOwner, final StudyWindow theStudyWindow, final Object theSource)
	{
		super(theOwner);
		
		itsWindow = theStudyWindow;
		itsCurrentStudy = theStudyWindow.getStudy();
		
		// initGUI must run after itsWindow and itsCurrentStudy are set, because the table model
		// and the patient panel read them.
		initGUI();
		setSize(635, 379);
		setVisible(true);
	}
	
	private void initGUI() 
	{
		try {
		
			GridBagLayout thisLayout = new GridBagLayout();
			// Only the middle row and the first two columns have weight, so extra height goes to
			// the table row.
			thisLayout.rowWeights = new double[] {0.0, 0.1, 0.0};
			thisLayout.rowHeights = new int[] {65, 174, 32};
			thisLayout.columnWeights = new double[] {0.1, 0.1, 0.0};
			thisLayout.columnWidths = new int[] {565, 20, 20};
			setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			setTitle(TITLE_PRIOR_EXAMS);
			getContentPane().setLayout(thisLayout);
			
			itsControlPanel = new JPanel();
			GridBagLayout jPanel1Layout1 = new GridBagLayout();
			jPanel1Layout1.rowWeights = new double[] {0.0};
			jPanel1Layout1.rowHeights = new int[] {27};
			jPanel1Layout1.columnWeights = new double[] {0.1, 0.0, 0.0};
			jPanel1Layout1.columnWidths = new int[] {340, 219, 87};
			itsControlPanel.setLayout(jPanel1Layout1);
			getContentPane().add(itsControlPanel, new GridBagConstraints(0, 2, 4, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(35, 0, 10, 10), 0, 0));
			
			itsBtnLoadComparisonStudy = WidgetFactory.getInstance().getJButton(LOAD_COMPARISON_STUDY);
			// A gridy of -1 is GridBagConstraints.RELATIVE, placing the button after the
			// previously added component.
			itsControlPanel.add(itsBtnLoadComparisonStudy, new GridBagConstraints(1, -1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
			itsBtnLoadComparisonStudy.addActionListener(this);
			
			itsBtnCancel = WidgetFactory.getInstance().getJButton(CANCEL);
			itsControlPanel.add(itsBtnCancel, new GridBagConstraints(2, -1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 10, 0, 10), 0, 0));
			itsBtnCancel.addActionListener(this);
			
			itsPriorExamPanel = new DataPanel();
			GridBagLayout jPanel1Layout = new GridBagLayout();
			jPanel1Layout.rowWeights = new double[] {0.1, 0.0};
			jPanel1Layout.rowHeights = new int[] {7, 31};
			jPanel1Layout.columnWeights = new double[] {0.1};
			jPanel1Layout.columnWidths = new int[] {7};
			itsPriorExamPanel.setLayout(jPanel1Layout);
			getContentPane().add(itsPriorExamPanel, new GridBagConstraints(0, 1, 3, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(4, 10, 0, 10), 0, 0));
			
			JScrollPane scrollPane = new JScrollPane();
			itsPriorExamPanel.add(scrollPane, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(15, 11, 3, 11), 0, 0));
		
			itsPriorTable = new SelectStudyTable();
			scrollPane.setViewportView(itsPriorTable);
			
			itsTableModel = new StudySelectionTableDataModel(itsWindow);
			// The model must be set before the patient panel is built below, since that panel is
			// given the table's row count.
			itsPriorTable.setModel(itsTableModel);
			
			itsMouseListener = new MouseAdapter()
			{
				@Override
				public void mouseClicked(MouseEvent theMouseEvent)
				{
					int selectedRow = itsPriorTable.rowAtPoint(theMouseEvent.getPoint());
					// rowAtPoint gives -1 for a click below the last row, which both handlers
					// ignore.
					if (theMouseEvent.getClickCount() > 1)
						StudySelectionDialog.this.compareStudy(selectedRow);
					else if (theMouseEvent.getClickCount() == 1)
						StudySelectionDialog.this.changeBtnState(selectedRow);
				}
			};			
			itsPriorTable.addMouseListener(itsMouseListener);
			
			JTableHeader aHeader = itsPriorTable.getTableHeader();
			// The table is repainted while a header column is dragged.
			aHeader.setUpdateTableInRealTime(true);
			((DefaultTableCellRenderer)aHeader.getDefaultRenderer()).setHorizontalAlignment(SwingConstants.CENTER);
			aHeader.addMouseListener(itsTableModel.new ColumnListener(itsPriorTable));
						
			JLabel aCommentsLbl = new JLabel();
			itsPriorExamPanel.add(aCommentsLbl, new GridBagConstraints(0, -1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 10, 0, 10), 0, 0));
			aCommentsLbl.setText("Click on a row to highlight the Study");
			aCommentsLbl.setFont(new java.awt.Font("Tahoma",Font.PLAIN,12));
			
			PatientInformationPanel anInfoPanel = new PatientInformationPanel(itsCurrentStudy.getPatientName(), itsCurrentStudy.getPatientID(), itsCurrentStudy.getPtIDIssuer(),
					  itsCurrentStudy.getPatientBirthDate(), itsCurrentStudy.getPatientSex(), "", itsPriorTable.getRowCount(), itsCurrentStudy.getStudyDate(), false);
			getContentPane().add(anInfoPanel, new GridBagConstraints(0, 0, 3, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));
			
			itsPriorTable.addKeyListener(new KeyListener(){
				@Override
				public void keyPressed(KeyEvent theEvent) 
				{
					if (theEvent.getKeyCode() == KeyEvent.VK_ENTER)
						compareStudy(itsPriorTable.getSelectedRow());
					if (theEvent.getKeyCode() == KeyEvent.VK_ESCAPE)
					{
						removeListener();
						dispose();
					}
				}
				@Override
				public void keyReleased(KeyEvent theEvent) 
				{
					// Handled on release, by which time the table has already moved the selection,
					// so the button reflects the newly selected row.
					if (theEvent.getKeyCode() == KeyEvent.VK_UP ||
						theEvent.getKeyCode() == KeyEvent.VK_DOWN)
					{
						changeBtnState(itsPriorTable.getSelectedRow());
					}
				}
				@Override
				public void keyTyped(KeyEvent theEvent) {}
			});
			
			getRootPane().setDefaultButton(itsBtnLoadComparisonStudy);
			
			setFocusCycleRoot(true);
			setSize(635, 389);
			setMinimumSize(new Dimension(650, 500));
			
		}catch(Exception theException){
			itsLogger.error(theException.getMessage());
		}
	}

	@Override
	public void actionPerformed(ActionEvent theEvent)
	{
		Object buttonActionPerformed = theEvent.getSource();
		
		// Any source other than the load button, which in practice is Cancel, closes the dialog.
		if(buttonActionPerformed.equals(itsBtnLoadComparisonStudy))
			compareStudy(itsPriorTable.getSelectedRow());
		else
		{
			removeListener();
			dispose();
		}	
	}

	/**
	 * Example: with a two-row table and row 1 selected, the second StudySynopsis is taken; if the
	 * study manager returns no Study for its UID, an archive load is started instead. In both
	 * cases the dialog then closes, while -1 leaves it open.
	 */
	private void compareStudy(int theSelectedStudyIndex)
	{
		if(theSelectedStudyIndex != -1)
		{
			StudyWindowManager studyContainer = itsWindow.getOwner();
			List<StudySynopsis> aStudyData = itsTableModel.getItsStudyData();
			StudySynopsis aStudySynopsis = aStudyData.get(theSelectedStudyIndex);
			Study aStudy = itsWindow.getStudyManager().getStudyLoadIfNeeded(aStudySynopsis.getStudyInstanceUid());
			if (aStudy == null) 
			{
				StudyUtils.loadArchiveStudy(itsWindow.getStudyManager(), aStudySynopsis.getStudyInstanceUid());
			}
			else 
			{
				//Load Presentation States
				OpenStudy.addForeignPresentationState(itsWindow.getStudyManager(), aStudySynopsis.getStudyInstanceUid());
				// With one cell, the study opens as a single comparison and the container gets a
				// new 1, 2 layout; otherwise it replaces the study in the comparison cycle window.
				if (studyContainer.getLayoutModel().getNumCells() == 1)
				{
					studyContainer.openSingleComparisonStudy(aStudy);
					studyContainer.setLayoutModel(new LayoutModel(1, 2));
				}
				else
				{
					StudyWindow comparisonStudyWindow = itsWindow.getOwner().getComparisonStudyCycleWindow();
					comparisonStudyWindow.setStudy(aStudy);
				}
				
				// The study is registered with the image cache and then cached, which happens only
				// for a study that was already available.
				ImageCacheManager.getInstance().addStudy(aStudy.getStudyInstanceUID());
				ImageCacheManager.getInstance().cacheStudy(aStudy.getStudyInstanceUID());
				
			}
			removeListener();
			dispose();
		}
	}
	
	/**
	 * Detaches the handlers this dialog added, so a disposed dialog no longer reacts to button,
	 * mouse or key events.
	 */
	private void removeListener()
	{
		itsBtnLoadComparisonStudy.removeActionListener(this);
		itsBtnCancel.removeActionListener(this);
		itsPriorTable.removeMouseListener(itsMouseListener);
		itsPriorTable.removeKeyListener(itsKeyListener);
	}
	
	/**
	 * Builds a dialog through the Boolean constructor, which skips initGUI and leaves every field
	 * null.
	 */
	public static Object getGUIBuilderInstance ( ) {
		return new StudySelectionDialog (Boolean.FALSE);
	}
	
	public StudySelectionDialog ( Boolean initGUI ) {}
	
	/**
	 * A table with fixed 23-pixel rows, no grid and no cell spacing. It fills the viewport height,
	 * so clicks below the last row still reach the table's mouse listener.
	 */
	class SelectStudyTable extends JDataTable
	{
		private static final long serialVersionUID = 1L;

		public SelectStudyTable()
		{
			setRowHeight(23);
			setBackground(Color.white);
			setShowGrid(false);
			setForeground(Color.BLACK);
			setFillsViewportHeight(true);
			setIntercellSpacing(new Dimension(0, 0));
		}
	}
	
	/**
	 * Reads the availability status of the selected row's study and sets the load button's enabled
	 * state and label from it. A row of -1 or a null status container leaves the button as it was.
	 */
	private void changeBtnState(int theSelectedStudyIndex)
	{
		if(theSelectedStudyIndex != -1)
		{
			StudySynopsis aStudySynopsis = itsTableModel.getItsStudyData().get(theSelectedStudyIndex);
			AvailabilityStatusClient.AvailabilityStatusContainer aAvailabilityStatusContainer = AvailabilityStatusManager.getInstance().getAvailabilityStatusContainer(aStudySynopsis.getStudyInstanceUid(), true, 0L);			
			if (aAvailabilityStatusContainer != null)
			{	
				// Status 101: the study can be loaded directly
				if (aAvailabilityStatusContainer.getAvailabilityStatus() == 101)
				{
					itsBtnLoadComparisonStudy.setEnabled(true);
					itsBtnLoadComparisonStudy.setText(LOAD_COMPARISON_STUDY);
				}
				// Status -5: the study has to be retrieved first
				else if (aAvailabilityStatusContainer.getAvailabilityStatus() == -5)
				{
					itsBtnLoadComparisonStudy.setEnabled(true);
					itsBtnLoadComparisonStudy.setText(RETRIEVE_COMPARISON_STUDY);
				}
				else
				{
					itsBtnLoadComparisonStudy.setEnabled(false);
					itsBtnLoadComparisonStudy.setText(LOAD_COMPARISON_STUDY);
				}
			}
		}
	}
}
