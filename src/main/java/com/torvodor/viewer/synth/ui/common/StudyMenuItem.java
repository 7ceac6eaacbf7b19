package com.torvodor.viewer.synth.ui.common;

import com.torvodor.client.worklist.core.util.AvailabilityStatusChangeEvent;
import com.torvodor.client.worklist.core.util.AvailabilityStatusChangeListener;
import com.torvodor.client.worklist.core.util.AvailabilityStatusClient;
import com.torvodor.client.worklist.core.util.AvailabilityStatusManager;
import com.torvodor.client.worklist.display.widget.table.AvailabilityStatusIndicator;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;
import javax.swing.JRadioButtonMenuItem;

import org.apache.log4j.Logger;

/**
 * This class is used to create the StudyMenuItem component with the icons
 * displaying if its part of any study in CD or a perfect patient match.
 * Contains two internal classes: 1. private static class StatusIcon 2. private
 * class StudyAvailabilityStatusListener.
 */

public class StudyMenuItem extends JRadioButtonMenuItem {

    private static final long serialVersionUID = 121853320379759126L;

    private static final Logger itsLogger = Logger
            .getLogger(StudyMenuItem.class);

    private Icon itsStudyIcon;
    private String itsStudyInstanceUID;
    /**
     * This stays -100 for CD-launch items, because only the non-CD branch of the constructor
     * assigns it.
     */
    private int itsAvailabilityCode = -100;
    private boolean isPCSMatch = false;
    /**
     * paint draws the "+" marker only when both flags are false.
     */
    private boolean isMPIMatch = false;

    /**
     * Constructor for creating the Menu Item with PCS &amp; MPI info.
     * 
     * @param theMenuText
     * @param theStudyIcon
     * @param theStudyInstanceUID
     * @param isPCSMatch
     * @param isCDLaunch
     * @param isMPIMatch
     */
    public StudyMenuItem(String theMenuText, Icon theStudyIcon,
    		String theStudyInstanceUID, boolean isPCSMatch, boolean isCDLaunch, boolean isMPIMatch) {
        this(theMenuText, theStudyIcon, theStudyInstanceUID, isPCSMatch,
        		isCDLaunch);
        // The MPI flag is assigned after the delegated constructor has finished, so the
        // five-argument constructor always starts with it false.
        this.isMPIMatch = isMPIMatch;
    }

    /**
     * Constructor for creating the Menu item with out MPI info.
     * 
     * @param theMenuText
     * @param theStudyIcon
     * @param theStudyInstanceUID
     * @param isPCSMatch
     * @param isCDLaunch
     */
    public StudyMenuItem(String theMenuText, Icon theStudyIcon,
            String theStudyInstanceUID, boolean isPCSMatch, boolean isCDLaunch) {
        // getAvailabilityStatus has to be static because it runs inside the super(...) argument,
        // before the instance exists. CD-launch items get an icon with no status indicator.
        super(theMenuText, isCDLaunch ? new StatusIcon(theStudyIcon)
                : new StatusIcon(theStudyIcon,
                        getAvailabilityStatus(theStudyInstanceUID)));
        this.isPCSMatch = isPCSMatch;

        if (!isCDLaunch) {
            StudyAvailabilityStatusListener aAvailabilityStatusListener = new StudyAvailabilityStatusListener();

            // The status is read again here to decide whether to register the listener and whether
            // to enable the item.
            this.itsAvailabilityCode = getAvailabilityStatus(theStudyInstanceUID);
            // A code of 101 gets no status updates. The listener is registered only for other
            // codes and removes itself once 101 arrives.
            if (this.itsAvailabilityCode != 101) {
                AvailabilityStatusManager
                        .getInstance()
                        .addAvailabilityStatusChangeListener(
                                aAvailabilityStatusListener);
            }

            // The disabled icon is the same StatusIcon, so a disabled item shows the same status
            // fill as an enabled one.
            setDisabledIcon(getIcon());
            // Only 101, -5 and -2 enable the item at creation. Later events can only enable it (on
            // 101) and never disable it.
            setEnabled(this.itsAvailabilityCode == 101
                    || this.itsAvailabilityCode == -5
                    || this.itsAvailabilityCode == -2);
            // Removing the item from its parent unregisters the status listener. Nothing registers
            // it again if the item is re-added.
            addPropertyChangeListener(aAvailabilityStatusListener);
        }
        this.itsStudyIcon = theStudyIcon;
        this.itsStudyInstanceUID = theStudyInstanceUID;
    }

    /**
     * Constructor for the StudyMenuItem displaying the availability
     * status.
     * 
     * @param theMenuText
     *            - Text to be displayed on the Menu Item. i.e. accession
     *            number or string used to display study availability on studyBox
     *            tool tip.
     * @param theStudyIcon
     *            - Study icon to be displayed with Menu item text.
     * @param theStudyInstanceUID
     *            - study Instance UID.
     * @param isPCSMatch
     */
    public StudyMenuItem(String theMenuText, Icon theStudyIcon,
            String theStudyInstanceUID, boolean isPCSMatch) {
        this(theMenuText, theStudyIcon, theStudyInstanceUID, isPCSMatch, false);
    }

    /**
     * Paints the Menu item and draws a "+" marker if the menu item is neither
     * a PCS match nor an MPI match.
     */
    @Override
    public void paint(Graphics g) {
        // The marker is drawn after super.paint so it sits on top. It is placed at x 20, with its
        // baseline at the text height.
        super.paint(g);
        if (!this.isPCSMatch && !this.isMPIMatch) {
            Graphics2D g2d = (Graphics2D) g;
            int y = (int) g2d.getFontMetrics().getStringBounds("+", g2d)
                    .getHeight();
            g2d.drawString("+", 20, y);
        }
    }

    /**
     * Get the availability status for the study.
     * 
     * @param theStudyInstanceUID
     *            UID for the study.
     * @return the availability status code.
     */
    private static int getAvailabilityStatus(String theStudyInstanceUID) {
        itsLogger.debug("StudyStatusMenuItem : getAvailabilityStatus() :Enter");
        // If there is no status container, the code is -2, which is painted grey and leaves the
        // item enabled.
        int status = -2;
        AvailabilityStatusClient.AvailabilityStatusContainer container = AvailabilityStatusManager
                .getInstance().getAvailabilityStatusContainer(
                        theStudyInstanceUID, true, 0L, true);
        if (container != null) {
            status = container.getAvailabilityStatus();
        }
        return status;
    }

    /**
     * This class paints the text and the study availability status in Menu item
     * according to the predefined pattern.
     */
    private static class StatusIcon implements Icon {

        private static final float alpha = 0.5f;
        private static final Color transparentGrey = new Color(0.5f, 0.5f,
                0.5f, alpha);
        /**
         * This uses the int constructor, so alpha is 1 out of 255 and not the 0.5 used by the
         * other colours.
         */
        private static final Color transparentBlack = new Color(0, 0, 0, 1);
        private static final Color transparentRed = new Color(1.0f, 0.14f,
                0.22f, alpha);
        private static final Color transparentOrange = new Color(1.0f, 0.49f,
                0.18f, alpha);
        private static final Color transparentBlue = new Color(0.27f, 0.35f,
                1.0f, alpha);
        private static final Color transparentGreen = new Color(0.0f, 1.0f,
                0.0f, alpha);

        private int itsStatusCode; // availability status code
        private Icon itsFirstIcon = null; // first icon to display
        private Icon itsStudyStatusIcon = null; // second icon to display
        private int itsPCSGap; // constant for PCS
        private int itsGap; // gap between 2 icons
        private int itsSecondIconX;
        private int itsSecondIconY;

        /**
         * Constructor for StatusIcon Note: For a predefined configuration has
         * to be followed i.e. Gap will 2 pixels if status icon is also not
         * displaying and PCS will be displaying at 25 pixels.
         * 
         * @param theFistIcon
         *            : Text or Icon to be displayed.
         * @param theStatusCode
         *            : Availability status for the study.
         */
        StatusIcon(Icon theFistIcon, int theStatusCode) {
            // By default the gap between the two icons is 2 pixels and the left offset is 25.
            this(theFistIcon, theStatusCode, 2, 25);
        }

        /**
         * Constructor for the StatusIcon without a study status icon.
         * 
         * @param theFistIcon
         *            first icon to display
         */
        StatusIcon(Icon theFistIcon) {
            // The status indicator stays null here, so paintIcon takes the plain branch and
            // itsStatusCode stays 0.
            this.itsFirstIcon = theFistIcon;
            this.itsGap = 2;
            this.itsPCSGap = 25;
        }

        /**
         * Constructor for the StatusIcon
         * 
         * @param theFistIcon
         *            first icon to display
         * @param theStatusCode
         *            Availability status code for the study.
         * @param theGap
         * @param thePCSGap
         */
        StatusIcon(Icon theFistIcon, int theStatusCode, int theGap, int thePCSGap) {
            this.itsFirstIcon = theFistIcon;
            this.itsStatusCode = theStatusCode;
            this.itsGap = theGap;
            this.itsPCSGap = thePCSGap;
            // If the indicator returns null, this icon paints and sizes like the plain one.
            this.itsStudyStatusIcon = AvailabilityStatusIndicator
                    .getStatusIcon();
        }

        /**
         * Paints the study menu item with the study availability status.
         */
        public void paintIcon(Component theComponent, Graphics theGraphics,
                int theX, int theY) {

            if (this.itsStudyStatusIcon != null) {

                // Both branches shift right by itsPCSGap, and getIconWidth includes that shift.
                theX = theX + this.itsPCSGap;
                // display the first icon
                if (this.itsFirstIcon.getIconHeight() > this.itsStudyStatusIcon
                        .getIconHeight()) {
                    // The shorter icon is centred vertically. For example, heights 16 and 10 give
                    // an offset of 3.
                    this.itsSecondIconY = theY
                            + (this.itsFirstIcon.getIconHeight() - this.itsStudyStatusIcon
                                    .getIconHeight()) / 2;
                    this.itsFirstIcon.paintIcon(theComponent, theGraphics,
                            theX, theY);
                } else if (this.itsFirstIcon.getIconHeight() <= this.itsStudyStatusIcon
                        .getIconHeight()) {
                    this.itsSecondIconY = theY;
                    this.itsFirstIcon.paintIcon(theComponent, theGraphics,
                            theX,
                            theY
                                    + (this.itsStudyStatusIcon.getIconHeight() - this.itsFirstIcon
                                            .getIconHeight()) / 2);
                }

                // display the second icon
                this.itsSecondIconX = theX + this.itsFirstIcon.getIconWidth()
                        + this.itsGap;

                // display the study status icon
                this.itsStudyStatusIcon.paintIcon(theComponent, theGraphics,
                        this.itsSecondIconX, this.itsSecondIconY);

                // fill the icon with the appropriate color
                int aProgressAngle = setIconColor(theGraphics, this.itsStatusCode);
                // The arc starts at 90 degrees (twelve o'clock), and a negative extent sweeps
                // clockwise. A status of 25 fills a quarter.
                theGraphics.fillArc(this.itsSecondIconX, this.itsSecondIconY,
                        this.itsStudyStatusIcon.getIconWidth(),
                        this.itsStudyStatusIcon.getIconHeight(), 90,
                        aProgressAngle);
            } else {
                // display the icon at required spacing from PCS
                theX = theX + this.itsPCSGap;
                // These positions are kept up to date even without a status indicator.
                this.itsSecondIconY = theY;
                this.itsFirstIcon.paintIcon(theComponent, theGraphics, theX, theY);

                // take care of the subsequent icons
                this.itsSecondIconX = theX;

            }
        }

        /**
         * With a 16-pixel first icon and a 10-pixel indicator, the width is 16 + 2 + 10 + 25 = 53.
         */
        public int getIconWidth() {
            return this.itsStudyStatusIcon != null ? this.itsFirstIcon.getIconWidth()
                    + this.itsGap + this.itsStudyStatusIcon.getIconWidth() + this.itsPCSGap
                    : this.itsPCSGap + this.itsFirstIcon.getIconWidth();
        }

        public int getIconHeight() {
            return this.itsStudyStatusIcon != null ? Math.max(this.itsFirstIcon.getIconHeight(),
                            this.itsStudyStatusIcon.getIconHeight())
                    : this.itsFirstIcon.getIconHeight();
        }

        /**
         * Set the color of the study status icon. A negative status code fills
         * the whole circle with the color of that status (blue, red, black,
         * grey or orange); a non-negative code is a percentage that is filled
         * in green.
         * 
         * @param theGraphics
         * @param availabilityStatus
         * @return the progress angle.
         */
        private int setIconColor(Graphics theGraphics, int availabilityStatus) {
            int progressAngle;
            if (availabilityStatus < 0) {
                if (availabilityStatus == -1) {

                    theGraphics.setColor(transparentBlue);
                } else if (availabilityStatus == -4) {
                    theGraphics.setColor(transparentRed);

                } else if (availabilityStatus == -5) {

                    theGraphics.setColor(transparentBlack);
                } else if (availabilityStatus == -2) {

                    theGraphics.setColor(transparentGrey);
                } else if (availabilityStatus == -3) {

                    theGraphics.setColor(transparentOrange);
                }
                // Every negative code fills the whole circle. A negative code that is not listed,
                // such as -100, keeps whatever colour the Graphics already had.
                progressAngle = -360;
            } else {
                // process the value and fill

                theGraphics.setColor(transparentGreen);
                // The value is truncated toward zero. 75 gives -270, and 33 gives -118 from
                // -118.8. Values over 100 sweep more than a full turn, so 101 gives -363.
                progressAngle = (int) (-360 * ((double) availabilityStatus / (double) 100));
            }
            return progressAngle;

        }
    }

    /**
     * Listener class for the study availability status.
     * 
     */
    private class StudyAvailabilityStatusListener implements
            AvailabilityStatusChangeListener, PropertyChangeListener {

        public void handleAvailabilityStatusChangeEvent(
                AvailabilityStatusChangeEvent theEvent) {
            // Only events whose map contains this item's UID change it. The cast is needed because
            // the map value is read without a type.
            if (theEvent.getUnmodifiableStatusMap().get(
                    StudyMenuItem.this.itsStudyInstanceUID) != null) {
                int aAvailabilityStatus = theEvent
                        .getUnmodifiableStatusMap()
                        .get(StudyMenuItem.this.itsStudyInstanceUID)
                        .getAvailabilityStatus();
                // Each update replaces the icon with a new StatusIcon for the new code. The
                // disabled icon is kept in step with it.
                StudyMenuItem.this.setIcon(new StatusIcon(
                        StudyMenuItem.this.itsStudyIcon, aAvailabilityStatus));
                StudyMenuItem.this.setDisabledIcon(getIcon());
                if (aAvailabilityStatus == 101) {
                    AvailabilityStatusManager.getInstance()
                            .removeAvailabilityStatusChangeListener(this);
                    StudyMenuItem.this.setEnabled(true);
                }
            }
        }

        public void propertyChange(PropertyChangeEvent theEvt) {
            // JComponent fires "ancestor" with a null new value when the item is removed from its
            // parent. The check uses the code read at construction, not codes that arrive later in
            // events.
            if ("ancestor".equalsIgnoreCase(theEvt.getPropertyName())
                    && theEvt.getNewValue() == null
                    && StudyMenuItem.this.itsAvailabilityCode != 101) {
                AvailabilityStatusManager.getInstance()
                        .removeAvailabilityStatusChangeListener(this);
                itsLogger
                        .debug("Removing AvailabilityStatusChangeListener Listener while dispose");
            }
        }

    }

}
