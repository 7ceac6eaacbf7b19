package com.torvodor.util;

import java.io.FileNotFoundException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.rmi.AccessException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

import org.apache.log4j.Logger;

/**
	The client class to contact the service to shut down the Java Viewer.
*/
public class ViewerControlServiceClient
{

	/**
	 * Cached remote stub; while it is null, each getServiceObject call does a fresh registry
	 * lookup.
	 */
	private ViewerControlService itsServiceObject;

	private String itsViewerID;

	public ViewerControlServiceClient(String theViewerID)
	{
		super();
		itsViewerID = theViewerID;
		itsLogger.info("ViewerControlServiceClient c-tor with viewerID " +theViewerID);
	}

	/**
	* Shut down the remote JVM.
	*/
	public final boolean shutdownViewer()
	{
		// Polls up to 10 times. The first pass sends shutdown if the viewer answers its ping, and
		// only the first four passes sleep a second, so passes five to ten ping back to back. A
		// viewer already gone at the first check yields true with no shutdown call. A remote
		// shutdown that returns false yields false at once and leaves the cached stub in place.
		boolean anIsRunningFlag = false;
		boolean aDidShutdownFlag = false;

		try
		{
			ViewerControlService aServiceObject;

			//check up to 10 times whether the viewer is still running
			for( int aCount = 0; aCount < 10; aCount++ )
			{
				anIsRunningFlag = isViewerRunning();
				if( anIsRunningFlag != true )
				{
					break;
				}

				if( aCount == 0 )
				{
					aServiceObject = getServiceObject();
					if( aServiceObject != null )
					{
						itsLogger.info("ViewerControlServiceClient.shutdownViewer :"+ aServiceObject);
						boolean shutdown = aServiceObject.shutdown();
						//immediately return with failure if unable to shutdown viewer
						if( !shutdown )
						{
							return false;
						}
						aDidShutdownFlag = true;
					}
				}

				if( aCount < 4 )
				{
					try
					{
						Thread.sleep( 1000 ); // wait a second
					}
					catch ( InterruptedException anException )
					{
						if( Thread.currentThread().isInterrupted() ) // if told to interrupt, stop trying
						{
							break;
						}
					}
				}
			}
		}
		catch ( Exception anException )
		{
			// On any exception in the loop, the outcome rests on one fresh ping.
			anIsRunningFlag = isViewerRunning();
		}

		synchronized( this )
		{
			itsServiceObject = null;
		}

		// Once shutdown has been sent, wait one more second and check again from scratch.
		if( aDidShutdownFlag )
		{
			try
			{
                Thread.sleep(1000);
			}
			catch (InterruptedException anException) { }

			// A viewer still seen running after shutdown was sent gets one last ping, a second
			// after the loop; the method returns true only when the final check finds it gone.
			if( anIsRunningFlag )
			{
				anIsRunningFlag = isViewerRunning();
			}
		}

		return anIsRunningFlag == false;
	}

	/**
	* Check if the launcher is running.
	*/
	public final boolean isViewerRunning()
	{
		// A null stub from a failed lookup counts as not running. A ping that throws drops the
		// cached stub and unbinds this viewer's services from the registry.
		ViewerControlService aServiceObject = getServiceObject();
		if( aServiceObject != null )
		{
			try
			{
				aServiceObject.ping();
				itsLogger.info("ViewerControlServiceClient.isViewerRunning");
				return true;
			}
			catch ( Exception anException )
			{
				// removing invalid object
				synchronized( this )
				{
					itsServiceObject = null;
				}
				
				// Remove the viewer from the RMI registry as it is no longer valid;
				itsLogger.info("ViewerControlServiceClient.isViewerRunning - REMOVING Viewer from RMIRegistry :"+ itsViewerID);
				removeViewerFromRMIRegistry(itsViewerID); 
			}
		}
		return false;
	}

	/**
	 * Remove the specified viewer's ViewerServices for the session with the specified viewerID from
	 * the RMIRegistry
	 * 
	 * @param theViewerID
	 */
    private void removeViewerFromRMIRegistry(String theViewerID)
    {
        
        Registry aRMIRegistry;
        try
        {
            aRMIRegistry = LocateRegistry.getRegistry("127.0.0.1", 2109);
        }
        catch (RemoteException e)
        {
            itsLogger.warn("Exception while attempting to retrieve RMI Registry (to remove this viewer's services): " +e );
            return;
        }
        String aViewerServiceName = "ViewerService";
        String aViewerControlServiceName = "ViewerControlService";
        
        // With viewer ID "v7" the names become "v7_ViewerService" and "v7_ViewerControlService"; a
        // null or empty ID leaves the bare names.
        if (!StringUtils.isNullOrEmpty(theViewerID))
        {
	        aViewerServiceName = theViewerID + "_" + aViewerServiceName;
	        aViewerControlServiceName = theViewerID + "_" + aViewerControlServiceName;
        }
        try
        {
        	itsLogger.info("ViewerControlServiceClient.removeViewerFromRMIRegistry - aViewerServiceName :"+ aViewerServiceName);
        	itsLogger.info("ViewerControlServiceClient.removeViewerFromRMIRegistry - aViewerControlServiceName :"+ aViewerControlServiceName);

            // Both unbinds share one try, so an exception from the first skips the second.
            aRMIRegistry.unbind(aViewerServiceName);
            aRMIRegistry.unbind(aViewerControlServiceName);
        }
        catch (AccessException e)
        {
            itsLogger.warn("Exception unbinding viewer services for viewer with ID " + theViewerID + ": " + e );
        }
        catch (RemoteException e)
        {
            itsLogger.warn("Exception unbinding viewer services for viewer with ID " + theViewerID + ": " + e );
        }
        catch (NotBoundException e)
        {
            itsLogger.warn("Exception unbinding viewer services for viewer with ID " + theViewerID + ": " + e );
        }
    }

	public final void closeViewerWindow()
	{
		try
		{
			// Failures in the lookup or the remote close are ignored, and the cache is cleared
			// either way, so the next call looks the service up again.
			ViewerControlService aServiceObject = getServiceObject();
			if( aServiceObject != null )
			{
				itsLogger.info("ViewerControlServiceClient.closeViewerWindow :"+ aServiceObject);
				aServiceObject.close();
			}
		}
		catch ( Exception anException )
		{
		}

		synchronized( this )
		{
			itsServiceObject = null;
		}
	}

	private final synchronized ViewerControlService getServiceObject()
	{
		if( itsServiceObject == null )
		{
			try
			{
				itsLogger.info("ViewerControlServiceClient.getServiceObject");
				StringBuilder aLookupString = new StringBuilder( "//" );
				aLookupString.append("127.0.0.1");
				aLookupString.append( ":" );
				aLookupString.append( 2109 ); // Constant RMI port
				aLookupString.append( "/" );
				if (!StringUtils.isNullOrEmpty(itsViewerID))
				{
					aLookupString.append( itsViewerID );
					aLookupString.append( "_" );
				}
				aLookupString.append( ViewerControlService.SERVICE_NAME );	
				String aServiceObjectString = aLookupString.toString();
				itsLogger.info("lookup ServiceObject string :"+ aServiceObjectString);
	            itsServiceObject = (ViewerControlService)Naming.lookup(aServiceObjectString);
			}
			catch ( NotBoundException anException )
			{
				itsLogger.info("No Viewer Control Service found in registry for viewer ID = " +itsViewerID );
			}
			catch ( RemoteException anException )
			{
				// Every lookup failure leaves the cache null, so the caller gets null and the next
				// call retries. Remote errors whose cause is a FileNotFoundException or
				// ConnectException are dropped without a stack trace.
				if((!(anException.detail instanceof FileNotFoundException)) && (!(anException.detail instanceof ConnectException)))
					anException.printStackTrace();
			}
			catch ( MalformedURLException anException )
			{
				anException.printStackTrace();
			}
		}

		return itsServiceObject;
	}
	/**
	 * Logs under the ViewerControlService category, not this class's name.
	 */
	private static final Logger itsLogger = Logger.getLogger( ViewerControlService.class );

}
