package com.torvodor.viewer.command.image;

import com.torvodor.viewer.command.ImageWindowCommandAdapter;

/**
 * An image command that does nothing.
 */

public class NullImageCommand
    extends ImageWindowCommandAdapter
{

}
