/*
 * Builds and drives a Swing Window/Level menu for one image window. It offers Last Manual, system
 * generated entries (center/width values and VOI LUT items read from the DICOM object), Auto and
 * per-modality preset entries, plus entries for preset management, ROI and manual window/level.
 * createMenu reads the presentation state and DICOM data once and keeps the window, modality,
 * system generated counts and values in fields; each builder ticks the radio item whose values
 * match the window/level now applied. Clicks reach actionPerformed through action commands, while
 * the inner mouse listener previews an entry on hover, commits it on press and restores the
 * committed one on exit, matching items by component name. Both paths end in the same apply
 * helpers, which either push values through WindowLevelImageOperation or change the grayscale
 * presentation state's VOI LUT selection.
 */
package com.torvodor.viewer.command.image;

import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.dicomproxy.DICOMProxyException;
import com.torvodor.dicomproxy.DICOMUtils;
import com.torvodor.renderer.AMBufferRenderer;
import com.torvodor.renderer.RendererException;
import com.torvodor.renderer.RendererFatalException;
import com.torvodor.renderer.presentation.GrayscalePresentationState;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.study.model.Image;
import com.torvodor.util.WindowCenter;
import com.torvodor.util.WindowCenterWidthExplanation;
import com.torvodor.util.WindowWidth;
import com.torvodor.viewer.app.keyboardshortcuts.KeyboardShortcutManager;
import com.torvodor.viewer.command.ImageWindowCommandAdapter;
import com.torvodor.viewer.command.util.WindowLevelUtils;
import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.Series2DWindow;
import com.torvodor.viewer.imageop.WindowLevelImageOperation;
import com.torvodor.viewer.synth.ui.ManualWLDialog;
import com.torvodor.viewer.synth.ui.WindowLevelPresetManagementDialog;
import com.torvodor.viewer.synth.ui.common.UICommonUtil;
import com.torvodor.viewer.synth.ui.model.WindowLevelPresetData;
import com.torvodor.viewer.synth.ui.model.WindowLevelPresetManager;
import com.torvodor.viewer.synth.ui.model.WindowLevelUIData;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;

import org.apache.log4j.Logger;

/*
* WindowLevelMenu.java
*
* Provides menu options to set preferred window/level for mono images
*/
public class WindowLevelMenu extends ImageWindowCommandAdapter
{

    /** Local commandLogger **/
    private static Logger itsLogger = Logger.getLogger(WindowLevelMenu.class);

    /**
     * Single-slot array so the built menu can be returned as the JMenu[] result of getMenuItem and
     * getWindowLevelMenu; slot 0 stays null until createMenu runs, and both getters test exactly
     * that to build only once.
     */
    private JMenu[] itsTopLevelMenu = new JMenu[1];

    /**
     * Component name and action command of the Last Manual item, so both the mouse path and
     * actionPerformed recognise it by this one string.
     */
    public static String LAST_MANUAL = "Last Manual";

    /**
     * Action command of the single System Generated item, checked in actionPerformed, and also the
     * prefix of the preset name recorded when one of several system generated values is applied.
     */
    public static String SYSTEMGENERATEDWL = "SystemGenerated";

    public static String MANUAL = "Manual";

    /**
     * Label, name and action command of the Auto item, so one string serves both dispatch paths.
     */
    public static String AUTOWL = "Auto";

    /**
     * Action command of the ROI W/L entry, which switches the series window into ROI window/level
     * mouse mode instead of applying values.
     */
    private static String ROIWL = "ROI";

    /**
     * Label and component name of the single System Generated item and of the System Generated
     * submenu; the mouse listener matches this name, whereas actionPerformed sees
     * SYSTEMGENERATEDWL as the command.
     */
    private static String SYSTEMGENERATED = "System Generated";

    /**
     * Marker text placed in every VOI LUT entry label; applySystemGeneratedVoiLut recognises VOI
     * LUT items by finding it in the item text.
     */
    private static String voiLut = "VOI LUT";

    /**
     * Set only by createMenu when given a non-null window; while it is null both the mouse
     * listener and actionPerformed do nothing.
     */
    private ImageWindow itsImageWindow;

    /**
     * Modality of the image's owner, used for every preset lookup and passed to the preset
     * management dialog.
     */
    private String itsModality;

    // Data for System Generated Window Level
    private WindowCenterWidthExplanation itsWindowCenterWidthExplanation;

    /**
     * Stored together with itsWindowCenter and the explanation, and only when both width and
     * center read from the DICOM object have at least one value.
     */
    private WindowWidth itsWindowWidth;

    /**
     * Window centers, paired index by index with itsWindowWidth when labels and apply values are
     * built.
     */
    private WindowCenter itsWindowCenter;

    /**
     * Number of usable system generated center/width pairs: the smaller of the two value counts,
     * or -1 when the DICOM data offers none or reading failed.
     */
    private int itsSystemGeneratedWLCount;

    /**
     * Recomputed on every getSystemGeneratedSubMenu call; while it is zero
     * applySystemGeneratedVoiLut rejects every item.
     */
    private int itsSystemGeneratedVoiLutCount;

    // Currently selected window level menu item, restored when the mouse leaves the menu
    private JRadioButtonMenuItem itsSelection;

    /**
     * Mouse listener shared by all radio items: hovering previews an item's window/level, pressing
     * applies and ticks it as the remembered selection, and leaving reapplies the remembered
     * selection so a preview does not stay. It identifies entries by component name, which is why
     * VOI LUT items carry their index as name.
     */
    class MML extends MouseAdapter
    {

        /**
         * Applies the hovered item at once as a preview without ticking it; exceptions from the
         * apply helpers are only logged, so one bad entry cannot break navigation through the
         * menu.
         */
        public void mouseEntered(MouseEvent theEvent)
        {
            if (itsImageWindow != null)
                try
                {
                    // Disabled items, such as Last Manual when no last manual value exists, are
                    // not previewed.
                    if (theEvent.getComponent().isEnabled())
                    {
                        // Guards the cast below; only radio items carry a window/level to apply.
                        if (theEvent.getComponent() instanceof JRadioButtonMenuItem)
                        {
                            applyWindowLevel((JRadioButtonMenuItem) theEvent.getComponent());
                        }
                    }
                }
                catch (Exception anException)
                {
                    itsLogger.warn("Error in getting the window level values ", anException);
                }
        }

        // Mouse Pressed event will ensure the selection of the window level and fake
        // the preview action if user has not noticed already. This issue might occur
        // because of keyboard event entered in between
        public void mousePressed(MouseEvent theEvent)
        {
            if (itsImageWindow != null)
                try
                {
                    if (theEvent.getComponent().isEnabled())
                    {
                        if (theEvent.getComponent() instanceof JRadioButtonMenuItem)
                        {
                            // Applies first, then ticks the item and remembers it, so the
                            // following mouseExited reapplies this entry rather than the earlier
                            // selection.
                            applyWindowLevel((JRadioButtonMenuItem) theEvent.getComponent());
                            // set the selected window level menu item also
                            ((JRadioButtonMenuItem) theEvent.getComponent()).setSelected(true);
                            itsSelection = (JRadioButtonMenuItem) theEvent.getComponent();
                        }
                    }
                }
                catch (Exception anException)
                {
                    // Even when applying failed, the pressed item still becomes the remembered
                    // selection.
                    itsSelection = (JRadioButtonMenuItem) theEvent.getComponent();
                }
        }

        /**
         * Restores the remembered selection whenever the pointer leaves an item; if nothing was
         * ever remembered, the last previewed value stays applied.
         */
        public void mouseExited(MouseEvent theEvent)
        {
            if (itsImageWindow != null)
                if (itsSelection != null)
                    applyWindowLevel(itsSelection);
        }

        // Apply the selected menu windowlevel
        private void applyWindowLevel(JRadioButtonMenuItem theSource)
        {
            // Fixed entries are matched by component name first; any other name is tried as one of
            // several system generated values, then as a VOI LUT entry, then as a user preset,
            // stopping at the first helper that returns true.
            if (LAST_MANUAL.equals(theSource.getName()))
            {
                WindowLevelImageOperation aWindowLevelImageOperation =
                    new WindowLevelImageOperation(itsImageWindow, true);
                aWindowLevelImageOperation.applyLastManualWindowLevel(itsImageWindow);
            }
            else if (SYSTEMGENERATED.equals(theSource.getName()))
            {
                // The single System Generated item carries the name SYSTEMGENERATED, so only it
                // lands here; items of the multi-value submenu go through
                // applySystemGeneratedWindowLevel below.
                WindowLevelImageOperation aWindowLevelImageOperation =
                    new WindowLevelImageOperation(itsImageWindow, true,
                        WindowLevelImageOperation.WindowLevelType.SYSTEM_GENERATED);
                aWindowLevelImageOperation.applyDefaultSystemGeneratedWindowLevel(itsImageWindow);
            }
            else if (AUTOWL.equals(theSource.getName()))
            {
                WindowLevelImageOperation aWindowLevelImageOperation =
                    new WindowLevelImageOperation(itsImageWindow, true);
                aWindowLevelImageOperation.applyAutoWindowLevel(itsImageWindow);
            }
            else
            {
                try
                {
                    // Labels of system generated values double as names, so the name is compared
                    // with regenerated labels; VOI LUT items need the component itself because
                    // their name holds only an index.
                    if ((!applySystemGeneratedWindowLevel(itsImageWindow, theSource.getName())))
                    {
                        if ((!applySystemGeneratedVoiLut(itsImageWindow, theSource)))
                        {
                            // Last fallback: looks up a preset of this modality whose name equals
                            // the item name; with no match nothing is applied.
                            applyPresetWindowLevel(itsImageWindow, itsModality, theSource.getName());
                        }
                    }

                }
                catch (Exception ex)
                {
                    itsLogger.warn("Error in getting the window level values ", ex);
                }
            }
        }
    }

    /**
     * Fetches a preset by modality and name from the shared WindowLevelPresetManager and returns
     * whatever it gives; applyPresetWindowLevel treats null as no such preset.
     */
    public WindowLevelPresetData getWindowLevelPreset(String thePresetName, String theModality)
    {
        WindowLevelPresetManager aWindowLevelPresetManager = WindowLevelPresetManager.getwindowLevelPresetManager();
        WindowLevelPresetData aPresetData = aWindowLevelPresetManager.getPresetByName(theModality, thePresetName);
        return aPresetData;

    }

    /**
     * Create the Menu.
     */
    public void createMenu(ImageWindow theImageWindow)
    {
        // Slot 0 is replaced on every call, so calling createMenu again builds a new menu; one
        // button group spans the top level and any submenu, keeping all radio items mutually
        // exclusive.
        itsTopLevelMenu[0] = new JMenu("Window/Level...");
        ButtonGroup aButtonGroup = new ButtonGroup();
        // One listener instance serves every radio item, so all of them share itsSelection.
        MML aMouseListener = new MML();

        // With a null window only the separator and the three dialog entries at the bottom are
        // added, and the listeners stay inactive.
        if (theImageWindow != null)
        {
            itsImageWindow = theImageWindow;
            itsModality = itsImageWindow.getImageModel().getOwner().getModality();
            com.torvodor.renderer.presentation.PresentationState anImageFrameIPS =
                itsImageWindow.getPresentationState();

            // Without a presentation state the menu stays empty and disabled; returning here skips
            // even the dialog entries.
            if (anImageFrameIPS == null)
            {
                itsLogger.warn("Window Level menu: GrayscalePresentationState is null");
                itsTopLevelMenu[0].setEnabled(false);
                return;
            }

            com.torvodor.renderer.presentation.WindowLevel anAppliedWindowLevel = anImageFrameIPS.getWindowLevel();
            com.torvodor.renderer.presentation.WindowLevel aLastManualWindowLevel = anImageFrameIPS.getLastManualWindowLevel();
            // Last Manual counts as applied only when both the applied and the last manual
            // window/level exist and their centers and widths are equal; a missing one gives
            // false.
            boolean isLastManualSelected =
                (anAppliedWindowLevel == null || aLastManualWindowLevel == null) ? false : anAppliedWindowLevel.getWindowCenter() == aLastManualWindowLevel.getWindowCenter()
                    && anAppliedWindowLevel.getWindowWidth() == aLastManualWindowLevel.getWindowWidth();
            // The Last Manual shortcut comes from the configurable keyboard shortcuts rather than
            // from the preset numbering below.
            KeyStroke aLastManualKeyStroke =
                KeyboardShortcutManager.getInstance().getKeyStrokeForCommand("WL_PRESETS_x");

            // Find out 'Last Manual' selection
            JMenuItem aMenuItem =
                createJRadioButtonMenuItem("Last Manual", LAST_MANUAL, LAST_MANUAL, aLastManualKeyStroke, this,
                    aMouseListener);
            aButtonGroup.add(aMenuItem);
            aMenuItem.setSelected(isLastManualSelected);

            // A ticked Last Manual becomes the remembered selection; an unticked one is disabled
            // only when no last manual value exists, otherwise it stays usable.
            if (isLastManualSelected)
                itsSelection = (JRadioButtonMenuItem) aMenuItem;
            else if (aLastManualWindowLevel == null)
                aMenuItem.setEnabled(false);

            itsTopLevelMenu[0].add(aMenuItem);

            // Find out System Generated WL and VOI LUT
            itsSystemGeneratedWLCount = initWindowLevelFromDICOMObject(itsImageWindow.getImageModel());
            // Counting system generated values has to happen before the preset items are built,
            // because getSystemGeneratedSubMenu chooses between a single item and a submenu from
            // itsSystemGeneratedWLCount.
            itsTopLevelMenu[0].addSeparator();
            createWindowLevelPresetMenuItem(itsImageWindow, itsTopLevelMenu[0], aButtonGroup, itsModality, this,
                aMouseListener);
        }

        itsTopLevelMenu[0].addSeparator();

        // Preset management, ROI and manual window level entries
        itsTopLevelMenu[0].add(createJMenuItem("Manage Window/Level Presets...", "Manage Window/Level Presets...", this));
        // These plain items get no mouse listener, so hovering them does not change the preview.
        itsTopLevelMenu[0].add(createJMenuItem("ROI W/L...",  ROIWL, this));
        itsTopLevelMenu[0].add(createJMenuItem("Manual W/L...", "ManualWL", this));
    }

    // Read the DICOM object for the Window Level information
    // and initialise the window center, window width and explanation for
    // further use
    private int initWindowLevelFromDICOMObject(Image theImage)
    {
        // Returns the number of center/width pairs, the smaller of the two counts: for example 3
        // centers and 2 widths logs a warning and returns 2. Returns -1 for a null image, when no
        // pair has been stored, or when reading throws.
        try
        {
            if (theImage == null)
                return -1;

            // get the DICOM object
            DICOMDataObjectProxy aDICOMObject = theImage.getDICOMObject();
            if (aDICOMObject != null)
            {
                // Fresh holders are filled in place by
                // WindowLevelUtils.getSystemGeneratedCenterAndWidth, which is called with 0 as its
                // second argument.
                WindowCenter aWindowCenter = new WindowCenter("");
                WindowWidth aWindowWidth = new WindowWidth("");
                WindowCenterWidthExplanation aWindowCenterWidthExplanation = new WindowCenterWidthExplanation("");
                WindowLevelUtils.getSystemGeneratedCenterAndWidth(aDICOMObject, 0, aWindowCenter, aWindowWidth,
                    aWindowCenterWidthExplanation);
                // Fields are replaced only when both center and width came back with values, so
                // partial data leaves earlier fields as they were.
                if (aWindowCenter.getValueCount() > 0 && aWindowWidth.getValueCount() > 0)
                {
                    itsWindowWidth = aWindowWidth;
                    itsWindowCenter = aWindowCenter;
                    itsWindowCenterWidthExplanation = aWindowCenterWidthExplanation;
                }
            }

            // Tests the fields, not the locals, so values stored by an earlier call still count
            // here.
            if (itsWindowCenter == null || itsWindowWidth == null)
                return -1;

            if (itsWindowCenter.getValueCount() != itsWindowWidth.getValueCount())
                itsLogger
                    .warn("Window Center and Window Width value counts doesnt match.Taking the count as minimum value ");

            return Math.min(itsWindowCenter.getValueCount(), itsWindowWidth.getValueCount());
        }
        catch (Exception theException)
        {
            itsLogger.error("Failed to initialize the window level values from DICOM object ", theException);
        }

        return -1;
    }

    // Create the user preferred window level menu item
    private void createWindowLevelPresetMenuItem(ImageWindow theImageWindow, JMenu theMenu, ButtonGroup theButtonGroup,
        String theModality, ActionListener theActionListener, MouseListener theMouseListener)
    {

        // Current window/level used to tick the matching preset; when there is none, a newly
        // constructed WindowLevel is compared instead.
        com.torvodor.renderer.presentation.WindowLevel aWindowLevel = null;
        if (theImageWindow != null)
        {
            if (theImageWindow.getPresentationState() != null)
            {
                aWindowLevel = theImageWindow.getPresentationState().getWindowLevel();
            }
        }

        if (aWindowLevel == null)
        {
            aWindowLevel = new com.torvodor.renderer.presentation.WindowLevel();
        }

        // Get the user preferred W/L presets defined
        WindowLevelPresetManager aWLPresetManager = WindowLevelPresetManager.getwindowLevelPresetManager();
        // Preset list for the modality; its order sets both the menu order and the shortcut
        // numbers handed out below.
        ArrayList<WindowLevelPresetData> aWLPrefForModality = aWLPresetManager.getWindowLevelPreferencesForModality(theModality);
        // Show the system generated values at the top unless they are placed as a preset
        if (!aWLPresetManager.hasPreset(theModality, "System Generated"))
        {
            // When System Generated is not one of the presets it goes first, with the configured
            // WL_PRESETS_0 shortcut.
            KeyStroke aSystemGeneratedKeyStroke =
                KeyboardShortcutManager.getInstance().getKeyStrokeForCommand("WL_PRESETS_0");
            theMenu.add(getSystemGeneratedSubMenu(theImageWindow, theButtonGroup, aSystemGeneratedKeyStroke,
                theActionListener, theMouseListener));
        }

        // Show auto WL for mono images unless it is placed as a preset
        if (theImageWindow != null && !theImageWindow.isColorImage())
        {
            // Auto is offered only for monochrome images; when it is not a preset it follows
            // System Generated with the configured WL_PRESETS_9 shortcut.
            if (!aWLPresetManager.hasPreset(theModality, "Auto"))
            {
                KeyStroke anAutoKeyStroke =
                    KeyboardShortcutManager.getInstance().getKeyStrokeForCommand("WL_PRESETS_9");
                JMenuItem anAutoWLMenu =
                    getAutoWLMenu(theImageWindow, anAutoKeyStroke, theActionListener, theMouseListener);
                theButtonGroup.add(anAutoWLMenu);
                theMenu.add(anAutoWLMenu);
            }
        }

        if (aWLPrefForModality != null)
        {
            // Iterates over a copy of the manager's list.
            ArrayList<WindowLevelPresetData> aWLPresetList = new ArrayList<WindowLevelPresetData>(aWLPrefForModality);
            // True only when System Generated is at index 0 and Auto at index 1; it decides
            // whether ordinary presets shift their numbers down by one, and it is cleared as soon
            // as either entry turns up elsewhere.
            boolean isSystemGeneratedAndAutoWLAtDefaultPosition = isSystemGeneratedAndAutoWLInDefaultPosition(aWLPresetList);

            // Indices count every list entry, including null or hidden ones, so a hidden preset
            // still uses up a shortcut number.
            for (int anIndex = 0; anIndex < aWLPresetList.size(); anIndex++)
            {
                WindowLevelPresetData aWLPresetData = aWLPresetList.get(anIndex);
                if (aWLPresetData != null && aWLPresetData.isVisible())
                {
                    String aPresetName = aWLPresetData.getPresetName();
                    // If preset is System Generated then shortcut number should reflect 0
                    if ("System Generated".equalsIgnoreCase(aPresetName))
                    {
                        // At index 0 this yields key 0; at any other index it takes the plain or
                        // Shift digit for that index, for example key 3 at index 3, and ordinary
                        // presets after it stop being shifted.
                        KeyStroke aSystemWLKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_0 + anIndex, 0);
                        if (anIndex != 0)
                        {
                            // since position of SYS_Gen is not 0, it will take the place it should have taken.
                            aSystemWLKeyStroke = getKeyStroke(anIndex);
                            isSystemGeneratedAndAutoWLAtDefaultPosition = false;
                        }
                        theMenu.add(getSystemGeneratedSubMenu(theImageWindow, theButtonGroup, aSystemWLKeyStroke,
                            theActionListener, theMouseListener));
                    }
                    else if (theImageWindow != null && !theImageWindow.isColorImage()
                        && "Auto".equalsIgnoreCase(aPresetName))
                    {
                        // Auto keeps key 9 only at index 1 with System Generated at index 0;
                        // elsewhere, for example at index 4, it gets the digit of its own index
                        // and disables the shift for later presets.
                        KeyStroke anAutoWLKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_9, 0);
                        if (anIndex != 1)
                        {
                            isSystemGeneratedAndAutoWLAtDefaultPosition = false;
                            // since position of Auto WL is not 1, it will take the place it should have taken.
                            anAutoWLKeyStroke = getKeyStroke(anIndex);
                        }
                        else if (!isSystemGeneratedAndAutoWLAtDefaultPosition)
                        {
                            anAutoWLKeyStroke = getKeyStroke(anIndex);
                        }
                        else
                        {
                            isSystemGeneratedAndAutoWLAtDefaultPosition = true;
                        }

                        JMenuItem anAutoWLMenu =
                            getAutoWLMenu(theImageWindow, anAutoWLKeyStroke, theActionListener, theMouseListener);
                        theButtonGroup.add(anAutoWLMenu);
                        theMenu.add(anAutoWLMenu);
                    }
                    else
                    {
                        // Ordinary presets, including an Auto preset on a colour image, take the
                        // digit of their index. In the default layout the index drops by one, so
                        // index 2 gets key 1, and from there 9 is skipped because Auto holds it:
                        // index 10 gives 9, bumped to 10, which is Shift+0.
                        int aKeycode = anIndex;
                        if (isSystemGeneratedAndAutoWLAtDefaultPosition)
                        {
                            aKeycode--;
                            if (aKeycode >= 9)
                            {
                                // shift the anIndex value by 1 so that it does not point
                                // to auto WL already taken to defaultposition shortcut.
                                aKeycode = aKeycode + 1;
                            }
                        }
                        // Positions of 20 or more get no shortcut, since getKeyStroke returns null
                        // for them.
                        KeyStroke aKeyStroke = getKeyStroke(aKeycode);
                        JMenuItem aMenuItem =
                            createJRadioButtonMenuItem(aPresetName, aPresetName, aPresetName, aKeyStroke,
                                theActionListener, theMouseListener);
                        // Ticked when width and center equal the applied values; if several
                        // presets match, the button group keeps only the last one ticked. Unlike
                        // the other builders, this branch does not set itsSelection.
                        boolean isSelected =
                            (aWLPresetData.getWindowWidth() == aWindowLevel.getWindowWidth())
                                && (aWLPresetData.getWindowCenter() == aWindowLevel.getWindowCenter());
                        theButtonGroup.add(aMenuItem);
                        aMenuItem.setSelected(isSelected);
                        theMenu.add(aMenuItem);
                    }
                }
            }
        }
    }

    /**
     * Method to check System Generated and Auto are in default positions or not. This method only checks for SystemGenerated and Auto positions.
     * 
     * @param thePresetList
     *            - list of preset data
     * @return True if both SysGen and Auto are in the default positions.
     */
    private boolean isSystemGeneratedAndAutoWLInDefaultPosition(ArrayList<WindowLevelPresetData> thePresetList)
    {
        // Needs at least two entries; names are compared case-insensitively, and a null at either
        // index gives false.
        if (thePresetList.size() >= 2)
        {
            WindowLevelPresetData aSysWLPresetData = thePresetList.get(0);
            WindowLevelPresetData anAutoWLPresetData = thePresetList.get(1);
            if (aSysWLPresetData != null && anAutoWLPresetData != null
                && "Auto".equalsIgnoreCase(anAutoWLPresetData.getPresetName())
                && "System Generated".equalsIgnoreCase(aSysWLPresetData.getPresetName()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps a position to a shortcut: 0 to 9 give the plain digit keys, 10 to 19 give Shift with
     * the digit minus 10 (13 gives Shift+3), and 20 or more gives null, meaning no accelerator.
     */
    private KeyStroke getKeyStroke(int anIndex)
    {
        KeyStroke anKeyStroke = null;
        if (anIndex <= 9)
        {// shortcuts KeyEvent.VK_0 to KeyEvent.VK_9
            anKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_0 + anIndex, 0);
        }
        else if (anIndex < 20)
        { // shortcuts Shift + 0 to Shift + 9
            anKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_0 + (anIndex - 10), KeyEvent.SHIFT_DOWN_MASK);
        }

        return anKeyStroke;
    }

    /**
     * Builds a radio item whose action command feeds actionPerformed and whose component name
     * feeds the mouse listener; a null keystroke leaves it without an accelerator.
     */
    private JRadioButtonMenuItem createJRadioButtonMenuItem(String theLabel, String theActionCommand, String theName,
        KeyStroke theKey, ActionListener theAction, MouseListener aMouseListener)
    {
        JRadioButtonMenuItem aMenuItem = new JRadioButtonMenuItem(theLabel);
        if (theKey != null)
            aMenuItem.setAccelerator(theKey);
        aMenuItem.setActionCommand(theActionCommand);
        aMenuItem.setName(theName);
        aMenuItem.addActionListener(theAction);
        aMenuItem.addMouseListener(aMouseListener);
        return aMenuItem;
    }

    /**
     * Plain item for the dialog entries, reporting only to the action listener.
     */
    private JMenuItem createJMenuItem(String theLabel, String theActionCommand, ActionListener theListener)
    {
        JMenuItem aMenuItem = new JMenuItem(theLabel);
        aMenuItem.setActionCommand(theActionCommand);
        aMenuItem.setEnabled(true);
        aMenuItem.addActionListener(theListener);
        return aMenuItem;
    }

    /**
     * Creates WindowLevelMenuItem for Auto W/L
     */
    public JMenuItem getAutoWLMenu(ImageWindow theImageWindow, KeyStroke theKeyStroke,
        ActionListener theActionListener, MouseListener theListener)
    {
        JRadioButtonMenuItem aMenuItem =
            createJRadioButtonMenuItem(AUTOWL, AUTOWL, AUTOWL, theKeyStroke, theActionListener, theListener);

        try
        {
            com.torvodor.renderer.presentation.WindowLevel aWindowLevel =
                theImageWindow.getPresentationState().getWindowLevel();
            AMBufferRenderer aRenderer = theImageWindow.getRenderer();
            int[] aWLValue = new int[2]; // aWLValue[0] is Window, aWLValue[1] is Level

            // The renderer fills the array with its computed auto width and center; the item is
            // ticked and remembered only when both equal the applied window/level.
            aRenderer.getAutoGeneratedWindowLevel(aWLValue);
            aMenuItem.setSelected((aWLValue[0] == aWindowLevel.getWindowWidth())
                && (aWLValue[1] == aWindowLevel.getWindowCenter()));

            if (aMenuItem.isSelected())
            {
                itsSelection = aMenuItem;
            }
        }
        catch (RendererException e)
        {
            // A renderer failure is logged and leaves the Auto item unticked but still in the
            // menu.
            itsLogger.error("Error while getting auto window level ", e);
        }
        catch (RendererFatalException f)
        {
            itsLogger.error("Error while getting auto window level ", f);
        }
        return aMenuItem;
    }

    // Let the menu item be shown as System Generated only if there is only one W/L value
    // and no VOI LUT list. Otherwise it should show a submenu with list of W/L values and VOI LUT
    private JMenuItem getSystemGeneratedSubMenu(ImageWindow theImageWindow, ButtonGroup theButtonGroup,
        KeyStroke theKeyStrokeForFirstWL, ActionListener theActionListener, MouseListener theListener)
    {
        // Receives width and center for each system generated value, filled as a side result of
        // getSystemGeneratedMenuItemName.
        int[] aWLValues = new int[2];
        com.torvodor.renderer.presentation.WindowLevel aWindowLevel = null;
        if (theImageWindow != null)
        {
            if (theImageWindow.getPresentationState() != null)
            {
                aWindowLevel = theImageWindow.getPresentationState().getWindowLevel();
            }
        }

        if (aWindowLevel == null)
        {
            aWindowLevel = new com.torvodor.renderer.presentation.WindowLevel();
        }

        // Reset before counting so that a null window leaves zero here rather than a count from an
        // earlier build.
        itsSystemGeneratedVoiLutCount = 0;

        if (theImageWindow != null)
            itsSystemGeneratedVoiLutCount = WindowLevel.countSystemGeneratedVoiLut(theImageWindow);

        // A single entry is used when there is at most one value (which includes -1 for none) and
        // no VOI LUT; otherwise a submenu lists the VOI LUT entries first, then a separator, then
        // each value.
        if (itsSystemGeneratedWLCount <= 1 && itsSystemGeneratedVoiLutCount <= 0)
        {
            // Single window level menu entry
            JMenuItem aSystemGeneratedWLMenuItem =
                createJRadioButtonMenuItem(SYSTEMGENERATED, SYSTEMGENERATEDWL, SYSTEMGENERATED,
                    theKeyStrokeForFirstWL, this, theListener);
            // This single item always reports to this menu's actionPerformed, whatever listener
            // was passed in, and its command is SYSTEMGENERATEDWL.
            theButtonGroup.add(aSystemGeneratedWLMenuItem);

            if (theImageWindow != null)
            {
                try
                {
                    AMBufferRenderer aRenderer = theImageWindow.getRenderer();
                    int[] aWLValue = new int[2]; // aWLValue[0] is Window, aWLValue[1] is Level
                    // Ticked and remembered when the renderer's system generated width and center
                    // equal the applied window/level.
                    aRenderer.getSystemGeneratedWindowLevel(aWLValue);
                    aSystemGeneratedWLMenuItem.setSelected((aWLValue[0] == aWindowLevel.getWindowWidth())
                        && (aWLValue[1] == aWindowLevel.getWindowCenter()));

                    if (aSystemGeneratedWLMenuItem.isSelected())
                    {
                        itsSelection = (JRadioButtonMenuItem) aSystemGeneratedWLMenuItem;
                    }
                }
                catch (RendererException e)
                {
                    itsLogger.error("Error while getting auto window level ", e);
                }
                catch (RendererFatalException f)
                {
                    itsLogger.error("Error while getting auto window level ", f);
                }
            }
            return aSystemGeneratedWLMenuItem;
        }
        else
        {
            // Sub menu for multiple Voi and window levels
            JMenu systemGeneratedWLMenu = new JMenu(SYSTEMGENERATED);
            systemGeneratedWLMenu.setEnabled(true);
            systemGeneratedWLMenu.setName(SYSTEMGENERATED);

            // Add Voi LUT Items first
            if (itsSystemGeneratedVoiLutCount > 0)
            {
                DICOMDataObjectProxy[] aVOILUTSequence = null;
                DICOMDataObjectProxy aDDO = theImageWindow.getImageModel().getDICOMObject();

                if (aDDO != null)
                {
                    try
                    {
                        // Sequence items are read only for their LUTExplanation text and are freed
                        // in the finally block whether or not reading succeeded.
                        aVOILUTSequence = aDDO.getSequence("VOILUTSequence");
                        if (aVOILUTSequence != null)
                        {
                            JRadioButtonMenuItem aChildMenuItem = null;
                            if (systemGeneratedWLMenu != null)
                            {

                                String aMenuItemString = null;
                                String aMenuItemNumber = null;

                                for (int anIndex = 0; anIndex < itsSystemGeneratedVoiLutCount; anIndex++)
                                {
                                    // The first entry uses the given keystroke, the following ones
                                    // get Alt shortcuts.
                                    KeyStroke aStroke =
                                        KeyStroke.getKeyStroke(KeyEvent.VK_0 + anIndex - 1, KeyEvent.ALT_DOWN_MASK);
                                    // Item 0 takes the passed keystroke, item 1 gets Alt+0, item 2
                                    // Alt+1 and so on; the value computed for item 0 is always
                                    // replaced here.
                                    if (anIndex == 0)
                                    {
                                        aStroke = theKeyStrokeForFirstWL;
                                    }
                                    // If this is 10'th shortcut that would be generated then there should be none
                                    if (itsSystemGeneratedWLCount + anIndex > 10)
                                    {
                                        // No shortcut once the system generated value count plus
                                        // the item index exceeds 10, for example with 4 values at
                                        // index 7.
                                        aStroke = null;
                                    }

                                    // The label becomes the explanation followed by (VOI LUT - n),
                                    // or just VOI LUT - n when the explanation is empty, so every
                                    // label contains the marker.
                                    aMenuItemString = aVOILUTSequence[anIndex].getString("LUTExplanation");
                                    if (aMenuItemString == null || aMenuItemString.length() == 0)
                                    {
                                        aMenuItemString = WindowLevelMenu.voiLut + " - " + anIndex;
                                    }
                                    else
                                    {
                                        aMenuItemString = aMenuItemString + " ("
                                            + WindowLevelMenu.voiLut + " - " + anIndex + ")";
                                    }

                                    aMenuItemNumber = Integer.toString(anIndex);

                                    aChildMenuItem =
                                        createJRadioButtonMenuItem(aMenuItemString, aMenuItemString, aMenuItemString,
                                            aStroke, theActionListener, theListener);
                                    // Command and name are overwritten with the index as text, for
                                    // example 2; applySystemGeneratedVoiLut parses it back, and
                                    // actionPerformed passes the item itself because the command
                                    // alone does not identify it.
                                    aChildMenuItem.setActionCommand(aMenuItemNumber);
                                    aChildMenuItem.setName(aMenuItemNumber);
                                    systemGeneratedWLMenu.add(aChildMenuItem);
                                    theButtonGroup.add(aChildMenuItem);

                                    com.torvodor.renderer.presentation.PresentationState imageFrameIPS =
                                        itsImageWindow.getPresentationState();

                                    // Only a grayscale presentation state is checked for a VOI LUT
                                    // selection; the item whose index matches is ticked and
                                    // remembered.
                                    if (imageFrameIPS instanceof com.torvodor.renderer.presentation.GrayscalePresentationState)
                                    {
                                        if (imageFrameIPS.getVOILUTSelection() == anIndex)
                                        {
                                            aChildMenuItem.setSelected(true);
                                            itsSelection = aChildMenuItem;
                                        }
                                    }
                                }
                                // Now, let's get the window and level from DICOM object
                                if (itsSystemGeneratedWLCount > 0)
                                    systemGeneratedWLMenu.addSeparator();
                            }
                        }
                    }
                    catch (DICOMProxyException anException)
                    {
                        itsLogger.warn(anException.getMessage(), anException);
                    }
                    finally
                    {
                        DICOMUtils.freeInstances(aVOILUTSequence);
                    }
                }
            }

            // With a count of -1 or 0 this loop adds nothing.
            for (int aWLIndex = 0; aWLIndex < itsSystemGeneratedWLCount; aWLIndex++)
            {
                // Fills aWLValues with this entry's width and center; a null label, returned when
                // there is no explanation holder, skips the entry.
                String aMenuLabel = getSystemGeneratedMenuItemName(aWLIndex, aWLValues);
                if (aMenuLabel != null)
                {
                    // Keys continue the Alt sequence after the VOI LUT entries: with 2 VOI LUTs,
                    // value 0 gets Alt+1 and value 1 gets Alt+2; only the very first entry of the
                    // whole submenu takes the passed keystroke.
                    KeyStroke aStroke =
                        KeyStroke.getKeyStroke(KeyEvent.VK_0 + itsSystemGeneratedVoiLutCount + aWLIndex - 1,
                            KeyEvent.ALT_DOWN_MASK);
                    if (itsSystemGeneratedVoiLutCount + aWLIndex == 0)
                    {
                        aStroke = theKeyStrokeForFirstWL;
                    }
                    // If this is 10'th shortcut that would be generated then there should be none
                    if (aWLIndex > 10)
                    {
                        // This cut-off tests the value index alone, so only values past index 10
                        // lose their shortcut; the VOI LUT count is not part of the test.
                        aStroke = null;
                    }

                    JMenuItem aSystemGeneratedWLSubMenu =
                        createJRadioButtonMenuItem(aMenuLabel, aMenuLabel, aMenuLabel, aStroke, theActionListener,
                            theListener);
                    theButtonGroup.add(aSystemGeneratedWLSubMenu);
                    // Ticked when its values equal the applied window/level; the last match gets
                    // both the group selection and itsSelection.
                    boolean isSelected =
                        (aWLValues[0] == aWindowLevel.getWindowWidth())
                            && (aWLValues[1] == aWindowLevel.getWindowCenter());
                    aSystemGeneratedWLSubMenu.setSelected(isSelected);
                    if (isSelected)
                        itsSelection = (JRadioButtonMenuItem) aSystemGeneratedWLSubMenu;
                    systemGeneratedWLMenu.add(aSystemGeneratedWLSubMenu);
                }
            }
            return systemGeneratedWLMenu;
        }
    }

    /**
     * Utility method to get the array of W/L values and menu item name, at the same time. TO get the 0th element of the array for the Window value, 1st element for the Level value.
     * 
     */
    private String getSystemGeneratedMenuItemName(int theIndex, int[] theWLValues)
    {
        int aWindow = 0;
        int aLevel = 0;
        // A null explanation holder means no system generated data was stored, which callers see
        // as a null label.
        if (itsWindowCenterWidthExplanation == null)
        {
            itsLogger.warn("getMenuItemName: itsWindowCenterWidthExplanation is null");
            return null;
        }
        // Explanation for this index, which may be null and then changes the label format below.
        String aExplanationValue = itsWindowCenterWidthExplanation.getStringValue(theIndex);

        if (itsWindowWidth != null && itsWindowCenter != null)
        {
            // Values are cast to int, dropping any fraction, so a center of 40.7 is shown as L:40
            // and applied as 40.
            aWindow = (int) itsWindowWidth.getValue(theIndex);
            aLevel = (int) itsWindowCenter.getValue(theIndex);
            // When an array is given it receives width at index 0 and center at index 1 as a
            // second result.
            if (theWLValues != null)
            {
                theWLValues[0] = aWindow;
                theWLValues[1] = aLevel;
            }
        }

        String aMenuItemName;
        if (aExplanationValue == null)
        {
            // Without an explanation the 1-based index names the entry: index 1 with width 400 and
            // center 40 gives Window/Level-2 (W:400 L:40).
            aMenuItemName = String.format("Window/Level-%d (W:%d L:%d)", theIndex + 1, aWindow, aLevel);
        }
        else
        {
            aMenuItemName = String.format("%s (W:%d L:%d)", aExplanationValue, aWindow, aLevel);
        }

        // The label is also the item's action command and name, so applySystemGeneratedWindowLevel
        // can only match it by regenerating exactly the same text.
        return aMenuItemName;
    }

    /**
     * @see com.torvodor.viewer.command.ImageWindowCommand#getMenuItem(java.lang.Object)
     */
    public JMenuItem[] getMenuItem(Object theSource)
    {
        // The window comes from findImageWindow, but it is used only on the first call; later
        // calls return the same array whatever theSource is.
        ImageWindow anImageWindow = findImageWindow(theSource);

        if (itsTopLevelMenu[0] == null)
        {
            createMenu(anImageWindow);
        }
        return itsTopLevelMenu;
    }

    // /////////////////////////////////////////////////////////////////
    //
    // ACTIONLISTENER METHODS
    //
    // /////////////////////////////////////////////////////////////////
    /**
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e)
    {
        // With no window recorded, every command is ignored.
        if (itsImageWindow != null)
        {
            AbstractSeriesWindow aSeriesWindow = itsImageWindow.getSeriesWindow();
            // invalidate the previous selected window/level's presentation name
            // as we apply the new window/level (but the presentation name isn't
            // assigned to window/level presentation state until we save the annotated image)
            if (aSeriesWindow instanceof Series2DWindow)
            {
                ((Series2DWindow) aSeriesWindow).setSelectedWindowLevelPresetName(null);
            }

            // Dispatches by action command; any exception from the branches is caught and logged
            // as a warning.
            try
            {
                if (LAST_MANUAL.equals(e.getActionCommand()))
                {
                    WindowLevelImageOperation aWindowLevelImageOperation =
                        new WindowLevelImageOperation(itsImageWindow, true);
                    aWindowLevelImageOperation.applyLastManualWindowLevel(itsImageWindow);
                }
                else if (SYSTEMGENERATEDWL.equals(e.getActionCommand()))
                {
                    WindowLevelImageOperation aWindowLevelImageOperation =
                        new WindowLevelImageOperation(itsImageWindow, true,
                            WindowLevelImageOperation.WindowLevelType.SYSTEM_GENERATED);
                    aWindowLevelImageOperation.applyDefaultSystemGeneratedWindowLevel(itsImageWindow);
                }
                else if (!itsImageWindow.isColorImage() && AUTOWL.equals(e.getActionCommand()))
                {
                    // Auto is honoured only for monochrome images; on a colour image the command
                    // falls through to the later branches.
                    WindowLevelImageOperation aWindowLevelImageOperation =
                        new WindowLevelImageOperation(itsImageWindow, true);
                    aWindowLevelImageOperation.applyAutoWindowLevel(itsImageWindow);
                }
                else if (ROIWL.equals(e.getActionCommand()))
                {
                    // Applies nothing itself; it switches the series window's mouse handler into
                    // ROI window/level mode.
                    itsImageWindow.getSeriesWindow().getMouseModeHandler().setInternalMouseMode("mouseModeROIWindowLevel", true);
                }
                else if (e.getActionCommand().equals("ManualWL"))
                {
                    applyManualWindowLevel(itsImageWindow);
                }
                else if (e.getActionCommand().equals("Manage Window/Level Presets..."))
                {
                    // Opens the preset management dialog for this image's modality.
                    WindowLevelPresetManagementDialog.showDialog(UICommonUtil.getJFrame(itsImageWindow), itsModality);
                }
                else if ((!applySystemGeneratedWindowLevel(itsImageWindow, e.getActionCommand())))
                {
                    // Remaining commands are tried in the same order as the mouse path: one of
                    // several system generated values, then a VOI LUT index, then a preset name.
                    // The source is cast to a radio item, which holds here because the three plain
                    // dialog entries are matched above.
                    if ((!applySystemGeneratedVoiLut(itsImageWindow, ((JRadioButtonMenuItem) e.getSource()))))
                    {
                        // neither a system generated W/L nor a VOI LUT, so apply the user preset
                        applyPresetWindowLevel(itsImageWindow, itsModality, e.getActionCommand());
                    }
                }
            }
            catch (Exception anException)
            {
                itsLogger.warn("Error in getting the window level values ", anException);
            }
        }
    }

    /**
     * Handles only the multi-value submenu case (more than one value); the single System Generated
     * item has its own command. It regenerates each label and applies the first one equal to the
     * command, returning true, and returns false when none matches.
     */
    public boolean applySystemGeneratedWindowLevel(ImageWindow theSelectedImageWindow, String theActionCommand)
    {
        int[] aWLValues = new int[2];
        if (itsSystemGeneratedWLCount > 1)
        {
            for (int anIndex = 0; anIndex < itsSystemGeneratedWLCount; anIndex++)
            {
                String aMenuItemName = getSystemGeneratedMenuItemName(anIndex, aWLValues);

                if (theActionCommand.equals(aMenuItemName))
                {
                    AbstractSeriesWindow aSeriesWindow = theSelectedImageWindow.getSeriesWindow();
                    // The explanation becomes part of the recorded preset name, empty when
                    // missing, giving SystemGenerated_ followed by the explanation.
                    String aExplanationValue = itsWindowCenterWidthExplanation.getStringValue(anIndex);
                    if (aExplanationValue == null)
                    {
                        aExplanationValue = "";
                    }
                    if (aSeriesWindow instanceof Series2DWindow)
                    {
                        // fake the window/level presentation name
                        // it really gets assinged to the window/level presentation state later
                        // when we save the annotated image
                        ((Series2DWindow) aSeriesWindow).setSelectedWindowLevelPresetName(WindowLevelMenu.SYSTEMGENERATEDWL
                            + "_" + aExplanationValue);
                    }

                    WindowLevelImageOperation aWindowLevelImageOperation =
                        new WindowLevelImageOperation(theSelectedImageWindow, true);
                    // Applies the width and center captured while regenerating the matched label,
                    // as a manual window/level type.
                    aWindowLevelImageOperation.setWindowLevel(aWLValues[0], aWLValues[1], false,
                        WindowLevelImageOperation.WindowLevelType.MANUAL);
                    aWindowLevelImageOperation.execute(theSelectedImageWindow);
                    return true;
                }
            }
        }

        return false;
    }

    public boolean applySystemGeneratedVoiLut(ImageWindow theSelectedImageWindow, JRadioButtonMenuItem theMenu)
        throws Exception
    {
        // Returns false unless VOI LUT entries exist and the item text contains the VOI LUT
        // marker; only then does the action command hold an entry index.
        if ((itsSystemGeneratedVoiLutCount == 0) || (!theMenu.getText().contains(WindowLevelMenu.voiLut)))
            return false;

        // Integer.parseInt throws NumberFormatException for a non-numeric command; both callers
        // catch it as a general exception.
        int selection = Integer.parseInt(theMenu.getActionCommand());

        PresentationState imageFrameIPS = theSelectedImageWindow.getPresentationState();

        // A missing presentation state is reported by throwing, which both callers catch and log.
        if (imageFrameIPS == null)
            throw new Exception("Invalid Presentation State Object");

        if (imageFrameIPS instanceof GrayscalePresentationState)
        {
            // Only a change of index is applied, after clearing the user-changed flag and storing
            // the item text as preset; choosing the active entry returns false, so the caller goes
            // on to the preset lookup.
            if (imageFrameIPS.getVOILUTSelection() != selection)
            {
                imageFrameIPS.setUserChangedWindowLevel(false);
                imageFrameIPS.setVOILUTPreset(theMenu.getText());
                imageFrameIPS.setVOILUTSelection(selection);
                return true;
            }
        }
        return false;

    }

    /**
     * Returns false for a null name or window or for an unknown preset; otherwise it records the
     * preset name on a 2D series window and applies the preset's width and center.
     */
    private boolean applyPresetWindowLevel(ImageWindow theSelectedImageWindow, String theModality, String thePresetName)
    {
        if ((thePresetName == null) || (theSelectedImageWindow == null))
        {
            return false;
        }

        WindowLevelPresetData aWindowLevelPreset = getWindowLevelPreset(thePresetName, theModality);

        if (aWindowLevelPreset == null)
            return false;

        AbstractSeriesWindow aSeriesWindow = theSelectedImageWindow.getSeriesWindow();
        if (aSeriesWindow instanceof Series2DWindow)
        {
            // fake the window/level presentation name
            // it really gets assinged to the window/level presentation state later
            // when we save the annotated image
            ((Series2DWindow) aSeriesWindow).setSelectedWindowLevelPresetName(aWindowLevelPreset.getPresetName());
        }

        WindowLevelImageOperation aWindowLevelImageOperation =
            new WindowLevelImageOperation(theSelectedImageWindow, true);
        aWindowLevelImageOperation.setWindowLevel(aWindowLevelPreset.getWindowWidth(),
            aWindowLevelPreset.getWindowCenter(), false, WindowLevelImageOperation.WindowLevelType.MANUAL);
        aWindowLevelImageOperation.execute(theSelectedImageWindow);
        return true;
    }

    private void applyManualWindowLevel(ImageWindow theSelectedImageWindow)
    {

        if (theSelectedImageWindow == null)
        {
            return;
        }

        PresentationState anImageFrameIPS = theSelectedImageWindow.getPresentationState();

        if (anImageFrameIPS == null)
        {
            return;
        }

        int[] aWLValues = new int[2];

        AbstractSeriesWindow aSeriesWindow = theSelectedImageWindow.getSeriesWindow();

        // Current values are rounded for the dialog, so a width of 399.6 is offered as 400.
        double aWindowCenter = anImageFrameIPS.getWindowCenter();
        double aWindowWidth = anImageFrameIPS.getWindowWidth();

        WindowLevelUIData aCurrentWindowLevel =
            new WindowLevelUIData((int) Math.round(aWindowWidth), (int) Math.round(aWindowCenter),
                WindowLevelUtils.windowUsesRange(theSelectedImageWindow));

        // A null result leaves the image unchanged; otherwise the returned width and center are
        // applied.
        WindowLevelUIData aWindowLevelUIData =
            ManualWLDialog.showDialog(UICommonUtil.getJFrame(theSelectedImageWindow), theSelectedImageWindow,
                aCurrentWindowLevel);

        if (aWindowLevelUIData != null)
        {
            aWLValues[0] = aWindowLevelUIData.getWindowWidth();
            aWLValues[1] = aWindowLevelUIData.getWindowCenter();

            WindowLevelImageOperation aWindowLevelImageOperation =
                new WindowLevelImageOperation(theSelectedImageWindow, true);
            // This call passes true as the third argument and an extra false, unlike the preset
            // and system generated paths.
            aWindowLevelImageOperation.setWindowLevel(aWLValues[0], aWLValues[1], true,
                WindowLevelImageOperation.WindowLevelType.MANUAL, false);
            aWindowLevelImageOperation.execute(theSelectedImageWindow);

            if (aSeriesWindow instanceof Series2DWindow)
            {
                // a manual window/level has no preset name
                ((Series2DWindow) aSeriesWindow).setSelectedWindowLevelPresetName(null);
            }
        }
    }

    /**
     * Returns true if the current imageWindow's presentation state is grayscale, the DICOM object has a non-empty VOI LUT sequence and no explicit Window Center, else false
     * 
     * @param anImageWindow
     *            The image window on which operation needs to be performed.
     */
    static boolean isUseDefaultVOILUT(ImageWindow anImageWindow)
    {
        if (anImageWindow != null)
        {
            DICOMDataObjectProxy aDICOMObject = null;
            DICOMDataObjectProxy[] aVOILUTSequence = null;

            PresentationState anImageFrameIPS = anImageWindow.getPresentationState();
            if (anImageFrameIPS instanceof GrayscalePresentationState)
            {
                Image anImage = anImageWindow.getImageModel();
                if (anImage != null)
                    aDICOMObject = anImage.getDICOMObject();

                if (aDICOMObject != null)
                {
                    try
                    {
                        // WindowCenter is read before the sequence but tested only after it, so a
                        // null or empty sequence returns false first.
                        String aWLValue = aDICOMObject.getString("WindowCenter");
                        // See if VOI LUT sequence exists
                        aVOILUTSequence = aDICOMObject.getSequence("VOILUTSequence");
                        if (aVOILUTSequence == null)
                            return false;
                        
                        int aVOILUTSeqItemsCount = aVOILUTSequence.length;
                        if (aVOILUTSeqItemsCount <= 0) // VOI_LUT sequence does not exist then also return false
                            return false;
                        
                        // System Generated should be selected when Window Center does not exists explicitly in DICOM object and VOI LUT Sequence exists
                        if (aWLValue != null)
                            return false;

                        return true; // no Window Center, but a VOI LUT sequence exists

                    }
                    catch (DICOMProxyException anException)
                    {
                        // A read failure is logged and ends in false.
                        itsLogger.warn("Error while getting the VOI LUT information " + anException.getMessage(),
                            anException);
                    }
                    finally
                    {
                        // Runs even on the early returns above, so the sequence items are freed on
                        // every path.
                        DICOMUtils.freeInstances(aVOILUTSequence);
                    }
                }
            }
        }

        return false;
    }

    /**
     * Same one-time build as getMenuItem, but with the window passed directly; once built, a call
     * for a different window still gets the existing menu.
     */
    public JMenu[] getWindowLevelMenu(ImageWindow anImageWindow)
    {
        if (itsTopLevelMenu[0] == null)
        {
            createMenu(anImageWindow);
        }

        return itsTopLevelMenu;
    }
}
