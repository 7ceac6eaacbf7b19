/*
 * Holds one image record as public fields, each with a getter and setter, and tracks which fields
 * were set since the object was built. Each setter stores the value, calls setModified(true) from
 * PersistentTorvodorObject, then raises that field's transient fModified_ flag.
 * setTorvodorImageUID also keeps the key value it replaced. Numeric fields have a primitive and a
 * boxed setter overload, which act alike except on null. The flags only move from false to true
 * here, so clearing them is left to an override of setClean, because the version here throws.
 */
package com.torvodor.proxy;

import com.torvodor.interfaces.PersistentTorvodorObject;

/* Persistent Torvodor image object with getter/setter methods for each of its values.
   Every setter marks the object as modified and records which value was changed.
*/
public class Demographic_TorvodorImage  extends PersistentTorvodorObject {
		/**
		 * These fields are public, so a direct write such as img.KVP = "120" skips setModified and
		 * the matching fModified_ flag. Only a setter call records a change.
		 */
		public String TorvodorImageUID;
		/**
		 * SOPInstanceUID has no fOriginal_ companion, so changing it through its setter keeps no
		 * record of the earlier value. Only TorvodorImageUID gets that treatment.
		 */
		public String SOPInstanceUID;
		/**
		 * ID is an int, while StationID, TorvodorStudyID and TorvodorImageID are long. Until a
		 * setter or a direct write runs, each int and long field reads as 0 and each String field
		 * as null. The getters alone cannot tell an unset 0 from a stored 0, but the flags can.
		 */
		public int ID;
		public long StationID;
		public long TorvodorStudyID;
		public String CompressionType;
		public String ImageState;
		public long PixelOffset;
		/**
		 * No check ties the three size fields to each other or to PixelOffset. For example,
		 * CompressedSize 0 with Part10Size 5000 is stored and flagged as given, each by its own
		 * setter.
		 */
		public long CompressedSize;
		public long DemographicSize;
		public long Part10Size;
		public long MaxPixel;
		public long MinPixel;
		public String MIMEType;
		public long TorvodorImageID;
		public long DisplayOrient;
		public String ImageType;
		public String SOPClassUID;
		public String ContrastBolus;
		public String ImageNumber;
		public String ImageDate;
		public String ImageTime;
		public String SliceThickness;
		public String KVP;
		public String RepetitionTime;
		public String EchoTime;
		public String EchoNumbers;
		public String GantryDetector;
		public String XrayTubeCurrent;
		public String ImagePositionPt;
		public String ImageOrientPt;
		public String SliceLocation;
		public String PixelSpacing;
		/**
		 * NRows and NColumns take any int, including zero or a negative value. Nothing here
		 * relates them to the pixel sizes or bit depths.
		 */
		public int NRows;
		public int NColumns;
		public String StoringAETitle;
		public long AccessTime;
		public String DeviceName;
		public String ClusterStationID;
		public String PhotometricI;
		public int BitsAlloc;
		public int BitsStored;
		public int PixelRep;
		public String WindowCenter;
		public String WindowWidth;
		public String LossyCompression;
		public String SeriesInstanceUID;
		public String OrigSOPInstanceUID;
		public String ObjectFile;
		public String NumberOfFrames;
		public String RescaleIntercept;
		public String RescaleSlope;
		/**
		 * The Flg and Flag fields are plain ints, not booleans. Any int, not only 0 or 1, is
		 * stored and returned unchanged.
		 */
		public int CompressedImgFlg;
		public int ReconstImgFlg;
		public int TelemedImageFlag;
		public int ArchRestoredFlag;
		public int MigratedImgFlag;
		public String LLDeviceName;
		public String LLObjectFile;
		public String LLSOPInstanceUID;
		public long PixelPadding;
		public int PixelPaddingFlag;
		public String ImagerPixelSpacing;
		
		/**
		 * There is one flag per field, named fModified_<field>_. A flag turns true on the first
		 * setter call for its field, and nothing in this class turns it back to false. Because the
		 * flags are transient, Java serialization leaves them out, so a deserialized copy starts
		 * with every flag false whatever was set before.
		 */
		transient boolean fModified_TorvodorImageUID_=false;
		// The key the row had before the setter first changed it; getSetStatement finds the row by it.
		transient String fOriginal_TorvodorImageUID_=null;
		/**
		 * The flag fields have no access modifier, so other classes in com.torvodor.proxy can read
		 * or clear them directly, while a subclass in another package cannot see them. This class
		 * offers no getter for any flag.
		 */
		transient boolean fModified_SOPInstanceUID_=false;
		transient boolean fModified_ID_=false;
		transient boolean fModified_StationID_=false;
		transient boolean fModified_TorvodorStudyID_=false;
		transient boolean fModified_CompressionType_=false;
		transient boolean fModified_ImageState_=false;
		transient boolean fModified_PixelOffset_=false;
		transient boolean fModified_CompressedSize_=false;
		transient boolean fModified_DemographicSize_=false;
		transient boolean fModified_Part10Size_=false;
		transient boolean fModified_MaxPixel_=false;
		transient boolean fModified_MinPixel_=false;
		transient boolean fModified_MIMEType_=false;
		transient boolean fModified_TorvodorImageID_=false;
		transient boolean fModified_DisplayOrient_=false;
		transient boolean fModified_ImageType_=false;
		transient boolean fModified_SOPClassUID_=false;
		transient boolean fModified_ContrastBolus_=false;
		transient boolean fModified_ImageNumber_=false;
		transient boolean fModified_ImageDate_=false;
		transient boolean fModified_ImageTime_=false;
		transient boolean fModified_SliceThickness_=false;
		transient boolean fModified_KVP_=false;
		transient boolean fModified_RepetitionTime_=false;
		transient boolean fModified_EchoTime_=false;
		transient boolean fModified_EchoNumbers_=false;
		transient boolean fModified_GantryDetector_=false;
		transient boolean fModified_XrayTubeCurrent_=false;
		transient boolean fModified_ImagePositionPt_=false;
		transient boolean fModified_ImageOrientPt_=false;
		transient boolean fModified_SliceLocation_=false;
		transient boolean fModified_PixelSpacing_=false;
		transient boolean fModified_NRows_=false;
		transient boolean fModified_NColumns_=false;
		transient boolean fModified_StoringAETitle_=false;
		transient boolean fModified_AccessTime_=false;
		transient boolean fModified_DeviceName_=false;
		transient boolean fModified_ClusterStationID_=false;
		transient boolean fModified_PhotometricI_=false;
		transient boolean fModified_BitsAlloc_=false;
		transient boolean fModified_BitsStored_=false;
		transient boolean fModified_PixelRep_=false;
		transient boolean fModified_WindowCenter_=false;
		transient boolean fModified_WindowWidth_=false;
		transient boolean fModified_LossyCompression_=false;
		transient boolean fModified_SeriesInstanceUID_=false;
		transient boolean fModified_OrigSOPInstanceUID_=false;
		transient boolean fModified_ObjectFile_=false;
		transient boolean fModified_NumberOfFrames_=false;
		transient boolean fModified_RescaleIntercept_=false;
		transient boolean fModified_RescaleSlope_=false;
		transient boolean fModified_CompressedImgFlg_=false;
		transient boolean fModified_ReconstImgFlg_=false;
		transient boolean fModified_TelemedImageFlag_=false;
		transient boolean fModified_ArchRestoredFlag_=false;
		transient boolean fModified_MigratedImgFlag_=false;
		transient boolean fModified_LLDeviceName_=false;
		transient boolean fModified_LLObjectFile_=false;
		transient boolean fModified_LLSOPInstanceUID_=false;
		transient boolean fModified_PixelPadding_=false;
		transient boolean fModified_PixelPaddingFlag_=false;
		transient boolean fModified_ImagerPixelSpacing_=false;
		
public String getTorvodorImageUID() {
	return TorvodorImageUID;
}



/**
 * Setters mark the field even when the new value equals the old one or is null, so a flag means
 * the field was set, not that it differs. The value is stored before the flags, so a failed store
 * never leaves a field marked.
 */
public void setTorvodorImageUID(String TorvodorImageUID) {
	// The capture runs only while fOriginal_ is still null. If the loaded key was "X", setting "A"
	// and then "B" leaves fOriginal_ as "X". If the key was still null, the first call captures
	// null, so a second call with "B" captures "A" instead.
	if (fOriginal_TorvodorImageUID_ == null) fOriginal_TorvodorImageUID_ = this.TorvodorImageUID;
	// The capture has to come before this assignment for fOriginal_ to hold the replaced key. In
	// the other order it would record the new key.
	this.TorvodorImageUID = TorvodorImageUID;
	// setModified is called before the field flag is raised. If it throws, the new value stays
	// stored while fModified_TorvodorImageUID_ stays false. This order is the same in every
	// setter.
	setModified(true);
	// fOriginal_TorvodorImageUID_ is not reset anywhere here either. After the first capture it
	// keeps that key across later setter calls.
	fModified_TorvodorImageUID_=true;
}


public String getSOPInstanceUID() {
	return SOPInstanceUID;
}



public void setSOPInstanceUID(String SOPInstanceUID) {
	this.SOPInstanceUID = SOPInstanceUID;
	setModified(true);
	fModified_SOPInstanceUID_=true;
}





/**
 * Returns the field as it stands, including values written straight into the public field without
 * a setter call.
 */
public int getID() {
	return ID;
}



/**
 * The primitive overload cannot fail. Any int, including 0 or a negative value, is stored and
 * flagged.
 */
public void setID(int ID) {
	this.ID = ID;
	setModified(true);
	fModified_ID_=true;
}


/**
 * Boxed overload. The assignment unboxes the argument, so passing null throws NullPointerException
 * on this line, before setModified runs. ID keeps its old value and fModified_ID_ stays false.
 * Every Integer and Long setter below follows this same rule.
 */
public void setID(Integer ID) {
	this.ID = ID;
	setModified(true);
	fModified_ID_=true;
}

public long getStationID() {
	return StationID;
}



/**
 * An int argument such as setStationID(5) selects this overload by widening, which Java prefers
 * over boxing, so it never reaches the Long version.
 */
public void setStationID(long StationID) {
	this.StationID = StationID;
	setModified(true);
	fModified_StationID_=true;
}


/**
 * A bare setStationID(null) compiles to this overload, since null cannot be a long, and then
 * throws as described for setID(Integer). The primitive overload is chosen for literals such as
 * setStationID(7L).
 */
public void setStationID(Long StationID) {
	// An Integer argument cannot bind here, because Integer does not convert to Long. The compiler
	// unboxes it and widens it to call the long overload instead, so a null Integer throws there
	// as well.
	this.StationID = StationID;
	setModified(true);
	fModified_StationID_=true;
}

public long getTorvodorStudyID() {
	return TorvodorStudyID;
}



/**
 * A negative or zero study ID is stored and flagged like any other value. No range check exists in
 * either overload.
 */
public void setTorvodorStudyID(long TorvodorStudyID) {
	this.TorvodorStudyID = TorvodorStudyID;
	setModified(true);
	fModified_TorvodorStudyID_=true;
}


public void setTorvodorStudyID(Long TorvodorStudyID) {
	this.TorvodorStudyID = TorvodorStudyID;
	setModified(true);
	fModified_TorvodorStudyID_=true;
}

public String getCompressionType() {
	return CompressionType;
}



public void setCompressionType(String CompressionType) {
	this.CompressionType = CompressionType;
	setModified(true);
	fModified_CompressionType_=true;
}





public String getImageState() {
	return ImageState;
}



public void setImageState(String ImageState) {
	this.ImageState = ImageState;
	setModified(true);
	fModified_ImageState_=true;
}




public long getPixelOffset() {
	return PixelOffset;
}



/**
 * PixelOffset takes any long, negative values included. Nothing here checks it against
 * CompressedSize or Part10Size.
 */
public void setPixelOffset(long PixelOffset) {
	this.PixelOffset = PixelOffset;
	setModified(true);
	fModified_PixelOffset_=true;
}


public void setPixelOffset(Long PixelOffset) {
	this.PixelOffset = PixelOffset;
	setModified(true);
	fModified_PixelOffset_=true;
}

public long getCompressedSize() {
	return CompressedSize;
}



/**
 * Every long setter has this pair shape. Callers holding a long use this version, and callers
 * holding a Long use the boxed one below, which throws on null before any state changes.
 */
public void setCompressedSize(long CompressedSize) {
	this.CompressedSize = CompressedSize;
	setModified(true);
	fModified_CompressedSize_=true;
}


public void setCompressedSize(Long CompressedSize) {
	this.CompressedSize = CompressedSize;
	setModified(true);
	fModified_CompressedSize_=true;
}

public long getDemographicSize() {
	return DemographicSize;
}



public void setDemographicSize(long DemographicSize) {
	this.DemographicSize = DemographicSize;
	setModified(true);
	fModified_DemographicSize_=true;
}


public void setDemographicSize(Long DemographicSize) {
	this.DemographicSize = DemographicSize;
	setModified(true);
	fModified_DemographicSize_=true;
}

public long getPart10Size() {
	return Part10Size;
}



public void setPart10Size(long Part10Size) {
	this.Part10Size = Part10Size;
	setModified(true);
	fModified_Part10Size_=true;
}


public void setPart10Size(Long Part10Size) {
	this.Part10Size = Part10Size;
	setModified(true);
	fModified_Part10Size_=true;
}

public long getMaxPixel() {
	return MaxPixel;
}



/**
 * MaxPixel and MinPixel are set independently, and no ordering between them is enforced here. For
 * example, MaxPixel 100 with MinPixel 4000 is stored and flagged as given.
 */
public void setMaxPixel(long MaxPixel) {
	this.MaxPixel = MaxPixel;
	setModified(true);
	fModified_MaxPixel_=true;
}


public void setMaxPixel(Long MaxPixel) {
	this.MaxPixel = MaxPixel;
	setModified(true);
	fModified_MaxPixel_=true;
}

public long getMinPixel() {
	return MinPixel;
}



public void setMinPixel(long MinPixel) {
	this.MinPixel = MinPixel;
	setModified(true);
	fModified_MinPixel_=true;
}


public void setMinPixel(Long MinPixel) {
	this.MinPixel = MinPixel;
	setModified(true);
	fModified_MinPixel_=true;
}

public String getMIMEType() {
	return MIMEType;
}



/**
 * Any string is kept, including null or the empty string, and the flag is raised even when the
 * value is unchanged.
 */
public void setMIMEType(String MIMEType) {
	this.MIMEType = MIMEType;
	setModified(true);
	fModified_MIMEType_=true;
}




public long getTorvodorImageID() {
	return TorvodorImageID;
}



/**
 * TorvodorImageID is separate from both ID and TorvodorImageUID. Setting it never touches
 * fOriginal_TorvodorImageUID_ or the UID's flag.
 */
public void setTorvodorImageID(long TorvodorImageID) {
	this.TorvodorImageID = TorvodorImageID;
	setModified(true);
	fModified_TorvodorImageID_=true;
}



public void setTorvodorImageID(Long TorvodorImageID) {
	this.TorvodorImageID = TorvodorImageID;
	setModified(true);
	fModified_TorvodorImageID_=true;
}

public long getDisplayOrient() {
	return DisplayOrient;
}



/**
 * DisplayOrient takes any long. The class applies no meaning or range to it, and it is stored and
 * flagged as given.
 */
public void setDisplayOrient(long DisplayOrient) {
	this.DisplayOrient = DisplayOrient;
	setModified(true);
	fModified_DisplayOrient_=true;
}


public void setDisplayOrient(Long DisplayOrient) {
	this.DisplayOrient = DisplayOrient;
	setModified(true);
	fModified_DisplayOrient_=true;
}

public String getImageType() {
	return ImageType;
}



public void setImageType(String ImageType) {
	this.ImageType = ImageType;
	setModified(true);
	fModified_ImageType_=true;
}




public String getSOPClassUID() {
	return SOPClassUID;
}



/**
 * SOPClassUID and SOPInstanceUID are set independently. Changing one neither flags nor alters the
 * other.
 */
public void setSOPClassUID(String SOPClassUID) {
	this.SOPClassUID = SOPClassUID;
	setModified(true);
	fModified_SOPClassUID_=true;
}



public String getContrastBolus() {
	return ContrastBolus;
}



public void setContrastBolus(String ContrastBolus) {
	this.ContrastBolus = ContrastBolus;
	setModified(true);
	fModified_ContrastBolus_=true;
}




public String getImageNumber() {
	return ImageNumber;
}



public void setImageNumber(String ImageNumber) {
	this.ImageNumber = ImageNumber;
	setModified(true);
	fModified_ImageNumber_=true;
}




public String getImageDate() {
	return ImageDate;
}



/**
 * The value is stored as text with no format check, so any string, empty or null, is kept and
 * flagged as given. The same holds for the other String fields that carry dates, times or numbers.
 */
public void setImageDate(String ImageDate) {
	this.ImageDate = ImageDate;
	setModified(true);
	fModified_ImageDate_=true;
}




public String getImageTime() {
	return ImageTime;
}



public void setImageTime(String ImageTime) {
	this.ImageTime = ImageTime;
	setModified(true);
	fModified_ImageTime_=true;
}




public String getSliceThickness() {
	return SliceThickness;
}



public void setSliceThickness(String SliceThickness) {
	this.SliceThickness = SliceThickness;
	setModified(true);
	fModified_SliceThickness_=true;
}




public String getKVP() {
	return KVP;
}



public void setKVP(String KVP) {
	this.KVP = KVP;
	setModified(true);
	fModified_KVP_=true;
}




public String getRepetitionTime() {
	return RepetitionTime;
}



public void setRepetitionTime(String RepetitionTime) {
	this.RepetitionTime = RepetitionTime;
	setModified(true);
	fModified_RepetitionTime_=true;
}




public String getEchoTime() {
	return EchoTime;
}



public void setEchoTime(String EchoTime) {
	this.EchoTime = EchoTime;
	setModified(true);
	fModified_EchoTime_=true;
}




public String getEchoNumbers() {
	return EchoNumbers;
}



public void setEchoNumbers(String EchoNumbers) {
	this.EchoNumbers = EchoNumbers;
	setModified(true);
	fModified_EchoNumbers_=true;
}




public String getGantryDetector() {
	return GantryDetector;
}



public void setGantryDetector(String GantryDetector) {
	this.GantryDetector = GantryDetector;
	setModified(true);
	fModified_GantryDetector_=true;
}




public String getXrayTubeCurrent() {
	return XrayTubeCurrent;
}



public void setXrayTubeCurrent(String XrayTubeCurrent) {
	this.XrayTubeCurrent = XrayTubeCurrent;
	setModified(true);
	fModified_XrayTubeCurrent_=true;
}




public String getImagePositionPt() {
	return ImagePositionPt;
}



/**
 * The position text is stored whole, exactly as passed. This class never splits it into parts or
 * checks how many values it holds.
 */
public void setImagePositionPt(String ImagePositionPt) {
	this.ImagePositionPt = ImagePositionPt;
	setModified(true);
	fModified_ImagePositionPt_=true;
}




public String getImageOrientPt() {
	return ImageOrientPt;
}



public void setImageOrientPt(String ImageOrientPt) {
	this.ImageOrientPt = ImageOrientPt;
	setModified(true);
	fModified_ImageOrientPt_=true;
}




public String getSliceLocation() {
	return SliceLocation;
}



public void setSliceLocation(String SliceLocation) {
	this.SliceLocation = SliceLocation;
	setModified(true);
	fModified_SliceLocation_=true;
}




public String getPixelSpacing() {
	return PixelSpacing;
}



public void setPixelSpacing(String PixelSpacing) {
	this.PixelSpacing = PixelSpacing;
	setModified(true);
	fModified_PixelSpacing_=true;
}




public int getNRows() {
	return NRows;
}



/**
 * Row and column counts are flagged separately. Setting only NRows leaves fModified_NColumns_
 * false even though NColumns still holds a value.
 */
public void setNRows(int NRows) {
	this.NRows = NRows;
	setModified(true);
	fModified_NRows_=true;
}


/**
 * setNRows(null) with an Integer-typed null reaches this overload and throws while unboxing. NRows
 * keeps its old value and its flag stays as it was.
 */
public void setNRows(Integer NRows) {
	this.NRows = NRows;
	setModified(true);
	fModified_NRows_=true;
}

public int getNColumns() {
	return NColumns;
}



public void setNColumns(int NColumns) {
	this.NColumns = NColumns;
	setModified(true);
	fModified_NColumns_=true;
}


public void setNColumns(Integer NColumns) {
	this.NColumns = NColumns;
	setModified(true);
	fModified_NColumns_=true;
}



public String getStoringAETitle() {
	return StoringAETitle;
}



public void setStoringAETitle(String StoringAETitle) {
	this.StoringAETitle = StoringAETitle;
	setModified(true);
	fModified_StoringAETitle_=true;
}




public long getAccessTime() {
	return AccessTime;
}



/**
 * The time is stored as a raw long, with no unit conversion or clock read here. A value of 0 is
 * kept and flagged like any other.
 */
public void setAccessTime(long AccessTime) {
	this.AccessTime = AccessTime;
	setModified(true);
	fModified_AccessTime_=true;
}


/**
 * Passing a null Long throws during unboxing before setModified runs. AccessTime and its flag keep
 * their prior state.
 */
public void setAccessTime(Long AccessTime) {
	this.AccessTime = AccessTime;
	setModified(true);
	fModified_AccessTime_=true;
}


public String getDeviceName() {
	return DeviceName;
}



/**
 * DeviceName and LLDeviceName are separate fields with separate flags. Setting one never changes
 * the other.
 */
public void setDeviceName(String DeviceName) {
	this.DeviceName = DeviceName;
	setModified(true);
	fModified_DeviceName_=true;
}




public String getClusterStationID() {
	return ClusterStationID;
}



public void setClusterStationID(String ClusterStationID) {
	this.ClusterStationID = ClusterStationID;
	setModified(true);
	fModified_ClusterStationID_=true;
}




public String getPhotometricI() {
	return PhotometricI;
}



public void setPhotometricI(String PhotometricI) {
	this.PhotometricI = PhotometricI;
	setModified(true);
	fModified_PhotometricI_=true;
}




public int getBitsAlloc() {
	return BitsAlloc;
}



/**
 * BitsAlloc and BitsStored are independent setters, and no relation between them is checked. For
 * example, BitsStored 16 with BitsAlloc 8 is accepted, and each value is only flagged by its own
 * setter call.
 */
public void setBitsAlloc(int BitsAlloc) {
	// Setting only one of the two bit depths leaves the other's flag false, so a reader of the
	// flags sees a change to just that field.
	this.BitsAlloc = BitsAlloc;
	setModified(true);
	fModified_BitsAlloc_=true;
}


public void setBitsAlloc(Integer BitsAlloc) {
	this.BitsAlloc = BitsAlloc;
	setModified(true);
	fModified_BitsAlloc_=true;
}

public int getBitsStored() {
	return BitsStored;
}



public void setBitsStored(int BitsStored) {
	this.BitsStored = BitsStored;
	setModified(true);
	fModified_BitsStored_=true;
}


public void setBitsStored(Integer BitsStored) {
	this.BitsStored = BitsStored;
	setModified(true);
	fModified_BitsStored_=true;
}

public int getPixelRep() {
	return PixelRep;
}



public void setPixelRep(int PixelRep) {
	this.PixelRep = PixelRep;
	setModified(true);
	fModified_PixelRep_=true;
}


public void setPixelRep(Integer PixelRep) {
	this.PixelRep = PixelRep;
	setModified(true);
	fModified_PixelRep_=true;
}

public String getWindowCenter() {
	return WindowCenter;
}



/**
 * WindowCenter and WindowWidth are text fields set by separate calls. Nothing here pairs them or
 * checks that both were set.
 */
public void setWindowCenter(String WindowCenter) {
	this.WindowCenter = WindowCenter;
	setModified(true);
	fModified_WindowCenter_=true;
}




public String getWindowWidth() {
	return WindowWidth;
}



public void setWindowWidth(String WindowWidth) {
	this.WindowWidth = WindowWidth;
	setModified(true);
	fModified_WindowWidth_=true;
}




public String getLossyCompression() {
	return LossyCompression;
}



/**
 * The parameter name differs from the field here, so this. is not needed to pick the field. In the
 * other setters the parameter shadows the field, and this. is what makes the assignment reach it.
 */
public void setLossyCompression(String lossy) {
	this.LossyCompression = lossy;
	setModified(true);
	fModified_LossyCompression_=true;
}


public String getSeriesInstanceUID() {
	return SeriesInstanceUID;
}



public void setSeriesInstanceUID(String SeriesInstanceUID) {
	this.SeriesInstanceUID = SeriesInstanceUID;
	setModified(true);
	fModified_SeriesInstanceUID_=true;
}


public String getOrigSOPInstanceUID() {
	return OrigSOPInstanceUID;
}



/**
 * OrigSOPInstanceUID is an ordinary field. Unlike fOriginal_TorvodorImageUID_, it is filled only
 * by this setter or a direct write, never captured by another setter.
 */
public void setOrigSOPInstanceUID(String OrigSOPInstanceUID) {
	this.OrigSOPInstanceUID = OrigSOPInstanceUID;
	setModified(true);
	fModified_OrigSOPInstanceUID_=true;
}


public String getObjectFile() {
	return ObjectFile;
}



public void setObjectFile(String ObjectFile) {
	this.ObjectFile = ObjectFile;
	setModified(true);
	fModified_ObjectFile_=true;
}



public String getNumberOfFrames() {
	return NumberOfFrames;
}



/**
 * The frame count is kept as text under the parameter name numberFrames, and nothing parses it
 * here. A value such as "0" or "" is stored and flagged unchanged.
 */
public void setNumberOfFrames(String numberFrames) {
	this.NumberOfFrames = numberFrames;
	setModified(true);
	fModified_NumberOfFrames_=true;
}


public String getRescaleIntercept() {
	return RescaleIntercept;
}



/**
 * Intercept and slope are stored as text. No arithmetic uses them in this class, so a non-numeric
 * value is kept as given.
 */
public void setRescaleIntercept(String RescaleIntercept) {
	this.RescaleIntercept = RescaleIntercept;
	setModified(true);
	fModified_RescaleIntercept_=true;
}


public String getRescaleSlope() {
	return RescaleSlope;
}



public void setRescaleSlope(String RescaleSlope) {
	this.RescaleSlope = RescaleSlope;
	setModified(true);
	fModified_RescaleSlope_=true;
}


public int getCompressedImgFlg() {
	return CompressedImgFlg;
}



public void setCompressedImgFlg(int CompressedImgFlg) {
	this.CompressedImgFlg = CompressedImgFlg;
	setModified(true);
	fModified_CompressedImgFlg_=true;
}


/**
 * An Integer-typed null argument throws during unboxing, before the object-level mark or this flag
 * changes, as in the other boxed setters.
 */
public void setCompressedImgFlg(Integer CompressedImgFlg) {
	this.CompressedImgFlg = CompressedImgFlg;
	setModified(true);
	fModified_CompressedImgFlg_=true;
}

public int getReconstImgFlg() {
	return ReconstImgFlg;
}



public void setReconstImgFlg(int ReconstImgFlg) {
	this.ReconstImgFlg = ReconstImgFlg;
	setModified(true);
	fModified_ReconstImgFlg_=true;
}


public void setReconstImgFlg(Integer ReconstImgFlg) {
	this.ReconstImgFlg = ReconstImgFlg;
	setModified(true);
	fModified_ReconstImgFlg_=true;
}

public int getTelemedImageFlag() {
	return TelemedImageFlag;
}



public void setTelemedImageFlag(int TelemedImageFlag) {
	this.TelemedImageFlag = TelemedImageFlag;
	setModified(true);
	fModified_TelemedImageFlag_=true;
}


public void setTelemedImageFlag(Integer TelemedImageFlag) {
	this.TelemedImageFlag = TelemedImageFlag;
	setModified(true);
	fModified_TelemedImageFlag_=true;
}

public int getArchRestoredFlag() {
	return ArchRestoredFlag;
}



public void setArchRestoredFlag(int ArchRestoredFlag) {
	this.ArchRestoredFlag = ArchRestoredFlag;
	setModified(true);
	fModified_ArchRestoredFlag_=true;
}

/**
 * Same rule as the primitive overload above, except that a null Integer throws during unboxing and
 * leaves ArchRestoredFlag and its flag untouched.
 */
public void setArchRestoredFlag(Integer ArchRestoredFlag) {
	this.ArchRestoredFlag = ArchRestoredFlag;
	setModified(true);
	fModified_ArchRestoredFlag_=true;
}


public int getMigratedImgFlag() {
	return MigratedImgFlag;
}



public void setMigratedImgFlag(int MigratedImgFlag) {
	this.MigratedImgFlag = MigratedImgFlag;
	setModified(true);
	fModified_MigratedImgFlag_=true;
}


public void setMigratedImgFlag(Integer MigratedImgFlag) {
	this.MigratedImgFlag = MigratedImgFlag;
	setModified(true);
	fModified_MigratedImgFlag_=true;
}

public String getLLDeviceName() {
	return LLDeviceName;
}



/**
 * The LL fields have their own values and flags. Setting LLDeviceName, LLObjectFile or
 * LLSOPInstanceUID leaves DeviceName, ObjectFile and SOPInstanceUID and their flags unchanged.
 */
public void setLLDeviceName(String LLDeviceName) {
	this.LLDeviceName = LLDeviceName;
	setModified(true);
	fModified_LLDeviceName_=true;
}


public String getLLObjectFile() {
	return LLObjectFile;
}



public void setLLObjectFile(String LLObjectFile) {
	this.LLObjectFile = LLObjectFile;
	setModified(true);
	fModified_LLObjectFile_=true;
}

public String getLLSOPInstanceUID() {
	return LLSOPInstanceUID;
}



public void setLLSOPInstanceUID(String LLSOPInstanceUID) {
	this.LLSOPInstanceUID = LLSOPInstanceUID;
	setModified(true);
	fModified_LLSOPInstanceUID_=true;
}


public long getPixelPadding() {
	return PixelPadding;
}



/**
 * PixelPadding is a long, while PixelPaddingFlag is an int set by its own pair of setters. Setting
 * one neither changes nor flags the other.
 */
public void setPixelPadding(long PixelPadding) {
	this.PixelPadding = PixelPadding;
	setModified(true);
	fModified_PixelPadding_=true;
}


public void setPixelPadding(Long PixelPadding) {
	this.PixelPadding = PixelPadding;
	setModified(true);
	fModified_PixelPadding_=true;
}

public int getPixelPaddingFlag() {
	return PixelPaddingFlag;
}



public void setPixelPaddingFlag(int PixelPaddingFlag) {
	this.PixelPaddingFlag = PixelPaddingFlag;
	setModified(true);
	fModified_PixelPaddingFlag_=true;
}


/**
 * Every setter in the class, this one included, follows the same pattern: store, call
 * setModified(true), raise the field flag. Only setTorvodorImageUID adds a step before storing.
 */
public void setPixelPaddingFlag(Integer PixelPaddingFlag) {
	this.PixelPaddingFlag = PixelPaddingFlag;
	setModified(true);
	fModified_PixelPaddingFlag_=true;
}


public String getImagerPixelSpacing() {
	return ImagerPixelSpacing;
}



/**
 * After this last setter, the flags set through any setter stay true for the life of the object,
 * unless a subclass override of setClean or same-package code clears them.
 */
public void setImagerPixelSpacing(String ImagerPixelSpacing) {
	this.ImagerPixelSpacing = ImagerPixelSpacing;
	setModified(true);
	fModified_ImagerPixelSpacing_=true;
}



	/* Not implemented here; subclasses must provide their own version.*/ 
	protected void setClean() { 
	  // AbstractMethodError is an Error, not an Exception, so a catch (Exception e) around
	  // setClean() will not stop it. Calling it on this class itself always ends this way. Only an
	  // override can reset state, since no other code here sets a fModified_ flag back to false.
	  throw new java.lang.AbstractMethodError();
	}


}
