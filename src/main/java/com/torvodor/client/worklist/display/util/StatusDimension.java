/*
 * Groups status entries under one dimension ID with an include/exclude flag; a new dimension has
 * an empty ID, no entries and "I". fillStatusItem copies item text onto another dimension's
 * entries by matching value.
 */
package com.torvodor.client.worklist.display.util;

import java.util.Vector;

public class StatusDimension
{
  private String dimensionID;
  private Vector<PropertyUIData> vStatus;
  private String include;

  public StatusDimension()
  {
	  dimensionID = "";
	  vStatus = new Vector<PropertyUIData>();
	  include = "I";
  }

  public void setDimensionID(String id)
  {
	  dimensionID = id;
  }

  public void setIncexc(String incexc)
  {
	  include = incexc;
  }

  public String getDimensionID()
  {
	  return dimensionID;
  }

  public Vector<PropertyUIData> getStatus()
  {
	  return vStatus;
  }

  public String getIncexc()
  {
	  return include;
  }

  public void addStatus(PropertyUIData item)
  {
	 if (vStatus == null)
		 vStatus = new Vector<PropertyUIData>();
	 vStatus.add(item);
  }
  
  public StatusDimension copy()
  {
	  StatusDimension statusDimension = new StatusDimension();
	  statusDimension.dimensionID = this.dimensionID;
	  statusDimension.include = this.include;
	  // Vector.clone is a shallow copy, so the copy's list can change on its own, but both
	  // dimensions share the same PropertyUIData objects.
	  statusDimension.vStatus = (Vector) vStatus.clone();
	  return statusDimension;
  }
  
  public boolean isEmpty()
  {
    if (vStatus != null && vStatus.size() > 0)
      return false;
    return true;
  }
  
  /**
   * For each entry in sd, the first entry here with an equal value supplies its item text;
   * unmatched entries keep theirs, and this dimension is left unchanged.
   */
  public void fillStatusItem(StatusDimension sd)
  {
	  Vector<PropertyUIData> sd2Status = sd.getStatus();   
	  for (int i = 0; i < sd2Status.size(); i++)
	  {     
		 PropertyUIData item1 = sd2Status.get(i);
	     for (int j = 0; j < vStatus.size(); j++)
	     {
	    	PropertyUIData item2 = vStatus.get(j);
	    	if (item1 != null && item2 !=null && item1.value.equals(item2.value))
	    	{
	    		item1.item = item2.item;
			break;
	    	}
	     }           
	   }
   }	
}
