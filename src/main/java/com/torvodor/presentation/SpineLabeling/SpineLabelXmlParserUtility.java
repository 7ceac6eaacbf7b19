package com.torvodor.presentation.SpineLabeling;

import com.torvodor.client.utilities.Point3D;
import com.torvodor.presentation.xml.XMLUtility;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;

import org.apache.log4j.Logger;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Builds spine label annotations from Vertebrae and Disk XML elements, resolving each one to an
 * image of theStudy.
 */
public class SpineLabelXmlParserUtility {
	
	private static Logger itsLogger = Logger.getLogger(SpineLabelXmlParserUtility.class);
	
	/**
	 * <code> VertebraAnnotation </code> object corresponding to the passed in <code> Vertebrae </code> Node of the XML sdocument.
	 * theStudy is required to find the corresponding ImageSelection for the referenced series and image.
	 * theNode - The vertebrae node in the XML document.
	 * theStudy - The Study with which  the vertebrae xml element is associated with. 
	 * 
	 * It is mandated that the vertebrae XML node should be associated with only one study. 
	 * 
	 * @return <code> VertebraAnnotation </code> object corresponding to the passed in vertebrae node. If the passed in node
	 * is not of Vertebrae Node's form null is returned.
	 * 
	 * The format of this element is given below 
	 * <Vertebrae Index='0' SOPInstanceUID="1.2.9.19.20080211.101557614" SeriesInstanceUID="1.2.9.19.20080211.101557121" OriginalSOPInstanceUID="1.2.9.19.20080211.101557614" Frame="0">
	   	   <LabelPosition>
                 <ImagePosition>
                    <X>120.29157002580002</X>
                    <Y>-98.404979024000015</Y>
                    <Z>191.24103178750003</Z>
                 </ImagePosition>
            </LabelPosition>
            <DorsalPosition>
                 <ImagePosition>
                     <X>-100.4299124659</X>
                     <Y>-109.07518445640001</Y>
                     <Z>220.38299997610002</Z>
                 </ImagePosition>
             </DorsalPosition>
             <ImagePosition>
                  <X>-123.6290</X>
                  <Y>-138.2228</Y>
                  <Z>170.7420</Z>
             </ImagePosition>
	      </Vertebrae>
	 */
	public static VertebraSpineLabelAnnotation getVertebraSpineLabelAnnotation(Node theVertebraeNode, Study theStudy){
		
		if ( theVertebraeNode != null ){
			 NamedNodeMap attributes = theVertebraeNode.getAttributes();
			 if ( attributes != null ){
				 // Index and Frame default to 0 when the attribute is absent.
				 int index = 0;
				 int frameNumber = 0;
				 String seriesInsUID = null;
				 String orginalSopInsUID = null;
				 String sopInsUID = null;
				 
				 Point3D label3DPoint = null;
				 Point3D x3DPoint = null;
				 Point3D imagePos = null;

				 // Any exception in this block, such as a non-numeric Index or Frame, is logged
				 // and the whole node yields null.
				 try {
					 Node node = attributes.getNamedItem("Index");
					 if ( node != null ){
						 // Index is not range-checked here.
						 index = Integer.parseInt((node.getNodeValue()).trim());
					 }
					 
					 node = attributes.getNamedItem("SeriesInstanceUID"); 
					 if ( node != null ){

						 seriesInsUID = node.getNodeValue();
					 }
					 node = attributes.getNamedItem("SOPInstanceUID"); 
					 if ( node != null ){

						 sopInsUID = node.getNodeValue();
					 }
					 node = attributes.getNamedItem("OriginalSOPInstanceUID"); 
					 if ( node != null ){

						 orginalSopInsUID = node.getNodeValue();
					 }
					 node = attributes.getNamedItem("Frame"); 
					 if ( node != null ){

						 frameNumber = Integer.parseInt((node.getNodeValue()).trim());
					 }
					 Node label3DPointNode = XMLUtility.findSingleChildElement(theVertebraeNode, "LabelPosition");
					 if (label3DPointNode != null) {
						 label3DPoint = XMLUtility.get3DPoint(label3DPointNode);
					 }
					 
					 Node x3DPointNode = XMLUtility.findSingleChildElement(theVertebraeNode, "DorsalPosition");
					 if (x3DPointNode != null) {
						 x3DPoint = XMLUtility.get3DPoint(x3DPointNode);
					 }
					 
					 Node imagePosNode = XMLUtility.findSingleChildElement(theVertebraeNode, "ImagePosition");
					 if (imagePosNode != null) {
						 imagePos = XMLUtility.get3DPoint(imagePosNode);
					 }
					 
				 }catch(Exception theException ){
					 itsLogger.error("Exception occurred while parsing the Vertebrae Node " + theException.getMessage());
					 return null;
				 }
				 
				 // Every UID must be non-empty and all three positions must be present. Otherwise
				 // the result is null, even if the image exists.
				 if ( seriesInsUID != null && seriesInsUID.length() > 0 && sopInsUID != null && sopInsUID.length() > 0 &&
						 orginalSopInsUID != null && orginalSopInsUID.length() > 0 && label3DPoint != null && x3DPoint != null && imagePos != null &&
						 theStudy != null ){
					 Series series = theStudy.getSeries(seriesInsUID);
					 if (series != null ){
						 // The image is found by OriginalSOPInstanceUID, not by SOPInstanceUID.
						 Image image = series.getImage(orginalSopInsUID);
						 if ( image != null ){
							 // Frame is passed as given and is not checked against the image here.
							 ImageSelection imageSelection = new ImageSelection(image, frameNumber);
							 // The dorsal point is passed before the label point.
							 return new VertebraSpineLabelAnnotation(index, imageSelection, x3DPoint, label3DPoint, imagePos);
						 }
					 }
				 }
			 }
		}
		return null;
	}

	
	/**
	 * <code> DiskAnnotation </code> object corresponding to the passed in <code> Disk </code> Node of the XML sdocument.
	 * theStudy is required to find the corresponding ImageSelection for the referenced series and image.
	 * theNode - The disk node in the XML document.
	 * theStudy - The Study with which  the disk xml element is associated with. 
	 * 
	 * It is mandated that the disk spine label XML node should be associated with only one study. 
	 * 
	 * @return <code> DiskSpineLabelAnnotation </code> object corresponding to the passed in disk node. If the passed in node
	 * is not of Disk Node's form null is returned.
	 * 
	 * The format of this element is given below 
	 * <Disk Index='0' SOPInstanceUID="1.2.9.19.20080211.101557614" SeriesInstanceUID="1.2.9.19.20080211.101557121" OriginalSOPInstanceUID="1.2.9.19.20080211.101557614" Frame="0">
                 <ImagePosition>
                    <X>120.29157002580002</X>
                    <Y>-98.404979024000015</Y>
                    <Z>191.24103178750003</Z>
                 </ImagePosition>
	      </Disk>
	 */
	public static DiskSpineLabelAnnotation getDiskSpineLabelAnnotation(Node theDiskSpineLabelNode, Study theStudy){
		
		if ( theDiskSpineLabelNode != null ){
			 NamedNodeMap attributes = theDiskSpineLabelNode.getAttributes();
			 if ( attributes != null ){
				 // As for Vertebrae, Index and Frame are 0 when the attribute is absent.
				 int index = 0;
				 int frameNumber = 0;
				 String seriesInsUID = null;
				 String orginalSopInsUID = null;
				 String sopInsUID = null;
				 
				 Point3D imagePos = null;

				 // Failures are handled as for Vertebrae: they are logged and null is returned.
				 try {
					 Node node = attributes.getNamedItem("Index");
					 if ( node != null ){
						 index = Integer.parseInt((node.getNodeValue()).trim());
					 }
					 
					 node = attributes.getNamedItem("SeriesInstanceUID"); 
					 if ( node != null ){

						 seriesInsUID = node.getNodeValue();
					 }
					 node = attributes.getNamedItem("SOPInstanceUID"); 
					 if ( node != null ){

						 sopInsUID = node.getNodeValue();
					 }
					 node = attributes.getNamedItem("OriginalSOPInstanceUID"); 
					 if ( node != null ){

						 orginalSopInsUID = node.getNodeValue();
					 }
					 node = attributes.getNamedItem("Frame"); 
					 if ( node != null ){

						 frameNumber = Integer.parseInt((node.getNodeValue()).trim());
					 }
					 
					 Node imagePosNode = XMLUtility.findSingleChildElement(theDiskSpineLabelNode, "ImagePosition");
					 if (imagePosNode != null) {
						 imagePos = XMLUtility.get3DPoint(imagePosNode);
					 }
					 
				 }catch(Exception theException ){
					 itsLogger.error("Exception occurred while parsing the Vertebrae Node " + theException.getMessage());
					 return null;
				 }
				 
				 // A disk needs only its single ImagePosition; it has no label or dorsal point.
				 if ( seriesInsUID != null && seriesInsUID.length() > 0 && sopInsUID != null && sopInsUID.length() > 0 &&
						 orginalSopInsUID != null && orginalSopInsUID.length() > 0 && imagePos != null &&
						 theStudy != null ){
					 Series series = theStudy.getSeries(seriesInsUID);
					 if (series != null ){
						 // The image is looked up by OriginalSOPInstanceUID, as for Vertebrae.
						 Image image = series.getImage(orginalSopInsUID);
						 if ( image != null ){
							 ImageSelection imageSelection = new ImageSelection(image, frameNumber);
							 return new DiskSpineLabelAnnotation(index, imageSelection, imagePos);
						 }
					 }
				 }
			 }
		}
		return null;
	}

}
