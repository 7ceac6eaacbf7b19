package com.torvodor.renderer.presentation;

/**
 * Please refer Part3 C.10.2 Graphic Layer Module
 *
 */
public class GraphicLayer {
	
	/**
	 * 0xFFFF is 65535, the largest unsigned 16-bit value, used as the default grayscale.
	 */
	private static final int DEFAULTDISPLAYGRAPHICLAYERVALUE = 0xFFFF;
	/**
	 * Same value as the starting itsGraphicLayerOrder.
	 */
	public static final int LAYERORDER = 1;
	
	// Name specified by user to identify the graphic layer; 
	// not valid GSPS PS3.3 2004
	private String itsGraphicLayerName;
		
	// Specifies order of the layer 
	// not valid to GSPS PS3.3 2004
	private int itsGraphicLayerOrder = 1;
	
	// Size defined by content provider: 0 to Max Value of Unsigned Word(65535)
	private int itsGraphicLayerDisplayGrayscaleValue;
	
	// Greater than or equal to 0
	private CIELabColor itsGraphicLayerDisplayCIELabValue;
	
	/**
	 * A layer is displayed unless this is turned off.
	 */
	private boolean itsGraphicLayerDisplay = true;
	
	public GraphicLayer(){
		//Set to the maximum, user can be re-set later
		itsGraphicLayerDisplayGrayscaleValue = DEFAULTDISPLAYGRAPHICLAYERVALUE;
	}
	
	public void setGraphicLayerName(String theGraphicLayerName){
		itsGraphicLayerName = theGraphicLayerName;
	}
	
	public String getGraphicLayerName(){
		return itsGraphicLayerName;
	}
	
	public void setGraphicLayerOrder(int theGraphicLayerOrder){
		itsGraphicLayerOrder = theGraphicLayerOrder;
	}
	
	public int getGraphicLayerOrder(){
		return itsGraphicLayerOrder;
	}
	
	/**
	 * There is no range check; values outside 0 to 65535 are stored as given.
	 */
	public void setGraphicLayerDisplayGrayscaleValue(int theGraphicLayerDisplayGrayscaleValue){
		itsGraphicLayerDisplayGrayscaleValue = theGraphicLayerDisplayGrayscaleValue;
	}
	
	public int getGraphicLayerDisplayGrayscaleValue(){
		return itsGraphicLayerDisplayGrayscaleValue;
	}

	public void setGraphicLayerDisplayCIELabValue(CIELabColor theGraphicLayerDisplayCIELabValue){
		itsGraphicLayerDisplayCIELabValue = theGraphicLayerDisplayCIELabValue;
	}
	
	public CIELabColor getGraphicLayerDisplayCIELabValue(){
		return itsGraphicLayerDisplayCIELabValue;
	}
	
	public void setGraphicLayerDisplay(boolean theGraphicLayerDisplay){
		itsGraphicLayerDisplay = theGraphicLayerDisplay;
	}
	
	public boolean isGraphicLayerDisplay(){
		return itsGraphicLayerDisplay;
	}
	
	public String toString(){
		StringBuffer toString = new StringBuffer();
		toString.append(" Graphic Layer Order : " + itsGraphicLayerOrder);
		toString.append(" Graphic Layer Name : " + itsGraphicLayerName);
		toString.append(" Graphic Layer Display Grayscale Value :" + itsGraphicLayerDisplayGrayscaleValue);
		toString.append(" Graphic Layer Display CIELabValue :" + (itsGraphicLayerDisplayCIELabValue==null?"null": itsGraphicLayerDisplayCIELabValue.toString()));
		
		return toString.toString();
	}
}
