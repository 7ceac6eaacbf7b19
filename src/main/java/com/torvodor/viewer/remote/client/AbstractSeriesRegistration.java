/*
 * Carries the abstractSeriesRegistration XML type as a JAXB-bound base class: a base and an
 * overlay series and study, each named by instance UID, plus sixteen matrix entries m11 to m44.
 * With field access, JAXB fills the fields directly, in the alphabetical element order listed in
 * propOrder, so a renamed field must also be renamed there. The getters and setters only pass
 * values through, with no check that the entries are set together or that the UIDs match anything
 * loaded.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for abstractSeriesRegistration complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "abstractSeriesRegistration", propOrder = {
    "baseSeriesInstanceUid",
    "baseStudyInstanceUid",
    "m11",
    "m12",
    "m13",
    "m14",
    "m21",
    "m22",
    "m23",
    "m24",
    "m31",
    "m32",
    "m33",
    "m34",
    "m41",
    "m42",
    "m43",
    "m44",
    "overlaySeriesInstanceUid",
    "overlayStudyInstanceUid"
})
@XmlSeeAlso({
    // Listing the subclass here lets a JAXB context built from this base class also bind
    // SeriesRegistration.
    SeriesRegistration.class
})
public abstract class AbstractSeriesRegistration {

    // The UIDs are plain strings that stay null when their element is missing from the XML or was
    // never set.
    protected String baseSeriesInstanceUid;
    protected String baseStudyInstanceUid;
    // Entries are boxed Double, so each one is null when its element is absent. A caller that
    // unboxes a getter result, as in double d = getM11(), then throws NullPointerException. The
    // sixteen entries are independent fields, so a partly filled matrix is possible.
    protected Double m11;
    protected Double m12;
    protected Double m13;
    protected Double m14;
    protected Double m21;
    protected Double m22;
    protected Double m23;
    protected Double m24;
    protected Double m31;
    protected Double m32;
    protected Double m33;
    protected Double m34;
    protected Double m41;
    protected Double m42;
    protected Double m43;
    protected Double m44;
    protected String overlaySeriesInstanceUid;
    protected String overlayStudyInstanceUid;

    public String getBaseSeriesInstanceUid() {
        return baseSeriesInstanceUid;
    }

    public void setBaseSeriesInstanceUid(String value) {
        this.baseSeriesInstanceUid = value;
    }

    public String getBaseStudyInstanceUid() {
        return baseStudyInstanceUid;
    }

    public void setBaseStudyInstanceUid(String value) {
        this.baseStudyInstanceUid = value;
    }

    // Returns the stored box itself, possibly null; passing null to setM11, or to any other
    // setter, clears an entry the same way.
    public Double getM11() {
        return m11;
    }

    public void setM11(Double value) {
        this.m11 = value;
    }

    public Double getM12() {
        return m12;
    }

    public void setM12(Double value) {
        this.m12 = value;
    }

    public Double getM13() {
        return m13;
    }

    public void setM13(Double value) {
        this.m13 = value;
    }

    public Double getM14() {
        return m14;
    }

    public void setM14(Double value) {
        this.m14 = value;
    }

    public Double getM21() {
        return m21;
    }

    public void setM21(Double value) {
        this.m21 = value;
    }

    public Double getM22() {
        return m22;
    }

    public void setM22(Double value) {
        this.m22 = value;
    }

    public Double getM23() {
        return m23;
    }

    public void setM23(Double value) {
        this.m23 = value;
    }

    public Double getM24() {
        return m24;
    }

    public void setM24(Double value) {
        this.m24 = value;
    }

    public Double getM31() {
        return m31;
    }

    public void setM31(Double value) {
        this.m31 = value;
    }

    public Double getM32() {
        return m32;
    }

    public void setM32(Double value) {
        this.m32 = value;
    }

    public Double getM33() {
        return m33;
    }

    public void setM33(Double value) {
        this.m33 = value;
    }

    public Double getM34() {
        return m34;
    }

    public void setM34(Double value) {
        this.m34 = value;
    }

    public Double getM41() {
        return m41;
    }

    public void setM41(Double value) {
        this.m41 = value;
    }

    public Double getM42() {
        return m42;
    }

    public void setM42(Double value) {
        this.m42 = value;
    }

    public Double getM43() {
        return m43;
    }

    public void setM43(Double value) {
        this.m43 = value;
    }

    public Double getM44() {
        return m44;
    }

    public void setM44(Double value) {
        this.m44 = value;
    }

    // The overlay UIDs behave like the base ones: unchecked strings that are null when absent.
    public String getOverlaySeriesInstanceUid() {
        return overlaySeriesInstanceUid;
    }

    public void setOverlaySeriesInstanceUid(String value) {
        this.overlaySeriesInstanceUid = value;
    }

    public String getOverlayStudyInstanceUid() {
        return overlayStudyInstanceUid;
    }

    public void setOverlayStudyInstanceUid(String value) {
        this.overlayStudyInstanceUid = value;
    }

}
