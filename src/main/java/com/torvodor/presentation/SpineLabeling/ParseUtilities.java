/*
 * Parses backslash-separated numeric strings into fixed 3-element and 3x3 arrays, and strips
 * domain parts from user names.
 */
package com.torvodor.presentation.SpineLabeling;

import com.torvodor.util.StringUtils;

import java.util.StringTokenizer;

public class ParseUtilities {
	
	
	/**
	 * Null gives an empty array. Missing values stay 0.0, extra values are ignored, and a
	 * non-numeric token throws NumberFormatException. "1\2.5\-3" gives [1, 2.5, -3].
	 */
	public static double[] parse1DArray(String theString){
		if(theString==null)
			return new double[0];
		double[] d = new double[3];
		StringTokenizer st = new StringTokenizer(theString,"\\",false);
		for(int i = 0; i < 3; i++){
			if(st.hasMoreTokens()){
				String s = st.nextToken();
		        d[i] = Double.parseDouble(s);
			}
		}
		return d;
	}

	/**
	 * Fills row by row from up to nine values, so six values leave the last row zero.
	 */
	public static double[][] parse2DArray(String theString){
		if(theString==null)
			return new double[0][0];
		double[][] d = new double[3][3];
		StringTokenizer st = new StringTokenizer(theString,"\\",false);
		for(int i = 0; i < 3; i++){
			for(int j = 0; j < 3; j++){
			    if(st.hasMoreTokens()){
				    String s = st.nextToken();
		            d[i][j] = Double.parseDouble(s);
				}
			}
		}
		return d;
	}

	public static String removeDomainNameFromUserName(String theUserName) {
		if(!StringUtils.isNullOrEmpty(theUserName)){
			int index = theUserName.lastIndexOf('\\');
			if(index == -1)
				index = theUserName.lastIndexOf('/');
			if(index > -1)
				return theUserName.substring(index + 1);
			else{
				index = theUserName.indexOf("@");
				if(index > -1){
					theUserName = theUserName.substring(0,index);
				}
			}		
		}
		return theUserName;
	}
}
