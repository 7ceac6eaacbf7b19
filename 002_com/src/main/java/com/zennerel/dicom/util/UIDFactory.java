package com.zennerel.dicom.util;

public class UIDFactory {
}
