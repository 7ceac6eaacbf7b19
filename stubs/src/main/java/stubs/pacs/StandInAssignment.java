/*
 * Stand-in for the PACS server, which can't be had here: the AssignmentService operation that the
 * viewer calls when it opens a study. The server (StandInPacsServer) publishes the class on the
 * project's own service interface.
 */
package stubs.pacs;

import org.apache.log4j.Logger;

/** AssignmentService: the signals that the user's assigned studies may be preloaded, logged. */
public class StandInAssignment {

    private static final Logger itsLogger = Logger.getLogger(StandInAssignment.class);

    /** The stand-in assigns no studies to preload: the signal is logged. */
    public void signalPreloadAssignments(String theLogin) {
        itsLogger.info("Preload of the assignments of " + theLogin + " signalled");
    }
}
