package com.torvodor.viewer.dnd;

import com.torvodor.models.StudySynopsis;
import com.torvodor.viewer.container.StudyWindow;
import com.zennerel.workflow.LoadExamUtils;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import org.apache.log4j.Logger;

////////////////////////////////////////////////////////////////////////
//                     B E   C A R E F U L!!!!                        //
//                                                                    //
// This class is used for DnD only, don't use it for loading studies! //
////////////////////////////////////////////////////////////////////////

/**
 * Transferable used to drag and drop studies.
 */
public class StudyTransferable extends TorvodorTransferable {
    private static Logger m_logger = Logger.getLogger(StudyTransferable.class);
    /**
     * Flavor used for DnD within the application
     */
    public static final DataFlavor LOCAL_FLAVOR =
            new DataFlavor("phoenix/dropStudy", "Drop Study");
    /*
        * Flavor used for DnD to other programs, not currently
        * used!
        */

    public static final DataFlavor XML_FLAVOR =
            new DataFlavor("phoenix/xmlStudy; charset=unicode; class=java.io.InputStream",
                    "XML Drop Study");


    /**
     * This path is shared by all instances. Nothing in this class writes to it.
     */
    private static final String TMP_FILENAME = "c:\\" + "phoenix.study.xml";


    private StudyWindow m_selectedWindow;
    private StudySynopsis m_study;

    /**
     * An array of DataFlavor objects for this class
     */

    private static final DataFlavor m_studyFlavors[] =
            {LOCAL_FLAVOR,
                    DataFlavor.javaFileListFlavor
            };


    /**
     * LOCAL_FLAVOR and the file-list flavor are advertised. XML_FLAVOR is not, although
     * getTransferData answers it.
     */
    public static DataFlavor[] getTransferStudyFlavors() {
        return m_studyFlavors;
    }

    public StudyTransferable(StudyWindow theWindow) {
        super(m_studyFlavors);
        m_selectedWindow = theWindow;

        // The window must not be null. The synopsis is built once, here, from the window's study.
        m_study = LoadExamUtils.makeStudySynopsis(theWindow.getStudy());


    }

    public StudyTransferable(StudySynopsis theStudy) {
        super(m_studyFlavors);
        // Without a window, LOCAL_FLAVOR returns this synopsis.
        m_selectedWindow = null;
        m_study = theStudy;

    }


    @Override
    public InputStream serializeToXML() {
        // XML persistence of the study synopsis is not implemented
        return null;
    }

    /*
	  * Returns an object that represents the transferable data for
	  * this class, or throws UnsupportedFlavorException if the
	  * requested flavor can't be supplied.
	  */


    @Override
    public synchronized Object getTransferData(DataFlavor flavor)
            throws UnsupportedFlavorException, IOException {
        // Check for availible flavors, order matters
        if (flavor.equals(LOCAL_FLAVOR)) {
            // The window is returned in preference to the synopsis.
            if (m_selectedWindow != null) {
                return m_selectedWindow;
            }
            return m_study;

        } else if (flavor.equals(XML_FLAVOR)) {
            // This always returns null, because serializeToXML produces no stream.
            return serializeToXML();

        } else if (flavor.equals(DataFlavor.javaFileListFlavor)) {
            //pass back the name of the temporary XML file
            Vector<String> listOfFiles = new Vector<String>(1);
            // The list holds the path as a String, not a File, and nothing here checks that the
            // file exists.
            listOfFiles.add(TMP_FILENAME);
            return listOfFiles;
        } else {
            m_logger.warn("StudyTransferable_getTransferData, flavor not supported: " + flavor.toString());
            throw new UnsupportedFlavorException(flavor);
        }
    }

}// end of StudyTransferable
