/*
 * Stores the seven fields of a COLORED_POINT as one comma-separated string and writes them back
 * into a COLORED_POINT on request.
 */
package com.torvodor.viewer.render3d;

import com.fovia.hdrcsrv.COLORED_POINT;

import java.io.Serializable;

public class ColoredPoint implements Serializable {

	private static final long serialVersionUID = 403640553273594717L;
	private static final String SEPRATOR = ",";

	private String itsColoredPoint = "";
	
	public ColoredPoint(COLORED_POINT theColoredPoint)
	{
		this();
		if(theColoredPoint != null) {
			// The order is x, y, y2, c, c2, lighting1, lighting2, and copyToColoredPoint reads the
			// parts back by the same positions.
			itsColoredPoint = theColoredPoint.x+SEPRATOR+theColoredPoint.y+SEPRATOR+theColoredPoint.y2+SEPRATOR
					+theColoredPoint.c+SEPRATOR+theColoredPoint.c2+SEPRATOR+theColoredPoint.lighting1+SEPRATOR
					+theColoredPoint.lighting2;
		}		
	}
	
	private ColoredPoint(){};

	
	public String getColoredPoint() {
		return itsColoredPoint;
	}

	public void copyToColoredPoint(COLORED_POINT theColoredPoint) {
		if(theColoredPoint != null) {
			String[] aSplit = itsColoredPoint.split(SEPRATOR);
			// With fewer than seven parts, such as the single empty part left by a null source,
			// the target is left unchanged; any part that is not an integer makes Integer.parseInt
			// throw.
			if(aSplit!=null && aSplit.length>6)
			{
				theColoredPoint.x = Integer.parseInt(aSplit[0]);
				theColoredPoint.y = Integer.parseInt(aSplit[1]);
				theColoredPoint.y2 = Integer.parseInt(aSplit[2]);
				theColoredPoint.c = Integer.parseInt(aSplit[3]);
				theColoredPoint.c2 = Integer.parseInt(aSplit[4]);
				theColoredPoint.lighting1 = Integer.parseInt(aSplit[5]);
				theColoredPoint.lighting2 = Integer.parseInt(aSplit[6]);
			}
		}
	}
	
}
