package com.torvodor.viewer.command;

import com.torvodor.study.model.Study;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.model.ReadOnlyImageSet;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

/**
 * Extends KeyListener and ActionListener so a command can be registered directly on AWT
 * components. Mouse callbacks are declared separately with an explicit source, so they do not form
 * a MouseListener. Dispatchers must pass the logical target themselves, which may differ from the
 * event's component.
 */
public interface CommandInterface extends KeyListener, ActionListener {
    
    /**
     * Identifies the command. CommandAdapter's default returns the same name for every subclass
     * that does not override it.
     */
    public String getName();
    
    /**
     * Get the cursor image for a command.
     * 
     * @return the cursor image for a command
     */
    public Cursor getCursor();
    
    /**
     * Get the cursor image associated with a command.
     * 
     * @param source the source for the cursor image
     * @return the cursor image for a command
     */
    public Cursor getCursor(Object source);
    
    /**
     * Specify response to a mouse clicked event triggered
     * for a given source upon a command.
     * 
     * @param e a MouseEvent object
     * @param source the source
     */    
    public void mouseClicked(MouseEvent e, Object source);
    
    /**
     * Specify response to a pressed mouse button
     * event for a given source upon a command.
     * 
     * @param e a MouseEvent object
     * @param source the source
     */
    public void mousePressed(MouseEvent e, Object source);
    
    /**
     * Specify response to a released mouse button
     * event for a given source upon a command.
     * 
     * @param e a MouseEvent object
     * @param source the source
     */
    public void mouseReleased(MouseEvent e, Object source);
    
    /**
     * Specify response to a mouse entered event
     * for a given source upon a command.
     * 
     * @param e a MouseEvent object
     * @param source the source
     */
    public void mouseEntered(MouseEvent e, Object source);
    
    /**
     * Specify response to a mouse exit event
     * for a given source upon a command.
     * 
     * @param e a MouseEvent object
     * @param source the source
     */
    public void mouseExited(MouseEvent e, Object source);
    
    /**
     * Specify response to a mouse wheel moved event
     * for a given source upon a command.
     * 
     * @param e a MouseEvent object
     * @param source the source
     */
    public void mouseWheelMoved(MouseWheelEvent e, Object source);    
    
    /**
     * Specify response to a mouse dragged event
     * for a given source upon a command.
     * 
     * @param e a MouseEvent object
     * @param source the source
     */
    public void mouseDragged(MouseEvent e, Object source);
    
    /**
     * Specify response to a mouse moved event
     * for a given source upon a command.
     * 
     * @param e a MouseEvent object
     * @param source the source
     */
    public void mouseMoved(MouseEvent e, Object source);
    
   /**
      * Process a key typed event associated with a command.
     * 
     * @param e a KeyEvent associated with a command
     */
    public void keyTyped(KeyEvent e);
    
    /**
     * Process a keypressed event associated with a command.
     * 
     * @param e a KeyEvent object associated with a command
     */
    public void keyPressed(KeyEvent e);
    
    /**
      * Process a key released event associated with a command.
     * 
     * @param e a KeyEvent associated with a command
     */
    public void keyReleased(KeyEvent e);
    
     /**
      * Receives event upon receipt of the action associated with an option.
     * 
     * @param e an ActionEvent associated with command
     */
   public void actionPerformed(ActionEvent e);
   
    /** 
     * Tell mouse mode that it is terminated and should be stopped.
     *
     */
   public void terminateMouseMode();
    
    /**
     * Tests if received user input should be disregarded.
     * 
     * @param e a MouseEvent object
     * @param source the source
     * @return true if the received user input should be disregarded
     */
    public boolean skipCommand(MouseEvent e, Object source);

    /**
      * Check is the command is turned on.
     * 
     * @return true if the command is turned on
     */
    public boolean isAvailable();
    
    /**
      * Check is the command corresponding to a source is turned on.
     * @param theStudyManager 
     * @param theStudy 
     * @param theImageSet 
     * @param theElementIndex
     * 
     * @return true if the command is turned on
     */
   boolean isSupported(StudyManager theStudyManager, Study theStudy, ReadOnlyImageSet theImageSet, int theElementIndex);
}
