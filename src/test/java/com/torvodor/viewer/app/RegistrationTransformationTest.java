package com.torvodor.viewer.app;

import static org.junit.Assert.assertEquals;

import com.fovia.hdrcsrv.MATRIX44D;
import com.fovia.hdrcsrv.VECTOR3D;
import com.torvodor.viewer.fusion.FusionManager;

import java.lang.reflect.Method;

import org.junit.Test;

public class RegistrationTransformationTest {

    /**
     * A rigid registration (a quarter turn about z, then a shift of (10, 0, 0)) with two manual
     * adjustments maps a point of the source frame into the target frame; the stored base
     * transform stays as it was.
     */
    @Test
    public void manualAdjustmentsAddToTheRegistrationOffset() {
        MATRIX44D aBase = new MATRIX44D(new VECTOR3D(0, 1, 0), new VECTOR3D(-1, 0, 0), new VECTOR3D(0, 0, 1),
                new VECTOR3D(10, 0, 0));
        RegistrationTransformation aRegistration = new RegistrationTransformation("target", "source", aBase, false,
                RegistrationTransformation.TransformType.Rigid);

        aRegistration.adjustManualOffset(2, 0, 0);
        aRegistration.adjustManualOffset(0, 3, -1);

        VECTOR3D aPoint = aRegistration.getTransformMatrix().mul(new VECTOR3D(1, 2, 3));
        assertEquals(10, aPoint.x, 1e-9);
        assertEquals(4, aPoint.y, 1e-9);
        assertEquals(2, aPoint.z, 1e-9);
        assertEquals(10, aBase.getOffsetVector().x, 1e-9);
        assertEquals(0, aBase.getOffsetVector().y, 1e-9);
    }

    /**
     * Swapping base and overlay turns the pair's registration round: the opposite matrix takes a
     * point placed by the registration back to where it was.
     */
    @Test
    public void oppositeRegistrationUndoesTheRegistration() throws Exception {
        MATRIX44D aRegistration = new MATRIX44D(new VECTOR3D(0, 1, 0), new VECTOR3D(-1, 0, 0), new VECTOR3D(0, 0, 1),
                new VECTOR3D(10, 0, 0));
        Method anOpposite = FusionManager.class.getDeclaredMethod("getOppositeRegistrationMatrix", MATRIX44D.class);
        anOpposite.setAccessible(true);

        MATRIX44D anOppositeRegistration = (MATRIX44D) anOpposite.invoke(new FusionManager(null), aRegistration);

        VECTOR3D aPoint = anOppositeRegistration.mul(aRegistration.mul(new VECTOR3D(1, 2, 3)));
        assertEquals(1, aPoint.x, 1e-9);
        assertEquals(2, aPoint.y, 1e-9);
        assertEquals(3, aPoint.z, 1e-9);
    }
}
