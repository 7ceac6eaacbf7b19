/*
 * Converts voice audio models to and from files. Writing copies the shared attributes through
 * DicomModelUtils.write, adds the series and instance fields, then builds a three-level nest: a
 * waveform item holding the sample format and data, a channel definition item holding bits stored,
 * and a channel source item holding the code. Reading first runs DicomModelUtils.read, then walks
 * the same nest, taking only the first item at each level and stopping where a level is absent.
 */
package com.zennerel.dicom.util;

import com.zennerel.dicom.model.AUModel;
import com.zennerel.mcw.MCfile;
import com.zennerel.mcw.MCitem;

/** Builds basic voice audio files from AUModels and reads them back. */
public final class DicomAUUtils {
    /**
     * Writing and reading use these same tag constants, so the two stay in step.
     */
    private static final int WAVEFORM_SEQUENCE = 0x54000100;
    private static final int CHANNEL_DEFINITION_SEQUENCE = 0x003A0200;
    private static final int CHANNEL_SOURCE_SEQUENCE = 0x003A0208;
    private static final int WAVEFORM_ORIGINALITY = 0x003A0004;
    private static final int NUMBER_OF_CHANNELS = 0x003A0005;
    private static final int NUMBER_OF_SAMPLES = 0x003A0010;
    private static final int SAMPLING_FREQUENCY = 0x003A001A;
    private static final int WAVEFORM_BITS_STORED = 0x003A021A;
    private static final int WAVEFORM_BITS_ALLOCATED = 0x54001004;
    private static final int WAVEFORM_SAMPLE_INTERPRETATION = 0x54001006;
    private static final int WAVEFORM_DATA = 0x54001010;

    private DicomAUUtils() {
    }

    /** A new file holding the clip of theModel (the caller disposes of it). */
    public static MCfile getDcmFileFromAUModel(AUModel theModel) {
        MCfile aFile = new MCfile();
        DicomModelUtils.write(theModel, aFile);
        // A null date or time formats to null, and put then writes nothing.
        DicomModelUtils.put(aFile, 0x00080021, DicomModelUtils.format(theModel.getNonImageDate(), "yyyyMMdd"));
        DicomModelUtils.put(aFile, 0x00080031, DicomModelUtils.format(theModel.getNonImageTime(), "HHmmss"));
        DicomModelUtils.put(aFile, 0x00081010, theModel.getStationName());
        DicomModelUtils.put(aFile, 0x00081070, theModel.getLoginName());
        DicomModelUtils.put(aFile, 0x0008103E, theModel.getSeriesDescription());
        // Written with setValue rather than put, so these two are always present; a number of 0 is
        // written as "0".
        aFile.setValue(0x00200011, Integer.toString(theModel.getSeriesNumber()));
        aFile.setValue(0x00200013, Integer.toString(theModel.getInstanceNumber()));
        // Every attribute up to the channel item goes into this waveform item, not into the
        // top-level file.
        MCitem aWaveform = aFile.addItem(WAVEFORM_SEQUENCE);
        DicomModelUtils.put(aWaveform, WAVEFORM_ORIGINALITY, theModel.getWaveformOriginality());
        DicomModelUtils.put(aWaveform, NUMBER_OF_CHANNELS, theModel.getNumberofChannels());
        DicomModelUtils.put(aWaveform, NUMBER_OF_SAMPLES, theModel.getNumberofWaveformSamples());
        DicomModelUtils.put(aWaveform, SAMPLING_FREQUENCY, theModel.getSamplingFrequency());
        DicomModelUtils.put(aWaveform, WAVEFORM_BITS_ALLOCATED, theModel.getWaveformBitsAllocated());
        DicomModelUtils.put(aWaveform, WAVEFORM_SAMPLE_INTERPRETATION, theModel.getWaveformSampleInterpretation());
        MCitem aChannel = aWaveform.addItem(CHANNEL_DEFINITION_SEQUENCE);
        DicomModelUtils.put(aChannel, WAVEFORM_BITS_STORED, theModel.getWaveformBitsStored());
        // The source item sits inside the channel definition item, which sits inside the waveform
        // item; reading looks for it at that same depth.
        MCitem aSource = aChannel.addItem(CHANNEL_SOURCE_SEQUENCE);
        DicomModelUtils.put(aSource, DicomModelUtils.CODE_VALUE, theModel.getCodeValue());
        DicomModelUtils.put(aSource, 0x00080102, theModel.getCodingSchemeDesignator());
        DicomModelUtils.put(aSource, DicomModelUtils.CODE_MEANING, theModel.getCodeMeaning());
        // The sample bytes are set only when present, since put handles strings only; without them
        // the waveform item carries the format alone.
        if (theModel.getWaveformData() != null) {
            aWaveform.setValue(WAVEFORM_DATA, theModel.getWaveformData());
        }
        return aFile;
    }

    /** The model of a voice audio file, its waveform included. */
    public static AUModel getAUModelFromDcmFile(MCfile theFile) {
        AUModel aModel = new AUModel();
        DicomModelUtils.read(theFile, aModel);
        // Missing, blank or unparseable values give null; parse first cuts longer text to the
        // length of the pattern.
        aModel.setNonImageDate(DicomModelUtils.parse(theFile.getStringValue(0x00080021, 0), "yyyyMMdd"));
        aModel.setNonImageTime(DicomModelUtils.parse(theFile.getStringValue(0x00080031, 0), "HHmmss"));
        aModel.setStationName(theFile.getStringValue(0x00081010, 0));
        aModel.setLoginName(theFile.getStringValue(0x00081070, 0));
        aModel.setSeriesDescription(theFile.getStringValue(0x0008103E, 0));
        // toInt turns a missing or bad number into 0, so a file written from a model holding 0
        // reads back as 0.
        aModel.setSeriesNumber(toInt(theFile.getStringValue(0x00200011, 0)));
        aModel.setInstanceNumber(toInt(theFile.getStringValue(0x00200013, 0)));
        // Only the first waveform item is read; any further items are ignored.
        if (theFile.getValueCount(WAVEFORM_SEQUENCE) > 0) {
            MCitem aWaveform = (MCitem) theFile.getValue(WAVEFORM_SEQUENCE, 0);
            aModel.setWaveformOriginality(aWaveform.getStringValue(WAVEFORM_ORIGINALITY, 0));
            aModel.setNumberofChannels(aWaveform.getStringValue(NUMBER_OF_CHANNELS, 0));
            aModel.setNumberofWaveformSamples(aWaveform.getStringValue(NUMBER_OF_SAMPLES, 0));
            aModel.setSamplingFrequency(aWaveform.getStringValue(SAMPLING_FREQUENCY, 0));
            aModel.setWaveformBitsAllocated(aWaveform.getStringValue(WAVEFORM_BITS_ALLOCATED, 0));
            aModel.setWaveformSampleInterpretation(aWaveform.getStringValue(WAVEFORM_SAMPLE_INTERPRETATION, 0));
            aModel.setWaveformData((byte[]) aWaveform.getValue(WAVEFORM_DATA, 0));
            // Bits stored and the code are read only when their nested items exist; otherwise
            // those fields stay unset.
            if (aWaveform.getValueCount(CHANNEL_DEFINITION_SEQUENCE) > 0) {
                MCitem aChannel = (MCitem) aWaveform.getValue(CHANNEL_DEFINITION_SEQUENCE, 0);
                aModel.setWaveformBitsStored(aChannel.getStringValue(WAVEFORM_BITS_STORED, 0));
                if (aChannel.getValueCount(CHANNEL_SOURCE_SEQUENCE) > 0) {
                    MCitem aSource = (MCitem) aChannel.getValue(CHANNEL_SOURCE_SEQUENCE, 0);
                    aModel.setCodeValue(aSource.getStringValue(DicomModelUtils.CODE_VALUE, 0));
                    aModel.setCodingSchemeDesignator(aSource.getStringValue(0x00080102, 0));
                    aModel.setCodeMeaning(aSource.getStringValue(DicomModelUtils.CODE_MEANING, 0));
                }
            }
        }
        return aModel;
    }

    /**
     * Trims before parsing: " 7 " gives 7 and null gives 0, while "7.5" or a value beyond int
     * range throws NumberFormatException and gives 0.
     */
    private static int toInt(String theValue) {
        try {
            return theValue == null ? 0 : Integer.parseInt(theValue.trim());
        } catch (NumberFormatException anException) {
            return 0;
        }
    }
}
