/*
 * Maps whichever component raised a keyboard event up to the StudyWindow that contains it, then
 * runs the command on that window. findStudyWindow handles each supported source type by following
 * its own chain of owners. keyPressed records the key modifiers first and then passes the resolved
 * window, which may be null, straight to execute.
 */
package com.torvodor.viewer.command;

import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.render.RenderWindow;
import com.torvodor.viewer.synth.patdashboard.PatientDashboard;
import com.torvodor.viewer.synth.patdashboard.ThumbnailViewer;
import com.fovia.hdrc.hdrcRenderControl;

import java.awt.Cursor;
import java.awt.event.KeyEvent;

import org.apache.log4j.Logger;

public class StudyWindowCommandAdapter extends CommandAdapter 
{

    /**
     * The logger for the class
     */
    private static final Logger m_logger  = Logger.getLogger (StudyWindowCommandAdapter.class);
  /**
   * Series-level sources reach their StudyWindow through two getOwner steps. Any unrecognised
   * type, including null, is logged as a warning and yields null.
   */
  protected StudyWindow findStudyWindow(Object sourceWindow) 
  {
    StudyWindow theWindow = null;

    if ( sourceWindow instanceof ThumbnailViewer )
    {
      // Thumbnail viewers and the patient dashboard identify no single window, so the primary
      // study window of their associated manager is used.
      theWindow = ((ThumbnailViewer)sourceWindow).getAssociatedStudyWindowManager().getPrimaryStudyWindow();
    }
    else if ( sourceWindow instanceof PatientDashboard )
    {
      theWindow = ((PatientDashboard)sourceWindow).getAssociatedStudyWindowManager().getPrimaryStudyWindow();
    }
    else if (sourceWindow instanceof RenderWindow) 
    {
      // Goes from the render window's owner to its series window, then up two owner levels to the
      // study window.
      theWindow = ((RenderWindow)sourceWindow).getOwner().getSeriesWindow().getOwner().getOwner();
    } 
    else if (sourceWindow instanceof hdrcRenderControl)
    {
            // Assumes the render control's parent is a series window; any other parent type makes
            // this cast throw ClassCastException.
            AbstractSeriesWindow abstractSeriesWindow = (AbstractSeriesWindow)((hdrcRenderControl)sourceWindow).getParent();
            theWindow = abstractSeriesWindow.getOwner().getOwner();
    }
    else if (sourceWindow instanceof AbstractSeriesWindow) 
    {
            AbstractSeriesWindow abstractSeriesWindow = (AbstractSeriesWindow)sourceWindow;
            theWindow = abstractSeriesWindow.getOwner().getOwner();
    }
    else if (sourceWindow instanceof StudyWindow)
    {
      theWindow = (StudyWindow)sourceWindow;
    }
    else if ( sourceWindow instanceof ImageWindow )
    {
        theWindow = ((ImageWindow)sourceWindow).getSeriesWindow().getOwner().getOwner(); 
    }
        else if ( sourceWindow instanceof StudyWindowManager )
        {
            // With several study windows, the first one in the returned array is chosen. An empty
            // array leaves the result null.
            StudyWindow[] studyWindows = ((StudyWindowManager)sourceWindow).getWindows();
            if(studyWindows.length < 1)
            {
                m_logger.warn("findStudyWindow: StudyWindowManager doesn't have any study windows.");
            }
            else
            {
                theWindow =   studyWindows[0];
            }
            
        }
    else {
      m_logger.warn( 
          "findStudyWindow: invalid window type: "
            + ( sourceWindow != null? sourceWindow.toString() : "null" ) );
    }

    return theWindow;
  }

  /**
  * simply returns the default cursor for this action
  * @return
  */
  public Cursor getCursor(Object source) 
  {
    return getCursor();
  }

  public void keyPressed(KeyEvent e) 
  {
    // Modifiers are stored before execute so that the command sees the modifier state of this key
    // press.
    setModifiers(e.getModifiers());
    execute(findStudyWindow(e.getSource()));
  }

  public boolean hasToggleState() 
  {
    return false;
  }
}
