/*
 * A Swing dialog for resolving QC exceptions. It lists candidate studies and lets the user either
 * merge them into one chosen study or delete individual studies on a server. After the UI is
 * built, a background worker asks the exam service for study UIDs matching the "MQE" status and
 * the baseline UID. Each listed study and the baseline study are then looked up and added as rows
 * to a shared table model. If the baseline cannot be found, a DICOM query runs under a spinning
 * indicator, and its listener adds rows and updates the status label. Proceed merges using the
 * selected row, and the table's delete notifications remove single studies.
 */
package com.zennerel.pacs.qc.editor.ui.exception;

import com.torvodor.study.model.Study;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.container.ImageViewerContentPane;
import com.torvodor.viewer.remote.client.ExamServiceClient;
import com.torvodor.viewer.remote.client.QCOperationClient;
import com.torvodor.viewer.remote.client.QcStudy;
import com.torvodor.viewer.remote.client.QcStudyList;
import com.torvodor.viewer.service.QCParams;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.osc.model.DICOMQueryRetrieveStudySummary;
import com.torvodor.viewer.synth.osc.query.DICOMQueryRetrieve;
import com.torvodor.viewer.synth.osc.query.DICOMQueryRetrieveListener;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.progressindicator.SpinningProgressIndicator;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.util.StudyLocator;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.pacs.qc.core.QCRequestManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.ScrollPaneLayout;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.apache.log4j.Logger;

public class  QCExceptionDialog extends SynthDialog
{
	private static final long serialVersionUID = -2879711718499510731L;

	/**
	 * This is the base prompt shown in the status label. The DICOM listener appends a loading
	 * notice to it during progress and restores the bare text when the query finishes.
	 */
	private static final String itsDialogText = "Please select the study's demographics to use";
	
	private JPanel itsContentPanel;
	private JPanel itsMessagePanel;
	private JButton itsProceedButton;
	private JButton itsCancelButton;
	
	private QCExceptionTable itsQCExceptionTable;
    private QCExceptionTableModel itsQCExceptionTableModel;
    /**
     * Passed to the table so the table can ask this dialog to delete a study. The row it reports
     * is a view index, which deleteRow converts to a model index.
     */
    private DeleteNotifyListener itsDeleteNotifyListener;
	
	private static final Logger itsLogger = Logger.getLogger( QCExceptionDialog.class );
	
	private String itsBaselineStudyInstanceUID;
	private String itsServerURL;
	
	private JLabel itsLabelStatus;
	/**
	 * Created only when the baseline lookup returns null and the DICOM fallback starts, and null
	 * otherwise. Every dispose call therefore checks it first.
	 */
	private SpinningProgressIndicator itsSpinningProgressIndicator;
	
	public QCExceptionDialog( String serverURL, StudyManager studyManager, StudyLocator studyLocator, String studyInstanceUID )
	{
	    itsServerURL = serverURL;
	    itsDeleteNotifyListener = new DeleteNotifyListener();
	    // The model must exist before initComponents, which hands it to the table. The study query
	    // starts last, so its workers fill a table that is already built.
	    itsQCExceptionTableModel = new QCExceptionTableModel();
	    initComponents();
	    setTitle("QC Exception Handler");
	    itsBaselineStudyInstanceUID = studyInstanceUID;
	    queryStudyData(studyLocator, studyInstanceUID);
	}
	
	public static void showDialog( String serverUrl, ImageViewerContentPane theOwner, StudyManager studyManager, StudyLocator studyLocator, String studyInstanceUID )
	{
		// The look and feel is set before construction so that the components created in
		// initComponents use it. The dialog is packed before it is centred over the owner, so the
		// centring uses its final size.
		LookAndFeelManager.setSynthLookAndFeel();
		QCExceptionDialog aMainDialog = new QCExceptionDialog( serverUrl, studyManager, studyLocator, studyInstanceUID );
		aMainDialog.setDefaultCloseOperation( JFrame.DISPOSE_ON_CLOSE );
		aMainDialog.pack();
		aMainDialog.setLocationRelativeTo( theOwner );
		aMainDialog.setVisible( true );
	}
	
	/**
	 * This method creates all UI components and lays them on the screen
	 */
	private void initComponents()
	{
		// A single listener serves both buttons and tells them apart by event source. It is held
		// as a MouseListener, so it has to be cast to ActionListener when it is registered.
		MouseListener anActionListener = new QCExceptionActionListener();
		itsContentPanel = new JPanel( new GridBagLayout() );
		itsContentPanel.setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );

		itsMessagePanel = new JPanel( new BorderLayout() );
		itsMessagePanel.setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );
		itsMessagePanel.setAlignmentX( Component.CENTER_ALIGNMENT );
		
		itsLabelStatus = new JLabel( "<html><align='centre'> <b>" + itsDialogText + "</b></align></br></html>" );
		itsMessagePanel.add(itsLabelStatus, BorderLayout.CENTER );
		
		itsProceedButton = WidgetFactory.getInstance().getJButton( "Proceed" );
		itsCancelButton = WidgetFactory.getInstance().getJButton( "Cancel" );
		
		// This must come after both buttons are created, because getButtonPanel places these exact
		// instances into the layout.
		addComponents();
		itsCancelButton.addActionListener( ( ActionListener ) anActionListener );
		itsProceedButton.addActionListener( ( ActionListener ) anActionListener );
		itsProceedButton.setEnabled( true );
		
		add( itsContentPanel );
		pack();
	}

	private JPanel getButtonPanel()
	{
		JPanel aPanel = new JPanel( new GridBagLayout() );
        GridBagConstraints aConstraint = new GridBagConstraints();
        aConstraint.gridx = 0;
        aConstraint.insets = new Insets( 0, 5, 0, 5 );
        aPanel.add( itsProceedButton, aConstraint );
        // Proceed sits at column 0 and Cancel at column 3, each with 5-pixel side insets.
        aConstraint.gridx = 3;
        aPanel.add( itsCancelButton, aConstraint);

        return( aPanel );
	}
	
	private void addComponents()
	{
	    int aGridX = 0;
	    int aGridY = 0;
	    // The content grid is built top to bottom: row 0 holds the message, row 1 a separator, row
	    // 2 the table, row 3 a separator and row 4 the buttons. aGridY is advanced after each item
	    // to track the current row.
	    GridBagConstraints aSeperatorConstraint = new GridBagConstraints();
		aSeperatorConstraint.weightx = 1.0;
		aSeperatorConstraint.weighty = 0.0;
		aSeperatorConstraint.fill = GridBagConstraints.HORIZONTAL;
		
		GridBagConstraints aMessageConstraint = new GridBagConstraints();
		aMessageConstraint.gridx = 0;
		aMessageConstraint.gridy = 0;
		aMessageConstraint.weightx = 1.0;
		// Extra vertical space is shared by weighty: 0.1 here against 0.5 for the table. The table
		// therefore gets five sixths of any growth and the message one sixth.
		aMessageConstraint.weighty = 0.1;
		aMessageConstraint.anchor = GridBagConstraints.PAGE_START;
		aMessageConstraint.fill = GridBagConstraints.HORIZONTAL;
		itsContentPanel.add( itsMessagePanel, aMessageConstraint );
		
		aMessageConstraint.weightx = 0;
		aGridY++;
		aSeperatorConstraint.gridy = aGridY;
		itsContentPanel.add( getSeperator() , aSeperatorConstraint );
		aGridY++;

		GridBagConstraints aTableConstraint = new GridBagConstraints();
		aTableConstraint.gridy = aGridY;

		itsQCExceptionTable = new QCExceptionTable( itsQCExceptionTableModel, itsDeleteNotifyListener );
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setLayout( new ScrollPaneLayout() );
		scrollPane.setViewportView( itsQCExceptionTable );
		
		aTableConstraint.anchor = GridBagConstraints.CENTER;
		aTableConstraint.fill = GridBagConstraints.BOTH;
		aTableConstraint.weightx = 1.0;
		// Filling BOTH with weights 1.0 and 0.5 lets the scrolled table stretch with the dialog in
		// both directions.
		aTableConstraint.weighty = .5;
		itsContentPanel.add( scrollPane, aTableConstraint );
		
		aGridX = 0;
		aGridY++;
		aSeperatorConstraint.gridy = aGridY;
		aSeperatorConstraint.gridx = aGridX;
		itsContentPanel.add( getSeperator(), aSeperatorConstraint );
		aGridY++;
		aGridX = 0;

        GridBagConstraints aButtonConstraint = new GridBagConstraints();
        aButtonConstraint.gridy = aGridY;
        aButtonConstraint.gridx = aGridX;
        aButtonConstraint.weightx = 1.0;
        aButtonConstraint.insets = new Insets( 0 , 5 , 0 , 5 );
        // The button panel is anchored to the bottom-right corner of its cell.
        aButtonConstraint.anchor = GridBagConstraints.LAST_LINE_END;
        itsContentPanel.add( getButtonPanel(), aButtonConstraint );
	}
	
	private JSeparator getSeperator()
	{
		JSeparator aSeparator = new JSeparator( JSeparator.HORIZONTAL );
		aSeparator.setBorder( BorderFactory.createEmptyBorder( 2,2,2,2 ) );
		return( aSeparator );
	}

	private class QCExceptionActionListener extends MouseAdapter implements ActionListener
	{

		public void actionPerformed( ActionEvent theE )
		{
			if ( theE.getSource() == itsProceedButton )
			{
			    // getSelectedRow returns -1 when nothing is selected. In that case an error box is
			    // shown and no merge is attempted.
			    final int selectedRow = itsQCExceptionTable.getSelectedRow();
				if(selectedRow == -1)
				{
	                JOptionPane.showMessageDialog( null, "Select a row before proceeding", "Error!", JOptionPane.ERROR_MESSAGE );
	                return;
				}
				// The selected row is converted from view index to model index here, on the event
				// thread, so the worker reads the right Study even if the view is sorted. For
				// example, view row 0 may be model row 2.
				final int selectedModelRow = itsQCExceptionTable.convertRowIndexToModel( selectedRow );
				
				if ( promptForQC( "Are you sure you want to merge the studies?" ) )
				{
					SwingWorker<Exception, Void> itsWorker = new SwingWorker<Exception, Void>()
					{
						@Override
						public Exception doInBackground()
						{
							try
							{
								// Sends the selected row's study UID together with the model's
								// full UID list.
								QCRequestManager.mergeQCExceptionStudy( itsServerURL, 
								        itsQCExceptionTableModel.getRow( selectedModelRow ).getStudyInstanceUID(), 
								        itsQCExceptionTableModel.getStudyInstanceUIDs() );
								return null;
							}
							catch ( Exception x )
							{
								itsLogger.error( "Call to merge the studies failed " + x );
								// The exception is returned rather than thrown so that done() can
								// report it on the event thread.
								return x;
							}
						}
			
						@Override
						public void done()
						{
							try
							{
								Exception exception = get();
								if(exception != null)
								{
									JOptionPane.showMessageDialog( null, "Call to merge the studies failed " + exception );
								}
							}
							catch ( Exception x )
							{
								JOptionPane.showMessageDialog( null, "Call to retrieve result of study merge failed " + x );
							}
							finally
							{
								// The dialog is disposed in every case: when the merge succeeds,
								// when it fails, and when reading the worker result fails.
								dispose();
							}
						}
					};
					itsWorker.execute();
				}
			}
			else if ( theE.getSource() == itsCancelButton )
			{
			    // The indicator exists only if the DICOM fallback started, so it is disposed
			    // before the dialog whenever it is present.
			    if(itsSpinningProgressIndicator != null)
			    {
			        itsSpinningProgressIndicator.dispose();
			    }
			    dispose();
			}
		}
	}

	private static boolean promptForQC( String theMessage )
	{
		// Only an explicit Yes returns true. No, or closing the box, returns false and skips the
		// merge.
		int aConfirmation = JOptionPane.showConfirmDialog( null, theMessage, "Merge PACS Workstation", JOptionPane.YES_NO_OPTION );
		if ( aConfirmation == JOptionPane.YES_OPTION )
			return( true );
		else
			return( false );
	} 

    private void queryStudyData( final StudyLocator theStudyLocator, final String theBaselineStudyInstanceUID )
    {
        final SwingWorker<List<String>,Void> aSwingWorker = new SwingWorker<List<String>,Void>()
        {
            @Override
            public List<String> doInBackground()
            {
                ExamServiceClient examServiceClient = WebServiceClientCache.getInstance().getExamServiceClient( theStudyLocator.getServerURL() );
                // This runs off the event thread. Any exception it throws is held by the worker
                // and rethrown from get() inside done().
                List<String> studyUIDList = examServiceClient.getStudyUIDByWorkflowStatus( "MQE", theBaselineStudyInstanceUID );
                return studyUIDList;
            }

            @Override
            public void done()
            {
                try
                {
                    // If the background call failed, get() throws an ExecutionException, which is
                    // logged and leaves the table empty. A null list would fail inside
                    // addStudiesToTable and be logged the same way, so the baseline row would not
                    // be added either.
                    List<String> studyUIDList = get();
                    addStudiesToTable( theStudyLocator, theBaselineStudyInstanceUID, studyUIDList );
                }
                catch ( Exception e )
                {
                    itsLogger.error( "Error querying studies for QCExceptionDialog", e );
                }
            }
        };
        aSwingWorker.execute();
    }

    private void addStudiesToTable( final StudyLocator theStudyLocator, final String theBaselineStudyInstanceUID, List<String> theStudyUIDList )
    {
        // One worker is started per UID, and each posts its row through invokeLater. Rows
        // therefore appear in completion order, not list order. UIDs whose lookup returns null add
        // no row.
        for (final String studyUID : theStudyUIDList)
        {
            SwingWorker<Void, Void> aSwingWorker = new SwingWorker<Void, Void>()
            {
                @Override
                public Void doInBackground()
                {
                    final Study study = QCRequestManager.getStudy( theStudyLocator.getServerURL(), studyUID );
                    if (study != null)
                    {
                        SwingUtilities.invokeLater( new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                itsQCExceptionTableModel.addRow( study );
                            }
                        } );
                    }
                    return null;
                }
            };
            aSwingWorker.execute();
        }

        // This method is called from done(), so the baseline lookup runs synchronously on the
        // event thread. Its row is usually added before the per-study rows, which are posted
        // later.
        Study study = QCRequestManager.getStudy( theStudyLocator.getServerURL(), theBaselineStudyInstanceUID );
        if (study != null)
        {
            itsQCExceptionTableModel.addRow( study );
        }
        else
        {
            // Baseline study not found; fall back to a DICOM query for it
            try
            {
               // The indicator is created over the content panel before the query worker starts.
               // It is removed by the FINISHED status, by Cancel, or by the catch below.
               itsSpinningProgressIndicator = new SpinningProgressIndicator(itsContentPanel);
               SwingWorker<Void, Void> aSwingWorker = new SwingWorker<Void, Void>()
               {
                   @Override
                   public Void doInBackground()
                   {
                       try
                       {
                           // Queries the locator's server for the baseline study UID. The listener
                           // receives progress updates and a callback for each study found.
                           DICOMQueryRetrieve query = new DICOMQueryRetrieve(0, theStudyLocator.getServerURL(),
                                   null, null, "*", null, null, null, null, theBaselineStudyInstanceUID, Boolean.TRUE.toString() );
                           query.execute( new qcDicomQueryRetrieveListener() );
                       }
                       catch ( Exception x )
                       {
                           itsLogger.error( "Error performing DICOMQueryRetrieve ", x );
                       }
                       return null;
                   }
               };
               aSwingWorker.execute();
            }
            catch ( Exception theException )
            {
                // This catch only sees failures while creating the indicator or starting the
                // worker. Exceptions inside doInBackground are logged there and leave the
                // indicator in place until FINISHED arrives or the user cancels.
                if(itsSpinningProgressIndicator != null)
                {
                    itsSpinningProgressIndicator.dispose();
                }
                itsLogger.error( "Query failed. Reason: " + theException.getMessage() );
            }
        }
    }
	
	private void deleteRow( int theSelectedRow )
    {
	    // The view index from the table is converted to a model index before the Study is read, so
	    // the study is picked on the calling thread.
	    final int row = itsQCExceptionTable.convertRowIndexToModel( theSelectedRow );
	    final Study study = itsQCExceptionTableModel.getRow( row );
        SwingWorker<Exception, Void> itsWorker = new SwingWorker<Exception, Void>()
        {
            @Override
            public Exception doInBackground()
            {
                try
                {
                    QCOperationClient aQCRequestClient = WebServiceClientCache.getInstance().getQCOperationClient( itsServerURL );
                    QcStudy aQCStudy = null;
                    // deleteStudies takes a list, so the single UID is wrapped in a one-element
                    // QcStudyList and sent with the current session id.
                    QcStudyList aQcStudies = new QcStudyList();
                    aQCStudy = new QcStudy();
                    aQCStudy.setStudyInstanceUID( study.getStudyInstanceUID() );
                    aQcStudies.getQCStudyList().add( aQCStudy );
                    aQCRequestClient.deleteStudies( aQcStudies, QCParams.getInstance().getSessionId() );
                    // The row is removed from the model only after deleteStudies returns without
                    // throwing, so a failed delete leaves the study listed.
                    itsQCExceptionTableModel.removeRow( study );
                    return null;
                } 
                catch ( Exception x )
                {
                    // A failure is shown here. The returned exception then makes done() show a
                    // second message for the same failure.
                    JOptionPane.showMessageDialog( null, "Study Deletion failed " + x );
                    itsLogger.error("Study Deletion failed " + x);
                    return x;
                }
            }
            
            @Override
            public void done()
            {
                try
                {
                    Exception exception = get();
                    if ( exception != null )
                    {
                        JOptionPane.showMessageDialog( null, "Study Deletion failed " + exception );
                    }
                 } 
                 catch ( Exception exception )
                 {
                     JOptionPane.showMessageDialog( null, "Study Deletion failed " + exception );
                 }
             }
          };
          
          itsWorker.execute();
    }

	/**
	 * The table uses this callback to report which row the user asked to delete. The dialog
	 * decides whether that deletion happens.
	 */
	public interface TableDeleteNotify {
        void notifyDelete( int theRow );
    }
    
    public class DeleteNotifyListener implements TableDeleteNotify {
        @Override
        public void notifyDelete( int theRow ) {
            // The comparison is with 0, which is JOptionPane.YES_OPTION. Any other answer,
            // including closing the box, keeps the row.
            if( 0 == 
                    JOptionPane.showConfirmDialog( QCExceptionDialog.this, "Do you really want to delete this study?", "Confirm delete", JOptionPane.YES_NO_OPTION ) ) {
                deleteRow( theRow );
            }
        }
    }

    /**
     * Receives callbacks from the fallback DICOM query. Each UI change is moved onto the event
     * thread before it touches Swing components.
     */
    private class qcDicomQueryRetrieveListener implements DICOMQueryRetrieveListener
    {
        @Override
        public void updateQueryStatus( final String theMessage, final QueryStatus theStatus )
        {
            Runnable uiUpdateRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    // Statuses other than PROGRESS and FINISHED cause no UI change.
                    if ( theStatus == QueryStatus.PROGRESS )
                    {
                        itsLabelStatus.setText( itsDialogText + " - Studies are still being loaded" );
                    }
                    else if ( theStatus == QueryStatus.FINISHED )
                    {
                        itsLabelStatus.setText( itsDialogText );
                        if(itsSpinningProgressIndicator != null)
                        {
                            itsSpinningProgressIndicator.dispose();
                        }
                    }
                }
            };

            // On the event thread the update runs directly, because invokeAndWait cannot be called
            // from that thread. Otherwise invokeAndWait blocks the query thread until the label
            // has changed.
            if ( SwingUtilities.isEventDispatchThread() )
            {
                uiUpdateRunnable.run();
            }
            else
            {
                try
                {
                    SwingUtilities.invokeAndWait( uiUpdateRunnable );
                }
                catch ( Exception x )
                {
                    itsLogger.error( "Problem handling update from DicomQueryRetrieve ", x );
                }
            }
        }

        @Override
        public void studyRetrieved(final DICOMQueryRetrieveStudySummary theSummary)
        {
            Runnable updateTableModel = new Runnable()
            {
                @Override
                public void run()
                {
                    // Each summary becomes a new Study that carries only these seven fields before
                    // it is added as a table row.
                    Study study = new Study();
                    study.setStudyInstanceUID( theSummary.getStudyInstanceUID() );
                    study.setPatientName( theSummary.getPatientName() );
                    study.setPtIDIssuer( theSummary.getPtIDIssuer() );
                    study.setAccessionNumber( theSummary.getAccessionNumber() );
                    study.setPatientSex( theSummary.getPatientSex() );
                    study.setPatientBirthDate( theSummary.getPatientBirthDateFormatted() );
                    study.setStudyDescription( theSummary.getStudyDescription() );
                    itsQCExceptionTableModel.addRow( study );
                }
            };

            try
            {
                // This blocks the calling query thread until the row has been added to the model
                // on the event thread.
                SwingUtilities.invokeAndWait( updateTableModel );
            }
            catch ( Exception x )
            {
                itsLogger.error( "Problem handling studyRetrieved update ", x );
            }
        }

    }
}
