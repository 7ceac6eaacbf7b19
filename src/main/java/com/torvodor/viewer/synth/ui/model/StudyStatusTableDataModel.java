package com.torvodor.viewer.synth.ui.model;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.StatusPreference;
import com.torvodor.preferences.model.StatusPreferences;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.app.WorkflowStatusManager;
import com.torvodor.viewer.remote.client.StatusDimensionUpdateForm;
import com.torvodor.viewer.util.StudyLocator;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

import org.apache.log4j.Logger;

/**
 * This class serves as both the model for the 'ContextStatusUpdate' table as well as
 * a controller for the combo box in the table.  It offers an interface to the
 * StatusDimensionUpdateForm bean data model used by the table.
 */

public class StudyStatusTableDataModel extends AbstractTableModel {

   private static Logger itsLogger = Logger.getLogger(StudyStatusTableDataModel.class);
   /**
    * generated serialVersionUID
    */
	private static final long serialVersionUID = -7762705326610298470L;

   /**
    * Vector which maintains column names for the table
    */
   private Vector<String>                           itsColumnNames          = new Vector<String>();
   
   /**
    * Vector which maintains array for the Table data
    */
   private Vector<UIStatusDimensionUpdateForm>      itsData                 = new Vector<UIStatusDimensionUpdateForm>( );
   
   /**
    * The study's current dimensions, stored at the row index of the matching displayed dimension.
    */
   private UIStatusDimensionUpdateForm[] sortedCurrentStudyDimensions;
   
   public List<UIStatusDimensionUpdateForm> allStatusDimensions;
   private UIStatusUpdateOption						itsStatusUpdateOptionClear;
   private UIStatusUpdateOption						itsStatusUpdateOptionSelect;
   private String 										itsStudyInstanceUID;
   private String       									itsClearString;
   public static final String							SELECT_STRING = "- SELECT -";
   public static final String							DEFAULT_CLEAR_STRING = "- CLEAR -";
   private boolean										isForceCommet;
   
   
   /**
    * Constructor that populates the table data and calls initialization methods for use in the ComboBox.
    * 
    * @param theRestrictStatusDimensions -
    *           List of Status Preferences
    * @param theStudyInstanceUID -
    * @param theStatusUpdateBean -
    * @param theStudyLocator -
    */
   public StudyStatusTableDataModel( List<UIStatusDimensionUpdateForm> theRestrictStatusDimensions,
         						String theStudyInstanceUID,
         						UIWorkflowStatusUpdateBean theStatusUpdateBean,
         						StudyLocator theStudyLocator) {
      setStudyInstanceUID(theStudyInstanceUID);
      
      allStatusDimensions = theRestrictStatusDimensions;

      itsColumnNames.addElement("Dimension");
      itsColumnNames.addElement("Status");
      itsColumnNames.addElement("Change to");
      itsColumnNames.addElement("Parameter");
      itsColumnNames.addElement("Notes");
      
      initData(theStatusUpdateBean);

   }


   public List<UIStatusDimensionUpdateForm> getEditableDimension() {
      return allStatusDimensions;
   }


   /**
    * This is the method that populates the data model based on either a static dimension settings
    * or from the patient record attributes.
    *
    * @param theStatusUpdateBean - The UIWorkflowStatusUpdateBean that contains the description of
    *           possible statuses for a particular patient encounter.
    */
   private void initData( UIWorkflowStatusUpdateBean theStatusUpdateBean ) {
      int anIndex;
      
      // When this holds, the restricted list passed to the constructor is discarded and every
      // dimension of the bean becomes a row. itsData and allStatusDimensions then hold the same
      // form objects in the same order, and rows are indexed through either one.
      if( true == canShowAllStatusDimension() )
    	allStatusDimensions = theStatusUpdateBean.getDimensions();
      
      itsData.addAll( allStatusDimensions );
      // An empty or missing unset text falls back to "- CLEAR -".
      if( !StringUtils.isNullOrEmpty( theStatusUpdateBean.getUnsetDropDownText() ) ) {
         itsClearString = theStatusUpdateBean.getUnsetDropDownText();
      } else {
         itsClearString = DEFAULT_CLEAR_STRING;
      }
      
      int dimensionsCount = allStatusDimensions.size();
      sortedCurrentStudyDimensions = new UIStatusDimensionUpdateForm[dimensionsCount];
      
      for( anIndex = 0; anIndex < dimensionsCount; anIndex++ ) {
    	 
        UIStatusDimensionUpdateForm restrictStatusDimension = allStatusDimensions.get(anIndex);
         
        List<UIStatusUpdateOption> restrictStatuses = restrictStatusDimension.getStatuses();
        
        // Every row starts out with unsetting allowed.
        allStatusDimensions.get(anIndex).setUnsetDimensionForbidden(false);
       
        List<UIStatusDimensionUpdateForm> currentStudyDimensions = theStatusUpdateBean.getDimensions();

        String currentStatusID = "";
        String currentStatusName = "";
        String currentNote = "";
        UIStatusDimensionUpdateForm itsDimensionUpdateForm = itsData.get(anIndex);
        
        for (UIStatusDimensionUpdateForm aCurrentStatusDimension : currentStudyDimensions) {
        	
        	if(restrictStatusDimension.getDimID() == aCurrentStatusDimension.getDimID()) {
        		
        		/*Update the status name based on the Id 
        		* Set up any default comments or status */
        		
        		if(aCurrentStatusDimension.getCurrentStatusID() != null) {
        			
        			currentStatusID = aCurrentStatusDimension.getCurrentStatusID();
        			currentStatusName = statusCode2HumanReadable(currentStatusID, theStatusUpdateBean);
        			
        			if(StringUtils.isNullOrEmpty(currentStatusName)) {
        		    	  // An unknown code is shown wrapped in dashes, e.g. ID "42" with no
        		    	  // display name becomes "-42-".
        		    	  currentStatusName = "-"+currentStatusID+"-";
        		      }
        			
        			itsDimensionUpdateForm.setCurrentStatusID(currentStatusName);
        	        
        	        UIStatusUpdateOption currentStatusUpdateOption = 
        	        	aCurrentStatusDimension.getStatusUpdateOption(currentStatusID); 

        	        if(currentStatusUpdateOption != null) {

        	          itsDimensionUpdateForm.setParameterList(currentStatusUpdateOption.getParameterValues());
        	        }
        		}
        		
        		if(aCurrentStatusDimension.getCurrentParameter() != null) {
        			String currentParameter = aCurrentStatusDimension.getCurrentParameter();        			
        			itsDimensionUpdateForm.setCurrentParameter(currentParameter);
        		}
        		if(aCurrentStatusDimension.getNote() != null) {
        			currentNote = aCurrentStatusDimension.getNote();
        			
        			itsDimensionUpdateForm.setNote(currentNote);
        		}
                
                // This slot is filled only when a current dimension has the same DimID as this
                // row. Otherwise it stays null, and initialSelectionForStatusComboBox reads this
                // array by the same row index.
                sortedCurrentStudyDimensions[anIndex] = aCurrentStatusDimension;
                break;
        	}
        }
        
        int statusSelectedIndex = -1;
        
        if(restrictStatuses != null && restrictStatuses.size() > 0) {
	      // A two-entry list whose first entry has an ID of "" is handled by the else branch. That
	      // branch matches the current status only against the second entry.
	      if(restrictStatuses.size() != 2 || !(restrictStatuses.get(0).getStatusID().equals(""))) {
	         for( int j=0; j<restrictStatuses.size(); j++ ) {
	            UIStatusUpdateOption status = restrictStatuses.get(j);
	            if(status != null) {
		           if(currentStatusID.equalsIgnoreCase(status.getStatusID())) {
		              // update the current status name from the status ID
		              currentStatusName = status.getDisplayName();
		              statusSelectedIndex = j;
		              break;
		           }
	            }
	         }
	         // This applies only to non-zero DimIDs. The lookup can return "", which replaces the
	         // "-ID-" form built at 144.
	         if( statusSelectedIndex == -1
	             && restrictStatusDimension.getDimID() != 0) {
	            currentStatusName = statusCode2HumanReadable( currentStatusID, theStatusUpdateBean );
	            itsDimensionUpdateForm.setCurrentStatusID(currentStatusName);
	         }
         } else {
	         UIStatusUpdateOption status = restrictStatuses.get(1);
	         if(currentStatusID.equalsIgnoreCase(status.getStatusID())) {
	           currentStatusName = status.getDisplayName();
	         } else {
	           currentStatusName = statusCode2HumanReadable( currentStatusID, theStatusUpdateBean );       
	           itsDimensionUpdateForm.setCurrentStatusID(currentStatusName);           
	         }
         }
        }
        
        // This write always overrides the ones at 147, 191 and 199. The field named
        // CurrentStatusID ends up holding a display name, or "" when no current status was found,
        // which is why getSelectedParmIndex matches it against both ID and display name.
        itsDimensionUpdateForm.setCurrentStatusID(currentStatusName);

        if(currentNote != null && currentNote.length() > 0) {
        	itsDimensionUpdateForm.setNote(currentNote);
        }
     }

   }
   
	/**
	 * All status dimensions are shown only when the study is opened in QC as primary
	 * and the server property allows it.
	 */
	private boolean canShowAllStatusDimension() {
		
		// Both conditions must hold. A missing server property counts as "true".
		return ImageViewerContainer.isStudyOpenedInQCAsPrimary(itsStudyInstanceUID) &&
               "true".equalsIgnoreCase(PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty("Pacs.Viewer.UpdateStudyStatus.ShowAllStatusDimensions", "true") );
}


/**
    * Accessor to get the string that will signify a clear value in the combo box
    *
    * @return String - the value of the clear string
    */
   public String getClearString() {
      return itsClearString;
   }

   /**
    *  check if the given setup parameter is selected at the row, return true if matched
    *  else return false
    *
    *  @param theDimensionIndex
    *  @param theParemeter
    *  @return isSelected
    */

   public boolean isParameterSelectedAtRow(int theDimensionIndex, String theParemeter )  {

      boolean isSelected = false;

      UIStatusDimensionUpdateForm aDimUpdtForm = allStatusDimensions.get( theDimensionIndex );

      // When a changed parameter exists, it alone is compared with the value being tested.
      if( null != aDimUpdtForm.getChangedParameter() )  {
         if( StringUtils.equals( aDimUpdtForm.getChangedParameter(), theParemeter ) )  {
            isSelected = true;
         }
    	  
      }
      else if( aDimUpdtForm.getCurrentParameter() != null  )  {
          if( StringUtils.equals( aDimUpdtForm.getCurrentParameter(), theParemeter ) )  {
              isSelected = true;
          } else if(theParemeter.equals("ME") && aDimUpdtForm.getCurrentParameter() != null && 
        		  !aDimUpdtForm.getCurrentParameter().equals("- CLEAR -")){
        	  isSelected = true;
          }

       }


      return isSelected;
      
   }

   /**
    * set the input parameter as changed parameter at the given row
    *
    * @param theDimensionIndex
    * @param theChangedParameter
    */
   public void setUpdatedParameterAtRow(int theDimensionIndex, String theChangedParameter )  {

      UIStatusDimensionUpdateForm aDimUpdtForm = allStatusDimensions.get( theDimensionIndex );

      if( null != aDimUpdtForm )  {
         aDimUpdtForm.setChangedParameter( theChangedParameter );
      }

   }

   /**
    * Gets the index of selected parameter from the list.
    * return 0 if none is found. Plus one each if a item match
    *
    * @param theDimensionIndex -
    *           value of the dimension
    * @return int - the index value to use for a selection parameter
    */
   public int getSelectedParmIndex(int theDimensionIndex )  {

      // The result is 1-based into the status's parameter list, and 0 means no match. E.g. a
      // current parameter at list position 2 returns 3.
      int aSelectedParmIndex = 0;//default is the first item

      UIStatusDimensionUpdateForm aDimUpdtForm = allStatusDimensions.get( theDimensionIndex );

      if( null == aDimUpdtForm.getCurrentParameter() )  {
        return aSelectedParmIndex;
      }

      UIStatusUpdateOption aUIStatusUpdateOption = null;
      // A status chosen in the table takes precedence over the study's current status.
      if( null != aDimUpdtForm.getChangedStatus() ) {
    	  aUIStatusUpdateOption = aDimUpdtForm.getChangedStatus();
      } else {
    	  String anInitStatusID = aDimUpdtForm.getCurrentStatusID();
    	  if( anInitStatusID != null ) {
    		  List<UIStatusUpdateOption> aStatuses = aDimUpdtForm.getStatuses();
    		  for( UIStatusUpdateOption thisStatus : aStatuses ) {
    			  // The stored "current status ID" may be a display name (see initData), so both
    			  // are compared.
    			  if( StringUtils.equals( anInitStatusID, thisStatus.getStatusID() ) ||  
    					  StringUtils.equals( anInitStatusID, thisStatus.getDisplayName())   ) {
    				  aUIStatusUpdateOption  = thisStatus;
    				  break;
    			  }
    		  }
    	  } else {    	      
    		  // make the default for new status the first status
    		  aUIStatusUpdateOption = aDimUpdtForm.getStatuses().get(0);
    	  }
      }
      
      if( null == aUIStatusUpdateOption )  {
        return aSelectedParmIndex;
      }

      List aListParametersOfStatus = aUIStatusUpdateOption.getParameterValues();
      if( null == aListParametersOfStatus )  {
        return aSelectedParmIndex;
      }

      for (int i = 0; i < aListParametersOfStatus.size(); i++) {
        if( StringUtils.equals( aDimUpdtForm.getCurrentParameter(), (String)aListParametersOfStatus.get( i ) ) )  {
          aSelectedParmIndex = i + 1;
          break;
        }
      }
    return aSelectedParmIndex;
  }


   /**
    * Utility method to return the human readable string of a given status code
    *
    * @param code -
    *           String value of the status code
    * @return String - the human readable format of the status for display
    */
   public String statusCode2HumanReadable( String code ){
      UIStatusDimensionUpdateForm statusDimension;
      UIStatusUpdateOption status;
      String statusName = "";

      if( null != allStatusDimensions ) {
         // The break exits only the inner loop, so a later dimension with the same code overrides.
         // The result is "" when nothing matches, and matching ignores case.
         for (UIStatusDimensionUpdateForm aStatusDimension : allStatusDimensions) {
            statusDimension = aStatusDimension;
            List<UIStatusUpdateOption> statuses = statusDimension.getStatuses();
            Iterator<UIStatusUpdateOption> statusItr = statuses.iterator();

            while( statusItr.hasNext() ) {
               status = statusItr.next();
               if(status.getStatusID().equalsIgnoreCase(code)) {
                  // update the current status name from the status ID
                  statusName = status.getDisplayName();
                  break;
               }
            }
         }
      }
      
      return statusName;
   }
   

   
   /**
    * Returns the human readable string of a given status code, looked up in the dimensions of the given bean.
    */
   public String statusCode2HumanReadable( String code, UIWorkflowStatusUpdateBean theUpdateBean ){
      UIStatusDimensionUpdateForm statusDimension;
      UIStatusUpdateOption status;
      String statusName = "";
      
      List<UIStatusDimensionUpdateForm> aDimensions = theUpdateBean.getDimensions();
      
      if( null != aDimensions ) {
         // Same rules as the single-argument form, but it searches the bean's dimensions and
         // returns "" when the bean has none.
         for (UIStatusDimensionUpdateForm aStatusDimension : aDimensions) {
            statusDimension = aStatusDimension;
            List<UIStatusUpdateOption> statuses = statusDimension.getStatuses();
            Iterator<UIStatusUpdateOption> statusItr = statuses.iterator();

            while( statusItr.hasNext() ) {
               status = statusItr.next();
               if(status.getStatusID().equalsIgnoreCase(code)) {
                  // update the current status name from the status ID
                  statusName = status.getDisplayName();
                  break;
               }
            }
         }
      }
      
      return statusName;
   }
   

   /**
    * Retrieves the number of columns specified to be in the table.
    */
   public int getColumnCount() {
      return itsColumnNames.size();
   }


   public int getRowCount() {
      return itsData.size();
   }


   // This method is necessary for column names to show up.
   public String getColumnName(int theColumn) {
      // Out-of-range columns fall back to AbstractTableModel's default names.
      if ( theColumn < itsColumnNames.size() && theColumn > -1) {
         return itsColumnNames.get(theColumn);
      } else {
         return super.getColumnName(theColumn);
      }
   }


   public Class getColumnClass(int theColumnIndex) {
      return super.getColumnClass(theColumnIndex);
   }


   
   
   /**
    * Determines if a cell in the table is editable
    */
   public boolean isCellEditable(int theRowIndex, int theColumnIndex) {
	   // Only "Change to", "Parameter" and "Notes" can be edited.
	   return (!(theColumnIndex == 0 || theColumnIndex == 1));
   }

   
   /**
    * Return the current parameter at the given row, return null if no parameter
    * or the parameter is the clear string
    *  
    * @param theRow
    */
   public String getNonDefParameterAtRow(int theRow)  {
      String aParameter = null;
      UIStatusDimensionUpdateForm aStatusDimensionUpdateForm = null;

      aStatusDimensionUpdateForm = allStatusDimensions.get( theRow );
      String aCurrentParameter = aStatusDimensionUpdateForm.getCurrentParameter();
      if( ( aCurrentParameter != null ) && ( !aCurrentParameter.equals("- CLEAR -" ) ) )  {
         aParameter = aCurrentParameter;
      }
      return aParameter;
   }

   public boolean isStatusChangedAtRow( int theRowIndex )  {

       boolean isChanged = false;
       UIStatusDimensionUpdateForm aStatusDimensionUpdateForm = itsData.get( theRowIndex );
       StatusDimensionUpdateForm aWebServiceBean = aStatusDimensionUpdateForm.getWebServiceBean();
       UIStatusUpdateOption aChangedStatus= aStatusDimensionUpdateForm.getChangedStatus();
       // The force-comment lookup reads the changed status's ID, so it runs only when one exists. The
       // return value depends only on the web service bean's current status ID, not on the changed
       // status.
       if( aChangedStatus != null ) {
          setForceCommentForStatus(aChangedStatus);
       }
       if( aWebServiceBean.getCurrentStatusID() != null &&
             !aWebServiceBean.getCurrentStatusID().trim().equals("") )  {
          isChanged = true;
       }
       return isChanged;

   }


    /**
     * Sets the force comment flag from the workflow configuration of the given status.
     * @param theChangedStatus
     */
    private void setForceCommentForStatus(UIStatusUpdateOption theChangedStatus) {
	String aForceComment = WorkflowStatusManager.getInstance().getWorkFlowStatusDimensionForceComment(theChangedStatus.getStatusID());
	// A missing or empty setting leaves the flag at its previous value, so it can carry over from
	// an earlier row.
	if (!StringUtils.isNullOrEmpty(aForceComment))
	setForceComment(aForceComment.equalsIgnoreCase("Y"));
    }
   

   public void setCurrentParameter(String theCurrentparameter,  int theRow )  {

      UIStatusDimensionUpdateForm aStatusDimensionUpdateForm = itsData.get(theRow);
      aStatusDimensionUpdateForm.getWebServiceBean().setCurrentParameter(theCurrentparameter);

   }
   /**
    * This method returns an Object of the type appropriate to the row/column
    * indices passed in theParam to set the values into the table.
    *
    * @param theRowIndex - The Row index of the cell
    * @param theColumnIndex - The Column index of the cell
    * @return Object - Object Value of the Cell
    */
   public Object getValueAt( int theRowIndex, int theColumnIndex) {
      UIStatusDimensionUpdateForm data;
      UIStatusUpdateOption changedStatus;
      // Out-of-range rows and unknown columns yield null.
      if (theRowIndex >= 0 && theRowIndex < itsData.size()) {
         data = itsData.get( theRowIndex);
         if( data != null ) {
            switch (theColumnIndex) {
               
            case 0:  // Dimension
                return data.getName();
               
            case 1:  // Status
                return getCurrentStatus( data, theRowIndex );
               
            case 2:  // Change to
                changedStatus = data.getChangedStatus();
            	// An empty string rather than null is returned when no change has been chosen.
            	return changedStatus == null ? "" : changedStatus;
               
            case 3: // parameter
                return data.getParameterList();
               
            case 4: // Notes
                return data.getNote();
            }
         }
      }
      return null;
   }


   private String getCurrentStatus( UIStatusDimensionUpdateForm theData, int theRowIndex ) {

      String aCurrentStatusID = theData.getCurrentStatusID();
      String aCurrentStatusName = theData.getCurrentStatusID();

      //the current status is not set.  pick the status listed before the initial selection
      if( ( aCurrentStatusID == null || aCurrentStatusID.equals("") ) && theRowIndex == 0 )  {
         // Rendering row 0 can call this for the first time, which sets the changed status, clears
         // the note and may set the force-comment flag.
         UIStatusUpdateOption aInitialSelection = initialSelectionForStatusComboBox( theRowIndex, false );
         if( aInitialSelection != null )  {
            String aStatusID = aInitialSelection.getStatusID();
            if(aStatusID != null)  {
               List<UIStatusUpdateOption> aStatuses = theData.getStatuses();
               for( int aIndex = 0; aIndex < aStatuses.size(); aIndex++)  {
                  if( aStatusID.equals( aStatuses.get( aIndex ).getStatusID() ) ) {
                     if(aIndex != 0) {
                        UIStatusUpdateOption aStatusUpdateOption = aStatuses.get( aIndex - 1 );
                        if(aStatusUpdateOption != null) {
                           aCurrentStatusName = aStatuses.get( aIndex - 1).getDisplayName();
                           break;
                        }
                     }
                  }
               }
            }
         }
      }
      // A null status is shown as an empty cell.
      return aCurrentStatusName == null ? "" : aCurrentStatusName;   
   }

   /**
    * This method accepts the type of the object appropriate to the row/column
    * indices of the value and sets the object as the new or changed value of
    * the cell.
    * 
    * @param theValue -
    *           new value for the cell
    * @param theRowIndex -
    *           index value of the row
    * @param theColumnIndex -
    *           index valie of the column
    */
   public void setValueAt(Object theValue, int theRowIndex, int theColumnIndex) {
      UIStatusDimensionUpdateForm data;
      if (theRowIndex >= 0 && theRowIndex < itsData.size()) {
         data = itsData.get( theRowIndex);
         if( data != null ) {
            switch (theColumnIndex) {
            case 0:  // Dimension
               break;
               
            case 1:  // Status
                break;
                
            case 2:  // Change to
                UIStatusUpdateOption aSelectedOption=null;
                if(theValue instanceof UIStatusUpdateOption){
                    aSelectedOption = (UIStatusUpdateOption)theValue;
                }
                if(null!=aSelectedOption ){
                    // Picking "- SELECT -" undoes any change on this row, including its parameter
                    // list.
                    if(!aSelectedOption.isSpecialSelect()){
         	 data.setChangedStatus((UIStatusUpdateOption)theValue);
     	 data.setParameterList(data.getChangedStatus().getParameterValues());
                    }
                    else {
                	data.setChangedStatus(null);
                	data.setParameterList(null);
                    }
                	 
                 }
                 
                break;
               
            case 3:
                // Parameter
               if( theValue instanceof String ) {
                data.setCurrentParameter((String) theValue);
                data.setParameter((String)theValue);
                }

                if( null != data.getChangedStatus() ) {
               	data.setParameterList(data.getChangedStatus().getParameterValues());
                } else {
               	data.setParameterList(data.getParameterList());
                }
                break;
               
             case 4:
                 // Notes
            	if( theValue instanceof String && ((String)theValue).length() > 0)  {
    	         data.setNote(theValue.toString());
	               if (itsLogger.isDebugEnabled())  {
	                  itsLogger.debug(theValue);
	               }
            	}
               break;
            }                    
         }
      }
   }
   
   public Vector<UIStatusUpdateOption> getStatusOptionsForComboBox(int theDimensionIndex ) {
      UIStatusDimensionUpdateForm form = itsData.get( theDimensionIndex);
      List<UIStatusUpdateOption> statuses = form.getStatuses();
        Vector<UIStatusUpdateOption> aValideStatus = new Vector<UIStatusUpdateOption>();
        for( UIStatusUpdateOption aStatusUpdateOption : statuses) {
            // Options with a blank display name are hidden. Each option must have a non-null
            // display name.
            if( !aStatusUpdateOption.getDisplayName().trim().equals("") ) {
                aValideStatus.add(aStatusUpdateOption);
            }
        }
	        
        boolean showClearOption = false;
        
	    StatusPreferences aStatusPref = PreferenceManager.getInstance().getSiteStatusPreferences();
	    if(aStatusPref == null) {
	    	aStatusPref = StatusPreferences.getDefaultStatusPreferences();
	    }
	   
	    for(int anIndex=0; anIndex < aStatusPref.getStatuses().length; anIndex++) {
   	    	StatusPreference aStatusPreference = aStatusPref.getStatuses()[anIndex];
   	    	// The row index, not the row's DimID, is compared with the preference's dimension
   	    	// number.
   	    	if(theDimensionIndex == aStatusPreference.getDimension()) {
   	    		StatusPreference.StatusItem[] aStatusItems = aStatusPreference.getStatusItems();
   	    		for(StatusPreference.StatusItem aStatusItem : aStatusItems) {
   	    			if(aStatusItem.getStatusID().equalsIgnoreCase("CLEAR")) {
   	    				// The inner break stops only this preference. A later preference for the
   	    				// same dimension overrides the result.
   	    				showClearOption = aStatusItem.getSelected().equalsIgnoreCase(StatusPreference.YES); 
   	    				break;
   	    			}
   	    		}
   	    		
   	    	}
	    }
	    
         // Diagnostic dimensions never offer the clear option.
         if(form.isDimensionDiagnostic() == false && showClearOption) {
         	aValideStatus.add(getClearStatusOption());
         }
         
         // The select option is always at index 0 of the combo box.
         aValideStatus.insertElementAt(getSelectStatusOption(),0);
         return aValideStatus;
       
   }
    
    public UIStatusUpdateOption initialSelectionForStatusComboBox(int theDimensionIndex,  boolean isQCEditor) {        
	UIStatusUpdateOption aStatusOption = null;
	UIStatusDimensionUpdateForm aRealUpdateForm = sortedCurrentStudyDimensions[theDimensionIndex];
	// Only dimension 0 derives an initial status from the workflow. Every other dimension starts
	// at "- SELECT -".
	if(aRealUpdateForm == null || aRealUpdateForm.getDimID() !=0) {
	   aStatusOption = getSelectStatusOption();
	} else {
	   // get the workflow from original figure out the initial setup   
	    UIStatusDimensionUpdateForm aRestrictedDummyForm = itsData.get( theDimensionIndex);
	    // The initial selection is computed only once per row. Later calls return the select
	    // option and leave the changed status alone.
	    if (aRestrictedDummyForm.hasGivenInitialSelection() == false){
		
		//iterate the configuration from initial status
		 UIStatusUpdateOption aRealStatusOption = aRealUpdateForm.getStatusUpdateOption(aRealUpdateForm.getInitialStatusID());
				        
		 // for the qc editor use the unread option instead of the next status in order
		 while(aStatusOption == null && aRealStatusOption != null) {
			aRealStatusOption = aRealUpdateForm.getNextStatusUpdateOption(aRealStatusOption.getStatusID());
			if(isQCEditor) {
			   aStatusOption = aRestrictedDummyForm.getUnReadStatusUpdateOption();
			} else {
			   aStatusOption = aRestrictedDummyForm.getStatusUpdateOption(aRealStatusOption.getStatusID());
			}
            // The walk stops when a status's next option is itself. Without this, a chain that
            // ends by pointing to itself would loop forever.
            if(aRealStatusOption == aRealUpdateForm.getNextStatusUpdateOption(aRealStatusOption.getStatusID())) {
            	break;
            }
		 }
		        
		 // The row is marked first and its note is emptied, so a repeat call cannot reapply the
		 // default or wipe notes typed later.
		 aRestrictedDummyForm.setHasGivenInitialSelection();
		 aRestrictedDummyForm.setNote("");
            
		 //Fall back logic
		 if(null == aStatusOption) {
		   UIStatusDimensionUpdateForm aStatusDimensionUpdateForm = sortedCurrentStudyDimensions[theDimensionIndex];
		   aStatusOption = aRestrictedDummyForm.getStatusUpdateOption(aStatusDimensionUpdateForm.getInitialStatusID());
		   if(aStatusOption != null) {                	   
		     aRestrictedDummyForm.setChangedStatus(aStatusOption);
	    	 aRestrictedDummyForm.setParameterList(aRestrictedDummyForm.getChangedStatus().getParameterValues());
		   } else {
		     aStatusOption = getSelectStatusOption();
		   }
		 } else {
			aRestrictedDummyForm.setChangedStatus(aStatusOption);
		 	aRestrictedDummyForm.setParameterList(aRestrictedDummyForm.getChangedStatus().getParameterValues());
		 }

		// Force-comment is set only for a real status. The select option is a single cached
		// instance, so this comparison is reliable.
		if(!aStatusOption.equals(getSelectStatusOption())) {
			setForceCommentForStatus(aStatusOption);
		}
		return aStatusOption; 
	    } else {
	    	aStatusOption = getSelectStatusOption();
	    }
	}
	return aStatusOption;
    }	    
    /**
     * The option is created lazily and reused, so repeated calls return the same instance for
     * equality checks.
     */
    private UIStatusUpdateOption getSelectStatusOption() {
    	if(itsStatusUpdateOptionSelect == null) {
    		itsStatusUpdateOptionSelect = new UIStatusUpdateOption();
    		itsStatusUpdateOptionSelect.setDisplayName(SELECT_STRING);
    		itsStatusUpdateOptionSelect.setSpecialSelect();
    	}
    	return itsStatusUpdateOptionSelect;
    }   
    
    public UIStatusUpdateOption getClearStatusOption() {
    	if(itsStatusUpdateOptionClear == null) {
    		itsStatusUpdateOptionClear = new UIStatusUpdateOption();
    		// The option takes itsClearString as it stands on first call. initData sets that
    		// string in the constructor, so the configured text is used. It is not marked special,
    		// so choosing it is stored as a changed status.
    		itsStatusUpdateOptionClear.setDisplayName(itsClearString);          	
    	}
    	return itsStatusUpdateOptionClear;
    }
    
    public Vector<UIStatusDimensionUpdateForm> getWorkflowTableData() {
        return itsData;
    }
    
    /**
     * The replacement must keep the row order of allStatusDimensions and
     * sortedCurrentStudyDimensions, which are read by the same row index.
     */
    public void setWorkflowTableData(Vector<UIStatusDimensionUpdateForm> itsData) {
        this.itsData = itsData;
    }
    
    public UIStatusUpdateOption getChangedStatus(int theRowIndex){
	  UIStatusUpdateOption changedStatus= null;
	  if (theRowIndex >= 0 && theRowIndex < itsData.size()) {
            UIStatusDimensionUpdateForm data = itsData.get( theRowIndex);
            changedStatus= data.getChangedStatus();
          }
	  return changedStatus;
    	
    }
    
    /**
     * Returns false for an out-of-range row. No table event is fired either way.
     */
    public boolean setChangedStatus(UIStatusUpdateOption theValue,int theRowIndex){
    	boolean isUpdated = false;
    	if (theRowIndex >= 0 && theRowIndex < itsData.size()) {
    		UIStatusDimensionUpdateForm data = itsData.get( theRowIndex);
            data.setChangedStatus(theValue);
            isUpdated = true;
          }
    	return isUpdated;
    }


	public String getStudyInstanceUID() {
		return itsStudyInstanceUID;
	}

	  public void setStudyInstanceUID(String theStudyInstanceUID) {
		  itsStudyInstanceUID = theStudyInstanceUID;
	  }
    
    

    /**
     * @param isForceComment
     */
    public void  setForceComment(boolean isForceComment){
	isForceCommet=isForceComment;
    }


    public boolean getForceComment(){
	 return isForceCommet;
}
}
