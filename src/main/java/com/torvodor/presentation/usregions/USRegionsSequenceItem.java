package com.torvodor.presentation.usregions;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * <p>Title: USRegionsSequenceItem  </p>
 *
 * <p>Description: This class represents a region in the UltraSound Dataset. 
 * Some of the fields are initialized to default values.</p>
 */
public class USRegionsSequenceItem
{
    //(0018,6011)// US region definetion sequence attributes
    //(0018,6012) Record of the spatial region that encloses valid data
    // Left(min), Top(min), Right(max), Bottom(max)
    private Rectangle itsRegionBounds = new Rectangle(0, 0, 0, 0);
    //(0018,6018)  (CS. 0-N)  Meaning of (0018, 6012) values
    // 0 <> Pixel Data Value
    // 1 <> Physical units
    private int itsPhysicalUnitsX = 0;
    /**
     * Uses the same 0/1 coding as the X units above. X and Y are set independently, and both start
     * at 0.
     */
    private int itsPhysicalUnitsY = 0;
    //(0018,6024) (FD, 1)  Size, in physical units, of each pixel in X
    private double itsPhysicalDeltaX = 0.0;
    //(0018,6026) (FD, 1)  Size, in physical units, of each pixel in Y
    private double itsPhysicalDeltaY = 0.0;
    //(0018,602C) (FD, 1-2E)  Pixel in the image that serves as the
    //reference point for the physical axis:
    private Point itsReferencePixel = new Point(0, 0);
    //Only present if (0018,1802) contains the value YES.
    private boolean isReferencePixelPresent = false;
    //(0018,602E) (FD,1-2E)  Physical units values of the pixel chosen as the reference pixel:
    // Only present if (0018,1802) contains the value YES.
    private double[] itsReferencePixelPhysicalValues = new double[2];
    //(0018,6014)   (US, 1)  Anatomic structure space or region of data represented in the image
    // 0 <> single point 1D
    // 1 <> single linear region 1D
    // 2 <> single rectangular region 2D
    // 3 <> multiple regions 2D
    // 4 <> multiple volumes 3D
    // 5 <> single volume 3D
    // 6 <> single plane
    // 65535 <> other
    private int itsRegionSpatialFormat = 0;
    //(0018,6016) (US, 1)  Data type of a pixel, along each one of its
    private String itsRegionDataType = "";
    /**
     * Stays null until setPixelValueMappingCodeSequence is called, so callers of the getter must
     * handle null.
     */
    private PixelValueMappingCodeSequence itsPixelValueMappingCodeSequence = null;
    //(0018,6046) (CS, 1)  Organization of the components in a pixel of a region
    private int itsPixelComponentOrganization = 0;
    /**
     * Set to true only by setPixelComponentOrganization and never reset. This lets callers tell an
     * explicit 0 from the field default.
     */
    private boolean isPixelComponentOrganizationPresent = false;
    //(0018,6028) (UL, 1-N)  Lowest pixel component value in a region.
    private long itsPixelComponentRangeStart = 0;
    //(0018,602a) (UL, 1-N)  Mask for component values contained in a pixel in a region.
    private long itsPixelComponentMask = 0;
    //(0018,602c) (UL, 1-N)  Highest pixel component value in a region.
    private long itsPixelComponentRangeStop = 0;
    //(0018,602e) (US, 1-N)  Physical units of pixel components
    private int itsPixelComponentPhysicalUnits = 0;
    //(0018,6030) (CS, 1-N)  Data type of a pixel component along each one of its axes
    private String itsPixelComponentDataType = "";
    // Number of table-breakpoints in the table of X-break-points
    private long itsNumberOfTableBreakPoints = 0;
    // Table of the x-axis-break-points in a piecewise linear function
    private long[] itsTableOfXBreakPoints = new long[2];
    // Table of the y-axis-break-points in a piecewise linear function
    private double[] itsTableOfYBreakPoints = new double[2];
    // Number of entries in the table of pixel values
    private long itsNumberOfTableEntries = 0;
    // Pixel-data-values for functions not defined by table-break-points
    private long[] itsTableOfPixelValues = new long[2];
    // Parameter values associated with the table of pixel values
    private float[] itsTableOfParameterValues = new float[2];
    //(0018,6020) (US, 1) // Transducer frequency in kHz
    private long itsTransducerFrequency = 0;
    //(0018,6022) (US, 1)// Pulse-repetition-frequency in Hz, if region-data-type is pulsed Doppler or continuous wave Doppler in kHz
    private long itsPulseRepetitionFrequency = 0;
    //(0018,6048) (FD, 1) // Angle of Doppler vector during Doppler acquisition in degrees
    private double itsDopplerCorrectionAngle = 0.0;
    //(0018,603C) (FD, 1)// Angle from vertical in degrees
    private double itsSteeringAngle = 0.0;
    //(0018,6040) (SL, 1)// Position of a Doppler box representing the Doppler sample volume (SV) in image coordinates, in form (X, Y)
    private Point itsDopplerSampleVolumePosition = new Point(0, 0);
    //(0018,6042) (SL, 1)// Position of one end of a M- or continuous-wave line
    //in image coordinates, in form (X, Y)
    private Point itsTMLinePositionStart = new Point(0, 0);
    //(0018,6044) (SL, 1) // Position of the other end of the line
    private Point itsTMLinePositionEnd = new Point(0, 0);
    //(0018,604A) (CS, 1) // YES shall indicate that the acquisition
    // of data represented by the region could be skipped.
    private boolean itsLowPriority = false;
    //(0018,604C) (CS, 1)  // YES shall indicate that the data within the
    // region has been marked as protected.
    private boolean itsProtected = false;
    //(0018,604E) (CS, 1)// YES shall indicate the value of Doppler
    // Mode Scale Frequency is not parallel to the Y axis of the image.
    private boolean itsDopplerScaleFrequency = false;
    //(0018,604F) (US, 1)// Type of scrolling for region data. The
    // direction of the X axis of the region is defined by (0018,6012)
    // 0 <> scroll to the right
    // 1 <> scroll to the left
    // 65535 <> no scrolling
    private int itsRegionScrollingType =	0;


    /**
     * setRegionBounds
     *
     * @param theBounds Rectangle
     */
    public void setRegionBounds(Rectangle theBounds) {
        // Copies the coordinates into the held Rectangle instead of keeping the caller's object,
        // so later changes to theBounds do not show through. A null argument throws
        // NullPointerException and leaves the bounds unchanged.
        itsRegionBounds.setBounds( theBounds );
    }


    /**
     * getRegionBounds
     *
     * @return Rectangle
     */
    public Rectangle getRegionBounds() {
        // Returns the held Rectangle itself, not a copy. Mutating the result changes this region's
        // bounds.
        return itsRegionBounds;
    }


    /**
     * setPhysicalUnitsX
     *
     * @param thePhysicalUnitsX int
     */
    public void setPhysicalUnitsX(int thePhysicalUnitsX) {
        itsPhysicalUnitsX = thePhysicalUnitsX;
    }


    /**
     * getPhysicalUnitsX
     *
     * @return int
     */
    public int getPhysicalUnitsX() {
        return itsPhysicalUnitsX;
    }


    /**
     * setPhysicalUnitsY
     *
     * @param thePhysicalUnitsY int
     */
    public void setPhysicalUnitsY(int thePhysicalUnitsY) {
        itsPhysicalUnitsY = thePhysicalUnitsY;
    }


    /**
     * getPhysicalUnitsY
     *
     * @return int
     */
    public int getPhysicalUnitsY() {
        return itsPhysicalUnitsY;
    }


    /**
     * setPhysicalDeltaX
     *
     * @param thePhysicalDeltaX double
     */
    public void setPhysicalDeltaX(double thePhysicalDeltaX) {
        itsPhysicalDeltaX = thePhysicalDeltaX;
    }


    /**
     * getPhysicalDeltaX
     *
     * @return double
     */
    public double getPhysicalDeltaX() {
        return itsPhysicalDeltaX;
    }


    /**
     * setPhysicalDeltaY
     *
     * @param thePhysicalDeltaY double
     */
    public void setPhysicalDeltaY(double thePhysicalDeltaY) {
        itsPhysicalDeltaY = thePhysicalDeltaY;
    }


    /**
     * getPhysicalDeltaY
     *
     * @return double
     */
    public double getPhysicalDeltaY() {
        return itsPhysicalDeltaY;
    }


    /**
     * setReferencePixel
     *
     * @param theReferencePixel Point
     */
    public void setReferencePixel(Point theReferencePixel) {
        // Copies x and y rather than storing the caller's Point. The copy runs before the flag is
        // set, so a null argument throws without marking the pixel present.
        itsReferencePixel.setLocation( theReferencePixel );
        // Once true the flag stays true, because no method clears it.
        isReferencePixelPresent = true;
    }


    /**
     * getReferencePixel
     *
     * @return Point
     */
    public Point getReferencePixel() {
        // Returns the live Point. Changes made through it alter this item without touching the
        // present flag.
        return itsReferencePixel;
    }


    /**
     * isReferencePixelPresent
     *
     * @return boolean
     */
    public boolean isReferencePixelPresent() {
        // Only setReferencePixel sets this. Storing physical values alone leaves it false.
        return isReferencePixelPresent;
    }


    /**
     * setReferencePixelPhysicalValues
     *
     * @param theReferencePixelPhysicalValueX double
     * @param theReferencePixelPhysicalValueY double
     */
    public void setReferencePixelPhysicalValues(
            double theReferencePixelPhysicalValueX,
            double theReferencePixelPhysicalValueY) {
        // Index 0 holds X and index 1 holds Y. The two-element array is allocated with the field
        // and never replaced, so the X and Y setters can write single slots.
        itsReferencePixelPhysicalValues[0] = theReferencePixelPhysicalValueX;
        itsReferencePixelPhysicalValues[1] = theReferencePixelPhysicalValueY;
    }


    /**
     * setReferencePixelPhysicalValueX
     *
     * @param theReferencePixelPhysicalValueX double
     */
    public void setReferencePixelPhysicalValueX(
            double theReferencePixelPhysicalValueX) {
        itsReferencePixelPhysicalValues[0] = theReferencePixelPhysicalValueX;
    }


    /**
     * setReferencePixelPhysicalValueY
     *
     * @param theReferencePixelPhysicalValueY double
     */
    public void setReferencePixelPhysicalValueY(
            double theReferencePixelPhysicalValueY) {
        itsReferencePixelPhysicalValues[1] = theReferencePixelPhysicalValueY;
    }


    /**
     * getReferencePixelPhysicalValues
     *
     * @return double[]
     */
    public double[] getReferencePixelPhysicalValues() {
        // Returns the backing array, so writes through it change this item.
        return itsReferencePixelPhysicalValues;
    }


    /**
     * getReferencePixelPhysicalValuesX
     *
     * @return double
     */
    public double getReferencePixelPhysicalValuesX() {
        return itsReferencePixelPhysicalValues[0];
    }


    /**
     * getReferencePixelPhysicalValuesY
     *
     * @return double
     */
    public double getReferencePixelPhysicalValuesY() {
        return itsReferencePixelPhysicalValues[1];
    }


    /**
     * setRegionSpatialFormat
     *
     * @param theRegionSpatialFormat int
     */
    public void setRegionSpatialFormat(int theRegionSpatialFormat) {
        // No range check is made. Any int, including the 65535 "other" code, is stored as given.
        itsRegionSpatialFormat = theRegionSpatialFormat;
    }


    /**
     * getRegionSpatialFormat
     *
     * @return int
     */
    public int getRegionSpatialFormat() {
        return itsRegionSpatialFormat;
    }


    /**
     * setRegionDataType
     *
     * @param theRegionDataType String
     */
    public void setRegionDataType(String theRegionDataType) {
        // Null is stored as given, replacing the empty-string default.
        itsRegionDataType = theRegionDataType;
    }


    /**
     * getRegionDataType
     *
     * @return String
     */
    public String getRegionDataType() {
        return itsRegionDataType;
    }


    /**
     * setLowPriority
     *
     * @param lowPriority boolean
     */
    public void setLowPriority(boolean lowPriority) {
        itsLowPriority = lowPriority;
    }


    /**
     * isLowPriority
     *
     * @return boolean
     */
    public boolean isLowPriority() {
        return itsLowPriority;
    }


    /**
     * setProtected
     *
     * @param flagProtected boolean
     */
    public void setProtected(boolean flagProtected) {
        itsProtected = flagProtected;
    }


    /**
     * isProtected
     *
     * @return boolean
     */
    public boolean isProtected() {
        return itsProtected;
    }


    /**
     * setDopplerScaleFrequency
     *
     * @param dopplerScaleFrequency boolean
     */
    public void setDopplerScaleFrequency(boolean dopplerScaleFrequency) {
        itsDopplerScaleFrequency = dopplerScaleFrequency;
    }


    /**
     * isDopplerScaleFrequency
     *
     * @return boolean
     */
    public boolean isDopplerScaleFrequency() {
        return itsDopplerScaleFrequency;
    }


    /**
     * setRegionScrollingType
     *
     * @param regionScrollingType int
     */
    public void setRegionScrollingType(int regionScrollingType) {
        // Stored as given. The 65535 "no scrolling" code fits in the int without conversion.
        itsRegionScrollingType = regionScrollingType;
    }


    /**
     * getRegionScrollingType
     *
     * @return int
     */
    public int getRegionScrollingType() {
        return itsRegionScrollingType;
    }


    /**
     * setPixelValueMappingCodeSequence
     *
     * @param thePixelValueMappingCodeSequence PixelValueMappingCodeSequence
     */
    public void setPixelValueMappingCodeSequence(PixelValueMappingCodeSequence
            thePixelValueMappingCodeSequence) {
        itsPixelValueMappingCodeSequence = thePixelValueMappingCodeSequence;
    }


    /**
     * getPixelValueMappingCodeSequence
     *
     * @return PixelValueMappingCodeSequence
     */
    public PixelValueMappingCodeSequence getPixelValueMappingCodeSequence() {
        return itsPixelValueMappingCodeSequence;
    }


    /**
     * setPixelComponentOrganization
     *
     * @param thePixelComponentOrganization int
     */
    public void setPixelComponentOrganization(
            int thePixelComponentOrganization) {
        itsPixelComponentOrganization = thePixelComponentOrganization;
        isPixelComponentOrganizationPresent = true;
    }


    /**
     * isPixelComponentOrganizationPresent
     *
     * @return boolean
     */
    public boolean isPixelComponentOrganizationPresent() {
        return isPixelComponentOrganizationPresent;
    }


    /**
     * getPixelComponentOrganization
     *
     * @return int
     */
    public int getPixelComponentOrganization() {
        return itsPixelComponentOrganization;
    }


    /**
     * setPixelComponentMask
     *
     * @param thePixelComponentMask long
     */
    public void setPixelComponentMask(long thePixelComponentMask) {
        itsPixelComponentMask = thePixelComponentMask;
    }


    /**
     * getPixelComponentMask
     *
     * @return long
     */
    public long getPixelComponentMask() {
        return itsPixelComponentMask;
    }


    /**
     * setPixelComponentRangeStart
     *
     * @param thePixelComponentRangeStart long
     */
    public void setPixelComponentRangeStart(long thePixelComponentRangeStart) {
        itsPixelComponentRangeStart = thePixelComponentRangeStart;
    }


    /**
     * getPixelComponentRangeStart
     *
     * @return long
     */
    public long getPixelComponentRangeStart() {
        return itsPixelComponentRangeStart;
    }


    /**
     * setPixelComponentRangeStop
     *
     * @param thePixelComponentRangeStop long
     */
    public void setPixelComponentRangeStop(long thePixelComponentRangeStop) {
        itsPixelComponentRangeStop = thePixelComponentRangeStop;
    }


    /**
     * getPixelComponentRangeStop
     *
     * @return long
     */
    public long getPixelComponentRangeStop() {
        return itsPixelComponentRangeStop;
    }


    /**
     * setPixelComponentPhysicalUnits
     *
     * @param thePixelComponentPhysicalUnits int
     */
    public void setPixelComponentPhysicalUnits(
            int thePixelComponentPhysicalUnits) {
        itsPixelComponentPhysicalUnits = thePixelComponentPhysicalUnits;
    }


    /**
     * getPixelComponentPhysicalUnits
     *
     * @return int
     */
    public int getPixelComponentPhysicalUnits() {
        return itsPixelComponentPhysicalUnits;
    }


    /**
     * setPixelComponentDataType
     *
     * @param thePixelComponentDataType String
     */
    public void setPixelComponentDataType(String thePixelComponentDataType) {
        itsPixelComponentDataType = thePixelComponentDataType;
    }


    /**
     * getPixelComponentDataType
     *
     * @return String
     */
    public String getPixelComponentDataType() {
        return itsPixelComponentDataType;
    }


    /**
     * setNumberOfTableBreakPoints
     *
     * @param theNumberOfTableBreakPoints long
     */
    public void setNumberOfTableBreakPoints(long theNumberOfTableBreakPoints) {
        // Stored independently of the X and Y tables. Nothing here keeps this count equal to their
        // lengths.
        itsNumberOfTableBreakPoints = theNumberOfTableBreakPoints;
    }


    /**
     * getNumberOfTableBreakPoints
     *
     * @return long
     */
    public long getNumberOfTableBreakPoints() {
        return itsNumberOfTableBreakPoints;
    }


    /**
     * setTableOfXBreakPoints
     *
     * @param theTableOfXBreakPoints long[]
     */
    public void setTableOfXBreakPoints(long[] theTableOfXBreakPoints) {
        // Keeps a reference to the caller's array rather than a copy, and does not check its
        // length against the breakpoint count. Null is stored as given.
        itsTableOfXBreakPoints = theTableOfXBreakPoints;
    }


    /**
     * getTableOfXBreakPoints
     *
     * @return long[]
     */
    public long[] getTableOfXBreakPoints() {
        // Returns the stored array itself. Until a setter replaces it, this is a zeroed
        // two-element array.
        return itsTableOfXBreakPoints;
    }


    /**
     * setTableOfYBreakPoints
     *
     * @param theTableOfYBreakPoints double[]
     */
    public void setTableOfYBreakPoints(double[] theTableOfYBreakPoints) {
        itsTableOfYBreakPoints = theTableOfYBreakPoints;
    }


    /**
     * getTableOfYBreakPoints
     *
     * @return double[]
     */
    public double[] getTableOfYBreakPoints() {
        return itsTableOfYBreakPoints;
    }


    /**
     * setNumberOfTableEntries
     *
     * @param theNumberOfTableEntries long
     */
    public void setNumberOfTableEntries(long theNumberOfTableEntries) {
        // Stored independently of the pixel-value and parameter tables. Nothing here keeps it
        // equal to their lengths.
        itsNumberOfTableEntries = theNumberOfTableEntries;
    }


    /**
     * getNumberOfTableEntries
     *
     * @return long
     */
    public long getNumberOfTableEntries() {
        return itsNumberOfTableEntries;
    }


    /**
     * setTableOfPixelValues
     *
     * @param theTableOfPixelValues long[]
     */
    public void setTableOfPixelValues(long[] theTableOfPixelValues) {
        // Keeps the caller's array by reference, so later changes to it show through here. Null is
        // accepted.
        itsTableOfPixelValues = theTableOfPixelValues;
    }


    /**
     * getTableOfPixelValues
     *
     * @return long[]
     */
    public long[] getTableOfPixelValues() {
        return itsTableOfPixelValues;
    }


    /**
     * setTableOfParameterValues
     *
     * @param theTableOfParameterValues float[]
     */
    public void setTableOfParameterValues(float[] theTableOfParameterValues) {
        // Keeps the caller's array by reference with no length check against the pixel-value
        // table.
        itsTableOfParameterValues = theTableOfParameterValues;
    }


    /**
     * getTableOfParameterValues
     *
     * @return float[]
     */
    public float[] getTableOfParameterValues() {
        return itsTableOfParameterValues;
    }


    /**
     * setTransducerFrequency
     *
     * @param theTransducerFrequency long
     */
    public void setTransducerFrequency(long theTransducerFrequency) {
        itsTransducerFrequency = theTransducerFrequency;
    }


    /**
     * getTransducerFrequency
     *
     * @return long
     */
    public long getTransducerFrequency() {
        return itsTransducerFrequency;
    }


    /**
     * setPulseRepetitionFrequency
     *
     * @param thePulseRepetitionFrequency long
     */
    public void setPulseRepetitionFrequency(long thePulseRepetitionFrequency) {
        // Stored as given. No unit conversion is applied for the Doppler case described at the
        // field.
        itsPulseRepetitionFrequency = thePulseRepetitionFrequency;
    }


    /**
     * getPulseRepetitionFrequency
     *
     * @return long
     */
    public long getPulseRepetitionFrequency() {
        return itsPulseRepetitionFrequency;
    }


    /**
     * setDopplerCorrectionAngle
     *
     * @param theDopplerCorrectionAngle double
     */
    public void setDopplerCorrectionAngle(double theDopplerCorrectionAngle) {
        itsDopplerCorrectionAngle = theDopplerCorrectionAngle;
    }


    /**
     * getDopplerCorrectionAngle
     *
     * @return double
     */
    public double getDopplerCorrectionAngle() {
        return itsDopplerCorrectionAngle;
    }


    /**
     * setSteeringAngle
     *
     * @param theSteeringAngle double
     */
    public void setSteeringAngle(double theSteeringAngle) {
        itsSteeringAngle = theSteeringAngle;
    }


    /**
     * getSteeringAngle
     *
     * @return double
     */
    public double getSteeringAngle() {
        return itsSteeringAngle;
    }


    /**
     * setDopplerSampleVolumePosition
     *
     * @param theDopplerSampleVolumePosition Point
     */
    public void setDopplerSampleVolumePosition(
            Point theDopplerSampleVolumePosition) {
        // Unlike the reference pixel and the line ends, this stores the caller's Point itself, so
        // later changes to it show through. Null is accepted and then returned by the getter.
        itsDopplerSampleVolumePosition = theDopplerSampleVolumePosition;
    }


    /**
     * getDopplerSampleVolumePosition
     *
     * @return Point
     */
    public Point getDopplerSampleVolumePosition() {
        return itsDopplerSampleVolumePosition;
    }


    /**
     * setTMLinePosition
     *
     * @param theStartPoint Point
     * @param theEndPoint Point
     */
    public void setTMLinePosition(Point theStartPoint, Point theEndPoint) {
        // Each end is copied in turn. A null start throws before the end is touched, while a null
        // end throws after the start has already been updated.
        itsTMLinePositionStart.setLocation( theStartPoint );
        itsTMLinePositionEnd.setLocation( theEndPoint );
    }


    /**
     * setTMLinePositionStart
     *
     * @param theStartPoint Point
     */
    public void setTMLinePositionStart(Point theStartPoint) {
        itsTMLinePositionStart.setLocation( theStartPoint );
    }


    /**
     * setTMLinePositionEnd
     *
     * @param theEndPoint Point
     */
    public void setTMLinePositionEnd(Point theEndPoint) {
        itsTMLinePositionEnd.setLocation( theEndPoint );
    }


    /**
     * getTMLinePositionStart
     *
     * @return Point
     */
    public Point getTMLinePositionStart() {
        // Returns the live Point held for the start. The end getter behaves the same way.
        return itsTMLinePositionStart;
    }


    /**
     * getTMLinePositionEnd
     *
     * @return Point
     */
    public Point getTMLinePositionEnd() {
        return itsTMLinePositionEnd;
    }
}
