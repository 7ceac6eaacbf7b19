/*
 * A single shared factory that builds Swing components with common defaults. These include Arial
 * fonts, hand cursors and white opaque menus, plus flat icon-only buttons whose minimum, maximum
 * and preferred sizes are all locked to the icon's size. Callers get the factory through
 * getInstance and use the returned components as they would plain Swing ones. Overloads that take
 * a tooltip and a listener first build the button through the plain icon-map overload and then add
 * those two settings.
 */
package com.torvodor.viewer.synth.ui.widget;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

public class WidgetFactory {

    /**
     * RGB (10, 128, 165); used as the text colour of hyperlink buttons.
     */
    public static final Color DEFAUT_TORVODOR_BLUE_COLOR = new Color(0x0a, 0x80, 0xa5);

    /**
     * A compile-time constant; when it is true, every panel from getJPanel gets a one-pixel yellow
     * line border so that layout bounds show on screen, and when it is false the panel border is
     * null.
     */
    private static final boolean DEBUG_LAYOUT = false;
    private static final Color DEBUG_LAYOUT_BORDER_COLOR = Color.YELLOW;

    private WidgetFactory() {
        super();
    }

    /**
     * Created eagerly when the class loads; the private constructor keeps this the only instance.
     */
    private static WidgetFactory defaultWidgetFactory = new WidgetFactory();

    public static WidgetFactory getInstance() {
        return defaultWidgetFactory;
    }

    /**
     * Returns a new Font on every call; if Arial is not installed, Java falls back to its default
     * Dialog font.
     */
    public Font getDefaultFont(int theFontStyle, int theFontSize) {
        return new Font("Arial", theFontStyle, theFontSize);
    }

    public JPanel getJPanel() {
        JPanel aPanel = new JPanel();
        aPanel.setBorder(DEBUG_LAYOUT ? BorderFactory.createLineBorder(DEBUG_LAYOUT_BORDER_COLOR) : null);
        return aPanel;
    }

    public JPanel getJPanel(LayoutManager theLayout) {
        JPanel aPanel = new JPanel(theLayout);
        aPanel.setBorder(DEBUG_LAYOUT ? BorderFactory.createLineBorder(DEBUG_LAYOUT_BORDER_COLOR) : null);
        return aPanel;
    }

    /**
     * No font is set here, unlike the overloads that take text, so the label keeps the
     * look-and-feel default font.
     */
    public JLabel getJLabel() {
        return new JLabel();
    }

    public JLabel getJLabel(String theText) {
        JLabel aLabel = new JLabel(theText);
        aLabel.setFont(getDefaultFont(Font.PLAIN, 12));
        return aLabel;
    }

    public JLabel getJLabel(String theText, int theHorizontalAlignment) {
        JLabel aLabel = new JLabel(theText, theHorizontalAlignment);
        aLabel.setFont(getDefaultFont(Font.PLAIN, 12));
        return aLabel;
    }

    public GradientLabel getGradientLabel(String theText, Color theColor) {
        GradientLabel aLabel = new GradientLabel(theText, theColor);
        aLabel.setFont(getDefaultFont(Font.BOLD, 12));
        return aLabel;
    }

    /**
     * The caller supplies both the colour and the font, so none of the factory defaults apply.
     */
    public JLabel getLabel(String theText, Color theColor, Font theFont) {
        JLabel aLabel = new JLabel(theText);
        aLabel.setForeground(theColor);
        aLabel.setFont(theFont);
        return aLabel;
    }

    public ShadedLabel getShadedLabel(String theText, Color theShadeColor) {
        ShadedLabel aLabel = new ShadedLabel(theText, theShadeColor);
        aLabel.setFont(getDefaultFont(Font.BOLD, 12));
        return aLabel;
    }

    public ShadedLabel getShadedLabel(String theText, Color theForegroundColor, Color theShadeColor) {
        // Uses a shade offset of one pixel on each axis, the same default the text-field overloads
        // use.
        return getShadedLabel(theText, theForegroundColor, theShadeColor, 1, 1);
    }

    public ShadedLabel getShadedLabel(String theText, Color theForegroundColor, Color theShadeColor, int theShadeXOffset, int theShadeYOffset) {
        ShadedLabel aLabel = new ShadedLabel(theText, 2, theShadeColor, theShadeXOffset, theShadeYOffset);
        aLabel.setForeground(theForegroundColor);
        aLabel.setFont(getDefaultFont(Font.BOLD, 12));
        return aLabel;
    }

    public ShadedTextField getShadedTextField(String theText, Color theShadeColor) {
        ShadedTextField aTextField = new ShadedTextField(theText, theShadeColor);
        aTextField.setFont(getDefaultFont(Font.BOLD, 12));
        return aTextField;
    }

    public ShadedTextField getShadedTextField(String theText, Color theForegroundColor, Color theShadeColor) {
        // Uses the same one-pixel shade offset as the label overload.
        return getShadedTextField(theText, theForegroundColor, theShadeColor, 1, 1);
    }

    public ShadedTextField getShadedTextField(String theText, Color theForegroundColor, Color theShadeColor, int theShadeXOffset, int theShadeYOffset) {
        ShadedTextField aTextField = new ShadedTextField(theText, 2, theShadeColor, theShadeXOffset, theShadeYOffset);
        aTextField.setForeground(theForegroundColor);
        aTextField.setFont(getDefaultFont(Font.BOLD, 12));
        return aTextField;
    }

    /**
     * Makes an icon-only button with no border, fill, focus or margin, and locks its sizes to the
     * icon so that layouts cannot stretch it. theIcon must not be null, because its width and
     * height are read. Unlike the icon-map overloads, this one sets no hand cursor.
     */
    public JButton getJButton(Icon theIcon) {
        JButton aButton = new JButton();
        aButton.setText("");
        aButton.setIcon(theIcon);
        aButton.setBorderPainted(false);
        aButton.setOpaque(false);
        aButton.setFocusable(false);
        aButton.setContentAreaFilled(false);
        aButton.setIconTextGap(0);
        aButton.setMargin(new Insets(0, 0, 0, 0));
        aButton.setMaximumSize(new Dimension(theIcon.getIconWidth(), theIcon.getIconHeight()));
        aButton.setMinimumSize(new Dimension(theIcon.getIconWidth(), theIcon.getIconHeight()));
        aButton.setPreferredSize(new Dimension(theIcon.getIconWidth(), theIcon.getIconHeight()));
        return aButton;
    }

    /**
     * The map must hold an IconState.NORMAL icon, because the button's size is read from it. If
     * that icon is missing, getIconWidth fails on null. WidgetUtils installs the other state icons
     * in the map on the button.
     */
    public JButton getJButton(Map < IconState, Icon > theIconMap) {
        JButton aButton = new JButton();
        aButton.setText("");
        aButton.setBorderPainted(false);
        aButton.setOpaque(false);
        aButton.setFocusable(false);
        aButton.setContentAreaFilled(false);
        aButton.setIconTextGap(0);
        aButton.setMargin(new Insets(0, 0, 0, 0));
        WidgetUtils.setIconStates(aButton, theIconMap);
        Icon anIcon = theIconMap.get(IconState.NORMAL);
        aButton.setMaximumSize(new Dimension(anIcon.getIconWidth(), anIcon.getIconHeight()));
        aButton.setMinimumSize(new Dimension(anIcon.getIconWidth(), anIcon.getIconHeight()));
        aButton.setPreferredSize(new Dimension(anIcon.getIconWidth(), anIcon.getIconHeight()));
        aButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        return aButton;
    }

    /**
     * Builds the same flat, icon-sized button as the icon-map getJButton overload, but as a
     * JToggleButton so that it keeps a selected state between clicks.
     */
    public JToggleButton getJToggleButton(Map < IconState, Icon > theIconMap) {
        JToggleButton aButton = new JToggleButton();
        aButton.setText("");
        aButton.setBorderPainted(false);
        aButton.setOpaque(false);
        aButton.setFocusable(false);
        aButton.setContentAreaFilled(false);
        aButton.setIconTextGap(0);
        aButton.setMargin(new Insets(0, 0, 0, 0));
        WidgetUtils.setIconStates(aButton, theIconMap);
        Icon anIcon = theIconMap.get(IconState.NORMAL);
        aButton.setMaximumSize(new Dimension(anIcon.getIconWidth(), anIcon.getIconHeight()));
        aButton.setMinimumSize(new Dimension(anIcon.getIconWidth(), anIcon.getIconHeight()));
        aButton.setPreferredSize(new Dimension(anIcon.getIconWidth(), anIcon.getIconHeight()));
        aButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        return aButton;
    }

    public JButton getJButton(Map < IconState, Icon > theIconMap, String theToolTipText, ActionListener theActionListener) {
        JButton aButton = getJButton(theIconMap);
        aButton.setToolTipText(theToolTipText);
        // A null listener is skipped, so the button can be created now and wired up later.
        if (theActionListener != null) aButton.addActionListener(theActionListener);
        return aButton;
    }

    /**
     * Text buttons get a margin of 2 pixels above and below the text and 10 pixels on each side.
     */
    public JButton getJButton(final String theText) {
        JButton aButton = new JButton(theText);
        aButton.setMargin(new Insets(2, 10, 2, 10));
        aButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        return aButton;
    }

    public JButton getJButton() {
        JButton aButton = new JButton();
        aButton.setMargin(new Insets(2, 10, 2, 10));
        aButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        return aButton;
    }

    public HyperLinkButton getHyperLinkButton(String theText) {
        return getHyperLinkButton(theText, 12);
    }

    /**
     * The preferred size is copied from a label that getJLabel builds in 12-point plain Arial.
     * With the default size of 12 the button therefore matches the space its text takes.
     */
    public HyperLinkButton getHyperLinkButton(String theText, int theFontSize) {
        HyperLinkButton aButton = new HyperLinkButton(theText);
        aButton.setFont(getDefaultFont(Font.PLAIN, theFontSize));
        aButton.setForeground(WidgetFactory.DEFAUT_TORVODOR_BLUE_COLOR);

        // When the button is disabled, its text is drawn in gray instead of the blue colour.
        aButton.setDrawDisabledText(true);
        aButton.setDisabledTextColor(Color.GRAY);

        aButton.setPreferredSize(new Dimension(getJLabel(theText).getPreferredSize()));
        
        return aButton;
    }

    public ArrowButton getArrowButton(ArrowIcon.Orientation theOrientation, ArrowIcon.Style theStyle, int theSize, Color theOutlineColor, Color theNormalFillColor,
            Color theDisabledColor) {
        ArrowButton anArrowButton = new ArrowButton(theOrientation, theStyle, theSize, theOutlineColor, theNormalFillColor, theDisabledColor);
        return anArrowButton;
    }

    /**
     * Styled like the icon-map buttons but hands the whole map to ButtonMenu's constructor instead
     * of calling setIconStates. The size still comes from the NORMAL icon, so the map must contain
     * one.
     */
    public ButtonMenu getButtonMenu(Map < IconState, Icon > theIconMap) {
        ButtonMenu aButtonMenu = new ButtonMenu(theIconMap);
        aButtonMenu.setText("");
        aButtonMenu.setBorderPainted(false);
        aButtonMenu.setOpaque(false);
        aButtonMenu.setFocusable(false);
        aButtonMenu.setContentAreaFilled(false);
        aButtonMenu.setIconTextGap(0);
        aButtonMenu.setMargin(new Insets(0, 0, 0, 0));
        Icon anIcon = theIconMap.get(IconState.NORMAL);
        aButtonMenu.setMaximumSize(new Dimension(anIcon.getIconWidth(), anIcon.getIconHeight()));
        aButtonMenu.setMinimumSize(new Dimension(anIcon.getIconWidth(), anIcon.getIconHeight()));
        aButtonMenu.setPreferredSize(new Dimension(anIcon.getIconWidth(), anIcon.getIconHeight()));
        aButtonMenu.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        return aButtonMenu;
    }

    public ButtonMenu getButtonMenu(Map < IconState, Icon > theIconMap, String theToolTipText, ActionListener theActionListener) {
        ButtonMenu aButtonMenu = getButtonMenu(theIconMap);
        aButtonMenu.setToolTipText(theToolTipText);
        if (theActionListener != null) aButtonMenu.addActionListener(theActionListener);
        return aButtonMenu;
    }

    public JCheckBox getJCheckBox(final String theText) {
        JCheckBox aCheckBox = new JCheckBox(theText);
        aCheckBox.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        return aCheckBox;
    }

    public JProgressBar getJProgressBar() {
        JProgressBar aProgressBar = new JProgressBar();
        return aProgressBar;
    }

    public ExpandButton getExpandButton() {
        return new ExpandButton();
    }

    /**
     * Every menu, button menu and menu item from this factory uses plain 10-point Arial.
     */
    public Font getDefaultMenuFont() {
        return getDefaultFont(Font.PLAIN, 10);
    }

    /**
     * Unlike the icon-map getButtonMenu overloads, this one returns a JMenu. It shows a small
     * downward filled triangle, and LEADING places the text before that arrow in a left-to-right
     * layout.
     */
    public JMenu getButtonMenu(final String theMenuText) {
        JMenu aMenu = new JMenu(theMenuText);
        aMenu.setIcon(new ArrowIcon(ArrowIcon.Orientation.DOWN, ArrowIcon.Style.FILLED_TRIANGLE, 5));
        aMenu.setHorizontalTextPosition(SwingConstants.LEADING);
        aMenu.setFont(getDefaultMenuFont());
        // setOpaque(true) is needed for the white background to be filled, because a non-opaque
        // component does not paint its background.
        aMenu.setOpaque(true);
        aMenu.setBackground(Color.WHITE);
        return aMenu;
    }

    public JMenu getJMenu(String theMenuText) {
        JMenu aMenu = new JMenu(theMenuText);
        aMenu.setFont(getDefaultMenuFont());
        aMenu.setOpaque(true);
        aMenu.setBackground(Color.WHITE);
        return aMenu;
    }

    public JPopupMenu getJPopupMenu() {
        JPopupMenu aJPopupMenu = new JPopupMenu();
        return aJPopupMenu;
    }

    public JMenuItem getJMenuItem(String theMenuItemText) {
        JMenuItem aMenuItem = new JMenuItem(theMenuItemText);
        aMenuItem.setFont(getDefaultMenuFont());
        // The background is set to white, but unlike the menus this item is not made opaque here.
        aMenuItem.setBackground(Color.WHITE);
        return aMenuItem;
    }
    
    public JRadioButtonMenuItem getJRadioButtonMenuItem(String theMenuItemText) {
        JRadioButtonMenuItem aMenuItem = new JRadioButtonMenuItem(theMenuItemText);
        aMenuItem.setFont(getDefaultMenuFont());
        aMenuItem.setBackground(Color.WHITE);
        return aMenuItem;
    }

    public JSeparator getJSeparator(int theOrientation) {
        JSeparator aSeparator = new JSeparator(theOrientation);
        return aSeparator;
    }

    /**
     * The drop-down list shows up to 15 rows before it scrolls, instead of the Swing default of 8.
     */
    public JComboBox getJComboBox(Object[] theItems) {
        JComboBox aComboBox = new JComboBox(theItems);
        aComboBox.setMaximumRowCount(15);
        return aComboBox;
    }
}
