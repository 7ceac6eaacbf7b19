package com.torvodor.viewer.command.app;

import com.torvodor.viewer.command.AppWindowCommandAdapter;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.service.QCParams;
import com.zennerel.pacs.qc.editor.ui.QCEditorWindowPanel;

/**
 * Posts through the QC editor panel of the source window.
 */
public class SendToPlugin extends AppWindowCommandAdapter
{
    /**
     * Constructor that takes a study container; the container is not used.
     * 
     * @param container
     *            the study container
     */
    public SendToPlugin(StudyWindowManager container)
    {

    }

    public SendToPlugin()
    {
        // The container argument is ignored, so both constructors give the same command.
        this(null);
    }

    @Override
    public void execute(Object theSource)
    {
        QCEditorWindowPanel aQCEditorWindowPanel = findAppWindow(theSource).getQCEditorWindowPanel();
        aQCEditorWindowPanel.processPost();
    }

	/* (non-Javadoc)
	 * @see com.torvodor.viewer.command.Command#isAvailable()
	 */
    @Override
    public boolean isAvailable()
    {
		// Availability depends only on QC editor mode; no privilege is checked.
		return QCParams.getInstance().isQCEditor();
	}
}
