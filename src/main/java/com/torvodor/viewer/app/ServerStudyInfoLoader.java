/*
 * Runs two study-info queries at the same time, one on a new thread and one on the calling thread,
 * waits for both, then merges the second query's StudyInfo into the first's and returns it. Each
 * outcome is wrapped in a reference-counted holder that grabs its StudyInfo on construction and
 * frees it in dispose, so every path frees both holders and the extra StudyInfo references. If the
 * first query fails, everything is freed and its error is rethrown wrapped in a new Exception. If
 * only the second query fails, its error is ignored and the first result is returned without
 * merged data.
 */
package com.torvodor.viewer.app;

import com.torvodor.study.model.StudyInfo;
import com.torvodor.study.query.ServerStudyInfoQuery;
import com.torvodor.study.query.StudyInfoQuery;
import com.torvodor.util.ReferenceCounted;

import java.util.concurrent.CountDownLatch;

public class ServerStudyInfoLoader
{
  /**
   * Query whose result is returned; it runs on the background thread.
   */
  private final ServerStudyInfoQuery itsServerStudyInfoQuery;
  /**
   * Query whose result is merged into the returned StudyInfo; it runs on the caller's thread.
   */
  private final ServerStudyInfoQuery itsNonImageStudyInfoQuery;

  public ServerStudyInfoLoader(ServerStudyInfoQuery theServerStudyInfoQuery,
    ServerStudyInfoQuery theNonImageServerStudyInfoQuery)
  {
    itsServerStudyInfoQuery = theServerStudyInfoQuery;
    itsNonImageStudyInfoQuery = theNonImageServerStudyInfoQuery;
  }

  public StudyInfo execute() throws Exception
  {
    StudyInfo aServerStudyInfo = null;
    StudyInfoQueryRunnable aServerStudyInfoQueryThread = new StudyInfoQueryRunnable(
      itsServerStudyInfoQuery);

    // Only the first query gets its own thread, so the caller does the second query's work while
    // waiting.
    Thread aStudyInfoQueryThread = new Thread(aServerStudyInfoQueryThread, "StudyInfoQueryThread");

    StudyInfoQueryRunnable aNonImageStudyInfoQuery = new StudyInfoQueryRunnable(
      itsNonImageStudyInfoQuery);

    // Execute the queries.

    aStudyInfoQueryThread.start();
    // Called directly, not through a Thread, so this blocks until the second query finishes.
    aNonImageStudyInfoQuery.run();

    // Get the query results.

    StudyInfoQueryResult aServerStudyInfoQueryResult = aServerStudyInfoQueryThread.getQueryResult();
    // Each getQueryResult blocks on its runnable's latch, so both results are complete past this
    // point.
    StudyInfoQueryResult aNonImageStudyInfoQueryResult = aNonImageStudyInfoQuery.getQueryResult();

    // The first query's outcome decides success; an error from the second query is not checked
    // anywhere.
    if (aServerStudyInfoQueryResult.getError() != null)
    {
      // The query for the images failed; free any data and exceptions from the non-image query and
      // throw up the exception from the image query.

      if (aNonImageStudyInfoQueryResult != null)
      {
        StudyInfo aNonImageStudyInfo = aNonImageStudyInfoQueryResult.getStudyInfo();

        if (aNonImageStudyInfo != null)
        {
          // Releases the reference the query handed back; the holder's own grabbed reference goes
          // when the holder is freed just below.
          aNonImageStudyInfo.freeInstance();
        }

        aNonImageStudyInfoQueryResult.freeInstance();
      }

      StudyInfo aStudyInfo = aServerStudyInfoQueryResult.getStudyInfo();

      if (aStudyInfo != null)
      {
        aStudyInfo.freeInstance();
      }

      aServerStudyInfoQueryResult.freeInstance();
      // getError is read after freeInstance, so dispose must not clear itsError.
      throw new Exception(aServerStudyInfoQueryResult.getError());
    }

    // The query's own reference to this StudyInfo is not freed here; it passes to the caller along
    // with the return value.
    aServerStudyInfo = aServerStudyInfoQueryResult.getStudyInfo();

    if (aServerStudyInfo != null)
    {
      StudyInfo aNonImageStudyInfo = aNonImageStudyInfoQueryResult.getStudyInfo();

      // Merge the non-image study information into the server study information.

      if (aNonImageStudyInfo != null)
      {
        aServerStudyInfo.merge(aNonImageStudyInfo);
        // After merging, the non-image data is no longer needed, so the query's reference is
        // dropped.
        aNonImageStudyInfo.freeInstance();
      }
    }

    // Freeing the holders releases the references they grabbed; the returned StudyInfo stays alive
    // through the query's reference.
    aServerStudyInfoQueryResult.freeInstance();
    aNonImageStudyInfoQueryResult.freeInstance();
    return aServerStudyInfo;
  }

  /**
   * Runs a query once and publishes either its StudyInfo or its Exception for another thread to
   * collect.
   */
  private static class StudyInfoQueryRunnable implements Runnable
  {
    private StudyInfoQuery itsStudyInfoQuery;
    private StudyInfoQueryResult itsResultSet;
    /**
     * Count of one, released in the finally block, so waiters wake whether the query succeeds or
     * throws an Exception.
     */
    private final CountDownLatch itsCountDownLatch;

    public StudyInfoQueryRunnable(StudyInfoQuery theStudyInfoQuery)
    {
      itsStudyInfoQuery = theStudyInfoQuery;
      itsCountDownLatch = new CountDownLatch(1);
    }

    @Override
    public void run()
    {
      try
      {
        StudyInfo aResult = itsStudyInfoQuery.execute();

        // Setting the result under the monitor pairs with the synchronized read in getQueryResult,
        // so the reading thread sees the fully built holder.
        synchronized (this)
        {
          itsResultSet = new StudyInfoQueryResult(aResult, null);
        }
      }
      catch (Exception theException)
      {
        synchronized (this)
        {
          itsResultSet = new StudyInfoQueryResult(null, theException);
        }
      }
      finally
      {
        // This is in finally so getQueryResult cannot block forever; if execute throws something
        // other than an Exception, itsResultSet stays null.
        itsCountDownLatch.countDown();
      }
    }

    /**
     * Blocks until run has finished, then returns the holder; waiting can be interrupted.
     */
    public StudyInfoQueryResult getQueryResult() throws InterruptedException
    {
      itsCountDownLatch.await();

      synchronized (this)
      {
        return itsResultSet;
      }
    }
  }

  /**
   * Pairs a StudyInfo with an error (one of them is null) and holds an extra reference on the
   * StudyInfo for as long as the holder lives.
   */
  private static class StudyInfoQueryResult extends ReferenceCounted
  {
    private static final long serialVersionUID = 1L;
    private final StudyInfo itsStudyInfo;
    private final Exception itsError;

    public StudyInfoQueryResult(StudyInfo theStudyInfo, Exception theException)
    {
      itsError = theException;
      itsStudyInfo = theStudyInfo;

      // A failed query has no StudyInfo, so there is nothing to grab.
      if (itsStudyInfo != null)
      {
        itsStudyInfo.grabInstance();
      }
    }

    public StudyInfo getStudyInfo()
    {
      return itsStudyInfo;
    }

    public Exception getError()
    {
      return itsError;
    }

    /**
     * Releases the reference grabbed in the constructor.
     */
    protected void dispose()
    {
      if (itsStudyInfo != null)
      {
        itsStudyInfo.freeInstance();
      }
    }
  }
}
