package com.torvodor.viewer.desktop;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.swing.filechooser.FileSystemView;

import org.apache.log4j.Logger;

/**
 * Facts about the local file systems.
 */
public final class FileSystemUtils {

	private static final Logger itsLogger = Logger.getLogger(FileSystemUtils.class);

	private static final Path MOUNTS = Paths.get("/proc/mounts");

	private FileSystemUtils() {
	}

	/**
	 * @return the roots of the optical (CD, DVD) drives: drive letters such as "D:\" on Windows,
	 *         mount points of mounted optical media elsewhere; empty when there are none
	 */
	public static String[] getCDDriveLetters() {
		List<String> aDrives = new ArrayList<String>();
		if (File.separatorChar == '\\') {
			FileSystemView aView = FileSystemView.getFileSystemView();
			for (File aRoot : File.listRoots()) {
				String aType = aView.getSystemTypeDescription(aRoot);
				if (aType != null && (aType.contains("CD") || aType.contains("DVD"))) {
					aDrives.add(aRoot.getPath());
				}
			}
		} else if (Files.isReadable(MOUNTS)) {
			try {
				aDrives.addAll(getOpticalMountPoints(Files.readAllLines(MOUNTS, StandardCharsets.UTF_8)));
			} catch (IOException theException) {
				itsLogger.warn("Could not read the mounted file systems", theException);
			}
		}
		return aDrives.toArray(new String[aDrives.size()]);
	}

	/**
	 * @param theMountLines lines as in /proc/mounts: device, mount point, type, ...
	 * @return the mount points of optical devices and of the optical file systems iso9660 and udf
	 */
	static List<String> getOpticalMountPoints(List<String> theMountLines) {
		List<String> aMountPoints = new ArrayList<String>();
		for (String aLine : theMountLines) {
			String[] aFields = aLine.trim().split("\\s+");
			if (aFields.length >= 3 && (aFields[0].matches("/dev/(sr|scd|cdrom|dvd)\\w*")
					|| aFields[2].equals("iso9660") || aFields[2].equals("udf"))) {
				// Spaces in a mount point are written as \040.
				aMountPoints.add(aFields[1].replace("\\040", " "));
			}
		}
		return aMountPoints;
	}
}
