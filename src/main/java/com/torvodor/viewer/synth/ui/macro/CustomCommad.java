/*
 * Validates multi-line OS command text and hands finished commands to a MacroOsCommandInterface
 * through saveCustomCommand. isInvalidCommands combines two checks: lines repeated, and URI lines
 * mixed with non-URI lines. It returns an HTML error message or the literal "false".
 * isOSCommandNameAlreadyExist checks a new command code against those MacroManager already knows.
 */
package com.torvodor.viewer.synth.ui.macro;

import com.torvodor.util.StringUtils;
import com.zennerel.pacs.services.MacroCustomCommand;

import java.util.ArrayList;
import java.util.List;

public class CustomCommad
{
	private MacroOsCommandInterface commandInterface = null;

	public CustomCommad(MacroOsCommandInterface commandInterface)
	{
		setCommandInterface(commandInterface);
	}

	/**
	 * Keeping the old code, ignoring case, is never reported as a clash. A null old code means a
	 * brand-new command, so any existing command with that code counts.
	 */
	protected boolean isOSCommandNameAlreadyExist(String theNewOSCommandCode, String theOldOSCommandCode)
	{
		if ((theOldOSCommandCode != null) && theOldOSCommandCode.equalsIgnoreCase(theNewOSCommandCode))
		{
			return false;
		}
		MacroCustomCommand anOsCommand = MacroManager.getInstance().getOSCommand(theNewOSCommandCode);
		return anOsCommand != null;
	}

	/**
	 * Duplicates are reported before mixed types. Valid text yields the string "false", not null,
	 * so callers must compare strings. Example: "a\na" gives the duplicate message naming "a".
	 */
	protected String isInvalidCommands(String commandName)
	{
		String result = null;
		String aDuplicateCommand = getDuplicateCommand(commandName);
		String anInvalidCommand = getInvalidCommand(commandName);

		if (!StringUtils.isNullOrEmpty(aDuplicateCommand))
		{
			result = "<html><font color='red'>Duplicate Command found for " + "\"" + aDuplicateCommand + "\" command.</font></html>";
		}
		else if (!StringUtils.isNullOrEmpty(anInvalidCommand))
		{
			result = "<html><font color='red'>Invalid Command found for " + "\"" + anInvalidCommand
					+ "\" command. Mixed OS commands will not support.</font></html>";
		}
		else
		{
			result = "false";
		}

		return result;
	}

	/**
	 * The first non-blank line fixes the type as URI or non-URI, as judged by
	 * MacroManager.isValidURI. The first later line of the other type is returned. An empty result
	 * means the lines are consistent or the input was empty.
	 */
	protected String getInvalidCommand(String commandText)
	{
		if (!StringUtils.isNullOrEmpty(commandText))
		{
			commandText = commandText.trim();
			String[] aCommands = commandText.split("\n");

			String anOSCommandType = "";
			for (String aCommand : aCommands)
			{
				aCommand = aCommand.trim();
				if (!StringUtils.isNullOrEmpty(aCommand))
				{
					if (MacroManager.getInstance().isValidURI(aCommand))
					{
						if (anOSCommandType.isEmpty())
						{
							anOSCommandType = "URI";
						}
						if (anOSCommandType.equals("NonURI"))
						{
							return aCommand;
						}
					}
					else
					{
						if (anOSCommandType.isEmpty())
						{
							anOSCommandType = "NonURI";
						}
						if (anOSCommandType.equals("URI"))
						{
							return aCommand;
						}
					}
				}

			}
		}
		return "";
	}

	/**
	 * Lines are trimmed and compared exactly, with case mattering, and the first repeated line is
	 * returned. Blank lines are ignored, so "x\n\nx" reports "x" but "\n\n" reports nothing.
	 */
	protected String getDuplicateCommand(String commandText)
	{
		String isDuplicateCommand = "";
		if (!StringUtils.isNullOrEmpty(commandText))
		{
			List<String> aCommandList = new ArrayList<String>();
			String[] aCommands = commandText.split("\n");

			for (String aCommand : aCommands)
			{
				aCommand = aCommand.trim();
				if (!StringUtils.isNullOrEmpty(aCommand))
				{
					if (aCommandList.contains(aCommand))
					{
						isDuplicateCommand = aCommand;
						break;
					}
					else
					{
						aCommandList.add(aCommand);
					}
				}


			}
		}
		return isDuplicateCommand;
	}

	/**
	 * Needs a non-null interface from the constructor or setter.
	 */
	protected void saveCustomCommand(MacroCustomCommand customCommand)
	{
		getCommandInterface().saveNewOsCommand(customCommand);
	}

	protected MacroOsCommandInterface getCommandInterface()
	{
		return commandInterface;
	}

	protected void setCommandInterface(MacroOsCommandInterface commandInterface)
	{
		this.commandInterface = commandInterface;
	}
}
