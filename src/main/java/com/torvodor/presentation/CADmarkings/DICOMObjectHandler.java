/*
 * Static helpers that read named attributes from a DICOMDataObjectProxy item for the CAD markings
 * code. Most getters pass a fixed attribute name to getStringValue, which returns an empty string
 * when the item is null and otherwise returns whatever the proxy's getString gives. getGraphicData
 * and get3rdReferencedContentItemIdentifier call the item directly with no null guard. Every
 * DICOMProxyException raised by the proxy reaches the caller unchanged.
 */
package com.torvodor.presentation.CADmarkings;

import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.dicomproxy.DICOMProxyException;

/**
 * This DICOMObjectHandler class provides convenience methods to DICOM Data Object for VR
 */
public class DICOMObjectHandler {

	public static String getSOPInstanceUID(DICOMDataObjectProxy theSQItem)
			throws DICOMProxyException {

		return DICOMObjectHandler.getStringValue(theSQItem, "SOPInstanceUID");
	}

	public static String getReferencedSOPInstanceUID(
			DICOMDataObjectProxy theSQItem) throws DICOMProxyException {

		return DICOMObjectHandler.getStringValue(theSQItem,
				"ReferencedSOPInstanceUID");
	}

	public static String getValueType(DICOMDataObjectProxy theSQItem)
			throws DICOMProxyException {

		return DICOMObjectHandler.getStringValue(theSQItem, "ValueType");
	}

	public static float[] getGraphicData(DICOMDataObjectProxy theSQItem)
			throws DICOMProxyException {

		// Reads the attribute as a float array straight from the item, so a null item fails here
		// rather than giving an empty result.
		return theSQItem.getFLOATArray("GraphicData");
	}



	public static String getGraphicType(DICOMDataObjectProxy theSQItem)
			throws DICOMProxyException {

		return DICOMObjectHandler.getStringValue(theSQItem, "GraphicType");
	}

	public static String getCodeValue(DICOMDataObjectProxy theSQItem)
			throws DICOMProxyException {

		return DICOMObjectHandler.getStringValue(theSQItem, "CodeValue");
	}

	public static String getCodeMeaning(DICOMDataObjectProxy theSQItem)
			throws DICOMProxyException {

		return DICOMObjectHandler.getStringValue(theSQItem, "CodeMeaning");
	}

	public static String getTextValue(DICOMDataObjectProxy theSQItem)
			throws DICOMProxyException {

		return DICOMObjectHandler.getStringValue(theSQItem, "TextValue");
	}

	public static String getNumericValue(DICOMDataObjectProxy theSQItem)
			throws DICOMProxyException {

		return DICOMObjectHandler.getStringValue(theSQItem, "NumericValue");
	}

	/*
	 * Returns the third ReferencedContentItemIdentifier value, or 0 when
	 * there are fewer than three values.
	 */
	public static int get3rdReferencedContentItemIdentifier(
			DICOMDataObjectProxy theSQItem) throws DICOMProxyException {

		int aValue = 0;

		try {
			// A null array and an array of one or two values both leave aValue at 0, so a missing
			// identifier and a real value of 0 look the same to callers.
			long[] rcii = theSQItem
					.getUINT32Array("ReferencedContentItemIdentifier");
			if (rcii != null) {
				// The unsigned 32-bit value is held in a long and narrowed to int, so values above
				// 2147483647 wrap to negative numbers.
				if (rcii.length > 2)
					aValue = (int) rcii[2];
			}

		} catch (DICOMProxyException anException) {
			throw anException;
		}

		return aValue;
	}

	public static String getSpatialLocationsPreserved(
			DICOMDataObjectProxy theSQItem) throws DICOMProxyException {

		return DICOMObjectHandler.getStringValue(theSQItem,
				"SpatialLocationsPreserved");
	}

	public static String getStringValue(
			DICOMDataObjectProxy theDicomDataObject, String theTag)
			throws DICOMProxyException {

		// The empty-string default is what callers get for a null data object, so they cannot tell
		// it apart from an attribute that is present but empty.
		String aValue = "";

		try {
			if (theDicomDataObject != null) {
				// Only the null object is guarded; a missing tag gives whatever getString returns
				// for it.
				aValue = theDicomDataObject.getString(theTag);
			}
		} catch (DICOMProxyException anException) {
			throw anException;
		}

		return aValue;
	}
}
