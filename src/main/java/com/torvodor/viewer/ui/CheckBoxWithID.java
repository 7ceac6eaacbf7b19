package com.torvodor.viewer.ui;

import javax.swing.JCheckBox;

/**
 * A check box carrying a layout id and an optional parent id, so that layouts can find it when
 * they are created or restored.
 */
public class CheckBoxWithID extends JCheckBox
{
    private static final long serialVersionUID = -4869079902560028899L;
    
    // This value can be used to identify the component in the layout
    private final String id;
    // This should hold the Id of the parent object.
    // E.g. a label check box and a button that are used to customise the view of the slider.
    // The CheckBox is used to show or hide the button to customise the slider.
    // The button should pass its id in this field during construction so that the CheckBox
    // can be addressed when the layout is created or restored.
    private final String parentId;

    /**
     * Both id and parentId are null with this constructor.
     */
    public CheckBoxWithID(final String text)
    {
        this(null, null, text);
    }
    
    public CheckBoxWithID(final String id, final String text)
    {
        this(id, null, text);
    }
    
    public CheckBoxWithID(final String id, final String parentId, final String text)
    {
        super(text);
        
        this.id = id;
        this.parentId = parentId;
    }

    public String getId()
    {
        return id;
    }

    public String getParentId()
    {
        return parentId;
    }

}
