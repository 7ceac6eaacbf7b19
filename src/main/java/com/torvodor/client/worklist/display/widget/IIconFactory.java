package com.torvodor.client.worklist.display.widget;

import javax.swing.Icon;

/**
 * Maps an int id to an icon, returning null when the id is unknown. The meaning of the id is up to
 * each implementation: the arrow factories take direction constants, while MultiBarJPanel passes a
 * packed RGB colour.
 */
interface IIconFactory
{//--------------------------------------------------------------------------+
  //                                                                          |
  // PUBLIC MEMBER-FUNCTIONS                                                  |
  //                                                                          |
  //--------------------------------------------------------------------------+
  /**
  * Returns a icon for the given id.
  * @param pIconID id of the icon.
  * @return the icon for the given id or null.
  */
  public Icon getIcon(final int pIconID);
}//end Interface.
