package com.torvodor.renderer.presentation;

import javax.vecmath.Vector3d;

/**
 * This is a helper class to provide utility functions related to image orientation
 * in display.  These utilities are leveraged when images are rotated or flipped
 * to ensure proper display
 */
public class ImageOrientationUtils 
{
  /**
   * An integer value to represent when UNKNOWN is specified
   */
  public static final int UNKNOWN = -1;
  /**
   * An integer value to represent when TOP is specified
   */
  public static final int TOP = 0;
  /**
   * An integer value to represent when RIGHT is specified
   */
  public static final int RIGHT = 1;
  /**
   * An integer value to represent when BOTTOM is specified
   */
  public static final int BOTTOM = 2;
  /**
   * An integer value to represent when LEFT is specified
   */
  public static final int LEFT = 3;
  
  /** 
   * This method performs a orderly shuffle of the items in an array.  The
   * shift is performed such that the postion of an item is the same as it's
   * current location + a specified shift value.  If the value exceeds the length
   * of the array then, that item moves to the front of the array and so on.
   * </p>
   * The following examples show how this is applied given a char array
   * (newCharList) with values {A, B, C, D}
   * <ul>
   *   <li>A shift value of 1 results in a new array with values {D, A, B, C}</li>
   *   <li>A shift value of 2 results in a new array with values {C, D, A, B}</li>
   *   <li>A shift value of 3 results in a new array with values {B, C, D, A}</li>
   * </ul>
   * 
   * @param theCharList the array to shuffle
   * @param theShiftValue the number of position to move the object 
   * 
   * @return a new array with the chars shuffled
   */
  public static char[] shiftArray(char[] theCharList, int theShiftValue)
  {
    // The shift is first reduced modulo the array length, so a shift of 6 on a 4-element array
    // acts as 2 and gives {C, D, A, B}.
    int index, i;
    char[] newCharList = null;
    
    // A null input returns null rather than an empty array.
    if (theCharList != null)
    {
      // Initialize the new list
      newCharList = new char[theCharList.length];
      i = theCharList.length;
      // Take the shift value and adjust it to the max length of array
      theShiftValue = theShiftValue % i;
      // Move the last elements to the front of the new list
      index = i-1;
      // Fills positions shift-1 down to 0 with the last elements, taken from the end backwards.
      // For {A, B, C, D} with shift 1, position 0 receives D.
      for (i = theShiftValue-1; i > -1; i--)
      {
        if (index > -1)
          newCharList[i] = theCharList[index--];
      }
      // Shift the remaining elements on the end
      index=0;
      // The remaining positions, from the shift value onward, take the elements in order starting
      // at index 0.
      for (i = theShiftValue; i < theCharList.length; i++) 
      {
        if (index < theCharList.length)
          newCharList[i] = theCharList[index++];
      }
    }
    return newCharList;
  }
  
  /**
   * This method performs a swap of two items in the array.
   * </p>
   * The following examples show how this is applied given a char array
   * (newCharList) with values {A, B, C, D}
   * <ul>
   *   <li>Swapping Index 2 with Index 3 results in values 
   *   {A, B, D, C}</li>
   * </ul>
   * 
   * @param theCharList the array to swap within
   * @param theFirstIndex the first index to swap
   * @param theSecondIndex the second index to swap
   * 
   * @return the same array with the chars swapped
   */
  private static char[] swapCharArrayElement(char[] theCharList, int theFirstIndex, int theSecondIndex)
  {
	  // The array is changed in place and the same reference is returned. A null array or an
	  // out-of-range index leaves it untouched.
	  if (theCharList != null &&
	      theFirstIndex < theCharList.length &&
	      theSecondIndex < theCharList.length &&
	      theFirstIndex > -1 && theSecondIndex > -1)
	  {
	    char temp = theCharList[theFirstIndex];
	    theCharList[theFirstIndex] = theCharList[theSecondIndex];
	    theCharList[theSecondIndex] = temp;
	  }
	  return theCharList;
  }
  
  /**
   * This method takes an array of 4 patient anatomy edges (like L, A, R, P) and
   * rotates the array of edges a clockwise orotation by X amount.
   * @param anEdgeList the list of edges to rotate
   * @param theAngle the angle to rotate in a clockwise direction (must be 0,90,180,270)
   * @param isFlipped a boolean indicating if the image was flipped
   * 
   * @return the edges adjusted according to the specified rotation and flip,
   * or null if the edge list is not valid
   */
  private static char[] applyImageOrientationToAnatomicalEdges(char[] anEdgeList, int theAngle, boolean isFlipped)
  {
    // Invalid lists return null. Lists built by getPrimaryAnatomicalEdges always pass this check.
    if (isValidAnatomicalEdgeList(anEdgeList))
    {
      // Unflipped angles other than 90, 180 and 270, including 0, fall through and return the list
      // unchanged.
      if (!isFlipped)
      {
        switch(theAngle)
        {
          case 90: 
            return shiftArray(anEdgeList,1);
          case 180: 
            return shiftArray(anEdgeList,2);
          case 270: 
            return shiftArray(anEdgeList,3);
        }
      }
      
      // A flip at angle 0 swaps the screen right and left entries in the caller's own array. The
      // rotated cases below work on a new array from shiftArray instead.
      if (isFlipped && theAngle==0)
        return swapCharArrayElement(anEdgeList, 1, 3);
      else if (isFlipped)
      {
        switch(theAngle)
        {
          case 90: 
            // Rotation is applied first and the flip second, on screen positions. For "L\F" the
            // edges {H, L, F, R} become {R, H, L, F} after rotating, then {R, F, L, H} after the
            // swap.
            return swapCharArrayElement(shiftArray(anEdgeList,1), 1, 3);
          case 180: 
            return swapCharArrayElement(shiftArray(anEdgeList,2), 1, 3);
          case 270: 
            return swapCharArrayElement(shiftArray(anEdgeList,3), 1, 3);
        }
      }
      return anEdgeList;
    }
    return null;  
  }
  
  /**
   * This method validates that a list of edge directions is in patient
   * relative anatomical directions (like [R, P, L, A]) 
   * 
   * @param theList the edge list of patient orientation to validate
   * 
   * @return true is list is valid and false if invalid
   */
  private static boolean isValidAnatomicalEdgeList(char[] theList)
  {
    if (theList != null && theList.length == 4)
    {
      for (int anIndex = 0; anIndex < 4; anIndex++)
      {
        if (!isValidAnatomicalCode(theList[anIndex]))
          return false;
      }
      
      // Top must be opposite bottom, left opposite right, and top and right must lie on different
      // axes.
      if (theList[0] == oppositeAnatomicalEdgeOf(theList[2]) &&
          theList[3] == oppositeAnatomicalEdgeOf(theList[1]) &&
          !isSameAnatomicalAxis(theList[0], theList[1]))
        return true;
    }
    return false;
  }
  
  /**
   * This method validates if the char is an accepted anatomical code
   * for an edge of the patient orientation
   * 
   * @param theCode the anatomical code to check for validity
   * 
   * @return true if the code is valid and false if it is not.
   */
  private static boolean isValidAnatomicalCode(char theCode)
  {
    switch (theCode)
    {
	    // These are the only six codes accepted anywhere in this class. Anything else is rejected
	    // before oppositeAnatomicalEdgeOf can throw.
	    case 'R' : case 'A' : case 'L' : case 'P' :
	    case 'F' : case 'H' :
	    	  return true; //This is a valid code so return true
	  default : 
	      return false; // This is not a valid code so return false
    }
  }
  
  /**
   * This method takes the patient anatomy direction of the specified
   * code and returns the opposite.  For example if "R" is passed in, then "L"
   * will be returned.  Or if "A" is passed in then "P" would be returned.
   * 
   * @param theCode the code whose opposite direction it to be returned.
   * 
   * @return the opposite direction code of the code specified.
   */
  private static char oppositeAnatomicalEdgeOf(char theCode)
  {
    switch (theCode)
    {
      case 'L' : 
        return 'R';   
      case 'R' : 
        return 'L';
      case 'A' :
        return 'P';
      case 'P' :
        return 'A';
      case 'F' :
    	  return 'H';
      case 'H' :
    	  return 'F';
      default : 
        // Callers validate codes first, so this is reached only with a code outside the six.
        throw new RuntimeException("Invalid anatomical code: " + theCode);
    }
    
  }

  
  /**
   * This method will retrive the edge of the image on the screen that 
   * continas the patient posterior, regardles of the orientation information
   * contained in the image
   * 
   * @param theLaterality the patient laterality ("L" or "R")
   * @param thePatientOrientation the presentation state orientation values
   * @param theAngle the angle of rotation applied to the image
   * @param isFlipped if the image has been flipped
   * 
   * @return the edge of the screen (expressed as one of TOP, RIGHT, BOTTOM,
   * or LEFT) that has the posterior of the image, or UNKNOWN.
   */
  public static int getPatientPosteriorEdgeOnScreen(
		  String theLaterality, String thePatientOrientation, 
		  int theAngle, boolean isFlipped)
  {
	// Extract primary anatomical orientation from the patient orientation
    char anEdgeList[] = getPrimaryAnatomicalEdges(thePatientOrientation);
    // The result of applying the orientation is never null here, because the list from
    // getPrimaryAnatomicalEdges is always valid. If no edge is 'P', for example with "R\F",
    // control falls through to the laterality guess below.
    if (anEdgeList != null)
    {
      // apply the flipping and rotation to the edges
      anEdgeList = applyImageOrientationToAnatomicalEdges(anEdgeList, theAngle, isFlipped);     
      
	  // Return the image edge that contains the patient posterior
	  if (anEdgeList[0] == 'P')
		  return TOP;
	  if (anEdgeList[1] == 'P')
		  return RIGHT;
	  if (anEdgeList[2] == 'P')
		  return BOTTOM;
	  if (anEdgeList[3] == 'P')
		  return LEFT;
    }

    // If we get this far, then we don't know the patient orientation...
    //  So let's assume that the patient is not rotated, then guess based
    //  on what laterality we have.
    int aClockwiseRotationQrtrs = theAngle / 90;
    // UNKNOWN is also returned for any laterality other than exactly "L" or "R".
    int anEdge = ImageOrientationUtils.UNKNOWN;
    // Each clockwise quarter turn moves the edge clockwise: LEFT, TOP, RIGHT, BOTTOM. A flip
    // mirrors the laterality, so flipped "L" uses the same table as unflipped "R".
    if ("L".equals(theLaterality))
    {
      if (isFlipped)
      {
        switch(aClockwiseRotationQrtrs)
        {
          case 0: 
            anEdge = ImageOrientationUtils.RIGHT;
            break;
          case 1: 
            anEdge = ImageOrientationUtils.BOTTOM;
            break;
          case 2: 
            anEdge = ImageOrientationUtils.LEFT;
            break;
          case 3:
            anEdge = ImageOrientationUtils.TOP;
            break;
        }
      }
      else
      {
        switch(aClockwiseRotationQrtrs)
        {
          case 1: 
            anEdge = ImageOrientationUtils.TOP;
            break;
          case 2: 
            anEdge = ImageOrientationUtils.RIGHT;
            break;
          case 3: 
            anEdge = ImageOrientationUtils.BOTTOM;
            break;
          case 0:
            anEdge = ImageOrientationUtils.LEFT;
            break;
        }
      }
    }
    else if ("R".equals(theLaterality))
    {
      if (isFlipped)
      {
        switch(aClockwiseRotationQrtrs)
        {
          case 1: 
            anEdge = ImageOrientationUtils.TOP;
            break;
          case 2: 
            anEdge = ImageOrientationUtils.RIGHT;
            break;
          case 3: 
            anEdge = ImageOrientationUtils.BOTTOM;
            break;
          case 0:
            anEdge = ImageOrientationUtils.LEFT;
            break;
        } 
      }
      else
      {
        switch(aClockwiseRotationQrtrs)
        {
          case 0: 
            anEdge = ImageOrientationUtils.RIGHT;
            break;
          case 1: 
            anEdge = ImageOrientationUtils.BOTTOM;
            break;
          case 2: 
            anEdge = ImageOrientationUtils.LEFT;
            break;
          case 3:
            anEdge = ImageOrientationUtils.TOP;
            break;
        } 
      }
    }
  
    return anEdge;
  }
  
  
  /**
   * This method will retrive the edge of the image on the screen that 
   * contains the patient axilla
   * 
   * @param patientOrientation the patient orientation direction (Like "R\P")
   * @param verticalXRayBeam a flag indicating if the x-ray beam is vertical
   * @param imageLaterality the image laterality ("L" or "R")
   * 
   * @return the edge of the screen (expressed as one of TOP or BOTTOM) that has the 
   * axilla of the image.
   */
  public static int getPatientAxillaOnScreen(String patientOrientation, Boolean verticalXRayBeam, String imageLaterality)
  {
	// Extract primary anatomical orientation from the patient orientation
    char anEdgeList[] = getPrimaryAnatomicalEdges(patientOrientation);
    if (anEdgeList != null)
    {
    	// verticalXRayBeam is unboxed here and must not be null.
    	if (!verticalXRayBeam)
    	{
			// get the column direction of the patient orientation
			String aColumnOrientation = patientOrientation.substring(patientOrientation.indexOf('\\')+1);
			
			// If the column has head in it, then the axilla is at the bottom
			if (aColumnOrientation.contains("H"))
				return BOTTOM;
			else 
				return TOP;
    	}
    	else if (anEdgeList[1]=='P')
    	{
    		// For example, "P\L" with image laterality "L" gives BOTTOM.
    		if (anEdgeList[2]=='L')
    		{
    			if (imageLaterality.contains("L"))
    				return BOTTOM;
    			else 
    				return TOP;
    		}
    		else
    		{
    			if (imageLaterality.contains("R"))
    				return BOTTOM;
    			else 
    				return TOP;
    		}
    	}
	}

    // If we get this far, then we don't know the patient orientation...
	// so default to the top edge
	return ImageOrientationUtils.TOP;
  }
  
  
  /**
   * This method will retrive the edge of the image on the screen that 
   * contains the patient axilla
   * 
   * @param theIsVerticalXRayBeam a flag indicating if the x-ray beam is vertical
   * @param theImageLaterality the image laterality ("L" or "R")
   * @param theColumnDir the image column direction vector
   * 
   * @return the edge of the screen (expressed as one of TOP or BOTTOM) that has the 
   * axilla of the image.
   */
  public static int getPatientAxillaOnScreen(Boolean theIsVerticalXRayBeam, 
      String theImageLaterality, Vector3d theColumnDir)
  {
    // theIsVerticalXRayBeam is unboxed and must not be null.
    if (!theIsVerticalXRayBeam)
    {
      // In DICOM patient coordinates +z points toward the head. This matches the string overload,
      // where a column toward 'H' puts the axilla at the bottom. A z of exactly 0 gives TOP.
      return (theColumnDir.z > 0) ? BOTTOM : TOP;
    }
    else
    {
      // +x points toward the patient's left. Any laterality without "L" is handled like "R".
      if (theImageLaterality.contains("L"))
        return (theColumnDir.x > 0.0) ? BOTTOM : TOP;
      else
        return (theColumnDir.x > 0.0) ? TOP : BOTTOM;
    }
  }
  
  /**
   * Helper method to parse the full patient orientation/attitude attribute
   * value and extract out the primary four edges directions (like [R, P, L, A]).
   * If only two major anatomical planes are specified in the orientation attribute
   * then one direction will be derived from the opposite of an orientation and put
   * in the appropriate index 
   * 
   * @param thePatientOrientation the string value of the patient orientation attr
   * 
   * @return an array of four chars representing the 4 edge direction in patient
   * relative anatomy terms.  Index 0 is the patient Top, 1 is the patient right, 
   * 2 is the patient bottom, and 3 is the patient left.
   */
  private static char[] getPrimaryAnatomicalEdges(String thePatientOrientation)
  {
    char aXDirection, aYDirection;
    // "X\Y" is the shortest form accepted, hence the minimum length of 3.
    if (thePatientOrientation == null || thePatientOrientation.length() < 3)
      return null;
    
    // get the first column direction of the patient orientation
    aXDirection = thePatientOrientation.charAt(0);
    // Only the first letter of each part is used, so "RA\F" is read as "R\F".
    if (!isValidAnatomicalCode(aXDirection))
      return null;
      
    // get the column direction of the patient orientation
    int anIndex = thePatientOrientation.indexOf('\\');
    // Rejects a missing backslash (-1), one at position 0, and one in the last position with
    // nothing after it.
    if (anIndex < 1 || anIndex >= (thePatientOrientation.length()-1))
      return null;
    
    aYDirection = thePatientOrientation.charAt(anIndex+1);
    if (!isValidAnatomicalCode(aYDirection))
      return null;
    
    // make sure these are not for the same anatomical axis
    if (isSameAnatomicalAxis(aXDirection, aYDirection))
      return null;
    
    // Indexed by the screen edge constants. The row direction goes on the right and the column
    // direction at the bottom. "L\F" gives {H, L, F, R}.
    char[] aList = new char[4];
    aList[RIGHT] = aXDirection;
    aList[LEFT] = oppositeAnatomicalEdgeOf(aXDirection);
    aList[BOTTOM] = aYDirection;
    aList[TOP] = oppositeAnatomicalEdgeOf(aYDirection);
    
    return aList;
  }
  
  /**
   * This helper method is used to determine if the two anatomical edges 
   * are along the same anatomical axis.
   * 
   * @param theFirstCode the first anatomical edge
   * @param theSecondCode the second anatomical edge
   * 
   * @return true if they are along the same anatomical axis and false if
   * they are not along the same anatomical axis
   */
  private static boolean isSameAnatomicalAxis(char theFirstCode, char theSecondCode)
  {
    // Equal codes always count as the same axis. An unrecognised first code counts as different
    // from everything else.
    if (theFirstCode == theSecondCode)
      return true;
    
    switch (theFirstCode)
    {
	    case 'R': return (theSecondCode == 'L');
	    case 'A': return (theSecondCode == 'P');
	    case 'L':  return (theSecondCode == 'R');
	    case 'P': return (theSecondCode == 'A');
	    case 'F': return (theSecondCode == 'H');
	    case 'H':  return (theSecondCode == 'F');
	  default : 
	      return false; // This is not a valid code so return false
    }
  }
  
}
