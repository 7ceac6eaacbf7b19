/*
 * Maps a SOP Class UID string to the DICOMInstance subclass that should represent it, and builds
 * that object from SAX XML attributes. A static HashMap is filled once when the class loads and
 * holds one stateless InstanceFactory per registered UID. Each factory does nothing but call its
 * product's Attributes constructor. createDICOMInstance looks the UID up and delegates to the
 * matching factory. When the UID is null or not registered, it falls back to a generic Image that
 * receives the UID itself. The one-argument overload is the same lookup with null attributes.
 */
package com.torvodor.study.model;

import java.util.HashMap;

import org.xml.sax.Attributes;

/**
 * @description Static factory class for creating an instance of a subclass of
 * {@link DICOMInstance} based on the SOP Class UID.
 *
 * @see com.torvodor.study.model
 * @see DICOMInstance
*/ 

public class DICOMInstanceFactory {
	/**
	 * Per-type creator stored as the map's value. The subclasses hold no fields, so the single
	 * instance registered for a UID is shared by every call that resolves to that UID.
	 */
	private static abstract class InstanceFactory {
		/**
		 * Receives the attributes exactly as they were passed to createDICOMInstance. These are
		 * null when the one-argument overload was used, and each product constructor gets that
		 * null as is.
		 */
		public abstract DICOMInstance createInstance(Attributes theAttributes);
	}
	/**
	 * Each nested subclass from here on returns a new object through its product's Attributes
	 * constructor. This one's product extends the abstract DICOMPresentationState. Supporting
	 * another type means adding such a class here and a put for its UID in the static block;
	 * without the put, the class is never reached.
	 */
	private static class GrayscaleSoftcopyPresentationStateInstanceFactory extends InstanceFactory {
		public DICOMInstance createInstance(Attributes theAttributes) {return new GrayscaleSoftcopyPresentationState(theAttributes);}
	}
	private static class ColorSoftcopyPresentationStateInstanceFactory extends InstanceFactory {
		public DICOMInstance createInstance(Attributes theAttributes) {return new ColorSoftcopyPresentationState(theAttributes);}
	}
	private static class PseudoColorSoftcopyPresentationStateInstanceFactory extends InstanceFactory {
		public DICOMInstance createInstance(Attributes theAttributes) {return new PseudoColorSoftcopyPresentationState(theAttributes);}
	}
	private static class BlendingSoftcopyPresentationStateInstanceFactory extends InstanceFactory {
		public DICOMInstance createInstance(Attributes theAttributes) {return new BlendingSoftcopyPresentationState(theAttributes);}
	}
	/**
	 * Its product is returned as a DICOMInstance. Callers that need the waveform-specific type
	 * must cast the result, just as for every other factory in this class.
	 */
	private static class TwelveLeadECGWaveformInstanceFactory extends InstanceFactory {
		public DICOMInstance createInstance(Attributes theAttributes) {return new TwelveLeadECGWaveform(theAttributes);}
	}
	private static class GeneralECGWaveformInstanceFactory extends InstanceFactory {
		public DICOMInstance createInstance(Attributes theAttributes) {return new GeneralECGWaveform(theAttributes);}
	}
	private static class AmbulatoryECGWaveformInstanceFactory extends InstanceFactory {
		public DICOMInstance createInstance(Attributes theAttributes) {return new AmbulatoryECGWaveform(theAttributes);}
	}
	private static class HemodynamicECGWaveformInstanceFactory extends InstanceFactory {
		public DICOMInstance createInstance(Attributes theAttributes) {return new HemodynamicECGWaveform(theAttributes);}
	}
	private static class CardiacElectrophysiologyECGWaveformInstanceFactory extends InstanceFactory {
		public DICOMInstance createInstance(Attributes theAttributes) {return new CardiacElectrophysiologyECGWaveform(theAttributes);}
	}
	private static class BasicVoiceAudioWaveformInstanceFactory extends InstanceFactory {
		public DICOMInstance createInstance(Attributes theAttributes) {return new BasicVoiceAudioWaveform(theAttributes);}
	}
	private static class KeyObjectSelectionDocumentInstanceFactory extends InstanceFactory {
		public DICOMInstance createInstance(Attributes theAttributes) {return new KeyObjectSelectionDocument(theAttributes);}
	}
	private static class BasicTextStructuredReportInstanceFactory extends InstanceFactory {
		public DICOMInstance createInstance(Attributes theAttributes) {return new BasicTextStructuredReport(theAttributes);}
	}
	/**
	 * EnhancedStructuredReport extends DICOMStructuredReport, so the object returned here also
	 * passes instanceof checks against that base class.
	 */
	private static class EnhancedStructuredReportInstanceFactory extends InstanceFactory {
		public DICOMInstance createInstance(Attributes theAttributes) {return new EnhancedStructuredReport(theAttributes);}
	}
	private static class ComprehensiveStructuredReportInstanceFactory extends InstanceFactory {
		public DICOMInstance createInstance(Attributes theAttributes) {return new ComprehensiveStructuredReport(theAttributes);}
	}
	private static class MammoCADStructuredReportInstanceFactory extends InstanceFactory {
		public DICOMInstance createInstance(Attributes theAttributes) {return new MammoCADStructuredReport(theAttributes);}
	}
	private static class ChestCADStructuredReportInstanceFactory extends InstanceFactory {
		public DICOMInstance createInstance(Attributes theAttributes) {return new ChestCADStructuredReport(theAttributes);}
	}
	private static class XRayRadiationDoseStructuredReportInstanceFactory extends InstanceFactory {
		public DICOMInstance createInstance(Attributes theAttributes) {return new XRayRadiationDoseStructuredReport(theAttributes);}
	}
	private static class ProcedureLogInstanceFactory extends InstanceFactory {
		public DICOMInstance createInstance(Attributes theAttributes) {return new ProcedureLog(theAttributes);}
	}
	/**
	 * EncapsulatedPDF extends DICOMInstance directly rather than through an intermediate base, so
	 * it matches none of the presentation state, structured report or waveform base types.
	 */
	private static class EncapsulatedPDFInstanceFactory extends InstanceFactory {
		public DICOMInstance createInstance(Attributes theAttributes) {return new EncapsulatedPDF(theAttributes);}
	}
	private static class RawDataStorageInstanceFactory extends InstanceFactory {
		public DICOMInstance createInstance(Attributes theAttributes) {return new RawDataStorage(theAttributes);}
	}
	private static class SpatialRegistrationInstanceFactory extends InstanceFactory {
		public DICOMInstance createInstance(Attributes theAttributes) {return new SpatialRegistration(theAttributes);}
	}
	private static class SpatialFiducialsInstanceFactory extends InstanceFactory {
		public DICOMInstance createInstance(Attributes theAttributes) {return new SpatialFiducials(theAttributes);}
	}
	private static class StereometricRelationshipInstanceFactory extends InstanceFactory {
		public DICOMInstance createInstance(Attributes theAttributes) {return new StereometricRelationship(theAttributes);}
	}
	private static class RadiotherapyStructureSetInstanceFactory extends InstanceFactory {
		public DICOMInstance createInstance(Attributes theAttributes) {return new RadiotherapyStructureSet(theAttributes);}
	}
	private static class BeamsRTTreatmentRecordInstanceFactory extends InstanceFactory {
		public DICOMInstance createInstance(Attributes theAttributes) {return new BeamsRTTreatmentRecord(theAttributes);}
	}
	private static class BrachyRTTreatmentRecordInstanceFactory extends InstanceFactory {
		public DICOMInstance createInstance(Attributes theAttributes) {return new BrachyRTTreatmentRecord(theAttributes);}
	}
	private static class SummaryRTTreatmentRecordInstanceFactory extends InstanceFactory {
		public DICOMInstance createInstance(Attributes theAttributes) {return new SummaryRTTreatmentRecord(theAttributes);}
	}
	private static class RTPlanInstanceFactory extends InstanceFactory {
		public DICOMInstance createInstance(Attributes theAttributes) {return new RTPlan(theAttributes);}
	}
	private static class IonRTPlanInstanceFactory extends InstanceFactory {
		public DICOMInstance createInstance(Attributes theAttributes) {return new IonRTPlan(theAttributes);}
	}
	private static class IonBeamsRTTreatmentRecordInstanceFactory extends InstanceFactory {
		public DICOMInstance createInstance(Attributes theAttributes) {return new IonBeamsRTTreatmentRecord(theAttributes);}
	}
	private static class RealWorldValueMappingInstanceFactory extends InstanceFactory {
		public DICOMInstance createInstance(Attributes theAttributes) {return new RealWorldValueMapping(theAttributes);}
	}

	/**
	 * Keys are the exact UID strings and lookup uses String.equals, so a UID with padding or
	 * trailing spaces does not match and falls through to Image. An initial capacity of 48 with
	 * HashMap's default load factor of 0.75 gives a resize threshold of 36. That is above the 32
	 * entries put below, so loading never rehashes the table. Only the static block writes to this
	 * map.
	 */
	private static final HashMap<String,InstanceFactory> itsInstanceFactoryBySOPClassUIDMap = new HashMap<String,InstanceFactory>(48);
	static {
		// Order of registration has no effect on lookup, but a later put with an equal key would
		// silently replace the earlier factory. Each factory object created here lives for the
		// life of the class and is reused for all matching calls.
		itsInstanceFactoryBySOPClassUIDMap.put("1.2.840.10008.5.1.4.1.1.9.1.1",new TwelveLeadECGWaveformInstanceFactory());
		itsInstanceFactoryBySOPClassUIDMap.put("1.2.840.10008.5.1.4.1.1.9.1.2",new GeneralECGWaveformInstanceFactory());
		itsInstanceFactoryBySOPClassUIDMap.put("1.2.840.10008.5.1.4.1.1.9.1.3",new AmbulatoryECGWaveformInstanceFactory());
		itsInstanceFactoryBySOPClassUIDMap.put("1.2.840.10008.5.1.4.1.1.9.2.1",new HemodynamicECGWaveformInstanceFactory());
		itsInstanceFactoryBySOPClassUIDMap.put("1.2.840.10008.5.1.4.1.1.9.3.1",new CardiacElectrophysiologyECGWaveformInstanceFactory());
		itsInstanceFactoryBySOPClassUIDMap.put("1.2.840.10008.5.1.4.1.1.9.4.1",new BasicVoiceAudioWaveformInstanceFactory());
		itsInstanceFactoryBySOPClassUIDMap.put("1.2.840.10008.5.1.4.1.1.11.1",new GrayscaleSoftcopyPresentationStateInstanceFactory());
		itsInstanceFactoryBySOPClassUIDMap.put("1.2.840.10008.5.1.4.1.1.11.2",new ColorSoftcopyPresentationStateInstanceFactory());
		itsInstanceFactoryBySOPClassUIDMap.put("1.2.840.10008.5.1.4.1.1.11.3",new PseudoColorSoftcopyPresentationStateInstanceFactory());
		itsInstanceFactoryBySOPClassUIDMap.put("1.2.840.10008.5.1.4.1.1.11.4",new BlendingSoftcopyPresentationStateInstanceFactory());
		itsInstanceFactoryBySOPClassUIDMap.put("1.2.840.10008.5.1.4.1.1.88.59",new KeyObjectSelectionDocumentInstanceFactory());
		itsInstanceFactoryBySOPClassUIDMap.put("1.2.840.10008.5.1.4.1.1.88.11",new BasicTextStructuredReportInstanceFactory());
		itsInstanceFactoryBySOPClassUIDMap.put("1.2.840.10008.5.1.4.1.1.88.22",new EnhancedStructuredReportInstanceFactory());
		itsInstanceFactoryBySOPClassUIDMap.put("1.2.840.10008.5.1.4.1.1.88.33",new ComprehensiveStructuredReportInstanceFactory());
		itsInstanceFactoryBySOPClassUIDMap.put("1.2.840.10008.5.1.4.1.1.88.50",new MammoCADStructuredReportInstanceFactory());
		itsInstanceFactoryBySOPClassUIDMap.put("1.2.840.10008.5.1.4.1.1.88.65",new ChestCADStructuredReportInstanceFactory());
		itsInstanceFactoryBySOPClassUIDMap.put("1.2.840.10008.5.1.4.1.1.88.67",new XRayRadiationDoseStructuredReportInstanceFactory());
		itsInstanceFactoryBySOPClassUIDMap.put("1.2.840.10008.5.1.4.1.1.88.40",new ProcedureLogInstanceFactory());
		itsInstanceFactoryBySOPClassUIDMap.put("1.2.840.10008.5.1.4.1.1.104.1",new EncapsulatedPDFInstanceFactory());
		// The shorter .66 key and the longer .66.1, .66.2 and .66.3 keys are distinct strings,
		// each matched on its own. Lookup does no prefix matching, so a UID that only starts with
		// a registered key still goes to the fallback.
		itsInstanceFactoryBySOPClassUIDMap.put("1.2.840.10008.5.1.4.1.1.66",new RawDataStorageInstanceFactory());
		itsInstanceFactoryBySOPClassUIDMap.put("1.2.840.10008.5.1.4.1.1.66.1",new SpatialRegistrationInstanceFactory());
		itsInstanceFactoryBySOPClassUIDMap.put("1.2.840.10008.5.1.4.1.1.66.2",new SpatialFiducialsInstanceFactory());
		// This key is bound to its own new SpatialRegistrationInstanceFactory object, separate
		// from the one at .66.1. Both build the same product type, so the resulting object does
		// not record which of the two UIDs selected it.
		itsInstanceFactoryBySOPClassUIDMap.put("1.2.840.10008.5.1.4.1.1.66.3",new SpatialRegistrationInstanceFactory());
		itsInstanceFactoryBySOPClassUIDMap.put("1.2.840.10008.5.1.4.1.1.77.1.5.3",new StereometricRelationshipInstanceFactory());
		itsInstanceFactoryBySOPClassUIDMap.put("1.2.840.10008.5.1.4.1.1.481.3",new RadiotherapyStructureSetInstanceFactory());
		itsInstanceFactoryBySOPClassUIDMap.put("1.2.840.10008.5.1.4.1.1.481.4",new BeamsRTTreatmentRecordInstanceFactory());
		itsInstanceFactoryBySOPClassUIDMap.put("1.2.840.10008.5.1.4.1.1.481.5",new RTPlanInstanceFactory());
		itsInstanceFactoryBySOPClassUIDMap.put("1.2.840.10008.5.1.4.1.1.481.6",new BrachyRTTreatmentRecordInstanceFactory());
		itsInstanceFactoryBySOPClassUIDMap.put("1.2.840.10008.5.1.4.1.1.481.7",new SummaryRTTreatmentRecordInstanceFactory());
		itsInstanceFactoryBySOPClassUIDMap.put("1.2.840.10008.5.1.4.1.1.481.8",new IonRTPlanInstanceFactory());
		itsInstanceFactoryBySOPClassUIDMap.put("1.2.840.10008.5.1.4.1.1.481.9",new IonBeamsRTTreatmentRecordInstanceFactory());
		// Last registration. Any UID not put into the map by this block, whatever its form, is
		// handled by the Image fallback in createDICOMInstance rather than by an error.
		itsInstanceFactoryBySOPClassUIDMap.put("1.2.840.10008.5.1.4.1.1.67",new RealWorldValueMappingInstanceFactory());
	}; //static

	/**
	 * @description Creates the instance registered for the SOP Class UID, without attributes.
	 * @param final String theSOPClassUID<br>
	 */

	public static DICOMInstance createDICOMInstance(final String theSOPClassUID) {return createDICOMInstance(theSOPClassUID,(org.xml.sax.Attributes)null);} //createDICOMInstance

	/**
	 * @description Creates the instance registered for the SOP Class UID, or an {@link Image} if none is registered.
	 * @param final String theSOPClassUID<br>
	 * @param final org.xml.sax.Attributes theAttributes<br>
	 */

	public static DICOMInstance createDICOMInstance(final String theSOPClassUID,final org.xml.sax.Attributes theAttributes) {
		// The null test short-circuits, so a null UID skips the lookup and goes straight to the
		// fallback. For example, "1.2.840.10008.5.1.4.1.1.104.1" finds
		// EncapsulatedPDFInstanceFactory, while any unregistered string yields aFactory == null.
		final InstanceFactory aFactory = theSOPClassUID == null ? null : itsInstanceFactoryBySOPClassUIDMap.get(theSOPClassUID);
		// Only the fallback Image is given the UID. The registered subclasses receive just the
		// attributes, so their runtime type alone records which UID chose them. A null UID
		// therefore produces an Image built with a null UID and whatever attributes were supplied.
		return aFactory == null ? new Image(theSOPClassUID,theAttributes) : aFactory.createInstance(theAttributes);
	} //createDICOMInstance

} //DICOMInstanceFactory
