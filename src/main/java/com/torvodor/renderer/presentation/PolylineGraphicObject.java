package com.torvodor.renderer.presentation;

/**
 * PolylineGraphicObject represents
 * a POLYLINE annotation for a Presentation State.
 *
 */
public class PolylineGraphicObject extends GraphicObject {
   /**
    * getGraphicAnnotationUnits
    * The units that may be used to specify 
    * coordinate values in the Graphic Data (70,0022).
    * 
    * @return GraphicAnnotationUnits
    */
   public GraphicObject.MeasurementUnits getGraphicAnnotationUnits() {
      // The overrides in this class call GraphicObject without adding any behaviour.
      return super.getGraphicAnnotationUnits();
   }
   
   /**
   * getGraphicData - 
   *
   * @return vector of float data representing the graphic data
   */
   public float[] getGraphicData() {
      return super.getGraphicData();
   }
   /**
    * setGraphicAnnotationUnits
    * The units that may be used to specify 
    * coordinate values in the Graphic Data (70,0022).
    * 
    * @param theGraphicAnnotationUnits
    */
   public void setGraphicAnnotationUnits(GraphicObject.MeasurementUnits theGraphicAnnotationUnits) {
      super.setGraphicAnnotationUnits(theGraphicAnnotationUnits);
   }
   
   /**
    * setGraphicData 
    *  
    * @param theGraphicData vector of float data representing the graphic data
    */
   public void setGraphicData(float[] theGraphicData) {
      super.setGraphicData(theGraphicData);
   }
   
   /**
    * toString
    * String representation of PolylineGraphicObject 
    *  
    * @return String
    */
   public String toString() {
      return super.toString();
   }
   
   /**
    * getGraphicType
    *  
    * @return String
    */
   public String getGraphicType() {
      // This fixed type string is all that sets this object apart from other GraphicObject kinds.
      return "POLYLINE";
   }
   
}
