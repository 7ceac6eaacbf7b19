/*
 * Stand-in for the PACS server, which can't be had here: the DICOMPrintService operations that the
 * viewer calls, answering from the data file printers.properties and the stand-in's state. A DICOM
 * printer is a device and is not rebuilt: the stand-in keeps each print job with its images (no
 * film session is sent anywhere) and reports them in the printer's status. The server
 * (StandInPacsServer) publishes the class on the project's own service interface; an operation
 * that the class doesn't hold answers with a fault.
 */
package stubs.pacs;

import com.torvodor.viewer.remote.client.DicomPrintJob;
import com.torvodor.viewer.remote.client.DicomPrintJobImage;
import com.torvodor.viewer.remote.client.DicomPrintJobSettingDef;
import com.torvodor.viewer.remote.client.DicomPrintJobStatus;
import com.torvodor.viewer.remote.client.DicomPrinter;
import com.torvodor.viewer.remote.client.DicomPrinterStatus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/** DICOMPrintService: the printers and job settings of printers.properties, the print jobs kept while the server runs. */
public class StandInDICOMPrint {

    private static final Logger itsLogger = Logger.getLogger(StandInDICOMPrint.class);

    /** The print jobs created, by print job id. */
    private static final Map<String, DicomPrintJob> itsJobs = new ConcurrentHashMap<String, DicomPrintJob>();

    /** The images submitted for each print job, by print job id. */
    private static final Map<String, List<DicomPrintJobImage>> itsImages = new ConcurrentHashMap<String, List<DicomPrintJobImage>>();

    public List<String> getPrinterNames() throws IOException {
        List<String> aNames = new ArrayList<String>();
        for (DicomPrinter aPrinter : getPrinterDetails()) {
            aNames.add(aPrinter.getPrinterName());
        }
        return aNames;
    }

    public List<DicomPrinter> getPrinterDetails() throws IOException {
        return StandInData.beans(StandInData.properties("printers.properties"), "printer", DicomPrinter.class);
    }

    /** The settings of setting.N.jobSetting, their values in setting.N.supportedValues separated by semicolons (a format holds commas). */
    public List<DicomPrintJobSettingDef> getSupportedPrintJobSettingValues() throws IOException {
        Properties aData = StandInData.properties("printers.properties");
        List<DicomPrintJobSettingDef> aSettings = new ArrayList<DicomPrintJobSettingDef>();
        for (int anIndex = 1; aData.getProperty("setting." + anIndex + ".jobSetting") != null; anIndex++) {
            DicomPrintJobSettingDef aSetting = new DicomPrintJobSettingDef();
            aSetting.setJobSetting(Integer.parseInt(aData.getProperty("setting." + anIndex + ".jobSetting").trim()));
            for (String aValue : aData.getProperty("setting." + anIndex + ".supportedValues", "").split(";")) {
                aSetting.getSupportedValues().add(aValue.trim());
            }
            aSettings.add(aSetting);
        }
        return aSettings;
    }

    /** The printer's status of the data file, its info telling the jobs and images the stand-in holds for it. */
    public DicomPrinterStatus getPrinterStatus(String thePrinterName) throws IOException {
        List<DicomPrinter> aPrinters = getPrinterDetails();
        for (int anIndex = 0; anIndex < aPrinters.size(); anIndex++) {
            if (aPrinters.get(anIndex).getPrinterName().equals(thePrinterName)) {
                DicomPrinterStatus aStatus = StandInData.bean(StandInData.properties("printers.properties"),
                    "printer." + (anIndex + 1) + ".status", DicomPrinterStatus.class);
                int aJobCount = 0;
                int anImageCount = 0;
                for (DicomPrintJob aJob : itsJobs.values()) {
                    if (thePrinterName.equals(aJob.getPrinterName())) {
                        aJobCount++;
                        anImageCount += itsImages.get(aJob.getPrintJobId()).size();
                    }
                }
                aStatus.setInfo(aJobCount + " print jobs held, " + anImageCount + " images");
                return aStatus;
            }
        }
        return null;
    }

    /** A printer verifies when it is one of the data file's printers: same AE title, host name and port. */
    public boolean verifyDICOMPrinter(DicomPrinter thePrinter) throws IOException {
        for (DicomPrinter aPrinter : getPrinterDetails()) {
            if (Objects.equals(aPrinter.getAeTitle(), thePrinter.getAeTitle())
                && Objects.equals(aPrinter.getHostname(), thePrinter.getHostname())
                && Objects.equals(aPrinter.getPort(), thePrinter.getPort())) {
                return true;
            }
        }
        return false;
    }

    public DicomPrintJobStatus createPrintJob(DicomPrintJob theJob) throws IOException {
        if (!getPrinterNames().contains(theJob.getPrinterName())) {
            throw new IllegalArgumentException("No printer " + theJob.getPrinterName());
        }
        itsJobs.put(theJob.getPrintJobId(), theJob);
        itsImages.put(theJob.getPrintJobId(), new CopyOnWriteArrayList<DicomPrintJobImage>());
        itsLogger.info("Print job " + theJob.getPrintJobId() + " created on " + theJob.getPrinterName() + " by " + theJob.getUserName());
        return new DicomPrintJobStatus();
    }

    public DicomPrintJobStatus submitImage(DicomPrintJobImage theImage) {
        List<DicomPrintJobImage> anImages = itsImages.get(theImage.getPrintJobId());
        if (anImages == null) {
            throw new IllegalArgumentException("No print job " + theImage.getPrintJobId());
        }
        anImages.add(theImage);
        return new DicomPrintJobStatus();
    }

    public DicomPrintJobStatus completePrintJob(String thePrintJobId, String theStatus) {
        DicomPrintJob aJob = itsJobs.get(thePrintJobId);
        if (aJob == null) {
            throw new IllegalArgumentException("No print job " + thePrintJobId);
        }
        aJob.setStatus(theStatus);
        itsLogger.info("Print job " + thePrintJobId + " on " + aJob.getPrinterName() + " completed (" + theStatus + ") with "
            + itsImages.get(thePrintJobId).size() + " images");
        return new DicomPrintJobStatus();
    }
}
