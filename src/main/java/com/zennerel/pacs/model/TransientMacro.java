/*
 * Builds in memory a one-step macro that sends a StudyClose action to a named XML integration
 * application. The macro, its step and the custom command all take names derived from that
 * application name: for application "A", the macro code is "Close_A" and the command code is
 * "StudyCloseEvent_A". The command also copies the application's output path and translation
 * template when the macro manager knows the application. Getters return the live objects, so
 * callers fill the study set directly.
 */
package com.zennerel.pacs.model;

import com.torvodor.study.model.Study;
import com.torvodor.viewer.remote.client.XmlIntegrationApplication;
import com.torvodor.viewer.synth.ui.macro.MacroManager;
import com.zennerel.pacs.services.MacroCustomCommand;
import com.zennerel.pacs.services.MacroCustomCommandKey;
import com.zennerel.pacs.services.MacroDto;
import com.zennerel.pacs.services.MacroStepDto;

import java.util.HashSet;
import java.util.Set;

public class TransientMacro {
	/**
	 * Created at field initialisation so the constructor can set values on it straight away; the
	 * step and command are created in the constructor instead.
	 */
	private MacroDto surrogateMacroDto = new MacroDto();
	private MacroStepDto surrogateMacroStepDto; 
	private MacroCustomCommand macroCustomCommand;
	/**
	 * A HashSet, so a study equal to one already present is held only once.
	 */
	private Set<Study> applicableStudiesList;
	
	/**
	 * Builds a surrogate macro with a single step whose custom XML command
	 * sends a StudyClose action to the given XML integration application.
	 */
	public TransientMacro(String refXMLApplicationName) {
		this.surrogateMacroDto.setMacroCode("Close_"+refXMLApplicationName);
		this.surrogateMacroDto.setMacroName("Close_"+refXMLApplicationName);
		this.surrogateMacroDto.setTimeDelayInSeconds(0);
		
		this.surrogateMacroStepDto = new MacroStepDto();
		this.surrogateMacroStepDto.setMacroCode("Close_"+refXMLApplicationName);
		// The step's command code and name are the same strings as the key given to the custom
		// command below, which ties the single step to that command.
		this.surrogateMacroStepDto.setCommandCode("StudyCloseEvent_"+refXMLApplicationName);
		this.surrogateMacroStepDto.setCommandName("StudyCloseEvent_"+refXMLApplicationName);
		this.surrogateMacroStepDto.setStepOrder(0);
		this.surrogateMacroStepDto.setStepType("DropAction");
		
		this.macroCustomCommand = new MacroCustomCommand();
		MacroCustomCommandKey macroCustomCommandKey = new MacroCustomCommandKey();
		macroCustomCommandKey.setCommandCode("StudyCloseEvent_"+refXMLApplicationName);
		macroCustomCommandKey.setCommandName("StudyCloseEvent_"+refXMLApplicationName);
		this.macroCustomCommand.setKey(macroCustomCommandKey);
		this.macroCustomCommand.setAction("StudyClose");
		this.macroCustomCommand.setCommandType("XML");
		this.macroCustomCommand.setRefXMLApplicationName(refXMLApplicationName);
		
		// Extract outputPathname and outputTranslationTemplate from XmlIntegrationApplication
		XmlIntegrationApplication xmlIntegrationApp = MacroManager.getInstance().getDetailsForXMLApplication(refXMLApplicationName);
		// An application unknown to the macro manager still gets a command, only with no working
		// directory or translation template set.
		if(xmlIntegrationApp != null) {
			this.macroCustomCommand.setWorkingDirectory(xmlIntegrationApp.getOutputPathname());
			this.macroCustomCommand.setTranslationTemplate(xmlIntegrationApp.getOutputTranslationTemplate());
		}
		
		this.applicableStudiesList = new HashSet<Study>();
	}
	
	public MacroDto getMacroDto() {
		return this.surrogateMacroDto;
	}
	
	public MacroStepDto getMacroStepDto() {
		return this.surrogateMacroStepDto;
	}
	
	public MacroCustomCommand getMacroCustomCommand() {
		return this.macroCustomCommand;
	}
	
	/**
	 * Returns the live set, not a copy, so adding studies to it changes this macro.
	 */
	public Set<Study> getStudyList() {
		return this.applicableStudiesList;
	}
}
