package com.torvodor.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A hanging protocol's steps, compressed for the server and read back, keep their text. */
public class ZipUtilsTest {

    @Rule
    public TemporaryFolder itsFolder = new TemporaryFolder();

    @Test
    public void decompressKeepsTheLineBreaks() {
        String aSteps = "<HangingProtocolPresentation>\n  <steps/>\r\n</HangingProtocolPresentation>";
        assertEquals(aSteps, ZipUtils.decompress(ZipUtils.compress(aSteps)));
    }

    /** The eFilm package as the export unzips it: files in subfolders, with no entries of their own for the folders. */
    @Test
    public void unzipMakesTheFoldersOfEachFile() throws Exception {
        File aZip = itsFolder.newFile("eFilmLite.zip");
        try (ZipOutputStream anOutput = new ZipOutputStream(new FileOutputStream(aZip))) {
            anOutput.putNextEntry(new ZipEntry("eFilmLite/bin/eFilm.ini"));
            anOutput.write("[eFilm]".getBytes("UTF-8"));
        }
        ZipUtils.unzipFile(aZip, itsFolder.getRoot().getPath());
        assertEquals("[eFilm]", new String(Files.readAllBytes(new File(itsFolder.getRoot(), "eFilmLite/bin/eFilm.ini").toPath()), "UTF-8"));
    }
}
