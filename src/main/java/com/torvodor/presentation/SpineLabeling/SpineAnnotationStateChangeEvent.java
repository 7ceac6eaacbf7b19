/*
 * A callback that receives an annotation, its label set and an action string when state changes.
 */
package com.torvodor.presentation.SpineLabeling;

public interface SpineAnnotationStateChangeEvent {
	   void spineAnnotationStateChanged(SpineLabelAnnotation theAnnotation, SpineLabelSet theSpineLabelSet, String theActionString);
}
