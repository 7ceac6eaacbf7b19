/*
 * Shows the details of one worklist block as caption/value rows in a GridBagLayout, titled with
 * the block's name, with a FilterSummaryPanel for its filters below. The constructor builds all
 * rows once; setCurrentItem then fills them from a block or clears them for null. The service is
 * used only to turn hidden status codes into display names.
 */
package com.torvodor.viewer.synth.management.worklist;

import com.torvodor.rtwl.client.WorklistManagementService;
import com.torvodor.viewer.synth.management.ManagementPanel;
import com.torvodor.viewer.synth.ui.widget.TextAreaLabel;
import com.zennerel.worklist.definition.WorklistBlockDefinition;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.border.TitledBorder;

/*
 * Worklist block detail panel which shows all the worklist block information.
 *
 */
public class WorklistBlockSummaryPanel extends ManagementPanel.SummaryPanel<WorklistBlockDefinition> {

    private static final long serialVersionUID = 1L;

    /**
     * Column counts passed to TextAreaLabel.setColumns; the description uses the wider one.
     */
    private static final int SMALL_LABEL = 20;
    private static final int LARGE_LABEL = 40;

    private final WorklistManagementService service;
    private final TitledBorder titleBorder;
    private final TextAreaLabel displayNameLabel;
    private final TextAreaLabel descriptionLabel;
    private final TextAreaLabel defaultViewLabel;
    private final TextAreaLabel maxExamsLabel;
    private final TextAreaLabel showPriorsLabel;
    private final TextAreaLabel hideStatusesLabel;
    private final TextAreaLabel hideBlockLabel;
    private FilterSummaryPanel filterPanel;

    public WorklistBlockSummaryPanel(WorklistManagementService service) {
        this.service = service;
        filterPanel = new FilterSummaryPanel(service);

        // One GridBagConstraints object is shared across all rows; createLabel mutates it, so rows
        // stack in the order they are created.
        setMinimumSize(new Dimension(250, 250));
        setLayout(new GridBagLayout());

        titleBorder = BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(new Color(168, 191, 175)), "Worklist Block", TitledBorder.LEADING,
                TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 12));
        setBorder(titleBorder);
        GridBagConstraints c = new GridBagConstraints();

        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 5, 5, 10);
        c.ipady = 4;

        c.weightx = 1.0;
        c.weighty = 0.0;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.gridy = 0;
        // Seven rows occupy gridy 0 to 6. Each createLabel call leaves gridy one higher, so the
        // filter panel lands at gridy 7.
        displayNameLabel = createLabel(c, "Display Name", SMALL_LABEL);
        displayNameLabel.setName("TextAreaLabel_DisplayName");
        descriptionLabel = createLabel(c, "Description", LARGE_LABEL);
        descriptionLabel.setName("TextAreaLabel_Description");
        defaultViewLabel = createLabel(c, "Default View", SMALL_LABEL);
        defaultViewLabel.setName("TextAreaLabel_DefaultView");
        maxExamsLabel = createLabel(c, "Maximum exams", SMALL_LABEL);
        maxExamsLabel.setName("TextAreaLabel_MaximumExams");
        showPriorsLabel = createLabel(c, "Show Priors", SMALL_LABEL);
        showPriorsLabel.setName("TextAreaLabel_ShowPriors");
        hideBlockLabel = createLabel(c, "Hide Block", SMALL_LABEL);
        hideBlockLabel.setName("TextAreaLabel_HideBlock");
        hideStatusesLabel = createLabel(c, "Hide Criteria", SMALL_LABEL);
        hideStatusesLabel.setName("TextAreaLabel_HideStatuses");

        // The filter panel spans both columns, and weighty 1.0 lets it take all spare vertical
        // space while the label rows keep weighty 0.
        c.gridwidth = 2;
        c.weighty = 1.0;
        add(filterPanel, c);

        setName("panel_WorklistBlockSummaryPanel");
    }

    /**
     * Puts the caption at gridx 0 and an empty value label at gridx 1, then resets gridx to 0 and
     * advances gridy so the next call starts a new row.
     */
    private TextAreaLabel createLabel(GridBagConstraints c, final String label, final int valueLabelWidth) {
        c.gridx = 0;
        JLabel jlabel = new JLabel(label);
        add(jlabel, c);
        c.gridx = 1;
        TextAreaLabel valueLabel = new TextAreaLabel("");
        valueLabel.setColumns(valueLabelWidth);
        add(valueLabel, c);
        c.gridx = 0;
        c.gridy += 1;
        return valueLabel;
    }

    /**
     * Joins the display names of the hidden statuses with ", " and returns "-" when there are none
     * or the list is null. With the exclude flag set, "not " is prefixed, so two statuses shown as
     * "Read" and "Final" become "not Read, Final".
     */
    private String getStatusLabelText(final WorklistBlockDefinition wb) {
        StringBuilder sb = new StringBuilder();
        if (wb.getHideStatuses() != null)
            for (String stat : wb.getHideStatuses()) {
                if (sb.length() > 0)
                    sb.append(", ");
                sb.append(service.getStatusDisplayName(stat));
            }
        if (sb.length() == 0)
            return "-";

        if (wb.isHideStatusesExclude()) {
            sb.insert(0, "not ");
        }
        return sb.toString();
    }

    @Override
    public void setCurrentItem(WorklistBlockDefinition wb) {
        // A null block clears every label, the border title and the filter panel, leaving the
        // layout in place.
        if (wb == null) {
            titleBorder.setTitle("");
            displayNameLabel.setText("");
            descriptionLabel.setText("");
            defaultViewLabel.setText("");
            maxExamsLabel.setText("");
            showPriorsLabel.setText("");
            hideBlockLabel.setText("");
            hideStatusesLabel.setText("");
            filterPanel.setFilters(null);
        } else {
            titleBorder.setTitle(wb.getName());
            displayNameLabel.setText(wb.getDisplayName());
            descriptionLabel.setText(wb.getDescription());
            defaultViewLabel.setText(wb.getDefaultView().name());
            maxExamsLabel.setText(String.valueOf(wb.getMaxExams()));
            showPriorsLabel.setText(wb.isShowPriors() ? "Yes" : "No");
            hideBlockLabel.setText(wb.isHideBlock() ? "Yes" : "No");
            hideStatusesLabel.setText(getStatusLabelText(wb));
            filterPanel.setFilters(wb.getFilters());
        }
        // The border title and label texts change size, so the layout is recomputed and redrawn.
        revalidate();
        repaint();
    }

}
