/*
 * Adds a disk label to the manual spine label set that matches an image selection's frame of
 * reference, then moves on to the next vertebra index. initDiskLabel finds the set through the
 * series window's study and refreshes m_vertebra and m_label from it. It then flags the study as
 * having new spine labels, adds the label at the current index, and refreshes again so the fields
 * describe the index the set will hand out next.
 */
package com.torvodor.viewer.command.image;

import com.torvodor.presentation.SpineLabeling.ImageSelection;
import com.torvodor.presentation.SpineLabeling.ManualSpineLabelSet;
import com.torvodor.presentation.SpineLabeling.SpineLabel;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.Series2DWindow;

public class DiskLabelTool {

    /**
     * -1 means no index is available, and initDiskLabel refuses to add a label while the field
     * holds that value.
     */
    private int m_vertebra = -1;
    private ManualSpineLabelSet m_spineLabelSet = null;
    private String m_label = null;

    public DiskLabelTool() {
    }

    public boolean initDiskLabel(ImageWindow theImageWindow, ImageSelection theImageSelection) {
        String aFrameOfReference = theImageSelection.getFrameOfReference();

        if (aFrameOfReference == null) {
            return false;
        }

        Series2DWindow aSeriesWindow = (Series2DWindow) theImageWindow.getSeriesWindow();

        m_spineLabelSet = null;
        if (aSeriesWindow.getStudyIPS().getSharedSpineLabelSet() != null) {
            m_spineLabelSet = aSeriesWindow.getStudyIPS().getSharedSpineLabelSet().getManualSpineLabelSet(aFrameOfReference,
                    aSeriesWindow.getStudyIPS());
        }

        // Stops with false when there is no set or when sliceProjectionStrict returns 0 for this
        // selection.
        if (m_spineLabelSet == null || m_spineLabelSet.sliceProjectionStrict(theImageSelection) == 0) {
            return false;
        }

        // Refreshed before adding so that the label goes at the set's current next index, not at
        // whatever an earlier call left here.
        updatedVertebra();

        // The flag is raised before the -1 check, so it is set even when no label is added.
        theImageWindow.getStudyManager().setSpineLabelsNewFlag(
                theImageWindow.getImageModel().getOwner().getOwner().getStudyInstanceUID());

        if (-1 == m_vertebra) {
            return false;
        } else {
            m_spineLabelSet.addDiskLabel(m_vertebra, theImageSelection);
            updatedVertebra();
            return true;
        }
    }

    private void updatedVertebra() {
        m_vertebra = m_spineLabelSet.getNextVertebraIndex();
        // Default form: index 10 gives getVertebraLabel(10) + "/" + getVertebraLabel(11), and the
        // switches below override this for indices 23 to 25 depending on getL6Enabled.
        m_label = SpineLabel.getVertebraLabel(m_vertebra) + "/";

        if (m_spineLabelSet.getL6Enabled()) {
            switch (m_vertebra) {
            case 23:
                m_label = "Error";
                System.out.println("Error: label can not be L5/S1 when L6 is enabled.");
                break;

            case 24:
                m_label = SpineLabel.getVertebraLabel(23) + "/" + SpineLabel.getVertebraLabel(24);
                break;

            case 25:
                m_label = SpineLabel.getVertebraLabel(24) + "/" + SpineLabel.getVertebraLabel(25);
                break;

            default:
                m_label += SpineLabel.getVertebraLabel(m_vertebra + 1);
            }
        }
        else {
            switch (m_vertebra) {
            case 23:
                m_label += SpineLabel.getVertebraLabel(25);
                break;

            case 24:
                m_label = "Error";
                System.out.println("Error: label can not be L5/L6 when L6 is not enabled.");
                break;

            case 25:
                m_label = "Error";
                System.out.println("Error: label can not be L6/S1 when L6 is not enabled.");
                break;

            default:
                m_label += SpineLabel.getVertebraLabel(m_vertebra + 1);
            }
        }
    }
}
