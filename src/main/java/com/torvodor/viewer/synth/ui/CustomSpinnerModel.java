/*
 * Spinner number model whose setValue accepts any object by parsing its text as an integer and
 * drops values above the maximum, yet notifies listeners on every call.
 */
package com.torvodor.viewer.synth.ui;

import javax.swing.SpinnerNumberModel;

public class CustomSpinnerModel extends SpinnerNumberModel {

    private static final long serialVersionUID = 1L;
    private int itsSpinnerValue;
	

    public CustomSpinnerModel(Number value, Comparable minimum,	Comparable maximum, Number stepSize) {
	    super(value, minimum, maximum, stepSize);
    }
	
	@Override
	public void setValue(Object theValue) {
	    try {
	    	// If the text doesn't parse, the last parsed value is kept and used below.
	    	itsSpinnerValue = Integer.valueOf(theValue + "");	
	    } catch(NumberFormatException e){}

	    if(theValue != null) 
	    {
	    	int aMaxLimit = Integer.parseInt(getMaximum().toString());
	    	if(itsSpinnerValue <= aMaxLimit) {
	    		super.setValue(itsSpinnerValue);
	    	}
	    }
	    
		fireStateChanged();
	}
}
