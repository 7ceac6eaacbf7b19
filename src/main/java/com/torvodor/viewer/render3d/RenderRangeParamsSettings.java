package com.torvodor.viewer.render3d;

import com.fovia.hdrcsrv.COLORED_POINT;
import com.fovia.hdrcsrv.RENDER_RANGE_PARAMS;

import java.io.Serializable;

/**
 * Serializable copy of a RENDER_RANGE_PARAMS, holding its colored points as ColoredPoint objects.
 */
public class RenderRangeParamsSettings implements Serializable {
  private static final long serialVersionUID = 2876756205395472852L;

  /**
   * @uml.property name="type"
   */
  private int Type;

  /**
   * @uml.property name="status"
   */
  private int Status;
  /**
   * @uml.property  name="iPnt"
   */
  private int iPnt;

  /**
   * @uml.property  name="apnt"
   * @uml.associationEnd  multiplicity="(0 -1)"
   */
  private ColoredPoint[] aPnt;

  public RenderRangeParamsSettings(RENDER_RANGE_PARAMS theRenderRangeParams) {
    setIPnt(theRenderRangeParams.getIPnt());
    setStatus(theRenderRangeParams.getStatus());
    setType(theRenderRangeParams.getType());
    // Sized by iPnt, not by the length of the source array, so the source must hold at least iPnt
    // points. An iPnt of 0 gives an empty array.
    this.aPnt = new ColoredPoint[getIPnt()];
    for (int anIndex = 0; anIndex < getIPnt(); anIndex++) {
      this.aPnt[anIndex] = new ColoredPoint(theRenderRangeParams.getAPnt()[anIndex]);
    }
  }

  /**
   * @param Type The Type to set.
   * @uml.property  name="type"
   */
  public void setType(int Type) {
    this.Type = Type;
  }

  /**
   * @return Returns the Type.
   * @uml.property  name="type"
   */
  public int getType() {
    return this.Type;
  }

  /**
   * @param Status
   *            The Status to set.
   * @uml.property name="status"
   */
  public void setStatus(int Status) {
    this.Status = Status;
  }

  /**
   * @return Returns the Status.
   * @uml.property  name="status"
   */
  public int getStatus() {
    return this.Status;
  }

  /**
   * @param iPnt
   *            The iPnt to set.
   * @uml.property  name="iPnt"
   */
  public void setIPnt(int iPnt) {
    this.iPnt = iPnt;
  }

  /**
   * @return Returns the iPnt.
   * @uml.property  name="iPnt"
   */
  public int getIPnt() {
    return this.iPnt;
  }

  /**
   * @param aPnt
   *            The aPnt to set.
   * @uml.property  name="apnt"
   */
  public void setAPnt(ColoredPoint[] aPnt) {
    this.aPnt = aPnt;
  }

  /**
   * @return Returns the aPnt.
   * @uml.property  name="apnt"
   */
  public ColoredPoint[] getAPnt() {
    return this.aPnt;
  }

  /**
   * Get the RENDER_RANGE_PARAMS from the RenderRangeParamsSettings Object.
   *
   * @return RENDER_RANGE_PARAMS.
   */
  public RENDER_RANGE_PARAMS getRenderRangeParam() {
    RENDER_RANGE_PARAMS aRenderRangeParams = new RENDER_RANGE_PARAMS();
    // The count comes from the array length, not from iPnt; the two can differ after setAPnt.
    int aLength = aPnt.length;

    // The array is replaced only when absent or shorter than needed; a longer one is kept.
    if ((aRenderRangeParams.getAPnt() == null) || (aRenderRangeParams.getAPnt().length < aLength)) {
      aRenderRangeParams.setAPnt(new COLORED_POINT[aLength]);
      for (int anIndex = 0; anIndex < aLength; anIndex++) {
        aRenderRangeParams.getAPnt()[anIndex] = new COLORED_POINT();
      }
    }

    for (int anIndex = 0; anIndex < aLength; anIndex++) {
      aPnt[anIndex].copyToColoredPoint(aRenderRangeParams.getAPnt()[anIndex]);
    }

    aRenderRangeParams.setIPnt(iPnt);
    aRenderRangeParams.setStatus(Status);
    aRenderRangeParams.setType(Type);

    return aRenderRangeParams;
  }

}
