package com.zennerel.pacs.qc.dicom.editor;

import com.torvodor.dicom.QCDicomAttributes;
import com.torvodor.dicomproxy.DICOMElement;
import com.torvodor.dicomproxy.ReadWritableDICOMDataObjectProxy;
import com.torvodor.dicomproxy.VRProxy;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.synth.osc.model.TableColumnMetaData;
import com.zennerel.pacs.qc.editor.ui.QCEditorWindowPanel;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import org.apache.log4j.Logger;

/**
 * AbstractQCDICOMEditorTableModel
 * 
 * This class is having the basic elements of DICOM tags.
 */
public abstract class AbstractQCDICOMEditorTableModel extends AbstractTableModel
{

    private static final long serialVersionUID = 1L;

    protected static final int MODIFICATIONLEVEL = 1;

    public static final int DICOM_TAG_COLUMNINDEX = 0;

    public static final int VR_COLUMNINDEX = 1;

    public static final int DICOM_TAG_NAME_COLUMNINDEX = 2;

    public static final int DICOM_VALUE_COLUMNINDEX = 3;

    public static final int NEW_DICOM_VALUE_COLUMNINDEX = 4;
    
    protected HashSet <Integer> itsDicomTags = new HashSet<Integer>();
    
    protected HashSet <Integer> itsNonEditableDicomTags = new HashSet <Integer>();

    protected Vector<TableColumnMetaData> itsColumnMetaData = new Vector<TableColumnMetaData>();

    protected Vector<DicomDataElement> itsTableData = new Vector<DicomDataElement>();
    
    protected Map<Integer, String> itsDicomModificationSet = new HashMap<Integer, String>(); 
    
    protected Map<Integer, String> itsModifiedAttributesOnly = new HashMap<Integer, String>(); 
    
    /**
     * Accessing pre-read series data using Series provided to DICOMEditor.
     */
    protected Series            itsSeries;

    protected final boolean itsUserHasQcOperationPriv;

    protected final boolean itsUserHasAdvancedQcOperationPriv;
    
    
    private static final Logger itsLogger = Logger
                                            .getLogger(AbstractQCDICOMEditorTableModel.class);

    
    private void initEditableTags()
    {
        LinkedList<QCDicomAttributes.AttributeDefinition> attributeDefinitions = getAttributeDefinitions();
        
        for (QCDicomAttributes.AttributeDefinition attributeDefinition: attributeDefinitions)
        {
            itsDicomTags.add(attributeDefinition.dicomTagValue);    
        }
    }
    
    /**
     * Populate the data into Table model.
     * 
     */
    protected void populateData()
    {

        ReadWritableDICOMDataObjectProxy dataObjectProxy = null;
        try
        {
            dataObjectProxy = new ReadWritableDICOMDataObjectProxy();

            for (int dicomTag : itsDicomTags)
            {
                VRProxy aVr = VRProxy.getVR(dataObjectProxy, dicomTag);
                dataObjectProxy.replaceVR(aVr);
            }

            List<DICOMElement> allDicomElements = dataObjectProxy.getAllDICOMElements();

            for (DICOMElement dicomElement : allDicomElements)
            {
                int group = dicomElement.getGroup();
                int element = dicomElement.getElement();
                
                int aDicomTag = getDICOMTag(group,element);
                String aVrType = VRProxy.getVRType(group, element);
                String aOldValue = getValue(aDicomTag);
                 
                String aDescription = "";                
                if (aDicomTag == 1048640){
                	aDescription = dicomElement.getName().split(" ")[0] + " " + ClientDisplayUtils.getLabel("Management.Patient.Sex");
                }else{
                	aDescription = dicomElement.getName();
                }
                
                 addRow(group, element, aDicomTag,
                                aVrType,
                                aDescription,
                                aOldValue,
                                aOldValue);
                 
                 itsDicomModificationSet.put(aDicomTag, aOldValue);
            }
        }
        catch (Exception e)
        {
            itsLogger.error("Error while Data Fectching from DataObjectProxy", e);
        }
        finally
        {
            if (dataObjectProxy != null)
                dataObjectProxy.freeInstance();
        }
    }

    
    public AbstractQCDICOMEditorTableModel()
    {
        initTableColumnMetaData();
        itsUserHasAdvancedQcOperationPriv = QCEditorWindowPanel.isUserHasAdvancedQcOperationPriv();
        itsUserHasQcOperationPriv = QCEditorWindowPanel.isUserHasQcOperationPriv();
        initEditableTags();
        
    }

    /**
     * Will initialize as per given Battery seriesOrStudy, if
     * batterySeriesOrStudy is not instance of (Series) then it will
     * be instance of Study.
     * 
     * @param batterySeriesOrStudy
     */
    public AbstractQCDICOMEditorTableModel( Object batterySeriesOrStudy)
    {
        this();
        if (batterySeriesOrStudy == null)
            throw new IllegalArgumentException("Object cannot be null to fetch the values.");

            
        // If instance of Series.
        if (batterySeriesOrStudy instanceof Series)
        {
            itsSeries = (Series) batterySeriesOrStudy;
            itsDicomModificationSet.put(2097166, itsSeries.getSeriesInstanceUID());
            itsDicomModificationSet.put(2097165, itsSeries.getOwner().getStudyInstanceUID());
        }
        
        addTableModelListener(new DICOMEditorTableModelListener());
    }

    /**
     * To get the DICOM Tags value conversion from Group and Elements to integer.
     * 
     * @param theGroup
     * @param theElement
     * @return
     */
    protected int getDICOMTag(int theGroup, int theElement)
    {
        String value = leadingZeros(Integer.toHexString(theGroup), 4)
                       + leadingZeros(Integer.toHexString(theElement), 4);
        int tag = Integer.parseInt(value, 16);
        return tag;
    }

    private static String leadingZeros(String val, int length)
    {
        String s = "0000" + val;
        return s.substring(s.length() - length);
    }

    protected String getValue(int theTag)
    {
        String results = null;
        if (itsSeries != null)
        {
            switch (theTag)
            {
                case 524321:
                    results = itsSeries.getSeriesDate(); // Series Date (008,0021)
                    break;
                case 524337:
                    results = itsSeries.getSeriesTime(); // Series Time (008,0031)
                    break;
                case 524384: // Series Modality
                    results = itsSeries.getModality();
                    break;
                case 524400:
                    results = itsSeries.getManufacturer(); // Series Manufacturer
                    break;
                case 524416:
                    results = itsSeries.getInstitutionName(); // Series Institution Name
                    break;
                case 528400:
                    results = itsSeries.getStationName(); // Series Station Name
                    break;
                case 528446:
                    results = itsSeries.getSeriesDescription(); // Series Description
                    break;
                case 528496:
                    results = itsSeries.getOperatorName(); // Series Operator
                    break;
                case 1593600:
                    results = itsSeries.getPatientPosition(); // Series Patient Position
                    break;
                case 2097166:
                    results = itsSeries.getSeriesInstanceUID(); // Series Instance UID (020,000E)
                    break;
                case 2097169:
                    results = itsSeries.getSeriesNumber(); // Series Number (020,0011)
                    break;
                case 2097234: // Series Frame of Reference UID (020,0052)
                    results = itsSeries.getFrameOfRefUID();
                    break;
                case 2101312:
                    results = itsSeries.getPositionReference(); // Series Position Reference (020,1040)
                    break;
            }
        }
        return results;
    }

    /**
     * To Add the rows in Table model.
     * 
     * @param theGroupID
     * @param theElementID
     * @param theTag
     * @param theVRType
     * @param theDescription
     * @param theOldValue
     * @param theNewValue
     */
    protected void addRow(int theGroupID, int theElementID, int theTag,
                    String theVRType, String theDescription, String theOldValue,
                    String theNewValue)
    {
        String aDICOMTag = getPrintableDicomTag(theGroupID, theElementID);
        itsTableData.add(new DicomDataElement(aDICOMTag, theTag, theVRType,
                        theDescription, theOldValue, theNewValue));
    }
    
    private String getPrintableDicomTag(int theGroupID, int theElementID){
    	return new StringBuilder("(")
        .append(leadingZeros(Integer.toHexString(theGroupID), 4))
        .append(",")
        .append(leadingZeros(Integer.toHexString(theElementID), 4))
        .append(")").toString();
    }

    /*
     * (non-Javadoc)
     * @see javax.swing.table.TableModel#getValueAt(int, int)
     */
    public Object getValueAt(int theRowIndex, int theColumnIndex)
    {
        DicomDataElement aDicomData = itsTableData.get(theRowIndex);
        if (aDicomData != null)
        {
            // Get the DICOM Tag of data at given rowIndex and columnIndex.
            if (theColumnIndex == DICOM_TAG_COLUMNINDEX)
            {
                return aDicomData.getGroup();
            }

            // Get the Vr Type of data at given rowIndex and columnIndex.
            else if (theColumnIndex == VR_COLUMNINDEX)
            {
                return aDicomData.getVRType();
            }

            // Get the DICOM description of data at given rowIndex and
            // columnIndex.
            else if (theColumnIndex == DICOM_TAG_NAME_COLUMNINDEX)
            {
                return aDicomData.getDescription();
            }

            // Get the old DICOM value of data at given rowIndex and
            // columnIndex.
            else if (theColumnIndex == DICOM_VALUE_COLUMNINDEX)
            {
                return aDicomData.getOldValue();
            }

            // Get the new DICOM Value of data at given rowIndex and
            // columnIndex.
            else if (theColumnIndex == NEW_DICOM_VALUE_COLUMNINDEX)
            {
                return aDicomData.getNewValue();
            }
        }
        return "";
    }

    /*
     * (non-Javadoc)
     * @see javax.swing.table.TableModel#getColumnCount()
     */
    public int getColumnCount()
    {
        return itsColumnMetaData.size();
    }

    /*
     * (non-Javadoc)
     * @see javax.swing.table.TableModel#getRowCount()
     */
    public int getRowCount()
    {
        return itsTableData.size();
    }

    /**
     * Returning SOPClassUID of the first image.
     * 
     * @return
     */
    public String getFirstImageSOPClassUID()
    {

        if (itsSeries != null && itsSeries.getImageList().size() > 0)
        {
            return itsSeries.getImageList().get(0).getSOPClassUID();
        }
        itsLogger.debug("Series Can't Exist without Images ");
        return null;
    }

    /**
     * Initialize the meta data information for each column in current display.
     */
    protected final void initTableColumnMetaData()
    {
        TableColumnMetaData aColumnMetaData = new TableColumnMetaData(
                        "DICOM Tag", JLabel.CENTER, String.class);
        aColumnMetaData.setHidable(false);
        aColumnMetaData.setMinWidth(85);
        aColumnMetaData.setMaxWidth(85);
        itsColumnMetaData.add(aColumnMetaData);
        
        aColumnMetaData = new TableColumnMetaData("VR", JLabel.LEFT, String.class);
        aColumnMetaData.setMaxWidth(32);
        aColumnMetaData.setMinWidth(32);
        itsColumnMetaData.add(aColumnMetaData);

        aColumnMetaData = new TableColumnMetaData("DICOM Tag Name", JLabel.LEFT,
                        String.class);
        aColumnMetaData.setMinWidth(90);
        itsColumnMetaData.add(aColumnMetaData);

        aColumnMetaData = new TableColumnMetaData("DICOM Value", JLabel.CENTER,
                        String.class);
        aColumnMetaData.setMinWidth(200);
        itsColumnMetaData.add(aColumnMetaData);

        aColumnMetaData = new TableColumnMetaData("New DICOM Value", JLabel.CENTER,
                        String.class);
        aColumnMetaData.setMinWidth(200);
        itsColumnMetaData.add(aColumnMetaData);
    }

    /*
     * (non-Javadoc)
     * @see javax.swing.table.AbstractTableModel#getColumnName(int)
     */
    public String getColumnName(int theColumnIndex)
    {
        return itsColumnMetaData.get(theColumnIndex).getColumnName();
    }

    /**
     * Get the cell rendering component to paint the cell.
     * 
     * @param theColumnIndex index of the column.
     * @return TableCellRenderer component that will be used to paint the
     * cell.
     * @exception IndexOutOfBoundsException when the columnIndex is less than 0 or
     * greater than number of columns.
     */
    public TableCellRenderer getCellRenderer(int theColumnIndex)
    {
        TableCellRenderer aCellRenderer = null;
        if (theColumnIndex > -1 && theColumnIndex < this.getColumnCount())
        {
            aCellRenderer = itsColumnMetaData.get(theColumnIndex).getCellRenderer();
            if (aCellRenderer == null)
            {
                aCellRenderer = new DefaultTableCellRenderer();
            }
        }
        else
        {
            throw new IndexOutOfBoundsException(
                            "The columns index should be less than "
                                            + this.getColumnCount()
                                            + "and greater than -1. "
                                            + "Current index is "
                                            + theColumnIndex);
        }
        return aCellRenderer;
    }

    /**
     * To get the column alignment.
     * 
     * @param theColumnIndex
     * @return
     */
    public int getColumnAlignment(int theColumnIndex)
    {
        return itsColumnMetaData.get(theColumnIndex).getAlignment();
    }

    /**
     * To get the minimum width of the column.
     * 
     * @param theColumnIndex
     * @return
     */
    public int getMinWidth(int theColumnIndex)
    {
        return itsColumnMetaData.get(theColumnIndex).getMinWidth();
    }

    /**
     * To get the maximum width of the column.
     * 
     * @param theColumnIndex
     * @return
     */
    public int getMaxWidth(int theColumnIndex)
    {
        return itsColumnMetaData.get(theColumnIndex).getMaxWidth();
    }

    /**
     * To get the width of the column.
     * 
     * @param theColumnIndex
     * @return
     */
    public int getWidth(int theColumnIndex)
    {
        return itsColumnMetaData.get(theColumnIndex).getWidth();
    }

    /**
     * To check whether the cell at given row index and column index is
     * editable or not. By default only the new DICOM value column is editable.
     * 
     * @param theRowIndex Row index of the cell.
     * @param theColumnIndex Column index of the cell.
     * @return True if cell is editable, else false.
     */
    public boolean isCellEditable(int theRowIndex, int theColumnIndex)
    {
        if (theColumnIndex == NEW_DICOM_VALUE_COLUMNINDEX)
        {
            return true;
        }
        return false;
    }

    /**
     * To dispose the Table Model.
     */
    public void dispose()
    {
        itsTableData = null;
    }

    /**
     * Use this method to clean up the metadata list of columns and the
     * table data. This is required only when reusing an instance of the
     * model.
     */
    public void resetTable()
    {
        itsColumnMetaData.removeAllElements();
        itsTableData.removeAllElements();
    }

    /*
     * (non-Javadoc)
     * @see javax.swing.table.TableModel#setValueAt(Object, int, int)
     */
    public void setValueAt(Object theNewValue, int theRowIndex, int theColumnIndex)
    {
    	
    	DicomDataElement aDicomData = itsTableData.elementAt(theRowIndex);
        if (aDicomData != null)
        {
        	//if the patient id issuer value is empty, the default system pt id issuer is set instead
        	if (aDicomData.getTag() == 1048609 && StringUtils.isNullOrEmpty(theNewValue.toString())){
        		aDicomData.setNewValue(getDefaultIPID());
        	}else{
        		aDicomData.setNewValue(theNewValue.toString());
        	}
        }
        fireTableCellUpdated(theRowIndex, theColumnIndex);
    }
    
    public Map<Integer, String> getModifications()
    {
        String isModified = itsDicomModificationSet.get(MODIFICATIONLEVEL);
        if("true".equals(isModified))
        {   
            itsDicomModificationSet.remove(MODIFICATIONLEVEL);
            return Collections.unmodifiableMap(itsDicomModificationSet);
        }
        else
        {
            return null;
        }
    }
    
    public void updateModificationLevel()
    {
        itsDicomModificationSet.put(1, "true");
    }
    
    /**
     * TableModelListener for QC DICOM Editor.
     * 
     */
    private class DICOMEditorTableModelListener implements TableModelListener
    {

        /**
         * This method will update the table content.
         * 
         * @see javax.swing.event.TableModelListener#tableChanged(javax.swing.event.TableModelEvent)
         */
        public void tableChanged(TableModelEvent tme)
        {
            if ((tme.getType() == TableModelEvent.UPDATE)
                            && itsTableData != null
                            && getValueAt(tme.getFirstRow(), tme.getColumn()) != null)
            {
                // Get changed DICOM tag display name.
                int aModifiedRow = tme.getFirstRow();
                DicomDataElement aDicomDataElement = itsTableData.get(aModifiedRow);
                // Get changed DICOM tag value.
                String aEnteredData = getValueAt(tme.getFirstRow(), tme.getColumn()).toString();

                itsModifiedAttributesOnly.put(aDicomDataElement.getTag(), aEnteredData);
                
                itsDicomModificationSet.put(aDicomDataElement.getTag(), aEnteredData);
                itsDicomModificationSet.put(MODIFICATIONLEVEL, "true");
            }
        }
    }

    /**
     * Method returns the DICOM Data Element for the corresponding rowindex.
     * 
     * @param theRow rowIndex of the row in the jtable.
     * @return DICOM data element
     */
    public DicomDataElement getObjectAt(int theRow)
    {
        if ((itsTableData.size() > theRow) && theRow >= 0)
        {
            return itsTableData.elementAt(theRow);
        }
        return null;
    }
    
    /**
     * Method provides the attribute definitions for the attributes that
     * belong to the data object that an implementing sub class represents.
     * 
     * @return Attribute definitions (with level information) for the
     *         attributes that belong to the data object that an implementing
     *         sub class represents.
     */
    protected abstract LinkedList<QCDicomAttributes.AttributeDefinition> getAttributeDefinitions();

    /**
     * Get the default system pt id issuer from the server.
     * @return
     */
    protected String getDefaultIPID() {
    	return itsSeries.getOwner().getPtIDIssuer();
	}
    
    /**
     * Read the tags from the given list and add them to NonEditableDicomTags set.
     * @param theNonEditableTags
     */
    protected void addNonEditableTags(List <Integer> theNonEditableTags)
    {
    	for (Integer tag: theNonEditableTags)
    	{
    		if (itsDicomTags.contains(tag))
    		{
    			itsNonEditableDicomTags.add(tag);
    		}
    	}
    }
    
    /**
     * Remove Dicom tag from List of only modifed attributes.
     * @param aDicomTag
     */
    public void removeDicomTagFromModification(Integer aDicomTag) {
        if(itsModifiedAttributesOnly.containsKey(aDicomTag)){
            itsModifiedAttributesOnly.remove(aDicomTag);
        }
    }

}
