/*
 * Runs the study cache manager application in a second JVM under a temporary home and drives it
 * over RMI through the invoker singleton. One test waits for the application's port file and
 * registry binding, then takes a lease on a study, writes one lossless file into its cache folder,
 * releases it and deletes the study, checking the file count and the removal callback at each
 * step. The other test points user.home at an empty folder and expects ping to fail. Both tests
 * replace user.home and put it back in finally.
 */
package com.torvodor.client.utilities.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torvodor.util.ApplicationDirectoryLocator;
import com.torvodor.util.ServerUnavailableException;
import com.torvodor.util.StudyCacheManagerRMIPortNumberManager;

import java.io.File;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A study lease taken and released through the invoker, as the viewer does, from the running cache manager. */
public class StudyCacheManagerServiceInvokerTest {
    @Rule
    public TemporaryFolder itsFolder = new TemporaryFolder();

    @Test(timeout = 90000)
    public void leaseRoundTripThenDelete() throws Exception {
        // setProperty returns the previous home, which the finally block restores for the rest of
        // the JVM.
        String aUserHome = System.setProperty("user.home", itsFolder.getRoot().getPath());
        // the home whose settings the invoker reads the application's port file from
        File aHome = ApplicationDirectoryLocator.getDefaultInstance().getUserSpecificLocalSettingsPathFile()
                .getParentFile().getParentFile();
        // Deleted first so that a port file from an earlier run cannot make registered() true
        // before this application has started.
        File aPortFile = new File(new File(aHome, ".local/share/Torvodor/temp"), "StudyCacheManagerServiceRMI.port");
        aPortFile.delete();
        // Same Java and class path as this JVM, with the resolved home as user.home so the child
        // writes its port file where aPortFile looks.
        Process anApplication = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + aHome, "-cp", System.getProperty("java.class.path"),
                StudyCacheManagerApplication.class.getName()).inheritIO().start();
        try {
            // until the application has published its port and registered the service
            while (!registered(aPortFile)) {
                Thread.sleep(200);
            }
            StudyCacheManagerServiceInvoker anInvoker = StudyCacheManagerServiceInvoker.getInstance();
            // where other tests of this JVM found no application, the invoker finds the running one
            anInvoker.launchServer();
            final BlockingQueue<String> aRemoved = new ArrayBlockingQueue<String>(4);
            StudyRemovedObserver anObserver = new StudyRemovedObserver() {
                public void notifyStudyRemoved(String theStudyInstanceUID) {
                    aRemoved.add(theStudyInstanceUID);
                }
            };
            anInvoker.addStudyRemovedObserver(anObserver);
            String aStudy = "1.2.840.23.1";
            // The count is -1 before any lease and again after deletion, 0 while the lease is
            // held, and 1, the single _ll.dcm file, after release.
            assertEquals(-1, anInvoker.getLosslessFileCount(aStudy));

            StudyLease aLease = anInvoker.getStudyLease(aStudy);
            assertNotNull(aLease);
            assertEquals(0, anInvoker.getLosslessFileCount(aStudy)); // taken: registered as viewing
            File aStudyFolder = new File(anInvoker.getCacheDirectoryName(), aStudy);
            aStudyFolder.mkdirs();
            Files.write(new File(aStudyFolder, "1.2.840.23.1.1_ll.dcm").toPath(), new byte[] {1, 2, 3});
            aLease.relinquishLease();
            long anEnd = System.currentTimeMillis() + 20000;
            // The released study's files are counted some time after relinquishLease returns, so
            // the count is polled every 200 ms for up to 20 seconds.
            while (anInvoker.getLosslessFileCount(aStudy) != 1 && System.currentTimeMillis() < anEnd) {
                Thread.sleep(200);
            }
            assertEquals(1, anInvoker.getLosslessFileCount(aStudy)); // released: the study's files counted

            anInvoker.requestAndWaitForDeleteOfStudy(aStudy);
            // poll waits up to 20 seconds for the observer to queue the removed UID and yields
            // null if no notice arrives, failing the assertion.
            assertEquals(aStudy, aRemoved.poll(20, TimeUnit.SECONDS));
            assertFalse(aStudyFolder.exists());
            assertEquals(-1, anInvoker.getLosslessFileCount(aStudy));
            anInvoker.removeStudyRemovedObserver(anObserver);
            assertTrue(anApplication.isAlive());
        } finally {
            // Stops the child JVM even when an assertion fails, so the application never outlives
            // the test.
            anApplication.destroy();
            anApplication.waitFor(20, TimeUnit.SECONDS);
            System.setProperty("user.home", aUserHome);
        }
    }

    @Test(timeout = 90000)
    public void pingWhileTheApplicationIsDownFails() throws Exception {
        String aUserHome = System.setProperty("user.home", itsFolder.getRoot().getPath());
        try {
            StudyCacheManagerServiceInvoker.getInstance().ping();
            fail("the ping of an application that is not running succeeded");
        } catch (ServerUnavailableException anException) {
            // not reachable, as the ping should say
        } finally {
            System.setProperty("user.home", aUserHome);
        }
    }

    /**
     * True only when the registry on the port that the port number manager reports has the service
     * bound and the port file exists; any exception, such as no registry yet, counts as not
     * registered.
     */
    private static boolean registered(File thePortFile) {
        try {
            LocateRegistry.getRegistry("127.0.0.1", new StudyCacheManagerRMIPortNumberManager().getPortNumber(true))
                .lookup(RemoteStudyCacheManagerService.SERVICE_NAME);
            return thePortFile.isFile();
        } catch (Exception anException) {
            return false;
        }
    }
}
