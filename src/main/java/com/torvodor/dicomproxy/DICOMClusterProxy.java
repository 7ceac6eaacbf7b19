package com.torvodor.dicomproxy;

/**
 * A group of data objects of one study that are read together (see
 * ReadOnlyDICOMDataObjectProxy); it is referenced and freed like the other objects.
 */
public class DICOMClusterProxy extends DICOMObjectProxy {
}
