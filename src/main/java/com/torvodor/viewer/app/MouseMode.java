/*
 * Builds the handlers for one named mouse mode from a MouseModeDefinition and exposes them through
 * getters. Each configured command string is resolved through ViewerCommand.getViewerCommand.
 * createCommandInterface then turns it into a handler through CommandFactory. Left and right
 * clicks may be wrapped in a CompoundHandler that puts double-click and pre-command handlers ahead
 * of the plain command. The other buttons get a single handler, or stay null when the definition
 * gives no command. No handler changes after the constructor returns.
 */
package com.torvodor.viewer.app;

import com.torvodor.preferences.model.MouseActionItem;
import com.torvodor.viewer.command.CommandAdapter;
import com.torvodor.viewer.command.CommandFactory;
import com.torvodor.viewer.command.CommandInterface;
import com.torvodor.viewer.command.ViewerCommand;
import com.torvodor.viewer.command.image.CompoundHandler;
import com.torvodor.viewer.command.image.DoubleClickHandler;

import org.apache.log4j.Logger;

public class MouseMode
{
	private static Logger m_logger = Logger.getLogger(MouseMode.class);

	/**
	 * Bit flags, each a distinct power of two, so they can be combined with OR; for example
	 * CTRL_MASK | LEFT_CLICK_MASK is 0x11, and (mask & SHIFT_MASK) != 0 tests for one flag.
	 */
	public static final int LEFT_CLICK_MASK = 0x1;
	public static final int RIGHT_CLICK_MASK = 0x2;
	public static final int MIDDLE_CLICK_MASK = 0x4;
	public static final int SHIFT_MASK = 0x8;
	public static final int CTRL_MASK = 0x10;
	public static final int ALT_MASK = 0x20;
	public static final int LEFT_RIGHT_CLICK_MASK = 0x40;
	public static final int UNUSED_MASK = 0x80;
	public static final int REAR_THUMB_MASK = 0x100;
	public static final int FRONT_THUMB_MASK = 0x200;
	public static final int WHEEL_MASK = 0x400;

	// Name used to identify this MouseMode.
	private String m_name;

	private String m_groupName;

	//Left-click. All mouse modes have this set
	private CommandInterface m_leftHandler;

	//Left-shift-click.
	private CommandInterface m_leftShiftHandler;

	//Left-ctrl-click.
	private CommandInterface m_leftCtrlHandler;
	
	//Left-alt-click.
	private CommandInterface m_leftAltHandler;

	//Middle-Click
	private CommandInterface m_middleHandler;
	
	//Right-click
	private CommandInterface m_rightHandler;
	
	//Left-right-click
	private CommandInterface m_leftRightHandler;

	//Mouse Wheel
	private CommandInterface m_mouseWheelHandler;
	//Meta Mouse Wheel
	private CommandInterface m_metaMouseWheelHandler;
	//Front thumb button
	private CommandInterface m_FrontThumbHandler;
	//Rear thumb button
	private CommandInterface m_RearThumbHandler;

	/**
	 * Builds every handler eagerly; the left command is resolved with no null check, while each
	 * other entry that is null leaves its handler null.
	 */
	public MouseMode(String name, MouseModeDefinition definition)
	{
		m_name = name;
		m_groupName = definition.getGroupName();


		
		ViewerCommand aLeftCommand = ViewerCommand.getViewerCommand(definition.getLeftCommand());
		
		// May be null when the resolved command class is blank, because createCommandInterface
		// returns null in that case.
		CommandInterface leftClickCommandInterface = createCommandInterface(aLeftCommand.getCommandClass(),
				aLeftCommand.getCommandName(), aLeftCommand.getCommandType());

		// A pre-left or double-click entry counts as absent when it is null or the literal string
		// "null"; the plain left handler is used directly only when both are absent.
		if((definition.getPreLeftCommand() == null || definition.getPreLeftCommand().equals("null")) &&
				(definition.getDoubleClickLeftCommand() == null || definition.getDoubleClickLeftCommand().equals("null")))
		{
			//If we have any of the commands defined to be a preLeft command or Double click hanlder then we create a Compound handler, else we just use the simple left command.
			m_leftHandler = leftClickCommandInterface;
		}
		else 
		{
			// Starts at 1 for the plain left command and grows by one for each extra handler
			// actually created, so the array below has no empty slots.
			int numSubCommands = 1;
			CommandInterface preCommandHandler = null;
			if (definition.getPreLeftCommand() != null && !definition.getPreLeftCommand().equals("null"))
			{
				ViewerCommand aPreLeftCommand = ViewerCommand.getViewerCommand(definition.getPreLeftCommand());
				try
				{
					preCommandHandler = createCommandInterface(
							aPreLeftCommand.getCommandClass(),
							aPreLeftCommand.getCommandName(),
							aPreLeftCommand.getCommandType());
					// A blank command class gives null, which is neither counted nor placed in the
					// list.
					if (preCommandHandler != null)
						numSubCommands++;
				}
				catch (Exception e)
				{
					m_logger.warn("Exception when creating pre-command for left-click action class: " + e.toString());
				}
			}
			CommandInterface doubleClickHandler = null;
			if (definition.getDoubleClickLeftCommand() != null && !definition.getDoubleClickLeftCommand().equals("null"))
			{
				try
				{
					ViewerCommand aLeftDoubleClickCommand = ViewerCommand
							.getViewerCommand(definition.getDoubleClickLeftCommand());
					// Loaded by reflection from the command package and wrapped in
					// DoubleClickHandler instead of going through createCommandInterface, so no
					// command name or type is passed; the class needs an accessible no-argument
					// constructor and must be a CommandAdapter.
					CommandAdapter doubleClickCommand = (CommandAdapter) Class.forName(
							"com.torvodor.viewer.command." + aLeftDoubleClickCommand.getCommandClass()).newInstance();
					doubleClickHandler = new DoubleClickHandler(doubleClickCommand);
					// Counted only after the wrapper exists, so a failure above leaves it out of
					// both the count and the list.
					numSubCommands++;
				}
				catch (Exception e)
				{
					m_logger.warn("Exception when creating double-click action class: " + e.toString());
					doubleClickHandler = null;
				}
			}

			// The runtime array type is CommandAdapter[], so every element stored must be a
			// CommandAdapter or an ArrayStoreException is thrown.
			CommandInterface[] leftClickCommandList = new CommandAdapter[numSubCommands];
			int index = 0;
			if (doubleClickHandler != null)
			{
				//If doubleclick handler was initialized we should try it first as it supresses the preCommand Handler
				leftClickCommandList[index++] = doubleClickHandler;
			}
			if (preCommandHandler != null)
			{
				//If pre-command handler was initialized, use that
				leftClickCommandList[index++] = preCommandHandler;
			}
			leftClickCommandList[index++] = (CommandAdapter) leftClickCommandInterface;
			// The plain left command is always last and is the default. With both extras the list
			// is [double-click, pre-command, left] and the default index is 2; with only a
			// pre-command it is [pre-command, left] and the index is 1.
			int defaultCommandIndex = index - 1;
			m_leftHandler = new CompoundHandler(leftClickCommandList, defaultCommandIndex);

		}
		
		// Modifier, middle and left-right handlers are created only for non-null entries and
		// otherwise stay null.
		if (definition.getShiftLeftCommand() != null){
			ViewerCommand aLeftShiftClickCommand = ViewerCommand.getViewerCommand(definition.getShiftLeftCommand());
			m_leftShiftHandler=createCommandInterface(aLeftShiftClickCommand.getCommandClass(), 
					aLeftShiftClickCommand.getCommandName(), aLeftShiftClickCommand.getCommandType());
		}
		if (definition.getCtrlLeftCommand() != null){
			ViewerCommand aLeftCtrlClickCommand = ViewerCommand.getViewerCommand(definition.getCtrlLeftCommand());
			m_leftCtrlHandler=createCommandInterface(aLeftCtrlClickCommand.getCommandClass(), 
					aLeftCtrlClickCommand.getCommandName(), aLeftCtrlClickCommand.getCommandType());
		}
		if (definition.getAltLeftCommand() != null){
			ViewerCommand aLeftAltClickCommand = ViewerCommand.getViewerCommand(definition.getAltLeftCommand());
			m_leftAltHandler=createCommandInterface(aLeftAltClickCommand.getCommandClass(), 
					aLeftAltClickCommand.getCommandName(), aLeftAltClickCommand.getCommandType());
		}
		if (definition.getMiddleOrMouseWheelPressedCommand() != null){
			ViewerCommand aMiddleClickCommand = ViewerCommand.getViewerCommand(definition.getMiddleOrMouseWheelPressedCommand());
			m_middleHandler=createCommandInterface(aMiddleClickCommand.getCommandClass(), 
					aMiddleClickCommand.getCommandName(), aMiddleClickCommand.getCommandType());
		}
		if (definition.getLeftRightCommand() != null){
			ViewerCommand aLeftRightClickCommand = ViewerCommand.getViewerCommand(definition.getLeftRightCommand());
			m_leftRightHandler=createCommandInterface(aLeftRightClickCommand.getCommandClass(), 
					aLeftRightClickCommand.getCommandName(), aLeftRightClickCommand.getCommandType());
		}
		// A right-click command is always wrapped in a CompoundHandler, even without a
		// pre-command; then the list has one element and the default index is 0.
		if (definition.getRightCommand() != null)
		{
			ViewerCommand aRightCommand = ViewerCommand.getViewerCommand(definition.getRightCommand());
			CommandInterface rightClickCommandInterface = createCommandInterface(aRightCommand.getCommandClass(),
					aRightCommand.getCommandName(), aRightCommand.getCommandType());
			
	
			
			// Same counting as for the left click, but with no double-click slot, so there are at
			// most two entries and the pre-command comes first.
			int numSubCommands = 1;
			CommandInterface preCommandHandler = null;
			if (definition.getPreRightCommand() != null && !definition.getPreRightCommand().equals("null"))
			{
				ViewerCommand aPreRightCommand = ViewerCommand.getViewerCommand(definition.getPreRightCommand());
				try
				{
					preCommandHandler = createCommandInterface(
							aPreRightCommand.getCommandClass(),
							aPreRightCommand.getCommandName(),
							aPreRightCommand.getCommandType());
					if (preCommandHandler != null)
						numSubCommands++;
				}
				catch (Exception e)
				{
					m_logger.warn("Exception when creating pre-command for left-click action class: " + e.toString());
				}
			}

			CommandInterface[] rightClickCommandList = new CommandAdapter[numSubCommands];
			int index = 0;
			if (preCommandHandler != null)
			{
				//If pre-command handler was initialized, use that
				rightClickCommandList[index++] = preCommandHandler;
			}
			rightClickCommandList[index++] = (CommandAdapter) rightClickCommandInterface;
			// Example: with a pre-command the list is [pre-command, right] and the default index
			// is 1.
			int defaultCommandIndex = index - 1;
			m_rightHandler = new CompoundHandler(rightClickCommandList, defaultCommandIndex);

		}
		// Wheel, meta-wheel and thumb handlers follow the same rule: they are created only for a
		// non-null entry and otherwise stay null.
		if (definition.getMouseWheelCommand() != null){
			ViewerCommand aMouseWheelCommand = ViewerCommand.getViewerCommand(definition.getMouseWheelCommand());
			m_mouseWheelHandler=createCommandInterface(aMouseWheelCommand.getCommandClass(), 
					aMouseWheelCommand.getCommandName(), aMouseWheelCommand.getCommandType());
		}
		if (definition.getMetaMouseWheelCommand() != null){
			ViewerCommand aMetaMouseWheelCommand = ViewerCommand.getViewerCommand(definition.getMetaMouseWheelCommand());
			m_metaMouseWheelHandler=createCommandInterface(aMetaMouseWheelCommand.getCommandClass(), 
					aMetaMouseWheelCommand.getCommandName(), aMetaMouseWheelCommand.getCommandType());
		}
		if (definition.getFrontThumbCommand() != null){
			ViewerCommand aMouseFrontThumbCommand = ViewerCommand.getViewerCommand(definition.getFrontThumbCommand());
			m_FrontThumbHandler=createCommandInterface(aMouseFrontThumbCommand.getCommandClass(), 
					aMouseFrontThumbCommand.getCommandName(), aMouseFrontThumbCommand.getCommandType());
		}
		
		if (definition.getRearThumbCommand() != null){
			ViewerCommand aMouseRearThumbCommand = ViewerCommand.getViewerCommand(definition.getRearThumbCommand());
			m_RearThumbHandler=createCommandInterface(aMouseRearThumbCommand.getCommandClass(), 
					aMouseRearThumbCommand.getCommandName(), aMouseRearThumbCommand.getCommandType());
		}
	}

	public String getName()
	{
		return m_name;
	}

	public String getGroupName()
	{
		return m_groupName;
	}

	/**
	 * The handler getters return whatever the constructor stored; the optional ones are null when
	 * the definition gave no command, so callers must check before use.
	 */
	public CommandInterface getMouseWheelHandler()
	{
		return m_mouseWheelHandler;
	}

	public CommandInterface getMetaMouseWheelHandler(){
		return m_metaMouseWheelHandler;
	}
	
	public CommandInterface getLeftMouseHandler()
	{
		return m_leftHandler;
	}
	
	public CommandInterface getLeftShiftMouseHandler()
	{
		return m_leftShiftHandler;
	}

	public CommandInterface getLeftCtrlMouseHandler()
	{
		return m_leftCtrlHandler;
	}

	public CommandInterface getLeftAltMouseHandler()
	{
		return m_leftAltHandler;
	}

	public CommandInterface getRightMouseHandler()
	{
		return m_rightHandler;
	}

	public CommandInterface getMiddleMouseHandler()
	{
		return m_middleHandler;
	}
	
	public CommandInterface getLeftRightMouseHandler()
	{
		return m_leftRightHandler;
	}

	public CommandInterface getFrontThumbMouseHandler(){
		return m_FrontThumbHandler;
	}
	
	
	public CommandInterface getRearThumbMouseHandler(){
		return m_RearThumbHandler;
	}
	
	// Single shared instance of the MPR slab manipulation tool across all mouse modes
	private static CommandInterface m_MPRMouseModeToolHack = null;
	/**
	 * Returns null for a null, empty or single-space description. The slab manipulation tool
	 * description, matched without regard to case, is created once and that same instance goes to
	 * every mouse mode, so its state is shared across modes. Any other description gets a new
	 * adapter on each call.
	 */
	private static CommandInterface createCommandInterface(String mouseModeDescription, String mouseModeName, MouseActionItem.MouseType commandType)
	{
		if (mouseModeDescription!= null && !mouseModeDescription.equals(" ") && !mouseModeDescription.equals("")) {
			
			//hack for MPR
			if (mouseModeDescription.equalsIgnoreCase("fovia.SlabManipulationTool"))
			{
				if(m_MPRMouseModeToolHack == null)
				{
					// The shared instance keeps the name and type from the first call; later calls
					// with other values still receive this first instance.
					m_MPRMouseModeToolHack = CommandFactory.createCommandAdapter(mouseModeDescription, mouseModeName, commandType);
				}
				return m_MPRMouseModeToolHack;
			}
			return CommandFactory.createCommandAdapter(mouseModeDescription, mouseModeName, commandType);
		}
		else {
			m_logger.info("createCommandInterface: blank or null mouse mode description");
			return null;
		}
	}
}
