package com.torvodor.viewer.command.image;

import com.torvodor.viewer.synth.manager.LookAndFeelManager;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

/** 
 * <code>JFileChooser</code> implements an expanded file chooser
 * allows the user to specify if an over write warning will be shown or not.
 * 
 *
 */
public class JFileChooser extends javax.swing.JFileChooser 
implements PropertyChangeListener
{
	/** Shows waring on overwriting by default */
	private boolean m_showWaringOnOverwrite = true; 
	
	/**
	 * Creates a new instance of JFileChooser
	 */
	public JFileChooser()
	{
		super();
		// Listens to its own property changes, handled in propertyChange.
		addPropertyChangeListener(this);
	}
	
	/** 
	 * {@inheritDoc}
	 */
	public void approveSelection()
	{
		// Only save dialogs check for an existing file; other dialog types approve at once.
		if (getDialogType() == javax.swing.JFileChooser.SAVE_DIALOG)
		{
			// This uses the overridden getSelectedFile, so the check is made on the name with the
			// filter's extension added.
			if (!getSelectedFile().exists()) 
			{
				super.approveSelection();
			}
			else 
			{
				if (m_showWaringOnOverwrite)
				{
	            	// Applies the Synth look and feel before the confirmation dialog is created.
	            	LookAndFeelManager.setSynthLookAndFeel();
					int ans = JOptionPane.showConfirmDialog(null, ""+getSelectedFile().getName()+" exists. Do you want to replace it ?", "Save Over Existing File", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
					// Cancel or closing the dialog leaves the chooser open without approving.
					if (ans == JOptionPane.OK_OPTION)
					{
						super.approveSelection();		
					}
				}
				else
				{
					// Approve without asking when the overwrite warning is disabled.
					super.approveSelection(); 
				}
			}
		}
		else
		{
			super.approveSelection();
		}
	}
	
	/** 
	 * {@inheritDoc}
	 */
	public File getSelectedFile()
	{
		File selectedFile = super.getSelectedFile();
		
		if (selectedFile == null)
			return selectedFile;
		
		// The extension is added only in save dialogs and only when the name has no dot at all.
		// For example, "scan" with a "png" filter becomes "scan.png", while "scan.v2" is left as
		// it is.
		if (getDialogType() == javax.swing.JFileChooser.SAVE_DIALOG &&
				selectedFile.getName().indexOf(".") == -1 )
		{
			FileFilter ff = getFileFilter();
			// Only filters added through the String overloads carry a type; other filters add no
			// extension.
			if (ff instanceof JFileChooser.FileExtensionFilter)
			{
				String ending = ((FileExtensionFilter)ff).getType();
				selectedFile = new File (selectedFile.getAbsolutePath() +
										"."+ending);
			}
		}
		
		return selectedFile;
	}
	
	/**
	 * Defaults to true.
	 */
	public void showWaringOnOverwrite(boolean showWaringOnOverwrite)
	{
		m_showWaringOnOverwrite = showWaringOnOverwrite; 
	}
	
	public void addChoosableFileFilter(String theFormat, 
			String theFormatDescription)
	{
		super.addChoosableFileFilter(new FileExtensionFilter(theFormat,
				theFormatDescription));
	}
	
	public void addChoosableFileFilter(String theFormat) 
	{
		// The format is also used as the description.
		super.addChoosableFileFilter(new FileExtensionFilter(theFormat));
	}
		
    /**
     * This class is responsible for constructing and providing 
     * functionality for filtering of files based on their extensions.
     * 
     */
    class FileExtensionFilter extends FileFilter
    {
        /** The format of the image excluding the (.) */
        String m_formatName = "";                    
        /** The image format description */
        String m_formateDescription = ""; 
        
        /**
         * Constructor for the FileExtensionFilter object.
         * 
         * @param theFormatName
         *            Image format name excluding (.) character.
         */
        public FileExtensionFilter(
                String theFormatName)
        {
            m_formatName = theFormatName;
            m_formateDescription = theFormatName;
        }
        
        /**
         * Constructor for the FileExtensionFilter object.
         * 
         * @param theFormatName
         *            Image format name excluding (.) character.
         * @param theFormatDescription 
         *            Image format description string
         */
        public FileExtensionFilter(
                String theFormatName, String theFormatDescription)
        {
            m_formatName = theFormatName;
            m_formateDescription = theFormatDescription;
        }

        /**
         * Method to check the given file against the filename extension
         * filter.
         * 
         * @param theFile
         *            The file that the filter will use to check if it should
         *            be accepted.
         * 
         * @return The result of the evaluation.
         */
        public boolean accept(
                File theFile)
        {
            if (null != theFile)
            {
                if (theFile.isDirectory())
                {
                    return true;
                }
                // Matches by name suffix, ignoring case and without a dot; for example, "png"
                // accepts "Scan.PNG". Directories always pass so the user can browse into them.
                if (theFile.isFile() && theFile.getName().toLowerCase().endsWith(
                        m_formatName.toLowerCase()))
                {
                    return true;
                }
                else
                {
                    return false;
                }
            } else
            {
                return false;
            }
        }

        /* (non-Javadoc)
         * @see javax.swing.filechooser.FileFilter#getDescription()
         */
        public String getDescription() 
        {
            return m_formateDescription;
        }
        
        /**
         * Format name without the dot, which getSelectedFile appends to names that have no
         * extension.
         */
        public String getType() 
        {
            return m_formatName;
        }
    }
    
    /** 
     * propertyChange.
     * 
     * @param evt The property change event
     */
    public void propertyChange(
            PropertyChangeEvent evt)
    {
        if (evt.getPropertyName().equals(
                javax.swing.JFileChooser.FILE_FILTER_CHANGED_PROPERTY))
        {
        }
    }
}
