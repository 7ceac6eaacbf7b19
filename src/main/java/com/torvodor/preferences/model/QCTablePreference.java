/*
 * Keeps a QC table's per-column settings (name, width, visibility) and up to three sort columns,
 * and converts the whole object to and from a string through MPSerializer and MPDeserializer.
 * getDefaultQCColumnData builds the defaults: it parses an XML preference value, picks the element
 * for the table type, and takes the text of its child that matches the modality or DEFAULT. That
 * text is split into column entries, which getQCTablePreferenceList turns into ColumnPreference
 * objects. Sort entries are placed into a fixed three-slot array by the position each one
 * declares.
 */
package com.torvodor.preferences.model;

import com.torvodor.util.MPDeserializer;
import com.torvodor.util.MPSerializer;
import com.torvodor.util.StringUtils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.SortOrder;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

@MPSerializer.FieldsDefaultNull
public class QCTablePreference
{

    /**
     * Column settings in order. addColumnPreference keeps one entry per column name, but
     * setColumnPreference copies its input as given.
     */
    private List<ColumnPreference> itsColumnPreference = new ArrayList<ColumnPreference>();
    
	/**
	 * Sort columns with the oldest first; addSortElement caps the list at three.
	 */
	private LinkedList<ColumnSortElement> itsSortPreference = new LinkedList<ColumnSortElement>();
	
	private static final transient Logger itsLogger =  Logger.getLogger(QCTablePreference.class);
	
    /**
     * An entry with the same column name is removed and the new one appended, so a replaced column
     * moves to the end. The break right after remove is needed, because continuing the for-each
     * over a list just modified would throw ConcurrentModificationException.
     */
    public void addColumnPreference(ColumnPreference theColumnPreference)
    {
    	for(ColumnPreference aPreference : itsColumnPreference)
    	{
    		if(aPreference.getColumnName().equals(theColumnPreference.getColumnName()))
    		{
    			itsColumnPreference.remove(aPreference);
    			break;
    		}
    	}
    	itsColumnPreference.add(theColumnPreference);
    }

    /**
     * Returns a new array on each call, so changing the array leaves this object's list unchanged;
     * the elements themselves are shared.
     */
    public ColumnPreference[] getColumnPreference()
    {
        return itsColumnPreference.toArray(new ColumnPreference[0]);
    }
    
   /**
    * Clears and refills the existing list rather than keeping the argument, so later changes to
    * the caller's list do not reach this object.
    */
   public void setColumnPreference(List<ColumnPreference> theColumnPreferences)
    {
        itsColumnPreference.clear();
        itsColumnPreference.addAll(theColumnPreferences);
    }

    /**
     * When three elements are held, the head (the oldest) is dropped before the new one is
     * checked. contains uses the inherited identity equals of ColumnSortElement, so a different
     * object naming the same column is still added.
     */
    public void addSortElement(ColumnSortElement theColumnSortElement)
    {
    	if(itsSortPreference.size()== 3)
    	{
    	    itsSortPreference.remove();
    	}
    	if(!itsSortPreference.contains(theColumnSortElement))
        {
        	itsSortPreference.add(theColumnSortElement);
        }
    }    
    
    /**
     * Returns the live list, so the caller's changes modify this object.
     */
    public LinkedList<ColumnSortElement> getSorOrderPreference()
    {
       return itsSortPreference;
    }

    /**
     * Stores the caller's list itself, unlike setColumnPreference, which copies.
     */
    public void setSortPreference(
            LinkedList<ColumnSortElement> theSortElementArray)
    {
        this.itsSortPreference = theSortElementArray;
    }

    @Override
    public String toString()
    {
        return MPSerializer.serialize(this);
    }
    
    
    public static QCTablePreference fromString(final String theSerializedString)
    {
        if(theSerializedString == null)
            return null;
        return (QCTablePreference) MPDeserializer.deserialize(theSerializedString, QCTablePreference.class);
    }
    
    /**
     * Function to get the default QC Table Column data required for rendering the
     * Column Preference.
     * 
     * @param theQCTableType QC table type
     * @param theModality modality value
     * @param thePrefValue preference input string
     * @return QCTablePreference for UI rendering
     * @throws Exception
     */
    public static QCTablePreference getDefaultQCColumnData(String theQCTableType ,String theModality,String thePrefValue) throws Exception
    {
    	// Any null or empty argument is logged as a warning and yields null, not an empty
    	// preference.
    	if(StringUtils.isNullOrEmpty(theQCTableType) || 
        		StringUtils.isNullOrEmpty(theModality) || 
        		StringUtils.isNullOrEmpty(thePrefValue))
    	{
    		StringBuilder aMsg = new StringBuilder();
    		aMsg.append("The input parameters are invalid!");
    		aMsg.append("\n QCTableType: " + theQCTableType);
    		aMsg.append("\n Modality: " + theModality);
    		aMsg.append("\n PrefValue: " + thePrefValue);
    		itsLogger.warn(aMsg);
    		return null;
    	}
    	DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		// keep the parser from resolving external entities and DTDs
		documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
		// A bare '&' is not well-formed XML, so it is escaped as an entity before parsing. The
		// parser turns the entity back into '&' in the matched value.
		InputSource source = new InputSource(
				new StringReader(thePrefValue.replaceAll("&", "&amp;")));
    	Document document = documentBuilder.parse(source);
    	QCTablePreference aTableColumnPreference = new QCTablePreference();
    	
    	// Slots 0 to 2 hold sort columns at the positions their entries declare. Unfilled slots
    	// stay null and are carried into the final sort list, which therefore has exactly three
    	// entries.
    	ColumnSortElement[] aSortElementsArray = new ColumnSortElement[3];
    	String aColumnValue = null;
    	// The value must contain an element named by the table type; only the first such element
    	// in document order is read.
    	Element aQCColumnData = (Element)document.getElementsByTagName(
				theQCTableType).item(0);
		NodeList aChildNodes = aQCColumnData.getChildNodes();
		// Every child is checked and a later match overwrites an earlier one, so whichever of the
		// modality element or DEFAULT comes last wins. With <CT> before <DEFAULT> and modality CT,
		// the DEFAULT text is used. Tag names are compared ignoring case.
		for (int i = 0; i < aChildNodes.getLength(); i++) 
		{
			Node aChildNode = aChildNodes.item(i);
			String aTagName = aChildNode.getNodeName();
			if(theModality.equalsIgnoreCase(aTagName)||
					aTagName.equalsIgnoreCase("DEFAULT"))
			{
				aColumnValue = aChildNode.getFirstChild().getNodeValue();
			}
		}
		
		// Empty or whitespace-only text returns a preference whose column and sort lists are
		// empty.
		if(aColumnValue !=null && aColumnValue.trim().length()>0)
		{
			String[] aSplitedColumnValues = (aColumnValue.trim()).split(",");
			int aColumnLength = aSplitedColumnValues.length;
			List<ColumnPreference> aColumnPreferenceList = new ArrayList<ColumnPreference>(aColumnLength);

			String[] anAvailableColumnsArray = new String[aColumnLength];
			int[] aColumnWidthArray =new int[aColumnLength];
			boolean[] aColumnVisibilityArray = new boolean[aColumnLength];
			ColumnSortElement aColumnSortElement = null;
			for(int i=0;i<aColumnLength;i++)
			{
				// Each comma-separated entry reads name:width:visible, with an optional
				// sortOrder:sortSlot. "Name:120:true:0:1" gives column Name, width 120, visible,
				// and, since 0 equals the ordinal of ASCENDING, an ascending sort in slot 1. Any
				// other order number means descending, and the slot must be 0, 1 or 2. Only the
				// name is trimmed.
				StringTokenizer aColumnData = new StringTokenizer(aSplitedColumnValues[i],":");
				anAvailableColumnsArray[i] = ((String)aColumnData.nextElement()).trim();
				aColumnWidthArray[i] = Integer.parseInt((String)aColumnData.nextElement());
				// parseBoolean returns true only for "true" in any letter case; any other text
				// hides the column.
				aColumnVisibilityArray[i] =Boolean.parseBoolean((String)aColumnData.nextElement());
				if(aColumnData.hasMoreElements())
				{
					aColumnSortElement = new ColumnSortElement();
					aColumnSortElement.setColumnName(anAvailableColumnsArray[i]);
					aColumnSortElement.setSortOrder(
							SortOrder.ASCENDING.ordinal() ==
								Integer.parseInt((String)aColumnData.nextElement())?
								SortOrder.ASCENDING:SortOrder.DESCENDING);
					aSortElementsArray[Integer.parseInt
					                (((String)aColumnData.nextElement()))] = aColumnSortElement;
				}
			}
			
			// All three arrays were built with the same length, so the helper's length check
			// passes here.
			aColumnPreferenceList = getQCTablePreferenceList(anAvailableColumnsArray,
										aColumnWidthArray, aColumnVisibilityArray);
			aTableColumnPreference.setColumnPreference(aColumnPreferenceList);
			aTableColumnPreference.setSortPreference(new LinkedList<ColumnSortElement>(
										Arrays.asList(aSortElementsArray)));
		}
		return aTableColumnPreference;
    }

    /**
     * Joins the two parts with a dot: ("A", "CT") gives "A.CT".
     */
    public static String getKeyString(String theQCTableType,String theModality)
    {
    	return theQCTableType + "." + theModality;
    }
    /**
     * Function to get the Column Preference List for the QC Table UI
     * 
     * @param theAvailableColumns array of Column Names
     * @param theColumnWidths array of Column Widths
     * @param theColumnVisibility array of Column Visibility
     * @return List<ColumnPreference>
     */
    private static List<ColumnPreference> getQCTablePreferenceList(
			String[] theAvailableColumns, int[] theColumnWidths,
			boolean[] theColumnVisibility) {
    	// Null or mismatched-length arrays are logged as an error and give null instead of a
    	// partial list.
    	if (theAvailableColumns == null 
    			|| theColumnWidths == null 
    			|| theColumnVisibility == null
    			|| theAvailableColumns.length!= theColumnVisibility.length
    			|| theAvailableColumns.length != theColumnWidths.length)
    	{
    	    itsLogger.error("The arrays for the default preference are not properly defined");
    	    return null;
    	}
		List<ColumnPreference> aColumnPreferenceList = 
											new ArrayList<ColumnPreference>(theAvailableColumns.length);
		ColumnPreference aColumnPreference = null;
    	// Index i in each array describes the same column, so the output keeps the order of the
    	// column names.
    	for(int i=0; i<theAvailableColumns.length;i++)
    	{
    	    aColumnPreference = new QCTablePreference.ColumnPreference();
    		aColumnPreference.setColumnName(theAvailableColumns[i]);
    		aColumnPreference.setVisibility(theColumnVisibility[i]);
    		aColumnPreference.setWidth(theColumnWidths[i]);
    		aColumnPreferenceList.add(aColumnPreference);
    	}
    	return aColumnPreferenceList;
	}

	@SuppressWarnings("javadocs")
	public static class ColumnSortElement
    {
		private String itsColumnName;
		
		private SortOrder itsSortOrder;
		
		public String getColumnName()
		{
			return itsColumnName;
		}
		public void setColumnName(String theColumnName)
		{
			this.itsColumnName = theColumnName;
		}
		public SortOrder getSortOrder()
		{
			return itsSortOrder;
		}
		public void setSortOrder(SortOrder theSortOrder)
		{
			this.itsSortOrder = theSortOrder;
		}
		
    }
    
	@SuppressWarnings("javadocs")
	public static class ColumnPreference
    {
		private String itsColumnName;
		
		private int itsWidth;
		
		private boolean itsVisibility;
		
		public boolean isVisibile()
        {
        	return itsVisibility;
        }

        public void setVisibility(boolean theVisibility)
        {
        	this.itsVisibility = theVisibility;
        }
		public int getWidth()
        {
        	return itsWidth;
        }
		
        public void setWidth(int theWidth)
        {
        	this.itsWidth = theWidth;
        }
        
        public String getColumnName()
        {
        	return itsColumnName;
        }
        
        public void setColumnName(String theColumnName)
        {
        	this.itsColumnName = theColumnName;
        }
        
    }
}
