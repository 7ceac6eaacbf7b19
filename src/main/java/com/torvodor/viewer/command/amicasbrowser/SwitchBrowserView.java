/*
 * Asks a browser to open one of its viewer types with a matching title, chosen by an integer index
 * fixed at construction. execute first works out the viewer type, the title and whether the user
 * may open it, then makes at most one openViewer call. Indexes 0 to 5 map to the realtime worklist
 * or study list, query search, local study, recently viewed, teaching worklist and patient record;
 * the order is not the same as OpenNewBrowser's.
 */
package com.torvodor.viewer.command.amicasbrowser;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.app.TorvodorBrowser;

/**
 * Handles executing the viewer command to switch to one of the views
 * inside an instance of the logged in browser
 *
 */
public class SwitchBrowserView extends TorvodorBrowserCommandAdapter {

	private int itsView;
	
	/**
	 * The constructor.
	 * 
	 * @param theView the view to switch to
	 */
	public SwitchBrowserView(int theView) {
        super();
        itsView = theView;
	}
	
    /**
     * Executes this command.
     *
     * @param theSource  the component that originated this command.
     */
    public void execute(Object theSource) {
        if (theSource != null && theSource instanceof TorvodorBrowser) {
            TorvodorBrowser aBrowser = (TorvodorBrowser)theSource;
       
            // These defaults are only used if a case leaves them unchanged; the flag starts false,
            // so an unknown index leads to no call at all.
            TorvodorBrowser.ViewerType aViewerType     = TorvodorBrowser.ViewerType.AMICASREALTIMEWORKLIST;
            String aTitleText = "RealTime Worklist";
            boolean aHasPrivilegeAndAbility = false;

            // Only the worklist, query and teaching cases combine this with their privilege.
            boolean anIsOnline = PreferenceManager.getInstance().isOnline();

            switch (itsView) {
                case 0:
                    aHasPrivilegeAndAbility = PreferenceManager.getInstance().hasPrivilege("vw.canviewworklist") && anIsOnline;
                    // The same privilege governs both variants; only the server's ortho splash
                    // screen setting picks between them, e.g. enabled gives
                    // AMICASREALTIMESTUDYLIST titled "RealTime Study List".
                    if (!PreferenceManager.getInstance().getServerConfiguration().isOrthoSplashScreenEnabled()) {
                        aViewerType = TorvodorBrowser.ViewerType.AMICASREALTIMEWORKLIST;
                        aTitleText = "RealTime Worklist";
                    } else {
                        aViewerType = TorvodorBrowser.ViewerType.AMICASREALTIMESTUDYLIST;
                        aTitleText = "RealTime Study List";
                    }
                    break;

                case 1:
                    aHasPrivilegeAndAbility = PreferenceManager.getInstance().hasPrivilege("dashboard.querytab") && anIsOnline;
                    aViewerType = TorvodorBrowser.ViewerType.AMICASQUERYSEARCH;
                    aTitleText = "Query Search";
                    break;

                case 2:
                    // Local study is allowed offline if the privilege is held.
                    aHasPrivilegeAndAbility = PreferenceManager.getInstance().hasPrivilege("vw.access.local.studies");
                    aViewerType = TorvodorBrowser.ViewerType.LOCALSTUDYOPEN;
                    aTitleText = "Local Study";
                    break;

                case 3:
                    // Recently viewed needs no privilege and no online state.
                    aHasPrivilegeAndAbility = true;
                    aViewerType = TorvodorBrowser.ViewerType.RECENTLYVIEWED;
                    aTitleText = "Recently Viewed";
                    break;

                case 4:
                    aHasPrivilegeAndAbility = PreferenceManager.getInstance().hasPrivilege("teaching.global") && anIsOnline;
                    aViewerType = TorvodorBrowser.ViewerType.TEACHINGFOLDERS;
                    aTitleText = "Teaching Worklist";
                    break;

                case 5:
                    // The patient record needs its privilege but not the online state.
                    aHasPrivilegeAndAbility = PreferenceManager.getInstance().hasPrivilege("vw.access.patient.dashboard");
                    aViewerType = TorvodorBrowser.ViewerType.PATIENTDASHBOARD;
                    aTitleText = "Patient Record";
                    break;

                default:
            }

            // Skipped when the privilege or online check fails, leaving the browser as it was.
            if (aHasPrivilegeAndAbility) {
                aBrowser.openViewer(aViewerType, aTitleText);
            }
        }
    }
}
