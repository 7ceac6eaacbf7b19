package com.torvodor.viewer.wizard.importstudy;

import com.torvodor.dicomproxy.DICOMAttributeModification;
import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.dicomproxy.DICOMLibProxy;
import com.torvodor.dicomproxy.DICOMProxyException;
import com.torvodor.dicomproxy.ReadWritableDICOMDataObjectProxy;
import com.torvodor.study.model.DICOMInstance;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.study.model.StudyInfo;
import com.torvodor.util.TorvodorApplicationDirectoryLocator;
import com.torvodor.util.StringUtils;
import com.torvodor.util.imagetransfer.ImageTransferManager;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.osc.model.LocalStudySummary;
import com.torvodor.viewer.synth.osc.model.OSCStudySummary;
import com.torvodor.viewer.synth.osc.model.UnSupportedInstanceDetails;
import com.torvodor.viewer.util.FileUtils;
import com.torvodor.viewer.util.StudyLocator;
import com.torvodor.viewer.wizard.ImportLocalStudyWizard;
import com.torvodor.viewer.wizard.Wizard;
import com.torvodor.viewer.wizard.WizardPanelDescriptor;
import com.zennerel.mcw.MCfile;
import com.zennerel.util.MergecomUtils;
import com.zennerel.workflow.LoadExamUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URLDecoder;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import sun.security.action.GetPropertyAction;

/**
 * Import Study wizard step that exports the selected studies to the server.
 *
 */
public class ExportingStudyDescriptor extends WizardPanelDescriptor {

    private static final Logger itsLogger = Logger.getLogger(ExportingStudyDescriptor.class);

    /**
     * The identifier for the ExportingStudyPanel.  This is used to refer to ExportingStudyPanel when a new panel of the wizard is logically advanced to
     */
    public static final String IDENTIFIER = "IMPORT_STUDY";

    protected static final String SUCCESS_MESSAGE = "Transfer was successful.";

    protected static final String RETRY_MESSAGE = "Transfer failed for one or more studies.  Please retry by pressing \"Back\" then \"Next\".";

    private static final String STUDY_TRANSFER_THREAD_NAME = "Study Transfer Thread";
    
    /**
     * Platform default file encoding, used when decoding object file paths.
     */
    private static String dfltEncName = AccessController.doPrivileged (new GetPropertyAction("file.encoding"));

    /**
     * A GUI panel for the Importing Study
     */
    private ExportingStudyPanel exportingStudyPanel;

    private final ArrayList<OSCStudySummary> studiesToImport;

    /**
     * The single simple TransferThread instance.  This is used to transfer the study to the server.
     */
    private TransferThread transferThread;

    /**
     * Constructs an instance of ExportingStudyDescriptor and initializes the GUI component for this step
     */
    public ExportingStudyDescriptor(ArrayList<OSCStudySummary> studiesToImport) throws DICOMProxyException {
        exportingStudyPanel = new ExportingStudyPanel(studiesToImport);
        exportingStudyPanel.setName("jPanel_ExportingStudyPanel");
        setPanelDescriptorIdentifier(IDENTIFIER);
        setPanelComponent(exportingStudyPanel);

        this.studiesToImport = studiesToImport;
        // The DICOM library is initialised before any transfer thread reads or writes DICOM files.
        DICOMLibProxy.initializeDICOMLib();
    }

    @Override
    public Object getNextPanelDescriptor() {
        return WizardPanelDescriptor.FINISH;
    }

    @Override
    public Object getBackPanelDescriptor() {
        // This must match the identifier looked up in updateStudyTable.
        return "EDIT_PATIENT";
    }

    @Override
    public void aboutToDisplayPanel() {
        // Only Cancel is usable during the transfer. run re-enables buttons when it ends.
        getWizard().setNextFinishButtonEnabled(false);
        getWizard().setBackButtonEnabled(false);
        getWizard().setCancelButtonEnabled(true);
        exportingStudyPanel.setOverallStatusVisible(false);
    }

    @Override
    public boolean canWizardBeClosedWithoutPrompt(){
        // This delegates to the transfer thread created in displayingPanel.
        return transferThread.isImportCompleted();
    }

    @Override
    public void displayingPanel(WizardPanelDescriptor previousPanelDescriptor) {
        updateStudyTable();
        // A new thread is started each time the panel is shown. That is how a retry via Back then
        // Next runs again.
        transferThread = new TransferThread();
        transferThread.setName(STUDY_TRANSFER_THREAD_NAME);
        transferThread.start();
    }

    /**
     * Updates the study table model in the exporting study panel with the new Patient Name, Patient Id, Patient Issuer, and Accession number entered on the edit patient step.
     */
    private void updateStudyTable() {

        //Get the raw data from the View (user-entered fields)
        EditPatientInfoDescriptor descriptor = (EditPatientInfoDescriptor)getWizard().getModel().getDescriptor("EDIT_PATIENT");
        EditPatientPanel editPatientPanel = descriptor.getEditPatientPanel();

        String newPatientName = editPatientPanel.getPatientName();
        // convert carets to spaces
        newPatientName = newPatientName.replace('^', ' ').trim();
        String newPtIDIssuer = editPatientPanel.getPtIDIssuer();
        String newPatientID = editPatientPanel.getPatientID();

        //Copy the raw data into the Model (bound to the Table)
        BasicPatientStudyTableModel myModel = exportingStudyPanel.getStudyTableModel();
        myModel.setColumnToValue(0, newPatientName);
        myModel.setColumnToValue(1, newPtIDIssuer);
        // The MRN prefix is prepended to the patient ID shown.
        myModel.setColumnToValue(2, editPatientPanel.getMRNPrefix()+newPatientID);

        //Copy the accession number of each study row
        BasicStudyTableModel editPatientModel = editPatientPanel.getStudyTableModel();
        int numSourceRows = editPatientModel.getRowCount();
        for (int rowIndex=0; rowIndex<numSourceRows; rowIndex++){
            // Rows are matched by index, so both tables must list the studies in the same order.
            // Column 3 holds the accession number.
            String accToCopy = editPatientPanel.getAccessionPrefix() + editPatientModel.getValueAt(rowIndex, 2);
            myModel.setValueAt(accToCopy, rowIndex, 3);
        }
    }


    /**
     * Thread used to transfer the study to the server.
     */
    private class TransferThread extends WizardPanelDescriptor.WizardWorkerThread {
        private int percentageTransferredCurrent = 0;

        private String currentTransferDescription="";

        /**
         * Volatile because isImportCompleted reads this from a thread other than this worker.
         */
        private volatile int percentageTransferredOverall = 0;

        private String overallTransferDescription="";


        // Total number of studies selected for import
        private int totalStudiesToImport = studiesToImport.size();

        private String endText = "";

        private boolean errorOccurred = false;

        //In case of failure of Import of one or more studies, we need to make sure to show appropriate message (and not "Transfer was successful" message)
        private boolean importFailedForOneOrMoreStudies = false;

        private volatile boolean hasErrors;

        /**
         * The fallback file-name counter starts at 1 and is shared by all studies in this run.
         */
        private int filePrefix = 1; 

        /**
         * Set when the last call to updateAndCopyFile failed with an exception.
         */
        private boolean lastCopyFailed = false;

        public int getPercentageTransferredOverall() {
            return percentageTransferredOverall;
        }

        @Override
        public void run() {

            // Only rows whose status column is not "Successful" are processed. After Back then
            // Next, a new thread resends just the failed or unsent studies.
            List<Integer> studyIndicesToImport = exportingStudyPanel.getStudyTableModel().getStudyIndicesWithTransferStatus("Successful", false);
            int numStudiesToImport = studyIndicesToImport.size();
            // Studies already marked successful count toward progress. For example, with 5 studies
            // and 2 still pending, the count starts at 3.
            int numStudiesTransferredSuccessfully = totalStudiesToImport - numStudiesToImport;
            Iterator<Integer> indexIterator = studyIndicesToImport.iterator();
            while (indexIterator.hasNext()) {
                int studyIndex = indexIterator.next();
                // Reset status for each study in case of failure
                percentageTransferredCurrent = 0;
                errorOccurred = false;

                if (exitIfRequired()){
                    return;
                }

                OSCStudySummary currentStudySummary = studiesToImport.get(studyIndex);
                // Every summary passed to this wizard step must be a LocalStudySummary. This cast
                // is outside the try, so a failure here would end the thread.
                LocalStudySummary localStudySummary = (LocalStudySummary)currentStudySummary;
                if (localStudySummary.areAllUnsupportedInstances()) {
                    itsLogger.warn("The selected study doesn't have any server supported instances: " + localStudySummary.toString());
                    // Study numbers shown to the user are 1-based.
                    endText = "Study (" + (studyIndex + 1) + "/" + totalStudiesToImport + ") doesn't have any server supported instances to transfer.";
                    errorOccurred = true;
                }
                else {

                    // Set before the try, this message is overwritten by the catch if anything
                    // fails.
                    endText = "Study (" + (studyIndex + 1) + "/" + totalStudiesToImport + ") transferred successfully.";

                    StudyInfo studyInfo = null;

                    try {

                        currentTransferDescription = "Preparing Transfer of Study (" + (studyIndex + 1) + "/" + totalStudiesToImport + ")";
                        overallTransferDescription = "(" + numStudiesTransferredSuccessfully	+ "/" + totalStudiesToImport + ") studies transferred successfully.";
                        // The lambda reads the fields when it runs on the event thread, so it
                        // shows whatever values they hold at that moment.
                        SwingUtilities.invokeLater( () -> {
                                exportingStudyPanel.setCurrentStudyProgressValue(0);
                                exportingStudyPanel.setCurrentStudyProgressText(currentTransferDescription);
                                exportingStudyPanel.setOverallProgressValue(percentageTransferredOverall);
                                exportingStudyPanel.setOverallProgressText(overallTransferDescription);
                            }
                        );

                        if (exitIfRequired()){
                            return;
                        }

                        StudyLocator aStudyLocator = currentStudySummary.getStudyLocator();

                        File tempDir = TorvodorApplicationDirectoryLocator.getCDUploadTempPathFile();

                        if (exitIfRequired()){
                            return;
                        }

                        // A missing study info is turned into an exception so the catch below
                        // reports this study as failed.
                        studyInfo = LoadExamUtils.loadStudyInfo(aStudyLocator, currentStudySummary.getStudyInstanceUID(), true);
                        if (studyInfo == null)
                            throw (new NullPointerException("Could not obtain study info for uid = " + currentStudySummary.getStudyInstanceUID() + "."));

                        // Update the DCM files with the new set of attributes, copy them to the temp folder.
                        updateDCMAndCopyFiles(studyInfo.getStudy(), currentStudySummary, studyIndex, tempDir.getAbsolutePath());

                        if (exitIfRequired()){
                            return;
                        }

                        // Read the identifying attributes of the study for the upload
                        DICOMDataObjectProxy aDDO = studyInfo.getStudy().getDICOMObject();

                        String aPatientName = aDDO.getString("PatientName");
                        String aStudyInstanceUID = aDDO.getString("StudyInstanceUID");
                        String aModality = aDDO.getString("Modality");
                        String anAccessionNumber = aDDO.getString("AccessionNumber");
                        String aPatientId = aDDO.getString("PatientID");
                        String aPtIDIssuer = aDDO.getString("IssuerOfPatientID");

                        // Initialize mechanism to send studies        
                        ImageTransferManager anImageTransferManager = new ImageTransferManager(ViewerApplication.getServerRootURL());
                        anImageTransferManager.setUserName(aStudyLocator.getUsername());
                        anImageTransferManager.setPassword(aStudyLocator.getPassword());
                        anImageTransferManager.setCDDataSource(true);

                        currentTransferDescription= "Transferring files for study " + (studyIndex + 1)  + "/" + totalStudiesToImport + " to " + ViewerApplication.getServerRootURL();
                        SwingUtilities.invokeLater(() -> exportingStudyPanel.setCurrentStudyProgressText(currentTransferDescription));
                        File[] updatedDICOM = tempDir.listFiles();
                        // listFiles returns null if the folder cannot be read or is not a
                        // directory.
                        if(updatedDICOM == null) {
                            throw (new Exception("Failed to list content of temp folder"));
                        }
                        // Files are uploaded in name order. In the first copy path, names are
                        // "<series>.<instance>.dcm", so "0.10.dcm" sorts before "0.2.dcm". The
                        // fallback path pads its prefix to five digits, so its name order matches
                        // copy order.
                        Arrays.sort(updatedDICOM,Comparator.comparing(File::getName));
                        int filesTransferred = 0;
                        int totalFiles = updatedDICOM.length;

                        // An empty temp folder means nothing was copied, so the study is reported
                        // as failed.
                        if(totalFiles==0) {
                            throw (new Exception("There are no files to transfer."));
                        }
                        for (File dicomFile : updatedDICOM){
                            if (exitIfRequired()){
                                return;
                            }
                            // This pauses 5 ms per file, so 1,000 files add about 5 seconds. An
                            // interrupt here lands in the catch below as a failure.
                            Thread.sleep(5);
                            
                            itsLogger.debug("FileName:" + dicomFile + " lastModified Time: " + dicomFile.lastModified());

                            anImageTransferManager.transferDICOMFile(dicomFile, aStudyInstanceUID, aPatientName, aPatientId,
                                    aPtIDIssuer, anAccessionNumber, aModality, null, null);

                            filesTransferred++;

                            double fractionTransferredCurrent = (double)filesTransferred / totalFiles;
                            percentageTransferredCurrent = (int)(fractionTransferredCurrent * 100);

                            // For example, with 4 studies, 1 already done and 30 of 60 files sent,
                            // the current fraction is 0.5 (50%). The overall fraction is 1/4 + 0.5
                            // × 1/4 = 0.375, which truncates to 37%.
                            double fractionTransferredOverall =
                                    (double)numStudiesTransferredSuccessfully / totalStudiesToImport
                                            + fractionTransferredCurrent * (1.0 / totalStudiesToImport);
                            // Overall progress only reaches 100 on the last file when every other
                            // study is counted as successful. isImportCompleted relies on that
                            // value.
                            percentageTransferredOverall  = (int)(fractionTransferredOverall * 100);

                            // A final copy is made for the lambda. The row is marked "Successful"
                            // only after the last file of the study is sent. Column 6 is the
                            // status column queried at the start of run.
                            final boolean transferComplete = (filesTransferred == totalFiles);
                            SwingUtilities.invokeLater(() -> {
                                    exportingStudyPanel.setCurrentStudyProgressValue(percentageTransferredCurrent);
                                    exportingStudyPanel.setOverallProgressValue(percentageTransferredOverall);
                                    if (transferComplete){
                                        exportingStudyPanel.getStudyTableModel().setValueAt("Successful", studyIndex, 6);
                                    }
                                }
                            );
                        }

                        // A study counts as successful only if every file was sent without an
                        // exception.
                        numStudiesTransferredSuccessfully++;
                    }
                    catch (Throwable t){
                        // A failure from both copy attempts gets its own message. Any other
                        // Throwable gets a generic one.
                        if (t instanceof StudyModificationException){
                            endText = "An error occurred while updating study information. ";
                        }
                        else{
                            endText = "An error occurred while importing the current study. ";
                        }
                        itsLogger.error(endText, t);
                        errorOccurred = true;
                    }
                    finally {
                        // Clean up the temp files dir before the study info is freed
                        try{
                            // The whole temp folder is deleted after every study, whether it
                            // succeeded or failed, because the upload lists every file in that
                            // folder. Leftovers would otherwise be sent with the next study. The
                            // folder is looked up again here because tempDir may never have been
                            // assigned if an earlier step threw.
                            FileUtils.delete(TorvodorApplicationDirectoryLocator.getCDUploadTempPathFile());
                        }
                        catch (Exception e){
                            itsLogger.warn("An error occurred during cleanup.", e);
                        }
                        if (studyInfo != null){
                            studyInfo.freeInstance();
                        }
                    }
                }

                boolean abortImport = false;
                final boolean lastStudy = !indexIterator.hasNext();

                //Continue/Abort only makes sense if to be done while other studies are yet to be transferred
                if (errorOccurred && !lastStudy && !exitIfRequired()){
                    // This blocks the worker until the user answers the prompt.
                    abortImport = askUserToAbort();
                }

                if (!exitIfRequired()){
                    updateUI(numStudiesTransferredSuccessfully, abortImport, studyIndex, lastStudy);
                }

                if (exitIfRequired()){
                    return;
                }

                if (abortImport){
                    break;
                }
            }

            // After any failure, Back is enabled so the failed studies can be retried. Otherwise
            // Cancel is disabled because nothing is left to cancel.
            if( importFailedForOneOrMoreStudies) {
                // Allow going back to retry the failed studies
                getWizard().setBackButtonEnabled(true);
            } else {
                getWizard().setCancelButtonEnabled(false);
            }
            getWizard().setNextFinishButtonEnabled(true);
        }

        private boolean askUserToAbort(){
            int result = Wizard.showConfirmationPromptAndWait(getWizard().getDialog(), endText + " Continue importing studies? ");
            // Any answer other than OK, including closing the dialog, aborts the remaining
            // studies.
            return (result != JOptionPane.OK_OPTION);
        }

        private void updateUI(final int numSuccessful, final boolean abort, final int studyIndex, final boolean lastStudy){
            try {
                // invokeAndWait blocks until the status flags are set on the event thread. The
                // check of importFailedForOneOrMoreStudies at the end of run then sees the latest
                // value.
                SwingUtilities.invokeAndWait(
                    () -> {
                        if (errorOccurred){
                            // hasErrors is volatile because isImportCompleted reads it from a
                            // thread other than this worker.
                            hasErrors = true;
                            exportingStudyPanel.getStudyTableModel().setValueAt("Failed", studyIndex, 6);
                            importFailedForOneOrMoreStudies = true;
                        }

                        exportingStudyPanel.setCurrentStudyProgressText(endText);
                        exportingStudyPanel.setOverallProgressText("(" + numSuccessful + "/" + totalStudiesToImport
                            + ") studies transferred successfully.");

                        if (lastStudy || abort){
                            String message;
                            if (!importFailedForOneOrMoreStudies){
                                message = SUCCESS_MESSAGE;
                            }
                            else{
                                message = RETRY_MESSAGE;
                            }
                            exportingStudyPanel.setOverallStatusText(message);
                            exportingStudyPanel.setOverallStatusVisible(true);
                        }
                    }
                );
            }
            catch (InterruptedException e){
                // No op
            }
            catch (InvocationTargetException e){
                // The cause is the exception thrown inside the update runnable.
                itsLogger.warn("The final UI update failed.  Attempting to proceed with import.", e.getCause());
            }
        }



        /**
         * Applies the modifications to each instance of theStudy and copies them to the temp directory.
         *
         * @param theStudy The Study for the modified CD.
         * @param tempDir the temp directory to hold the copied and modified instance DICOM files.
         * @throws StudyModificationException if the instances could not be copied and modified
         */
        private void updateDCMAndCopyFiles(Study theStudy, OSCStudySummary studySummary, int studyIndex, String tempDir) throws StudyModificationException {

            DICOMAttributeModification[] aModifications = ((ImportLocalStudyWizard)getWizard()).getWizardController().getDicomAttributeModifications(studySummary, studyIndex);

            File aStudySrcDir = new File(((LocalStudySummary)studySummary).getFilePath());

            boolean success = true;
            try{
            // Zero copied instances counts as a failure, so the directory scan below is tried
            // instead.
            int numFilesCopied = copyAndModifyFromStudy(aModifications, theStudy, (LocalStudySummary)studySummary, tempDir, aStudySrcDir);
            if (numFilesCopied == 0){
            	success = false;
            }
            }
            catch (Exception e){
            	itsLogger.warn("The first attempt to copy and modify instances failed. Attempting a second time.", e);
            	success = false;
            }

            // If copyAndModifyFromStudy() fails, we resort to copying the whole directory instead of using the study's instances.
            if(!success){
                try{
                	copyAndModifyFromDirectory(aModifications, aStudySrcDir, tempDir, studySummary);
                }
                catch (Exception e2){
                    String errorMessage = "Both attempts to copy and modify instances failed.";
                	itsLogger.error(errorMessage, e2);
                	throw new StudyModificationException(errorMessage);
                }
            }

        }

        /**
         * Applies applyModificationsAndCopy() to each instance in theStudy.
         *
         * @param theModifications the modifications to apply.
         * @param theStudy theStudy
         * @param tempDir the temp directory to hold the copied and modified instance DICOM files.
         * @param studySrcDir the CD source study directory.
         * @return the number of instances modified and copied to the temp dir.
         * @throws Exception
         */
        private int copyAndModifyFromStudy(DICOMAttributeModification[] theModifications, Study theStudy, LocalStudySummary theStudySummary, String tempDir, File studySrcDir) throws Exception{
            int numFilesCopiedAndModified = 0;
            // One series index runs across image and non-image series so file names cannot
            // collide. For example, after 3 image series the first non-image series uses index 3.
            int aDICOMSeriesIndex = 0;
            //Image Series
            for(Series aSeries: theStudy.getSeriesList())
                {
                if(aSeries!=null)
                    {
                    //Instances
                    for(int anImageIndex = 0; anImageIndex < aSeries.getImageCount(); anImageIndex++)
                    {
                        Image anImage = aSeries.getImage(anImageIndex);
                        numFilesCopiedAndModified += applyModificationsAndCopy(theModifications, theStudySummary, tempDir, studySrcDir, aDICOMSeriesIndex, anImageIndex, anImage);
                    }
                    aDICOMSeriesIndex++;
                }
            }

            //Non-Image Series
            for(Series aNonImageSeries: theStudy.getNonImageSeriesList())
                {
                if(aNonImageSeries!=null)
                    {
                    //Instances
                    for(int anNonImageIndex = 0; anNonImageIndex < aNonImageSeries.getNonImageInstanceCount(); anNonImageIndex++)
                    {
                        DICOMInstance anNonImage = aNonImageSeries.getNonImageInstance(anNonImageIndex);
                        numFilesCopiedAndModified += applyModificationsAndCopy(theModifications, theStudySummary, tempDir, studySrcDir, aDICOMSeriesIndex, anNonImageIndex, anNonImage);
                    }
                    aDICOMSeriesIndex++;
                }
            }

            return numFilesCopiedAndModified;
        }

        /**
         * Applies the theModifications and copies the instance to the temp directory.
         *
         * @param theModifications the modifications to apply.
         * @param theStudySummary
         * @param theTempDir the temp directory.
         * @param theStudySrcDir the source directory for the CD or DICOM directory.
         * @param theDICOMSeriesIndex the series index.
         * @param theInstanceIndex the instance index.
         * @param theInstance the instance.
         *
         * @throws Exception
         */
        private int applyModificationsAndCopy(DICOMAttributeModification[] theModifications, LocalStudySummary theStudySummary,
                String theTempDir, File theStudySrcDir, int theDICOMSeriesIndex, int theInstanceIndex, DICOMInstance theInstance)
                throws Exception
        {
            int aNumFilesCopiedAndModified = 0;
            //Instances
            if(theInstance != null && "ddr".equals(theInstance.getMIMEType())) {
                // The object file path is URL-decoded with the platform default encoding.
                // URLDecoder also turns '+' into a space.
                File aDcmSrcFile = new File(URLDecoder.decode(theStudySrcDir.getAbsolutePath() + File.separator + theInstance.getObjectFile(),dfltEncName));
                if(aDcmSrcFile.exists()) {

                    // update the file with the modified DICOM attributes and save it to the temp directory.
                    String tempDirFilePath = theTempDir + File.separator + theDICOMSeriesIndex +"."+ theInstanceIndex + ".dcm";

                    updateAndCopyFile(theModifications, theStudySummary, aDcmSrcFile, tempDirFilePath);
                    if (lastCopyFailed) {
                        throw new Exception("Failed to copy the object file");
                    }

                    aNumFilesCopiedAndModified++;
                }
                else {
                    throw new Exception("The object file does not exist");
                }
            }
            return aNumFilesCopiedAndModified;
        }

        /**
         * Updates then copies the DICOM instance to the temp directory. Note: instances not supported by the server are not copied.
         *
         * @param theModifications the modifications to apply.
         * @param theStudySummary
         * @param aDcmSrcFile the DICOM source file.
         * @param tempDirFilePath the path of the temp directory to hold the modified and copied file.
         * @return true if file was successfully modified and copied, or false otherwise.
         */
        private boolean updateAndCopyFile(DICOMAttributeModification[] theModifications, LocalStudySummary theStudySummary,
                                          File aDcmSrcFile, String tempDirFilePath) {

            boolean success;
            lastCopyFailed = false;

            MCfile mcFile = null;
            try {

                mcFile = new MCfile();

                // read the attributes up to, but not including, the pixel data tag
                long aPixelOffset = mcFile.readP10File(aDcmSrcFile.getAbsolutePath(), 0x7FE0000F);

                String instanceSopUid = mcFile.getSOPInstanceUID();
                // Instances listed as unsupported, matched by SOP Instance UID, are not written.
                // The method returns false for them instead of throwing.
                UnSupportedInstanceDetails unsupportedInstance = theStudySummary.getUnSupportedInstancesDetails().get(instanceSopUid);
                if(unsupportedInstance != null) {
                    success = false;
                    itsLogger.debug("Instance is not copied since instance is not supported by server: " + unsupportedInstance.toString());
                }
                else {
                    MergecomUtils.applyModifications(mcFile, theModifications);
                    try (FileOutputStream fileos = new FileOutputStream(tempDirFilePath);WritableByteChannel channel = Channels.newChannel(fileos);) {

                        // Write the modified attributes, then copy the pixel data part from the source file.
                        mcFile.writeP10File(channel);
                        // This appends the source file's bytes from aPixelOffset to the end, so
                        // pixel data is never decoded or altered.
                        FileUtils.writeFileToWritableByteChannel(aDcmSrcFile, channel, aPixelOffset, 1024);
                    }
                    success=true;
                }
            }
            catch (Exception exp) {
                itsLogger.error("Exception occurred on copying the DICOM file " + aDcmSrcFile.getAbsolutePath(), exp);
                // Failures are logged and reported as false rather than thrown, so one bad file
                // does not stop the other copies.
                success=false;
                lastCopyFailed = true;
                new File(tempDirFilePath).delete();
            }
            finally{
                //Note we need to call dispose to release resources allocated by MCfile
                if(mcFile != null) {
                    // dispose runs in finally, so the MCfile is released on every path, including
                    // a failed read.
                    mcFile.dispose();
                }
            }

            return success;
        }

        /**
         * @param theTempDir the temp directory to hold the modified and copied file.
         * @param theModifications the modifications to apply.
         * @param theDcmSrcFile the DICOM instance src file.
         * @throws DICOMProxyException
         */
        private void copyFileToTempDir(String theTempDir, DICOMAttributeModification[] theModifications, File theDcmSrcFile,
                                       OSCStudySummary theStudySummary) throws DICOMProxyException {

            // Entries that are not regular files are ignored.
            if ( theDcmSrcFile.isFile() ) {

                // Need to check if the file has an extension as valid P10 files may or may not have extensions
                int aDotIndex = theDcmSrcFile.getName().lastIndexOf('.');
                String fileExt = null;
                String fileNameWithOutExt = null;
                boolean isP10File = false;
                // Requiring the dot at index 1 or later means a name like ".hidden" is treated as
                // having no extension.
                if ( aDotIndex >= 1 ) {
                    fileExt = theDcmSrcFile.getName().substring(aDotIndex);
                    // Only the last extension is removed, so "IMG.01.dcm" becomes "IMG.01".
                    fileNameWithOutExt = theDcmSrcFile.getName().replaceFirst("[.][^.]+$", "");
                }
                else { // no extension: check whether it is a P10 file
                    // Only files without an extension are checked by content. A file with any
                    // extension other than ".dcm" is skipped.
                    isP10File = FileUtils.isP10File(theDcmSrcFile);
                    fileNameWithOutExt = theDcmSrcFile.getName();
                }
                if ( isP10File || StringUtils.equalsIgnoreCase(fileExt, ".dcm") ) {
                    // Potentially a valid DICOM file so inspect its content
                    ReadWritableDICOMDataObjectProxy dicomObject = new ReadWritableDICOMDataObjectProxy();

                    // Since we don't need image data just use streaming
                    dicomObject.loadFromFileWithPendingPixelDataStream(theDcmSrcFile.getAbsolutePath());
                    // (0020,000D) Study Instance UID
                    String studyInstanceUid = dicomObject.getString(0x0020, 0x000D);

                    // always free the memory
                    dicomObject.freeInstance();

                    // check if this file is part of the selected study or not
                    if ( (studyInstanceUid != null) && (studyInstanceUid.compareTo(((LocalStudySummary)theStudySummary).getStudyInstanceUID()) == 0 ) ) {

                        // If the folder cannot be created, this is only logged. The later write
                        // then fails and is logged by updateAndCopyFile.
                        File aUploadTemp = new File(theTempDir);
                        if( !aUploadTemp.exists() ) {
                            boolean created = aUploadTemp.mkdirs();
                            if(!created) {
                                itsLogger.warn("Failed to create directories for "+aUploadTemp.getAbsolutePath());
                            }
                        }
                        
                        // filePrefix belongs to the thread and is not reset per study, so
                        // numbering continues across studies. For example, 1 becomes "00001". The
                        // prefix also keeps names unique when files in different subdirectories
                        // share a name.
                        String filePrefixWithPadding = String.format("%05d", filePrefix++);

                        String tempDirFilePath = theTempDir + File.separator + filePrefixWithPadding + "_" + fileNameWithOutExt + ".dcm";
                        updateAndCopyFile(theModifications, (LocalStudySummary)theStudySummary, theDcmSrcFile, tempDirFilePath);

                    }
                }
            }
        }

        /**
         * Updates then copies each file in studySrcDir, including its subdirectories, into the temp directory.
         * @param aModifications the modifications to apply.
         * @param studySrcDir the directory containing the files representing the study.
         * @param tempDir the temp directory to hold the modified and copied file.
         * @throws DICOMProxyException
         */
        private void copyAndModifyFromDirectory(DICOMAttributeModification[] aModifications, File studySrcDir, String tempDir, OSCStudySummary studySummary)
            throws DICOMProxyException {

            if(studySrcDir.isDirectory()){

                File[] aFileList = studySrcDir.listFiles();

                if (aFileList != null) {
                    for(File aFile: aFileList )
                        {
                        if ( aFile.isFile() ) {
                            copyFileToTempDir(tempDir, aModifications, aFile, studySummary);
                        }
                        else if ( aFile.isDirectory() ) {
                            // Subdirectories are scanned recursively, and every file lands
                            // directly in the one temp folder.
                            copyAndModifyFromDirectory(aModifications, aFile, tempDir, studySummary);
                        }
                    }
                }
            }
        }

        private class StudyModificationException extends Exception {
            private static final long serialVersionUID = -780696218906491068L;

            /**
             * @param theMessage the error message.
             */
            StudyModificationException(String theMessage){
                super(theMessage);
            }
        }


        /**
         * Returns whether or not import is complete.
         * @return true if the import is complete or if the import finished with errors.  Returns false otherwise.
         */
        public boolean isImportCompleted(){
            // The import counts as complete when progress reaches 100, or after errors once run
            // has re-enabled Next/Finish.
            return (getPercentageTransferredOverall() == 100) || (hasErrors && getWizard().getNextFinishButtonEnabled());
        }
    }

}
