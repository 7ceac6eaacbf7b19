/*
 * Fills a DICOM data object with the pixel attributes and the fixed secondary capture attributes
 * that do not depend on a study. addPixelDataToDdo converts a BufferedImage to 8-bit RGB or 8-bit
 * grayscale bytes and hands them, with their geometry, to addPixelRelatedInformation.
 * addMiscellaneousInformation stamps the capture time and the constant attributes.
 */
package com.torvodor.viewer.command.util;

import com.torvodor.decompression.Renderable;
import com.torvodor.dicomproxy.DICOMProxyException;
import com.torvodor.dicomproxy.ReadWritableDICOMDataObjectProxy;
import com.torvodor.dicomproxy.VRProxy;
import com.torvodor.util.DICOMDateFormat;
import com.torvodor.util.DICOMTimeFormat;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.nio.ByteBuffer;
import java.util.Date;

public class SecondaryCaptureUtils {

	/**
	 * Color types become interleaved 8-bit RGB, byte gray is copied as 8-bit MONOCHROME2, and any
	 * other type, such as indexed or 16-bit gray, throws. Width and height are narrowed to short,
	 * so each must be at most 32767.
	 */
	public static void addPixelDataToDdo(ReadWritableDICOMDataObjectProxy ddo, BufferedImage image) throws Exception {

		int type = image.getType();
		int width = image.getWidth();
		int height = image.getHeight();

		switch (type) {
		case BufferedImage.TYPE_3BYTE_BGR:
		case BufferedImage.TYPE_4BYTE_ABGR:
		case BufferedImage.TYPE_4BYTE_ABGR_PRE:
		case BufferedImage.TYPE_INT_ARGB:
		case BufferedImage.TYPE_INT_ARGB_PRE:
		case BufferedImage.TYPE_INT_BGR:
		case BufferedImage.TYPE_INT_RGB:
		case BufferedImage.TYPE_USHORT_555_RGB:
		case BufferedImage.TYPE_USHORT_565_RGB:

			// Three bytes per pixel in row-major order, so a 100 by 50 image needs 15000 bytes.
			// getRGB converts each pixel to the default ARGB form first, so alpha is dropped and
			// the 555 and 565 channels arrive already widened to 8 bits.
			ByteBuffer intBuffer = ByteBuffer.allocate(width * height * 3);

			for (int i = 0; i < height; ++i) {
				for (int j = 0; j < width; ++j) {
					int rgb = image.getRGB(j, i);

					int red = (rgb >> 16) & 0xFF;
					intBuffer.put(((Integer) red).byteValue());

					int green = (rgb >> 8) & 0xFF;
					intBuffer.put(((Integer) green).byteValue());

					int blue = (rgb) & 0xFF;
					intBuffer.put(((Integer) blue).byteValue());
				}
			}

			intBuffer.flip(); // Make LIMIT the position, and set the position to 0.
			addPixelRelatedInformation(ddo, intBuffer, (short) height, (short) width, Renderable.PhotometricInterpretationType.RGB.toString(), (short) 8, (short) 8, (short) 3);
			break;

		case BufferedImage.TYPE_BYTE_GRAY:

			// getData returns a copy of the whole raster, and for this type its buffer holds one
			// byte per pixel.
			DataBufferByte dataBufferGray = (DataBufferByte) image.getData().getDataBuffer();

			byte[] pixelData = dataBufferGray.getData();

			ByteBuffer bufferData = ByteBuffer.allocate(pixelData.length);
			bufferData.put(pixelData);
			bufferData.flip(); // Make LIMIT the position, and set the position to 0.
			addPixelRelatedInformation(ddo, bufferData, (short) height, (short) width, Renderable.PhotometricInterpretationType.MONOCHROME2.toString(), (short) 8, (short) 8, (short) 1);
			break;

		default:
			throw new Exception("Unsupported image type " + type);
		}
	}

	/**
	 * Bits stored equal bits allocated, and the high bit is derived as bitsAllocated - 1, so 8
	 * allocated gives 7. Planar configuration 0 matches the interleaved R, G, B order built above,
	 * and pixel representation 0 marks the samples as unsigned.
	 */
	private static void addPixelRelatedInformation(ReadWritableDICOMDataObjectProxy ddo, ByteBuffer pixelBuffer, short rows, short cols, String photometricInterpretation, //
			short bitsStored, short bitsAllocated, short samplesPerPixel) throws DICOMProxyException {

		ddo.replaceVR(VRProxy.getVR(ddo, 2621456, rows)); // Rows
		ddo.replaceVR(VRProxy.getVR(ddo, 2621457, cols)); // Columns
		ddo.replaceVR(VRProxy.getVR(ddo, 2145386512, pixelBuffer)); // Pixel Data
		ddo.replaceVR(VRProxy.getVR(ddo, 2621446, (short) 0)); // Planar Configuration
		ddo.replaceVR(VRProxy.getVR(ddo, 2621699, (short) 0)); // Pixel Representation

		ddo.replaceVR(VRProxy.getVR(ddo, 2621444, photometricInterpretation)); // Photometric Interpretation
		ddo.replaceVR(VRProxy.getVR(ddo, 2621697, bitsStored)); // Bits Stored
		ddo.replaceVR(VRProxy.getVR(ddo, 2621696, bitsAllocated)); // Bits Allocated
		ddo.replaceVR(VRProxy.getVR(ddo, 2621698, (short) (bitsAllocated - 1))); // High Bit
		ddo.replaceVR(VRProxy.getVR(ddo, 2621442, samplesPerPixel)); // Samples per Pixel
	}

	public static void addMiscellaneousInformation(ReadWritableDICOMDataObjectProxy ddo) throws DICOMProxyException {
		// One timestamp feeds both the content and the secondary capture date and time, so the two
		// pairs always agree.
		Date currentDateTime = new Date();

		ddo.replaceVR(VRProxy.getVR(ddo, 524323, DICOMDateFormat.format(currentDateTime))); // Content Date
		ddo.replaceVR(VRProxy.getVR(ddo, 524339, DICOMTimeFormat.format(currentDateTime))); // Content Time
		ddo.replaceVR(VRProxy.getVR(ddo, 524400, "TORVODOR-NSC")); // Manufacturer
		ddo.replaceVR(VRProxy.getVR(ddo, 1576978, DICOMDateFormat.format(currentDateTime))); // Date of Secondary Capture
		ddo.replaceVR(VRProxy.getVR(ddo, 1576980, DICOMTimeFormat.format(currentDateTime))); // Time of Secondary Capture
		ddo.replaceVR(VRProxy.getVR(ddo, 524310, "1.2.840.10008.5.1.4.1.1.7")); // SOP Class UID
		ddo.replaceVR(VRProxy.getVR(ddo, 524296, "DERIVED\\SECONDARY")); // Image Type

		// Empty VRs: Series Number and Instance Number
		ddo.replaceVR(VRProxy.getVR(ddo, 2097169, ""));
		ddo.replaceVR(VRProxy.getVR(ddo, 2097171, ""));
	}

}
