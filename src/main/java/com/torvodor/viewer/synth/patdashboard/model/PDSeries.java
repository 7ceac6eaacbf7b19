/*
 * Describes one series on the dashboard: its description, whether it is shown in a viewport and
 * its images. When built with the two-argument constructor it also holds its instance UID and a
 * link to its parent study.
 */
package com.torvodor.viewer.synth.patdashboard.model;

import com.torvodor.presentation.SeriesIPS;

import java.util.ArrayList;

public class PDSeries {
	private String m_sSeriesInsUID;

	private String  description;

	private boolean inViewport;

	private ArrayList<PDImage> images;

	/**
	 * a reference parent PDStudy
	 */
	private PDStudy m_parentStudy;

	/**
	 * Leaves the UID and parent null; the demo exam builder uses this form.
	 */
	public PDSeries() {
	}

	public PDSeries(String sSeriesInsUID, PDStudy parentStudy) {
		this.m_sSeriesInsUID = sSeriesInsUID;
		this.m_parentStudy = parentStudy;
	}

	public PDStudy getParent(){
		return m_parentStudy;
	}

	/**
	 * Returns null in every case, so callers get no presentation state from here.
	 */
	public SeriesIPS getSeriesIPS(){
		return null;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}
	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}
	/**
	 * @return the images
	 */
	public ArrayList<PDImage> getImages() {
		return images;
	}
	/**
	 * @param images the images to set
	 */
	public void setImages(ArrayList<PDImage> images) {
		this.images = images;
	}

	public boolean isInViewport() {
		return inViewport;
	}
	public void setInViewport(boolean inViewport) {
		this.inViewport = inViewport;
	}
}
