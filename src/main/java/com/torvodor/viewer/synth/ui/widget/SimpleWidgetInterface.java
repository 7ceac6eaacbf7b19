package com.torvodor.viewer.synth.ui.widget;

import javax.swing.JComponent;

/**
 * Interface to be implemented when a new widget is to be created. These have two important functions:
 * 1: getWidget() - Will return the widget that was instantiated. If the implementation calls super 
 *                  () in the constructor then getWidget() can just return the object.
 * 2: getName() - Is used to identify the widget.
 */
public interface SimpleWidgetInterface {
    /**
     * Return this object if it is a JComponent.
     * @return
     */
    JComponent getWidget();
    
    /**
     * Return the unique name for this widget.
     * @return
     */
    String getName();
}
