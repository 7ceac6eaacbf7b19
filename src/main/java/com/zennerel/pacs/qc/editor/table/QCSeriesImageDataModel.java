/*
 * Presents the images of one series as rows of a quality-control table, one row per DICOM instance
 * in the order the series lists them. The Series constructor wraps each instance in a
 * QCImageSummary and indexes it by UIDs. getValueAt turns a column index into a column name via
 * getTableColumnMetaData and then reads that cell from the instance, its DICOM object proxy or the
 * owning study. Selection state lives in each summary and is changed by the selection methods,
 * which fire table changes. Thumbnails reach the summaries through requestThumbnails and
 * thumbnailChanged, and column preferences are looked up by series modality.
 */
package com.zennerel.pacs.qc.editor.table;

import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.dicomproxy.DICOMProxyException;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.QCTablePreference;
import com.torvodor.study.model.DICOMInstance;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.study.model.StudyInfo;
import com.torvodor.util.DICOMDateTimeFormat;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.Thumbnail;
import com.torvodor.viewer.app.ThumbnailChangeEvent;
import com.torvodor.viewer.app.ThumbnailManager;
import com.torvodor.viewer.synth.osc.model.TableColumnMetaData;
import com.torvodor.viewer.synth.osc.ui.DateCellRenderer;
import com.torvodor.viewer.ui.UIUtilities;
import com.zennerel.pacs.services.PreferenceDto;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

public class QCSeriesImageDataModel extends AbstractQCTableDataModel {

	private static final long serialVersionUID = 6209399422850654824L;

	/**
	 * Row list: position in this list is the model row index used by every row-based method here.
	 */
	protected List<QCImageSummary> itsData;

	/**
	 * Series whose instances form the rows; also supplies the modality and, through its owner, the
	 * study and patient.
	 */
	private Series itsSeries;

	private static final Logger itsLogger = Logger.getLogger(QCSeriesImageDataModel.class);

	// Map to hold the row indexes
	private Map<String, Integer> itsSOPID_RowMap;

	// Map to find the image summary by its server independent SOP instance UID.
	private Map<String, QCImageSummary> itsQCImageSummaryIndex;

	private static final String IMAGE_INFORMATION_LABEL = "Image Information";

	/**
	 * Leaves itsData and both maps null, so the row methods here need an instance built with the
	 * Series constructor.
	 */
	public QCSeriesImageDataModel() {

	}

	public QCSeriesImageDataModel(final Series theSeries) {
		itsSeries = theSeries;
		int aDicomInstanceCount = itsSeries.getDICOMInstanceCount();

		// Capacity comes from the instance count so the list and maps need not grow while the loop
		// fills them.
		itsData = new ArrayList<QCImageSummary>(aDicomInstanceCount);
		itsSOPID_RowMap = new HashMap<String, Integer>(aDicomInstanceCount);
		itsQCImageSummaryIndex = new HashMap<String, QCImageSummary>(aDicomInstanceCount);
		int aKey = 0;
		if (itsSeries != null) {
			List<DICOMInstance> aDicomInstanceList = itsSeries.getDicomInstanceList();
			for (DICOMInstance aDICOMInstance : aDicomInstanceList) {
				QCImageSummary aQCImageSummary = new QCImageSummary(aDICOMInstance);
				// aKey counts rows in loop order, so the first instance maps to 0, the second to
				// 1, matching its index in itsData.
				itsSOPID_RowMap.put(aDICOMInstance.getSOPInstanceUID(), aKey++);
				itsQCImageSummaryIndex.put(aDICOMInstance.getServerIndependentSOPInstanceUID(), aQCImageSummary);
				itsData.add(aQCImageSummary);
			}

		}

	}

	/**
	 * Looks up by server-independent UID; returns null when no row of this series has that UID.
	 */
	public QCImageSummary getQCImageSummary(String theServerIndependantSOPUid) {
		return itsQCImageSummaryIndex.get(theServerIndependantSOPUid);
	}

	@Override
	public int getRowCount() {
		return itsData.size();
	}

	@Override
	public Object getValueAt(int theRow, int theCol) {

		Object aReturnValue = null;

		QCImageSummary aSummary = null;
		try {
			// An index past the row list is logged and yields an empty cell instead of an
			// exception reaching the table.
			aSummary = itsData.get(theRow);
		} catch (IndexOutOfBoundsException anException) {
			itsLogger.error("Invalid row index:" + theRow + ". Possible error when converting the Row index to model.");
			return null;
		}

		DICOMInstance aImage = aSummary.getDicomInstance();
		DICOMDataObjectProxy aDicomObject = aImage.getDICOMObject();
		if (aDicomObject == null) {
			itsLogger.warn("getValueAt(): Error in retriving DICOMDataObjectProxy from the Image");
		}


		// Width and height are read once per cell request and only for Image instances; other
		// instance types leave aDim null so NRows and NColumns stay empty.
		int[] aDim = null;
		if (aImage instanceof Image) {
			aDim = new int[2];
			((Image) aImage).getDimensions(aDim);
		}

		// Columns are matched by name, case-insensitively, so the names here must equal those
		// added in getTableColumnMetaData; branches are tested in order and the first match wins.
		String aColumn = getTableColumnMetaData().get(theCol).getColumnName();

		if ("Select".equalsIgnoreCase(aColumn)) {
			aReturnValue = aSummary.getDataSelection();
		} else if ("Thumbnail".equalsIgnoreCase(aColumn)) {
			aReturnValue = aSummary.getThumbnailIcon();
		} else if ("Image Type".equalsIgnoreCase(aColumn)) {
			try {
				if (aDicomObject != null) {
					// Reads the value as a string from the DICOM object by its numeric key; a
					// missing proxy or a proxy error leaves the cell null.
					aReturnValue = aDicomObject.getString(524296);
				}
			} catch (DICOMProxyException an) {
				itsLogger.error("Error in retriving Image Type");
			}
		} else if ("Image Date & Time".equalsIgnoreCase(aColumn)) {
			// Date and time strings are joined into one string before parsing into the Date this
			// column declares.
			aReturnValue = DICOMDateTimeFormat.parse(aImage.getImageDate() + aImage.getImageTime());
		} else if ("Acquisition Date & Time".equalsIgnoreCase(aColumn)) {
			try {
				if (aDicomObject != null) {
					// The combined value is tried first; the separate date and time are consulted
					// only when it is absent or does not parse.
					String aDate = aDicomObject.getString(524330);
					aReturnValue = aDate == null ? null : DICOMDateTimeFormat.parse(aDate);
					if (aReturnValue == null) {
						// Fall back to the separate acquisition date and acquisition time
						String acDate = aDicomObject.getString(524322);
						String acTime = aDicomObject.getString(524338);
						// With date D and time T the parser gets D followed by T; with only one
						// present, that one alone is parsed.
						if (acDate != null && acTime != null) {
							aReturnValue = DICOMDateTimeFormat.parse(acDate + acTime);
						} else if (acDate != null) {
							aReturnValue = DICOMDateTimeFormat.parse(acDate);
						} else if (acTime != null) {
							aReturnValue = DICOMDateTimeFormat.parse(acTime);
						}
					}
				}
			} catch (DICOMProxyException an) {
				itsLogger.error("Error in retriving Image acquisition date.");
			}
		} else if ("Image Number".equalsIgnoreCase(aColumn)) {
			try {
				String anImageNumber = aImage.getImageNumber();
				if (!StringUtils.isNullOrEmpty(anImageNumber)) {
					// Whitespace is trimmed first, so " 12 " becomes 12; text such as "12a"
					// throws, is logged, and leaves the cell null.
					aReturnValue = Integer.parseInt(anImageNumber.trim());
				}
			} catch (NumberFormatException e) {
				itsLogger.error("Problem parsing image number: ", e);
			}
		} else if ("NRows".equalsIgnoreCase(aColumn)) {
			if (aDim != null && aDim.length > 1) {
				// NRows takes the second element filled by getDimensions and NColumns the first.
				aReturnValue = aDim[1];
			}
		} else if ("NColumns".equalsIgnoreCase(aColumn)) {
			if (aDim != null && aDim.length > 0) {
				aReturnValue = aDim[0];
			}
		}

		else if ("Pixel Spacing".equalsIgnoreCase(aColumn)) {
			// Non-Image instances show an empty string because pixel spacing is only available on
			// Image.
			aReturnValue = (aImage instanceof Image) ? ((Image) aImage).getPixelSpacing(0) : "";
		} else if ("Repetition Time".equalsIgnoreCase(aColumn)) {
			// Image Repetation time
			try {
				if (aDicomObject != null) {
					aReturnValue = aDicomObject.getString(1572992);
				}
			} catch (DICOMProxyException an) {
				itsLogger.error("Error in retriving Repetation time.");
			}
		} else if ("Echo Time".equalsIgnoreCase(aColumn)) {
			// Image echo time
			try {
				if (aDicomObject != null) {
					aReturnValue = aDicomObject.getString(1572993);
				}
			} catch (DICOMProxyException an) {
				itsLogger.error("Error in retriving Repetation time.");
			}
		} else if ("Echo Numbers".equalsIgnoreCase(aColumn)) {
			aReturnValue = (aImage instanceof Image) ? ((Image) aImage).getEchoNumbers() : "";

		} else if ("Temporal Position Identifier".equalsIgnoreCase(aColumn)) {
			// Image Temporal Position Identifier
			try {
				if (aDicomObject != null) {
					aReturnValue = aDicomObject.getString(2097408);
				}
			} catch (DICOMProxyException an) {
				itsLogger.error("Error in retriving Temporal Position indentifier time.");
			}
		} else if ("Image Position".equalsIgnoreCase(aColumn)) {
			// Image Position
			try {
				if (aDicomObject != null) {
					aReturnValue = aDicomObject.getString(2097202);
				}
			} catch (DICOMProxyException an) {
				itsLogger.error("Error in retriving Image Position.");
			}
		} else if ("Contrast Bolus".equalsIgnoreCase(aColumn)) {
			// Contrast Bolus Agent
			try {
				if (aDicomObject != null) {
					aReturnValue = aDicomObject.getString(1572880);
				}
			} catch (DICOMProxyException an) {
				itsLogger.error("Error in retriving Image Contrast Bolus Agent.");
			}
		} else if ("Slice Thickness".equalsIgnoreCase(aColumn)) {
			aReturnValue = (aImage instanceof Image) ? ((Image) aImage).getSliceThickness(0) : "";
		} else if ("KVP".equalsIgnoreCase(aColumn)) {
			// KVP
			try {
				if (aDicomObject != null) {
					aReturnValue = aDicomObject.getString(1572960);
				}
			} catch (DICOMProxyException an) {
				itsLogger.error("Error in retriving Image KVP.");
			}
		} else if ("X-Ray Tube Current".equalsIgnoreCase(aColumn)) {
			try {
				if (aDicomObject != null) {
					aReturnValue = aDicomObject.getString(1577297);
				}
			} catch (DICOMProxyException an) {
				itsLogger.error("Error in retriving X-Ray tube current.");
			}
		} else if ("Gantry".equalsIgnoreCase(aColumn)) {
			try {
				if (aDicomObject != null) {
					aReturnValue = aDicomObject.getString(1577248);
				}
			} catch (DICOMProxyException an) {
				itsLogger.error("Error in retriving Gantary.");
			}
		} else if ("Window Center".equalsIgnoreCase(aColumn)) {
			try {
				if (aDicomObject != null) {
					// Wrapped in AlphaNumericString to match the class declared for this column in
					// getTableColumnMetaData.
					aReturnValue =new AlphaNumericString(aDicomObject.getString(2625616));
					} 
			} catch (DICOMProxyException an) {
				itsLogger.error("Error in retriving Window Center.");
			}
		} else if ("Window Width".equalsIgnoreCase(aColumn)) {
			try {
				if (aDicomObject != null) {
					aReturnValue = new AlphaNumericString(aDicomObject.getString(2625617));
				}
			} catch (DICOMProxyException an) {
				itsLogger.error("Error in retriving Window Center.");
			}

		} else if ("Rescale Slope & Rescale Intercept".equalsIgnoreCase(aColumn)) {
			aReturnValue = (aImage instanceof Image) ? ((Image) aImage).getRescaleSlopeNormalizer() : "";
		} else if ("Sop Instance UID".equalsIgnoreCase(aColumn)) {
			// SOP Instance UID
			try {
				if (aDicomObject != null) {
					aReturnValue = aDicomObject.getString(524312);
				}
			} catch (DICOMProxyException an) {
				itsLogger.error("Error in retriving Image SOPInstanceUID");
			}
		} else if ("Sop Class UID".equalsIgnoreCase(aColumn)) {
			try {
				if (aDicomObject != null) {
					aReturnValue = aDicomObject.getString(524310);
				}
			} catch (DICOMProxyException an) {
				itsLogger.error("Error in retriving Image SOPInstanceUID");
			}
			
		} else if ("Orientation PT".equalsIgnoreCase(aColumn)) {
			try {
				if (aDicomObject != null) {
					aReturnValue = aDicomObject.getString(2097207);
				}
			} catch (DICOMProxyException an) {
				itsLogger.error("Error in retriving Image Orientation Patient");
			}
		} else if ("Slice Location".equalsIgnoreCase(aColumn)) {
			try {
				if (aDicomObject != null) {
					aReturnValue = aDicomObject.getString(2101313);
				}
			} catch (DICOMProxyException an) {
				itsLogger.error("Error in retriving Slice Location");
			}
		} else if ("Photometric Interpretation".equalsIgnoreCase(aColumn)) {
			try {
				if (aDicomObject != null) {
					aReturnValue = aDicomObject.getString(2621444);
				}
			} catch (DICOMProxyException an) {
				itsLogger.error("Error in retriving PhotoMetric Interpretation");
			}
		} else if ("Bits Allocated".equalsIgnoreCase(aColumn)) {
			try {
				if (aDicomObject != null) {
					int[] aResult = new int[1];
					// getUINT16 fills the one-element array and returns whether a value was found;
					// false leaves the cell null, while a missing proxy shows an empty string.
					if (aDicomObject.getUINT16("BitsAllocated", aResult)) {
						aReturnValue = aResult[0];
					}
				} else {
					aReturnValue = "";
				}
			} catch(Exception theException) {
				itsLogger.error("Error in retriving Image Bits allocated");
			}
		}  else if ("Bits Stored".equalsIgnoreCase(aColumn)) {
			try {
				if (aDicomObject != null) {
					int[] aResult = new int[1];
					
					if (aDicomObject.getUINT16("BitsStored", aResult)) {
						aReturnValue = aResult[0];
					}
				} else {
					aReturnValue = "";
				}
			} catch(Exception theException) {
				itsLogger.error("Error in retriving  Image Bits_stored");
			}
			
		}  else if ("Pixel Representation".equalsIgnoreCase(aColumn)) {
			try {
				if (aDicomObject != null) {
					int[] aResult = new int[1];
					if (aDicomObject.getUINT16("PixelRepresentation", aResult)) {
						aReturnValue = aResult[0];
					}
				} else {
					aReturnValue = "";
				}
			} catch (Exception theException) {
				itsLogger.error("Error in retriving Pixel Representation");
			}
			
		}  else if ("Lossy Compression".equalsIgnoreCase(aColumn)) {
			try {
				if (aDicomObject != null) {
					aReturnValue = aDicomObject.getString(2629904);
				} 
			} catch (DICOMProxyException an) {
				itsLogger.error("Error in retriving Lossy Image Compression");
			}
			
		} else if ("Series Instance UID".equalsIgnoreCase(aColumn)) {
			try {
				if (aDicomObject != null) {
					aReturnValue = aDicomObject.getString(2097166);
				}
			} catch (DICOMProxyException an) {
				itsLogger.error("Error in retriving Series Instance UID");
			}
			
		} else if ("No. of Frames".equalsIgnoreCase(aColumn)) {
			try {
				if (aDicomObject != null) {
					aReturnValue = aDicomObject.getString(2621448);
				}
			} catch (DICOMProxyException an) {
				itsLogger.error("Error in retriving Number of Frames");
			}
			
		} else if ("Pixel Padding".equalsIgnoreCase(aColumn)) {
			try {
				if (aDicomObject != null) {
					aReturnValue = aDicomObject.getString(2621728);
				}
			} catch (DICOMProxyException an) {
				itsLogger.error("Error in retriving Pixel Padding");
			}
			
		} else if ("Imager Pixel Spacing".equalsIgnoreCase(aColumn)) {
			try {
				if (aDicomObject != null) {
					aReturnValue = aDicomObject.getString(1577316);
				}
			} catch (DICOMProxyException an) {
				itsLogger.error("Error in retriving Imager Pixel Spacing");
			}
			
		} else if ("Instance Creation Time".equalsIgnoreCase(aColumn)) {
			try {
				if (aDicomObject != null) {
					aReturnValue = aDicomObject.getString(524307);
				}
			} catch (DICOMProxyException an) {
				itsLogger.error("Error in retriving Instance Creation Time");
			}
			
		} else if ("Master IPID".equalsIgnoreCase(aColumn)) {
			// The series' owning study's owner is the StudyInfo holding the patient; a missing
			// study info or patient gives an empty cell.
			StudyInfo aStudy = itsSeries.getOwner().getOwner();
			if (aStudy == null || aStudy.getPatient() == null) {
				return null;
			}

			aReturnValue = aStudy.getPatient().getMasterIPID();
		} else if (QCAttributeColumnConst.MASTER_PID_COLUMN.equalsIgnoreCase(aColumn)) {
			StudyInfo aStudy = itsSeries.getOwner().getOwner();
			if (aStudy == null || aStudy.getPatient() == null) {
				return null;
			}

			aReturnValue = aStudy.getPatient().getMasterPID();
		}  else {
			try {
				// Any column not matched above is resolved by the base class against the owning
				// study, so columns shared with other QC tables need no branch here.
				aReturnValue = super.getCommonValue(itsSeries.getOwner(), theCol);

			} catch (ParseException anException) {
				itsLogger.error(anException.getMessage());
			}
		}

		return aReturnValue;

	}

	@Override
	public void setValueAt(Object theValue, int theRowIndex, int theColumnIndex) {
		// Only the Select column is editable; the stored flag is flipped rather than set from
		// theValue, and the whole table is told to repaint.
		if (getTableColumnMetaData().get(theColumnIndex).getColumnName().equalsIgnoreCase("Select")) {
			itsData.get(theRowIndex).setDataSelection(!itsData.get(theRowIndex).getDataSelection());
			fireTableDataChanged();
		}
		
	}

	@Override
	protected Vector<TableColumnMetaData> getTableColumnMetaData() {
		// Built lazily once; a null or empty vector triggers a rebuild starting from the base
		// class's default columns, to which the image columns are appended.
		if (itsColumnMetaData == null || itsColumnMetaData.size() == 0) {

			itsColumnMetaData = getDefaultTableColumnModel();

			// Each column's name is the key getValueAt compares against, its class tells the table
			// how to render and sort it, and its rank sets its order, increasing by 10 per column.
			TableColumnMetaData aTableColumnMetaData = new TableColumnMetaData("Image Type", 0, String.class);
			aTableColumnMetaData.setRank(80);
			itsColumnMetaData.add(aTableColumnMetaData);

			aTableColumnMetaData = new TableColumnMetaData("Image Date & Time", 0, Date.class);
			aTableColumnMetaData.setRank(90);
			// Date columns get a renderer using the default short date-time format, since
			// getValueAt returns parsed Date values for them.
			aTableColumnMetaData.setCellRenderer(new DateCellRenderer(UIUtilities.getDefaultShortDateTimeFormat()));
			itsColumnMetaData.add(aTableColumnMetaData);

			aTableColumnMetaData = new TableColumnMetaData("Acquisition Date & Time", 0, Date.class);
			aTableColumnMetaData.setCellRenderer(new DateCellRenderer(UIUtilities.getDefaultShortDateTimeFormat()));
			aTableColumnMetaData.setRank(100);
			itsColumnMetaData.add(aTableColumnMetaData);

			aTableColumnMetaData = new TableColumnMetaData("Image Number", 0, Integer.class);
			aTableColumnMetaData.setRank(110);
			itsColumnMetaData.add(aTableColumnMetaData);

			aTableColumnMetaData = new TableColumnMetaData("NRows", 0, Integer.class);
			aTableColumnMetaData.setRank(120);
			itsColumnMetaData.add(aTableColumnMetaData);

			aTableColumnMetaData = new TableColumnMetaData("Pixel Spacing", 0, String.class);
			aTableColumnMetaData.setRank(130);
			itsColumnMetaData.add(aTableColumnMetaData);

			aTableColumnMetaData = new TableColumnMetaData("NColumns", 0, Integer.class);
			aTableColumnMetaData.setRank(140);
			itsColumnMetaData.add(aTableColumnMetaData);

			aTableColumnMetaData = new TableColumnMetaData("Repetition Time", 0, String.class);
			aTableColumnMetaData.setRank(150);
			itsColumnMetaData.add(aTableColumnMetaData);

			aTableColumnMetaData = new TableColumnMetaData("Echo Time", 0, String.class);
			aTableColumnMetaData.setRank(160);
			itsColumnMetaData.add(aTableColumnMetaData);

			aTableColumnMetaData = new TableColumnMetaData("Echo Numbers", 0, Integer.class);
			aTableColumnMetaData.setRank(170);
			itsColumnMetaData.add(aTableColumnMetaData);

			aTableColumnMetaData = new TableColumnMetaData("Temporal Position Identifier", 0, String.class);
			aTableColumnMetaData.setRank(180);
			itsColumnMetaData.add(aTableColumnMetaData);

			aTableColumnMetaData = new TableColumnMetaData("Image Position", 0, String.class);
			aTableColumnMetaData.setRank(190);
			itsColumnMetaData.add(aTableColumnMetaData);

			aTableColumnMetaData = new TableColumnMetaData("Contrast Bolus", 0, String.class);
			aTableColumnMetaData.setRank(200);
			itsColumnMetaData.add(aTableColumnMetaData);

			aTableColumnMetaData = new TableColumnMetaData("Slice Thickness", 0, Double.class);
			aTableColumnMetaData.setRank(210);
			itsColumnMetaData.add(aTableColumnMetaData);

			aTableColumnMetaData = new TableColumnMetaData("KVP", 0, String.class);
			aTableColumnMetaData.setRank(220);
			itsColumnMetaData.add(aTableColumnMetaData);

			aTableColumnMetaData = new TableColumnMetaData("X-Ray Tube Current", 0, String.class);
			aTableColumnMetaData.setRank(230);
			itsColumnMetaData.add(aTableColumnMetaData);

			aTableColumnMetaData = new TableColumnMetaData("Gantry", 0, String.class);
			aTableColumnMetaData.setRank(240);
			itsColumnMetaData.add(aTableColumnMetaData);

			aTableColumnMetaData = new TableColumnMetaData("Window Center", 0, AlphaNumericString.class);
			aTableColumnMetaData.setRank(250);
			itsColumnMetaData.add(aTableColumnMetaData);

			aTableColumnMetaData = new TableColumnMetaData("Window Width", 0, AlphaNumericString.class);
			aTableColumnMetaData.setRank(260);
			itsColumnMetaData.add(aTableColumnMetaData);
			
			aTableColumnMetaData = new TableColumnMetaData("Rescale Slope & Rescale Intercept", 0, Double.class);
			aTableColumnMetaData.setRank(270);
			itsColumnMetaData.add(aTableColumnMetaData);
			
			aTableColumnMetaData = new TableColumnMetaData("Sop Instance UID", 0, String.class);
			aTableColumnMetaData.setRank(280);
			itsColumnMetaData.add(aTableColumnMetaData);
			
			aTableColumnMetaData = new TableColumnMetaData("Sop Class UID", 0, String.class);
			aTableColumnMetaData.setRank(290);
			itsColumnMetaData.add(aTableColumnMetaData);
			
			aTableColumnMetaData = new TableColumnMetaData("Orientation PT", 0, String.class);
			aTableColumnMetaData.setRank(300);
			itsColumnMetaData.add(aTableColumnMetaData);
			aTableColumnMetaData = new TableColumnMetaData("Slice Location", 0, String.class);
			aTableColumnMetaData.setRank(310);
			itsColumnMetaData.add(aTableColumnMetaData);
			aTableColumnMetaData = new TableColumnMetaData("Photometric Interpretation", 0, String.class);
			aTableColumnMetaData.setRank(320);
			itsColumnMetaData.add(aTableColumnMetaData);
			aTableColumnMetaData = new TableColumnMetaData("Bits Allocated", 0, String.class);
			aTableColumnMetaData.setRank(330);
			itsColumnMetaData.add(aTableColumnMetaData);
			aTableColumnMetaData = new TableColumnMetaData("Bits Stored", 0, String.class);
			aTableColumnMetaData.setRank(340);
			itsColumnMetaData.add(aTableColumnMetaData);
			aTableColumnMetaData = new TableColumnMetaData("Pixel Representation", 0, String.class);
			aTableColumnMetaData.setRank(350);
			itsColumnMetaData.add(aTableColumnMetaData);
			aTableColumnMetaData = new TableColumnMetaData("Lossy Compression", 0, String.class);
			aTableColumnMetaData.setRank(360);
			itsColumnMetaData.add(aTableColumnMetaData);
			aTableColumnMetaData = new TableColumnMetaData("Series Instance UID", 0, String.class);
			aTableColumnMetaData.setRank(370);
			itsColumnMetaData.add(aTableColumnMetaData);
			aTableColumnMetaData = new TableColumnMetaData("No. of Frames", 0, String.class);
			aTableColumnMetaData.setRank(380);
			itsColumnMetaData.add(aTableColumnMetaData);
			aTableColumnMetaData = new TableColumnMetaData("Pixel Padding", 0, String.class);
			aTableColumnMetaData.setRank(390);
			itsColumnMetaData.add(aTableColumnMetaData);
			aTableColumnMetaData = new TableColumnMetaData("Instance Creation Time", 0, String.class);
			aTableColumnMetaData.setRank(400);
			itsColumnMetaData.add(aTableColumnMetaData);
			// Shares rank 400 with Instance Creation Time, so their relative order depends on how
			// ranks are compared elsewhere.
			aTableColumnMetaData = new TableColumnMetaData("Imager Pixel Spacing", 0, String.class);
			aTableColumnMetaData.setRank(400);
			itsColumnMetaData.add(aTableColumnMetaData);
		}

		return itsColumnMetaData;
	}

	@Override
	public void selectOnlyRowAt(int theRow, boolean theMultiRowSelectionFlag) {
		// Without the multi-row flag all other rows are cleared first, giving a single selection;
		// with it the row is added to the existing selection.
		if (!theMultiRowSelectionFlag) {
			unselectAllRows();
		}
		itsData.get(theRow).setDataSelection(true);
		fireTableDataChanged();

	}

	@Override
	protected void applySelectionForAllRows(boolean theSelection) {
		for (QCImageSummary aSummary : itsData) {
			aSummary.setDataSelection(theSelection);
		}
	}

	@Override
	public int getSelectedItemsCount() {
		// Counts flagged rows with a full scan, so an empty series gives 0.
		int aCount = 0;
		for (QCImageSummary aSummary : itsData) {
			if (aSummary.getDataSelection()) {
				aCount++;
			}
		}
		return aCount;
	}

	@Override
	public void requestThumbnails(ThumbnailManager theThumbnailManager) {
		// A thumbnail already available from the manager is attached at once; otherwise the row
		// keeps its current icon until thumbnailChanged can supply one.
		for (QCImageSummary aQCImageSummary : itsData) {
			DICOMInstance aDicomInstance = aQCImageSummary.getDicomInstance();

			if (aDicomInstance instanceof Image) {
				// Only Image instances get thumbnails; other instance types keep whatever icon
				// their summary holds.
				theThumbnailManager.requestThumbnailImage((Image) aDicomInstance);
				Thumbnail aThumbnail = theThumbnailManager.getThumbnail((Image) aDicomInstance);
				if (aThumbnail != null) {
					aQCImageSummary.setThumbnailIcon(aThumbnail);
					// Fires a full table change for each thumbnail attached, so a series with n
					// ready thumbnails fires n events.
					fireTableDataChanged();
				}
			}

		}

	}

	@Override
	public void thumbnailChanged(ThumbnailManager theManager, ThumbnailChangeEvent theChangeEvent) {
		// Only loading-completed events are acted on; events whose UID is not in this table's
		// index are ignored.
		if (theChangeEvent.getEventType() == ThumbnailChangeEvent.EventType.IMAGE_LOADING_COMPLETED) {
			QCImageSummary aQCImageDataModel = itsQCImageSummaryIndex.get(theChangeEvent.getSOPInstanceUID());
			if (aQCImageDataModel != null) {
				DICOMInstance aDicomInstance = aQCImageDataModel.getDicomInstance();
				if (aDicomInstance instanceof Image) {
					// Get the thumbnails
					Thumbnail thumbnail = theManager.getThumbnail((Image) aDicomInstance);
					if (thumbnail != null) {
						aQCImageDataModel.setThumbnailIcon(thumbnail);
						fireTableDataChanged();
					}
				}
			}
		}

	}

	@Override
	public List<?> getSelectedObject() {
		// Collects the DICOM instances of flagged rows in row order and returns them in a
		// read-only list; no selection gives an empty list.
		List<DICOMInstance> aSelectedList = new ArrayList<DICOMInstance>();

		for (QCImageSummary aSummary : itsData) {
			if (aSummary.getDataSelection()) {
				aSelectedList.add(aSummary.getDicomInstance());
			}
		}
		return Collections.unmodifiableList(aSelectedList);
	}

	@Override
	public void dispose() {

		// Releases each row summary; the row list itself is kept, so rows remain countable after
		// disposal.
		for (QCImageSummary aSummary : itsData) {
			aSummary.dispose();
		}

	}

	@Override
	public Object getRowAt(int theRowIndex) {
		QCImageSummary aQCImageSummary = null;
		// Out-of-range or negative indexes return null here, unlike isRowSelected and
		// setSelection, which index the list directly and throw.
		if (itsData != null && theRowIndex > -1 && theRowIndex < itsData.size()) {
			aQCImageSummary = itsData.get(theRowIndex);
		}
		return aQCImageSummary;
	}

	@Override
	public QCTablePreference getTablePreferences() {
		QCTablePreference aQCTablePreference = null;
		if (itsSeries != null) {
			String aModality = itsSeries.getModality();
			// Preferences are looked up under the image-table key "qcIM" together with the series
			// modality; without a series the result is null.
			aQCTablePreference = PreferenceManager.getInstance().getQCTableColumnPreferences("qcIM", aModality);
		}
		return aQCTablePreference;
	}

	@Override
	public boolean isRowSelected(int theRow) {
		return itsData.get(theRow).getDataSelection();
	}

	@Override
	public Study getRespectiveStudy(int theRow) {
		// All rows belong to the same series, so the row index is not needed and every row maps to
		// the series' owning study.
		return itsSeries.getOwner();
	}

	@Override
	public void setSelection(int theRow, boolean theSelection) {
		// Changes one flag without firing a table event.
		itsData.get(theRow).setDataSelection(theSelection);
	}

	@Override
	public void setSelected(Object[] rowData) {
		
		// Adds selection only: matching rows are flagged, none are cleared; each instance is
		// compared with every row by server-independent UID, so all rows with that UID are
		// flagged.
		for(Object o : rowData) {
			if(o instanceof DICOMInstance) {
				for(QCImageSummary img : itsData) {
					if(img.getServerIndependentSOPInstanceUID().equals(((DICOMInstance)o).getServerIndependentSOPInstanceUID())) {
						img.setDataSelection(true);
					}
				}
				
			} else {
				// Entries that are not DICOM instances are logged and skipped, and the remaining
				// entries are still processed.
				itsLogger.error("passed in data is not DICOMInstance Type. The selection may not be set correctly.");
			}
		}
		
	}

	@Override
	public String getModality() {
		return itsSeries.getModality();
	}

	@Override
	public String getDisplayObjectlevelLabel() {
		return IMAGE_INFORMATION_LABEL;
	}


	@Override
	public int getLastSelectedRow() {
		// Scans from the last row backwards; with five rows where rows 1 and 3 are flagged the
		// result is 3, and with none flagged it is -1.
		int aCount = itsData.size();
		for (int anIndex = aCount-1; anIndex >= 0 ; anIndex--) {
			QCImageSummary aSummary = itsData.get(anIndex);
			if (aSummary.getDataSelection()) {
				return anIndex;
			}
		}
		return -1;
	}


	@Override
	public QCTablePreference getTablePreferences(HashMap<String, PreferenceDto> mTemplateSettings) {
		QCTablePreference aQCTablePreference = null;
		if (itsSeries != null) {
			// The key joins the image-table prefix and modality with a dot, so modality "CT" gives
			// "qcIM.CT".
			String key = "qcIM." + itsSeries.getModality();
			if (mTemplateSettings != null) {
				// With a settings map present, a missing key or empty value gives null, and a
				// value that fails to parse is logged and also gives null.
				if (mTemplateSettings.containsKey(key)) {
					String value = mTemplateSettings.get(key).getValue();
					if (!StringUtils.isNullOrEmpty(value)) {
						try {
							aQCTablePreference = QCTablePreference.getDefaultQCColumnData("qcIM", itsSeries.getModality(), value);
						} catch (Exception e) {
							itsLogger.error("Exception while getting the QC Preference", e);
						}
					}
				}
			} else {
				// Only a null settings map falls back to the preference manager lookup.
				return getTablePreferences();
			}
		}
		return aQCTablePreference;
	}

}
