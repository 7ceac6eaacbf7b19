package com.torvodor.viewer.synth.images;

import java.awt.Image;
import java.net.URL;

import javax.swing.ImageIcon;

public class ImageLoader
{
    // Resources are resolved relative to the package of this class.
    public static ImageIcon getImageIcon(String theName)
    {
    	//Returns the URL of the resource that is identified by the specified name
        URL aURL = ImageLoader.class.getResource(theName);
        // A name with no matching resource gives null rather than an icon, so callers must check.
        if (null == aURL)
        {
            return null;
        }
        return new ImageIcon(aURL);
    }

    public static Image getImage(String theName)
    {
        // A missing resource makes this return null too.
        ImageIcon anImageIcon = getImageIcon(theName);
        if (null != anImageIcon)
        {
            return anImageIcon.getImage();
        }
        return null;
    }

}
