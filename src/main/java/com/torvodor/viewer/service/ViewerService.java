/*
 * Declares the operations a viewer exposes: asking whether a study is open and what it is called,
 * and loading a study through three overloads. Each overload extends the shorter one with more
 * options, such as a display name, series and image selection, synchronization, comparison and
 * auto-layout. Every method declares both the library's ServerUnavailableException and
 * java.rmi.RemoteException.
 */
package com.torvodor.viewer.service;

public interface ViewerService {

    public static final String SERVICE_NAME = "ViewerService";

    /**
     * Every caller must catch or declare both checked exceptions.
     */
    public boolean isStudyOpen() throws com.torvodor.util.ServerUnavailableException, java.rmi.RemoteException;

    public String getStudyName() throws com.torvodor.util.ServerUnavailableException, java.rmi.RemoteException;

    // Four parameter version
    public void loadStudy(String theStudyUid,
                          String theXdsRepositoryUniqueId,
                          boolean theSecondaryFlag,
                          boolean theShowReportChecked) throws com.torvodor.util.ServerUnavailableException, java.rmi.RemoteException;

    // Eight parameter version
    public void loadStudy(String theStudyUid,
                          String theXdsRepositoryUniqueId,
                          boolean theSecondaryFlag,
                          String theDisplayName,
                          String theSeriesUid,
                          String theImageUid,
                          boolean theShowReportChecked,
                          boolean theSynchronizedDicomIdFlag) throws com.torvodor.util.ServerUnavailableException, java.rmi.RemoteException;

    /**
     * Ten parameter version, which adds the compare and auto-layout flags to the eight parameter
     * form.
     */
    public void loadStudy(String theStudyUid,
                          String theXdsRepositoryUniqueId,
                          boolean theSecondaryFlag,
                          String theDisplayName,
                          String theSeriesUid,
                          String theImageUid,
                          boolean theShowReportChecked,
                          boolean theSynchronizedDicomIdFlag,
                          boolean theCompareFlag,
                          boolean theAutoLayoutFlag)
            throws com.torvodor.util.ServerUnavailableException, java.rmi.RemoteException;
}
