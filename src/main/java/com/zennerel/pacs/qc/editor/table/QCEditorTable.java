/*
 * Shows the QC hierarchy (patient, study, series and image rows) in a Swing table and ties each
 * row's checkbox state in the data model to what the primary study window's QC series window
 * manager displays. Mouse presses put a drag payload into the one shared transferable, and
 * left-button releases reach showImages. Ctrl+A and shift-click set two static flags that
 * valueChanged reads once and then resets, so they are shared by every instance of this table. The
 * three-argument setModel restores per-type, per-modality column widths and sort keys, and
 * saveSingleModalitySpecificPreferences writes them back. When a template settings map was passed
 * in, both directions use it instead of the PreferenceManager.
 */
package com.zennerel.pacs.qc.editor.table;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.QCTablePreference;
import com.torvodor.preferences.model.QCTablePreference.ColumnPreference;
import com.torvodor.preferences.model.QCTablePreference.ColumnSortElement;
import com.torvodor.study.model.DICOMInstance;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.util.SortableArrayList;
import com.torvodor.util.StopWatch;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.container.ImageViewerContentPane;
import com.torvodor.viewer.container.QCSeriesWindowManager;
import com.torvodor.viewer.container.SeriesWindowManager;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.dnd.TorvodorDragSource;
import com.torvodor.viewer.dnd.TorvodorTransferable;
import com.torvodor.viewer.dnd.SeriesTransferable;
import com.torvodor.viewer.model.ImageSet;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.model.SelectableImageSet;
import com.zennerel.pacs.qc.core.QCRequestManager;
import com.zennerel.pacs.qc.editor.ui.QCAppToolbar;
import com.zennerel.pacs.qc.editor.ui.QCTableSelectionEvent;
import com.zennerel.pacs.qc.editor.ui.QCTableSelectionListener;
import com.zennerel.pacs.qc.editor.ui.QCTableSortListener;
import com.zennerel.pacs.services.PreferenceDto;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.RowSorter;
import javax.swing.RowSorter.SortKey;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import org.apache.log4j.Logger;

/**
 * Table displaying the QC items.
 */
public class QCEditorTable extends QCTable
{
    public static final int DEFAULT_THUMBNAIL_HEIGHT = 64;
    public static final int DEFAULT_THUMBNAIL_WIDTH = 64;
    public static final String COLUMNMOVED = "columnMoved";
    public static final String COLUMNRESIZED = "columnResized";
    private static final Logger itsLogger = Logger.getLogger(QCEditorTable.class);
    private static final long serialVersionUID = 1L;
    /**
     * Controller that owns this table: it gives the image viewer content pane for
     * getSeriesWindowManager, and through getOwner().getOwner() the application object used for
     * the launch and lock checks and the toolbar refresh.
     */
    private QCEditorTableController itsOwner;
    /**
     * Model index of the checkbox column; setValueAt forwards edits only for this model column,
     * whatever its current view position.
     */
    public final int SELECT_COLUMN = 0;
    private TorvodorDragSource itsTorvodorDragSource;
    /**
     * Single transferable reused for every drag; handleMousePressed replaces its image set on each
     * press, before the drag source reads it.
     */
    private SeriesTransferableData itsSeriesTransferable;
    private List<QCTableSelectionListener> itsSelectionChangeListener;
    /**
     * When non-null, preferences are read from this map instead of from the PreferenceManager, and
     * entry finality comes from it too.
     */
    private HashMap<String, PreferenceDto> itsTemplateSettings = null;
    /**
     * Collects changed preference values as DTOs keyed by preference key; when null, changes go
     * straight to the PreferenceManager.
     */
    private HashMap<String, PreferenceDto> itsModifiedSettings = null;
    /**
     * Static, so every instance shares it; while true, valueChanged skips single-row checking and
     * setValueAt drops checkbox edits, and valueChanged clears it on its next non-adjusting event.
     */
    private static boolean itsSelectAllRowsFlag = false;
    /**
     * Static flag set by a Ctrl mouse press and handed to selectOnlyRowAt in valueChanged, which
     * then clears it.
     */
    private static boolean itsSelectRowsUsingCtrl = false;
    private StudyManager itsStudyManager;

    /**
     * List of table types supported in the application.
     */
    public enum QCTableType
    {
        PATIENT_TABLE_MODEL,
        STUDY_TABLE_MODEL,
        SERIES_TABLE_MODEL,
        IMAGE_TABLE_MODEL,
    }

    /**
     * The settings maps are held, not copied, so preference saves put entries into the caller's
     * modified map. Dragging is switched off here and switched on by init.
     */
    public QCEditorTable(QCEditorTableController theController, StudyManager theStudyManager,
    									HashMap<String, PreferenceDto> theModifiedSettings,
    									HashMap<String, PreferenceDto> theTemplateSettings)
    {
        itsSelectionChangeListener = new ArrayList<QCTableSelectionListener>();
        itsOwner = theController;
        // The cast picks the ReadOnlyImageSet constructor; the payload starts empty and is filled
        // on the first qualifying mouse press.
        itsSeriesTransferable = new SeriesTransferableData((ReadOnlyImageSet) null);
        itsTorvodorDragSource = new TorvodorDragSource(itsSeriesTransferable, this);
        setDragEnabled(false);
        itsStudyManager = theStudyManager;
        itsModifiedSettings = theModifiedSettings;
        itsTemplateSettings = theTemplateSettings;
    }

    /**
     * Returns the owner of this table.
     * 
     * @return the owner of this table.
     */
    public QCEditorTableController getOwner()
    {
        return itsOwner;
    }

    
    /**
     * Hide the Table columns
     */
    public void hideAllColumns()
    {
        // columnModel can still be null before a model is installed, in which case there is
        // nothing to hide.
        if (columnModel != null)
        {
            Enumeration aColumns = columnModel.getColumns();
            while (aColumns.hasMoreElements())
            {
                // Goes through the override below, so hiding the thumbnail column also shrinks the
                // row height.
                hideColumn((TableColumn) aColumns.nextElement());
            }
        }
    }
    
    /**
     * Prepares the renderer for displaying the checkboxes in the table
     * 
     * @param theRenderer
     * @param theRow
     * @param theColumn
     * @return
     */
    @Override
    public Component prepareRenderer(TableCellRenderer theRenderer, int theRow, int theColumn)
    {
        // Checkbox renderers are enabled from the superclass editability, not from this class's
        // isCellEditable, so painting does not run the lock and jail queries of canAllowSelection
        // for each cell.
        Component aComponent = super.prepareRenderer(theRenderer, theRow, theColumn);
        if (aComponent instanceof JCheckBox)
        {
            ((JCheckBox) aComponent).setEnabled(super.isCellEditable(theRow, theColumn));
        }
        return aComponent;
    }

    /**
     * Returns true if the study is in unlocked state, its not jailed and exists on the server.
     * 
     * @param theRow
     * @return if the study is in unlocked state, its not jailed and exists on the server
     */
    private boolean canAllowSelection(int theRow)
    {
        //Profile swing time
    	StopWatch aStopWatch = new StopWatch("PROFILE: selectionChanged: ");
        // Timer only feeds the debug log lines below; it has no effect on the result.
        aStopWatch.start();
    	
        //In patient view we will be having collection of patients and hence cell editable will be always true.
        if (itsDataModel instanceof QCTopLevelPatientDataModel)
        {
            return true;
        }

    	// theRow is a view index; it is converted because sorting reorders rows, and the model
    	// resolves the study that the row belongs to.
    	Study aStudy = itsDataModel.getRespectiveStudy(convertRowIndexToModel(theRow));
        if (aStudy != null)
        {
            String aStudyInstanceUID = aStudy.getStudyInstanceUID();
            // Without an owner chain, both the external-launch and the locked flags fall back to
            // false.
            boolean isExternalLaunch = itsOwner.getOwner() != null ? itsOwner.getOwner().getOwner().isExternalLaunch() : false;
            boolean isStudyLockedButNotOpenedInQcAsPrimary = itsOwner.getOwner() != null ? itsOwner.getOwner().getOwner().isStudyLockedButNotOpenedInQcAsPrimary(aStudyInstanceUID) : false;
            
            // An external launch allows selection outright. Otherwise all three must hold: the
            // study is not locked elsewhere, it is not jailed, and it is not waiting to be
            // retrieved from the server at the study manager's base URL.
            boolean canAllowSelection = isExternalLaunch || (!isStudyLockedButNotOpenedInQcAsPrimary 
                                                             && !itsStudyManager.isJailedStudy(aStudyInstanceUID)
                                                             && !QCRequestManager.isStudyTobeRetrieved(itsStudyManager.getBaseUrl(), aStudyInstanceUID));
            if (itsLogger.isDebugEnabled())
            {
            	itsLogger.debug(aStopWatch.formatLapTime("Completed the study lock, Jailing and availability in the server"));
            }
            aStopWatch.stop();
            return canAllowSelection;
        }
        if (itsLogger.isDebugEnabled())
        {
       		itsLogger.debug(aStopWatch.formatLapTime("total time for canAllowSelection:"));
        }
        aStopWatch.stop();
       	// Rows whose study cannot be resolved are never selectable.
       	return false;
    }

    /**
     * Hide the Columns. If the Column is the Thumbnail then set the row Height to default value
     * 
     * @param theColumnToRemove
     */
    @Override
    public void hideColumn(TableColumn theColumnToRemove)
    {
        // Row height drops to 34 when the thumbnail is hidden; showColumn and initColumns raise it
        // to 72, and init starts at 76.
        super.hideColumn(theColumnToRemove);
        if ("Thumbnail".equals(theColumnToRemove.getHeaderValue()))
        {
            setRowHeight(34);
        }
    }

    /**
     * With a template map the key is expected to be present there, since its entry's isFinal is
     * read directly; without one, the PreferenceManager decides.
     */
    public boolean isReadOnlyStatus(String thePreferenceKey)
    {
        if (itsTemplateSettings != null)
        {
            return itsTemplateSettings.get(thePreferenceKey).isFinal();
        }
        else 
        {
            return PreferenceManager.getInstance().isPreferenceReadOnly(thePreferenceKey);
        }
    }

    /**
     * Initialize key listener
     */
    @Override
    protected void init()
    {
        // The superclass setup runs first, so the listeners below are added after any listeners it
        // registers.
        super.init();
        setRowHeight(76);
        //Enable drag and drop
        setDragEnabled(true);

        addKeyListener(new KeyListener()
        {
            @Override
            public void keyPressed(KeyEvent theEvent)
            {
                // Fires only for Ctrl+A on a table with more than one row. Every allowed row is
                // checked, then the flag makes the next valueChanged leave the checks alone
                // instead of collapsing them to one row.
                if (theEvent.getKeyCode() == KeyEvent.VK_A && (theEvent.getModifiers() & InputEvent.CTRL_MASK) != 0 && getRowCount() > 1)
                {
                    selectAllRows();
                    itsSelectAllRowsFlag = true;
                    itsSelectRowsUsingCtrl = false;
                    repaint();
                }
            }

            @Override
            public void keyReleased(KeyEvent theEvent)
            {
            }

            @Override
            public void keyTyped(KeyEvent theEvent)
            {
            }
        });

        // Records the modifier keys on press for use by the later selection handling in
        // valueChanged.
        addMouseListener(new MouseListener()
        {
            @Override
            public void mouseReleased(MouseEvent theE)
            {
            }

            @Override
            public void mousePressed(MouseEvent theE)
            {
                if (theE.isControlDown())
                {
                    itsSelectRowsUsingCtrl = true;
                }
                if (theE.isShiftDown())
                {
                    // Shift-press checks every row between the first checked row and the list
                    // selection's lead row; the flag stops valueChanged from undoing that range.
                    selectRowsAtIntervals(getSelectionModel().getLeadSelectionIndex());
                    itsSelectAllRowsFlag = true;
                }
            }

            @Override
            public void mouseExited(MouseEvent theE)
            {
            }

            @Override
            public void mouseEntered(MouseEvent theE)
            {
            }

            @Override
            public void mouseClicked(MouseEvent theE)
            {
            }
        });

        // Standard JTable client property: an open cell editor is stopped when the table loses
        // focus.
        putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        //This mouse listener handles the selection of the cell and showing 
		//the series window in the respective study window
        addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseReleased(MouseEvent theE)
            {
                handleMouseReleased(theE);
           
            }

            @Override
            public void mousePressed(MouseEvent theE)
            {
                handleMousePressed(theE);
            }
        });
    }
    /**
     * Transferable holding the image set to be dragged from the table.
     */
    private static class SeriesTransferableData
            extends TorvodorTransferable
    {
        /**
         * Package-visible and mutable so that the outer table can swap the dragged set without
         * building a new transferable.
         */
        ReadOnlyImageSet itsImageSet;
        static final DataFlavor[] m_seriesFlavors = {SeriesTransferable.LOCAL_FLAVOR};

        public SeriesTransferableData(ReadOnlyImageSet theImageSet)
        {
            super(m_seriesFlavors);
            itsImageSet = theImageSet;
        }

        @Override
        public InputStream serializeToXML()
        {
            // Offers no XML form; the only transfer path is the local flavor below.
            return null;
        }

        @Override
        public synchronized DataFlavor[] getTransferDataFlavors()
        {
            return m_seriesFlavors;
        }

        @Override
        public Object getTransferData(DataFlavor theFlavor) throws UnsupportedFlavorException,
                IOException
        {
            // Any flavor other than the local series flavor is rejected with
            // UnsupportedFlavorException.
            if (theFlavor.equals(SeriesTransferable.LOCAL_FLAVOR))
                return itsImageSet;
            else
                throw new UnsupportedFlavorException(theFlavor);
        }
    }
    
    /**
     * An image set that encapsulates a series and the selected image id.
     * 
     * 
     */
    private class DragAndDropImageSet
            extends ImageSet
            implements SelectableImageSet
    {
        /**
         * Carries a series image set together with the index of the pressed image, so a dragged
         * image row can take its position along with the series.
         */
        private ReadOnlyImageSet itsImageSet;
        private int itsSelectedImageIndex;

        private DragAndDropImageSet(ReadOnlyImageSet theImageSet)
        {
            // Built on the study of the wrapped set; the images themselves are reached through
            // getReadOnlyImageSet.
            super(theImageSet.getStudy());
            itsImageSet = theImageSet;
        }

        @Override
        public ReadOnlyImageSet getReadOnlyImageSet()
        {
            return itsImageSet;
        }

        @Override
        public void setSelectedImageIndex(int theImageId)
        {
            itsSelectedImageIndex = theImageId;
        }

        @Override
        public int getSelectedImageIndex()
        {
            return itsSelectedImageIndex;
        } 
    }
    
    /**
     * Prepares the drag data for the row under the mouse.
     * 
     * @param theEvent
     */
    protected void handleMousePressed(MouseEvent theEvent)
    {
        // Series rows with at least one image drag the whole series, Image rows drag their series
        // plus the image's index, and online study rows drag their first series. Any other case
        // leaves the previous payload in place.
        Object aSelectedRow = getSelectedRow(theEvent);
        if (aSelectedRow instanceof QCSeriesSummary)
        {
            Series aSeries = ((QCSeriesSummary) aSelectedRow).getSeries();
            if (aSeries.getImageCount() > 0)
            {
                itsSeriesTransferable.itsImageSet = new ImageSet(aSeries);
            }
        }
        else if (aSelectedRow instanceof QCImageSummary)
        {
            DICOMInstance anImage = ((QCImageSummary) aSelectedRow).getDicomInstance();
            if (anImage instanceof Image)
            {
            	Series aSeries = anImage.getOwner();
            	ImageSet anImageSet = new ImageSet(aSeries);
            	DragAndDropImageSet aDragAndDropImageSet = new DragAndDropImageSet(anImageSet);
            	// Index of the pressed image inside the freshly built set of its series, used as
            	// the selected position of the dragged set.
            	int anImageFrameIndex = anImageSet.getImageFrameIndex((Image)anImage, 0);
                aDragAndDropImageSet.setSelectedImageIndex(anImageFrameIndex);
            	
                itsSeriesTransferable.itsImageSet = aDragAndDropImageSet;
            }
        }
        else if (aSelectedRow instanceof QCStudySummary)
        {
            QCEditorStudy aStudy = ((QCStudySummary) aSelectedRow).getQCEditorStudy();
            if (aStudy.isOnline())
            {
                SortableArrayList<Series> aSeriesList = aStudy.getStudy().getSeriesList();
                if (aSeriesList != null && aSeriesList.size() > 0)
                {
                    Series aSeries = aSeriesList.get(0);
                    itsSeriesTransferable.itsImageSet = new ImageSet(aSeries);
                }
            }
        }
    }

    /**
     * Translates the position of a MouseEvent into a Row (Object)
     * 
     * @param theEvent
     * @return Row (Object) from MouseEvent Position
     */
    Object getSelectedRow(MouseEvent theEvent)
    {
        // Returns null when the point is not over a row; otherwise the view row is converted to a
        // model row before the model object is fetched.
        Object aSelectedRow = null;
        int aRowAtPoint = rowAtPoint(theEvent.getPoint());
        if (aRowAtPoint > - 1)
        {
            aRowAtPoint = convertRowIndexToModel(aRowAtPoint);
            aSelectedRow = itsDataModel.getRowAt(aRowAtPoint);
        }
        return aSelectedRow;
    }

    /**
     * Logic for mouse release event for series window
     * 
     * @param theE
     */
    private void handleMouseReleased(MouseEvent theE)
    {
        // Right and middle button releases change nothing in the viewer.
        if (!SwingUtilities.isLeftMouseButton(theE))
        {
            return;
        }
        int aRowAtPoint = rowAtPoint(theE.getPoint());
        int aColumnAtPoint = columnAtPoint(theE.getPoint());
        // Only a row whose checkbox is set in the model counts as hit. Otherwise the model's last
        // selected row is used, converted to a view index, or -1 when there is none. For example,
        // releasing on unchecked row 3 while the model's last selected row is 5 shows the row at
        // the view position of model row 5.
        boolean aRowSelectedFlag = aRowAtPoint > -1 && itsDataModel.isRowSelected(convertRowIndexToModel(aRowAtPoint));
        if (!aRowSelectedFlag)
        {
            aRowAtPoint = itsDataModel.getLastSelectedRow() < 0 ? -1 : convertRowIndexToView(itsDataModel.getLastSelectedRow());
        }
        showImages(aRowAtPoint, aColumnAtPoint);
    }

    /**
     * Sets the selected item
     * 
     * @param theRowAtPoint
     * @param theColumnAtPoint
     */
    public void showImages(int theRowAtPoint, int theColumnAtPoint)
    {
        // Needs a valid row, a valid column and a QC series window manager; with a bad row or
        // column and an available manager, all windows are cleared.
        QCSeriesWindowManager aSeriesWindowManager = getSeriesWindowManager();
        if (theRowAtPoint > -1 && theColumnAtPoint > -1 && aSeriesWindowManager != null)
        {
            theColumnAtPoint = convertColumnIndexToModel(theColumnAtPoint);
            // The caller passes view indexes; the model lookup needs the model row.
            theRowAtPoint = convertRowIndexToModel(theRowAtPoint);
            Object aRowAt = itsDataModel.getRowAt(theRowAtPoint);
            // Series rows load their series, online study rows with a series list load the first
            // series, and Image rows load their series if needed. Other instance types clear the
            // windows. Row types not listed here leave the windows unchanged.
            if (aRowAt instanceof QCSeriesSummary)
            {
                Series aSeries = ((QCSeriesSummary) aRowAt).getSeries();
                aSeriesWindowManager.loadSeries(aSeries);
            }
            else if (aRowAt instanceof QCStudySummary)
            {
                QCEditorStudy aStudy = ((QCStudySummary) aRowAt).getQCEditorStudy();
                if (aStudy.isOnline() && aStudy.getStudy().getSeriesList() != null)
                {
                    aSeriesWindowManager.loadFirstSeries(aStudy.getStudy());
                }
            }
            else if (aRowAt instanceof QCImageSummary)
            {
                DICOMInstance aDicomInstance = ((QCImageSummary) aRowAt).getDicomInstance();
                if (aDicomInstance instanceof Image)
                {
                    aSeriesWindowManager.loadSeriesIfRequired((Image) aDicomInstance);
                }
                else
                {
                    //Release all the windows.
                    aSeriesWindowManager.clearWindows(null);
                }
            }
        }
        else
        {
            if (aSeriesWindowManager != null)
            {
                //Release all the windows.
                aSeriesWindowManager.clearWindows(null);
            }
        }
    }

    /**
     * Returns {@link SeriesWindowManager} instance.
     * 
     * @return {@link SeriesWindowManager} instance.
     */
    public QCSeriesWindowManager getSeriesWindowManager()
    {
        // Walks controller, content pane, study window manager, primary study window and its
        // series window manager; a missing link or a manager of another type gives null.
        ImageViewerContentPane anImageViewerContentPane = itsOwner.getImageViewerContentPane();
        if (anImageViewerContentPane != null)
        {
            StudyWindowManager aStudyWindowManager = anImageViewerContentPane.getStudyWindowManager();
            if (aStudyWindowManager != null)
            {
                StudyWindow aPrimaryStudyWindow = aStudyWindowManager.getPrimaryStudyWindow();
                if (aPrimaryStudyWindow != null)
                {
                    SeriesWindowManager aSeriesWindowManager = aPrimaryStudyWindow.getSeriesWindowManager();
                    if (aSeriesWindowManager instanceof QCSeriesWindowManager)
                    {
                        return (QCSeriesWindowManager) aSeriesWindowManager;
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Initialize the Column Header Menu
     */
    @Override
    protected void initColumnHeaderMenu()
    {
        super.initColumnHeaderMenu();
        // Removing the previous header listener keeps repeated initialisation from stacking
        // several listeners on the header.
        if (itsTableHeaderListener != null)
        {
            tableHeader.removeMouseListener(itsTableHeaderListener);
        }

        itsTableHeaderListener = new TableHeaderListener(this);
        tableHeader.addMouseListener(itsTableHeaderListener);
    }
    
    /**
     * Initialize the Columns and if it is Thumbnail column then set the row height to maximum value
     */
    @Override
    protected void initColumns()
    {
        // Columns are initialised in view order; any column headed "Thumbnail" raises the row
        // height to 72 to fit the image.
        for (int aColumnIndex = 0; aColumnIndex < getColumnCount(); aColumnIndex++)
        {
            initColumn(aColumnIndex);
            TableColumn aColumn = columnModel.getColumn(aColumnIndex);
            if ("Thumbnail".equals(aColumn.getHeaderValue()))
            {
                setRowHeight(72);
            }
        }
    }
    
    @Override
    /**
     * Prepares the editor for displaying the checkboxes in the table
     */
    public Component prepareEditor(TableCellEditor theEditor, int theRow, int theColumn)
    {
        // The editor component is cast to JComponent with no type check, so every editor used by
        // this table must be a JComponent.
        Component aComponent = super.prepareEditor(theEditor, theRow, theColumn);

        ((JComponent) aComponent).setBorder(new EmptyBorder(0, 2, 0, 10)); // top, left, bottom, right
        ((JComponent) aComponent).setOpaque(true);

        if (aComponent instanceof JLabel)
        {
            JLabel aLabel = (JLabel) aComponent;
            // The alignment comes from the model column, so it stays correct after columns are
            // moved.
            aLabel.setHorizontalAlignment(itsDataModel.getColumnAlignment(convertColumnIndexToModel(theColumn)));
        }

        // Paints the editor in the selection colour when it sits on the list-selected row, so it
        // blends with the rendered row around it.
        int aSelectedRow = getSelectedRow();
        if (aSelectedRow != -1 && theRow == aSelectedRow)
        {
            aComponent.setBackground(getSelectionBackground());
        }
        return aComponent;
    }

    /**
     * Return selected Objects
     * 
     * @return
     */
    public List<?> getSelectedObjects()
    {
        // Selection here means the model's checked objects, not JTable's list selection.
        return (((AbstractQCTableDataModel) getModel()).getSelectedObject());
    }

    /**
     * Return AbstractQCTableDataModel
     * 
     * @return the data model of the table
     */
    public AbstractQCTableDataModel getAbstractQCTableDataModel()
    {
        return itsDataModel;
    }

    /**
     * Sets the table model
     * 
     * @param dataModel
     */
    @Override
    public void setModel(TableModel dataModel)
    {
        // Neither retains the selection nor treats this as a preference change; the chain ends in
        // the three-argument override, which also restores stored preferences.
        setModel(dataModel, false);
    }
    
    /**
     * Sets the model
     * 
     * @param dataModel
     *        model of the table
     * @param isRetainTableSelection
     *        true if the table selection needs to be retained
     */
    public void setModel(TableModel dataModel, boolean isRetainTableSelection)
    {
        setModel(dataModel, isRetainTableSelection, false);
    }

    /**
     * Sets the value at cell
     * 
     * @param theValue
     * @param theRow
     * @param theCol
     */
    @Override
    public void setValueAt(Object theValue, int theRow, int theCol)
    {
        // Example: if the checkbox column was dragged to view position 2, view column 2 still maps
        // to model 0 and is forwarded. Edits in other columns are dropped, and so are checkbox
        // edits while a select-all or shift range is in progress.
        if (convertColumnIndexToModel(theCol) == SELECT_COLUMN && !itsSelectAllRowsFlag)
        {
            itsDataModel.setValueAt(theValue, convertRowIndexToModel(theRow), convertColumnIndexToModel(theCol));
        }
    }
    
    /**
     * Table changed
     */
    @Override
    public void tableChanged(TableModelEvent theTableModelEvent)
    {
        super.tableChanged(theTableModelEvent);
        // Only UPDATE events notify listeners; INSERT and DELETE events only refresh the table.
        if (theTableModelEvent.getType() == TableModelEvent.UPDATE)
        {
            notifySelectionChangeListener();
        }
    }
    
    private void notifySelectionChangeListener()
    {
        if (itsSelectionChangeListener != null)
        {
            // The event carries the model type and the model's checked objects, so listeners see
            // the state after the change.
            QCTableSelectionEvent aEvent = new QCTableSelectionEvent(getModelType(), ((AbstractQCTableDataModel) getModel()).getSelectedObject());

            for (QCTableSelectionListener aListener : itsSelectionChangeListener)
            {
                // Each listener is called separately; a failing one is logged, without its stack
                // trace, and the rest are still called.
                try
                {
                    aListener.selectionChanged(aEvent);
                }
                catch (Exception anException)
                {
                    itsLogger.error("Error in notifying the listener" + aListener);
                }
            }
        }
    }
    
    @Override
    public void valueChanged(ListSelectionEvent theEvent)
    {
        // Events still adjusting, as during a drag-select, are ignored until the final one.
        if (!theEvent.getValueIsAdjusting())
        {
            int aSelectedRow = getSelectedRow();
            if (aSelectedRow != -1 && !itsSelectAllRowsFlag)
            {
                // For an allowed row, all checks are cleared first and then only this row is
                // checked through the model, with the Ctrl flag passed along. A row that is not
                // allowed keeps every existing check.
                if (canAllowSelection(aSelectedRow))
                {
                    applySelectionForAllRows(false);
                    ((AbstractQCTableDataModel) getModel()).selectOnlyRowAt(convertRowIndexToModel(aSelectedRow), itsSelectRowsUsingCtrl);
                }
                // Both flags are one-shot and are reset on every non-adjusting event, whichever
                // branch ran.
                itsSelectAllRowsFlag = false;
                itsSelectRowsUsingCtrl = false;
            }
            else
            {
                itsSelectAllRowsFlag = false;
                itsSelectRowsUsingCtrl = false;
            }
            // Repaints the whole table, since clearing the checks can change every row and not
            // only the selected one.
            repaint();
        }
    }
    
    public void addSelectionChangeListener(QCTableSelectionListener aListener)
    {
        // Listeners are kept in a list, so adding one twice means it is notified twice.
        itsSelectionChangeListener.add(aListener);
        itsLogger.info("Adding the" + aListener.getClass() + "object to the table");
    }

    public void removeSelectionChangeListener(QCTableSelectionListener aListener)
    {
        itsSelectionChangeListener.remove(aListener);
        itsLogger.info("Removing the" + aListener.getClass() + "object to the table");
    }
    
    public void dispose()
    {
        // Disposes the model and frees the drag source; the table should not be used afterwards.
        itsDataModel.dispose();
        if (itsTorvodorDragSource != null)
        {
            itsTorvodorDragSource.freeInstance();
        }
    }
    
    /**
     * Logic for call Save Modality Specific QC Preferences for particular table type
     */
    public void saveSingleModalitySpecificPreferences(String theQCTableType, String theModality)
    {
        QCTablePreference aQCTablePreference = null;
        ColumnPreference theColumnPreference = null;
        List<ColumnPreference> theColumnPreferences = null;
        // One key per table type and modality, so each modality keeps its own layout and sort
        // order.
        String key = QCTablePreference.getKeyString(theQCTableType, theModality);
        // Starts empty so that, in the template case, a key missing from the map makes any
        // non-empty current layout count as a change.
        String itsSavedValue = "";

        if (itsTemplateSettings != null) {
            if (itsTemplateSettings.containsKey(key)) {
                itsSavedValue = itsTemplateSettings.get(key).getValue();
                if (!StringUtils.isNullOrEmpty(itsSavedValue)) {
                    try {
                        // A stored value that cannot be parsed is only logged; aQCTablePreference
                        // then stays null and the error branch below logs again.
                        aQCTablePreference = QCTablePreference.getDefaultQCColumnData(theQCTableType, theModality, itsSavedValue);
                    } catch (Exception e) {
                        itsLogger.error("Exception while getting the QC Preference", e);
                    }
                }
            }
        }
        else  {
            // Without a template map, both the raw stored string and the parsed preference come
            // from the PreferenceManager.
            itsSavedValue =  PreferenceManager.getInstance().getPreference(key);
            aQCTablePreference = PreferenceManager.getInstance().getQCTableColumnPreferences(theQCTableType,
                    theModality);
        }
        
        if (aQCTablePreference != null)
        {
            TableColumnModel aColumnModel = getColumnModel();
            if (aColumnModel != null)
            {
                theColumnPreferences = new ArrayList<ColumnPreference>();
                // Records name, visibility and preferred width for each column in the current view
                // order.
                for (int aColumnIndex = 0; aColumnIndex < aColumnModel.getColumnCount(); aColumnIndex++)
                {
                    TableColumn aColumn = aColumnModel.getColumn(aColumnIndex);
                    if (aColumn != null)
                    {
                        theColumnPreference = new ColumnPreference();
                        theColumnPreference.setColumnName(getColumnName(aColumnIndex));
                        theColumnPreference.setVisibility(isVisible(aColumn));
                        theColumnPreference.setWidth(aColumn.getPreferredWidth());
                        theColumnPreferences.add(theColumnPreference);
                    }
                }
                aQCTablePreference.setColumnPreference(theColumnPreferences);
                List<? extends SortKey> aSortKeys = getRowSorter().getSortKeys();
                // Sort keys are copied only when there are between one and getColumnCount() of
                // them; each key's model column is turned into a name through the data model.
                if (aSortKeys != null && aSortKeys.size() > 0 && aSortKeys.size() <= getColumnCount())
                {
                    LinkedList<ColumnSortElement> theSortElements = new LinkedList<ColumnSortElement>();
                    for (int aKey = 0; aKey <= aSortKeys.size() - 1; aKey++)
                    {
                        SortKey aSortKey = aSortKeys.get(aKey);
                        ColumnSortElement aColumnSortElement = new ColumnSortElement();
                        aColumnSortElement.setColumnName(itsDataModel.getColumnName(aSortKey.getColumn()));
                        aColumnSortElement.setSortOrder(aSortKey.getSortOrder());
                        theSortElements.add(aColumnSortElement);
                    }
                    aQCTablePreference.setSortPreference(theSortElements);
                }
            }
        } else {
            itsLogger.error("Error in creating QCTablePreference instance");
        }
        
        // The value that is compared and stored is rebuilt from the live column model by
        // getPreferenceString, independent of the object filled in above.
        String itsPrefValue = getPreferenceString(theQCTableType, theModality);
        /*
         * If the value has changed, store it in the itsModifiedSettings map when that map is available,
         * otherwise set it in the preference manager.
         */
        if (itsModifiedSettings != null
                && !StringUtils.isNullOrEmpty(itsPrefValue)
                && !itsSavedValue.equalsIgnoreCase(itsPrefValue))
        {
            // The comparison ignores case, so a change only in letter case is not saved.
            itsModifiedSettings.put(key, createPreferenceDto(key, itsPrefValue));
        }
        else if (!StringUtils.isNullOrEmpty(itsPrefValue)
            && itsSavedValue != null
            && !itsSavedValue.equalsIgnoreCase(itsPrefValue))
        {
            // Reached when there is no modified map, or when a modified map exists but the value
            // is empty or unchanged. In that case only a non-empty, changed value goes to the
            // PreferenceManager.
            PreferenceManager.getInstance().setPreference(key, itsPrefValue);
        }
    }

    /**
     * Builds the preference string describing the columns and sort order of the table.
     * 
     * @param theQCTableType
     * @param theModality
     * @return the preference string, empty if there are no columns
     */
    private String getPreferenceString(String theQCTableType, String theModality)
    {
        // Format:
        // <type><modality>name:width:visibility[:sortOrderOrdinal:sortPriority],...</modality></type>.
        // Example: if "Date" is the first sort key and sorted ascending, its entry ends in ":0:0",
        // because ASCENDING is ordinal 0 of SortOrder and the key is at position 0.
        StringBuilder sb = new StringBuilder();
        List<? extends SortKey> aSortKeys = getRowSorter().getSortKeys();
        TableColumnModel aColumnModel = getColumnModel();
        
        // With no column model or no columns, the result is the empty string, which the caller
        // never stores.
        if (aColumnModel != null && aColumnModel.getColumnCount() > 0)
        {
            sb.append("<" + theQCTableType + ">");
            sb.append("<" + theModality + ">");
            for (int aColumnIndex = 0; aColumnIndex < aColumnModel.getColumnCount(); aColumnIndex++)
            {
                TableColumn aColumn = aColumnModel.getColumn(aColumnIndex);
                if (aColumn != null)
                {
                    String aColumnName = getColumnName(aColumnIndex);
                    sb.append(aColumnName + ":");
                    sb.append(aColumn.getPreferredWidth() + ":");
                    sb.append(isVisible(aColumn));
                    if (aSortKeys != null && aSortKeys.size() > 0 && aSortKeys.size() <= getColumnCount())
                    {
                        for (int aKey = 0; aKey <= aSortKeys.size() - 1; aKey++)
                        {
                            SortKey aSortKey = aSortKeys.get(aKey);
                            String aSortColumnName = itsDataModel.getColumnName(aSortKey.getColumn());
                            // The view column name is matched against the sort key's model column
                            // name, since sort keys hold model indexes.
                            if (aColumnName.equals(aSortColumnName))
                            {
                                sb.append(":" + aSortKey.getSortOrder().ordinal());
                                sb.append(":" + aKey);
                            }
                        }
                    }
                    sb.append(",");
                }
            }
            // Drops the trailing separator left by the last column.
            if (sb.toString().endsWith(","))
            {
                sb.deleteCharAt(sb.length() - 1);
            }
            sb.append("</" + theModality + ">");
            sb.append("</" + theQCTableType + ">");
        }
        return sb.toString();
    }
    
    /**
     * Create a PreferenceDto Object for a given key and value.
     * 
     * @param key
     * @param value
     * @return PreferenceDto Object with the key-value pair
     */
    private PreferenceDto createPreferenceDto(String key, String value) {
        PreferenceDto prefDto = new PreferenceDto();
        prefDto.setId(key);
        prefDto.setValue(value);
        Boolean isPrefFinal = false;
        // Reads itsTemplateSettings without a null check, so that map must be set whenever this
        // runs; a key missing from it gives a non-final entry.
        if (itsTemplateSettings.containsKey(key)) {
            isPrefFinal = itsTemplateSettings.get(key).isFinal();
        }
        prefDto.setFinal(isPrefFinal);
        return prefDto;
    }
    
    /**
     * Logic to set the Modality Specific User Preferences on Table
     *
     */
    private void setTablePreferences()
    {
        ColumnPreference[] aColumnPreferences = null;
        List<String> aColumnsList = new ArrayList<String>();
        QCTablePreference aQCTablePreference = null;
        if (itsTemplateSettings != null)
        {
            // The model parses preferences from the template map when one is present, and from its
            // own default source otherwise.
            aQCTablePreference = itsDataModel.getTablePreferences(itsTemplateSettings);
        } else {
            aQCTablePreference =  itsDataModel.getTablePreferences(); 
        }
        if (aQCTablePreference != null)
        {
            aColumnPreferences = aQCTablePreference.getColumnPreference();
            // Matches each stored column to live columns by view name, applies its width and
            // records the name; names with no live column are skipped.
            for (ColumnPreference aColumnPreference : aColumnPreferences)
            {
                TableColumnModel aColumnModel = getColumnModel();
                if (aColumnModel != null)
                {
                    for (int aColumnIndex = 0; aColumnIndex < aColumnModel.getColumnCount(); aColumnIndex++)
                    {
                        TableColumn aColumn = aColumnModel.getColumn(aColumnIndex);
                        if (aColumn != null)
                        {
                            if (getColumnName(aColumnIndex).equals(aColumnPreference.getColumnName()))
                            {
                                aColumn.setPreferredWidth(aColumnPreference.getWidth());
                                aColumnsList.add(aColumnPreference.getColumnName());
                            }
                        }
                    }
                }
            }

            if (aColumnsList.size() > 0)
            {
                // Every matched name is passed to showColumns in one call.
                showColumns(aColumnsList.toArray(new String[0]));
            }

            LinkedList<ColumnSortElement> theSortElements = aQCTablePreference.getSorOrderPreference();
            if (theSortElements != null)
            {
                List<SortKey> aSortKeyList = new ArrayList<SortKey>();
                for (ColumnSortElement aSorElement : theSortElements)
                {
                    // A null element ends the scan, so later sort elements are ignored.
                    if (aSorElement == null)
                    {
                        break;
                    }
                    if (aSorElement.getColumnName() != null)
                    {
                        TableColumn aTableColumn = null;
                        try
                        {
                            // JTable.getColumn throws IllegalArgumentException for an unknown
                            // identifier; such sort elements are logged and skipped.
                            aTableColumn = getColumn(aSorElement.getColumnName());
                        }
                        catch (Exception an)
                        {
                            itsLogger.error("Column not available");
                        }
                        if (aTableColumn != null)
                        {
                            // Sort keys take model indexes, so the column's model index is used
                            // rather than its view position.
                            int aColumnIndex = aTableColumn.getModelIndex();
                            aSortKeyList.add(new RowSorter.SortKey(aColumnIndex, aSorElement.getSortOrder()));
                        }
                    }
                }
                // Replaces any existing sort keys; a list that came out empty clears the sorting.
                getRowSorter().setSortKeys(aSortKeyList);
            }
        }
    }

    /**
     * Returns the distinct list from sorted image list in Study -> Series -> Images table.
     * 
     * @param theSelectedSeries
     * @return distinct image list sorted.
     */
    public List<List<Image>> getDistinctSortedImageList(Series theSelectedSeries)
    {
        List<Integer> aSortedColumns = new ArrayList<Integer>();
        // Columns are collected from the lowest-priority sort key to the primary one, and that
        // order fixes each group key.
        for (int aKey = (getRowSorter().getSortKeys().size() - 1); aKey >= 0; aKey--)
        {
            aSortedColumns.add(getRowSorter().getSortKeys().get(aKey).getColumn());
        }
        LinkedHashMap<List<String>, List<Image>> aDistinctImageMapToSplit = new LinkedHashMap<List<String>, List<Image>>();
        int i = 0;
        // Image i is matched with model row i, so this expects model rows to follow the series
        // image list order.
        for (Image image : theSelectedSeries.getImageList())
        {
            List<String> aSortedRowValuesUniqueList = getSortedRowValuesAsList(i, aSortedColumns);
            List<Image> anImageList = aDistinctImageMapToSplit.get(aSortedRowValuesUniqueList);
            if (anImageList == null)
            {
                anImageList = new ArrayList<Image>();
                // LinkedHashMap keeps groups in the order their first image appears. Example:
                // images with sorted-column values A, A, B give [[img0, img1], [img2]]; with no
                // sort keys, every image falls into one group.
                aDistinctImageMapToSplit.put(aSortedRowValuesUniqueList, anImageList);
            }
            anImageList.add(image);
            i++;
        }
        return new ArrayList<List<Image>>(aDistinctImageMapToSplit.values());
    }

    @Override
    public void showColumn(TableColumn theColumn)
    {
        // Check so that we get the thumbnail image only if the column is present
        if (columnModel != null)
        {
            // Without a column model nothing is shown and the row height is left unchanged.
            super.showColumn(theColumn);
            if ("Thumbnail".equals(theColumn.getHeaderValue()))
            {
                setRowHeight(72);
            }
        }
    }

    @Override
    public void showColumn(TableColumn theColumn, int theColumnIndex)
    {
        // Check so that we get the thumbnail image only if the column is present
        if (columnModel != null)
        {
            super.showColumn(theColumn, theColumnIndex);
            if ("Thumbnail".equals(theColumn.getHeaderValue()))
            {
                setRowHeight(72);
            }
        }
    }
    
    /**
     * Remove sort change listener.
     * 
     * @param aListener
     *        - listener to be removed.
     */
    public void removeSortChangeListener(QCTableSortListener aListener)
    {
        // The listener list is inherited from QCTable; removing a listener that is not registered
        // changes nothing.
        itsSortChangeListener.remove(aListener);
        itsLogger.info("Removing the" + aListener.getClass() + "object to the table");
    }
    
    /**
     * Returns String list from the rows of the table.
     * 
     * @param theRow
     * @param theColumns
     * @return String list from the rows of the table.
     */
    private List<String> getSortedRowValuesAsList(int theRow, List<Integer> theColumns)
    {
        List<String> aSortedRowValuesAsList = new ArrayList<String>();
        for (Integer aCol : theColumns)
        {
            // Nulls become "" so that they compare equal to empty values; the list of strings
            // serves as a map key through List equality.
            Object aColumnValue = (itsDataModel.getValueAt(theRow, aCol) == null) ? "" : itsDataModel.getValueAt(theRow, aCol);
            aSortedRowValuesAsList.add(aColumnValue.toString());
        }
        return aSortedRowValuesAsList;
    }
    
    /**
     * Returns true if there are different values in the sorted column.
     * It will check with the first row of that particular sorted column with all the other rows.
     * 
     * @param theSortedKeys
     * @return true if there are different values in the sorted column.
     */
    public boolean isDiffValuesInSortedColumn(List<? extends SortKey> theSortedKeys)
    {
        // Only checks when there are between one and getColumnCount() sort keys; otherwise it
        // returns false.
        if (theSortedKeys != null && theSortedKeys.size() > 0 && theSortedKeys.size() <= getColumnCount())
        {
            for (int aKey = (theSortedKeys.size() - 1); aKey >= 0 ; aKey--)
            {
                SortKey aSortKey = theSortedKeys.get(aKey);
                TableModel aModel = itsDataModel;
                if (aModel instanceof AbstractQCTableDataModel)
                {
                    // Each model row is compared with model row 0 in the sort column, with null
                    // treated as "". Example: values X, X, Y give true at row 2, and X, null, X
                    // give true at row 1.
                    Object value = ((aModel.getValueAt(0, aSortKey.getColumn()) == null) ? "" : aModel.getValueAt(0, aSortKey.getColumn()));
                    for (int i = 1; i < aModel.getRowCount(); i++)
                    {
                        if (!((aModel.getValueAt(i, aSortKey.getColumn()) == null) ? "" : aModel.getValueAt(i, aSortKey.getColumn())).equals(value))
                        {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    
    @Override
    public void applySelectionForAllRows(boolean theFlag)
    {
        //Profile swing time
    	StopWatch aStopWatch = new StopWatch("PROFILE: " + this.getClass().getSimpleName() + " applySelectionForAllRows: ");
        aStopWatch.start();
        
        // Unchecking needs no permission, so every row is cleared without checking.
        if (!theFlag)
        {
            setSelectionForAllRows(theFlag);
        }
        else
        {
            // In series and image tables, row 0's permission decides for all rows at once; other
            // tables check each row on its own.
            if (itsDataModel instanceof QCStudySeriesDataModel || itsDataModel instanceof QCSeriesImageDataModel)
            {
                //Only the first row is checked for series and image tables
                if (itsDataModel.getRowCount() > 0 && canAllowSelection(0))
                {
                    setSelectionForAllRows(theFlag);
                }
            }
            else
            {
                for (int i = 0; i < itsDataModel.getRowCount(); i++)
                {
                    if (canAllowSelection(i))
                    {
                        // canAllowSelection takes the view index i, while setSelection needs the
                        // model index.
                        itsDataModel.setSelection(convertRowIndexToModel(i), theFlag);
                    }
                }
            }
        }
        if (itsLogger.isDebugEnabled())
        {
            itsLogger.debug("End applySelectionForAllRows:" + aStopWatch.formatLapTime(this.getClass().getSimpleName()));
        }
        //To retain the last selected row in the table after we select all the rows.
        int aRowAtPoint = -1;
        // After a select-all, the viewer shows the model's last selected row; after a clear, -1
        // makes showImages release all windows.
        if (theFlag)
        {
            aRowAtPoint = itsDataModel.getLastSelectedRow() < 0 ? -1 : convertRowIndexToView(itsDataModel.getLastSelectedRow());
        }
        //showImages based on the Row At point and the First column
        //In Patient table the image viewer is not shown
        if (!(itsDataModel instanceof QCPatientStudyDataModel))
        {
            // Patient tables are skipped because they do not drive the image viewer.
            showImages(aRowAtPoint, 0);
        }
        //Fire the DataModel changed
        itsDataModel.fireTableDataChanged();
        if (itsLogger.isDebugEnabled())
        {
       		itsLogger.debug("after fireTableDataChanged: " + aStopWatch.formatLapTime(this.getClass().getSimpleName()));
        }
        aStopWatch.stop();
    }
    
    @Override
    public void loadSeriesIfRequired(int theRowCount)
    {
        // Only an image table with exactly one row loads that image's series; every other count or
        // table type clears the windows.
        QCSeriesWindowManager aSeriesWindowManager = getSeriesWindowManager();
        if (aSeriesWindowManager != null)
        {
            if (theRowCount == 1 && (itsDataModel instanceof QCSeriesImageDataModel))
            {
                Object aRowAt = itsDataModel.getRowAt(0);
                if (aRowAt instanceof QCImageSummary)
                {
                    DICOMInstance aDicomInstance = ((QCImageSummary) aRowAt).getDicomInstance();
                    if (aDicomInstance instanceof Image)
                    {
                        aSeriesWindowManager.loadSeriesIfRequired((Image) aDicomInstance);
                    }
                    else
                    {
                        //Release all the windows.
                        aSeriesWindowManager.clearWindows(null);
                    }
                }
            }
            else
            {
                //Release all the windows.
                aSeriesWindowManager.clearWindows(null);
            }
        }
    }
    
    /**
     * Sets all the rows selection based on the flag passed.
     * @param canEnable
     */
    private void setSelectionForAllRows(boolean canEnable)
    {
        // i is a view index and is converted per row, which matters once a sorter has reordered
        // the rows.
        for (int i = 0; i < itsDataModel.getRowCount(); i++)
        {
           itsDataModel.setSelection(convertRowIndexToModel(i), canEnable);
        }
    }
    
    /**
     * @param theLeadIndex
     *        Index of first selected row
     */
    protected void selectRowsAtIntervals(int theLeadIndex)
    {
    	// Counts the view rows before the first checked row; with no checked row it ends at the
    	// row count, which the guard below rejects.
    	int aLeadIndex = 0;
        for (int i = 0; i < itsDataModel.getRowCount(); i++)
        {
            if (itsDataModel.isRowSelected(convertRowIndexToModel(i)))
            {
                break;
            }
            aLeadIndex++;
        }

        // Nothing changes when there is no lead selection, when no row is checked, or when the
        // lead is already the first checked row.
        if (theLeadIndex != -1 && aLeadIndex != theLeadIndex && aLeadIndex < itsDataModel.getRowCount())
        {
            // Example: first checked row at view index 1 and lead at 4 checks view rows 1 to 4.
            // Rows outside the range are never unchecked.
            int aSelectionStartIndex = Math.min(aLeadIndex, theLeadIndex);
            int aSelectionEndIndex = Math.max(aLeadIndex, theLeadIndex);

            for (int aRow = aSelectionStartIndex; aRow <= aSelectionEndIndex; aRow++)
            {
                itsDataModel.setSelection(convertRowIndexToModel(aRow), true);
            }
        }
    }

    /**
     * Selects all the rows in the table
     */
    protected void selectAllRows()
    {
        // Selects all the rows
        applySelectionForAllRows(true);
    }
    
    /**
     * Returns whether the cell is editable; cells of rows that cannot be selected are never editable.
     */
    @Override
    public boolean isCellEditable(int theRow, int theColumn)
    {
    	// Runs the full lock, jail and retrieval check on every edit attempt; a blocked row's
    	// checkbox can never be edited.
    	if (canAllowSelection(theRow))
    	{
    		return super.isCellEditable(theRow,theColumn);
    	}
    	return false;
    }
    
    /**
     * Returns all the selected rows in the Table
     * 
     * @return selectedRows
     */
    public int[] getSelectedQCRows()
    {
        // The array is sized from the model's selected count and filled with model indexes, not
        // view indexes.
        int[] aSelectedRows = new int[itsDataModel.getSelectedItemsCount()];
        int j = 0;
        for (int i = 0; i < itsDataModel.getRowCount(); i++)
        {
            if (itsDataModel.isRowSelected(i))
            {
                aSelectedRows[j] = i;
                j++;
            }
        }
        return aSelectedRows;
    }

    /**
     * @param dataModel
     *        model of the table Invoke when the table is shown or the user makes the change in the tables column
     */
    @Override
    public void setModel(TableModel dataModel, boolean isRetainTableSelection, boolean isPreferenceSelection)
    {
         // The superclass installs the model first, so the columns exist before the toolbar is
         // refreshed for the new model type and the stored preferences are applied.
         super.setModel(dataModel, isRetainTableSelection, isPreferenceSelection);
        if (itsDataModel != null)
        {
            if (itsOwner != null && itsOwner.getOwner() != null)
            {
                ((QCAppToolbar) itsOwner.getOwner().getOwner().getQCAppToolBar()).refreshUI(getModelType());
            }

            //Load the stored table preferences
            setTablePreferences();
        }
    }
}
