package com.torvodor.viewer.render3d.annotations;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.render3d.RenderControl;
import com.torvodor.viewer.util.AnnotationUtils;
import com.fovia.hdrc.utils.hdrc3DHelpers;
import com.fovia.hdrcsrv.RENDER_PARAMS;
import com.fovia.hdrcsrv.VECTOR3D;
import com.fovia.hdrcsrv.VOLUME_DATA_PARAMS;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;

import org.apache.log4j.Logger;

/**
 * This {@link ThreeDAnnotation} represents a 3D probe.
 * 
 * 
 *  
 * 
 */
public class ProbeAnnotation extends ThreeDAnnotation{
	
	// Internal Logger
	private static Logger m_logger=Logger.getLogger(ProbeAnnotation.class);
	
	// Internal Variables related to the probe
	private VECTOR3D its3DProbePoint;
	
	private String itsLabelText="";
	
	/**
	 * Default Constructor
	 */
	public ProbeAnnotation() {
		
	} // end ProbeAnnotation
	
	
	/**
	 * Constructor
	 * @param theProbePoint
	 * @param thePixelValue
	 */
	public ProbeAnnotation(VECTOR3D theProbePoint, String thePixelValue) {
		its3DProbePoint = theProbePoint;
		itsLabelText = thePixelValue;
	} // end ProbeAnnotation
	
	
	/**
	 * Adjusts the 3D probe point that is rendered by the probe annotation
	 * @param theProbePoint
	 */
	public void setProbePoint(VECTOR3D theProbePoint) {
		its3DProbePoint = theProbePoint;
	}//end setProbePoint
	
	
	/**
	 * Updates the label string for the probe
	 * @param thePixelValue
	 */
	public void updateLabel(String thePixelValue) {
		itsLabelText = thePixelValue;
	}
	
	
	/**
	 * Returns the label text for the probe
	 * @return
	 */
	public String getLabel(){
		return itsLabelText;
	}
	
	public void render(Graphics theGraphics, RenderControl theRenderControl) {
		try{
			RENDER_PARAMS aRp = theRenderControl.getHdrcRenderParamsCached();
			
			// Nothing is drawn without a probe point or render parameters.
			if (its3DProbePoint == null || aRp==null){
				return;
			} // end if
			
			VOLUME_DATA_PARAMS aVdp = theRenderControl.getHdrcVolumeDataParamsCached();
			if (aVdp != null) {
				Graphics2D aG2D = (Graphics2D) theGraphics;
		
				VECTOR3D anAnnotationPoint = hdrc3DHelpers.volume2ProjectionPlane(its3DProbePoint.x, its3DProbePoint.y, its3DProbePoint.z, aRp.Zoom, aVdp.Spacing.x, aRp.Transform, aRp.RenderImageSize);
				// The projected point is rounded to the nearest pixel rather than truncated.
				Point aProbe2DPt = new Point((int)Math.round(anAnnotationPoint.x),(int)Math.round(anAnnotationPoint.y));
				String aLabelText = "";
		
				// Retrieve a value for the preference to show the coordinates		
				if (PreferenceManager.getInstance().getPreferenceAsBoolean("showPixelCoordinatesWithProbAnnotation", true))
				{				
					// prefix the label with the pixel coordinates
					aLabelText = "[x: "+Integer.toString(aProbe2DPt.x)+ " y: "+Integer.toString(aProbe2DPt.y)+"] \n";
				}
				aLabelText = aLabelText+itsLabelText;
				aG2D.setFont(THREEDANNOTATION_FONT);
				aG2D.setStroke(THIN_BASIC_STROKE);
				
				// Display the label above and to the left of the probe point
				// compute the height
				int aTextHeight=Math.round(aG2D.getFontMetrics().getHeight()/2.0f) * 2;
				Dimension aTextBounds=AnnotationUtils.getTextBounds(aG2D.getFontMetrics(), aTextHeight,aLabelText);
				// The label sits above and to the left of the probe point.
				Rectangle aLabelBoundingBox = new Rectangle(aProbe2DPt.x - aTextBounds.width, aProbe2DPt.y - aTextBounds.height, aTextBounds.width, aTextBounds.height);
				
				// Keep the label inside the view
				if(aLabelBoundingBox.x < 0) {
					aLabelBoundingBox.x = 0;
				}
				if(aLabelBoundingBox.y < 0) {
					aLabelBoundingBox.y = 2;
				}
				
				Paint orig_paint = aG2D.getPaint();
				// The coordinate prefix ends in "\n", so it becomes its own line.
				String[] lines = aLabelText.split("\n");
				int x = aLabelBoundingBox.x;
				int y = aLabelBoundingBox.y;
				// The baseline is about two thirds down the first line: height 16 gives 10.67 +
				// 0.5, which truncates to 11.
				int nPos = y + (int)((aTextHeight*2.0f/3.0f) + 0.5);				
				for (String line:lines)
				{					
					Dimension lineBounds=AnnotationUtils.getTextBounds(aG2D.getFontMetrics(), aTextHeight,line);
					aG2D.setPaint(THREEDBACKGROUND_COLOR);
					// Each line gets its own background box so the text reads over the image.
					aG2D.fillRect(x, y, lineBounds.width, lineBounds.height);
					aG2D.setPaint(THREEDANNOTATION_COLOR);
					aG2D.drawString(line, x, nPos);

					y += aTextHeight;
					nPos += aTextHeight;					
				}
				
				aG2D.setPaint(THREEDBACKGROUND_COLOR);
				// A crosshair shadow offset by 1 px is drawn in the background colour first, then
				// the 20 px crosshair on top.
				aG2D.drawLine(aProbe2DPt.x + 1 + 10, aProbe2DPt.y + 1, aProbe2DPt.x + 1 - 10, aProbe2DPt.y + 1);
				aG2D.drawLine(aProbe2DPt.x + 1, aProbe2DPt.y + 1 - 10, aProbe2DPt.x + 1, aProbe2DPt.y + 1 + 10);
				
				aG2D.setPaint(THREEDANNOTATION_COLOR);
				aG2D.drawLine(aProbe2DPt.x + 10, aProbe2DPt.y, aProbe2DPt.x - 10, aProbe2DPt.y);
				aG2D.drawLine(aProbe2DPt.x, aProbe2DPt.y - 10, aProbe2DPt.x, aProbe2DPt.y + 10);
				
				//restore to old paint
				aG2D.setPaint( orig_paint );
			} // end if
		} catch(Exception anException) {
			m_logger.warn("Error while rendering the 3D Probe."+anException);
		}
		
	} // end render
} // end ProbeAnnotation
