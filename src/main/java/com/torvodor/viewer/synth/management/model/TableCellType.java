/*
 * Lists two cell kinds: check box and radio button.
 */
package com.torvodor.viewer.synth.management.model;

public enum TableCellType
{
   CHECK_BOX,
   RADIO_BUTTON
}
