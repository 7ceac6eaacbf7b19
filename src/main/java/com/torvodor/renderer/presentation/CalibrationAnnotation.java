package com.torvodor.renderer.presentation;

import com.torvodor.presentation.xml.XMLPrintStream;
import com.torvodor.presentation.xml.XMLUtility;
import com.torvodor.viewer.container.ImageWindow;

import java.awt.Point;
import java.awt.Rectangle;

import org.w3c.dom.Node;

/**
 * A calibration line annotation represesents a presentation state line annotation.
 * It is drawn as a line with "cross bars" at the end points and a text box with the label displaying the
 * length of the line in pixel units.
 *
 */
public class CalibrationAnnotation extends LineAnnotation
{

	/**
     * Calibration value, [ columnSpacing, RowSpacing ].
	 */
	private double[] itsCalibrationValue = new double[] {0.0, 0.0};

	/**
	 * Indicates that this is annotation is in edit state.
	 */
	private boolean itsIsEditState = false;

	/**
	 * 
	 * @param theStartPoint
	 * @param theEndPoint
	 * @param theLabel
	 */
	public CalibrationAnnotation(Point theStartPoint, Point theEndPoint, String theLabel)
	{
		super(theStartPoint, theEndPoint, theLabel);
	}

	/**
	 * Construct a line annotation from the provided calibration value.
	 * @param thePresentationPixelSpacing an array of doubles consisting of 2 values
	 * <i>{column spacing (width between adjacent columns), row spacing)</i>.
	 */
	public CalibrationAnnotation(double[] thePresentationPixelSpacing)
	{
		super(new Point(), new Point(), "");
		// The assert only runs with assertions enabled. The array is kept by reference, not
		// copied.
		assert thePresentationPixelSpacing.length == 2;
		setClaibrationValue(thePresentationPixelSpacing);
	}
	
	/**
	 * @see com.torvodor.renderer.presentation.LineAnnotation#writeXML(com.torvodor.presentation.xml.XMLPrintStream)
	 */
    @Override
    public void writeXML(XMLPrintStream thePrintStream)
    {
        thePrintStream.println(XMLUtility.startTag(getNodeName()));
        // Only the calibration value is written, as floats; the line points and label are not part
        // of this element.
        thePrintStream.printElement("CalibrationValue", convertDoubleArrayToFloatArray(itsCalibrationValue));
        thePrintStream.println(XMLUtility.endTag(getNodeName()));
    }

    /**
     * @see com.torvodor.renderer.presentation.LineAnnotation#readXML(org.w3c.dom.Node)
     */
    @Override
    public void readXML(Node theXmlNode)
    {
        float[] floatArray = XMLUtility.getFloatArray(theXmlNode, "CalibrationValue");
        // A single stored value applies to both axes, e.g. [0.5] becomes [0.5, 0.5].
        if (floatArray.length == 1)
        {
            floatArray = new float[]{floatArray[0], floatArray[0]};
        }
        // Values pass through float, so a spacing read back may differ slightly from the double
        // that was written.
        itsCalibrationValue = convertFloatArrayToDoubleArray(floatArray);
        notifyListener("ReadXML");
    }
    
    /**
     * Sets the <i>itsIsEditState</i> to <i>theIsEditState</i> and notifys listeners
     */
    public void setEditState(boolean theIsEditState)
    {
        if(itsIsEditState != theIsEditState)
        {
            itsIsEditState = theIsEditState;
            notifyListener("Annotation");
        }
    }
    
    /**
     * Returns whether this line annotateion is in edit state.
     */
    public boolean isEditState(){ return itsIsEditState;}
    
    /**
     * Return the calibration value, [ columnSpacing, RowSpacing ] .
     */
    public double[] getCalibrationValue()
    {
        // Returns a copy, so callers cannot change the stored spacing through it.
        return itsCalibrationValue.clone();
    }
    
    /**
     * Get the the calibration value as [Y(row) spacing, x(column) spacing] consistent with the coordinates of the line.
     * @return the spacing values as [Y(row) spacing, x(column) spacing]
     */
    public double[] getXYCalibrationValues()
    {
        // Swaps the stored order, e.g. a stored [0.3, 0.2] is returned as [0.2, 0.3].
        return new double[] {itsCalibrationValue[1], itsCalibrationValue[0] };
    }

    public void setClaibrationValue(double[] theCalibrationValue)
    {
        assert theCalibrationValue.length ==2;
        // Stores the caller's array itself, so later changes to that array change this annotation.
        itsCalibrationValue = theCalibrationValue;
    }
    
    /* (non-Javadoc)
     * @see com.torvodor.renderer.presentation.LineAnnotation#getLabelBoundingBox(com.torvodor.renderer.presentation.IPSOverlayInterface)
     */
    @Override
    public Rectangle getLabelBoundingBox(IPSOverlayInterface theIPsOverlayInterface)
    {
        Rectangle aLabelBoundingBox = getLabelBoundingBox();
        if(theIPsOverlayInterface != null && aLabelBoundingBox != null)
        {
            if(!isLabelAnchor())
            {
            }
            
            // Only the box location is converted to screen coordinates; the size is kept as is.
            // Without an overlay interface the box is returned unconverted.
            adjustLabelWithInBounds(aLabelBoundingBox, theIPsOverlayInterface);
            Point aLocation = aLabelBoundingBox.getLocation();
            Point aPointInScreenCoordinates =theIPsOverlayInterface.getPointInScreenCoordinates(aLocation);
            return new Rectangle(aPointInScreenCoordinates,aLabelBoundingBox.getSize());
        }
        return aLabelBoundingBox;
    }

    
    /**
     * @see com.torvodor.renderer.presentation.LineAnnotation#clone()
     */
    @Override
    public CalibrationAnnotation clone()
    {
        Point aStartPoint = getStartPoint();
        Point anEndPoint = getEndPoint();
        // New Point objects are made so the copy does not share coordinates with this annotation.
        CalibrationAnnotation anAnnotation = new CalibrationAnnotation(new Point(aStartPoint.x, aStartPoint.y), new Point(anEndPoint.x, anEndPoint.y), getLabel());
        anAnnotation.setEditState(isEditState());
        // getCalibrationValue returns a copy, so the two annotations never share the spacing
        // array.
        anAnnotation.setClaibrationValue(getCalibrationValue());
        Rectangle aLabelBoundingBox = getLabelBoundingBox();
        if(aLabelBoundingBox !=null)
        {
            anAnnotation.setLabelBoundingBox(new Rectangle(aLabelBoundingBox.x, aLabelBoundingBox.y, aLabelBoundingBox.width, aLabelBoundingBox.height));
        }
        return anAnnotation;
    }
    
    
	@Override
	public synchronized void updateLabel(ImageWindow theImageWindow)
	{
		// The label shows the rounded line length, e.g. "5 pixels" for a line from (0,0) to (3,4).
		setLabel(getLengthInPixels(theImageWindow) + " pixels");
        super.updateLabelCoordinates(theImageWindow);
	}

	
	
	/**
	 * The overlay argument is not used. The result is the rounded Euclidean distance between the
	 * end points in image pixels, with no spacing applied.
	 */
	public long getLengthInPixels(IPSOverlayInterface theIPSOverlayInterface)
    {
        Point aStartPoint = getStartPoint();
        Point anEndPoint =getEndPoint();
        
        assert aStartPoint != null;
        assert anEndPoint != null;

        int aDeltaX = Math.abs((aStartPoint.x - anEndPoint.x));
        int aDeltaY = Math.abs((aStartPoint.y - anEndPoint.y));
        long length = Math.round( Math.sqrt((aDeltaX * aDeltaX) + (aDeltaY * aDeltaY)) );
        return length;

    }

    /**
     * Returns the extent of the calibration line in pixel units.
     * @param theIPSOverlayInterface
     * @return an array of long consisting of two values [height, width]
     */
    public long[] getHeightWidthInDisplayPixels(IPSOverlayInterface theIPSOverlayInterface)
    {
        Point aStartPoint = getStartPoint();
        Point anEndPoint = getEndPoint();

        assert aStartPoint != null;
        assert anEndPoint != null;

        int aDeltaColumn = Math.abs((aStartPoint.x - anEndPoint.x));
        int aDeltaRow = Math.abs((aStartPoint.y - anEndPoint.y));

        // The order is [rows, columns], e.g. (1,2) to (4,10) gives [8, 3].
        return new long[] { aDeltaRow, aDeltaColumn };
    }
	private static float[] convertDoubleArrayToFloatArray(double[] doubleArray)
	{
		float[] floatArray = new float[doubleArray.length];
		for(int i=0; i < doubleArray.length; i++)
		{
			floatArray[i] = (float) doubleArray[i];
		}
		return floatArray;
	}
	private static double[] convertFloatArrayToDoubleArray(float[] floatArray)
	{
		double[] doubleArray = new double[floatArray.length];
		for(int i=0; i < floatArray.length; i++)
		{
			doubleArray[i] = floatArray[i];
		}
		return doubleArray;
	}

}
