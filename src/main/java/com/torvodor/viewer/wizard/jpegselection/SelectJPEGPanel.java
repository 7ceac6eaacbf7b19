/*
 * Lists the given image files in a single-selection table with a checkbox column, and previews
 * whichever row is selected. The table model wraps each file in an ImageInfo tagged JPEG, JPEG
 * 2000 or Invalid. Only rows that are not Invalid report an enabled checkbox and get a preview. A
 * selection change drives ImagePreviewPanel, which loads, scales and caches the image or shows a
 * message instead. The wizard calls selectFirstValidImage when its dialog is shown, and
 * getSelectedImageFiles reads the checked rows back in model order.
 */
package com.torvodor.viewer.wizard.jpegselection;

import com.torvodor.viewer.synth.ui.common.CustomTableScrollPanel;
import com.torvodor.viewer.ui.table.TableWithCheckBoxColumn;
import com.torvodor.viewer.util.FileUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

import org.apache.log4j.Logger;

/**
 * This panel of the Non-DICOM Image Selection Wizard allows the user to select
 * one or more JPEG or JPEG 2000 files to import as a new study.  It also
 * provides a preview of the image.
 */
public class SelectJPEGPanel extends JPanel {
	private static final long serialVersionUID = 1926017421577845437L;
	
	private static final Logger itsLogger = Logger.getLogger(SelectJPEGPanel.class);

	/**
	 * These strings are both the text shown in the File Type column and the validity tag, since
	 * ImageInfo.isValidForImport compares against INVALID_FILETYPE.
	 */
	private static final String JPEG_FILETYPE = "JPEG";
	private static final String JPEG_2000_FILETYPE = "JPEG 2000";
	private static final String INVALID_FILETYPE = "Invalid";

	/**
	 * JPEG is tested before JPEG 2000, so a file both checks accept is labelled JPEG. A file
	 * neither accepts is Invalid, which disables its checkbox and its preview.
	 */
	private static String getFileType(File imageFile) {
		if(FileUtils.isJPEG(imageFile))
			return JPEG_FILETYPE;
		else if(FileUtils.isJP2(imageFile))
			return JPEG_2000_FILETYPE;
		else
			return INVALID_FILETYPE;
	}

	private static final String selectImageMessage = "Select an Image to Preview";
	private static final String invalidImageMessage = "The selected image is not valid for import.";
	private static final String cannotPreviewImageMessage = "The selected image is valid for import, but cannot be previewed.";

	private final ImageTable imageTable = new ImageTable();
	private final ImageTableModel imageTableModel;
	private final ImagePreviewPanel imagePreviewPanel = new ImagePreviewPanel();

	public SelectJPEGPanel(LinkedList<File> imageFiles) {
		this.imageTableModel = new ImageTableModel(imageFiles);
		initGUI();
	}

	private void initGUI() {
		setLayout(new GridBagLayout());

		// Add the image selection table to the first row
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(0, 0, 10, 0);
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		add(getImageTablePanel(), c);
		
		// Add the image preview pane to the second row
		c.gridy = 1;
		// Only the preview row has vertical weight, so it takes all extra height while the table
		// keeps the 207-pixel preferred height set in getImageTablePanel.
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;
		add(imagePreviewPanel, c);
	}
	
	/**
	 * Automatically selects the first image that is suitable for import.
	 */
	public void selectFirstValidImage() {
		// Walks rows in view order but converts each to a model index before testing validity, so
		// the first valid row as displayed is chosen. With no valid rows, nothing is selected.
		int numRows = imageTable.getRowCount();
		for(int rowIndex=0; rowIndex<numRows; rowIndex++) {
			int modelIndex = imageTable.convertRowIndexToModel(rowIndex);
			if(imageTableModel.getRow(modelIndex).isValidForImport()) {
				// Changing the selection fires the listener in ImageTable, which loads the preview
				// for this row.
				imageTable.changeSelection(rowIndex, 0, false, false);
				break;
			}
		}
	}

	private JPanel imageTablePanel;
	/**
	 * Built lazily and reused, so the path renderer and the column widths are attached only on the
	 * first call.
	 */
	private JPanel getImageTablePanel() {
		if(imageTablePanel == null) {
			imageTablePanel = new CustomTableScrollPanel("Non-DICOM Images", imageTable, false, imageTableModel);
			imageTablePanel.setPreferredSize(new Dimension(0, 207));
			imageTable.initCheckBoxColumn(true);
			
			// Add a column renderer to handle the long column paths
			TableColumn filePathColumn = imageTable.getColumnModel().getColumn(ImageTableModel.FILEPATH_COLUMNINDEX);
			filePathColumn.setCellRenderer(new FilePathCellRenderer());
			
			TableColumn fileTypeColumn = imageTable.getColumnModel().getColumn(ImageTableModel.FILETYPE_COLUMNINDEX);
			// Equal minimum and maximum pin the File Type column at 75 pixels, so it never
			// stretches when the table is resized.
			fileTypeColumn.setMinWidth(75);
			fileTypeColumn.setMaxWidth(75);
		}

		return imageTablePanel;
	}

	/**
	 * Returns the list of images chosen by the user during the wizard.
	 */
	public LinkedList<File> getSelectedImageFiles() {
		// Checked state lives in each ImageInfo rather than in the view, so files come back in
		// their original order. The list is empty until the user ticks a box, because isSelected
		// starts false.
		LinkedList<File> selectedImageFiles = new LinkedList<File>();
		int numImages = imageTableModel.getRowCount();
		for(int i=0; i<numImages; i++) {
			ImageInfo imageInfo = imageTableModel.getRow(i);
			if(imageInfo.isSelected)
				selectedImageFiles.add(imageInfo.imageFile);
		}
		return selectedImageFiles;
	}
	
	private class ImageTable extends TableWithCheckBoxColumn {
		private static final long serialVersionUID = -2982723656614760343L;

		public ImageTable() {
			super();
			// Single selection makes getMinSelectionIndex in the listener the one selected row.
			setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			getSelectionModel().addListSelectionListener(new ListSelectionListener() {
				@Override
				public void valueChanged(ListSelectionEvent e) {
					// An empty selection shows the prompt. A selected Invalid row shows a message
					// instead of trying to load the file.
					ListSelectionModel selectionModel = (ListSelectionModel)e.getSource();
					if(selectionModel.isSelectionEmpty())
						imagePreviewPanel.displayMessage(selectImageMessage);
					else {
						ImageInfo imageInfo = imageTableModel.getRow(selectionModel.getMinSelectionIndex());
						if(imageInfo.isValidForImport())
							imagePreviewPanel.setImage(imageInfo.imageFile);
						else
							imagePreviewPanel.displayMessage(invalidImageMessage);
					}
				}
			});
		}
		
		@Override
		public void changeSelection(int rowIndex, int columnIndex, boolean toggle, boolean extend) {
			// Whatever column is clicked or requested, the selection moves to the view position of
			// model column 0, so the checkbox column always holds the focus.
			super.changeSelection(rowIndex, convertColumnIndexToView(0), toggle, extend);
		}
	}

	private class ImageTableModel extends TableWithCheckBoxColumn.TableWithCheckBoxColumnTableModel {
		private static final long serialVersionUID = 3848136191320277362L;
		
		/**
		 * These indices must match the positions in columnNames and the cases in getValueAt.
		 */
		public static final int FILEPATH_COLUMNINDEX = 1;
		public static final int FILETYPE_COLUMNINDEX = 2;
		
		private final String[] columnNames = {"Select", "Image File", "File Type"};
		
		private ArrayList<ImageInfo> imageInfos;

		public ImageTableModel(LinkedList<File> imageFiles) {
			this.imageInfos = new ArrayList<ImageInfo>(imageFiles.size());
			for(File imageFile : imageFiles)
				imageInfos.add(new ImageInfo(imageFile, getFileType(imageFile)));
		}

		public ImageInfo getRow(int rowIndex) {
			return imageInfos.get(rowIndex);
		}

		@Override
		public int getRowCount() {
			return imageInfos.size();
		}

		@Override
		public int getColumnCount() {
			return columnNames.length;
		}

		@Override
		public String getColumnName(int col) {
			return columnNames[col];
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			// Column 1 returns the File object itself, not a string, because FilePathCellRenderer
			// only shortens values that are File instances.
			ImageInfo imageInfo = imageInfos.get(rowIndex); 
			switch(columnIndex) {
			case 0:
				return imageInfo.isSelected;
			case FILEPATH_COLUMNINDEX:
				return imageInfo.imageFile;
			case FILETYPE_COLUMNINDEX:
				return imageInfo.fileType;
			}
			return null;
		}

		@Override
		public void setValueAt(Object value, int rowIndex, int colIndex) {
			// Only the checkbox column accepts writes, and only Boolean values; anything else is
			// ignored. The ImageInfo flag is updated before the base model is told.
			if(colIndex==0 && value instanceof Boolean) {
				imageInfos.get(rowIndex).isSelected = (Boolean)value;
				super.setValueAt(value, rowIndex, colIndex);
			}
		}

		@Override
		protected boolean isCheckBoxEnabled(int rowIndex) {
			// A row's checkbox is reported enabled only when its file type is not Invalid.
			return getRow(rowIndex).isValidForImport();
		}
	}

	private class FilePathCellRenderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = -2140871102673267511L;
		
		/**
		 * Maps each full path to its display text. The text is computed with the column width in
		 * effect when that path is first drawn, and it is reused after that.
		 */
		private final HashMap<String, String> shortenedFilePaths = new HashMap<String, String>();

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			if(value instanceof File) {
				// Get the shortened file path--shorten and cache the value if necessary
				String path = ((File)value).toString();
				String shortenedPath = shortenedFilePaths.get(path);
				if(shortenedPath == null) {
					// The leading space added to the path and the 4-pixel margin both come out of
					// the width budget before any shortening.
					int maxWidth = table.getColumnModel().getColumn(column).getWidth();
					shortenedPath = getShortenedFilePath(table.getGraphics(), " " + path, maxWidth-4);
					
					shortenedFilePaths.put(path, shortenedPath);
				}
				
				// Set the text, foreground, and background colors as done in the parent class.
				super.getTableCellRendererComponent(table, shortenedPath, isSelected, hasFocus, row, column);
			}
			return this;
		}

		/**
		 * Repeatedly shortens the given input path string by removing the middle section until
		 * the path string is small enough to fit into the given maximum width (when measured
		 * with the given graphic's font metric).
		 */
		private String getShortenedFilePath(Graphics graphics, String path, int maxWidth) {
			FontMetrics metrics = graphics.getFontMetrics();
			if(metrics.stringWidth(path) <= maxWidth)
				return path;
			
			LinkedList<Integer> sectionIndicesRemaining = new LinkedList<Integer>();
			// Splits on backslash only. A path without a backslash gives one section, which hits
			// toRemove == 0 below and comes back unshortened.
			String[] sections = path.split("\\\\");
			int numSections = sections.length;
			for(int i=0; i<numSections; i++)
				sectionIndicesRemaining.add(i);
			
			// Each pass drops the middle remaining section and rebuilds the path with " ... " in
			// the gap, using File.separator. Example with a backslash separator, "
			// C:\a\b\c\file.jpg" (5 sections): pass 1 removes b, giving " C:\a\ ... \c\file.jpg";
			// pass 2 removes c; pass 3 removes a, giving " C:\ ... \file.jpg". With 2 sections
			// left, toRemove is 1, the last index, so that string is returned even if it is still
			// too wide.
			while(true) {
				int numSectionIndices = sectionIndicesRemaining.size();
				int toRemove = (int)Math.floor(numSectionIndices / 2.0);

				// We've shortened down to a single slot--don't shorten more
				if(toRemove == 0 || toRemove == numSectionIndices-1)
					return path;
				
				sectionIndicesRemaining.remove(toRemove);
				numSectionIndices = sectionIndicesRemaining.size();
				
				StringBuilder shortenedPath = new StringBuilder();
				
				int i=0;
				for(Integer sectionIndex : sectionIndicesRemaining) {
					// The marker goes before the section that now sits in the removed slot, which
					// is exactly where the dropped section was.
					if(i == toRemove) {
						shortenedPath.append(" ... ");
						shortenedPath.append(File.separator);
					}
					
					shortenedPath.append(sections[sectionIndex]);
					if(i < numSectionIndices-1)
						shortenedPath.append(File.separator);
					
					i++;
				}
				path = shortenedPath.toString();
				
				if(metrics.stringWidth(path) <= maxWidth)
					return path;
			}
		}
	}
	
	private class ImagePreviewPanel extends JPanel {
		private static final long serialVersionUID = 8319914358015694263L;
		
		/**
		 * Shows either an icon or a text message, never both, because setImage and displayMessage
		 * each clear the other.
		 */
		private final JLabel imagePreviewDisplayArea = new JLabel(selectImageMessage, SwingConstants.CENTER);

		/**
		 * Scaled icons are cached per file at the display-area size in effect when first loaded,
		 * so later resizing does not rescale a cached preview. Files that failed once are
		 * remembered and never reloaded.
		 */
		private final HashMap<File, ImageIcon> scaledImages = new HashMap<File, ImageIcon>();
		private final HashSet<File> imagesWithErrors = new HashSet<File>();
		
		public ImagePreviewPanel() {
			this.setBorder(BorderFactory.createTitledBorder(null, "Preview", TitledBorder.LEADING, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 12)));
			setLayout(new GridBagLayout());

			GridBagConstraints c = new GridBagConstraints();
			c.insets = new Insets(0, 10, 0, 0);
			c.weightx = 1;
			c.weighty = 1;
			c.fill = GridBagConstraints.BOTH;
			c.anchor = GridBagConstraints.CENTER;
			add(imagePreviewDisplayArea, c);
		}
		
		public void setImage(File imageFile) {
			if(imagesWithErrors.contains(imageFile)) {
				displayMessage(cannotPreviewImageMessage);
				return;
			}
			
			try {
				ImageIcon icon = scaledImages.get(imageFile);
				if(icon == null) {
					// Load the image and scale to fit into the display area if necessary.
					// Note that we only scale the image down, never up.
					BufferedImage originalImage = ImageIO.read(imageFile);
					// ImageIO.read returns null when no installed reader accepts the file, and the
					// getWidth call then throws into the catch below. Such files are marked
					// unpreviewable while staying valid for import.
					Dimension scaledDimension = getScaledWidthHeight(originalImage.getWidth(),
							originalImage.getHeight(),
							imagePreviewDisplayArea.getWidth(),
							imagePreviewDisplayArea.getHeight());
					
					Image scaledImage;
					// A null from getScaledWidthHeight means the image already fits, so the
					// original is shown at full size.
					if(scaledDimension != null)
						scaledImage = originalImage.getScaledInstance(scaledDimension.width, scaledDimension.height, Image.SCALE_SMOOTH);
					else
						scaledImage = originalImage;
					
					icon = new ImageIcon(scaledImage);
					scaledImages.put(imageFile, icon);
				}
				
				imagePreviewDisplayArea.setText(null);
				imagePreviewDisplayArea.setIcon(icon);
			}
			catch(Throwable t) {
				// Any failure while loading or scaling falls back to the preview message.
				itsLogger.warn("Image " + imageFile + " could not be previewed.");
				
				// Recording the file makes later selections go straight to the message without
				// retrying the load.
				imagesWithErrors.add(imageFile);
				displayMessage(cannotPreviewImageMessage);
			}
		}

		/**
		 * If the requested image width and height dimensions need to be scaled down
		 * to fit within the given maximum width and height, the scaled width and height
		 * is returned.  Otherwise, null is returned.
		 */
		private Dimension getScaledWidthHeight(double imageWidth, double imageHeight, double displayAreaWidth, double displayAreaHeight) {
			// Each axis that overflows gets its own shrink factor, and the smaller factor is
			// applied to both, which keeps the aspect ratio. Example: a 1600x900 image in an
			// 800x600 area gives factors 0.5 and 0.667, so 0.5 is used and the result is 800x450.
			// A 400x300 image in the same area returns null.
			double amountTooHigh = imageHeight-displayAreaHeight;
			double amountTooWide = imageWidth-displayAreaWidth;

			double scaleFactorWidth=1, scaleFactorHeight=1;
			boolean needsScaling = false;

			if(amountTooWide > 0) {
				scaleFactorWidth = displayAreaWidth/imageWidth;
				needsScaling = true;
			}
			if(amountTooHigh > 0) {
				scaleFactorHeight = displayAreaHeight/imageHeight;
				needsScaling = true;
			}

			if(needsScaling) {
				double scaleFactor = Math.min(scaleFactorWidth, scaleFactorHeight);
				// Flooring keeps the scaled size within the display area rather than rounding one
				// pixel past it.
				return new Dimension((int)Math.floor(imageWidth*scaleFactor), (int)Math.floor(imageHeight*scaleFactor));
			}
			else
				return null;
		}
		
		public void displayMessage(String message) {
			// The icon is cleared first so the label shows only the message text.
			imagePreviewDisplayArea.setIcon(null);
			imagePreviewDisplayArea.setText(message);
		}
	}

	private class ImageInfo {
		private Boolean isSelected = false;
		private final File imageFile;
		private final String fileType;

		public ImageInfo(File imageFile, String fileType) {
			this.imageFile = imageFile;
			this.fileType = fileType;
		}

		/**
		 * Validity depends only on the file type fixed at construction, so it never changes for a
		 * row.
		 */
		public boolean isValidForImport() {
			return !fileType.equals(INVALID_FILETYPE);
		}
	}
}
