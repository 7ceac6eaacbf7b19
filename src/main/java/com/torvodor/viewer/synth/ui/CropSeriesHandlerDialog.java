/*
 * Lets the user pick a contiguous range of images from a series, either by typing first and last
 * image numbers or by dragging a two-thumb range slider. On OK it builds a cropped ImageSet and
 * can open a floating multi-MPR window. The slider holds the chosen range: stateChanged copies it
 * into both text fields, and losing focus pushes checked field values back into it. OK, Cancel and
 * closing the window each store a CropResult. One static entry point returns that result by
 * reading it right after setVisible returns, so it reflects the user's choice only if the dialog
 * has been closed by then.
 */
package com.torvodor.viewer.synth.ui;

import com.torvodor.study.model.Image;
import com.torvodor.study.model.ImageFrame;
import com.torvodor.util.TorvodorApplicationDirectoryLocator;
import com.torvodor.util.ApplicationDirectoryLocator;
import com.torvodor.viewer.command.series.DisplayFloatingMultiMprWindow;
import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.model.ImageSet;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.common.DataPanel;
import com.torvodor.viewer.synth.ui.common.IntegerRangeDocument;
import com.torvodor.viewer.synth.ui.common.JRangeSlider;
import com.torvodor.viewer.synth.ui.common.RoundedTextField;
import com.torvodor.viewer.synth.ui.model.ConfigurationInfo;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileNotFoundException;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

public class CropSeriesHandlerDialog extends SynthDialog implements ChangeListener, FocusListener {

	private static final long serialVersionUID = -7961939164298109850L;

	private static final String DIALOG_TITLE = "Crop Series";

	private static final String LAST_IMAGE = "Last Image:";

	private static final String FIRST_IMAGE = "First Image:";

	private JPanel itsInformationPanel;

	private JRangeSlider itsRangeSlider;

	private JLabel itsLastImageLabel;

	private RoundedTextField itsLastImageValue;

	private RoundedTextField itsFirstImageValue;

	private JLabel itsFirstImageValueLabel;

	private JPanel itsMainPanel;

	private JLabel itsHeaderLabel;

	private int itsFirstImageNumber;

	private int itsLastImageNumber;

	private JButton itsCancelButton;

	private JButton itsCropButton;

	private JPanel itsButonPanel;

	/**
	 * Free disk space in MB, read from the configuration when the dialog is constructed.
	 */
	private double itsAvailableSystemMemory;
	
	/**
	 * The series window used to open the MPR window on OK. It is null when the dialog is built
	 * from an image set alone, and OK then only builds the cropped set.
	 */
	private AbstractSeriesWindow itsSource;

	private ImageSet itsCroppedImageSet;

	private ReadOnlyImageSet itsOriginalImageSet;

	ConfigurationInfo itsConfigurationInfo;
	

	/**
	 * Stays null until OK, Cancel or closing the window sets it, so getCropResult can return null.
	 */
	private CropResult itsCropResult = null;

	private static Logger itsLogger = Logger.getLogger(CropSeriesHandlerDialog.class);

	/**
	 * The number of bytes in one mebibyte (1024 * 1024 = 1048576).
	 */
	final static int MB_DIVISOR = (1024 * 1024);

	/**
	 * The synth look and feel is set before construction so that the components created in initGUI
	 * take it on.
	 */
	public static void showDialog(final AbstractSeriesWindow seriesWindow,int theFirstImageNum,int theLastImageNum ,ImageFrame imageFrameModel) {
		LookAndFeelManager.setSynthLookAndFeel();
		CropSeriesHandlerDialog aDialog = new CropSeriesHandlerDialog(seriesWindow, imageFrameModel,theFirstImageNum,theLastImageNum);
		aDialog.setVisible(true);
	}
	
	/**
	 * Returns the CropResult stored by OK, Cancel or the window close, and null if none was stored
	 * by the time setVisible returns.
	 */
	public static CropResult showDialog(final ReadOnlyImageSet theImageSet, 
			int theFirstImageNum,
			int theLastImageNum ,
			ImageFrame imageFrameModel ) {
		LookAndFeelManager.setSynthLookAndFeel();
		CropSeriesHandlerDialog aDialog = new CropSeriesHandlerDialog(theImageSet,imageFrameModel,theFirstImageNum,theLastImageNum);
		aDialog.setVisible(true);
		return aDialog.getCropResult();
	}
	
	public static void showDialog(final AbstractSeriesWindow theSeriesWindow,
				final ReadOnlyImageSet theImageSet, int theFirstImageNum, 
				int theLastImageNum, ImageFrame theImageFrame) {
		LookAndFeelManager.setSynthLookAndFeel();
		CropSeriesHandlerDialog aDialog = new CropSeriesHandlerDialog(theSeriesWindow, theImageSet, theImageFrame, theFirstImageNum, theLastImageNum);
		aDialog.setVisible(true);
	}
	
	private CropResult getCropResult() {
		return itsCropResult;
	}
	
    /**
     * The image set to crop is taken from the series window itself.
     */
    public CropSeriesHandlerDialog(AbstractSeriesWindow seriesWindow, ImageFrame imageFrameModel,
			int theFirstImageNum, int theLastImageNum) {
    	itsConfigurationInfo = getClientConfigurationInformation();
    	itsFirstImageNumber = theFirstImageNum;
    	itsLastImageNumber = theLastImageNum;
    	itsAvailableSystemMemory = itsConfigurationInfo.getFreeSpaceInMB();
        itsSource = seriesWindow;
		itsOriginalImageSet = seriesWindow.getImageSet();
        initGUI();
	}
    
    public CropSeriesHandlerDialog(ReadOnlyImageSet theImageSet, ImageFrame theImageFrameModel, int theFirstImageNum, int theLastImageNum ) {
    	itsConfigurationInfo = getClientConfigurationInformation();
    	itsFirstImageNumber = theFirstImageNum;
    	itsLastImageNumber = theLastImageNum;
    	itsAvailableSystemMemory = itsConfigurationInfo.getFreeSpaceInMB();
        itsSource = null;
		itsOriginalImageSet = theImageSet;
        initGUI();
	}
    
    public CropSeriesHandlerDialog(AbstractSeriesWindow theSeriesWindow,
			ReadOnlyImageSet theImageSet, ImageFrame theImageFrame,
			int theFirstImageNum, int theLastImageNum) {
		// itsSource is assigned only after initGUI has run. initGUI does not read it, and
		// actionPerformed reads it only later, on OK.
		this(theImageSet, theImageFrame, theFirstImageNum, theLastImageNum);
		itsSource = theSeriesWindow;
	}

	
	private void initGUI() {
		try {
			GridBagLayout thisLayout = new GridBagLayout();
			// There are three rows: the header information, the main panel (the only row that
			// grows) and the button row.
			thisLayout.rowWeights = new double[] { 0.0, 0.1, 0.0 };
			thisLayout.rowHeights = new int[] { 38, 172, 50 };
			thisLayout.columnWeights = new double[] { 0.1 };
			thisLayout.columnWidths = new int[] { 7 };
			getContentPane().setLayout(thisLayout);
			setTitle(DIALOG_TITLE);
			this.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent evt) {
					dispose();
					// Closing the window stores a result with no image set and the current slider
					// values. CropResult then lowers positive values by one, so a slider at 1..10
					// gives start 0 and end 9.
					itsCropResult = new CropResult(null, itsRangeSlider.getLowValue(), itsRangeSlider.getHighValue() );
				}
			});
			this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			this.setFocusable(true);
			itsInformationPanel = new JPanel();
			GridBagLayout itsInformationPanelLayout = new GridBagLayout();
			itsInformationPanelLayout.rowWeights = new double[] { 0.1, 0.1,
					0.1 };
			itsInformationPanelLayout.rowHeights = new int[] { 7, 7, 7 };
			itsInformationPanelLayout.columnWeights = new double[] { 0.1, 0.1 };
			itsInformationPanelLayout.columnWidths = new int[] { 7, 20 };
			itsInformationPanel.setLayout(itsInformationPanelLayout);
			getContentPane().add(
					itsInformationPanel,
					new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
							GridBagConstraints.CENTER,
							GridBagConstraints.BOTH, new Insets(5, 5, 5,
									5), 0, 0));
			// This cap affects only the header text. For example, a last image number of 2000
			// shows 1500, and 300 shows 300. The real slice checks are made in actionPerformed.
			int aMaximumAllowedSliceLimit = itsLastImageNumber;
			if(aMaximumAllowedSliceLimit > 1500){
				aMaximumAllowedSliceLimit=1500;
			}
			itsHeaderLabel = new JLabel("Define a subset of the series that contains fewer than "+aMaximumAllowedSliceLimit+" slices.");
			itsInformationPanel.add(itsHeaderLabel, new GridBagConstraints(0,
					1, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.BOTH, new Insets(10, 5, 0, 5), 0,
					0));
			
			itsMainPanel = new DataPanel();
			GridBagLayout itsMainPanelLayout = new GridBagLayout();
			itsMainPanelLayout.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0,
					0.1 };
			itsMainPanelLayout.rowHeights = new int[] { 33, 32, 33, 31, 7 };
			itsMainPanelLayout.columnWeights = new double[] { 0.0, 0.0, 0.0,
					0.0, 0.1 };
			itsMainPanelLayout.columnWidths = new int[] { 133, 60, 102, 128, 20};
			itsMainPanel.setLayout(itsMainPanelLayout);
			getContentPane().add(
					itsMainPanel,
					new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
							GridBagConstraints.CENTER,
							GridBagConstraints.BOTH, new Insets(10, 10,
									10, 10), 0, 0));
			{
				itsFirstImageValueLabel = new JLabel();
				itsMainPanel.add(itsFirstImageValueLabel, new GridBagConstraints(0,
						1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
						GridBagConstraints.BOTH, new Insets(10, 5, 5, 0),
						0, 0));
				itsFirstImageValueLabel.setText(FIRST_IMAGE);
				// 11 is SwingConstants.TRAILING, which pushes the label text against the text
				// field.
				itsFirstImageValueLabel.setHorizontalAlignment(11);

			}
			{
				itsFirstImageValue = new RoundedTextField();
				// Both fields get documents bounded by the same first and last image numbers as
				// the slider.
				itsFirstImageValue.setDocument(new IntegerRangeDocument(itsFirstImageNumber, itsLastImageNumber));
				itsMainPanel.add(itsFirstImageValue, new GridBagConstraints(1,
						1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
						GridBagConstraints.BOTH, new Insets(10, 5, 5, 5),
						0, 0));
				itsFirstImageValue.setText(Integer.toString(itsFirstImageNumber));
				itsFirstImageValue.addFocusListener(this);
			}
			{
				itsLastImageLabel = new JLabel();
				itsMainPanel.add(itsLastImageLabel, new GridBagConstraints(0, 2,
						1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
						GridBagConstraints.BOTH, new Insets(5, 5, 5, 0),
						0, 0));
				itsLastImageLabel.setText(LAST_IMAGE);
				itsLastImageLabel.setHorizontalAlignment(11);
			}
			{
				itsLastImageValue = new RoundedTextField ();
				itsLastImageValue.setDocument(new IntegerRangeDocument(itsFirstImageNumber, itsLastImageNumber));
				// Pressing Enter in this field fires actionPerformed, which matches neither
				// button. It only reads the slider and returns without effect.
				itsLastImageValue.addActionListener(this);
				itsMainPanel.add(itsLastImageValue, new GridBagConstraints(1, 2,
						1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
						GridBagConstraints.BOTH, new Insets(5, 5, 5, 5),
						0, 0));
				itsLastImageValue.setText(Integer.toString(itsLastImageNumber));
				itsLastImageValue.addFocusListener(this);
			}
			{
				// The thumbs are set right away from the fields just filled, so the slider starts
				// at the full range from the first to the last image number. Since the change
				// listener is already attached, this also rewrites the fields.
				itsRangeSlider = new JRangeSlider(itsFirstImageNumber,itsLastImageNumber,itsFirstImageNumber,itsLastImageNumber-1);
				itsRangeSlider.addChangeListener(this);
				itsMainPanel.add(itsRangeSlider, new GridBagConstraints(0, 3, 4, 1,
						0.0, 0.0, GridBagConstraints.CENTER,
						GridBagConstraints.BOTH, new Insets(5, 50, 5, 50),
						0, 0));
				itsRangeSlider.setMinorTickSpacing(10);
				itsRangeSlider.setMajorTickSpacing(50);
				itsRangeSlider.setPaintTicks(true);
				itsRangeSlider.setLowValue(Integer.valueOf(itsFirstImageValue.getText()));
				itsRangeSlider.setHighValue(Integer.valueOf(itsLastImageValue.getText()));
				itsRangeSlider.setNumberofThumbs(2);
				itsRangeSlider.setSize(300, 23);
				itsRangeSlider.setPreferredSize(new java.awt.Dimension(417, 23));
			}
			{
				itsButonPanel = new JPanel();
				GridBagLayout itsButonPanelLayout = new GridBagLayout();
				getContentPane().add(
						itsButonPanel,
						new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
								GridBagConstraints.EAST,
								GridBagConstraints.BOTH, new Insets(10, 10, 10,
										10), 0, 0));
				itsButonPanelLayout.rowWeights = new double[] { 0.1 };
				itsButonPanelLayout.rowHeights = new int[] { 5 };
				itsButonPanelLayout.columnWeights = new double[] { 0.1, 0.0,
						0.0 };
				// The wide first column grows with the dialog and pushes the OK and Cancel buttons
				// to the right.
				itsButonPanelLayout.columnWidths = new int[] { 240, 100, 100};
				itsButonPanel.setLayout(itsButonPanelLayout);
				{
					itsCropButton = WidgetFactory.getInstance().getJButton("OK");
					itsButonPanel.add(itsCropButton, new GridBagConstraints(1, 0,
							1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.BOTH, new Insets(5, 5, 5,
									5), 0, 0));
					itsCropButton.addActionListener(this);
				}
				{
					itsCancelButton = WidgetFactory.getInstance().getJButton("Cancel");
					itsButonPanel.add(itsCancelButton, new GridBagConstraints(2,
							0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.BOTH, new Insets(5, 5, 5,
									10), 0, 0));
					itsCancelButton.addActionListener(this);
				}
			}
			setSize(416, 306);
		} catch (Exception theException) {
			// The stack trace is logged, but the dialog is still shown with whatever components
			// were built before the failure.
			itsLogger.error("Caught exception while constructing UI", theException);
		}
	}

	public void actionPerformed(ActionEvent theActionEvent) {
		Object aSource = theActionEvent.getSource();
		int aHighValue = itsRangeSlider.getHighValue();
		// Slider values are 1-based. Low minus one becomes a 0-based start, and high is used as
		// the exclusive end. Slider 1..10 gives indices 0 to 9, which is 10 slices.
		int aLowValue = itsRangeSlider.getLowValue() - 1;
		if (aSource.equals(itsCropButton)) {
			ReadOnlyImageSet anImageSet = itsOriginalImageSet;
			// Fewer than 6 slices shows a message and keeps the dialog open. Slider 1..5 (5
			// slices) is rejected, while 1..6 is accepted.
			if (aHighValue - aLowValue < 6) {
				JOptionPane.showMessageDialog(this,
						"Minimum Number of slices should be greater than 5. ");
				return;
			}
			// The upper limit applies only on a 32-bit OS: 1..1500 is accepted and 1..1501 is
			// rejected.
			if(!ApplicationDirectoryLocator.is64BitOS() && aHighValue - aLowValue > 1500){
				JOptionPane.showMessageDialog(this,
				"Number of slices should be less than 1500");
				return;
			}
			// For a null or empty set, or a set without a study, no cropped set is built. The
			// result then carries a null image set.
			if (anImageSet != null && anImageSet.size() != 0
					&& anImageSet.getStudy() != null) {
				itsCroppedImageSet = new ImageSet(anImageSet.getStudy());
				if (itsCroppedImageSet != null) {
					// For a BTO set, the first image is added at each index of the range. For
					// other sets, the image of each element in the range is copied.
					if (anImageSet.isBTOImageSet()) {
						Image image = null;
						if (anImageSet.getFirstImage() != null) {
							image = anImageSet.getFirstImage();
						}
						for (int index = aLowValue; index < aHighValue; index++) {
							itsCroppedImageSet.add(image, index);
						}
					} else {
						for (int index = aLowValue; index < aHighValue; index++) {
							itsCroppedImageSet.add(anImageSet.getImageSetElement(index).getImage());
						}
					}
					if(itsSource != null){
						// The MPR window gets the same 0-based start and exclusive end. Its window
						// manager is reached through three owner levels from the series window.
						DisplayFloatingMultiMprWindow aDisplayFloatingMultiMprWindow = new DisplayFloatingMultiMprWindow();
						aDisplayFloatingMultiMprWindow.setRelatedStudyWindowManager(itsSource.getOwner().getOwner().getOwner());
						aDisplayFloatingMultiMprWindow.setImageSetIndexRange(aLowValue, aHighValue);
						aDisplayFloatingMultiMprWindow.execute(itsSource);
					}
				}
				
			}
			// One is added back to the start because CropResult lowers positive starts by one. The
			// end becomes high minus one unless the frame count clamps it.
			itsCropResult = new CropResult(itsCroppedImageSet, aLowValue + 1, aHighValue);
			this.dispose();
		} else if (aSource.equals(itsCancelButton)) {
			this.dispose();
			// Cancel passes the low value that was already lowered by one, and CropResult lowers
			// it again when it is positive. Slider 3..10 gives start 1 and end 9.
			itsCropResult = new CropResult(null, aLowValue, aHighValue);
		}
	}

	/**
	 * Every slider change rewrites both text fields, so any partly typed value is replaced.
	 */
	public void stateChanged(ChangeEvent theEvent) {
		itsFirstImageValue.setText(Integer.toString(itsRangeSlider
				.getLowValue()));
		itsLastImageValue.setText(Integer.toString(itsRangeSlider
				.getHighValue()));
	}
	
	/**
	 * The cache and log locations are filled in. A FileNotFoundException is logged, and the info
	 * is returned with whatever was set before it.
	 */
	private ConfigurationInfo getClientConfigurationInformation(){
		ConfigurationInfo info = new ConfigurationInfo();
		try {
			info.setCacheFile(TorvodorApplicationDirectoryLocator.getImageCachePathFile());
			info.setLogFileLocation(TorvodorApplicationDirectoryLocator.getLogPathFile());
		} catch (FileNotFoundException theException) {
			itsLogger.error(theException.getMessage());
		}
		return info;
	}

	public void focusGained(FocusEvent e) {
		
	}

	/**
	 * When the first field loses focus, its value goes to the low thumb if it lies between the
	 * first image number and the last field. Otherwise the thumb resets to the first image number.
	 * An empty field makes Integer.valueOf throw NumberFormatException.
	 */
	public void focusLost(FocusEvent e) {
		if(e.getSource() == itsFirstImageValue){
			if(Integer.valueOf(itsFirstImageValue.getText()) >= itsFirstImageNumber && Integer.valueOf(itsFirstImageValue.getText()) <= Integer.valueOf(itsLastImageValue.getText())){
				itsRangeSlider.setLowValue(Integer.valueOf(itsFirstImageValue.getText()));
			}else{
				itsRangeSlider.setLowValue(itsFirstImageNumber);
			}
		}
		// The last field is checked the same way: its value must not exceed the last image number
		// and must not be below the first field. Otherwise the high thumb resets to the last image
		// number.
		if(e.getSource() == itsLastImageValue){
			if(Integer.valueOf(itsLastImageValue.getText()) <= itsLastImageNumber && Integer.valueOf(itsLastImageValue.getText()) >= Integer.valueOf(itsFirstImageValue.getText())){
			itsRangeSlider.setHighValue(Integer.valueOf(itsLastImageValue.getText()));
		}else{
			itsRangeSlider.setHighValue(itsLastImageNumber);
		}
		}
	}
	
	
	
	/**
	 * Holds the cropped image set, which may be null, together with the start and end indices
	 * derived by its constructor.
	 */
	public static class CropResult {
		
		private ReadOnlyImageSet itsImageSet;

		private int itsStartIndex;
		
		private int itsEndIndex;
		
		public ReadOnlyImageSet getImageSet() {
			return itsImageSet;
		}
		
		public int getStartIndex() {
			return itsStartIndex;
		}
		

		public int getEndIndex() {
			return itsEndIndex;
		}
		
		/**
		 * Positive start indices are reduced by one, while zero or negative ones are kept. The end
		 * is clamped to the start plus the set's frame count when it exceeds it; otherwise it is
		 * reduced by one. Example: OK with slider 1..10 on a set of at least 10 frames gives start
		 * 0 and end 9; with 8 frames, end is 8. Slider 50..100 gives start 49 and end 99.
		 */
		public CropResult(ReadOnlyImageSet theReadOnlyImageSet, int theStartIndex, int theEndIndex){
			itsImageSet = theReadOnlyImageSet;
			if(theStartIndex <=0){
				itsStartIndex = theStartIndex;
			}else{
				itsStartIndex = theStartIndex - 1;
			}
			if(theReadOnlyImageSet != null && theEndIndex - itsStartIndex > theReadOnlyImageSet.getImageFrameCount()){
				itsEndIndex = itsStartIndex + theReadOnlyImageSet.getImageFrameCount(); 
			}else{
				itsEndIndex =  theEndIndex-1;
			}
		}
		
		
	}
	
	

}
