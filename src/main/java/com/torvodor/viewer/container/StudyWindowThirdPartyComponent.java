package com.torvodor.viewer.container;

import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;

import java.awt.Component;
import java.util.List;

/**
 * Interface for 3rd Party components that cant derive from AbstractSeriesContainer.
 */
public interface StudyWindowThirdPartyComponent {
	/**
	 * Get the panel associated to the third party viewer
	 * @return Component
	 */
	public Component getComponent();

	/**
	 * Set the Series list
	 * @param study Study
	 * @param theSeries Series List
	 */
	public void setStudySeries(Study study, List<Series> theSeries);

	/**
	 * Accessors for the study and series list passed to setStudySeries.
	 */
	public Study getStudy();
	
	public List<Series> getSeries();

	public void dispose();

}
