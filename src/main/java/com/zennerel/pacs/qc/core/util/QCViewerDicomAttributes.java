/*
 * Supplies one shared QCDicomAttributes, loaded from QCDICOMAttributes.dct in the config folder
 * under the viewer jar path.
 */
package com.zennerel.pacs.qc.core.util;

import com.torvodor.dicom.QCDicomAttributes;
import com.torvodor.util.TorvodorApplicationDirectoryLocator;

import java.io.File;

public class QCViewerDicomAttributes extends QCDicomAttributes
{
    private static QCViewerDicomAttributes	singletonInstance;

    public static QCViewerDicomAttributes getInstance()
    {
        // Created on the first request and reused by every later call.
        if (singletonInstance == null)
            singletonInstance = new QCViewerDicomAttributes();

        return singletonInstance;
    }

    private QCViewerDicomAttributes()
    {
        super(new File(TorvodorApplicationDirectoryLocator.getViewerJarPath() + File.separator + "config" + File.separator + "QCDICOMAttributes.dct"));
    }
}
