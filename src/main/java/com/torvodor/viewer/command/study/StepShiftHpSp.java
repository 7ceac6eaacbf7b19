/*
 * Steps forward or back through whichever layout mechanism the study window is using, by building
 * a matching command and running it. A hanging protocol takes precedence, then a study
 * presentation step, and failing both it loads the next or previous series set.
 */
package com.torvodor.viewer.command.study;

import com.torvodor.viewer.command.StudyWindowCommandAdapter;
import com.torvodor.viewer.container.StudyWindow;

import org.apache.log4j.Logger;

public class StepShiftHpSp extends StudyWindowCommandAdapter {

    /**
     * The sign picks the direction; the value itself is passed on to the hanging protocol and
     * presentation commands.
     */
    private int itsStepShift = 0; // non-0 indicates previous or next
    private final static Logger itsLogger = Logger.getLogger(StepShiftHpSp.class);

    public StepShiftHpSp(int theStepShift) {
        itsStepShift = theStepShift; 
    }

    @Override
    public void execute(Object theSource) {
        // ignore neutral shift
        if (itsStepShift == 0) return;
        // convert source to StudyWindow (or find one nearby)
        StudyWindow aStudyWindow = findStudyWindow(theSource);
        // Does nothing without a window or a study manager, so no command is created.
        if (aStudyWindow == null || aStudyWindow.getStudyManager() == null) return;

        StudyWindowCommandAdapter aCommand = null;
        // Order of checks sets precedence; with a shift of -1 and neither protocol nor
        // presentation step, LoadPreviousSeriesSet runs.
        if (aStudyWindow.getStudyManager().getSelectedHangingProtocol() != null) {
            aCommand = new UseHangingProtocol(itsStepShift);
        } else if (aStudyWindow.getStudyManager().getCurrentStudyPresentationStep() != null) {
            aCommand = new UseStudyPresentation(itsStepShift);
        } else if (itsStepShift > 0) {
            aCommand = new LoadNextSeriesSet();
        } else {
            aCommand = new LoadPreviousSeriesSet();
        }
        // The delegate is given the original source, not the window resolved above.
        aCommand.execute(theSource);
    }
}
