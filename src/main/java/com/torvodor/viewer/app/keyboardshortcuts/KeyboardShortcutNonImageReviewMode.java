/*
 * Declares the non-image review shortcut mode, registered only for the non-image review context.
 * It introduces browser-switching and new-window actions plus the entries from `getMacrosList`,
 * and inherits everything else unchanged. Its override of `isKeyboardShortcutAllowed` narrows the
 * parent's rule to Alt or Ctrl combinations or a bare function key.
 */
package com.torvodor.viewer.app.keyboardshortcuts;

import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * Represents the 'Non-Image Review' keyboard shortcut mode, which applies to the non-image review context.
 * This class provides access to the actions that are available in that mode, such as switching the main browser
 * and opening new browser windows, along with any macros.
 */
class KeyboardShortcutNonImageReviewMode extends KeyboardShortcutDefaultMode
{
    // CLASS
    //  CONSTANTS
    private static final String BOGUS_MOUSE_MODE_NAME = "NON_IMAGE_REVIEW";
    /**
     * Passed to `init` and returned by `getDisplayPrefix` for the user interface.
     */
    private static String sDisplayPrefix = "Non-Image Review";

    //  STATIC MEMBERS
    private static KeyboardShortcutNonImageReviewMode sInstance = null;
    /**
     * Makes `init` add the instance to the `NON_IMAGE_REVIEW` list returned by
     * `getModesForUserContext`.
     */
    private static List<UserContext> sUserContextList = new ArrayList<UserContext>(Arrays.asList(UserContext.NON_IMAGE_REVIEW));
    /**
     * Kept as a mutable `ArrayList` because the private constructor appends the macros to it
     * before copying it into `init`.
     */
    private static List<String> sIntroducedConfigurableActionsList = new ArrayList<String>(Arrays.asList(
            // worklist switching
            "SWITCH_MAIN_BROWSER_TO_REAL_TIME_WORKLIST",
            "SWITCH_MAIN_BROWSER_TO_QUERY_SEARCH",
            "SWITCH_MAIN_BROWSER_TO_LOCAL_STUDY",
            "SWITCH_MAIN_BROWSER_TO_RECENTLY_VIEWED",
            "SWITCH_MAIN_BROWSER_TO_TEACHING_WORKLIST",
            "SWITCH_MAIN_BROWSER_TO_PATIENT_RECORD",
            // new windows
            "OPEN_NEW_REAL_TIME_WORKLIST_BROWSER",
            "OPEN_NEW_TEACHING_WORKLIST_BROWSER",
            "OPEN_NEW_QUERY_SEARCH_BROWSER",
            "OPEN_NEW_LOCAL_STUDY_BROWSER",
            "OPEN_NEW_RECENTLY_VIEWED_BROWSER",
            "OPEN_MANAGEMENT_PAGES"
            ));
    /**
     * The only mouse mode name, so `isMouseModeApplicable` is true just for the string held in the
     * constant above.
     */
    private static List<String> sMouseModesList = new ArrayList<String>(Arrays.asList(BOGUS_MOUSE_MODE_NAME));

    
    /**
     * Lazily creates the one instance, so the macros are appended and `init` registers the mode
     * only on the first call.
     */
    public static KeyboardShortcutNonImageReviewMode getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new KeyboardShortcutNonImageReviewMode(sDisplayPrefix);
        }
        
        return sInstance;
    }

    /**
     * The parent's check runs first, and a rejection there is final. Alt with any key passes, and
     * it is tested before Ctrl. So Alt+Ctrl+C passes, while Ctrl+C, Ctrl+V, Ctrl+X, Ctrl+Left,
     * Ctrl+Right, Ctrl+Home and Ctrl+End fail and any other Ctrl key passes. With neither
     * modifier, only F1 to F24 pass. Shift+F5 passes, but a bare A fails.
     */
    @Override
    public boolean isKeyboardShortcutAllowed(KeyEvent theKeyEvent)
    {
        if (super.isKeyboardShortcutAllowed(theKeyEvent) == false)
        {
            return false;
        }

        boolean anIsValid = false;
        // The virtual key code, compared below against the `KeyEvent` `VK_` constants.
        int theKeyCode = theKeyEvent.getKeyCode();
        
        // require alt or ctrl + KEY, except for the F1-F24 keys
        if (theKeyEvent.isAltDown())
        {
            anIsValid = true;
        }
        else if (theKeyEvent.isControlDown())
        {
            // reject ctrl+c, ctrl+v, ctrl+x, ctrl+left/right, ctrl+home/end
            if ((theKeyCode != KeyEvent.VK_C) && (theKeyCode != KeyEvent.VK_V) && (theKeyCode != KeyEvent.VK_X) &&
                (theKeyCode != KeyEvent.VK_LEFT) && (theKeyCode != KeyEvent.VK_RIGHT) &&
                (theKeyCode != KeyEvent.VK_HOME) && (theKeyCode != KeyEvent.VK_END))
            {
                anIsValid = true;
            }
        }
        else if (theKeyCode == KeyEvent.VK_F1 || theKeyCode == KeyEvent.VK_F2 || theKeyCode == KeyEvent.VK_F3 ||
        		 theKeyCode == KeyEvent.VK_F4 || theKeyCode == KeyEvent.VK_F5 || theKeyCode == KeyEvent.VK_F6 ||
        		 theKeyCode == KeyEvent.VK_F7 || theKeyCode == KeyEvent.VK_F8 || theKeyCode == KeyEvent.VK_F9 ||
        		 theKeyCode == KeyEvent.VK_F10 || theKeyCode == KeyEvent.VK_F11 || theKeyCode == KeyEvent.VK_F12 ||
        		 theKeyCode == KeyEvent.VK_F13 || theKeyCode == KeyEvent.VK_F14 || theKeyCode == KeyEvent.VK_F15 ||
        		 theKeyCode == KeyEvent.VK_F16 || theKeyCode == KeyEvent.VK_F17 || theKeyCode == KeyEvent.VK_F18 ||
        		 theKeyCode == KeyEvent.VK_F19 || theKeyCode == KeyEvent.VK_F20 || theKeyCode == KeyEvent.VK_F21 || 
        		 theKeyCode == KeyEvent.VK_F22 || theKeyCode == KeyEvent.VK_F23 || theKeyCode == KeyEvent.VK_F24)
        {
            anIsValid = true;
        }
        
        return anIsValid;
    }


    /**
     * Skips `init`, leaving this object with no actions or mouse modes and no user context
     * registration.
     */
    protected KeyboardShortcutNonImageReviewMode()
    {
    }
    
    
    // MEMBERS
    private KeyboardShortcutNonImageReviewMode(String theDisplayPrefix)
    {
        // add the given macros to the list of configurable actions introduced by this mode
        KeyboardShortcutNonImageReviewMode.sIntroducedConfigurableActionsList.addAll(this.getMacrosList());
        
        // The copied action list includes the macros appended just above. Passing `null` for both
        // unsupported inherited lists leaves them empty, so this mode excludes nothing that its
        // ancestors support.
        this.init(new Vector<UserContext>(KeyboardShortcutNonImageReviewMode.sUserContextList),
                  KeyboardShortcutNonImageReviewMode.sDisplayPrefix,
                  new Vector<String>(KeyboardShortcutNonImageReviewMode.sIntroducedConfigurableActionsList),
                  null,
                  null,
                  null,
                  new Vector<String>(KeyboardShortcutNonImageReviewMode.sMouseModesList));
    }
}
