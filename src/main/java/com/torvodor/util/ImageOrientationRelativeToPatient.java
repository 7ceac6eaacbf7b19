package com.torvodor.util;

import com.torvodor.preferences.PreferenceManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.util.StringTokenizer;

import javax.vecmath.Matrix3d;
import javax.vecmath.Vector3d;

import org.apache.log4j.Logger;

public class ImageOrientationRelativeToPatient
{
	public ImageOrientationRelativeToPatient(ImageOrientationRelativeToPatient theOrientation)
	{
		// The source vectors are passed in, but the constructor copies their components into new
		// vectors, so the two objects share nothing.
		this(theOrientation.itsRowVector, theOrientation.itsColumnVector);
	}
	public ImageOrientationRelativeToPatient(Vector3d theRowVector, Vector3d theColumnVector)
	{
		initOrientationPrecisionLimit();

		itsRowVector = new Vector3d();
		// Avoid negative zeros; they cause several annoyances.
		itsRowVector.x = theRowVector.x == -0. ? 0. : theRowVector.x;
		itsRowVector.y = theRowVector.y == -0. ? 0. : theRowVector.y;
		itsRowVector.z = theRowVector.z == -0. ? 0. : theRowVector.z;
		itsColumnVector = new Vector3d();
		// Avoid negative zeros; they cause several annoyances.
		itsColumnVector.x = theColumnVector.x == -0. ? 0. : theColumnVector.x;
		itsColumnVector.y = theColumnVector.y == -0. ? 0. : theColumnVector.y;
		itsColumnVector.z = theColumnVector.z == -0. ? 0. : theColumnVector.z;
		if (!isValid())
			itsLogger.debug("ImageOrientationRelativeToPatient: DICOM image orientation (" + toString() + ") is invalid. Reason(s): " + reasonInvalid());

		Vector3d aNormalVector = new Vector3d();
		aNormalVector.cross(itsRowVector, itsColumnVector);
		// The same object is kept, so the lines below rewrite it in place.
		itsNormalVector = aNormalVector; // Already a unit vector (else invalid)
							// Avoid negative zeros; they cause several annoyances.
		itsNormalVector.x = aNormalVector.x == -0. ? 0. : aNormalVector.x;
		itsNormalVector.y = aNormalVector.y == -0. ? 0. : aNormalVector.y;
		itsNormalVector.z = aNormalVector.z == -0. ? 0. : aNormalVector.z;
	}

	/**
	 * A copy is returned so callers cannot alter the final vectors that equals, hashCode and the
	 * cached stack axis depend on.
	 */
	public Vector3d getColumnVector()
	{
		return new Vector3d(itsColumnVector);
	}

	public Vector3d getRowVector()
	{
		return new Vector3d(itsRowVector);
	}

	public Vector3d getNormalVector()
	{
		return new Vector3d(itsNormalVector);
	}

	public static ImageOrientationRelativeToPatient parseObject(String theDICOMString) throws ParseException
	{
		if (theDICOMString == null)
			throw new ParseException("theDICOMString is null", 0);
		int anIndex = 0;
		try
		{
			// StringTokenizer returns no empty tokens, so repeated backslashes collapse, and an
			// empty string yields zero numbers and the "Not enough numbers" error.
			StringTokenizer aNumberList = new StringTokenizer(theDICOMString, "\\");
			double[] aNumberSet = new double[6];
			while (aNumberList.hasMoreElements())
			{
				if (anIndex >= 6)
					throw new ParseException("Too many numbers in Image Orientation (Patient): "+theDICOMString, anIndex);
				String aNumber = aNumberList.nextToken();
				// A non-number reaches the generic catch below. At that point anIndex is still the
				// 0-based index of the failing component, because it is incremented only after a
				// successful parse.
				double aDouble = Double.parseDouble(aNumber);
				// Avoid negative zeros; they make Strings made from these Objects needlessly vary.
				aNumberSet[anIndex++] = aDouble==0.d ? 0.d : aDouble;
			}
			if (anIndex != 6)
				throw new ParseException("Not enough numbers in Image Orientation (Patient): "+theDICOMString, anIndex);
			ImageOrientationRelativeToPatient aReturn = new ImageOrientationRelativeToPatient(new Vector3d(aNumberSet[0], aNumberSet[1], aNumberSet[2]),
					new Vector3d(aNumberSet[3], aNumberSet[4], aNumberSet[5]));
			return aReturn;
		}
		catch (ParseException anException)
		{
			// Rethrown as is, so the count errors are not rewrapped by the generic catch below.
			throw anException;
		}
		catch (Exception anException)
		{
			// The cast is needed because initCause returns Throwable.
			throw (ParseException)new ParseException("Error encountered while parsing component "+anIndex+" of: "+theDICOMString, anIndex).initCause(anException);			
		}
	}

	/**
	 * Determines which of the X, Y, or Z axes the image normal lies most nearly along.
	 * 
	 * This is done by taking the Cross Product of the RowVector and the ColumnVector and picking the
	 * axis with the largest absolute component (ties go to the later axis). The result is cached.
	 * @return char 'X', 'Y', or 'Z'
	 */
	  public char getImageStackAxis()
	  {
		  // '\0' marks "not computed yet". Caching is sound because the row and column vectors are
		  // final and the getters hand out copies.
		  if (itsImageStackAxis == '\0')
		  {
			  Vector3d aCross = new Vector3d();
			  aCross.cross(itsRowVector, itsColumnVector);
			  aCross.absolute();
			  char anAxis = 'X';
			  double aMaxCosine = aCross.x;
			  // Using >= lets a tie go to the later axis: equal |x| and |y| picks 'Y'. Example:
			  // SAGITTAL gives a cross product of (-1,0,0), so 'X'.
			  if (aCross.y >= aMaxCosine)
			  {
				  aMaxCosine = aCross.y;
				  anAxis = 'Y';
			  }
			  if (aCross.z >= aMaxCosine)
			  {
				  aMaxCosine = aCross.z;
				  anAxis = 'Z';
			  }
			  itsImageStackAxis = anAxis;
		  }
		  return itsImageStackAxis;
	  }
	/**
		Returns a code for the major plane most nearly parallel to the image ('S'agittal, 'C'oronal, 'A'xial), or '?' if unknown.
	 * @return char
	 */
	  public char getImageStackMajorPlaneNameCode()
	  {
		  char aReturn;
		  
		  // Examples: AXIAL gives 'Z', so 'A'; CORONAL gives a normal of (0,1,0), so 'C'.
		  switch( getImageStackAxis() )
		  {
			case 'X' :
				aReturn = 'S';	// When ImageCoordinate is in the X plane, the plane of the image is in the Y Z plane which is the sagittal plane.
				break;
			case 'Y' :
				aReturn = 'C';	// When ImageCoordinate is in the Y plane, the plane of the image is in the X Z plane which is the coronal plane.
				break;
			case 'Z' :
				aReturn = 'A';	// When ImageCoordinate is in the Z plane, the plane of the image is in the X Y plane which is the axial plane.
				break;
			default :
				aReturn = '?';
		  }
		  return aReturn;
	  }
	  
	  public String getImageRowPatientOrientationLabel()
	  {
		  return getImagePatientOrientationLabel(itsRowVector);
	  }
	  public String getImageColumnPatientOrientationLabel()
	  {
		  return getImagePatientOrientationLabel(itsColumnVector);
	  }
	  /*
	   * Builds the DICOM Patient Orientation value: the label for the row direction, a backslash, then the label for the column direction.
	   */
	  public String getDICOMPatientOrientation()
	  {
		  // Example: AXIAL gives "L\P".
		  return getImageRowPatientOrientationLabel()+'\\'+getImageColumnPatientOrientationLabel();
	  }
	  private String getImagePatientOrientationLabel(Vector3d theVector)
	  {
		  StringBuilder aLabel = new StringBuilder(3);
		  char anOrientationX = theVector.x < 0 ? 'R' : 'L';
		  char anOrientationY = theVector.y < 0 ? 'A' : 'P';
		  char anOrientationZ = theVector.z < 0 ? 'F' : 'H';
		  double anXMagnitude = Math.abs(theVector.x);
		  double aYMagnitude = Math.abs(theVector.y);
		  double aZMagnitude = Math.abs(theVector.z);
		  // Append the direction letters in order of decreasing magnitude, skipping negligible components.
		  for(int anIndex=0; anIndex<3; anIndex++)
		  {
			  if (anXMagnitude > IMAGE_ORIENTATION_PRECISION_LIMIT
					  && anXMagnitude >= aYMagnitude
					  && anXMagnitude >= aZMagnitude)
			  {
				  aLabel.append(anOrientationX);
				  anXMagnitude = 0.;
			  }
			  else if (aYMagnitude > IMAGE_ORIENTATION_PRECISION_LIMIT
					  && aYMagnitude >= anXMagnitude
					  && aYMagnitude >= aZMagnitude)
			  {
				  aLabel.append(anOrientationY);
				  aYMagnitude = 0.;
			  }
			  else if (aZMagnitude > IMAGE_ORIENTATION_PRECISION_LIMIT
					  && aZMagnitude >= anXMagnitude
					  && aZMagnitude >= aYMagnitude)
			  {
				  aLabel.append(anOrientationZ);
				  aZMagnitude = 0.;
			  }
			  else
				  break;
		  }
		  return aLabel.toString();
	  }

	  
	  public double angleBetween(ImageOrientationRelativeToPatient theOrientation)
	  {
		  // Result is in degrees, 0 to 180. Normals facing opposite ways give 180, not 0.
		  return Math.toDegrees(itsNormalVector.angle(theOrientation.itsNormalVector));
	  }
	  public boolean isValid()
	  {
		  // The row and column vectors must be orthogonal and not longer than unit length, within the precision limit.
		  return Math.abs(itsRowVector.dot(itsColumnVector)) < IMAGE_ORIENTATION_PRECISION_LIMIT
				  && Math.abs(itsRowVector.dot(itsRowVector))-1.d < IMAGE_ORIENTATION_PRECISION_LIMIT
				  && Math.abs(itsColumnVector.dot(itsColumnVector))-1.d < IMAGE_ORIENTATION_PRECISION_LIMIT;
	  }
	  /**
	   * If the image orientation is invalid, then returns a String listing the reason(s); else an empty string.
	   * @return String
	   */
	  public String reasonInvalid()
	  {
		  // Each test is the exact negation of one term in isValid(), so the result is empty
		  // exactly when isValid() is true.
		  StringBuilder aReasonList = new StringBuilder();
		  if (Math.abs(itsRowVector.dot(itsColumnVector)) >= IMAGE_ORIENTATION_PRECISION_LIMIT)
		  {
			  aReasonList.append("ABS(Row Vector ");
			  aReasonList.append(itsRowVector.toString());
			  aReasonList.append(" DOT Column Vector ");
			  aReasonList.append(itsColumnVector.toString());
			  aReasonList.append(") (");
			  aReasonList.append(Math.abs(itsRowVector.dot(itsColumnVector)));
			  aReasonList.append(") >= Precision Limit (");
			  aReasonList.append(IMAGE_ORIENTATION_PRECISION_LIMIT);
			  aReasonList.append(")");
		  }
		  if (Math.abs(itsRowVector.dot(itsRowVector))-1.d >= IMAGE_ORIENTATION_PRECISION_LIMIT)
		  {
			  if (aReasonList.length() > 0)	// Then this isn't the first reason; prepend a delimiter!
				  aReasonList.append("; ");
			  aReasonList.append("ABS(Row Vector ");
			  aReasonList.append(itsRowVector.toString());
			  aReasonList.append(" DOT Row Vector ");
			  aReasonList.append(itsRowVector.toString());
			  aReasonList.append(") - 1.0d (");
			  aReasonList.append(Math.abs(itsRowVector.dot(itsRowVector))-1.d);
			  aReasonList.append(") >= Precision Limit (");
			  aReasonList.append(IMAGE_ORIENTATION_PRECISION_LIMIT);
			  aReasonList.append(")");
		  }
		  if (Math.abs(itsColumnVector.dot(itsColumnVector))-1.d >= IMAGE_ORIENTATION_PRECISION_LIMIT)
		  {
			  if (aReasonList.length() > 0)	// Then this isn't the first reason; prepend a delimiter!
				  aReasonList.append("; ");
			  aReasonList.append("ABS(Column Vector ");
			  aReasonList.append(itsColumnVector.toString());
			  aReasonList.append(" DOT Column Vector ");
			  aReasonList.append(itsColumnVector.toString());
			  aReasonList.append(") - 1.0d (");
			  aReasonList.append(Math.abs(itsColumnVector.dot(itsColumnVector))-1.d);
			  aReasonList.append(") >= Precision Limit (");
			  aReasonList.append(IMAGE_ORIENTATION_PRECISION_LIMIT);
			  aReasonList.append(")");
		  }
		  return aReasonList.toString();
	  }
		public boolean equals(Object theObj)
		{
			if ( !(theObj instanceof ImageOrientationRelativeToPatient) )
			{
				return false;
			}

			return itsRowVector.equals(((ImageOrientationRelativeToPatient)theObj).itsRowVector)
							&& itsColumnVector.equals(((ImageOrientationRelativeToPatient)theObj).itsColumnVector);
		}
		/**
		 * This is a per-component tolerance, and hashCode() does not follow it; two orientations
		 * equal here can still hash differently.
		 */
		public boolean equalsWithinPrecision(Object theObj)
		{
			if ( !(theObj instanceof ImageOrientationRelativeToPatient) )
			{
				return false;
			}
			ImageOrientationRelativeToPatient anObject = (ImageOrientationRelativeToPatient)theObj;
			return Math.abs(itsRowVector.x - anObject.itsRowVector.x) < IMAGE_ORIENTATION_PRECISION_LIMIT
					&& Math.abs(itsRowVector.y - anObject.itsRowVector.y) < IMAGE_ORIENTATION_PRECISION_LIMIT
					&& Math.abs(itsRowVector.z - anObject.itsRowVector.z) < IMAGE_ORIENTATION_PRECISION_LIMIT
					&& Math.abs(itsColumnVector.x - anObject.itsColumnVector.x) < IMAGE_ORIENTATION_PRECISION_LIMIT
					&& Math.abs(itsColumnVector.y - anObject.itsColumnVector.y) < IMAGE_ORIENTATION_PRECISION_LIMIT
					&& Math.abs(itsColumnVector.z - anObject.itsColumnVector.z) < IMAGE_ORIENTATION_PRECISION_LIMIT;
		}
		public int hashCode()
		{
			// Row and column are weighted differently, so swapping them usually changes the hash.
			return itsRowVector.hashCode() * 37 + itsColumnVector.hashCode();
		}
		public String toString()
		{
			// String.valueOf(-0.0) is "-0.0", so the normalization keeps equal orientations
			// printing the same.
			return String.valueOf(itsRowVector.x==-0.d ? 0.d : itsRowVector.x)		// Should never generate -0, but better to be safe
						      + '\\' + (itsRowVector.y==-0.d ? 0.d : itsRowVector.y)
							  + '\\' + (itsRowVector.z==-0.d ? 0.d : itsRowVector.z)
						      + '\\' + (itsColumnVector.x==-0.d ? 0.d : itsColumnVector.x)
							  + '\\' + (itsColumnVector.y==-0.d ? 0.d : itsColumnVector.y)
						      + '\\' + (itsColumnVector.z==-0.d ? 0.d : itsColumnVector.z);
		}
		public String toString(int thePrecision)
		{
			StringWriter aStringWriter = new StringWriter();
			PrintWriter aPrintWriter = new PrintWriter(aStringWriter);
			// First pass builds the format string: "%%" prints a literal "%" and "%d" prints the
			// precision, so a precision of 3 yields "%.3f" fields.
			aPrintWriter.printf("%%.%df\\%%.%df\\%%.%df\\%%.%df\\%%.%df\\%%.%df", thePrecision, thePrecision, thePrecision, thePrecision, thePrecision, thePrecision);
			String aFormat = aStringWriter.toString();
			aStringWriter = new StringWriter();
			aPrintWriter = new PrintWriter(aStringWriter);
			// Second pass fills that format with the six components. PrintWriter.printf uses the
			// default locale, so the decimal separator may vary.
			aPrintWriter.printf(aFormat, itsRowVector.x==-0.d ? 0.d : itsRowVector.x,
										itsRowVector.y==-0.d ? 0.d : itsRowVector.y,
										itsRowVector.z==-0.d ? 0.d : itsRowVector.z,
										itsColumnVector.x==-0.d ? 0.d : itsColumnVector.x,
										itsColumnVector.y==-0.d ? 0.d : itsColumnVector.y,
										itsColumnVector.z==-0.d ? 0.d : itsColumnVector.z);
			return aStringWriter.toString();
		}
	  /**
		Returns the two orientations obtained by rotating this one -90 degrees about the two axes other than its
		image stack axis; or null if the stack axis is unknown.
	 * @return ImageOrientationRelativeToPatient[]
	 */
	  public ImageOrientationRelativeToPatient[] getOrthogonalOrientations()
	  {
		  ImageOrientationRelativeToPatient anOrientationRelativeToPatient1;			  
		  ImageOrientationRelativeToPatient anOrientationRelativeToPatient2;			  
 		  switch( getImageStackAxis() )
		  {
			// Rotates about the two axes other than the stack axis. Example for AXIAL (stack 'Z'):
			// the X rotation gives CORONAL, and the Y rotation gives row (0,0,1) and column
			// (0,1,0), stack axis 'X'.
			case 'X' :
				anOrientationRelativeToPatient1 = rotateAboutYByMinus90Degrees();
				anOrientationRelativeToPatient2 = rotateAboutZByMinus90Degrees();
				break;
			case 'Y' :
				anOrientationRelativeToPatient1 = rotateAboutXByMinus90Degrees();
				anOrientationRelativeToPatient2 = rotateAboutZByMinus90Degrees();
				break;
			case 'Z' :
				anOrientationRelativeToPatient1 = rotateAboutXByMinus90Degrees();
				anOrientationRelativeToPatient2 = rotateAboutYByMinus90Degrees();
				break;
			default :
				return null;
		  }
		  return new ImageOrientationRelativeToPatient [] {anOrientationRelativeToPatient1, anOrientationRelativeToPatient2};
	  }
	  
	  public final ImageOrientationRelativeToPatient rotateAboutXByMinus90Degrees()
	  {
			return new ImageOrientationRelativeToPatient(itsRotateAboutXByMinus90Degrees.rotate(getRowVector()), itsRotateAboutXByMinus90Degrees.rotate(getColumnVector()));			  
	  }
	  public final ImageOrientationRelativeToPatient rotateAboutYByMinus90Degrees()
	  {
			return new ImageOrientationRelativeToPatient(itsRotateAboutYByMinus90Degrees.rotate(getRowVector()), itsRotateAboutYByMinus90Degrees.rotate(getColumnVector()));			  
	  }
	  public final ImageOrientationRelativeToPatient rotateAboutZByMinus90Degrees()
	  {
			return new ImageOrientationRelativeToPatient(itsRotateAboutZByMinus90Degrees.rotate(getRowVector()), itsRotateAboutZByMinus90Degrees.rotate(getColumnVector()));			  
	  }

	  /**
	   * Use this to rotate a Patient Orientation Vector by 90-degree multiples. 
	   */ 
	public static final class Rotation3d extends Matrix3d
	{
		/**
			Angle of rotation is measured in degrees counter-clockwise about the specified axis ('X', 'Y', or 'Z'),
			facing towards the origin of the axis. Please note that DICOM orientation axes define positive Y towards
			the patient's back.
		 * @param theAboutAxis char ('X', 'Y', or 'Z', either case)
		 * @param theAngleInDegrees double (degrees)
		 */
		Rotation3d(char theAboutAxis, double theAngleInDegrees)
		{
			// Any other axis character leaves the matrix as constructed, all zeros, so rotate()
			// would return (0,0,0).
			switch(theAboutAxis)
			{
				case 'X' :	case 'x' :
					rotXDegrees(theAngleInDegrees);
					break;
				case 'Y' :	case 'y' :
					rotYDegrees(theAngleInDegrees);
					break;
				case 'Z' :	case 'z' :
					rotZDegrees(theAngleInDegrees);
					break;
			}
		}
		/**
		 * Rotates counterclockwise about the X axis when facing it towards the origin.
		 * @param theDegrees double
		 */
		public final void rotXDegrees (double theDegrees)
		{
			double aSine;
			double aCosine;
			// Exact values for the quarter and half turns keep rotated vectors exact.
			// Math.cos(Math.toRadians(90)) is about 6.1e-17, not 0, which would break equals()
			// against AXIAL, SAGITTAL and CORONAL.
			if (theDegrees==90.d)
			{
				aSine = 1.d;
				aCosine = 0.d;
			}
			else if (theDegrees==-90.d)
			{
				aSine = -1.d;
				aCosine = 0.d;
			}
			else if (theDegrees==180.d || theDegrees==-180.d)
			{
				aSine = 0.d;
				aCosine = -1.d;
			}
			else
			{
				aSine = Math.sin(Math.toRadians(theDegrees));
				aCosine = Math.cos (Math.toRadians(theDegrees));
			}

			m00 = 1.0;  m01 =     0.0;  m02 =    0.0;
			m10 = 0.0;  m11 =  aCosine ; m12 = -aSine;
			m20 = 0.0;  m21 =  aSine;  m22 =   aCosine;
		}
		/**
		 * Rotates counterclockwise about the Y axis when facing it towards the origin.
		 * @param theDegrees double
		 */
		public final void rotYDegrees (double theDegrees)
		{
			double aSine;
			double aCosine;
			if (theDegrees==90.d)
			{
				aSine = 1.d;
				aCosine = 0.d;
			}
			else if (theDegrees==-90.d)
			{
				aSine = -1.d;
				aCosine = 0.d;
			}
			else if (theDegrees==180.d || theDegrees==-180.d)
			{
				aSine = 0.d;
				aCosine = -1.d;
			}
			else
			{
				aSine = Math.sin( Math.toRadians(theDegrees));
				aCosine = Math.cos (Math.toRadians(theDegrees));
			}

			m00 =  aCosine;  m01 =     0.0;  m02 =  aSine;
			m10 = 0.0;  m11 =  1.0;		  m12 = 0.0;
			m20 = -aSine;  m21 =  0.0;  m22 =  aCosine;
		}
		/**
		 * Rotates counterclockwise about the Z axis when facing it towards the origin.
		 * @param theDegrees double
		 */
		public final void rotZDegrees (double theDegrees)
		{
			double aSine;
			double aCosine;
			if (theDegrees==90.d)
			{
				aSine = 1.d;
				aCosine = 0.d;
			}
			else if (theDegrees==-90.d)
			{
				aSine = -1.d;
				aCosine = 0.d;
			}
			else if (theDegrees==180.d || theDegrees==-180.d)
			{
				aSine = 0.d;
				aCosine = -1.d;
			}
			else
			{
				aSine = Math.sin( Math.toRadians(theDegrees));
				aCosine = Math.cos (Math.toRadians(theDegrees));
			}

			m00 = aCosine;  m01 = -aSine;  m02 = 0.0;
			m10 = aSine;  m11 =  aCosine;  m12 = 0.0;
			m20 = 0.0;    m21 = 0.0;       m22 = 1.0;
		}
		
		/**
		 * Computes M times theVector into a new vector; theVector is left unchanged.
		 */
		public Vector3d rotate(Vector3d theVector)
		{
			Vector3d aResult = new Vector3d();
			transform(theVector, aResult);
			return aResult;
		}
	}
	
    /**
     * Must stay above AXIAL, SAGITTAL and CORONAL; static fields initialize in textual order, and
     * constructing those constants can log.
     */
    private static Logger itsLogger = Logger.getLogger(ImageOrientationRelativeToPatient.class);
 
	  /**
	   * About X by -90 the matrix rows are (1,0,0), (0,0,1), (0,-1,0). Applied to AXIAL, the row
	   * (1,0,0) is unchanged and the column (0,1,0) becomes (0,0,-1), which equals CORONAL.
	   */
	  public static final Rotation3d itsRotateAboutXByMinus90Degrees = new Rotation3d('X', -90);
	  public static final Rotation3d itsRotateAboutYByMinus90Degrees = new Rotation3d('Y', -90);
	  public static final Rotation3d itsRotateAboutZByMinus90Degrees = new Rotation3d('Z', -90);

	  public static final ImageOrientationRelativeToPatient AXIAL = new ImageOrientationRelativeToPatient(new Vector3d(1,0,0), new Vector3d(0,1,0));
	  public static final ImageOrientationRelativeToPatient SAGITTAL = new ImageOrientationRelativeToPatient(new Vector3d(0,1,0), new Vector3d(0,0,-1));
	  public static final ImageOrientationRelativeToPatient CORONAL = new ImageOrientationRelativeToPatient(new Vector3d(1,0,0), new Vector3d(0,0,-1));

	  private final Vector3d itsRowVector;	// A unit normal, which is the direction cosines of the first row
	  private final Vector3d itsColumnVector;  // A unit normal, which is the direction cosines of the first column
	  private final Vector3d itsNormalVector;	// The Cross Product of the RowVector and the ColumnVector, and an indication of which way the image is facing
	  private char itsImageStackAxis;
	  /**
	   * Has no initializer on purpose: AXIAL and the other constants above are built during class
	   * initialization and set this through initOrientationPrecisionLimit, and an initializer here
	   * would run later and overwrite that value.
	   */
	  public static double IMAGE_ORIENTATION_PRECISION_LIMIT;
	  
	  /**
	   * Zero means "not loaded yet", so the preference is read once and later constructors skip
	   * it. A site preference of "0" keeps it zero, so the preference is read again by every
	   * constructor.
	   */
	  private static synchronized void initOrientationPrecisionLimit()
	  {
		  if (IMAGE_ORIENTATION_PRECISION_LIMIT == 0.d)
		  try
		  {
			  IMAGE_ORIENTATION_PRECISION_LIMIT 
			  	  = Double.valueOf(PreferenceManager.getInstance().getSitePreference("imageOrientationPrecisionLimit", ".0001"));
		  }
		  catch(NumberFormatException ex)
		  {
			  itsLogger.error("IMAGE_ORIENTATION_PRECISION_LIMIT exception", ex);
			  IMAGE_ORIENTATION_PRECISION_LIMIT = .0001d;
		  }		  
	  }
}
