/*
 * Edits a relative time window as two pairs of day and hour text fields, one pair for the start
 * and one for the end. The constructor reads the FromDate and ToDate string filters, splits each
 * into its day and hour numbers with the two regex helpers, fills the fields and then builds the
 * layout. updateFilterSet reverses this, joining each pair into a tagged string such as d-1h2 and
 * writing it back, or null when both fields of a pair are empty. A key listener on every field
 * compares the two pairs while the user types and shows or hides a warning label under the fields.
 */
package com.torvodor.viewer.synth.ui.management.worklist.definition.filters;

import com.torvodor.util.StringUtils;
import com.torvodor.viewer.synth.ui.common.RoundedTextField;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.util.SwingUtils;
import com.zennerel.worklist.filter.FilterSet;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * UI to get the time constraints for RTWL.
 */
public class TimeConstraintFilterPanel extends AbstractStringFilterPanel {
    // ~ Static Fields
    // =======================================================================================

    /** The Constant serialVersionUID. */
    private static final long serialVersionUID = -6586175869192486265L;

    // ~ Instance Fields
    // ==============================================================================================

    /** The start days field. */
    private final RoundedTextField startDaysField = new RoundedTextField(5);

    /** The start hours field. */
    private final RoundedTextField startHoursField;

    /** The end days field. */
    private final RoundedTextField endDaysField;

    /** The end hours field. */
    private final RoundedTextField endHoursField;

    /** The its warning label. */
    private final JLabel itsWarningLabel;

    // ~ Constructors
    // ===============================================================================================

    /**
     * This method is the constructor for the TimeConstraintFilterPanel class. Its main task is to
     * create the class
     * 
     * @param filterSet -
     */
    public TimeConstraintFilterPanel(final FilterSet filterSet) {

        // The start days field is already created in its declaration, so only its name is set
        // here, while the other three fields are constructed just before being named.
        this.startDaysField.setName("roundedtextField_StartTimeDays");
        this.startHoursField = new RoundedTextField(5);
        this.startHoursField.setName("roundedtextField_StartTimeHours");
        this.endDaysField = new RoundedTextField(5);
        this.endDaysField.setName("roundedtextField_EndTimeDays");
        this.endHoursField = new RoundedTextField(5);
        this.endHoursField.setName("roundedtextField_EndTimeHours");
        itsWarningLabel = WidgetFactory.getInstance().getJLabel(
            "Start and End time should not be same.");

        // With no filter set both values are null and every field starts empty, because the
        // parsing helpers return an empty string for null or empty input.
        String val = filterSet == null ? null : filterSet
            .getStringFilter(FilterSet.StringTag.FromDate);
        // One stored value feeds both fields: for d-1h2 the days field gets -1 and the hours field
        // gets 2, while for d0 the hours field stays empty.
        this.startDaysField.setText(getDaysFromString(val));
        this.startHoursField.setText(getHoursFromString(val));

        val = filterSet == null ? null : filterSet
            .getStringFilter(FilterSet.StringTag.ToDate);
        this.endDaysField.setText(getDaysFromString(val));
        this.endHoursField.setText(getHoursFromString(val));
        initUI();
    }

    // ~ Methods
    // ====================================================================================================

    /**
     * Method to initialize the UI.
     */
    private void initUI() {
        // Preferred and maximum size are both fixed at 50 by 20 so the horizontal boxes below
        // cannot stretch the fields across the row.
        final Dimension fieldDimensons = new Dimension(50, 20);
        this.startDaysField.setPreferredSize(fieldDimensons);
        this.startDaysField.setMaximumSize(fieldDimensons);
        this.startHoursField.setPreferredSize(fieldDimensons);
        this.startHoursField.setMaximumSize(fieldDimensons);
        this.endDaysField.setPreferredSize(fieldDimensons);
        this.endDaysField.setMaximumSize(fieldDimensons);
        this.endHoursField.setPreferredSize(fieldDimensons);
        this.endHoursField.setMaximumSize(fieldDimensons);

        // A zero-row, one-column grid stacks the help text and the two time rows in a single
        // column of equal-height cells.
        JPanel box = new JPanel(new GridLayout(0, 1));
        box.add(new JLabel(
            "<html>Only the cases which are scheduled after the start time and before the end time will display on the RTWL. For example:<br />"+
                    "\t If Start time = -1 Days, End Time = 0 Days, RTWL would show studies/orders from 1 day(s) ago to present time.<br />"+
                    "\t If Start time = -2 Days, End Time = 2 Days, RTWL would show studies/orders from 2 day(s) ago to 2 day(s) in the future.<br />"+
                    "\t If Start time = 0 Days, End Time =, RTWL would show studies/orders from present time.<br />"+
                    "\t If Start time = -1 Days, End Time = 0 Days and 2 Hours, RTWL would show studies/orders from 1 day(s) ago to 0 day(s)" +
                    " 2 hour(s) in the future.</html>"));
        box.setAlignmentX(Component.LEFT_ALIGNMENT);
        
        final Component rigidArea = Box.createRigidArea(new Dimension(20, 0));
        Box aPanel = Box.createHorizontalBox();
        aPanel.add(new JLabel("Start Time:   "));
        aPanel.add(this.startDaysField);
        // Each of the four fields gets its own listener instance, so a keystroke in any field
        // rechecks both pairs.
        this.startDaysField.addKeyListener(new TextBoxKeyListener());
        aPanel.add(rigidArea);
        aPanel.add(new JLabel(" Days "));
        aPanel.add(rigidArea);
        aPanel.add(this.startHoursField);
        this.startHoursField.addKeyListener(new TextBoxKeyListener());
        aPanel.add(rigidArea);
        aPanel.add(new JLabel(" Hours "));
        aPanel.add(rigidArea);
        aPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        box.add(aPanel);

        aPanel = Box.createHorizontalBox();
        aPanel.add(new JLabel("End Time:   "));
        aPanel.add(rigidArea);
        aPanel.add(this.endDaysField);
        this.endDaysField.addKeyListener(new TextBoxKeyListener());
        aPanel.add(rigidArea);
        aPanel.add(new JLabel(" Days "));
        aPanel.add(rigidArea);
        aPanel.add(this.endHoursField);
        this.endHoursField.addKeyListener(new TextBoxKeyListener());
        aPanel.add(rigidArea);
        aPanel.add(new JLabel(" Hours "));
        aPanel.add(rigidArea);
        
        box.add(aPanel);

        // The warning row is placed in the south of the panel, padded 5 pixels on the left and 10
        // on the right, and stays hidden until the listener finds matching start and end times.
        final Box aWarningPanel = Box.createHorizontalBox();
        aWarningPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 10));
        aWarningPanel.add(itsWarningLabel);
        add(box, BorderLayout.CENTER);
        add(aWarningPanel, BorderLayout.SOUTH);
        itsWarningLabel.setVisible(false);
        SwingUtils.alignHorizontalAllComponents(this, 0f);
    }

    /**
     * Method to get the values from the UI and update the filterSet.
     * 
     * @param filterSet -
     */
    @Override
    public void updateFilterSet(final FilterSet filterSet) {
        String val;
        // One builder is reused for both strings. A part is added only when its field is
        // non-empty, days before hours, so days -1 and hours 2 give d-1h2 and hours alone give h2.
        // The text is appended exactly as typed.
        final StringBuilder sb = new StringBuilder();
        if (!StringUtils.isNullOrEmpty(this.startDaysField.getText())) {
            sb.append("d").append(this.startDaysField.getText());
        }
        if (!StringUtils.isNullOrEmpty(this.startHoursField.getText())) {
            sb.append("h").append(this.startHoursField.getText());
        }

        val = sb.toString();
        // An empty result is stored as null rather than an empty string, so clearing both start
        // fields removes the start bound.
        filterSet.setFilter(FilterSet.StringTag.FromDate, val.length() == 0 ? null : val);
        // Resetting the length discards the start string before the end string is built in the
        // same builder.
        sb.setLength(0);
        if (!StringUtils.isNullOrEmpty(this.endDaysField.getText())) {
            sb.append("d").append(this.endDaysField.getText());
        }
        if (!StringUtils.isNullOrEmpty(this.endHoursField.getText())) {
            sb.append("h").append(this.endHoursField.getText());
        }
        val = sb.toString();
        // The same null rule applies to the end bound, so with both end fields blank ToDate is
        // cleared, matching the help text case with no end time.
        filterSet.setFilter(FilterSet.StringTag.ToDate, val.length() == 0 ? null : val);

    }

    /**
     * Method to return the hours from the start time and end time string.
     * 
     * @param timeConstraintString -
     * @return String
     */
    private String getHoursFromString(final String timeConstraintString) {
        String result = "";
        if (!StringUtils.isNullOrEmpty(timeConstraintString)) {
            // The pattern takes the letter h, an optional minus and one or more digits. Because
            // find returns the first such run anywhere in the string, d-1h2 matches h2.
            final Pattern TimeConstraintPattern = Pattern.compile("h-?[\\d]+");
            final Matcher aMatch = TimeConstraintPattern.matcher(timeConstraintString);
            if (aMatch.find()) {
                final String days = aMatch.group();
                if (!StringUtils.isNullOrEmpty(days)) {
                    // Splitting h-3 on h yields an empty first element and -3, so index 1 holds
                    // the signed number. When nothing matches, the result stays an empty string.
                    final String daysNum[] = days.split("h");
                    result = daysNum[1];
                }
            }
        }

        return result;
    }

    /**
     * Method to return the days from the start time and end time string.
     * 
     * @param timeConstraintString -
     * @return String
     */
    private String getDaysFromString(final String timeConstraintString) {
        String result = "";
        if (!StringUtils.isNullOrEmpty(timeConstraintString)) {
            // The scheme is the same as in the hours helper, with d as the marker: d-1h2 matches
            // d-1 and the result is -1, while a string holding only hours, such as h5, returns an
            // empty string.
            final Pattern timeConstraintPattern = Pattern.compile("d-?[\\d]+");
            final Matcher aMAtch = timeConstraintPattern.matcher(timeConstraintString);
            if (aMAtch.find()) {
                final String days = aMAtch.group();
                if (!StringUtils.isNullOrEmpty(days)) {
                    final String daysNum[] = days.split("d");
                    result = daysNum[1];
                }
            }
        }

        return result;
    }

    // ~ Inner Classes
    // ==============================================================================================
    /**
     * Key listener for the time fields. Shows the warning label when the start and end time
     * are the same, and hides it again on the next key press.
     */
    private class TextBoxKeyListener extends KeyAdapter {

        /*
         * (non-Javadoc)
         * 
         * @see
         * java.awt.event.KeyAdapter#keyReleased(java.awt.event.KeyEvent)
         */
        @Override
        public void keyReleased(final KeyEvent e) {
            // The warning needs all four fields to line up: start days non-blank and equal to end
            // days, and start hours non-blank and equal to end hours. The comparison ignores case,
            // and only the blank checks trim. With start 1 and 2 against end 1 and 2 the warning
            // shows, but if the hours are blank nothing shows even when the days match.
            if (!StringUtils.isNullOrEmpty(TimeConstraintFilterPanel.this.startDaysField
                .getText().trim())
                && TimeConstraintFilterPanel.this.startDaysField
                    .getText()
                    .equalsIgnoreCase(TimeConstraintFilterPanel.this.endDaysField.getText())
                && !StringUtils.isNullOrEmpty(TimeConstraintFilterPanel.this.startHoursField
                    .getText().trim())
                && TimeConstraintFilterPanel.this.startHoursField
                    .getText()
                    .equalsIgnoreCase(TimeConstraintFilterPanel.this.endHoursField.getText())) {
                itsWarningLabel.setVisible(true);
            }
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * java.awt.event.KeyAdapter#keyPressed(java.awt.event.KeyEvent)
         */
        @Override
        public void keyPressed(final KeyEvent e) {

            // Every key press hides the label, so each keystroke clears the warning and the
            // following release decides again whether it should show.
            if (itsWarningLabel.isVisible()) {
                itsWarningLabel.setVisible(false);
            }
        }
    }
}
