/*
 * Carries a study's ten custom tag values as plain nullable strings, each with its own getter and
 * setter and no shared state or validation, so a caller may fill or read any tag in any order.
 */
package com.torvodor.viewer.customtag;

/**
 * The values of a study's ten custom tags, as the study query result gives them: one attribute
 * each, CustomTag_1 to CustomTag_10. A tag without a value stays null.
 */
public class CustomTags {

	/**
	 * Each field starts null and keeps whatever its setter last received, null or empty included;
	 * nothing checks or trims the value.
	 */
	private String itsCustomTag_1;
	private String itsCustomTag_2;
	private String itsCustomTag_3;
	private String itsCustomTag_4;
	private String itsCustomTag_5;
	private String itsCustomTag_6;
	private String itsCustomTag_7;
	private String itsCustomTag_8;
	private String itsCustomTag_9;
	private String itsCustomTag_10;

	/**
	 * Getters return the stored value unchanged, so a tag that was never set reads as null and
	 * callers must handle that.
	 */
	public String getCustomTag_1() {
		return itsCustomTag_1;
	}

	public void setCustomTag_1(String theValue) {
		itsCustomTag_1 = theValue;
	}

	public String getCustomTag_2() {
		return itsCustomTag_2;
	}

	public void setCustomTag_2(String theValue) {
		itsCustomTag_2 = theValue;
	}

	public String getCustomTag_3() {
		return itsCustomTag_3;
	}

	public void setCustomTag_3(String theValue) {
		itsCustomTag_3 = theValue;
	}

	public String getCustomTag_4() {
		return itsCustomTag_4;
	}

	public void setCustomTag_4(String theValue) {
		itsCustomTag_4 = theValue;
	}

	public String getCustomTag_5() {
		return itsCustomTag_5;
	}

	public void setCustomTag_5(String theValue) {
		itsCustomTag_5 = theValue;
	}

	public String getCustomTag_6() {
		return itsCustomTag_6;
	}

	public void setCustomTag_6(String theValue) {
		itsCustomTag_6 = theValue;
	}

	public String getCustomTag_7() {
		return itsCustomTag_7;
	}

	public void setCustomTag_7(String theValue) {
		itsCustomTag_7 = theValue;
	}

	public String getCustomTag_8() {
		return itsCustomTag_8;
	}

	public void setCustomTag_8(String theValue) {
		itsCustomTag_8 = theValue;
	}

	public String getCustomTag_9() {
		return itsCustomTag_9;
	}

	public void setCustomTag_9(String theValue) {
		itsCustomTag_9 = theValue;
	}

	public String getCustomTag_10() {
		return itsCustomTag_10;
	}

	/**
	 * Tag 10 is the last one; the numbering runs from 1 to 10, with no tag 0 and no eleventh tag.
	 */
	public void setCustomTag_10(String theValue) {
		itsCustomTag_10 = theValue;
	}
}
