/*
 * Offers a study window layout menu whose grid size is fixed when the command is built, and
 * applies the chosen layout to one study window. getMenuItem resolves the study window from the
 * source and attaches a handler bound to it. When the user picks an entry, the handler either
 * opens the custom layout dialog or reads the preset grid from the entry. Both paths then build a
 * new SeriesLayout with the rows and columns and execute it on that window, so the resizing itself
 * is done by SeriesLayout.
 */
package com.torvodor.viewer.command.study;

import com.torvodor.viewer.command.CommandAdapter;
import com.torvodor.viewer.command.StudyWindowCommandAdapter;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.synth.ui.CustomLayoutDialog;
import com.torvodor.viewer.synth.ui.LayoutMenu;
import com.torvodor.viewer.synth.ui.model.LayoutModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

/**
 * This class supports the layout menu command.
 *
 */
public class SeriesWindowLayoutMenu extends StudyWindowCommandAdapter {

    /**
     * Applies the layout selected in the layout menu to a study window.
     */
    class StudyWindowLayoutHandler implements ActionListener {

        private StudyWindow m_studyWindow;

        public StudyWindowLayoutHandler(StudyWindow studyWindow) {
            m_studyWindow = studyWindow;
        }

        @Override
        public void actionPerformed(ActionEvent theEvent) {
            // Only events raised by a LayoutMenu are acted on; events from any other source fall
            // through and do nothing.
            if (theEvent.getSource() instanceof LayoutMenu) {
                String actionCommand = theEvent.getActionCommand();
                if (LayoutMenu.isManual(actionCommand)) {
                    LayoutModel model = CustomLayoutDialog
                            .showDialog(m_studyWindow.getImageViewerContainer().getCurrentFrame());
                    // A cancelled dialog (null) or an invalid model leaves the current layout
                    // untouched.
                    if (model != null && model.isValid()) {
                        CommandAdapter theCommand = new SeriesLayout(model.getRow(), model.getColumn());
                        theCommand.execute(m_studyWindow);
                    }
                } else {
                    int[] layout = LayoutMenu.getLayout(actionCommand);
                    // The entry must parse to exactly a row count and a column count, for example
                    // [2, 3] becomes SeriesLayout(2, 3); null or any other length is ignored.
                    if (layout != null && layout.length == 2) {
                        SeriesLayout seriesLayout = new SeriesLayout(layout[0], layout[1]);
                        seriesLayout.execute(m_studyWindow);
                    }
                }
            }
        }
    }

    // Fields
    private int m_rows;
    private int m_cols;

    public SeriesWindowLayoutMenu(int rows, int cols) {
        m_rows = rows;
        m_cols = cols;
    }

    @Override
    public JMenuItem[] getMenuItem(Object source) {
        // The window is looked up once here, so the handler keeps applying layouts to this same
        // window for the life of the menu item.
        StudyWindow studyWindow = findStudyWindow(source);
        JMenuItem[] menuItem = new JMenuItem[1];
        // The stored rows and columns set the largest grid the menu offers.
        menuItem[0] = new LayoutMenu("Study Window Layout", m_rows, m_cols);
        menuItem[0].addActionListener(new StudyWindowLayoutHandler(studyWindow));
        return menuItem;
    }
}
