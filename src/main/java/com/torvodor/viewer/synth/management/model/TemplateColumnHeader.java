/*
 * Mutable holder for one table column's settings: header text, alignment, cell class, preferred,
 * minimum and maximum widths, and renderer. The constructor stores each value as given, without
 * checks. Accessors are protected, so only same-package classes and subclasses can read or change
 * them. PreferenceDisplayModel builds three of these for its checkbox, Preference and Value
 * columns.
 */
package com.torvodor.viewer.synth.management.model;

import javax.swing.table.TableCellRenderer;

/**
 * Template Column Header Object
 */
public class TemplateColumnHeader
{
   private String itsColumnHeaderName;

   /**
    * An alignment value from SwingConstants, such as SwingConstants.CENTER.
    */
   private int itsSwingConstants;

   /**
    * The type of the column's cells, for example Boolean.class, String.class or JLabel.class.
    */
   private Class itsClassType;

   private int itsWidth;

   private int itsMinWidth;

   private int itsMaxWidth;

   /**
    * May be null, as it is for the Preference and Value columns in PreferenceDisplayModel.
    */
   private TableCellRenderer itsTableCellRenderer;

   public TemplateColumnHeader(String theColumnHeaderName, int theSwingConstants, Class theClass, int theWidth, int theMinWidth, int theMaxWidth,
         TableCellRenderer theTableCellRenderer)
   {
      itsColumnHeaderName = theColumnHeaderName;
      itsSwingConstants = theSwingConstants;
      itsClassType = theClass;
      itsWidth = theWidth;
      itsMinWidth = theMinWidth;
      itsMaxWidth = theMaxWidth;
      itsTableCellRenderer = theTableCellRenderer;
   }

   protected String getColumnHeaderName()
   {
      return itsColumnHeaderName;
   }

   protected int getSwingConstants()
   {
      return itsSwingConstants;
   }

   protected Class getClassType()
   {
      return itsClassType;
   }

   protected int getWidth()
   {
      return itsWidth;
   }

   protected int getMinWidth()
   {
      return itsMinWidth;
   }

   protected int getMaxWidth()
   {
      return itsMaxWidth;
   }

   protected void setColumnHeaderName(String theColumnHeaderName)
   {
      itsColumnHeaderName = theColumnHeaderName;
   }

   protected void setSwingConstants(int theSwingConstants)
   {
      itsSwingConstants = theSwingConstants;
   }

   protected void setClassType(Class theClassType)
   {
      itsClassType = theClassType;
   }

   protected void setWidth(int theWidth)
   {
      itsWidth = theWidth;
   }

   protected void setMinWidth(int theMinWidth)
   {
      itsMinWidth = theMinWidth;
   }

   protected void setMaxWidth(int theMaxWidth)
   {
      itsMaxWidth = theMaxWidth;
   }

   protected void setTableCellRenderer(TableCellRenderer theTableCellRenderer)
   {
      itsTableCellRenderer = theTableCellRenderer;
   }


   protected TableCellRenderer getTableCellRenderer()
   {
      return itsTableCellRenderer;
   }
}
