package com.torvodor.viewer.util;

import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.InvocationEvent;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

/**
 A class for invoking swing methods in the Swing event queue thread, like
 SwingUtilities.invokeLater(), using weak references to a cached event queue
 and its dispatch thread. Falls back to SwingUtilities when no live cached
 queue and dispatch thread are available.
 */
public class SwingInvoker
{
    /**
     * Compares against the cached dispatch thread when one is cached and alive; otherwise it asks
     * SwingUtilities.
     */
    public static final boolean isEventDispatchThread()
    {
        boolean aUseDefault = false;
        Thread aDispatchThread = null;
        EventQueue aQueue = null;
        synchronized( SwingInvoker.class )
        {
            // Short-circuit order matters: each reference is read only after the one before it is
            // known to be set. A cleared reference or a dead thread falls back to the default.
            if ( itsEventQueueReference == null ||
                (aQueue = (EventQueue)itsEventQueueReference.get()) == null ||
                itsDispatchThreadReference == null ||
                (aDispatchThread = (Thread)itsDispatchThreadReference.get()) == null ||
                !aDispatchThread.isAlive() )
            {
                aUseDefault = true;
            }
        }
        
        if ( aUseDefault )
        {
            return SwingUtilities.isEventDispatchThread();
        }
        
        return (Thread.currentThread() == aDispatchThread);
    } 

    /**
     See javax.swing.SwingUtilities.invokeLater()        
    */
    public static final void invokeLater(Runnable theRunnable)
    {
        boolean aUseDefault = false;
        EventQueue aQueue = null;
        Thread aDispatchThread = null;
        synchronized( SwingInvoker.class )
        {
            if ( itsEventQueueReference == null ||
                (aQueue = (EventQueue)itsEventQueueReference.get()) == null ||
                itsDispatchThreadReference == null ||
                (aDispatchThread = (Thread)itsDispatchThreadReference.get()) == null ||
                !aDispatchThread.isAlive() )
            {
                aUseDefault = true;
            }
        }
        
        if ( aUseDefault )
        {
            SwingUtilities.invokeLater(theRunnable);
        }
        else
        {
            // Posts the runnable straight to the cached queue.
            aQueue.postEvent(new InvocationEvent(Toolkit.getDefaultToolkit(),
                theRunnable));
        }
    }

    /**
     See javax.swing.SwingUtilities.invokeAndWait()        
     * @throws InvocationTargetException if the runnable threw an exception
     * @throws InterruptedException if interrupted while waiting
    */
    public static void invokeAndWait(Runnable theRunnable)
        throws InterruptedException, InvocationTargetException
    {
        boolean aUseDefault = false;
        EventQueue aQueue = null;
        Thread aDispatchThread = null;
        synchronized( SwingInvoker.class )
        {
            if ( itsEventQueueReference == null ||
                (aQueue = (EventQueue)itsEventQueueReference.get()) == null ||
                itsDispatchThreadReference == null ||
                (aDispatchThread = (Thread)itsDispatchThreadReference.get()) == null ||
                !aDispatchThread.isAlive() )
            {
                aUseDefault = true;
            }
        }
        
        if ( aUseDefault )
        {
            SwingUtilities.invokeAndWait(theRunnable);
        }
        else
        {
            class SwingInvocationWaitLock { }
            Object aLock = new SwingInvocationWaitLock();
            InvocationEvent anEvent = new InvocationEvent(Toolkit.getDefaultToolkit(),
                theRunnable, aLock, true);
            // The lock is taken before posting, so the dispatch thread cannot notify before wait()
            // starts. wait() then releases the lock so the notification can get through.
            synchronized( aLock )
            {
                aQueue.postEvent(anEvent);
                aLock.wait();
            }
            
            // The event was created with exception catching on, so a failure in the runnable is
            // captured here and rethrown wrapped.
            Exception anException = anEvent.getException();
            if ( anException != null )
            {
                throw new InvocationTargetException(anException);
            }
        }
    } 
    
    /** The weak reference to the event queue. */
    private static WeakReference itsEventQueueReference = null;
    /** The weak reference to the event queue dispatch thread. */
    private static WeakReference itsDispatchThreadReference = null;
    
    /** Reference count use to control when the weak reference is cleared
     or left to the whims of the garbage collector cycle. */
    private static int itsRefCount = 0;
    
    /**
     Caches the system event queue and its dispatch thread, and increments
     the reference count.
    */
    public static final void setEventQueue()
    { 
        synchronized( SwingInvoker.class )
        { 
            // Every call counts, even when the cached references are reused. Each call must be
            // matched by exactly one clearQueue.
            itsRefCount++;
            EventQueue aQueue = null;
            Thread aDispatchThread = null;
            // The first registration always refreshes the cache. Later ones refresh it only if a
            // reference was cleared or the thread died.
            if ( itsRefCount == 1 ||
                itsEventQueueReference == null ||
                (aQueue = (EventQueue)itsEventQueueReference.get()) == null ||
                itsDispatchThreadReference == null ||
                (aDispatchThread = (Thread)itsDispatchThreadReference.get()) == null ||
                !aDispatchThread.isAlive() )
            { 
                aQueue = Toolkit.getDefaultToolkit().getSystemEventQueue();
                itsEventQueueReference = new WeakReference(aQueue);
                if ( EventQueue.isDispatchThread() )
                {
                    itsDispatchThreadReference = new WeakReference(Thread.currentThread());
                }
                else
                {
                // Records the dispatch thread from inside that thread. The monitor is reentrant,
                // so invokeLater can take it while it is held here.
                invokeLater(new Runnable()
                { 
                    @Override
                    public void run()
                    { 
                        synchronized( SwingInvoker.class )
                        { 
                            Thread aThread = Thread.currentThread();
                            itsDispatchThreadReference = new WeakReference(aThread);
                            SwingInvoker.class.notify();
                        } 
                    } 
                });
    
                // Wait until the dispatch thread has recorded itself
                try
                {
                    // wait() releases the class monitor, which the runnable needs before it can
                    // store the thread and notify. If interrupted, execution continues, possibly
                    // with no thread recorded.
                    SwingInvoker.class.wait();
                }
                catch (InterruptedException anException)
                {
                    anException.printStackTrace();
                } 
                }
            } 
        } 
    } 
    
    /**
     Decrements the reference count and drops the cached references when it
     reaches zero.
    */
    public static final void clearQueue()
    { 
        synchronized( SwingInvoker.class )
        {
             // The last clearQueue drops both references, so later calls fall back to
             // SwingUtilities until setEventQueue runs again.
             if ( --itsRefCount == 0 )
            {
                itsEventQueueReference.clear();
                itsEventQueueReference = null;
                itsDispatchThreadReference.clear();
                itsDispatchThreadReference = null;
            }
             
             if ( itsRefCount < 0 )
             {
                 throw new RuntimeException("ERROR: SwingInvoker reference count < 0 in clearQueue()");
             }
        }
    }
    
    /**
     * This method runs the given Runnable in the event dispatch thread.
     * @param theRunnable The Runnable to run in dispatcher thread
     * @param theWaitFlag True if caller wants to wait for event dispatch
     */
    public static final void runInEventDispatcher(final Runnable theRunnable,
        boolean theWaitFlag)
    {
        // On the dispatch thread the runnable runs inline, so the caller never waits on its own
        // thread.
        if ( SwingInvoker.isEventDispatchThread() )
        {
            theRunnable.run();
        }
        else if ( theWaitFlag )
        {
            // Interruption and exceptions from the runnable are printed, not passed on to the
            // caller.
            try
            {
                SwingInvoker.invokeAndWait(theRunnable);
            } catch (InterruptedException anException)
            {
                anException.printStackTrace();
            } catch (InvocationTargetException anException)
            {
                anException.printStackTrace();
            }
        }
        else
        {
            SwingInvoker.invokeLater(theRunnable);
        }
    } 
}
