/*
 * Shows a read-only summary of one worklist definition in a titled panel: eight caption/value
 * rows, then a blocks sub-panel, a caching-options sub-panel and a filler. setCurrentItem fills
 * every value from the definition, or blanks them when given null, and hands the same definition
 * to both sub-panels. Helpers turn column sort indexes into sort labels, action codes into button
 * titles and status-change settings into text. The code-to-title map is read once from the
 * service's dictionary at construction.
 */
package com.torvodor.viewer.synth.management.worklist;

import com.torvodor.rtwl.client.WorklistManagementService;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.synth.ui.widget.TextAreaLabel;
import com.zennerel.worklist.definition.DisplayColumn;
import com.zennerel.worklist.definition.StatusChangeAction;
import com.zennerel.worklist.definition.WorklistButton;
import com.zennerel.worklist.definition.WorklistDefinition;
import com.zennerel.worklist.definition.WorklistDictionary;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.border.TitledBorder;

/**
 * Summary Panel for Worklist Block - Displays all the Worklist Details and "block panel"
 *
 */
public class WorklistSummaryPanel
        extends com.torvodor.viewer.synth.management.ManagementPanel.SummaryPanel<WorklistDefinition> {

    private static final long serialVersionUID = 1L;

    /**
     * Supplies dimension names and the dictionary; it must be set before fillActionTitlesMap runs,
     * which is why it is assigned first in the constructor.
     */
    private final WorklistManagementService service;

    private final BlocksSummaryPanel blocksPanel;
    private final CachingOptionsSummaryPanel cachingPanel;

    // individual item value
    private TextAreaLabel enabledLabel;
    private TextAreaLabel forceCountLabel;
    private TextAreaLabel primaryDimensionLabel;
    private TextAreaLabel columnsLabel;
    private TextAreaLabel actionsLabel;
    private TextAreaLabel defaultActionLabel;
    private TextAreaLabel statusActionsLabel;
    private TextAreaLabel consolidatedView;
    private final TitledBorder titleBorder;
    /**
     * Button code to button title, filled once in the constructor; when a code appears more than
     * once, the last button read wins.
     */
    private Map<String, String> actionsTitleMap;

    /**
     * Constructor
     *
     * @param service
     */
    public WorklistSummaryPanel(WorklistManagementService service) {
        this.service = service;
        // Needs service already assigned, since it reads the dictionary's buttons.
        fillActionTitlesMap();

        setMinimumSize(new Dimension(250, 250));

        setLayout(new GridBagLayout());
        setName("WorklistSummaryPanel");

        titleBorder = BorderFactory.createTitledBorder( BorderFactory.createLineBorder(new Color(168, 191, 175)),
                                                        "Worklist Block", TitledBorder.LEADING, TitledBorder.DEFAULT_POSITION,
                                                        new Font("Dialog", Font.BOLD, 12));
        // Kept in titleBorder so setCurrentItem can swap in the worklist name later.
        setBorder(titleBorder);

        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 5, 5, 10);
        c.ipady = 4;
        c.weightx = 1;
        c.weighty = 0;
        c.anchor = GridBagConstraints.NORTHWEST;

        // createLabel advances gridy once per call, so the eight rows take gridy 0 to 7 and the
        // blocks panel lands on row 8.
        c.gridy = 0;

        // set the column details
        enabledLabel = createLabel(c, "Display in List");
        forceCountLabel = createLabel(c, "Force Count");
        primaryDimensionLabel = createLabel(c, "Primary Dimension");
        columnsLabel = createLabel(c, "Columns");
        actionsLabel = createLabel(c, "Actions");
        defaultActionLabel = createLabel(c, "Double Click Action");
        statusActionsLabel = createLabel(c, "Change Statuses");
        consolidatedView = createLabel(c, "Consolidated View");

        blocksPanel = new BlocksSummaryPanel(service);
        // Sub-panels span both the caption and value columns.
        c.gridwidth = 2;
        c.weighty = 0;
        add(blocksPanel, c);

        cachingPanel = new CachingOptionsSummaryPanel(service);
        c.gridy++;
        add(cachingPanel, c);

        // always empty panel on base to take up left over space
        c.gridy++;
        // Only this last filler gets vertical weight, so extra height collects below the content
        // rather than spreading the rows apart.
        c.weighty = 1;
        add(new JLabel(""), c);
    }

    /**
     * Adds a caption in column 0 and an empty value in column 1 on the current row, then moves the
     * shared constraints to the next row; calls must therefore follow the order rows should
     * appear.
     */
    private TextAreaLabel createLabel(GridBagConstraints c, String label) {
        c.gridx = 0;
        JLabel jlabel = new JLabel(label);
        add(jlabel, c);

        c.gridx = 1;
        TextAreaLabel valueLabel = new TextAreaLabel("");
        valueLabel.setColumns(20);
        add(valueLabel, c);

        // reset the x index
        c.gridx = 0;
        // increment y index
        c.gridy++;

        return valueLabel;
    }

    @Override
    public void setCurrentItem(WorklistDefinition wl) {
        // Null clears the shown values but is still passed to both sub-panels below.
        if (wl == null) {
            // blank out all details
            titleBorder.setTitle("");
            enabledLabel.setText("");
            forceCountLabel.setText("");
            primaryDimensionLabel.setText("");
            columnsLabel.setText("");
            actionsLabel.setText("");
            defaultActionLabel.setText("");
            statusActionsLabel.setText("");
            consolidatedView.setText("");
        } else {
            titleBorder.setTitle(wl.getName());
            enabledLabel.setText(wl.isEnabled() ? "Y" : "N");
            forceCountLabel.setText(wl.isForceCount() ? "Y" : "N");
            primaryDimensionLabel.setText(service.getDimensionName(wl.getPrimaryDimensionID()));
            columnsLabel.setText(getColumnList(wl));
            // Absent actions show "-", whereas absent columns or status actions show an empty
            // string.
            if (wl.getActions() == null) {
                actionsLabel.setText("-");
            } else {
                actionsLabel.setText(service.getDictionary()
                                            .getTranslatedList(getActionTitles(wl.getActions()), WorklistDictionary.TranslationDictionary.None));
            }

            defaultActionLabel.setText(wl.getDoubleClickAction());
            statusActionsLabel.setText(getStatusActions(wl));
            consolidatedView.setText(wl.isConsolidatedView() ? "Y" : "N");
        }

        blocksPanel.setWorklist(wl);
        cachingPanel.setWorklist(wl);

        // Text lengths change with each worklist, so layout is redone before repainting.
        revalidate();
        repaint();
    }

    /**
     * Allowed statuses come first; unset dimensions follow on a new line, which starts with a
     * newline even when no statuses were written.
     */
    private String getStatusActions(WorklistDefinition wl) {
        StatusChangeAction sta = wl.getStatusChangeAction();
        if (sta == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        if (sta.getAllowedStatuses() != null) {
            sb.append(service.getDictionary().getTranslatedList(sta.getAllowedStatuses(), WorklistDictionary.TranslationDictionary.Status));
        }
        if (sta.getUnsetDimensions() != null) {
            sb.append("\nUnset Dimension: ")
              .append(service.getDictionary().getTranslatedList(sta.getUnsetDimensions(), WorklistDictionary.TranslationDictionary.Dimension));
        }

        return sb.toString();
    }

    /**
     * Joins non-null column names with ", ", suffixing sort indexes "1" to "3"; for columns A
     * sorted "1", B with no sort index and C sorted "5", the result is "A (Primary Sort), B, C".
     */
    private String getColumnList(WorklistDefinition wl) {
        if (wl.getColumns() == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        for (DisplayColumn col : wl.getColumns()) {
            if (col != null) {
                // The separator depends on the text built so far, so null entries skipped earlier
                // leave no stray comma.
                if (sb.length() > 0) {
                    sb.append(", ");
                }

                sb.append(col.getName());

                if (col.getSortIndex() != null) {
                    switch(col.getSortIndex()) {
                    case "1":
                        sb.append(" (Primary Sort)");
                        break;
                    case "2":
                        sb.append(" (Secondary Sort)");
                        break;
                    case "3":
                        sb.append(" (Tertiary  Sort)");
                        break;
                    default:
                        break;
                    }
                }
            }
        }

        return sb.toString();
    }

    private void fillActionTitlesMap(){
        WorklistButton[] definedActions = service.getDictionary().getButtons();
        actionsTitleMap = new HashMap<String,String>();

        for(WorklistButton action : definedActions){
            actionsTitleMap.put(action.getCode(), action.getTitle());
        }
    }

    /**
     * Result has the same length and order as the codes, and falls back to the code itself when
     * the map has no title or an empty one; with codes ["X", "Y"] and only X mapped to "Exit", it
     * returns ["Exit", "Y"].
     */
    private String[] getActionTitles(String[] actionCodes){
        String[] actionTitles = new String[actionCodes.length];
        for(int i=0; i < actionCodes.length; i++){
            actionTitles[i] = (StringUtils.isNullOrEmpty(actionsTitleMap.get(actionCodes[i])))?actionCodes[i]:actionsTitleMap.get(actionCodes[i]);
        }

        return actionTitles;
    }
}
