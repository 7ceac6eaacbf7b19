package com.torvodor.study.loader;

import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * A decoding worker runs the requests that the image loaders hand it, one at a time, and hands
 * back each finished one.
 */
public class WorkerTest {

    /** A request whose work throws, as a decoder running out of memory does. */
    private static class FailingRequest implements WorkRequest {
        private byte itsStatus;
        private Throwable itsThrowable;
        private volatile boolean itsTerminationRequested;

        public void doWork() {
            throw new OutOfMemoryError("decoding");
        }

        public void requestTermination() {
            itsTerminationRequested = true;
        }

        public boolean isTerminationRequested() {
            return itsTerminationRequested;
        }

        public byte getStatus() {
            return itsStatus;
        }

        public void setStatus(byte theStatus) {
            itsStatus = theStatus;
        }

        public Throwable getThrowable() {
            return itsThrowable;
        }

        public void setThrowable(Throwable theThrowable) {
            itsThrowable = theThrowable;
        }
    }

    @Test(timeout = 10000)
    public void aRequestWhoseWorkFailsWithAnErrorIsHandedBackAndTheNextRuns() throws Exception {
        Worker aWorker = new Worker("DecodingWorker-test", true);
        aWorker.setDaemon(true);
        aWorker.start();
        try {
            WorkRequest aFirst = new FailingRequest();
            aWorker.startWork(aFirst);
            assertSame(aFirst, aWorker.getResult());
            WorkRequest aSecond = new FailingRequest();
            aWorker.startWork(aSecond);
            assertSame(aSecond, aWorker.getResult());
        } finally {
            aWorker.requestTermination();
        }
    }
}
