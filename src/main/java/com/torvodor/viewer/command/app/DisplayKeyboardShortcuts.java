package com.torvodor.viewer.command.app;

import com.torvodor.viewer.app.TorvodorBrowser;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.app.keyboardshortcuts.KeyboardShortcutMode;
import com.torvodor.viewer.command.AppWindowCommandAdapter;
import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.container.ImageViewerContentPane;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.render.RenderWindow;
import com.torvodor.viewer.synth.patdashboard.PatientDashboard;
import com.torvodor.viewer.synth.patdashboard.ThumbnailViewer;
import com.torvodor.viewer.synth.ui.DisplayKeyboardShortcutsDialog;
import com.fovia.hdrc.hdrcRenderControl;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;

import javax.swing.JMenuItem;
import javax.swing.JRootPane;

public class DisplayKeyboardShortcuts
        extends AppWindowCommandAdapter {

    private boolean itsFromKeyPress = false;

    public DisplayKeyboardShortcuts() {
    }

    @Override
    public JMenuItem[] getMenuItem(Object theSource) {
        JMenuItem[] aMenuItems = new JMenuItem[1];
        aMenuItems[0] = new JMenuItem("Display Keyboard Shortcuts");
        aMenuItems[0].addActionListener(createActionListenerWithSource(theSource));
        return aMenuItems;
    }

    @Override
    public void keyPressed(KeyEvent theKeyEvent) {
        // This flag makes getUserContext pick the key-press context instead of deriving it from
        // the source.
        itsFromKeyPress = true;
        setModifiers(theKeyEvent.getModifiers()); // for this, all modifiers are important.
        execute(getComponent(theKeyEvent.getSource()));
    }

    @Override
    public void execute(Object theSource) {
        // The source must be a Component because it is cast here; keyPressed passes the result of
        // getComponent.
        DisplayKeyboardShortcutsDialog.showDialog((Component) theSource,
                getUserContext(theSource), null, null);
    }

    /**
     * If the method is called as a result of a key press, the user context is image review,
     * unless the key was pressed in the Torvodor Browser (non image review). Otherwise (via the
     * menu), the user context is based on the source.
     */
    private KeyboardShortcutMode.UserContext getUserContext(Object theSource) {
        KeyboardShortcutMode.UserContext aUserContext;
        if (itsFromKeyPress) {
            aUserContext = KeyboardShortcutMode.UserContext.IMAGE_REVIEW;
            if (theSource instanceof TorvodorBrowser) {
                aUserContext = KeyboardShortcutMode.UserContext.NON_IMAGE_REVIEW;
            }
        } else {
            aUserContext = PreferenceMenu.getUserContext(theSource);
        }
        return aUserContext;
    }

    /**
     * Each branch climbs the owner chain of a known viewer part up to the window-level component
     * that hosts the dialog. Any other source falls back to the enclosing TorvodorBrowser, which may
     * be null.
     */
    protected Component getComponent(Object theSourceWindow) {
        Component aComponent = null;
        if (theSourceWindow instanceof ThumbnailViewer)
        {
            aComponent = ((ThumbnailViewer) theSourceWindow).getAssociatedStudyWindowManager()
                    .getOwner();
        } else if (theSourceWindow instanceof PatientDashboard) { // Patient Window
            aComponent = ((PatientDashboard) theSourceWindow).getAssociatedStudyWindowManager()
                    .getOwner();
        } else if (theSourceWindow instanceof RenderWindow) {
            aComponent = ((RenderWindow) theSourceWindow).getOwner().getSeriesWindow().getOwner()
                    .getOwner().getOwner().getOwner();
        } else if (theSourceWindow instanceof ImageWindow) {
            aComponent = ((ImageWindow) theSourceWindow).getSeriesWindow().getOwner().getOwner()
                    .getOwner().getOwner();
        } else if (theSourceWindow instanceof AbstractSeriesWindow) {
            aComponent = ((AbstractSeriesWindow) theSourceWindow).getOwner().getOwner().getOwner()
                    .getOwner();
        } else if (theSourceWindow instanceof hdrcRenderControl)
        {
            // The parent of the render control is assumed to be an AbstractSeriesWindow; any other
            // parent throws ClassCastException.
            aComponent = ((AbstractSeriesWindow) ((hdrcRenderControl) theSourceWindow).getParent())
                    .getOwner().getOwner().getOwner().getOwner();
        } else if (theSourceWindow instanceof StudyWindow) {
            aComponent = ((StudyWindow) theSourceWindow).getOwner().getOwner();
        } else if (theSourceWindow instanceof StudyWindowManager) {
            aComponent = ((StudyWindowManager) theSourceWindow).getOwner();
        } else if (theSourceWindow instanceof ImageViewerContentPane) {
            aComponent = ((ImageViewerContentPane) theSourceWindow);
        } else if (theSourceWindow instanceof ImageViewerContainer) {
            aComponent = ((ImageViewerContainer) theSourceWindow).getImageViewerContentPane();
        } else {
            // A non-null source that is not a Component throws ClassCastException here. A null
            // source yields null.
            aComponent = getTorvodorBrowser(theSourceWindow);
        }
        return aComponent;
    }

    /**
     * This climbs parents only until the first JRootPane. Only that root pane's direct parent is
     * checked, and null is returned if it is not an TorvodorBrowser.
     */
    private TorvodorBrowser getTorvodorBrowser(Object theKeyEventSource) {
        TorvodorBrowser anTorvodorBrowser = null;
        Component theSource = (Component) theKeyEventSource;
        while (theSource != null) {
            if (theSource instanceof JRootPane) {
                Container aContainer = theSource.getParent();
                if (aContainer instanceof TorvodorBrowser) {
                    anTorvodorBrowser = (TorvodorBrowser) aContainer;
                }
                // Stop at the first root pane whether or not a browser was found.
                theSource = null;
            } else {
                theSource = theSource.getParent();
            }
        }
        return anTorvodorBrowser;
    }

}
