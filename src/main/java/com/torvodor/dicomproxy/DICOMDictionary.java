/*
 * Maps attribute keywords to 32-bit tags (group in the high 16 bits, element in the low 16) and
 * maps tags back to a value representation and a display name. Both come from two string tables
 * that are parsed once when the class loads. ENTRIES holds standard attributes with optional
 * aliases; PRIVATE_ENTRIES holds the attributes under TORVODOR_CREATOR, keyed by the low byte of
 * the element. getVR and getName first apply rules by group and element (group length, odd private
 * groups, repeating 60xx groups) and fall back to the tables only after that. The maps are filled
 * only in the static initializer and are only read afterwards.
 */
package com.torvodor.dicomproxy;

import java.util.HashMap;
import java.util.Map;

/**
 * The attribute keywords, tags and value representations that the viewer reads and writes,
 * and the private attributes of the TORVODOR0 creator (group 0023, slot given per keyword).
 * Only the attributes that the code uses are listed; others are still read and written, by
 * tag, with the VR found in the file (or UN in implicit VR files).
 */
final class DICOMDictionary {
    /** Private creator of the viewer's own attributes, and the group that holds them. */
    static final String TORVODOR_CREATOR = "TORVODOR0";
    /**
     * Only this odd group is searched for private entries by getVR and getName, and there the
     * creator value is not checked: only the low byte of the element is used as the slot.
     */
    static final int TORVODOR_GROUP = 0x0023;

    // tag, VR, keyword[|alias...]
    private static final String[] ENTRIES = {
        "00020000 UL FileMetaInformationGroupLength", "00020001 OB FileMetaInformationVersion",
        "00020002 UI MediaStorageSOPClassUID", "00020003 UI MediaStorageSOPInstanceUID",
        "00020010 UI TransferSyntaxUID", "00020012 UI ImplementationClassUID",
        "00020013 SH ImplementationVersionName", "00020016 AE SourceApplicationEntityTitle",
        "00041130 CS FileSetID", "00041200 UL OffsetOfTheFirstDirectoryRecordOfTheRootDirectoryEntity",
        "00041202 UL OffsetOfTheLastDirectoryRecordOfTheRootDirectoryEntity", "00041212 US FileSetConsistencyFlag",
        "00041220 SQ DirectoryRecordSequence", "00041400 UL OffsetOfTheNextDirectoryRecord",
        "00041410 US RecordInUseFlag", "00041420 UL OffsetOfReferencedLowerLevelDirectoryEntity",
        "00041430 CS DirectoryRecordType", "00041500 CS ReferencedFileID", "00041510 UI ReferencedSOPClassUIDInFile",
        "00041511 UI ReferencedSOPInstanceUIDInFile", "00041512 UI ReferencedTransferSyntaxUIDInFile",
        "00080005 CS SpecificCharacterSet", "00080008 CS ImageType", "00080012 DA InstanceCreationDate",
        "00080013 TM InstanceCreationTime", "00080016 UI SOPClassUID", "00080018 UI SOPInstanceUID",
        "00080020 DA StudyDate", "00080021 DA SeriesDate", "00080022 DA AcquisitionDate",
        "00080023 DA ContentDate|ImageDate", "0008002A DT AcquisitionDateTime", "00080030 TM StudyTime",
        "00080031 TM SeriesTime", "00080032 TM AcquisitionTime", "00080033 TM ContentTime|ImageTime",
        "00080050 SH AccessionNumber", "00080060 CS Modality", "00080064 CS ConversionType",
        "00080068 CS PresentationIntentType", "00080070 LO Manufacturer", "00080080 LO InstitutionName",
        "00080081 ST InstitutionAddress", "00080090 PN ReferringPhysicianName", "00080100 SH CodeValue",
        "00080102 SH CodingSchemeDesignator", "00080104 LO CodeMeaning", "00080105 CS MappingResource",
        "00081010 SH StationName", "00081030 LO StudyDescription", "0008103E LO SeriesDescription",
        "00081050 PN PerformingPhysicianName", "00081060 PN PhysicianReadingStudy|NameOfPhysiciansReadingStudy",
        "00081070 PN OperatorName|OperatorsName", "00081090 LO ManufacturerModelName",
        "00081140 SQ ReferencedImageSequence", "00081150 UI ReferencedSOPClassUID",
        "00081155 UI ReferencedSOPInstanceUID", "00081160 IS ReferencedFrameNumber",
        "00081199 SQ ReferencedSOPSequence", "00082111 ST DerivationDescription",
        "00082112 SQ SourceImageSequence", "00082144 IS RecommendedDisplayFrameRate",
        "00089206 CS VolumetricProperties", "00100010 PN PatientName", "00100020 LO PatientID",
        "00100021 LO IssuerOfPatientID", "00100030 DA PatientBirthDate", "00100040 CS PatientSex",
        "00101010 AS PatientAge", "00101020 DS PatientSize", "00101030 DS PatientWeight",
        "001021B0 LT AdditionalPatientHistory", "00180010 LO ContrastBolusAgent|ContrastBolus",
        "00180015 CS BodyPartExamined", "00180040 IS CineRate", "00180050 DS SliceThickness",
        "00180060 DS KVP", "00180080 DS RepetitionTime", "00180081 DS EchoTime", "00180086 IS EchoNumbers|EchoNumber",
        "00181012 DA DateOfSecondaryCapture", "00181014 TM TimeOfSecondaryCapture",
        "00181020 LO SoftwareVersions", "00181030 LO ProtocolName", "00181063 DS FrameTime", "00181065 DS FrameTimeVector",
        "00181072 TM RadiopharmaceuticalStartTime", "00181074 DS RadionuclideTotalDose",
        "00181075 DS RadionuclideHalfLife", "00181120 DS GantryDetectorTilt|GantryDetector",
        "00181151 IS XRayTubeCurrent|XrayTubeCurrent", "00181164 DS ImagerPixelSpacing",
        "00181191 CS AnodeTargetMaterial", "001811A0 DS BodyPartThickness", "001811A2 DS CompressionForce",
        "00181400 LO AcquisitionDeviceProcessingDescription", "00181510 DS PositionerPrimaryAngle",
        "00185100 CS PatientPosition", "00185101 CS ViewPosition", "00186011 SQ SequenceOfUltrasoundRegions",
        "00186012 US RegionSpatialFormat", "00186014 US RegionDataType", "00186016 UL RegionFlags",
        "00186018 UL RegionLocationMinX0", "0018601A UL RegionLocationMinY0",
        "0018601C UL RegionLocationMaxX1", "0018601E UL RegionLocationMaxY1", "00186020 SL ReferencePixelX0",
        "00186022 SL ReferencePixelY0", "00186024 US PhysicalUnitsXDirection",
        "00186026 US PhysicalUnitsYDirection", "00186028 FD ReferencePixelPhysicalValueX",
        "0018602A FD ReferencePixelPhysicalValueY", "0018602C FD PhysicalDeltaX", "0018602E FD PhysicalDeltaY",
        "00186030 UL TransducerFrequency", "00186032 UL PulseRepetitionFrequency",
        "00186034 FD DopplerCorrectionAngle", "00186036 FD SteeringAngle",
        "00186039 SL DopplerSampleVolumeXPosition", "0018603B SL DopplerSampleVolumeYPosition",
        "0018603D SL TMLinePositionX0", "0018603F SL TMLinePositionY0", "00186041 SL TMLinePositionX1",
        "00186043 SL TMLinePositionY1", "00186044 US PixelComponentOrganization",
        "00186046 UL PixelComponentMask", "00186048 UL PixelComponentRangeStart",
        "0018604A UL PixelComponentRangeStop", "0018604C US PixelComponentPhysicalUnits",
        "0018604E US PixelComponentDataType", "00186050 UL NumberOfTableBreakPoints",
        "00186052 UL TableOfXBreakPoints", "00186054 FD TableOfYBreakPoints", "00186056 UL NumberOfTableEntries",
        "00186058 UL TableOfPixelValues", "0018605A FL TableOfParameterValues", "00187004 CS DetectorType",
        "00187034 CS FieldOfViewHorizontalFlip", "00187050 CS FilterMaterial",
        "00189328 FD ExposureTimeInms", "00189332 FD ExposureInmAs", "00189504 SQ XRay3DFrameTypeSequence",
        "00189507 SQ XRay3DAcquisitionSequence", "00189508 FL PrimaryPositionerScanArc",
        "00189510 FL PrimaryPositionerScanStartAngle", "0020000D UI StudyInstanceUID",
        "0020000E UI SeriesInstanceUID", "00200010 SH StudyID", "00200011 IS SeriesNumber",
        "00200013 IS InstanceNumber|ImageNumber", "00200020 CS PatientOrientation",
        "00200032 DS ImagePositionPatient", "00200037 DS ImageOrientationPatient",
        "00200052 UI FrameOfReferenceUID", "00200060 CS Laterality", "00200062 CS ImageLaterality",
        "00200100 IS TemporalPositionIdentifier", "00201040 LO PositionReferenceIndicator|PositionReference",
        "00201041 DS SliceLocation", "00209071 SQ FrameAnatomySequence", "00209072 CS FrameLaterality",
        "00209113 SQ PlanePositionSequence", "00209116 SQ PlaneOrientationSequence",
        "00209161 UI ConcatenationUID", "00209162 US InConcatenationNumber",
        "00209163 US InConcatenationTotalNumber", "00209450 SQ PatientOrientationInFrameSequence",
        "00280002 US SamplesPerPixel", "00280004 CS PhotometricInterpretation", "00280006 US PlanarConfiguration",
        "00280008 IS NumberOfFrames", "00280009 AT FrameIncrementPointer", "00280010 US Rows",
        "00280011 US Columns", "00280030 DS PixelSpacing", "00280034 IS PixelAspectRatio",
        "00280100 US BitsAllocated", "00280101 US BitsStored", "00280102 US HighBit",
        "00280103 US PixelRepresentation", "00280106 US SmallestImagePixelValue",
        "00280107 US LargestImagePixelValue", "00280120 US PixelPaddingValue",
        "0028135A CS SpatialLocationsPreserved", "00281050 DS WindowCenter", "00281051 DS WindowWidth",
        "00281052 DS RescaleIntercept", "00281053 DS RescaleSlope", "00281054 LO RescaleType",
        "00281055 LO WindowCenterWidthExplanation", "00281056 CS VOILUTFunction",
        "00282110 CS LossyImageCompression", "00282112 DS LossyImageCompressionRatio",
        "00283000 SQ ModalityLUTSequence", "00283003 LO LUTExplanation", "00283010 SQ VOILUTSequence",
        "00283110 SQ SoftcopyVOILUTSequence", "00286010 US RepresentativeFrameNumber",
        "00289110 SQ PixelMeasuresSequence", "00400316 DS OrganDose", "004008EA SQ MeasurementUnitsCodeSequence",
        "00408302 DS EntranceDoseInmGy", "00409098 SQ PixelValueMappingCodeSequence",
        "0040A043 SQ ConceptNameCodeSequence", "0040A168 SQ ConceptCodeSequence",
        "0040A300 SQ MeasuredValueSequence", "0040A730 SQ ContentSequence",
        "0040DB73 UL ReferencedContentItemIdentifier", "00540016 SQ RadiopharmaceuticalInformationSequence",
        "00540220 SQ ViewCodeSequence", "00540222 SQ ViewModifierCodeSequence", "00541001 CS Units",
        "00541006 CS SUVType", "00541102 CS DecayCorrection", "00640002 SQ DeformableRegistrationSequence",
        "00640003 UI SourceFrameOfReferenceUID", "00640005 SQ DeformableRegistrationGridSequence",
        "00640007 UL GridDimensions", "00640008 FD GridResolution", "00640009 OF VectorGridData",
        "00700022 FL GraphicData", "00700080 CS ContentLabel", "00700081 LO ContentDescription",
        "00700082 DA PresentationCreationDate", "00700083 TM PresentationCreationTime",
        "00700084 PN ContentCreatorName", "00700308 SQ RegistrationSequence",
        "00700309 SQ MatrixRegistrationSequence", "0070030A SQ MatrixSequence",
        "00880200 SQ IconImageSequence", "20500010 SQ PresentationLUTSequence",
        "300600C6 DS FrameOfReferenceTransformationMatrix", "52009229 SQ SharedFunctionalGroupsSequence",
        "52009230 SQ PerFrameFunctionalGroupsSequence", "60000010 US OverlayRows",
        "60000011 US OverlayColumns", "60000040 CS OverlayType", "60000050 SS OverlayOrigin",
        "60000100 US OverlayBitsAllocated", "60000102 US OverlayBitPosition", "60003000 OW OverlayData",
        "003A0004 CS WaveformOriginality", "003A0005 US NumberOfWaveformChannels",
        "003A0010 UL NumberOfWaveformSamples", "003A001A DS SamplingFrequency",
        "003A0200 SQ ChannelDefinitionSequence", "003A0208 SQ ChannelSourceSequence", "003A021A US WaveformBitsStored",
        "0040A040 CS ValueType", "0040A073 SQ VerifyingObserverSequence", "0040A075 PN VerifyingObserverName",
        "0040A123 PN PersonName", "0040A160 UT TextValue", "0040A491 CS CompletionFlag", "0040A493 CS VerificationFlag",
        "00420010 ST DocumentTitle", "00420011 OB EncapsulatedDocument", "54000100 SQ WaveformSequence",
        "54001004 US WaveformBitsAllocated", "54001006 CS WaveformSampleInterpretation", "54001010 OW WaveformData",
        "7FE00010 OW PixelData",
    };

    // slot (low byte of the element), VR, keyword of the TORVODOR0 private attributes
    private static final String[] PRIVATE_ENTRIES = {
        "01 UI OrigSOPInstUID", "02 US ArchRestoredFlag", "03 US CompressedImageFlag",
        "04 US MigratedImageFlag", "05 US ReconstImageFlag", "06 US TelemedImageFlag",
        "07 SS TorvodorMinPixelVal", "08 SS TorvodorMaxPixelVal", "09 SS TorvodorIntercept",
        "0A US TORVODORMammoEdges", "80 LO SyntheticDerivedLossy", "50 LT AMICAS3DKeyImage",
        "51 LT StudyPresentationLayout", "52 LT AMICASMPRSeriesCreation", "53 LT StudyPresentationSteps",
        "72 LT MergePACSCollageKeyImage",
    };

    /**
     * Every keyword and alias in ENTRIES maps to its tag; a keyword listed twice keeps the tag of
     * its later entry.
     */
    private static final Map<String, Integer> itsTagsByKeyword = new HashMap<String, Integer>();
    /**
     * Each tag maps to {VR, first keyword}, so an alias never becomes the display name; a tag
     * listed twice keeps its later entry.
     */
    private static final Map<Integer, String[]> itsEntriesByTag = new HashMap<Integer, String[]>();
    /**
     * Read only through getPrivateSlot, and only for TORVODOR_CREATOR.
     */
    private static final Map<String, Integer> itsSlotsByPrivateKeyword = new HashMap<String, Integer>();
    /**
     * Slot to {VR, keyword}, where the slot is the element's low byte, so 0x0023100A and
     * 0x0023110A both look up slot 0x0A.
     */
    private static final Map<Integer, String[]> itsPrivateEntriesBySlot = new HashMap<Integer, String[]>();

    static {
        // Each entry is split on single spaces into tag, VR and keyword list, so every entry must
        // hold exactly these three fields.
        for (String anEntry : ENTRIES) {
            String[] aParts = anEntry.split(" ");
            // Parsed as a long and cast, so a hexadecimal tag at or above 80000000 would keep its
            // 32 bits as a negative int, the same bits as a packed tag read from a file.
            int aTag = (int) Long.parseLong(aParts[0], 16);
            // Split on a literal bar: in "00080023 DA ContentDate|ImageDate" both names resolve to
            // 0x00080023, and ContentDate becomes the stored keyword.
            String[] aKeywords = aParts[2].split("\\|");
            for (String aKeyword : aKeywords) {
                itsTagsByKeyword.put(aKeyword, aTag);
            }
            itsEntriesByTag.put(aTag, new String[] {aParts[1], aKeywords[0]});
        }
        for (String anEntry : PRIVATE_ENTRIES) {
            String[] aParts = anEntry.split(" ");
            // The slot is one hex byte, e.g. "0A" gives 10; no group or block number is stored
            // with it.
            int aSlot = Integer.parseInt(aParts[0], 16);
            itsSlotsByPrivateKeyword.put(aParts[2], aSlot);
            itsPrivateEntriesBySlot.put(aSlot, new String[] {aParts[1], aParts[2]});
        }
    }

    /**
     * Holds only static lookups, so no instance is ever made.
     */
    private DICOMDictionary() {
    }

    /** Tag of a keyword, or -1 when the keyword is not known. */
    static int getTag(String theKeyword) {
        // Covers only ENTRIES, aliases included. -1 cannot clash with a listed tag because every
        // listed tag is below 0x80000000.
        Integer aTag = itsTagsByKeyword.get(theKeyword);
        return aTag == null ? -1 : aTag;
    }

    /** Slot of a private keyword of the given creator, or -1. */
    static int getPrivateSlot(String theCreator, String theKeyword) {
        // Only TORVODOR_CREATOR has private keywords; any other creator, null included, gives -1
        // without touching the map, while TORVODOR_CREATOR with TorvodorIntercept gives 0x09.
        Integer aSlot = TORVODOR_CREATOR.equals(theCreator) ? itsSlotsByPrivateKeyword.get(theKeyword) : null;
        return aSlot == null ? -1 : aSlot;
    }

    /**
     * Exact String.equals comparison, so any padding left in a creator value makes that creator
     * unknown.
     */
    static boolean isKnownCreator(String theCreator) {
        return TORVODOR_CREATOR.equals(theCreator);
    }

    /** Value representation of a tag; overlay and curve groups repeat; unknown tags give UN. */
    static String getVR(int theTag) {
        // The tag splits into a 16-bit group and a 16-bit element, e.g. 0x00280010 gives group
        // 0x0028 and element 0x0010.
        int aGroup = theTag >>> 16;
        int anElement = theTag & 0xFFFF;
        // Element 0000 of any group is its group length and is always UL, even in an odd group.
        if (anElement == 0) {
            return "UL";
        }
        // Odd groups are private. Elements 0010 to 00FF reserve blocks and hold the creator name,
        // which is LO, e.g. 0x00230010.
        if ((aGroup & 1) != 0) {
            if (anElement >= 0x0010 && anElement <= 0x00FF) {
                return "LO";
            }
            // Only in TORVODOR_GROUP does the low byte pick a slot, whatever block the element
            // sits in, so 0x00231103 gives US; all other private attributes give UN.
            if (aGroup == TORVODOR_GROUP) {
                String[] anEntry = itsPrivateEntriesBySlot.get(anElement & 0xFF);
                if (anEntry != null) {
                    return anEntry[0];
                }
            }
            return "UN";
        }
        // Even groups use the table together with the 60xx overlay fallback of lookUp; a tag that
        // is not listed gives UN.
        String[] anEntry = lookUp(theTag);
        return anEntry == null ? "UN" : anEntry[0];
    }

    /** Descriptive name of a tag, made from its keyword ("PatientName" gives "Patient Name"). */
    static String getName(int theTag) {
        int aGroup = theTag >>> 16;
        int anElement = theTag & 0xFFFF;
        String aKeyword = null;
        // The same group-length and private rules as getVR choose the keyword before the tables
        // are consulted.
        if (anElement == 0) {
            return "Group Length";
        }
        if ((aGroup & 1) != 0) {
            if (anElement >= 0x0010 && anElement <= 0x00FF) {
                return "Private Creator";
            }
            // A private attribute outside TORVODOR_GROUP, or on an unlisted slot, reads as Private
            // Attribute.
            String[] anEntry = aGroup == TORVODOR_GROUP ? itsPrivateEntriesBySlot.get(anElement & 0xFF) : null;
            aKeyword = anEntry == null ? "Private Attribute" : anEntry[1];
        } else {
            String[] anEntry = lookUp(theTag);
            aKeyword = anEntry == null ? "Unknown Attribute" : anEntry[1];
        }
        // Inserts a space before each capital that follows a lowercase letter or digit, so runs of
        // capitals stay joined: SOPInstanceUID gives "SOPInstance UID" and KVP stays "KVP".
        return aKeyword.replaceAll("(?<=[a-z0-9])(?=[A-Z])", " ");
    }

    /**
     * Tries the exact tag first. Groups 6000 to 60FF repeat the overlay attributes, so a miss
     * there retries with the group's low byte cleared: 0x60020010 falls back to 0x60000010
     * (OverlayRows). Odd 60xx groups never reach this method from getVR or getName, because the
     * private branch returns first.
     */
    private static String[] lookUp(int theTag) {
        String[] anEntry = itsEntriesByTag.get(theTag);
        if (anEntry == null && (theTag >>> 24) == 0x60) {
            anEntry = itsEntriesByTag.get(theTag & 0xFF00FFFF);
        }
        return anEntry;
    }
}
