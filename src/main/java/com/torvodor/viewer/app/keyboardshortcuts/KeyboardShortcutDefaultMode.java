/*
 * Builds the system-wide keyboard shortcut mode, a lazily created singleton that passes its two
 * user contexts and three introduced actions to init. Its supported action lists merge its own
 * introduced actions with those of its parent mode, minus inherited actions marked unsupported,
 * and are cached after the first call. It rejects reserved keys such as Enter and Alt+F4. Helper
 * methods collect workflow status values, macro codes and study route destination names, which the
 * image review subclass appends to its configurable actions.
 */
package com.torvodor.viewer.app.keyboardshortcuts;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.app.WorkflowStatusManager;
import com.torvodor.viewer.remote.client.StudyRouteServiceClient;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.ui.RouteDestination;
import com.torvodor.viewer.synth.ui.macro.MacroManager;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.pacs.services.MacroDto;

import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

class KeyboardShortcutDefaultMode extends KeyboardShortcutMode
{
	
	private static String sDisplayPrefix = "System-Wide";
	private static KeyboardShortcutDefaultMode sInstance = null;

	/**
	 * The static lists are copied into new Vectors before init, so the instance does not hold
	 * these static lists themselves.
	 */
	private static List<KeyboardShortcutMode.UserContext> sUserContextList = new ArrayList<>(Arrays.asList(            
            UserContext.IMAGE_REVIEW,
            UserContext.NON_IMAGE_REVIEW
    ));
	
	private static List<String> sIntroducedActionsList = new ArrayList<>(Arrays.asList(        
            "CLOSE_APP_WINDOW",
            "IM_CLIENT",
            "DISPLAY_KEYBOARD_SHORTCUT_ASSIGNMENTS" //keyboard shortcut dialog
    ));
	
	private static final Logger itsLogger = Logger.getLogger(KeyboardShortcutDefaultMode.class);
	
	/**
	 * The first call creates the instance through the private constructor, which runs init; later
	 * calls return that same object.
	 */
	public static KeyboardShortcutMode getInstance()
	{
		if (sInstance == null)
		{
			sInstance = new KeyboardShortcutDefaultMode(sDisplayPrefix);
		}
		return sInstance;
	}
	
	@Override
	public synchronized List<String> getSupportedConfigurableActions()
	{
		// The list is built once and cached, so changes to the parent's list after the first call
		// are not picked up. Own introduced actions come first, then the parent's actions in the
		// parent's order.
		if (itsSupportedConfigurableActions == null)
		{
			itsSupportedConfigurableActions = new Vector<String>(itsIntroducedConfigurableActions);
			
			KeyboardShortcutMode aParentInstance = getInstanceOfParent();
			// With no parent, only this mode's own introduced actions are supported.
			if (aParentInstance != null)
			{
				List<String> aParentConfigurableActions = aParentInstance.getSupportedConfigurableActions();
				if (aParentConfigurableActions != null)
				{
					for (String anAction : aParentConfigurableActions)
					{
						if ( !itsUnsupportedInheritedConfigurableActions.contains(anAction) )
						{
							itsSupportedConfigurableActions.add(anAction);
						}
					}
				}
			}
		}
		
		// Callers get a read-only view of the cached Vector.
		return Collections.unmodifiableList(itsSupportedConfigurableActions);
	}
	
	@Override
	public synchronized List<String> getSupportedNonConfigurableActions()
	{
		// Built and cached the same way as the configurable list, but using the non-configurable
		// fields.
		if (itsSupportedNonConfigurableActions == null)
		{
			itsSupportedNonConfigurableActions = new Vector<String>(itsIntroducedNonConfigurableActions);
			
			KeyboardShortcutMode aParentInstance = getInstanceOfParent();
			if (aParentInstance != null)
			{
				List<String> aParentNonConfigurableActions = aParentInstance.getSupportedNonConfigurableActions();
				if (aParentNonConfigurableActions != null)
				{
					for (String anAction : aParentNonConfigurableActions)
					{
						if ( !itsUnsupportedInheritedNonConfigurableActions.contains(anAction) )
						{
							itsSupportedNonConfigurableActions.add(anAction);
						}
					}
				}
			}
		}
		
		return Collections.unmodifiableList(itsSupportedNonConfigurableActions);
	}
	
	@Override
   public boolean isKeyboardShortcutAllowed(KeyEvent theKeyEvent)
   {
      //All keyboard shortcuts with the ALT modifier are allowed except for
      //ALT+space, ALT+F4, and for the disallowed system keys checked below
      boolean anIsValid = true;
      // Enter, Escape, Backspace and the lock and system keys are rejected with any modifiers.
      // Space and F4 are rejected only with Alt, so Alt+F4 is refused while plain F4 is allowed.
      if ( (theKeyEvent.getKeyCode() == KeyEvent.VK_ENTER) || (theKeyEvent.getKeyCode() == KeyEvent.VK_ESCAPE)
            || (theKeyEvent.getKeyCode() == KeyEvent.VK_SPACE && theKeyEvent.isAltDown() )
            || (theKeyEvent.getKeyCode() == KeyEvent.VK_F4 && theKeyEvent.isAltDown() ) 
            || (theKeyEvent.getKeyCode() == KeyEvent.VK_BACK_SPACE) || (theKeyEvent.getKeyCode() == KeyEvent.VK_CAPS_LOCK)
            || (theKeyEvent.getKeyCode() == KeyEvent.VK_PRINTSCREEN) || (theKeyEvent.getKeyCode() == KeyEvent.VK_SCROLL_LOCK)
            || (theKeyEvent.getKeyCode() == KeyEvent.VK_PAUSE) || (theKeyEvent.getKeyCode() == KeyEvent.VK_WINDOWS) )
      {
         anIsValid = false;
      }
      return anIsValid;
   }

	
	/**
	 * This constructor does not call init; a subclass such as the image review mode calls init
	 * from its own private constructor.
	 */
	protected KeyboardShortcutDefaultMode()
	{
	}
	
	private KeyboardShortcutDefaultMode(String theDisplayPrefix)
	{
		// The four trailing nulls leave the remaining init arguments unset for this mode.
		init(new Vector<KeyboardShortcutMode.UserContext>(sUserContextList), sDisplayPrefix,
		      new Vector<String>(sIntroducedActionsList), null, null, null, null);
	}
	
	public List<String> getDefaultWorkflowStatus()
	{
		// Every dimension's values are flattened into one list in map iteration order, and
		// duplicates across dimensions are kept. A null map yields an empty list, never null.
		Map<String, List<String>> aDimensionsInStringsMap = WorkflowStatusManager.getInstance().getStatusDimensionsMap();
		List<String> aStatusDimensionList = new ArrayList<String>();
		if (aDimensionsInStringsMap != null)
		{
			for (Map.Entry<String, List<String>> aEntrySet : aDimensionsInStringsMap.entrySet())
			{
				Iterator<String> aIterator = aEntrySet.getValue().iterator();
				while (aIterator.hasNext()) 
				{
					aStatusDimensionList.add(aIterator.next());
				}
			}
		}
		
		return aStatusDimensionList;
	}
	
	public List<String> getMacrosList()
	{
		// One entry per macro, holding its macro code.
		List<MacroDto> aMacros =  MacroManager.getInstance().getMacrosList();
		List<String> aStatusDimensionList = new ArrayList<String>();
		for (MacroDto aMacro : aMacros)
		{
			aStatusDimensionList.add(aMacro.getMacroCode());
         }
		
		return aStatusDimensionList;
	}
	
	/**
	 * Obtain the list of DICOM Devices configured from Study Route Service.
	 * If there are none, then a null value is returned
	 * 
	 * @return list of DICOM Devices
	 */
	public List<String> getRouteStudyDicomDevices()
	{
		// The result stays null when the client is offline, lacks the routing privilege, or the
		// target list is null or empty. Callers must check for null rather than emptiness.
		List<String> aDICOMDevicesList = null;
		try
		{
			if ( PreferenceManager.getInstance().isOnline() )
			{
				boolean itsUserHasAccessToRouting = PreferenceManager.getInstance().hasPrivilege( "dashboard.routingtab" );
				if ( itsUserHasAccessToRouting )
				{					
				   StudyRouteServiceClient itStudyRouteServiceClient = WebServiceClientCache.getInstance().getStudyRouteServiceClient(ViewerApplication.getServerRootURL());
				   HashMap<String, RouteDestination> aTargetList = itStudyRouteServiceClient.getTargetList();
					if (aTargetList != null && !aTargetList.isEmpty())
					{	
						aDICOMDevicesList = new ArrayList<String>();
					   //split the route destinations to devices
					   for (Map.Entry<String,RouteDestination> aTarget : aTargetList.entrySet())
					   {
					   	//from the map the cell value is used to store the Application Entity(aetitle) of the device
						  String cellValue = aTarget.getValue().getCellValue();

						  //from the map the cellToolTip is used to store the device name
						  String cellToolTip = aTarget.getValue().getCellToolTip();
						  
						  //append the device name to the application entity to display uniquely in Route Destination Column
						  String destination = (cellValue.equalsIgnoreCase(cellToolTip)) ? cellValue : cellValue + " (" + cellToolTip + ")";
						  aDICOMDevicesList.add("Route_Study_to_"+destination);
					   }
			      }
				}
			}
		}
		catch (Exception theException)
      {
			// The exception is logged and not rethrown. If it occurs part-way through the loop,
			// the list built so far is still returned.
			itsLogger.error("Exception while fetching the values from Study Route Service for Newly Added DICOM Devices",theException);
      }      
		
		return aDICOMDevicesList;
	}

}
