package com.torvodor.viewer.app.keyboardshortcuts;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.KeyboardShortcutPreferences;
import com.torvodor.viewer.command.CommandAdapter;
import com.torvodor.viewer.command.CommandFactory;
import com.torvodor.viewer.command.ViewerCommand;

import java.awt.event.KeyEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Represents a keyboard shortcut mode in the A-View application.  This abstract class provides structure for the 
 * unique characteristics of each such mode.  A given shortcut mode can be applied to no contexts, one context, or
 * multiple contexts.  The allowed contexts are image review and non-image review (see UserContext).  Each
 * keyboard shortcut mode supports a subset of the possible actions in a session (anything from no actions to the
 * entire list of A-View actions).  Each one knows which actions are included in its supported set.  Each mode also
 * takes responsibility for defining its set of actions that the user is allowed to configure.
 * <br><br>
 * These modes are structured in a tree such that each node's children represent sub-modes that derive their
 * supported, configurable, and non-configurable actions (summarized as just 'actions' in the documentation) from
 * the parent node.  Each of these modes declares those sets of actions for which they don't follow their parents'
 * inheritance rules.  Those particular actions are guaranteed to never land in the given mode's supported actions
 * (whether it's supported within the mode or in any of the given mode's descendants).
 */
public abstract class KeyboardShortcutMode
{
    // NESTED TYPES
    
    /**
     * UserContext enumerates the possible contexts in which a given keyboard shortcut mode could be relevant.
     */
    public static enum UserContext
    {
        IMAGE_REVIEW,           // the keyboard shortcut mode applies to the image review contexts (single image, series, or study)
        NON_IMAGE_REVIEW,       // the keyboard shortcut mode applies to anything but an image review context (i.e., mouse hovered over worklist)
    }

    
    // CLASS MEMBERS
    private static Map<UserContext, Vector<KeyboardShortcutMode>> sUserContextLists = new HashMap<UserContext, Vector<KeyboardShortcutMode>>();
    
    /**
     * Every UserContext value needs a list here before any mode's init runs. init does
     * get(context).add(this), which throws NullPointerException for a context with no entry.
     */
    static
    {
        // Instantiate UserContext lists
        sUserContextLists.put(UserContext.IMAGE_REVIEW, new Vector<KeyboardShortcutMode>());
        sUserContextLists.put(UserContext.NON_IMAGE_REVIEW, new Vector<KeyboardShortcutMode>());
    }
    
    
    // MEMBERS
    protected String itsDisplayPrefix;
    /**
     * These lists start empty rather than null so init can skip null arguments and the getters
     * still return usable lists.
     */
    protected List<String> itsIntroducedConfigurableActions = new Vector<String>();
    protected List<String> itsIntroducedNonConfigurableActions = new Vector<String>();
    protected List<String> itsUnsupportedInheritedConfigurableActions = new Vector<String>();
    protected List<String> itsUnsupportedInheritedNonConfigurableActions = new Vector<String>();
    protected List<String> itsSupportedConfigurableActions = null;
    protected List<String> itsSupportedNonConfigurableActions = null;
    protected List<String> itsMouseModesList = new Vector<String>();


    /**
     * Initializes this instance.
     * @param theUserContextList The given UserContext values, if any, to which this mode applies.
     * @param theDisplayPrefix The part of this mode's name that is displayed in the user interface (ex./ 'Non-Image
     * Review').
     * @param theIntroducedConfigurableActions The actions that are introduced by this mode (that are configurable in 
     * the current mode).  Performing this action when in this mode or any of its descendants will result in this mode's 
     * assigned action for the keystroke being performed.  If, for example, this mode's descendant share the same 
     * ancestry with a grandparent mode that contains the same key/action assignment, then that ancestral assignment 
     * will never be performed in this mode or any of these descendants, if the event occurs while that is the current
     * keyboard shortcut mode.
     * @param theIntroducedNonConfigurableActions The actions that are introduced by this mode (that aren't configurable
     * in the current mode).  Performing this action when in this mode or any of its descendants will result in this
     * mode's assigned action for the keystroke being performed.  If, for example, this mode's descendant share the
     * same ancestry with a grandparent mode that contains the same key/action assignment, then that ancestral
     * assignment will never be performed in this mode or any of these descendants, if the event occurs while that is
     * the current keyboard shortcut mode.
     * @param theUnsupportedInheritedConfigurableActions The given actions that are supported by some ancestral mode, 
     * but aren't allowed in this mode or any of its descendants.
     * @param theUnsupportedInheritedNonConfigurableActions The given actions that are supported by some ancestral mode,
     * but aren't allowed in this mode or any of its descendants.
     * @param theMouseModesList The list of mouse modes that are applicable to this mode (whether they be unique to this
     * mode's ancestry or inherited from a base mode).
     */
    protected void init(List<UserContext> theUserContextList, String theDisplayPrefix,
            List<String> theIntroducedConfigurableActions, List<String> theIntroducedNonConfigurableActions,
            List<String> theUnsupportedInheritedConfigurableActions,
            List<String> theUnsupportedInheritedNonConfigurableActions, List<String> theMouseModesList)
    {
        // make sure that instances of this object are available in the appropriate UserContext lists
        for (UserContext aUserContext : theUserContextList)
        {
            // The instance is added once per init call, with no duplicate check; calling init
            // twice on one instance lists it twice.
            sUserContextLists.get(aUserContext).add(this);
        }
        
        this.itsDisplayPrefix = theDisplayPrefix;
        if (theIntroducedConfigurableActions != null)
        {
            this.itsIntroducedConfigurableActions.addAll(theIntroducedConfigurableActions);
        }
        if (theIntroducedNonConfigurableActions != null)
        {
            this.itsIntroducedNonConfigurableActions.addAll(theIntroducedNonConfigurableActions);
        }
        if (theUnsupportedInheritedConfigurableActions != null)
        {
            this.itsUnsupportedInheritedConfigurableActions.addAll(theUnsupportedInheritedConfigurableActions);
        }
        if (theUnsupportedInheritedNonConfigurableActions != null)
        {
            this.itsUnsupportedInheritedNonConfigurableActions.addAll(theUnsupportedInheritedNonConfigurableActions);
        }
        if (theMouseModesList != null)
        {
            this.itsMouseModesList.addAll(theMouseModesList);
        }
    }

    /**
     * Gets the list of KeyboardShortcutModes for the given user context.  Note that there's no ordering guaranteed in
     * this list.  
     * @param theUserContext The user context for which modes should be retrieved.
     * @return Returns the readonly list of KeyboardShortcutModes for this user context.
     */
    public static List<KeyboardShortcutMode> getModesForUserContext(UserContext theUserContext)
    {
        // The wrapper is a live read-only view, so modes registered after this call still appear
        // in the returned list.
        return Collections.unmodifiableList(KeyboardShortcutMode.sUserContextLists.get(theUserContext));
    }

    /**
     * Executes the applicable command associated with the given keystroke for the current mode or one of its ancestors.
     * Of the commands mapped to the keystroke that this mode supports, the one introduced closest to this mode in its
     * ancestry is executed.  If no supported command is mapped to the keystroke, then we return false.
     * @param theKeyEvent The KeyEvent to execute the command for.
     * @return If a command was executed for the event, the value returned is true.  Otherwise, the value returned is
     * false.
     */
    public boolean processKeyboardEvent(KeyEvent theKeyEvent)
    {
        // if any of this ancestral hierarchy retrieves a valid Command object for the event, then we supply it as the current keystroke
        // mapping and we will attempt to process the Command for the event
        boolean aInvokedCommand = false;


        String aKeyString = KeyboardShortcutManager.getInstance().getKeyString(theKeyEvent);
        KeyboardShortcutPreferences aKeyShortcutPrefs = PreferenceManager.getInstance().getUserKeyboardShortcutPreferences();
        // With no user preferences, the default bindings are used so shortcuts still resolve.
        if (aKeyShortcutPrefs == null)
        {
            // if there are no keyboard shortcut preferences, then we just use the defaults
            aKeyShortcutPrefs = KeyboardShortcutPreferences.getDefaultKeyboardShortcutPreferences();
        }
        
        // if there is even a command associated with the keystring in the user's keyboard shortcut preferences, then we check within this mode and
        // its ancestral modes to see if any are concerned with the trigger of the given type for the command
        
        List<String> aCommandCodesForKeyString = aKeyShortcutPrefs.getCommandCodesForKeyString(aKeyString);

        // get the list of all the actions supported by this mode and its ancestors
        List<String> aAllActionsSupportedInMode = this.getSupportedActions();

        // loop through all the commands associated with the keystroke and find the one supported 
        // by this mode (or one of its ancestors) and most specifically introduced by the mode 
        // (or one of its descendants)
        String aCommandCodeToExecute = null;
        // Starts at Integer.MAX_VALUE so the first supported command always becomes the candidate.
        // The strict < below means that when two supported commands tie on distance, the one
        // earlier in the preference list is kept.
        int aDistanceFromCurrentMode = Integer.MAX_VALUE;
        for (String aCommandCode : aCommandCodesForKeyString)
        {
            // if one of the commands associated with the keystring is supported by this mode
            // then we check to see how far down the inheritance chain we need to go
            // to find the mode that introduces it
            // the command that is introduced closest to the current mode will be the one executed
            if (aAllActionsSupportedInMode.contains(aCommandCode))
            {
                // Placeholder only; both branches below assign a distance of at least 0.
                int aCurrDistance = -1;

                // check to see if it is introduced by this or an ancestor
                // if so, we'll have to track down the parent
                if (this.getIntroducedConfigurableActions().contains(aCommandCode) ||
                    this.getIntroducedNonConfigurableActions().contains(aCommandCode))
                {
                    // this mode introduces the command
                    // therefore, this is infinitely closer than any
                    // ancestor that might also introduce this command
                    aCurrDistance = 0;
                }
                else
                {
                    // one of the people in the current mode's ancestry
                    // introduces this command for which the current mode
                    // is contending
                    aCurrDistance = 1;
                    
                    // Walks up the parent chain until a mode introduces the command or the chain
                    // ends. If no ancestor introduces it, the distance ends at one more than the
                    // number of ancestors, so such a command ranks behind any command that has an
                    // introducing ancestor.
                    KeyboardShortcutMode aParentInstance = this.getInstanceOfParent();
                    while (aParentInstance != null)
                    {
                        // if the parent doesn't introduce this command, check to see if its parent does
                        if ((aParentInstance.getIntroducedConfigurableActions().contains(aCommandCode) == false) &&
                            (aParentInstance.getIntroducedNonConfigurableActions().contains(aCommandCode) == false))
                        {
                            // distance counts how many nodes away the contender for the given command code is
                            // from this node
                            aParentInstance = aParentInstance.getInstanceOfParent();
                            // Example: a command introduced by the grandparent gets distance 2 (1
                            // for the parent, plus 1 for stepping past it).
                            aCurrDistance++;
                        }
                        else
                        {
                            // Ends the loop while keeping the distance of the mode that introduces
                            // the command.
                            aParentInstance = null;
                        }
                    }
                }

                // if the command introduced by this mode or one of its ancestors was less-distant than the previous ancestral mode, then we have
                // a new candidate command for execution
                if (aCurrDistance < aDistanceFromCurrentMode)
                {
                    aCommandCodeToExecute = aCommandCode;
                    aDistanceFromCurrentMode = aCurrDistance;
                }
            }
        }

        // if there is a command ancestrally and/or contextually associated with the current keyboard shortcut mode
        if (aCommandCodeToExecute != null)
        {
            // False here means a command matched but its adapter reported unavailable, so the
            // caller sees the key as unhandled, just as when nothing matched.
            aInvokedCommand = this.executeCommand(aCommandCodeToExecute, theKeyEvent);
        }
        
        return aInvokedCommand;
    }
    
    /**
     * Returns the set of this mode's supported actions, which includes a list of the configurable and nonconfigurable
     * actions that are supported by this keyboard shortcut mode and its ancestral chain.  No ordering is guaranteed
     * for the returned list, so it's a preferable to call getSupportedConfigurableActions() and
     * getSupportedNonConfigurableActions() if the order needs to be determinable.
     * @return The combined list of supported actions for this mode and all of its ancestors.
     */
    public List<String> getSupportedActions()
    {
        // Built fresh on every call, configurable actions first, with duplicates across the two
        // lists kept. isCommandSupported and processKeyboardEvent each rebuild it.
        Vector<String> aAllSupportedActions = new Vector<String>();
        aAllSupportedActions.addAll(this.getSupportedConfigurableActions());
        aAllSupportedActions.addAll(this.getSupportedNonConfigurableActions());

        return Collections.unmodifiableList(aAllSupportedActions);
    }
    
    // Based on the command code
    private boolean executeCommand(String theCommandCodeToExecute, KeyEvent theKeyEvent)
    {
        // Only the adapter's availability decides the result. True means the event was handed to
        // processKeyEvent, not that the command changed anything.
        boolean aInvokedCommand = true; // assume invoked
        
        ViewerCommand aCommand = ViewerCommand.getViewerCommand(theCommandCodeToExecute);
        CommandAdapter commandAdapter = CommandFactory.createCommandAdapter(aCommand.getCommandClass());
        if(!commandAdapter.isAvailable())
        {
            aInvokedCommand = false;
            
        }
        else
        {
            commandAdapter.processKeyEvent(theKeyEvent);
            
        }
        
        return aInvokedCommand;
    }
    
    
    /**
     * Gets the display prefix for the keyboard shortcut mode.
     * @return The display prefix for this keyboard shortcut mode (appears in the user interface).
     */
    public String getDisplayPrefix()
    {
        return this.itsDisplayPrefix;
    }

    /**
     * Gets the list of configurable actions introduced by this mode (not those of its parent).  The order of the list 
     * is not guaranteed, so this method isn't the best choice for those that care about the order of the actions in 
     * the list.  This list is readonly.
     * @return The list of configurable actions introduced by this mode.
     */
    public List<String> getIntroducedConfigurableActions()
    {
        // A read-only view over the instance's own list; callers see later additions but cannot
        // add.
        return Collections.unmodifiableList(this.itsIntroducedConfigurableActions);
    }

    /**
     * Gets the list of nonconfigurable actions introduced by this mode (not those of its parent).  The order of the
     * list is not guaranteed, so this method isn't the best choice for those that care about the order of the actions
     * in the list. This list is readonly.
     * @return The list of nonconfigurable actions introduced by this mode.
     */
    public List<String> getIntroducedNonConfigurableActions()
    {
        return Collections.unmodifiableList(this.itsIntroducedNonConfigurableActions);
    }

    /**
     * Gets the list of configurable actions that this mode and its ancestors support.  This list is readonly.
     * @return The list of configurable actions that this mode and its ancestors support.
     */
    public List<String> getSupportedConfigurableActions()
    {
        // getSupportedActions passes this result straight to addAll, so a mode used for key
        // processing or isCommandSupported has to supply a non-null list here.
        return null;
    }

    /**
     * Gets the list of nonconfigurable actions that this mode and its ancestors support.  This list is readonly.
     * @return The list of nonconfigurable actions that this mode and its ancestors support.
     */
    public List<String> getSupportedNonConfigurableActions()
    {
        return null;
    }

    /**
     * Asks whether the given mouse mode is applicable to this input mode.
     * @param theMouseModeName The name of the mouse command/mode to check for applicability.
     * @return If the mouse mode is applicable to the input mode, the value returned is true.  Otherwise,
     * the value returned is false.
     */
    public boolean isMouseModeApplicable(String theMouseModeName)
    {
        // An exact, case-sensitive match against the names given to init.
        return this.itsMouseModesList.contains(theMouseModeName);
    }

    /**
     * Asks whether the given command/action name is supported by this input mode.
     * @param theCommandCode The name of the command/action code (via ViewerCommand's public static strings).
     * @return If the command/action is supported directly by this input mode or one of its ancestors, the value 
     * returned is true.  Otherwise, the value returned is false.
     */
    public boolean isCommandSupported(String theCommandCode)
    {
        return this.getSupportedActions().contains(theCommandCode);
    }

    /**
     * Asks whether the given keystroke is allowed to be used for a keyboard shortcut.
     * @param theKeyEvent The keystroke to check for validity as a keyboard shortcut.
     * @return If the keystroke is allowed to be used for a keyboard shortcut, this method returns true.  Otherwise,
     * it returns false.
     */
    public boolean isKeyboardShortcutAllowed(KeyEvent theKeyEvent)
    {
        // no keystroke is allowed at this level; subclasses override this
        return false;
    }

    /**
     * Gets the instance of the KeyboardShortcutMode parent to this instance's class.
     * @return The singleton of the parent keyboard shortcut mode.
     */
    protected KeyboardShortcutMode getInstanceOfParent()
    {
        // look up the superclass's static getInstance() via reflection
        KeyboardShortcutMode aParentInstance = null;

        Method aMethod = null;
        try
        {
            // getMethod sees only public methods, but it includes static ones inherited from
            // further up. A superclass without its own getInstance() therefore resolves to its
            // nearest ancestor's, and that ancestor becomes the parent. When the superclass is
            // KeyboardShortcutMode, none is found and the chain ends.
            aMethod = this.getClass().getSuperclass().getMethod("getInstance", (Class[]) null);
        }
        catch (SecurityException e)
        {
            // A failed lookup is treated as reaching the root: the method returns null.
            aMethod = null;
        }
        catch (NoSuchMethodException e)
        {
            aMethod = null;
        }
        
        if (aMethod != null)
        {
            try
            {
                // A null target works because getInstance is static; the cast expects the
                // superclass's getInstance to return a KeyboardShortcutMode.
                aParentInstance = (KeyboardShortcutMode) aMethod.invoke((Object[]) null, (Object[]) null);
            }
            catch (IllegalArgumentException e)
            {
                aParentInstance = null;
            }
            catch (IllegalAccessException e)
            {
                aParentInstance = null;
            }
            catch (InvocationTargetException e)
            {
                // If the parent's getInstance throws, for example while constructing it, the
                // exception is swallowed and this mode behaves as the root of its chain.
                aParentInstance = null;
            }
        }
        
        return aParentInstance;
    }
}
