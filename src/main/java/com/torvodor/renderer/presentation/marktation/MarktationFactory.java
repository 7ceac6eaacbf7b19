package com.torvodor.renderer.presentation.marktation;

import com.torvodor.study.model.Image;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Class responsible for providing the Marktation object static functions.
 *
 */
public final class MarktationFactory {
	
	private static final Logger logger = Logger.getLogger(MarktationFactory.class);

	
	private MarktationFactory() {};

	/**
	 * Creates a marktation without state information. Currently always returns null.
	 *
	 * @param theImage                      The image the marktation will be associated to
	 * @param theFrameNumber                The current frame number
	 * @return null
	 */
	public static Marktation createMarktation(Image theImage, int theFrameNumber) {
		return null;
	}
	
	/**
	 * Constructs a marktation based on the given state information. This method will reconstruct the associated marktation object to the same state
	 * (equal) as the earlier instance from which the state was obtained.
	 *
	 * @param theImage                      The image the marktation will be associated to
	 * @param theFrameNumber                The current frame number
	 * @param theMarktationState (required) The map representing the state of the marktation (obtained via {@link Marktation#getState()}).
	 * @return The reconstructed marktation, or null if the type is unknown or reconstruction failed
	 * @throws RuntimeException
	 */
	public static Marktation createMarktation(Image theImage, int theFrameNumber, Map<String, String> theMarktationState) {
		
		// A null image or a null or empty state is rejected by throwing, not by returning null.
		if (theImage == null) {
			throw new RuntimeException("Provided image object is invalid");
		}
		
		if (theMarktationState == null || theMarktationState.isEmpty()) {
			throw new RuntimeException("Provided Marktation state collection is invalid");
		}
		
		Marktation marktation = null;
		
		try {

            // Only these two class names are rebuilt. Any other value, including a missing
            // MARKTATIONCLASS entry, returns null.
            String marktationType = theMarktationState.get(MarktationElements.MARKTATIONCLASS.name());
			
			if (BreastLocalizationMarktation.class.getSimpleName().equals(marktationType)) {
				marktation = new BreastLocalizationMarktation(theImage, theFrameNumber, theMarktationState);
			} else if (BreastTextMarktation.class.getSimpleName().equals(marktationType)) {
				marktation = new BreastTextMarktation(theImage, theFrameNumber, theMarktationState);
			}
		} catch (Exception theException) {
			// Constructor failures, such as a state without an IDENTIFIER, are logged, and null is
			// returned instead of the exception.
			logger.error("Error occured while trying to reconstruct marktations from persisted state", theException);
		}
		
		return marktation;
	}
	
	/**
	 * This enum provides the various elements of which the marktation's state may consist.
	 * 
	 */
	public enum MarktationElements {
		/**
		 * The constant names serve as the keys of the state map, so renaming one breaks previously
		 * persisted states.
		 */
		MARKTATIONCLASS,
	    BODYPART,
		POSITION,
		IDENTIFIER,
		LINKEDMARKTATIONIDENTIFIER,
		USERTEXT,
	    AUTOMATEDTEXT,
		LATERALITY,
	    LATERALITYCODE,
		SEVERITY,
		NUMBER,
		NIPPLELOCATION,
		CHESTWALLSTARTPOINT,
		CHESTWALLENDPOINT;
	}
}
