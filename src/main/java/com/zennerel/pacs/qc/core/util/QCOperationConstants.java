/*
 * Groups the two enums used to label QC operations: the kinds of operation, and the status
 * lifecycle, where each status keeps its display text alongside the constant.
 */
package com.zennerel.pacs.qc.core.util;

/**
 * Holds constants related to QC Operation
 *  
 */
public class QCOperationConstants {
	
	public enum  QCOperationsType {ADDED, MODIFIED, DELETED, NEW, COPY, MOVE, SPLIT, MERGE, UNCHANGED, MULTIPLE, QCMASK};
	
	 /**
     * Defining the status of QC operation
     */

    public enum QCOperationStatus
    {
    	/**
    	 * Each status carries a readable label, returned by getCustomString, while name() still
    	 * gives the constant name.
    	 */
    	REQUESTED("Requested"), IN_PROGRESS("In Progress"), COMPLETED("Completed"), FAILED("Failed"),CANCELLED("Cancelled");
    	
    	private String customString;
    	
    	QCOperationStatus(String customString){
    		this.customString=customString;
    	}
    	
    	public String getCustomString(){
    		return this.customString;
    	}
    };
}
