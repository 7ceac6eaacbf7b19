/*
 * Records a DICOM instance that could not be handled, as its file path plus a map from integer tag
 * keys to string values. The map is seeded with the SOP Instance UID in the constructor and
 * extended through addDicomData. It is read back only through an unmodifiable view, and toString
 * renders the path and UID, and the class and transfer syntax UIDs only when they are present.
 */
package com.torvodor.viewer.synth.osc.model;

import com.torvodor.util.StringUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class UnSupportedInstanceDetails{

	private final Map<Integer, String> unSupportedDicomData;

	private final String filePath;

	/**
	 * Both arguments must be non-null and non-empty, otherwise a RuntimeException is thrown, so
	 * every instance has a path and a UID entry.
	 */
	public UnSupportedInstanceDetails(final String sopInstanceUid, final String filePath) {
		if(!StringUtils.isNullOrEmpty(sopInstanceUid) && !StringUtils.isNullOrEmpty(filePath)) {
			this.filePath = filePath;
			this.unSupportedDicomData = new HashMap<Integer, String>();
			// (0008,0018) SOP Instance UID
			this.unSupportedDicomData.put(524312, sopInstanceUid);
		}else {
			throw new RuntimeException("sopInstanceUid and/or filePath of the affected instance is invalid.");
		}
	}

	public String getFilePath() {
		return filePath;
	}

	/**
	 * The view is backed by the live map, so later addDicomData calls show through it, but callers
	 * cannot write to it.
	 */
	public Map<Integer,String> getUnSupportedDicomData(){
		return Collections.unmodifiableMap(unSupportedDicomData);
	}

	/**
	 * Only the first value stored for a tag is kept; later calls for that tag, including the UID
	 * tag set in the constructor, are ignored.
	 */
	public void addDicomData(final Integer dicomTag, final String value) {
		if(unSupportedDicomData.get(dicomTag) == null) {
			unSupportedDicomData.put(dicomTag, value);
		}
	}

	@Override
	public String toString() {
		final StringBuilder details = new StringBuilder();
		details.append("[Instance File: ").append(this.filePath).append(" ");
		// (0008,0018) SOP Instance UID
		details.append(System.lineSeparator()).append("SOPInstanceUID: ").append(this.unSupportedDicomData.get(524312));
		// (0008,0016) SOP Class UID
		if(this.unSupportedDicomData.get(524310) != null) {
			details.append(System.lineSeparator()).append("SOPClassUID: ").append(this.unSupportedDicomData.get(524310));
		}
		// (0002,0010) Transfer Syntax UID
		if(this.unSupportedDicomData.get(131088) != null) {
			details.append(System.lineSeparator()).append("TransferSyntaxUID: ").append(this.unSupportedDicomData.get(131088));
		}
		details.append("]");
		return details.toString();
	}
}
