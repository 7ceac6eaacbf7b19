package com.zennerel.pacs.qc.editor.table;

/**
* listener interface that is used for notified when user selection on tree changes
 *
 */
public interface QCTreeSelectionChangeListener {
    
    /**
     * Tree selection on QC editor has changed by resetting tree node
     * @param theEvent
     */
    public void updateQCTreeSelection(QCTreeSelectionEvent theEvent);

}
