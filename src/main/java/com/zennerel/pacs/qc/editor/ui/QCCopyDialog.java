package com.zennerel.pacs.qc.editor.ui;

import com.torvodor.dicomproxy.DICOMAttributeModification;
import com.torvodor.dicomproxy.DICOMProxyException;
import com.torvodor.dicomproxy.MUIDFactoryProxy;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.study.query.patient.ConsolidatedPatientInfo;
import com.torvodor.util.SortableArrayList;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.model.ImageSet;
import com.torvodor.viewer.remote.client.QcOperationLevel;
import com.torvodor.viewer.service.QCParams;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.zennerel.pacs.qc.core.QCCopyOperations;
import com.zennerel.pacs.qc.core.QCEventLogUtil;
import com.zennerel.pacs.qc.core.util.DICOMAttributeModificationUtil;
import com.zennerel.pacs.qc.core.util.QCViewerUtil;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;

import org.apache.log4j.Logger;

/**
 * Description : QCCopyDialog allows us to copy Series/Image from Existing Series
 *               to New Series.
 */

public class QCCopyDialog extends SynthDialog
{
    /**
     * Constant : itsLogger - Used to log the message or information based on the Log level.
     */
    private static final Logger itsLogger = Logger.getLogger(QCCopyDialog.class);
    /**
     * Constant : serialVersionUID
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constant : itsDefaultComboboxElement is used in ComboBox
     */
    private static final String itsDefaultComboboxElement          = "--Select--";
    /**
     * Field : itsHierarchyFlag is used to identify that we are copying at Image level or Series level.
     */
    private QcOperationLevel itsHierarchyFlag;
    /**
     * Constant : itsDefaultWidth which is used to set the width of the dialog
     */
    private static final int itsDefaultWidth  = 1000;
    /**
     * Constant : itsDefaultHeight which is used to set the height of the dialog
     */
    private static final int itsDefaultHeight = 500;
    /**
     * Field : itsCancelButton is object of JButon which is used as Cancel button for the dialog
     */
    private JButton itsCancelButton;
    /**
     * Field : itsCopyButton is object of JButon  which is used as Copy button for the dialog
     */
    private JButton itsCopyButton;
    /**
     * Field : itsExistingSeriesRadio -  Radio button which is used to add the image in existing series
     */
    private JRadioButton itsExistingSeriesRadio;
    /**
     * Field : itsNewSeriesRadio is an object of JRadioButton - create a new series
     */
    private JRadioButton itsNewSeriesRadio;
    /**
     * Field : itsComboBox is an object of JComboBox which is used as ComboBox
     */
    private JComboBox    itsComboBox;
    /**
     * Field : itsSeriesList is an list of series to display the list of series in itsComboBox.
     */
    private SortableArrayList<Series> itsSeriesList;
    /**
     * Field : itsComboBoxList is used to store the each ComboBoxListItem object in the list to display the
     * comboBox element as Series_Number,Series_Description as a value.
     */
    private Vector<Object>    itsComboBoxList = new Vector<Object>();
    /**
     * Field : itsRadioButtonPanel is an object of JPanel which is used to add RadioButtons.
     */
    private JPanel  itsRadioButtonPanel;
    /**
     * Field : itsQCSplitTable is an object QCSplitTable which is used to display DICOM attributes and
     * values and the input fields for the values of the objects to be created.
     */
    private JTable  itsQCSplitTable;
    /**
     * Field : itsTableJScrollPane is an object of JScrollPane which is used to
     * to have the scroll bar to itsQCSplitTable for to view the attributes and values.
     */
    private JScrollPane itsTableJScrollPane;
    /**
     * Field : itsButtonPanel is an object of JPanel which is used to add buttons to it.
     */
    private JPanel  itsButtonPanel;
    /**
     * Field : itsTablePanel is an object of JPanel which is used to add itsSeries related attributes
     * and values.
     */
    private JPanel  itsTablePanel;
    /**
     * Field : itsSeries is an object of Series which is used to perform the functionality
     * at Series level.
     */
    private Series itsSeries;
    /**
     * Field : itsImageSet is an object of ImageSet which holds the images to be copied.
     */
    private ImageSet itsImageSet = null;
    /**
     * Field : itsQCTableModel is an object of QCSplitTableModel which is used to set the values
     * of one side of the QCSplitTable based on the SeriesUid
     */
    private QCSplitTableModel itsQCTableModel;
    /**
     * Field : itsSeriesInstanceUID is the obeject of type String
     * which holds the SeriesInstanceUID of the source series of the selected images.
     */
    private String itsSeriesInstanceUID;
    /**
     * Field : itsRadioButtonPanelTitle is the obeject of type String which is used as title
     * for the RadioButtonPanel above the Copy table.
     */
    private String itsRadioButtonPanelTitle;
    /**
     * Field : itsWindowTitle is the obeject of type String which is used as title
     * for the QCCopyDialog.
     */
    private String  itsWindowTitle = "";
    /**
     * Field : itsCreateNewSeries is of type boolean which is used to identify the New Series
     * is created or existing Series is created.
     */
    private boolean itsCreateNewSeries;
    /**
     * Field : itsDynamicSeriesInstanceUID is the object of type String
     * which is used to set the new seriesInstanceUID which is going to get created.
     */
    private String  itsDynamicSeriesInstanceUID = MUIDFactoryProxy.getUID();
    /**
     * Field : itsColumnBlockFlag is the object of type boolean
     * which is used to block the columns of the QCSpliTable.
     */
    private boolean itsColumnBlockFlag;

    /**
     * Field : itsQCEditorWindowPanel is an object of QCEditorWindowPanel
     * which is used as parent component to the Dialog.
     */
    private QCEditorWindowPanel itsQCEditorWindowPanel;
    /**
     * Field : itStudy is the object of type Study
     * which is used to set the study to which the series belong.
     */
    private Study itStudy;


    /**
     * Method Name  : QCCopyDialog
     * Description  : initialize the values of the QCCopyDialog
     * @param theSelectedObjects - List selected image or series
     * @param theQcEditorWindowPanel
     * @throws Exception
     */
    public QCCopyDialog(List theSelectedObjects, QCEditorWindowPanel theQcEditorWindowPanel) throws Exception
    {
        // Only the first selected object decides the level. At image level every selected object
        // goes into the image set. At series level only the first series' images do. On a null or
        // empty list no level, series or study is set before initComponents runs.
        if(theSelectedObjects != null && !theSelectedObjects.isEmpty())
        {
           Object selectedObject = theSelectedObjects.get(0);
           if (selectedObject instanceof Image)
           {
                itsSeries           = ((Image)selectedObject).getOwner();
                // The study's series list is only needed at image level, where it feeds the target
                // combo box and decides whether the radio buttons appear.
                itsSeriesList = itsSeries.getOwner().getSeriesList();
                itsSeriesInstanceUID = itsSeries.getSeriesInstanceUID();
                itsHierarchyFlag = QcOperationLevel.IMAGELEVEL;
                // The study is loaded once here and released by Copy, Cancel or another close.
                itStudy = QCViewerUtil.reloadStudyIfNeeded(itsSeries.getStudyInstanceUID(), theQcEditorWindowPanel);
                if(itStudy != null)
                {
                    itsImageSet  = new ImageSet(itStudy, theSelectedObjects);
                }
                itsCreateNewSeries = true;
           }
           else if (selectedObject instanceof Series)
           {
                // Series level always copies into a new series, so a fresh UID is drawn for it
                // here.
                itsDynamicSeriesInstanceUID = MUIDFactoryProxy.getUID();
                itsHierarchyFlag    = QcOperationLevel.SERIESLEVEL;
                itsCreateNewSeries  = true;
                itsSeries           = (Series)selectedObject;
                itStudy = QCViewerUtil.reloadStudyIfNeeded(itsSeries.getStudyInstanceUID(), theQcEditorWindowPanel);
                if(itStudy != null)
                {
                    itsImageSet  = new ImageSet(itStudy, itsSeries.getImageList());
                }
           }
           // A null study stops construction. showDialog catches the exception and shows its
           // message, so no dialog appears.
           if(itStudy == null)
           {
               itsLogger.error("Error performing copy operation");
               throw new Exception("Error performing copy operation - study object is null");
           }
       }
       this.itsQCEditorWindowPanel = theQcEditorWindowPanel;
       initComponents();
       initListeners();
    }

   /**
    * Variable : itsButtonListener is the object which implements the ActionListener which
    * will perform the required operation when the available actions happens.
    */
    QCButtonListener itsButtonListener = new QCButtonListener();

    /**
    * Method Name  : initListeners
    * Description  : initialize the listeners of the QCCopyDialog
    *
    * @returns void
    */
    private void initListeners()
    {
        itsCancelButton.addActionListener(itsButtonListener);
        itsCopyButton.addActionListener(itsButtonListener);
        ((QCSplitTable)itsQCSplitTable).addTableValidationListener(itsButtonListener);
        // The radio buttons and the combo box only have listeners when they are shown, which needs
        // image level and more than one series in the study. itsSeriesList is only assigned at
        // image level, so the level test must stay first: it keeps size() from being called on
        // null at series level.
        if (itsHierarchyFlag == QcOperationLevel.IMAGELEVEL && itsSeriesList.size() > 1)
        {
            itsNewSeriesRadio.addActionListener(itsButtonListener);
            itsExistingSeriesRadio.addActionListener(itsButtonListener);
            itsComboBox.addItemListener(itsButtonListener);
        }
    }

    /**
    * Method Name  : initComponents
    * Description  : creates the components of the dialog and lays them out
    *
    * @returns void
    */
    private void initComponents()
    {
        itsCopyButton               = WidgetFactory.getInstance().getJButton(getButtonLabel());
        // In plugin mode the source series must also have a description before Copy is enabled.
        if(QCParams.getInstance().isValidPlugin())
        {
            itsCopyButton.setEnabled(QCEditorWindowPanel.isUserHasQcOperationPriv() && !StringUtils.isNullOrEmpty(itsSeries.getSeriesDescription()));
        }
        else
        {
            itsCopyButton.setEnabled(QCEditorWindowPanel.isUserHasQcOperationPriv());
        }
        itsCancelButton             = WidgetFactory.getInstance().getJButton("Cancel");
        itsTablePanel               = WidgetFactory.getInstance().getJPanel();
        itsTableJScrollPane         = new JScrollPane();
        itsRadioButtonPanel         = getRadioButtonPanel();
        itsQCTableModel             = new QCSplitTableModel(itsSeries, true);
        itsQCSplitTable             = new QCSplitTable(itsQCTableModel, itsQCEditorWindowPanel.getServerURL());
        // Standard JTable property. A cell edit still in progress is ended when focus leaves the
        // table, so pressing Copy picks up the value being typed.
        itsQCSplitTable.putClientProperty("terminateEditOnFocusLost",  Boolean.TRUE);
        itsButtonPanel              = WidgetFactory.getInstance().getJPanel();
        QCEditorPanelUtil.setEtchedTitledBorder(itsTablePanel, "Please define DICOM values for the Object(s) to be created:");
        JTabbedPane aTabbedPane = new JTabbedPane();
        aTabbedPane.setName("ToggleTabbedPane");
        aTabbedPane.addTab("Series", null, itsTableJScrollPane, "Series info");
        aTabbedPane.setMnemonicAt(0, KeyEvent.VK_1);

        if (itsHierarchyFlag == QcOperationLevel.IMAGELEVEL)
        {
            // The combo box is built at every image-level open but starts hidden. It is only
            // placed in the panel when there is another series to pick.
            itsComboBox                 = new JComboBox(getComboListValues());
            itsComboBox.setVisible(false);
            // Standard Swing property that makes the combo box behave as a table cell editor:
            // arrow-key navigation in the popup does not commit a selection on its own.
            itsComboBox.putClientProperty("JComboBox.isTableCellEditor", Boolean.TRUE);
            if (itsSeriesList.size() > 1)
            {
                itsRadioButtonPanel.add(itsComboBox);
                QCEditorPanelUtil.setEtchedTitledBorder(itsRadioButtonPanel, getRadioButtonPanelTitle());
            }
            add(itsRadioButtonPanel);
        }

        GroupLayout aButtonPanelLayout = new GroupLayout(itsButtonPanel);
        itsButtonPanel.setLayout(aButtonPanelLayout);
        aButtonPanelLayout.setHorizontalGroup(
                aButtonPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(aButtonPanelLayout.createSequentialGroup()
                                .addGap(350, 350, 350)
                                .addComponent(itsCopyButton)
                                .addGap(18, 18, 18)
                                .addComponent(itsCancelButton)
                                .addContainerGap(106, Short.MAX_VALUE))
        );
        aButtonPanelLayout.setVerticalGroup(
                aButtonPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(aButtonPanelLayout.createSequentialGroup()
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addGroup(aButtonPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(itsCopyButton)
                                        .addComponent(itsCancelButton)))
        );
        itsTableJScrollPane.setViewportView(itsQCSplitTable);
        GroupLayout aTablePanelLayout = new GroupLayout(itsTablePanel);
        itsTablePanel.setLayout(aTablePanelLayout);
        aTablePanelLayout.setHorizontalGroup(
                aTablePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, aTablePanelLayout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(aTabbedPane)
                                .addContainerGap())
        );
        aTablePanelLayout.setVerticalGroup(
                aTablePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(aTablePanelLayout.createSequentialGroup()
                                .addComponent(aTabbedPane, GroupLayout.DEFAULT_SIZE, 127, Short.MAX_VALUE)
                                .addGap(0, 0, 0))
        );

        GroupLayout aFramelayout = new GroupLayout(getContentPane());
        // The radio panel gets a fixed height of 60 pixels when it holds the radio buttons and
        // combo box, and a 5 pixel strip otherwise. The same short-circuit order protects
        // itsSeriesList here.
        int aContainerGap = (itsHierarchyFlag == QcOperationLevel.IMAGELEVEL && itsSeriesList.size() > 1) ? 60 : 5;
        getContentPane().setLayout(aFramelayout);
        aFramelayout.setHorizontalGroup(
                aFramelayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(aFramelayout.createSequentialGroup()
                                        .addGap(5, 5, 5)
                                        .addComponent(itsRadioButtonPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addContainerGap())
                        .addGroup(aFramelayout.createSequentialGroup()
                                        .addGap(10, 10, 10)
                                        .addComponent(itsTablePanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addContainerGap())
                        .addGroup(aFramelayout.createSequentialGroup()
                                        .addGap(25, 25, 25)
                                        .addComponent(itsButtonPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addGap(200, 200, 200)
                        )

        );
        aFramelayout.setVerticalGroup(
                aFramelayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, aFramelayout.createSequentialGroup()
                                .addGap(6, 6, 6)
                                .addComponent(itsRadioButtonPanel, aContainerGap, aContainerGap, aContainerGap)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addGap(11, 11, 11)
                                .addComponent(itsTablePanel,GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, 335)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(itsButtonPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addGap(17, 17, 17))
        );

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // A close by the window control or Escape releases the study that Copy or Cancel did not.
        addWindowListener(new WindowAdapter()
        {
            public void windowClosed(WindowEvent theEvent)
            {
                if(itStudy!=null)
                {
                    itStudy.getOwner().freeInstance();
                }
            }
        });
        setTitle(getWindowTitle());
        // The table starts from the source series' values with no columns blocked.
        itsQCTableModel.setSeriesValues(itsSeries.getSeriesInstanceUID(), false);
        setSize(itsDefaultWidth, itsDefaultHeight);
        // The minimum height grows by 60 pixels (460 to 520) when the radio panel is shown,
        // matching the extra panel height set above.
        int aDefaultMinimumHeight = (itsHierarchyFlag == QcOperationLevel.IMAGELEVEL && itsSeriesList.size() > 1) ? 520 : 460;
        setMinimumSize(new Dimension(950, aDefaultMinimumHeight));
        pack();
    }


    /**
    * Method Name  : getRadioButtonPanel
    * Description  : The RadioButton Panel initialized and the RadioButtons
    *                added to itsRadioButtonPanel
    *
    * @returns JPanel
    */
    private JPanel getRadioButtonPanel()
    {
        itsRadioButtonPanel = new JPanel(new FlowLayout());
        ButtonGroup group = new ButtonGroup();
        if (itsHierarchyFlag == QcOperationLevel.IMAGELEVEL && itsSeriesList.size() > 1)
        {
            // "Create New Series" starts selected, matching itsCreateNewSeries being true from the
            // constructor.
            itsNewSeriesRadio = addRadioButton(itsRadioButtonPanel, group,"Create New Series", true);
            itsExistingSeriesRadio  = addRadioButton(itsRadioButtonPanel, group,"Existing Series",false);
        }
        return itsRadioButtonPanel;
    }

    /**
    * Method Name  : addRadioButton
    * Description  : The RadioButtons are added to itsRadioButtonPanel
    * @param theRadioButtonPanel - panel to which we are going to add the radioButton
    * @param theButtonGroup
    * @param theButtonName - radio button name
    * @param theSelected - boolean value whether the button is selected or not
    *
    * @returns JRadioButton
    */
    private JRadioButton addRadioButton(JPanel theRadioButtonPanel,ButtonGroup theButtonGroup,String theButtonName,boolean theSelected)
    {
        JRadioButton button =  new JRadioButton(theButtonName, theSelected);
        button.addActionListener(itsButtonListener);
        // Buttons are grouped and placed only at image level. The caller only creates them at that
        // level.
        if (itsHierarchyFlag == QcOperationLevel.IMAGELEVEL)
        {
            theButtonGroup.add(button);
            theRadioButtonPanel.add(button);
        }
        return button;
    }


    /**
    * Method Name  : showDialog
    * Description  : showDialog displays the QCCopyDialog.
    * @param theSelectedObjects - selected series or images
    * @param theQcEditorWindowPanel
    *
    * @returns void
    */
    public static void showDialog(List theSelectedObjects,QCEditorWindowPanel theQcEditorWindowPanel)
    {
        QCCopyDialog aCopyDialog;
        try
        {
            // Any exception from the constructor, such as a missing study, is logged and shown to
            // the user instead of being thrown to the caller.
            aCopyDialog = new QCCopyDialog(theSelectedObjects, theQcEditorWindowPanel);
            aCopyDialog.setVisible(true);
        }
        catch (Exception theException)
        {
            itsLogger.error("Error copying objects", theException);
            SynthDialog.showMessageDialogInEventThread(theQcEditorWindowPanel,
                    theException.getMessage(), "Merge PACS Workstation",
                    JOptionPane.ERROR_MESSAGE, false);
        }
    }


    /**
    * Method Name  : showCopyMultipleSeriesDialog
    * Description  : showCopyMultipleSeriesDialog is used when you have selected
    * multiple series to copy
    * @param theSelectedObjects - List of selected series
    * @param theQcEditorWindowPanel
    *
    * @returns void
    */
    public static void showCopyMultipleSeriesDialog(final List theSelectedObjects,final QCEditorWindowPanel theQcEditorWindowPanel)
    {
        String aCopyDialogTitle = "Copy Series";
        String aCopyDialogLabel = "You have chosen to copy multiple series. All values in the copies will be the same as the source series. "
                + "\nIf you want to change the attribute values in the copies, you must copy one series at a time. "
                + "\nSelect Copy to proceed or Cancel if you want to perform a different operation.";
        JButton aCopySeriesButton = new JButton("Copy Series");
        aCopySeriesButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // The custom button does not close the option pane by itself. Disposing the shared
                // root frame, which owns the null-parent option dialog, also disposes that dialog
                // before the copy starts.
                JOptionPane.getRootFrame().dispose();
                copyMultipleSeries(theSelectedObjects,theQcEditorWindowPanel);
            }
        });
        aCopySeriesButton.setEnabled(QCEditorWindowPanel.isUserHasQcOperationPriv());
        // "Cancel" is a plain string option, so JOptionPane draws it as a button that just closes
        // the pane and copies nothing.
        Object[] aOptions = {aCopySeriesButton, "Cancel"};
        JOptionPane.showOptionDialog(null, aCopyDialogLabel, aCopyDialogTitle, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, aOptions, aOptions[0]);
    }

    /**
    * Method Name  : copyMultipleSeries
    * Description  : copies each selected series into a new series of the same study
    * @param theSelectedObjects - selected series list
    * @param theQcEditorWindowPanel
    *
    * @returns void
    */
    private static void copyMultipleSeries(List theSelectedObjects,QCEditorWindowPanel theQcEditorWindowPanel)
    {
        QcOperationLevel aHierarchyFlag = QcOperationLevel.SERIESLEVEL;
        // The patient info and the study come from the first selected series. Every copy goes into
        // that study, and copySeriesToStudy below also uses the first series' owner.
        ConsolidatedPatientInfo cpi = ((Series)theSelectedObjects.get(0)).getOwner().getOwner().getPatient().getConsolidatedPatientInfo();
        Study aStudy = QCViewerUtil.reloadStudyIfNeeded(((Series)theSelectedObjects.get(0)).getStudyInstanceUID(), theQcEditorWindowPanel);
        try
        {
            Map<ImageSet,List<DICOMAttributeModification>> anImageSetMap = new HashMap<ImageSet, List<DICOMAttributeModification>>(theSelectedObjects.size());
            Map<ImageSet,String> aEventLogMap                             = new HashMap<ImageSet, String>(theSelectedObjects.size());
            ImageSet anImageSet = null;
            List<DICOMAttributeModification> aModifiedValues = null;
            // Maps each copied image set to its source-to-new SOP Instance UID map. The capacity
            // of 5 is only an initial size.
            Map<ImageSet, Map<String, String>> aNewSeriesSopUIDs = new HashMap<ImageSet, Map<String, String>>(5);
            String aNewSeriesInstanceUID = null;
            String aSourceSOPInstanceUID = null;
            String aNewSopInstanceUID    = null;
            // New series numbers continue past the study's current maximum.
            long   aMaximumSeriesNumber  = QCViewerUtil.getMaxSeriesNumber(aStudy);
            Map<String, String> aOldAndNewSOPUIDsMap = null;
            for (Object aObject : theSelectedObjects)
            {
                aNewSeriesInstanceUID  = MUIDFactoryProxy.getUID();
                anImageSet        = new ImageSet(aStudy,((Series) aObject).getImageList());
                aOldAndNewSOPUIDsMap = new HashMap<String, String>();
                for(Image anImage : anImageSet.getImageList())
                {
                    aSourceSOPInstanceUID = anImage.getSOPInstanceUID();
                    aNewSopInstanceUID    = MUIDFactoryProxy.getUID();
                    aOldAndNewSOPUIDsMap.put(aSourceSOPInstanceUID, aNewSopInstanceUID);
                }
                aModifiedValues = null;
                try
                {
                    // Default attribute values are read from the first image of each series being
                    // copied.
                    aModifiedValues = DICOMAttributeModificationUtil.updateDICOMAttributesFromStudy(aStudy, anImageSet.getImageSetElement(0)
                            .getImage().getDICOMObject(), theQcEditorWindowPanel.getServerURL());
                }
                catch(DICOMProxyException theDICOMProxyException)
                {
                     itsLogger.error("Error updating DICOM Attributes from the Study object.", theDICOMProxyException);
                }
                // An empty list lets the new Series Instance UID and Series Number below still be
                // set when reading the defaults failed.
                if (aModifiedValues == null)
                {
                    aModifiedValues = new ArrayList<DICOMAttributeModification>();
                }
                // Series Instance UID (0020,000E) and Series Number (0020,0011) of the new series
                aModifiedValues.add(new DICOMAttributeModification(0x0020, 0x000E, 1, aNewSeriesInstanceUID));
                // Pre-increment gives each copy the next free number. For example, with a maximum
                // of 7 and three selected series, the copies get 8, 9 and 10.
                aModifiedValues.add(new DICOMAttributeModification(0x0020, 0x0011, 1, ++aMaximumSeriesNumber+""));
                anImageSetMap.put(anImageSet, aModifiedValues);
                aEventLogMap.put(anImageSet, aNewSeriesInstanceUID);
                // The progress dialog counts two units per image and one run per series. For
                // example, 12 images in a 3-series selection gives a maximum of 24 with 3 runs.
                theQcEditorWindowPanel.showCopyProgressDialog(aOldAndNewSOPUIDsMap.size() * 2, theSelectedObjects.size());
                QCCopyOperations aQcCopyOperations = new QCCopyOperations(theQcEditorWindowPanel,anImageSet,aModifiedValues,aNewSeriesInstanceUID, aHierarchyFlag, true,cpi, aOldAndNewSOPUIDsMap);
                // Each series' copy is started inside the loop. The study model is updated and the
                // started event is logged only after every copy has been started.
                aQcCopyOperations.start();
                aNewSeriesSopUIDs.put(anImageSet, aOldAndNewSOPUIDsMap);
            }
            theQcEditorWindowPanel.copySeriesToStudy(((Series)theSelectedObjects.get(0)).getOwner(),anImageSetMap, aNewSeriesSopUIDs);
            QCEventLogUtil.logStartedEvent(aEventLogMap,QCParams.getInstance().getSessionId());
        }
        finally
        {
            // The study instance obtained above is released even when the copy loop throws.
            if(aStudy !=null)
            {
                aStudy.getOwner().freeInstance();
            }
        }
    }

    /**
    * Method Name  : doCopy
    * Description  : doCopy performed based on the selected values in the DICOM attributes table.
    * @param theModifiedValues - User defined values which will be passed to change the DICOM header attributes
    *
    * @returns void
    */
    private void doCopy(List<DICOMAttributeModification> theModifiedValues)
    {
        if(itsSeries !=null)
        {
            // itsImageSet is only built when the study was loaded, and the constructor throws
            // otherwise, so it is set whenever itsSeries is.
            Study aQCStudy = itsImageSet.getStudy();
            String aSourceSOPInstanceUID  = null;
            String aNewSopInstanceUID     = null;
            List<DICOMAttributeModification> aModifiedValues = null;
            ConsolidatedPatientInfo cpi = itsSeries.getOwner().getOwner().getPatient().getConsolidatedPatientInfo();
            // Every source image gets a freshly drawn SOP Instance UID, keyed by its old one.
            Map<String, String> aOldAndNewSOPUIDsMap = new HashMap<String, String>();
            for(Image anImage : itsImageSet.getImageList())
            {
                aSourceSOPInstanceUID = anImage.getSOPInstanceUID();
                aNewSopInstanceUID    = MUIDFactoryProxy.getUID();
                aOldAndNewSOPUIDsMap.put(aSourceSOPInstanceUID, aNewSopInstanceUID);
            }
            try
            {
                // Defaults are read from the first selected image. The user's table edits are
                // appended after them, so both sets reach the copy.
                aModifiedValues = DICOMAttributeModificationUtil.updateDICOMAttributesFromStudy(aQCStudy, itsImageSet.getImageList().get(0).getDICOMObject(), itsQCEditorWindowPanel.getServerURL());
            }
            catch(DICOMProxyException theDICOMProxyException)
            {
                 itsLogger.error("Error while getting Modified DICOMAttributes", theDICOMProxyException);
            }
            if (aModifiedValues == null)
            {
                aModifiedValues = new ArrayList<DICOMAttributeModification>();
            }
            // add user defined DICOM header attributes
            aModifiedValues.addAll(theModifiedValues);
            // Same progress rule as the multi-series copy: two units per image and one run. For
            // example, 5 images gives 24? no: 5 images gives 10.
            itsQCEditorWindowPanel.showCopyProgressDialog(aOldAndNewSOPUIDsMap.size() * 2, 1);
            // 2097166 is the Series Instance UID tag (0020,000E)
            String aDestinationSeriesInstanceUID = itsQCTableModel.getModifications().get(2097166);
            QCCopyOperations aQcCopyOperations = new QCCopyOperations(itsQCEditorWindowPanel,itsImageSet,aModifiedValues,aDestinationSeriesInstanceUID,itsHierarchyFlag, false,cpi, aOldAndNewSOPUIDsMap);
            aQcCopyOperations.start();
            // The model is updated as soon as start() returns, without waiting for the copy to
            // finish.
            itsQCEditorWindowPanel.copyImagesToSeries(itsSeries.getOwner(),itsImageSet.getImageList(),aModifiedValues,aOldAndNewSOPUIDsMap);
        }
    }

    /**
    * Method Name  : getComboListValues
    * Description  : For each Series we will create an object of ComboBoxListItem
    * and storing that object into a List.
    *
    * @returns List object
    */
    private Vector<Object> getComboListValues()
    {
        itsLogger.debug("getComboListValues :Enter ");
        // The placeholder is always the first entry. Choosing it takes the non-item branch of
        // itemStateChanged, which disables Copy.
        itsComboBoxList.addElement(itsDefaultComboboxElement);
        if (itsHierarchyFlag == QcOperationLevel.IMAGELEVEL)
        {
            if(itsSeriesList != null)
            {
                for (Series aSeriesList : itsSeriesList)
                {
                    // The source series is left out, so images cannot be copied into the series
                    // they came from.
                    if(!aSeriesList.getSeriesInstanceUID().equals(itsSeriesInstanceUID))
                    {
                        itsComboBoxList.addElement(new ComboBoxListItem(aSeriesList.getSeriesNumber(),aSeriesList.getSeriesDescription(),aSeriesList.getSeriesInstanceUID()));
                    }
                }
            }
        }
        itsLogger.info("getComboListValues :End ");
        return itsComboBoxList;
    }

    /**
    * Method Name  : getRadioButtonPanelTitle
    * Description  : The title for the RadioButtonPanel
    *
    * @returns String
    */
    private String getRadioButtonPanelTitle()
    {
        if (itsHierarchyFlag == QcOperationLevel.SERIESLEVEL)
        {
            itsRadioButtonPanelTitle = "Copy the selected Series into";
        }
        else if (itsHierarchyFlag == QcOperationLevel.IMAGELEVEL)
        {
            itsRadioButtonPanelTitle = "Copy the selected Images into";
        }
        return itsRadioButtonPanelTitle;
    }


    /**
    * Method Name  : getWindowTitle
    * Description  : gives the window title for the dialog
    *
    * @returns String
    */
    private String getWindowTitle()
    {
        if (itsHierarchyFlag == QcOperationLevel.IMAGELEVEL)
        {
            itsWindowTitle = "Copying selected Images from \""+(!StringUtils.isNullOrEmpty(itsSeries.getSeriesDescription())?itsSeries.getSeriesDescription().trim(): "Current Series")+ "\" into New Series";
        }
        if (itsHierarchyFlag  == QcOperationLevel.SERIESLEVEL)
        {
            itsWindowTitle = "Copying selected Series into same Study ";
        }
        return itsWindowTitle;
    }

    /**
    * Inner Class Name  : ComboBoxListItem
    * Description       :  ComboBoxListItem class has values for the list elements of the combo box
    * used to display the list elements in the combo box Series_nubmer,Series_Description
    *
    */
    private static class ComboBoxListItem
    {
        private String itsSeriesNumber;
        private String itsSeriesDescription;
        private String itsSeriesInstanceUID;

        private ComboBoxListItem(String theSeriesNumber, String theSeriesDescription,String theSeriesInstanceUID)
        {
            itsLogger.info("ComboBoxListItem class :inside constructorEnd ");
            itsSeriesNumber         = theSeriesNumber;
            itsSeriesDescription    = theSeriesDescription;
            itsSeriesInstanceUID    = theSeriesInstanceUID;
            itsLogger.info("ComboBoxListItem class :inside constructorEnd ");
        }

        private String getSeriesNumber()
        {
            return itsSeriesNumber;
        }

        private String getSeriesDescription()
        {
            return itsSeriesDescription;
        }

        private String getSeriesInstanceUID()
        {
            return itsSeriesInstanceUID;
        }

        public String toString()
        {
            StringBuilder aComboBoxValue = new StringBuilder();
            // Null parts show as empty. For example, number "3" with no description is shown as
            // "3,".
            aComboBoxValue.append(getSeriesNumber() == null ? "" : getSeriesNumber());
            aComboBoxValue.append(",");
            aComboBoxValue.append(getSeriesDescription() == null ? "" : getSeriesDescription());
            return aComboBoxValue.toString();
        }
    }


    /**
    *
    * Method Name  : performComboBoxAction
    * Description  : Performs actions to the respective listener of the ComboBox
    * @param theSelectedItem - contains info on the selected item
    *
    * @returns void
    */
    private void performComboBoxAction(ComboBoxListItem theSelectedItem)
    {
        setTitle("Copying Images from \""+(!StringUtils.isNullOrEmpty(itsSeries.getSeriesDescription())?itsSeries.getSeriesDescription().trim(): "Current Series")+"\" into "+(!StringUtils.isNullOrEmpty(theSelectedItem.getSeriesDescription())? theSelectedItem.getSeriesDescription():"Existing Series"));
        // The chosen existing series becomes the copy target. The UID must be set before its
        // values are loaded into the table.
        itsDynamicSeriesInstanceUID = theSelectedItem.getSeriesInstanceUID();
        itsQCTableModel.setDynamicSeriesUID(itsDynamicSeriesInstanceUID , itsColumnBlockFlag);
        itsQCTableModel.setSeriesValues(itsDynamicSeriesInstanceUID, itsColumnBlockFlag);
        // Picking a real series re-enables Copy that was turned off when "Existing Series" was
        // chosen.
        itsCopyButton.setEnabled(QCEditorWindowPanel.isUserHasQcOperationPriv());
    }


    /**
    *
    * Method Name  : performNewSeriesRadioAction
    * Description  : Performs actions to the respective listener of the NewSeries radioButton
    *
    * @returns void
    */
    private void performNewSeriesRadioAction()
    {
        itsCreateNewSeries = true;
        setTitle("Copying images from \""+(!StringUtils.isNullOrEmpty(itsSeries.getSeriesDescription())?itsSeries.getSeriesDescription().trim(): "Current Series")+"\" into New Series");
        itsComboBox.setVisible(false);
        // Columns stay editable for a new series and are blocked when copying into an existing
        // one.
        itsColumnBlockFlag = false;
        itsQCTableModel.setNewSeriesFlag(itsCreateNewSeries);
        itsQCTableModel.setSeriesValues(itsSeries.getSeriesInstanceUID(), itsColumnBlockFlag);
        // Each switch back to "New Series" draws a new target UID. A UID chosen from the combo box
        // is therefore never reused as a new series.
        itsDynamicSeriesInstanceUID = MUIDFactoryProxy.getUID();
        itsQCTableModel.setDynamicSeriesUID(itsDynamicSeriesInstanceUID,itsColumnBlockFlag);
        itsCopyButton.setEnabled(QCEditorWindowPanel.isUserHasQcOperationPriv());
    }


    /**
    *
    * Method Name  : performExistingSeriesRadioAction
    * Description  : Performs actions to the respective listener of the
    *  ExistingSeries radioButton
    *
    * @returns void
    */
    private void performExistingSeriesRadioAction()
    {
        itsCreateNewSeries  = false;
        itsComboBox.setVisible(true);
        // Resetting to the placeholder makes the user pick a target series again each time
        // "Existing Series" is chosen.
        itsComboBox.setSelectedItem(itsDefaultComboboxElement);
        setTitle("Copying images from \""+(!StringUtils.isNullOrEmpty(itsSeries.getSeriesDescription())?itsSeries.getSeriesDescription().trim(): "Current Series")+"\" into Existing Series");
        itsColumnBlockFlag = true;
        itsQCTableModel.setColumnBlockFlag(itsColumnBlockFlag);
        // Copy stays disabled until a real series is picked in the combo box.
        itsCopyButton.setEnabled(false);
    }

    /**
    *
    * Method Name  : performCopyOperation
    * Description  : Performs the copy functionality with the help of some parameters
    *
    * @returns void
    */
    private void performCopyOperation()
    {
        List<DICOMAttributeModification> aModifiedValues = itsQCTableModel.getModifiedDICOMAttributeValues();
        itsQCSplitTable.repaint();
        doCopy(aModifiedValues);
    }

    /**
    *
    * Method Name  : getButtonLabel.
    * Description  : Gives the  label for the copy button based
    * on the operation level.
    *
    * @returns String
    */
    private String getButtonLabel()
    {
        String aButtonLabel = null;
        if (itsHierarchyFlag == QcOperationLevel.IMAGELEVEL)
        {
            aButtonLabel = "Copy Image";
        }
        else if ( itsHierarchyFlag == QcOperationLevel.SERIESLEVEL )
        {
            aButtonLabel = "Copy Series";
        }
       return aButtonLabel;
    }

    /**
    *
    * Inner Class Name  : QCButtonListener
    * Description       : Implements Action Listener for button to listen  Copy,Cancel,Radio Button
    * and Combo Box Events
    *
    */
    private class QCButtonListener implements ActionListener, ItemListener,TableValidationListener
    {
        public void actionPerformed(ActionEvent theEvent)
        {
            Object aSource = theEvent.getSource();
            if(aSource.equals(itsCopyButton))
            {
                // The dialog is closed first. The table model is still read afterwards to build
                // the copy.
                dispose();
                performCopyOperation();
                if(itStudy!=null)
                {
                    // The study is released only after the copy has been started.
                    itStudy.getOwner().freeInstance();
                    itStudy = null;
                }
            }
            else if(aSource.equals(itsCancelButton))
            {
                dispose();
                // Cancel releases the study obtained in the constructor without copying.
                if(itStudy!=null)
                {
                    itStudy.getOwner().freeInstance();
                    itStudy = null;
                }
            }
            else if(aSource.equals(itsNewSeriesRadio))
            {
                performNewSeriesRadioAction();
            }
            else if(aSource.equals(itsExistingSeriesRadio))
            {
                performExistingSeriesRadioAction();
            }
        }

        public void itemStateChanged(ItemEvent theEvent)
        {
            // A combo change fires both DESELECTED and SELECTED. Only SELECTED is handled, so each
            // change acts once.
            if(theEvent.getStateChange() == ItemEvent.SELECTED)
            {
                Object anObject = theEvent.getItem();
                if (anObject instanceof ComboBoxListItem)
                {
                     // an existing series was selected in the combo box
                     itsQCTableModel.setNewSeriesFlag(false);
                     performComboBoxAction((ComboBoxListItem)anObject);
                }
                else
                {
                     // The placeholder was chosen: the table goes back to the source series'
                     // values and Copy is disabled until a series is picked.
                     itsQCTableModel.setNewSeriesFlag(true);
                     itsQCTableModel.setSeriesValues(itsSeries.getSeriesInstanceUID(), itsColumnBlockFlag);
                     itsCopyButton.setEnabled(false);
                }
            }
        }

        @Override
        public void tableValidated(TableValidationEvent theValidationEvent)
        {
            // Copy is enabled only when the user has the QC privilege and the table passed
            // validation.
            itsCopyButton.setEnabled(QCEditorWindowPanel.isUserHasQcOperationPriv() && theValidationEvent.isTableValidateResult());
            // Empty messages and the literal "undefined" message are not shown to the user.
            if(!StringUtils.isNullOrEmpty(theValidationEvent.getMessage()) && !"undefined".equalsIgnoreCase(theValidationEvent.getMessage()))
            {
                SynthDialog.showMessageDialogInEventThread(QCCopyDialog.this, theValidationEvent.getMessage(), "Merge PACS Workstation", theValidationEvent.getMessageType(), false);
            }
        }
    }
}
