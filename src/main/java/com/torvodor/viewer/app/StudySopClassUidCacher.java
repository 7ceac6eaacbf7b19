/*
 * Caches one study's instances, limited to the given SOP class UIDs, with subclasses supplying the
 * validation, caching and waiting steps. cacheStudyBySopClassUid first validates the list, then
 * loads the study info from the server using the current user's name. When info comes back,
 * cacheStudy builds a data model with the closest servers and calls cacheInstances. The method
 * then waits for instance file loading and returns the info. Any failure returns null.
 */
package com.torvodor.viewer.app;

import com.torvodor.study.loader.DICOMInstanceLoadingRequest;
import com.torvodor.study.model.StudyInfo;
import com.torvodor.util.AuthenticationUtils;
import com.torvodor.util.ServerInfo;
import com.torvodor.viewer.model.StudyManagerStudyDataModel;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.util.StudyLocator;
import com.zennerel.pacs.preferences.ClosestServerManager;
import com.zennerel.workflow.LoadExamUtils;

import java.net.MalformedURLException;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class  StudySopClassUidCacher implements DICOMInstanceLoadingRequest.LoadingCompletedListener
{
   
   private static final Logger itsLogger = Logger.getLogger(StudySopClassUidCacher.class);

   /**
    * Replaced on each cacheStudy call, before cacheInstances runs, so that hook sees the model for
    * the current study.
    */
   StudyManagerStudyDataModel itsStudyDataModel;


   protected abstract boolean validateSopClassUids(List<String> theSopClassUids);
   
   protected abstract void cacheInstances();

   protected abstract void waitForInstanceFileLoadingCompleted();
   
   public StudyInfo cacheStudyBySopClassUid(String theStudyInstanceUid, List<String> theSopClassUidList, boolean retryForHFS)
   {
      
      // A rejected list returns null before any server or login work is done.
      if(!validateSopClassUids(theSopClassUidList))            
      {
         return null;
      }
      
      String aServerRootURL = ViewerApplication.getServerRootURL();
      
      try
      {
         StudyLocator aStudyLocator = new StudyLocator(aServerRootURL, AuthenticationUtils.getAuthenticatedUserName(aServerRootURL), "");
         StudyInfo aStudyInfo = LoadExamUtils.loadStudyInfoFromServer(aStudyLocator, theStudyInstanceUid, theSopClassUidList, retryForHFS);
         
         // A null study info skips caching but still waits and then returns null.
         if(aStudyInfo != null)
         {
            if(cacheStudy(aStudyInfo, aStudyLocator) == null)
            {
               return null;
            }
         }
         // Reached only when caching succeeded or there was no info to cache.
         waitForInstanceFileLoadingCompleted();
         
         return aStudyInfo;
         
      }
      catch(Exception e)
      {
         itsLogger.error("Error while caching the study. ", e);
         return null;
         
      }
   }

   /**
    * Being synchronized keeps one call's model in place until its cacheInstances returns, and any
    * Throwable, errors included, yields null.
    */
   private synchronized StudyManagerStudyDataModel cacheStudy(StudyInfo theStudyInfo,
                           StudyLocator theStudyLocator)
   {
     
      try
      {
         ServerInfo[] aServerList = getServerInfo(theStudyLocator);
         itsStudyDataModel = new StudyManagerStudyDataModel(theStudyInfo, aServerList, theStudyLocator);
         cacheInstances();

         
         return itsStudyDataModel;
      }
      catch (Throwable e)
      {
         itsLogger.warn("loadStudy: exception: " + e.getMessage(), e);
         return null;
      }

   }
     
    private ServerInfo[] getServerInfo(StudyLocator theStudyLocator) throws MalformedURLException
    {
       List<ServerInfo> closestServerInfo = ClosestServerManager.getInstance().getClosestServerWithPrimaryInfo(theStudyLocator.getServerURL(), theStudyLocator.isFileURL());
       return closestServerInfo.toArray(new ServerInfo[closestServerInfo.size()]);
    }

    /**
     * Intentionally empty.
     */
    @Override
    public void highPriorityLoadingCompleted(DICOMInstanceLoadingRequest theRequest)
    { 
    }

}
