package com.torvodor.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeSet;


import org.apache.log4j.Logger;

//=======================================================================================
/**
 * ReferenceCounted is an abstract class that implements a reference counting
 * scheme.  Subclasses of this class must implement the 'dispose' method.
 * The dispose method will be called automatically when the reference count for
 * an instance becomes 0.  The dispose method should be used to implement releasing
 * critical native resources.<br>
 * <br>
 * When the finalize() is called with a non-zero reference count,
 * the reference count is reset to 0 and the dispose method is called.
 * <br>
 * <br>
 * A new instance starts with a reference count of 1.
 * Each call to the grabInstance() method must have a matching call to the freeInstance()
 * method to avoid leaks.<br>
 * <br>
 * Optional detailed tracing can be enabled via a System Property (named by the public
 * static final field REFERENCE_COUNT_TRACING_PROPERTY_NAME). The operations that have an
 * effect on the reference count (constructor/grab/free/dispose) are then recorded, and
 * each instance's operations are sorted and printed when a reference count error is
 * detected (for example freeInstance() called too many times) or whenever
 * ReferenceCounted.printTraceRecords() is called.
*/

//=======================================================================================
public abstract class ReferenceCounted
        implements ReferenceCountedI, Serializable
	{
	/**
	* The default constructor that initializes the reference count to 1 and other stuff.
	*/
	public	ReferenceCounted()
		{
		// The trace record is made before initTransients(), so the field still holds its default 0
		// and the constructor's GRAB record reads "0 => 1".
		super();

		if (itsReferenceCountTracing)
			{
			ReferenceCounted.addTraceRecord(new ReferenceCountedTraceRecord(this,
                    ReferenceCountedTraceRecord.GRAB,
                    itsReferenceCount));
			}

		// The count starts at 1, so the creator owns one reference and needs one freeInstance() to
		// release it.
		initTransients();
		}

	/**
	* freeInstance() decrements the reference count of an instance by 1.
	*/
	public synchronized void freeInstance()
		{
		// The FREE record holds the count before the decrement; for example, 3 is shown as "3 =>
		// 2".
		if (itsReferenceCountTracing)
			{
			ReferenceCounted.addTraceRecord(new ReferenceCountedTraceRecord(this,
                    ReferenceCountedTraceRecord.FREE,
                    itsReferenceCount));
			}

		// dispose() runs only on the step from 1 to 0, inside this monitor. A further free takes
		// the count to -1 and does not dispose again.
		if (--itsReferenceCount == 0)
			{
			if (itsReferenceCountTracing)
				{
				ReferenceCounted.addTraceRecord(new ReferenceCountedTraceRecord(this,
                        ReferenceCountedTraceRecord.DISPOSE,
                        itsReferenceCount));
				}

			dispose();
			}

		// More frees than references is logged, not thrown. The excess is the negated count, so -2
		// reports 2 excess calls. Subtracting from 0L keeps the arithmetic in long.
		if (itsReferenceCount < 0)
			{
			if (itsReferenceCountTracing)
				{
				StringBuilder aBuffer = new StringBuilder("reference count < 0 in freeInstance() - too many calls to "
                            + "freeInstance() for object ")
                                .append(super.toString())
                                .append(" (")
                                .append(0L-itsReferenceCount)
                                .append(" excess calls).\n")
                                .append(getTraceRecords(this));

				itsLogger.error(aBuffer.toString());
				}
			else
				{
				// The RuntimeException is passed to the logger only so the log shows the caller's
				// stack. It is never thrown.
				itsLogger.error("reference count < 0 in freeInstance() - too many calls to freeInstance() for object "
                        + super.toString()
                        + " ("
                        + (0L-itsReferenceCount)
                        + " excess calls).", new RuntimeException("reference count underflowed"));
				}
			}
		}

	/**
	* grabInstance() increments the reference count of an instance by 1.
	*/
	public synchronized void grabInstance()
		{
		if (itsReferenceCountTracing)
			{
			ReferenceCounted.addTraceRecord(new ReferenceCountedTraceRecord(this,
                    ReferenceCountedTraceRecord.GRAB,
                    itsReferenceCount));
			}

		// Reaching this branch means the count was 0 or less before the increment, so the instance
		// was already disposed. The increment is kept even though an exception follows. The excess
		// is 2 minus the new count, so -1 becomes 0 and is reported as 2.
		if (++itsReferenceCount <= 1)
			{
			if (itsReferenceCountTracing)
				{
					StringBuilder aBuffer = new StringBuilder("Initial reference count <= 0 in grabInstance() - too "
                                + "many calls to freeInstance() for object ")
                                    .append(super.toString())
                                    .append(" (")
                                    .append(2L-itsReferenceCount)
                                    .append(" excess calls).")
                                    .append(getTraceRecords(this));

				itsLogger.warn(aBuffer.toString());
				}

			// This throws whether or not tracing is on; only the detailed warning depends on
			// tracing.
			throw new RuntimeException("initial reference count <= 0 in grabInstance() - too many calls to "
                    + "freeInstance() for object "
                    + super.toString()
                    + " ("
                    + (2L-itsReferenceCount)
                    + " excess calls).");
			}
		}

	/**
	* Releases the resources of this instance.
	* Called when the reference count reaches 0.
	*/
	abstract protected void dispose();

	/**
	* If the finalize() method is ever called on an instance with a non-zero
	* reference count, the dispose() method will be called on it.  To prevent this, call
	* the freeInstance() method until the reference count goes to 0.
	*/
	protected void finalize()
					throws Throwable
		{
		// The try part only logs. The finally block still releases the count if building or
		// writing that message throws.
		try
			{
			synchronized (this)
				{
				if (itsReferenceCount != 0)
					{
					if (itsReferenceCountTracing)
						{
						StringBuilder aBuffer = new StringBuilder("Possible native resource leak: finalize() called on ")
                                .append(super.toString())
                                .append(" with itsReferenceCount = ")
                                .append(itsReferenceCount)
                                .append(" (should be 0)\n")
                                .append(getTraceRecords(this));

						itsLogger.warn(aBuffer.toString());
						}
					else
						{
						itsLogger.warn("Possible native resource leak: finalize() called on "
                                + super.toString()
                                + " with itsReferenceCount = "
                                + itsReferenceCount
                                + " (should be 0)");
						}
					}
				}
			}
		finally
			{
			synchronized (this)
				{
				// Only a positive count is released here. A negative or zero count is left as it
				// is, and dispose() is not called.
				if (itsReferenceCount > 0)
					{
					if (itsReferenceCountTracing)
						{
						// With tracing on, the release goes through freeInstance() one step at a
						// time so each FREE and the DISPOSE get trace records. Without tracing,
						// the count is zeroed and dispose() runs once.
						while (itsReferenceCount > 0)
							{
							freeInstance();
							}
						}
					else
						{
						itsReferenceCount = 0;
						dispose();
						}
					}
				}
			}

		// Runs after dispose(), so the subclass releases its resources before the superclass
		// finalizer.
		super.finalize();
		}

	/**
	* Get the reference count.  Snap shot
	*/
	public synchronized long getReferenceCount()
		{
		return itsReferenceCount;
		}

	/**
	* Have the object init all its transient fields.
	*/
	private void readObject(ObjectInputStream	theStream)
					throws IOException, ClassNotFoundException
		{
		// The reference count is transient, so it is not read from the stream.
		theStream.defaultReadObject();
		// A deserialized instance starts at 1 like a new one, whatever its count was when written.
		initTransients();
		}

	/**
	* Do initialization of transient variables.
	*/
	private void initTransients()
		{
		itsReferenceCount = 1;
		}

	public synchronized String toString()
		{
		return super.toString() + "[itsReferenceCount = " + itsReferenceCount + "]";
		}

	/**
	 * Try to determine if those who invoked this object have called
	 * dispose on it properly or not. The best way to dispose of a
	 * ReferenceCounted is through a call to freeInstance() or finalize().
	 * <br>
	 * Only throws an exception when tracing is enabled.
	 */
	public void checkDisposeCallChainOK()
		{
		// Meant to be called from a subclass's dispose(). With tracing off it never checks or
		// throws.
		if (!itsReferenceCountTracing)
			{
			return;
			}

		RuntimeException anException = new RuntimeException("dispose() invoked directly instead of through ReferenceCounted's "
                            + "freeInstance or finalize methods");

		// Frame [0] is this method, [1] the dispose() that called it, and [2] whoever called that
		// dispose().
		StackTraceElement[] aTrace = anException.getStackTrace();

		if (aTrace.length > 2)
			{
			StackTraceElement aDisposeCaller = aTrace[2];
			StackTraceElement aDisposeImpl = aTrace[1];

			if (!"dispose".equals(aDisposeImpl.getMethodName()))
				{
				// If the method called isn't named "dispose", it's not a dispose
				// call, so just return.
				return;
				}

			String aDisposeCallerClassName = aDisposeCaller.getClassName();

			try
				{
				Class aDisposeCallerClass = Class.forName(aDisposeCallerClassName);

				Class aDisposeCallerSuperClass = aDisposeCallerClass.getSuperclass();

				// Verify that the method that overrides dispose is named "dispose"
				// and is on the direct superclass.
				if (aDisposeImpl.getClassName().equals(aDisposeCallerSuperClass.getName()))
					{
					if ("dispose".equals(aDisposeCaller.getMethodName()))
						{
						return;
						}
					}
				}
			catch (Exception anEx)
				{
				// do nothing... we'll throw the exception below
				}
			}

		// Reached when the class lookup fails or the super.dispose() test does not match.
		if (aTrace.length > 2)
			{
			String aLine = aTrace[2].toString();

			// Calls made through this class's own freeInstance() or finalize() are accepted by
			// matching the text of the stack frame. Renaming the package, class or those methods
			// changes the text and makes these calls throw.
			if (aLine.startsWith("com.torvodor.util.ReferenceCounted.freeInstance")
                    || aLine.startsWith("com.torvodor.util.ReferenceCounted.finalize"))
				{
				return;
				}
			}

		throw anException;
		}

	//**************************************************************************
	//**************************************************************************
	//
	// Static methods and members
	//
	//**************************************************************************
	//**************************************************************************

	//******************************************************************
	// ReferenceCountedTraceRecord inner class
	//******************************************************************

	private static class ReferenceCountedTraceRecord
				extends Exception
                implements Comparable
		{
		/**
		 * A trace record extends Exception only to capture the stack where it is created. It is
		 * never thrown.
		 */
		public static final byte	GRAB	= 0;
		public static final byte	FREE	= 1;
		public static final byte	DISPOSE	= 2;

		public ReferenceCountedTraceRecord(ReferenceCounted	theObject,
                                                 byte				theType,
                                                 long				theCurrentReferenceCount)
			{
			super();
			// The ID is the class name plus the identity hash in hex. Identity hashes can repeat,
			// so two objects may share an ID and their records would be listed together.
			itsObjectID = createObjectID(theObject);
			itsType = theType;
			itsCurrentReferenceCount = theCurrentReferenceCount;

			itsTimestamp = System.currentTimeMillis();

			synchronized(ReferenceCountedTraceRecord.class)
				{
				// The sequence number breaks ties between records made in the same millisecond.
				// The counter is guarded by the class lock.
				itsSequenceNumber = itsTraceSequenceNumberCounter++;
				}
			}

		public String getObjectID()
			{
			return itsObjectID;
			}

		public static String createObjectID(Object	theObject)
			{
			return theObject == null
				? null
				: theObject.getClass().getName() + "@" + Long.toString(System.identityHashCode(theObject), 16);
			}

		/**
		 * Records sort by object ID, then timestamp, then sequence number, so each object's
		 * records are grouped in time order. No two records share a sequence number, so the
		 * TreeSet never drops one as a duplicate.
		 */
		public int compareTo(Object	theObject)
			{
			ReferenceCountedTraceRecord	aCompareTo = (ReferenceCountedTraceRecord)theObject;

			int anIDCompare = itsObjectID.compareTo(aCompareTo.itsObjectID);

			if (anIDCompare < 0)
				{
				return -1;
				}
			else
			if (anIDCompare > 0)
				{
				return 1;
				}

			if (itsTimestamp < aCompareTo.itsTimestamp)
				{
				return -1;
				}
			else
			if (itsTimestamp > aCompareTo.itsTimestamp)
				{
				return 1;
				}
			else
			if (itsSequenceNumber < aCompareTo.itsSequenceNumber)
				{
				return -1;
				}
			else
			if (itsSequenceNumber > aCompareTo.itsSequenceNumber)
				{
				return 1;
				}

			return 0;
			}

		public static String typeToTypeDisplayString(byte	theType)
			{
			switch(theType)
				{
				case GRAB:
					return "GRAB INSTANCE";

				case FREE:
					return "FREE INSTANCE";

				case DISPOSE:
					return "DISPOSE";

				default:
					return "UNKNOWN TYPE (" + theType + ")";
				}
			}

		public static String typeToMethodString(byte	theType)
			{
			switch(theType)
				{
				case GRAB:
					return "grabInstance()";

				case FREE:
					return "freeInstance()";

				case DISPOSE:
					return "dispose()";
				}

			return "Unknown";
			}

		public String toString()
			{
			StringBuilder aBuffer = new StringBuilder(64);

			aBuffer.append("*** ")
					.append(typeToTypeDisplayString(itsType))
					.append(":\n\n")
                	.append(itsObjectID)
                   	.append(".")
                    .append(typeToMethodString(itsType))
                    .append(" Ref Count = ")
			        .append(itsCurrentReferenceCount);

			// A DISPOSE record shows only the count. The others show before and after, so a FREE
			// at 1 shows "1 => 0" and a GRAB at 1 shows "1 => 2".
			if (itsType != DISPOSE)
				{
				aBuffer.append(" => ")
                        .append(itsType == FREE
                            ? itsCurrentReferenceCount - 1
                            : itsCurrentReferenceCount + 1);
				}

			aBuffer.append(" at ")
			        .append(formatTimestamp(itsTimestamp))
			        .append(" called from:\n");

			StackTraceElement[] aTrace = getStackTrace();

			for (int anIndex = 1;anIndex < aTrace.length;anIndex++)
				{
				aBuffer.append("\t")
                        .append(aTrace[anIndex].toString())
                        .append("\n");
				}

			return aBuffer.toString();
			}

		private static synchronized String formatTimestamp(long	theTimestamp)
			{
			// SimpleDateFormat is not thread safe, so all calls are synchronized on the class.
			return itsTimestampFormat.format(new Date(theTimestamp));
			}

		private final String	itsObjectID;
		private final byte		itsType;
		private final long		itsCurrentReferenceCount;
		private long 			itsTimestamp;
		private long			itsSequenceNumber;

		private static long					itsTraceSequenceNumberCounter;
		private static final SimpleDateFormat	itsTimestampFormat
                                                    = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss.SSS");

		private static final long	serialVersionUID = 2958393262657022813L;
		}

	//******************************************************************
	// addTraceRecord method
	//******************************************************************

	private static void addTraceRecord(ReferenceCountedTraceRecord	theRecord)
		{
		// With tracing off nothing is stored. Nothing ever removes stored records, so they are
		// kept for the life of the process.
		if (itsReferenceCountTracing)
			{
			synchronized (itsReferenceCountedTraceRecords)
				{
				itsReferenceCountedTraceRecords.add(theRecord);
				}
			}
		}

	//******************************************************************
	// getTraceRecords method
	//******************************************************************

	public static String getTraceRecords(ReferenceCounted	theObject)
		{
		// Returns an empty string when tracing is off.
		StringWriter	aWriter = new StringWriter(1024);

		printTraceRecords(theObject, new PrintWriter(aWriter));

		return aWriter.toString();
		}

	//******************************************************************
	// printTraceRecords method
	//******************************************************************

	public static void printTraceRecords(PrintWriter	theWriter)
		{
		printTraceRecords(null, theWriter);
		}

	//******************************************************************
	// printTraceRecords method
	//******************************************************************

	public static void printTraceRecords(ReferenceCounted	theObject,
                                         PrintWriter 			theWriter)
		{
		if (itsReferenceCountTracing)
			{
			// A null object selects every record of every instance.
			String anID = theObject == null ? null
                            : ReferenceCountedTraceRecord.createObjectID(theObject);

			synchronized (itsReferenceCountedTraceRecords)
				{
				// The records are copied into a sorted set while the list lock is held, so records
				// added during printing do not disturb the iteration.
				TreeSet<ReferenceCountedTraceRecord> aSet = new TreeSet<ReferenceCountedTraceRecord>(
                                                                    itsReferenceCountedTraceRecords);

				theWriter.println("ReferenceCounted operation history:\n");

				Iterator aList = aSet.iterator();

				boolean anObjectStarted = false;

				while (aList.hasNext())
					{
					ReferenceCountedTraceRecord	aRecord = (ReferenceCountedTraceRecord)aList.next();

					if (anID == null
                            || anID.equals(aRecord.getObjectID()))
						{
						theWriter.println(aRecord);

						if (anID != null)
							{
							if (anID.equals(aRecord.getObjectID()))
								{
								anObjectStarted = true;
								}
							else
							if (anObjectStarted)
								{
								break;
								}
							}
						}
					}
				}
			}
		}

	//******************************************************************
	// Static member variables
	//******************************************************************

	// Careful.  Only insert into this list through the static addTraceRecord() method.
	private static final LinkedList<ReferenceCountedTraceRecord>	itsReferenceCountedTraceRecords
                                                                                = new LinkedList<ReferenceCountedTraceRecord>();

	/**
	 * This is guarded by the instance monitor and reset to 1 by initTransients().
	 */
	private transient long			itsReferenceCount;

	private static final	Logger	itsLogger = Logger.getLogger(ReferenceCounted.class);

	public static final String	REFERENCE_COUNT_TRACING_PROPERTY_NAME = "com.torvodor.util.ReferenceCounted.tracing";

	/**
	 * The property is read once, when the class initializes; setting it later has no effect.
	 */
	public static final boolean	itsReferenceCountTracing = Boolean.getBoolean(REFERENCE_COUNT_TRACING_PROPERTY_NAME);

	} // end ReferenceCounted class
