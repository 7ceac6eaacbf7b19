/*
 * Saves the annotations of the image selected in a QC study's modifiable series window. execute
 * acts only when the source is a QCStudyWindowManager. It walks from that manager to the QC editor
 * panel, and only when the panel's button panel shows the series or image table does it wrap the
 * selected image's model in a list and ask the panel to save viewport annotations. Availability
 * depends on the masking-tools privilege.
 */
package com.torvodor.viewer.command.app;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.command.AppWindowCommandAdapter;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.QCSeriesWindowManager;
import com.torvodor.viewer.container.QCStudyWindowManager;
import com.torvodor.viewer.container.Series2DWindow;
import com.zennerel.pacs.qc.editor.table.QCEditorTable;
import com.zennerel.pacs.qc.editor.ui.QCButtonPanel;
import com.zennerel.pacs.qc.editor.ui.QCEditorWindowPanel;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class SaveImage extends AppWindowCommandAdapter
{
    /** The logger. */
    private static final Logger m_logger = Logger.getLogger(SaveImage.class);

    /**
     * Constructor.
     */
    public SaveImage()
    {
    }

    @Override
    public void execute(Object theSource)
    {
        // Any other source type is ignored without logging.
        if (theSource instanceof QCStudyWindowManager)
        {
            QCStudyWindowManager aStudyWindowManager = (QCStudyWindowManager)theSource;
            QCSeriesWindowManager aQCSeriesWindowManager = aStudyWindowManager.getSeriesWindowManager();
            QCEditorWindowPanel aQCEditorWindowPanel = aQCSeriesWindowManager.getImageViewerContainer()
                                                                             .getImageViewerContentPane()
                                                                             .getQCEditorWindowPanel();

            QCButtonPanel qcButtonPanel = aQCEditorWindowPanel.getQCButtonPanel();
            // Other table types leave the command doing nothing.
            if (qcButtonPanel.getSelectedType() == QCEditorTable.QCTableType.SERIES_TABLE_MODEL ||
                    qcButtonPanel.getSelectedType() == QCEditorTable.QCTableType.IMAGE_TABLE_MODEL)
            {
                Series2DWindow aModifiableSeriesWindow = aQCSeriesWindowManager.getModifiableSeriesWindow();
                ImageWindow aSelectedImageWindow = aModifiableSeriesWindow.getSelectedImageWindow();

                // A one-element list holding only the selected image's model; the second argument
                // to the save request is null.
                List<Object> aSelectedList = new ArrayList<Object>();
                aSelectedList.add(aSelectedImageWindow.getImageModel());
                aQCEditorWindowPanel.requestToSaveViewPortAnnotations(aSelectedList,null);
            }

        }
    }
    /*
     * (non-Javadoc) @see com.torvodor.viewer.command.Command#isAvailable()
     */
    @Override
    public boolean isAvailable()
    {
        // Gated by the masking-tools privilege rather than an annotation-saving one.
        return (PreferenceManager.getInstance().hasPrivilege("vw.enablemaskingtools"));
    }
}
