package com.torvodor.study.query.patient;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * A Generic SAX Context Handler uses reflection to create objects for each XML
 * element.
 * 
 * 
 */
public class GenericSAXContextHandler
{
	/**
	 * A bean that can be used to ignore an element.
	 */
	public static class Ignorable
	{
		// Empty.
	}

	/**
	 * Holds one object for each mapped element that is currently open, with the innermost on top.
	 */
	private final Stack fStack = new Stack("Context stack");

	private final ObjectGeneratorSupport fObjectGenerator = new ObjectGeneratorSupport(this);

	/** The map for the mapping between elements and classes. */
	private final Map fMap;

	private final boolean fVerifyMethod;

	/**
	 * Construct a SAXContextHandler with knowledge of the mapping from XML
	 * element to class.
	 * 
	 * @param map
	 *            The map.
	 * @param verifyMethod
	 *            If true then failures to call setter methods are reported.
	 * @param theObjectListener
	 *            An object listener that gets all the Object created or
	 *            instantiated events.
	 */
	public GenericSAXContextHandler(Map map, boolean verifyMethod, IObjectListener theObjectListener)
	{
		// Keys are element names and values must be Class objects; any other value type fails with
		// a ClassCastException at lookup.
		fMap = map;
		fVerifyMethod = verifyMethod;
		addIObjectListener(theObjectListener);
	}

	/**
	 * The callback for starting the document.
	 * 
	 * @throws IllegalStateException
	 *             If the stack has something on it at the start of document.
	 */
	public void startDocument() throws IllegalStateException
	{
		// One handler can parse several documents in turn, but only if the previous one closed
		// every element it pushed.
		if (!fStack.empty())
		{
			throw new IllegalStateException("Stack is not empty");
		}
		fireStartingEvents();
	}

	/**
	 * The callback for the end of the document.
	 * 
	 * @throws IllegalStateException
	 *             If the stack is not empty at the end of the document.
	 */
	public void endDocument() throws IllegalStateException
	{
		// When elements are left open this throws before the stopping events fire, so listeners
		// never get stoppingEvents().
		if (!fStack.empty())
		{
			throw new IllegalStateException("Stack is not empty");
		}
		fireStoppingEvents();
	}

	/**
	 * Handle the start of a context.
	 * 
	 * @param ctx
	 *            The SAX context.
	 * @throws SAXException
	 *             This shouldn't happen.
	 */
	public void handleStartSAXContext(SAXContext ctx) throws SAXException
	{
		// An unmapped element pushes nothing. Its text may still be applied to the enclosing
		// object when the element ends.
		Class clazz = (Class) fMap.get(ctx.getName());
		if (clazz != null)
		{
			try
			{
				// Needs an accessible no-argument constructor. If creation fails, the error is
				// only printed and nothing is pushed. At the end tag the enclosing object is then
				// on top, so this element's text is tried as a setter on that object instead.
				Object obj = clazz.newInstance();
				NameValuePair[] nvps = ctx.getAttributes();
				int leni = nvps.length;
				for (int i = 0; i < leni; i++)
				{
					try
					{
						// getDeclaredMethod finds only methods declared on the class itself, not
						// inherited ones. The name match is case-sensitive: attribute
						// "SeriesNumber" finds setSeriesNumber(String), but "seriesNumber" would
						// look for setseriesNumber.
						Method meth = clazz.getDeclaredMethod("set" + nvps[i].getName(), new Class[]
						{ String.class });
						meth.invoke(obj, new Object[]
						{ nvps[i].getValue() });
					}
					catch (NoSuchMethodException e)
					{
						// A missing setter skips that attribute; it is reported on both stdout and
						// stderr only when fVerifyMethod is set.
						if (fVerifyMethod)
						{
							System.out
									.println("NoSuchMethod: " + clazz.getName() + ".set" + nvps[i].getName() + "(String)");
							System.err
									.println("NoSuchMethod: " + clazz.getName() + ".set" + nvps[i].getName() + "(String)");
							e.printStackTrace();
						}
					}
					catch (IllegalAccessException e)
					{
						if (fVerifyMethod)
						{
							itsLogger.error("IllegalAccessException: calling " + clazz.getName() + ".set"
									+ nvps[i].getName(), e);
						}
					}
					catch (InvocationTargetException e)
					{
						if (fVerifyMethod)
						{
							Throwable aThrownException = e.getTargetException();
							itsLogger.error("InvocationTargetException from method set" + nvps[i].getName(), e);
							e.printStackTrace();
							if (aThrownException != null)
							{
								itsLogger.error("Exception from method set" + nvps[i].getName() + ":",
										aThrownException);
							}
						}
					}
				}
				// Pushed after the attributes are applied, so the instantiated event sees the
				// attribute values but none of the child elements.
				fStack.push(obj);

				// Inform all registered listeners that an object has just been
				// instantiated.
				fireObjectInstantiatedEvent(obj);
			}
			catch (InstantiationException e)
			{
				e.printStackTrace();
			}
			catch (IllegalAccessException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Handle the end of the context.
	 * 
	 * @param ctx
	 *            The SAX context.
	 * @throws SAXException
	 *             This shouldn't happen.
	 */
	public void handleEndSAXContext(SAXContext ctx) throws SAXException
	{
		Object obj = fStack.peek();
		Class clazz = (Class) fMap.get(ctx.getName());

		// A null top is treated as an empty stack. A mapped element ending with nothing open
		// aborts the parse.
		if (obj == null && clazz != null)
		{
			throw new SAXException("Element " + ctx.getName() + " not on stack");
		}
		else if (clazz != null && obj.getClass() == clazz)
		{
			// Matches on the exact class, not on a subclass. The created event fires only after
			// all children and text of the element have been applied.
			obj = fStack.pop();

			// Inform all registered listeners that an object has been created.
			fireObjectCreatedEvent(obj);
		}
		else if (obj != null || clazz != null)
		{
			// Instead of throwing an exception when no class is mapped for the
			// tag, try to set the value part of the tag on the current object.
			// Thus it ignores tags which are not found.
			if (ctx.getValue() != null && ctx.getValue().length() > 0)
			{
				// There's a value for this tag
				// Try to update the current object

				clazz = obj.getClass();
				// Applies the text to the innermost open object; for example,
				// <PatientName>X</PatientName> inside a mapped study element calls
				// setPatientName("X").
				try
				{
					Method meth = clazz.getDeclaredMethod("set" + ctx.getName(), new Class[]
					{ String.class });

					meth.invoke(obj, new Object[]
					{ ctx.getValue() });
				}
				catch (NoSuchMethodException e)
				{
					if (fVerifyMethod)
					{
						itsLogger.error("NoSuchMethod: set" + ctx.getName(), e);
					}
				}
				catch (IllegalAccessException e)
				{
					if (fVerifyMethod)
					{
						itsLogger.error("IllegalAccessException: calling set" + ctx.getName(), e);
					}
				}
				catch (InvocationTargetException e)
				{
					// Logged even when fVerifyMethod is false, unlike the other setter failures.
					Throwable aThrownException = e.getTargetException();
					itsLogger.error("InvocationTargetException from method set" + ctx.getName(), e);
					if (aThrownException != null)
					{
						itsLogger.error("Exception from method set" + ctx.getName() + ":", aThrownException);
					}
				}
			}
		}
		else
		{
			// Reached only with nothing on the stack and an unmapped element, so any unmapped
			// element outside every mapped one aborts the parse.
			System.out.print(fStack);
			throw new SAXException("Element " + ctx.getName() + " is unknown");
		}
	}

	/**
	 * Add the IObjectListener
	 * 
	 * @param l
	 *            The listener to add to the list of listeners.
	 */
	public void addIObjectListener(IObjectListener l)
	{
		fObjectGenerator.addIObjectListener(l);
	}

	/**
	 * Removes the given listener from the list of listeners who are notified of
	 * the events.
	 * 
	 * @param l
	 *            The listener to remove.
	 */
	public void removeIObjectListener(IObjectListener l)
	{
		fObjectGenerator.removeIObjectListener(l);
	}

	/**
	 * Return the currently registered IObjectListener listeners in an array.
	 * 
	 * @return The IObjectListener listeners.
	 */
	public IObjectListener[] getIObjectListeners()
	{
		return fObjectGenerator.getIObjectListeners();
	}

	/**
	 * Inform all registered listeners that an object has just been instantiated.
	 * 
	 * @param obj
	 *            The object that's just instantiated.
	 */
	public void fireObjectInstantiatedEvent(Object obj)
	{
		fObjectGenerator.fireObjectInstantiatedEvent(obj);
	}

	/**
	 * Inform all registered listeners that an object has been created.
	 * 
	 * @param obj
	 *            The object that's just created.
	 */
	public void fireObjectCreatedEvent(Object obj)
	{
		fObjectGenerator.fireObjectCreatedEvent(obj);
	}

	/**
	 * Inform all registered listeners that the factory
	 * is starting objects. (I.e. fires an IObjectListener.startingEvents()
	 * method.)
	 */
	public void fireStartingEvents()
	{
		fObjectGenerator.fireStartingEvents();
	}

	/**
	 * Inform all registered listeners that the factory has finished
	 * creating objects (i.e. fires an IObjectListener.stoppingEvents() method.)
	 */
	public void fireStoppingEvents()
	{
		fObjectGenerator.fireStoppingEvents();
	}

	/** The logger. */
	private static final Logger itsLogger = Logger.getLogger(GenericSAXContextHandler.class);
}
