/*
 * Runs a macro, a server-defined list of steps, against the object that triggered it: a worklist
 * entry, a study, a browser window, or a viewer window or render control. executeActions fetches
 * the macro and walks its steps in order. It evaluates each step's optional rule against a DICOM
 * object and exam info built from that source, then wraps the step in a CommandRunnable: a viewer
 * command or nested macro, an OS command, or a drop action that publishes XML context and/or saves
 * a JPEG. Each runnable must pass runSafetyCheck before it runs, either on the event dispatch
 * thread or as its own thread. The execute object, current command name, step delay and
 * termination flag live in the outer instance and are read by every runnable.
 */
package com.torvodor.viewer.command;

import com.torvodor.client.worklist.core.data.WorklistEntry;
import com.torvodor.client.worklist.display.WorklistLauncher;
import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.dicomproxy.DICOMProxyException;
import com.torvodor.dicomproxy.ReadWritableDICOMDataObjectProxy;
import com.torvodor.dicomproxy.VRProxy;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.ToolBarActionItem;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Study;
import com.torvodor.study.query.patient.TorvodorStudy;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.TorvodorBrowser;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.app.ViewerApplicationState;
import com.torvodor.viewer.command.study.ThirdPartySyncButtonManager;
import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.container.ImageViewerContentPane;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.KeyImageWindow;
import com.torvodor.viewer.container.QCStudyWindowManager;
import com.torvodor.viewer.container.Series2DWindow;
import com.torvodor.viewer.container.SeriesKeyImageWindow;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.integration.xml.ExternalAppsLoginManager;
import com.torvodor.viewer.integration.xml.StudyContextPublisher;
import com.torvodor.viewer.integration.xml.ThirdPartyIntegrationManager;
import com.torvodor.viewer.model.ImageSet;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.remote.client.TorvodorEventServiceClient;
import com.torvodor.viewer.remote.client.StudySummary;
import com.torvodor.viewer.render.HeavyweightRenderWindow;
import com.torvodor.viewer.render.RenderWindow;
import com.torvodor.viewer.render3d.RenderControlFusion;
import com.torvodor.viewer.render3d.RenderControlSingle;
import com.torvodor.viewer.risintegration.RISIntegrationManager;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.osc.model.LocalStudySummary;
import com.torvodor.viewer.synth.osc.model.OSCStudySummary;
import com.torvodor.viewer.synth.patdashboard.PatientDashboard;
import com.torvodor.viewer.synth.patdashboard.ThumbnailViewer;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.macro.CommentDialog;
import com.torvodor.viewer.synth.ui.macro.DropJPEGRequest;
import com.torvodor.viewer.synth.ui.macro.MacroManager;
import com.torvodor.viewer.util.StudyLocator;
import com.torvodor.viewer.util.SwingInvoker;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.torvodor.worklist.data.ExamStatus;
import com.fovia.hdrc.hdrcRenderControl;
import com.zennerel.pacs.model.TransientMacro;
import com.zennerel.pacs.services.MacroCustomCommand;
import com.zennerel.pacs.services.MacroDto;
import com.zennerel.pacs.services.MacroMgmtService;
import com.zennerel.pacs.services.MacroStepDto;
import com.zennerel.rulesengine.ClientSideRuleContext;
import com.zennerel.rulesengine.Rule;
import com.zennerel.rulesengine.RuleDepthTracker;
import com.zennerel.rulesengine.SeriesConditionTarget;
import com.zennerel.rulesengine.conditions.ConditionTarget;
import com.zennerel.viewer.synth.ui.ActionButtonManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.swing.JOptionPane;
import javax.swing.JRootPane;

import org.apache.log4j.Logger;

public class MacroCommandAdapter extends CommandAdapter {
	/**
	 * Command codes exempt from the image/non-image view check in
	 * ViewerCommandRunnable.runSafetyCheck; only the two-argument constructor fills it, so an
	 * instance built from a TransientMacro has none.
	 */
	private List<String> itsBothReviewSupportedCommands = new ArrayList<String>();
	/**
	 * Obtained from the MacroManager singleton when the adapter is created; used to fetch macro
	 * definitions and custom commands by code and name.
	 */
	private MacroMgmtService itsMacroMgmtServiceClient =  MacroManager.getInstance().getMacroMgmtServiceClient();	
	/**
	 * Timestamp pattern for generated XML file names when the server property is absent; it yields
	 * a 17-digit stamp (4+2+2+2+2+2+3 digits).
	 */
	private static final String DEFAULT_DATE_FORMAT_PATTERN = "yyyyMMddHHmmssSSS";
	/**
	 * Server property key whose value replaces the default timestamp pattern in
	 * isValidXMLLocation.
	 */
	private static final String THIRD_PARTY_TIME_FORMAT_PATTERN = "Torvodor.ThirdParty.TimeGenerated.Format";
	/**
	 * Feature key; when enabled, XML file name timestamps are formatted in UTC instead of the
	 * local zone.
	 */
	private static final String ENABLE_UTC_TIME_ZONE = "Torvodor.ThirdParty.TimeGenerated.EnableUTCTimeZone";
	/**
	 * Command classes starting with this prefix count as non-image commands in
	 * getWarningMessageForMacro.
	 */
	private static final String AMICASBROWSER = "amicasbrowser";
	
	/**
	 * The source every step works against, set by each execute entry point and read by all window
	 * resolvers and runnables; background steps read it while running, which is why
	 * executeTransientMacro joins each thread before moving to the next study.
	 */
	private Object itsExecuteObject;
	/**
	 * Macro code given to the constructors; stays null for an instance built from a
	 * TransientMacro.
	 */
	private String itsMacroCode;

	private static final Logger itsLogger = Logger.getLogger(MacroCommandAdapter.class);
	/**
	 * True when keyPressed found a browser window above the key event source; it decides which
	 * commands getWarningMessageForMacro rejects and whether the no-step warning in executeActions
	 * applies.
	 */
	private boolean itsTorvodorBrowser = false;
	/**
	 * Name of the step most recently prepared, written just before each runnable is built and used
	 * in the runnables' error messages.
	 */
	private String itsCommandName;
	/**
	 * Seconds viewer and OS steps sleep after running, taken from the macro's delay; a negative
	 * delay is clamped to 0 so sleep never gets a negative argument.
	 */
	private int itsSleepTime = 0;
	/**
	 * Lock held while each runnable is handed to the event thread or started as a thread.
	 */
	private Object object = new Object();
	/**
	 * True while the DDO from getDDO was built here and must be freed by executeActions; getDDO
	 * clears it when it hands back a DICOM object owned by an image window.
	 */
	private boolean isNewDDOObject = true;
	/**
	 * Set by a failed safety check or by interruptThread; executeActions checks it before each
	 * step so the remaining steps are skipped, and the execute entry points reset it.
	 */
	private boolean hasOneMacroTerminated = false;
	/**
	 * Set only by the two-argument execute; while true, isValidMacro rejects any macro with a
	 * drop-action step whose command type is not XML.
	 */
	private boolean hasPrimaryExamLaunch = false;
	/**
	 * When non-null, viewer commands receive this launcher along with their source object.
	 */
	private WorklistLauncher itsWorklistLauncher=null;
	/**
	 * Specialty value, compared ignoring case, that addToOtherExamInfo stores as null.
	 */
	private static final String NONE = "None";
	/**
	 * Drop-action custom commands keyed by command code; DropActionCommandRunnable reads it in its
	 * constructor, so isValidMacro or executeTransientMacro must fill it before the runnable is
	 * built.
	 */
	private Map<String , MacroCustomCommand> itsDropActionCommands = new HashMap<String , MacroCustomCommand>(); 
	/**
	 * Whether drop-action steps run on the event thread; false unless one of the boolean
	 * constructors sets it.
	 */
	private boolean runDropActionsInEDT = false;

	/**
	 * In-memory single-step macro with its own list of studies, used only by
	 * executeTransientMacro.
	 */
	private TransientMacro itsTransientMacro;
	
	/**
	 * Drop-action events that handleXMLDrop publishes at application level, without any study
	 * context.
	 */
	public static final Set<String> SPECIAL_STARTUP_SHUTDOWN_EVENTS = new HashSet<String>();
	static{
		
		SPECIAL_STARTUP_SHUTDOWN_EVENTS.add("Initialize");
		SPECIAL_STARTUP_SHUTDOWN_EVENTS.add("Login");
		SPECIAL_STARTUP_SHUTDOWN_EVENTS.add("Logout");
		SPECIAL_STARTUP_SHUTDOWN_EVENTS.add("Destroy");
	}
	
	/**
	 * Step type names compared against each step's type string; Viewer, OSAction and Macro must
	 * match exactly, DROPACTION ignoring case.
	 */
	public enum MacroStepType {
		Viewer , OSAction , Macro , DROPACTION
	}

	/**
	 * Creates a new MacroCommandAdapter for the given macro code.
	 */
	public MacroCommandAdapter(String theMacroCode) {
		this(theMacroCode , null);
	}

	/**
	 * Creates a new MacroCommandAdapter for the given macro code and worklist launcher.
	 */

	public MacroCommandAdapter(String theMacroCode , WorklistLauncher theWorklistLauncher) {
		itsMacroCode = theMacroCode;
		// May stay null; ViewerCommandRunnable then calls the plain execute(Object) of each
		// command adapter.
		itsWorklistLauncher = theWorklistLauncher;
		itsBothReviewSupportedCommands.add("CLEANUP_ALL_CHILD_DIALOGUES");
		itsBothReviewSupportedCommands.add("DISPLAY_KEYBOARD_SHORTCUT_ASSIGNMENTS");		
	}

	public MacroCommandAdapter(String theMacroCode , boolean runInEDT) {
		this(theMacroCode,null);
		// When true, drop-action steps are handed to the event thread instead of being started as
		// threads.
		runDropActionsInEDT = runInEDT;
	}
	
	/**
	 * Skips the other constructors, so itsMacroCode stays null and the exempt-command list stays
	 * empty; this instance is driven through executeTransientMacro.
	 */
	public MacroCommandAdapter(TransientMacro theTransientMacro , boolean runInEDT) {
		itsTransientMacro = theTransientMacro;
		runDropActionsInEDT = runInEDT;
	}
	
	/**
	 * Executes the command.
	 * 
	 * @param theObject an Object which will be used to execute the command and can be a StudyWindowManager or ViewerApplication(TorvodorBrowser)
	 *  
	 */
	@Override
	public void execute(Object theObject) {
		// Cleared so a failure in a previous run does not skip every step of this one.
		hasOneMacroTerminated = false;
		itsExecuteObject = theObject;
		executeActions(itsMacroCode);
	}
	
	/**
	 * Unlike execute(Object), returns at once on a null or empty macro code and records the
	 * primary-exam-launch flag, which then stays set for later calls since execute(Object) leaves
	 * it alone.
	 */
	public void execute(Object theObject,boolean isPrimaryExamLaunch) {
		if (StringUtils.isNullOrEmpty(itsMacroCode)) {
			return;
		}
		hasOneMacroTerminated = false;
		hasPrimaryExamLaunch = isPrimaryExamLaunch;
		itsExecuteObject = theObject;
		executeActions(itsMacroCode);
	}
	
	/**
	 * Runs the transient macro's one step once per study, each study in turn becoming the execute
	 * object; an empty or missing macro does nothing.
	 */
	public void executeTransientMacro() {
		if (itsTransientMacro == null || itsTransientMacro.getStudyList().isEmpty()) {
			return;
		}
		Set<Study> studies = itsTransientMacro.getStudyList();
		for(Study study : studies) {
			try {
				itsExecuteObject = study;
				// Re-cached for every study so the DropActionCommandRunnable constructor below
				// finds the command by its code.
				itsDropActionCommands.put(itsTransientMacro.getMacroStepDto().getCommandCode(), itsTransientMacro.getMacroCustomCommand());
				String aStepType = itsTransientMacro.getMacroStepDto().getStepType();
				itsCommandName = itsTransientMacro.getMacroStepDto().getCommandName();
				CommandRunnable aCreateCommandRunnable = createCommandRunnable(aStepType, itsTransientMacro.getMacroStepDto().getCommandName(), itsTransientMacro.getMacroStepDto().getCommandCode());
				if (aCreateCommandRunnable != null) {
					aCreateCommandRunnable.setName("Macro: " + itsTransientMacro.getMacroDto().getMacroCode() + " Execution");
					// The call is required even though its result is not consulted here, because
					// run() logs and returns without acting unless the check has run.
					aCreateCommandRunnable.runSafetyCheck();
					if (aCreateCommandRunnable.runInEDT()) {
						synchronized(object) {
							SwingInvoker.runInEventDispatcher(aCreateCommandRunnable, true);
						}	
					} else {
						// Allow running the Macro in background thread (only applicable for the commands like OS Commands which doesn't affect UI)
						synchronized (object) {
							// start() returns at once; the loop joins the thread so that the next
							// study does not replace the execute object while this step still runs.
							aCreateCommandRunnable.start();
							aCreateCommandRunnable.join();
						}
					}
				} else {
					itsLogger.warn("No runnable created for " + itsTransientMacro.getMacroStepDto().getCommandCode());
					// Returning ends the whole loop, so the studies after this one are not
					// processed.
					return;
				}
			} catch(Exception ex) {
				// A failure for one study is logged and the loop continues with the next study.
				itsLogger.error("The in-memory macro " + itsTransientMacro.getMacroDto().getMacroCode() + " was not executed", ex);
			}
		}
	}

	/**
	 * Determine whether the command is supported for the particular selection
	 * context.
	 */
	@Override
	public boolean isSupported(StudyManager theStudyManager, Study theStudy, ReadOnlyImageSet theImageSet, int theElementIndex) {
		// Macros are offered in every selection context; unsuitable steps are rejected later by
		// their safety checks.
		return true;
	}
	

	/**
	 * Synchronized on this adapter, and also entered again by nested Macro steps through
	 * ViewerCommandRunnable. A step with a rule name runs only when its rule scores above zero. A
	 * step with rule type ELSE and no rule name is skipped, resetting the flag, when a conditional
	 * step has run. Example: [rule A scores 2, ELSE B, C] runs A and C; if A scores 0 it runs B
	 * and C. With [rule A scores 2, rule B scores 0, ELSE C], the flag from A survives B, so C is
	 * skipped.
	 */
	private synchronized void executeActions(String theMacroName) {
		MacroDto aMacroDto = null;
		try {
			// A server failure is logged and treated like a missing macro: nothing runs.
			aMacroDto = itsMacroMgmtServiceClient.getMacro(theMacroName);
		} catch (Exception ex) {
			itsLogger.error("Exception thrown trying to get the macro definition from server for " + theMacroName, ex);
		}

		if (aMacroDto == null) {
			return;
		}

		List<MacroStepDto> aMacroStepDtos = aMacroDto.getMacroSteps();
		itsSleepTime = aMacroDto.getTimeDelayInSeconds();
		if (itsSleepTime < 0) {
			itsSleepTime = 0;
		}
		// Set when a rule step passes and cleared only when an ELSE step consumes it; a failing
		// rule step leaves it as it was.
		boolean aConditionalStepSatisfied = false;
		// Becomes true once any step gets past the rule checks; the block after the loop uses it
		// to tell whether every step was skipped.
		boolean aStepSatisfiesRule = false;
		// Declared outside the loop so the finally block can free the object built for the current
		// step.
		DICOMDataObjectProxy aDDO = null;
		// Besides validating primary exam launches, isValidMacro caches every drop-action command,
		// which DropActionCommandRunnable needs when it is constructed.
		if (isValidMacro(aMacroStepDtos ))
		{
			for (MacroStepDto aMacroStepDto : aMacroStepDtos) {
				// Checked before every step, so a failed safety check or an interruptThread call
				// from an earlier step stops the rest.
				if (hasOneMacroTerminated) {
					break;
				}
				try {
					//if the MacroStepDto contains rules...
					//execute the rules code
					
					if (StringUtils.isNullOrEmpty(aMacroStepDto.getRuleName())==false) {
						String aServerURL = ViewerApplication.getServerRootURL();
						// A fresh rule context and DICOM object are built for every rule step, and
						// the finally block frees the object again after each step.
						ClientSideRuleContext aRuleContext = new ClientSideRuleContext(aServerURL);
						aDDO = getDDO();
						ImageSet anImageSet = getImageSet();
						// Exam statuses exist only for worklist entries; every other source passes
						// null to the condition target.
						ExamStatus[] anExamStatusArray = getExamStatusArray();
						HashMap<ConditionTarget.OtherExamInfoTag, String> anOtherExamInfo = getOtherExamInfo();
		
						SeriesConditionTarget aConditionTarget = new SeriesConditionTarget(aDDO,aServerURL,anImageSet,anExamStatusArray, anOtherExamInfo);
	
						// The rule type is converted through its string form, and valueOf throws
						// for a name not in Rule.Type; the catch below turns that into the end of
						// the macro.
						Rule aRule = aRuleContext.getRule(aMacroStepDto.getRuleName(), Rule.Type.valueOf(aMacroStepDto.getRuleType().toString()));
						int aScore=0;
	
						// A rule that cannot be built leaves the score at 0, so the step is
						// skipped like a failed condition.
						if (aRule == null) {
							itsLogger.error("Failed to instantiate Rule "+aMacroStepDto.getRuleName());
						}
						else {
							aScore = aRule.evaluate(aConditionTarget, aRuleContext, new RuleDepthTracker());
						}
						// A score of zero or below skips the step; the finally block still frees
						// the DICOM object.
						if (aScore <= 0) {
							continue;
						}
						aConditionalStepSatisfied = true;
					} else if (aMacroStepDto.getRuleType() != null 
							&& Rule.Type.valueOf(aMacroStepDto.getRuleType().toString()).equals(Rule.Type.ELSE)
							&& aConditionalStepSatisfied == true) {
						aConditionalStepSatisfied = false;
						continue;
					}
					aStepSatisfiesRule = true;
					String aStepType = aMacroStepDto.getStepType();
					itsCommandName = aMacroStepDto.getCommandName();
					// An unknown step type yields null, which ends the loop at the else below
					// without logging.
					CommandRunnable aCreateCommandRunnable = createCommandRunnable(aStepType, aMacroStepDto.getCommandName(), aMacroStepDto.getCommandCode());
					if (aCreateCommandRunnable != null) {
						// A failed check stops the whole macro, not just this step, and sets the
						// termination flag.
						CommandSafetyRunResult aSafetyCheckResult = aCreateCommandRunnable.runSafetyCheck();
						if (!aSafetyCheckResult.isCommandSafeToRun()) {
							itsLogger.error("The Step " + aMacroStepDto.getCommandName() + " in the macro " + theMacroName +" failed to execute.");
							itsLogger.error("Failure reason: " + aSafetyCheckResult.getErrorMessage());
							itsLogger.error("Skipping the consecutive steps in the Macro.");
							hasOneMacroTerminated = true;
							break;
						}
						// Names the thread the step runs in, so log output shows which macro
						// started it.
						aCreateCommandRunnable.setName("Macro: " + theMacroName + " Execution");
						// Viewer and Macro steps always go to the event thread; drop actions
						// follow runDropActionsInEDT; OS commands never do.
						if (aCreateCommandRunnable.runInEDT()) {
							synchronized(object) {
								SwingInvoker.runInEventDispatcher(aCreateCommandRunnable , true);
							}
						} else {
							// Allow running the Macro in background thread (only applicable for the commands like OS Commands which doesn't affect UI)
							synchronized (object) {
								// No join here, unlike executeTransientMacro: the loop moves on
								// while this thread runs, including its post-step sleep.
								aCreateCommandRunnable.start();
							}
						}
					}
					else {
						break;
					}
				} catch (Exception theException) {
					// Any exception, including one from rule evaluation, stops the remaining
					// steps.
					itsLogger.error("Error while executing the macro steps loop. This will discontinue the execution of macro steps." , theException);
					break;
				} finally {
					// Only objects built by createDDO are freed; a DICOM object borrowed from an
					// image window stays with its window.
					if (isNewDDOObject) {
						if (aDDO != null) {
							aDDO.freeInstance();
							aDDO = null;
						}
					}
				}
			}
			// For an empty macro the loop does nothing, so aStepSatisfiesRule stays false and the
			// block below logs the all-skipped message as well.
			if (aMacroStepDtos.isEmpty()) {
				itsLogger.info("Macro " + theMacroName+ " has no steps.");
			}
			if (!aStepSatisfiesRule) {
				// When no step ran, the source has no study window and the macro came from the
				// browser, the view-mismatch message for the first step's command is logged
				// instead.
				if (!hasStudyWindowAssociated() && itsTorvodorBrowser && !aMacroStepDtos.isEmpty()) {
					String errorMessage = getWarningMessageForMacro(aMacroStepDtos.get(0).getCommandCode(),itsMacroCode);
					itsLogger.warn(errorMessage);
					itsLogger.warn("Consecutive steps are also failed to execute in the Macro.");
				} else {
					itsLogger.info("Macro " + theMacroName+ "'s steps were all skipped because their rules (conditions) were not satisfied.");
				}
			}
		}
		else {
			// Reached only when isValidMacro rejects a primary exam launch that contains a non-XML
			// drop action.
			itsLogger.error("Failed to execute the Macro : "+"'"+theMacroName+"'");
			itsLogger.error("A Macro with non-xml steps cannot be used for Primary exam launch. Please remove the drop action which have the non-xml step and continue this macro");
			// The dialog is shown through the event thread, since executeActions may run on a
			// background thread.
			SynthDialog.showMessageDialogInEventThread("<html>"+"<b>Failed to execute the Macro : "+"'"+theMacroName+"'.<br> A Macro with non-xml steps cannot be used for Primary exam launch</b></html>", " Study Load Exception ", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Facility and Specialty for rule conditions. Worklist entries, TorvodorStudy and OSC summaries
	 * pass the specialty as stored. The other sources turn a specialty code into its display name
	 * through RISIntegrationManager. Any other source yields an empty map.
	 */
	private HashMap<ConditionTarget.OtherExamInfoTag, String> getOtherExamInfo() {
		HashMap<ConditionTarget.OtherExamInfoTag, String> anOtherExamInfo = new HashMap<ConditionTarget.OtherExamInfoTag, String>();
		if (itsExecuteObject instanceof WorklistEntry) {
			WorklistEntry aWorklistEntry = (WorklistEntry) itsExecuteObject;
			addToOtherExamInfo(anOtherExamInfo,
					aWorklistEntry.getFacility(), aWorklistEntry.getSpecialty());
		} else if (itsExecuteObject instanceof TorvodorStudy) {
			TorvodorStudy aStudy = (TorvodorStudy) itsExecuteObject;
			addToOtherExamInfo(anOtherExamInfo, aStudy.getFacility(),
					aStudy.getSpecialty());
		} else if (itsExecuteObject instanceof OSCStudySummary) {
			OSCStudySummary aStudy = (OSCStudySummary) itsExecuteObject;
			addToOtherExamInfo(anOtherExamInfo, aStudy.getFacility(),
					aStudy.getSpecialty());
		} else if (itsExecuteObject instanceof StudyWindowManager) {
			StudyWindowManager aStudyWindowmanager = (StudyWindowManager) itsExecuteObject;
			String facility = aStudyWindowmanager.getStudyManager()
					.getPrimaryStudy().getFacility();
			String specialty = aStudyWindowmanager.getStudyManager()
					.getPrimaryStudy().getSpecialty();
			String specialtyDisplayName = RISIntegrationManager.getInstance()
					.getSpecialtyDisplayNameFromCode(specialty);
			addToOtherExamInfo(anOtherExamInfo, facility, specialtyDisplayName);
		} else if (itsExecuteObject instanceof StudyWindow) {
			StudyWindow aStudyWindow = (StudyWindow) itsExecuteObject;
			String facility = aStudyWindow.getStudy().getFacility();
			String specialty = RISIntegrationManager.getInstance()
					.getSpecialtyDisplayNameFromCode(
							aStudyWindow.getStudy().getSpecialty());
			addToOtherExamInfo(anOtherExamInfo, facility, specialty);
		} else if (itsExecuteObject instanceof Series2DWindow) {
			Series2DWindow aSeries2DWindow = (Series2DWindow) itsExecuteObject;
			Study aStudy = aSeries2DWindow.getStudy();
			// A series window without a study leaves the map empty rather than storing null
			// values.
			if (null != aStudy) {
				String facility = aStudy.getFacility();
				String specialty = RISIntegrationManager.getInstance()
						.getSpecialtyDisplayNameFromCode(aStudy.getSpecialty());
				addToOtherExamInfo(anOtherExamInfo, facility, specialty);
			}
		} else if (itsExecuteObject instanceof RenderWindow) {
			RenderWindow aRenderWindow = (RenderWindow) itsExecuteObject;
			// A render window reports the primary study of its owner's study manager, not a study
			// of its own.
			String facility = aRenderWindow.getOwner().getStudyManager()
					.getPrimaryStudy().getFacility();
			String specialty = aRenderWindow.getOwner().getStudyManager()
					.getPrimaryStudy().getSpecialty();
			String specialtyDisplayName = RISIntegrationManager.getInstance()
					.getSpecialtyDisplayNameFromCode(specialty);
			addToOtherExamInfo(anOtherExamInfo, facility, specialtyDisplayName);
		} else if (itsExecuteObject instanceof Study) {
			Study aStudy = (Study) itsExecuteObject;
			String facility = aStudy.getFacility();
			String specialty = RISIntegrationManager.getInstance()
					.getSpecialtyDisplayNameFromCode(aStudy.getSpecialty());
			addToOtherExamInfo(anOtherExamInfo, facility, specialty);
		}
		return anOtherExamInfo;
	}

	/**
	 * Statuses come from the worklist entry's exam; any other source gives null.
	 */
	private ExamStatus[] getExamStatusArray() {
		ExamStatus[] anExamStatusArray = null;
		if (itsExecuteObject instanceof WorklistEntry) {
			WorklistEntry aWorklistEntry = (WorklistEntry) itsExecuteObject;
			anExamStatusArray = aWorklistEntry.getExam().getStatuses();
		}
		return anExamStatusArray;
	}

	/**
	 * Uses the selected series window of the source's study window, or the first series window
	 * when none is selected; sources without a study window give null.
	 */
	private ImageSet getImageSet() {
		ImageSet anImageSet = null;
		if (hasStudyWindowAssociated()) {
			// getCorrespondingStudyWindow can fall back to the active viewer's study window, so
			// the image set may come from a window the source does not belong to.
			StudyWindow studyWindow = getCorrespondingStudyWindow();
			if (studyWindow != null) {
				AbstractSeriesWindow aSeriesWindow = studyWindow
						.getSeriesWindowManager().getSelectedSeriesWindow();
				if (aSeriesWindow != null) {
					anImageSet = (ImageSet) aSeriesWindow.getImageSet();
				} else {
					aSeriesWindow = studyWindow.getSeriesWindowManager()
							.getFirstSeriesWindow();
					anImageSet = (ImageSet) aSeriesWindow.getImageSet();
				}
			}
		}
		return anImageSet;
	}

	/**
	 * False only for worklist entries, study query results, OSC summaries and the browser; every
	 * other type, Study included, counts as having a study window even when none can be found.
	 */
	private boolean hasStudyWindowAssociated() {
		return !((itsExecuteObject instanceof WorklistEntry)
				|| (itsExecuteObject instanceof TorvodorStudy)
				|| (itsExecuteObject instanceof OSCStudySummary) || (itsExecuteObject instanceof TorvodorBrowser));
	}

	/**
	 * Worklist entries, TorvodorStudy, OSC summaries and Study get a newly built DDO that the caller
	 * frees. Window sources return the DICOM object of the selected image window, or of the first
	 * image window when the selected series window is not 2D, and mark it as not owned here. The
	 * result can be null.
	 */
	private DICOMDataObjectProxy getDDO() throws DICOMProxyException {
		DICOMDataObjectProxy aDDO = null;
		if (itsExecuteObject instanceof WorklistEntry) {
			aDDO = createDDO((WorklistEntry) itsExecuteObject);
		} else if (itsExecuteObject instanceof TorvodorStudy) {
			aDDO = createDDO((TorvodorStudy) itsExecuteObject);
		} else if (itsExecuteObject instanceof OSCStudySummary) {
			aDDO = createDDO((OSCStudySummary) itsExecuteObject);
		} else if (itsExecuteObject instanceof Study) {
			aDDO = createDDO((Study) itsExecuteObject);
		} else {
			// Windows, render controls and any other source land here; the study window may come
			// from the active viewer's fallback.
			StudyWindow studyWindow = getCorrespondingStudyWindow();
			// Determining the selected series window and its DDO
			if (studyWindow != null
					&& studyWindow.getSeriesWindowManager() != null) {
				AbstractSeriesWindow aSeriesWindow = studyWindow
						.getSeriesWindowManager().getSelectedSeriesWindow();
				// Only a 2D series window has a selected image window; a null or other series
				// window falls to the first image window of the study window.
				if (aSeriesWindow instanceof Series2DWindow) {
					ImageWindow imageWindow = ((Series2DWindow) aSeriesWindow)
							.getSelectedImageWindow();
					if (imageWindow != null) {
						aDDO = imageWindow.getImageModel().getDICOMObject();
						// Borrowed from the image model, so executeActions must not free it.
						isNewDDOObject = false;
					}
				} else { // taking default DDO
					itsLogger
							.info("No series window selected, proceeding with the first Image Window");
					aDDO = studyWindow.getFirstImageWindow().getImageModel()
							.getDICOMObject();
					isNewDDOObject = false;
				}
			}
		}
		return aDDO;
	}

	/**
	 * Builds a new writable DICOM object with one element per non-null field, each created by
	 * VRProxy.getVR with the tag shown; absent fields are left out rather than stored empty. The
	 * caller owns and frees the result.
	 */
	private DICOMDataObjectProxy createDDO(WorklistEntry theWorklistEntry)
			throws DICOMProxyException {
		ReadWritableDICOMDataObjectProxy aDDO = new ReadWritableDICOMDataObjectProxy();

		if (theWorklistEntry.getStudyInstanceUID() != null)
			aDDO.replaceVR(VRProxy.getVR(aDDO, 0x200000D,
					theWorklistEntry.getStudyInstanceUID()));
		if (theWorklistEntry.getDicomPatientName() != null)
			aDDO.replaceVR(VRProxy.getVR(aDDO, 0x100010,
					theWorklistEntry.getDicomPatientName()));
		if (theWorklistEntry.getPatientID() != null)
			aDDO.replaceVR(VRProxy.getVR(aDDO, 0x100020,
					theWorklistEntry.getPatientID()));
		if (theWorklistEntry.getPtIDIssuer() != null)
			aDDO.replaceVR(VRProxy.getVR(aDDO, 0x100021,
					theWorklistEntry.getPtIDIssuer()));
		if (theWorklistEntry.getBirthdate() != null)
			aDDO.replaceVR(VRProxy.getVR(aDDO, 0x100030,
					theWorklistEntry.getBirthdate()));
		if (theWorklistEntry.getSex() != null)
			aDDO.replaceVR(VRProxy.getVR(aDDO, 0x100040,
					theWorklistEntry.getSex()));
		if (theWorklistEntry.getPatientAge() != null)
			aDDO.replaceVR(VRProxy.getVR(aDDO, 0x101010,
					theWorklistEntry.getPatientAge()));
		if (theWorklistEntry.getAccessionNumber() != null)
			aDDO.replaceVR(VRProxy.getVR(aDDO, 0x80050,
					theWorklistEntry.getAccessionNumber()));
		if (theWorklistEntry.getProcedure() != null)
			aDDO.replaceVR(VRProxy.getVR(aDDO, 0x81030,
					theWorklistEntry.getProcedure()));
		if (theWorklistEntry.getInstitutionName() != null)
			aDDO.replaceVR(VRProxy.getVR(aDDO, 0x80080,
					theWorklistEntry.getInstitutionName()));
		if (theWorklistEntry.getReferringPhysician() != null)
			aDDO.replaceVR(VRProxy.getVR(aDDO, 0x80090,
					theWorklistEntry.getReferringPhysician()));
		if (theWorklistEntry.getModality() != null)
			aDDO.replaceVR(VRProxy.getVR(aDDO, 0x80060,
					theWorklistEntry.getModality()));

		return aDDO;
	}

	/**
	 * Fills the same tags as the worklist overload from the study query result's getters.
	 */
	private DICOMDataObjectProxy createDDO(TorvodorStudy theTorvodorStudy)
			throws DICOMProxyException {
		ReadWritableDICOMDataObjectProxy aDDO = new ReadWritableDICOMDataObjectProxy();

		if (theTorvodorStudy.getStudyInstanceUID() != null)
			aDDO.replaceVR(VRProxy.getVR(aDDO, 0x200000D,
					theTorvodorStudy.getStudyInstanceUID()));
		if (theTorvodorStudy.getPatientName() != null)
			aDDO.replaceVR(VRProxy.getVR(aDDO, 0x100010,
					theTorvodorStudy.getPatientName()));
		if (theTorvodorStudy.getPatientID() != null)
			aDDO.replaceVR(VRProxy.getVR(aDDO, 0x100020,
					theTorvodorStudy.getPatientID()));
		if (theTorvodorStudy.getPtIDIssuer() != null)
			aDDO.replaceVR(VRProxy.getVR(aDDO, 0x100021,
					theTorvodorStudy.getPtIDIssuer()));
		if (theTorvodorStudy.getPatientBirthDate() != null)
			aDDO.replaceVR(VRProxy.getVR(aDDO, 0x100030,
					theTorvodorStudy.getPatientBirthDate()));
		if (theTorvodorStudy.getPatientSex() != null)
			aDDO.replaceVR(VRProxy.getVR(aDDO, 0x100040,
					theTorvodorStudy.getPatientSex()));
		if (theTorvodorStudy.getPatientAge() != null)
			aDDO.replaceVR(VRProxy.getVR(aDDO, 0x101010,
					theTorvodorStudy.getPatientAge()));
		if (theTorvodorStudy.getAccessionNumber() != null)
			aDDO.replaceVR(VRProxy.getVR(aDDO, 0x80050,
					theTorvodorStudy.getAccessionNumber()));
		if (theTorvodorStudy.getStudyDescription() != null)
			aDDO.replaceVR(VRProxy.getVR(aDDO, 0x81030,
					theTorvodorStudy.getStudyDescription()));
		if (theTorvodorStudy.getInstitution() != null)
			aDDO.replaceVR(VRProxy.getVR(aDDO, 0x80080,
					theTorvodorStudy.getInstitution()));
		if (theTorvodorStudy.getReferPhysician() != null)
			aDDO.replaceVR(VRProxy.getVR(aDDO, 0x80090,
					theTorvodorStudy.getReferPhysician()));
		if (theTorvodorStudy.getModality() != null)
			aDDO.replaceVR(VRProxy.getVR(aDDO, 0x80060,
					theTorvodorStudy.getModality()));

		return aDDO;
	}

	/**
	 * Same tags as the other overloads, but the birth date comes from the formatted getter and the
	 * last element from the series modalities string.
	 */
	private DICOMDataObjectProxy createDDO(OSCStudySummary theOSCStudySummary)
			throws DICOMProxyException {
		ReadWritableDICOMDataObjectProxy aDDO = new ReadWritableDICOMDataObjectProxy();

		if (theOSCStudySummary.getStudyInstanceUID() != null)
			aDDO.replaceVR(VRProxy.getVR(aDDO, 0x200000D,
					theOSCStudySummary.getStudyInstanceUID()));
		if (theOSCStudySummary.getPatientName() != null)
			aDDO.replaceVR(VRProxy.getVR(aDDO, 0x100010,
					theOSCStudySummary.getPatientName()));
		if (theOSCStudySummary.getPatientID() != null)
			aDDO.replaceVR(VRProxy.getVR(aDDO, 0x100020,
					theOSCStudySummary.getPatientID()));
		if (theOSCStudySummary.getPtIDIssuer() != null)
			aDDO.replaceVR(VRProxy.getVR(aDDO, 0x100021,
					theOSCStudySummary.getPtIDIssuer()));
		if (theOSCStudySummary.getPatientBirthDateFormatted() != null)
			aDDO.replaceVR(VRProxy.getVR(aDDO, 0x100030,
					theOSCStudySummary.getPatientBirthDateFormatted()));
		if (theOSCStudySummary.getPatientSex() != null)
			aDDO.replaceVR(VRProxy.getVR(aDDO, 0x100040,
					theOSCStudySummary.getPatientSex()));
		if (theOSCStudySummary.getPatientAge() != null)
			aDDO.replaceVR(VRProxy.getVR(aDDO, 0x101010,
					theOSCStudySummary.getPatientAge()));
		if (theOSCStudySummary.getAccessionNumber() != null)
			aDDO.replaceVR(VRProxy.getVR(aDDO, 0x80050,
					theOSCStudySummary.getAccessionNumber()));
		if (theOSCStudySummary.getStudyDescription() != null)
			aDDO.replaceVR(VRProxy.getVR(aDDO, 0x81030,
					theOSCStudySummary.getStudyDescription()));
		if (theOSCStudySummary.getInstitutionName() != null)
			aDDO.replaceVR(VRProxy.getVR(aDDO, 0x80080,
					theOSCStudySummary.getInstitutionName()));
		if (theOSCStudySummary.getReferPhysician() != null) {
			aDDO.replaceVR(VRProxy.getVR(aDDO, 0x80090,
					theOSCStudySummary.getReferPhysician()));
		}
		if (theOSCStudySummary.getSeriesModalitiesString() != null) {
			aDDO.replaceVR(VRProxy.getVR(aDDO, 0x80060,
					theOSCStudySummary.getSeriesModalitiesString()));
		}

		return aDDO;
	}

	/**
	 * Same tags as the other overloads, read from a loaded Study.
	 */
	private DICOMDataObjectProxy createDDO(Study theStudy)
			throws DICOMProxyException {
		ReadWritableDICOMDataObjectProxy aDDO = new ReadWritableDICOMDataObjectProxy();

		if (theStudy.getStudyInstanceUID() != null)
			aDDO.replaceVR(VRProxy.getVR(aDDO, 0x200000D,
					theStudy.getStudyInstanceUID()));
		if (theStudy.getPatientName() != null)
			aDDO.replaceVR(VRProxy.getVR(aDDO, 0x100010,
					theStudy.getPatientName()));
		if (theStudy.getPatientID() != null)
			aDDO.replaceVR(VRProxy.getVR(aDDO, 0x100020, theStudy.getPatientID()));
		if (theStudy.getPtIDIssuer() != null)
			aDDO.replaceVR(VRProxy.getVR(aDDO, 0x100021, theStudy.getPtIDIssuer()));
		if (theStudy.getPatientBirthDate() != null)
			aDDO.replaceVR(VRProxy.getVR(aDDO, 0x100030,
					theStudy.getPatientBirthDate()));
		if (theStudy.getPatientSex() != null)
			aDDO.replaceVR(VRProxy.getVR(aDDO, 0x100040, theStudy.getPatientSex()));
		if (theStudy.getPatientAge() != null)
			aDDO.replaceVR(VRProxy.getVR(aDDO, 0x101010, theStudy.getPatientAge()));
		if (theStudy.getAccessionNumber() != null)
			aDDO.replaceVR(VRProxy.getVR(aDDO, 0x80050, theStudy.getAccessionNumber()));
		if (theStudy.getStudyDescription() != null)
			aDDO.replaceVR(VRProxy.getVR(aDDO, 0x81030, theStudy.getStudyDescription()));
		if (theStudy.getInstitution() != null)
			aDDO.replaceVR(VRProxy.getVR(aDDO, 0x80080, theStudy.getInstitution()));
		if (theStudy.getReferPhysician() != null)
			aDDO.replaceVR(VRProxy.getVR(aDDO, 0x80090, theStudy.getReferPhysician()));
		if (theStudy.getModality() != null) {
			aDDO.replaceVR(VRProxy.getVR(aDDO, 0x80060, theStudy.getModality()));
		}
		return aDDO;
	}

	@Override
	public Cursor getCursor(Object source) {
		// The source is ignored, so every caller gets the adapter's single cursor.
		return getCursor();
	}

	/**
	 * @return false: Commands are not stateful
	 */
	@Override
	public boolean hasToggleState() {
		return false;
	}
	
	/**
	 * Viewer and Macro steps share ViewerCommandRunnable, which tells them apart by step type.
	 * Building an OS runnable makes a server call, and building a drop-action runnable reads the
	 * command cache. Any other type returns null.
	 */
	private CommandRunnable createCommandRunnable(String theStepType, String theCommandName, String theCommandCode) {
		if (theStepType.equals(MacroStepType.Viewer.toString())
				|| theStepType.equals(MacroStepType.Macro.toString())) {
			return new ViewerCommandRunnable(theStepType, theCommandCode);
		} else if (theStepType.equals(MacroStepType.OSAction.toString())) {
			return new OsCommandRunnable(theCommandName, theCommandCode);
		} else if (theStepType.equalsIgnoreCase(MacroStepType.DROPACTION.toString())) {
			return new DropActionCommandRunnable(theCommandName, theCommandCode);
		}
		return null; // Not running any command
	}
	/**
	 * Invoked by getSource through reflection as "get" plus the simple name of a command's
	 * superclass, so this and the other getters named like it must keep their names and stay
	 * public. A render window under a key image window falls to the warning branch; the single and
	 * fusion render controls are excluded.
	 */
	public AbstractSeriesWindow getAbstractSeriesWindowCommandAdapter() {
		AbstractSeriesWindow theWindow = null;
		if (itsExecuteObject instanceof AbstractSeriesWindow) {
			theWindow = (AbstractSeriesWindow) itsExecuteObject;
		} else if (itsExecuteObject instanceof RenderWindow && isNotKeyImageWindowParent()) {
			theWindow = ((RenderWindow) itsExecuteObject).getOwner()
					.getSeriesWindow();
		} else if (itsExecuteObject instanceof ImageWindow) {
			theWindow = ((ImageWindow) itsExecuteObject)
					.getSeriesWindow();
		} else if (itsExecuteObject instanceof hdrcRenderControl
				&& !(itsExecuteObject instanceof RenderControlSingle
						|| itsExecuteObject instanceof RenderControlFusion)) {
			theWindow = (AbstractSeriesWindow) ((hdrcRenderControl) itsExecuteObject)
					.getParent();
		} else {
			itsLogger.warn("Invalid window type to get the AbstractSeriesWindow.");
		}
		return theWindow;
	}

	/**
	 * Casts the execute object to RenderWindow, so callers test instanceof RenderWindow first; the
	 * && in each caller short-circuits the call otherwise.
	 */
	private boolean isNotKeyImageWindowParent() {
		return !(((RenderWindow) itsExecuteObject).getOwner() instanceof KeyImageWindow);
	}
	
	/**
	 * Climbs owner links to the content pane: four links up from a series window, two from a study
	 * window, one from a manager; thumbnail viewers and patient dashboards go through their
	 * associated manager. Returns null with a warning for any other source.
	 */
	public ImageViewerContentPane getAppWindowCommandAdapter() {
		ImageViewerContentPane theWindow = null;
		if (itsExecuteObject instanceof ThumbnailViewer) {
			theWindow = ((ThumbnailViewer) itsExecuteObject)
					.getAssociatedStudyWindowManager().getOwner();
		} else if (itsExecuteObject instanceof PatientDashboard) {
			theWindow = ((PatientDashboard) itsExecuteObject)
					.getAssociatedStudyWindowManager().getOwner();
		} else if (itsExecuteObject instanceof RenderWindow && isNotKeyImageWindowParent()) {
			theWindow = ((RenderWindow) itsExecuteObject).getOwner()
					.getSeriesWindow().getOwner().getOwner().getOwner()
					.getOwner();
		} else if (itsExecuteObject instanceof ImageWindow) {
			theWindow = ((ImageWindow) itsExecuteObject)
					.getSeriesWindow().getOwner().getOwner().getOwner()
					.getOwner();
		} else if (itsExecuteObject instanceof AbstractSeriesWindow) {
			theWindow = ((AbstractSeriesWindow) itsExecuteObject).getOwner()
					.getOwner().getOwner().getOwner();
		} else if (itsExecuteObject instanceof hdrcRenderControl) {
			theWindow = ((AbstractSeriesWindow) ((hdrcRenderControl) itsExecuteObject)
					.getParent()).getOwner().getOwner().getOwner().getOwner();
		} else if (itsExecuteObject instanceof StudyWindow) {
			theWindow = ((StudyWindow) itsExecuteObject).getOwner().getOwner();
		} else if (itsExecuteObject instanceof StudyWindowManager) {
			theWindow = ((StudyWindowManager) itsExecuteObject).getOwner();
		} else if (itsExecuteObject instanceof ImageViewerContentPane) {
			theWindow = (ImageViewerContentPane) itsExecuteObject;
		} else if (itsExecuteObject instanceof ImageViewerContainer) {
			theWindow = ((ImageViewerContainer) itsExecuteObject)
					.getImageViewerContentPane();
		} else {
			itsLogger.warn("Invalid image type to get the image viewer container pane.");
		}
		return theWindow;
	}
	
	/**
	 * Climbs two owner links from a series window to its study window; a manager gives the first
	 * entry of its window array, and thumbnail viewers and dashboards give their manager's primary
	 * study window.
	 */
	public StudyWindow getStudyWindowCommandAdapter() {
		StudyWindow theWindow = null;
		if (itsExecuteObject instanceof ThumbnailViewer) {
			theWindow = ((ThumbnailViewer) itsExecuteObject)
					.getAssociatedStudyWindowManager().getPrimaryStudyWindow();
		} else if (itsExecuteObject instanceof PatientDashboard) {
			theWindow = ((PatientDashboard) itsExecuteObject)
					.getAssociatedStudyWindowManager().getPrimaryStudyWindow();
		} else if (itsExecuteObject instanceof RenderWindow && isNotKeyImageWindowParent()) {
			theWindow = ((RenderWindow) itsExecuteObject).getOwner()
					.getSeriesWindow().getOwner().getOwner();
		} else if (itsExecuteObject instanceof hdrcRenderControl) {
			theWindow = ((AbstractSeriesWindow) ((hdrcRenderControl) itsExecuteObject)
					.getParent()).getOwner().getOwner();
		} else if (itsExecuteObject instanceof AbstractSeriesWindow) {
			theWindow = ((AbstractSeriesWindow) itsExecuteObject).getOwner()
					.getOwner();
		} else if (itsExecuteObject instanceof StudyWindow) {
			theWindow = (StudyWindow) itsExecuteObject;
		} else if (itsExecuteObject instanceof ImageWindow) {
			theWindow = ((ImageWindow) itsExecuteObject).getSeriesWindow()
					.getOwner().getOwner();
		} else if (itsExecuteObject instanceof StudyWindowManager) {
			theWindow = (((StudyWindowManager) itsExecuteObject)
					.getWindows()[0]);
		} else {
			itsLogger.warn("Invalid viewer type to get the Study Window.");
		}
		return theWindow;
	}
	// To Find the particular TorvodorBrowser 
	private TorvodorBrowser getTorvodorBrowser(Object theKeyEventSource) {
		TorvodorBrowser anTorvodorBrowser = null;
		Component theSource = (Component) theKeyEventSource;
		while (theSource != null) {
			if (theSource instanceof JRootPane) {
				Container aContainer = theSource.getParent();
				if (aContainer instanceof TorvodorBrowser) {
					anTorvodorBrowser = (TorvodorBrowser) aContainer;
				}
				theSource = null;
			} else
				theSource = theSource.getParent();
		}
		return anTorvodorBrowser;
	}	
	@Override
	public void keyPressed(KeyEvent theKeyEvent) {
		// Modifiers are recorded before execution so commands run by the macro can read them.
		setModifiers(theKeyEvent.getModifiers());
		// Without a source there is nothing to run against, so no step runs.
		if(theKeyEvent.getSource()==null){
			itsLogger.warn("Execute object is null. Macro execution will be terminated.");
			return;
		}
		TorvodorBrowser anTorvodorBrowser = getTorvodorBrowser(theKeyEvent.getSource());
		// A source inside a browser window runs with the browser as execute object; otherwise the
		// source itself is used and the browser flag is cleared.
		if ((anTorvodorBrowser != null)
				&& (anTorvodorBrowser instanceof TorvodorBrowser)) {
			itsTorvodorBrowser = true;
			execute(anTorvodorBrowser);
		} else {
			itsTorvodorBrowser = false;
			execute(theKeyEvent.getSource());
		}
	}
	
	/**
	 * The casts assume the series window owning the image window is 2D; sources other than render
	 * windows, image windows and 2D series windows give null.
	 */
	public Series2DWindow getSeriesWindowCommandAdapter() {
		Series2DWindow theWindow = null;
		if (itsExecuteObject instanceof RenderWindow && isNotKeyImageWindowParent()) {
			theWindow = (Series2DWindow) ((RenderWindow) itsExecuteObject)
					.getOwner().getSeriesWindow();
		} else if (itsExecuteObject instanceof ImageWindow) {
			theWindow = (Series2DWindow) ((ImageWindow) itsExecuteObject)
					.getSeriesWindow();
		} else if (itsExecuteObject instanceof Series2DWindow) {
			theWindow = (Series2DWindow) itsExecuteObject;
		} else {
			itsLogger.warn("Invalid series window command adapter.");
		}
		return theWindow;
	}
	
	/**
	 * Matches only render windows owned by a key image window, which the other getters exclude;
	 * for a series key image window the first image window is cast to KeyImageWindow.
	 */
	public KeyImageWindow getKeyImageCommandAdapter() {
		KeyImageWindow theWindow = null;
		if (itsExecuteObject instanceof RenderWindow && !isNotKeyImageWindowParent()) {
			theWindow = (KeyImageWindow) ((RenderWindow) itsExecuteObject)
					.getOwner();
		} else if (itsExecuteObject instanceof KeyImageWindow) {
			theWindow = (KeyImageWindow) itsExecuteObject;
		} else if (itsExecuteObject instanceof SeriesKeyImageWindow) { // Condition for launch key images
			theWindow = (KeyImageWindow) ((SeriesKeyImageWindow) itsExecuteObject)
					.getFirstImageWindow();
		} else {
			itsLogger.warn("Invalid key image command adapter.");
		}
		return theWindow;
	}
	
	/**
	 * Any render control's parent is cast to a 3D series window, so this getter assumes the
	 * control sits directly in one.
	 */
	public AbstractSeries3DWindow getThreeDWindowCommandAdapter() {
		AbstractSeries3DWindow theWindow = null;
		if (itsExecuteObject instanceof AbstractSeries3DWindow) {
			theWindow = (AbstractSeries3DWindow) itsExecuteObject;
		} else if (itsExecuteObject instanceof hdrcRenderControl) {
			theWindow = (AbstractSeries3DWindow) ((hdrcRenderControl) itsExecuteObject)
					.getParent();
		} else {
			itsLogger.warn("Invalid ThreeD window command adapter");
		}
		return theWindow;
	}
	
	/**
	 * The series key image window test comes before the 2D series window test, and the QC manager
	 * test before the plain manager test, so those types take their own paths.
	 */
	public ImageWindow getImageWindowCommandAdapter() {
		ImageWindow theWindow = null;
		if (itsExecuteObject instanceof RenderWindow && isNotKeyImageWindowParent()) {
			theWindow = ((RenderWindow) itsExecuteObject)
					.getOwner();
		} else if (itsExecuteObject instanceof ImageWindow) {
			theWindow = (ImageWindow) itsExecuteObject;
		} else if (itsExecuteObject instanceof SeriesKeyImageWindow) {
			theWindow = ((SeriesKeyImageWindow) itsExecuteObject)
					.getFirstImageWindow();
		} else if (itsExecuteObject instanceof Series2DWindow) {
			theWindow = ((Series2DWindow) itsExecuteObject)
					.getFirstImageWindow();
		} else if (itsExecuteObject instanceof StudyWindow) {
			theWindow = ((StudyWindow) itsExecuteObject)
					.getFirstImageWindow();
		} else if (itsExecuteObject instanceof QCStudyWindowManager) {
			theWindow = ((QCStudyWindowManager) itsExecuteObject)
					.getSeriesWindowManager().getModifiableSeriesWindow()
					.getFirstImageWindow();
		} else if (itsExecuteObject instanceof StudyWindowManager) {
			theWindow = ((StudyWindowManager) itsExecuteObject)
					.getPrimaryStudyWindow().getFirstImageWindow();
		} else {
			itsLogger.warn("Invalid image window command adapter");
		}
		return theWindow;
	}
	
	@SuppressWarnings("unused")
	private abstract class CommandRunnable extends Thread {
		/**
		 * Set by every runSafetyCheck, whatever its verdict.
		 */
		protected boolean isSafetyCheckDone;
		public abstract CommandSafetyRunResult runSafetyCheck();
		public boolean runInEDT() {
			return false;
		}
		
		/**
		 * This method will handle the necessary clean-up when the thread is interrupted and in turn terminates the current Macro execution.
		 * @param itsErrorMessage
		 */
		public void interruptThread(String itsErrorMessage ) {
			// Setting the outer flag is what stops the remaining steps; interrupting the thread
			// object only matters when the step was started as a thread.
			hasOneMacroTerminated = true;
			itsLogger.error(itsErrorMessage);
			this.interrupt();
		}
	}
	
	/**
	 * Verdict of a safety check with its message; the message is null or empty when the step may
	 * run.
	 */
	private class CommandSafetyRunResult {
		private boolean itsCommandSafeToRunFlag;
		private String itsSafetyChekMessage;
		
		public CommandSafetyRunResult(boolean isCommandSafeToRun , String theErrorMessage) {
			itsCommandSafeToRunFlag = isCommandSafeToRun;
			itsSafetyChekMessage = theErrorMessage;
		}
		
		public boolean isCommandSafeToRun() {
			return itsCommandSafeToRunFlag;
		}
		
		public String getErrorMessage() {
			return itsSafetyChekMessage;
		}
	}

	/**
	 * Runs a viewer command on the step's source, or for Macro steps the nested macro; always on
	 * the event thread.
	 */
	private class ViewerCommandRunnable extends CommandRunnable {
		/**
		 * Simple class names of execute objects recognized when a viewer command asks for its
		 * source adapter.
		 */
		private static final String SERIES_KEY_IMAGE_WINDOW = "SeriesKeyImageWindow";
		private static final String IMAGEWINDOW = "ImageWindow";
		private static final String STUDYWINDOW = "StudyWindow";
		private static final String STUDY_WINDOW_MANAGER = "StudyWindowManager";
		private static final String SERIES_2D_WINDOW = "Series2DWindow";
		private static final String HEAVYWEIGHT_RENDER_WINDOW = "HeavyweightRenderWindow";

		/**
		 * Superclass simple names that map to a public getter named "get" plus the same name on
		 * the outer adapter.
		 */
		private static final String ABSTRACT_SERIES_WINDOW = "AbstractSeriesWindowCommandAdapter";
		private static final String APP_WINDOW = "AppWindowCommandAdapter";
		private static final String IMAGE_WINDOW = "ImageWindowCommandAdapter";
		private static final String KEY_IMAGE = "KeyImageCommandAdapter";
		private static final String SERIES_WINDOW = "SeriesWindowCommandAdapter";
		private static final String STUDY_WINDOW = "StudyWindowCommandAdapter";
		private static final String THREE_D_WINDOW = "ThreeDWindowCommandAdapter";
		/**
		 * For this command the execute object itself is used when the active viewer has no primary
		 * study window.
		 */
		private static final String ORDER_VIEWER = "Order Viewer";	

		private String itsCommandCode;
		private String itsStepType;

		public ViewerCommandRunnable(String theStepType, String theCommandCode) {
			itsStepType = theStepType;
			itsCommandCode = theCommandCode;
		}
		
		@Override
		public CommandSafetyRunResult runSafetyCheck() {
			boolean isSafeTorRunMacro = true;
			String anErrorMessage = null;
			if (itsStepType.equals(MacroStepType.Viewer.toString())) {
				boolean isBothReviewSupportsCommand = itsBothReviewSupportedCommands
						.contains(itsCommandCode);
				if (!isBothReviewSupportsCommand) {
					anErrorMessage = getWarningMessageForMacro(itsCommandCode,itsMacroCode);
					if (!StringUtils.isNullOrEmpty(anErrorMessage)) {
						isSafeTorRunMacro = false;
					}
				}
			} else if (!danglingReferenceMacroCheck(itsCommandCode)) {
				isSafeTorRunMacro = false;
				// itsCommandName is the outer field, set by executeActions just before this
				// runnable was built.
				anErrorMessage = "Dangling reference of '"+ itsCommandName+ "' as Macro Step. Delete this Macro Step to Execute the Macro\n";
			}
			isSafetyCheckDone = true;
			return new CommandSafetyRunResult(isSafeTorRunMacro , anErrorMessage);
		}
		
		@Override
		public void run() {
			if (!isSafetyCheckDone) {
				itsLogger.error("Skipping the command " + itsCommandName + ". Safety check was not run for the command");
				return;
			}
			try {
				if (itsStepType
						.equals(MacroStepType.Viewer.toString())) {

					ViewerCommand aCommand = ViewerCommand
							.getViewerCommand(itsCommandCode);
					String aCommandName = aCommand.getCommandName();
					String aCommandClass = aCommand.getCommandClass();
					boolean useSourceCommadAdapter = aCommand.useSourceCommadAdapter();
					
					// The adapter is created from the full command class string, while the class
					// lookup below uses only its first word.
					CommandAdapter aCommandAdapter = CommandFactory
							.createCommandAdapter(aCommandClass);

					Class aClass = null;
					Class aParentClass = null;
					try {
						// Only the part of the command class before the first space is used,
						// resolved in com.torvodor.viewer.command. For example, "Foo bar" loads
						// com.torvodor.viewer.command.Foo. Its superclass decides which adapter
						// getter supplies the source.
						aClass = Class
								.forName("com.torvodor.viewer.command."
										+ aCommandClass.split(" ")[0]);
						aParentClass = aClass.getSuperclass();
					} catch (Exception anException) {
						interruptThread("Invalid command class '"+ itsCommandName + "' for the '"
								+ aCommandClass + "' command class");
						itsLogger.warn("KeyboardEventManager: error during key mapping: ",anException);
						return;
					}
					// A null source triggers the fallback to the active viewer's study windows.
					Object anObject = getSource(aParentClass, useSourceCommadAdapter);
					if (anObject == null) {
						// Fallback order: the active viewer's primary study window, then its first
						// study window, except that the order-viewer command keeps the execute
						// object; with no study window at all, only the order-viewer command still
						// runs.
						ImageViewerContainer viewer = ViewerApplicationState.getActiveViewer();
						if (viewer != null) {
							ImageViewerContentPane imageViewerContentPane = viewer.getImageViewerContentPane();
							if (imageViewerContentPane != null) {
								StudyWindowManager studyWindowManager = imageViewerContentPane.getStudyWindowManager();
								if (studyWindowManager.getPrimaryStudyWindow() != null) {
									anObject = studyWindowManager.getPrimaryStudyWindow();
								} else if (studyWindowManager.getFirstStudyWindow() != null) {
									// Setting the StudyWindow if the Series is only being selected without opening, but skipping the case for Order Viewer Macros
									if (studyWindowManager.getFirstStudyWindow() != null 
											&& aCommandName.equalsIgnoreCase(ORDER_VIEWER)) {
										anObject = itsExecuteObject;
									} else {
										anObject = studyWindowManager.getFirstStudyWindow();
									}
								} else if (aCommandName.equalsIgnoreCase(ORDER_VIEWER)) {
									anObject = itsExecuteObject;
								} else {
									itsLogger.warn("Invalid Study window for executing Macros in Macro Command Adaper");
								}
							}
						}	
						if (anObject == null) {
							interruptThread("Invalid command adapter for '"+ aCommandName+ "'. Macro will terminate its process");
							itsLogger.warn("Invalid command adapter for '"+ aCommandName + "'.");
							return;
						}	
					}
					if(itsWorklistLauncher!=null){
						aCommandAdapter.execute(anObject, itsWorklistLauncher);
					}else{
						aCommandAdapter.execute(anObject);
					}
					// Prompts for or saves the comment configured on the toolbar action of this
					// command after it has run.
					processForComments(ActionButtonManager.getInstance().getToolBarAction(itsCommandCode));
					// Sleeps the macro delay in whatever thread runs this step before it returns.
					sleep(itsSleepTime * 1000L);
				} else {
					// A Macro step runs the macro named by its command code through
					// executeActions, sharing the execute object and termination flag with the
					// calling macro.
					executeActions(itsCommandCode);
				}
			} catch (Exception theException) {
				// An exception whose message is "INVALID WINDOW" is not logged with a stack trace,
				// but it still ends the macro.
				if (!"INVALID WINDOW".equals(theException.getMessage()))
					itsLogger.warn(
						"Exception while executing the Viewer command for the Macro.",
						theException);
				interruptThread("Exception while executing the viewer command '" + itsCommandName + "'. Macro will terminate its process.");
			}
		}

		/**
		 * Method to check whether the Macro exist.
		 * @param theCommandCode
		 * @return
		 */
		private boolean danglingReferenceMacroCheck(String theCommandCode) {
			for (MacroDto aMacroDto : MacroManager.getInstance().getMacrosList()) {
				if (aMacroDto.getMacroCode().equalsIgnoreCase(MacroManager.getInstance().getCodeByName(theCommandCode))) {
					return true;
				}
			}
			return false;
		}

		/**
		 * With a source adapter, picks a getter from the execute object's simple class name.
		 * Otherwise walks up the command class's superclasses until one reaches CommandAdapter,
		 * which passes the execute object unchanged, or one of the adapter names, which invokes
		 * the matching getter. Example: Foo extends StudyWindowCommandAdapter gives
		 * getStudyWindowCommandAdapter().
		 */
		private Object getSource(Class theParentClass, boolean useSourceCommadAdapter) {
			while (true) {
				if (useSourceCommadAdapter) {
					String objectName = itsExecuteObject.getClass().getName();
					// Simple class name, e.g. "com.torvodor.viewer.container.StudyWindow" becomes
					// "StudyWindow". A subclass with its own name matches none of the cases.
					String className = objectName.substring(objectName.lastIndexOf(".") + 1);
					switch (className) {
					case SERIES_2D_WINDOW:
					case HEAVYWEIGHT_RENDER_WINDOW:
						return getSeriesWindowCommandAdapter();
					case STUDYWINDOW:
					case STUDY_WINDOW_MANAGER:
						return getStudyWindowCommandAdapter();
					case IMAGEWINDOW:
						return getImageWindowCommandAdapter();
					case SERIES_KEY_IMAGE_WINDOW:
						return getKeyImageCommandAdapter();
					default:
						itsLogger.warn("Unable to find the commandAdapter for "+ className);
						return null;
					}
				} else {
					String theParentClassName = theParentClass.getName();
					theParentClassName = theParentClassName
							.substring(theParentClassName.lastIndexOf(".") + 1);
					// A command deriving directly from CommandAdapter needs no adapter lookup and
					// gets the execute object as is.
					if(theParentClassName.equalsIgnoreCase("CommandAdapter")){//Skip executing CommandAdapter methods for the Macro Steps.
						return itsExecuteObject;
					}
					switch (theParentClassName) {
					case ABSTRACT_SERIES_WINDOW:
					case APP_WINDOW:
					case IMAGE_WINDOW:
					case KEY_IMAGE:
					case SERIES_WINDOW:
					case STUDY_WINDOW:
					case THREE_D_WINDOW:
						try {
							// getMethod finds only public methods, so the adapter getters must
							// stay public.
							Method aMethod = MacroCommandAdapter.this.getClass().getMethod("get" + theParentClassName);
							return aMethod.invoke(MacroCommandAdapter.this);
						} catch (Exception theException) {
							itsLogger.error("Exception while run the Macro method using reflection",theException);
							interruptThread("Invalid command adapter to execute the macros.");
							return null;
						} 

					default:
						// No name matched, so the next pass tests the superclass one level higher.
						theParentClass = theParentClass.getSuperclass();
						continue;
					}
				}
			}

		}

		public boolean runInEDT() {
			return true;
		}
	}
	
	/**
	 * Publishes XML context, saves a JPEG of the active image, or both, depending on the command
	 * type. The command comes from the cache at construction, and a missing entry leaves it null,
	 * which runSafetyCheck reports.
	 */
	private class DropActionCommandRunnable extends CommandRunnable {
		/**
		 * Mode value passed to DropJPEGRequest for the active-image drop.
		 */
		private static final int JPEGDropMode_ActiveImage = 1;
		private MacroCustomCommand command = null;
		@Override
		public boolean runInEDT() {
			return runDropActionsInEDT;
		}
		
		private DropActionCommandRunnable(String commandName , String commandcode) {
			command=itsDropActionCommands.get(commandcode);
		}
		/**
		 * Takes one of three paths. Startup and shutdown events publish at application level, a
		 * browser source publishes without a study, and other sources publish a study summary.
		 * Returns true only when a study-level publish reports success, and only then logs the
		 * drop event to the server. Local studies are refused because the XML must come from a
		 * server.
		 */
		private Boolean handleXMLDrop() {
			Boolean xmlDrop = false;
			MacroManager aMacroManagerInstance = MacroManager.getInstance();
			Study aStudy = null;
			StudyManager aStudyManager = null;
			String aServerURL = null;
			String studyInstanceUID = null;
			String seriesInstanceUID = null;
			try{
				if (itsExecuteObject instanceof LocalStudySummary) {
					itsLogger.info("XML drop action failed: Requires server to retrieve the xml. XML drop is not supported for local study");
					return false;
				}
	
				com.torvodor.viewer.integration.xml.ThirdPartyIntegrationManager manager = new com.torvodor.viewer.integration.xml.ThirdPartyIntegrationManager(aMacroManagerInstance.getUserId(),command);

				
					// The drop location is either the configured XML file or a timestamped file in
					// the configured directory.
					manager.setDropLocation(isValidXMLLocation(command.getWorkingDirectory()));
					
					// Starts at application level; the study paths below raise it to study or
					// series level before publishing.
					manager.setCustomCommandDropExecutionLevel("ApplicationLevel");					
					manager.setCustomCommandCode(command.getKey().getCommandCode());
					manager.setCustomCommandName(command.getKey().getCommandName());
					
					// These events ignore the execute object entirely.
					if (SPECIAL_STARTUP_SHUTDOWN_EVENTS.contains(command.getAction()) ) {
						
						StudyLocator aStudyLocator = new StudyLocator(aMacroManagerInstance.getServerURL(), aMacroManagerInstance.getUserId(), null);
						
						// Without an application type, a second integration manager publishes
						// directly. Otherwise the external application is launched, or destroyed
						// for Destroy and Logout, matched ignoring case against the event names.
						if(StringUtils.isNullOrEmpty(command.getApplicationType()))
						{
							com.torvodor.util.ThirdPartyIntegrationManager aManager = new com.torvodor.util.ThirdPartyIntegrationManager(aMacroManagerInstance.getUserId(),command);
							aManager.setDropLocation(isValidXMLLocation(command.getWorkingDirectory()));
							aManager.setCustomCommandCode(command.getKey().getCommandCode());
							aManager.setCustomCommandName(command.getKey().getCommandName());
							aManager.publishContext(command.getAction(),aMacroManagerInstance.getServerURL());
						}
						else
						{
							String anEvent = "launchapplication";
							if (command.getAction().equalsIgnoreCase((StudyContextPublisher.EventType.Destroy.name()))
									|| command.getAction().equalsIgnoreCase((StudyContextPublisher.EventType.Logout.name()))) {
								anEvent = "destroyapplication";
							} 
							ExternalAppsLoginManager.getInstance().launchandPublishXMLIntegrationApplication(anEvent, aStudyLocator, manager);
						}
						// The locator was just built, so the server URL always comes from it here.
						aServerURL = aStudyLocator != null?aStudyLocator.getServerURL():null;
						
					} else if(itsExecuteObject instanceof TorvodorBrowser){
						// A browser source publishes without any study, and xmlDrop stays false,
						// so no drop event is logged.
						manager.publishContext(command.getAction(),ViewerApplication.getServerRootURL(),false, "");
						aServerURL = ViewerApplication.getServerRootURL();
					} else {
						if (itsExecuteObject instanceof Study) {
							manager.setCustomCommandDropExecutionLevel("StudyLevel");
							Study study = (Study) itsExecuteObject;
							StudySummary studySummary = manager.getStudySummary(study);
							studyInstanceUID = study.getStudyInstanceUID();
							StudyLocator aStudyLocator = new StudyLocator(aMacroManagerInstance.getServerURL(), aMacroManagerInstance.getUserId(), null);
							xmlDrop = manager.publishContext(command.getAction(), studySummary, null, aStudyLocator, command.getWorkingDirectory(), null, null);
							aServerURL = aStudyLocator != null?aStudyLocator.getServerURL():null;
						} else {
							// For window sources, the window's study is added to the report's
							// comparison studies and the whole set is sent along; the locator
							// comes from the study manager, or a default one built from the macro
							// manager's server and user.
							StudyWindow studyWindow = getCorrespondingStudyWindow();
							List<Study> anComparisonList = null;
							StudySummary studySummary = null;
							StudyLocator aStudyLocator = null;
				
							if (studyWindow != null) {
								aStudyManager = studyWindow.getStudyManager();
								aStudy = studyWindow.getStudy();
								if (aStudyManager != null && aStudy != null) {
									aStudyManager.addComparisonStudyInReport(aStudy);
									Set<Study> aStudies = aStudyManager.getListOfComparisonStudiesInReport();
									anComparisonList = new ArrayList<Study>();
									anComparisonList.addAll(aStudies);
									aStudyLocator = aStudyManager.getStudyLocator(aStudy.getStudyInstanceUID());
								}
							}
							if(aStudyLocator == null){
								aStudyLocator = new StudyLocator(aMacroManagerInstance.getServerURL(), aMacroManagerInstance.getUserId(), null);
							}
							manager.setCustomCommandDropExecutionLevel("StudyLevel");
							// With no study from a window, the execute object itself is
							// summarized; a source that yields no summary ends the drop with
							// false.
							Object executeObject = aStudy != null? aStudy : itsExecuteObject;
							studySummary = manager.getStudySummary(executeObject);
							if(studySummary == null){
								itsLogger.info("XML drop action failed. Invalid execute object");
								return false;
							}
							studyInstanceUID = studySummary.getStudyInstanceUid();

							// Auto-publishing is switched on before every study-level publish.
							ThirdPartySyncButtonManager.getInstance().setAutoPublishStudyContext(true);
							if ("SeriesOpen".equalsIgnoreCase(command.getAction())) {
								manager.setCustomCommandDropExecutionLevel("SeriesLevel");
								// Null unless the execute object is a series window whose image
								// set has a first image.
								seriesInstanceUID = getSeriesInstanceUID();
								xmlDrop = manager.publishContext(command.getAction(),studySummary, seriesInstanceUID,null, aStudyLocator,"",null, anComparisonList);
							} else {
								xmlDrop = manager.publishContext(command.getAction(),studySummary, null,aStudyLocator, "", null,anComparisonList);
							}
							aServerURL = aStudyLocator != null?aStudyLocator.getServerURL():null;
						}
					}if(xmlDrop && manager.isStudyOrSeriesLevel()){
						try {
							if(aServerURL == null){
								aServerURL = ViewerApplication.getServerRootURL();
							}
							TorvodorEventServiceClient anTorvodorEventServiceClient=WebServiceClientCache.getInstance().getTorvodorEventServiceClient(aServerURL);
							// Uses the reference XML application name when set, else the command
							// name.
							String anXMLApplicationName = StringUtils.isNullOrEmpty(command.getRefXMLApplicationName())?command.getKey().getCommandName():command.getRefXMLApplicationName();
							anTorvodorEventServiceClient.logAdhocXMLDropEvent(command.getKey().getCommandName(), command.getAction(), anXMLApplicationName, studyInstanceUID, seriesInstanceUID);
						} 
						catch (Exception aLogEventException) {
							itsLogger.warn("Failed to log viewing study started event", aLogEventException);
						}
					}
				
			} catch(Exception exception){
				itsLogger.error("Error while performing xml drop", exception);
				// Any exception anywhere in the drop counts as a failed XML drop.
				xmlDrop = false;
			}
			return xmlDrop;
		}
		
		/**
		 * Returns an empty string for a null or empty path, the path unchanged when it ends in
		 * ".xml", and otherwise a file in that directory. Example: "C:\drop" becomes "C:\drop\"
		 * plus the 17-digit timestamp of the default pattern plus ".xml".
		 */
		private String isValidXMLLocation(String filePath) {
			StringBuilder aFilePath = new StringBuilder();
			if(!StringUtils.isNullOrEmpty(filePath)){
				if (filePath.endsWith(".xml"))
					aFilePath.append(filePath);
				else {
					if (!filePath.endsWith("\\"))
						aFilePath.append(filePath).append("\\");
					else
						aFilePath.append(filePath);
					boolean anUseUTCTimeZone = false;
					// If the useUTCTimeZone is true, we should convert current time to UTC time.
					// Otherwise use current time directly.
					anUseUTCTimeZone = PreferenceManager.getInstance().getServerConfiguration()
							.isFeatureEnabled(ENABLE_UTC_TIME_ZONE);
					String aXMLTimeStampFormat = PreferenceManager.getInstance().getServerConfiguration()
							.getTorvodorServerProperty(THIRD_PARTY_TIME_FORMAT_PATTERN, DEFAULT_DATE_FORMAT_PATTERN);
					// The pattern comes from the server configuration, so an unusual pattern
					// changes the file names directly.
					SimpleDateFormat formatter = new SimpleDateFormat(aXMLTimeStampFormat);
					if (anUseUTCTimeZone) {
						formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
					}
					String aCurrentTime = formatter.format(new Date(System.currentTimeMillis()));
					aFilePath.append(aCurrentTime).append(".xml");
				}
			}
			return aFilePath.toString();
		}
		
		/**
		 * Writes a JPEG of the active image of the corresponding study window into the command's
		 * working directory, with annotations and overlays as the command specifies; true unless
		 * an exception occurs.
		 */
		private Boolean handleJPEGDrop(){
			boolean handleDrop = false;
			try{
				DropJPEGRequest aDropJPEGRequest = new DropJPEGRequest(getCorrespondingStudyWindow(),command.getWorkingDirectory(),JPEGDropMode_ActiveImage,command.isSaveAnnotation(),command.isSaveOverLays());
				aDropJPEGRequest.dropJPEG();
				handleDrop = true;
			}catch(Exception ex){
				itsLogger.error("Exception while dropping file as JPEG: ",ex);
			}
			return handleDrop;
		}
		
		/**
		 * The XML part runs only when action and template are both set; the JPEG part is always
		 * attempted. Both must succeed for true, so an application-level XML drop, which returns
		 * false, makes the result false.
		 */
		private Boolean handleBothDrop(){
			boolean xmlDropStatus = false;
			if(isDropEventAvailable()){
				xmlDropStatus = handleXMLDrop();
			}else{
				itsLogger.error("Custom Command Action Event or Translation Template Value is null for: " + command.getKey().getCommandName());
			}
			itsLogger.info("xml drop status : "+xmlDropStatus);
			Boolean jpegDropStatus = handleJPEGDrop();
			itsLogger.info("JPEG drop status : "+jpegDropStatus);
			return xmlDropStatus && jpegDropStatus;
		}


		@Override
		public CommandSafetyRunResult runSafetyCheck() {
			boolean isSafeToRunCommand = true;
			String anErrorMessage = null;
			if (command==null) {
				isSafeToRunCommand = false;
				anErrorMessage = "Custom command with name '" + itsCommandName + "' doesn't exist. \n Please cleanup the dangling macro step to continue executing the macro further.";
			}else if("XML".equalsIgnoreCase(command.getCommandType()) && !isDropEventAvailable()) {
				isSafeToRunCommand = false;
				anErrorMessage = "Custom Command Action Event or Translation Template Value is null for: " + command.getKey().getCommandName();
			}
			isSafetyCheckDone = true;
			return new CommandSafetyRunResult(isSafeToRunCommand , anErrorMessage);
		}
		@Override
		public void run() {
			if(!isSafetyCheckDone) {
				itsLogger.error("Skipping the command " + itsCommandName + ". Safety check was not run for the command");
				return;
			}
			
			// The type is matched ignoring case; the handlers' results are only logged inside
			// them.
			if ("XML".equalsIgnoreCase(command.getCommandType())){
				handleXMLDrop();
			}
			else if ("JPEG".equalsIgnoreCase(command.getCommandType())){
				handleJPEGDrop();
			}
			else if ("both".equalsIgnoreCase(command.getCommandType())){
				handleBothDrop();
			}
			else{
				itsLogger.error("Drop Action not supported for drop type : "+command.getCommandType());
			}
			
			// Comment handling runs even for an unsupported drop type; the toolbar action is
			// looked up under "DropAction: " plus the command code.
			processForComments(ActionButtonManager.getInstance().getToolBarAction("DropAction: " + command.getKey().getCommandCode()));
		}
		
		private boolean isDropEventAvailable() {
			// Both the action event and the translation template must be non-empty.
			return !StringUtils.isNullOrEmpty(command.getAction())
					&&
					!StringUtils.isNullOrEmpty(command.getTranslationTemplate());
		}
		
	}

	/**
	 * Runs the OS Command of a macro step.
	 */
	private class OsCommandRunnable extends CommandRunnable {
		/**
		 * Shadows the outer itsCommandName, so this runnable's messages keep the step's own name
		 * even after the outer field moves on.
		 */
		private String itsCommandName;
		private MacroCustomCommand itsOsCommand;
		private OSActionProcess itsOSActionProcess;
		private String itsWorkingDirectory = null;

		private OsCommandRunnable(String theCommandName, String commandCode) {
			itsOSActionProcess = new OSActionProcess();
			itsCommandName = theCommandName;
			// Fetches the custom command from the server when the runnable is built; null when it
			// does not exist.
			itsOsCommand = itsMacroMgmtServiceClient.getCustomCommand(commandCode , itsCommandName);
		}

		@Override
		public CommandSafetyRunResult runSafetyCheck() {
			boolean isCommandSafeToRun = true;
			String anErrorMessage = "";
			if (itsOsCommand == null) {
				isCommandSafeToRun = false;
				anErrorMessage = "Os Command with name '" + itsCommandName+ "' doesn't exist. \n Please cleanup the dangling macro step to continue executing the macro further.\n";
			} else if (!itsOsCommand.isMultipleInstances() &&  itsOsCommand.getKey() != null && !MacroManager.getInstance().isExecutable(itsOsCommand.getKey().getCommandCode())) { 
				isCommandSafeToRun = false;
				anErrorMessage += "'"+ itsCommandName+ "' Os Command does not support multiple instances.\n'"
						+ itsCommandName+ "' Os Command does not support multiple instances. Please disconnect the current OS Command action and try again. Macro will terminate its process";
			} else if (StringUtils.isNullOrEmpty(itsOsCommand.getAction())) {
				isCommandSafeToRun = false;
				anErrorMessage += "'" + itsCommandName+ "' is not valid command to execute.\n'"
						+ itsCommandName+ "' is not valid command to execute. Macro will terminate its process."; 
			}
			isSafetyCheckDone = true;
			return new CommandSafetyRunResult(isCommandSafeToRun,anErrorMessage);
		}
		
		@Override
		public void run() {
			if (!isSafetyCheckDone) {
				itsLogger.error("Skipping the command " + itsCommandName + ". Safety check was not run for the command");
				return;
			}
			try {
				StudyWindow studyWindow = null;
				OsCommandExecutionInfoBean aStudyInfoBean = null;

				if (itsExecuteObject instanceof WorklistEntry) {
					aStudyInfoBean = MacroManager.getInstance().getStudyDetails((WorklistEntry)itsExecuteObject);
				} else {
					studyWindow = getCorrespondingStudyWindow();
					aStudyInfoBean = MacroManager.getInstance().getStudyDetails(studyWindow);
				}

				itsWorkingDirectory = MacroManager.getInstance().parseWindowsEnvValue(itsOsCommand.getWorkingDirectory());
				itsWorkingDirectory = MacroManager.getInstance().parseArgumentString(itsWorkingDirectory,aStudyInfoBean,studyWindow);

				// Checking and executing multiple Commands
				String[] aSeparateCommand = itsOsCommand.getAction().split("\n");
				boolean isURIExecution = false;
				for (String aCommand : aSeparateCommand) {
					if (!StringUtils.isNullOrEmpty(aCommand)) {
						aCommand = MacroManager.getInstance().parseWindowsEnvValue(aCommand);
						aCommand = MacroManager.getInstance().parseArgumentString(aCommand, aStudyInfoBean, studyWindow);
		
						// Once one line is a valid URI, the flag stays true for every later line
						// and for execute; lines [cmd, uri, cmd2] are added with false, true,
						// true.
						if (MacroManager.getInstance().isValidURI(aCommand)) {
							isURIExecution = true;
						}
		
						itsOSActionProcess.addAction(aCommand, isURIExecution, aStudyInfoBean);
					}
				}
				itsOSActionProcess.execute(itsWorkingDirectory,
						itsOsCommand.getKey().getCommandName(),
						itsOsCommand.isMultipleInstances(), isURIExecution,aStudyInfoBean);
				
				processForComments(ActionButtonManager.getInstance().getToolBarAction("OSAction: " + itsOsCommand.getKey().getCommandCode()));
				// This runs in the step's own thread, so the delay does not hold the event thread.
				sleep(itsSleepTime * 1000L);
			} catch (Exception theException) {
				itsLogger.error("Exception while executing the OS Commands. ", theException);
				interruptThread("Problem while executing '" + itsCommandName+ " ' Os Command. Macro will terminate its process.");
			}
		}
	}

	/**
	 * Does nothing without a toolbar action or comment type, or without a study window. With type
	 * "Standard Comment" and a stored comment, saves it to the study's shared comments silently;
	 * otherwise opens the comment dialog for the user.
	 */
	private void processForComments(ToolBarActionItem theToolBarAction) {
		String aCommentType = "";
		String aStandardComment = "";
		if (theToolBarAction != null) {
			aCommentType = theToolBarAction.getCommentsTypeForCommand();
			aStandardComment = theToolBarAction.getStandardComment();
		}
		if (!StringUtils.isNullOrEmpty(aCommentType)) {
			boolean isStandardComment = true;
			// True means the dialog is shown; it is false only for the "Standard Comment" type
			// with a non-empty stored comment.
			isStandardComment = !"Standard Comment".equalsIgnoreCase(aCommentType);
			if( StringUtils.isNullOrEmpty(aStandardComment)){
				isStandardComment = true;
			}
			StudyWindow aStudyWindow = getCorrespondingStudyWindow();
			if (aStudyWindow != null) {
				Study aStudy = aStudyWindow.getStudy();
				CommentDialog aCommentHistoryDialog = new CommentDialog(CommentDialog.SaveType.SAVE_TO_SHARED_COMMENTS.getValue(), "", isStandardComment, aStudy);
				if (isStandardComment) {
					aCommentHistoryDialog.setVisible(isStandardComment);
				} else {
					aCommentHistoryDialog.saveComment(aStandardComment);
				}
			}
		}
	}
	
	/**
	 * Only series-window sources give a series UID, read from the owner of the image set's first
	 * image; everything else gives null.
	 */
	private String getSeriesInstanceUID() {
		if (itsExecuteObject instanceof AbstractSeriesWindow) {
			AbstractSeriesWindow abstractSeriesWindow = (AbstractSeriesWindow) itsExecuteObject;
			if (abstractSeriesWindow != null) {
				ReadOnlyImageSet imageSet = abstractSeriesWindow.getImageSet();
				if (imageSet != null) {
					Image firstImage = imageSet.getFirstImage();
					if (firstImage != null) {
						return firstImage.getOwner().getSeriesInstanceUID();
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Resolves the study window from render windows, image windows, study windows, series windows
	 * or the QC manager. Otherwise it falls back to the active viewer's primary study window, then
	 * its first study window; it can still return null.
	 */
	private StudyWindow getCorrespondingStudyWindow() {
		StudyWindow studyWindow = null;
		if (itsExecuteObject instanceof HeavyweightRenderWindow) {
			HeavyweightRenderWindow aHeavyweightRenderWindow = (HeavyweightRenderWindow) itsExecuteObject;
			if (aHeavyweightRenderWindow != null) {
				ImageWindow anImageWindow = aHeavyweightRenderWindow.getOwner();
				if (anImageWindow != null) {
					studyWindow = anImageWindow.getSeriesWindow().getOwner().getOwner();
				}
			}
		} else if (itsExecuteObject instanceof ImageWindow) {
			ImageWindow aImageWindow = (ImageWindow) itsExecuteObject;
			if (aImageWindow != null) {
				studyWindow = aImageWindow.getSeriesWindow().getOwner().getOwner();
			}
		} else if (itsExecuteObject instanceof StudyWindow) {
			studyWindow = (StudyWindow) itsExecuteObject;
		} else if (itsExecuteObject instanceof AbstractSeriesWindow) {
			AbstractSeriesWindow abstractSeriesWindow = (AbstractSeriesWindow) itsExecuteObject;
			if (abstractSeriesWindow != null) {
				studyWindow = abstractSeriesWindow.getOwner().getOwner();
			}
		} else if (itsExecuteObject instanceof QCStudyWindowManager) {
			QCStudyWindowManager aQCStudyWindowManager = (QCStudyWindowManager) itsExecuteObject;
			studyWindow = aQCStudyWindowManager.getFirstStudyWindow();			
		}
		if (studyWindow == null) {
			ImageViewerContainer viewer = ViewerApplicationState.getActiveViewer();
			if (viewer != null) {
				ImageViewerContentPane imageViewerContentPane = viewer.getImageViewerContentPane();
				if (imageViewerContentPane != null) {
					StudyWindowManager studyWindowManager = imageViewerContentPane.getStudyWindowManager();
					if (studyWindowManager.getPrimaryStudyWindow() != null) {
						studyWindow = studyWindowManager.getPrimaryStudyWindow();
					} else if (studyWindowManager.getFirstStudyWindow() != null) {
						studyWindow = studyWindowManager.getFirstStudyWindow();
					} else {
						itsLogger.warn("Invalid Study window for executing Macros in Macro Command Adaper");
					}
				}
			}	
		}
		return studyWindow;
	}
	
	/**
	 *  Get the Warning message if Macro CommandEnds(Image/Non-image) 
	 *  in the context of the executing Image View(Non-image/Image)
	 *  
	 */
	private String getWarningMessageForMacro(String theCommandCode,
			String theMacroCode) {
		String errorMessage = null;
		ViewerCommand aCommand = ViewerCommand
				.getViewerCommand(theCommandCode);
		String aCommandName = aCommand.getCommandName();
		String aCommandClass = aCommand.getCommandClass();
		// Macro command executed from non-image view(viewer container in
		// Amicasbrowser) and macro includes image commands
		if (itsTorvodorBrowser && !aCommandClass.startsWith(AMICASBROWSER)) {
			errorMessage = String
					.format("%s%s'%s'%s", "'" + aCommandName + "'",
							" is a Image Macro Command cannot be executed from Non-Image View.Please Modify the Macro Steps in ",
							theMacroCode, " Macro and try again.\n");
		}
		// Macro command including non-image commands executed from within image
		// viewer
		else if (!itsTorvodorBrowser && aCommandClass.startsWith(AMICASBROWSER)) {
			errorMessage = String
					.format("%s%s'%s'%s", "'" + aCommandName + "'",
							" is a Non-Image Macro Command cannot be executed from Image View.Please Modify the Macro Steps in ",
							theMacroCode, " Macro and try again.\n");
		}
		return errorMessage;
	}

	/**
	 * Both keys are always stored, with null values allowed; a specialty of "None" in any case is
	 * stored as null.
	 */
	private void addToOtherExamInfo(
			HashMap<ConditionTarget.OtherExamInfoTag, String> anOtherExamInfo,
			String facility, String specialty) {
		anOtherExamInfo.put(ConditionTarget.OtherExamInfoTag.Facility, facility);
		specialty = NONE.equalsIgnoreCase(specialty) ? null : specialty;
		anOtherExamInfo.put(ConditionTarget.OtherExamInfoTag.Specialty,
				specialty);
	}

	/**
	 * Checks whether the MacroSteps are valid or not. This checks whether the MacroSteps used for Primary Exam launch
	 * having only xml steps or not.
	 * @param aMacroStepDtos
	 * @return
	 */
	private boolean isValidMacro(List<MacroStepDto> aMacroStepDtos){

		MacroCustomCommand command;

		for(MacroStepDto macroStepDto: aMacroStepDtos) {
			if (MacroStepType.DROPACTION.toString().equalsIgnoreCase(macroStepDto.getStepType())) {
				command = getMacroCustomCommand(macroStepDto.getCommandCode(),macroStepDto.getCommandName());

				if(hasPrimaryExamLaunch && command != null && ! "XML".equalsIgnoreCase(command.getCommandType())) {
					return false;
				}
			}
		}
		return true;
	}
	
	private MacroCustomCommand getMacroCustomCommand(String commandCode, String commandName) {
		
		// Only non-null results are cached, and a later fetch for the same code replaces the
		// cached command.
		MacroCustomCommand command = itsMacroMgmtServiceClient.getCustomCommand(commandCode , commandName);

		if(command != null){
			itsDropActionCommands.put(commandCode, command); //Caching drop action commands
		}
		return command;
	}
	
}
