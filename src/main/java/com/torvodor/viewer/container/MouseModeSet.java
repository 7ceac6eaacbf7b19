package com.torvodor.viewer.container;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.MouseActionItem;
import com.torvodor.preferences.model.MouseActionPreference;
import com.torvodor.preferences.model.MouseModeListItem;
import com.torvodor.preferences.model.MouseModePreference;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.MouseMode;
import com.torvodor.viewer.app.MouseModeDefinition;
import com.torvodor.viewer.app.MouseModeManager;
import com.torvodor.viewer.command.CommandInterface;
import com.torvodor.viewer.command.ViewerCommand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Base class for mouse mode sets.  A mouse mode set represents a collection
 * of mouse modes that are presented as an array of strings for the GUI to enumerate,
 * and as the actual mouse mode to the AbstractSeriesWindow
 */

public abstract class MouseModeSet
{
	private static final Logger itsLogger = Logger.getLogger( MouseModeSet.class );
	
	// The view port to be used to get the default mouse mode list
	private String	itsViewPort;
	
	/**
	 * Non-null from construction until dispose(), and null afterwards; finalize relies on this.
	 */
	protected MouseModeManager itsMouseModeManager;
	
	/**
	 * Whether mouse button actions are assignable, read once at construction
	 */
	protected final boolean advancedMouseMode;
	
	/**
	 * Just standard fare, cleanup any connections to the outside world
	 */
    @Override
    public void finalize() throws Throwable
    {
    	// Only disposes if dispose() has not already cleared the manager, so an explicit dispose
    	// followed by finalization does not unregister twice.
    	if( null != itsMouseModeManager )
    	{
    		itsLogger.warn( "finalize called prior to a dispose: possible memory leak" );
    		dispose();
    	}
    	super.finalize();
    }

	/**
	 * Dispose of this mouse mode set, releasing memory and connections to the outside world
	 */
	public void dispose()
	{
		// Must be called at most once: the manager is null afterwards, and a second call throws
		// NullPointerException.
		itsMouseModeManager.removeMouseModeSet( this );
		itsMouseModeManager = null; 
	}

	
	/**
	 * Registers this set with the mouse mode manager.
	 * @param theMouseModeManager
	 * @param viewPort view port used to get the default mouse mode list
	 */
	protected MouseModeSet( MouseModeManager theMouseModeManager, String viewPort )
	{
        itsViewPort = viewPort;
		itsMouseModeManager = theMouseModeManager;
		// This registers the object before advancedMouseMode is read and before any subclass
		// constructor body has run.
		itsMouseModeManager.addMouseModeSet( this );
		// Read only here, so later changes to the preference do not affect this set.
		advancedMouseMode = PreferenceManager.getInstance().getPreferenceAsBoolean("assignMouseButtonActions", false);
	}
	
	/**
	 * Inspective method to determine if this is in advanced mouse mode.
	 * @return
	 */
	public boolean isInAdvancedMode()
	{
		return advancedMouseMode;
	}

	
	/**
	 * Derived classes need to return an array of mouse mode interfaces
	 * @return
	 */
	protected abstract MouseMode[] getMouseModeInterfaces();
	
	/**
	 * Public interface to remove the need for somebody to break into getMouseModeInterfaces() 
	 * @return
	 */
	public String[] getMouseModeList()
	{
		// Requires getMouseModeInterfaces to return a non-null array. The names keep the interface
		// order.
		MouseMode[] aMouseModeInterfaces = getMouseModeInterfaces();
		String[] aList = new String[aMouseModeInterfaces.length];
		for( int anIndex = 0; anIndex < aMouseModeInterfaces.length; anIndex++ )
		{
			aList[anIndex] = aMouseModeInterfaces[anIndex].getName();
		}
		return aList;
	}
	
	/**
	 * Inspective method to determine if the named mouse mode is supported by this MouseModeSet 
	 * 
	 * @param theMouseMode	e.g. mouseModeWindowLevel
	 * @return	true if the MouseModeSet has this mouse mode available
	 */
	public boolean isMouseModeSupported( String theMouseMode )
	{
		MouseMode[] aMouseModeInterfaces = getMouseModeInterfaces();
		for( int anIndex = 0; anIndex < aMouseModeInterfaces.length; anIndex++ )
		{
			// The comparison ignores case, so mouseModewindowlevel matches mouseModeWindowLevel.
			if( aMouseModeInterfaces[anIndex].getName().equalsIgnoreCase( theMouseMode ) )
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Helper method to get the current mouse mode.  This is used by the various public
	 * methods that need to do tests on the current internal mouse mode
	 * @param theModifiers modifier keys
	 * @return
	 */
	protected abstract MouseMode getInternalMouseMode( int theModifiers );
	
	public abstract boolean setInternalMouseMode( String theMouseMode );
	
	// This sets the internal mouse mode based on the groups that preference users assigned 
	public abstract boolean setInternalMouseModeByGroupName( String theGroupName );
	
	public abstract boolean setInternalMouseMode( String theMouseMode, boolean theForce );
		
	public abstract void resetInternalMouseMode( );
	
	/**
	 * Returns the mouse mode used when no modifiers are set.
	 * @return
	 */
	public MouseMode getCurrentMouseMode()
	{
		// Modifiers 0 selects the mode used with no keys or extra buttons held.
		return getInternalMouseMode( 0 );
	}
	
	// Resets to the current internal mouse mode, sets up keyboard mode independent of any keys pressed
	public abstract void resetToCurrentInternalMouseMode( boolean theRefresh );
	
	public CommandInterface getCurrentMouseCommandInterface( int theModifiers )
	{
		// Stays null, and is returned as null, when no internal mouse mode exists for these
		// modifiers.
		CommandInterface aMouseCommandHandler = null;
		MouseMode aCurrentMouseMode = getInternalMouseMode( theModifiers );
		if( aCurrentMouseMode != null )
		{
			// Bits are tested in this order and the first set bit wins, so only one handler is
			// chosen. For example, modifiers 0x0C (bits 4 and 8) pick the middle handler and the
			// shift handler is never reached. With none of the tested bits set, the left handler
			// is used. The mouse mode itself is looked up with the same modifiers.
			if( ( theModifiers & 4 ) != 0 )
			{
				aMouseCommandHandler = aCurrentMouseMode.getMiddleMouseHandler();
			}
			else if( ( theModifiers & 2 ) != 0 )
			{
				aMouseCommandHandler = aCurrentMouseMode.getRightMouseHandler();
			}
			else if( ( theModifiers & 0x40 ) != 0 )
			{
				// Left and right buttons together
				aMouseCommandHandler = aCurrentMouseMode.getLeftRightMouseHandler();
			}
			else if( ( theModifiers & 8 ) != 0 )
			{
				aMouseCommandHandler = aCurrentMouseMode.getLeftShiftMouseHandler();
			}
			else if( ( theModifiers & 0x10 ) != 0 )
			{
				aMouseCommandHandler = aCurrentMouseMode.getLeftCtrlMouseHandler();
			}
			else if( ( theModifiers & 0x20 ) != 0 )
			{
				aMouseCommandHandler = aCurrentMouseMode.getLeftAltMouseHandler();
			}
			else if( ( theModifiers & 0x200 ) != 0 )
			{
				aMouseCommandHandler = aCurrentMouseMode.getFrontThumbMouseHandler();
			}
			else if( ( theModifiers & 0x100 ) != 0 )
			{ 
				aMouseCommandHandler =  aCurrentMouseMode.getRearThumbMouseHandler();
			}
			else if( ( theModifiers & 0x400 ) != 0 )
			{ // Mouse wheel event
				aMouseCommandHandler = aCurrentMouseMode.getMouseWheelHandler();
			}
			else
			{
				aMouseCommandHandler = aCurrentMouseMode.getLeftMouseHandler();
			}
		}
		
		return aMouseCommandHandler;
	}

	
	/**
	 * Returns an array of strings that represent the mouse cycle list.
	 * @return List of strings that represents mouse modes strings
	 */
	public abstract String[] getMouseModeCycleList();
	
	/**
	 * Cycles the mouse mode from the current one to the next one in the list
	 */
	public void	cycleMouseMode( AbstractSeriesWindow seriesWindow )
	{
		cycleMouseMode( seriesWindow, true );
	}
	
	/**
	 * Cycles the mouse mode from the current one to the next one in the list
	 * 
	 * @param theSeriesWindow 	Series window to check the image frame count
	 * @param theForward 		ignored; the cycle always moves forward
	 */
	public void cycleMouseMode
	( 
		AbstractSeriesWindow theSeriesWindow, 
		boolean 			 theForward 
	)
	{
		// The theForward argument is never read; the cycle always advances one step and wraps
		// around.
		MouseMode aCurrentMouseMode = getCurrentMouseMode();
		String aNextMouseMode = aCurrentMouseMode.getName();
		String[] aMouseModeCycleList = getMouseModeCycleList();
		ArrayList<String>  aReConstructedCycleList = new ArrayList<String> (); 
		for( int i = 0; i < aMouseModeCycleList.length; i++ )
		{
			String aMouseModeString = aMouseModeCycleList[i];
			// Unlike generateMouseModeCycleList, this requires a non-null window and image set.
			// Page mode survives the filter only when the frame count is not 1.
			boolean isPageCursorEssential = theSeriesWindow.getImageSet().getImageFrameCount() != 1;
			if ((!aMouseModeString.equals("mouseModePage"))) {
				aReConstructedCycleList.add(aMouseModeString);
			} else if (aMouseModeString.equals("mouseModePage") && isPageCursorEssential) {
				aReConstructedCycleList.add(aMouseModeString);
			}
		}
		// Example: cycle list [mouseModeWindowLevel, mouseModeZoom, mouseModePage] on a
		// single-frame series becomes [mouseModeWindowLevel, mouseModeZoom]. From mouseModeZoom
		// the next mode is mouseModeWindowLevel.
		String[] aReConstructedMouseCycleList=aReConstructedCycleList.toArray(new String[0]);
		// Where are we in the cycle?
		for( int anIndex = 0; anIndex < aReConstructedMouseCycleList.length; anIndex++ )
		{
			// Matching is case-sensitive here, while isMouseModeSupported ignores case.
			if( aReConstructedMouseCycleList[anIndex].equals( aCurrentMouseMode.getName() ) )
			{
				// OK, now get the next tool in the cycle
				if( anIndex == aReConstructedMouseCycleList.length - 1 ||
					aReConstructedMouseCycleList.length == 1 )
				{
					aNextMouseMode = aReConstructedMouseCycleList[0];
				}
				else
				{
					aNextMouseMode = aReConstructedMouseCycleList[anIndex+1];
				}
				break;
			}
		}
		// If the current mode is not in the filtered list (for example mouseModePage on a
		// single-frame series), it restarts at the first entry. If the list is empty, the current
		// mode is set again.
		if( aNextMouseMode.equals( aCurrentMouseMode.getName() ) && aReConstructedMouseCycleList.length > 0)
			aNextMouseMode = aReConstructedMouseCycleList[0];
		// Forced, so the mode is applied even when it equals the current one.
		setInternalMouseMode( aNextMouseMode, true );
	}
	
	/**
	 * Generates an array of mouse mode strings which represents what the user is seeing in the
	 * CycleList dialog. 
	 * @return array of strings representing the cycle list		
	 */	
	protected String[] generateMouseModeCycleList() {
		// With no modality and no window, the default preference lookup is used and page mode is
		// always kept.
		return generateMouseModeCycleList(null, null);
	}
	
	/**
	 * Generates an array of mouse mode strings which represents what the user is seeing in the
	 * CycleList dialog. 
	 * @return array of strings representing the cycle list		
	 */
	protected String[] generateMouseModeCycleList(String theModality, AbstractSeriesWindow seriesWindow)
	{
		String [] aMouseCycleList;
		
		// Start by getting the preference manager
		PreferenceManager aPreferenceManager = PreferenceManager.getInstance();
		// Now, get the available mouse modes
		MouseMode[] aMouseModeInterfaces =  getMouseModeInterfaces();
		
		// Checked only when assertions are enabled. Otherwise a null array fails in the matching
		// loop below.
		assert( aMouseModeInterfaces != null );
		MouseModePreference mouseModePref = 
			aPreferenceManager.getMouseModePreference(itsViewPort, theModality);
		if (mouseModePref == null) {
			// Get the static default mouse mode list (if supported) to use as a fallback.
			mouseModePref = MouseModePreference.getDefaultMouseModePreference(itsViewPort, theModality);
		}
		String[] aMouseModeCyclePrefs = mouseModePref.getCycleList();
		
		// Without a cycle list, fall back to window level only
		if( aMouseModeCyclePrefs == null )
		{
			itsLogger.warn("MouseModeCycle List not available, no mouse mode cycle mode available" );
			aMouseModeCyclePrefs = new String[1];
			aMouseModeCyclePrefs[0] = "mouseModeWindowLevel";
		}
		
		/**
		 * The page cursor is left out when the series has only one frame.
		 */
		ArrayList<String>  aMouseCycleList1= new ArrayList<String>();
		// Defaults to true when no window or image set is given, so page mode is dropped only for
		// a known single-frame series.
		boolean isPageCursorEssential = true;
		if (seriesWindow != null && seriesWindow.getImageSet() != null) {
			isPageCursorEssential =	seriesWindow.getImageSet().getImageFrameCount() != 1;	
		}
		// Iterating through the cycle list and getting the mouse mode
		for( int aMouseModeCyclePrefsIndex = 0; aMouseModeCyclePrefsIndex < aMouseModeCyclePrefs.length;
			 aMouseModeCyclePrefsIndex++ )
		{
			for( int aMouseModeInterfacesIndex = 0; aMouseModeInterfacesIndex < aMouseModeInterfaces.length;
				 aMouseModeInterfacesIndex++ )
			{
				// The output follows the preference order, not the interface order. Names are
				// matched case-sensitively, and names with no matching interface are silently
				// dropped. A name repeated in the preferences appears repeated in the result.
				// Example: prefs [mouseModeZoom, mouseModeFoo, mouseModeWindowLevel] give
				// [mouseModeZoom, mouseModeWindowLevel].
				if( aMouseModeCyclePrefs[aMouseModeCyclePrefsIndex].
						equals( aMouseModeInterfaces[ aMouseModeInterfacesIndex ].getName() ) )
				{
					if( aMouseModeInterfaces[ aMouseModeInterfacesIndex ].getName().equalsIgnoreCase("mouseModePage") ) {
						if(isPageCursorEssential) {
							aMouseCycleList1.add( aMouseModeInterfaces[ aMouseModeInterfacesIndex ].getName() );
						} 
					}  	else {
					    aMouseCycleList1.add( aMouseModeInterfaces[ aMouseModeInterfacesIndex ].getName() );	
					}
					// Stops at the first matching interface, so each preference entry adds at most
					// one name.
					break;
				}
			}
		}
		
		//Convert that to the array of Mouse Strings
		aMouseCycleList = aMouseCycleList1.toArray(new String[aMouseCycleList1.size()]);
		return aMouseCycleList;
	}
	
	
	/**
	 * Generates an array of mouse modes which represents what the user is 
	 * seeing in the mouse mode dialog. 
	 * This method relies on the viewPort and mouse mode strings in MouseMode
	 * classes being aligned with each other.
	 * @return array of mouse modes		
	 */
	
	protected MouseMode[] generateMouseModeList()
	{
		return generateMouseModeList(null, null);
	}

	/**
	 * Generates an array of mouse modes which represents what the user is 
	 * seeing in the mouse mode dialog.
	 * This method relies on the viewPort and mouse mode strings in MouseMode
	 * classes being aligned with each other.
	 * @param theModality 
	 * @return array of mouse modes		
	 */
	protected MouseMode[] generateMouseModeList
	( 
		String theModality,
		AbstractSeriesWindow seriesWindow
	)
	{
		MouseMode[] aMouseModeInterfaces =  null;
		// Start with the default mouse modes for the view port
		MouseModeListItem[] aMouseModeActiveList = getDefaultMouseModeForViewPort(itsViewPort);
		boolean canAccessQCMaskingTools = PreferenceManager.getInstance().hasPrivilege("vw.enablemaskingtools");
		// Holders of the vw.enablemaskingtools privilege get the masking tools only inside a
		// QCSeriesWindowManager container. They are prepended in the order mask tool, burnt-in
		// text, then the view port defaults.
		if (canAccessQCMaskingTools && seriesWindow != null && seriesWindow.getSeriesContainer() instanceof QCSeriesWindowManager) {
			// Users with the masking privilege get the masking tools in front when in a QC series manager
			List<MouseModeListItem> currentMouseModeItems = new ArrayList<MouseModeListItem>();
			MouseModeListItem maskToolItem = new MouseModeListItem("mouseModeMaskTool", true);
			currentMouseModeItems.add(maskToolItem);
			MouseModeListItem burnInTextToolItem = new MouseModeListItem("mouseModeBurnt-InText", true);
			currentMouseModeItems.add(burnInTextToolItem);
			List<MouseModeListItem> mouseModes = new ArrayList<MouseModeListItem>(Arrays.asList(aMouseModeActiveList));
			currentMouseModeItems.addAll(mouseModes);
			aMouseModeActiveList = currentMouseModeItems.toArray(new MouseModeListItem[currentMouseModeItems.size()]);
		}

		// Null for an unknown view port, in which case the method returns null rather than an
		// empty array.
		if (aMouseModeActiveList != null)
		{
			List<MouseMode> aMouseModeInterfaceList = new ArrayList<MouseMode>();
			
			// Iterating through the  mouse mode items and creating the mouse modes
			for( int anIndex = 0; anIndex< aMouseModeActiveList.length; anIndex++ )
			{			    
				try
				{
					String aMouseModeValue = aMouseModeActiveList[anIndex].getMouseModeName();
					// Any name containing RegionAnalysis, including the 3D ones, is skipped unless
					// region analysis is enabled.
					if( aMouseModeValue.indexOf( "RegionAnalysis" ) <=-1 || ViewerCommand.IS_REGION_ANALYSIS_ENABLED )
	                {
						// A null definition fails on the next line and is caught below, which
						// skips this mode.
						MouseModeDefinition aMouseModeDefinition = MouseModeDefinition.getMouseModeDefinition( aMouseModeValue );
						// Keep the definition's middle/wheel-pressed command across the MouseMode construction
						String middleMouseModePressed = aMouseModeDefinition.getMiddleOrMouseWheelPressedCommand();
						aMouseModeInterfaceList.add( new MouseMode( aMouseModeValue, aMouseModeDefinition ) );
						aMouseModeDefinition.setMiddleOrMouseWheelPressedCommand(middleMouseModePressed);
	                }
				}
				catch( Exception anException)
				{
					itsLogger.warn("Exception when creating mouse tool classes",
							    anException );
				}
			}
		 
			aMouseModeInterfaces = aMouseModeInterfaceList.toArray(new MouseMode[aMouseModeInterfaceList.size()]);
		}
		return aMouseModeInterfaces;
	}
	
	/**
	 * Generates an array of a set of default mouse mode strings and display flags, which represents 
	 * what the user is seeing in the mouse mode dialog.
	 * @param viewPort viewPort that this mouse mode preference represents
	 * @return array of items representing the mouse mode list, or null for an unknown view port		
	 */
	public static MouseModeListItem[] getDefaultMouseModeForViewPort(String viewPort)
	{
		// Returns a new array on each call. The view port match is exact and case-sensitive, and
		// null or unknown view ports give null. The array order is the order shown in the mouse
		// mode dialog.
		MouseModeListItem mouseModeList[]= null;


		//**********Default mouse mode list for Series Viewport*****************
		if("series".equals(viewPort)){

			mouseModeList = new MouseModeListItem[]{
					new MouseModeListItem("mouseModeThreeInOne",true),
					new MouseModeListItem("mouseModeWindowLevel",true),
					new MouseModeListItem("mouseModeZoomPan",true),
					new MouseModeListItem("mouseModePage",true),
					new MouseModeListItem("mouseModeZoom",true),
					new MouseModeListItem("mouseModePan",true),
					new MouseModeListItem("mouseModeVerticalPlumbLine",false),
					new MouseModeListItem("mouseModeHorizontalPlumbLine",false),
					new MouseModeListItem("mouseModeTransischial",false),
					new MouseModeListItem("mouseModeJointLine",false),
					new MouseModeListItem("mouseModeLineMeasurement",true),
					new MouseModeListItem("mouseModeAngleMeasurement",true),
					new MouseModeListItem("mouseModeMagnify",true),
					new MouseModeListItem("mouseModeDualLinkMagnifyGlass",false),
					new MouseModeListItem("mouseModeBinocular",false),
					new MouseModeListItem("mouseModeHotlight",false),
					new MouseModeListItem("mouseModeProbe",false),
					new MouseModeListItem("mouseModeRegionAnalysisVolume",true),
					new MouseModeListItem("mouseModeRegionAnalysisArea",true),
					new MouseModeListItem("mouseMode3DCursor",true),
					new MouseModeListItem("mouseModeCobbAngle",true),
					new MouseModeListItem("mouseModeCalibrate",true),
					new MouseModeListItem("mouseModeText",true),
					new MouseModeListItem("mouseModePointerText",true),
					new MouseModeListItem("mouseModeROI",true),
					new MouseModeListItem("mouseModeCircleMeasurement",true),
					new MouseModeListItem("mouseModeCircle",true),
					new MouseModeListItem("mouseModeSpineLabel",true),
					new MouseModeListItem("mouseModeCine",true),
					new MouseModeListItem("mouseModeAutoScroll",true),
					new MouseModeListItem("mouseModeSkimming",true),
					new MouseModeListItem("mouseModeROIWindowLevel",true),
			};
		}
		else if("keyImageSeries".equals(viewPort)){
			mouseModeList = new MouseModeListItem[]
				{ new MouseModeListItem("mouseModeKeyImage",true)};

		}
		else if("3DMprGroupSeries".equals(viewPort)){
			mouseModeList = new MouseModeListItem[]
				{ 
					new MouseModeListItem("mouseMode3DPage",true),
					new MouseModeListItem("mouseMode3DWindowLevel",true),
					new MouseModeListItem("mouseMode3DMPRSlab",true),
					new MouseModeListItem("mouseMode3DZoomPan",true),
					new MouseModeListItem("mouseMode3DPan",true),
					new MouseModeListItem("mouseMode3DZoom",true),
					new MouseModeListItem("mouseMode3DAutoSkim",true),
					new MouseModeListItem("mouseMode3DProbe",true),
					new MouseModeListItem("mouseMode3DROI",true),
					new MouseModeListItem("mouseMode3DLineMeasurement",true),
					new MouseModeListItem("mouseMode3DAngleMeasurement",true),
					new MouseModeListItem("mouseMode3DCobbAngleMeasurement",true),
					new MouseModeListItem("mouseMode3DTextAnnotation",true),
					new MouseModeListItem("mouseMode3DArrowAnnotation",true)	
				};
		}
		else if("3DMprSingleSeries".equals(viewPort)){
			mouseModeList = new MouseModeListItem[]
				{  new MouseModeListItem("mouseMode3DPage",true),
				new MouseModeListItem("mouseMode3DWindowLevel",true),
				new MouseModeListItem("mouseMode3DPan",true),
				new MouseModeListItem("mouseMode3DZoomPan",true),
				new MouseModeListItem("mouseMode3DZoom",true),
				new MouseModeListItem("mouseMode3DRotateAxis",true),
				new MouseModeListItem("mouseMode3DAutoSkim",true),
				new MouseModeListItem("mouseMode3DProbe",true),
				new MouseModeListItem("mouseMode3DROI",true),
				new MouseModeListItem("mouseMode3DRegionAnalysisArea",true),
				new MouseModeListItem("mouseMode3DRegionAnalysisVolume",true),
				new MouseModeListItem("mouseMode3DLineMeasurement",true),
				new MouseModeListItem("mouseMode3DAngleMeasurement",true),
				new MouseModeListItem("mouseMode3DCobbAngleMeasurement",true),
				new MouseModeListItem("mouseMode3DTextAnnotation",true),
				new MouseModeListItem("mouseMode3DArrowAnnotation",true)
				};

		}
		else if("3DMprFusionSingleSeries".equals(viewPort)){
			mouseModeList = new MouseModeListItem[]
				{ new MouseModeListItem("mouseMode3DPage",true),
				new MouseModeListItem("mouseMode3DWindowLevel",true),
				new MouseModeListItem("mouseModeBaseWindowLevel",true),
				new MouseModeListItem("mouseModeOverlayWindowLevel",true),
				new MouseModeListItem("mouseMode3DPan",true),
				new MouseModeListItem("mouseMode3DZoomPan",true),
				new MouseModeListItem("mouseMode3DZoom",true),
				new MouseModeListItem("mouseMode3DRotateAxis",true),
				new MouseModeListItem("mouseModeFusionBlending",true),
				new MouseModeListItem("mouseMode3DAutoSkim",true),
				new MouseModeListItem("mouseMode3DProbe",true),
				new MouseModeListItem("mouseMode3DROI",true),
				new MouseModeListItem("mouseMode3DRegionAnalysisArea",true),
				new MouseModeListItem("mouseMode3DRegionAnalysisVolume",true),
				new MouseModeListItem("mouseMode3DLineMeasurement",true),
				new MouseModeListItem("mouseMode3DAngleMeasurement",true),
				new MouseModeListItem("mouseMode3DCobbAngleMeasurement",true),
				new MouseModeListItem("mouseMode3DTextAnnotation",true),
				new MouseModeListItem("mouseMode3DArrowAnnotation",true)
				};

		}

		else if("3DGroupSeries".equals(viewPort)){
			mouseModeList = new MouseModeListItem[]
				{   new MouseModeListItem("mouseModeRotate",true),
				new MouseModeListItem("mouseMode3DPage",true),
				new MouseModeListItem("mouseMode3DWindowLevel",true),
				new MouseModeListItem("mouseMode3DZoomPan",true),
				new MouseModeListItem("mouseMode3DPan",true),
				new MouseModeListItem("mouseMode3DZoom",true),
				new MouseModeListItem("mouseMode3DAutoSkim",true),
				new MouseModeListItem("mouseMode3DProbe",true),
				new MouseModeListItem("mouseMode3DROI",true),
				new MouseModeListItem("mouseMode3DRegionAnalysisArea",true),
				new MouseModeListItem("mouseMode3DRegionAnalysisVolume",true),
				new MouseModeListItem("mouseMode3DLineMeasurement",true),
				new MouseModeListItem("mouseMode3DAngleMeasurement",true),
				new MouseModeListItem("mouseMode3DCobbAngleMeasurement",true),
				new MouseModeListItem("mouseMode3DTextAnnotation",true),
				new MouseModeListItem("mouseMode3DArrowAnnotation",true)	
				};
		}
		else if("3DSingleSeries".equals(viewPort)){
			mouseModeList = new MouseModeListItem[]
				{  new MouseModeListItem("mouseModeRotate",true),
	                new MouseModeListItem("mouseMode3DPage",true),
					new MouseModeListItem("mouseMode3DWindowLevel",true),
					new MouseModeListItem("mouseMode3DZoomPan",true),
					new MouseModeListItem("mouseMode3DPan",true),
					new MouseModeListItem("mouseMode3DZoom",true),
					new MouseModeListItem("mouseMode3DAutoSkim",true),
					new MouseModeListItem("mouseMode3DProbe",true),
					new MouseModeListItem("mouseMode3DROI",true),
					new MouseModeListItem("mouseMode3DRegionAnalysisArea",true),
					new MouseModeListItem("mouseMode3DRegionAnalysisVolume",true),
					new MouseModeListItem("mouseMode3DLineMeasurement",true),
					new MouseModeListItem("mouseMode3DAngleMeasurement",true),
					new MouseModeListItem("mouseMode3DCobbAngleMeasurement",true),
					new MouseModeListItem("mouseMode3DTextAnnotation",true),
					new MouseModeListItem("mouseMode3DArrowAnnotation",true)
				};
		}

		return mouseModeList;
		
		

	}
            
        /**
         * Returns an empty array, never null, when no custom mouse action preference exists.
         */
        protected MouseMode[] generateMouseActions(String viewPort) {
                MouseActionPreference mouseActionPref = null;
                MouseMode[] mouseActionInterfaces = null;
                List<MouseMode> aMouseModeActiveList = new ArrayList<MouseMode>();
                // Start by getting the preference manager
                PreferenceManager aPreferenceManager = PreferenceManager.getInstance();

                // first check for custom mouse action preferences
                mouseActionPref = aPreferenceManager.getMouseActionPreference(viewPort);
                if (mouseActionPref != null) {
                    aMouseModeActiveList = generateMouseToolModes(mouseActionPref,viewPort);
                }

                mouseActionInterfaces = aMouseModeActiveList.toArray(new MouseMode[aMouseModeActiveList.size()]);
                return mouseActionInterfaces;
        }
    
    
    private List<MouseMode> generateMouseToolModes(MouseActionPreference mouseActionPref, String viewPort) {
		// Only "2D" (in any case) selects the 2D definition; every other view port uses the 3D
		// one.
		String mouseModeDefinitionName = viewPort.equalsIgnoreCase("2D") ? "noMouseToolModeFor2D" : "noMouseToolModeFor3D";
                MouseModeDefinition definition = MouseModeDefinition.getMouseModeDefinition(mouseModeDefinitionName);
                    
                
                List<MouseMode> aMouseModeAction_List = new ArrayList<MouseMode>();
		if (mouseActionPref != null) {
			Map<MouseActionItem.MouseKey, MouseActionItem> mouseActionMap = mouseActionPref.getMouseActionsMap();
			if (mouseActionMap != null && !mouseActionMap.isEmpty()) {
		    	// Obtain a set of keys
		    	Set<MouseActionItem.MouseKey> listItems = mouseActionMap.keySet();
		    	MouseActionItem actionItem = null;
		    	// Each key overwrites a different command on the shared named definition, so the
		    	// map's iteration order does not change the result. Keys other than the six
		    	// handled here are ignored.
		    	for (MouseActionItem.MouseKey key : listItems) 
		    	{
                                String actionItemName = null;
				actionItem = mouseActionMap.get(key);
		    		if (actionItem != null) {
		    			actionItemName = actionItem.getName();
		    		}

		    		// A null or empty action name leaves that button's existing command on the
		    		// definition unchanged.
		    		if (!StringUtils.isNullOrEmpty(actionItemName)) {
				        if(MouseActionItem.MouseKey.LEFT.equals(key)){
				        	definition.setLeftCommand(actionItemName);
				        }else if(MouseActionItem.MouseKey.CENTER.equals(key)){
					definition.setMiddleOrMouseWheelPressedCommand(actionItemName);	
				 }
			           else if(MouseActionItem.MouseKey.RIGHT.equals(key)){
			        	definition.setRightCommand(actionItemName);
			        }else if(MouseActionItem.MouseKey.FRONT.equals(key)){
			        	definition.setFrontThumbCommand(actionItemName);
			        }else if(MouseActionItem.MouseKey.REAR.equals(key)){
			        	definition.setRearThumbCommand(actionItemName);
			        }else if(MouseActionItem.MouseKey.WHEEL.equals(key)){
			        	definition.setMouseWheelCommand(actionItemName);
			        }
					
		    		}
		    	}
				
			} 
                                
                        // The result holds at most one mode; a null definition yields an empty
                        // list.
                        if (definition != null) {
                            aMouseModeAction_List.add(new MouseMode(mouseModeDefinitionName, definition));
                        }
		}
                return aMouseModeAction_List;
        }

        
	/**
	 * Returns MouseMode object with respect to the mouse mode name
	 * 
	 * @param theMouseModeInterfaces
	 *            Array of MouseMode currently active
	 * @param theMouseModeName
	 *            Mouse mode name
	 */
	public MouseMode getCurrentMouseMode( MouseMode[] theMouseModeInterfaces,
			String theMouseModeName )
	{

		// Matching ignores case and returns the first match.
		for( int aMouseModeInterfaceIndex = 0; aMouseModeInterfaceIndex < theMouseModeInterfaces.length;
			 aMouseModeInterfaceIndex++ )
		{
			MouseMode aMouseMode = theMouseModeInterfaces[ aMouseModeInterfaceIndex ];
		    if( aMouseMode.getName().equalsIgnoreCase( theMouseModeName ) )
		    {
		    	return aMouseMode;
		    }
		}

		// An unmatched or null name falls back to the first mode, and an empty array throws
		// ArrayIndexOutOfBoundsException.
		return theMouseModeInterfaces[ 0 ];
	}

}
