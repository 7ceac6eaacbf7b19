package com.torvodor.viewer.app.keyboardshortcuts;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.KeyboardShortcutPreferences;
import com.torvodor.viewer.command.ViewerCommand;
import com.zennerel.pacs.services.PreferenceDto;

import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.KeyStroke;

import org.apache.log4j.Logger;

/**
 * 
 * Manages keyboard shortcut assignments for the Keyboard Shortcut preference page.
 * 
 *  
 */
public class KeyboardShortcutManager {

	/**
	 * Maps a KeyEvent virtual key code to the key name used in stored shortcuts. Every entry must
	 * have its inverse in sKeyStringStrokeMap, or a name produced by getKeyString will not turn
	 * back into a key code in getKeyStroke.
	 */
	private static HashMap<Integer, String> sKeyStrokeStringMap = new HashMap<Integer, String>();
	/**
	 * Inverse of sKeyStrokeStringMap, read by getKeyStroke; the two maps must stay in step.
	 */
	private static HashMap<String, Integer> sKeyStringStrokeMap = new HashMap<String, Integer>();
	private Logger itsLogger = Logger.getLogger(KeyboardShortcutManager.class);
	private static KeyboardShortcutManager sInstance;

	/*
	 * Define the entries for our key string map
	 */ 
	static {
		sKeyStrokeStringMap.put(KeyEvent.VK_A, "A");
		sKeyStrokeStringMap.put(KeyEvent.VK_B, "B");
		sKeyStrokeStringMap.put(KeyEvent.VK_C, "C");
		sKeyStrokeStringMap.put(KeyEvent.VK_D, "D");
		sKeyStrokeStringMap.put(KeyEvent.VK_E, "E");
		sKeyStrokeStringMap.put(KeyEvent.VK_F, "F");
		sKeyStrokeStringMap.put(KeyEvent.VK_G, "G");
		sKeyStrokeStringMap.put(KeyEvent.VK_H, "H");
		sKeyStrokeStringMap.put(KeyEvent.VK_I, "I");
		sKeyStrokeStringMap.put(KeyEvent.VK_J, "J");
		sKeyStrokeStringMap.put(KeyEvent.VK_K, "K");
		sKeyStrokeStringMap.put(KeyEvent.VK_L, "L");
		sKeyStrokeStringMap.put(KeyEvent.VK_M, "M");
		sKeyStrokeStringMap.put(KeyEvent.VK_N, "N");
		sKeyStrokeStringMap.put(KeyEvent.VK_O, "O");
		sKeyStrokeStringMap.put(KeyEvent.VK_P, "P");
		sKeyStrokeStringMap.put(KeyEvent.VK_Q, "Q");
		sKeyStrokeStringMap.put(KeyEvent.VK_R, "R");
		sKeyStrokeStringMap.put(KeyEvent.VK_S, "S");
		sKeyStrokeStringMap.put(KeyEvent.VK_T, "T");
		sKeyStrokeStringMap.put(KeyEvent.VK_U, "U");
		sKeyStrokeStringMap.put(KeyEvent.VK_V, "V");
		sKeyStrokeStringMap.put(KeyEvent.VK_W, "W");
		sKeyStrokeStringMap.put(KeyEvent.VK_X, "X");
		sKeyStrokeStringMap.put(KeyEvent.VK_Y, "Y");
		sKeyStrokeStringMap.put(KeyEvent.VK_Z, "Z");
		sKeyStrokeStringMap.put(KeyEvent.VK_0, "0");
		sKeyStrokeStringMap.put(KeyEvent.VK_1, "1");
		sKeyStrokeStringMap.put(KeyEvent.VK_2, "2");
		sKeyStrokeStringMap.put(KeyEvent.VK_3, "3");
		sKeyStrokeStringMap.put(KeyEvent.VK_4, "4");
		sKeyStrokeStringMap.put(KeyEvent.VK_5, "5");
		sKeyStrokeStringMap.put(KeyEvent.VK_6, "6");
		sKeyStrokeStringMap.put(KeyEvent.VK_7, "7");
		sKeyStrokeStringMap.put(KeyEvent.VK_8, "8");
		sKeyStrokeStringMap.put(KeyEvent.VK_9, "9");
		sKeyStrokeStringMap.put(KeyEvent.VK_NUMPAD0, "NUM0");
		sKeyStrokeStringMap.put(KeyEvent.VK_NUMPAD1, "NUM1");
		sKeyStrokeStringMap.put(KeyEvent.VK_NUMPAD2, "NUM2");
		sKeyStrokeStringMap.put(KeyEvent.VK_NUMPAD3, "NUM3");
		sKeyStrokeStringMap.put(KeyEvent.VK_NUMPAD4, "NUM4");
		sKeyStrokeStringMap.put(KeyEvent.VK_NUMPAD5, "NUM5");
		sKeyStrokeStringMap.put(KeyEvent.VK_NUMPAD6, "NUM6");
		sKeyStrokeStringMap.put(KeyEvent.VK_NUMPAD7, "NUM7");
		sKeyStrokeStringMap.put(KeyEvent.VK_NUMPAD8, "NUM8");
		sKeyStrokeStringMap.put(KeyEvent.VK_NUMPAD9, "NUM9");
		sKeyStrokeStringMap.put(KeyEvent.VK_F1, "F1");
		sKeyStrokeStringMap.put(KeyEvent.VK_F2, "F2");
		sKeyStrokeStringMap.put(KeyEvent.VK_F3, "F3");
		sKeyStrokeStringMap.put(KeyEvent.VK_F4, "F4");
		sKeyStrokeStringMap.put(KeyEvent.VK_F5, "F5");
		sKeyStrokeStringMap.put(KeyEvent.VK_F6, "F6");
		sKeyStrokeStringMap.put(KeyEvent.VK_F7, "F7");
		sKeyStrokeStringMap.put(KeyEvent.VK_F8, "F8");
		sKeyStrokeStringMap.put(KeyEvent.VK_F9, "F9");
		sKeyStrokeStringMap.put(KeyEvent.VK_F10, "F10");
		sKeyStrokeStringMap.put(KeyEvent.VK_F11, "F11");
		sKeyStrokeStringMap.put(KeyEvent.VK_F12, "F12");
		sKeyStrokeStringMap.put(KeyEvent.VK_F13, "F13");
		sKeyStrokeStringMap.put(KeyEvent.VK_F14, "F14");
		sKeyStrokeStringMap.put(KeyEvent.VK_F15, "F15");
		sKeyStrokeStringMap.put(KeyEvent.VK_F16, "F16");
		sKeyStrokeStringMap.put(KeyEvent.VK_F17, "F17");
		sKeyStrokeStringMap.put(KeyEvent.VK_F18, "F18");
		sKeyStrokeStringMap.put(KeyEvent.VK_F19, "F19");
		sKeyStrokeStringMap.put(KeyEvent.VK_F20, "F20");
		sKeyStrokeStringMap.put(KeyEvent.VK_F21, "F21");
		sKeyStrokeStringMap.put(KeyEvent.VK_F22, "F22");
		sKeyStrokeStringMap.put(KeyEvent.VK_F23, "F23");
		sKeyStrokeStringMap.put(KeyEvent.VK_F24, "F24");
		sKeyStrokeStringMap.put(KeyEvent.VK_SPACE, "SPACE");
		sKeyStrokeStringMap.put(KeyEvent.VK_DOWN, "DOWNARROW");
		sKeyStrokeStringMap.put(KeyEvent.VK_LEFT, "LEFTARROW");
		sKeyStrokeStringMap.put(KeyEvent.VK_RIGHT, "RIGHTARROW");
		sKeyStrokeStringMap.put(KeyEvent.VK_UP, "UPARROW");
		sKeyStrokeStringMap.put(KeyEvent.VK_PAGE_UP, "PAGEUP");
		sKeyStrokeStringMap.put(KeyEvent.VK_PAGE_DOWN, "PAGEDOWN");
		sKeyStrokeStringMap.put(KeyEvent.VK_DELETE, "DELETE");
		sKeyStrokeStringMap.put(KeyEvent.VK_ESCAPE, "ESCAPE");
		sKeyStrokeStringMap.put(KeyEvent.VK_HOME, "HOME");
		sKeyStrokeStringMap.put(KeyEvent.VK_END, "END");
		sKeyStrokeStringMap.put(KeyEvent.VK_ENTER, "ENTER");
		sKeyStrokeStringMap.put(KeyEvent.VK_INSERT, "INSERT");
		sKeyStrokeStringMap.put(KeyEvent.VK_SLASH, "/");
		sKeyStrokeStringMap.put(KeyEvent.VK_BACK_SLASH, "\\");
		sKeyStrokeStringMap.put(KeyEvent.VK_PERIOD, ".");
		sKeyStrokeStringMap.put(KeyEvent.VK_COMMA, ",");
		sKeyStrokeStringMap.put(KeyEvent.VK_MINUS, "-");
		sKeyStrokeStringMap.put(KeyEvent.VK_PLUS, "+");
		sKeyStrokeStringMap.put(KeyEvent.VK_EQUALS, "=");
		sKeyStrokeStringMap.put(KeyEvent.VK_SEMICOLON, ";");
		sKeyStrokeStringMap.put(KeyEvent.VK_CLOSE_BRACKET, "]");
		sKeyStrokeStringMap.put(KeyEvent.VK_OPEN_BRACKET, "[");
		sKeyStrokeStringMap.put(KeyEvent.VK_QUOTE, "'");
		sKeyStrokeStringMap.put(KeyEvent.VK_ADD, "NUM+");
		sKeyStrokeStringMap.put(KeyEvent.VK_SUBTRACT, "NUM-");
		sKeyStrokeStringMap.put(KeyEvent.VK_DIVIDE, "NUM/");
		sKeyStrokeStringMap.put(KeyEvent.VK_MULTIPLY, "NUM*");
		sKeyStrokeStringMap.put(KeyEvent.VK_DECIMAL, "NUM.");
		sKeyStrokeStringMap.put(KeyEvent.VK_BACK_QUOTE, "`");
		
		sKeyStringStrokeMap.put("A", KeyEvent.VK_A);
		sKeyStringStrokeMap.put("B", KeyEvent.VK_B);
		sKeyStringStrokeMap.put("C", KeyEvent.VK_C);
		sKeyStringStrokeMap.put("D", KeyEvent.VK_D);
		sKeyStringStrokeMap.put("E", KeyEvent.VK_E);
		sKeyStringStrokeMap.put("F", KeyEvent.VK_F);
		sKeyStringStrokeMap.put("G", KeyEvent.VK_G);
		sKeyStringStrokeMap.put("H", KeyEvent.VK_H);
		sKeyStringStrokeMap.put("I", KeyEvent.VK_I);
		sKeyStringStrokeMap.put("J", KeyEvent.VK_J);
		sKeyStringStrokeMap.put("K", KeyEvent.VK_K);
		sKeyStringStrokeMap.put("L", KeyEvent.VK_L);
		sKeyStringStrokeMap.put("M", KeyEvent.VK_M);
		sKeyStringStrokeMap.put("N", KeyEvent.VK_N);
		sKeyStringStrokeMap.put("O", KeyEvent.VK_O);
		sKeyStringStrokeMap.put("P", KeyEvent.VK_P);
		sKeyStringStrokeMap.put("Q", KeyEvent.VK_Q);
		sKeyStringStrokeMap.put("R", KeyEvent.VK_R);
		sKeyStringStrokeMap.put("S", KeyEvent.VK_S);
		sKeyStringStrokeMap.put("T", KeyEvent.VK_T);
		sKeyStringStrokeMap.put("U", KeyEvent.VK_U);
		sKeyStringStrokeMap.put("V", KeyEvent.VK_V);
		sKeyStringStrokeMap.put("W", KeyEvent.VK_W);
		sKeyStringStrokeMap.put("X", KeyEvent.VK_X);
		sKeyStringStrokeMap.put("Y", KeyEvent.VK_Y);
		sKeyStringStrokeMap.put("Z", KeyEvent.VK_Z);
		sKeyStringStrokeMap.put("0", KeyEvent.VK_0);
		sKeyStringStrokeMap.put("1", KeyEvent.VK_1);
		sKeyStringStrokeMap.put("2", KeyEvent.VK_2);
		sKeyStringStrokeMap.put("3", KeyEvent.VK_3);
		sKeyStringStrokeMap.put("4", KeyEvent.VK_4);
		sKeyStringStrokeMap.put("5", KeyEvent.VK_5);
		sKeyStringStrokeMap.put("6", KeyEvent.VK_6);
		sKeyStringStrokeMap.put("7", KeyEvent.VK_7);
		sKeyStringStrokeMap.put("8", KeyEvent.VK_8);
		sKeyStringStrokeMap.put("9", KeyEvent.VK_9);
		sKeyStringStrokeMap.put("NUM0", KeyEvent.VK_NUMPAD0);
		sKeyStringStrokeMap.put("NUM1", KeyEvent.VK_NUMPAD1);
		sKeyStringStrokeMap.put("NUM2", KeyEvent.VK_NUMPAD2);
		sKeyStringStrokeMap.put("NUM3", KeyEvent.VK_NUMPAD3);
		sKeyStringStrokeMap.put("NUM4", KeyEvent.VK_NUMPAD4);
		sKeyStringStrokeMap.put("NUM5", KeyEvent.VK_NUMPAD5);
		sKeyStringStrokeMap.put("NUM6", KeyEvent.VK_NUMPAD6);
		sKeyStringStrokeMap.put("NUM7", KeyEvent.VK_NUMPAD7);
		sKeyStringStrokeMap.put("NUM8", KeyEvent.VK_NUMPAD8);
		sKeyStringStrokeMap.put("NUM9", KeyEvent.VK_NUMPAD9);
		sKeyStringStrokeMap.put("F1", KeyEvent.VK_F1);
		sKeyStringStrokeMap.put("F2", KeyEvent.VK_F2);
		sKeyStringStrokeMap.put("F3", KeyEvent.VK_F3);
		sKeyStringStrokeMap.put("F4", KeyEvent.VK_F4);
		sKeyStringStrokeMap.put("F5", KeyEvent.VK_F5);
		sKeyStringStrokeMap.put("F6", KeyEvent.VK_F6);
		sKeyStringStrokeMap.put("F7", KeyEvent.VK_F7);
		sKeyStringStrokeMap.put("F8", KeyEvent.VK_F8);
		sKeyStringStrokeMap.put("F9", KeyEvent.VK_F9);
		sKeyStringStrokeMap.put("F10", KeyEvent.VK_F10);
		sKeyStringStrokeMap.put("F11", KeyEvent.VK_F11);
		sKeyStringStrokeMap.put("F12", KeyEvent.VK_F12);
		sKeyStringStrokeMap.put("F13", KeyEvent.VK_F13);
		sKeyStringStrokeMap.put("F14", KeyEvent.VK_F14);
		sKeyStringStrokeMap.put("F15", KeyEvent.VK_F15);
		sKeyStringStrokeMap.put("F16", KeyEvent.VK_F16);
		sKeyStringStrokeMap.put("F17", KeyEvent.VK_F17);
		sKeyStringStrokeMap.put("F18", KeyEvent.VK_F18);
		sKeyStringStrokeMap.put("F19", KeyEvent.VK_F19);
		sKeyStringStrokeMap.put("F20", KeyEvent.VK_F20);
		sKeyStringStrokeMap.put("F21", KeyEvent.VK_F21);
		sKeyStringStrokeMap.put("F22", KeyEvent.VK_F22);
		sKeyStringStrokeMap.put("F23", KeyEvent.VK_F23);
		sKeyStringStrokeMap.put("F24", KeyEvent.VK_F24);
		sKeyStringStrokeMap.put("SPACE", KeyEvent.VK_SPACE);
		sKeyStringStrokeMap.put("DOWNARROW", KeyEvent.VK_DOWN);
		sKeyStringStrokeMap.put("LEFTARROW", KeyEvent.VK_LEFT);
		sKeyStringStrokeMap.put("RIGHTARROW", KeyEvent.VK_RIGHT);
		sKeyStringStrokeMap.put("UPARROW", KeyEvent.VK_UP);
		sKeyStringStrokeMap.put("PAGEUP", KeyEvent.VK_PAGE_UP);
		sKeyStringStrokeMap.put("PAGEDOWN", KeyEvent.VK_PAGE_DOWN);
		sKeyStringStrokeMap.put("DELETE", KeyEvent.VK_DELETE);
		sKeyStringStrokeMap.put("ESCAPE", KeyEvent.VK_ESCAPE);
		sKeyStringStrokeMap.put("HOME", KeyEvent.VK_HOME);
		sKeyStringStrokeMap.put("END", KeyEvent.VK_END);
		sKeyStringStrokeMap.put("ENTER", KeyEvent.VK_ENTER);
		sKeyStringStrokeMap.put("INSERT", KeyEvent.VK_INSERT);
		sKeyStringStrokeMap.put("/", KeyEvent.VK_SLASH);
		sKeyStringStrokeMap.put("\\", KeyEvent.VK_BACK_SLASH);
		sKeyStringStrokeMap.put(".", KeyEvent.VK_PERIOD);
		sKeyStringStrokeMap.put(",", KeyEvent.VK_COMMA);
		sKeyStringStrokeMap.put("-", KeyEvent.VK_MINUS);
		sKeyStringStrokeMap.put("+", KeyEvent.VK_PLUS);
		sKeyStringStrokeMap.put("=", KeyEvent.VK_EQUALS);
		sKeyStringStrokeMap.put(";", KeyEvent.VK_SEMICOLON);
		sKeyStringStrokeMap.put("]", KeyEvent.VK_CLOSE_BRACKET);
		sKeyStringStrokeMap.put("[", KeyEvent.VK_OPEN_BRACKET);
		sKeyStringStrokeMap.put("'", KeyEvent.VK_QUOTE);
		sKeyStringStrokeMap.put("NUM+", KeyEvent.VK_ADD);
		sKeyStringStrokeMap.put("NUM-", KeyEvent.VK_SUBTRACT);
		sKeyStringStrokeMap.put("NUM/", KeyEvent.VK_DIVIDE);
		sKeyStringStrokeMap.put("NUM*", KeyEvent.VK_MULTIPLY);
		sKeyStringStrokeMap.put("NUM.", KeyEvent.VK_DECIMAL);
		sKeyStringStrokeMap.put("`", KeyEvent.VK_BACK_QUOTE);
	}
	
	/**
	 * Return a reference to the singleton instance
	 * 
	 */
    public static KeyboardShortcutManager getInstance() {
    	// The instance is created on the first call, and every later call returns that same
    	// instance.
    	if (sInstance == null) {
    		sInstance = new KeyboardShortcutManager();
    	}
    	return sInstance;
    }

    /**
     * Each mode singleton is created here, so all of them exist once the manager does.
     */
    private KeyboardShortcutManager() {
    	// ensure that each Mode class is instantiated.
    	KeyboardShortcutDefaultMode.getInstance();
    	KeyboardShortcutNonImageReviewMode.getInstance();
    	KeyboardShortcutImageReviewMode.getInstance();
    	KeyboardShortcutKeyImageMode.getInstance();
    	KeyboardShortcutCineMode.getInstance();
    	KeyboardShortcut3DMode.getInstance();
    }
	   
    /**
     * Return the conflicts (if any) between the command code 
     * that this keyboard shortcut is to be assigned to and the shortcut
     * for any existing command code that uses the same shortcut.
     * @param theCommandCode the ViewerCommand whose code we are asking about
     * @param theKeyString the candidate shortcut
     * @return the conflicting command codes, each mapped to whether it is configurable in the mode where it conflicts
     * 
     */
	public Map<String,Boolean> getConflictCodesForNewKeyShortcut(String theCommandCode, String theKeyString, HashMap<String,PreferenceDto> templateSettings, HashMap<String,PreferenceDto> modifiedSettings) {
		KeyboardShortcutPreferences aKeyShortcutPrefs = getKeyboardShortcutPreferences(templateSettings, modifiedSettings);
		List<String> aCommandCodesForThisKeyString = aKeyShortcutPrefs.getCommandCodesForKeyString(theKeyString);
		// keyed by command code so that a code conflicting in several modes is recorded only once
		Map<String,Boolean> aConflictingCommandCodes = new HashMap<String,Boolean>();
		// Only these five modes are checked; KeyboardShortcutDefaultMode is not. If theCommandCode
		// already holds theKeyString, it appears in the list and is reported as a conflict in any
		// mode that supports it. When no command uses the key string, the result is an empty map,
		// never null.
		if ((aCommandCodesForThisKeyString != null) && (aCommandCodesForThisKeyString.size() > 0)) {
			// the key string is already in use. go through each mode's supported actions and grab the conflicts
			getConflictInMode(KeyboardShortcutNonImageReviewMode.getInstance(), theCommandCode, aCommandCodesForThisKeyString, aConflictingCommandCodes);
			getConflictInMode(KeyboardShortcutImageReviewMode.getInstance(), theCommandCode, aCommandCodesForThisKeyString, aConflictingCommandCodes);
			getConflictInMode(KeyboardShortcutKeyImageMode.getInstance(), theCommandCode, aCommandCodesForThisKeyString, aConflictingCommandCodes);
			getConflictInMode(KeyboardShortcutCineMode.getInstance(), theCommandCode, aCommandCodesForThisKeyString, aConflictingCommandCodes);
			getConflictInMode(KeyboardShortcut3DMode.getInstance(), theCommandCode, aCommandCodesForThisKeyString, aConflictingCommandCodes);
		}
		return aConflictingCommandCodes;
	}
	
	/** 
	 * @param theMode the mode to check
	 * @param theSourceCommandCode the command whose conflict we are getting.
	 * @param theCommandCodesUsingProposedKeySequence the commands whose shortcuts work the same as our shortcut
	 * @param theConflictingCommandCodes the map to receive the conflicts (filtered for distinct command codes)
	 */
	public void getConflictInMode(KeyboardShortcutMode theMode, String theSourceCommandCode, List<String> theCommandCodesUsingProposedKeySequence, Map<String,Boolean> theConflictingCommandCodes) {
		// A code that conflicts in several modes keeps the configurable flag from the first mode
		// that records it, because later modes skip codes already in the map.
		List<String> aSupportedCommandCodes = theMode.getSupportedActions();
		if (aSupportedCommandCodes.contains(theSourceCommandCode)) {
			// ensure that this mode supports our sourceCommandCode before considering it
			for (String aMatchingCommandCode : theCommandCodesUsingProposedKeySequence) {
				if (aSupportedCommandCodes.contains(aMatchingCommandCode)) {
					// ensure that the mode supports the matching command code before adding conflict
					if (!theConflictingCommandCodes.containsKey(aMatchingCommandCode)) {
						// ensure that we haven't already added this matching command code
						theConflictingCommandCodes.put(aMatchingCommandCode, theMode.getSupportedConfigurableActions().contains(aMatchingCommandCode));
					}							
				}
			}
		}
	}
	
	/**
	 * 
	 * Assign this keyboard shortcut to this command code
	 * 
	 * @param theCommandCode The command code
	 * @param theKeyString The keyboard shortcut
	 * @param theIsPrimary Whether this is to be the primary accelerator.
	 * @return Returns TRUE if the assignment is effected; FALSE otherwise (due to a conflict).
	 */
    public boolean addKeyboardShortcut(String theCommandCode, String theKeyString, boolean theIsPrimary, HashMap<String, PreferenceDto> templateSettings, HashMap<String, PreferenceDto> modifiedSettings) {
    	boolean aKeyboardShortcutAssigned = false;
		// Any conflict, configurable or not, blocks the assignment and leaves the preferences
		// untouched. reassignKeyboardShortcut is the path that takes the key away from its current
		// holders.
		if (getConflictCodesForNewKeyShortcut(theCommandCode, theKeyString, templateSettings, modifiedSettings).size() == 0) {
			// doKeyboardShortcutAssignment may also notify listeners of the new key assignment
			aKeyboardShortcutAssigned = doKeyboardShortcutAssignment(theCommandCode, theKeyString, theIsPrimary, true, templateSettings, modifiedSettings);
		}
		return aKeyboardShortcutAssigned;
	}
    
	/**
	 * Reassign a keyboard shortcut to a command, removing it from any commands whose current mapping conflicts with the new assignment
	 * 
	 * @param theCommandCode The command code
	 * @param theKeyString The new keyboard shortcut
	 * @param theIsPrimary Whether this is to be the primary accelerator.
	 * @return Always returns TRUE.
	 */
	public boolean reassignKeyboardShortcut(String theCommandCode, String theKeyString, boolean theIsPrimary, HashMap<String, PreferenceDto> templateSettings, HashMap<String, PreferenceDto> modifiedSettings) {
		Map<String,Boolean> aConflictCodeList = getConflictCodesForNewKeyShortcut(theCommandCode, theKeyString, templateSettings, modifiedSettings);
		
		KeyboardShortcutPreferences aKeyShortcutPrefs = getKeyboardShortcutPreferences(templateSettings, modifiedSettings);

		if ((aConflictCodeList != null) && (aConflictCodeList.size() > 0)) {
			for (String aConflictCode : aConflictCodeList.keySet()) {
				aKeyShortcutPrefs.removeKeyStringForCommandCode(aConflictCode, theKeyString);
			}
		}
		aKeyShortcutPrefs.addKeyStringForCommandCode(theCommandCode, theKeyString, theIsPrimary);

		// The conflicting holders are cleared and the new key added on one preferences object
		// before a single save. The saved value therefore never has the key on both the old and
		// new command.
		savePreferences(aKeyShortcutPrefs, templateSettings, modifiedSettings);
		
		// Notifications follow the save, so listeners run only after the stored preference holds
		// both the removals and the addition.
		if ((aConflictCodeList != null) && (aConflictCodeList.size() > 0)) {
			for (String aConflictCode : aConflictCodeList.keySet()) {
				if(templateSettings == null)
					PreferenceManager.getInstance().notifyKeyboardShortcutPreferenceChangeListeners(aConflictCode);
			}
		}

		if(templateSettings == null)
			PreferenceManager.getInstance().notifyKeyboardShortcutPreferenceChangeListeners(theCommandCode);
		
		return true;
	}

	/**
	 * Always returns true. With theSavePrefs false, the change exists only on the preferences
	 * object read here.
	 */
	private boolean doKeyboardShortcutAssignment(String theCommandCode, String theKeyString, boolean theIsPrimary, boolean theSavePrefs, HashMap<String, PreferenceDto> templateSettings, HashMap<String, PreferenceDto> modifiedSettings) {
		KeyboardShortcutPreferences aKeyShortcutPrefs = getKeyboardShortcutPreferences(templateSettings, modifiedSettings);
		aKeyShortcutPrefs.addKeyStringForCommandCode(theCommandCode, theKeyString, theIsPrimary);
		if (theSavePrefs) {
			savePreferences(aKeyShortcutPrefs, templateSettings, modifiedSettings);
		}
		
		// Listeners are told only when templateSettings is null, so edits made against a template
		// map raise no change notification.
		if(templateSettings == null)
			PreferenceManager.getInstance().notifyKeyboardShortcutPreferenceChangeListeners(theCommandCode);

		return true;
	}
	
	/**
	 * Save the Keyboard Shortcut Preferences for serialization
	 */
	public boolean savePreferences(KeyboardShortcutPreferences pref, HashMap<String, PreferenceDto> templateSettings, HashMap<String, PreferenceDto> modifiedSettings) {
		// A non-null modifiedSettings sends the edit into that map instead of the stored
		// preferences. In that case templateSettings must be non-null as well, because it is read
		// for the final flag. The flag is copied from the template entry and is false when the
		// template has none.
		if (modifiedSettings != null) {
			PreferenceDto prefDto = new PreferenceDto();
			prefDto.setId("userKeyboardShortCuts");
			prefDto.setValue(pref.toString());
			Boolean isPrefFinal = false;
			if (templateSettings.containsKey("userKeyboardShortCuts")) {
				isPrefFinal = templateSettings.get("userKeyboardShortCuts").isFinal();
			}
			prefDto.setFinal(isPrefFinal);
			modifiedSettings.put("userKeyboardShortCuts", prefDto);
		} else {
			PreferenceManager.getInstance().setPreference("userKeyboardShortCuts", pref.toString());
		}
		return true;
	}

	/**
	 * Remove an assigned keyboard shortcut for a given command code
	 * 
	 * @param theCommandCode
	 * @param theKeyString
	 * @param theSavePrefs
	 */
	public boolean removeKeyboardShortcut(String theCommandCode, String theKeyString, boolean theSavePrefs, HashMap<String, PreferenceDto> templateSettings, HashMap<String, PreferenceDto> modifiedSettings) {
		KeyboardShortcutPreferences aKeyShortcutPrefs = getKeyboardShortcutPreferences(templateSettings, modifiedSettings);
		boolean anIsRemoved = aKeyShortcutPrefs.removeKeyStringForCommandCode(theCommandCode, theKeyString);
		// Nothing is saved when the key was not assigned to the command. Listeners are still
		// notified whenever templateSettings is null.
		if (anIsRemoved && theSavePrefs) {
			savePreferences(aKeyShortcutPrefs, templateSettings, modifiedSettings);
		}
		
		if(templateSettings == null)
			PreferenceManager.getInstance().notifyKeyboardShortcutPreferenceChangeListeners(theCommandCode);
		
		return anIsRemoved;
	}
	
	
	/**
	 * Return the keyboard shortcut mode associated with the user's current mouse mode 
	 * 
	 * @param theMouseModeName
	 * @return aResult the keyboard shortcut mode to be used for the given mouse mode
	 */
	public KeyboardShortcutMode getKeyboardShortcutMode(String theMouseModeName) {
		// Modes are tried in this order, and the first whose isMouseModeApplicable accepts the
		// name wins. Any unmatched name falls back to Image Review, and
		// KeyboardShortcutDefaultMode is never returned.
		KeyboardShortcutMode aResult = null;
		if (KeyboardShortcutNonImageReviewMode.getInstance().isMouseModeApplicable(theMouseModeName)) {
			aResult = KeyboardShortcutNonImageReviewMode.getInstance();
		} else if (KeyboardShortcutKeyImageMode.getInstance().isMouseModeApplicable(theMouseModeName)) {
      aResult = KeyboardShortcutKeyImageMode.getInstance();
    } else if (KeyboardShortcutCineMode.getInstance().isMouseModeApplicable(theMouseModeName)) {
      aResult = KeyboardShortcutCineMode.getInstance();
    } else if (KeyboardShortcut3DMode.getInstance().isMouseModeApplicable(theMouseModeName)) {
      aResult = KeyboardShortcut3DMode.getInstance();
    } else {			
			aResult = KeyboardShortcutImageReviewMode.getInstance();
		}

		return aResult;
	}

	/**
	 * 
	 * @param theUserContext The context for which to retrieve commands. Should be one of KeyboardShortcutMode.UserContext.
	 * @param theIncludeNonConfigurableActions Whether to include the non-configurable commands as well.
	 * @return An ArrayList<PrefixCommandCodePair> of command info
	 */
	public ArrayList<PrefixCommandCodePair> getDisplayList(KeyboardShortcutMode.UserContext theUserContext, boolean theIncludeNonConfigurableActions) {
		ArrayList<PrefixCommandCodePair> aReturnList = new ArrayList<PrefixCommandCodePair>();
		String aDisplayPrefix;
		List<String> anIntroducedConfigActionsList;
		List<String> anIntroducedNonConfigActionsList;
		String aCommandCode;
		
		// Entries follow the order of the modes returned for the context, with each mode's
		// configurable commands ahead of its non-configurable ones.
		List<KeyboardShortcutMode> aModeList = KeyboardShortcutMode.getModesForUserContext(theUserContext);
		for (KeyboardShortcutMode aMode : aModeList) {
			aDisplayPrefix = aMode.getDisplayPrefix();
			// Java binds && tighter than ||, so this reads as (image-review context and
			// image-review mode) or (non-image-review context and non-image-review mode). Modes
			// are matched by fully qualified class name, so renaming or moving either class stops
			// the prefix from being blanked.
			if ((theUserContext == KeyboardShortcutMode.UserContext.IMAGE_REVIEW) && (aMode.getClass().getName().equals("com.torvodor.viewer.app.keyboardshortcuts.KeyboardShortcutImageReviewMode")) 
					|| (theUserContext == KeyboardShortcutMode.UserContext.NON_IMAGE_REVIEW) && (aMode.getClass().getName().equals("com.torvodor.viewer.app.keyboardshortcuts.KeyboardShortcutNonImageReviewMode"))) {
				// the mode matching the user context needs no prefix,
				// as this is the "normal" way we expect to see commands.
				aDisplayPrefix = "";
			}
			anIntroducedConfigActionsList = aMode.getIntroducedConfigurableActions();
			if (anIntroducedConfigActionsList != null) {
				for (String anIntroducedConfigAction : anIntroducedConfigActionsList) {
					aCommandCode = anIntroducedConfigAction;
					
					aReturnList.add(new PrefixCommandCodePair(aDisplayPrefix, aCommandCode));
				}
			}
			if (theIncludeNonConfigurableActions) {
				anIntroducedNonConfigActionsList = aMode.getIntroducedNonConfigurableActions();
				if (anIntroducedNonConfigActionsList != null) {
					for (String anIntroducedNonConfigAction : anIntroducedNonConfigActionsList) {
						aCommandCode = anIntroducedNonConfigAction;
						
						aReturnList.add(new PrefixCommandCodePair(aDisplayPrefix, aCommandCode));
					}
				}
			}
		}

		return aReturnList;
	}

	/**
	 * 
	 * @return A List<PrefixCommandCodePair> of command info
	 */
	public List<PrefixCommandCodePair> get2DActionsDisplayList() {
		List<PrefixCommandCodePair> returnList = new ArrayList<PrefixCommandCodePair>();
		String aDisplayPrefix;
		List<String> anIntroducedConfigActionsList;

		List<KeyboardShortcutMode> aModeList = KeyboardShortcutMode
				.getModesForUserContext(KeyboardShortcutMode.UserContext.IMAGE_REVIEW);
		String aCommandCode;
		for (KeyboardShortcutMode aMode : aModeList) {
			// Modes are picked by display prefix compared ignoring case, so changing a mode's
			// prefix text drops its commands from this list.
			if (("System-Wide".equalsIgnoreCase(aMode.getDisplayPrefix())
					|| "Image Review".equalsIgnoreCase(aMode.getDisplayPrefix())
					|| "Cine".equalsIgnoreCase(aMode.getDisplayPrefix()))) {
				// the display prefix is not shown in this list
				aDisplayPrefix = "";
				
				anIntroducedConfigActionsList = aMode.getIntroducedConfigurableActions();
				if (anIntroducedConfigActionsList != null) {
					for (String anIntroducedConfigAction : anIntroducedConfigActionsList) {
						aCommandCode = anIntroducedConfigAction;
						
						returnList.add(new PrefixCommandCodePair(aDisplayPrefix, aCommandCode));
					}
				}
				
			}
		}
		return returnList;
	}

	/**
	 * 
	 * @return A List<PrefixCommandCodePair> of command info
	 */
	public List<PrefixCommandCodePair> get3DActionsDisplayList() {
		List<PrefixCommandCodePair> returnList = new ArrayList<PrefixCommandCodePair>();
		String aDisplayPrefix;
		List<String> anIntroducedConfigActionsList;

		List<KeyboardShortcutMode> aModeList = KeyboardShortcutMode
				.getModesForUserContext(KeyboardShortcutMode.UserContext.IMAGE_REVIEW);
		String aCommandCode;
		for (KeyboardShortcutMode aMode : aModeList) {
			// Lists only the 3D mode's introduced configurable commands, even though the modes
			// come from the Image Review context.
			if (KeyboardShortcut3DMode.sDisplayPrefix.equalsIgnoreCase(aMode.getDisplayPrefix())) {
				// the display prefix is not shown in this list
				aDisplayPrefix = "";
				
				anIntroducedConfigActionsList = aMode.getIntroducedConfigurableActions();
				if (anIntroducedConfigActionsList != null) {
					for (String anIntroducedConfigAction : anIntroducedConfigActionsList) {
						aCommandCode = anIntroducedConfigAction;
						
						returnList.add(new PrefixCommandCodePair(aDisplayPrefix, aCommandCode));
					}
				}
				
			}
		}
		return returnList;
	}
	
	/**
	 * The first key string for the command is treated as its primary; the result is null when the
	 * command has none.
	 */
	public String getPrimarykeyboardShortcut(String theCommandCode, HashMap<String, PreferenceDto> templateSettings, HashMap<String, PreferenceDto> modifiedSettings) {
		String aPrimaryKeyboardShortcut = null;
		
		KeyboardShortcutPreferences aKeyShortcutPrefs = getKeyboardShortcutPreferences(templateSettings, modifiedSettings);
		List<String> aKeyStringsForCommandCode = aKeyShortcutPrefs.getKeyStringsForCommandCode(theCommandCode);
		if ((aKeyStringsForCommandCode != null) && (aKeyStringsForCommandCode.size() > 0)) {
			aPrimaryKeyboardShortcut = aKeyStringsForCommandCode.get(0);
		}
		
		return aPrimaryKeyboardShortcut;
	}
	
	/**
	 * Return a list of the modes that support this command code, joined by the given separator
	 * @param theCommandCode The command whose supported modes we are to fetch
	 * @param theDesiredSeparator The separator placed between mode names
	 * @return the list of supported modes
	 */
	public String getSupportedModes(String theCommandCode, String theDesiredSeparator) {
		String aStringListOfModes = "";
		
		if (KeyboardShortcutNonImageReviewMode.getInstance().isCommandSupported(theCommandCode)) {
			aStringListOfModes += KeyboardShortcutNonImageReviewMode.getInstance().getDisplayPrefix();
		}
		if (KeyboardShortcutImageReviewMode.getInstance().isCommandSupported(theCommandCode)) {
			// The separator is followed by a space, so separator "," gives "A, B" when two modes
			// support the command. The result is an empty string when none does.
			if (aStringListOfModes.length() != 0) {
				aStringListOfModes += theDesiredSeparator + " ";
			}
			aStringListOfModes += KeyboardShortcutImageReviewMode.getInstance().getDisplayPrefix();
		}
		if (KeyboardShortcutKeyImageMode.getInstance().isCommandSupported(theCommandCode)) {
			if (aStringListOfModes.length() != 0) {
				aStringListOfModes += theDesiredSeparator + " ";
			}
			aStringListOfModes += KeyboardShortcutKeyImageMode.getInstance().getDisplayPrefix();
		}
		if (KeyboardShortcutCineMode.getInstance().isCommandSupported(theCommandCode)) {
			if (aStringListOfModes.length() != 0) {
				aStringListOfModes += theDesiredSeparator + " ";
			}
			aStringListOfModes += KeyboardShortcutCineMode.getInstance().getDisplayPrefix();
		}
		
		if (KeyboardShortcut3DMode.getInstance().isCommandSupported(theCommandCode)) {
			if (aStringListOfModes.length() != 0) {
				aStringListOfModes += theDesiredSeparator + " ";
			}
			aStringListOfModes += KeyboardShortcut3DMode.getInstance().getDisplayPrefix();
		}
		
		// Any code starting with "Route_Study_to_" reports "Image Review" alone, whatever the mode
		// checks found.
		if (theCommandCode.startsWith("Route_Study_to_")) {
			aStringListOfModes = "Image Review";
		}

		return aStringListOfModes;
	}
	
	/**
	 * Check the pressed key sequence against each mode that supports the command.
	 * @param theCommandCode The command the keyboard shortcut is to be assigned to
	 * @param theKeyEvent physical key sequence pressed.
	 * @return a message naming the first mode in which the shortcut is not allowed, empty string otherwise
	 */
	public String isKeyboardShortcutAllowed(String theCommandCode, KeyEvent theKeyEvent) {
		// Modes are checked in a fixed order, and only the first one that both supports the
		// command and rejects the key is named. An empty string means no supporting mode rejected
		// it, which includes the case where no mode supports the command.
		String anInvalidMsg = "";
		String anInvalidPrefix = "This keyboard shortcut is not allowed in the ";
		if (KeyboardShortcutNonImageReviewMode.getInstance().isCommandSupported(theCommandCode) && !KeyboardShortcutNonImageReviewMode.getInstance().isKeyboardShortcutAllowed(theKeyEvent)) {
			anInvalidMsg = anInvalidPrefix + KeyboardShortcutNonImageReviewMode.getInstance().getDisplayPrefix() + " mode.";
		} else if (KeyboardShortcutImageReviewMode.getInstance().isCommandSupported(theCommandCode) && !KeyboardShortcutImageReviewMode.getInstance().isKeyboardShortcutAllowed(theKeyEvent)) {
			anInvalidMsg = anInvalidPrefix + KeyboardShortcutImageReviewMode.getInstance().getDisplayPrefix() + " mode.";
		} else if (KeyboardShortcutKeyImageMode.getInstance().isCommandSupported(theCommandCode) && !KeyboardShortcutKeyImageMode.getInstance().isKeyboardShortcutAllowed(theKeyEvent)) {
			anInvalidMsg = anInvalidPrefix + KeyboardShortcutKeyImageMode.getInstance().getDisplayPrefix() + " mode.";
		} else if (KeyboardShortcutCineMode.getInstance().isCommandSupported(theCommandCode) && !KeyboardShortcutCineMode.getInstance().isKeyboardShortcutAllowed(theKeyEvent)) {
			anInvalidMsg = anInvalidPrefix + KeyboardShortcutCineMode.getInstance().getDisplayPrefix() + " mode.";
		} else if(KeyboardShortcut3DMode.getInstance().isCommandSupported(theCommandCode) && !KeyboardShortcut3DMode.getInstance().isKeyboardShortcutAllowed(theKeyEvent)){
			anInvalidMsg = anInvalidPrefix+KeyboardShortcut3DMode.getInstance().getDisplayPrefix()+" mode.";
		}
		return anInvalidMsg;
	}
	
	public boolean isKeyboardShortcutAllowedImageReview(KeyEvent theKeyEvent) {
		return KeyboardShortcutImageReviewMode.getInstance().isKeyboardShortcutAllowed(theKeyEvent);
	}
	/**
	 * Set the primary keyboard shortcut in the Keyboard Shortcut Preferences
	 * @param theCommandCode The command whose primary keyboard shortcut we wish to set
	 * @param theKeyStringToPromote The keyboard shortcut that user selects as primary
	 */
	public void setPrimaryKeyboardShortcut (String theCommandCode, String theKeyStringToPromote, HashMap<String, PreferenceDto> templateSettings, HashMap<String, PreferenceDto> modifiedSettings) {
		KeyboardShortcutPreferences aKeyShortcutPrefs = getKeyboardShortcutPreferences(templateSettings, modifiedSettings);
		// Saved unconditionally, even when the key string was already primary.
		aKeyShortcutPrefs.setPrimaryKeyboardShortcut(theCommandCode, theKeyStringToPromote);
		savePreferences(aKeyShortcutPrefs, templateSettings, modifiedSettings);
		
		if(templateSettings == null)
			PreferenceManager.getInstance().notifyKeyboardShortcutPreferenceChangeListeners(theCommandCode);
	}
	
	/**
	 * Returns the current keyboard shortcuts for a given command code.
	 * <p>
	 * The list of keyboard shortcuts is guaranteed to be a <b>copy</b> of
	 * the actual list. Code is therefore free to manipulate what is returned
	 * without danger of corrupting the actual list of shortcuts.
	 * 
	 * @param theCommandCode
	 * @return the list of current keyboard shortcuts, or null if none.
	 */
	public static List<String>getCurrentKeyboardShortcutsForCommandCode(String theCommandCode, HashMap<String, PreferenceDto> templateSettings, HashMap<String, PreferenceDto> modifiedSettings) {
		KeyboardShortcutPreferences aKeyMap;
		List<String> aCurrentKeysList;

		aKeyMap = getKeyboardShortcutPreferences(templateSettings, modifiedSettings);
		aCurrentKeysList = aKeyMap.getKeyStringsForCommandCode(theCommandCode);
		// A copy is returned so callers may change it freely; null passes through when the command
		// has no shortcuts.
		return (aCurrentKeysList == null) ? null : new ArrayList<String>(aCurrentKeysList);
	}

	/**
	 * 
	 * @param theEvent The KeyEvent whose key-string we wish to fetch
	 * @return the string corresponding to the KeyEvent
	 */
	public String getKeyString(KeyEvent theEvent) {
		int theKeyCode = theEvent.getKeyCode();
		String aKey = sKeyStrokeStringMap.get(theKeyCode);
		// Any key outside sKeyStrokeStringMap gives an empty string rather than null. This
		// includes a bare Shift, Alt or Ctrl press, since those codes are not mapped.
		if (aKey == null) {
			itsLogger.debug("getKeyCode() invalid key: " + theKeyCode);
			return "";
		}
		// Only one modifier is recorded, with Shift ahead of Alt and Alt ahead of Ctrl, so
		// Ctrl+Shift+A yields "SHIFT-A". The result uses the "MODIFIER-KEY" form that getKeyStroke
		// parses back.
		if (theEvent.isShiftDown()) {
			aKey = "SHIFT-" + aKey;
		} else if (theEvent.isAltDown()) {
			aKey = "ALT-" + aKey;
		} else if (theEvent.isControlDown()) {
			aKey = "CTRL-" + aKey;
		}

		return aKey;
	}
	
	public KeyStroke getKeyStroke(String aKeyboardShortcut) {		
		int aKeyCode = 0, aModifierMask = 0;
		String aKey = aKeyboardShortcut;
		String aModifier = "";
		// Only the first '-' splits modifier from key. So "SHIFT-A" gives modifier "SHIFT" and key
		// "A", and "CTRL-NUM+" gives "CTRL" and key "NUM+". A lone "-" or a whole key name such as
		// "NUM-" is looked up unsplit.
		if ((aKeyboardShortcut.indexOf('-') >= 0) && (aKeyboardShortcut.length() > 1) && !sKeyStringStrokeMap.containsKey(aKeyboardShortcut)) {
			aKey = aKeyboardShortcut.substring(aKeyboardShortcut.indexOf('-') + 1, aKeyboardShortcut.length());
			aModifier = aKeyboardShortcut.substring(0, aKeyboardShortcut.indexOf('-'));
		}
		
		// A key name not in the map leaves the key code at 0. A modifier other than SHIFT, ALT or
		// CTRL leaves the mask at 0, so the KeyStroke then carries no modifier.
		if (sKeyStringStrokeMap.containsKey(aKey)) {
			aKeyCode = sKeyStringStrokeMap.get(aKey);
		}

		if (aModifier.equals("SHIFT")) {
			aModifierMask = KeyEvent.SHIFT_DOWN_MASK;
		} else if (aModifier.equals("ALT")) {
			aModifierMask = KeyEvent.ALT_DOWN_MASK;
		} else if (aModifier.equals("CTRL")) {
			aModifierMask = KeyEvent.CTRL_DOWN_MASK;
		}
		
		return KeyStroke.getKeyStroke(aKeyCode, aModifierMask);
	}
	
	public KeyStroke getKeyStrokeForCommand(String theCommandCode) {
		KeyStroke aKeyStroke = null;
		// Passing null maps makes this read the user's stored preferences, never an edited
		// template.
		String aPrimaryKeyboardShortcut = getPrimarykeyboardShortcut(theCommandCode, null, null);
		if (aPrimaryKeyboardShortcut != null) {
			aKeyStroke = getKeyStroke(aPrimaryKeyboardShortcut);
		}
		
		return aKeyStroke;
	}
	
	public String buildTooltipText(String theCommandName, String theCommandCode) {
		String aTooltipText = theCommandName;
		// Null maps, so the tooltip reflects the user's stored preferences. When the command has
		// no shortcut, only the name is returned.
		String aPrimaryKeyboardShortcut = getPrimarykeyboardShortcut(theCommandCode, null, null);
		if (aPrimaryKeyboardShortcut != null) {
			aTooltipText += " (" + aPrimaryKeyboardShortcut + ")";
		}
		return aTooltipText;
	}
	
	/**Display managers can call this method to get the commandname for the given code.
	 * 
	 * @param theCommandCode to get the code value
	 * @return commandname
	 */
	public String getCommandNameByCommandCode(String theCommandCode)
	{
		// Returns null when ViewerCommand has no command for the code.
		String aResult = null;
		ViewerCommand aViewerCommand = ViewerCommand.getViewerCommand(theCommandCode);
		if (aViewerCommand != null){
			aResult = aViewerCommand.getCommandName();
		}
		
		return aResult;
	}
	
	/**
	 * The two maps are read only when both are non-null; if either is null, the user's stored
	 * preferences are used. In the editing case, callers write their changes back through
	 * savePreferences.
	 */
	private static KeyboardShortcutPreferences getKeyboardShortcutPreferences(HashMap<String, PreferenceDto> templateSettings, HashMap<String, PreferenceDto> modifiedSettings) {
		KeyboardShortcutPreferences aKeyShortcutPrefs = null;
		
		// when both setting maps are given, read from the edited settings first, then the template;
		// otherwise use the user's stored preferences
		if (templateSettings != null && modifiedSettings != null) {
			if (modifiedSettings.containsKey("userKeyboardShortCuts")) {
				aKeyShortcutPrefs = KeyboardShortcutPreferences.fromString(modifiedSettings.get("userKeyboardShortCuts").getValue());
			} else if (templateSettings.containsKey("userKeyboardShortCuts")) {
				aKeyShortcutPrefs = KeyboardShortcutPreferences.fromString(templateSettings.get("userKeyboardShortCuts").getValue());
			}
		} else {
			aKeyShortcutPrefs = PreferenceManager.getInstance().getUserKeyboardShortcutPreferences();
		}
		
		// Reached when neither map holds "userKeyboardShortCuts", or when no user preferences are
		// returned.
		if (aKeyShortcutPrefs == null) {
			aKeyShortcutPrefs = KeyboardShortcutPreferences.getDefaultKeyboardShortcutPreferences();
		}
		return aKeyShortcutPrefs;
	}
	 
	/**
	 * The introduced list is changed only for the Image Review and Non-Image-Review mode classes,
	 * while the supported list is changed for every mode in the context. Adding skips a code
	 * already present, so repeated calls or a mode visited twice keep a single entry. Removing
	 * drops one occurrence.
	 */
	private void performMacroShortcutAssign(KeyboardShortcutMode.UserContext theUserContext, String theMacroCommandCode, boolean isAddMacro) {
		List<KeyboardShortcutMode> aModeList = KeyboardShortcutMode.getModesForUserContext(theUserContext);
		for (KeyboardShortcutMode aMode : aModeList) {
			if ((aMode.getClass().getName().equals("com.torvodor.viewer.app.keyboardshortcuts.KeyboardShortcutImageReviewMode")) 
					|| (aMode.getClass().getName().equals("com.torvodor.viewer.app.keyboardshortcuts.KeyboardShortcutNonImageReviewMode"))) {
				// macros are introduced only by the Image Review and Non-Image-Review modes
				if (aMode.itsIntroducedConfigurableActions != null) {
					if (isAddMacro == false) {
						aMode.itsIntroducedConfigurableActions.remove(theMacroCommandCode);
					} else {
						if (!aMode.itsIntroducedConfigurableActions.contains(theMacroCommandCode)) {
							aMode.itsIntroducedConfigurableActions.add(theMacroCommandCode);
						}
					}
				}
			}
			if (aMode.itsSupportedConfigurableActions != null) {
				if (isAddMacro == false) {
					aMode.itsSupportedConfigurableActions.remove(theMacroCommandCode);
				} else {
					if (!aMode.itsSupportedConfigurableActions.contains(theMacroCommandCode)) {
						aMode.itsSupportedConfigurableActions.add(theMacroCommandCode);
					}
				}
			}
		}
	}
	
	public void performKeyboardShortcutActionMacro(String theMacroCommandCode, boolean isAddMacro) {
		// Both contexts are walked so the macro reaches every mode listed for either one.
		performMacroShortcutAssign(KeyboardShortcutMode.UserContext.IMAGE_REVIEW, theMacroCommandCode, isAddMacro);
		performMacroShortcutAssign(KeyboardShortcutMode.UserContext.NON_IMAGE_REVIEW, theMacroCommandCode, isAddMacro);
	}
	
	/**
	 * This is an inner, non-static class, so each pair keeps a reference to the manager that built
	 * it. An empty prefix marks commands of the mode matching the requested context, and every
	 * entry of the 2D and 3D lists.
	 */
	public class PrefixCommandCodePair {
		private String itsDisplayPrefix;
		private String itsCommandCode;
		
		public PrefixCommandCodePair(String theDisplayPrefix, String theCommandCode) {
			itsDisplayPrefix = theDisplayPrefix;
			itsCommandCode = theCommandCode;
		}
		public String getCommandCode() { return itsCommandCode; }
		public String getDisplayPrefix() { return itsDisplayPrefix; }		
	}
	
}
