package com.zennerel.pacs.dicom.loader;

import static org.junit.Assert.assertFalse;

import com.torvodor.dicomproxy.ReadWritableDICOMDataObjectProxy;
import com.torvodor.study.model.Image;

import org.junit.Test;
import org.xml.sax.helpers.AttributesImpl;

/** Threads waiting for header downloads: each goes on once its own is done, and none takes another's claim. */
public class RemoteDicomLoaderManagerTest
{
    private static Image image(String theSOPInstanceUID, boolean theLoaded) throws Exception
    {
        AttributesImpl anAttributes = new AttributesImpl();
        anAttributes.addAttribute("", "SOPInstanceUID", "SOPInstanceUID", "CDATA", theSOPInstanceUID);
        Image anImage = new Image(Image.SOP_CLASS_UID_CT, anAttributes);
        if (theLoaded)
            anImage.setDICOMObject(new ReadWritableDICOMDataObjectProxy());
        return anImage;
    }

    /** Asks for the header of theUID, already loaded into theTarget, on a thread of its own. */
    private static Thread request(String theUID, Image theTarget, Thread.State theStateToWaitFor) throws InterruptedException
    {
        Thread aThread = new Thread(() -> {
            try {
                RemoteDicomLoaderManager.getInstance().downloadAndLoadDICOMHeaders(image(theUID, false), theTarget,
                        "http://localhost:1/", null, false, true, null);
            } catch (Exception e) {
                // the test looks only at whether the thread ends
            }
        });
        aThread.setDaemon(true);
        aThread.start();
        while (aThread.getState() != theStateToWaitFor)
            Thread.sleep(10);
        return aThread;
    }

    @Test
    public void releasingOneClaimWakesTheThreadWaitingForIt() throws Exception
    {
        RemoteDicomLoaderManager.getInstance();
        Image aFirstTarget = image("1.1", true);
        Image aSecondTarget = image("1.2", true);
        Image aLaterTarget = image("1.3", true);
        Thread aWaiterForFirst;
        synchronized (aSecondTarget)
        {
            synchronized (aFirstTarget)
            {
                // Each holder claims its UID, then blocks on its target's monitor held here.
                request("1.1", aFirstTarget, Thread.State.BLOCKED);
                request("1.2", aSecondTarget, Thread.State.BLOCKED);
                request("1.2", aLaterTarget, Thread.State.WAITING);
                aWaiterForFirst = request("1.1", aLaterTarget, Thread.State.WAITING);
            }
            // The first holder ends and releases 1.1 while 1.2 stays claimed.
            aWaiterForFirst.join(5000);
        }
        assertFalse(aWaiterForFirst.isAlive());
    }

    @Test(timeout = 5000)
    public void anInterruptedWaiterLeavesTheHoldersClaim() throws Exception
    {
        Image aTarget = image("2.1", true);
        synchronized (aTarget)
        {
            request("2.1", aTarget, Thread.State.BLOCKED);
            Thread aWaiter = request("2.1", image("2.2", true), Thread.State.WAITING);
            aWaiter.interrupt();
            aWaiter.join();
            // 2.1 is still the holder's: the next request waits for it
            request("2.1", image("2.3", true), Thread.State.WAITING);
        }
    }
}
