/*
 * Stand-in for the DICOM side of the native renderer library AMRenderer (with DICOMLib), which
 * can't be had: the stand-in library (stubs/src/main/c/AMRenderer.c) hands the encoding and
 * decoding of presentation states and key-object selection documents, the reading of an
 * image's pixel values and the QC editor's masked copy of them, through JNI to this class, which
 * uses the project's own com.torvodor.dicomproxy. A presentation state or key-object document is
 * written as a DICOM object of its SOP class with the bean's patient, study, series and instance
 * attributes, the study presentation's step and layout information in their TORVODOR0 private attributes, and the
 * whole state of the bean (references, display areas, annotations, VOI LUTs...) as XML in the
 * private attribute (0023,xx54) of the creator TORVODOR0; reading fills the bean from that
 * attribute and from the object's own attributes. Other programs see a valid object of the
 * class, without the standard GSPS and SR modules.
 */
package stubs.renderer;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.torvodor.decompression.Renderable;
import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.dicomproxy.DICOMObjectProxy;
import com.torvodor.dicomproxy.DICOMProxyException;
import com.torvodor.dicomproxy.MUIDFactoryProxy;
import com.torvodor.dicomproxy.PrivateVR;
import com.torvodor.dicomproxy.ReadWritableDICOMDataObjectProxy;
import com.torvodor.dicomproxy.VRProxy;
import com.torvodor.renderer.presentation.Annotation;
import com.torvodor.renderer.presentation.GrayScalePresentationStateIOD;
import com.torvodor.renderer.presentation.IPSAttribute;
import com.torvodor.renderer.presentation.IPSOverlayInterface;
import com.torvodor.renderer.presentation.KeyImageObjectSelectionDocumentIOD;
import com.torvodor.renderer.presentation.MaskGlassAnnotation;
import com.torvodor.renderer.presentation.PresentationStateIOD;
import com.torvodor.renderer.presentation.PresentationStateIdentifier;
import com.torvodor.renderer.presentation.ReferencedSeriesSequenceElement;
import com.torvodor.viewer.container.ViewPortAnnotations;

import java.awt.Color;
import java.awt.Rectangle;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

public final class RendererDICOMObjects {

    private static final Logger itsLogger = Logger.getLogger(RendererDICOMObjects.class);

    /**
     * The private attribute that holds the state of the bean: slot 0x54 (after the viewer's own
     * study presentation attributes 0x51 to 0x53) of the TORVODOR0 block in group 0023, whose
     * creator the viewer keeps when it ignores unknown private attributes.
     */
    private static final String STATE_CREATOR = "TORVODOR0";
    private static final int STATE_GROUP = 0x0023;
    private static final int STATE_SLOT = 0x54;

    private static final String KEY_OBJECT_SOP_CLASS = "1.2.840.10008.5.1.4.1.1.88.59";

    private static final XStream itsXStream = new XStream();

    /** The sequences handed out by sequence(): handle to the data object and the sequence's keyword. */
    private static final Map<Long, Object[]> itsSequences = new ConcurrentHashMap<Long, Object[]>();
    private static final AtomicLong itsNextSequence = new AtomicLong(1);

    static {
        itsXStream.allowTypesByWildcard(new String[] {"com.torvodor.**", "java.**"});
        itsXStream.registerConverter(new AWTValueConverter());
        // the listeners of the presentation attributes and annotations are the viewer's, not the state's
        itsXStream.registerLocalConverter(IPSAttribute.class, "itsIPSAttributeListeners", new NewListConverter());
        itsXStream.registerLocalConverter(Annotation.class, "itsListeners", new NewListConverter());
        itsXStream.omitField(Annotation.class, "itsMarktationListener");
        // the DICOM object or document a bean was made for stays with it
        itsXStream.omitField(GrayScalePresentationStateIOD.class, "itsDicomInstance");
        itsXStream.omitField(KeyImageObjectSelectionDocumentIOD.class, "itsInstance");
        itsXStream.omitField(KeyImageObjectSelectionDocumentIOD.class, "itsLinkedKOInstance");
    }

    private RendererDICOMObjects() {
    }

    /**
     * Writes the presentation state of theIOD into the empty data object of theHandle.
     */
    public static boolean savePresentationState(PresentationStateIOD theIOD, long theHandle) {
        try {
            ReadWritableDICOMDataObjectProxy anObject = (ReadWritableDICOMDataObjectProxy) DICOMObjectProxy.getObject(theHandle);
            if (theIOD.getSOPInstanceUID() == null || theIOD.getSOPInstanceUID().isEmpty()) {
                theIOD.setSOPInstanceUID(MUIDFactoryProxy.getUID());
            }
            Object[][] anAttributes = {{0x00080016, theIOD.getSOPClassUID()}, {0x00080018, theIOD.getSOPInstanceUID()},
                {0x00200013, String.valueOf(theIOD.getSOPInstanceNumber())},
                {0x00700080, theIOD.getContentLabel()}, {0x00700081, theIOD.getContentDescription()},
                {0x00700084, theIOD.getContentCreatorName()}, {0x00700082, theIOD.getPresentationCreatedDate()},
                {0x00700083, theIOD.getPresentationCreatedTime()}};
            put(anObject, anAttributes);
            putHeader(anObject, theIOD);
            putPrivate(anObject, 0x51, theIOD.getImageViewrLayoutInfo());
            putPrivate(anObject, 0x53, theIOD.getStudyPresentationStepInfo());
            putState(anObject, theIOD);
            return true;
        } catch (Exception anException) {
            itsLogger.error("savePresentationStateToMemory failed", anException);
            return false;
        }
    }

    /**
     * Fills theIOD from the presentation state object of theHandle.
     */
    public static boolean loadPresentationState(PresentationStateIOD theIOD, long theHandle) {
        try {
            DICOMDataObjectProxy anObject = (DICOMDataObjectProxy) DICOMObjectProxy.getObject(theHandle);
            if (!readState(anObject, theIOD)) {
                return false;
            }
            theIOD.setCreatedGSPSManufacturer(anObject.getString(0x00080070));
            theIOD.setCreatedGSPSManufacturerModelName(anObject.getString(0x00081090));
            theIOD.setCreatedGSPSSoftwareVersion(anObject.getString(0x00181020));
            return true;
        } catch (Exception anException) {
            itsLogger.error("loadGSPSIOD failed", anException);
            return false;
        }
    }

    /**
     * Fills theIdentifier from the presentation state object of theHandle; false for another object.
     */
    public static boolean presentationStateInfo(PresentationStateIdentifier theIdentifier, long theHandle) {
        try {
            DICOMDataObjectProxy anObject = (DICOMDataObjectProxy) DICOMObjectProxy.getObject(theHandle);
            String aSOPClass = anObject.getString(0x00080016);
            PresentationStateIOD anIOD = aSOPClass == null || !aSOPClass.startsWith("1.2.840.10008.5.1.4.1.1.11.")
                ? null : PresentationStateIOD.getPresentationStateIOD(anObject);
            if (anIOD == null || !readState(anObject, anIOD)) {
                return false;
            }
            try {
                theIdentifier.setSOPClassUID(aSOPClass);
                theIdentifier.setSOPInstanceUID(anObject.getString(0x00080018));
                theIdentifier.setTransfersysntaxUID(anObject.getString(0x00020010));
                theIdentifier.setCreationDate(anIOD.getPresentationCreatedDate());
                theIdentifier.setCreationTime(anIOD.getPresentationCreatedTime());
                theIdentifier.setCreatorName(anIOD.getContentCreatorName());
                theIdentifier.setContentLabel(anIOD.getContentLabel());
                theIdentifier.setDescription(anIOD.getContentDescription());
                theIdentifier.setInstanceNumber(anIOD.getSOPInstanceNumber());
                for (ReferencedSeriesSequenceElement anElement : anIOD.getReferencedSeriesSequence()) {
                    theIdentifier.addReferencedSequenceElement(anElement);
                }
            } finally {
                anIOD.dispose();
            }
            return true;
        } catch (Exception anException) {
            itsLogger.error("getPresentationStateIODInfoFromDDO failed", anException);
            return false;
        }
    }

    /**
     * Writes the key-object selection document of theIOD into the empty data object of theHandle.
     */
    public static boolean saveKeyObject(KeyImageObjectSelectionDocumentIOD theIOD, long theHandle) {
        try {
            ReadWritableDICOMDataObjectProxy anObject = (ReadWritableDICOMDataObjectProxy) DICOMObjectProxy.getObject(theHandle);
            Object[][] anAttributes = {{0x00080016, KEY_OBJECT_SOP_CLASS}, {0x00080018, theIOD.getSOPInstanceUID()},
                {0x00200013, String.valueOf(theIOD.getInstanceNumber())},
                {0x00080023, theIOD.getContentDate()}, {0x00080033, theIOD.getContentTime()}, {0x0040A040, theIOD.getValueType()}};
            put(anObject, anAttributes);
            putHeader(anObject, theIOD);
            putState(anObject, theIOD);
            return true;
        } catch (Exception anException) {
            itsLogger.error("saveKeyImageObjectSelectionDocumentIODToMemory failed", anException);
            return false;
        }
    }

    /**
     * Fills theIOD from the key-object selection document of theHandle.
     */
    public static boolean readKeyObject(KeyImageObjectSelectionDocumentIOD theIOD, long theHandle) {
        try {
            DICOMDataObjectProxy anObject = (DICOMDataObjectProxy) DICOMObjectProxy.getObject(theHandle);
            if (!KEY_OBJECT_SOP_CLASS.equals(anObject.getString(0x00080016)) || !readState(anObject, theIOD)) {
                return false;
            }
            theIOD.setCreatedKOManufacturer(anObject.getString(0x00080070));
            theIOD.setCreatedKOManufacturerModelName(anObject.getString(0x00081090));
            theIOD.setCreatedKOSoftwareVersion(anObject.getString(0x00181020));
            return true;
        } catch (Exception anException) {
            itsLogger.error("readKeyImageObjectSelectionDocumentIOD failed", anException);
            return false;
        }
    }

    /**
     * @return the pixels of the frame of the image of theHandle, from the decompressed pixels of
     *         theRenderable when it has them, else from the object's own pixel data: its rescale
     *         slope and intercept, columns, rows, window width and center (0 when it has none),
     *         the column and row spacing in mm (1 when it has none), then the stored value of each pixel, row by row; null when it has no grayscale pixels.
     */
    public static double[] pixelData(long theHandle, int theFrame, long theRenderable) {
        try {
            DICOMDataObjectProxy anObject = (DICOMDataObjectProxy) DICOMObjectProxy.getObject(theHandle);
            Renderable aRenderable = Renderable.getRenderable(theRenderable);
            ByteBuffer aPixels = aRenderable == null || aRenderable.getSamplesPerPixel() != 1 ? null : aRenderable.getPixelData();
            int[] aValues = new int[1];
            int[] aColumns = {aPixels == null ? 0 : aRenderable.getColumns()};
            int[] aRows = {aPixels == null ? 0 : aRenderable.getRows()};
            int aBitsAllocated = aPixels == null ? 0 : aRenderable.getBitsAllocated();
            int aBitsStored = aPixels == null ? 0 : aRenderable.getBitsStored();
            boolean aSigned = aPixels != null && aRenderable.isSigned();
            if (aPixels == null && anObject != null) {
                byte[] aFrame = anObject.getFrame(Math.max(theFrame, 0));
                if (aFrame == null || !anObject.getUINT16("BitsAllocated", aValues) || !anObject.getUINT16("Columns", aColumns)
                    || !anObject.getUINT16("Rows", aRows)) {
                    return null;
                }
                aPixels = ByteBuffer.wrap(aFrame).order(anObject.getEndian() == DICOMDataObjectProxy.BIG_ENDIAN
                    ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
                aBitsAllocated = aValues[0];
                aBitsStored = anObject.getUINT16("BitsStored", aValues) ? aValues[0] : aBitsAllocated;
                aSigned = anObject.getUINT16("PixelRepresentation", aValues) && aValues[0] == 1;
            }
            if (aPixels == null || (aBitsAllocated != 8 && aBitsAllocated != 16)) {
                return null;
            }
            int aCount = Math.min(aColumns[0] * aRows[0], aPixels.remaining() / (aBitsAllocated / 8));
            double[] aData = new double[8 + aCount];
            aData[0] = anObject == null ? 1 : number(anObject.getString(0x00281053), 1);
            aData[1] = anObject == null ? 0 : number(anObject.getString(0x00281052), 0);
            aData[2] = aColumns[0];
            aData[3] = aRows[0];
            aData[4] = anObject == null ? 0 : number(anObject.getString(0x00281051), 0);
            aData[5] = anObject == null ? 0 : number(anObject.getString(0x00281050), 0);
            String[] aSpacing = String.valueOf(anObject == null ? null : anObject.getString(0x00280030)).split("\\\\");
            aData[6] = aSpacing.length == 2 ? number(aSpacing[1], 1) : 1;
            aData[7] = aSpacing.length == 2 ? number(aSpacing[0], 1) : 1;
            for (int anIndex = 0; anIndex < aCount; anIndex++) {
                int aStored = (aBitsAllocated == 8 ? aPixels.get() & 0xFF : aPixels.getShort() & 0xFFFF) & ((1 << aBitsStored) - 1);
                if (aSigned && (aStored & (1 << (aBitsStored - 1))) != 0) {
                    aStored -= 1 << aBitsStored;
                }
                aData[8 + anIndex] = aStored;
            }
            return aData;
        } catch (Exception anException) {
            itsLogger.error("Reading the pixel values failed", anException);
            return null;
        }
    }

    /**
     * @return the masked image that the QC editor saves: the stored pixels of the frame of the
     *         image of theHandle (the decompressed pixels of theRenderable when they are of the
     *         header's size, else the object's own), sized to its header (rows, columns, samples,
     *         bits allocated) and in its byte order, with the pixels of each mask of theOverlay
     *         (its image coordinates, as a rectangle from the top-left to the bottom-right point) set
     *         black, or white for a white mask: the smallest or largest stored value, swapped for
     *         MONOCHROME1; null when the image has no such pixels.
     */
    public static ByteBuffer maskedPixelData(long theHandle, int theFrame, long theRenderable, IPSOverlayInterface theOverlay) {
        try {
            DICOMDataObjectProxy anObject = (DICOMDataObjectProxy) DICOMObjectProxy.getObject(theHandle);
            int[] aColumns = new int[1];
            int[] aRows = new int[1];
            int[] aBits = new int[1];
            int[] aValues = {1};
            if (!anObject.getUINT16("Columns", aColumns) || !anObject.getUINT16("Rows", aRows)
                || !anObject.getUINT16("BitsAllocated", aBits) || (aBits[0] != 8 && aBits[0] != 16)) {
                return null;
            }
            int aSamples = anObject.getUINT16("SamplesPerPixel", aValues) ? aValues[0] : 1;
            int aBitsStored = anObject.getUINT16("BitsStored", aValues) ? aValues[0] : aBits[0];
            boolean aSigned = anObject.getUINT16("PixelRepresentation", aValues) && aValues[0] == 1;
            ByteOrder anOrder = anObject.getEndian() == DICOMDataObjectProxy.BIG_ENDIAN ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
            Renderable aRenderable = Renderable.getRenderable(theRenderable);
            ByteBuffer aPixels = aRenderable != null && aRenderable.getColumns() == aColumns[0] && aRenderable.getRows() == aRows[0]
                && aRenderable.getBitsAllocated() == aBits[0] && aRenderable.getSamplesPerPixel() == aSamples
                ? aRenderable.getPixelData() : null;
            byte[] aFrame = aPixels == null ? anObject.getFrame(Math.max(theFrame, 0)) : null;
            aPixels = aFrame == null ? aPixels : ByteBuffer.wrap(aFrame).order(anOrder);
            int aCount = aColumns[0] * aRows[0] * aSamples;
            if (aPixels == null || aPixels.remaining() < aCount * aBits[0] / 8) {
                return null;
            }
            ByteBuffer aMasked = ByteBuffer.allocateDirect(aCount * aBits[0] / 8).order(anOrder);
            while (aMasked.hasRemaining()) {
                if (aBits[0] == 8) {
                    aMasked.put(aPixels.get());
                } else {
                    aMasked.putShort(aPixels.getShort());
                }
            }
            ViewPortAnnotations anAnnotations = theOverlay == null ? null : theOverlay.getViewPortAnnotations();
            boolean anInverted = "MONOCHROME1".equals(String.valueOf(anObject.getString(0x00280004)).trim());
            for (MaskGlassAnnotation aMask : anAnnotations == null ? new ArrayList<MaskGlassAnnotation>()
                : anAnnotations.getMaskGlassAnnotations()) {
                Rectangle aBox = new Rectangle(aMask.getTopLeftPoint(theOverlay));
                aBox.add(aMask.getBottomRightPoint(theOverlay));
                aBox = aBox.intersection(new Rectangle(aColumns[0], aRows[0]));
                int aValue = aMask.isWhiteMask() != anInverted ? (1 << (aBitsStored - (aSigned ? 1 : 0))) - 1
                    : aSigned ? -(1 << (aBitsStored - 1)) : 0;
                for (int aY = aBox.y; aY < aBox.y + aBox.height; aY++) {
                    int anEnd = (aY * aColumns[0] + aBox.x + aBox.width) * aSamples;
                    for (int anIndex = (aY * aColumns[0] + aBox.x) * aSamples; anIndex < anEnd; anIndex++) {
                        if (aBits[0] == 8) {
                            aMasked.put(anIndex, (byte) aValue);
                        } else {
                            aMasked.putShort(2 * anIndex, (short) aValue);
                        }
                    }
                }
            }
            aMasked.rewind();
            return aMasked;
        } catch (Exception anException) {
            itsLogger.error("getMaskedPixelData failed", anException);
            return null;
        }
    }

    /**
     * @return the handle of the sequence theKeyword of the data object of theHandle, to which
     *         addSourceImageSequenceItem adds items; 0 when the object is not a writable one.
     */
    public static long sequence(long theHandle, String theKeyword) {
        DICOMObjectProxy anObject = DICOMObjectProxy.getObject(theHandle);
        if (!(anObject instanceof ReadWritableDICOMDataObjectProxy)) {
            return 0;
        }
        long aSequence = itsNextSequence.getAndIncrement();
        itsSequences.put(aSequence, new Object[] {anObject, theKeyword});
        return aSequence;
    }

    /**
     * Adds an item referencing the image (and its frames, all of them when theFrames is empty) to
     * the sequence of theSequence.
     */
    public static void addSourceImageSequenceItem(long theSequence, String theSOPClassUID, String theSOPInstanceUID,
            int[] theFrames) throws DICOMProxyException {
        Object[] aSequence = itsSequences.get(theSequence);
        if (aSequence == null) {
            throw new DICOMProxyException("No sequence of handle " + theSequence);
        }
        ReadWritableDICOMDataObjectProxy anItem = ((ReadWritableDICOMDataObjectProxy) aSequence[0]).addSequenceItem((String) aSequence[1]);
        StringBuilder aFrames = new StringBuilder();
        for (int aFrame : theFrames) {
            aFrames.append(aFrames.length() == 0 ? "" : "\\").append(aFrame);
        }
        put(anItem, new Object[][] {{0x00081150, theSOPClassUID}, {0x00081155, theSOPInstanceUID}, {0x00081160, aFrames.toString()}});
    }

    private static double number(String theValue, double theDefault) {
        try {
            return theValue == null || theValue.trim().isEmpty() ? theDefault : Double.parseDouble(theValue.split("\\\\")[0].trim());
        } catch (NumberFormatException anException) {
            return theDefault;
        }
    }

    private static void put(ReadWritableDICOMDataObjectProxy theObject, Object[][] theAttributes) throws DICOMProxyException {
        for (Object[] anAttribute : theAttributes) {
            String aValue = (String) anAttribute[1];
            if (aValue != null && !aValue.isEmpty()) {
                theObject.replaceVR(VRProxy.getVR(theObject, (Integer) anAttribute[0], aValue));
            }
        }
    }

    /**
     * The equipment, patient, study and series attributes that a presentation state and a
     * key-object document both write, with the getter of each on either IOD (they share no base
     * type, but name these getters alike).
     */
    private static final Object[][] HEADER = {{0x00080060, "getModality"}, {0x00080070, "getManufacturer"},
        {0x00081090, "getCurrentManufacturerModelName"}, {0x00181020, "getCurrentSoftwareVersion"},
        {0x00100010, "getPatientName"}, {0x00100020, "getPatientID"}, {0x00100021, "getPtIdIssuer"},
        {0x00100030, "getPatientBirthDate"}, {0x00100040, "getPatientSex"},
        {0x0020000D, "getStudyInstanceUID"}, {0x00080020, "getStudyDate"}, {0x00080030, "getStudyTime"},
        {0x00080090, "getReferringPhysicianName"}, {0x00080050, "getAccessionNumber"},
        {0x00200010, "getStudyID"}, {0x00081030, "getStudyDescription"},
        {0x0020000E, "getSeriesInstanceUID"}, {0x00200011, "getSeriesNumber"},
        {0x0008103E, "getSeriesDescription"}, {0x00080021, "getSeriesCreatedDate"}, {0x00080031, "getSeriesCreatedTime"}};

    /** Puts the HEADER attributes of theIOD (a presentation state or a key-object document). */
    private static void putHeader(ReadWritableDICOMDataObjectProxy theObject, Object theIOD) throws Exception {
        Object[][] anAttributes = new Object[HEADER.length][];
        for (int anIndex = 0; anIndex < HEADER.length; anIndex++) {
            Object aValue = theIOD.getClass().getMethod((String) HEADER[anIndex][1]).invoke(theIOD);
            anAttributes[anIndex] = new Object[] {HEADER[anIndex][0], aValue == null ? null : String.valueOf(aValue)};
        }
        put(theObject, anAttributes);
    }

    private static void putPrivate(ReadWritableDICOMDataObjectProxy theObject, int theSlot, String theValue) throws DICOMProxyException {
        if (theValue != null && !theValue.isEmpty()) {
            theObject.getVR(STATE_CREATOR, theSlot).setData(theValue);
        }
    }

    /** Puts the XML of theBean's state as the bytes of the private attribute STATE_SLOT of the TORVODOR0 block. */
    private static void putState(ReadWritableDICOMDataObjectProxy theObject, Object theBean) throws DICOMProxyException {
        PrivateVR aVR = theObject.getVR(STATE_CREATOR, STATE_SLOT);
        int aTag = (aVR.getGroup() << 16) | aVR.getElement();
        theObject.replaceVR(VRProxy.getVR(theObject, aTag, ByteBuffer.wrap(itsXStream.toXML(theBean).getBytes(StandardCharsets.UTF_8))));
    }

    /** Fills theBean from the XML of the private attribute STATE_SLOT of the TORVODOR0 block; false when there is none. */
    private static boolean readState(DICOMDataObjectProxy theObject, Object theBean) throws DICOMProxyException {
        for (int aBlock = 0x10; aBlock <= 0xFF; aBlock++) {
            if (STATE_CREATOR.equals(theObject.getString(STATE_GROUP, aBlock))) {
                byte[] aState = theObject.getBytes((STATE_GROUP << 16) | (aBlock << 8) | STATE_SLOT);
                if (aState == null) {
                    return false;
                }
                itsXStream.fromXML(new String(aState, StandardCharsets.UTF_8).trim(), theBean);
                return true;
            }
        }
        return false;
    }

    /** Writes nothing of a list of listeners, and reads it as a new empty list. */
    private static final class NewListConverter implements Converter {

        @Override
        public boolean canConvert(@SuppressWarnings("rawtypes") Class theType) {
            return true;
        }

        @Override
        public void marshal(Object theValue, HierarchicalStreamWriter theWriter, MarshallingContext theContext) {
        }

        @Override
        public Object unmarshal(HierarchicalStreamReader theReader, UnmarshallingContext theContext) {
            return new ArrayList<Object>();
        }
    }

    /**
     * Writes and reads the AWT value types (points, rectangles, dimensions: their public fields;
     * colours: their ARGB value), whose private fields java.desktop doesn't open to reflection.
     */
    private static final class AWTValueConverter implements Converter {

        @Override
        public boolean canConvert(@SuppressWarnings("rawtypes") Class theType) {
            return theType != null && (theType == Color.class || (theType.getName().startsWith("java.awt.") && publicFields(theType).length > 0));
        }

        @Override
        public void marshal(Object theValue, HierarchicalStreamWriter theWriter, MarshallingContext theContext) {
            try {
                if (theValue instanceof Color) {
                    theWriter.setValue(String.valueOf(((Color) theValue).getRGB()));
                    return;
                }
                for (Field aField : publicFields(theValue.getClass())) {
                    theWriter.addAttribute(aField.getName(), String.valueOf(aField.get(theValue)));
                }
            } catch (IllegalAccessException anException) {
                throw new IllegalStateException(anException);
            }
        }

        @Override
        public Object unmarshal(HierarchicalStreamReader theReader, UnmarshallingContext theContext) {
            try {
                Class<?> aType = theContext.getRequiredType();
                if (aType == Color.class) {
                    return new Color(Integer.parseInt(theReader.getValue().trim()), true);
                }
                Object aValue = aType.getConstructor().newInstance();
                for (Field aField : publicFields(aType)) {
                    String aText = theReader.getAttribute(aField.getName());
                    if (aText != null) {
                        aField.set(aValue, aField.getType() == int.class ? (Object) Integer.valueOf(aText)
                            : aField.getType() == float.class ? (Object) Float.valueOf(aText) : (Object) Double.valueOf(aText));
                    }
                }
                return aValue;
            } catch (ReflectiveOperationException anException) {
                throw new IllegalStateException(anException);
            }
        }

        private static Field[] publicFields(Class<?> theType) {
            return Arrays.stream(theType.getFields()).filter(aField -> !Modifier.isStatic(aField.getModifiers())).toArray(Field[]::new);
        }
    }
}
