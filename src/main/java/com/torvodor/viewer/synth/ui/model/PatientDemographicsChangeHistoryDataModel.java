/*
 * Builds the rows of a five-column change-history table from a DOM document of patient demographic
 * changes. demographicsDataModel walks the document's last child twice with element-only tree
 * walkers. The first pass, getRowCount, counts elements named PatientDemographicChange
 * (case-insensitive) so the String[n][5] row array can be sized. The second pass, loadData, fills
 * one row per such element through loadDemographics, which advances itsIndex. The rows and column
 * titles sit in this class's own fields and are read through getRows and getColumnNames.
 */
package com.torvodor.viewer.synth.ui.model;

import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.synth.ui.common.AllElements;
import com.torvodor.viewer.ui.UIUtilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.table.DefaultTableModel;

import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.dom.TreeWalkerImpl;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

public class PatientDemographicsChangeHistoryDataModel extends DefaultTableModel {
	private static final long serialVersionUID = -8551695505765173907L;
    private static final String PATIENTS_SEX = "PatientSex";
	
	private static final String DEMOGRAPHICSID = "PatientDemographicChange";
	private static final String DATE_TIME = "itsTimestamp";
	private static final String CHANGE_FIELD = "AtrributeName";
	private static final String ORIGINAL_VALUE = "OldValue";
	private static final String NEW_VALUE = "NewValue";
	private static final String ISSUER = "itsOperator";
	
	private String[] itsColumnNames;
	/**
	 * Sized by demographicsDataModel to the counted number of change elements; loadDemographics
	 * writes into it at itsIndex.
	 */
	private Object[][] theRows;
	private int itsIndex = 0;
	private int itsDataCount = 0;
  
	public PatientDemographicsChangeHistoryDataModel() {
		setIndex(0);
		setColumnNames(new String[] { "Date & Time", "Change Field", "Original Value", "New Value", "Issuer" });
	}

	/*
	 * Reads each demographic change row.
	 * Converts Date Time stamp to a more readable format
	 * Formats Sex field
	 */
	private void loadDemographics(Node theInterfaceNodeX) {
		// The timestamp is expected as "yyyy-MM-dd HH:mm:ss". A missing attribute comes back as
		// "", which fails to parse, so the cell keeps the raw text.
		String aRawDateTime = getAttributeValueByName(theInterfaceNodeX, DATE_TIME);
		String aFormattedDateTime = aRawDateTime;
		try {
          Date aDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(aRawDateTime);
          // Format date and time to something easier to read
          if (aDate != null) {
              aFormattedDateTime = new SimpleDateFormat(UIUtilities.DATE_LONG_TIME_FORMAT).format(aDate);
          }
		}
		catch (ParseException e) {
		  // just leave aFormattedDateTime set to the original date/time
		}
		boolean isPatientSex = false;
		getRows()[getIndex()][0] = aFormattedDateTime;
		// A PatientSex change, matched case-insensitively, gets a localized field label, and both
		// its old and new values are passed through getFormattedSex. Any other field name and its
		// values are shown as stored.
		if (getAttributeValueByName(theInterfaceNodeX, CHANGE_FIELD).equalsIgnoreCase(PATIENTS_SEX)) {
			getRows()[getIndex()][1] = "Patients" + ClientDisplayUtils.getLabel("Management.Patient.Sex");
			isPatientSex = true;
		} else {
			getRows()[getIndex()][1] = getAttributeValueByName(theInterfaceNodeX, CHANGE_FIELD);
		}
		getRows()[getIndex()][2] = isPatientSex ? 
				ClientDisplayUtils.getFormattedSex(getAttributeValueByName(theInterfaceNodeX, ORIGINAL_VALUE)) : getAttributeValueByName(theInterfaceNodeX, ORIGINAL_VALUE);
		getRows()[getIndex()][3] = isPatientSex ? 
				ClientDisplayUtils.getFormattedSex(getAttributeValueByName(theInterfaceNodeX, NEW_VALUE)) : getAttributeValueByName(theInterfaceNodeX, NEW_VALUE);
		// The operator attribute loses its first and last characters before display.
		getRows()[getIndex()][4] = getIssuer(getAttributeValueByName(theInterfaceNodeX, ISSUER));  
		// Moving to the next slot makes the next matching element fill the following row. The
		// count from getRowCount must match, or the array index runs past its end.
		setIndex(getIndex() + 1);
		          
	}
    
  /**
   * An absent attribute yields "" rather than null, so callers can call equalsIgnoreCase and
   * similar methods on the result directly.
   */
  private String getAttributeValueByName(Node theInterfaceNodeX, String theAttrName) {
  	String attrValue = "";  	
		NamedNodeMap attributes = theInterfaceNodeX.getAttributes();
		Node cAttribute = attributes.getNamedItem(theAttrName);
		attrValue = cAttribute != null ? cAttribute.getNodeValue() : "";
  	return attrValue;
  }
  
  /**
   * Strips one character from each end, so "[jdoe]" becomes "jdoe". An empty operator value gives
   * "".
   */
  private String getIssuer(String theIssuer) {
  	int strLength = theIssuer.length();
  	return StringUtils.isNullOrEmpty(theIssuer) ? "" : theIssuer.substring(1, strLength-1);
    
  }
  
	/**
	 * A matching element is loaded and its children are not visited. Any other element recurses
	 * into each child: firstChild and nextSibling move the walker, and each recursive call puts
	 * the walker back on that child so nextSibling continues from the right place.
	 */
	public void loadData(TreeWalkerImpl theTreeWalker) {
		Node nodeX = theTreeWalker.getCurrentNode();
		if (nodeX.getNodeName().compareToIgnoreCase(DEMOGRAPHICSID) == 0) {
			loadDemographics(nodeX);
		} 
		else {
			for (Node child = theTreeWalker.firstChild(); child != null; child = theTreeWalker.nextSibling()) {
				loadData(theTreeWalker);
			}
		}
		// Restoring the walker to this node lets the caller's nextSibling step to this node's
		// sibling.
		theTreeWalker.setCurrentNode(nodeX);
	}
	
  /**
   * Uses the same traversal as loadData, so both passes see the same set of elements. The count
   * accumulates in itsDataCount, and the final value is returned from the outermost call.
   */
  public int getRowCount(TreeWalkerImpl theTreeWalker) {
  	Node nodeX = theTreeWalker.getCurrentNode();
  	if (nodeX.getNodeName().compareToIgnoreCase(DEMOGRAPHICSID) == 0) {
      itsDataCount++;
  	} 
  	else {
      for (Node child = theTreeWalker.firstChild(); child != null; child = theTreeWalker.nextSibling()) {
          getRowCount(theTreeWalker);
      }
  	}
    theTreeWalker.setCurrentNode(nodeX);      
    return itsDataCount;
  }
	
	public void demographicsDataModel(DocumentImpl theXmlDoc) {
		// The document's last child is taken as the root of both passes.
		Node root = theXmlDoc.getLastChild();
		AllElements allelements = new AllElements();
		TreeWalkerImpl tw = (TreeWalkerImpl) theXmlDoc.createTreeWalker(root, NodeFilter.SHOW_ELEMENT, allelements, true);
		setRows(new String[getRowCount(tw)][5]);
		// A new walker positioned at the root is made for the filling pass.
		tw = (TreeWalkerImpl) theXmlDoc.createTreeWalker(root, NodeFilter.SHOW_ELEMENT, allelements, true);
		loadData(tw);
	}

	public int getIndex() {
		return itsIndex;
	}
	
	public void setIndex(int theIndex) {
		itsIndex = theIndex;
	}
	
	public Object[][] getRows() {
		return theRows;
	}
	
	public void setRows(Object[][] theRows) {
		this.theRows = theRows;
	}

	public String[] getColumnNames() {
		return itsColumnNames;
	}
	
	public void setColumnNames(String[] theColumnNames) {
		itsColumnNames = theColumnNames;
	}


}
