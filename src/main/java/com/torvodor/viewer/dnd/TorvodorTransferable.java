package com.torvodor.viewer.dnd;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

/////////////////////////////
//
// Abstract class for generic data transfers within the Torvodor dnd engine frame
// work.  Except for the serializeToXML() method, the interface to this object
// is already been defined appropriately.  
//
//
/////////////////////////////
public abstract class TorvodorTransferable implements Transferable {
   
	private DataFlavor[] m_flavors;
	private List<DataFlavor> m_flavorList;

	public abstract InputStream serializeToXML();
   
	/**
	 * flavors must be non-null; the list built below wraps the array directly.
	 */
	public TorvodorTransferable( DataFlavor[] flavors )
	{     
		m_flavors = flavors;
		// Arrays.asList returns a fixed-size view backed by m_flavors, so later changes to the
		// array also change isDataFlavorSupported.
		m_flavorList = Arrays.asList(m_flavors);
	}
	
	// Use this to register this transferable with the drag/ drop manager
	public void initiateDragEvent(  ) {
		// The manager ignores this if a drag is already in progress.
		DragDropManager.getInstance().initiateDragEvent(this);
	}
	
	//
	// Returns the data flavors supported by this transferable.
	//
	@Override
	public synchronized DataFlavor[] getTransferDataFlavors() 
	{
		// Returns the internal array itself; changes made by a caller alter what this transferable
		// reports.
		return m_flavors;
	}
    /**
     * Returns whether an object supports a DataFlavor. 
	 * @see Transferable#isDataFlavorSupported(DataFlavor)
	 */
	@Override
	public boolean isDataFlavorSupported( DataFlavor flavor ) {
		// Uses DataFlavor.equals, which compares MIME primary type, subtype and representation
		// class.
		return m_flavorList.contains(flavor);
	}
	 
   /**
    * Returns the object that implements the DataFlavor to be transfered.
    * 
    * @see Transferable#getTransferData( DataFlavor )
    */
   @Override
   public abstract Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException;

	@Override
	public String toString()
	{
		String outputString = "";
		for ( int i = 0; i < m_flavors.length; i++ )
		{
			// One line per flavor, e.g. "flavor[0] = ...\n"; an empty array yields "".
			outputString = outputString + "flavor[" + i + "] = "+ m_flavors[i].toString() + "\n";
		}
		return outputString;
	}
}
