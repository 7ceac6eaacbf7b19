/*
 * Lists the study and series attributes that a facility mapping can key on; value() and
 * fromValue() convert by exact constant name, so an unknown or differently cased string makes
 * fromValue throw.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * Fields that may be mapped to a specific facility.
 * 
 */
@XmlType(name = "field")
@XmlEnum
public enum Field {


	STUDY_MODALITY,
	STUDY_DESCRIPTION,
	STATION_NAME,
	ANATOMICAL_BODY_PART,
	AETITLE,
	INSTITUTION_NAME,
	STUDY_DATE,
	SERIES_MODALITY,
	SERIES_DESCRIPTION,
	SERIES_NUMBER;

	public String value() {
		return name();
	}

	public static Field fromValue(String v) {
		return valueOf(v);
	}

}
