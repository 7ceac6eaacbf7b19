package com.zennerel.calendar;

import javax.swing.ImageIcon;

import com.toedter.calendar.JDateChooser;

/**
 * A date chooser whose text field is a CustomTextFieldDateEditor, which also takes shortcuts
 * such as "+3m".
 */
public class CustomDateChooser extends JDateChooser
{
    /**
     * @param theIcon the icon of the button that opens the calendar.
     * @param theDatePattern the pattern of the dates in the text field, e.g. "yyyy-MM-dd".
     * @param theToolTip the tool tip of the text field.
     */
    public CustomDateChooser(ImageIcon theIcon, String theDatePattern, String theToolTip)
    {
        super(null, theDatePattern, new CustomTextFieldDateEditor(theDatePattern));
        setIcon(theIcon);
        getDateEditor().getUiComponent().setToolTipText(theToolTip);
    }

    public CustomTextFieldDateEditor getDateEditor()
    {
        return (CustomTextFieldDateEditor) super.getDateEditor();
    }

    private static final long serialVersionUID = 1L;
}
