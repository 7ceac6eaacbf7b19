/*
 * Declares the JAX-WS client contract for printer discovery and print jobs: listing printers and
 * their names, checking one, reading supported job settings and printer status, and creating,
 * feeding and completing a job. createPrintJob, submitImage and completePrintJob each return a
 * DicomPrintJobStatus, while getPrinterStatus returns a DicomPrinterStatus. The interface itself
 * imposes no call order, and no method declares a checked fault.
 */
package com.torvodor.viewer.remote.client;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

@WebService(name = "DICOMPrintService", targetNamespace = "http://torvodor.com/viewer/remote/client")
@XmlSeeAlso({
    ObjectFactory.class
})
public interface DICOMPrintService {


    // Takes no arguments and returns DicomPrinter values, the same type that verifyDICOMPrinter
    // accepts.
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getPrinterDetails", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetPrinterDetails")
    @ResponseWrapper(localName = "getPrinterDetailsResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetPrinterDetailsResponse")
    public List<DicomPrinter> getPrinterDetails();

    // Sends a whole DicomPrinter as element arg0 and returns the result as a boolean. Transport or
    // service failures come back as an unchecked WebServiceException rather than as false.
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "verifyDICOMPrinter", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.VerifyDICOMPrinter")
    @ResponseWrapper(localName = "verifyDICOMPrinterResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.VerifyDICOMPrinterResponse")
    public boolean verifyDICOMPrinter(
        @WebParam(name = "arg0", targetNamespace = "")
        DicomPrinter arg0);

    // Returns a list of DicomPrintJobSettingDef values and takes no printer argument.
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getSupportedPrintJobSettingValues", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetSupportedPrintJobSettingValues")
    @ResponseWrapper(localName = "getSupportedPrintJobSettingValuesResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetSupportedPrintJobSettingValuesResponse")
    public List<DicomPrintJobSettingDef> getSupportedPrintJobSettingValues();

    // Goes through the CreatePrintJob and CreatePrintJobResponse wrappers, so the DicomPrintJob
    // travels in the arg0 field of CreatePrintJob and the status is read from the return element
    // of CreatePrintJobResponse.
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "createPrintJob", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.CreatePrintJob")
    @ResponseWrapper(localName = "createPrintJobResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.CreatePrintJobResponse")
    public DicomPrintJobStatus createPrintJob(
        @WebParam(name = "arg0", targetNamespace = "")
        DicomPrintJob arg0);

    // Each call carries exactly one DicomPrintJobImage, in element arg0.
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "submitImage", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.SubmitImage")
    @ResponseWrapper(localName = "submitImageResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.SubmitImageResponse")
    public DicomPrintJobStatus submitImage(
        @WebParam(name = "arg0", targetNamespace = "")
        DicomPrintJobImage arg0);

    // Identifies the printer by a single string in arg0 rather than by a DicomPrinter object, as
    // verifyDICOMPrinter does.
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getPrinterStatus", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetPrinterStatus")
    @ResponseWrapper(localName = "getPrinterStatusResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetPrinterStatusResponse")
    public DicomPrinterStatus getPrinterStatus(
        @WebParam(name = "arg0", targetNamespace = "")
        String arg0);

    // Takes two strings bound by position to arg0 and arg1. Swapped arguments still marshal, but
    // each value is then sent under the other element.
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "completePrintJob", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.CompletePrintJob")
    @ResponseWrapper(localName = "completePrintJobResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.CompletePrintJobResponse")
    public DicomPrintJobStatus completePrintJob(
        @WebParam(name = "arg0", targetNamespace = "")
        String arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        String arg1);

    // Returns only names as strings, whereas getPrinterDetails returns full DicomPrinter values.
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getPrinterNames", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetPrinterNames")
    @ResponseWrapper(localName = "getPrinterNamesResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetPrinterNamesResponse")
    public List<String> getPrinterNames();

}
