/*
 * Base for notification handlers that follow one server-side study operation. The constructor
 * fetches the client ID for the server URL, and subscribe registers this handler for
 * "StudyOperation" notifications and stores the subscription ID. Completion is tracked with a
 * RunLock that stopcompletionLock ends, and subclasses supply stopOperationOnServer.
 */
package com.torvodor.viewer.query;

import com.torvodor.util.RunLock;
import com.torvodor.util.SimpleTimer;
import com.zennerel.viewer.notification.NotificationManager;

import org.apache.log4j.Logger;

public abstract class StudyMessageHandler implements NotificationManager.NotificationHandler
{
  private static final Logger logger = Logger.getLogger(StudyMessageHandler.class);
  
  private final String serverURL;
  
  private final String notificationClientID;  
  
  /**
   * Stays null until subscribe is called.
   */
  private String subscribeId = null;
  /**
   * 0 means no operation has been assigned yet.
   */
  private long operationId = 0;
  
  private final RunLock completionLock = new RunLock();
  
  public StudyMessageHandler(String serverUrl)
  {
    serverURL = serverUrl;
    notificationClientID = NotificationManager.getInstance(this.serverURL).getClientID();
  }
  
  public String getSubcribeId()
  {
    return subscribeId;
  }
  
  public String getClientNotificationId()
  {
    return notificationClientID;
  }
  
  public long getOperationId()
  {
    return operationId;
  }
  
  public void setOperationId(long operationId)
  {
    this.operationId = operationId;  
  }


  public boolean isComplete()
  {
    return !completionLock.isActive();
  }
  
  public String getServerURL()
  {
    return serverURL;
  }

  /**
   * 
   * @param timeoutSec
   *          timeout in seconds
   * @return false on timeout, true on completion before timeout
   */
  public boolean waitForCompletion(int timeoutSec)
  {
    // Each pass waits on the lock for up to timeoutSec seconds and then checks the elapsed time.
    // It returns false only once more than timeoutSec seconds have passed, and true as soon as the
    // lock is inactive.
    SimpleTimer timeout = new SimpleTimer();

    while (completionLock.isActive())
    {
      if (timeout.getElapsedSeconds() > timeoutSec) return false;
      completionLock.sleep(timeoutSec * 1000);
    }

    return true;
  }
  
  public abstract void stopOperationOnServer();

  public void stopcompletionLock()
  {
    completionLock.stop();
  }
  
  public String subscribe()
  {
    subscribeId = NotificationManager.getInstance(serverURL).subscribeForNotifications(this, 
                     "StudyOperation");
    
    if ( logger.isDebugEnabled() )
    {
      logger.debug("Suscribed study message handler to receive notifications, subscription id = " + subscribeId); 
    }
    
    return subscribeId; 
  }
  
}
