package com.torvodor.presentation.hangingprotocol.model;

/**
 * Container class to hold the series settings.
 */
public class TerareconSeriesSettings extends SeriesSettings{
	/**
	 * Adds no fields; its own serialVersionUID keeps the serialized form stable.
	 */
	private static final long serialVersionUID = 1L;
    
}
