package com.torvodor.viewer.synth.patdashboard.model;

import java.util.ArrayList;

/**
 * A study of an exam on the patient dashboard, holding its series. The series stay null until
 * setSeries is called.
 */
public class PDStudy {
	private ArrayList<PDSeries> series;

	public ArrayList<PDSeries> getSeries() {
		return series;
	}

	public void setSeries(ArrayList<PDSeries> series) {
		this.series = series;
	}
}
