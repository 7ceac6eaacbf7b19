package com.torvodor.viewer.ui;

import com.torvodor.util.ReferenceCountedJPanel;
import com.torvodor.viewer.synth.ui.widget.ArrowButton;
import com.torvodor.viewer.synth.ui.widget.ArrowIcon;
import com.torvodor.viewer.synth.ui.widget.ShadedLabel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * StackIndicator contains two arrow buttons showing where a
 * user can click to go up or down a stack of ImageModels. The string between
 * the two arrow buttons holds the current position and hopefully the size of
 * the stack Series: 3 / 36 <- -- ->
 */
public class StackIndicator extends ReferenceCountedJPanel {

    private static final long serialVersionUID = -4169446631938093312L;

    /**
     * These are the event IDs and action commands that will be passed to any
     * ActionListeners registered with this object.
     */
    public static final int LEFT_BUTTON_ACTION_PERFORMED = 2001;

    /**
     * Reposted events carry 2002 with RIGHT_ACTION_COMMAND when the right arrow fired, and 2001
     * with LEFT_ACTION_COMMAND when the left one did.
     */
    public static final int RIGHT_BUTTON_ACTION_PERFORMED = 2002;

    public static final String LEFT_ACTION_COMMAND = "Next";

    public static final String RIGHT_ACTION_COMMAND = "Previous";

    /** The label showing the current slices. */
    private JLabel itsLabel;

    /** The Right facing arrow button. */
    private ArrowButton itsRightArrowButton;

    /** The Left facing arrow button. */
    private ArrowButton itsLeftArrowButton;

    /** This is a set of listeners listening to this stackIndicator. */
    private ArrayList<ActionListener> itsListeners;

    /**
     * This ActionListener subscribes to actions on the two buttons and
     * reposts the event to any ActionListeners registered with this object.
     */
    private ButtonHandler itsButtonHandler;

    /**
     * Create a new StackIndicator with the given size.
     * 
     * @param theText This is the initial text to be displayed in the central
     *            JLabel.
     * @param theOutlineColor The Color to use with the outline.
     * @param theNormalFillColor The normal fill color.
     * @param theDisabledColor The disabled fill color.
     * @param theSize The size of the widget.
     */
    public StackIndicator(final String theText,
                          final Color theOutlineColor,
                          final Color theNormalFillColor,
                          final Color theDisabledColor,
                          final int theSize) {

        super();

        // The arrows sit at EAST and WEST, and the label in the centre takes the remaining width.
        setLayout(new BorderLayout());
        setBorder(new EmptyBorder(2, 2, 2, 2));

        // Create the listener list.
        itsListeners = new ArrayList<ActionListener>();

        // Create Action listener for the buttons.
        itsButtonHandler = new ButtonHandler();

        // Make the right facing arrow button and add it.
        itsRightArrowButton = new ArrowButton(ArrowIcon.Orientation.RIGHT,
          ArrowIcon.Style.FILLED_TRIANGLE,
          theSize,
          theOutlineColor,
          theNormalFillColor,
          theDisabledColor);
        // Both buttons share one handler; fireActionEvent tells them apart by the event source.
        itsRightArrowButton.addActionListener(itsButtonHandler);

        // Make the left facing arrow button and add it.
        itsLeftArrowButton = new ArrowButton(ArrowIcon.Orientation.LEFT,
          ArrowIcon.Style.FILLED_TRIANGLE,
          theSize,
          theOutlineColor,
          theNormalFillColor,
          theDisabledColor);
        itsLeftArrowButton.addActionListener(itsButtonHandler);

        // Make the label area and add it.
        itsLabel = new ShadedLabel(theText);
        itsLabel.setHorizontalAlignment(SwingConstants.CENTER);
        itsLabel.setBackground(theNormalFillColor);
        itsLabel.setForeground(theNormalFillColor);
        itsLabel.setBorder(new LineBorder(theOutlineColor));

        add(itsRightArrowButton, BorderLayout.EAST);
        add(itsLabel);
        add(itsLeftArrowButton, BorderLayout.WEST);

        // Not opaque, so the parent shows through the 2-pixel empty border.
        setOpaque(false);
    }

    /**
     * Enables or disables the left arrow button.
     * 
     * @param theEnableValue true if should be enabled false otherwise.
     */
    public void setLeftArrowButtonEnable(final boolean theEnableValue) {
        itsLeftArrowButton.setEnabled(theEnableValue);
    }

    /**
     * Enables or disables the right arrow button.
     * 
     * @param theEnableValue true if should be enabled false otherwise.
     */
    public void setRightArrowButtonEnable(final boolean theEnableValue) {
        itsRightArrowButton.setEnabled(theEnableValue);
    }

    /**
     * Sets the text in the indicator.
     * 
     * @param theString The string the label should display.
     */
    public void setText(final String theString) {
        itsLabel.setText(theString);
    }

    /**
     * Set the height of the two arrow buttons.
     * 
     * @param theArrowButtonHeight The height in pixels for the arrow to be.
     */
    public void setArrowButtonHeight(final int theArrowButtonHeight) {
        if(itsLeftArrowButton != null) {
            itsLeftArrowButton.setArrowSize(theArrowButtonHeight);
        }
        if(itsRightArrowButton != null) {
            itsRightArrowButton.setArrowSize(theArrowButtonHeight);
        }

        // Update the layout size.
        doLayout();
    }

    /**
     * Adds the specified action listener to receive action events from this
     * indicator.
     * 
     * @param theActionListener the action listener.
     */
    public synchronized void addActionListener(final ActionListener theActionListener) {
        // Duplicates are caught only when assertions are enabled. Otherwise a listener added twice
        // is called twice per event.
        assert !itsListeners.contains(theActionListener);
        itsListeners.add(theActionListener);
    }

    /**
     * Removes the specified action listener so that it no longer receives
     * action events from this indicator.
     * 
     * @param theActionListener the action listener.
     */
    public synchronized void removeActionListener(final ActionListener theActionListener) {
        // With assertions off, removing an absent listener does nothing, and remove drops only the
        // first occurrence.
        assert itsListeners.contains(theActionListener);
        itsListeners.remove(theActionListener);
    }

    /**
     * This repackages the given action event and fires it off to the
     * registered action listeners.
     */
    private void fireActionEvent(final ActionEvent theActionEvent) {

        // Construct the new action event.
        ActionEvent anActionEvent = null;
        // Events from any other source are dropped.
        if(theActionEvent.getSource() == itsLeftArrowButton) {
            anActionEvent = new ActionEvent(this, LEFT_BUTTON_ACTION_PERFORMED, LEFT_ACTION_COMMAND);
        } else if(theActionEvent.getSource() == itsRightArrowButton) {
            anActionEvent = new ActionEvent(this, RIGHT_BUTTON_ACTION_PERFORMED, RIGHT_ACTION_COMMAND);
        }

        // Fire the event out to any listeners.
        if(anActionEvent != null) {
            // Listeners are copied under the lock and called outside it. A listener may therefore
            // add or remove listeners during the event without a ConcurrentModificationException,
            // and the lock is not held while listeners run.
            ArrayList<ActionListener> copyOfChildren = null;
            synchronized(this) {
                copyOfChildren = new ArrayList<ActionListener>(itsListeners.size());
                copyOfChildren.addAll(itsListeners);
            }
            for(int i = 0; i < copyOfChildren.size(); i++) {
                ActionListener listener = copyOfChildren.get(i);
                listener.actionPerformed(anActionEvent);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setBounds(final int theX,
                          final int theY,
                          final int theWidth,
                          final int theHeight) {

        super.setBounds(theX, theY, theWidth, theHeight);

        // The arrow size is the height minus 2, but never below 3; e.g. height 20 gives 18, and
        // height 4 gives 3.
        int anArrowSize = Math.max((theHeight - 2), 3);
        itsRightArrowButton.setArrowSize(anArrowSize);
        itsLeftArrowButton.setArrowSize(anArrowSize);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setFont(final Font font) {
        super.setFont(font);
        // JPanel's constructor installs the look-and-feel font through setFont before these fields
        // are assigned, so each may still be null here.
        if(itsLabel != null) {
            itsLabel.setFont(font);
        }
        if(itsLeftArrowButton != null) {
            itsLeftArrowButton.setFont(font);
        }
        if(itsRightArrowButton != null) {
            itsRightArrowButton.setFont(font);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void dispose() {
        // After this, itsListeners is null, so addActionListener and removeActionListener must not
        // be called again.
        removeAll();
        itsLeftArrowButton.removeActionListener(itsButtonHandler);
        itsRightArrowButton.removeActionListener(itsButtonHandler);
        itsListeners.clear();
        itsListeners = null;
    }

    /**
     * This ActionListener subscribes to actions on the two buttons and
     * reposts the event to any ActionListeners registered with this object.
     */
    private class ButtonHandler implements ActionListener {
        @Override
        public void actionPerformed(final ActionEvent theEvent) {
            // Reposts through the outer instance so the new event's source is the indicator, not
            // the button.
            StackIndicator.this.fireActionEvent(theEvent);
        }
    }

}
