package com.torvodor.viewer.command.image;

import com.torvodor.renderer.presentation.marktation.Marktation;
import com.torvodor.study.model.Study;

import java.util.ArrayList;
import java.util.List;

/**
 * A Singleton class for managing access to all BreastMarktationController instances.
 */
public class MarktationManager
{
	/**
	 * Synchronize this method for thread safety.
	 * @return instance
	 */
	public static synchronized MarktationManager getInstance() {
        // The instance is created on first use, under the class lock.
        if (controller == null) {
            controller = new MarktationManager();
        }
        return controller;
    }

	private static MarktationManager controller = null;

	/**
	 * When a study is closed, get rid of its BreastMarktationController.
	 * @param theStudy
	 */
	public void clearCacheForStudy(Study theStudy)
	{
		BreastMarktationController aController = BreastMarktationController.getController(theStudy);
		if (aController != null)
		{
			// The cache is cleared before the controller is dropped. A study with no controller is
			// left as is.
			aController.clearMarktationCache();
			BreastMarktationController.removeController(theStudy);
		}
	}

	/**
	 * Returns the sorted marktations of the study's controller, or an empty
	 * list if the study has no controller.
	 * @param theStudy
	 * @return List of sorted marktations
	 */
	public List<Marktation> getSortedMarktations(Study theStudy)
	{
		// This fresh empty list is what the caller gets when the study has no controller, so the
		// result is never null in that case.
		List<Marktation> sortedMarktations = new ArrayList<Marktation>();

		BreastMarktationController aController = BreastMarktationController.getController(theStudy);
		if (aController != null)
		{
			sortedMarktations = aController.getSortedMarktations();
		}

		return sortedMarktations;
	}

}
