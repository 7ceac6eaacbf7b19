/*
 * Backs the series-level DICOM editor table for one Series, using series-level attribute
 * definitions and the base class's Series value lookup. The base constructor stores the series and
 * seeds its series and study UIDs, after which populateData builds the rows. Editability of the
 * new-value column is decided per row from the non-editable tag set, two toggles for institution
 * and station, and the user's QC privileges.
 */
package com.zennerel.pacs.qc.dicom.editor;

import com.torvodor.dicom.QCDicomAttributes;
import com.torvodor.study.model.Series;
import com.zennerel.pacs.qc.core.util.QCViewerDicomAttributes;

import java.util.LinkedList;

public class DICOMEditorSeriesModel extends AbstractQCDICOMEditorTableModel
{

    private static final long serialVersionUID = -4425219767032489569L;
    
    private boolean enableInstitution = true;
    
    private boolean enableStation = true;

    /**
     * Creates an instance of this object to be used by consumers interested
     * in viewing/editing the dicom header data for a series.
     * 
     * @param theSeries
     *            Data object of this series.
     */
    public DICOMEditorSeriesModel(Series theSeries)
    {
        super(theSeries);
        populateData();
    }
    
    public boolean isCellEditable(int theRowIndex, int theColumnIndex)
    {
        
    	// Checks run in order: non-editable tags first, then the toggles, then privileges.
    	// Advanced users may edit every remaining row, basic QC users all but five tags, and users
    	// with neither edit nothing.
    	if (theColumnIndex == NEW_DICOM_VALUE_COLUMNINDEX)
        {
            DicomDataElement aDicomData = itsTableData.get(theRowIndex);
            int aTag = aDicomData.getTag();
            if (itsNonEditableDicomTags.contains(aTag))
            {
               return false;
            }
            if(!checkFields(theRowIndex, theColumnIndex)){
                return false;
            }
            else if (itsUserHasAdvancedQcOperationPriv)
            {
                return true;
            }
            else if (itsUserHasQcOperationPriv)
            {
                if (aTag == 524384 || aTag == 524400 || aTag == 1593600
                        || aTag == 2101312 || aTag == 2097234)
                {
                    return false;
                }
                return true;
            }
            
        }
        return false;
    }

    private boolean checkFields(int row, int column) {
        // Matches on the description text in column 2, so it depends on the element names
        // populateData stored rather than on tag numbers.
        String tag = getValueAt(row, 2).toString();
        if( !enableInstitution && tag.equalsIgnoreCase("Institution Name")){
            return false;
        }
        if( !enableStation && tag.equalsIgnoreCase("Station Name")){
          return false;
        }
        return true;
    }

    public void setEnableInstitution(boolean enableInstitution) {
		this.enableInstitution = enableInstitution;
	}

	public void setEnableStation(boolean enableStation) {
		this.enableStation = enableStation;
	}

	protected LinkedList<QCDicomAttributes.AttributeDefinition> getAttributeDefinitions()
    {
            return QCViewerDicomAttributes.getInstance().getAttributeDefinitionsForLevel(
                                            QCDicomAttributes.AttributeLevel.SERIES, true);
    }

}
