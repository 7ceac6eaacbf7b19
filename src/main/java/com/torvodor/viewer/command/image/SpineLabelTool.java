/*
 * Drives spine labeling from mouse gestures on an image window. On press, it checks privileges,
 * then looks up the study's shared spine label set for the clicked frame's frame of reference. If
 * there is no set and no stored preference for the study description, it asks the user for a
 * labeling method, creates a set and ends that press. Otherwise the set type, or the global
 * default mode when there is no known set, picks a vertebra helper (automatic) or a disk label
 * helper (manual). Drags update the vertebra end point, and release stops tracking and drops both
 * helpers.
 */
package com.torvodor.viewer.command.image;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.presentation.SpineLabeling.AutoSpineLabelSet;
import com.torvodor.presentation.SpineLabeling.ImageSelection;
import com.torvodor.presentation.SpineLabeling.ManualSpineLabelSet;
import com.torvodor.presentation.SpineLabeling.SpineLabelPreferenceManager;
import com.torvodor.presentation.SpineLabeling.SpineLabelSet;
import com.torvodor.presentation.StudyIPS;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.renderer.presentation.PresentationStateUtils;
import com.torvodor.util.CursorManager;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.synth.ui.SpineLabelPreferenceDialog;
import com.torvodor.viewer.synth.ui.common.UICommonUtil;
import com.torvodor.viewer.synth.ui.model.SpineLabelUserPreference;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Tool to create the Annotation for the Spine on the model
 * 
 */
public class SpineLabelTool extends AnnotationTool {

    private static final Logger m_logger = Logger.getLogger(SpineLabelTool.class);
    /**
     * Shared by all instances and built once when the class loads.
     */
    private static final Cursor itsCursor = CursorManager.getCustomCursor("cursors/SpineLabelCursor.png",10,10);
    /**
     * Automatic-mode helper: it is set on press and cleared on release, so it is non-null only
     * during a press-drag-release gesture started in that mode.
     */
    private VertebraSpineLabelTool vertebraeTool;
    /**
     * Manual-mode helper: it is created on press and cleared on release, and this class makes no
     * other calls on it.
     */
    private DiskLabelTool diskLabelTool;

    @Override
    String getMouseModeNameOverride() {
        return "mouseModeSpineLabel";
    }

    @Override
    public Cursor getCursor() {
        return itsCursor;
    }

    /**
     * True when the preference manager holds a preference keyed by this study description; it
     * decides whether the labeling-method dialog must be shown.
     */
    private boolean hasSpineLabelPreference(String theStudyDescription) {
        SpineLabelUserPreference aSpineLabelPreference = SpineLabelPreferenceManager.getInstance().getSpineLabelPreference(
                theStudyDescription);
        return aSpineLabelPreference != null;
    }

    @Override
    public void mousePressed(MouseEvent e, Object source) {
        // The superclass press handling runs first, even when the user lacks the privileges
        // checked below.
        super.mousePressed(e, source);

        ImageWindow imageWindow = (ImageWindow) source;
        // Without a series window there is no StudyIPS, so the press only leads to the repaint at
        // the end.
        if (imageWindow != null && imageWindow.getSeriesWindow() != null) {
            // Requires a loaded image model whose owner chain reaches the study.
            String aStudyDescription = (imageWindow).getImageModel().getOwner().getOwner().getStudyDescription();

            // Identifies the clicked image and frame; its frame of reference selects which spine
            // label set applies.
            ImageSelection is = new ImageSelection(imageWindow.getImageModel(), imageWindow.getImageFrameModel().getFrameNumber());

            StudyIPS studyIPS = imageWindow.getSeriesWindow().getStudyIPS();

            SpineLabelSet spineLabelSet = null;
            // With no shared set container, spineLabelSet stays null, and the study is treated as
            // unlabeled for this frame of reference.
            if (studyIPS.getSharedSpineLabelSet() != null) {
                spineLabelSet = studyIPS.getSharedSpineLabelSet().getSpineLabelSet(is.getFrameOfReference());
            }

            // Returning here also skips the repaint at the end of the method.
            if (!isAvailable()) {
                return;
            }

            // Example: with no set for this frame of reference and no preference for the study
            // description, the dialog is shown. A set built from the chosen preference is added to
            // the shared container, and this press ends without starting a helper or repainting.
            if (spineLabelSet == null && (!hasSpineLabelPreference(aStudyDescription))) {
                SpineLabelPreferenceManager spineLabelPreferenceManager = SpineLabelPreferenceManager.getInstance();
                Vector<SpineLabelUserPreference> spineLabelPreferenceList = spineLabelPreferenceManager.getSpineLabelPreferenceList();

                // Displays the preference dialog to select the method to label
                // the spine
                SpineLabelUserPreference userPreference = SpineLabelPreferenceDialog.showDialog(UICommonUtil.getJFrame(imageWindow),
                        imageWindow, spineLabelPreferenceList, aStudyDescription);

                SpineLabelSet set = spineLabelPreferenceManager.createSpineLabelSet(studyIPS, is, userPreference);
                if (set != null && studyIPS.getSharedSpineLabelSet() != null) {
                    studyIPS.getSharedSpineLabelSet().addSpineLabelSet(set);
                }

                return;
            }

            // The point is checked against the display area by validatePoints before either helper
            // uses it.
            Point aPointInIC = getValidatedPointInImageCoordinates(imageWindow, e.getPoint());

            // If the spine label set is automatic then use of automatic mode
            if (spineLabelSet instanceof AutoSpineLabelSet) {
                vertebraeTool = new VertebraSpineLabelTool();
                if (!vertebraeTool.initVertebraSpineLabel(imageWindow, is, aPointInIC)) {
                    m_logger.warn("Vertebra Annotation creation fails ");
                }
            }
            // If the spine label set is manual then use of manual mode
            else if (spineLabelSet instanceof ManualSpineLabelSet) {
                diskLabelTool = new DiskLabelTool();
                if (!diskLabelTool.initDiskLabel(imageWindow, is)) {
                    m_logger.warn("Failed to create the disk label");
                }
            } else {
                // There is no recognized set type, so the global default mode decides; any value
                // other than 1 or 2 creates no helper.
                SpineLabelPreferenceManager preferenceManager = SpineLabelPreferenceManager.getInstance();
                // default mode 1 is automatic, 2 is manual
                if (preferenceManager.getDefaultMode() == 1) {
                    vertebraeTool = new VertebraSpineLabelTool();
                    if (!vertebraeTool.initVertebraSpineLabel(imageWindow, is, aPointInIC)) {
                        m_logger.warn("Vertebra Annotation creation fails ");
                    }

                } else if (preferenceManager.getDefaultMode() == 2) {
                    diskLabelTool = new DiskLabelTool();
                    if (!diskLabelTool.initDiskLabel(imageWindow, is)) {
                        m_logger.warn("Failed to create the disk label");
                    }

                }
            }

        }

        if (imageWindow != null) {
            imageWindow.repaint();
        }

    }

    @Override
    public void mouseDragged(MouseEvent e, Object source) {
        super.mouseDragged(e, source);
        ImageWindow window = (ImageWindow) source;
        if (vertebraeTool != null) {
            // Only the automatic helper follows the drag, and the point comes from the window's
            // own conversion rather than getValidatedPointInImageCoordinates.
            vertebraeTool.updateEndPoint(window.getPointInImageCoordinates(e.getPoint()));
        }
        window.repaint();
    }

    @Override
    public void mouseReleased(MouseEvent e, Object source) {
        super.mouseReleased(e, source);

        ImageWindow window = (ImageWindow) source;
        if (vertebraeTool != null) {
            // The final point is validated against the display area before tracking stops.
            vertebraeTool.stopTracking(window, getValidatedPointInImageCoordinates(window, e.getPoint()));
        }
        window.repaint();

        // Clearing both helpers makes the next press create new ones; a drag or release with no
        // earlier automatic-mode press only repaints.
        vertebraeTool = null;
        diskLabelTool = null;
    }

    @Override
    public boolean isAvailable() {
        // Both privileges are required; lacking either makes mousePressed return before any
        // labeling.
        boolean userCanViewSpineLables = PreferenceManager.getInstance().hasPrivilege("vw.spinelabel_1_view")
                && PreferenceManager.getInstance().hasPrivilege("vw.saveannotations");

        return userCanViewSpineLables;
    }

    /**
     * Converts the screen point to image coordinates, then checks it against a rectangle at the
     * origin sized to the presentation state's display area. With no presentation state, the point
     * is returned unchecked.
     */
    public Point getValidatedPointInImageCoordinates(ImageWindow theWindow, Point thePointInSC) {
        /* Getting the point in Image coordinates */
        Point aPointInImageCoordinates = PresentationStateUtils.getPointInImageCoordinates(theWindow, thePointInSC);
        PresentationState anImageFrameIPS = theWindow.getPresentationState();
        if (anImageFrameIPS != null) {
            Dimension aSize = anImageFrameIPS.getDisplayArea().getSize();
            PresentationStateUtils.validatePoints(aPointInImageCoordinates, new Rectangle(aSize));
        }

        return aPointInImageCoordinates;
    }

}
