/*
 * Base type for controllers that give sorted marktations and can clear a marktation cache;
 * createController picks a concrete controller from the class it is given.
 */
package com.torvodor.viewer.command.image;

import com.torvodor.renderer.presentation.marktation.Marktation;
import com.torvodor.study.model.Study;

import java.util.List;

public abstract class AbstractMarktationController
{
	public static void createController(Study theStudy, Class<? extends AbstractMarktationController> theMarktationControllerClass) 
	{
		// Dispatch works by matching text in the class name, so any other class does nothing.
		if(theMarktationControllerClass.getName().contains("BreastMarktationController"))
			BreastMarktationController.createController(theStudy);
	}
	
	public abstract List<Marktation> getSortedMarktations();
	public abstract void clearMarktationCache();
}
