/*
 * Builds calendar date choosers for the application, one for dates in UIUtilities.DATE_FORMAT and
 * one for dates with hours and minutes. Each chooser gets the shared calendar icon, its format and
 * a usage tooltip, then has its editor and calendar coloured for the dark or the light
 * look-and-feel reported by LookAndFeelManager. Both methods also set the UIManager default for
 * inactive text field backgrounds, an application-wide value, so the last chooser built decides
 * what later lookups of that key see.
 */
package com.torvodor.viewer.ui;

import com.torvodor.viewer.synth.images.ImageLoader;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.zennerel.calendar.CustomDateChooser;
import com.zennerel.calendar.CustomTextFieldDateEditor;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.UIManager;

/**
 * This class can be used to create the JDateChooser used in the application.
 */
public class DateChooserFactory 
{
    /**
     * Loaded once when the class is initialised and shared by every chooser created here.
     */
    public static final ImageIcon localImageIcon = ImageLoader.getImageIcon("Calendar.gif");
    public static CustomDateChooser createJDateChooser()
    {
        // Passed to the chooser constructor; the editor component's tooltip is later set from
        // UIUtilities.datePickerTooltip instead.
        String datePickerTooltip="Enter a date (e.g., "+UIUtilities.DATE_FORMAT+" ) or a shortcut (e.g., +3m) or click on the calendar icon to select a date.";
        CustomDateChooser jDateChooser = new CustomDateChooser(localImageIcon,
                UIUtilities.DATE_FORMAT,
                datePickerTooltip);

        CustomTextFieldDateEditor aDateEditor = jDateChooser.getDateEditor();
        String name = "TextField.inactiveBackground";
        // The editor is named only when it is a Component, since it is held here through the
        // CustomTextFieldDateEditor type.
        if(aDateEditor instanceof Component){
           ((Component)aDateEditor).setName("roundedtextField");
       }

        // Dark UI gets a light grey field with black text and a light grey calendar foreground;
        // light UI gets a white field and also whitens the year spinner and the month chooser
        // border.
        if(!LookAndFeelManager.useLightUI()) {
            //this is dark UI

            //set the date field background
            jDateChooser.getDateEditor().getUiComponent().setBackground(Color.LIGHT_GRAY);
            jDateChooser.getDateEditor().getUiComponent().setForeground(Color.BLACK);

            //set the calendar foreground
            jDateChooser.getJCalendar().setForeground(Color.LIGHT_GRAY);
            UIManager.put(name,Color.LIGHT_GRAY);
        }
        else{ //this is light UI
            //set the date field background
            jDateChooser.getDateEditor().getUiComponent().setBackground(new Color(255, 255, 255));
            jDateChooser.getDateEditor().getUiComponent().setForeground(Color.BLACK);
            jDateChooser.getJCalendar().getYearChooser().getSpinner().setBackground(Color.WHITE);

            jDateChooser.getJCalendar().getMonthChooser().setBorder(BorderFactory.createLineBorder(Color.WHITE));
            jDateChooser.getJCalendar().setForeground(Color.BLACK);
            UIManager.put(name,Color.white);
        }
        jDateChooser.getDateEditor().getUiComponent().setToolTipText(UIUtilities.datePickerTooltip);

        jDateChooser.getJCalendar().setOpaque(true);
        // The field starts with the format pattern itself in grey text as a hint; the date-time
        // variant below leaves its editor text unset.
        aDateEditor.setText(UIUtilities.DATE_FORMAT);
        aDateEditor.setForeground(Color.GRAY);
        return jDateChooser;
    }
       
    public static CustomDateChooser createJDateTimeChooser()
    {
        // The same pattern appears in the tooltip and as the chooser format, so both must change
        // together.
        String datePickerTooltip="Enter a date (e.g., "+"yyyy-MM-dd HH:mm"+" ) or a shortcut (e.g., +3m) or click on the calendar icon to select a date.";
        CustomDateChooser jDateChooser = new CustomDateChooser(localImageIcon,
                "yyyy-MM-dd HH:mm",
                datePickerTooltip);
        CustomTextFieldDateEditor aDateEditor = jDateChooser.getDateEditor();
        String name = "TextField.inactiveBackground";
        if(aDateEditor instanceof Component){
           ((Component)aDateEditor).setName("roundedtextField");
       }
        // Same colouring as createJDateChooser, without the editor tooltip or the grey format
        // hint.
        if(!LookAndFeelManager.useLightUI()) {
            //this is dark UI
            //set the date field background
            jDateChooser.getDateEditor().getUiComponent().setBackground(Color.LIGHT_GRAY);
            jDateChooser.getDateEditor().getUiComponent().setForeground(Color.BLACK);
            jDateChooser.getJCalendar().setForeground(Color.LIGHT_GRAY);
            UIManager.put(name,Color.LIGHT_GRAY);
        }
        else{ //this is light UI
            jDateChooser.getDateEditor().getUiComponent().setBackground(new Color(255, 255, 255));
            jDateChooser.getDateEditor().getUiComponent().setForeground(Color.BLACK);
            jDateChooser.getJCalendar().getYearChooser().getSpinner().setBackground(Color.WHITE);
            jDateChooser.getJCalendar().getMonthChooser().setBorder(BorderFactory.createLineBorder(Color.WHITE));
            jDateChooser.getJCalendar().setForeground(Color.BLACK);
            UIManager.put(name,Color.white);
        }
        jDateChooser.getJCalendar().setOpaque(true);
        return jDateChooser;
    }    
}
