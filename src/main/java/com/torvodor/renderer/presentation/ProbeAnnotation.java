package com.torvodor.renderer.presentation;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.presentation.xml.XMLPrintStream;
import com.torvodor.renderer.AMBufferRenderer;
import com.torvodor.renderer.TorvodorNativeRenderer;
import com.torvodor.renderer.RendererException;
import com.torvodor.renderer.RendererFatalException;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.util.AnnotationUtils;
import com.torvodor.viewer.util.PETUtils;

import java.awt.Point;
import java.awt.Rectangle;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

/**
 * A point annotation whose label shows the image coordinates and the value under the probe point,
 * with SUV lines for PET. The label is recomputed whenever the point moves.
 */
public class ProbeAnnotation extends Annotation {

    private static Logger m_logger = Logger.getLogger(ProbeAnnotation.class);
    private Point m_probePoint;
    //the bounding box of the label including the background
    private Rectangle m_labelBoundingBox;
    private String m_labelText = "NA";

    public ProbeAnnotation() {
        m_probePoint = null;
        m_labelBoundingBox = null;
    }

    public ProbeAnnotation(Point probePoint) {
        m_probePoint = probePoint;
    }

    public Rectangle getLabelBoundingBox() {
        return m_labelBoundingBox;
    }

    public void setLabelBoundingBox(Rectangle labelboundingBox) {
        m_labelBoundingBox = labelboundingBox;
    }

    public Point getProbePoint() {
        return m_probePoint;
    }

    public void setProbePoint(Point point, ImageWindow imageWindow) {
        m_probePoint = point;
        // The label is recomputed before listeners are notified, so they see the text for the new
        // point.
        updateLabel(imageWindow);
        notifyListener("Probeannotation");
    }

    public String getLabel() {
        return m_labelText;
    }

    public void setLabel(String labelText) {
        m_labelText = labelText;
    }

    /**
     * This method will get the pixel value for current probe point and SUV value 
     * if applicable, on the basis of this it will set the label value.
     * @param imageWindow
     */
    public void updateLabel(ImageWindow imageWindow) {
        if (imageWindow == null) {
            return;
        }
        AMBufferRenderer aBufferRenderer = imageWindow.getRenderer();
        boolean showPixelCoordinates = false;

        if (aBufferRenderer != null) {
            //get the point in image coordinate, we shall be using this
            //space for getting the pixel value.
            Point pointInIC = PresentationStateUtils.getPointInImageCoordinates(imageWindow, m_probePoint);
            // Only non-negative image coordinates are looked up. Otherwise the label becomes "NA".
            if (pointInIC.x >= 0 && pointInIC.y >= 0) {
                try {
                    double pixelValue = aBufferRenderer.getScaledPixelValue(pointInIC.x, pointInIC.y);
                    showPixelCoordinates = PreferenceManager.getInstance().getPreferenceAsBoolean("showPixelCoordinatesWithProbAnnotation", true);
                    if (showPixelCoordinates) {
                        m_labelText = "[x: " + Integer.toString(pointInIC.x) + " y: " + Integer.toString(pointInIC.y) + "] ";
                    } else {
                        m_labelText = "";
                    }
                    Image aImage = null;
                    String aValue = "NA";
                    aImage = imageWindow.getImageModel();
                    if (aImage != null) {
                        aValue = getValue(aImage, pixelValue);
                    }
                    // A newline separates the coordinate prefix from the value unless the value
                    // already starts with one, as the PET SUV lines do. For example, "[x: 10 y:
                    // 20] " plus "38 HU" gives "[x: 10 y: 20] \n38 HU".
                    if (m_labelText.length() > 0 && !aValue.startsWith("\n")) {
                        m_labelText += "\n";
                    }
                    m_labelText += aValue;
                }
                catch (RendererFatalException anException) {
                    m_logger.fatal("updateLabel : Caught Renderer Fatal Exception", anException);
                    TorvodorNativeRenderer.handleFatalException(anException);
                }
                catch (RendererException anException) {
                    // On a renderer exception the label is reset to "NA", as for other exceptions.
                    m_logger.error("updateLabel : Caught Renderer Exception", anException);
                    m_labelText = "NA";
                }
                catch (Exception anException) {
                    m_logger.warn("Error in getting the pixel value ", anException);
                    m_labelText = "NA";
                }
            }
            else {
                m_labelText = "NA";
            }
        }

        //to update the label position we need a list of points which
        //shall specify the bounds of the annotation, as this is a point
        //annotation we would repeat the same points in it.
        Point[] points = new Point[]{m_probePoint, m_probePoint};
        // imageWindow is non-null here because of the early return above.
        m_labelBoundingBox = AnnotationUtils.getTextRectangle(points, this.getLabel(), imageWindow.getBounds());

        //we need to check that the label is not getting cut off from the left of the window.
        if (m_labelBoundingBox.x < 0) {
            m_labelBoundingBox.x = 0;
        }
    }

    @Override
    public Annotation clone() {

        return null;

    }

    @Override
    public void readXML(Node theXmlNode) {
    }

    @Override
    public void writeXML(XMLPrintStream thePrintStream) {
    }

    public boolean hasTextBackground() {
        return true;
    }    
    /**
     * This method will fill the label value, for pet it will get the SUV
     * value as well.
     * @param theImage image on which SUV calculation or pixel value should be done.
     * @param thePixelValue pixel value
     * @return formatted SUV value
     */
	private String getValue(Image theImage, double thePixelValue)
	{
		if(theImage.isPETImage())
		{
			//first get the SUV string, if present
			double []arr = new double[1];
			arr[0] = thePixelValue;
			String aPixelValueAsString = PETUtils.getFormattedSUVString(arr,1.0)+" ";
			StringBuilder value = new StringBuilder();

			//now check if we should get the suv value or not, it may happen that 
			//suv is not there for this series, in which case we shall return only
			//the pixel value.
			Series series = theImage.getOwner();
			StringBuilder anUnits = new StringBuilder(" ");
			if(!series.isSUVAvailable(anUnits)){
				value.append(aPixelValueAsString);
				value.append(anUnits);
				return value.toString();				
			}
			int aShowPV = Integer.parseInt(System.getProperty("showPixelValue", "0"));
			if(aShowPV != 0){
				value.append(aPixelValueAsString);
				value.append(anUnits);
			}

			String[] meas = PETUtils.getSUVMeas(series, arr);
			// Reads the first four measurement slots and skips null ones. The array returned by
			// getSUVMeas must therefore hold at least four entries.
			for(int i=0;i<4; i++)
			{
				if(meas[i]!=null)
				{
					value.append("\n");
					value.append(meas[i]);
				}
			}

			return value.toString();
		}else
		{
			//for other images, the rescale type is appended to the value.
			//if it is CT image then use the HU as the rescale type.

            String aRescaleType = theImage.getRescaleType();
			// A CT image with no rescale type is labelled HU. The value is rounded to an integer,
			// so 37.6 becomes "38 HU". Other images with no rescale type show the bare number.
			if(StringUtils.isNullOrEmpty(aRescaleType) && theImage.isCTImage()){
                aRescaleType = "HU";
            }
            StringBuilder aValue = new StringBuilder();
            aValue.append((int)Math.round(thePixelValue));
            if(!StringUtils.isNullOrEmpty(aRescaleType)){
                aValue.append(" ");
                aValue.append(aRescaleType);
            }

			return aValue.toString();
		}
	}    
}
