/*
 * Contract shared by the real and null render windows: set a model or presentation state, paint
 * into a Graphics, expose the owning image window and AWT component, and dispose.
 */
package com.torvodor.viewer.render;

import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.ImageFrame;
import com.torvodor.viewer.container.ImageWindow;

import java.awt.Component;
import java.awt.Graphics;

public interface RenderWindow 
{
	public void paint(Graphics g);	
	public ImageWindow getOwner();	
	public void initializeIPS(Image a_image, ImageFrame a_imgFrame, PresentationState a_imagePS);    
	public void setModel(Image a_image, ImageFrame a_imgFrame);	
	public void dispose();	
	public Component getComponent();
}
