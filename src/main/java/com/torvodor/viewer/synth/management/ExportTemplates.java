package com.torvodor.viewer.synth.management;

import com.torvodor.viewer.command.image.JFileChooser;
import com.torvodor.viewer.container.ImageViewerContentPane;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.zennerel.pacs.services.ConfigurationDto;
import com.zennerel.pacs.services.PreferenceDto;
import com.zennerel.pacs.services.PrivilegeDto;
import com.zennerel.pacs.services.TemplateDto;
import com.zennerel.pacs.services.TemplateDtoType;
import com.zennerel.pacs.services.TemplatedUserManagementService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/**.....................................................................................
 * Exports the selected templates to a user specified directory. 
 * 
 * One must invoke the execute() method to initiate the Templates exporting as well as choosing target directory.
 * The class can be instantiated with the following:
 * 	   Collection<TemplateDto> theTemplates = the templates to be exported.
 *     ImageViewerContentPane theAppWindow = the owning window.
 *     TemplatedUserManagementService theUserMgmtService;
 *     
 *   This will export all the templates to indicated path <a template name>#<first 4 chars of the template type> 
 *   
 */
public class ExportTemplates
{
	private static final Logger itsLogger = Logger.getLogger(ExportTemplates.class);
	public static final String KEY_TEMPLATE_NAME = "Template.Name";
	public static final String KEY_TEMPLATE_TYPE = "Template.Type";
	public static final String KEY_TEMPLATE_DESCRIPTION = "Template.Description";
	public static final String FINAL_APPENDIX = ".final";
	private ImageViewerContentPane itsAppWindow;
	private Collection<TemplateDto> itsTemplates;
	private TemplatedUserManagementService itsUserMgmtService;
	private static final String OVERWRITE_WARNING_DIALOGUE = "Do you want to overwrite the files?";

	/**.....................................................................................
     * Constructor
     * 
     * @param theAppWindow        - owning window
     * @param theTemplates        - selected Templates to be exported
     * @param theUserMgmtService  - service used to read the template contents
     * 
     */	
	public ExportTemplates(ImageViewerContentPane theAppWindow, Collection<TemplateDto> theTemplates, TemplatedUserManagementService theUserMgmtService)
	{
		itsAppWindow = theAppWindow;
		itsTemplates = theTemplates;
		itsUserMgmtService = theUserMgmtService;
	}

	/**.....................................................................................
     * Main method to invoke exporting selected templates and provide user choosing directory for it.
     * 
     */		
	public void execute()
	{
		JFileChooser aFileChooser = new JFileChooser();
	    aFileChooser.setDialogTitle("Select a directory to export the templates.");
	    aFileChooser.setFileSelectionMode(1); // directories only
	    aFileChooser.setDialogType(0); // open dialog
	    int aSelectedOption = aFileChooser.showOpenDialog(itsAppWindow);
	    if (aSelectedOption == 0) // approved
	    {
	    	String aMessage = ""; //nothing to show
	    	String aMessageTitle = "";
	    	int aMessageType = JOptionPane.INFORMATION_MESSAGE;
	    	File aDirectory = aFileChooser.getSelectedFile();
	    	String aDirectoryPath = aDirectory.getAbsolutePath();//normally no slash at the end
	    	// The user may type a directory name that does not exist yet. If creating it fails,
	    	// the failure surfaces later as a write exception.
	    	if (!aDirectory.exists())
	    	{
	    		aDirectory.mkdirs();
	    	}
	    	int aNumTemplateExported= 0;
	    	try
	    	{
	    		/**
	    		 * check whether there is any possible duplicate template name file names, ask user whether to overwrite all duplicate names, if any, or not overwrite
	    		 */
	    		boolean isOverWriteDuplicates = false;
	    		// One existing target file is enough to ask the question once. The single yes/no
	    		// answer then applies to every colliding template in the second loop.
	    		for(TemplateDto templateDto : itsTemplates ){
	    			TemplateDtoType type = templateDto.getType();
	    			String name = templateDto.getName();
	    			// The type's first four characters form the file suffix, so a template
	    			// "Default" of type PREFERENCE goes to "Default#PREF". A type name shorter
	    			// than four characters throws here, and the catch below reports it as an
	    			// export error.
	    			String aFileNameTempateType = "#"+type.toString().substring(0, 4);
	    			String aFilePath = aDirectoryPath+File.separator+name +aFileNameTempateType;
	    			File aFile = new File(aFilePath);
	    			if(aFile.exists()){
	    				isOverWriteDuplicates = true;
	    				break;
	    			}
	    		}
	    		//get user input
	    		if(isOverWriteDuplicates){
	    			// The confirm dialog has a null parent, so it is centred on the screen rather
	    			// than on the application window.
	    			LookAndFeelManager.setSynthLookAndFeel();
	    			isOverWriteDuplicates = JOptionPane.showConfirmDialog(null, OVERWRITE_WARNING_DIALOGUE, "Confirm", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION;
	    		}
	    		for(TemplateDto templateDto : itsTemplates )
	    		{
	    			TemplateDtoType type = templateDto.getType();
	    			int templateId = templateDto.getId();
	    			String name = templateDto.getName();
	    			String aFileNameTempateType = "#"+type.toString().substring(0, 4);
	    			String aFilePath = aDirectoryPath+File.separator+name +aFileNameTempateType;
	    			File aFile = new File(aFilePath);//check whether file exists
	    			// When overwriting is declined, the first free "(n)" index is used. With
	    			// "Default#PREF" and "Default(1)#PREF" present, the file becomes
	    			// "Default(2)#PREF".
	    			if (aFile.exists() && !isOverWriteDuplicates)
	    			{
	    				int index = 1;
	    				aFilePath = aDirectoryPath + File.separator + name + "(" + index + ")" + aFileNameTempateType;
	    				aFile = new File(aFilePath);
	    				while  (aFile.exists()){
    						//move to next index
	    					index++;
    						aFilePath = aDirectoryPath + File.separator + name + "(" + index + ")" + aFileNameTempateType;
    						aFile = new File(aFilePath);
    					}
	    			}
	    			
	    			Properties templateProp = new Properties();
	    			templateProp.put(KEY_TEMPLATE_NAME, name);
	    			templateProp.put(KEY_TEMPLATE_TYPE, type.toString());
	    			// Properties is a Hashtable and rejects null values, so the description key is
	    			// written only when a description exists.
	    			if(templateDto.getDescription()!=null)
	    				templateProp.put(KEY_TEMPLATE_DESCRIPTION, templateDto.getDescription());
	    			if(type == TemplateDtoType.PREFERENCE){
	    				List<PreferenceDto> prefs = itsUserMgmtService.getTemplatePreferences(templateId);
	    				for(PreferenceDto pref : prefs){
	    					String value = pref.getValue();
	    					//template should not use null value
	    					if(value!=null)
	    						templateProp.put(pref.getId(), value);
	    					// The final flag is written as a separate "<id>.final=true" entry. It
	    					// is written even when the value itself was null and skipped.
	    					if(pref.isFinal())
	    						templateProp.put(pref.getId()+FINAL_APPENDIX, "true");
	    				}
	    			}else if(type == TemplateDtoType.CONFIGURATION){
	    				List<ConfigurationDto> configs = itsUserMgmtService.getTemplateConfigurations(templateId);
	    				for(ConfigurationDto config : configs){
	    					String value = config.getValue();
	    					//template should not use null value
	    					if(value!=null)
	    						templateProp.put(config.getId(), value);
	    					if(config.isFinal())
	    						templateProp.put(config.getId()+FINAL_APPENDIX, "true");
	    				}
	    			}else if(type == TemplateDtoType.PRIVILEGE){
	    				List<PrivilegeDto> privileges = itsUserMgmtService.getTemplatePrivileges(templateId);
	    				for(PrivilegeDto privilege : privileges){
	    					// Only the privilege ids are kept. Each is written as a key with an
	    					// empty value.
	    					templateProp.put(privilege.getId(), "");
	    				}
	    			}
	    			FileOutputStream fos= new FileOutputStream(aFile.getAbsolutePath());
	    			templateProp.store(fos, "Exported Template "+name);
	    			fos.close();
	    			aNumTemplateExported++;
	    			itsLogger.debug("Successfully exported template " + name + " to " + aFilePath);
	    		}
	    		// Any exception ends the loop early. Files already written stay on disk, and only
	    		// the error message is shown, without a count.
	    		aMessage = "Successfully exported " + aNumTemplateExported + " template(s) to " + aDirectoryPath;
	    		aMessageTitle = "Export Success";
	    		aMessageType = JOptionPane.INFORMATION_MESSAGE;
	    	}
	    	catch(Exception x)
	    	{
	    		aMessage = "Error while exporting the templates to " + aDirectoryPath;
	    		aMessageTitle = "Export Error";
	    		aMessageType = JOptionPane.ERROR_MESSAGE;
	    		itsLogger.error(aMessage, x);
	    	}
	    	if (!aMessage.equals(""))
	    	{
	    		if (aMessageType == JOptionPane.INFORMATION_MESSAGE)
	    		{
	    			itsLogger.info(aMessage);
	    		}
	    		else if (aMessageType == JOptionPane.ERROR_MESSAGE){}
	    		else
	    		{
	    			itsLogger.warn(aMessage);
	    		}
	    		JOptionPane.showMessageDialog(itsAppWindow, aMessage, aMessageTitle, aMessageType);
	    	}
	    }
	}
}
