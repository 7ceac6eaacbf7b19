/*
 * Shows a read-only table of series inside an ExpandPanel whose title carries the series and image
 * counts. The constructor stores the series list and then calls initGUI. initGUI gets the scroll
 * pane, the scroll pane getter installs the table, and the table getter copies the rows and column
 * names of a SeriesTableDataModel into a fresh DefaultTableModel kept in itsModel.
 * isSeriesInformationAvailable reads that model, so it depends on initGUI having run in the
 * constructor.
 */
package com.torvodor.viewer.synth.ui.common;

import com.torvodor.study.model.Series;
import com.torvodor.util.SortableArrayList;
import com.torvodor.viewer.synth.ui.model.SeriesTableDataModel;
import com.torvodor.viewer.synth.ui.widget.ExpandPanel;
import com.torvodor.viewer.synth.ui.widget.ShadedLabel;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;

public class SeriesInformationPanel extends ExpandPanel {

    private static final long serialVersionUID = 1L;

    // GUI Components
    private JScrollPane       itsScrollPane;
    private SeriesTable       itsSeriesTable;

    // Data
    private SortableArrayList<Series> itsSeriesList;

    private DefaultTableModel         itsModel;

    public SeriesInformationPanel(int theSeriesCount,
                                  int theImageCount,
                                  SortableArrayList<Series> theSeriesList) {

        // The title text is built from the two counts, so 3 series and 120 images give
        // "Series/Images(3/120)". The counts are shown as passed and are not checked against the
        // list.
        super("Series/Images(" + theSeriesCount + "/" + theImageCount + ")",
              true, true,
              Color.WHITE, Color.BLACK,
              new Color(56, 56, 56),
              new Color(56, 56, 56),
              new Color(56, 56, 56),
              0.1f, 0.3f, Color.white);

        // Set data.
        itsSeriesList = theSeriesList;

        // Create the GUI
        this.initGUI();
    }

    private void initGUI() {
        // The scroll pane goes in the NORTH slot of a BorderLayout, so it keeps its preferred
        // height and does not stretch to fill the panel.
        this.getContentPane()
            .add(this.getItsScrollPane(),
                 java.awt.BorderLayout.NORTH);
    }

    private JScrollPane getItsScrollPane() {
        // The scroll pane is created once, with a preferred size of 710 by 94 pixels, and reused
        // on later calls.
        if (this.itsScrollPane == null) {
            this.itsScrollPane = new JScrollPane();
            this.itsScrollPane.setPreferredSize(new Dimension(710, 94));
        }
        // This runs on every call, so each call also rebuilds the table model through
        // getSeriesTable.
        this.itsScrollPane.setViewportView(this.getSeriesTable());
        return this.itsScrollPane;
    }

    /**
     * Reuses one SeriesTable but builds a new model from the current series list on each call and
     * stores it in itsModel. Later changes to the list show only after another call.
     */
    private JTable getSeriesTable() {
        if (this.itsSeriesTable == null) {
            this.itsSeriesTable = new SeriesTable();
        }

        SeriesTableDataModel dataModel = new SeriesTableDataModel(
                                                                  this.itsSeriesList);
        itsModel = new DefaultTableModel(dataModel.getRows(),
                                         dataModel.getColumnNames());

        this.itsSeriesTable.setModel(itsModel);
        this.itsSeriesTable.setBorder(new EmptyBorder(15, 15, 15, 15));
        this.itsSeriesTable.setBackground(Color.white);
        // This replaces the all-columns resize mode set in the SeriesTable constructor.
        this.itsSeriesTable.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        // A disabled JTable ignores selection and editing, so the table only displays data.
        this.itsSeriesTable.setEnabled(false);
        return this.itsSeriesTable;
    }


    class SeriesTable extends JDataTable
    {
        private static final long serialVersionUID = 1L;

        /**
         * Sets 25-pixel rows with no grid lines and lets the table fill the viewport height. The
         * header-centering step casts the header's default renderer to DefaultTableCellRenderer
         * and throws ClassCastException if it is any other kind.
         */
        public SeriesTable() {
            super();
            this.setRowHeight(25);
            this.setShowGrid(false);
            this.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
            this.setFillsViewportHeight(true);

            // Override column headers so that each header is centered.
            JTableHeader header = this.getTableHeader();
            ((DefaultTableCellRenderer) header.getDefaultRenderer())
                .setHorizontalAlignment(SwingConstants.CENTER);
        }
    }


    /**
     * Each call restyles the label that ExpandPanel returns, giving it a 100 by 20 preferred size,
     * near-white text and a bold 13-point font from WidgetFactory.
     */
    @Override
    public ShadedLabel getTitleLabel() {
        ShadedLabel aTitleLabel = super.getTitleLabel();
        aTitleLabel.setPreferredSize(new Dimension(100, 20));
        aTitleLabel.setForeground(new Color(240, 240, 240));
        aTitleLabel.setFont(WidgetFactory.getInstance()
            .getDefaultFont(Font.BOLD, 13));
        aTitleLabel.setAlignmentY(0.5f);
        return aTitleLabel;
    }


    /**
     * Answers from the row count of the model built during construction, so an empty series list
     * gives false and any row gives true.
     */
    public boolean isSeriesInformationAvailable() {
        if (itsModel.getRowCount() == 0) {
            return false;
        } else {
            return true;
        }
    }
}
