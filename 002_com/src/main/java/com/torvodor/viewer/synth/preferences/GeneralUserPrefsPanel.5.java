package com.torvodor.viewer.synth.preferences;

import com.torvodor.preferences.EnumPreferenceTypes;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.container.ImageViewerContentPane;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.ui.common.RoundedTextField;
import com.torvodor.viewer.util.PETUtils;
import java.util.ArrayList;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

/**
 * Preferences panel for general user settings; each save method below writes only the preferences
 * whose on-screen value differs from the current stored one.
 */
public class GeneralUserPrefsPanel extends GeneralPrefsPanel {
	private static final Logger mLogger = Logger.getLogger(GeneralUserPrefsPanel.class);

	private final ImageViewerContentPane mOwner;

	/**
	 * Holds the key image, 3D volume, annotation and messenger controls and turns their states
	 * into preference values.
	 */
	public class GeneralUserSettingsPanel extends JPanel {
		// key image panel
		private JCheckBox mAutoMarkKeyImages;
		private JCheckBox mOpenKIViewportOnLoad;
		private JCheckBox mOpenKIViewportOnCompare;
		private JCheckBox mOpenKIViewportNewImage;
		private JCheckBox mShowKISeries;
		private JCheckBox mAllowPriors;
		private JCheckBox mAutoLayout;

		// 3D volume panel
        private String[] m3dViews = {"Axial", "Sagittal", "Coronal"};
        private String[] m3dAlgs = {"MIP", "MinP", "Average", "CVR", "Faded MIP"};
        private String[] mInterPolation = {"NONE", "TRILINEAR", "TRICUBIC"};
		private JComboBox<String>  mCBoxSingleViewSelection;
		private JComboBox<String>  mCBoxGroupedViewSelection;
		private JComboBox<String>  mCBoxVolRenderingSelection;
		private JComboBox<String>  mCBoxSlabThicknessSelection;
		private JComboBox<String>  mCBoxThinSliceInterPolationSelection;
		private JComboBox<String>  mCBoxThickSliceInterPolationSelection;
		private RoundedTextField   mThinThickBoundary;
		private JCheckBox          mCbEnableSkimming;
		private JCheckBox          mCbEnableBackLoaderForTomo;
		private JCheckBox          mCbVitreaIntegration;
		private RoundedTextField   mVitreaLoadCmd;
		private RoundedTextField   mVitreaUnloadCmd;

		// annotation panel
		private JComboBox<String> mCBoxAnnLineThickness;
		private JCheckBox mShowAnnCursor;
		private JCheckBox mAllowXrefUpdate;
		private JCheckBox mAllowSmallLineAnn;
		private JCheckBox mCbBodyWeight;
		private JCheckBox mCbLeanMass;
		private JCheckBox mCbIdealWeight;
		private JCheckBox mCbBodySurfaceArea;
		private JCheckBox mRenderAnnShadow;

		// messenger panel
		private JCheckBox mIMClientAlwaysOnTop;
		private JCheckBox mIMClientAutoLaunch;
		private JCheckBox mChatAlwaysOnTop;
		private JCheckBox mShowChatInSysTray;
		private JComboBox<String> mCboxReportIdleTime;
		private JComboBox<Integer> mCboxIdleDelay;

		/**
		 * A failure on one key is logged and skips the keys after it, but keeps those already
		 * written.
		 */
		private void saveKeyImagePrefs() {
			try {
				// The default passed here is what an unset preference compares against, so a
				// checkbox left at that default writes nothing.
				if (mAutoMarkKeyImages.isSelected() != getCurrentBooleanPreference("addAnnotatedImagesAsKeyImages", Boolean.valueOf(false))) {
					updatePreference("addAnnotatedImagesAsKeyImages", mAutoMarkKeyImages.isSelected());
				}
				if (mOpenKIViewportOnLoad.isSelected() != getCurrentBooleanPreference("showKeyImageMontage", Boolean.valueOf(false))) {
					updatePreference("showKeyImageMontage", mOpenKIViewportOnLoad.isSelected());
				}
				if (mOpenKIViewportOnCompare.isSelected() != getCurrentBooleanPreference("showComparisonKeyImageMontage", Boolean.valueOf(false))) {
					updatePreference("showComparisonKeyImageMontage", mOpenKIViewportOnCompare.isSelected());
				}
				if (mOpenKIViewportNewImage.isSelected() != getCurrentBooleanPreference("showKeyImageMontageWhenImageAdded", Boolean.valueOf(true))) {
					updatePreference("showKeyImageMontageWhenImageAdded", mOpenKIViewportNewImage.isSelected());
				}
				if (mShowKISeries.isSelected() != getCurrentBooleanPreference("showComparisonKeyImageMontageAsSeries", Boolean.valueOf(false))) {
					updatePreference("showComparisonKeyImageMontageAsSeries", mShowKISeries.isSelected());
				}
				if (mAllowPriors.isSelected() != getCurrentBooleanPreference("allowPriorsAsKeyImages", Boolean.valueOf(false))) {
					updatePreference("allowPriorsAsKeyImages", mAllowPriors.isSelected());
				}
				if (mAutoLayout.isSelected() != getCurrentBooleanPreference("autoLayoutKeyImageWindow", Boolean.valueOf(true))) {
					updatePreference("autoLayoutKeyImageWindow", mAutoLayout.isSelected());
				}
			}
			catch (Exception e) {
				mLogger.error("Error saving Key Image prefs: ", e);
			}
		}

        /**
         * Any exception is logged, and settings after the failing one are not saved in this call.
         */
        private void save3DPrefs() {
            try {
            	String currPref = getCurrentPreference("defaultMIPOrthogonalOrientation", EnumPreferenceTypes.DefaultMIPOrthogonalOrientation.AXIAL.toString());
                String newPref = mCBoxSingleViewSelection.getSelectedItem().toString();
                // Any label other than the first two falls through to the last branch and is saved
                // as CORONAL.
                if (newPref.equals(m3dViews[0])) {
                	newPref = EnumPreferenceTypes.DefaultMIPOrthogonalOrientation.AXIAL.toString();
                }
                else if (newPref.equals(m3dViews[1])) {
                	newPref = EnumPreferenceTypes.DefaultMIPOrthogonalOrientation.SAGITTAL.toString();
                }
                else {
                	newPref = EnumPreferenceTypes.DefaultMIPOrthogonalOrientation.CORONAL.toString();
                }
                if (!newPref.equals(currPref)) {
                	updatePreference("defaultMIPOrthogonalOrientation", newPref);
                }

                currPref = getCurrentPreference("defaultObliqueOrientation", EnumPreferenceTypes.DefaultObliqueOrientation.AXIAL.toString());
                newPref = mCBoxGroupedViewSelection.getSelectedItem().toString();
                if (newPref.equals(m3dViews[0])) {
                	newPref = EnumPreferenceTypes.DefaultObliqueOrientation.AXIAL.toString();
                }
                else if (newPref.equals(m3dViews[1])) {
                	newPref = EnumPreferenceTypes.DefaultObliqueOrientation.SAGITTAL.toString();
                }
                else {
                	newPref = EnumPreferenceTypes.DefaultObliqueOrientation.CORONAL.toString();
                }
                if (!newPref.equals(currPref)) {
                	updatePreference("defaultObliqueOrientation", newPref);
                }

            	currPref = getCurrentPreference("defaultVRRenderingAlgorithm", EnumPreferenceTypes.DefaultVRRenderingAlgorithm.MIP.toString());
                newPref = mCBoxVolRenderingSelection.getSelectedItem().toString();
                if (newPref.equals(m3dAlgs[0])) {
                	newPref = EnumPreferenceTypes.DefaultVRRenderingAlgorithm.MIP.toString();
                }
                else if (newPref.equals(m3dAlgs[1])) {
                	newPref = EnumPreferenceTypes.DefaultVRRenderingAlgorithm.MINP.toString();
                }
                else if (newPref.equals(m3dAlgs[2])) {
                	newPref = EnumPreferenceTypes.DefaultVRRenderingAlgorithm.AVE.toString();
                }
                else if (newPref.equals(m3dAlgs[3])) {
                	newPref = EnumPreferenceTypes.DefaultVRRenderingAlgorithm.CVR.toString();
                }
                else {
                	// Any label not matched above, including one added later, is saved as FMIP.
                	newPref = EnumPreferenceTypes.DefaultVRRenderingAlgorithm.FMIP.toString();
                }
                if (!newPref.equals(currPref)) {
                	updatePreference("defaultVRRenderingAlgorithm", newPref);
                }

            	// The comparison is textual against Float.toString, so a combo item such as "10"
            	// differs from the stored "10.0" and is rewritten on every save.
            	String slabPref = Float.toString(getCurrentFloatPreference("defaultSlabThickness", 10f));
                // The entry at index 3 is stored as "0.0" instead of its label.
                String slabSel = mCBoxSlabThicknessSelection.getSelectedIndex() == 3 ? "0.0" : mCBoxSlabThicknessSelection.getSelectedItem().toString();
                if (!slabSel.equals(slabPref)) {
                	updatePreference("defaultSlabThickness", slabSel);
                }

                if (mCbEnableSkimming.isSelected() != getCurrentBooleanPreference("enableSkimmingForVolumeNavigation", Boolean.valueOf(false))) {
                	updatePreference("enableSkimmingForVolumeNavigation", mCbEnableSkimming.isSelected());
                }
                if (mCbEnableBackLoaderForTomo.isSelected() != getCurrentBooleanPreference("enable3DBackgroundLoading", Boolean.valueOf(false))) {
                	updatePreference("enable3DBackgroundLoading", mCbEnableBackLoaderForTomo.isSelected());
                }

               	// Interpolation values are stored by enum name(), not toString() as the
               	// orientation and algorithm values are.
               	currPref = getCurrentPreference("defaultThinSliceInterPolation", EnumPreferenceTypes.DefaultInterPolation.NONE.name());
                newPref = mCBoxThinSliceInterPolationSelection.getSelectedItem().toString();
                if (newPref.equals(mInterPolation[0])) {
                	newPref = EnumPreferenceTypes.DefaultInterPolation.NONE.name();
                }
                else if (newPref.equals(mInterPolation[1])) {
                	newPref = EnumPreferenceTypes.DefaultInterPolation.TRILINEAR.name();
                }
                else {
                	// Anything other than NONE or TRILINEAR is saved as TRICUBIC.
                	newPref = EnumPreferenceTypes.DefaultInterPolation.TRICUBIC.name();
                }
                if (!newPref.equals(currPref)) {
                	updatePreference("defaultThinSliceInterPolation", newPref);
                }

            	currPref = getCurrentPreference("defaultThickSliceInterPolation", EnumPreferenceTypes.DefaultInterPolation.NONE.name());
                newPref = mCBoxThickSliceInterPolationSelection.getSelectedItem().toString();
                if (newPref.equals(mInterPolation[0])) {
                	newPref = EnumPreferenceTypes.DefaultInterPolation.NONE.name();
                }
                else if (newPref.equals(mInterPolation[1])) {
                	newPref = EnumPreferenceTypes.DefaultInterPolation.TRILINEAR.name();
                }
                else {
                	newPref = EnumPreferenceTypes.DefaultInterPolation.TRICUBIC.name();
                }
                if (!newPref.equals(currPref)) {
                	updatePreference("defaultThickSliceInterPolation", newPref);
                }

                // Stored as typed text; "1" counts as different from the current "1.0" and is
                // written again.
                currPref = Float.toString(getCurrentFloatPreference("defaultSliceThicknessBoundary", 1f));
                newPref = mThinThickBoundary.getText();
                // Empty or null text never overwrites the stored boundary.
                if (!newPref.equals(currPref) && !StringUtils.isNullOrEmpty(newPref)) {
                	updatePreference("defaultSliceThicknessBoundary", newPref);
                }

                String newConfig = null;
                // The launch setting holds the load and unload commands as the first two
                // comma-separated fields, for example "load,unload".
                if (!StringUtils.isNullOrEmpty(getCurrentPreference("launchVitrea", null))) {
                	String[] vitreaParams = getCurrentPreference("launchVitrea", null).split(",");
                	if (mCbVitreaIntegration.isSelected()) {
                		if (!mVitreaLoadCmd.getText().equals(vitreaParams[0]) || !mVitreaUnloadCmd.getText().equals(vitreaParams[1])) {
                			newConfig = mVitreaLoadCmd.getText() + "," + mVitreaUnloadCmd.getText();
                		}
                	}
                	// an unchanged, still enabled configuration is kept as it is
                	if (newConfig != null || !mCbVitreaIntegration.isSelected()) {
                		updatePreference("launchVitrea", newConfig);
                	}
                }
                else if (mCbVitreaIntegration.isSelected()){
                	newConfig = mVitreaLoadCmd.getText() + "," + mVitreaUnloadCmd.getText();
                	updatePreference("launchVitrea", newConfig);
                }
            }
            catch (Exception e) {
                mLogger.error("Error saving 3D prefs: ", e);
            }
        }

        /**
         * Messenger flags default to true when unset, so only a cleared checkbox is written for a
         * new user.
         */
        private void saveMessengerPrefs() {
            try {
            	if (mIMClientAlwaysOnTop.isSelected() != getCurrentBooleanPreference("iMClientAlwaysOnTop", Boolean.valueOf(true))) {
            		updatePreference("iMClientAlwaysOnTop", mIMClientAlwaysOnTop.isSelected());
            	}
            	if (mIMClientAutoLaunch.isSelected() != getCurrentBooleanPreference("iMClientAutomaticallyLaunch", Boolean.valueOf(true))) {
            		updatePreference("iMClientAutomaticallyLaunch", mIMClientAutoLaunch.isSelected());
            	}
            	if (mChatAlwaysOnTop.isSelected() != getCurrentBooleanPreference("iMChatWindowAlwaysOnTop", Boolean.valueOf(true))) {
            		updatePreference("iMChatWindowAlwaysOnTop", mChatAlwaysOnTop.isSelected());
            	}
            	if (mShowChatInSysTray.isSelected() != getCurrentBooleanPreference("iMMessagesInTray", Boolean.valueOf(true))) {
            		updatePreference("iMMessagesInTray", mShowChatInSysTray.isSelected());
            	}
                // When idle reporting is "Never", the idle timeout is left unchanged, not reset.
                if (!mCboxReportIdleTime.getSelectedItem().toString().equals("Never") && ((Integer)mCboxIdleDelay.getSelectedItem()) != getCurrentIntPreference("iMIdleTimeOut", 0)) {
                	updatePreference("iMIdleTimeOut", (Integer)mCboxIdleDelay.getSelectedItem());
                }
            }
            catch (Exception e) {
                mLogger.error("Error saving Merge Messenger prefs: ", e);
            }
        }

        /**
         * Errors are logged; settings after the failing one are not saved.
         */
        private void saveAnnotationPrefs() {
            try {
            	String currPref = getCurrentPreference("annotationLineThickness", EnumPreferenceTypes.AnnotationLineThickness.MEDIUM.toString());
                // The uppercased label must equal the stored thickness value, so combo labels need
                // to match those names apart from case.
                String newPref = mCBoxAnnLineThickness.getSelectedItem().toString().toUpperCase();
                if (!newPref.equals(currPref)) {
                	updatePreference("annotationLineThickness", newPref);
                }
                if (mShowAnnCursor.isSelected() != getCurrentBooleanPreference("annotationShowCursor", Boolean.valueOf(true))) {
                	updatePreference("annotationShowCursor", mShowAnnCursor.isSelected());
                }
                if (mAllowXrefUpdate.isSelected() != getCurrentBooleanPreference("mouseOverXRefUpdate", Boolean.valueOf(true))) {
                	updatePreference("mouseOverXRefUpdate", mAllowXrefUpdate.isSelected());
                }
                if (mAllowSmallLineAnn.isSelected() != getCurrentBooleanPreference("annotationAllowSmallLines", Boolean.valueOf(false))) {
                	updatePreference("annotationAllowSmallLines", mAllowSmallLineAnn.isSelected());
                }
                // On grayscale-monitor systems this setting is never saved from the panel.
                if (!ViewerApplication.systemHasGrayscaleMonitor() && mRenderAnnShadow.isSelected() != getCurrentBooleanPreference("renderAnnotationsInGrayscaleMode", Boolean.valueOf(false))) {
                	// The static rendering mode is set before the preference is written, and the
                	// owner is told afterward so that redraws see the new mode.
                	if(isCurrentUserPreferenceBeingEdited()) {//No need to change the Presentation State for base pref; only change PS for user pref
	                	PresentationState.setGrayScaleRenderingMode(mRenderAnnShadow.isSelected());
	                }
                	updatePreference("renderAnnotationsInGrayscaleMode", mRenderAnnShadow.isSelected());
                	mOwner.presentationStateChanged("Annotation");
                }

                // Unset means body weight only.
                String currSUVMeas = getCurrentPreference("petSUVMeasurements", PETUtils.SUV_MEAS_ALG.bw.toString());
                // Methods are appended in a fixed order (bw, lbm, ibw, bsa); a stored list in
                // another order counts as changed and is rewritten.
                ArrayList<String> newSUVMeasList = new ArrayList<>(3);
                String newSUVMeas = "";
                if (mCbBodyWeight.isSelected()) {
                	newSUVMeasList.add(PETUtils.SUV_MEAS_ALG.bw.toString());
                }
                if (mCbLeanMass.isSelected()) {
                	newSUVMeasList.add(PETUtils.SUV_MEAS_ALG.lbm.toString());
                }
                if (mCbIdealWeight.isSelected()) {
                	newSUVMeasList.add(PETUtils.SUV_MEAS_ALG.ibw.toString());
                }
                if (mCbBodySurfaceArea.isSelected()) {
                	newSUVMeasList.add(PETUtils.SUV_MEAS_ALG.bsa.toString());
                }
                // Joins with commas and no trailing separator, e.g. bw and bsa give "bw,bsa"; with
                // none selected an empty string is stored.
                for (String aString : newSUVMeasList) {
                	if (newSUVMeas.equals("")) {
                		newSUVMeas = aString;
                	}
                	else {
                		newSUVMeas = newSUVMeas + "," + aString;
                	}
                }
                if (!currSUVMeas.equals(newSUVMeas)) {
                	updatePreference("petSUVMeasurements", newSUVMeas);
                }
            }
            catch (Exception e) {
                mLogger.error("Error saving Annotation prefs: ", e);
            }
        }
	}
}
