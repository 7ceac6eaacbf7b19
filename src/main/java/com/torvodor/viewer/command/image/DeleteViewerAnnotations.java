/*
 * Clears every view port annotation on the modifiable series window when executed with a QC study
 * window manager as its source, then disables the save mask/text button if a QC editor panel
 * exists. Any other source does nothing. isAvailable ties the command to the masking-tools
 * privilege.
 */
package com.torvodor.viewer.command.image;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.command.ImageWindowCommandAdapter;
import com.torvodor.viewer.container.QCStudyWindowManager;
import com.torvodor.viewer.container.Series2DWindow;
import com.zennerel.pacs.qc.editor.ui.QCButtonPanel;

/**
 * Command that clears the view port annotations of the modifiable series window.
 * 
 */
public class DeleteViewerAnnotations extends ImageWindowCommandAdapter
{

	    /*
	     *  (non-Javadoc)
	     * @see com.torvodor.viewer.command.ImageWindowCommand#execute(java.lang.Object)
	     */
	    @Override
	    public void execute(Object source) {
	    	
	        if (source instanceof QCStudyWindowManager) {
	        	QCStudyWindowManager qcStudyWindowManager = (QCStudyWindowManager)source;
	        	Series2DWindow window = qcStudyWindowManager.getSeriesWindowManager().getModifiableSeriesWindow();
	        	window.clearViewPortAnnotations();
	        	// The panel null check lets the annotations be cleared even without an editor
	        	// panel; the button is updated only when the panel exists.
	        	if ( qcStudyWindowManager.getOwner().getQCEditorWindowPanel() != null) {
	        		QCButtonPanel qcButtonPanel = qcStudyWindowManager.getOwner().getQCEditorWindowPanel().getQCButtonPanel();
	        		qcButtonPanel.getSaveMaskTextButton().setEnabled(false);
	        	}
	        }
	    	
	    }

		@Override
		public boolean isAvailable() {
			return PreferenceManager.getInstance().hasPrivilege("vw.enablemaskingtools");
		}

	}
