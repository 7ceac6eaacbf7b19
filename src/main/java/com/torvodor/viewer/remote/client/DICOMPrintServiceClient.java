/*
 * Forwards DICOM printer queries and print-job steps to a DICOMPrintService proxy created in the
 * constructor, returning each result unchanged. No job state is kept here. The order of
 * createPrintJob, submitImage and completePrintJob, and the job id given to completePrintJob, are
 * left to the caller and the service.
 */
package com.torvodor.viewer.remote.client;

import com.torvodor.viewer.remote.server.ServerContext;

import java.util.List;

/**
 * Client for DICOM printer information and print jobs.
 */
public class DICOMPrintServiceClient extends WebServiceProxyClient {
    private final DICOMPrintService itsDICOMPrintService;

    public DICOMPrintServiceClient(ServerContext theServerContext) {
        super(theServerContext);

        itsDICOMPrintService = instantiateProxy(DICOMPrintService.class, true);
    }

    public List<String> getPrinterNames() {
        // The null start value is overwritten at once; the list returned is the service's own
        // result, not a copy made here.
        List<String> aResult=null;
        aResult=itsDICOMPrintService.getPrinterNames();
        return aResult;
    }

    public List<DicomPrinter> getPrinterDetails() {
        List<DicomPrinter> aResult=null;
        aResult=itsDICOMPrintService.getPrinterDetails();
        return aResult;
    }

    public List<DicomPrintJobSettingDef> getSupportedPrintJobSettingValues() {
        List<DicomPrintJobSettingDef> aResult=null;
        aResult=itsDICOMPrintService.getSupportedPrintJobSettingValues();
        return aResult;
    }

    public DicomPrinterStatus getPrinterStatus(String thePrinterName) {
        return itsDICOMPrintService.getPrinterStatus(thePrinterName);
    }

    public DicomPrintJobStatus createPrintJob(DicomPrintJob theJob) {
        return itsDICOMPrintService.createPrintJob(theJob);
    }

    public DicomPrintJobStatus submitImage(DicomPrintJobImage theJob) {
        return itsDICOMPrintService.submitImage(theJob);
    }

    public DicomPrintJobStatus completePrintJob(String printJobId, String status) {
        return itsDICOMPrintService.completePrintJob(printJobId, status);
    }

    public boolean verifyDICOMPrinter(DicomPrinter theDICOMPrinter) {
        return itsDICOMPrintService.verifyDICOMPrinter(theDICOMPrinter);
    }
}
