package com.torvodor.viewer.desktop;

import java.io.File;
import java.io.IOException;

/**
 * Opens files with the application that the operating system associates with them.
 */
public final class Desktop {

	private Desktop() {
	}

	/**
	 * Opens the file, or a folder in the file manager.
	 * @throws IOException when the file is missing, has no associated application, or the machine
	 *             offers no desktop
	 */
	public static void open(File theFile) throws IOException {
		if (!java.awt.Desktop.isDesktopSupported()
				|| !java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.OPEN)) {
			throw new IOException("Opening files is not supported on this machine: " + theFile);
		}
		java.awt.Desktop.getDesktop().open(theFile);
	}
}
