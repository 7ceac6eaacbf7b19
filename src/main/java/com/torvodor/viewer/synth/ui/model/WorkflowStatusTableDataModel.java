/*
 * Backs a five-column Swing table with one row per workflow status dimension, holding the rows as
 * the same form objects passed to the constructor, in the same order. Construction copies those
 * forms into the rows, then matches each one by dimension ID against the current dimensions in the
 * update bean to fill in the readable status name, parameter and note, and builds a checkbox or
 * combo box editor for it. Edits come back through setValueAt and are written onto the row forms.
 * getClearList supplies the change-to options, framed by a shared select option and an optional
 * clear option. Some methods index rows through itsData and others through allStatusDimensions, so
 * the two must stay in the same order.
 */
package com.torvodor.viewer.synth.ui.model;

import com.torvodor.client.worklist.core.util.WorklistUtils;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.WorkflowStatusManager;
import com.torvodor.viewer.remote.client.StatusDimensionUpdateForm;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.table.AbstractTableModel;

import org.apache.log4j.Logger;

/**
 * Column indices 0 to 4 follow the order in which the constructor adds the headers, and
 * getValueAt, setValueAt and isCellEditable switch on those same indices.
 */
public class WorkflowStatusTableDataModel extends AbstractTableModel {

    private static final long   serialVersionUID        = -1774867912076618446L;
    
    private static Logger itsLogger = Logger.getLogger(WorkflowStatusTableDataModel.class);
    
    /**
     * The header order fixes what each column index means, so inserting a header shifts every case
     * in the value switches.
     */
    Vector<String>        itsColumnNames                = new Vector<String>();
    
    /**
     * Rows are added by reference from allStatusDimensions in iteration order, so row i and
     * dimension i are the same object and edits made through setValueAt are visible through either
     * list.
     */
    Vector<UIStatusDimensionUpdateForm> itsData         = new Vector<UIStatusDimensionUpdateForm>();
    
    /**
     * Holds the bean dimension last examined by initData's inner loop; it is not read outside that
     * loop.
     */
    private UIStatusDimensionUpdateForm   currentStatusDimension;
    
    /**
     * Slot i holds a fresh form built from the bean dimension whose ID matches dimension i, and
     * stays null until such a match has been found.
     */
    private UIStatusDimensionUpdateForm[] sortedCurrentStudyDimensions;
    private List<UIStatusDimensionUpdateForm>             allStatusDimensions;
    
    /**
     * Indexed like the rows; only the checkbox listener writes it, and only ever with true.
     */
    private boolean[]                     wantToUnset_;                                                                         //this is used to unset the status for the dimension
    private boolean[]                     initialStatus;                      //this is used to store the initial status of a dimension
    /**
     * Typed Object because a slot holds either a JCheckBox or a JComboBox, and it stays null for
     * dimensions that have no statuses.
     */
    private Object[]               m_statusDropDowns;
    /**
     * Filled only by bindDropDownMenu, which leaves a slot untouched when the parameter list is
     * null.
     */
    private JComboBox[]                   m_parameterDropDowns;
    
    /**
     * Points at the row currently being filled during initData.
     */
    private UIStatusDimensionUpdateForm itsDimensionUpdateForm;
    /**
     * Created lazily and then shared by every row's list from getClearList.
     */
    private UIStatusUpdateOption itsStatusUpdateOptionClear;
    private UIStatusUpdateOption itsStatusUpdateOptionSelect;
    /**
     * Set once in initData, before any call to getClearStatusOption reads it.
     */
    private String itsClearString;
    
    private static final String SELECT_STRING = "- SELECT -";
    
    public static final String DEFAULT_CLEAR_STRING = "- CLEAR -";
    
    /**
     * Written by notifySelectedIndex and consumed by setValueAt for the parameter column.
     */
    private String itsSelectedValue;
   
	/**
	 * Changed by setForceComment, which isStatusChangedAtRow calls as a side effect.
	 */
	private boolean isForceCommet;
    
    /**
     * Keeps the caller's list by reference and adds the headers before initData, so the column
     * count is fixed before any row exists.
     */
    public WorkflowStatusTableDataModel(String theStudyInstanceUID, List<UIStatusDimensionUpdateForm> itsAllStatusDimensions, UIWorkflowStatusUpdateBean theStatusUpdateBean) {
          this.allStatusDimensions = itsAllStatusDimensions;
          itsColumnNames.addElement("Dimension");
          itsColumnNames.addElement("Status");
          itsColumnNames.addElement("Change to");
          itsColumnNames.addElement("Parameter");
          itsColumnNames.addElement("Notes");
          initData(theStatusUpdateBean);
    }
    
    /**
     * Works in two passes: first it copies every dimension into the rows, then it walks the
     * dimensions again with a matching index to merge the bean's current values and build the
     * editors.
     */
    private void initData(UIWorkflowStatusUpdateBean theStatusUpdateBean) {
          
          // A null or empty unset text from the bean falls back to "- CLEAR -", so the clear
          // option always has a label.
          itsClearString = !StringUtils.isNullOrEmpty(theStatusUpdateBean.getUnsetDropDownText())?theStatusUpdateBean.getUnsetDropDownText(): DEFAULT_CLEAR_STRING;
          
          // Every dimension starts with a true entry, one per row in the same order.
          initialStatus = new boolean[allStatusDimensions.size()];
          
          int index1 = 0;
          for (Iterator<UIStatusDimensionUpdateForm> anIteratorUIDimensions = allStatusDimensions.iterator(); anIteratorUIDimensions
                 .hasNext();) {
              UIStatusDimensionUpdateForm statusDimension = anIteratorUIDimensions.next();
              itsData.add(statusDimension);
              initialStatus[index1] = true;
              index1++;
              
          }
          
          UIStatusDimensionUpdateForm statusDimension = null;
          
          // All four per-dimension arrays share this size, so one index addresses a row, its
          // editors and its unset flag.
          int dimensionsCount = allStatusDimensions.size();
          wantToUnset_ = new boolean[dimensionsCount];
          sortedCurrentStudyDimensions = new UIStatusDimensionUpdateForm[dimensionsCount];
          m_statusDropDowns = new Object[dimensionsCount];
          m_parameterDropDowns = new JComboBox[dimensionsCount];
          
          for (int i = 0; i < dimensionsCount; i++) {
              
          }
          
          // index2 advances exactly once per outer iteration, so it stays equal to the position of
          // restrictStatusDimension in allStatusDimensions.
          int index2 = 0;
          Iterator<UIStatusDimensionUpdateForm> anIteratorAllDimensions = allStatusDimensions.iterator();
          while (anIteratorAllDimensions.hasNext()) {
          	
          	UIStatusDimensionUpdateForm restrictStatusDimension = anIteratorAllDimensions.next();
              List<UIStatusUpdateOption> restrictStatuses = restrictStatusDimension.getStatuses();
              
              // These defaults remain when no bean dimension matches, so later case-insensitive
              // comparisons run against an empty status ID.
              List<UIStatusDimensionUpdateForm> currentStudyDimensions = theStatusUpdateBean.getDimensions();
              String currentStatusID = "";
              String currentStatusName = "";
              String currentParameter = "";
              String currentNote = "";
              
              // Because the rows were copied in the same order, this is the same object as
              // restrictStatusDimension.
              itsDimensionUpdateForm = itsData.get(index2);
              
              Iterator<UIStatusDimensionUpdateForm> anIteratorCurrentDimensions = currentStudyDimensions.iterator();
//                set initial status in the data model
              while (anIteratorCurrentDimensions.hasNext()) {
              	
              	currentStatusDimension = anIteratorCurrentDimensions.next();
                  // Matching is by dimension ID, and the break at the end of the body means only
                  // the first matching bean dimension is used.
                  if (restrictStatusDimension.getDimID() != currentStatusDimension.getDimID())
                      continue;
                  // The copy keeps the raw status ID, while the row itself gets the readable name
                  // below.
                  statusDimension = new UIStatusDimensionUpdateForm();
                  if (currentStatusDimension.getCurrentStatusID() != null) {
                      currentStatusID = currentStatusDimension.getCurrentStatusID();
                      //set initial status
                      statusDimension.setCurrentStatusID(currentStatusID);
                      
                      //reset col 1
                      String humanReadable = statusCode2HumanReadable(currentStatusID);
                      
                      // Name lookup falls back in order: the options of every dimension in this
                      // model, then WorklistUtils, and finally an empty string so the Status cell
                      // never holds null.
                      if (StringUtils.isNullOrEmpty(humanReadable)) {
                          humanReadable = WorklistUtils.getStatusNameForStatusID(currentStatusID);
                          
                          if (StringUtils.isNullOrEmpty(humanReadable)) {
                              humanReadable = "";
                          }
                      }
                      itsDimensionUpdateForm.setCurrentStatusID(humanReadable); //reset the status from bean (name not id)
                      
                      // The row's parameter list comes from the bean's option for the current
                      // status; if that option is absent, the row keeps the list it already had.
                      UIStatusUpdateOption currentStatusUpdateOption = currentStatusDimension.getStatusUpdateOption(currentStatusID);
                      if (currentStatusUpdateOption != null) {
                          itsDimensionUpdateForm.setParameterList(currentStatusUpdateOption.getParameterValues());
                      }
                  }
                  
                  if (currentStatusDimension.getCurrentParameter() != null) {
                      currentParameter = currentStatusDimension.getCurrentParameter();
                      statusDimension.setCurrentParameter(currentParameter);
                      itsDimensionUpdateForm.setCurrentParameter(currentParameter);
                      
                  }
                  
                  if (currentStatusDimension.getNote() != null) {
                      currentNote = currentStatusDimension.getNote();
                      statusDimension.setNote(currentNote);
                      itsDimensionUpdateForm.setNote(currentNote);
                  }
                  sortedCurrentStudyDimensions[index2] = statusDimension;
                  break;
              }
              
              final int dimensionIndex = index2;
              UIStatusUpdateOption status = null;
              /*
               * only process rows that have statuses
               */
              int statuSelectedIndex = -1;
              // Only dimensions that have at least one status get an editor; the others keep null
              // slots in both editor arrays.
              if (restrictStatuses != null && restrictStatuses.size() > 0) {
                  // A two-option list whose first status ID is empty is shown as a checkbox: the
                  // option at index 1 supplies the label and stands for the checked state.
                  if (restrictStatuses.size() == 2 && StringUtils.equals(restrictStatuses.get(0).getStatusID(), "")) {
                      //checkbox
                      status = restrictStatuses.get(1);
                      m_statusDropDowns[index2] = new JCheckBox(status.getDisplayName());
                      bindDropDownMenu(index2, status.getParameterValues());
                      // The checkbox starts checked only when the current ID equals that option's
                      // ID, ignoring case; otherwise the name is looked up across all dimensions.
                      if (currentStatusID.equalsIgnoreCase(status.getStatusID())) {
                          
                          currentStatusName = status.getDisplayName();
                          ((JCheckBox) m_statusDropDowns[index2]).setSelected(true);
                      } else
                          currentStatusName = statusCode2HumanReadable(currentStatusID);
                      
                      ((JCheckBox) m_statusDropDowns[index2]).addItemListener(new ItemListener() {
                          
                          // A deselect disables the parameter editor and flags the dimension for
                          // unsetting, while a select only re-enables the editor and leaves the
                          // flag set.
                          public void itemStateChanged(ItemEvent e) {
                              if (e.getStateChange() == ItemEvent.DESELECTED) {
                                  m_parameterDropDowns[dimensionIndex].setEnabled(false);
                                  wantToUnset_[dimensionIndex] = true;
                              } else {
                                  m_parameterDropDowns[dimensionIndex].setEnabled(true);
                              }
                          }
                      });
                      
                  } else {
                      //combobox
                      m_statusDropDowns[index2] = new JComboBox();
                      // Finds the first option whose ID matches the current status, ignoring case,
                      // and stores that option's display name on the per-dimension copy.
                      for (int i = 0; i < restrictStatuses.size(); i++) {
                          status = restrictStatuses.get(i);
                          if (statusDimension != null && status != null && currentStatusID.equalsIgnoreCase(status.getStatusID())) {
                              currentStatusName = status.getDisplayName();
                              statusDimension.setCurrentStatusID(currentStatusName);
                              statuSelectedIndex = i;
                              
                              break;
                          }
                      }
                      //insert new value to combo
                      if (statuSelectedIndex == -1 && restrictStatusDimension.getDimID() != 0) {
                          currentStatusName = statusCode2HumanReadable(currentStatusID);
                          ((JComboBox) m_statusDropDowns[index2]).insertItemAt(currentStatusName, 0);
                          statuSelectedIndex = 0;
                      }
                      // After the loop, status is the matched option if there was one, or else the
                      // last option in the list, and its parameters decide the binding.
                      bindDropDownMenu(index2, status.getParameterValues());
                      ((JComboBox )m_statusDropDowns[index2]).addItemListener(new ItemListener() {
                      	
                      	// Item events are not filtered by state, so a change fires once for the
                      	// old item being deselected and once for the new one being selected, and
                      	// the final binding follows the newly selected display name.
                      	public void itemStateChanged(ItemEvent e) {
                      		String statusDisplayName = (String) e.getItem();
                      		if(itsLogger.isDebugEnabled()) {
                      			itsLogger.debug("WKFLST. itemListener statusDisplayName: "+statusDisplayName);
                      		}
                      		for(int i=0;i<restrictStatuses.size(); i++) {
                      			UIStatusUpdateOption status = restrictStatuses.get(i);
                      			if(status.getDisplayName().equals(statusDisplayName)) {
                      				if(itsLogger.isDebugEnabled()) {
                          				itsLogger.debug("WKFLST. itemListener calling bind for dimensionIndex: "+dimensionIndex);
                      				}
                      				bindDropDownMenu(dimensionIndex, status.getParameterValues());
                      				break;
                      			}
                      		}
                      	}
                      });
                  }
                  
              }
              
              // Uses the display name worked out above; a note is copied only when the bean
              // supplied one that is not empty.
              if (statusDimension != null) {
                  statusDimension.setName(currentStatusName);
                  if (!StringUtils.isNullOrEmpty(currentNote)) {
                      statusDimension.setNote(currentNote);
                      
                  }
              }
              
              index2++;
          }
    }
    
    /**
     * Puts a new JComboBox at the index whenever a parameter list exists, replacing any earlier
     * one, and changes nothing when the list is null.
     */
    private void bindDropDownMenu(int parameterDropdownMenuIndex, List parameters) {
          if (null != parameters) {
          	m_parameterDropDowns[parameterDropdownMenuIndex] = new JComboBox();
          }
          
    }
    
    /**
     * An empty builder on return means no parameter could be resolved for the dimension.
     */
    public StringBuilder getSelectedParmValue(int theDimensionIndex) {
    	StringBuilder aSelectedParmValue = new StringBuilder();
    	processSelectedparamIndex(theDimensionIndex, aSelectedParmValue);
    	return aSelectedParmValue;
    }
    
    
    
    /**
     * Appends the selected parameter value of the dimension to the given builder
     * by matching the current parameter against the parameters of its status.
     */
    private void processSelectedparamIndex(int theDimensionIndex, StringBuilder theSelectedParmValue) {
    	// Reads the dimension by index from allStatusDimensions, not from itsData.
    	String aCurrentParameter = null;
    	UIStatusDimensionUpdateForm aDimUpdtForm = allStatusDimensions.get(theDimensionIndex);
    	//there are no parameters in the status check button case
    	if (null == aDimUpdtForm.getCurrentParameter()) {
    		return;
    	}
    	
    	UIStatusUpdateOption aUIStatusUpdateOption = null;
    	// A status changed by the user takes priority; otherwise the option whose ID equals the
    	// initial status ID is used, and without either the method returns with nothing appended.
    	if (null == aDimUpdtForm.getChangedStatus()) {
	    	String anInitStatusID = aDimUpdtForm.getInitialStatusID();
	    	for (final Iterator<UIStatusUpdateOption> anIteratorStatuses = aDimUpdtForm.getStatuses().iterator(); anIteratorStatuses.hasNext();) {
	    		
	    		UIStatusUpdateOption thisStatus = anIteratorStatuses.next();
	    		if (StringUtils.equals(anInitStatusID, thisStatus.getStatusID())) {
	    			aUIStatusUpdateOption = thisStatus;
	    			break;
	    		}
	    	}
    	} else {
				aUIStatusUpdateOption = aDimUpdtForm.getChangedStatus();
    	}
    	
    	if (null == aUIStatusUpdateOption) {
    		return;
    	}
    	List<String> aListParametersOfStatus = aUIStatusUpdateOption.getParameterValues();
    	if (null == aListParametersOfStatus) {
    		return;
    	}
    	aCurrentParameter = aDimUpdtForm.getCurrentParameter();
    	// Example: with parameters ["A","ME"], current "Z" and non-default "Z", index 0 matches
    	// nothing, index 1 appends "ME", and the check below then replaces the builder's content
    	// with "Z" because "Z" is not in the list.
    	for (int i = 0; i < aListParametersOfStatus.size(); i++) {
    		
    		if (StringUtils.equals(aCurrentParameter, aListParametersOfStatus.get(i))) {
    			theSelectedParmValue.append(aListParametersOfStatus.get(i));
    			break;
			} 
    		
    		String aString = aListParametersOfStatus.get(i);
//    		"ME" matches the non-default parameter
    		if (aString.equals("ME")) {
    			if (aCurrentParameter.equals(aDimUpdtForm.getNonDefParameter())) {
    				
    				if (null != aDimUpdtForm.getNonDefParameter()) {
    					theSelectedParmValue.append(aListParametersOfStatus.get(i));
    					break;
    				}
			}
    		}
		}
    	
    	//a current parameter not in the status list replaces the selection
			if (null != aCurrentParameter) {
				// The membership test uses the exact current value, so only an exact match in the
				// list keeps the result of the loop.
				if (!aListParametersOfStatus.contains(aCurrentParameter)) {
					//reset the string builder with the foreign value
					theSelectedParmValue.delete(0, theSelectedParmValue.length());
					theSelectedParmValue.append(aCurrentParameter);
				}
			}
    	
  	}
    
    /**
     * Scans the options of every dimension, stopping at the first match within each one, so when
     * several dimensions share a code the last of them decides the name; no match, or a null code,
     * yields an empty string.
     */
    public String statusCode2HumanReadable(String code) {
        String statusName = "";
        
        if (null != allStatusDimensions) {
        	
        	Iterator<UIStatusDimensionUpdateForm> anIteratorAllStatusDimensions = allStatusDimensions.iterator();
        	while(anIteratorAllStatusDimensions.hasNext()) {
        		UIStatusDimensionUpdateForm statusDimension = anIteratorAllStatusDimensions.next();
            List<UIStatusUpdateOption> statuses = statusDimension.getStatuses();
            
            for (int j = 0; j < statuses.size(); j++) {
                UIStatusUpdateOption status = statuses.get(j);
                
                if (status.getStatusID().equalsIgnoreCase(code)) {
                    statusName = status.getDisplayName();
                    break;
                }
            }
        }
        }
        return statusName;
    }
    
    public int getColumnCount() {
     return itsColumnNames.size();
    }
    
    /**
     * One row per dimension copied in initData, or per element of a vector given to
     * setWorkflowTableData.
     */
    public int getRowCount() {
     return itsData.size();
    }
    
    /**
     * An index outside the five headers falls back to AbstractTableModel's letter names, so index
     * 5 shows "F".
     */
    public String getColumnName(int theColumn) {
     if ((theColumn < itsColumnNames.size()) && (theColumn > -1)) {
            String string = itsColumnNames.get(theColumn);
            return string;
     }
     else {
      return super.getColumnName(theColumn);
     }
    }
    
     
    /**
     * AbstractTableModel returns Object.class for every column, so the renderer chosen does not
     * depend on the column.
     */
    public Class<?> getColumnClass(int theColumnIndex) {
     return super.getColumnClass(theColumnIndex);
    }
    
    /**
     * Only columns 2 to 4, and any index beyond them, can be edited.
     */
    public boolean isCellEditable(int theRowIndex, int theColumnIndex) {
     //the Dimension and Status columns
     if (theColumnIndex == 0 || theColumnIndex == 1)
      return false;
     return true;
    }
    
    /**
     * An out-of-range row or an unknown column returns null instead of throwing.
     */
    public Object getValueAt(int theRowIndex, int theColumnIndex) {
    	if (theRowIndex >= 0 && theRowIndex < itsData.size()) {
          
          UIStatusDimensionUpdateForm data;
    			if((data = itsData.get(theRowIndex)) != null) {
          
          switch (theColumnIndex) {
              case 0:
                  return data.getName();
              case 1:// Status Name
                  return data.getCurrentStatusID();//Output sample: "Cancelled"
              case 2:// COMBO
              {
                  UIStatusUpdateOption changedStatus = data.getChangedStatus();
                  
                  // An empty string stands in for "no change yet", so the combo cell never holds
                  // null.
                  return changedStatus == null ? "" : changedStatus;
              }
              case 3: //Parameter
              {
                  if(itsLogger.isDebugEnabled()) {
                    	List<String> l = data.getParameterList();
                    	if(null != l && l.size()>0) {
                    		if(itsLogger.isDebugEnabled()) {
                    			itsLogger.debug("WKFLST.TAB.MOD. getValueAt 1st element: " + l.get(0));
                    		}
                    	}
                    	
                  }
                  
                  // The list itself is returned, so an editor that changes it changes the row's
                  // data.
                  return data.getParameterList();
              }
              
              
              case 4: // Note
                  return data.getNote();
          }
          }
      }  
     return null;
    }
    
    /**
     * Only columns 2, 3 and 4 are handled; a row index out of range or a null row ignores the
     * call.
     */
    public void setValueAt(Object theValue, int theRowIndex, int theColumnIndex) {
    	if (theRowIndex >= 0 && theRowIndex < itsData.size()) {
          UIStatusDimensionUpdateForm data;
    			if((data = itsData.get(theRowIndex)) != null) {
          switch (theColumnIndex) 
          {
              
              case 2: //Status Change Option COMBO
              {
                  UIStatusUpdateOption aSelectedOption = null;
                  // Values that are not UIStatusUpdateOption instances are ignored, and a null
                  // option leaves the changed status as it was.
                  if (theValue instanceof UIStatusUpdateOption) {
                      aSelectedOption = (UIStatusUpdateOption) theValue;
                  }
                  
                  if (null != aSelectedOption) { //SPL_SLCT case
                      // The select option clears the change, but the clear option is not marked
                      // special, so picking it is stored as a real changed status.
                      if (!aSelectedOption.isSpecialSelect()) {
                          data.setChangedStatus((UIStatusUpdateOption) theValue);
                          
                          //no parameter
                          if ( (data.getChangedStatus().getParameterValues() != null) &&  (data.getChangedStatus().getParameterValues().size() == 0)) {
                              // An empty, non-null parameter list resets the current parameter to
                              // an empty string, while a null list leaves it unchanged.
                              data.setCurrentParameter("");
                              
                          }
                          data.setParameterList(data.getChangedStatus().getParameterValues());
                      } else
                          data.setChangedStatus(null);
                  }
              }
              break;
              
              case 3: //Parameter
              {
                  //Output sample: "Modified"
                  if (theValue instanceof String && DEFAULT_CLEAR_STRING.equals( theValue)) {
                     
                      // Only the literal default clear text sets the parameter to null; a custom
                      // clear text from the bean falls through to the next branch.
                      data.setCurrentParameter(null);
                  } else if(theValue instanceof String) {
                	  // Stores the value last passed to notifySelectedIndex rather than theValue,
                	  // so that call must come before this edit for the intended parameter to be
                	  // saved.
                	  data.setCurrentParameter(itsSelectedValue);
                	  
                	  
                  }
                
                if (null != data.getChangedStatus()) {
               	 data.setParameterList(data.getChangedStatus().getParameterValues());
				} else {
					data.setParameterList(data.getParameterList());
					
				}
				  
				  // Editing only the parameter marks the row as changed to its initial status,
				  // using that status's option from the form.
				  if (data.getChangedStatus() == null) { //if the status combo value is not set
					  
					  UIStatusUpdateOption aStatusUpdateOption = data.getStatusUpdateOption(data.getInitialStatusID());
					  data.setChangedStatus(aStatusUpdateOption);
				  }
            }
            break;
            
            case 4: //Note
            {
                // Empty strings and values that are not strings are ignored, so the note cannot be
                // cleared to empty here.
                if (theValue instanceof String) {
                  if(((String)theValue).length() > 0)
                    data.setNote( (String) theValue);
                }
            }
            break;


      					
      }
    }
      }    
    }
  
    /**
     * is Status changed 
     */
    public boolean isStatusChangedAtRow(int theRowIndex) {
    	boolean isChanged = false;
    	UIStatusDimensionUpdateForm aStatusDimensionUpdateForm = itsData.get(theRowIndex);
    	StatusDimensionUpdateForm aWebServiceBean = aStatusDimensionUpdateForm.getWebServiceBean();
    	UIStatusUpdateOption aChangedStatus = aStatusDimensionUpdateForm.getChangedStatus();
    	// The force-comment lookup reads the changed status's ID, so it runs only when one exists.
    	String aForceComment = aChangedStatus == null ? null : WorkflowStatusManager.getInstance().getWorkFlowStatusDimensionForceComment(aChangedStatus.getStatusID());
    	if(!StringUtils.isNullOrEmpty(aForceComment)){
    		setForceComment((aForceComment.equalsIgnoreCase("Y"))?true:false);
    	}
    	if (aWebServiceBean.getCurrentStatusID() != null) {
    		isChanged = true;
    		
    	}
    	return isChanged;
    }
    
    /**
     * A null row form gives null, while an out-of-range index throws from Vector.get.
     */
    public List<String> getParameterListAtRow(int theRowIndex) {
    	List<String> aParameterList = null;
    	UIStatusDimensionUpdateForm aStatusDimensionUpdateForm = itsData.get(theRowIndex);
    	if (aStatusDimensionUpdateForm != null) {
    		
    		aParameterList = aStatusDimensionUpdateForm.getParameterList();
    	}
    	return aParameterList;
    }
    
    /*
     * Sets the current parameter on the web service bean at the given row
     */
    
    public void setCurrentParameter(String theCurrentparameter, int theRow) {
    	UIStatusDimensionUpdateForm aStatusDimensionUpdateForm = itsData.get(theRow);
    	aStatusDimensionUpdateForm.getWebServiceBean().setCurrentParameter(theCurrentparameter);
    }
    
    /**
     * @param theRow
     * @return
     * This function checks the current parameter is non default parameter
     */
    public String getNonDefParameterAtRow(int theRow) {
    	String aParameter = null;
    	UIStatusDimensionUpdateForm aStatusDimensionUpdateForm = allStatusDimensions.get(theRow);
    	String aCurrentParameter = aStatusDimensionUpdateForm.getCurrentParameter();
    	String aNonDefParameter = aStatusDimensionUpdateForm.getNonDefParameter();
    	if (null != aNonDefParameter) {
    		
    		if (null != aCurrentParameter) {
    			
    			boolean isNonDefParamSelected = aCurrentParameter.equals(aNonDefParameter);
    			if(isNonDefParamSelected) {
    				aParameter = aNonDefParameter;
    			}
    		}
    	}
    	return aParameter;
    }
    
    /**
     * Copies the statuses into a new vector, so adding options never touches the form's own list.
     * Example: with options [A, B] and unsetting allowed, the result is [SELECT, A, B, CLEAR]; if
     * unsetting is forbidden or the dimension is diagnostic, it is [SELECT, A, B].
     */
    public Vector<UIStatusUpdateOption> getClearList(int theRowIndex)
    {
    	UIStatusDimensionUpdateForm form = itsData.get(theRowIndex);
    	Vector<UIStatusUpdateOption> statuses = new Vector<UIStatusUpdateOption>(form.getStatuses());
    	if(!(form.isUnsetDimensionForbidden() || form.isDimensionDiagnostic()))
    	{
    		statuses.add(getClearStatusOption());
    	}
    	statuses.insertElementAt(getSelectStatusOption(), 0);
    	return statuses;
    }

	/**
	 * Created once and then returned for every row, marked special so that setValueAt treats
	 * choosing it as "no change".
	 */
	private UIStatusUpdateOption getSelectStatusOption() {
		if (itsStatusUpdateOptionSelect == null)
    	{
    		itsStatusUpdateOptionSelect = new UIStatusUpdateOption();
    		itsStatusUpdateOptionSelect.setDisplayName(SELECT_STRING);
    		itsStatusUpdateOptionSelect.setSpecialSelect();
    	}
		return itsStatusUpdateOptionSelect;
	}

	/**
	 * Its label is fixed on the first call from itsClearString, and it is not marked special.
	 */
	private UIStatusUpdateOption getClearStatusOption() {
		if (itsStatusUpdateOptionClear == null)
		{
			itsStatusUpdateOptionClear = new UIStatusUpdateOption();
			itsStatusUpdateOptionClear.setDisplayName(itsClearString);
		}
		return itsStatusUpdateOptionClear;
	}
    /**
     * @return the itsData
     */
    public Vector<UIStatusDimensionUpdateForm> getWorkflowTableData() {
      // Returns the live vector, so changes made through it show up in the table.
      return itsData;
    }
    
    /**
     * @param itsData the itsData to set
     */
    public void setWorkflowTableData(Vector<UIStatusDimensionUpdateForm> itsData) {
      // Methods that index allStatusDimensions still use the constructor's list, so row indices
      // line up only if the new vector keeps the same order.
      this.itsData = itsData;
    }
    
    
    /**
     * Gives the shared select option for every dimension index, so each status combo starts on "-
     * SELECT -".
     */
    public UIStatusUpdateOption initialSelectionForStatusComboBox(int theDimensionIndex) {
    	UIStatusUpdateOption aStatusOption = null;
    	aStatusOption = getSelectStatusOption(); //default to please Select
    	return aStatusOption;
    }
    /**
     * Must be called before the parameter cell's setValueAt, which stores this value.
     */
    public void notifySelectedIndex(String aSelectedValue) {
    	itsSelectedValue = aSelectedValue;
    }

	public void setForceComment(boolean isForceComment) {
		isForceCommet = isForceComment;
		
	}
	public boolean getForceComment(){
		return isForceCommet;
	}
}
