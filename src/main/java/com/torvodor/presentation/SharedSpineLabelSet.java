package com.torvodor.presentation;

import com.torvodor.presentation.SpineLabeling.AutoSpineLabelSet;
import com.torvodor.presentation.SpineLabeling.ManualSpineLabelSet;
import com.torvodor.presentation.SpineLabeling.SpineLabelPreferenceManager;
import com.torvodor.presentation.SpineLabeling.SpineLabelSet;
import com.torvodor.presentation.xml.XMLPrintStream;
import com.torvodor.presentation.xml.XMLUtility;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 *
 * {@link SharedSpineLabelSet} holds
 * {@link com.torvodor.presentation.SpineLabeling.SpineLabelSet SpineLabelSet}s,
 * keyed by their frame of reference.
 *
 */
public class SharedSpineLabelSet implements ChangeListener {
    /**
     * Hash table of {@link SpineLabelSet} objects
     */
    private Hashtable<String, SpineLabelSet> itsSpineLabelSets = null;

    /** Vector of registered listeners */
    private Vector<ChangeListener> itsListener = null;

    /**
     * Logger
     */
    private static Logger itsLogger = Logger.getLogger(SharedSpineLabelSet.class);

    /**
     * Guards only the listener vector in add and remove; the label set table uses this object's
     * monitor instead.
     */
    private Object itsChangeListenerLock = new Object();

    /**
     * Notification count, set to 1 by each state changed event
     */
    public static int NotificationCount = 1;

    /**
     * Initialize the SpineLabeling set dictionary of sets
     */
    public SharedSpineLabelSet() {
        itsSpineLabelSets = new Hashtable<String, SpineLabelSet>(5);
        itsListener = new Vector<ChangeListener>();
    }

    public SharedSpineLabelSet(SharedSpineLabelSet theSharedSpineLabelSet) {
        // The copy holds the same listener vector and label set table as the source, so changes
        // made through either instance are seen by both.
        itsListener = theSharedSpineLabelSet.itsListener;
        itsSpineLabelSets = theSharedSpineLabelSet.itsSpineLabelSets;
    }

    /**
     * Add a change listener
     *
     * @param theListener
     *            Change listener instance to add
     */
    public void addChangeListener(ChangeListener theListener) {
        synchronized (itsChangeListenerLock) {
            // A listener that is already registered is ignored with a warning, so it is never
            // notified twice.
            if (!itsListener.contains(theListener)) {
                itsListener.addElement(theListener);
            } else {
                itsLogger.warn("addChangeListener: already contains listener: " + theListener);
            }
        }
    }

    /**
     * Remove an existing change listener
     *
     * @param theListener
     *            Change listener instance to remove
     * @return <code>true</code> if removed
     */
    public boolean removeChangeListener(ChangeListener theListener) {
        boolean wasRemoved;
        synchronized (itsChangeListenerLock) {
            wasRemoved = itsListener.remove(theListener);
            if (!wasRemoved) {
                itsLogger.warn("removeChangeListener: listener not found: " + theListener);
            }
        }
        return wasRemoved;
    }

    /**
     * @param theFrameOfReference
     *            Frame of reference identifier
     * @return The spine label for the given <code>theFrameOfReference</code> or
     *         <code>null</code> if not found.
     */
    public synchronized SpineLabelSet getSpineLabelSet(String theFrameOfReference) {
        // This guard is needed because Hashtable.get(null) throws NullPointerException.
        if (theFrameOfReference == null) {
            return null;
        }
        return itsSpineLabelSets.get(theFrameOfReference);
    }

    /**
     * @return <code>true</code> if 1 or more spine label sets exist.
     */
    public synchronized boolean hasSpineLabelSets() {
        return !itsSpineLabelSets.isEmpty();
    }

    /**
     * @return <code>true</code> if any spine label sets contain label shapes
     */
    public synchronized boolean hasSpineLabels() {
        boolean hasLabels = false;
        SpineLabelSet labelSet;
        Enumeration<SpineLabelSet> enumer = itsSpineLabelSets.elements();
        while (enumer.hasMoreElements()) {
            labelSet = enumer.nextElement();
            if (labelSet.getNumberOfLabels() > 0) {
                hasLabels = true;
                break;
            }
        }
        return hasLabels;
    }

    /**
     * Get the Auto Spine Label Set associated with the given Frame Of
     * Reference, constructing a new one if necessary. If the current Spine
     * Label set is a Manual Set, then you are asked if it should be replaced.
     *
     * @param theFrameOfReference
     *            the FOR used
     * @param theStudyIPS
     *            needed to create a new Auto label set
     * @return the Auto Spine Label Set, or <code>null</code> if a Manual Set
     *         cannot be replaced by an Automatic one.
     */
    public synchronized AutoSpineLabelSet getAutomaticSpineLabelSet(String theFrameOfReference, StudyIPS theStudyIPS) {
        if (theFrameOfReference == null) {
            return null;
        }
        SpineLabelSet labelSet = itsSpineLabelSets.get(theFrameOfReference);
        SpineLabelSet oldSet = null;

        // replace a manual spine set with an auto spine set?
        if ((null != labelSet) && (2 == labelSet.getType())) {
            LookAndFeelManager.setSynthLookAndFeel();
            // An existing set with no labels is replaced without asking. showConfirmDialog returns
            // 0 for Yes; No or closing the dialog keeps the existing set and returns null.
            if ((labelSet.getNumberOfLabels() != 0)
                    && (0 != JOptionPane.showConfirmDialog(null,
                            "A Manual (Axial) Label Set already exists. " + "Do you wist to delete it and create Automatic labels?",
                            "Replace Existing Label Set?", JOptionPane.YES_NO_OPTION))) {
                return null;
            }
            itsLogger.debug("getAutomaticSpineLabelSet replacing Manual label set for FOR=" + theFrameOfReference);
            // The removed set is kept so its listeners can be moved onto the new set.
            oldSet = removeSpineLabelSet(theFrameOfReference);
            labelSet = null; // by default create new set
        }

        // create new auto label set if necessary
        if (null == labelSet) {
            itsLogger.debug("getAutomaticSpineLabelSet creating new automatic label set for FOR="
                    + theFrameOfReference);
            labelSet = SpineLabelPreferenceManager.getInstance().getSpineLabelSet(theStudyIPS, theFrameOfReference);
            if (null != oldSet) {
                // Copy listeners from old label set to new label set
                for (Iterator iter = oldSet.iterator(); iter.hasNext();) {
                    // The removed set's iterator is treated as yielding ChangeListeners, which are
                    // re-registered on the new set.
                    labelSet.addChangeListener((ChangeListener) iter.next());
                }
            }
            // The new set is registered with this object only after it has received the
            // carried-over listeners.
            this.addSpineLabelSet(labelSet);
        }
        return (AutoSpineLabelSet) labelSet;
    }

    /**
     * Get the Manual Spine Label Set associated with the given Frame Of
     * Reference, constructing a new one if necessary. If the current Spine
     * Label set is an Auto Set, then you are asked if it should be replaced.
     *
     * @param theFrameOfReference
     *            the FOR used
     * @param theStudyIPS
     *            needed to create a new Manual label set
     * @return The Manual Spine Label Set, or <code>null</code> if an Auto Set
     *         cannot be replaced by an Manual one.
     */
    public synchronized ManualSpineLabelSet getManualSpineLabelSet(String theFrameOfReference, StudyIPS theStudyIPS) {
        if (theFrameOfReference == null) {
            return null;
        }
        SpineLabelSet labelSet = itsSpineLabelSets.get(theFrameOfReference);
        SpineLabelSet oldSet = null;

        // replace an auto spine set with a manual spine set?
        if ((null != labelSet) && (1 == labelSet.getType())) {
            LookAndFeelManager.setSynthLookAndFeel();
            // As in the automatic case, an empty set is replaced silently, and any answer other
            // than Yes returns null.
            if ((labelSet.getNumberOfLabels() != 0)
                    && (0 != JOptionPane.showConfirmDialog(null,
                            "An Automatic Label Set already exists. Do you wist to delete it and create Manual labels?",
                            "Replace Existing Label Set?", JOptionPane.YES_NO_OPTION))) {
                return null;
            }
            itsLogger.debug("getManualSpineLabelSet replacing automatic label set for FOR=" + theFrameOfReference);
            oldSet = removeSpineLabelSet(theFrameOfReference);
            labelSet = null; // by default create new set
        }

        // create new manual label set if necessary
        if (null == labelSet) {
            itsLogger.debug("getManualSpineLabelSet creating new manual label set for FOR=" + theFrameOfReference);
            labelSet = new ManualSpineLabelSet(theFrameOfReference, theStudyIPS);
            if (null != oldSet) {
                // Copy listeners from old label set to new label set
                for (Iterator iter = oldSet.iterator(); iter.hasNext();) {
                    labelSet.addChangeListener((ChangeListener) iter.next());
                }
            }
            this.addSpineLabelSet(labelSet);
        }
        return (ManualSpineLabelSet) labelSet;
    }

    /**
     * Clear the spine label set associated with the given FOR.
     *
     * @param theFrameOfReference
     *            Frame of Reference that identifies the spine label set to
     *            clear
     */
    public synchronized void clearSpineLabelSet(String theFrameOfReference) {
        SpineLabelSet labelSet = getSpineLabelSet(theFrameOfReference);
        if (labelSet != null) {
            labelSet.clear();
        }
    }

    /**
     * Clear and remove the spine label set associated with the given FOR.
     *
     * @param theFrameOfReference
     *            FrameOfReference that identifies the spine label set to remove
     * @return The removed spine label set
     */
    public synchronized SpineLabelSet removeSpineLabelSet(String theFrameOfReference) {
        // The set is cleared before it is removed, so the returned set no longer holds its labels.
        clearSpineLabelSet(theFrameOfReference);
        SpineLabelSet spineLabelSet = itsSpineLabelSets.remove(theFrameOfReference);
        if (spineLabelSet != null) {
            // Stops forwarding this set's changes; addSpineLabelSet is where this object
            // subscribed.
            spineLabelSet.removeChangeListener(this);
        }
        return spineLabelSet;
    }

    /**
     * Add a spine label set to represent the given spine label set&rsquo;s
     * frame of reference.
     *
     * @param theSpineLabelSet
     *            Spine label set to add
     */
    public synchronized void addSpineLabelSet(SpineLabelSet theSpineLabelSet) {
        String frameOfReference = theSpineLabelSet.getFOR();
        // A set with a null frame of reference is silently ignored.
        if (frameOfReference != null) {
            // The existing set is kept; the duplicate is neither stored nor subscribed to.
            if (this.itsSpineLabelSets.containsKey(frameOfReference)) {
                itsLogger.error("SpineLabelSet already exists for FOR=" + frameOfReference);
                return;
            }
            itsSpineLabelSets.put(frameOfReference, theSpineLabelSet);
            // Subscribes so that this set's changes reach stateChanged and are passed on to this
            // object's listeners.
            theSpineLabelSet.addChangeListener(this);
        }
    }

    /**
     * Forwards the change event to all registered listeners.
     */
    public void stateChanged(ChangeEvent theEvent) {
        // Set notification count on state changed.
        NotificationCount = 1;

        if (itsListener != null) {

            // Listeners are notified in the order they were registered.
            Iterator<ChangeListener> iterator = itsListener.iterator();
            while (iterator.hasNext()) {

                ChangeListener listener = iterator.next();
                listener.stateChanged(theEvent);
            }
        }
    }

    /**
     * Write the SpineLabelsSets to an XML stream
     *
     */
    public void writeSpineLabelset(XMLPrintStream thePrintStream) {
        // count how many sets to write
        int numSets2Write = 0;
        SpineLabelSet spineLabelSet;
        for (Enumeration<SpineLabelSet> enumeration = itsSpineLabelSets.elements(); enumeration.hasMoreElements();) {
            spineLabelSet = enumeration.nextElement();
            // First pass: counts only sets with labels, so the Sets attribute equals the number of
            // sets written.
            if (spineLabelSet.getNumberOfLabels() > 0) {
                numSets2Write++;
            }
        }

        // If no set has labels, nothing is written, not even an empty collection element.
        if (numSets2Write > 0) {
            thePrintStream.println("<SpineLabelCollection Sets=\"" + numSets2Write + "\">");
            for (Enumeration<SpineLabelSet> enumerator = itsSpineLabelSets.elements(); enumerator.hasMoreElements();) {
                spineLabelSet = enumerator.nextElement();
                // Second pass: uses the same filter as the count above.
                if (spineLabelSet.getNumberOfLabels() > 0)
                    spineLabelSet.writeXML(thePrintStream);
            }
            thePrintStream.println("</SpineLabelCollection>");
        }
    }

    /**
     * Read in the SharedSpineLabelSets from the passed in document
     *
     * @param theNode
     *            Node containing the set.
     */
    public void readXML(Node theNode, StudyIPS theStudyIPS) {
        if (theNode != null) {
            NamedNodeMap attributes = theNode.getAttributes();
            // This is only checked when assertions are enabled; the Sets value is never used for
            // reading.
            assert (attributes.getLength() == 1);
            @SuppressWarnings("unused")
            Node node = attributes.getNamedItem("Sets");

            // SpineLabels - there can be multiple instances of the tag
            Node[] autoSpineLabelnodes = XMLUtility.findMultipleChildElement(theNode, AutoSpineLabelSet.class
                    .getSimpleName());
            if (autoSpineLabelnodes != null) {
                AutoSpineLabelSet set;
                for (int i = 0; i < autoSpineLabelnodes.length; i++) {
                    // Automatic sets are added before manual ones, so when both exist for the same
                    // frame of reference, the automatic set is kept.
                    set = new AutoSpineLabelSet(theStudyIPS);
                    set.readXML(autoSpineLabelnodes[i]);
                    this.addSpineLabelSet(set);
                }
            }
            Node[] manuelSpineLabelnodes = XMLUtility.findMultipleChildElement(theNode, ManualSpineLabelSet.class
                    .getSimpleName());
            if (manuelSpineLabelnodes != null) {
                ManualSpineLabelSet set;
                for (int i = 0; i < manuelSpineLabelnodes.length; i++) {
                    set = new ManualSpineLabelSet(theStudyIPS);
                    set.readXML(manuelSpineLabelnodes[i]);
                    this.addSpineLabelSet(set);
                }
            }
        }
    }
}
