/*
 * Switches a series window's mouse mode, and builds the menus, availability checks and toolbar
 * widgets for mouse modes. Each instance carries one mode name, which execute passes to the
 * window's mouse-mode handler, and getMenuItem makes a fresh instance for each mode in the
 * handler's list. Six custom modes map to command classes that are loaded and instantiated by
 * reflection, and getCommandWidget and isAvailableMouseMode delegate to those classes.
 * isAvailableMouseMode combines user privileges from PreferenceManager with the kind of window,
 * and isAvailable calls it with no window.
 */
package com.torvodor.viewer.command.abstractseries;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.command.AbstractSeriesWindowCommandAdapter;
import com.torvodor.viewer.command.CommandAdapter;
import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.container.QCSeriesWindowManager;
import com.torvodor.viewer.container.threed.Series3DWindow;
import com.torvodor.viewer.synth.ui.widget.ToolToggleButton;

import java.util.HashMap;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;

import org.apache.log4j.Logger;

/**
 * SetMouseMode sets the mouse mode in the series window.
 */
public class SetMouseMode extends AbstractSeriesWindowCommandAdapter
{
	private static Logger m_logger = Logger.getLogger ( SetMouseMode.class );

	/**
	 * Null after the no-argument constructor, in which case execute passes null to the handler.
	 */
	private String m_mouseModeName;

	protected String getMouseModeName()
	{
		return m_mouseModeName;
	}


	/**
	 * Maps custom mode names to command class names; its keys are exactly the six names
	 * isCustomModeCommand accepts.
	 */
	private static HashMap<String, String> itsCustomModeClassList = new HashMap<String, String>();
	static
	{
		itsCustomModeClassList.put("mouseModeMaskTool", "com.torvodor.viewer.command.study.MaskToolMouseModeCommand");
		itsCustomModeClassList.put("mouseModeCircleMeasurement", "com.torvodor.viewer.command.study.CircleToolMouseModeCommand");
		itsCustomModeClassList.put("mouseModeVerticalPlumbLine", "com.torvodor.viewer.command.study.PlumbLineMouseModeCommand");
		itsCustomModeClassList.put("mouseModeDualLinkMagnifyGlass", "com.torvodor.viewer.command.study.DualLinkMagnifyGlassMouseModeCommand");
		itsCustomModeClassList.put("mouseModeSpineLabel", "com.torvodor.viewer.command.study.SpineLabelMouseModeCommand");
		itsCustomModeClassList.put("mouseModeInvert", "com.torvodor.viewer.command.study.InvertMouseModeCommand");
	}

	/**
	 * Main constructor
	 *
	 * @param mouseModeString the name of the mouse mode to set
	 */
	public SetMouseMode (String mouseModeString)
	{
		m_mouseModeName = mouseModeString;
	}


	/**
	 * Alternative constructor that takes no parameters and sets no mouse mode.
	 */
	public SetMouseMode ()
	{
		m_mouseModeName = null;
	}


	/**
	 * Execute the command.
	 */
	@Override
	public void execute(Object source)
	{
		AbstractSeriesWindow seriesWindow = findSeriesWindow(source);
		// Does nothing when the source resolves to no series window.
		if ( null != seriesWindow)
		{
			seriesWindow.getMouseModeHandler().setInternalMouseMode(m_mouseModeName, true);
		}
	}


	/**
	 * Get the menu item that invokes this command.  This is a top level menu and not executable.
	 */
	@Override
	public JMenuItem[] getMenuItem (Object source)
	{
		AbstractSeriesWindow seriesWindow = findAbstractSeriesWindow(source);

		// The source must resolve to a series window, since its handler is read without a null
		// check.
		String[] mouseModes = seriesWindow.getMouseModeHandler().getMouseModeList();

		// A single JMenu fits the JMenuItem array because JMenu is a JMenuItem, and the modes
		// become its radio-button children.
		JMenu m_topLevelMenu[] = new JMenu [1];
		m_topLevelMenu[0] = new JMenu("Mouse Modes");
		// Grouping makes the radio items mutually exclusive; no item is preselected here.
		ButtonGroup buttonGroup = new ButtonGroup();
		for (int i = 0; i < mouseModes.length; i++)
		{
			SetMouseMode mouseMode = new SetMouseMode(mouseModes[i]);
			// "mouseModeZoom" is labelled "Zoom", so every listed name is expected to carry the
			// nine-character prefix.
			String theName = mouseMode.m_mouseModeName.substring ("mouseMode".length());
			JRadioButtonMenuItem menuItem = new JRadioButtonMenuItem(theName);

			// Make this command available conditionally, in case the current seriesWindow subclass does not support this operation.
			if (isAvailableMouseMode(mouseMode.m_mouseModeName, seriesWindow))
 			{
				menuItem.addActionListener( new CommandAdapter.ActionListenerWithSource ( mouseMode, seriesWindow ) );
				m_topLevelMenu[0].add(menuItem);
				buttonGroup.add(menuItem);
			}
		}
		return m_topLevelMenu;
	}
	
	/**
     * Get the actual widget that invokes this command.
     */
    @Override
    public ToolToggleButton getCommandWidget ( Object theRealSource, String theMouseModeName, String theToolTip, boolean theVisible )
    {
        // Only the six custom modes get a widget here; every other mode yields null.
        if (isCustomModeCommand(theMouseModeName) && itsCustomModeClassList != null && !itsCustomModeClassList.isEmpty() )
        {
			if (itsCustomModeClassList.containsKey(theMouseModeName))
            {
				String aClassName = itsCustomModeClassList.get(theMouseModeName);

				Class aCommandClass = null;

				try
				{
					aCommandClass = Class.forName(aClassName);

					if (aCommandClass == null)
					{
						return null;
					}

					// The mapped class needs a public no-argument constructor; any loading, access
					// or cast failure is logged at debug level and yields no widget.
					CommandAdapter aCommandAdapter = (CommandAdapter) aCommandClass.newInstance();
					return aCommandAdapter.getCommandWidget(theRealSource, theMouseModeName, theToolTip, theVisible );

				}
				catch (Exception anException)
				{
					m_logger.debug("Set Mouse Mode: Mouse Mode not found for Class: " + aClassName);
					return null;
				}
            }
            return null;

        }

        return null;
    }
    
    

	/**
	 * Tests run in order and the first matching group decides, so the spine label and mask tool
	 * are settled by their privilege rules before the custom-class check is reached.
	 */
	protected boolean isAvailableMouseMode(String mouseMode, AbstractSeriesWindow seriesWindow)
	{
	    // Spine labels need both the spine label view and the save annotations privileges
	    if (mouseMode.equals("mouseModeSpineLabel"))
	    {
	        boolean userCanViewSpineLables = PreferenceManager.getInstance().hasPrivilege("vw.spinelabel_1_view");
			boolean userCanSaveAnnotations = PreferenceManager.getInstance().hasPrivilege("vw.saveannotations");
			if ( userCanViewSpineLables && userCanSaveAnnotations)
		    {
		    	return true;
		    }
			return false;
	    }

		// With a window, the masking tools also need that window to sit in a QCSeriesWindowManager
		// container; without one, as from isAvailable(), the privilege alone decides.
		if(mouseMode.equals("mouseModeBurnt-InText") || mouseMode.equals("mouseModeMaskTool"))
		{
			boolean canAccessQCMaskingTools = PreferenceManager.getInstance().hasPrivilege("vw.enablemaskingtools");
			if ( seriesWindow != null )
			{
				 return (canAccessQCMaskingTools && (seriesWindow.getSeriesContainer() instanceof QCSeriesWindowManager));
			}

			return canAccessQCMaskingTools;
		}

		// Some of 3DView mouse mode are not available if the volume is constructed with color information
		// such as color volume rendering.
		if ( mouseMode.equals("mouseMode3DProbe") || mouseMode.equals("mouseMode3DROI") || mouseMode.equals("mouseMode3DRegionAnalysisArea") || mouseMode.equals("mouseMode3DRegionAnalysisVolume"))
		{
		    // Only a 3D window in color volume rendering hides these modes; a null window allows
		    // them.
		    if ((seriesWindow instanceof Series3DWindow) && (((Series3DWindow)seriesWindow).isInColorVolumeRendering()))
		    {
		        return false;
		    }
		    return true;
		}

		// Only the remaining custom modes (circle measurement, plumb line, dual-link magnifier,
		// invert) reach this point, and a new instance of the mapped command decides; a reflection
		// failure hides the mode.
		if (isCustomModeCommand(mouseMode) )
		{
				if (itsCustomModeClassList.containsKey(mouseMode))
            {
					String aClassName = itsCustomModeClassList.get(mouseMode);
					Class aCommandClass = null;
	            try
	            {
						aCommandClass = Class.forName(aClassName);

						if (aCommandClass == null)
						{
							return true;
				}
						CommandAdapter aCommandAdapter = (CommandAdapter) aCommandClass.newInstance();
						return aCommandAdapter.isAvailable();

	            }
					catch (Exception anException)
			    {
						m_logger.debug("Set Mouse Mode: Mouse Mode not found for Class: " + aClassName);
						return false;
	            }
	        }

	    }
		
		//see if the user can view mouse mode which has annotations utilities
		if(mouseMode.equals("mouseModeAngleMeasurement") || mouseMode.equals("mouseModeCobbAngle") || mouseMode.equals("mouseModeCalibrate") || mouseMode.equals("mouseModeText")||mouseMode.equals("mouseModePointerText") || mouseMode.equals("mouseModeROI"))
	    {
			// All six of these annotation-based modes depend on this one view privilege.
			boolean userCanViewAnnotations = PreferenceManager.getInstance().hasPrivilege("vw.view.annotations");		
		    return userCanViewAnnotations;
	    }
 	    // Any mode not named above is always available.
 	    return true;
	}


	@Override
    public boolean isAvailable()
	{
		// Without a mode name the command counts as available; otherwise the window-dependent
		// rules use their null-window fallback.
		return (m_mouseModeName != null) ? isAvailableMouseMode(m_mouseModeName, null) : true;
	}
	
	public boolean isCustomModeCommand(String mouseMode)
    {
        return mouseMode.equals("mouseModeDualLinkMagnifyGlass")
                || mouseMode.equals("mouseModeVerticalPlumbLine")
                || mouseMode.equals("mouseModeSpineLabel")
                || mouseMode.equals("mouseModeInvert")
                || mouseMode.equals("mouseModeMaskTool")
                || mouseMode.equals("mouseModeCircleMeasurement");
    }

}
