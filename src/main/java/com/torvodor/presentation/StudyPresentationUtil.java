/*
 * Turns the viewer's in-memory presentation state of a study or series into DICOM presentation
 * state IODs and saves them through the native renderer as PR series in the study model. Frame
 * states are bucketed by a key of rotation, horizontal flip, invert and photometric
 * interpretation, so each distinct key becomes one grayscale or color IOD, and each saved IOD
 * becomes one DICOM instance. Helpers around that pipeline manage local PR cache directories,
 * write PR series to disk, send the files to the server, delete series through a servlet and
 * rebuild PR series from cached files. A static per-study map buffers tracking lines that can be
 * dumped to text files.
 */
package com.torvodor.presentation;

import com.torvodor.decompression.Renderable;
import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.dicomproxy.DICOMProxyException;
import com.torvodor.dicomproxy.ReadOnlyDICOMDataObjectProxy;
import com.torvodor.dicomproxy.ReadWritableDICOMDataObjectProxy;
import com.torvodor.dicomproxy.VRProxy;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.renderer.TorvodorNativeRenderer;
import com.torvodor.renderer.RendererException;
import com.torvodor.renderer.RendererFatalException;
import com.torvodor.renderer.presentation.BlendingPresentationState;
import com.torvodor.renderer.presentation.ColorPresentationState;
import com.torvodor.renderer.presentation.ColorPresentationStateIOD;
import com.torvodor.renderer.presentation.DisplayArea;
import com.torvodor.renderer.presentation.GrayScalePresentationStateIOD;
import com.torvodor.renderer.presentation.GrayscalePresentationState;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.renderer.presentation.PresentationStateIOD;
import com.torvodor.renderer.presentation.PresentationStateIdentifier;
import com.torvodor.renderer.presentation.SharedAnnotationSet;
import com.torvodor.study.model.DICOMInstance;
import com.torvodor.study.model.DICOMInstanceFactory;
import com.torvodor.study.model.DICOMPresentationState;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.ImageFrame;
import com.torvodor.study.model.PRSeries;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.study.query.patient.TorvodorStudy;
import com.torvodor.study.query.patient.PatientInfo;
import com.torvodor.study.query.patient.ServerPatientInfoQuery;
import com.torvodor.util.TorvodorApplicationDirectoryLocator;
import com.torvodor.util.SortableArrayList;
import com.torvodor.util.StringUtils;
import com.torvodor.util.imagetransfer.ImageTransferManager;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.synth.osc.ui.MultivariantSearchCriteria;
import com.torvodor.viewer.util.FileUtils;
import com.torvodor.viewer.util.MammoUtils;
import com.torvodor.viewer.util.StudyLocator;

import java.awt.Container;
import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * A collection of utility methods for the StudyPresentationStep class.
 */

public class StudyPresentationUtil
{
    /**
     * Logger object associated with this class
     */

    private final static Logger itsLogger = Logger.getLogger(StudyPresentationUtil.class);

    /**
     * Servlet URL responsible for deleting prior series from a study.
     */
    private static final Object DELETE_STUDY_SERIES_SERVLET_URL = "servlet"+"/"+ "com.torvodor.servlet.util.DeleteStudySeriesServlet";

    /**
     * Global Static Final String members
     */
    public static final String PRIOR_ANNOTATION_CHANGE_WARNING_MESSAGE = "Changed annotations of any prior study are not saved."; //$NON-NLS-1$
    /**
     * Used as the PR series description by saveDefaultQCPresentationAsDICOM.
     */
    public static final String DEFAULT_QC_PR_DESCRIPTION ="Default(QC)"; //$NON-NLS-1$
     
    /**
     * Sop class UIDs for Presentation State IODs
     */
    private final static ArrayList<String> PRESENTATION_SOPS = new ArrayList<String> (); 


    static {
    	// These four UIDs are the whole lookup set for isPresentationSopClass, which matches by
    	// exact string equality. The list is filled once when the class loads, and no code in this
    	// class changes it afterwards.
    	PRESENTATION_SOPS.add ( "1.2.840.10008.5.1.4.1.1.11.1" ) ; 
    	PRESENTATION_SOPS.add ( "1.2.840.10008.5.1.4.1.1.11.2" )  ; 
    	PRESENTATION_SOPS.add ( "1.2.840.10008.5.1.4.1.1.11.3" )  ; 
    	PRESENTATION_SOPS.add ( "1.2.840.10008.5.1.4.1.1.11.4" )  ; 
    }
    
    /**
     * This method extract the GSPS and CSPS instances from the StudyIps
     * @param theStudyIPS look for series which needs to be exported.
     * @param theSeriesInfo Info about the series, description etc
     * @param theViewerLayoutInfo Xml blob having the layout information
     * @param includeAnnotations Export the graphical annotations as well
     * @param theViewportSize Size of the viewport
     * @return returns the list of DICOM Presentation state instance present in the StudyIPS
     */

    private static ArrayList<PresentationStateIOD> getPSIODObjects(final StudyIPS theStudyIPS,
            final StudyPresentationStep.PRSeriesInfo theSeriesInfo, final String theViewerLayoutInfo,final boolean includeAnnotations , final Dimension theViewportSize ) {

        // Delegates with the annotation filter off, so every frame whose presentation state has
        // valid attributes is exported; saveStudyIPSAsDICOM builds its IODs through this path.
        return getPSIODObjects ( theStudyIPS, theSeriesInfo, theViewerLayoutInfo,includeAnnotations, theViewportSize, false );
    }
    /**
     * This method extract the GSPS and CSPS instances from the StudyIps
     * @param theStudyIPS look for series which needs to be exported.
     * @param theSeriesInfo Info about the series, description etc
     * @param theViewerLayoutInfo Xml blob having the layout information
     * @param includeAnnotations Export the graphical annotations as well
     * @param theViewportSize Size of the viewport
     * @param theExportOnlyPSWhichHasAnnotation get all the PresentationState instance having annotations.
     * @return returns the list of DICOM Presentation state instance present in the StudyIPS
     */
    private static ArrayList<PresentationStateIOD> getPSIODObjects(final StudyIPS theStudyIPS,
            final StudyPresentationStep.PRSeriesInfo theSeriesInfo, final String theViewerLayoutInfo, final boolean includeAnnotations , final Dimension theViewportSize, final boolean theExportOnlyPSWhichHasAnnotation ) {

    	// Passes null as the series filter, so every SeriesIPS of the study is considered.
    	return getPSIODObjects(theStudyIPS, theSeriesInfo,theViewerLayoutInfo, null, includeAnnotations, theViewportSize, theExportOnlyPSWhichHasAnnotation);
    }

    /**
     * Walks every frame of every selected series and keeps the frames whose state passes the
     * checks. Grayscale and color states go into separate tables keyed by getGroupKey, and
     * exportToPresentationStateIOD turns both tables into IODs, one per distinct key per color
     * type. The result is null, after logging, when the StudyIPS or its study is null, and an
     * empty list when no frame qualifies.
     */
    private static ArrayList<PresentationStateIOD> getPSIODObjects(final StudyIPS theStudyIPS,
            final StudyPresentationStep.PRSeriesInfo theSeriesInfo, final String theViewerLayoutInfo,  final List<String> theSeriesIPSToSave, final boolean includeAnnotations , final Dimension theViewportSize, final boolean exportOnlyPSWhichHasAnnotation ) {
    	
        if (theStudyIPS != null) {
            if ( theStudyIPS.getStudy() != null) {

                final HashMap<String, ArrayList<GrayscalePresentationState>> aGrayscalePresentationStateTable = new HashMap<String, ArrayList<GrayscalePresentationState>>();
                final HashMap<String, ArrayList<ColorPresentationState>> aColorPresentationStateTable = new HashMap<String, ArrayList<ColorPresentationState>>();
                final Study aStudy = theStudyIPS.getStudy();

                // Recomputed for every frame at the validity check, so a result from the previous
                // frame never carries over.
                boolean canExportPS =  false;
                for (final SeriesIPS seriesIps : theStudyIPS.getSeriesIpsMap().values()) {
                	// A null list means no filter. A non-null list, even an empty one, restricts
                	// the export to the series UIDs it contains, so an empty list skips every
                	// series and gives an empty result.
                	if ( theSeriesIPSToSave != null && !theSeriesIPSToSave.contains (seriesIps.getSeriesInstanceUid()) ) {
                		// selectively export series identified by the theSeriesIPSToSave list.
                		
                		continue ; 
                	}
                	
                    for (final ImageFrameIPS imageFrameIps : seriesIps.getImageFrameIpsMap().values()) {
                        // Dereferenced without a null check: every ImageFrameIPS reached here must
                        // carry a presentation state.
                        final PresentationState aPSObject = imageFrameIps.getPresentationState();
                        
                        canExportPS = aPSObject.hasValidAttribuets();
                        // When the annotation filter is on, a frame that has a SharedAnnotationSet
                        // also needs at least one exportable annotation. A frame whose set is null
                        // keeps only its validity result. Example: a valid state whose set holds 0
                        // exportable annotations is skipped, while a valid state with a null set
                        // is exported.
                        if ( exportOnlyPSWhichHasAnnotation ) {
                        	final SharedAnnotationSet aSharedAnnotationSet = aPSObject.getSharedAnnotationSet();
                            if (aSharedAnnotationSet != null) {
                        		
                        		canExportPS = canExportPS && (aSharedAnnotationSet.getExportableAnnotationCount() > 0);
                            }
                        }
                        
                        if(canExportPS) {

                            // Frames with equal keys share one list and end up in one IOD;
                            // blending states and any other subtype fall through without being
                            // added.
                            if (aPSObject instanceof GrayscalePresentationState) {
                                final GrayscalePresentationState aGSPSObject = (GrayscalePresentationState) aPSObject;
                                String aGroupKey = getGroupKey(imageFrameIps);
                                ArrayList<GrayscalePresentationState> anArrayList = aGrayscalePresentationStateTable
                                        .get(aGroupKey);
                                if (anArrayList == null) {
                                    anArrayList = new ArrayList<GrayscalePresentationState>();
                                    aGrayscalePresentationStateTable.put(aGroupKey, anArrayList);
                                }
                                anArrayList.add(aGSPSObject);

                            } else if (aPSObject instanceof ColorPresentationState) {
                                final ColorPresentationState aCSPSObject = (ColorPresentationState) aPSObject;
                                String aGroupKey = getGroupKey(imageFrameIps);
                                ArrayList<ColorPresentationState> anArrayList = aColorPresentationStateTable.get(aGroupKey);
                                if (anArrayList == null) {
                                    anArrayList = new ArrayList<ColorPresentationState>();
                                    aColorPresentationStateTable.put(aGroupKey, anArrayList);
                                }
                                anArrayList.add(aCSPSObject);

                            } else if (aPSObject instanceof BlendingPresentationState) {
                                /***
                                 * Blending presentation states are not exported
                                 */
                            }
                        }

                    }
                }
                /*
                 * To create GSPS for each group
                 */

                return exportToPresentationStateIOD(aStudy, theSeriesInfo, theViewerLayoutInfo, includeAnnotations, theViewportSize,
						aGrayscalePresentationStateTable, aColorPresentationStateTable);


            } else {
                itsLogger.error("Invalid method argument , Study object  is null");
            }
        } else {
            itsLogger.error("Invalid method argument , StudyIPs is null");
        }
        return null;
    }
    /**
     * This method extract the first GSPS and CSPS instances from the StudyIps
     * @param theStudyIPS look for series which needs to be exported.
     * @param theSeriesInfo Info about the series, description etc
     * @param includeAnnotations Export the graphical annotations as well
     * @return returns the list of DICOM Presentation state instance present in the StudyIPS, null if the StudyIPS or its study is missing
     */
    private static ArrayList<PresentationStateIOD> getFirstValidPresentationState(final StudyIPS theStudyIPS,
            final StudyPresentationStep.PRSeriesInfo theSeriesInfo, final boolean includeAnnotations ) {

        // Buckets frames the same way as getPSIODObjects, without a series filter or annotation
        // filter, but stops at the first frame that lands in either table. At most one
        // presentation state is therefore exported, and which one depends on map iteration order.
        // If no frame qualifies, the final call returns an empty list. The layout blob and
        // viewport size are passed as null.
        if (theStudyIPS != null) {
            if ( theStudyIPS.getStudy() != null) {

                final HashMap<String, ArrayList<GrayscalePresentationState>> aGrayscalePresentationStateTable = new HashMap<String, ArrayList<GrayscalePresentationState>>();
                final HashMap<String, ArrayList<ColorPresentationState>> aColorPresentationStateTable = new HashMap<String, ArrayList<ColorPresentationState>>();
                final Study aStudy = theStudyIPS.getStudy();

                boolean canExportPS =  false;
                for (final SeriesIPS seriesIps : theStudyIPS.getSeriesIpsMap().values()) {
                    for (final ImageFrameIPS imageFrameIps : seriesIps.getImageFrameIpsMap().values()) {
                        final PresentationState aPSObject = imageFrameIps.getPresentationState();
                        
                        canExportPS = aPSObject.hasValidAttribuets();
                        if(canExportPS) {

                            if (aPSObject instanceof GrayscalePresentationState) {
                                final GrayscalePresentationState aGSPSObject = (GrayscalePresentationState) aPSObject;
                                String aGroupKey = getGroupKey(imageFrameIps);
                                ArrayList<GrayscalePresentationState> anArrayList = aGrayscalePresentationStateTable
                                        .get(aGroupKey);
                                if (anArrayList == null) {
                                    anArrayList = new ArrayList<GrayscalePresentationState>();
                                    aGrayscalePresentationStateTable.put(aGroupKey, anArrayList);
                                }
                                anArrayList.add(aGSPSObject);

                            } else if (aPSObject instanceof ColorPresentationState) {
                                final ColorPresentationState aCSPSObject = (ColorPresentationState) aPSObject;
                                String aGroupKey = getGroupKey(imageFrameIps);
                                ArrayList<ColorPresentationState> anArrayList = aColorPresentationStateTable.get(aGroupKey);
                                if (anArrayList == null) {
                                    anArrayList = new ArrayList<ColorPresentationState>();
                                    aColorPresentationStateTable.put(aGroupKey, anArrayList);
                                }
                                anArrayList.add(aCSPSObject);

                            } else if (aPSObject instanceof BlendingPresentationState) {
                                /***
                                 * Blending presentation states are not exported
                                 */
                            }
                        }
                        // Checked after every frame, so the method returns as soon as one frame
                        // has been added. A frame that is invalid or holds a blending state leaves
                        // both tables empty, and the scan goes on.
                        if ( !aGrayscalePresentationStateTable.isEmpty () || !aColorPresentationStateTable.isEmpty () ) {
                        	/*
                             * To create GSPS for each group
                             */

                            return exportToPresentationStateIOD(aStudy, theSeriesInfo , null, includeAnnotations, null,
                					aGrayscalePresentationStateTable, aColorPresentationStateTable);
                        }

                    }
                }
                /*
                 * To create GSPS for each group
                 */

               return exportToPresentationStateIOD(aStudy, theSeriesInfo , null, includeAnnotations, null,
    					aGrayscalePresentationStateTable, aColorPresentationStateTable);

            } else {
                itsLogger.error("Invalid method argument , Study object  is null");
            }
        } else {
            itsLogger.error("Invalid method argument , StudyIPs is null");
        }
        return null;
    }

    /**
     * Creates the presentation state IODs for the grouped GSPS and CSPS objects.
     * @param theStudy
     * @param theSeriesInfo
     * @param theViewerLayoutInfo
     * @param includeAnnotations
     * @param theViewportSize
     * @param theGSPSMap
     * @param theCSPSMap
     * @return
     */
    private static ArrayList<PresentationStateIOD> exportToPresentationStateIOD(final Study theStudy,
    		final StudyPresentationStep.PRSeriesInfo theSeriesInfo, final String theViewerLayoutInfo,
    		final boolean includeAnnotations, final Dimension theViewportSize,
    		final Map<String, ArrayList<GrayscalePresentationState>> theGSPSMap,
    		final Map<String, ArrayList<ColorPresentationState>> theCSPSMap) {


		// When enabled, CSPS data is exported as GSPS objects.
        final String createGSPSOnlyProperty = PreferenceManager.getInstance ().getServerConfiguration().getTorvodorServerProperty( "Torvodor.CreateGSPSOnly.Enabled", "FALSE"); //$NON-NLS-1$ //$NON-NLS-2$

        // The server property is read on every call and defaults to FALSE here, unlike
        // getPresentationStateIOD where it defaults to TRUE. With no server value set, color
        // groups from the study collectors become CSPS IODs.
        final boolean createGSPSOnly = StringUtils.stringToBoolean ( createGSPSOnlyProperty );


        // All grayscale IODs are added first, then the color ones; within each kind the order
        // follows HashMap iteration and is not fixed. Example: two grayscale keys and one color
        // key give a list of three with the color IOD last.
        final ArrayList<PresentationStateIOD> aPRIODList = new ArrayList<PresentationStateIOD> ();

        for (final ArrayList<GrayscalePresentationState> aGrayscalePresentationState : theGSPSMap.values()) {
            final GrayScalePresentationStateIOD gspsIOD = getGSPSIOD(aGrayscalePresentationState, theStudy,
            		theSeriesInfo, theViewerLayoutInfo,
                    includeAnnotations, theViewportSize);
            aPRIODList.add(gspsIOD);

        }

        final Collection<ArrayList<ColorPresentationState>> aCSPSElementList = theCSPSMap.values();
        final Iterator<ArrayList<ColorPresentationState>> aCSPSListIterator = aCSPSElementList.iterator();

        while (aCSPSListIterator.hasNext()) {
            final ArrayList<ColorPresentationState> psObjectList = aCSPSListIterator.next();

            // With the flag off, each color group becomes a CSPS IOD through getCSPSIOD. With it
            // on, the same color states are wrapped in a GrayScalePresentationStateIOD built with
            // both export flags false, and series info and layout blob are applied inline the same
            // way.
            if ( !createGSPSOnly ) {

            	final ColorPresentationStateIOD cspsIOD = getCSPSIOD(psObjectList, theStudy,
            			theSeriesInfo, theViewerLayoutInfo,
            			includeAnnotations, theViewportSize);
            	aPRIODList.add(cspsIOD);
            } else {
            	// save the color presentation states as a GSPS IOD
            	ColorPresentationState[] anArray = new ColorPresentationState[psObjectList.size()];
            	anArray = psObjectList.toArray(anArray);

            	final GrayScalePresentationStateIOD gspsIOD = new GrayScalePresentationStateIOD(anArray, theStudy,
            			includeAnnotations, false, false, theViewportSize);
            	if (theSeriesInfo != null) {
            		gspsIOD.setSeriesInstanceUID(theSeriesInfo.getPRSeriesInstanceUID());
            		gspsIOD.setSeriesDescription(theSeriesInfo.getPRSeriesDescription());

            		gspsIOD.setSeriesCreatedDate(theSeriesInfo.getPRSeriesCreationDateAndTime());
            		gspsIOD.setSeriesCreatedTime(theSeriesInfo.getPRSeriesCreationDateAndTime());
            	}

            	if (theViewerLayoutInfo != null) {
            		gspsIOD.setImageViewerLayoutBlob(theViewerLayoutInfo);
            	}
            	aPRIODList.add(gspsIOD);
            }
        }
        return aPRIODList;

    }
    /**
     * This method extract the GSPS and CSPS instances from the SeriesIPS
     * @param theSeriesIPS look for series which needs to be exported.
     * @param theSeriesInfo Info about the series, description etc
     * @param theViewerLayoutInfo Xml blob having the layout information
     * @param includeAnnotations Boolean to specify whether graphical annotations
     * will be exported for each GSPS and CSPS object
     * @param theDimension Size of the view port for which relative annotation
     * values will be extracted.
     * @return returns the list of DICOM Presentation state instance present in the series
     */
    private static ArrayList<PresentationStateIOD> getPSIODObjects(final SeriesIPS theSeriesIPS,
            final StudyPresentationStep.PRSeriesInfo theSeriesInfo, final String theViewerLayoutInfo, final boolean includeAnnotations, final Dimension theDimension) {

        // Series-level counterpart of the study collector: only this SeriesIPS's frames are
        // bucketed, with the validity check alone and no annotation filter. The IODs are built
        // inline rather than through exportToPresentationStateIOD, so the CreateGSPSOnly property
        // is never read and color groups always become CSPS IODs. The result stays null when the
        // series, its parent or the study is null.
        ArrayList<PresentationStateIOD> aPRIODList = null;

        if (theSeriesIPS!= null) {
            final StudyIPS aStudyIPS = theSeriesIPS.getParent ();
            // The parent StudyIPS supplies the Study passed to each IOD constructor, so a
            // SeriesIPS without a parent is rejected here.
            if (aStudyIPS != null && aStudyIPS.getStudy () != null) {

                aPRIODList = new ArrayList<PresentationStateIOD> ();
                final HashMap<String, ArrayList<GrayscalePresentationState>> aGrayscalePresentationStateTable = new HashMap<String, ArrayList<GrayscalePresentationState>>();
                final HashMap<String, ArrayList<ColorPresentationState>> aColorPresentationStateTable = new HashMap<String, ArrayList<ColorPresentationState>>();
                final Study aStudy =aStudyIPS.getStudy ();
                    for (final ImageFrameIPS  imageFrameIps : theSeriesIPS.getImageFrameIpsMap().values()) {
                        final PresentationState aPSObject = imageFrameIps.getPresentationState();
                        if(aPSObject.hasValidAttribuets()) {

                            if (aPSObject instanceof GrayscalePresentationState) {
                                final GrayscalePresentationState aGSPSObject = (GrayscalePresentationState)aPSObject;
                                String aGroupKey =getGroupKey(imageFrameIps);
                                ArrayList<GrayscalePresentationState> anArrayList = aGrayscalePresentationStateTable.get(aGroupKey);
                                if (anArrayList == null) {
                                    anArrayList = new ArrayList<GrayscalePresentationState>();
                                    aGrayscalePresentationStateTable.put(aGroupKey, anArrayList);
                                }
                                anArrayList.add(aGSPSObject);

                            } else if (aPSObject instanceof ColorPresentationState) {
                                final ColorPresentationState aCSPSObject = (ColorPresentationState)aPSObject;
                                String aGroupKey =getGroupKey(imageFrameIps);
                                ArrayList<ColorPresentationState> anArrayList = aColorPresentationStateTable.get(aGroupKey);
                                if (anArrayList == null) {
                                    anArrayList = new ArrayList<ColorPresentationState>();
                                    aColorPresentationStateTable.put(aGroupKey, anArrayList);
                                }
                                anArrayList.add(aCSPSObject);


                            } else if (aPSObject instanceof BlendingPresentationState) {
                                /***
                                 * Blending presentation states are not exported
                                 */
                            }
                        }

                    }
                /*
                 * To create GSPS for each group
                 */

           	 	//create GSPS IOD information for the list found with same groupping key.
                final Collection<ArrayList<GrayscalePresentationState>> aGSPSElementList = aGrayscalePresentationStateTable.values();
                final Iterator<ArrayList<GrayscalePresentationState>> aGSPSListIterator = aGSPSElementList.iterator();

                while (aGSPSListIterator.hasNext()) {
                    final ArrayList<GrayscalePresentationState> psObjectList = aGSPSListIterator.next();
                    final GrayScalePresentationStateIOD gspsIOD = getGSPSIOD(psObjectList, aStudy,
                    		theSeriesInfo,  theViewerLayoutInfo, includeAnnotations,
                    		theDimension);
                    aPRIODList.add(gspsIOD);
                }

                final Collection<ArrayList<ColorPresentationState>> aCSPSElementList = aColorPresentationStateTable.values();
                final Iterator<ArrayList<ColorPresentationState>> aCSPSListIterator = aCSPSElementList.iterator();

         	 	//create CSPS IOD information for the list found with same groupping key.

                while (aCSPSListIterator.hasNext()) {
                    final ArrayList<ColorPresentationState> psObjectList = aCSPSListIterator.next();

                    final ColorPresentationStateIOD cspsIOD = getCSPSIOD(psObjectList, aStudy,
                    		theSeriesInfo, theViewerLayoutInfo,
                            includeAnnotations, theDimension);
                    aPRIODList.add(cspsIOD);
                }

            } else {
                itsLogger.error("Invalid method argument , Study object  is null");
            }
        } else {
            itsLogger.error("Invalid method argument , StudyIPs is null");
        }
        return aPRIODList;
    }

	/**
	 * Copies the grouped list into an array of the same size and builds a single
	 * ColorPresentationStateIOD for all of it. Series UID, description and creation date and time
	 * are then set from theSeriesInfo when it is present, and the layout blob when it is present.
	 * A null theSeriesInfo leaves those attributes as the constructor set them.
	 */
	private static ColorPresentationStateIOD getCSPSIOD(
			final ArrayList<ColorPresentationState> thePSObjectList,
			final Study theStudy,
			final StudyPresentationStep.PRSeriesInfo theSeriesInfo,
			final String theViewerLayoutInfo, final boolean includeAnnotations,
			final Dimension theDimension) {
		ColorPresentationState[] anArray = new ColorPresentationState[thePSObjectList
		        .size()];
		anArray = thePSObjectList.toArray(anArray);

		final ColorPresentationStateIOD cspsIOD = new ColorPresentationStateIOD(
		        anArray, theStudy, includeAnnotations, theDimension);
		if (theSeriesInfo != null) {
			cspsIOD.setSeriesInstanceUID(theSeriesInfo
					.getPRSeriesInstanceUID());
			cspsIOD.setSeriesDescription(theSeriesInfo
					.getPRSeriesDescription());

			cspsIOD.setSeriesCreatedDate(theSeriesInfo
					.getPRSeriesCreationDateAndTime());
			cspsIOD.setSeriesCreatedTime(theSeriesInfo
					.getPRSeriesCreationDateAndTime());
		}

		if (theViewerLayoutInfo != null) {
			cspsIOD.setImageViewerLayoutBlob(theViewerLayoutInfo);
		}
		return cspsIOD;
	}
    /**
     * Creates a presentation state IOD for the given presentation state object.
     * A CSPS object is exported as a GSPS IOD when the Torvodor.CreateGSPSOnly.Enabled
     * server property is set.
     * 
     * @param thePS
     * @param theStudy
     * @param theDimension
     * @return the presentation state IOD, or null for other presentation state types
     */
    public static PresentationStateIOD getPresentationStateIOD(final PresentationState thePS,
            final Study theStudy, final boolean theIncludeAnnotations,
            final boolean theExportGraphicAnnotationObjects, final boolean exportDisplayAreaInScaleToFitMode,
            final Dimension theDimension, 
            final String thePRSeriesDescription,
            final String thePRSeriesInstanceUID, final String aPresentationXMLBlob) {

        // Single-state path for callers outside this class: the state is wrapped in a one-element
        // array. Here the CreateGSPSOnly property defaults to TRUE, so with no server value a
        // color state is saved as GSPS by this method but as CSPS by exportToPresentationStateIOD.
        PresentationStateIOD anIOD = null;

        // When enabled, CSPS data is exported as GSPS objects.
        final String createGSPSOnlyProperty = PreferenceManager.getInstance ().getServerConfiguration().getTorvodorServerProperty( "Torvodor.CreateGSPSOnly.Enabled", "TRUE"); //$NON-NLS-1$ //$NON-NLS-2$

        final boolean createGSPSOnly = StringUtils.stringToBoolean ( createGSPSOnlyProperty );


        // Grayscale states always use GrayScalePresentationStateIOD, and color states choose by
        // the flag. Any other type, including a blending state or null, leaves anIOD null, and the
        // method returns null without setting series attributes.
        if (thePS instanceof GrayscalePresentationState) {


            GrayscalePresentationState[] anArray = new GrayscalePresentationState[1];
            anArray[0] = (GrayscalePresentationState) thePS;


            anIOD = new GrayScalePresentationStateIOD(anArray, theStudy, theIncludeAnnotations,theExportGraphicAnnotationObjects, exportDisplayAreaInScaleToFitMode, theDimension);


        } else if (thePS instanceof ColorPresentationState) {
        	if ( !createGSPSOnly ) {
        		
	            ColorPresentationState[] anArray = new ColorPresentationState[1];
	            anArray[0] = (ColorPresentationState) thePS;
	
	            anIOD = new ColorPresentationStateIOD(anArray, theStudy, theIncludeAnnotations, theExportGraphicAnnotationObjects, exportDisplayAreaInScaleToFitMode,theDimension);
        	} else {
        		// save the color presentation state as a GSPS IOD
        		ColorPresentationState[] anArray = new ColorPresentationState[1];
        		anArray[0] = (ColorPresentationState) thePS;

        		anIOD = new GrayScalePresentationStateIOD(anArray, theStudy,  theIncludeAnnotations, theExportGraphicAnnotationObjects,exportDisplayAreaInScaleToFitMode , theDimension);
        		// Only this color-as-grayscale branch exports the state's graphic annotation
        		// objects explicitly and attaches the XML blob. The blob is skipped when
        		// StringUtils.isNullOrEmpty reports it as null or empty.
        		anIOD.exportGraphicalAnnotationObjects (thePS);
        		if(!StringUtils.isNullOrEmpty(aPresentationXMLBlob)){
        			anIOD.setPresentationXMLBlob (aPresentationXMLBlob);
        		}
        	}
        } 
        if(anIOD != null) {
        	
        	// Unlike getGSPSIOD, creation date and time come from the current clock through two
        	// separate Date objects. The UID and description are set even when they are null.
        	anIOD.setSeriesInstanceUID ( thePRSeriesInstanceUID ) ;
        	anIOD.setSeriesDescription ( thePRSeriesDescription ) ;
        	anIOD.setSeriesCreatedDate ( new Date () ) ;
        	anIOD.setSeriesCreatedTime ( new Date () ) ;
        	
        }
        return anIOD;
    }
    /**
     * Returns a DICOM Grayscale Presentation State IOD for the list of GSPS object associated with the same
     * Group Key.
     * @param thePSObjectList
     * @param theStudy Study Object.
     * @param theSeriesInfo Information about this series such as description etc
     * @param theViewerLayoutInfo Viewer layout information as xml blob, may be null.
     * @param includeAnnotations Boolean to include graphical annotations
     * @param theViewportSize Size of the viewport
     * @return
     */
    private static GrayScalePresentationStateIOD getGSPSIOD(final ArrayList<GrayscalePresentationState> thePSObjectList,
    		final Study theStudy,
    		final StudyPresentationStep.PRSeriesInfo theSeriesInfo, 
    		final String theViewerLayoutInfo,
    		final boolean includeAnnotations, final Dimension theViewportSize) {
    	
        // Same pattern as getCSPSIOD for grayscale: one IOD per group list built with the
        // four-argument constructor, followed by the optional series info and layout blob.
        GrayscalePresentationState[] anArray = new GrayscalePresentationState[thePSObjectList.size()];
        anArray = thePSObjectList.toArray(anArray);
        final GrayScalePresentationStateIOD aGspsIOD = new GrayScalePresentationStateIOD(anArray,theStudy, includeAnnotations, theViewportSize);
        if (theSeriesInfo != null) {
        	aGspsIOD.setSeriesInstanceUID(theSeriesInfo.getPRSeriesInstanceUID());
        	aGspsIOD.setSeriesDescription(theSeriesInfo.getPRSeriesDescription());
        	aGspsIOD.setSeriesCreatedDate(theSeriesInfo.getPRSeriesCreationDateAndTime());
        	aGspsIOD.setSeriesCreatedTime(theSeriesInfo.getPRSeriesCreationDateAndTime());

        }

        if (theViewerLayoutInfo != null) {
        	aGspsIOD.setImageViewerLayoutBlob(theViewerLayoutInfo);
        }
        return aGspsIOD;
    }
    
    /**
     * Creates a group key for the presentation state using the rotation,flip,
     * invert, photometric interpretation attributes of the GSPS object.
     * 
     * @param theGSPS
     * @return
     */
    private static String getGroupKey(final ImageFrameIPS theGSPS) {
        // Concatenates the string forms of rotation, horizontal flip, invert and the frame's
        // photometric interpretation with no separator. Example: rotation printing as 90, flip
        // false, invert true and MONOCHROME2 give the key "90falsetrueMONOCHROME2". A frame that
        // differs only in invert gets "90falsefalseMONOCHROME2" and lands in another group, and so
        // in another IOD. Attributes other than these four don't affect grouping.
        final StringBuilder aStringBuilder = new StringBuilder();
        aStringBuilder.append("");
        aStringBuilder.append(theGSPS.getPresentationState().getRotation());
        aStringBuilder.append(theGSPS.getPresentationState().isFlipHorizontal());
        aStringBuilder.append(theGSPS.getPresentationState().isInvert());
        aStringBuilder.append(theGSPS.getphotometricInterpretation());

        return aStringBuilder.toString();
    }



    /**
     * Saves the study specific presentation to a single PR series, which is added
     * to the study unless a PR series with the same instance UID already exists.
     * @param theStudyIPS
     * @param theSeriesInfo
     * @param theLayoutInfo
     * @param includeAnnotations
     * @param theViewportSize
     * @return the PR series holding the saved instances
     * @throws DICOMProxyException
     */
    private static PRSeries saveStudyIPSAsDICOM( final StudyIPS theStudyIPS,
            final StudyPresentationStep.PRSeriesInfo theSeriesInfo, final String theLayoutInfo,  final boolean includeAnnotations, final Dimension theViewportSize) throws DICOMProxyException  {


        // Builds IODs from all valid states and saves them one by one through the native renderer
        // into fresh in-memory DICOM objects. theStudyIPS and its study must be non-null, because
        // the returned list is iterated directly.
        final ArrayList<PresentationStateIOD> aPRIODList = getPSIODObjects(theStudyIPS, theSeriesInfo,theLayoutInfo, includeAnnotations, theViewportSize);
        Iterator<PresentationStateIOD> anIterator = aPRIODList.iterator();

        PRSeries aSeries = null;
        while(anIterator.hasNext())	{
            PresentationStateIOD aPSIOD = null;
            ReadWritableDICOMDataObjectProxy aDDO = null;

            try {


                // Each iteration owns its IOD and proxy. The finally block frees the proxy and
                // disposes the IOD on every path, including renderer exceptions, so one failing
                // IOD does not stop the rest of the loop.
                aPSIOD = anIterator.next();

                aDDO = new ReadWritableDICOMDataObjectProxy();

                boolean aSavePresentationStateIOD = false;

                // The native handle is locked only around the renderer call and is unlocked in
                // finally when it is non-zero, so a throw inside savePresentationStateToMemory
                // still releases the lock.
                long aDdoHandle = aDDO.lockHandle();
                try {

                    aSavePresentationStateIOD = TorvodorNativeRenderer.savePresentationStateToMemory(aPSIOD, aDdoHandle);
                }
                finally {
                    if ( aDdoHandle != 0L ) {
                        aDDO.unlockHandle();
                        aDdoHandle = 0L;
                    }
                }
                if(aSavePresentationStateIOD){
                    // As we are getting more than one iods for the study create series when
                    //store instace to this series.
                    if(aSeries == null) {
                        // The series is resolved once, on the first successful save, so
                        // theSeriesInfo must be non-null by then. An existing PRSeries with the PR
                        // series UID is reused; if none exists, a new PRSeries takes its
                        // attributes from this first saved object and is added to the study. If
                        // the UID belongs to a series of another type, aSeries stays null, no
                        // instance is attached and the method returns null.
                        final Study aStudy = theStudyIPS.getStudy();

                        Series aSeriesFromStudy = aStudy.getSeries(theSeriesInfo.getPRSeriesInstanceUID()) ;

                        if (aSeriesFromStudy == null) {

                        	aSeries = new PRSeries();
                        	aSeries.setAttributes(aDDO);
                        	aSeries.setDICOMObject(aDDO);
                        	// when the first valid PS has been found, create series in study.
                        	aStudy.addSeries(aSeries);
                        } else if ( aSeriesFromStudy instanceof PRSeries ) {
                        	aSeries = (PRSeries) aSeriesFromStudy;
                        }

                    }

                    if(aSeries != null) {
                        // Each saved object becomes a DICOMInstance of the type the factory picks
                        // from its SOP class UID, so one PR series can hold both grayscale and
                        // color instances.
                        DICOMInstance aCreateDICOMInstance = DICOMInstanceFactory.createDICOMInstance(aDDO.getString("SOPClassUID"));
                        aCreateDICOMInstance.setAttributes(aDDO);
                        aCreateDICOMInstance.setDICOMObject(aDDO);
                        aSeries.addDICOMInstance(aCreateDICOMInstance);

                    }

                } else {
                    itsLogger.error("Failed to save the PresentationStateIOD object");
                }


            } catch (RendererFatalException anException) {
                // Fatal renderer errors are logged and passed to handleFatalException, while
                // ordinary renderer errors are only logged. Either way the loop moves on to the
                // next IOD.
                itsLogger.fatal("saveStudyIPSAsDICOM : "+"Caught Renderer Fatal Exception while saving the PresentationStateIOD object",anException);
                TorvodorNativeRenderer.handleFatalException(anException);
            } catch (RendererException anException) {
                itsLogger.error("saveStudyIPSAsDICOM : "+"Caught Renderer Exception while saving the PresentationStateIOD object",anException);
            } finally {
                if ( aDDO != null ) {
                    aDDO.freeInstance();
                }
                if(aPSIOD != null ) {
                    aPSIOD.dispose();
                }
            }
        }

        // Null when the list is empty, when no save succeeded, or when the UID matched a series
        // that is not a PRSeries.
        return aSeries;
    }



    /**
     * Returns the directory of the local cache on user machine for storing
     * presentation objects for the given study, creating it if needed.
     *
     * @param theStudyInstanceUID
     * @return
     * @throws FileNotFoundException
     */
    public static File getPRDirectory(final String theStudyInstanceUID)
    throws FileNotFoundException {
        // The path is the GSPS cache root plus the study UID; for example, study UID 1.2.3 gives
        // root/1.2.3. mkdirs also creates missing parents, and the File is returned whether or not
        // that call succeeded.
        final String prSeriesDirName = TorvodorApplicationDirectoryLocator
        .getGSPSPathFile().getAbsolutePath()
        + File.separatorChar + theStudyInstanceUID;

        File studyDir = new File(prSeriesDirName);
        if (!studyDir.exists()) {
            studyDir.mkdirs();
        }
        return studyDir;
    }


    /**
     * Returns the directory of the local cache on user machine for storing
     * presentation objects for the given series, creating it if needed.
     *
     * @param aStudyInsUID
     * @param thePRSeriesInstanceUID
     * @return
     * @throws FileNotFoundException
     */
    public static File getPRDirectory(final String aStudyInsUID, final String thePRSeriesInstanceUID)
    throws FileNotFoundException {
        // Series-level cache at root/studyUID/seriesUID, for example root/1.2.3/4.5.6. It nests
        // inside the study directory, so deleteLocalSPChache removes it as well.
        final String prSeriesDirName = TorvodorApplicationDirectoryLocator
        .getGSPSPathFile().getAbsolutePath()
        + File.separatorChar + aStudyInsUID + File.separatorChar + thePRSeriesInstanceUID;

        File studyDir = new File(prSeriesDirName);
        if (!studyDir.exists()) {
            studyDir.mkdirs();
        }
        return studyDir;
    }


    /**
     * Transfer the DICOM files listed inside the given HashMap object to the
     * server. Retrieve the StudyLocator for the list of series and extract
     * server and credential information from the StudyLocator corresponding
     * to the studyIdentifier keys from the hash map.
     *
     * @param theStudyManager StudyManger.
     * @param theListOfFiles SOP instance UID file path mapping.
     * @return
     */
    public static String[] transferDICOMFilesToServer(final StudyManager theStudyManager,
            final HashMap<String,LocalFileInfo> theListOfFiles ){  

        // Returns one slot per map entry, filled in map iteration order with the id that
        // transferDICOMFile returns. The index advances even when a file is missing or the
        // transfer throws, so those slots stay null. Example: three entries where the second file
        // is missing give [id1, null, id3]. A null map or manager returns null.
        String[] qID = null;
        if (theListOfFiles != null && theStudyManager != null ) {

            StudyLocator aStudyLocator = null;
            ImageTransferManager manager  = null;
            int index =0;

            qID= new String[theListOfFiles.size()];
            final Set<Map.Entry<String,LocalFileInfo>> anEntrySet = theListOfFiles.entrySet();
            Iterator<Map.Entry<String, LocalFileInfo>> iterator = anEntrySet.iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, LocalFileInfo> anEntry = iterator.next();
                String psSOPInstanceUID = anEntry.getKey();
                try {

                    // Only files that exist on disk are sent; the others are logged and their slot
                    // stays null.
                    File aFile = new File(anEntry.getValue().getFilePath());
                    if (aFile != null && aFile.exists()) {
                        if(anEntry != null) {
                            final LocalFileInfo aValue = anEntry.getValue();
                            // Server URL and credentials come from the StudyLocator of each
                            // entry's study, with a new ImageTransferManager per file, so entries
                            // from different studies can go to different servers. A null locator
                            // throws here; the exception is caught and logged, and the slot stays
                            // null.
                            aStudyLocator = theStudyManager
                            .getStudyLocator(aValue.getStudyInstanceUID());
                            manager = new ImageTransferManager(aStudyLocator.getServerURL());
                            manager.setPassword(aStudyLocator.getPassword());
                            manager.setUserName(aStudyLocator.getUsername());

                            qID[index] = manager.transferDICOMFile(aFile,
                                    aValue.getStudyInstanceUID(),
                                    aValue.getPatientName(),
                                    aValue.getPatientID(),
                                    aValue.getPtIDIssuer(),
                                    aValue.getAccessionNumber(),
                                    aValue.getModality(), psSOPInstanceUID, null);

                            // With server tracking on, the sent file is reopened so its study,
                            // series and SOP UIDs are recorded under status TRANSFER in the image
                            // tracker.
                            if ( StudyPresentationSteps.TRACK_SERVER_INTERACTION ) {
                                addPSClient (  aFile.getAbsolutePath() , "TRANSFER" ) ; 
                            }
                        }
                    } else {
                        itsLogger.error("Invalid file found for the sop instance UID "+ psSOPInstanceUID);
                    }
                } catch ( final Exception theException ) {
                    itsLogger.error("Invalid file found for the sop instance UID "+ psSOPInstanceUID,theException);
                }
                index++;
            }
        }

        return qID;
    }

    /**
     * Delete the local presentation cache for the given study directory
     *
     * @param theStudyInstanceUID
     * @throws IOException
     */
    public static void deleteLocalSPChache(final String theStudyInstanceUID)
    throws IOException {
        // Removes the whole study cache directory, including every series subdirectory and any
        // tracker text files written there. A missing directory is left alone, and unlike
        // getPRDirectory this path is never created first.
        final String spLocalChacheDir = TorvodorApplicationDirectoryLocator
        .getGSPSPathFile().getAbsolutePath()
        + File.separatorChar + theStudyInstanceUID;
        File studyDir = new File(spLocalChacheDir);
        if (studyDir.exists()) {
            FileUtils.delete(studyDir);
        }
    }



    /**
     * Delete PR from study and series directory.
     * Series directory exclusively holds PR files associated with series.
     *
     * @param theStudyInstanceUID
     * @param theSeriesInctanceUID
     * @throws IOException
     */
    public static  void deletePRFilesFromLocalDirectory(final String theStudyInstanceUID, final String theSeriesInctanceUID
    )
    throws IOException {
        // getPRDirectory creates the directory when it is absent, so the exists check passes. A
        // series with no cache is therefore created and then deleted, and either way the directory
        // no longer exists afterwards.
        File aDirectory = getPRDirectory(theStudyInstanceUID, theSeriesInctanceUID);
        if(aDirectory != null && aDirectory.exists()) {
            FileUtils.delete(aDirectory);
        }
        aDirectory = null;
    }

    /**
     * Delete the local directory of the PR series of the given step
     *
     * @param theStep
     */
    public static void deletePRFilesFromLocalDirectory(final StudyPresentationStep theStep) {

        // Only locally saved steps have a cache directory to remove; a server-loaded step is just
        // logged. The study and series UIDs come from the step's PR series, and a null series is
        // logged rather than thrown.
        if ( !theStep.isLoadedFromServer() ) {
            try {
                final PRSeries aSeries = theStep.getPRSeries();

                if ( aSeries != null ) { 
                    final String aSeriesInstanceUID = aSeries.getSeriesInstanceUID();
                    final String aStudyInstanceUID = aSeries.getStudyInstanceUID();
                    File aDirectory = getPRDirectory(aStudyInstanceUID, aSeriesInstanceUID);
                    if(aDirectory != null && aDirectory.exists()) {
                        FileUtils.delete(aDirectory);
                    }
                    aDirectory = null;
                } else {
                    itsLogger.error("PR Series is null");
                }

            } catch (FileNotFoundException theException) {
                itsLogger.error("Failed to remove the step "+theStep.getPrimaryStudyInstanceUID(), theException);
            } catch (IOException theException) {
                itsLogger.error("Failed to remove the step "+theStep.getPrimaryStudyInstanceUID(), theException);
            }
        } else {
            itsLogger.error("Study presentation is loaded from server. ");
        }

    }

    /**
     * delete specific image from server
     *
     * @param theStudyManager
     * @param theStudyInstanceUID
     * @param theSeriesInstanceUID
     * @param theSopInstanceUID
     * @return
     */
    public static boolean deleteImageFromServer(final StudyManager theStudyManager,
            final String theStudyInstanceUID, final String theSeriesInstanceUID, final String theSopInstanceUID) {
        // Builds the servlet URL from the study's server URL, sends a POST and logs each response
        // line. Returns true only after the whole response has been read. A missing locator, a
        // missing URL argument or any IO failure returns false, and because
        // HttpURLConnection.getInputStream throws on error status codes, an HTTP error also
        // returns false. theStudyManager must be non-null.
        final StudyLocator aStudyLocator = theStudyManager
        .getStudyLocator(theStudyInstanceUID);
        if (aStudyLocator != null) {
            final String aServerURL = aStudyLocator.getServerURL();

            try {
                final String deleteStudySeriesServeletURL = getDeleteStudySeriesServeletURL( aServerURL, theStudyInstanceUID, theSeriesInstanceUID, theSopInstanceUID);

                itsLogger.info("URL to Delete :" + deleteStudySeriesServeletURL);

                InputStream aStream = null;
                BufferedReader aReader = null;

                try {
                    URL aURL = new URL(deleteStudySeriesServeletURL);
                    HttpURLConnection aConnection = (HttpURLConnection) aURL
                    .openConnection();
                    aConnection.setUseCaches(false);
                    // All parameters travel in the query string; no request body is written.
                    aConnection.setDoOutput(false);
                    aConnection.setDoInput(true);
                    aConnection.setRequestMethod("POST"); //$NON-NLS-1$
                    aStream = aConnection.getInputStream();
                    aReader = new BufferedReader(new InputStreamReader(aStream,
                    "UTF-8")); //$NON-NLS-1$

                    String aResponseLine = null;

                    while ((aResponseLine = aReader.readLine()) != null) {
                        itsLogger.info(aResponseLine);
                    }
                    return true;
                } catch (Exception theException) {
                    itsLogger.error("Failed to delete PR series  :" + theException.getMessage());
                    return false;
                } finally {
                    // Close failures are only logged. The return value set in the try or catch
                    // still stands, because this finally block does not return.
                    if (aReader != null) {
                        try {
                            aReader.close();

                        } catch (final Exception theExceptionToIgnore) {
                            itsLogger.error("Failed to delete PR series  :"
                                    + theExceptionToIgnore.getMessage());
                        }

                    }
                    if (aStream != null) {
                        try {
                            aStream.close();
                        } catch (final Exception theExceptionToIgnore) {
                            itsLogger.error("Failed to delete PR series  :"
                                    + theExceptionToIgnore.getMessage());
                        }
                    }
                }
            } catch (Exception theException) {
                itsLogger.error("Failed to delete PR series  :" + theException.getMessage());
                return false;
            }
        } else {
            itsLogger.error("Unable to find the study locator for the study "+theStudyInstanceUID);
        }

        return false;

    }

    /**
     * @param theStudyManager
     * @param theStudyInstanceUID
     * @param theSeriesInstanceUID
     * @param theSopInstanceUID
     */
    public static void deletePRSeriesFromServer(final StudyManager theStudyManager,
            final String theStudyInstanceUID, final String theSeriesInstanceUID, final String theSopInstanceUID) {

        // Tracking records a DELETE entry only when the server call reported success.
        boolean aDeleteImageFromServer = deleteImageFromServer(theStudyManager, theStudyInstanceUID, theSeriesInstanceUID, theSopInstanceUID);

        if ( StudyPresentationSteps.TRACK_SERVER_INTERACTION && aDeleteImageFromServer ) {

            addPSClientSeriesTrackerInfo( theStudyInstanceUID, theSeriesInstanceUID, "DELETE");   //$NON-NLS-1$
        }
    }

    /**
     * Builds the URL of the delete study series servlet.
     *
     * @param theBaseUrl
     * @param theStudyInstanceUID
     * @param theSeriesInstanceUID
     * @param theSOPInstanceUID
     * @return
     * @throws Exception
     */
    private static String getDeleteStudySeriesServeletURL(final String theBaseUrl,
            final String theStudyInstanceUID, final String theSeriesInstanceUID, final String theSOPInstanceUID) throws Exception {

        // Base, study UID and series UID are required; a missing one throws. A slash is inserted
        // when the base lacks one, and every value is URL-encoded as UTF-8. Example: base ending
        // in /app with UIDs 1.2 and 3.4 gives the base plus
        // /servlet/com.torvodor.servlet.util.DeleteStudySeriesServlet?studyInstanceUID=1.2&seriesInstanceUID=3.4&source=Viewer.
        // The SOP parameter is appended only when it is given; deleteStep passes null when it
        // removes a step's PR series.
        if (theBaseUrl != null && theStudyInstanceUID != null && theSeriesInstanceUID != null) {

            StringBuilder stringBuffer = new StringBuilder();
            stringBuffer.append(theBaseUrl);
            if (!theBaseUrl.endsWith("/")) //$NON-NLS-1$
            {
                stringBuffer.append("/"); //$NON-NLS-1$
            }

            stringBuffer.append(DELETE_STUDY_SERIES_SERVLET_URL);
            stringBuffer.append("?"); //$NON-NLS-1$
            stringBuffer.append("studyInstanceUID="); //$NON-NLS-1$
            stringBuffer.append(URLEncoder.encode(theStudyInstanceUID, "UTF-8")); //$NON-NLS-1$


            stringBuffer.append("&seriesInstanceUID="); //$NON-NLS-1$
            stringBuffer.append(URLEncoder.encode(theSeriesInstanceUID, "UTF-8")); //$NON-NLS-1$

            stringBuffer.append("&source="); //$NON-NLS-1$
            stringBuffer.append(URLEncoder.encode("Viewer", "UTF-8")); //$NON-NLS-1$

            if (theSOPInstanceUID != null) {
            	stringBuffer.append("&sopInstanceUID="); //$NON-NLS-1$
                stringBuffer.append(URLEncoder.encode(theSOPInstanceUID, "UTF-8")); //$NON-NLS-1$
            }
            return stringBuffer.toString();

        } else {
            throw new Exception("Invalid parameter for constructing delete study series servlet");
        }
    }


    /**
     * Helper to restore the window state of the image viewer container
     * from the blob stored with the given step.
     *
     * @param theImageViewerContainer
     * @param theSp
     * @param theSaveStudyPresentationDialog
     */
    public static void restoreWindowState(final ImageViewerContainer theImageViewerContainer, final StudyPresentationStep theSp, final Container theSaveStudyPresentationDialog){
        // The StudyIPS lookup only gates the restore. The window state is restored only when the
        // manager knows the step's primary study and the step holds a container blob.
        final StudyIPS aStudyIPS = theImageViewerContainer.getStudyManager().getStudyIPS(theSp.getPrimaryStudyInstanceUID()) ;

        if ( aStudyIPS != null ) {

            final ImageViewerContainer.ImageViewerContainerBlob aImageViewerContainerBlob = theSp.getImageViewerContainerBlob();
            if(aImageViewerContainerBlob != null){
                theImageViewerContainer.restoreWindowState(aImageViewerContainerBlob);

            }

        }
    }


    /**
     * Delete the Study presentation step.
     *
     * @param theStepToRemove
     * @param theStudyManager
     */
    public static void deleteStep(final StudyPresentationStep theStepToRemove, final StudyManager theStudyManager ) {
        // A local step loses its cache directory, and a server-loaded step has its PR series
        // deleted on the server with a null SOP UID. A null step does nothing.
        if( theStepToRemove != null && !theStepToRemove.isLoadedFromServer()){
            deletePRFilesFromLocalDirectory(theStepToRemove);
        } else if(theStepToRemove != null && theStepToRemove.isLoadedFromServer()) {
            deletePRSeriesFromServer(theStudyManager,theStepToRemove.getPrimaryStudyInstanceUID(),theStepToRemove.getPRSeriesInstanceUID(),null);
        }
    }


    /**
     * This method will extract the latest annotation from StudyIps and store
     * the given step information with the generated PR series.
     *
     * @param theStudyIPS
     * @param theStepInfoXMLBlob
     * @return
     * @throws FileNotFoundException
     * @throws DICOMProxyException
     */
    public static PRSeries saveLatestAnnotationsAsDICOM( final StudyIPS theStudyIPS, final String theStepInfoXMLBlob)
    throws FileNotFoundException, DICOMProxyException {

        // The first pass keeps only frames whose shared annotations have exportable items, with
        // annotations included and no layout or viewport. If that pass yields nothing, the
        // fallback exports the first valid state alone, so a graphical state without annotations
        // is still saved. Either list goes to saveStudyPresentation, which stores the step XML in
        // each IOD and always adds a new PR series to the study.
        final StudyIPS aLatestAnnotation = theStudyIPS;
        final StudyPresentationStep.PRSeriesInfo aSeriesInfo = new StudyPresentationStep.PRSeriesInfo(
                "Latest Annotations");
        final ArrayList<PresentationStateIOD> aPSIODObjectList = getPSIODObjects(aLatestAnnotation,
        		aSeriesInfo, null, true, null, true);


        // handling the case where we are saving graphical state with no shared annotations
        if ( aPSIODObjectList == null || aPSIODObjectList.isEmpty () ) {
        	return saveStudyPresentation(theStudyIPS.getStudy(), getFirstValidPresentationState(theStudyIPS, aSeriesInfo, true), theStepInfoXMLBlob);
        }
        return saveStudyPresentation(theStudyIPS.getStudy(), aPSIODObjectList, theStepInfoXMLBlob);
    }

    /**
     * This method saves the default QC presentation of the StudyIps and removes
     * the private data source element from the resulting PR series.
     *
     * @param theStudyIPS
     * @return
     * @throws FileNotFoundException
     * @throws DICOMProxyException
     */
    public static PRSeries saveDefaultQCPresentationAsDICOM( final StudyIPS theStudyIPS)
    throws FileNotFoundException, DICOMProxyException {

        // Restricted to the series the StudyIPS lists for saving, with annotations included and no
        // annotation filter. The manufacturer of each IOD is blanked before the save, and the step
        // info is passed empty.
        final StudyPresentationStep.PRSeriesInfo aSeriesInfo = new StudyPresentationStep.PRSeriesInfo(DEFAULT_QC_PR_DESCRIPTION);
        final ArrayList<PresentationStateIOD> aPSIODObjectList = getPSIODObjects(theStudyIPS, aSeriesInfo, null, theStudyIPS.getSeriesIPSListToSave(), true, null, false);

        // The list is iterated directly, so theStudyIPS and its study must be non-null.
        for (PresentationStateIOD aState : aPSIODObjectList) {
            aState.setManufacturer ("");
        }

        PRSeries SPToFP = saveStudyPresentation ( theStudyIPS.getStudy(), aPSIODObjectList, "");
        if ( SPToFP == null ) {
            itsLogger.error("No presentation state could be saved for the default QC presentation.");
            return null;
        }
        // The series' DICOM object is the proxy of the first successfully saved IOD, as set in
        // saveStudyPresentation. The element at group 0x0023, element 0x0010 is removed from it
        // when present; a proxy that is not writable is only logged.
        DICOMDataObjectProxy ddo = SPToFP.getDICOMObject();

        if ( ddo instanceof ReadWritableDICOMDataObjectProxy ) {
            final ReadWritableDICOMDataObjectProxy rwddo = (ReadWritableDICOMDataObjectProxy)ddo;
            VRProxy SPPrivateDataSource = rwddo.getVR( 0x0023, 0x0010 );
            if ( SPPrivateDataSource!= null ) {
                rwddo.removeVR ( SPPrivateDataSource );
            }
        } else {
            itsLogger.error("DICOM Data Object representing Study Presentation is not writable.");
        }

        return SPToFP;
    }

    /**
     * Saves the given presentation state IODs as a new PR series of the study,
     * storing the given step information with each IOD.
     *
     * @param theStudy
     * @param thePSIODObjectList
     * @param theStepInfoXMLBlob
     * @return
     * @throws FileNotFoundException
     * @throws DICOMProxyException
     */
    private static PRSeries saveStudyPresentation(final Study theStudy, final List<PresentationStateIOD> thePSIODObjectList,
            final String theStepInfoXMLBlob)
    throws FileNotFoundException, DICOMProxyException {
        // Same native save loop as saveStudyIPSAsDICOM, with two differences. The step XML is set
        // on each IOD before the save. A new PRSeries is always created and added to the study on
        // the first success, without checking for an existing series. Returns null when nothing
        // was saved.
        Iterator<PresentationStateIOD> anIterator = thePSIODObjectList.iterator();

        PRSeries aSeries = null;
        while(anIterator.hasNext())	{
            PresentationStateIOD aPSIOD = null;
            ReadWritableDICOMDataObjectProxy aDDO = null;

            try {

                aPSIOD = anIterator.next();

                aDDO = new ReadWritableDICOMDataObjectProxy();

                // Set before savePresentationStateToMemory, so the renderer receives it together
                // with the rest of the IOD.
                aPSIOD.setStudyPresentationStepInfo(theStepInfoXMLBlob);

                boolean aSavePresentationStateIOD = false;

                long aDdoHandle = aDDO.lockHandle();
                try {
                    aSavePresentationStateIOD = TorvodorNativeRenderer.savePresentationStateToMemory(aPSIOD, aDdoHandle);

                } finally {
                    if ( aDdoHandle != 0L ) {
                        aDDO.unlockHandle();
                        aDdoHandle = 0L;
                    }
                }

                if(aSavePresentationStateIOD){

                    if(aSeries == null) {

                        aSeries = new PRSeries();
                        aSeries.setAttributes(aDDO);
                        aSeries.setDICOMObject(aDDO);
                        theStudy.addSeries(aSeries);
                    }


                    DICOMInstance aCreateDICOMInstance = DICOMInstanceFactory.createDICOMInstance(aDDO.getString("SOPClassUID"));
                    aCreateDICOMInstance.setAttributes(aDDO);
                    aCreateDICOMInstance.setDICOMObject(aDDO);
                    aSeries.addDICOMInstance(aCreateDICOMInstance);

                } else {
                    itsLogger.error("Failed to save the PresentationStateIOD object");
                }

            } catch (RendererFatalException anException) {
                // The log label names the public caller saveLatestAnnotationsAsDICOM, although
                // saveDefaultQCPresentationAsDICOM also reaches this loop.
                itsLogger.fatal("saveLatestAnnotationsAsDICOM : "+"Caught Renderer Fatal Exception while saving the PresentationStateIOD object",anException);
                TorvodorNativeRenderer.handleFatalException(anException);
            } catch (RendererException anException) {
                itsLogger.error("saveLatestAnnotationsAsDICOM : "+"Caught Renderer Exception while saving the the PresentationStateIOD object",anException);
            } finally {
                if ( aDDO != null ) {
                    aDDO.freeInstance();
                }
                if(aPSIOD != null ) {
                    aPSIOD.dispose();
                }
            }
        }

        return aSeries;
    }

    /**
     * Save the PRSeries to file system as PR file and return the mapping
     * of sopinstance UID to the file path.
     *
     * @param thePRSeries
     * @return
     * @throws FileNotFoundException
     * @throws DICOMProxyException
     * @throws StudyPresentationstateManagementException
     */
    public HashMap<String, LocalFileInfo> savePRSeriesToFileSystem(
            final PRSeries thePRSeries) throws FileNotFoundException,
            DICOMProxyException,
            StudyPresentationStep.StudyPresentationstateManagementException {

        // Writes every non-image instance of the series into its series cache directory as
        // SOPInstanceUID.dcm, using the library and explicit little endian transfer syntax names
        // given. Each SOP UID is mapped to a LocalFileInfo carrying the owning study's patient and
        // accession data and modality PR. The first instance that is not a DICOMPresentationState
        // or lacks a DICOM object throws, and files already written stay on disk.
        HashMap<String, LocalFileInfo> aFileList = new HashMap<String, LocalFileInfo>();
        if ( thePRSeries != null ) {

            SortableArrayList<DICOMInstance> aNonImageInstanceList =  thePRSeries.getNonImageInstanceList();

            File aDirectory = getPRDirectory(thePRSeries.getStudyInstanceUID(), thePRSeries.getSeriesInstanceUID());

            final Iterator<DICOMInstance> aIterator = aNonImageInstanceList.iterator();

            while (aIterator.hasNext()) {
                DICOMInstance dicomInstance = aIterator.next();

                if ( dicomInstance instanceof DICOMPresentationState && dicomInstance.getDICOMObject() != null ) {

                    String aInstanceUID = dicomInstance.getSOPInstanceUID();

                    final String aPath = aDirectory.getAbsolutePath() + File.separatorChar
                    + aInstanceUID + ".dcm";

                    dicomInstance.getDICOMObject().saveToFile(aPath, "DICOMClib",

                    "DICOM_CHAPTER_10_EXPLICIT_LITTLE_ENDIAN");

                    // The owner chain runs instance to series to study; the study supplies the
                    // patient fields that transferDICOMFilesToServer sends later.
                    final Study aOwner = dicomInstance.getOwner().getOwner();

                    aFileList.put(aInstanceUID,
                            new LocalFileInfo(aPath, aOwner.getStudyInstanceUID(),
                                    aOwner.getAccessionNumber(), aOwner.getPatientID(),
                                    aOwner.getPtIDIssuer(), aOwner.getPatientName(),"PR"));


                } else {
                    throw new StudyPresentationStep.StudyPresentationstateManagementException("Inavlid DICOM instance ");
                }
            }

            // Catches duplicate SOP UIDs, because a duplicate overwrites the same map key and
            // file. Example: three instances, two of which share a UID, give a map of 2 against a
            // list of 3, and the method throws.
            if ( aFileList.size() !=  aNonImageInstanceList.size () ) {
                throw new StudyPresentationStep.StudyPresentationstateManagementException("Unable to save some of the DICOm instacne ");
            }
        } else {
            throw new StudyPresentationStep.StudyPresentationstateManagementException("Failed to save.PRSeries in null");
        }
        return aFileList;
    }

    /**
     * File information helper object.
     *
     */
    public static class LocalFileInfo {
        /**
         * Set once by the constructor; only the modality has a setter.
         */
        private String itsFilePath  = null;
        private String itsStudyInstanceUID = null;
        private String itsAccessionNumber=null;
        private String itsPatientID= null;
        private String itsPatientName = null;
        private String itsPtIDIssuer = null;
        private String itsModality = null;

        /**
         * Argument order is path, study UID, accession, patient ID, issuer, patient name,
         * modality. All are strings, so a swapped pair still compiles; callers must keep this
         * order.
         */
        public LocalFileInfo(final String thePath, final String theStudyInstanceUID,
                final String theAccessionNumber, final String thePatientID, final String thePtIDIssuer, final String thePatientName,
                final String theModality) {
            itsFilePath = thePath;
            itsStudyInstanceUID = theStudyInstanceUID;

            itsAccessionNumber = theAccessionNumber;
            itsPatientID = thePatientID;
            itsPtIDIssuer = thePtIDIssuer;
            itsPatientName = thePatientName;
            itsModality= theModality;
        }

        public String getFilePath() {
            return itsFilePath;
        }

        public String getStudyInstanceUID() {
            return itsStudyInstanceUID;
        }

        public String getAccessionNumber() {
            return itsAccessionNumber;
        }

        public String getPatientID() {
            return itsPatientID;
        }

        public String getPtIDIssuer() {
            return itsPtIDIssuer;
        }

        public String getPatientName() {
            return itsPatientName;
        }

        public String getModality() {
            return itsModality;
        }

        public void setModality(final String modality) {
            itsModality = modality;
        }
    }


    /**
     * Saves the GSPS and CSPS instances of the SeriesIPS as a PR series
     * @param theSeriesIPS interface needs to be expored
     * @param theSeriesInfo Information about the series.
     * @param saveAnnotations Whether to include graphical objects
     * @param theViewportSize The size of the viewport on which we are seeing the pixeldata
     * @return the PR series holding the saved instances
     */
    public static PRSeries saveSeriesIPSAsDICOM(final SeriesIPS theSeriesIPS, final StudyPresentationStep.PRSeriesInfo theSeriesInfo,
            final boolean saveAnnotations, final Dimension theViewportSize) throws DICOMProxyException
    {
    	// Passes no layout blob; annotations and viewport size go through as given.
    	return saveSeriesIPSAsDICOM(theSeriesIPS, theSeriesInfo, null, saveAnnotations, theViewportSize);
    	

    }

    /**
     * Saves the GSPS and CSPS instances of the SeriesIPS as a PR series without graphical annotations
     * @param theSeriesIPS interface needs to be expored
     * @param theSeriesInfo Information about the series.
     * @param saveAnnotations not used, annotations are never included
     * @return the PR series holding the saved instances
     */
    public static PRSeries saveSeriesIPSAsDICOM(final SeriesIPS theSeriesIPS, final StudyPresentationStep.PRSeriesInfo theSeriesInfo,
            final boolean saveAnnotations) throws DICOMProxyException
    {
    	// Always saves without annotations and without a viewport size, whatever saveAnnotations
    	// holds.
    	return saveSeriesIPSAsDICOM(theSeriesIPS, theSeriesInfo, null, false, null);
    }

    private static PRSeries saveSeriesIPSAsDICOM(final SeriesIPS theSeriesIPS,
            final StudyPresentationStep.PRSeriesInfo theSeriesInfo, 
            final String theLayoutInfo,
            final boolean includeAnnotations, final Dimension theDimension) throws DICOMProxyException {

    	
    	// Builds the IODs from this series alone, then saves them without adding the resulting
    	// series to the study.
    	final ArrayList<PresentationStateIOD> aPRIODList = getPSIODObjects(theSeriesIPS, theSeriesInfo, theLayoutInfo, includeAnnotations, theDimension);


    	return saveAsDICOMSeries(theSeriesIPS, aPRIODList);

    }
    
    /**
	 * @param theSeriesIPS
	 * @param aPRIODList
	 * @return
	 * @throws DICOMProxyException
	 */
	private static PRSeries saveAsDICOMSeries(final SeriesIPS theSeriesIPS,
			final ArrayList<PresentationStateIOD> aPRIODList)
			throws DICOMProxyException {

		// Same native save loop as the study savers, with two differences. The PR series is never
		// added to the study, so the caller must attach it. For modalities that MammoUtils accepts
		// for the MG workflow, every display area of each IOD is switched to MAGNIFY before
		// saving. Returns null for an empty list or when no save succeeds.
		Iterator<PresentationStateIOD> anIterator = aPRIODList.iterator();

		PRSeries aSeries = null;
		while(anIterator.hasNext())	{
		    PresentationStateIOD aPSIOD = null;
		    ReadWritableDICOMDataObjectProxy aDDO = null;

		    try {


		        aPSIOD = anIterator.next();

		        aDDO = new ReadWritableDICOMDataObjectProxy();

		        // The image series is looked up for each IOD through the SeriesIPS parent chain.
		        // It must exist in the study, because its modality is read directly.
		        Series anImageSeries = theSeriesIPS.getParent().getStudy().getSeries(theSeriesIPS.getSeriesInstanceUid()); 


		        if(MammoUtils.isMGWorkflowSupported(anImageSeries.getModality())){
		            for (DisplayArea aDisplayArea : aPSIOD.getDisplayAreaObjects()) {
		                aDisplayArea.setPresentationMode("MAGNIFY");  //$NON-NLS-1$
		            }

		        }
		        boolean aSavePresentationStateIOD = false;

		        long aDdoHandle = aDDO.lockHandle();
		        try {

		            aSavePresentationStateIOD = TorvodorNativeRenderer.savePresentationStateToMemory(aPSIOD, aDdoHandle);
		        }
		        finally {
		            if ( aDdoHandle != 0L ) {
		                aDDO.unlockHandle();
		                aDdoHandle = 0L;
		            }
		        }

		        if(aSavePresentationStateIOD){
		            if(aSeries == null) {

		            	aSeries = new PRSeries();
		            	aSeries.setAttributes(aDDO);
		            	aSeries.setDICOMObject(aDDO);


		            }

		            if(aSeries != null) {
		                DICOMInstance aCreateDICOMInstance = DICOMInstanceFactory.createDICOMInstance(aDDO.getString("SOPClassUID"));
		                aCreateDICOMInstance.setAttributes(aDDO);
		                aCreateDICOMInstance.setDICOMObject(aDDO);
		                aSeries.addDICOMInstance(aCreateDICOMInstance);

		            }

		        } else {
		            itsLogger.error("Failed to save the PresentationStateIOD object");
		        }


		    } catch (RendererFatalException anException) {
		        itsLogger.fatal("saveSeriesIPSAsDICOM : "+"Caught Renderer Fatal Exception while saving the PresentationStateIOD object",anException);
		        TorvodorNativeRenderer.handleFatalException(anException);
		    } catch (RendererException anException) {
		        itsLogger.error("saveSeriesIPSAsDICOM : "+"Caught Renderer Exception while saving the PresentationStateIOD object",anException);
		    } finally {
		        if ( aDDO != null ) {
		            aDDO.freeInstance();
		        }
		        if(aPSIOD != null ) {
		            aPSIOD.dispose();
		        }
		    }
		}

		return aSeries;
	}    
    /**
     * Saves the GSPS and CSPS instances of the StudyIps as a PR series
     * @param theSudyIPS look for series which needs to be exported.
     * @param theSeriesInfo Info about the series, description etc
     * @return the PR series holding the saved instances
     */

    public static PRSeries saveStudyIPSAsDICOM( final StudyIPS theSudyIPS,
            final StudyPresentationStep.PRSeriesInfo theSeriesInfo, 
            final boolean saveAnnotations, final Dimension theViewPortDimension) throws DICOMProxyException  {
    	// Passes no layout blob to the private saver.
    	return saveStudyIPSAsDICOM(theSudyIPS, theSeriesInfo, null, saveAnnotations, theViewPortDimension);
	}

	/**
     * Polls the server until no study of the patient is in the NEW state
     *
     * @param theServerURL
     * @param thePatientID
     */
    static void waitForStudyChange(final String theServerURL, final String thePatientID) {
        // Polls the patient's studies every 100 ms and loops again while any study reports state
        // NEW, compared case-insensitively. A NEW study ends the scan for that round and keeps the
        // loop going; an empty result ends the loop after one sleep. The loop ends only when no
        // NEW study is reported or an exception occurs, and exceptions are printed, after which
        // the method returns.
        try {
            boolean importing = true;
            while (importing) {
                importing = false;
                MultivariantSearchCriteria aMVSearchCriteria = new MultivariantSearchCriteria(MultivariantSearchCriteria.SearchType.STUDYCRITERIA);
                aMVSearchCriteria.setPatientID(thePatientID);

                ServerPatientInfoQuery aQuery = new ServerPatientInfoQuery ( theServerURL, null, aMVSearchCriteria, false);

                List<PatientInfo> aList = aQuery.execute();

                for(PatientInfo aPatientInfo : aList){

                    TorvodorStudy[] anTorvodorStudies = aPatientInfo.getTorvodorStudies();
                    for (int i = 0; i < anTorvodorStudies.length; i++) {

                        if(anTorvodorStudies[i].getTorvodorState().equalsIgnoreCase("NEW")){

                            itsLogger.info("Still Transaction in in progress please wait"+thePatientID );
                            importing = true;
                            break;

                        }
                        // Reset after each study that is not NEW. Because a NEW study breaks out
                        // at once, importing ends a round as true only when a NEW study was found.
                        importing = false;

                    }
                    if(importing){
                        break;
                    }
                }

                // The sleep runs on the final round too, so every call waits at least 100 ms.
                Thread.sleep(100);

            }


        } catch (FileNotFoundException theException) {
            theException.printStackTrace();
        } catch (SAXException theException) {
            theException.printStackTrace();
        } catch (MalformedURLException theException) {
            theException.printStackTrace();
        } catch (IOException theException) {
            theException.printStackTrace();
        } catch (InterruptedException theException) {
            theException.printStackTrace();
        }
    }

    /**
     * Static per-study log buffers shared by all callers and keyed by study UID. Entries are
     * created on demand and never removed in this class, so the buffers keep growing while the
     * class is loaded.
     */
    private static HashMap<String, PSTracker>               itsPSTracker            = new HashMap<String, PSTracker>();
    private static class PSTracker {
        /**
         * Series lines come from DELETE events and image lines from TRANSFER events.
         */
        public ArrayList<String> itsSeriesTrackerInfo = new ArrayList<String>();
        public ArrayList<String> itsImageTrackerInfo  = new ArrayList<String>();
    }

    /**
     * @param theStudyInstanceUID
     */
    public static void dumpSeriesTracker(final String theStudyInstanceUID) {
        // Writes all buffered series lines to SeriesTracker.txt in the study cache directory.
        // FileWriter truncates the file, so each dump replaces it with the full buffer. An unknown
        // study gets an empty buffer and so an empty file. Each line already ends with a newline.
        try {
            File aDirectory = getPRDirectory(theStudyInstanceUID);

            if( !aDirectory.exists()){
                aDirectory.mkdir();
            }

            final String path=aDirectory.getAbsolutePath() + File.separatorChar + "SeriesTracker.txt";
            
            File aTrackerFile = new File(path);

            FileWriter aFileWriter = new FileWriter(aTrackerFile);

            if (itsPSTracker.get(theStudyInstanceUID) == null) {
                itsPSTracker.put(theStudyInstanceUID, new PSTracker());
            }
            Iterator<String> anIterator = itsPSTracker.get(theStudyInstanceUID).itsSeriesTrackerInfo.iterator();
            while (anIterator.hasNext()) {
                String info = anIterator.next();

                aFileWriter.write(info);
            }
            aFileWriter.close();
        } catch (FileNotFoundException theException) {
            itsLogger.error("Failed to dump the tracked information ",theException);
        } catch (IOException theException) {
            itsLogger.error("Failed to dump the tracked information ",theException);
        }

    }

    /**
     * @param theStudyInstanceUID
     */
    public static void dumpImageTracker(final String theStudyInstanceUID) {
        // Same as dumpSeriesTracker, but writes the image lines to ImageTracker.txt.
        try {
            File aDirectory = getPRDirectory(theStudyInstanceUID);
            if( !aDirectory.exists()){
                aDirectory.mkdir();
            }

            final String path=aDirectory.getAbsolutePath() + File.separatorChar + "ImageTracker.txt";

            File aTrackerFile = new File(path);

            FileWriter aFileWriter = new FileWriter(aTrackerFile);

            if (itsPSTracker.get(theStudyInstanceUID) == null) {
                itsPSTracker.put(theStudyInstanceUID, new PSTracker());
            }
            Iterator<String> anIterator = itsPSTracker.get(theStudyInstanceUID).itsImageTrackerInfo.iterator();
            while (anIterator.hasNext()) {
                String info = anIterator.next();
                aFileWriter.write(info);
            }
            aFileWriter.close();
        } catch (FileNotFoundException theException) {
            itsLogger.error("Failed to dump the tracked information ",theException);
        } catch (IOException theException) {
            itsLogger.error("Failed to dump the tracked information ",theException);
        }

    }

    /**
     * Example line: "[Series Instance UID:3.4   Status DELETE Time " followed by Date.toString of
     * the current time, then "]" and a newline.
     */
    private static void addPSClientSeriesTrackerInfo(final String theStudyInstanceUID, final String theSeriesInstanceUID, final String theStatus ){


        if (itsPSTracker.get(theStudyInstanceUID) == null) {
            itsPSTracker.put(theStudyInstanceUID, new PSTracker());
        }

        String trackerInfo = "[Series Instance UID:"+theSeriesInstanceUID + "   Status " + theStatus + " Time "+new Date() + "]\n";
        itsPSTracker.get(theStudyInstanceUID).itsSeriesTrackerInfo.add(trackerInfo);

    }

    private static void addPSClient(final String theFileName, final String theStatus ) {
        try {
            // Opens the transferred file read-only to read its study, series and SOP UIDs, so the
            // image tracker reflects the file's own header rather than the caller's map key. A
            // read failure is only logged.
            DICOMDataObjectProxy aDDO = new ReadOnlyDICOMDataObjectProxy(theFileName, 0x7FE0, 0, false, null, false);
            String aSeriesInstance  = aDDO.getString ( "SeriesInstanceUID" ) ;
            String aSopInstanceUid  = aDDO.getString ( "SOPInstanceUID" ) ;//$NON-NLS-1$
            String aStudyInstanceUID  = aDDO.getString ( "StudyInstanceUID" ) ;//$NON-NLS-1$

            addPSClientIODTrackerInfo(aStudyInstanceUID, aSeriesInstance, aSopInstanceUid, theStatus);


            aDDO.freeInstance();
        } catch (DICOMProxyException theException) {
            itsLogger.error( "Failed to track the IOD " +theFileName, theException);
        }

    }

    /**
     * Extracts all the PR series from the cache.
     *
     * @return
     */
    public static HashMap<String, PRSeries> getPRSeriesFromLocalCache(final File theDir) {
        // Scans the files of one directory that pass the presentation state file filter, without
        // descending into subdirectories, and keeps those whose SOP class is in the presentation
        // set. They are grouped into one PRSeries per SeriesInstanceUID, and the first file of
        // each series supplies the series attributes. A missing path or non-directory gives an
        // empty map; unreadable files are logged and skipped.
        PRSeries aSeries = null;

        HashMap<String, PRSeries> aPRSeriesMap = new HashMap<String, PRSeries>();
        if ( theDir.isDirectory () && theDir.exists () ) {
            File[] aListFiles = theDir.listFiles(PresentationStateIdentifier.getPresentationStateFileFilter());
            for (int i = 0; i < aListFiles.length; i++) {

                if ( aListFiles != null && aListFiles[i].exists () ) {
                    DICOMDataObjectProxy aDataObjectProxy = null;
                    try {
                    	final String aAbsolutePath = aListFiles[i].getAbsolutePath();
                        aDataObjectProxy = new ReadOnlyDICOMDataObjectProxy(aAbsolutePath, 0x0000,0, false, null, false);

                        String aSOPClassUID = aDataObjectProxy.getString("SOPClassUID");

                        if ( isPresentationSopClass(aSOPClassUID ) ) {
                            String aSeriesInstanceUID = aDataObjectProxy.getString("SeriesInstanceUID");
                            Series aNewSeries = aPRSeriesMap.get(aSeriesInstanceUID);
                            if (aNewSeries == null) {

                                aSeries = new PRSeries();
                                aSeries.setAttributes(aDataObjectProxy);
                                aSeries.setDICOMObject(aDataObjectProxy);
                                aPRSeriesMap.put(aSeries.getSeriesInstanceUID(), aSeries);
                            } else if ( aNewSeries instanceof PRSeries) {
                            	aSeries = (PRSeries) aNewSeries;
                            }
                            if ( aSeries != null ) {
	                            DICOMInstance aDICOMInstance = DICOMInstanceFactory.createDICOMInstance(aSOPClassUID);
	                            // Only instances that the factory creates as
	                            // DICOMPresentationState are attached to the series.
	                            if ( aDICOMInstance instanceof DICOMPresentationState ) {
	                                aDICOMInstance.setAttributes(aDataObjectProxy);
	                                aDICOMInstance.setDICOMObject(aDataObjectProxy);
	                                aSeries.addDICOMInstance( aDICOMInstance );
	                            }
                            }

                        }
                    } catch (DICOMProxyException theDICOMProxyException) {
                        itsLogger.error("Exception while anlysing the cache ", theDICOMProxyException);
                    } finally {
                        if (aDataObjectProxy != null) {
                            aDataObjectProxy.freeInstance();
                        }
                    }
                }


            }
        }
        return aPRSeriesMap;
    }
    
    /**
     * Checks a list of presentation state SOP Class UIDs to determine whether the specified
     * SOP Class is a presentation state SOP Class.
     * 
     * @param aSOPClassUID
     * @return
     */
    public static boolean isPresentationSopClass(String aSOPClassUID) {
    	// Exact match against the four UIDs, so null or a UID with any extra characters returns
    	// false.
    	return PRESENTATION_SOPS.contains ( aSOPClassUID ) ; 
	}

	/**
     * @param theStudyInstanceUID
     * @param theSeriesInstanceUID
     * @param theSopUID
     * @param theStatus
     */
    private static void addPSClientIODTrackerInfo(final String theStudyInstanceUID, final String theSeriesInstanceUID, final String theSopUID, final String theStatus ){


        if (itsPSTracker.get(theStudyInstanceUID) == null) {
            itsPSTracker.put(theStudyInstanceUID, new PSTracker());
        }

        // Example line: "[Study InstanceUID 1.2 Series Instance UID:3.4  SOP UID:5.6
        // Status:TRANSFER Time " followed by the current Date, then "]" and a newline.
        String trackerInfo = "[Study InstanceUID "+ theStudyInstanceUID + " Series Instance UID:"+theSeriesInstanceUID + "  SOP UID:"+theSopUID+"  Status:"+theStatus+  " Time "+new Date() + "]\n";
        itsPSTracker.get(theStudyInstanceUID).itsImageTrackerInfo.add(trackerInfo);

    }

    /**
     * Creates a default PR series from the presentation state of the first image
     * of the series that has a valid presentation state.
     * @param theSeriesIPS interface needs to be expored
     * @param theSeriesInfo Information about the series.
     * @return the PR series, or null if no presentation state could be saved
     */
    public static PRSeries createDefaultPRSeries(final SeriesIPS theSeriesIPS,
    		final StudyPresentationStep.PRSeriesInfo theSeriesInfo) throws DICOMProxyException {

    	// Unlike getPSIODObjects, this walks the study model's image list in order and stops at
    	// the first image whose frame 0 has a renderable, an IPS and a valid grayscale or color
    	// state, so at most one IOD is made. Before the validity check, the state's image size is
    	// set from the renderable's columns and rows, which changes the state object itself.
    	// Annotations, layout and viewport are left out. Returns the series from
    	// saveAsDICOMSeries, or null when nothing qualified or an input is missing.
    	ArrayList<PresentationStateIOD> aPRIODList = null;

        if (theSeriesIPS!= null) {
            final StudyIPS aStudyIPS = theSeriesIPS.getParent ();
            if (aStudyIPS != null && aStudyIPS.getStudy () != null) {

                aPRIODList = new ArrayList<PresentationStateIOD> ();
                final HashMap<String, ArrayList<GrayscalePresentationState>> aGrayscalePresentationStateTable = new HashMap<String, ArrayList<GrayscalePresentationState>>();
                final HashMap<String, ArrayList<ColorPresentationState>> aColorPresentationStateTable = new HashMap<String, ArrayList<ColorPresentationState>>();
                final Study aStudy =aStudyIPS.getStudy ();

                
                
                final Series aSeries = aStudy.getSeries(theSeriesIPS.getSeriesInstanceUid());
                
                if ( aSeries != null ) {
                	SortableArrayList<Image> aImageList = aSeries.getImageList();

                	for (final Image anImage : aImageList) {
                		ImageFrame aImageFrame = anImage.getImageFrame(0);
                		if ( aImageFrame != null ) {
                			Renderable aRenderable = aImageFrame.getRenderable();
                			if(aRenderable != null ) {
                				// The IPS is looked up by the image's server-independent SOP UID
                				// and frame index 0, so only first frames count, even in
                				// multi-frame images.
                				final ImageFrameIPS anImageIPS = theSeriesIPS.getImageFrameIps (anImage.getServerIndependentSOPInstanceUID(), 0);
                				if ( anImageIPS != null ) {
                					final PresentationState aPSObject = anImageIPS.getPresentationState();
                					if ( aPSObject != null ) {

                						aPSObject.setImageSize(aRenderable.getColumns(), aRenderable.getRows());
                						if(aPSObject.hasValidAttribuets()) {

                							if (aPSObject instanceof GrayscalePresentationState) {
                								final GrayscalePresentationState aGSPSObject = (GrayscalePresentationState) aPSObject;
                								String aGroupKey = getGroupKey(anImageIPS);
                								ArrayList<GrayscalePresentationState> anArrayList = aGrayscalePresentationStateTable
                								.get(aGroupKey);
                								if (anArrayList == null) {
                									anArrayList = new ArrayList<GrayscalePresentationState>();
                									aGrayscalePresentationStateTable.put(aGroupKey, anArrayList);
                								}
                								anArrayList.add(aGSPSObject);
                								// Leaves the image loop, ending the search after the
                								// first grayscale state.
                								break;
                							} else if (aPSObject instanceof ColorPresentationState) {
                								final ColorPresentationState aCSPSObject = (ColorPresentationState) aPSObject;
                								String aGroupKey = getGroupKey(anImageIPS);
                								ArrayList<ColorPresentationState> anArrayList = aColorPresentationStateTable.get(aGroupKey);
                								if (anArrayList == null) {
                									anArrayList = new ArrayList<ColorPresentationState>();
                									aColorPresentationStateTable.put(aGroupKey, anArrayList);
                								}
                								anArrayList.add(aCSPSObject);
                								break;

                							} 
                						}
                					}
                				}
                			}
                		}
                	}
                }
                /*
                 * To create GSPS for each group
                 */

           	 	//create GSPS IOD information for the list found with same groupping key.
                final Collection<ArrayList<GrayscalePresentationState>> aGSPSElementList = aGrayscalePresentationStateTable.values();
                final Iterator<ArrayList<GrayscalePresentationState>> aGSPSListIterator = aGSPSElementList.iterator();

                while (aGSPSListIterator.hasNext()) {
                    final ArrayList<GrayscalePresentationState> psObjectList = aGSPSListIterator.next();
                    final GrayScalePresentationStateIOD gspsIOD = getGSPSIOD(psObjectList, aStudy,
                    		theSeriesInfo, null, false, null);
                    aPRIODList.add(gspsIOD);
                }

                final Collection<ArrayList<ColorPresentationState>> aCSPSElementList = aColorPresentationStateTable.values();
                final Iterator<ArrayList<ColorPresentationState>> aCSPSListIterator = aCSPSElementList.iterator();

         	 	//create CSPS IOD information for the list found with same groupping key.

                while (aCSPSListIterator.hasNext()) {
                    final ArrayList<ColorPresentationState> psObjectList = aCSPSListIterator.next();

                    final ColorPresentationStateIOD cspsIOD = getCSPSIOD(psObjectList, aStudy,
                    		theSeriesInfo, null,
                            false, null);
                    aPRIODList.add(cspsIOD);
                }
                
                // aPRIODList is never null here; an empty list means no image qualified, and the
                // method falls through to return null.
                if ( aPRIODList != null && !aPRIODList.isEmpty () ) {
                	 return saveAsDICOMSeries(theSeriesIPS, aPRIODList);
                	
                }

            } else {
                itsLogger.error("Invalid method argument , Study object  is null");
            }
        } else {
            itsLogger.error("Invalid method argument , StudyIPs is null");
        }
        return null;

    }
}
