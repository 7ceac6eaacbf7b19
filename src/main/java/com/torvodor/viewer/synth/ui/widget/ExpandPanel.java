/*
 * A panel with a title bar on top and a content pane below; the content pane is shown or hidden as
 * the panel expands and collapses. initUI builds everything once. The title bar is a
 * GradientPanel, or a StripedPanel when gradient strips are given, and it holds left, center and
 * right sub-panels; the left one carries the ExpandButton when the control is shown. The
 * itsExpanded flag is the shared state: the button's action copies its state into the flag,
 * setExpanded pushes the flag into the button, and expandAndCollapse applies it to the content
 * pane and the title bar. The size methods also read the flag, so a collapsed panel reports only
 * the title bar's size.
 */
package com.torvodor.viewer.synth.ui.widget;

import com.torvodor.viewer.synth.ui.layout.VerticalLayoutManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Widget based on JPanel, which implements an expandable panel with a title bar and an arrow
 * button.
 */
public class ExpandPanel extends JPanel implements ActionListener {

    private static final long serialVersionUID = -4007795357543285797L;

    private String itsTitle;
    private boolean itsExpanded;
    private JPanel itsTitlePane;
    private JPanel itsTitlePaneLeft, itsTitlePaneCenter, itsTitlePaneRight;
    private JPanel itsContentPane;
    private boolean itsShowControl;
    /**
     * Only the constructors that take theExpandButtonForegroundColor replace this default; the
     * other constructors keep it.
     */
    private Color itsExpandButtonForegroundColor = new Color(34, 34, 34);
    /**
     * When this is set, it becomes the title bar's center, and no title label is created.
     */
    private JPanel itsCustomTitlePanelCenter = null;

    private ExpandButton itsExpandButton;
    private ShadedLabel itsTitleLabel;

    public ExpandPanel(String theTitle, boolean theExpanded, boolean theShowControl,
            Color theTitleForeColor, Color theTitleShadowColor, Color theBrightColor,
            Color theDarkColorTop, Color theDarkColorBottom, float theBrightSectionPercentage,
            float theBrightSectionPosition) {
        // Delegates using the bright color as the border color and zero for both arc sizes.
        this(theTitle, theExpanded, theShowControl, theTitleForeColor, theTitleShadowColor,
                theBrightColor, theDarkColorTop, theDarkColorBottom, theBrightSectionPercentage,
                theBrightSectionPosition, theBrightColor, 0, 0);
    }
    public ExpandPanel(String theTitle, boolean theExpanded, boolean theShowControl,
            Color theTitleForeColor, Color theTitleShadowColor, Color theBrightColor,
            Color theDarkColorTop, Color theDarkColorBottom, float theBrightSectionPercentage,
            float theBrightSectionPosition, Color theExpandButtonForegroundColor) {
        // This must be stored before initUI runs, because initUI reads it when it creates the
        // expand button.
        itsExpandButtonForegroundColor = theExpandButtonForegroundColor;
        initUI(theTitle, theExpanded, theShowControl, theTitleForeColor, theTitleShadowColor,
                theBrightColor, theDarkColorTop, theDarkColorBottom, theBrightSectionPercentage,
                theBrightSectionPosition, null, theBrightColor, 0, 0);
    }

    public ExpandPanel(JPanel theCustomTitlePanelCenter, boolean theExpanded,
            boolean theShowControl, Color theTitleForeColor, Color theTitleShadowColor,
            Color theBrightColor, Color theDarkColorTop, Color theDarkColorBottom,
            float theBrightSectionPercentage, float theBrightSectionPosition,
            Color theExpandButtonForegroundColor) {
        itsExpandButtonForegroundColor = theExpandButtonForegroundColor;
        // Stored before initUI so that initUI uses it as the center. The title is passed as an
        // empty string and no label is built.
        itsCustomTitlePanelCenter = theCustomTitlePanelCenter;
        initUI("", theExpanded, theShowControl, theTitleForeColor, theTitleShadowColor,
                theBrightColor, theDarkColorTop, theDarkColorBottom, theBrightSectionPercentage,
                theBrightSectionPosition, null, theBrightColor, 0, 0);
    }

    public ExpandPanel(String theTitle, boolean theExpanded, boolean theShowControl,
            Color theTitleForeColor, Color theTitleShadowColor, Color theBrightColor,
            Color theDarkColorTop, Color theDarkColorBottom, float theBrightSectionPercentage,
            float theBrightSectionPosition, Color theBorderColor, int theArcWidth, int theArcHeight) {
        initUI(theTitle, theExpanded, theShowControl, theTitleForeColor, theTitleShadowColor,
                theBrightColor, theDarkColorTop, theDarkColorBottom, theBrightSectionPercentage,
                theBrightSectionPosition, null, theBorderColor, theArcWidth, theArcHeight);
    }

    public ExpandPanel(JPanel theCustomTitlePanelCenter, boolean theExpanded,
            boolean theShowControl, Color theTitleForeColor, Color theTitleShadowColor,
            Color theBrightColor, Color theDarkColorTop, Color theDarkColorBottom,
            float theBrightSectionPercentage, float theBrightSectionPosition,
            Color theBorderColor, int theArcWidth, int theArcHeight) {
        itsCustomTitlePanelCenter = theCustomTitlePanelCenter;
        initUI("", theExpanded, theShowControl, theTitleForeColor, theTitleShadowColor,
                theBrightColor, theDarkColorTop, theDarkColorBottom, theBrightSectionPercentage,
                theBrightSectionPosition, null, theBorderColor, theArcWidth, theArcHeight);
    }

    public ExpandPanel(boolean theExpanded, boolean theShowControl,
            GradientStrip[] theGradientStrips) {
        // Taking the StripedPanel branch means the gradient colors and sizes go unused. The title
        // label is still built, with an empty title and null colors.
        initUI("", theExpanded, theShowControl, null, null, null, null, null, 0, 0,
                theGradientStrips, null, 0, 0);
    }

    private void initUI(String theTitle, boolean theExpanded, boolean theShowControl,
            Color theTitleForeColor, Color theTitleShadowColor, Color theBrightColor,
            Color theDarkColorTop, Color theDarkColorBottom, float theBrightSectionPercentage,
            float theBrightSectionPosition, GradientStrip[] theGradientStrips, Color theBorderColor,
            int theArcWidth, int theArcHeight) {

        setOpaque(false);
        itsTitle = theTitle;
        itsExpanded = theExpanded;
        itsShowControl = theShowControl;

        setLayout(new BorderLayout());

        if (theGradientStrips == null) {
            itsTitlePane = new GradientPanel(theBrightColor, theDarkColorTop, theDarkColorBottom,
                    theBrightSectionPercentage, theBrightSectionPosition, theBorderColor,
                    theArcWidth, theArcHeight);
            ((GradientPanel) itsTitlePane).setSquarePants(itsExpanded);
        } else {
            itsTitlePane = new StripedPanel(theGradientStrips, 0);
        }
        itsTitlePane.setLayout(new BorderLayout());

        // Left panel
        itsTitlePaneLeft = WidgetFactory.getInstance().getJPanel(new BorderLayout());
        itsTitlePaneLeft.setOpaque(false);

        // Without the control, itsExpandButton stays null, and the panel can change state only
        // through setExpanded.
        if (itsShowControl) {
            itsExpandButton = new ExpandButton();
            itsExpandButton.setForeground(itsExpandButtonForegroundColor);
            itsExpandButton.setHighlight(new Color(0x88, 0x88, 0x88));
            itsExpandButton.setOpaque(false);
            // A 22x22 button with an 8-pixel left border leaves a 14x22 area for the arrow.
            itsExpandButton.setPreferredSize(new Dimension(22, 22));
            itsExpandButton.setMaximumSize(new Dimension(22, 22));
            itsExpandButton.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 0));
            itsExpandButton.setExpanded(itsExpanded);
            itsExpandButton.addActionListener(this);
            itsTitlePaneLeft.add(itsExpandButton, BorderLayout.CENTER);
        }

        itsTitlePane.add(itsTitlePaneLeft, BorderLayout.LINE_START);

        // Center panel
        if (itsCustomTitlePanelCenter == null) {
            itsTitlePaneCenter = WidgetFactory.getInstance().getJPanel(new BorderLayout());
            itsTitlePaneCenter.setOpaque(false);

            // A null title leaves the center empty and leaves itsTitleLabel null.
            if (theTitle != null) {
                itsTitleLabel =
                        WidgetFactory.getInstance().getShadedLabel(theTitle, theTitleForeColor,
                                theTitleShadowColor);
                itsTitleLabel.setPreferredSize(new Dimension(100, 25));
                itsTitlePaneCenter.add(getTitleLabel(), BorderLayout.CENTER);
            }
        } else {
            itsTitlePaneCenter = itsCustomTitlePanelCenter;
        }
        itsTitlePane.add(itsTitlePaneCenter, BorderLayout.CENTER);

        // Right panel
        itsTitlePaneRight = WidgetFactory.getInstance().getJPanel();
        itsTitlePaneRight.setOpaque(false);
        itsTitlePane.add(itsTitlePaneRight, BorderLayout.LINE_END);

        // The title bar goes at the top of the BorderLayout, and the content pane fills its
        // center.
        add(itsTitlePane, BorderLayout.PAGE_START);

        // Content panel
        itsContentPane = WidgetFactory.getInstance().getJPanel();
        // initUI does not hide the content pane when the panel starts collapsed. The pane's
        // visibility changes only when expandAndCollapse runs, while the size methods already
        // follow itsExpanded.
        add(itsContentPane, BorderLayout.CENTER);
    }

    public JPanel getTitlePaneLeft() {
        return itsTitlePaneLeft;
    }

    public JPanel getTitlePaneRight() {
        return itsTitlePaneRight;
    }

    public JPanel getTitlePaneCenter() {
        return itsTitlePaneCenter;
    }

    public JPanel getTitlePane() {
        return itsTitlePane;
    }

    public JPanel getContentPane() {
        return itsContentPane;
    }

    public boolean isExpanded() {
        return itsExpanded;
    }

    @Override
    public Dimension getPreferredSize() {
        // When collapsed, only the title bar counts. When expanded, the width is the larger of the
        // two widths and the heights are added: a 200x25 title bar and 300x100 content give
        // 300x125.
        Dimension aTitlePaneSize = itsTitlePane.getPreferredSize();
        if (!itsExpanded) {
            return aTitlePaneSize;
        } else {
            Dimension aContentPaneSize = itsContentPane.getPreferredSize();
            return new Dimension(Math.max(aTitlePaneSize.width, aContentPaneSize.width),
                    aTitlePaneSize.height + aContentPaneSize.height);
        }
    }

    @Override
    public Dimension getMaximumSize() {
        // When expanded, this combines the title bar's maximum size with the content pane's
        // preferred size.
        Dimension aTitlePaneSize = itsTitlePane.getMaximumSize();
        if (!itsExpanded) {
            return aTitlePaneSize;
        } else {
            Dimension aContentPaneSize = itsContentPane.getPreferredSize();
            return new Dimension(Math.max(aTitlePaneSize.width, aContentPaneSize.width),
                    aTitlePaneSize.height + aContentPaneSize.height);
        }
    }

    @Override
    public Dimension getMinimumSize() {
        // Unlike the preferred and maximum sizes, this adds the panel's insets. With 2-pixel
        // insets on every side, a collapsed title-bar minimum of 100x25 becomes 104x29.
        Insets anInsets = getInsets();
        Dimension aTitlePaneSize = itsTitlePane.getMinimumSize();
        if (!itsExpanded) {
            return new Dimension(aTitlePaneSize.width + anInsets.left + anInsets.right,
                    aTitlePaneSize.height + anInsets.top + anInsets.bottom);
        } else {
            Dimension aContentPaneSize = itsContentPane.getPreferredSize();
            return new Dimension(Math.max(aTitlePaneSize.width, aContentPaneSize.width)
                    + anInsets.left + anInsets.right, aTitlePaneSize.height
                    + aContentPaneSize.height + anInsets.top + anInsets.bottom);
        }
    }

    /**
     * Sets the flag, mirrors it into the button so the arrow matches, and then applies it.
     */
    public void setExpanded(boolean theExpanded) {
        itsExpanded = theExpanded;
        // the button only exists when the control is shown
        if (itsExpandButton != null) {
            itsExpandButton.setExpanded(theExpanded);
        }
        expandAndCollapse();
    }

    public void expandAndCollapse() {
        // Hiding the content pane keeps it from being laid out or painted while the panel is
        // collapsed.
        getContentPane().setVisible(isExpanded());

        if (itsTitlePane instanceof GradientPanel) {
            ((GradientPanel) itsTitlePane).setSquarePants(itsExpanded);
        }

        // revalidate makes the layout ask for the sizes again, and those sizes change with
        // itsExpanded.
        revalidate();
    }

    public void actionPerformed(ActionEvent theEvent) {
        // The source is cast to ExpandButton, so this listener may be registered only on the
        // expand button, as initUI does.
        ExpandButton aButton = (ExpandButton) theEvent.getSource();
        // The button has already toggled its own selection, so its state is read here rather than
        // flipped a second time.
        itsExpanded = aButton.isExpanded();
        expandAndCollapse();
    }

    public ShadedLabel getTitleLabel() {
        return itsTitleLabel;
    }

    public String getTitle() {
        return itsTitle;
    }

    public void setTitle(String theTitle) {
        this.itsTitle = theTitle;
        // This needs the title label, which exists only when a non-null title was given and no
        // custom center panel was used.
        this.itsTitleLabel.setText(theTitle);
    }

    public void dispose() {
        // Removes the listener and drops the button before removing all child components.
        if (itsExpandButton != null) {
            itsExpandButton.removeActionListener(this);
            itsExpandButton = null;
        }
        removeAll();
    }

    public static void main(String[] theArgs) {
        // A demo that stacks five expanded panels, each with a label in every BorderLayout region.
        JFrame aFrame = new JFrame("CollpasablePanel Test");
        int aMaxSize = 30;

        aFrame.getContentPane().setLayout(new VerticalLayoutManager(5, 5));

        for (int anIndex = 0; anIndex < 5; anIndex++) {
            ExpandPanel anExpandPanel =
                    new ExpandPanel("Test", true, true, new Color(0xE0, 0xE0, 0xE0), new Color(
                            0x22, 0x22, 0x22), new Color(0xE4, 0xE4, 0xE4),
                            new Color(0xd2, 0xd2, 0xd2), new Color(0xcb, 0xcb, 0xcb), 0.1f, 0.3f);
            anExpandPanel.getContentPane().setLayout(new BorderLayout());
            anExpandPanel.getContentPane().add(new JLabel("Page Start", JLabel.CENTER),
                    BorderLayout.PAGE_START);
            anExpandPanel.getContentPane().add(new JLabel("Line Start", JLabel.CENTER),
                    BorderLayout.LINE_START);
            anExpandPanel.getContentPane().add(new JLabel("Center", JLabel.CENTER),
                    BorderLayout.CENTER);
            anExpandPanel.getContentPane().add(new JLabel("Line End", JLabel.CENTER),
                    BorderLayout.LINE_END);
            anExpandPanel.getContentPane().add(new JLabel("Page End", JLabel.CENTER),
                    BorderLayout.PAGE_END);
            aFrame.getContentPane().add(anExpandPanel);
        }

        aFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        // DISPOSE_ON_CLOSE together with this listener ends the process once the frame is closed.
        aFrame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent theEvent) {
                System.exit(0);
            }
        });

        // The width works out to 30 * (30 + 10) = 1200 pixels.
        aFrame.setBounds(50, 100, aMaxSize* (aMaxSize+10), 800);
        aFrame.setVisible(true);
    }
    /**
     * Only the flag is recorded here. The content pane and title bar change only when
     * expandAndCollapse runs, and the button is never updated.
     */
    public void setExpandedState(boolean isExpanded) {
        itsExpanded = isExpanded;
    }

}
