package com.torvodor.renderer.presentation;

/**
 * PointGraphicObject represents
 * a POINT annotation for a Presentation State.
 *
 */
public class PointGraphicObject extends GraphicObject {
   /**
	 * enum PointType
	 * 
	 */
   public enum PointType {
      DEFAULT,
      PLUS,         // '+' sign
      CROSS         // 'x' 
   }
   
   /**
    * Starts as DEFAULT. setPointType stores null as given, after which getPointTypeAsString throws
    * NullPointerException.
    */
   private PointType m_type = PointType.DEFAULT;
   
   /**
    * getPointType - gets the configured PointType; 
    * the default value is PointType.DEFAULT
    * @return the configured PointType.
    */
   public PointType getPointType() {
      return m_type;
   }
   
   /**
    * getPointTypeAsString - gets the PointType in string format; 
    * the default value is PointType.DEFAULT
    * @return the string rep of the configured PointType.
    */
   public String getPointTypeAsString() {
      // Returns the enum constant name, for example "PLUS". PointType.valueOf turns it back into
      // the constant.
      return m_type.name();
   }
   
   /**
    * setPointType - sets the PointType used to render this PointGraphicObject; 
    * the default value is PointType.DEFAULT
    * @param theType input param for the PointType.
    */
   public void setPointType(PointType theType) {
      m_type = theType;
   }
   
   
   /**
    * getGraphicAnnotationUnits
    *  
    * 
    * @return GraphicAnnotationUnits
    */
   public GraphicObject.MeasurementUnits getGraphicAnnotationUnits() {
      // The overrides here call GraphicObject without adding any behaviour.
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
    * String representation of PointGraphicObject 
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
      // Stays "POINT" for every PointType. PLUS and CROSS change only how the point is drawn.
      return "POINT";
   }
  
}
