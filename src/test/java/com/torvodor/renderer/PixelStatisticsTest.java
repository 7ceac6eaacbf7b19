package com.torvodor.renderer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.torvodor.dicomproxy.ReadWritableDICOMDataObjectProxy;
import com.torvodor.dicomproxy.VRProxy;
import com.torvodor.presentation.StudyIPS;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.renderer.presentation.ROIAnnotation;
import com.torvodor.renderer.presentation.RegionAnalysisAnnotation;
import com.torvodor.renderer.presentation.RegionAnalysisModel;
import com.torvodor.study.loader.DefaultImageLoadingRequest;
import com.torvodor.study.loader.LoadedFrames;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.ImageFrame;
import com.torvodor.study.model.StudyInfo;
import com.torvodor.study.query.FileStudyInfoQuery;
import com.torvodor.util.ServerInfo;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.util.WindowLevelAdjuster;
import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.ImageWindowManager;
import com.torvodor.viewer.container.MouseModeSet;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.render.HeavyweightRenderWindow;
import com.torvodor.viewer.ui.TitleButtonBar;
import com.torvodor.viewer.util.StudyLocator;
import com.zennerel.workflow.LaunchableExam;
import com.zennerel.workflow.LaunchedExamContext;
import com.zennerel.workflow.LoadExamUtils;
import com.zennerel.workflow.WorkflowManager;
import com.zennerel.workflow.WorkflowMode;

import java.awt.Point;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.function.IntUnaryOperator;

import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The statistics the image tools show for a local CT image loaded into an image window, as the
 * renderer computes them from its modality values (stored value * slope + intercept): the ellipse
 * ROI's label, the region analysis' circle, and the window/level range a drag stays in; and the 3D
 * region analysis' sphere over a series launched into the viewer's study manager.
 */
public class PixelStatisticsTest {
    @Rule
    public TemporaryFolder itsFolder = new TemporaryFolder();

    @Test
    public void roiLabelRegionAnalysisAndWindowRangeComeFromTheShownImage() throws Exception {
        // 9 x 9 pixels of 2 mm, slope 2 and intercept -10; each stored value is the pixel's
        // distance from the centre pixel (4, 4), rounded down
        writeCT(new File(itsFolder.getRoot(), "ct.dcm"), anIndex -> (int) Math.hypot(anIndex % 9 - 4, anIndex / 9 - 4),
                0x0020000D, "1.2.34", 0x0020000E, "1.2.34.1", 0x00080018, "1.2.34.1.1", 0x00281052, "-10", 0x00281053, "2");
        StudyInfo aStudyInfo = new FileStudyInfoQuery(itsFolder.getRoot(), null).execute();
        List<ImageFrame> aFrames = LoadedFrames.load(aStudyInfo, new DefaultImageLoadingRequest(aStudyInfo.getStudy(),
                new ServerInfo[] {new ServerInfo(itsFolder.getRoot().toURI().toString())}, false, 1, false, false, false, true, false, false));
        try {
            assertEquals(1, aFrames.size());
            Image anImage = aStudyInfo.getStudy().getSeries(0).getImage(0);
            PresentationState aState = new StudyIPS(aStudyInfo.getStudy()).getSeriesIps("1.2.34.1")
                    .getImageFrameIps(anImage.getServerIndependentSOPInstanceUID(), 0, "MONOCHROME2").getPresentationState();
            aState.setImageSize(9, 9);
            aState.setPanXY(0, 0); // as the window centres the image when it shows it

            ROIAnnotation aROI = new ROIAnnotation(new Point(6, 6), new Point(2, 2), null);
            RegionAnalysisModel aRegion = new RegionAnalysisModel(4);
            int[][] aRange = new int[1][];
            SwingUtilities.invokeAndWait(() -> {
                // the image window of the viewer, its frame handed to its render window; the
                // window's image and state are those the study window would set
                AbstractSeriesWindow aSeriesWindow = seriesWindow(null);
                ImageWindow aWindow = new ImageWindow(aSeriesWindow, new ImageWindowManager(aSeriesWindow), null, 0) {
                    public Image getImageModel() {
                        return anImage;
                    }

                    public PresentationState getPresentationState() {
                        return aState;
                    }
                };
                HeavyweightRenderWindow aRenderWindow = (HeavyweightRenderWindow) aWindow.getRendererWindow();
                aRenderWindow.initializeIPS(anImage, aFrames.get(0), aState);
                aRenderWindow.setModel(anImage, aFrames.get(0));
                try {
                    aROI.updateLabel(aWindow);
                    aRegion.calculateAreaMeasurements(aWindow, new Point(6, 6), new Point(2, 2));
                    aRange[0] = aWindow.getMinMaxWindowLevel();
                } finally {
                    aRenderWindow.setModel(null, null);
                }
            });
            // the ellipse ROI's label: the 13 pixels within 2 pixels of the centre, stored 0 to
            // 2 (mean 16/13), in HU; the area of an ellipse of 8 mm axes
            assertEquals("Max=-6\nMin=-10\nAve=-8\nSD=1 HU\nArea=0.5 cm\u00b2", aROI.getLabel());
            // the region analysis of the same box: the renderer takes the radii in mm; the
            // volume is that of the sphere of the model's radius, 4/3 pi 4^3
            assertArrayEquals(new double[] {0, 2, 16 / 13.0, Math.sqrt(56) / 13, 16 * Math.PI, 256 * Math.PI / 3},
                    new double[] {aRegion.getMin(), aRegion.getMax(), aRegion.getMean(), aRegion.getStdDev(), aRegion.getArea(),
                        aRegion.getVolume()}, 1e-9);
            // a window/level drag stays within the image's values, -10 to 0: widths 1 to 10,
            // centres -10 to 0
            assertArrayEquals(new int[] {1, 10, -10, 0}, aRange[0]);
            WindowLevelAdjuster anAdjuster = new WindowLevelAdjuster(50, 50, 100, 100, aState.getWindowWidth(),
                    aState.getWindowCenter(), aRange[0][0], aRange[0][1], aRange[0][2], aRange[0][3], false, false, false);
            assertArrayEquals(new double[] {10, 0}, anAdjuster.getAdjustedWindowLevel(1000, 1000), 0);
            assertArrayEquals(new double[] {1, -10}, anAdjuster.getAdjustedWindowLevel(-1000, -1000), 0);
        } finally {
            for (ImageFrame aFrame : aFrames) {
                aFrame.freeInstance();
            }
            aStudyInfo.freeInstance();
        }
    }

    @Test
    public void volumeRegionStatisticsFollowTheSphere() throws Exception {
        // five 9 x 9 slices of 2 mm pixels, 3 mm apart along z; each slice's stored values are ten
        // times its index
        for (int aSlice = 0; aSlice < 5; aSlice++) {
            int aValue = 10 * aSlice;
            writeCT(new File(itsFolder.getRoot(), aSlice + ".dcm"), anIndex -> aValue, 0x0020000D, "1.2.35", 0x0020000E, "1.2.35.1",
                    0x00080018, "1.2.35.1." + aSlice, 0x00200013, "" + (aSlice + 1), 0x00200032, "0\\0\\" + 3 * aSlice,
                    0x00200037, "1\\0\\0\\0\\1\\0");
        }
        // the study launched from the folder into the viewer's study manager
        StudyLocator aLocator = new StudyLocator(itsFolder.getRoot().toURI().toString(), null, null);
        LaunchedExamContext aContext = new LaunchedExamContext(new LaunchableExam("1.2.35", aLocator));
        aContext.setPrimaryStudyInfo(LoadExamUtils.loadLocalStudyInfo(aLocator, "1.2.35"));
        StudyManager aManager = new StudyManager(false, false, false, null);
        aManager.setExamContext(aContext);
        new WorkflowManager(WorkflowMode.PRIMARYCDVIEWING, aManager);
        aManager.preLaunchInitialization();
        aManager.loadImageSets("1.2.35");
        ReadOnlyImageSet aSet = aManager.getImageSetsRaw("1.2.35").get(0);
        Image aMiddle = aSet.getImageSetElement(2).getImage();
        PresentationState aState = aManager.getStudyIPS("1.2.35").getSeriesIps("1.2.35.1")
                .getImageFrameIps(aMiddle.getServerIndependentSOPInstanceUID(), 0).getPresentationState();
        aState.setImageSize(9, 9);
        aState.setPanXY(0, 0);
        RegionAnalysisAnnotation aRegion = new RegionAnalysisAnnotation(new Point(4, 4), RegionAnalysisAnnotation.itsDefaultSphereRadius, true);
        ImageWindow[] aWindow = new ImageWindow[1];
        SwingUtilities.invokeAndWait(() -> {
            AbstractSeriesWindow aSeriesWindow = seriesWindow(aSet);
            aWindow[0] = new ImageWindow(aSeriesWindow, new ImageWindowManager(aSeriesWindow), null, 0) {
                public Image getImageModel() {
                    return aMiddle;
                }

                public PresentationState getPresentationState() {
                    return aState;
                }

                public StudyManager getStudyManager() {
                    return aManager;
                }
            };
            // as the region analysis tool's press on the middle slice's centre pixel
            aRegion.initialize(aWindow[0]);
        });
        // the tool's sphere (7.816 mm) cuts all five planes in circles of 7, 7, 7, 5 and 5 mm
        // (truncated; 37, 37, 37, 21 and 21 pixels): values 0 to 40; the end planes cut its caps off
        String aFirst = "Max=40\nMin=0\nAve=20\nSD=12.58 HU\nVol: 1851 mm3 CLIPPED";
        assertEquals(aFirst, settledLabel(aRegion, aFirst));
        SwingUtilities.invokeAndWait(() -> {
            // as the edit tool's drag of a handle: a radius of 2 pixels, 4 mm
            aRegion.setRadius(2);
            aRegion.updateMeasurements(true);
            aRegion.updateLabel(aWindow[0]);
        });
        // 4 mm cuts the middle three planes only, in circles of 2, 4 and 2 mm (5, 13 and 5 pixels
        // of 10, 20 and 30: SD sqrt(1000 / 23)), and lies within the series: the whole sphere
        String aSecond = "Max=30\nMin=10\nAve=20\nSD=6.59 HU\nVol: 268.08 mm3";
        assertEquals(aSecond, settledLabel(aRegion, aSecond));
        // the label's updates select nothing, so Delete Selected Annotations leaves the region
        assertFalse(aRegion.isLabelHighlight());
    }

    /** The label once the model's loads and aggregation have given it the expected text, or after 10 s. */
    private static String settledLabel(RegionAnalysisAnnotation theRegion, String theExpected) throws InterruptedException {
        for (int aTry = 0; aTry < 100 && !theExpected.equals(theRegion.getLabel()); aTry++) {
            Thread.sleep(100);
        }
        return theRegion.getLabel();
    }

    /** A 9 x 9 CT image of 2 mm pixels with the given attributes (tag, value pairs) and stored values. */
    private static void writeCT(File theFile, IntUnaryOperator thePixel, Object... theAttributes) throws Exception {
        ReadWritableDICOMDataObjectProxy anObject = new ReadWritableDICOMDataObjectProxy();
        Object[] aCommon = {0x00080016, Image.SOP_CLASS_UID_CT, 0x00080060, "CT", 0x00280002, (short) 1, 0x00280004, "MONOCHROME2",
            0x00280010, (short) 9, 0x00280011, (short) 9, 0x00280100, (short) 16, 0x00280101, (short) 12,
            0x00280102, (short) 11, 0x00280103, (short) 0, 0x00280030, "2\\2"};
        for (Object[] aList : new Object[][] {aCommon, theAttributes}) {
            for (int anIndex = 0; anIndex < aList.length; anIndex += 2) {
                anObject.replaceVR(aList[anIndex + 1] instanceof String
                        ? VRProxy.getVR(anObject, (Integer) aList[anIndex], (String) aList[anIndex + 1])
                        : VRProxy.getVR(anObject, (Integer) aList[anIndex], (Short) aList[anIndex + 1]));
            }
        }
        ByteBuffer aPixels = ByteBuffer.allocate(2 * 81).order(ByteOrder.LITTLE_ENDIAN);
        for (int anIndex = 0; anIndex < 81; anIndex++) {
            aPixels.putShort((short) thePixel.applyAsInt(anIndex));
        }
        aPixels.flip();
        anObject.replaceVR(VRProxy.getVR(anObject, 0x7FE00010, aPixels));
        anObject.saveToFile(theFile.getPath(), null, "DICOM_CHAPTER_10_EXPLICIT_LITTLE_ENDIAN");
        anObject.freeInstance();
    }

    /** A series window of the viewer showing the image set, with one image window. */
    private static AbstractSeriesWindow seriesWindow(ReadOnlyImageSet theImageSet) {
        return new AbstractSeriesWindow(theImageSet) {
            protected int applyToImageWindows(int theStart, int theCount, ImageWindowProcessor theProcessor) { return 0; }
            protected int getImageWindowCount() { return 1; }
            public MouseModeSet getMouseModeHandler() { return null; }
            protected ImageWindow getSelectedImageWindow() { return null; }
            public TitleButtonBar getTitleButtonBar() { return null; }
            public boolean isDICOMOverlayVisible() { return false; }
            public boolean isInMarkerMode() { return false; }
            public void purgeData() { }
            public void replaceWindow(InputStream theStream) { }
            public void setAnnotationVisible(boolean isVisible) { }
            public void setDICOMOverlayVisible(boolean isVisible) { }
            protected void setSelectedState(boolean isSelected) { }
            public void setUSRegionsVisible(boolean isVisible) { }
            public void updateCADMarkings() { }
            public void updateWindowTitle() { }
            public OutputStream writeXML() { return null; }
            public String toString() { return "series"; }
        };
    }
}
