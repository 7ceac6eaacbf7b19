package com.torvodor.viewer.command.image;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.CursorManager;
import com.torvodor.viewer.command.abstractseries.MouseModeCycle;
import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.MouseModeSet;
import com.torvodor.viewer.util.MouseClickTimer;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import org.apache.log4j.Logger;

public class ThreeInOneTool extends WindowLevel 
{

    private static final Logger itsLogger = Logger.getLogger(ThreeInOneTool.class);

   /**
    * The default cursor for this tool.
    */
   private static final Cursor itsCursor;

   static
   {
        itsCursor = CursorManager.getCustomCursor("cursors/ThreeInOneToolCursor.png", 15, 15);
   }

   /**
    * The current Zoom cursor for this tool.
    */
   private static final Cursor itsZoomCursor;

   static
   {
        itsZoomCursor = CursorManager.getCustomCursor("cursors/ZoomCursor.png", 15, 15);
   }

   /**
    * The current pan cursor for this tool.
    */
   private static final Cursor itsPanCursor;

   static
   {
       itsPanCursor = CursorManager.getCustomCursor("cursors/PanCursor.png", 15, 15);
   }
 
   /**
    * The current cursor.
    */
   private static Cursor itsCurrentCursor = itsCursor;

   private int itsMouseClickType;

   private final MouseClickTimer itsMouseClickTimer;

   private final MouseClickTimer.Listener itsTimerCallback;

   private static final int RIGHT_MOUSE_BUTTON = MouseEvent.BUTTON3;
   private static final int MOUSE_WHEEL_BUTTON = MouseEvent.BUTTON2;
   
   public enum ThreeInOneMode 
   { 
       WINDOW_LEVEL_MODE, 
       PAN_MODE , 
       ZOOM_MODE, 
       NONE 
   };
   
   private ThreeInOneMode itsMode = ThreeInOneMode.NONE;

    private Pan itsPan;

   /**
    * Creates a three-in-one manager.
    */
   public ThreeInOneTool ()
   {
       super();
       //Initialize the timer callback, initialize mouse click timer
       itsTimerCallback = new MouseClickTimer.Listener (){

           public void mouseClicked(final MouseEvent theEvent,
                   final int theType, final Object theSource) 
           {
                itsMouseClickType = theType;
                // Type 1 starts a new Zoom with the original press event, so the zoom starts from
                // where the button went down.
                if(theType == 1)
                {
                     itsMode = ThreeInOneMode.ZOOM_MODE;
                     itsZoom = new Zoom();
                     itsZoom.mousePressed(theEvent, theSource);
                }
                else if (theType == 2)
                {
                     // The preference is read on every type-2 callback and defaults to false,
                     // which falls back to cycling the mouse mode.
                     boolean useToolBoxMenuEnabled = PreferenceManager.getInstance().getPreferenceAsBoolean("assignMouseButtonActions", false);
                     if (useToolBoxMenuEnabled)
                     {
                         switchToActionMouseMode(theSource);
                     }
                     else
                     {
                         MouseModeCycle mouseCycleMode = new MouseModeCycle();
                         mouseCycleMode.execute(theSource);
                     }
                }    
           }
           
       };
       itsMouseClickTimer = new MouseClickTimer(itsTimerCallback); 
       
        
   }

    private Zoom itsZoom;

    /**
    * {@inheritDoc}
    */
   public Cursor getCursor()
   {
      // itsCurrentCursor is static, so all instances share the cursor choice.
      return itsCurrentCursor;
   }
   
   /**
    * {@inheritDoc}
    */
   public void mousePressed (final MouseEvent theEvent, final Object theSource) 
   {
       // Every press resets the type to 1, so a cursor hidden after a type-2 click reappears.
       itsMouseClickType = 1;
       if (theEvent.getButton() == RIGHT_MOUSE_BUTTON)
       {
           itsCurrentCursor = itsZoomCursor;
           // A right press while the timer is already running is not passed to it again. Until the
           // callback sets ZOOM_MODE, drags fall through to window/level.
           if(!itsMouseClickTimer.isTimerRunning())
           {
               itsMouseClickTimer.mousePressed(theEvent, theSource);    
           }
       }
       else if(theEvent.getButton() == MOUSE_WHEEL_BUTTON)
       {
               // The middle button always pans through a freshly created Pan.
               itsMode = ThreeInOneMode.PAN_MODE;
               itsCurrentCursor = itsPanCursor;
               initializePanMode(theEvent, theSource);
       }
       else
       {
           // Any other button goes to window/level in the superclass.
           itsMode = ThreeInOneMode.WINDOW_LEVEL_MODE;
           super.mousePressed(theEvent, theSource);
       }
       itsLogger.debug("ThreeInOne Mouse mode is in" + itsMode);
   }
   
   @Override
   public Cursor getCursor (Object theSource) 
   {
        // After a type-2 click no cursor is returned until the next press.
        if(itsMouseClickType == 2)
        {
            return null;
        }
       return itsCurrentCursor;
   }
   
   /**
    * Initializes the Pan mode
    * @param theEvent - event which is passed to the existing Pan tool
    * @param theSource - Window compnent in which the pan action is done
    */
   private void initializePanMode(final MouseEvent theEvent, final Object theSource)
   {
        itsPan = new Pan();
        itsPan.mousePressed(theEvent, theSource);
   }

   public void mouseReleased (final MouseEvent theEvent, final Object theSource)
   {
       if(itsMode == ThreeInOneMode.ZOOM_MODE && itsZoom!=null)
       {
           destroyZoomObject(theEvent,theSource);
       }
       else if(itsMode == ThreeInOneMode.PAN_MODE)
       {
           destroyPanObject(theEvent,theSource);
       }
       else
       {
           super.mouseReleased(theEvent, theSource);    
       }
       // Every release returns to NONE and the default cursor, whichever mode was active.
       itsMode = ThreeInOneMode.NONE;
       itsCurrentCursor = itsCursor;
       // The timer is told of every release, including after zoom.
       itsMouseClickTimer.mouseReleased(theEvent);
   }
   
   /**
    * Delete an Zoom object instance created
    * @param theEvent
    * @param theSource
    */
   private void destroyZoomObject(final MouseEvent theEvent, final Object theSource)
   {
       itsZoom.mouseReleased(theEvent,theSource);
       itsMouseClickTimer.mouseReleased(theEvent);
       // Zoom and Pan objects live for one press; a new one is made each time.
       itsZoom =null;
   }
   
   /**
    * Delete the pan object instance created
    * @param theEvent
    * @param theSource
    */
   private void destroyPanObject(final MouseEvent theEvent, final java.lang.Object theSource)
   {
       itsPan.mouseReleased(theEvent,theSource); 
       itsPan = null;
   }
   
   public void mouseDragged (final MouseEvent theEvent, final Object theSource) 
   {
       if(itsMode == ThreeInOneMode.ZOOM_MODE && itsZoom!=null)
       {
           zoomImage(theEvent,theSource);
       }
       else if(itsMode == ThreeInOneMode.PAN_MODE)
       {
           panImage(theEvent,theSource);
       }
       
       else 
       {
           super.mouseDragged(theEvent, theSource);
       }
   }
   
   /**
    * Zoom / Drag the image when the right mouse button is pressed
    * @param theEvent - Mouse Drag Event
    * @param theSource - The GUI component that generated the mouse drag event
    */
   private void zoomImage(final MouseEvent theEvent, final Object theSource)
   {
       itsZoom.mouseDragged(theEvent,theSource);
   }
   
   
    /**
    * Pan the image when the middle mouse button is pressed
    * @param theEvent - Mouse Drag Event
    * @param theSource - The GUI component that generated the mouse drag event
    */
   private void panImage(final MouseEvent theEvent, final Object theSource)
   {
       itsPan.mouseDragged(theEvent, theSource);
   }
   
   /**
    * Resets the internal mouse mode of the series window
    * @param source
    */
    private void switchToActionMouseMode(Object source)
    {
        // The result of findImageWindow is dereferenced without a null check.
        ImageWindow imageWindow = findImageWindow(source);
        AbstractSeriesWindow seriesWindow = imageWindow.getSeriesWindow();
        
        MouseModeSet mouseModeHandler = seriesWindow.getMouseModeHandler();
        mouseModeHandler.resetInternalMouseMode();
    }

}
