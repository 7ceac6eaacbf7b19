/*
 * Keeps Document Viewer dialogs in static maps and shows them on the Swing event thread. The
 * showDialog overloads all end in the main one, which builds a key from the study UID or from
 * patient id, issuer and accession, then picks a map by viewer option. Options 0 and 2 keep at
 * most one dialog each in itsOrderCommentInstance, so asking for another key disposes the old
 * dialog and creates a new one. Other options cache dialogs by key in itsDocumentInstance. The
 * removeDocumentViewer overloads take entries out of these maps, and getDocumentViewer reads only
 * itsDocumentInstance.
 */
package com.torvodor.viewer.synth.documentviewer;

import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.remote.client.SrvReq;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.osc.model.LocalStudySummary;
import com.torvodor.viewer.synth.osc.model.OSCStudySummary;
import com.torvodor.viewer.util.StudyLocator;

import java.util.HashMap;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class DocumentViewerManager {

    /**
     * Dialogs keyed by study instance UID, or by patientId + issuer + accession concatenated; only
     * the default branch of showDialog adds to it.
     */
    private static HashMap<String, DocumentViewerDialog> itsDocumentInstance
    								= new HashMap<String, DocumentViewerDialog>();

    /**
     * Keyed by viewer option; each inner map is replaced by a new single-entry map every time
     * createDocumentViewerDialog runs, so it holds one dialog per option.
     */
    private static HashMap<Integer, HashMap<String, DocumentViewerDialog>> itsOrderCommentInstance
    														= new HashMap<Integer, HashMap<String, DocumentViewerDialog>>();

    public static final boolean NEWWINDOWOPTION = true;

    /**
     * Overwritten by every call of the summary overload and read straight after to build the
     * arguments.
     */
    private static OSCStudySummary oscStudySummary = null;

    public static synchronized void showDialog(final JFrame parent, final OSCStudySummary oscSummary, final StudyLocator theStudyLocator,
    											final int theViewerOption, final StudyManager theStudyManager, final boolean theSpecialViewer) {

    	// A LocalStudySummary marks the study as local; no order details are passed on.
    	oscStudySummary = oscSummary;
    	boolean isLocalStudy = false;
    	if (oscSummary instanceof LocalStudySummary) {
    		isLocalStudy = true;
    	}
		showDialog(parent, oscStudySummary.getStudyInstanceUID(), oscStudySummary.getPatientID(),
				oscStudySummary.getPtIDIssuer(), oscStudySummary.getAccessionNumber(),
				 theStudyLocator, theViewerOption, theStudyManager, theSpecialViewer, null, isLocalStudy);
	}

    /**
     * For callers without a summary: the study is never local and no order details are passed.
     */
    public static synchronized void showDialog(final JFrame parent, final String theStudyInstanceUID, final String thePatientId,
                                               final String thePtIdIssuer, final String theAccession,
                                               final StudyLocator theStudyLocator, final int theViewerOption,
                                               final StudyManager theStudyManager, final boolean theSpecialViewer) {

		showDialog(parent, theStudyInstanceUID, thePatientId, thePtIdIssuer, theAccession,
					theStudyLocator, theViewerOption, theStudyManager, theSpecialViewer, null, false);
	}

    /**
     * The lookup, creation and display all happen in the Runnable, which runs inline on the event
     * thread or is queued with invokeLater, so the map work is always done on the event thread.
     */
    public static synchronized void showDialog(final JFrame parent, final String theStudyInstanceUID, final String thePatientId,
                                               final String thePtIdIssuer, final String theAccession,
                                               final StudyLocator theStudyLocator, final int theViewerOption,
                                               final StudyManager theStudyManager, final boolean theSpecialViewer,
                                               final List<SrvReq> aListOfOrderDetails, final boolean isLocalStudy) {

        Runnable aRunnable = new Runnable() {

            @Override
            public void run() {

            	String aStudyInstanceUID = "";

            	// Set before any dialog is built so its components get the Synth look; reset once
            	// display is done.
            	LookAndFeelManager.setSynthLookAndFeel();

        		DocumentViewerDialog aInstance = null;

        		// Initial lookup key, for example patient "P1", issuer "ISS" and accession "A9"
        		// give "P1ISSA9" when no study UID is given.
        		if (theStudyInstanceUID != null) {
        			aInstance = itsDocumentInstance.get(theStudyInstanceUID);
        		}
        		else
        		{
        			aInstance = itsDocumentInstance.get(thePatientId + thePtIdIssuer + theAccession);
        		}

        		// A locator with a patient ID and no study UID means a scheduled order; its key is
        		// the locator's patient ID + issuer + accession.
        		boolean loadingScheduledOrder = false;
           		if (theStudyLocator.getPatientID() != null &&
        				(theStudyInstanceUID == null || theStudyInstanceUID.equals(""))) {
        			loadingScheduledOrder = true;
        			aStudyInstanceUID = theStudyLocator.getPatientID() +
        								theStudyLocator.getPtIdIssuer() +
        								theStudyLocator.getAccessionNumber();
        		}
           		// Otherwise the key used for the maps is the study UID itself.
           		if (StringUtils.isNullOrEmpty(aStudyInstanceUID)) {
        			aStudyInstanceUID = theStudyInstanceUID;
        		}
               boolean aNewWindowOption = true;
               boolean isDisposeRequested = true;

               if (aNewWindowOption || theSpecialViewer || loadingScheduledOrder) {
            	   // The option chooses the cache: 0 and 2 use their own single-dialog maps, any
            	   // other option uses itsDocumentInstance.
            	   switch(theViewerOption)
            	   {
            	   case 0:
            		   // Example: option 0 holds {"S1": d1}; a request for "S2" misses, removes
            		   // and disposes d1, and createDocumentViewerDialog stores {"S2": d2}; a
            		   // request for "S1" would reuse d1.
            		   HashMap<String, DocumentViewerDialog> aDocumentInstanceOrder = itsOrderCommentInstance.get(0);
            		   if (aDocumentInstanceOrder != null && !aDocumentInstanceOrder.isEmpty()) {
            			   aInstance = aDocumentInstanceOrder.get(aStudyInstanceUID);
            			   if (aInstance == null) {
            				   // The map holds one entry because createDocumentViewerDialog builds
            				   // single-entry maps; the isEmpty check keeps next() from failing.
            				   // The removal checks itsDocumentInstance first, so a key cached
            				   // there is removed from that map instead.
            				   removeDocumentViewer(aDocumentInstanceOrder.keySet().iterator().next(),0, isDisposeRequested);
            				   aInstance = createDocumentViewerDialog(parent, theStudyInstanceUID,
            						   	   	   	   thePatientId, thePtIdIssuer, theAccession,
            	                               theStudyLocator, theViewerOption, theStudyManager,
            	                               theSpecialViewer, aListOfOrderDetails,
            	                               aStudyInstanceUID, isLocalStudy);
            			   }
            		   }
            		   else {
            			   aInstance = createDocumentViewerDialog(parent, theStudyInstanceUID,
            					   		thePatientId, thePtIdIssuer, theAccession,
		                               theStudyLocator, theViewerOption, theStudyManager,
		                               theSpecialViewer, aListOfOrderDetails,
		                               aStudyInstanceUID, isLocalStudy);
            		   }
            		   break;
            	   case 2:

            		   // Same reuse-or-replace rule as option 0, for the dialogs opened with
            		   // option 2.
            		   HashMap<String, DocumentViewerDialog> aDocumentInstanceComment = itsOrderCommentInstance.get(2);
            		   if (aDocumentInstanceComment != null && !aDocumentInstanceComment.isEmpty()) {
            			   aInstance = aDocumentInstanceComment.get(aStudyInstanceUID);
            			   if (aInstance == null) {
            				   	removeDocumentViewer(aDocumentInstanceComment.keySet().iterator().next(),2, isDisposeRequested);
            				   	aInstance = createDocumentViewerDialog(parent, theStudyInstanceUID,
            							   thePatientId, thePtIdIssuer, theAccession,
	            	                       theStudyLocator, theViewerOption, theStudyManager,
	            	                       theSpecialViewer, aListOfOrderDetails, aStudyInstanceUID, isLocalStudy);
            		   	   }
            		   }
            		   else {
            			   aInstance = createDocumentViewerDialog(parent, theStudyInstanceUID,
    	                       thePatientId, thePtIdIssuer, theAccession,
    	                       theStudyLocator, theViewerOption, theStudyManager,
    	                       theSpecialViewer, aListOfOrderDetails, aStudyInstanceUID, isLocalStudy);
            		   }
            		   break;
           		   // For any other option, the itsDocumentInstance lookup above is reused; when it
           		   // found nothing, a dialog is created and kept there.
           		   default:
           		   		if (aInstance == null) {
           		   			aInstance = createDocumentViewerDialog(parent, theStudyInstanceUID,
           		   					thePatientId, thePtIdIssuer, theAccession,
           		   					theStudyLocator, theViewerOption, theStudyManager,
           		   					theSpecialViewer, aListOfOrderDetails, aStudyInstanceUID, isLocalStudy);
           		   			// The same dialog is also stored under this option in
           		   			// itsOrderCommentInstance by createDocumentViewerDialog.
           		   			itsDocumentInstance.put(aStudyInstanceUID, aInstance);
           		   		}
           		   		break;
            	   }
               } else {
            	   	itsDocumentInstance.put(aStudyInstanceUID, aInstance);
               }

               // Option 2 is shown with index 0; every other option is passed on as the index.
               if( theViewerOption ==  2){
                   aInstance.setSelectedIndex( 0 );
               }else{
                   aInstance.setSelectedIndex(theViewerOption);
               }

               // The dialog is shown, raised and focused once, then hidden and shown again with
               // auto focus off, so later showings do not take focus.
               aInstance.setVisible(true);
               aInstance.setAlwaysOnTop(true);
               aInstance.requestFocus();
               aInstance.setVisible(false);
               aInstance.setAutoRequestFocus(false);
               aInstance.setVisible(true);

               LookAndFeelManager.resetSystemLookAndFeel();
            }
        };

        // On the event thread the work runs at once, before showDialog returns; elsewhere it runs
        // later.
        if (SwingUtilities.isEventDispatchThread()) {
            aRunnable.run();
        } else {
            SwingUtilities.invokeLater(aRunnable);
        }

    }

    /**
     * Remove the previous instance of the Document Viewer from the lists and dispose it
     * @param theStudyInstanceUID study instance UID of the previous document list to be removed
     */
    public static void removeDocumentViewer(String theStudyInstanceUID) {

    	// The same key may sit in several maps; each dialog found is removed and disposed.
    	if (itsDocumentInstance.containsKey(theStudyInstanceUID)) {
    		DocumentViewerDialog aRemove = itsDocumentInstance.remove(theStudyInstanceUID);
    		if (aRemove != null) {
    			aRemove.dispose();
    		}
    	}

    	// Either inner map is null until a dialog has been created with that option.
    	HashMap<String, DocumentViewerDialog> aDocumentViewerOrderMap = itsOrderCommentInstance.get(0);
    	HashMap<String, DocumentViewerDialog> aDocumentViewerCommentMap = itsOrderCommentInstance.get(2);

    	if (aDocumentViewerCommentMap != null && aDocumentViewerCommentMap.containsKey(theStudyInstanceUID)) {
    		DocumentViewerDialog aRemove = itsOrderCommentInstance.get(2).remove(theStudyInstanceUID);
    		if (aRemove != null) {
    			aRemove.dispose();
    		}
    	}
    	if (aDocumentViewerOrderMap != null && aDocumentViewerOrderMap.containsKey(theStudyInstanceUID)) {
    		DocumentViewerDialog aRemove = itsOrderCommentInstance.get(0).remove(theStudyInstanceUID);
    		if (aRemove != null) {
    			aRemove.dispose();
    		}
    	}
    }

    /**
     * Remove the previous instance of the Document Viewer from the list based on the document viewer option.
     * @param theStudyInstanceUID study instance UID of the previous document list to be removed
     * @param theViewerOption the viewer option to be removed
     * @param theDisposeFlag whether the removed Document Viewer is disposed
     * @return whether the instance removed successfully
     */
    public static boolean removeDocumentViewer(String theStudyInstanceUID, int theViewerOption, boolean theDisposeFlag) {

    	// itsDocumentInstance takes precedence: the option maps are searched only when the key is
    	// not there, so at most one dialog is removed per call.
    	boolean isRemoved = false;

    	if (itsDocumentInstance.containsKey(theStudyInstanceUID)) {
    		DocumentViewerDialog aRemove = itsDocumentInstance.remove(theStudyInstanceUID);
    		if (aRemove != null) {
    			// With the flag false the dialog leaves the map but stays open, and the caller
    			// owns it.
    			if (theDisposeFlag)
    				aRemove.dispose();
    			isRemoved = true;
    		}
    	}
    	else {
    		switch (theViewerOption) {

    			case 0:
    					/* previous order */
    					DocumentViewerDialog aRemoveOrder = itsOrderCommentInstance.get(0).remove(theStudyInstanceUID);
    							            			    if (aRemoveOrder != null) {
				    			if (theDisposeFlag)
				    				aRemoveOrder.dispose();
				    			isRemoved = true;
				    		}
						    break;
    			// Same removal for option 2; any other option removes nothing and returns false.
    			case 2:
				    /* previous comment */
				    DocumentViewerDialog aRemoveNotes = itsOrderCommentInstance.get(2).remove(theStudyInstanceUID);
				    if (aRemoveNotes != null) {
				    	if (theDisposeFlag)
				    		aRemoveNotes.dispose();
				    	isRemoved = true;
				    }
				    break;
    			default:
		    		break;
    		}
    	}
    	return isRemoved;
    }

    /**
     * Return the previous instance of the Document Viewer from the list
     * @param theStudyInstanceUID study instance UID of the previous document list
     * @return previous instance of Document Viewer
     */
    public static DocumentViewerDialog getDocumentViewer(String theStudyInstanceUID) {
    	// Only itsDocumentInstance is searched, so dialogs held solely under options 0 and 2 are
    	// not found; a dialog whose isWindowBoundsToSave() is true also yields null.
    	DocumentViewerDialog aDocumentViewerDialog = itsDocumentInstance.get(theStudyInstanceUID);

    	if ((aDocumentViewerDialog != null) && ( !aDocumentViewerDialog.isWindowBoundsToSave())) {
    		return aDocumentViewerDialog;
    	}
    	return null;
    }

    /**
     * Create the new instance of Document Viewer
     * @param parent Parent Frame
     * @param theStudyInstanceUID Study Instance UID
     * @param thePatientId PatientID
     * @param thePtIDIssuer PatientID issuer
     * @param theAccessionNumber Accession Number
     * @param theStudyLocator StudyLocator object
     * @param theViewerOption viewer option to be loaded
     * @param theStudyManager StudyManager object
     * @param theSpecialViewer is it Scheduled Order/PendingOrder/OrderListViewer
     * @param aListOfOrderDetails list of current order details
     * @return new instance of Document Viewer created
     */
    private static DocumentViewerDialog createDocumentViewerDialog(JFrame parent, String theStudyInstanceUID,
    					String thePatientId, String thePtIDIssuer,
    					String theAccessionNumber, StudyLocator theStudyLocator,
    					int theViewerOption, StudyManager theStudyManager,
    					boolean theSpecialViewer, List<SrvReq> aListOfOrderDetails,
    					String theStudyInstanceUIDOrScheduledOrderStudyInstanceUID, boolean isLocalStudy) {

    	// The dialog is made non-modal so showDialog returns and other windows stay usable while
    	// it is open.
    	DocumentViewerDialog aDocumentViewerDialog = new DocumentViewerDialog(parent, theStudyInstanceUID, thePatientId,
    			thePtIDIssuer, theAccessionNumber, theStudyLocator, theViewerOption, theStudyManager,
        		theSpecialViewer, aListOfOrderDetails, isLocalStudy );
    	aDocumentViewerDialog.setModal(false);

    	// Stored under the combined key (scheduled-order key or study UID), not under
    	// theStudyInstanceUID. Any previous map for this option is replaced without disposing its
    	// dialog, so showDialog removes the old dialog first.
    	HashMap<String, DocumentViewerDialog> itsDocumentViewerDialogMap = new HashMap<String, DocumentViewerDialog>();
    	itsDocumentViewerDialogMap.put(theStudyInstanceUIDOrScheduledOrderStudyInstanceUID, aDocumentViewerDialog);

    	itsOrderCommentInstance.put(theViewerOption, itsDocumentViewerDialogMap);
        return aDocumentViewerDialog;
	}
}
