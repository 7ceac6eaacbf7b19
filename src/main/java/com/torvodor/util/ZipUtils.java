package com.torvodor.util;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.log4j.Logger;

/**
 * Helpers for zip extraction and for gzip plus Base64 string compression. Failures are logged, not
 * thrown.
 */
public final class ZipUtils 
{
	/**
	 * (?s) lets dots span newlines. The backreference needs a closing tag with the same name as an
	 * opening tag, so "<a x='1'>v</a>" matches but "<br/>" alone does not.
	 */
	public static final String  PATTERN_MATCH_XML_STRING = "(?s).*?<(\\S+?)[^>]*>.*?</\\1>.*";
	private static final int BUFFER_SIZE = 4096;

	private static final Logger itsLogger = Logger.getLogger(ZipUtils.class);

	/**
	 * This method does the unzip operation of the given Zip file to the
	 * destinationDir
	 * 
	 * @param theZipFile the zip file
	 * @param theDestinationDir the destination directory path
	 */

	public static void unzipFile(File theZipFile, String theDestinationDir) {
		try (ZipInputStream aZipInputStream = new ZipInputStream(new FileInputStream(theZipFile))) {
			File destDir = new File(theDestinationDir);
			if (!destDir.exists()) {
				// mkdir creates only the last directory level; its parent must already exist.
				destDir.mkdir();
			}
			// The trailing separator keeps a sibling such as "dest2" from passing the prefix check
			// for "dest".
			String destPath = destDir.getCanonicalPath() + File.separator;
			ZipEntry aZipEntry = aZipInputStream.getNextEntry();

			while (aZipEntry != null) {
				// Canonicalizing resolves ".." segments, so an entry named "../x" lands outside
				// destPath.
				String filePath = theDestinationDir + File.separator + aZipEntry.getName();
				// entries resolving outside the destination directory are skipped
				if (!new File(filePath).getCanonicalPath().startsWith(destPath)) {
					itsLogger.warn("Skipping zip entry outside the dest Dir: " + aZipEntry.getName());
				} else if (!aZipEntry.isDirectory()) {
					// The file's folders are made here, as an archive need not list them as entries.
					new File(filePath).getParentFile().mkdirs();
					ZipUtils.extractFile(aZipInputStream, filePath);
				} else {
					File dir = new File(filePath);
					dir.mkdirs();
				}
				aZipInputStream.closeEntry();
				aZipEntry = aZipInputStream.getNextEntry();
			}
		} catch (IOException theException) {
			itsLogger.error("Exception While UnZipping the File to a dest Dir", theException);
		}
	}

	/**
	 * This method extracts the file to the given destination
	 * 
	 * @param theZipInputStream stream positioned at the entry to extract
	 * @param theFilePath path of the file to write
	 */

	private static void extractFile(ZipInputStream theZipInputStream, String theFilePath) {
		try (BufferedOutputStream aBufferedOutputStream = new BufferedOutputStream(new FileOutputStream(theFilePath))) {
			byte[] bytesIn = new byte[BUFFER_SIZE];
			int read = 0;
			// read returns -1 at the end of the current entry, not of the archive. The zip stream
			// stays open for the caller's next entry.
			while ((read = theZipInputStream.read(bytesIn)) != -1) {
				aBufferedOutputStream.write(bytesIn, 0, read);

			}
		} catch (Exception theException) {
			itsLogger.error("Exception While extracting the File of the Zip to a dest Dir", theException);
		}
	}
	
	/**
	 * This method compresses the given value and returns the
	 * compressed Base64 string
	 * @param inputValue Entire string to compress
	 * @return Base64 encoded compressed string, or null for null or empty input
	 */
	public static String compress(String inputValue){
		if((inputValue == null) || inputValue.length() == 0){
			return null;
		}
		ByteArrayOutputStream compressedBytes = new ByteArrayOutputStream();
		try{
			GZIPOutputStream gzipOutPutStream = new GZIPOutputStream(compressedBytes);
			// getBytes here and the reader in decompress both use the platform default charset. On
			// an IOException, the Base64 of whatever bytes reached the buffer is still returned.
			byte[] bytes = inputValue.getBytes();
			gzipOutPutStream.write(bytes,0,bytes.length);
			gzipOutPutStream.flush();
			gzipOutPutStream.finish();
			gzipOutPutStream.close();
		}catch (IOException theException) {
			itsLogger.error("Exception While compressing the given input string.", theException);
		}
		return Base64.encode(compressedBytes.toByteArray());
		
	}
	
	/**
	 * This method decompresses the given input Base64 (compressed) string.
	 * @param compressedString compressed string to decompress
	 * @return Decompressed string (non Base64)
	 */
	public static String decompress(String compressedString){
		if((compressedString == null) || compressedString.length() == 0){
			return null;
		}
		
		byte[] byteValue = Base64.decode(compressedString);
		StringBuilder stringBuilder = new StringBuilder();
		GZIPInputStream gzipInputStream;
		BufferedReader bufferedReader;
		try {
			gzipInputStream = new GZIPInputStream(new ByteArrayInputStream(byteValue));
			bufferedReader = new BufferedReader(new InputStreamReader(gzipInputStream));
			int data;
			// Read character by character, so line terminators are kept as they were compressed.
			while((data = bufferedReader.read()) != -1){
				stringBuilder.append((char) data);
			}
		}catch(IOException theException){
			itsLogger.error("Exception While decompressing the given input string.", theException);
		}
		return stringBuilder.toString();
	}
	
	/**
	 * This is a pretty naive implementation to distinguish between the compressed and decompressed
	 * strings. We are just verifying if any xml pattern is present in the given string to conclude
	 * that that whole string is not compressed. Otherwise it is just the compressed string.
	 * @param value string to check
	 * @return true if the string is definitely compressed, false otherwise
	 */
	public static boolean isCompressed(String value){
		// Null input throws NullPointerException. Any text lacking a matching tag pair, such as
		// "hello", counts as compressed.
		if(value.matches(PATTERN_MATCH_XML_STRING)){
			return false;
		}
		return true;
		
	}
}
