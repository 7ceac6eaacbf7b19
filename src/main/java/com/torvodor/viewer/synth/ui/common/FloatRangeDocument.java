/*
 * FloatDocument whose verify accepts only values inside an inclusive min/max range that can be
 * changed through setters.
 */
package com.torvodor.viewer.synth.ui.common;

public class FloatRangeDocument extends FloatDocument {

	private static final long serialVersionUID = 6578799735361327311L;

	protected float m_minVal;
	protected float m_maxVal;

	/**
	 * Min and max are not checked against each other.
	 */
	public FloatRangeDocument(float min, float max) {
		this.m_minVal = min;
		this.m_maxVal = max;
	}

	public FloatRangeDocument(float min, float max,
			boolean isNegativeValueAccepted) {
		super(isNegativeValueAccepted);
		this.m_minVal = min;
		this.m_maxVal = max;
	}

	@Override
	protected boolean verify(float theValue) {
		// Both ends are inclusive: for range 0 to 10, 10.0 passes and 10.01 fails. NaN fails both
		// comparisons. If min exceeds max, no value passes.
		if (theValue >= m_minVal && theValue <= m_maxVal) {
			return true;
		} else {
			return false;
		}
	}

	public float getMax() {
		return m_maxVal;
	}

	public void setMax(float theMax) {
		this.m_maxVal = theMax;
	}

	public float getMin() {
		return m_minVal;
	}

	public void setMin(float theMin) {
		this.m_minVal = theMin;
	}
}
