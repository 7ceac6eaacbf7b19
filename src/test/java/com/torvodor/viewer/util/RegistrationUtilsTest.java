package com.torvodor.viewer.util;

import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * RegistrationUtils.convertToMatrix as the registration topology reads a registration object's
 * FrameOfReferenceTransformationMatrix.
 */
public class RegistrationUtilsTest
{
    /**
     * A matrix string of twelve values (the last row left out) is no 4x4 matrix: it gives none,
     * rather than a matrix of zeros that would collapse every registered point onto the origin.
     */
    @Test
    public void matrixStringWithoutSixteenValuesGivesNoMatrix()
    {
        assertNull(RegistrationUtils.convertToArray("1\\0\\0\\10\\0\\1\\0\\0\\0\\0\\1\\0"));
        assertNull(RegistrationUtils.convertToMatrix("1\\0\\0\\10\\0\\1\\0\\0\\0\\0\\1\\0"));
    }
}
