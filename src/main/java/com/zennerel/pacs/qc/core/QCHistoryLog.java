/*
 * Records the quality-control edits made to one study (image deletes, series deletes, moves,
 * splits, copies and tag edits) as a tree of operation objects and prints that tree as XML. The
 * log holds one QCStudyOperation, which maps series instance UIDs to QCSeriesOperation entries.
 * Each log method fetches or creates the entry for a series, attaches QCImageOperation children
 * and refreshes that entry's TagValue list from the series. writeXML walks study, then series,
 * then tags and images, and first adds UNCHANGED entries for online series that were never logged.
 */
package com.zennerel.pacs.qc.core;

import com.torvodor.dicomproxy.DICOMAttributeModification;
import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.dicomproxy.DICOMProxyException;
import com.torvodor.presentation.xml.XMLObject;
import com.torvodor.presentation.xml.XMLPrintStream;
import com.torvodor.presentation.xml.XMLUtility;
import com.torvodor.study.model.DICOMInstance;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.util.SortableArrayList;
import com.torvodor.util.StringUtils;
import com.torvodor.util.XMLUtils;
import com.zennerel.pacs.qc.core.util.QCOperationConstants;
import com.zennerel.pacs.qc.core.util.QCOperationConstants.QCOperationsType;
import com.zennerel.pacs.qc.editor.table.QCEditorStudy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

/**
 * Keeps track of the operations performed on a particular study and writes them as xml.
 * The DICOM tags to be logged are either given to the constructor or a default set is used.
 */
public class QCHistoryLog implements XMLObject {
  private static final Logger itsLogger = Logger.getLogger(QCHistoryLog.class);
  public static final int IMAGE_LEVEL_OPERATION = 3;
  public static final int SERIES_LEVEL_OPERATION = 2;
  /**
   * Source of the study UID, the online check and the live series list read while writing XML; a
   * null study fails in either constructor at getStudyInstanceUID.
   */
  private QCEditorStudy itsStudy;
  /**
   * Root of the operation tree; every series entry is registered here, so a second log call for
   * the same series UID reuses and extends the existing entry.
   */
  private QCStudyOperation itsStudyOperation;
  public enum QCOperationsObjectType {
    Study,
    Series,
    Image
  }

  // the list of all dicom tags requested to be logged.
  private List<Integer> itsRequestedDICOMTags = new ArrayList<>();

  /**
   * Each requested tag string has its first two characters dropped and the rest parsed as base-16,
   * e.g. "0x0000001A" becomes 26. The prefix is not checked, so a string shorter than two
   * characters throws StringIndexOutOfBoundsException and non-hex digits throw
   * NumberFormatException, leaving no log built. A null list gives an empty tag list, not the
   * defaults.
   */
  public QCHistoryLog(QCEditorStudy theStudy, List<String> theRequestedDICOMTags) {
    itsStudy = theStudy;
    // Target and source UIDs are both the edited study's own UID, and the study starts UNCHANGED
    // until a changed series entry is registered.
    itsStudyOperation = new QCStudyOperation(itsStudy.getStudyInstanceUID(),
            itsStudy.getStudyInstanceUID(), QCOperationsType.UNCHANGED);
    List<Integer> aRequestedtags = new ArrayList<>();
    if(theRequestedDICOMTags != null) {
      for(String aString : theRequestedDICOMTags) {
        //the tag is given as 0x00080080, so skip the first two characters and parse the rest as hex
        Integer  aDICOMTag = Integer.parseInt(aString.substring(2), 16);
        aRequestedtags.add(aDICOMTag);
      }
    }
    itsRequestedDICOMTags.addAll(aRequestedtags);
  }

  /**
   * Uses the default tag set; the list from Arrays.asList replaces the field's ArrayList and is
   * fixed-size, so it cannot be added to later.
   */
  public QCHistoryLog(QCEditorStudy theStudy) {
    itsStudy = theStudy;
    itsStudyOperation = new QCStudyOperation(itsStudy.getStudyInstanceUID(),
            itsStudy.getStudyInstanceUID(), QCOperationsType.UNCHANGED);
    //load the default Tags
    this.itsRequestedDICOMTags = getDefaultDICOMTags();
  }

  @Override
  public void readXML(Node theNode) {
    // The log is write-only; reading it back from XML always throws.
    throw new UnsupportedOperationException("Not supported ");
  }

  /**
   * An empty list records nothing. Otherwise the owner of the first image is taken as the series
   * for every image in the list, each image gets a DELETED child under that series, and the series
   * type is then forced to MODIFIED, even if it was earlier logged as NEW.
   */
  public synchronized void logQCDeleteImageOperation(List<DICOMInstance> theImageList) {
    if (theImageList.size() > 0) {
      //all the images should have a owner series..get the parent of it
      Series aOwner = theImageList.get(0).getOwner();
      QCSeriesOperation aQcSeriesOperation = createQCSeriesOperation(aOwner);
      //now iterate through the list and create the modficationImage operation and set it as deleted
      for (DICOMInstance anImage : theImageList) {
        aQcSeriesOperation.addQCImageOperation(new QCImageOperation(aOwner.getSeriesInstanceUID(),
                anImage.getSOPInstanceUID(), anImage.getImageNumber(), true));
      }
      //now the operationType  to modified for the series
      aQcSeriesOperation.setOperationType(QCOperationsType.MODIFIED);
    }
  }

  /**
   * Reuses an entry already logged for this series, keeping its image children, and forces its
   * type to DELETED at the end, so an earlier MODIFIED or NEW is overwritten.
   */
  public synchronized void logDeleteSerieOperation(Series theSeriesDeleted) {
    String aSeriesInstanceUID = theSeriesDeleted.getSeriesInstanceUID();
    QCSeriesOperation aQcSeriesOperation =  itsStudyOperation.getQCSeriesOperation(aSeriesInstanceUID);
    if (aQcSeriesOperation == null) {
     aQcSeriesOperation = new QCSeriesOperation(aSeriesInstanceUID, QCOperationsType.DELETED);
      //register the series with the study opreations
      itsStudyOperation.putQCSeriesOperation(aQcSeriesOperation);
    }
    //now retrieve the dicomTags, should be called when the series has the dicomObject
    try {
      // Tags are read at this point, so the series must still carry its data when this is called;
      // on a proxy failure the message is logged at info level and the entry keeps whatever tag
      // list it had before.
      List<TagValue> aTagValueList = getTagValue(theSeriesDeleted, itsRequestedDICOMTags);
      aQcSeriesOperation.setTagValueList(aTagValueList);
    } catch (DICOMProxyException theException) {
      itsLogger.info("Could not extract the DICOM Attributes from the series ", theException);
    }
    aQcSeriesOperation.setOperationType(QCOperationsType.DELETED);
  }

  /**
   * Builds one TagValue per requested tag, in request order. For each tag the value is first read
   * from getValueFromSeries. When that returns null and the series has a DICOM object, the object
   * is read instead. Non-empty values are XML-escaped here because TagValue writes them unescaped.
   * A tag with no value still yields an entry, later written with an empty value.
   */
  private List<TagValue> getTagValue(Series theSeries, List<Integer> theRequestedDICOMTags)
          throws DICOMProxyException {
    ArrayList<TagValue> aList = new ArrayList<TagValue>();
    DICOMDataObjectProxy aDicomObject = theSeries.getDICOMObject();
    for (int tag:theRequestedDICOMTags) {
      //first query the tag from the series
      String aTagValue = getValueFromSeries(theSeries, tag);
      //else query the DICOM object
      String aPrintableTag = "0x"+StringUtils.toHexString(tag);
      if(aTagValue == null && aDicomObject != null) {
        aTagValue = aDicomObject.getString(tag);
      }
      if (!StringUtils.isNullOrEmpty(aTagValue)) {
        aTagValue = XMLUtils.escapeXMLChars(aTagValue);
      }
      // if the DICOm file does not have a tag...it sets it as empty
      aList.add(new TagValue(aPrintableTag, aTagValue));
    }
    return aList;
  }

  /**
   * Per-series node: the series UID, the latest tag snapshot and the image-level children in
   * insertion order.
   */
  private static class QCSeriesOperation  extends QCOperation {
    private String itsSeriesInstanceUID;
    private List<TagValue> itsTagValueList;
    private List<QCImageOperation> itsQCImageOperations = new ArrayList<QCImageOperation>();
    //dicomTags should be queried from the series in which the series has the dicom object
    public  QCSeriesOperation(String theSeriesUID, QCOperationsType theQCOperationsType) {
      super(QCOperationsObjectType.Series, theQCOperationsType);
      this.itsSeriesInstanceUID = theSeriesUID;
    }

    public void setTagValueList(List<TagValue> theTagValueList) {
     // Copies the list so later changes to the caller's list do not alter the snapshot; each call
     // replaces the previous snapshot entirely.
     itsTagValueList = new ArrayList<TagValue>(theTagValueList);
    }

    public boolean addQCImageOperation(QCImageOperation theQCImageOperation) {
      return itsQCImageOperations.add(theQCImageOperation);
    }

    @Override
    public void writeXML(XMLPrintStream thePrintStream) {
      // The attribute keys after "uid" include a leading space, which the printer receives as part
      // of the key.
      HashMap<String, String> anImageProperties = new HashMap<String, String>();
      anImageProperties.put("uid", itsSeriesInstanceUID);
      anImageProperties.put(" operation", getPrintableQCOperationsType());
      // The final false leaves the element open so tag and image children can follow; the matching
      // end tag is printed at the end of this method.
      thePrintStream.printElementWithAttributes(QCOperationsObjectType.Series.toString(), anImageProperties, false);

      //written the series attributes
      if (itsTagValueList != null) {
        for (TagValue tagValue : itsTagValueList) {
          tagValue.writeXML(thePrintStream);
        }
      }
      if (itsQCImageOperations != null) {
        for (QCImageOperation imageOperation : itsQCImageOperations) {
          imageOperation.writeXML(thePrintStream);
        }
      }

      thePrintStream.println(XMLUtility.endTag(QCOperationsObjectType.Series.toString()));
    }
  }

  /**
   * Image-level entry: the constructor flag maps true to DELETED and false to ADDED, the only two
   * types it is created with.
   */
  private static class QCImageOperation extends QCOperation {

    private String itsImageNumber;
    private String itsSopInsUID;
    private String itsSeriesInsUID;

    QCImageOperation(String theSeriesInsUId, String theSopInsUId, String theImageNumber, boolean isDeleted) {
      super(QCOperationsObjectType.Image, isDeleted ? QCOperationsType.DELETED : QCOperationsType.ADDED);
      this.itsSeriesInsUID = theSeriesInsUId;
      this.itsSopInsUID = theSopInsUId;
      this.itsImageNumber = theImageNumber;
    }

    @Override
    public void writeXML(XMLPrintStream thePrintStream) {
      HashMap<String, String> anImageProperties = new HashMap<String, String>();
      anImageProperties.put("originalSeriesUid", itsSeriesInsUID);
      anImageProperties.put(" originalSOP", itsSopInsUID);
      anImageProperties.put(" imageNumber", itsImageNumber);
      anImageProperties.put(" operation", getPrintableQCOperationsType());
      // The final true writes the element as self-closing, since images have no children.
      thePrintStream.printElementWithAttributes(QCOperationsObjectType.Image.toString(), anImageProperties, true);
    }
  }

  /**
   * Non-static because writing needs the enclosing log's study and its createQCSeriesOperation.
   */
  private class QCStudyOperation extends QCOperation {

    private HashMap<String, QCSeriesOperation> itsQCOperationMap;
    private String itsStudyInsUId;
    private String itsSourceStudyInsUID;

    public QCStudyOperation(String theStudyInsUId, String theSourceStudyInsUID, QCOperationsType theQCOperationsType) {
      super(QCOperationsObjectType.Series, theQCOperationsType);
      itsStudyInsUId = theStudyInsUId;
      itsSourceStudyInsUID = theSourceStudyInsUID;
      itsQCOperationMap = new HashMap<String, QCSeriesOperation>();
    }

    /**
     * Registering any entry whose type is not UNCHANGED marks the whole study MODIFIED, and this
     * is never undone. Entries are keyed by series UID, so registering a second entry for the same
     * UID replaces the first, and the replaced entry is returned.
     */
    QCSeriesOperation putQCSeriesOperation(QCSeriesOperation theSeriesOperation) {
      //the moment the series operation has been register to the map..we should also set the operationType of the particular study
      if (theSeriesOperation.itsQCOperationsType != QCOperationsType.UNCHANGED) {
        itsQCOperationsType = QCOperationsType.MODIFIED;
      }
      return itsQCOperationMap.put(theSeriesOperation.itsSeriesInstanceUID, theSeriesOperation);
    }

    QCSeriesOperation getQCSeriesOperation(String theSeriesInsUID) {
      return itsQCOperationMap.get(theSeriesInsUID);
    }


    @Override
    public void writeXML(XMLPrintStream thePrintStream) {
      HashMap<String, String> anImageProperties = new HashMap<String, String>();
      anImageProperties.put("uid", itsStudyInsUId);
      anImageProperties.put(" operation", getPrintableQCOperationsType());
      anImageProperties.put(" sourceUids", itsSourceStudyInsUID);
      thePrintStream.printElementWithAttributes(QCOperationsObjectType.Study.toString(), anImageProperties, false);

      // Writing also mutates the log. Each series in the online study that has no entry yet is
      // created through createQCSeriesOperation, which stores it in the map, and then set to
      // UNCHANGED. Later writes therefore find it already present. The key set is copied first so
      // the membership test uses only the series logged before this write.
      if (itsQCOperationMap != null) {
        Set<String> aModifiedSeriesList = new HashSet<String>(itsQCOperationMap.keySet());
        if (itsStudy != null && itsStudy.isOnline()) {
          SortableArrayList<Series> aSeriesList = itsStudy.getStudy().getSeriesList();
          if (aSeriesList != null) {
            for (Series aSeries: aSeriesList){
              if (!aModifiedSeriesList.contains(aSeries.getSeriesInstanceUID())) {
                QCSeriesOperation aSeriesOperation = createQCSeriesOperation(aSeries);
                if (aSeriesOperation != null) {
                  aSeriesOperation.setOperationType(QCOperationsType.UNCHANGED);
                }
              }
            }
          }
        }
        // Entries are printed in HashMap order, not in series or logging order.
        Collection<QCSeriesOperation> aValues = itsQCOperationMap.values();
        for (QCSeriesOperation aQcSeriesOperation : aValues) {
          aQcSeriesOperation.writeXML(thePrintStream);
        }
      }
      thePrintStream.println(XMLUtility.endTag(QCOperationsObjectType.Study.toString()));
    }
  }

  /**
   * Shared base holding the object level and the operation type; subclasses and the enclosing log
   * set the type field directly as well as through setOperationType.
   */
  static abstract class QCOperation implements XMLObject {
    QCOperationsObjectType itsQCObjectType;
    QCOperationsType itsQCOperationsType;

    public QCOperation(QCOperationsObjectType theQCObjectType, QCOperationsType theQCOperationsType) {
      this.itsQCObjectType = theQCObjectType;
      this.itsQCOperationsType = theQCOperationsType;
    }

    public void setOperationType(QCOperationsType theQCOperationsType){
       itsQCOperationsType = theQCOperationsType;
    }

    /**
     * Maps types to the words written in the "operation" attribute: NEW is written as "created",
     * and any type not listed here is written as an empty string.
     */
    String getPrintableQCOperationsType() {
      if (itsQCOperationsType == QCOperationsType.DELETED) {
        return "deleted";
      } else if(itsQCOperationsType == QCOperationsType.NEW) {
        return "created";
      }else if (itsQCOperationsType == QCOperationsType.MODIFIED) {
        return "modified";
      } else if (itsQCOperationsType == QCOperationsType.UNCHANGED) {
        return "unchanged";
      }else if (itsQCOperationsType == QCOperationsType.ADDED) {
        return "added";
      }
      return "";
    }

    @Override
    public void readXML(Node theXmlNode) {

    }
    @Override
    public String getNodeName() {
      // Returns the runtime subclass name, e.g. "QCSeriesOperation", not the element names the
      // subclasses actually print.
      return this.getClass().getSimpleName();
    }
  }

  @Override
  public void writeXML(XMLPrintStream thePrintStream) {
    // Prints the XML declaration and an opening root element with namespace and schema attributes,
    // then the Outputs element around the study tree; the root is closed last, after Outputs.
    StringBuilder aBuilder = new StringBuilder();
    aBuilder.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
    aBuilder.append("<QualityControlOutput xmlns=\"http://www.zennerel.com/eClinical/CIMS/QualityControl/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"QCOutput.xsd\">");
    thePrintStream.println(aBuilder);
    thePrintStream.println(XMLUtility.startTag(getNodeName()));
    if(itsStudyOperation != null) {
      itsStudyOperation.writeXML(thePrintStream);
    }
    thePrintStream.println(XMLUtility.endTag(getNodeName()));
    thePrintStream.println(XMLUtility.endTag("QualityControlOutput"));
  }

  @Override
  public String getNodeName() {
    return "Outputs";
  }

  public void clear() {

  }

  /**
   * Runs the single-series delete for each series in turn; the lock is reentrant, so the nested
   * synchronized calls do not block.
   */
  public synchronized void logDeleteSeriesOperation(List<Series> theSeriesList) {
    for(Series aSeries: theSeriesList) {
      logDeleteSerieOperation(aSeries);
    }
  }

  /**
   * One logged tag: the printable tag id and its value, with null stored as "" so the value
   * attribute is always present.
   */
  private static class TagValue implements XMLObject {
    private String itsTag;
    private String itsvalue;

    TagValue(String theTag, String theValue) {
      itsTag = theTag;
      itsvalue =  theValue;
      if (itsvalue == null) { itsvalue ="";}
    }

    @Override
    public void writeXML(XMLPrintStream thePrintStream) {
      StringBuilder aStringBuilder = new StringBuilder("<");
      // Neither field is escaped here; values rely on the escaping done in getTagValue.
      aStringBuilder.append(getNodeName()).append(" id= \"").append(itsTag).append("\"");
      aStringBuilder.append(" value=\"").append(itsvalue).append("\"");
      aStringBuilder.append("/>");
      thePrintStream.println(aStringBuilder);
    }

    @Override
    public void readXML(Node theXmlNode) {

    }

    @Override
    public String getNodeName() {
      return "tag";
    }
  }
  
  /**
   * Tag record carrying an action plus old and new values; unlike TagValue, it omits each of those
   * attributes when it is null or empty, and it escapes none of them.
   */
  static class DICOMTagValue implements XMLObject {
    private String itsTag;
    private String itsAction;
    private String itsOldValue;
    private String itsNewValue;

    public DICOMTagValue(String theTag, String theAction, String theOldValue,String theNewValue) {
      itsTag = theTag;
      itsOldValue = theOldValue;
      itsNewValue = theNewValue;
      itsAction = theAction;
    }

    @Override
    public void writeXML(XMLPrintStream thePrintStream) {
      StringBuilder aStringBuilder = new StringBuilder("<");
      aStringBuilder.append(getNodeName()).append(" id= \"").append(itsTag).append("\"");
      if (!StringUtils.isNullOrEmpty(itsAction)) {
        aStringBuilder.append(" action=\"").append(itsAction).append("\"");
      }
      if(!StringUtils.isNullOrEmpty(itsNewValue)) {
        aStringBuilder.append(" newValue=\"").append(itsNewValue).append("\"");  
      }
      if(!StringUtils.isNullOrEmpty(itsOldValue)) {
        aStringBuilder.append(" oldValue=\"").append(itsOldValue).append("\"");
      }
      aStringBuilder.append("/>");
      thePrintStream.println(aStringBuilder);
    }

    @Override
    public void readXML(Node theXmlNode) {

    }

    @Override
    public String getNodeName() {
      return "tag";
    }
  }

  /**
   * Both series are fetched or created as MODIFIED and get their tags refreshed even when the
   * image list is empty. Each moved image gets an ADDED child under the target and a DELETED child
   * under the source, both using the server-independent SOP UID and the UID of the entry they
   * belong to.
   */
  public synchronized void logQCMoveOperations(List<Image> theSelectedObjects, Series theModified, Series theTargetSeries) {
    QCSeriesOperation aTargetOperation = createQCSeriesOperation(theTargetSeries);
    QCSeriesOperation aSourceOperation = createQCSeriesOperation(theModified);
    for(Image anImage: theSelectedObjects) {
      //target operation
      aTargetOperation.addQCImageOperation(new QCImageOperation(aTargetOperation.itsSeriesInstanceUID,
              anImage.getServerIndependentSOPInstanceUID(), anImage.getImageNumber(), false));
      //source operation
      aSourceOperation.addQCImageOperation(new QCImageOperation(aSourceOperation.itsSeriesInstanceUID,
              anImage.getServerIndependentSOPInstanceUID(), anImage.getImageNumber(), true));
    }
  }

  /**
   * Returns the single entry for this series UID, creating and registering it as MODIFIED on first
   * use; an existing entry keeps its current type. The tag snapshot is re-read on every call, so
   * the XML shows tag values as of the last log call that touched the series.
   */
  private QCSeriesOperation createQCSeriesOperation(Series theTargetSeries) {
    QCSeriesOperation aTargetSeriesModification = itsStudyOperation.getQCSeriesOperation(theTargetSeries.getSeriesInstanceUID());
    if (aTargetSeriesModification == null) {
      aTargetSeriesModification = new QCSeriesOperation(theTargetSeries.getSeriesInstanceUID(),
              QCOperationsType.MODIFIED);
      itsStudyOperation.putQCSeriesOperation(aTargetSeriesModification);
    }
    try {
      List<TagValue> aTagValueList = getTagValue(theTargetSeries, itsRequestedDICOMTags);
      aTargetSeriesModification.setTagValueList(aTagValueList);
    } catch (DICOMProxyException theException) {
      itsLogger.info("Could not extract the DICOM Attributes from the series ", theException);
    }
    return aTargetSeriesModification;
  }

  /**
   * The new series is created first and then switched to NEW by writing the field directly; by
   * then registration as MODIFIED has already marked the study MODIFIED. An existing source entry
   * keeps its earlier type, and a new source entry stays MODIFIED.
   */
  public synchronized void logQCSplitOperations(List<Image> theSelectedObjects, Series theModifedSeries, Series theNewSeries) {
    QCSeriesOperation aTargetOperation = createQCSeriesOperation(theNewSeries);
    //now the series has been newly created
    aTargetOperation.itsQCOperationsType = QCOperationsType.NEW;
    QCSeriesOperation aSourceOperation = createQCSeriesOperation(theModifedSeries);
    for(Image anImage: theSelectedObjects) {
      //target operation
      aTargetOperation.addQCImageOperation(new QCImageOperation(aTargetOperation.itsSeriesInstanceUID, anImage.getServerIndependentSOPInstanceUID(),
              anImage.getImageNumber(), false));
      //now source operation
      aSourceOperation.addQCImageOperation(new QCImageOperation(aSourceOperation.itsSeriesInstanceUID, anImage.getServerIndependentSOPInstanceUID(),
              anImage.getImageNumber(), true));
    }
  }

  /**
   * Only the copy target is recorded: it becomes NEW or MODIFIED according to the flag, overriding
   * any earlier type, and each copied image gets an ADDED child. The source series is not logged.
   */
  public void logQCCopyOperations(List<Image> theSelectedObjects, List<DICOMAttributeModification> theModificaitonList,
                                  Series theCopySeries, boolean theCreateNewSeries) {
    QCSeriesOperation aSeriesOperation = createQCSeriesOperation(theCopySeries);
    if (theCreateNewSeries) {
      //new series has been created
      aSeriesOperation.setOperationType(QCOperationsType.NEW);
    }
    else {
      //not a new series trying to copy images to an existing series
      //so just logged as modified
      aSeriesOperation.setOperationType(QCOperationsType.MODIFIED);
    }
    for(Image anImage: theSelectedObjects) {
      aSeriesOperation.addQCImageOperation(new QCImageOperation(theCopySeries.
              getSeriesInstanceUID(), anImage.getServerIndependentSOPInstanceUID(),anImage.getImageNumber(), false));
    }
  }

  /**
   * Records an edit only as a fresh tag snapshot of the series; no image children are added, and
   * an entry found from an earlier delete keeps its DELETED type.
   */
  public synchronized void logQCEditOperations(Series theSeries, Map<Integer, String> theModificationSet) {
    //so now the series has been modified, retrieve the tagList
   QCSeriesOperation aQcSeriesOperation = itsStudyOperation.getQCSeriesOperation(theSeries.getSeriesInstanceUID());
    if(aQcSeriesOperation == null) {
      aQcSeriesOperation = new QCSeriesOperation(theSeries.getSeriesInstanceUID(),QCOperationsType.MODIFIED);
      //register the series with the study opreations
      itsStudyOperation.putQCSeriesOperation(aQcSeriesOperation);
    }
    try {
      List<TagValue> aTagValueList = getTagValue(theSeries, itsRequestedDICOMTags);
      aQcSeriesOperation.setTagValueList(aTagValueList);
    } catch (DICOMProxyException theException) {
      itsLogger.info("Could not extract the DICOM Attributes from the series ", theException);
    }
  }

  public  Study getStudy() {
    return itsStudy.getStudy();
  }

  /**
   * defaulttting the dicom tags to be logged when no dicom tags are specified
   * @return  list of default dicom Tags
   */
  private List<Integer> getDefaultDICOMTags() {
    List<Integer> aDefaultDICOMList = new ArrayList<Integer>();
    aDefaultDICOMList = Arrays.asList(new Integer[]{524320, 524321, 524322, 524323, 524336, 524337,
            524338, 524339, 524384, 524400, 528446, 528528, 1048592, 1048608, 1048624, 1572960, 1572993,
            1572944,
            524330, 2097169, 1179762, 1572999, 1572896, 1572897, 1572898, 1572899, 1572900,});
    return  aDefaultDICOMList;
  }

  /**
   * Returns a value held directly on the Series model for the listed tag numbers and null for
   * every other tag, which makes getTagValue fall back to the DICOM object. The 524320 case reads
   * from the series' owner, so a series without an owner throws NullPointerException there.
   */
  protected String getValueFromSeries(Series theSeries, int theTag) {
    switch (theTag) {
      case 524400:
        return theSeries.getManufacturer();
      case 524416:
        return theSeries.getInstitutionName();
      case 528400:
        return theSeries.getStationName();
      case 528446:
        return theSeries.getSeriesDescription();
      case 528496:
        return theSeries.getOperatorName();
      case 524320:
        return theSeries.getOwner().getStudyDate();
      case 524321:
        return theSeries.getSeriesDate();
      case 524337:
        return theSeries.getSeriesTime();
      case 524384:
        return theSeries.getModality();
      case 2097166:
        return theSeries.getSeriesInstanceUID();
      case 2097169:
        return theSeries.getSeriesNumber();
      case 2101312:
        return theSeries.getPositionReference();
      case 2097234:
        return theSeries.getFrameOfRefUID();
      case 1593600:
        return theSeries.getPatientPosition();
    default:
      return null;
    }
  }

  /**
   * @return the QCOperationType of an aggregate elements
   */
  public QCOperationConstants. QCOperationsType getQCStudyOperationType() {
    // Stays UNCHANGED until some entry whose type is not UNCHANGED has been registered, and is
    // MODIFIED from then on.
    return itsStudyOperation.itsQCOperationsType;
  }
}
