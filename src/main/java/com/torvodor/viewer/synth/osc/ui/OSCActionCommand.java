package com.torvodor.viewer.synth.osc.ui;

import com.torvodor.viewer.images.LoadImages;
import com.torvodor.viewer.synth.osc.model.OSCStudySummary;
import com.torvodor.viewer.synth.ui.widget.IconState;
import com.torvodor.viewer.synth.ui.widget.WidgetUtils;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;

import org.apache.log4j.Logger;

/**
 * Swing action that lazily owns one button and shares its icon maps with every other command that
 * uses the same template filename.
 */
public abstract class OSCActionCommand extends AbstractAction {

    private static final long serialVersionUID = 1L;
    private static final Logger itsLogger = Logger.getLogger(OSCActionCommand.class);

    public static final int OSC_ACTION_ICON_SIZE = 25;

    /**
     * Shared by all commands and keyed by template filename, so each template is loaded once at
     * OSC_ACTION_ICON_SIZE.
     */
    protected static HashMap<String, Map<IconState, Icon>> globalIconStore =
        new HashMap<String, Map<IconState, Icon>>();

    protected OSCStudySummary itsStudySummary;

    protected ArrayList<OSCActionCommandListener> itsListener;
    
    private JButton itsActionButton;

    private Map<IconState, Icon> itsIconMap;

    /**
     * Constructor for this class. Create the command object instance for the given OSC study
     * summary object.
     * 
     * @param : theStudySummary - OSC study summary object.
     */
    public OSCActionCommand(OSCStudySummary theStudySummary) {
        super();
        itsStudySummary = theStudySummary;
        
        // Runs from the constructor, before subclass fields are set, so getIconTemplateFilename
        // must not depend on subclass state.
        getIconMap();
        if (itsIconMap != null) {
            putValue(AbstractAction.SMALL_ICON, itsIconMap.get(IconState.NORMAL));
        }
    }

    /**
     * Leaves itsIconMap null when there is no filename. A null result from LoadImages is stored
     * but reads back as missing, so the load is tried again next time.
     */
    protected void getIconMap() {
        String anIconFilename = getIconTemplateFilename();
        if (anIconFilename != null) {
            if (globalIconStore.get(anIconFilename) == null) {
                itsIconMap = LoadImages.getIconMap(anIconFilename, OSC_ACTION_ICON_SIZE);
                globalIconStore.put(anIconFilename, itsIconMap);
            }
            itsIconMap = globalIconStore.get(anIconFilename);
        }
    }
    
    public abstract String getIconTemplateFilename();
    public abstract String getToolTipText();


    // ********************************************************
    // GETTER/SETTER METHODS FOR STUDY SUMMARY CLASS
    // ********************************************************
     
    /**
     * Function is used to set the study summary object in this class.
     * @param : theStudySummary - OSCStudySummary object
     * @return : N/A
     */
    public void setStudySummary(OSCStudySummary theStudySummary) {
        itsStudySummary = theStudySummary;
    }

    /**
     * Function is used to get the study summary object in this class.
     * @return : OSCStudySummary object
     */
    public OSCStudySummary getStudySummary() {
        return itsStudySummary;
    }
    
    public String getText() {
        return "";
    }
    
    // ********************************************************
    // GETTER/SETTER METHODS FOR THE ACTION BUTTON
    // ********************************************************
    
    public JButton getButton() {
        // Built on first use. setVisible, setEnabled, isVisible and getUIBounds all go through
        // here, so any of them creates the button.
        if (itsActionButton == null) {
            itsActionButton = new JButton();
            resetButton();
        }
        return itsActionButton;        
    }
    
    /**
     * Does nothing until the button exists.
     */
    public void resetButton() {
        if (itsActionButton != null) {
            itsActionButton.setRolloverEnabled(true);
            itsActionButton.setRequestFocusEnabled(false);
            itsActionButton.setFocusable(false);
            itsActionButton.setBorder(null);
            itsActionButton.setToolTipText(getToolTipText());
            itsActionButton.setOpaque(false);
            itsActionButton.setContentAreaFilled(false);
            itsActionButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
            itsActionButton.setPreferredSize(new Dimension(OSC_ACTION_ICON_SIZE, OSC_ACTION_ICON_SIZE));
    
            if (itsIconMap != null) {
                WidgetUtils.setIconStates(itsActionButton, itsIconMap);
            }
            // setAction registers this action as the button's listener, so clicks reach
            // actionPerformed and the button follows the action's enabled state.
            itsActionButton.setAction(this);
            itsActionButton.setToolTipText(getToolTipText());
        }
    }

    // ********************************************************
    // METHODS FOR ACTION COMMAND EVENT LISTENER
    // ********************************************************

    /* (non-Javadoc)
     * @see javax.swing.AbstractAction#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent theEvent) {
        // Only clicks from this command's own button are forwarded. Events from any other source
        // are ignored.
        if (theEvent.getSource() == itsActionButton) {
            fireOSCActionCommand(this);
        }
    }

    /**
     * Function is used to dispatch the event to all the listeners.
     * @param : OSCActionCommand
     * @return : N/A
     */
    private void fireOSCActionCommand(OSCActionCommand theCommand) {
        // Listeners are called in the order they were added. One added twice is called twice.
        if (itsListener != null) {
            for (OSCActionCommandListener aListener : itsListener) {
                aListener.executeOSCActionCommand(theCommand);
            }
        }
    }
    
    
    // ********************************************************
    // METHODS FOR ACTION COMMAND EXECUTION
    // ********************************************************
    
    /**
     * Function is used to execute the associated command.
     * 
     * @param : theSource - Source of the command event
     * @return : N/A
     * @throws : Exception
     */
    public void executeCommand(Object theSource) throws Exception {
        // Sub-classes override this function to execute their specific functionality.
    }

    /**
     * Function is used to add an OSC action command listener object to
     * this class, so that upon an action event, the OSC action command event will be fired.
     * 
     * @param : theListener - OSCActionCommandListener object
     * @return : N/A
     */
    public void addOSCActionCommandListener(OSCActionCommandListener theListener) {
        // The list is created even when the listener is null and the call then throws.
        if (itsListener == null) {
            itsListener = new ArrayList<OSCActionCommandListener>();
        }

        if (theListener != null) {
            itsListener.add(theListener);
        } else {
            throw new IllegalArgumentException("Trying to attach an invalid listener to object. " +
                "Listener: " + theListener);
        }
    }

    /**
     * Function is used to remove the associated listener object from the list. 
     * 
     * @param : theListener - OSCActionCommandListener object
     * @return : N/A
     * @throws : Exception - Either listener object is null or list is null 
     */
    public void removeOSCActionCommandListener(OSCActionCommandListener theListener) 
        throws Exception {

        // Removing a listener that is not in the list does nothing. Removing before any add
        // throws.
        if (itsListener != null) {
            if (theListener != null) {
                itsListener.remove(theListener);
            } else {
                throw new IllegalArgumentException("Trying to remove an invalid listener from " +
                    "object. Listener: " + theListener);
            }
        } else {
            throw new Exception("Unable to remove the listener from the list. Reason: Never " +
                "attached a listener to the object. ");
        }
    }

    // ********************************************************
    // ACTION COMMAND FACTORY
    // ********************************************************

    /**
     * OSC action command factory method.
     * Function is used to return the OSC command object instance.
     *  
     * @param : theCommandClassName - Class Name of an OSC command object.
     * @param : theSummary - OSC study summary object
     * @return : OSCActionCommand - An OSC command object instance.
     */
    public static OSCActionCommand createOSCActionCommand(String theCommandClassName, 
        boolean isVisible, boolean isEnable, OSCStudySummary theSummary) {

        // The class name is resolved within this package. The class needs a public constructor
        // that takes only an OSCStudySummary.
        String aPackageName = OSCActionCommand.class.getPackage().getName();
        OSCActionCommand aCommand = null;
        try {
            Class<?> aClassInstance = Class.forName(aPackageName + "." + theCommandClassName);
            Constructor<?> aConstructor = aClassInstance.getConstructor(OSCStudySummary.class);

            Object anObject = aConstructor.newInstance(theSummary);
            if (anObject instanceof OSCActionCommand) {
                aCommand = (OSCActionCommand) anObject;
                // Visibility and enabled state are set before init, so init can still change the
                // enabled state.
                aCommand.setVisible(isVisible);
                aCommand.setEnabled(isEnable);
                // init runs only for commands created enabled.
                if (isEnable) {
                    aCommand.init();
                }
            }
        } catch(Exception anException) {
            // Any failure, including a class that is not an OSCActionCommand, yields null, so
            // callers must check for it.
            itsLogger.error("Failed to create the OSC action command ", anException);
        }
        return aCommand;
    }
    
    /**
     * Function is used to initialize action command.
     * Derived classes can override this function, to initialize.
     */
    protected void init() {        
    }
     
    public void setVisible(boolean isVisible) {
        getButton().setVisible(isVisible);
    }
    
    /**
     * Keeps the action and its button enabled in step.
     */
    public void setEnabled(boolean newValue)  {
        super.setEnabled(newValue);
        getButton().setEnabled(newValue);
    }
    
    /**
     * Returns the bounding rectangle of the icon when rendered.
     * 
     * @return Rectangle - Bounding rectangle
     */
    public Rectangle getUIBounds() {
        return getButton().getBounds();
    }
    
    /**
     * Returns true, if the UI component is visible. 
     * 
     * @return boolean - true, if visible otherwise false
     */
    public boolean isVisible() {
        return getButton().isVisible();
    }
}
