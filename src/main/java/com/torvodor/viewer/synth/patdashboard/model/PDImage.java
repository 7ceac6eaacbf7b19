/*
 * Holds two display flags for one image, cached and viewed, which the demo exam builder sets by
 * image position.
 */
package com.torvodor.viewer.synth.patdashboard.model;

public class PDImage {
	private boolean cached;
	private boolean viewed;

	private String m_sSOPInsUID;
	private int m_nFrameNr;
	
	public boolean isCached() {
		return cached;
	}
	public void setCached(boolean cached) {
		this.cached = cached;
	}
	public boolean isViewed() {
		return viewed;
	}
	public void setViewed(boolean viewed) {
		this.viewed = viewed;
	}
}
