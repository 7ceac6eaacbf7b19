package com.torvodor.viewer.command;

import com.torvodor.preferences.model.MouseActionItem;
import com.torvodor.study.model.Study;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.synth.ui.widget.ToolButton;
import com.torvodor.viewer.synth.ui.widget.ToolToggleButton;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.JMenuItem;

/**
 * Base for all commands. Every hook is a no-op, and subclasses override only what they react to.
 * Only hasToggleState() has to be implemented.
 */
public abstract class CommandAdapter implements CommandInterface {
    
    /**
     * Counts KEY_PRESSED events since the last KEY_RELEASED. Holding a key with auto-repeat gives
     * 1, 2, 3, … and releasing resets it to 0.
     */
    private int itsNumKeyPressed = 0;
    
    private int itsModifiers;
    private String itsTitle;
    private MouseActionItem.MouseType commandType;
    
    /** 
     * Saves modifiers associated with a triggering event
     * to be used by the command.
     * @param modifiers The modifiers
     */
    public void setModifiers(int modifiers) {
        
        // One value per adapter instance. Every triggering event overwrites it, so execute() must
        // read it before the next event arrives.
        itsModifiers = modifiers;
    }
    
    /**
     * Returns the modifiers associated with the triggering event.
     * @return the modifiers
     */
    public int getModifiers() {
        return itsModifiers;
    }
    
    public void setCommandType(MouseActionItem.MouseType commandType) {
        this.commandType = commandType;
    }
    
    public MouseActionItem.MouseType getCommandType() {
        return commandType;
    }


    /**
     * Create an action listener that is associated with a source.
     * Useful for passing through the source of an ActionEvent
     * if multiple components are listening to the same action.
     * @param realSource the source
     * @return an action listener
     */
    public ActionListener createActionListenerWithSource(Object realSource) {
      // The listener is bound to this adapter. Several components can each get their own listener
      // while sharing one command.
      return new ActionListenerWithSource(realSource);
    }
    
    /**
     * ActionListener which executes the CommandAdapter with a stored source.
     */
    public class ActionListenerWithSource implements ActionListener {
      // Used to store the real source object.  Otherwise, the source
      // will be set to this object, which is not the original object
      // listening.  We pass through the stored object so we can match
      // the source with the original object before execution.
      private Object itsRealSource;
      // For convenience we store a reference to the outer class so we
      // don't have to continually specify it for each call.
      private CommandAdapter itsCommandAdapter;
      public ActionListenerWithSource(Object realSource) {
        // Binds to the enclosing adapter instance.
        this(CommandAdapter.this,realSource);
      }
      public ActionListenerWithSource(CommandAdapter commandAdapter,Object realSource) {
        itsRealSource = realSource;
        itsCommandAdapter = commandAdapter;
      }
      
      /**
       * Respond to the trigger of an ActionEvent for this source.
       * Basically the same as the default command adapter.  Except
       * the real source is passed through for later use in execute.
       * @param e
       */
      public void actionPerformed(ActionEvent e) {
        itsCommandAdapter.setModifiers(e.getModifiers());
        // The stored source is passed on instead of e.getSource().
        itsCommandAdapter.execute(itsRealSource);
      }
    }

    /**
     * Executes the specified action associated with the command adapter.
     * Calls an execute() method defined in a CommandAdaper superclass to
     * handle the triggered action.
     * 
     *  @param e an ActionEvent object corresponding to the triggered action
     */
    public void actionPerformed(ActionEvent e) {
        setModifiers(e.getModifiers());
        // The source here is whatever component fired the event.
        execute(e.getSource());
    }
    
    /**
     * Returns the name of a command associated with the command adapter.
     * 
     * @return the name of a command associated with the command adapter
     */
    public String getName() {
        // This uses CommandAdapter.class rather than getClass(), so every subclass that does not
        // override it reports "CommandAdapter".
        return CommandAdapter.class.getSimpleName();
    }

    /**
     * Returns the name of a command associated with the command adapter.  This
     * title can include spaces and other characters not present in a Java
     * variable.
     * 
     * @return the title of the command
     */
    public String getTitle() {
        // Falls back to the same simple name as getName(). Setting null restores the fallback.
        if (itsTitle == null) {
            return CommandAdapter.class.getSimpleName();
        } else {
            return itsTitle;
        }
    }

    /**
     * Sets the title of the command adapter.
     * @param theTitle
     */
    public void setTitle(String theTitle) {
        itsTitle = theTitle;
    }
    
    /**
     * Create a new menu items associated with given command adapter.
     * 
     * @param source the source object triggering the menu creation
     * @return a list of new menu items associated with a given command adapter
     */
    public JMenuItem [] getMenuItem(Object source) {
        // Null means the command contributes no menu items.
        return null;
    }
    
    /**
     * Invoke command adapter for given source.
     * 
     * @param source the source object
     */
    public void execute(Object source) {
        
    }

    /**
     * Executes action associated with command adapter.
     * 
     * @param source1 the source object
     * @param source2 the source object
     */
    public void execute(Object source1, Object source2) {
        
        // just call the other for the default
        execute(source1);
    }
    
    /**
     * Tells user how many times the key associated with the command adapter was pressed.
     * 
     * @return number of times the key associated with the command adapter was pressed
     */
    protected int getKeyRepeatCount() {
        // Returns 1 on the first press of a key and larger values while it auto-repeats.
        return itsNumKeyPressed;
    }

    /**
      * Handles an AWT keyboard event triggered upon command adapter keyboard interactions.
     * Keyboard action is automatically directed to the correct method,
     * depending on the action type.
     * <p>Note that subclasses should not overload this method.</p>
     * 
     * @param e an AWT key event
     */
    public void processKeyEvent(final KeyEvent e) {
        // While unavailable, the counter is not touched either. A release missed during that time
        // leaves the old count in place until the next release.
        if (!isAvailable()) {
            return; // is turned off, so don't listen to keyboard
        }
        if (e.getID() == KeyEvent.KEY_PRESSED) {
            // Incremented before dispatch, so keyPressed() sees 1 on the first press.
            itsNumKeyPressed++;
            keyPressed(e);
        } else if (e.getID() == KeyEvent.KEY_RELEASED) {
            // Reset before dispatch, so keyReleased() always sees 0.
            itsNumKeyPressed = 0;
            keyReleased(e);
        } else if (e.getID() == KeyEvent.KEY_TYPED) {
            keyTyped(e);
        } else { 
            // Only fires when assertions are enabled with -ea; otherwise other event IDs are
            // ignored.
            assert(false);  // this is an impossible case
        }
    }

    /**
      * Executes action associated with command adapter.
     * Only executes the action if the command adapter is available.
     * 
     * @param e a MouseEvent object
     */
    public void processActionEvent(MouseEvent e) {
        // The mouse path does not call setModifiers, so execute() sees the modifiers of the
        // previous key or action event.
        if (!isAvailable()) {
            return;
        }
        execute(e.getSource());
    }

    /** {@inheritDoc} */    
   public void keyPressed(KeyEvent e) { }

    /** {@inheritDoc} */    
   public void keyReleased(KeyEvent e) { }

    /** {@inheritDoc} */    
   public void keyTyped(KeyEvent e) { }

    /** 
     * Creates a default cursor.
     * 
     * @return a default cursor
     */
    public Cursor getCursor() {
        return Cursor.getDefaultCursor();
    }

   /** {@inheritDoc} */    
    public void mouseClicked(MouseEvent e, Object source) { }

    /** {@inheritDoc} */
    public void mousePressed(MouseEvent e, Object source) { }

    /** {@inheritDoc} */
    public void mouseReleased(MouseEvent e, Object source) { }

    /** {@inheritDoc} */    
   public void mouseEntered(MouseEvent e, Object source) { }

    /** {@inheritDoc} */    
   public void mouseExited(MouseEvent e, Object source) { }

    /** {@inheritDoc} */    
   public void mouseWheelMoved(MouseWheelEvent e, Object source) { }  

    /** {@inheritDoc} */    
   public void mouseDragged(MouseEvent e, Object source) { }

    /** {@inheritDoc} */    
   public void mouseMoved(MouseEvent e, Object source) { }

    /** {@inheritDoc} */
    public boolean skipCommand(MouseEvent e, Object source) {
        return false;
    }
    
   /**
     * Check if a command adapter is available.
     * 
     * @return true if the command adapter is available
     */    
    public boolean isAvailable() {
        return true;
    }

    /** {@inheritDoc} */
    public boolean isAvailable(Object source) {
        // This overload is not consulted by processKeyEvent or processActionEvent; only
        // isAvailable() gates them.
        return true;
    }

   /**
     * Create a new CommandWidget for all widgets connected to this Command.
     * A widget for a command could be a Button, a MenuItem, or whatever else
    * is connected to this command.
    * @param theRealSource
    * @return a new CommandWidget for all widgets connected to this command
    */
    public ToolButton getCommandWidget(Object theRealSource) {
        return null;
    }
    
   /**
     * Checks if a command adapter is enabled.
     * @param theStudyManager 
     * @param theStudy 
     * @param theImageSet 
    * @return true if command type is enabled
    */
    public boolean isEnabled(StudyManager theStudyManager, Study theStudy, ReadOnlyImageSet theImageSet) {
        return true;
    }

    /** {@inheritDoc} */
    public boolean isSupported(StudyManager theStudyManager, Study theStudy, ReadOnlyImageSet theImageSet, int theElementIndex) {
        // Subclasses narrow this. The series adapter's keyPressed relies on it to reject
        // unsupported images.
        return true; // assume true
    }
    
   /**
     * Checks if a command adapter has an associated toggle state.
     * 
     * @return true if a command adapter has an associated toggle state
     */
    public abstract boolean hasToggleState();

   /**
     * Checks if this is the currently toggled state.  It is up to the
      * Command to decide if its name changes based on the toggling.
     * @param theSource the source
     * @return true if this is the currently toggled state
     */
    public boolean isToggled(Object theSource) {
        return false;
    }

    /** {@inheritDoc} */
    public void terminateMouseMode() {        
    }

    /**
     * Create a toggle button widget associated with a source.
      * @param theRealSource
      * @param theName name of button
      * @param theToolTip tooltip of button
      * @param theVisible whether or not button should be visible
      * @return a toggle button widget associated with a source
     */
    public ToolToggleButton getCommandWidget(Object theRealSource, String theName, String theToolTip, boolean theVisible) {
        return null;
    }

}
