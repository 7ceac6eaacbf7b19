package com.torvodor.presentation.xml;

/**
 * Names of XML elements shared by the writers and readers of presentation XML. The presentation
 * state elements are named after their classes, as PresentationState.getNodeName() names them.
 */
public class XMLTag
{
    public static final String GRAYSACLEPS_TAG = "GrayscalePresentationState";

    public static final String COLORPS_TAG = "ColorPresentationState";

    public static final String PSEUDOCOLORPS_TAG = "PseudoColorPresentationState";

    public static final String BLENDINGPS_TAG = "BlendingPresentationState";

    /** The color preset of a 3D window. */
    public static final String COLOR_PRESET = "ColorPreset";

    private XMLTag()
    {
    }
}
