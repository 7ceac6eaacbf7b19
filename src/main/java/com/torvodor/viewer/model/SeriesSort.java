/*
 * Names the series sort orders: plain, then by image number, position, time and echo position,
 * each ascending or descending.
 */
package com.torvodor.viewer.model;

public class SeriesSort {
	public enum SortType { 
		SortAscending, 
		SortDescending, 
		SortImageNumberAscending,
		SortImageNumberDescending,
		SortImagePositionAscending,
		SortImagePositionDescending, 
		SortImageTimeAscending, 
		SortImageTimeDescending, 
		SortImageEchoPositionAscending, 
		SortImageEchoPositionDescending
	}; 
}
