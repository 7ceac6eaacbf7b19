package com.torvodor.renderer.presentation.marktation;

import com.torvodor.renderer.presentation.ChestLine;
import com.torvodor.renderer.presentation.NippleLocation;
import com.torvodor.renderer.presentation.PosteriorNippleLine;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Study;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.command.image.AbstractMarktationController;
import com.torvodor.viewer.command.image.BreastMarktationController;
import com.torvodor.viewer.container.ImageWindow;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingWorker;
import javax.swing.Timer;

import org.apache.log4j.Logger;

public class BreastLocalizationMarktation extends BreastMarktation
    implements
    BreastLocalizationChangeListener {

    // ========== Fields ==============================================

    // Pivate Data
    // Breast Localization information
    BreastLocalization itsLocalization = null;
    String itsOverriddenAutomatedText = null;  // If anything is overridden
    // set to a non-null string
    private boolean warningOutsideLinkTolerance = false;
    private int itsLinkedLocalizationPointID = -1;
    String itsPersistedLinkedMarktationID = null;

    private SwingWorker<Void, Void> itsBreastLocalizationMarktationWorker;
    /** This flag is used to check if the LocalizationMarktation event is being loaded through the initialization
    of ImageViewer from the persisted object */
    private boolean isBeingLoadedFromPersistedObj = false;
    // Breast landmakrs
    private BreastLandmarks itsBreastLandmarks;
    private BreastLocalizationMarktation itsLinkedMarktation;
    /** This flag indicates that breast landmarks have been updated
    outside of listener-listeneter relationship for querying. */
    private boolean isBreastLandmarksUpdated = false;

    // Static Data
    private final static Logger itsLogger = Logger.getLogger(BreastLocalizationMarktation.class);

    // ========== Constructors  =======================================
    public BreastLocalizationMarktation(
            Image image,
            int frameNumber)
    {
        super(image, frameNumber);
    }

    public BreastLocalizationMarktation(
            Image image,
            int frameNumber,
            Map<String,String> marktationState)
    {
        super(image, frameNumber, marktationState);
        setState(marktationState);

        // load() relies on setState having filled itsPersistedLinkedMarktationID and
        // itsBreastLandmarks, so it must run after it.
        load();
    }
    // ========== Getters/Setters =====================================

    /**
     * Ensures the correct BreastLocalization object is
     *  instantiated. BreastMarktationController calls this when it
     *  knows the correct image window that the localization will
     *  correspond to.
     *
     * If localization has not yet been specified (i.e. it is null),
     *  the view, laterality and point of interest are used to
     *  construct it.
     */
    public synchronized void prepareForLocalization(){
        // Built only once. Laterality is LEFT unless the code is exactly "R", and the view is CC
        // unless it is exactly "MLO". Both codes must be non-null here.
        if (itsLocalization == null){
            BreastLocalization.Laterality laterality = BreastLocalization.Laterality.LEFT;
            if (itsLateralityCode.equals("R")){
                laterality = BreastLocalization.Laterality.RIGHT;
            }

            BreastLocalization.ViewType viewType = BreastLocalization.ViewType.CC;
            if (itsViewCode.equals("MLO")){
                viewType = BreastLocalization.ViewType.MLO;
            }

            // Checked before anything is assigned, so a failed call leaves itsLocalization null
            // and a later call can retry.
            if ( itsPointOfInterest == null ) {
                throw new RuntimeException("Invalid point of interest");
            }

            itsLocalization = new BreastLocalization(
                    viewType,
                    laterality,
                    itsPointOfInterest.x,
                    itsPointOfInterest.y
                    );
            // Registers this marktation so that changes in the localization arrive through
            // ContentChanged.
            itsLocalization.addListener(this);
        }
    }

    /**
     * Returns the laterality code specified for this image window
     * (if it is set). Returns null if unset. If the correct
     * BreastLocalization object has yet to be
     * instantiated, prepareForLocalization() needs to be called
     * before anything is queried.
     *
     * @return
     */
    @Override
    public synchronized BreastLocalization.Laterality getLaterality(){
        if (itsLocalization != null){
            return itsLocalization.getLaterality();
        } else {
            return null;
        }
    }


    /**
     * Retrieves the BreastLocalization object managed using this
     * Marktation.
     *
     * If the correct BreastLocalization object has yet to be
     * instantiated, prepareForLocalization() needs to be called
     * before anything is queried.
     *
     * @return
     */
    public synchronized BreastLocalization getLocalization(){
        return itsLocalization;
    }


    /**
     * Exposes the PID associated with the location using in the
     * localization pipeline.
     *
     * If the correct BreastLocalization object has yet to be
     * instantiated, prepareForLocalization() needs to be called
     * before anything is queried.
     *
     * Returns -1 if no localization exists yet.
     *
     * @return localization PID, or -1 otherwise.
     */
    public synchronized int getLocalizationPointID(){
        // -1 stands for "no localization yet".
        if (itsLocalization != null){
            return itsLocalization.getLocalizationPointID();
        } else {
            return -1;
        }
    }

    /**
     * Retrieves the currently linked marktation (if any).
     *
     * Note that for fast comparison, the last linkee PID is cached,
     * so updates only when that PID has changed.
     *
     * Returns null if this function is uninitialized or cannot find a
     * link to a BreastLocalizationMarktation object.
     *
     * @return
     */
    @Override
    public synchronized Marktation getLinkedMarktation(){
        // The linkee is looked up only when the linked PID differs from the cached one, which
        // starts at -1. Without a controller or a localization, the previously cached reference is
        // returned unchanged.
        if (itsController != null && itsLocalization != null &&
                itsLinkedLocalizationPointID != itsLocalization.getLinkedLocalizationPointID()){
            //if linked marktation changed then fetch it quietly
            itsLinkedLocalizationPointID = itsLocalization.getLinkedLocalizationPointID();
            itsLinkedMarktation = null;

            // Only a PID above zero counts as a link, matching isLinked(). For zero or negative
            // values the cached reference stays null.
            if (itsLinkedLocalizationPointID > 0){
                // Just trigger refreshing the linkee reference

                itsLinkedMarktation = itsController.getMarktationFromLocalizationPointID(itsLinkedLocalizationPointID);
            }
        }

        return itsLinkedMarktation;
    }


    /**
     * Returns the status of whether this marktation is currently
     *  linked or not.
     * @return
     */
    @Override
    public synchronized boolean isLinked(){
        boolean ret = false;
        if (itsLocalization != null){

            // Only a linked PID above zero counts as linked.
            if (itsLocalization.getLinkedLocalizationPointID() > 0){
                ret = true;
            }
        }
        return ret;
    }


    /**
     * Retrieves the warning linked tolerance status flag.
     * @return
     */
    @Override
    public synchronized boolean warningOutsideLinkTolerance(
            boolean reset){
        // Read-and-clear: the value from before the reset is returned.
        boolean ret = warningOutsideLinkTolerance;

        if (reset) {
            warningOutsideLinkTolerance = false;
        }
        return ret;
    }


    /**
     * Sets the flag indicating what the linked status is.
     * @param warning
     */
    public synchronized void setWarningOutsideLinkTolerance(
            boolean warning){
        warningOutsideLinkTolerance = warning;
    }



    /**
     * Returns textual information of last updated localization
     * information. If an override value has been provided, this
     * method returns that value; otherwise the text from the
     * localization library is returned.
     *
     * @return
     */
    public synchronized String getLastUpdatedLocalizationInformation() {

        if (itsOverriddenAutomatedText != null) {
           return itsOverriddenAutomatedText;
        }

        return getLocationInfoFromLibrary();
    }



    /**
     * If the supplied text is different from the automated text
     * currently, in the localization library, then that indicates an
     * override occurs, and that is stored.
     *
     * If the supplied text is same as the localization library
     * representation, then the override is removed.
     *
     * @param lastUpdatedLocalizationInformation
     */
    public synchronized void setLastUpdatedLocalizationInformation(
            String lastUpdatedLocalizationInformation) {

        // Example: with autoText "A", passing "A" removes the override and passing "B" stores "B".
        String autoText = getLocationInfoFromLibrary();

        /*If the user is viewing and choosing to update the marktation values get the updated label information*/
        /*If the values are updated from the persisted object reset the loading flag once the marktation is added*/

        if (((lastUpdatedLocalizationInformation != null
                && !lastUpdatedLocalizationInformation.equals(autoText))
                || lastUpdatedLocalizationInformation == null)
                && !isBeingLoadedFromPersistedObj) {
            // Not loading, and the text is null or differs from the library text. A non-null value
            // becomes the override and a null value clears it; both mark the content changed.
            // While the localization is incomplete, autoText is null, so any non-null text differs
            // and becomes an override.
            itsOverriddenAutomatedText = lastUpdatedLocalizationInformation;
            contentChanged = true;
        }
        else if(lastUpdatedLocalizationInformation != null && lastUpdatedLocalizationInformation.equals(autoText)
                && !isBeingLoadedFromPersistedObj) {
            // Text equal to the library text removes the override without marking content changed.
            // During loading nothing is stored. The loading flag is cleared only once the
            // marktation has been added, and that call stores nothing.
            itsOverriddenAutomatedText = null;
        }
        else if(isBeingLoadedFromPersistedObj && isMarktationAdded)
                isBeingLoadedFromPersistedObj = false;

    }


    /**
     * Announces success or failure from updating from the library.
     * @return
     */
    public synchronized boolean hasAutomatedTextFailed() {

        if (itsLocalization != null) {
            return itsLocalization.isFailed();
        }

        return false;
    }


    /**
     * Queries the BreastLocalization object and directly
     * retrieves the localization information status.
     *
     * @return
     */
    private String getLocationInfoFromLibrary() {
        // Null unless the localization exists and is complete.
        if (itsLocalization != null && itsLocalization.isComplete() ) {
            return itsLocalization.toString();
        } else {
           return null;
        }
    }

        
    
    /**
     * Retrieves the automated breast landmark points from the attached
     * controller.
     */
    public void setAutomatedBreastLandmark() {
        
    	 // Replaces the landmarks wholesale and does not set the updated flag. itsController must
    	 // be non-null.
    	 itsBreastLandmarks = itsController.getLandmarks(this);
    }
    
    /**
     * Update the breast landmark using the breast landmategiven.
     * 
     * @param breastLandmark contains the update/new values for nipple
     * location and chest-wall points.
     */
    public void setBreastLandmark(BreastLandmarks breastLandmark) {
    	
        // The first call adopts the given object itself. Later calls merge it field by field, and
        // breastLandmark must then be non-null.
        if (itsBreastLandmarks == null) {
            itsBreastLandmarks = breastLandmark;
            isBreastLandmarksUpdated = true;
        } else {
        	
        	//Assigns the new breastLandmark if not null
        	if (breastLandmark.getNippleLocation() != null) {
        		itsBreastLandmarks.setNippleLocation(breastLandmark.getNippleLocation());
        		isBreastLandmarksUpdated = true;
        	}
        
        	// Chest-wall points are taken only as an exact pair. Any other count leaves the
        	// current ones unchanged.
        	if (breastLandmark.getChestWallPoints() != null && breastLandmark.getChestWallPoints().size() == 2) {
        		itsBreastLandmarks.setChestWallPoints(breastLandmark.getChestWallPoints().get(0), 
        												breastLandmark.getChestWallPoints().get(1));
        		
        		isBreastLandmarksUpdated = true;
        	}
        
        }
    }
    
    public boolean areBreastLandmarkUpdated() {
    	return isBreastLandmarksUpdated;
    }
    
    public BreastLandmarks getBreastLandmarks(boolean resetFlag) {
    	
    	BreastLandmarks copy = null;
    	if (itsBreastLandmarks != null) {
    		
    		// The result is a new BreastLandmarks holding only the nipple location and an exact
    		// chest-wall pair. The posterior nipple point is not carried over.
    		copy = new BreastLandmarks();
    		
    		if (itsBreastLandmarks.getNippleLocation() != null)
    			copy.setNippleLocation(itsBreastLandmarks.getNippleLocation());
    		
    		if (itsBreastLandmarks.getChestWallPoints() != null && 
    			itsBreastLandmarks.getChestWallPoints().size() == 2) {
    			
    			copy.setChestWallPoints(itsBreastLandmarks.getChestWallPoints().get(0), 
    									itsBreastLandmarks.getChestWallPoints().get(1));
    		}
    	}
    	// The dirty flag is cleared even when no landmarks exist and null is returned.
    	if(resetFlag)
    		isBreastLandmarksUpdated = false;
    	
    	return copy;
    }
    
    public boolean isBeingLoadedFromPersistedObj() {
    	return isBeingLoadedFromPersistedObj;
    }
    
    public void setBeingLoadedFromPersistedObj(boolean isBeingLoadedFromPersistedObj) {
    	this.isBeingLoadedFromPersistedObj = isBeingLoadedFromPersistedObj;
    }
  
    
    // ========== Public Methods ======================================

    @Override
	public synchronized Map<String, String> getState() {
		Map<String, String> map = super.getState();
		
		if (map == null)
			map = new HashMap<String, String>();
		
		// Breast Landmarks
		if (itsBreastLandmarks != null) {
			map.put(MarktationFactory.MarktationElements.NIPPLELOCATION.name(), getStringFromPoint(itsBreastLandmarks.getNippleLocation()));
			
			List<Point> chestWallPoints = itsBreastLandmarks.getChestWallPoints();
			
			// Chest-wall points are persisted only as a complete pair.
			if (chestWallPoints.size() == 2) {
				map.put(MarktationFactory.MarktationElements.CHESTWALLSTARTPOINT.name(), getStringFromPoint(chestWallPoints.get(0)));
				map.put(MarktationFactory.MarktationElements.CHESTWALLENDPOINT.name(), getStringFromPoint(chestWallPoints.get(1)));
			}
		}
		
		if (getLaterality() != null)
			map.put(MarktationFactory.MarktationElements.LATERALITY.name(), getLaterality().getDescription());
		
		// An empty string stands for "no text", so the map never holds null for this key.
		map.put(MarktationFactory.MarktationElements.AUTOMATEDTEXT.name(), 
				getLastUpdatedLocalizationInformation() == null ? "" : getLastUpdatedLocalizationInformation());
		
		// An empty identifier is written when unlinked. setState treats it as "no link".
		String linkedMarktationUUID = (getLinkedMarktation() != null)
				? getLinkedMarktation().getIdentifier() : "";
		map.put(MarktationFactory.MarktationElements.LINKEDMARKTATIONIDENTIFIER.name(), 
				linkedMarktationUUID);
		
		return map;
	}

	private void initializeEditor(ImageWindow imageWindow) {
		itsMarktationEditor =
			BreastLocalizationMarktationEditor.getSharedTextEditor(
					imageWindow.getImageViewerContainer().getCurrentFrame(), this, imageWindow);	
	}

    
    @Override
    public synchronized String toString() {
    	// Example: severity "S", label "L", free text "F" and override "O" give "S L: F O".
    	// Without a severity the text starts with a space.
    	StringBuilder formattedText = new StringBuilder();

    	if (itsSeverity != null) {
    		formattedText.append(itsSeverity.getDescription());
    	}

    	formattedText.append(" ");
    	formattedText.append(getLabel());
    	formattedText.append(": ");

    	if (getFreeText() != null) {
    		formattedText.append(getFreeText());
    	}

    	formattedText.append(" ");

    	// The override always wins. The library text is used only for a complete localization.
    	if (itsOverriddenAutomatedText != null) {
            formattedText.append(
            		(itsOverriddenAutomatedText != null)
    	        	? itsOverriddenAutomatedText.toString() : "");
        } else if (itsLocalization != null && itsLocalization.isComplete()){
    		formattedText.append(itsLocalization.toString());
    	}

    	return formattedText.toString();
    }
    

	// ========== Listener Methods ====================================
    /**
	 * Processes localization content changes.
	 * 
	 * @param sourceObject object of interest.
	 */
	@Override
	public synchronized void ContentChanged(BreastLocalization sourceObject) {
    	//User changed the localization information
        setLastUpdatedLocalizationInformation(null);
        // Passing null clears any override, so the library text is shown again unless a load is in
        // progress.
        contentChanged = true;
	}
    
    
    // ========== Protected / Private Methods =========================
    
    public int updateMarktation(){
        if (itsController != null) {
            // Returns -1 without a controller. The worker treats a result of 1 as outside the link
            // tolerance.
            return itsController.updateLocalizationPoint(this, getPosition());
        }else{
            return -1;
        }

    }
    
    //=========== Action Methods =========================
    
    /**
     * Destroys related objects and removes this marktation from
     *  its controller.
     */
	@Override
	public void disposeMarktation(){
		// Removal from the controller happens while itsLocalization is still set. Afterwards the
		// getters report null, -1 or false.
		if (itsController != null){ 
			itsController.removeMarktation(this);
		}
		
    	if (itsLocalization != null){
    		itsLocalization.dispose();
    		itsLocalization = null;
    	}
    	
    	itsBreastLocalizationMarktationWorker = null;
    	itsBreastLandmarks = null;
    	itsLinkedMarktation = null;
    	
		// The superclass is disposed last, after this class's references are released.
		super.disposeMarktation();
	}
	
    
    /**
     * Splits the pairing between link marktations.
     *  The method simply delegates to the controller
     *  to execute.
     */
    @Override
    public void unlink() {
        if (itsController != null){
            itsController.unlinkMarktation(this);
        }
    }
    
    
    
    /**
     * Updates the marktation linked to this one.
     *
     * This method simply delegates to the controller to execute.
     * 
     * @param imageWindow
     */
    @Override
    public void updateLinkedMarktation(ImageWindow imageWindow) {
	    if (itsController != null){
	        itsController.updateLinkedMarktation(this, imageWindow);
	    }
    }
    
    
    public void updateMarktationFromLinkedMarktation() {
	    if (itsController != null){
	        itsController.updateMarktationFromLinkedMarktation(this);
	    }
    }
    
    
    /**
     * Create a link between this marktation and another one
     * using localization coordinate information.
     *
     * This method simply delegates to the controller to execute.
     *
     * @param marktationID
     */
    @Override
    public int linkTo(String marktationID){
        if (itsController != null){
            return itsController.linkMarktations(
                    this,
                    marktationID);
        }
        // -1 means no controller. load() treats a negative result as a failed link.
        return -1;
    }

    
    
    /**
     * Retrieves a fresh list of linkable marktations in the same
     *  study and view.
     *
     * @return A list of linkee marktations, or an empty list if this
     *  doesn't exist.
     */
    @Override
    public List<Marktation> getUnlinkedMarktations(ImageWindow imageWindow) {
        List<Marktation> ret;

        if (itsController != null && imageWindow != null) {
            ret = itsController.getOrderedUnlinkedMarktationsOnIpsilateralView(
                    imageWindow,
                	imageWindow.getImageModel(),
                	this.getIdentifier());
        } else {
        	// A new empty list is returned when there is no controller or window.
        	ret = new ArrayList<Marktation>();
        }

        return ret;
    }

    

    // Background thread to retrieve and update the label information
    private void getLocalizationInfoInBackground(ImageWindow imageWindow) {

        if (imageWindow == null) {
        	itsLogger.error("Invalid input for getLocalizationInfoInBackground");
            return;
        }

        final Image image = imageWindow.getImageModel(); 
        final int imageFrameNumber = imageWindow.getImageFrameNumber();
        final Study study = image.getOwner().getOwner();
        final BreastLocalizationMarktation marktation = this;
        // schedule this for the event dispatching thread (edt)
        final BreastMarktationEditor editor = itsMarktationEditor;
        // If the worker has not finished within 4000 ms, the editor's warning level rises by 1.
        // The timer does not repeat and done() stops it, so a fast result never triggers the
        // warning. It uses the editor captured here, not the field at fire time.
        final Timer timer = new Timer(4000, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                editor.increaseTheWarningLevel(1);
            }
        });
        timer.setRepeats(false);
        timer.start();

        itsBreastLocalizationMarktationWorker = new SwingWorker<Void, Void>() {

            @Override
            protected Void doInBackground() throws Exception {
                try {
                    // If not added yet, add first.
                	if (!isMarktationAdded) {
	                    BreastMarktationController controller =
	                        BreastMarktationController.getController(study);

	                    if (controller == null) {
	                    	AbstractMarktationController.createController(study,
	                                BreastMarktationController.class);
	                        controller =
	                                BreastMarktationController.getController(study);
	                    }

	                    addController(controller);
	                    controller.addMarktation(imageWindow, image, imageFrameNumber, marktation);
	                    
                    	// Landmark annotations are added only for a marktation the user has not
                    	// cancelled.
                    	if (marktation.isCancelled() != true) {
                    		controller.addBreastLandmarksAsAnnotations(marktation, imageWindow);
                    	}
                		
                    	// Set even when the marktation was cancelled, so the next run takes the
                    	// update branch instead of adding again.
                    	isMarktationAdded = true;
                	} else {
                		BreastMarktationController controller =
                                BreastMarktationController.getController(study);
                		
                		if (controller != null)
                			controller.addBreastLandmarksAsAnnotations(marktation, imageWindow);
                		
                		// On later edits the localization is recomputed only when the point of
                		// interest differs from the cached one. A result of 1 marks the position
                		// as outside the link tolerance.
                		if(!itsPointOfInterest 
                				.equals(itsCachedPointOfInterest)){
                		int ret = marktation.updateMarktation();
                		if (ret == 1) {
                			marktation.setWarningOutsideLinkTolerance(
                					true);
                		}
                		}
                	}
                }
                catch (Exception ex) {
                	// Exceptions are logged and swallowed, so done() still runs and stops the
                	// timer.
                	itsLogger.error("Failed to get localization " +
                            "information from library.", ex);
                }
                return null;
            }

            @Override
            public void done() {

                try {
                    // done() runs on the event dispatch thread. Stopping the timer first means no
                    // warning fires after a result, even a cancelled one.
                    timer.stop();
                    // Return immediately without result if the swingworker thread has
                    // been cancelled explicitly.
                    if (itsBreastLocalizationMarktationWorker.isCancelled()) {
                        return;
                    }
                    BreastLocalizationMarktation marktationSummary = BreastLocalizationMarktation.this;

                    // handle cleaning up if the user has cancelled the dialog
                    if (marktationSummary.isCancelled()) {
                        // do nothing
                        return;
                    }

                    // otherwise update the content properly
                    if (itsMarktationEditor != null) {
                        itsMarktationEditor.updateMarktation(marktationSummary,
                                imageWindow);
                    }

                } catch (Exception theException) {
                	itsLogger.error("Failed to get Marktation.", theException);
                }
            }
        };

        itsBreastLocalizationMarktationWorker.execute();
    }


    

	@Override
	public void setState(Map<String, String> marktationState) {
		super.setState(marktationState);
		// Stays true until load() or the added-marktation branch below clears it. While it is set,
		// setLastUpdatedLocalizationInformation stores no override.
		isBeingLoadedFromPersistedObj = true;
		itsPersistedLinkedMarktationID = marktationState.get(MarktationFactory.MarktationElements.LINKEDMARKTATIONIDENTIFIER.name());
		
		// Breast-landmark
		Point nippleLocation = getPointFromString(marktationState.get(MarktationFactory.MarktationElements.NIPPLELOCATION.name()));
		Point chestWallFirstPoint = getPointFromString(marktationState.get(MarktationFactory.MarktationElements.CHESTWALLSTARTPOINT.name()));
		Point chestWallSecondPoint = getPointFromString(marktationState.get(MarktationFactory.MarktationElements.CHESTWALLENDPOINT.name()));
	
		// Set when the controller's current landmarks differ from the snapshot in the state map.
		// It decides below whether the persisted automated text is restored or the localization is
		// recomputed.
		boolean breastLandmarksUpdatedAfterSnapshot = false;
		
		if (itsBreastLandmarks == null) {
			// Without a nipple location no landmarks are created, even if chest-wall points were
			// persisted. The chest-wall points may themselves be null.
			if (nippleLocation != null) {
				itsBreastLandmarks = new BreastLandmarks();
				itsBreastLandmarks.setNippleLocation(nippleLocation);
				itsBreastLandmarks.setChestWallPoints(chestWallFirstPoint, chestWallSecondPoint);
			}
			
		} else if (itsController != null) {
			// Make sure we get the latest cached information
			setAutomatedBreastLandmark();

			if (itsBreastLandmarks != null) {
				Point newNipple = itsBreastLandmarks.getNippleLocation();
				
				if (newNipple.equals(nippleLocation) == false) {
					breastLandmarksUpdatedAfterSnapshot = true;
				
				} else {
				
					// Nipple location unchanged, check chest-wall points
					List<Point> newChestWallPoints = itsBreastLandmarks.getChestWallPoints();
					
					if (newChestWallPoints != null && newChestWallPoints.size() == 2) {
						
						// The chest-wall check ignores point order: each new point only has to
						// match one of the two snapshot points. A snapshot of (10,20),(30,40)
						// against new points (30,40),(10,20) counts as unchanged. A new first
						// point of (11,20) counts as changed.
						Point newFirstPoint = newChestWallPoints.get(0);
						Point newSecondPoint = newChestWallPoints.get(1);
						
						// Check if new point in the first point is in the snapshot chest-wall points
						if (newFirstPoint != null && (newFirstPoint.equals(chestWallFirstPoint) == false &&
													  newFirstPoint.equals(chestWallSecondPoint) == false)) {
							breastLandmarksUpdatedAfterSnapshot = true;
							
						} else if (newSecondPoint != null && (newSecondPoint.equals(chestWallFirstPoint) == false &&
																			newSecondPoint.equals(chestWallSecondPoint) == false)) {
							breastLandmarksUpdatedAfterSnapshot = true;
						}
					}
				}
			}
		}
		
		// Conclude update based on dirty flag
		if (breastLandmarksUpdatedAfterSnapshot) {
			// The landmarks moved after the snapshot, so the stored automated text is not
			// restored. Instead the localization is recomputed and listeners are notified.
			updateMarktation();
			notifyContentChanged(null);
			
		} else {
			// The landmarks match the snapshot, or had nothing to compare against without a
			// controller. The persisted automated text is taken back as the override.
			itsOverriddenAutomatedText = marktationState.get(MarktationFactory.MarktationElements.AUTOMATEDTEXT.name());
		}

		if(isMarktationAdded) {
			// The persisted link id is compared with the current one. A different current link is
			// dropped before the persisted one is restored, and an empty id means no link,
			// matching the "" written by getState.
			String persistedLinkedIdentifier = marktationState.get(MarktationFactory.MarktationElements.LINKEDMARKTATIONIDENTIFIER.name()).trim();
			String currentLinkedIdentifier = "";
	    	if(getLinkedMarktation() != null) {
	    	    	currentLinkedIdentifier = getLinkedMarktation().getIdentifier();
	    	    	//if the linked marktation is also a localization, then update that PID and notify content changed
	    	    	//so that the linkee is updated as well.
	    	    	if(getLinkedMarktation() instanceof BreastLocalizationMarktation && itsController != null) {
	    	    		// A linked localization gets its point recomputed and a change
	    	    		// notification, so the linkee follows this marktation's restored state.
	    	    		BreastLocalizationMarktation linkeeMarktation = (BreastLocalizationMarktation) getLinkedMarktation();
	    	    		itsController.updateLocalizationPoint(linkeeMarktation);
	    	    		linkeeMarktation.notifyContentChanged(null);
	    	    		
	    	    	}
	    	}
			if(!currentLinkedIdentifier.equals(persistedLinkedIdentifier)) {
	    		if(!currentLinkedIdentifier.isEmpty())
	        		unlink();
	    		if(!persistedLinkedIdentifier.isEmpty()) {
	    			linkTo(persistedLinkedIdentifier);
	    		}
	    	}
			if(!itsPointOfInterest.equals(itsCachedPointOfInterest)){
				updateMarktation();
				
			}
			// Loading ends here for an already added marktation, and any earlier cancellation is
			// forgotten.
			isBeingLoadedFromPersistedObj = false;
			marktationIsCancelled = false;
		}
		
	}

	
	public NippleLocation createNippleLocation() {
		NippleLocation nippleLocation = null;
		
		if (itsBreastLandmarks != null && 
			itsBreastLandmarks.getNippleLocation() != null) {
			
			nippleLocation = new NippleLocation(itsBreastLandmarks.getNippleLocation());
		}
		
		return nippleLocation;
	}
	
	public ChestLine createChestLine() {
		ChestLine line = null;
		
		if (itsBreastLandmarks != null) {
			
			List<Point> points = itsBreastLandmarks.getChestWallPoints();
			if (points != null && 
				points.size() == 2) {
				
				// Two points both at (0,0) count as no chest wall and give null. Points
				// (0,0),(5,0) still give a line.
				if (points.get(0).getX() != 0 || points.get(0).getY() != 0 ||
					points.get(1).getX() != 0 || points.get(1).getY() != 0) {
					
					line = new ChestLine(points.get(0), points.get(1));
				}
				
			}
		}
		
		return line;
	}
	
	public PosteriorNippleLine createPosteriorNippleLine() {
		PosteriorNippleLine line = null;
		
		if (itsBreastLandmarks != null) {
			
			Point nipplePoint = itsBreastLandmarks.getNippleLocation();
			Point posteriorNipplePoint = itsBreastLandmarks.getPosteriorNipplePoint();
			if (nipplePoint != null && posteriorNipplePoint != null) {
				
				line = new PosteriorNippleLine(nipplePoint, posteriorNipplePoint);
				
			} else if (nipplePoint != null) {
				// Without a stored posterior nipple point, the controller is asked for fresh
				// landmarks, so a controller is required here. The fetched point is not stored.
				BreastLandmarks breastLandmarks = itsController.getLandmarks(this);
				
				if (breastLandmarks != null && breastLandmarks.getPosteriorNipplePoint() != null) {
					line = new PosteriorNippleLine(nipplePoint, 
										 breastLandmarks.getPosteriorNipplePoint());
				
				}
			}
		}
		
		return line;
	}
	
	private void load() {
		
		// A marktation that is already added is not registered twice.
		if (isMarktationAdded) return;
		
		Study study = itsImage.getOwner().getOwner();
		BreastMarktationController controller =
            BreastMarktationController.getController(study);

        // The controller is created on first use for the study, then looked up again.
        if (controller == null) {
        	AbstractMarktationController.createController(study,
                    BreastMarktationController.class);
            controller = BreastMarktationController.getController(study);
        }

        addController(controller);
        
        try {
        // If adding throws, isMarktationAdded stays false, but linking below is still attempted.
        controller.addPersistedMarktation(null, itsImage, itsFrameNumber, this, itsBreastLandmarks);
        isMarktationAdded = true;
        
        	} catch (Exception ex) {
        		itsLogger.error("Failed to add marktation from GSPS to the controller", ex);
        	}
		int ret = 0;
		if (!StringUtils.isNullOrEmpty(itsPersistedLinkedMarktationID)) {
			ret = linkTo(itsPersistedLinkedMarktationID);
    	}
		// With no persisted link id, ret stays 0 and the flag is cleared. A failed linkTo (-1)
		// leaves the flag set, so a later edit call clears it only once the marktation is added.
		if (ret >= 0)
    		    isBeingLoadedFromPersistedObj = false;
	}
	
	/**
	 * Action method for editing label of the marktation.
	 */
	@Override
	public void editLabel(ImageWindow imageWindow, Point editorPoint, ActionListener actionListener) {
		// The editor must be set before the background work starts, because the worker's timer
		// captures itsMarktationEditor when it is created.
		initializeEditor(imageWindow);
		getLocalizationInfoInBackground(imageWindow);
		
		super.editLabel(imageWindow, editorPoint, actionListener);
	}
	
	public boolean isOnConventional2DImage() {		
	    // An exact match on the SOP Class UID. A null UID gives false, because the literal is the
	    // receiver of equals.
	    return ("1.2.840.10008.5.1.4.1.1.1.2".equals(itsImage.getSOPClassUID()));
	 }
	
}
