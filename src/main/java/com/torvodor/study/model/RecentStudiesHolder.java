package com.torvodor.study.model;

import com.torvodor.client.utilities.PasswordEncryption;
import com.torvodor.util.TorvodorApplicationDirectoryLocator;
import com.torvodor.util.SortableArrayList;
import com.torvodor.viewer.remote.client.StudySummary;
import com.torvodor.viewer.synth.osc.model.RecentlyViewedOSCStudySummary;
import com.torvodor.viewer.synth.osc.model.RecentlyViewedOSCStudySummary.RecentlyViewedStudySummary;
import com.torvodor.viewer.synth.osc.model.SeriesSummary.SeriesSummaryInformation;
import com.zennerel.xstream.PacsXStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * 
 * Singleton class which holds information about recent studies viewed during the
 * session Torvodor launched. This will be used for populating the information
 * about recently viewed studies in the UI.
 */
public class RecentStudiesHolder implements RecentlyViewedStudiesListChangeListener
{
  /**
   * Maximum number of recent studies kept for the menu.
   */
  private static final int MAX_NO_OF_MENUITEM = 20;

  private static RecentStudiesHolder itsRecentStudiesHolder;
  /**
   * Map which will hold the Recently viewed study summary with study instance
   * UID.
   */
  private HashMap<String, RecentlyViewedStudySummary> itsRecentStudiesData = new HashMap<String, RecentlyViewedStudySummary>();

  /**
   * This is the name of the file, where recently viewed studies summaries will
   * be cached on your local machine.
   */
  private static final String RECENTSTUDY_LOCAL_FILENAME_PATTERN = "TorvodorRecStudy-%s.xml";

  private PacsXStream itsStream;

  /** This object will be used for synchronizing on its listener list. */
  private Object               itsListenerLock = new Object();
  /**
   * This will hold list of listener objects interested in changes to studies
   * lists.
   */

  private ArrayList<RecentlyViewedStudiesListChangeListener> itsListeners = new ArrayList<RecentlyViewedStudiesListChangeListener>();

  /**
   * Maximum age of the cached recent studies file, in days. If cached
   * information is more than 15 days old, it will be discarded.
   */
  private static final int CACHED_PRIVILEGE_EXPIRATION_DAYS = 15;

  /**
   * Limit the number of summaries to avoid using up all the memory. This is
   * very large value. 
   */
  private static final int MAX_NO_SUMMARY_TO_CACHE = 1000;

  /** Last summary StudyInstanceUID */
  private String itsLastSummaryStudyInstanceUID = "";

  private static final Logger itsLogger = Logger.getLogger(RecentStudiesHolder.class);

  /**
   * This will hold the list of limited amount of study summaries and will used
   * for constructing the Menu.
   */
  ArrayList<RecentlyViewedOSCStudySummary> itsRecentStudySummaryList;

  public RecentStudiesHolder()
  {
    itsStream = new PacsXStream();
    itsStream.alias("RecentlyViewedStudySummary", RecentlyViewedOSCStudySummary.class);

    itsRecentStudySummaryList = new ArrayList<RecentlyViewedOSCStudySummary>();

    addRecentStudiesListChangeListener(this);
  }

  public synchronized static RecentStudiesHolder getInstance()
  {
    if (null == itsRecentStudiesHolder)
    {
      itsRecentStudiesHolder = new RecentStudiesHolder();
    }
    return itsRecentStudiesHolder;
  }

  public synchronized void addSummary(StudySummary theStudySummary, Study theStudy, String theBaseURL,
      boolean isSecondaryViewerMode, boolean isNotifyListeners)
  {
    RecentlyViewedStudySummary aConstructRecentlyViewedStudySummaryData = constructRecentlyViewedStudySummaryData(
        theStudySummary, theStudy, theBaseURL);

    if (isSecondaryViewerMode)
    {
      // If running in secondary viewer mode, do not add if entry exists
      if (itsRecentStudiesData.containsKey(theStudy.getStudyInstanceUID()) == false)
      {
        itsRecentStudiesData.put(theStudy.getStudyInstanceUID(), aConstructRecentlyViewedStudySummaryData);
      }
    }
    else
    {
      itsRecentStudiesData.put(theStudy.getStudyInstanceUID(), aConstructRecentlyViewedStudySummaryData);
    }

    if (itsRecentStudiesData.size() > MAX_NO_SUMMARY_TO_CACHE)
    {
      manageRecentStudiesDataList();
    }

    if (isNotifyListeners)
    {
      notifyRecentStudiesListChangeListeners(new RecentlyViewedStudiesListChangeEvent(
          aConstructRecentlyViewedStudySummaryData.getStudyInstanceUID(),
          RecentlyViewedStudiesListChangeEvent.RECENTLY_VIEWED_STUDY_ADDED));
    }
  }

  public HashMap<String, RecentlyViewedStudySummary> getRecentStudiesDataList()
  {
    return itsRecentStudiesData;
  }

  /**
   * Removes a recently viewed study from the studies map
   * 
   * @param theStudyInstanceUID
   * @param isNotifyListeners
   */
  public void remove(String theStudyInstanceUID, boolean isNotifyListeners)
  {
    // don't force the event if remove fails
    RecentlyViewedStudySummary aRemovedStudySummary = itsRecentStudiesData.remove(theStudyInstanceUID);

    if ((null != aRemovedStudySummary) && (isNotifyListeners))
    {
      notifyRecentStudiesListChangeListeners(new RecentlyViewedStudiesListChangeEvent(aRemovedStudySummary
          .getStudyInstanceUID(), RecentlyViewedStudiesListChangeEvent.RECENTLY_VIEWED_STUDY_REMOVED));
    }
  }

  /**
   * Removes a recently viewed study from recently viewed studies data
   * 
   * @param theStudyInstanceUID
   * @param isNotifyListeners - not used; listeners are always notified
   */
  public void removeFromRecentlyViewedStudiesList(final String theStudyInstanceUID, boolean isNotifyListeners) {

    // Execute in UI Thread.
    Runnable aRunnable = new Runnable() {
      
      public void run() {
        
        RecentStudiesHolder.getInstance().remove(theStudyInstanceUID, true);
      }
      
    };
    SwingUtilities.invokeLater(aRunnable);
    
  }
  
  private RecentlyViewedOSCStudySummary createRecentlyViewedStudySummary(
      RecentlyViewedStudySummary theRecentlyViewedStudySummaryData)
  {
    return new RecentlyViewedOSCStudySummary(theRecentlyViewedStudySummaryData);
  }

  /**
   * Create objects without any UI component references and populates all the
   * data values for the corresponding RecentlyViewedStudySummary.
   * 
   * @param theStudySummary
   * @return
   */
  private RecentlyViewedStudySummary constructRecentlyViewedStudySummaryData(StudySummary theStudySummary, Study theStudy, String theBaseURL)
  {
    RecentlyViewedStudySummary aRecentlyViewedStudySummaryData = new RecentlyViewedStudySummary();

    aRecentlyViewedStudySummaryData.setAccessionNumber(theStudy.getAccessionNumber());
    aRecentlyViewedStudySummaryData.setTorvodorState(theStudy.getTorvodorState());
    aRecentlyViewedStudySummaryData.setInstitution(theStudy.getInstitution());
    aRecentlyViewedStudySummaryData.setModifiedDate(theStudy.getModifiedDate());
    aRecentlyViewedStudySummaryData.setPatientBirthDate(theStudy.getPatientBirthDate());

    aRecentlyViewedStudySummaryData.setPatientID(theStudy.getPatientID());
    aRecentlyViewedStudySummaryData.setPtIDIssuer(theStudy.getPtIDIssuer());

    aRecentlyViewedStudySummaryData.setPatientName(theStudy.getPatientName());
    aRecentlyViewedStudySummaryData.setPatientSex(theStudy.getPatientSex());
    aRecentlyViewedStudySummaryData.setReadingPhysician(theStudy.getReadingPhysician());
    aRecentlyViewedStudySummaryData.setReferPhysician(theStudy.getReferPhysician());

    aRecentlyViewedStudySummaryData.setImagesAvailable(theStudy.getNStudyViewSeries() > 0);
    
    SortableArrayList<SeriesSummaryInformation> aSeriesSummaryDatas = new SortableArrayList<SeriesSummaryInformation>();

    for (int aSeriesIndex = 0; aSeriesIndex < theStudy.getSeriesCount(); aSeriesIndex++)
    {
      Series aSeries = theStudy.getSeries(aSeriesIndex);
      if (null != aSeries)
      {
        SeriesSummaryInformation aSummary = new SeriesSummaryInformation(aSeries.getSeriesInstanceUID(), aSeries
            .getImageCount());

        if (aSummary.getImageCount() > 0)
        {
          aSummary.setSeriesDescription(aSeries.getSeriesDescription());
          aSummary.setSeriesNumber(aSeries.getSeriesNumber());

          aSeriesSummaryDatas.add(aSummary);
        }
      }
    }
    aRecentlyViewedStudySummaryData.setSeriesSummaryDatas(aSeriesSummaryDatas);

    aRecentlyViewedStudySummaryData.setSeriesModalitiesString(theStudy.getSeriesModalitiesString());
    aRecentlyViewedStudySummaryData.setStationName(theStudy.getStationName());
    aRecentlyViewedStudySummaryData.setStudyDate(theStudy.getStudyDate());
    aRecentlyViewedStudySummaryData.setStudyTime(theStudy.getStudyTime());
    aRecentlyViewedStudySummaryData.setStudyDescription(theStudy.getStudyDescription());
    aRecentlyViewedStudySummaryData.setStudyInstanceUID(theStudy.getStudyInstanceUID());

    aRecentlyViewedStudySummaryData.setReportURL(theStudy.getStudyReportURL());
    aRecentlyViewedStudySummaryData.setReportCount(theStudySummary.getReportCount());
    aRecentlyViewedStudySummaryData.setStudyStatus("");
    aRecentlyViewedStudySummaryData.setVoiceClipAvailable(theStudySummary.isVoiceClipAvailable());
    aRecentlyViewedStudySummaryData.setJailedImagesAvailable(theStudySummary.isJailedImagesAvailable());
    aRecentlyViewedStudySummaryData.setLatestComments(theStudySummary.getLatestComment());
    aRecentlyViewedStudySummaryData.setViewedDateTime(new Date());
    aRecentlyViewedStudySummaryData.setBaseURL(theBaseURL);
    aRecentlyViewedStudySummaryData.setSeriesCount(theStudy.getSeriesCount());
    
    return aRecentlyViewedStudySummaryData;
  }

  /**
   * Adds listeners that want to be notified of events.
   * 
   * @param theListener
   *          The new listener to add. This parameter can be <code>null</code>,
   *          in which case it is ignored.
   */
  public void addRecentStudiesListChangeListener(RecentlyViewedStudiesListChangeListener theListener)
  {
    synchronized (itsListenerLock)
    {
      if (!itsListeners.contains(theListener))
        itsListeners.add(theListener);
    }
  }

  /**
   * Removes listeners that want to be notified of events.
   * 
   * @param theListener
   *          The listener to remove. If the listener was never added to this
   *          table model, this method logs a warning message.
   */
  public void removeRecentStudiesListChangeListener(RecentlyViewedStudiesListChangeListener theListener)
  {
    synchronized (itsListenerLock)
    {
      boolean aRemove = itsListeners.remove(theListener);
      if (!aRemove)
      {
        itsLogger.warn("Attempted to remove a listener that has not been added:" + theListener);
      }
    }
  }

  /**
   * Notifies all registered listeners that the study list has changed.
   * 
   * @param theEvent
   *          A list changed event indicating what happened.
   */
  private void notifyRecentStudiesListChangeListeners(RecentlyViewedStudiesListChangeEvent theEvent)
  {
    ArrayList<RecentlyViewedStudiesListChangeListener> aCopyOfList = new ArrayList<RecentlyViewedStudiesListChangeListener>();
    // Synchronize on the itsListenerLock
    synchronized (itsListenerLock)
    {
      aCopyOfList.addAll(itsListeners);
    }

    for (RecentlyViewedStudiesListChangeListener aObject : aCopyOfList)
    {
      aObject.recenlyViewedStudySummaryDataModelChanged(theEvent);
    }
  }

  /**
   * Key method. This method will update the itsRecentStudySummaryList with top
   * MAX_NO_OF_MENUITEM recent studies from itsRecentStudiesData.
   * 
   * @see com.torvodor.study.model.RecentlyViewedStudiesListChangeListener#recenlyViewedStudySummaryDataModelChanged(RecentlyViewedStudiesListChangeEvent)
   * @see #getLimitedRecentStudiesSummaryAsList()
   * @see #addSummary(StudySummary, Study, String, boolean, boolean)
   */
  public void recenlyViewedStudySummaryDataModelChanged(RecentlyViewedStudiesListChangeEvent theEvent)
  {
    try
    {
      /**
       * First get this list into array list.
       */
      ArrayList<RecentlyViewedOSCStudySummary > aRecentStudiesList = new ArrayList<RecentlyViewedOSCStudySummary >();
      Set<String> aStudyInstanceUIDs = itsRecentStudiesData.keySet();

      for (String aStudyInstanceUID : aStudyInstanceUIDs)
      {
        aRecentStudiesList.add(createRecentlyViewedStudySummary(itsRecentStudiesData.get(aStudyInstanceUID)));
      }

      /**
       * Sort this list in descending viewed date/time order.
       */
      ViewedDateSorter aViewedDateSorter = new ViewedDateSorter(false);
      Collections.sort(aRecentStudiesList, aViewedDateSorter);

      if (aRecentStudiesList.size() > 0)
      {
        
        RecentlyViewedOSCStudySummary aRecentlyViewedStudySummary = aRecentStudiesList.get(aRecentStudiesList.size() - 1);
        itsLastSummaryStudyInstanceUID = aRecentlyViewedStudySummary.getStudyInstanceUID();
        /**
         * Clear the summary list 
         */
        itsRecentStudySummaryList.clear();

        /**
         * Copy the MAX_NO_OF_MENUITEM recent studies to itsRecentStudySummaryList.
         */
        int aRecentStudiesListSize = aRecentStudiesList.size();
        int aMaxArraySize = (aRecentStudiesListSize < MAX_NO_OF_MENUITEM) ? aRecentStudiesListSize : MAX_NO_OF_MENUITEM;
        
        for (int anIndex = 0; anIndex < aMaxArraySize; anIndex++) {
          itsRecentStudySummaryList.add(aRecentStudiesList.get(anIndex));
        }
      }
    }
    catch (Exception theException)
    {
      itsLogger.error("Exception occured while updating recentStudtSummaryList ", theException);
    }
  }

  public synchronized ArrayList<RecentlyViewedOSCStudySummary> getLimitedRecentStudiesSummaryAsList()
  {
    return itsRecentStudySummaryList;
  }

  /**
   * 
   * Simple method which checks the itsRecentStudiesData HashMap and removes the
   * least recently viewed entry.
   */
  private synchronized void manageRecentStudiesDataList()
  {
    // Remove the oldest viewed study found by the last sort.
    if (itsRecentStudiesData.size() > MAX_NO_SUMMARY_TO_CACHE)
    {
      itsRecentStudiesData.remove(itsLastSummaryStudyInstanceUID);
    }
  }

  /**
   * This method laods the recent study summary data from cached file and then
   * places it in the RecentStudiesHolder list.
   * 
   * @param theUserName -
   *          the user id.
   * @param theServerRootURL -
   *          Server base root URL.
   */
  @SuppressWarnings("unchecked")
  public synchronized void loadRecentStudiesListFromCachedData(String theUserName, String theServerRootURL)
  {
    try
    {
      URL aURL = new URL(theServerRootURL);
      String aHost = aURL.getHost();

      String aXMLString = readRecentStudySummaryFromFile(CACHED_PRIVILEGE_EXPIRATION_DAYS, theUserName, aHost);
      
      if (aXMLString != null)
      {
        Object fromXML = itsStream.fromXML(aXMLString);

        if (fromXML instanceof HashMap<?, ?>)
        {
          itsRecentStudiesData = (HashMap<String, RecentlyViewedStudySummary>) fromXML;
        }
      }
      notifyRecentStudiesListChangeListeners(new RecentlyViewedStudiesListChangeEvent(null,
          RecentlyViewedStudiesListChangeEvent.RECENTLY_VIEWED_STUDIES_RELOADED));
    }
    catch (Exception theException)
    {
      itsLogger.error("Exception while trying to laod recent studies list from cache. ", theException);
    }
  }

  public void saveRecentStudiesListToFile(String theUserName, String theHostID)
  {
    try
    {
      // First create XML from the Object.
      String xml = itsStream.toXML(itsRecentStudiesData);

      String anEncryptedXML = PasswordEncryption.encrypt(xml);

      if (anEncryptedXML != null)
      {
        saveToFile(anEncryptedXML, theUserName, theHostID);
      }
    }
    catch (Exception theException)
    {
      itsLogger.info("Error while caching Recent studies list ", theException);
    }

  }

  public void saveToFile(String theXMLString, String theUserName, String theHostID)
  {
    File aRecentStudyLocalFile = null;

    try
    {
      String aTorvodorDir = TorvodorApplicationDirectoryLocator.getUserSpecificLocalConfigPathFile().getAbsolutePath();
      String aRecentStudyLocalFileName = String.format(RECENTSTUDY_LOCAL_FILENAME_PATTERN, theUserName + "-"
          + theHostID);
      aRecentStudyLocalFile = new File(aTorvodorDir, aRecentStudyLocalFileName);
    }
    catch (Exception theException)
    {
      itsLogger.warn("Exception while looking for Torvodor Application directory" + theException.getMessage(),
          theException);
    }

    try
    {
      String aPath = aRecentStudyLocalFile.getAbsolutePath();

      // Keep the existing file (if any) as a backup
      File savPrefFile = new File(aPath + ".sav");
      if (savPrefFile.exists())
        savPrefFile.delete();

      if (aRecentStudyLocalFile.exists())
      {
        aRecentStudyLocalFile.renameTo(savPrefFile);
      }

      // Now write the data to the file
      PrintWriter aPrintWriter = new PrintWriter(new FileWriter(aRecentStudyLocalFile));
      aPrintWriter.print(theXMLString);
      aPrintWriter.close();
    }
    catch (Exception anException)
    {
      itsLogger.error("Error while writing recent study summary to xml document", anException);
    }
  }

  public String readRecentStudySummaryFromFile(int theHowOld, String theUserName, String theHostID)
  {
    File aRecentStudyLocalFile = null;

    try
    {
      String aTorvodorDir = TorvodorApplicationDirectoryLocator.getUserSpecificLocalConfigPathFile().getAbsolutePath();
      String aRecentStudyLocalFileName = String.format(RECENTSTUDY_LOCAL_FILENAME_PATTERN, theUserName + "-"
          + theHostID);
      aRecentStudyLocalFile = new File(aTorvodorDir, aRecentStudyLocalFileName);
    }
    catch (Exception theException)
    {
      itsLogger.warn("Exception while looking for Torvodor Application directory" + theException.getMessage(),
          theException);
    }

    // Check for the file existence
    if (aRecentStudyLocalFile.exists() == false)
    {
      itsLogger.warn("Cannot read from local file because it does not exist "
          + aRecentStudyLocalFile.getAbsolutePath());
      return null;
    }

    // Check for expiration date if theHowOld is > 0.
    if (theHowOld > 0)
    {

      long aHowOldMillis = theHowOld * 24L * 3600 * 1000; // ms in days;
      long aNow = System.currentTimeMillis();
      long aFileTime = aRecentStudyLocalFile.lastModified();

      if (((aNow - aFileTime) > aHowOldMillis))
      {
        itsLogger.info("File " + aRecentStudyLocalFile.getAbsolutePath() + " is older than " + theHowOld + " days. Do not use");
        return null; 
      }
    }

    // Now read the contents of the file and return back as XML String.
    
    int aBufferSize = 1024 * 10;
    StringBuilder aFileData = new StringBuilder(aBufferSize);
    char[] aBuffer = new char[aBufferSize];
    int aNumRead = 0;

    BufferedReader aReader = null;
    try
    {
      aReader = new BufferedReader(new FileReader(aRecentStudyLocalFile));

      while ( (aNumRead = aReader.read(aBuffer)) != -1)
      {
        aFileData.append(aBuffer, 0, aNumRead);
      }
    }
    catch (Exception anException)
    {
      itsLogger.error("Unable to read Recent Studies list file:" + aRecentStudyLocalFile.getAbsolutePath(),
          anException);
    }
    finally
    {
      try
      {
        aReader.close();
      }
      catch (Exception anException)
      {
        itsLogger.error("Unable to close file reader", anException);
      }
    }

    String aRecentStudiesList = aFileData.toString();
    if (aRecentStudiesList.startsWith("<map>") || aRecentStudiesList.startsWith("<map/>"))
    {
      // Plain XML, no decryption needed
    }
    else
    {
      try
      {
        aRecentStudiesList = PasswordEncryption.decrypt(aRecentStudiesList);
      }
      catch (Exception ex)
      {
        itsLogger.warn("Failed to decrypt recent study list", ex);
        aRecentStudiesList = null;
      }
    }

    return aRecentStudiesList;
  }

  static class ViewedDateSorter
      implements Comparator<RecentlyViewedOSCStudySummary >
  {
    boolean isAscending = true;

    public ViewedDateSorter(boolean theAscendingFlag)
    {
      isAscending = theAscendingFlag;
    }

    public int compare(RecentlyViewedOSCStudySummary  theO1, RecentlyViewedOSCStudySummary  theO2)
    {
      Date itsFirstSummaryDate1 = theO1.getViewedDateTime();
      Date itsFirstSummaryDate2 = theO2.getViewedDateTime();

      if (itsFirstSummaryDate1 != null && itsFirstSummaryDate2 != null)
      {
        if (isAscending)
        {
          return itsFirstSummaryDate1.compareTo(itsFirstSummaryDate2);
        }
        else
        {
          return itsFirstSummaryDate2.compareTo(itsFirstSummaryDate1);
        }
      }
      else
      {
        return -1;
      }
    }

  }

  static class SummaryDataSorter
      implements Comparator<RecentlyViewedStudySummary>
  {
    boolean isAscending = true;

    public SummaryDataSorter(boolean theAscendingFlag)
    {
      isAscending = theAscendingFlag;
    }

    public int compare(RecentlyViewedStudySummary theO1, RecentlyViewedStudySummary theO2)
    {
      Date itsFirstSummaryDate1 = theO1.getViewedDateTime();
      Date itsFirstSummaryDate2 = theO2.getViewedDateTime();

      if (itsFirstSummaryDate1 != null && itsFirstSummaryDate2 != null)
      {
        if (isAscending)
        {
          return itsFirstSummaryDate1.compareTo(itsFirstSummaryDate2);
        }
        else
        {
          return itsFirstSummaryDate2.compareTo(itsFirstSummaryDate1);
        }
      }
      else
      {
        return -1;
      }
    }

  }

  /**
   * Holds the user name and server URL used to save the recent studies list
   * when the JVM shuts down.
   * 
   */
  public static class RecentlyViewedStudiesSavingThread extends Thread
  {
    private String itsUserName;

    private String itsServerRootURL;

    public RecentlyViewedStudiesSavingThread(String theUserName, String theServerRootURL)
    {
      itsUserName = theUserName;
      itsServerRootURL = theServerRootURL;
    }

    /**
     * Adds a shutdown handler to the jvm
     */
    public void addShutDownHookToSaveRecentStudies()
    {
      Runtime.getRuntime().addShutdownHook(new Thread("")
      {
        public void run()
        {
          try
          {
            URL aURL = new URL(itsServerRootURL);
            String aHost = aURL.getHost();

            RecentStudiesHolder.getInstance().saveRecentStudiesListToFile(itsUserName, aHost);
          }
          catch (Exception theException)
          {
            itsLogger.error("Exception while saving Recent studies list to file. ", theException);
          }
        }
      });
    }
  }

  

}
