package com.torvodor.viewer.container;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.MouseModeListItem;
import com.torvodor.preferences.model.MouseModePreference;
import com.torvodor.viewer.app.MouseMode;
import com.torvodor.viewer.app.MouseModeDefinition;

import java.awt.Cursor;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/*
 * This class handles mouse events at the window level.
 */
public class BreastLandmarksEditorMouseModeSet extends MouseModeSet {

    private static final Logger logger = Logger.getLogger(BreastLandmarksEditorMouseModeSet.class);
      
    // Represents the current mouse mode to use for this series window
    private MouseMode m_currentSeriesWindowMouseMode;
    
    // Stores the mouse mode interfaces representing the set of possible mouse modes
    private MouseMode [] m_mouseModeInterfaces;
    
    // The current actions to use when the mouse buttons are clicked
	private MouseMode [] mouseActionList;
	
	// Represents the current mouse mode to use for a specific window
	private MouseMode m_currentWindowMouseMode;
	
	// Reference to the owning series window
	private BreastLandmarksSeriesWindow m_seriesWindow;
    
    /**
     * Creates an instance of this class and initializes the MouseModeInterface's for all possible mouse behaviors, 
     * and sets the default behavior.
     * 
     * @param seriesWindow Reference to the owning series window
     */
    public BreastLandmarksEditorMouseModeSet(BreastLandmarksSeriesWindow seriesWindow){
    	
    	// Only this one-mode set is built; the series window supplies the mouse mode manager.
    	super(seriesWindow.getMouseModeManager(),null);
    	m_seriesWindow = seriesWindow;
    	
    	MouseModePreference preference = new MouseModePreference();
        // The single fixed item means m_mouseModeInterfaces holds at most one mode.
        MouseModeListItem[] items = { new MouseModeListItem("mouseModeEditBreastLandmarks", true) };
        preference.setCycleList(new String[]{"mouseModeEditBreastLandmarks"});
        
        if (items != null){
        	// Create a mouse tool for each listed item
        	List<MouseMode> aMouseModeInterfaceList = new ArrayList<MouseMode>();
        	for (int anIndex = 0; anIndex < items.length; anIndex++) {
        		try {
        			String aMouseModeValue = items[anIndex].getMouseModeName();
                    MouseModeDefinition aMouseModeDefinition = MouseModeDefinition.getMouseModeDefinition(aMouseModeValue);
                    // The middle or wheel command is read before the MouseMode is built and
                    // written back after it. This undoes any change the construction makes to the
                    // definition.
                    String middleMouseModePressed = aMouseModeDefinition.getMiddleOrMouseWheelPressedCommand();
                    aMouseModeInterfaceList.add(new MouseMode(aMouseModeValue, aMouseModeDefinition));
                    aMouseModeDefinition.setMiddleOrMouseWheelPressedCommand(middleMouseModePressed);
        		} catch (Exception anException) {
        			// A failed item is logged and skipped. If the only item fails, the array is
        			// empty and the else branch below needs at least one mode.
        			logger.warn("Exception when creating mouse tool classes", anException);
        		}  
        	}
        	
        	 // Initialize the set of MouseModeInterface's
            m_mouseModeInterfaces = aMouseModeInterfaceList.toArray(new MouseMode[aMouseModeInterfaceList.size()]);
			
			/* Set mouse mode to use when individual windows are clicked on and initialize 
			 * the left mouse command to use if the buttons have not been modified
			 */
			PreferenceManager preferenceManager = PreferenceManager.getInstance();
			// With this preference on, the window mode comes from generateMouseActions("2D").
			// mouseActionList is always null at this point, so it is always generated.
			boolean useToolBoxMenuEnabled = preferenceManager.getPreferenceAsBoolean("assignMouseButtonActions", false);
			if (useToolBoxMenuEnabled) {
				if (mouseActionList == null){
					mouseActionList = generateMouseActions("2D");
				}
				
				if (mouseActionList != null && mouseActionList.length != 0){
					m_currentWindowMouseMode = mouseActionList[0];
				}
			} else {
				m_currentWindowMouseMode = m_mouseModeInterfaces[0];
			}			
			
			// Set series window mouse mode to the default mouse mode
			m_currentSeriesWindowMouseMode = m_currentWindowMouseMode;
			
			// m_currentWindowMouseMode must be non-null here. The name is then matched against
			// m_mouseModeInterfaces, and the flag false means no propagation.
			setInternalMouseMode(m_currentWindowMouseMode.getName(), false);
        }	
    }
    

   /**
     * @see com.torvodor.viewer.container.MouseModeSet#getMouseModeInterfaces()
     */
	@Override
	protected MouseMode[] getMouseModeInterfaces() {
		return m_mouseModeInterfaces;
	}
	

	/**
	 * @see com.torvodor.viewer.container.MouseModeSet#getInternalMouseMode(int)
	 */
	@Override
	protected MouseMode getInternalMouseMode(int modifiers) {
		// The modifiers are ignored; the same mode serves every button state.
		return m_currentWindowMouseMode;
	}


	/**
	 * @see com.torvodor.viewer.container.MouseModeSet#setInternalMouseMode(java.lang.String)
	 */
	@Override
	public boolean setInternalMouseMode(String mouseMode) {
	    return setInternalMouseMode(mouseMode, true);
	}

	
	/**
	 * @see com.torvodor.viewer.container.MouseModeSet#setInternalMouseMode(java.lang.String, boolean)
	 */
	@Override
	public boolean setInternalMouseMode(String mouseMode, boolean propagate) {
	    if (m_mouseModeInterfaces == null){
	    	logger.warn("setCurrentMouseMode: null mouseModeInterface");
	        return false;
	    }

	    // Terminate current mouse mode
	    m_currentWindowMouseMode.getLeftMouseHandler().terminateMouseMode();

		// Iterate through the list of supported mouse mode interfaces and find the
	    // one that matches the string literal
	    for (int i = 0; i < m_mouseModeInterfaces.length; i++) {	    	
	    	// Names are matched case-insensitively, and the first match wins.
	    	if (m_mouseModeInterfaces[i].getName().equalsIgnoreCase(mouseMode)){
	    		// Set the specified mouse mode
	    		m_currentWindowMouseMode = m_mouseModeInterfaces[i];	    	
	    		Cursor cursor = m_currentWindowMouseMode.getLeftMouseHandler().getCursor(m_seriesWindow);
	    		// A null cursor keeps the window's existing cursor.
	    		if (cursor != null)
	    			m_seriesWindow.setCursor(cursor);
	    		return true;
	    	}
	    }  

	    return false;
	}

	/**
	 * @see com.torvodor.viewer.container.MouseModeSet#resetToCurrentInternalMouseMode(boolean)
	 */
	@Override
	public void resetToCurrentInternalMouseMode(boolean propagate){
		// Ends the active mode, restores the series default and tells the listener with
		// "RESTORED".
		m_currentWindowMouseMode.getLeftMouseHandler().terminateMouseMode();
	    m_currentWindowMouseMode = m_currentSeriesWindowMouseMode;
	    Cursor cursor = m_currentWindowMouseMode.getLeftMouseHandler().getCursor(m_seriesWindow);
	    if (cursor != null)
	    	m_seriesWindow.setCursor(cursor);
	    itsMouseModeManager.notifyListener(m_currentWindowMouseMode.getLeftMouseHandler().getName(), "RESTORED");
	}
	

	/**
	 * @see com.torvodor.viewer.container.MouseModeSet#setInternalMouseModeByGroupName(java.lang.String)
	 */
	@Override
	public boolean setInternalMouseModeByGroupName(String groupName) {
		if (groupName == null)
	        return false;
		
		if (m_mouseModeInterfaces == null){
	    	logger.warn("setCurrentMouseMode: null mouseModeInterface");
	        return false;
	    }

		 // Iterate through the list of supported mouse mode interfaces and find the
	    // one that matches the group name
	    for (int i = 0; i < m_mouseModeInterfaces.length; i++) {	    	
	    	// Group names are matched case-sensitively. Unlike setInternalMouseMode, the current
	    	// mode is not terminated first.
	    	if (groupName.equals(m_mouseModeInterfaces[i].getGroupName())){
	    		// Set the specified mouse mode
	    		m_currentWindowMouseMode = m_mouseModeInterfaces[i];	    	
	    		Cursor cursor = m_currentWindowMouseMode.getLeftMouseHandler().getCursor(m_seriesWindow);
	    		if (cursor != null)
	    			m_seriesWindow.setCursor(cursor);
	    		return true;
	    	}
	    }
	    
	    return false;
	}
	
	
	/**
	 * @see com.torvodor.viewer.container.MouseModeSet#resetInternalMouseMode()
	 */
	@Override
	public void resetInternalMouseMode() {
	   // Unlike resetToCurrentInternalMouseMode, this neither terminates the current mode nor
	   // updates the cursor or the listener.
	   m_currentWindowMouseMode = m_currentSeriesWindowMouseMode;
	}
	
	
	/**
	 * @see com.torvodor.viewer.container.MouseModeSet#getMouseModeCycleList()
	 */
	@Override
	public String[] getMouseModeCycleList() {
		// This set has no cycle list.
		return null;
	}

}
