package com.zennerel.dicom.model;

public class BasicTextSRSeries {
}
