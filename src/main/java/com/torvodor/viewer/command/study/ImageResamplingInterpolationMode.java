/*
 * Offers a radio submenu that switches the global image resampling interpolation between linear
 * and super sampling. getMenu preselects the item that matches the current PresentationState value
 * and wires both items to this command. execute reads which item is selected, stores the matching
 * value in PresentationState, and notifies the owning content pane only when that update returns
 * true. getMenu must therefore run before execute.
 */
package com.torvodor.viewer.command.study;

import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.renderer.presentation.PresentationState.ImageResamplingInterpolation;
import com.torvodor.viewer.command.AppWindowCommandAdapter;
import com.torvodor.viewer.container.ImageViewerContentPane;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;

/**
 * Set image resampling interpolation to either "Linear" (Polynomial
 * of Order 1) or "Super Sampling" interpolation method.
 * 
 */
public class ImageResamplingInterpolationMode extends AppWindowCommandAdapter
{
    /**
     * Both items are shared by getMenu, which sets their selection, and execute, which reads it,
     * so they keep their state between calls.
     */
    final JRadioButtonMenuItem aLinearInterpolationMenuItem = new JRadioButtonMenuItem("Linear");
    final JRadioButtonMenuItem aSuperSamplingInterpolationMenuItem = new JRadioButtonMenuItem("Super Sampling");
    
    /**
     * Creates a ImageResamplingInterpolationMode instance
     */
    public ImageResamplingInterpolationMode()
    {

    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torvodor.viewer.command.Command#execute(java.lang.Object)
     */
    public void execute(Object theSource)
    {
        ImageResamplingInterpolation anImageResamplingInterpolation = PresentationState.getImageResamplingInterpolation();

        // Only the linear item is tested, and anything else means Super Sampling; this works
        // because the button group keeps just one of the two items selected.
        if (aLinearInterpolationMenuItem.isSelected())
        {
            anImageResamplingInterpolation = ImageResamplingInterpolation.LINEAR;
        }
        else
        {
            anImageResamplingInterpolation = ImageResamplingInterpolation.SUPER;
        }

        // The content pane is told of the change only when the update returns true, and a missing
        // app window is simply skipped.
        if (PresentationState.updateImageResamplingInterpolation(anImageResamplingInterpolation))
        {
            ImageViewerContentPane anImageViewerContentPane = findAppWindow(theSource);
            
            if (anImageViewerContentPane != null)
            {
                anImageViewerContentPane.presentationStateChanged("ImageResamplingInterpolation");
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torvodor.viewer.command.Command#getMenu()
     */
    public JMenu getMenu(Object theSource)
    {
        final JMenu anImageResamplingInterpolationMenu = new JMenu("Image Resampling Interpolation");

        anImageResamplingInterpolationMenu.add(aLinearInterpolationMenuItem);
        anImageResamplingInterpolationMenu.add(aSuperSamplingInterpolationMenuItem);
        final ButtonGroup anImageResamplingInterpolationGroup = new ButtonGroup();
        anImageResamplingInterpolationGroup.add(aLinearInterpolationMenuItem);
        anImageResamplingInterpolationGroup.add(aSuperSamplingInterpolationMenuItem);

        ImageResamplingInterpolation anImageResamplingInterpolation = PresentationState.getImageResamplingInterpolation();

        // Any value other than LINEAR preselects Super Sampling.
        if (anImageResamplingInterpolation.equals(ImageResamplingInterpolation.LINEAR))
        {
            aLinearInterpolationMenuItem.setSelected(true);
        }
        else
        {
            aSuperSamplingInterpolationMenuItem.setSelected(true);
        }

        // The listeners carry the given source, so execute can find the window it must notify.
        aLinearInterpolationMenuItem.addActionListener(createActionListenerWithSource(theSource));
        aSuperSamplingInterpolationMenuItem.addActionListener(createActionListenerWithSource(theSource));

        return anImageResamplingInterpolationMenu;
    }
}
