package com.torvodor.preferences.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The keyboard shortcuts of a user: for each command code, the key strings that run it, such
 * as "SHIFT-A" or "F5", the primary one first. The preference text holds one line per command,
 * the command code and its key strings separated by tabs, since key strings may themselves be
 * punctuation such as "," or ";".
 */
public class KeyboardShortcutPreferences
{
    /**
     * Is told when the shortcuts of a command change.
     */
    public interface KeyboardShortcutPreferenceChangeListener
    {
        void keyboardShortcutPreferenceChanged(String theCommandCode);
    }

    private static final String FIELD_SEPARATOR = "\t";

    private static final String LINE_SEPARATOR = "\n";

    /** The key strings of each command code, in the order the commands were added. */
    private final Map<String, List<String>> itsKeyStrings = new LinkedHashMap<String, List<String>>();

    /**
     * @return the preferences when the user has none stored: no shortcuts until some are added.
     */
    public static KeyboardShortcutPreferences getDefaultKeyboardShortcutPreferences()
    {
        return new KeyboardShortcutPreferences();
    }

    /**
     * @return the preferences of the text that toString() writes.
     */
    public static KeyboardShortcutPreferences fromString(String theText)
    {
        KeyboardShortcutPreferences aPreferences = new KeyboardShortcutPreferences();
        for (String aLine : theText.split(LINE_SEPARATOR))
        {
            String[] aFields = aLine.split(FIELD_SEPARATOR);
            for (int i = 1; i < aFields.length; i++)
            {
                aPreferences.addKeyStringForCommandCode(aFields[0], aFields[i], false);
            }
        }
        return aPreferences;
    }

    /**
     * @return the key strings of the command, the primary one first, or null if it has none.
     */
    public synchronized List<String> getKeyStringsForCommandCode(String theCommandCode)
    {
        List<String> aKeyStrings = itsKeyStrings.get(theCommandCode);
        return aKeyStrings == null ? null : new ArrayList<String>(aKeyStrings);
    }

    /**
     * @return the commands the key string runs, an empty list if none.
     */
    public synchronized List<String> getCommandCodesForKeyString(String theKeyString)
    {
        List<String> aCommandCodes = new ArrayList<String>();
        for (Map.Entry<String, List<String>> anEntry : itsKeyStrings.entrySet())
        {
            if (anEntry.getValue().contains(theKeyString))
            {
                aCommandCodes.add(anEntry.getKey());
            }
        }
        return aCommandCodes;
    }

    /**
     * Binds the key string to the command, as its primary shortcut or after the others; a key
     * string the command already has only moves when it becomes primary.
     */
    public synchronized void addKeyStringForCommandCode(String theCommandCode, String theKeyString, boolean theIsPrimary)
    {
        List<String> aKeyStrings = itsKeyStrings.get(theCommandCode);
        if (aKeyStrings == null)
        {
            aKeyStrings = new ArrayList<String>();
            itsKeyStrings.put(theCommandCode, aKeyStrings);
        }
        if (theIsPrimary)
        {
            aKeyStrings.remove(theKeyString);
            aKeyStrings.add(0, theKeyString);
        }
        else if (!aKeyStrings.contains(theKeyString))
        {
            aKeyStrings.add(theKeyString);
        }
    }

    /**
     * @return whether the command had the key string.
     */
    public synchronized boolean removeKeyStringForCommandCode(String theCommandCode, String theKeyString)
    {
        List<String> aKeyStrings = itsKeyStrings.get(theCommandCode);
        boolean aRemoved = aKeyStrings != null && aKeyStrings.remove(theKeyString);
        if (aKeyStrings != null && aKeyStrings.isEmpty())
        {
            itsKeyStrings.remove(theCommandCode);
        }
        return aRemoved;
    }

    /**
     * Makes the key string the command's primary shortcut.
     */
    public void setPrimaryKeyboardShortcut(String theCommandCode, String theKeyString)
    {
        addKeyStringForCommandCode(theCommandCode, theKeyString, true);
    }

    /**
     * @return the preference text that fromString() reads.
     */
    public synchronized String toString()
    {
        StringBuilder aBuffer = new StringBuilder();
        for (Map.Entry<String, List<String>> anEntry : itsKeyStrings.entrySet())
        {
            if (aBuffer.length() > 0)
            {
                aBuffer.append(LINE_SEPARATOR);
            }
            aBuffer.append(anEntry.getKey());
            for (String aKeyString : anEntry.getValue())
            {
                aBuffer.append(FIELD_SEPARATOR).append(aKeyString);
            }
        }
        return aBuffer.toString();
    }
}
