/*
 * Opens a new view in a browser, picked by an integer index fixed at construction. execute acts
 * only when the source is a TorvodorBrowser; each case checks its own privilege and most also need
 * the client to be online. Indexes 0 to 5 map to worklist, teaching folders, query search, local
 * studies, recently viewed and management pages; any other index does nothing. The numbering
 * differs from SwitchBrowserView's.
 */
package com.torvodor.viewer.command.amicasbrowser;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.app.TorvodorBrowser;

/**
 * Handles executing the viewer command to open a new instance of the browser
 *
 */
public class OpenNewBrowser extends TorvodorBrowserCommandAdapter {

	/**
	 * Selects the switch case in execute; only 0 to 5 have an effect.
	 */
	private int itsView;
	
	/**
	 * The constructor.
	 * 
	 * @param theView the view to open
	 */
	public OpenNewBrowser(int theView) {
        super();
        itsView = theView;
	}
	
    /**
     * Executes this command.
     *
     * @param theSource  the component that originated this command.
     */
    public void execute(Object theSource) {
    	boolean anIsOnline;
    	
        if (theSource != null && theSource instanceof TorvodorBrowser) {
            TorvodorBrowser aBrowser = (TorvodorBrowser)theSource;
            // Read once before the switch and shared by the cases that need the client to be
            // online.
            anIsOnline = PreferenceManager.getInstance().isOnline();

        	switch (itsView) {
		         case 0:
		    		 if (PreferenceManager.getInstance().hasPrivilege("vw.canviewworklist") && anIsOnline)
		    			 aBrowser.openNewRealTimeWorkList();
		    		 break;
		          
		         case 1:
		    		 if (PreferenceManager.getInstance().hasPrivilege("teaching.global") && anIsOnline)
		    			 aBrowser.openTeachingFolders();
		    		 break;
			         
		         case 2:
		    		 if (PreferenceManager.getInstance().hasPrivilege("dashboard.querytab") && anIsOnline)
		    			 aBrowser.openNewQuerySearch();
		    		 break;
			         
			     // Local studies need the privilege but not the online state.
			     case 3:
			    	 if (PreferenceManager.getInstance().hasPrivilege("vw.access.local.studies"))
	        			 aBrowser.openNewLocalStudyOpen();
		          	break;
		           
		         // Recently viewed has no privilege or online check and always opens.
		         case 4:
		        	aBrowser.openNewRecentlyViewed();
		           	break;
		           
		         case 5:
		    		if (PreferenceManager.getInstance().hasPrivilege("vw.access.mgmt.pages") && anIsOnline)
		    			aBrowser.openNewManagementPage();
		    		break;
		
			        // Unknown indexes fall through silently.
			        default:
        	}
        }
    }
}
