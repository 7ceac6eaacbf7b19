/*
 * Reads the content date, content time and display-order priority from a NonImageModel once, keeps
 * them in final fields, and formats the date and time as text.
 */
package com.torvodor.viewer.synth.documentviewer;

import com.torvodor.viewer.ui.UIUtilities;
import com.zennerel.dicom.model.NonImageModel;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ReportDisplayPriority {
    
    private final Date reportDate;
    private final Date reportTime;
    /**
     * Copied as a primitive int when the object is built, so it never reads the model again.
     */
    private final int displayOrderPriority;
    
    public ReportDisplayPriority(NonImageModel theNonImageModel) {
	reportDate = theNonImageModel.getContentDate();
	reportTime = theNonImageModel.getContentTime();
	displayOrderPriority = theNonImageModel.getDisplayOrderPriority();
    }

    public Date getReportDate() {
        return reportDate;
    }
    
    public Date getReportTime() {
        return reportTime;
    }
    
    public int getDisplayOrderPriority() {
        return displayOrderPriority;
    }
    
    /**
     * Formats the date and time with the default formats and puts one space between them. A null
     * part becomes empty, so a null date with a set time gives a leading space followed by the
     * time, and both null gives a single space.
     */
    public String toString() {
	StringBuilder aBuffer = new StringBuilder();
	SimpleDateFormat aSdf = UIUtilities.getDefaultDateFormat();
	aBuffer.append(getReportDate() != null ? aSdf.format(getReportDate()) : "");
	SimpleDateFormat aSt = UIUtilities.getDefaultLongTimeFormat();
	aBuffer.append(" ");
	aBuffer.append(getReportTime() != null ? aSt.format(getReportTime()): "");
	return aBuffer.toString();
    }
}
