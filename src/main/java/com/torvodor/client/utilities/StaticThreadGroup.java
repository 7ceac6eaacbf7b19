package com.torvodor.client.utilities;

/**
 * The thread group of the client's long-lived background threads, created once, so that they
 * don't belong to whatever group the thread that started them was in.
 */
public class StaticThreadGroup
{
    private static final ThreadGroup itsInstance = new ThreadGroup("TorvodorStaticThreadGroup");

    private StaticThreadGroup()
    {
    }

    public static ThreadGroup getInstance()
    {
        return itsInstance;
    }
}
