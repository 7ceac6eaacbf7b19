/*
 * Holds the body parts selected for a rule as a one-column, non-editable Swing table model. The
 * constructor fills the list from the rule's body parts and sorts it. setData either replaces the
 * list with a caller's list or adds one part and re-sorts; both fire a full data-change event so
 * views refresh. getSelectedBodyParts copies the rows out as new BodyPart objects.
 */
package com.torvodor.viewer.synth.anatomicalbodypart;

import com.torvodor.viewer.remote.client.BodyPart;
import com.torvodor.viewer.remote.client.BpRule;
import com.torvodor.viewer.synth.anatomicalbodypart.AvailableRulesTableModel.BPart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class SelectedRulesTableModel extends AbstractTableModel
{
	private static final long serialVersionUID = -3674027225560798747L;
	
	private String[] itsColumnNames = new String[1];	
	private List<BPart> itsRuleList;
	private BpRule itsRule;
	
	public SelectedRulesTableModel(final BpRule theRule) {
		itsRule = theRule;
		itsColumnNames[0] = "Remove Items";		
		itsRuleList = new ArrayList<BPart>();
		// Initialize the table data
		itsRuleList=initData();
	}
	
	private List<BPart> initData(){
			
		if((itsRule!=null) && (itsRule.getBodyParts()!=null)){
  		itsRuleList.addAll(BPart.toBPartList(
  				itsRule.getBodyParts()));
		}
		
    // Uses BPart's natural ordering; with a null rule or no body parts the list stays empty.
    Collections.sort(itsRuleList);
		return itsRuleList;
	}
	
	/**
	 * @param theRow
	 *            the row whose value is to be looked up
	 * @return the body part at the specified row, or null if the row is out of range
	 */
	public BPart getBpRuleAtRow(int theRow)
	{
		if (theRow >= 0 && theRow < itsRuleList.size())
		{
			return itsRuleList.get(theRow);
		}
		else
		{
			return null;
		}
	}
	
	@Override
	public int getRowCount(){
		return itsRuleList.size();
	}
	 
	@Override
	public String getColumnName(int theColumn){
		return itsColumnNames[theColumn];
	}
	
	public String[] getColumnNames(){
		return itsColumnNames;
	}
	
	public void setItsColumnNames(String theColumnNames){
		itsColumnNames[0]=theColumnNames;
	}
	
	@Override
	public Object getValueAt(int theRow, int theColumn){
		if(theColumn==0){
			// Rows are indexed directly, so an out-of-range row throws here instead of returning
			// null as getBpRuleAtRow does.
			return itsRuleList.get(theRow).getName();	
		}
		return "";
	}
	
	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex){
		return false;
	}
	
	@Override
	public void setValueAt(Object value, int row, int col) {
    fireTableCellUpdated(row, col);
	}
	
	public void setData(List<BPart> theBPart){
		// The caller's list is used as given, neither copied nor sorted, so later changes to it
		// reach the table.
		itsRuleList=theBPart;
		fireTableDataChanged();
	}
	
	public void setData(BPart thePart){
		itsRuleList.add(thePart);
		Collections.sort(itsRuleList);
		fireTableDataChanged();
	}
	
	List<BPart> getRuleBodyParts(){
		return itsRuleList;
	}
	
	@Override
	public int getColumnCount()
	{
		return itsColumnNames.length;
	}
	
	/**
	 * Builds one BodyPart per row in display order, copying id, name, description and parent; an
	 * empty table gives an empty list.
	 */
	public List<BodyPart> getSelectedBodyParts() throws Exception{
		List<BodyPart> resBP=new ArrayList<BodyPart>();
		
		int rowCount = this.getRowCount();
		for (int i = 0 ; i < rowCount ; i++){
			BPart part=itsRuleList.get(i);
			BodyPart bp=new BodyPart();
			bp.setId(part.getId());
			bp.setName(part.getName());
			bp.setDescription(part.getDescription());
			bp.setParent(part.getParent());
			resBP.add(bp);
		}
		return resBP;
	}
}
