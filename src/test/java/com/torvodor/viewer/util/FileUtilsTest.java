package com.torvodor.viewer.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * FileUtils.copy as the QC editor's copy of several series calls it: each series' thread copies
 * its images into the same new folder of the study (temp/qc/<StudyInstanceUID>), which the first
 * of them to come creates; and FileUtils.move as the shim installer's backup of an application
 * folder.
 */
public class FileUtilsTest
{
    @Rule
    public TemporaryFolder itsFolder = new TemporaryFolder();

    @Test
    public void copiesOfSeveralThreadsIntoOneNewFolderAllSucceed() throws Exception
    {
        File aSource = itsFolder.newFile("image.dcm");
        int aThreadCount = 8;
        ExecutorService anExecutor = Executors.newFixedThreadPool(aThreadCount);
        try
        {
            for (int aStudy = 0; aStudy < 100; aStudy++)
            {
                File aStudyFolder = new File(itsFolder.getRoot(), "qc/" + aStudy);
                CyclicBarrier aStart = new CyclicBarrier(aThreadCount);
                List<Future<Boolean>> aCopies = new ArrayList<Future<Boolean>>();
                for (int aSeries = 0; aSeries < aThreadCount; aSeries++)
                {
                    File aDestination = new File(aStudyFolder, "IM" + aSeries);
                    aCopies.add(anExecutor.submit(() -> {
                        aStart.await();
                        return FileUtils.copy(aSource, aDestination);
                    }));
                }
                for (Future<Boolean> aCopy : aCopies)
                {
                    assertTrue(aStudyFolder.getPath(), aCopy.get());
                }
            }
        }
        finally
        {
            anExecutor.shutdownNow();
        }
    }

    @Test
    public void aMoveThatCannotCopyEveryFileKeepsTheSource() throws Exception
    {
        // Each image in turn is the one the target already holds, so the failing copy is not
        // always the last one listed.
        for (String anExisting : new String[] {"IM0", "IM1"})
        {
            File aSource = itsFolder.newFolder("source" + anExisting);
            new File(aSource, "IM0").createNewFile();
            new File(aSource, "IM1").createNewFile();
            File aTarget = itsFolder.newFolder("target" + anExisting);
            new File(aTarget, anExisting).createNewFile();
            assertFalse(FileUtils.move(aSource, aTarget));
            assertTrue(new File(aSource, "IM0").exists() && new File(aSource, "IM1").exists());
        }
    }
}
