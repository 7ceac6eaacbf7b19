/*
 * Menu item that shows one of three check states (NOT_SELECTED, SELECTED, MANUAL) by swapping its
 * icon, with the state held by an inner ButtonModel decorator. The decorator wraps the model
 * JMenuItem creates in its own constructor. It stores each state in the wrapped model's selected
 * and pressed flags plus its own third-state flag, and getState decodes them again. Every state
 * change goes through the decorator's setState, which also picks the icon through
 * getIconBasedOnState. nextState steps through the three states in a fixed cycle, and the
 * remaining ButtonModel calls pass straight through to the wrapped model.
 */
package com.torvodor.viewer.command.study;

import com.torvodor.viewer.synth.images.ImageLoader;

import java.awt.event.ActionListener;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.event.ChangeListener;

public class TriStateCheckBoxMenuItem extends JMenuItem
{
    private static final long      serialVersionUID      = 2101075045507715994L;
    /**
     * Field initializers run after the JMenuItem constructor returns, so getModel() here yields
     * the model that constructor installed. The decorator wraps that model before the constructor
     * body replaces it with setModel.
     */
    private final TristateCheckBoxMenuDecorator itsModel = new TristateCheckBoxMenuDecorator(getModel());
    public enum State
        {
            NOT_SELECTED, SELECTED, MANUAL
        }
    /**
     * Icons are loaded once per class from these resource names and shared by every instance.
     */
    private static String DEFAULT_CHECKBOX_ICON = "checkBox.png";
    private static String CHECKBOX_AUTO_ICON = "checkbox_Auto.png";
    private static String CHECKBOX_MANUAL_ICON = "checkbox_manual.png";
    private static String DEFAULT_CHECKBOX_HOVER_ICON = "checkBox_hover.png";
    private static String CHECKBOX_HOVER_AND_AUTO_ICON = "checkbox_Auto_hover.png";
    private static String CHECKBOX_DISABLED_ICON = "checkBox_disabled.png";
    private static String CHECKBOX_HOVER_AND_MANUAL_ICON = "checkbox_manual_hover.png";
    public static Icon itsDefaultCheckBoxIcon = ImageLoader.getImageIcon(DEFAULT_CHECKBOX_ICON);
    public static Icon itsCheckboxAutoIcon = ImageLoader.getImageIcon(CHECKBOX_AUTO_ICON);
    public static Icon itsCheckBoxManualIcon = ImageLoader.getImageIcon(CHECKBOX_MANUAL_ICON);
    public static Icon itsCheckboxDefaultAndHoverIcon = ImageLoader.getImageIcon(DEFAULT_CHECKBOX_HOVER_ICON);
    public static Icon itsCheckboxAutoAndHoverIcon = ImageLoader.getImageIcon(CHECKBOX_HOVER_AND_AUTO_ICON);
    public static Icon itsCheckboxManualAndHoverIcon = ImageLoader.getImageIcon(CHECKBOX_HOVER_AND_MANUAL_ICON);
    public static Icon itsCheckboxDisabledIcon = ImageLoader.getImageIcon(CHECKBOX_DISABLED_ICON);

    public TriStateCheckBoxMenuItem(String theAppName, State theIntialState)
    {
        super(theAppName, null);
        // Installing the decorator first means the initial setState writes into the wrapped model
        // that now backs this item.
        setModel(itsModel);
        setState(theIntialState);
    }

    public void setState(State state)
    {
        itsModel.setState(state);
    }

    /**
     * The hover variants depend on isRolloverEnabled, the item's rollover property, not on whether
     * the pointer is over the item right now. A disabled item shows the same icon for all three
     * states; for example, MANUAL while disabled returns itsCheckboxDisabledIcon.
     */
    public Icon getIconBasedOnState(State theState)
    {
        if(isEnabled() && isRolloverEnabled())
        {
            if(theState == State.SELECTED)
                return itsCheckboxAutoAndHoverIcon;
            else if(theState == State.NOT_SELECTED)
                return itsCheckboxDefaultAndHoverIcon;
            else
                return itsCheckboxManualAndHoverIcon;
        }
        else if(isEnabled())
        {
            if(theState == State.SELECTED)
                return itsCheckboxAutoIcon;
            else if(theState == State.NOT_SELECTED)
                return itsDefaultCheckBoxIcon;
            else
                return itsCheckBoxManualIcon;
        }
        else
        {
            return itsCheckboxDisabledIcon;
        }
    }

    /**
     * Non-static inner class because setState and setEnabled call the outer item's setIcon and
     * setFocusable.
     */
    public class TristateCheckBoxMenuDecorator implements ButtonModel
    {
        private final ButtonModel itsOtherModel;
        private boolean           itsThirdState;

        private TristateCheckBoxMenuDecorator(ButtonModel theOtherModel)
         {
            itsOtherModel = theOtherModel;
        }

        /**
         * MANUAL is stored as selected false, pressed false, third false. SELECTED is selected
         * true, pressed false, third false. NOT_SELECTED is selected false, pressed true, third
         * true. The icon is refreshed after the flags, so it matches the new state.
         */
        private void setState(State theState)
        {
            if(theState == State.MANUAL)
            {
                setThirdState(false);
                setPressed(false);
                setSelected(false);
            }
            else if(theState == State.SELECTED)
            {
                setThirdState(false);
                setPressed(false);
                setSelected(true);
            }
            else
            {
                setThirdState(true);
                setPressed(true);
                setSelected(false);
            }
            setIcon(getIconBasedOnState(theState));
        }

        /**
         * The third-state flag lives only in the decorator, not in the wrapped model, so changing
         * it notifies no listener by itself.
         */
        private void setThirdState(boolean theState)
        {
            itsThirdState = theState;
        }

        public boolean isThirdState()
        {
            return itsThirdState;
        }

        public State getState()
        {
            // Pressed is never read back; only selected and the third-state flag decide. For
            // example, selected true with third false gives SELECTED, and both false gives MANUAL.
            // Any case with third true, including the selected-and-third pair that setState never
            // writes, falls to NOT_SELECTED.
            return (isSelected() && !isThirdState() ? State.SELECTED : (!isSelected() && !isThirdState() ? State.MANUAL
                    : State.NOT_SELECTED));
        }

        public void nextState()
        {
            // The cycle runs SELECTED to MANUAL to NOT_SELECTED and back to SELECTED. Since
            // getState returns one of the three states, exactly one branch runs.
            State current = getState();
            if(current == State.SELECTED)
            {
                setState(State.MANUAL);
            }
            else if(current == State.MANUAL)
            {
                setState(State.NOT_SELECTED);
            }
            else if(current == State.NOT_SELECTED)
            {
                setState(State.SELECTED);
            }
        }

        /**
         * Arming requests are dropped, so the wrapped model is never armed through the decorator,
         * and isArmed reports only what was set on it directly.
         */
        @Override
        public void setArmed(boolean theArmed)
        {}

        @Override
        public void setEnabled(boolean theEnabled)
        {
            // Disabling also makes the outer item unfocusable, which keeps keyboard focus off it
            // while it is disabled.
            setFocusable(theEnabled);
            itsOtherModel.setEnabled(theEnabled);
        }

        @Override
        public boolean isArmed()
        {
            return itsOtherModel.isArmed();
        }

        @Override
        public boolean isSelected()
        {
            return itsOtherModel.isSelected();
        }

        @Override
        public boolean isEnabled()
        {
            return itsOtherModel.isEnabled();
        }

        @Override
        public boolean isPressed()
        {
            return itsOtherModel.isPressed();
        }

        @Override
        public boolean isRollover()
        {
            return itsOtherModel.isRollover();
        }

        @Override
        public void setSelected(boolean theSelected)
        {
            itsOtherModel.setSelected(theSelected);
        }

        @Override
        public void setPressed(boolean thePressed)
        {
            itsOtherModel.setPressed(thePressed);
        }

        @Override
        public void setRollover(boolean theRollover)
        {
            itsOtherModel.setRollover(theRollover);
        }

        @Override
        public void setMnemonic(int theKey)
        {
            itsOtherModel.setMnemonic(theKey);
        }

        @Override
        public int getMnemonic()
        {
            return itsOtherModel.getMnemonic();
        }

        @Override
        public void setActionCommand(String theCommand)
        {
            itsOtherModel.setActionCommand(theCommand);
        }

        @Override
        public String getActionCommand()
        {
            return itsOtherModel.getActionCommand();
        }

        @Override
        public Object[] getSelectedObjects()
        {
            return itsOtherModel.getSelectedObjects();
        }

        @Override
        public void addActionListener(ActionListener theListener)
        {
            itsOtherModel.addActionListener(theListener);
        }

        @Override
        public void addChangeListener(ChangeListener theListener)
        {
            itsOtherModel.addChangeListener(theListener);
        }

        @Override
        public void addItemListener(ItemListener theListener)
        {
            itsOtherModel.addItemListener(theListener);
        }

        @Override
        public void removeActionListener(ActionListener theListener)
        {
            itsOtherModel.removeActionListener(theListener);
        }

        @Override
        public void removeChangeListener(ChangeListener theListener)
        {
            itsOtherModel.removeChangeListener(theListener);
        }

        @Override
        public void removeItemListener(ItemListener theListener)
        {
            itsOtherModel.removeItemListener(theListener);
        }

        @Override
        public void setGroup(ButtonGroup theGroup)
        {
            itsOtherModel.setGroup(theGroup);
        }
    }
}
