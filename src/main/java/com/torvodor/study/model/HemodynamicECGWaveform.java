/*
 * A waveform type with no behavior of its own: each constructor passes its argument, if any,
 * straight to DICOMWaveform.
 */
package com.torvodor.study.model;

import org.xml.sax.Attributes;

public class HemodynamicECGWaveform extends DICOMWaveform {
	private static final long serialVersionUID = -1168170861419822983L;
    /**
     * Constructor for HemodynamicECGWaveform.
     */
    public HemodynamicECGWaveform(Attributes theAttributes) {
        super(theAttributes);
    }

    public HemodynamicECGWaveform(Series theOwner) {
        super(theOwner);
    }
    
	public HemodynamicECGWaveform() {
		super();
	}
    
    /**
     * @param theAttributes org.xml.sax.Attributes
     */
    @Override
    public final synchronized void setAttributes(Attributes theAttributes) {
        // The override adds only final and synchronized, so no subclass can replace it and the
        // superclass update runs holding this instance's monitor.
        super.setAttributes(theAttributes);
    }
}
