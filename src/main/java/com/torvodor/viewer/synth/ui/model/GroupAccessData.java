/*
 * Mutable bean for one group row: a name, a description and a string identifier. Name and
 * description start as empty strings, while the identifier starts as null.
 */
package com.torvodor.viewer.synth.ui.model;

public class GroupAccessData {
  private String itsName = "";

  private String itsDescription = "";

  private String itsID;

  public String getDescription() {
    return itsDescription;
  }

  public void setDescription(String itsMembersWithAccess) {
    this.itsDescription = itsMembersWithAccess;
  }

  public String getName() {
    return itsName;
  }

  public void setName(String itsName) {
    this.itsName = itsName;
  }

  public String getID() {
    return itsID;
  }

  public void setID(String itsID) {
    this.itsID = itsID;
  }
}
