/*
 * Wizard step that lets the user pick an existing server patient for the imported studies or keep
 * the Create New row. It builds a SetupStudyPanel, runs a patient search when the panel is shown
 * and whenever the search button fires, and reads the choice back from the panel's
 * PatientTableModel. Each search disables Next/Finish, then a PatientSearchThread queries the
 * server off the Swing thread, posts the matching studies into the table through invokeLater, and
 * re-enables the buttons. The patientQuerySucceeded flag, written by that thread, stops
 * aboutToDisplayPanel from searching again after a successful query.
 */
package com.torvodor.viewer.wizard.importstudy;

import com.torvodor.study.query.patient.TorvodorStudy;
import com.torvodor.study.query.patient.PatientInfo;
import com.torvodor.study.query.patient.ServerPatientInfoQuery;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.osc.model.OSCStudySummary;
import com.torvodor.viewer.synth.osc.ui.MultivariantSearchCriteria;
import com.torvodor.viewer.wizard.Wizard;
import com.torvodor.viewer.wizard.WizardPanelDescriptor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class SetPatientInfoPanelDescriptor extends WizardPanelDescriptor
{
    public static final String IDENTIFIER = "SELECT_PATIENT";

    private static final Logger itsLogger = Logger.getLogger(SetPatientInfoPanelDescriptor.class);

    /**
     * Set by the worker thread once a query finishes without error; read by aboutToDisplayPanel to
     * skip repeat searches.
     */
    private boolean patientQuerySucceeded = false;

    public SetPatientInfoPanelDescriptor(ArrayList<OSCStudySummary> studies)
    {
        super();

        // Instantiate the wizard panel object and assign it as the
        // panel component.
        SetupStudyPanel panel = new SetupStudyPanel(studies);
        setPanelDescriptorIdentifier(IDENTIFIER);
        setPanelComponent(panel);
        
        // The panel's search button exists by now because the SetupStudyPanel constructor builds
        // it, so adding the listener cannot hit a null button.
        panel.addSearchActionListener(new ActionListener(){

            public void actionPerformed(ActionEvent e)
            {
                // Identity check against the button, so any other source routed to this listener
                // is ignored.
                if (e.getSource() == getStudyPanel().getPatientSearchButton())
                {                    
                    executePatientSearch(getStudyPanel().getPatientName(),
                                         getStudyPanel().getSelectedPatientSex(),
                                         getStudyPanel().getSearchDOB());       
                }                
            }});
       
    }

    @Override
    public Object getNextPanelDescriptor()
    {
        return "EDIT_PATIENT";
    }

    @Override
    public void aboutToDisplayPanel()
    {        
        // Re-runs the search with the panel's current filters each time the step is shown, until
        // one query has succeeded.
        if (!patientQuerySucceeded)
        {
            executePatientSearch(getStudyPanel().getPatientName(),
                                 getStudyPanel().getSelectedPatientSex(),
                                 getStudyPanel().getSearchDOB());
        }                
    }
    
    /**
     * Builds criteria only from the non-empty filters; an empty sex string, which the panel
     * returns for "not specified" or "not known", counts as no filter.
     */
    public void executePatientSearch(String patientName, String patientSex, String dob)
    {
        // Cleared and Next/Finish disabled first, so the user cannot advance while a search is
        // running; the worker thread re-enables the button when done.
        patientQuerySucceeded = false;
        getWizard().setNextFinishButtonEnabled(false);        
        
        MultivariantSearchCriteria aMVSearchCriteria = new MultivariantSearchCriteria(MultivariantSearchCriteria.SearchType.STUDYCRITERIA);
        
        boolean addedFilter = false;
        
        if (!StringUtils.isNullOrEmpty (patientName))
        {
            aMVSearchCriteria.setPatientName(patientName);
            addedFilter = true;
        }
        
        if (!StringUtils.isNullOrEmpty(dob))
        {
            aMVSearchCriteria.setPatientDateOfBirth(dob);
            addedFilter = true;
        }
        
        if (!StringUtils.isNullOrEmpty(patientSex))
        {
            aMVSearchCriteria.setPatientSex(patientSex);
            addedFilter = true;
        }
               
        // With no filter at all no query is sent, the table keeps its current rows and Next/Finish
        // is enabled again at once. Example: empty name, no DOB and sex "" takes this branch.
        if (addedFilter)
        {                    
            String itsServerName = ViewerApplication.getServerRootURL();
            new PatientSearchThread(itsServerName, aMVSearchCriteria).start();
        }
        else
        {
            getWizard().setNextFinishButtonEnabled(true);
        }            
    }
    
    private SetupStudyPanel getStudyPanel()
    {
        // Casts the inherited targetPanel; the cast throws if the panel component is not a
        // SetupStudyPanel.
        return (SetupStudyPanel)targetPanel;
    }
    
    /**
     * WizardWorkerThread that searches for matching patients and
     * populates the patient table.
     */
    public class PatientSearchThread extends WizardWorkerThread
    {
        private String itsServerURL;

        private MultivariantSearchCriteria itsMVSearchCriteria;

        /**
         * Arguments are checked here, on the calling thread, so bad input throws before any query
         * starts.
         */
        public PatientSearchThread(String theServerName, MultivariantSearchCriteria theMVSearchCriteria)
        {
            super();

            if (StringUtils.isNullOrEmpty(theServerName))
            {
                throw new IllegalArgumentException("Parameter theServerName cannot be empty");
            }

            if (theMVSearchCriteria == null)
            {
                throw new IllegalArgumentException("Parameter theMVSearchCriteria cannot be null");
            }

            itsMVSearchCriteria = theMVSearchCriteria;

            itsServerURL = theServerName;

            setName("Local Study Import - Search for Matching Patients");
        }

        @Override
        public void run()
        {

            // Collects one study per matching patient; stays empty when the server returns
            // nothing, which yields a table holding only the Create New row.
            ArrayList<TorvodorStudy> matchingStudies = new ArrayList<TorvodorStudy>();

            boolean errorOccurred = false;
            
            try
            {

                ServerPatientInfoQuery aQuery = new ServerPatientInfoQuery(itsServerURL, null, itsMVSearchCriteria, false);

                aQuery.setReturnDICOMNames();

                final List<PatientInfo> matchingPatients = aQuery.execute();

                // An empty result clears the earlier rows before returning. The
                // finally block still marks success and enables Next/Finish.
                if ((matchingPatients == null) || (matchingPatients.isEmpty()))
                {
                    updatePatientTable(matchingStudies);
                    return;
                }                

                boolean foundStudy = false;

                // Null patients and patients whose study array is null, empty or starts with null
                // are skipped; only the first study of each remaining patient becomes a row.
                // Example: three patients, one null, one with no studies and one with two studies
                // give a single row.
                for (PatientInfo patientInfo : matchingPatients)
                {
                    if (patientInfo == null)
                    {
                        continue;
                    }

                    TorvodorStudy[] aStudyList = patientInfo.getTorvodorStudies();

                    if ((aStudyList == null) || (aStudyList.length == 0) || (aStudyList[0] == null))
                    {
                        continue;
                    }

                    foundStudy = true;

                    matchingStudies.add(aStudyList[0]);
                }

                // Patients were returned but none gave a usable study, so this is treated as a
                // failure and handled by the catch block below.
                if (!foundStudy)
                {
                    throw new Exception("ServerPatientInfoQuery returned at least one patient, "
                            + "but no patient contained a study that could be used to "
                            + "initialize attributes.");
                }

            }
            catch (final Exception e)
            {
                if (exitIfRequired())
                {
                    return;
                }

                itsLogger.error("Failed to search for patients.", e);

                // The dialog is shown and the method returns before updatePatientTable, so on
                // error the table keeps its previous rows.
                Wizard.showMessageDialog(getWizard().getDialog(), "An error occured while retrieving "
                                                            + "patient information from the Merge PACS server.", true);

                // Set errorOccurred flag so that patientQuerySucceeded will
                // be false.
                errorOccurred = true;
                return;
            }
            finally
            {
                // If both if these functions get called on the EDT, will
                // that cause problems elsewhere?
                if (!errorOccurred)
                {
                    patientQuerySucceeded = true;                
                }                
                // Runs on every exit path, including errors and the empty-result return, so
                // Next/Finish is never left disabled by a finished search.
                getWizard().setNextFinishButtonEnabled(true);
            }
            
            // Reached only when studies were found; the finally block has already run, so
            // Next/Finish is enabled before this table refresh is queued.
            updatePatientTable(matchingStudies);
            
        }

            private void updatePatientTable(final ArrayList<TorvodorStudy> matchingStudies) {
                // The model is changed on the Swing event thread, since this method is called from
                // the worker thread and Swing models are not meant to be touched elsewhere.
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        // Resets to the single Create New row before generateTableData rebuilds
                        // the rows and a fresh radio button group.
                        getStudyPanel().getPatientTableModel().clear();
                        getStudyPanel().getPatientTableModel().generateTableData(matchingStudies);
                    }
                });
            }
    }

    public TorvodorStudy getSelectedTorvodorStudy()
    {
        // Returns null when the Create New row is selected, because its hidden study column holds
        // null, or when no row is selected.
        return getStudyPanel().getPatientTableModel().getSelectedPatientInfo();
    }
}
