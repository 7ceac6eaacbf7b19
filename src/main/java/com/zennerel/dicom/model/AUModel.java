/*
 * Holds one voice clip's waveform bytes and the attributes that describe it, as a plain bean on
 * top of NonImageModel. NonImageModel supplies the SOP instance UID that a series uses to key its
 * clips. Every attribute is a private field whose getter and setter store and return the value as
 * given, with no check or conversion. Counts, sampling frequency and bit depths are kept as text,
 * instance and series numbers as int, and date and time as two separate Date values.
 */
package com.zennerel.dicom.model;

import java.util.Date;

/** A basic voice audio object: its waveform and the attributes that describe it. */
public class AUModel extends NonImageModel {
    /**
     * Every reference field here is null until its setter is called, and no setter rejects null.
     */
    private String itsLoginName;
    /**
     * Each sequence attribute is kept as a single text value, not as a list of items.
     */
    private String itsChannelDefinitionSequence;
    private String itsChannelSourceSequence;
    private String itsCodeMeaning;
    private String itsCodeValue;
    private String itsCodingSchemeDesignator;
    /**
     * Int fields start at 0, so an instance number that was never set cannot be told apart from
     * one set to 0.
     */
    private int itsInstanceNumber;
    /**
     * Date and time are stored as separate Date objects. The setters keep each object as passed,
     * so a caller that later changes one also changes this model.
     */
    private Date itsNonImageDate;
    private Date itsNonImageTime;
    /**
     * Numeric counts are stored as text. A caller that reads a channel count such as "2" must
     * parse it itself and handle null or non-numeric text.
     */
    private String itsNumberofChannels;
    private String itsNumberofWaveformSamples;
    /**
     * The sampling frequency is also text, so it has to be parsed before any arithmetic.
     */
    private String itsSamplingFrequency;
    private String itsSeriesDescription;
    private int itsSeriesNumber;
    private String itsSourceName;
    private String itsStationName;
    /**
     * Bits allocated and bits stored are separate text values, and nothing here relates one to the
     * other.
     */
    private String itsWaveformBitsAllocated;
    private String itsWaveformBitsStored;
    /**
     * Holds the raw waveform bytes: the caller's own array, not a copy.
     */
    private byte[] itsWaveformData;
    private String itsWaveformOriginality;
    private String itsWaveformSampleInterpretation;
    private String itsWaveformSequence;

    public String getLoginName() {
        return itsLoginName;
    }

    public void setLoginName(String theLoginName) {
        itsLoginName = theLoginName;
    }

    public String getChannelDefinitionSequence() {
        return itsChannelDefinitionSequence;
    }

    public void setChannelDefinitionSequence(String theChannelDefinitionSequence) {
        itsChannelDefinitionSequence = theChannelDefinitionSequence;
    }

    public String getChannelSourceSequence() {
        return itsChannelSourceSequence;
    }

    public void setChannelSourceSequence(String theChannelSourceSequence) {
        itsChannelSourceSequence = theChannelSourceSequence;
    }

    public String getCodeMeaning() {
        return itsCodeMeaning;
    }

    public void setCodeMeaning(String theCodeMeaning) {
        itsCodeMeaning = theCodeMeaning;
    }

    public String getCodeValue() {
        return itsCodeValue;
    }

    public void setCodeValue(String theCodeValue) {
        itsCodeValue = theCodeValue;
    }

    public String getCodingSchemeDesignator() {
        return itsCodingSchemeDesignator;
    }

    public void setCodingSchemeDesignator(String theCodingSchemeDesignator) {
        itsCodingSchemeDesignator = theCodingSchemeDesignator;
    }

    public int getInstanceNumber() {
        return itsInstanceNumber;
    }

    public void setInstanceNumber(int theInstanceNumber) {
        itsInstanceNumber = theInstanceNumber;
    }

    public Date getNonImageDate() {
        return itsNonImageDate;
    }

    public void setNonImageDate(Date theNonImageDate) {
        itsNonImageDate = theNonImageDate;
    }

    public Date getNonImageTime() {
        return itsNonImageTime;
    }

    public void setNonImageTime(Date theNonImageTime) {
        itsNonImageTime = theNonImageTime;
    }

    public String getNumberofChannels() {
        return itsNumberofChannels;
    }

    public void setNumberofChannels(String theNumberofChannels) {
        itsNumberofChannels = theNumberofChannels;
    }

    public String getNumberofWaveformSamples() {
        return itsNumberofWaveformSamples;
    }

    public void setNumberofWaveformSamples(String theNumberofWaveformSamples) {
        itsNumberofWaveformSamples = theNumberofWaveformSamples;
    }

    public String getSamplingFrequency() {
        return itsSamplingFrequency;
    }

    public void setSamplingFrequency(String theSamplingFrequency) {
        itsSamplingFrequency = theSamplingFrequency;
    }

    public String getSeriesDescription() {
        return itsSeriesDescription;
    }

    public void setSeriesDescription(String theSeriesDescription) {
        itsSeriesDescription = theSeriesDescription;
    }

    public int getSeriesNumber() {
        return itsSeriesNumber;
    }

    public void setSeriesNumber(int theSeriesNumber) {
        itsSeriesNumber = theSeriesNumber;
    }

    public String getSourceName() {
        return itsSourceName;
    }

    public void setSourceName(String theSourceName) {
        itsSourceName = theSourceName;
    }

    public String getStationName() {
        return itsStationName;
    }

    public void setStationName(String theStationName) {
        itsStationName = theStationName;
    }

    public String getWaveformBitsAllocated() {
        return itsWaveformBitsAllocated;
    }

    public void setWaveformBitsAllocated(String theWaveformBitsAllocated) {
        itsWaveformBitsAllocated = theWaveformBitsAllocated;
    }

    public String getWaveformBitsStored() {
        return itsWaveformBitsStored;
    }

    public void setWaveformBitsStored(String theWaveformBitsStored) {
        itsWaveformBitsStored = theWaveformBitsStored;
    }

    /**
     * Returns the stored array itself, so writing into it changes the clip this model holds.
     */
    public byte[] getWaveformData() {
        return itsWaveformData;
    }

    /**
     * Keeps a reference to the given array, so later changes the caller makes to it show through
     * getWaveformData.
     */
    public void setWaveformData(byte[] theWaveformData) {
        itsWaveformData = theWaveformData;
    }

    public String getWaveformOriginality() {
        return itsWaveformOriginality;
    }

    public void setWaveformOriginality(String theWaveformOriginality) {
        itsWaveformOriginality = theWaveformOriginality;
    }

    public String getWaveformSampleInterpretation() {
        return itsWaveformSampleInterpretation;
    }

    public void setWaveformSampleInterpretation(String theWaveformSampleInterpretation) {
        itsWaveformSampleInterpretation = theWaveformSampleInterpretation;
    }

    public String getWaveformSequence() {
        return itsWaveformSequence;
    }

    public void setWaveformSequence(String theWaveformSequence) {
        itsWaveformSequence = theWaveformSequence;
    }
}
