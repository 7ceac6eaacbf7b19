package com.torvodor.viewer.command.study;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.command.CommandAdapter;
import com.torvodor.viewer.command.CommandMenu;
import com.torvodor.viewer.command.StudyWindowCommandAdapter;
import com.torvodor.viewer.container.SeriesWindowManager;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.CustomLayoutDialog;
import com.torvodor.viewer.synth.ui.LayoutMenu;
import com.torvodor.viewer.ui.LayoutModel;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPopupMenu;

import org.apache.log4j.Logger;

/**
 * Implements the logic to change the layout of series ('images' in a grid) in
 * a StudyWindow
 *
 */
public class SeriesLayout extends StudyWindowCommandAdapter {
    /**
     * To Log execution errors
     */
    private static Logger m_logger = Logger.getLogger(SeriesLayout.class);

    /**
     * No-argument constructor
     */
    public SeriesLayout() {
    }

    /**
     * Both stay 0 when the no-argument constructor is used. The pair 101 by 201 is a marker that
     * execute resolves to 1x2 or 2x1.
     */
    private int m_requestedRows, m_requestedCols;

    /**
     * Construct a new instance of the command object that has a particular
     * layout built in.
     *
     * @param rows    number of rows in the grid of images to display
     * @param columns number of columns in the grid of images to display
     */
    public SeriesLayout(int rows, int columns) {
        m_requestedRows = rows;
        m_requestedCols = columns;
    }

    /**
     * Creates a new ActionListener that shows a layout popup menu below the
     * pressed button; the chosen layout is applied to the series view.
     *
     * @param realSource the real source of the event. This source can help the
     *                   Command find the appropriate StudyWindow object.
     * @return The corresponding ActionListener for this command
     */
    @Override
    public ActionListener createActionListenerWithSource(final Object realSource) {
        return new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                LookAndFeelManager.setSynthLookAndFeel();
                // The event source must be a JButton; the popup is anchored to it.
                JButton button = (JButton) e.getSource();
                LayoutMenu menu = null;
                int seriesRows = PreferenceManager.getInstance().getPreferenceAsInt("seriesLayoutRows", 6);
                int seriesCols = PreferenceManager.getInstance().getPreferenceAsInt("seriesLayoutColumns", 6);
                // Only zero falls back to 6x6; other values, including negatives, go to the menu
                // unchanged.
                if (seriesRows == 0 || seriesCols == 0) { // A zero row or column count falls back to 6x6
                    menu = new LayoutMenu(null, 6, 6);
                } else { // Use the rows and columns from the preferences
                    menu = new LayoutMenu(null, seriesRows, seriesCols);
                }
                // The handler is bound to the study window found when the button is pressed.
                menu.addActionListener(new StudyWindowLayoutHandler(findStudyWindow(realSource)));

                JPopupMenu pMenu = menu.getPopupMenu();
                /*
                 * By setting it to false the menu will not be selected whenever the layout is
                 * changed
                 */
                pMenu.setFocusable(false);
                // Registers the shared CommandMenu listener for all mouse events and points it at
                // this popup before the popup is shown.
                Toolkit.getDefaultToolkit().addAWTEventListener(CommandMenu.aListener, AWTEvent.MOUSE_EVENT_MASK);
                CommandMenu.aListener.setPopUpMenu(pMenu);
                // Shown at the button's left edge, just below its bottom (y equals the button
                // height).
                pMenu.show(button, 0, button.getHeight());
            }
        };
    }

    /**
     * Set the number of rows/columns in the series window of each study window
     * and revalidate it immediately.
     *
     * @param source the source is either a StudyWindow, or a StudyWindowManager
     */
    @Override
    public void execute(Object source) {
        StudyWindow[] studyWindows;

        // A StudyWindowManager source applies the layout to every one of its windows; any other
        // source applies it to the single window found for it.
        if (source instanceof StudyWindowManager) {
            StudyWindowManager aManager = (StudyWindowManager) source;
            studyWindows = aManager.getWindows();
        } else {
            studyWindows = new StudyWindow[1];
            studyWindows[0] = findStudyWindow(source);
        }
        for (int i = 0; i < studyWindows.length; i++) {
            SeriesWindowManager seriesContainer = studyWindows[i].getSeriesWindowManager();
            if (seriesContainer != null) { // can be null
                // Floatable study windows keep their own layout.
                if (!seriesContainer.getOwner().isFloatableStudyWindow()) {
                    // The marker is replaced in the fields on first use. Later windows in this
                    // loop and later calls on this instance then reuse the resolved layout instead
                    // of toggling again. Example: one cell gives 1x2; any other count gives 2x1.
                    if ((m_requestedRows == 101) && (m_requestedCols == 201)) { // special linking numbers corresponding
                                                                                // to 1x2 or 2x1
                        // set the layout to 1x2 if one row only is in use; otherwise, set 2x1 This
                        // toggles between those two.
                        int aNumCells = seriesContainer.getOwner().getOwner().getLayoutModel().getNumCells();
                        if (aNumCells == 1) {
                            m_requestedRows = 1;
                            m_requestedCols = 2;
                        } else {
                            m_requestedRows = 2;
                            m_requestedCols = 1;
                        }
                    }

                    seriesContainer.setLayoutModel(new LayoutModel(m_requestedRows, m_requestedCols), true);
                    seriesContainer.setPreferredLayout();
                    seriesContainer.revalidate();
                }
            }
        }
    }

    class StudyWindowLayoutHandler implements ActionListener {

        private StudyWindow m_studyWindow;

        public StudyWindowLayoutHandler(StudyWindow studyWindow) {
            m_studyWindow = studyWindow;
        }

        @Override
        public void actionPerformed(ActionEvent theEvent) {
            if (theEvent.getSource() instanceof LayoutMenu) {
                String actionCommand = theEvent.getActionCommand();
                // A cancelled or invalid custom dialog leaves the layout unchanged.
                if (LayoutMenu.isManual(actionCommand)) {
                    com.torvodor.viewer.synth.ui.model.LayoutModel model = CustomLayoutDialog
                            .showDialog(m_studyWindow.getImageViewerContainer().getCurrentFrame());
                    if (model != null && model.isValid()) {
                        // A new command is built so the chosen layout does not alter this
                        // instance's fields.
                        CommandAdapter theCommand = new SeriesLayout(model.getRow(), model.getColumn());
                        theCommand.execute(m_studyWindow);
                    }
                } else {
                    // Only a two-element result, rows then columns, is applied.
                    int[] layout = LayoutMenu.getLayout(actionCommand);
                    if (layout != null && layout.length == 2) {
                        SeriesLayout seriesLayout = new SeriesLayout(layout[0], layout[1]);
                        seriesLayout.execute(m_studyWindow);
                    }
                }
            }
        }
    }
}
